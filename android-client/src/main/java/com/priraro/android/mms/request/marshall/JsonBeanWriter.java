package com.priraro.android.mms.request.marshall;

import com.priraro.android.mms.MagnetMobileClient;
import com.priraro.android.mms.request.MagnetTypeDictionary;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ObjectProperty;
import com.priraro.model.beans.ValueReference;
import com.priraro.model.reflection.Type;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

/**
 * Handle the marshalling of Magnet Beans to JSON.
 */
public class JsonBeanWriter {
  /**
   * Bdata values and primitive values are delegated to these two writers so that each kind keeps a
   * single output format.
   */
  private JsonBdataWriter bwriter = new JsonBdataWriter();
  private JsonPrimitiveDataWriter pwriter = new JsonPrimitiveDataWriter();

  /**
   * Write out a Magnet Bean object to a Json format.
   *
   * @param adapter the writer to transform to JSON
   * @param bean the Magnet Bean object being marshalled
   * @throws MarshallingException if there is an error marshalling
   */
  public void write(GsonStreamWriter adapter, Object bean) throws MarshallingException {
    // A null bean is written as a JSON null, so the caller's field or array slot always gets a
    // value.
    if (bean == null) {
      adapter.writeNullValue();
      return;
    }

    ObjectFactory objectFactory = ObjectFactory.get(bean);
    adapter.startObject();
    // Write out the magnet-type value based on whether or not it is in the dictionary
    String magnetType = getMagnetType(objectFactory);
    // The magnet-type field is always written first, before any bean property.
    adapter.writeField("magnet-type", magnetType);

    // Loop over all of the Bean properties of the Bean object being marshalled
    for (ObjectProperty property : objectFactory.getProperties()) {
      Object valueToWrite; // We each time work out the value to write
      // An unset reference is treated like null, so the property is left out.
      if (property.supportsReferences()) {
        ValueReference valueReference = property.getReference(bean);
        if (valueReference.isSet()) {
          valueToWrite = valueReference.get();
        } else {
          valueToWrite = null;
        }
      } else if (ObjectRefWrapper.class.isAssignableFrom(property.getType().getUnderlyingType())) {
        valueToWrite = property.get(bean);
        if (valueToWrite != null) {
          valueToWrite = ((ObjectRefWrapper) valueToWrite).getObject();
          if (valueToWrite == null) {
            // Only write out a null object for references
            adapter.writeFieldName(property.getName());
            adapter.writeNullValue();
            continue;
          } else if (TypeHelper.isBeanObject(valueToWrite)) {
            adapter.writeFieldName(property.getName());
            this.write(adapter, valueToWrite);
            continue;
          }
        }
      } else {
        valueToWrite = property.get(bean);
      }

      // Null properties are left out, so a reader cannot tell a null value from an absent one.
      if (valueToWrite == null) {
        // Exclude if the property value is null
        continue;
      }

      // Get the type information from the property
      Type<?> propertyType = property.getType();
      Type<?> componentType = propertyType.getComponentType();
      Class underlyingClass = propertyType.getUnderlyingType();
      List<Type> genericTypeArgs = propertyType.getTypeArguments();

      // A component type means the property is declared as an array. Only real Java arrays are
      // accepted, and anything else with a component type throws.
      if (componentType != null) {
        // Work with Arrays
        if (valueToWrite.getClass().isArray()) {
          if (SimpleParamHelper.isMarshalledAsPrimitiveType(componentType.getUnderlyingType())) {
            pwriter.writePrimitiveJsonArray(adapter, property.getName(), valueToWrite);
          } else {
            // Bean-ness is decided once from the declared component class, not per element. Every
            // element then goes through write(), so a null element becomes null.
            boolean isBean = TypeHelper.isBeanClass(componentType.getUnderlyingType());

            int count = Array.getLength(valueToWrite);
            adapter.startArray(property.getName());
            for (int i = 0; i < count; i++) {
              Object entry = Array.get(valueToWrite, i);
              if (isBean) {
                this.write(adapter, entry);
              } else if (entry instanceof Bdata) {
                bwriter.write(adapter, (Bdata) entry);
              } else {
                adapter.writeFieldValue(entry);
              }
            }
            adapter.endArray();
          }
        } else {
          throw new UnsupportedOperationException(
              "unsupported collection type " + underlyingClass + " for " + property.getName());
        }
      } else {
        // Bdata is checked before the bean lookup so that it keeps its own format even if it is
        // also a bean.
        if (valueToWrite instanceof Bdata) {
          adapter.writeFieldName(property.getName());
          bwriter.write(adapter, (Bdata) valueToWrite);
          continue;
        }

        ObjectFactory<?> of = ObjectFactory.tryGet(valueToWrite);
        if (of != null) {
          adapter.writeFieldName(property.getName());
          this.write(adapter, valueToWrite);
        } else if (SimpleParamHelper.isCollection(valueToWrite) && genericTypeArgs.get(0) != null) {
          if (SimpleParamHelper.isMarshalledAsPrimitiveType(genericTypeArgs.get(0).getUnderlyingType())) {
            pwriter.writePrimitiveJsonCollection(adapter, property.getName(), valueToWrite);
          } else {
            Iterator iter = ((Iterable)valueToWrite).iterator();
            adapter.startArray(property.getName());
            while (iter.hasNext()) {
              Object entryToWrite = iter.next();
              boolean isBean = TypeHelper.isBeanObject(entryToWrite);
              if (isBean) {
                this.write(adapter, entryToWrite);
              } else if (entryToWrite instanceof Bdata) {
                bwriter.write(adapter, (Bdata) entryToWrite);
              } else {
                adapter.writeFieldValue(entryToWrite);
              }
            }
            adapter.endArray();
          }
        } else if (SimpleParamHelper.isMarshalledAsPrimitiveType(underlyingClass)) {
          adapter.writeFieldName(property.getName());
          pwriter.writePrimitiveValue(adapter, valueToWrite);
        } else {
          adapter.writeField(property.getName(), valueToWrite);
        }
      }
    }
    adapter.endObject();

  }

  /**
   * A dictionary entry wins. Without a dictionary or an entry, the lowercased simple name is used,
   * for example UserProfile gives "userprofile".
   */
  private String getMagnetType(ObjectFactory<?> objectFactory) {
    String magnetType;
    Class clz = objectFactory.getType().getUnderlyingType();
    MagnetTypeDictionary dict = MagnetMobileClient.getTypeDictionary();
    if (dict != null) {
      magnetType = dict.lookupMagnetTypeName(clz.getName());
      if (magnetType != null) {
        return magnetType;
      }
    }
    // Just lowercase the name
    return clz.getSimpleName().toLowerCase();
  }
}
