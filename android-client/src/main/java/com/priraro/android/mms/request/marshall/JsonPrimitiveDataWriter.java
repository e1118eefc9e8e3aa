package com.priraro.android.mms.request.marshall;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.ByteArrayHelper;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * The class provides methods to write various forms of arrays and collections of primitive types to JSON.
 * If an array or a collection is specified, then an array of primitive items is marshalled to a JSON array.
 * A byte array or an array of Byte wrapper objects is written as a Base64 encoded string.
 *
 */
@SuppressWarnings("rawtypes")
public class JsonPrimitiveDataWriter {
	
	/* Used to tag log entries. */
	private static final String TAG = JsonPrimitiveDataWriter.class.getSimpleName();
	
	/*
	 * Marshals a java array of primitive types to a JSON array.
	 */
	public void writePrimitiveJsonArray(JsonWriterAdapter jsonWriter, String name, Object obj) throws MarshallingException {
		// Unlike JsonBeanWriter, which leaves out null properties, this writes the name with an
		// explicit null.
		if (obj == null) {
			// If NULL, just write the name of the property and the NULL as the value
			jsonWriter.writeFieldName(name);
			jsonWriter.writeNullValue();
			return;
		}
		// obj must be an array, because its component class decides what is allowed.
		Class<?> componentType = obj.getClass().getComponentType();
		
		// is this really a primitive type?
		if (!SimpleParamHelper.isMarshalledAsPrimitiveType(componentType)) 
			throw new MobileRuntimeException("array is not a primitive type");

		// byte[] and Byte[] become a single Base64 string field, not a JSON array of numbers.
		if (byte[].class.isInstance(obj)) {
			String base64str =	ByteArrayHelper.toBase64((byte[])obj);
			jsonWriter.writeField(name, base64str);
			return;
		} else if (Byte.class.isAssignableFrom(componentType)) {
			byte [] bytesArray = ByteArrayHelper.toByteArrayFromByteWrapperArray((Byte[])obj);
			String base64Str = ByteArrayHelper.toBase64(bytesArray);
			jsonWriter.writeField(name, base64Str);
			return;
		}

		// Regular primitive types are written like this.
		int length = Array.getLength(obj);
		jsonWriter.startArray(name);
		for (int i = 0; i < length; i++) {
			// Write each item as a value in the array.
			writePrimitiveValue(jsonWriter, Array.get(obj, i));
		}
		jsonWriter.endArray();
	}
	
	/*
	 * Marshals a java collection of different types to a json array
	 */
	public void writePrimitiveJsonCollection(JsonWriterAdapter jsonWriter, String name, Object obj) throws MarshallingException {
		// Every item goes through writePrimitiveValue. A collection of Byte is not Base64 encoded
		// and becomes an array of strings.
		if (obj == null) {
			// If NULL, just write the name of the property and the NULL as the value
			jsonWriter.writeFieldName(name);
			jsonWriter.writeNullValue();
			return;
		}

		// Throws ClassCastException if obj is not Iterable.
		Iterable iterObj = Iterable.class.cast(obj);
		Iterator iter = iterObj.iterator();

		jsonWriter.startArray(name);
		while(iter.hasNext()) {
			Object item = iter.next();
			// Write each item as a value in the collection.
			writePrimitiveValue(jsonWriter, item);
		}
		jsonWriter.endArray();
	}

	/*
	 * Writes a primitive object in the proper format for serialization.
	 * The built-in primitive classes are written out directly, all others
	 * are written as their primitive string value.
	 */
	public void writePrimitiveValue(JsonWriterAdapter jsonWriter, Object value) throws MarshallingException {
		// Boxed numbers and Boolean are written as native JSON values. Byte, Character and
		// everything else take the string form.
		if (value instanceof Integer ||
			value instanceof Long ||
			value instanceof Short ||
			value instanceof Float ||
			value instanceof Double ||
			value instanceof Boolean ||
			int.class.isInstance(value) ||
			long.class.isInstance(value) ||
			short.class.isInstance(value) ||
			double.class.isInstance(value) ||
			float.class.isInstance(value) ||
			boolean.class.isInstance(value)) {
				jsonWriter.writeFieldValue(value);
		} else {
				String strvalue = SimpleParamHelper.getPrimitiveParamValueAsString(value);
				jsonWriter.writeFieldValue(strvalue);
		}
	}
}
