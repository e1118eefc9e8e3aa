package com.priraro.android.mms.request.marshall;

import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ObjectProperty;
import com.priraro.model.beans.ValueReference;
import com.priraro.model.reflection.Type;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a Bean aware json reader. This reader also supports all autoboxing types and collections.
 * The properties of the bean ({@link com.priraro.model.beans.ObjectProperty}) are acquired from
 * {@link ObjectFactory}, and each parsed value is assigned to the corresponding bean property.
 *
 * A typical JSON input being parsed could look like:
 * <pre><code>
 * {
 *     "age": 22,
 *     "employees": [{
 *         "age":22
 *         },
 *         {
 *         "age":23
 *         }]
 *     }
 *
 * </code></pre>
 *
 */
public class JsonBeanReader {
    /**
     * The Bdata reader holds no per-read state, so one instance serves every nested read.
     */
    JsonBdataReader dataReader = new JsonBdataReader();

    /**
     * Only classes with an ObjectFactory can be read; others fail with IllegalArgumentException,
     * not MarshallingException.
     */
    public Object read(GsonStreamReader adapter, Class<?> outputClass) throws MarshallingException {
        ObjectFactory objectFactory = ObjectFactory.tryGet(outputClass);
        if (objectFactory == null) {
            throw new IllegalArgumentException("The class " + outputClass.getName() +" does not have an ObjectFactory");
        }
        return read(adapter, objectFactory);
    }

    /**
     * The bean is created before reading, so {} yields a bean with default values. Token codes are
     * 0 scalar, 1 start object, 2 end object, 3 start array, 4 end array, 5 name and 6 null.
     */
    public Object read(GsonStreamReader adapter, ObjectFactory objectFactory) throws MarshallingException {

        Object resultObject = objectFactory.create();

        int tokenType = adapter.getTokenType();
        // A JSON null (6), e.g. a null element of a bean array, reads as a null bean.
        if (tokenType == 6) {
            adapter.consumeNull();
            return null;
        }
        //by design, this should be the start of an object (1)
        if (tokenType == 1) {
            adapter.consumeStart();
        }

        //now scan the rest of properties until the end of the object (2)
        while ((tokenType = adapter.getTokenType()) != 2) {
            switch (tokenType) {
                case 5: // attribute name
                    String propertyName = adapter.getAttributeName();
                    // The "magnet-type" value is consumed so the next token is again a name.
                    if (propertyName.equals("magnet-type")) {
                        //consume, and do nothing
                        adapter.getAttributeContent();
                        continue;
                    }
                    tokenType = adapter.getTokenType();
                    // A JSON null leaves the property unset instead of setting it to null.
                    if (tokenType == 6) {
                        //it's null
                        adapter.consumeNull();
                        continue;
                    }
                    Object propertyValue = null;
                    ObjectProperty objectProperty = objectFactory.getProperty(propertyName);

                    // Unknown keys fail the whole read, unlike JsonBdataReader, which ignores
                    // them.
                    if (objectProperty == null) {
                        throw new MarshallingException("Unrecognized property: " + propertyName + " for " + objectFactory.getType().getUnderlyingType().getName());
                    }

                    Type propertyType = objectProperty.getType();
                    Class propertyClass = propertyType.getUnderlyingType();
                    Type<?> componentType = propertyType.getComponentType();
                    List<Type> genericTypeArgs = propertyType.getTypeArguments();

                    // An ObjectRefWrapper property is parsed as its first type argument; e.g.
                    // ObjectRefWrapper<Integer> reads an Integer, which is wrapped again below.
                    if (ObjectRefWrapper.class.isAssignableFrom(propertyClass)) {
                        //we expect the target ObjectRefWrapper<?> to be typed; use its first type argument.
                        propertyClass = genericTypeArgs.get(0).getUnderlyingType();
                    }

                    switch (tokenType) {
                        case 0: {
                            //simple value
                            String valueAsString = adapter.getAttributeContent(propertyClass);
                            propertyValue = SimpleParamHelper.getPrimitiveAnyFromString(valueAsString, propertyClass);
                        }
                        break;

                        case 1: {
                            //an object
                            if (Bdata.class.isAssignableFrom(propertyClass)) {
                                propertyValue = dataReader.read(adapter);
                            } else if (TypeHelper.isBeanClass(propertyClass)) {
                                //let it figure it out
                                propertyValue = read(adapter, propertyClass);
                            } else {
                                throw new MarshallingException("Property not bean for START_OBJECT: " + propertyName + " for " + propertyClass.getName());
                            }
                        }
                        break;

                        case 3: {
                            //an array
                            adapter.consumeStartArray();
                            Class componentClass;
                            // The element class comes from the array component type, otherwise
                            // from a Collection's first type argument; e.g. List<String> gives
                            // String. Any other property fails.
                            if (componentType != null) {
                                componentClass = componentType.getUnderlyingType();
                            } else {
                                //no componentType, hopefully its a collection
                                if (Collection.class.isAssignableFrom(propertyClass)) {
                                    componentClass = genericTypeArgs.get(0).getUnderlyingType();
                                } else {
                                    throw new MarshallingException("Array properties must have a component type : " + objectProperty.getName());
                                }
                            }
                            if (componentClass == null) {
                                throw new MarshallingException("Null componentType for collection for START_ARRAY: " + propertyName + " for " + propertyClass.getName());
                            }

                            List toAccumulate = new ArrayList<>();
                            ObjectFactory componentFactory = ObjectFactory.tryGet(componentClass);
                            // read elements until the end of the array (4)
                            if (componentFactory != null) {
                                while ((tokenType = adapter.getTokenType()) != 4) {
                                    toAccumulate.add(read(adapter,componentClass));
                                }
                            } else if (Bdata.class.isAssignableFrom(componentClass)) {
                                while ((tokenType = adapter.getTokenType()) != 4) {
                                    toAccumulate.add(dataReader.read(adapter));
                                }
                            } else {
                                //maybe just primitive values?
                                while ((tokenType = adapter.getTokenType()) != 4) {
                                    String valueAsString = adapter.getAttributeContent(componentClass);
                                    toAccumulate.add(SimpleParamHelper.getPrimitiveAnyFromString(valueAsString, componentClass));
                                }
                            }

                            // Array.set unboxes for primitive component types; e.g. [1,2] becomes
                            // int[]{1,2} from the Integer list.
                            if (propertyClass.isArray()) {
                                //array value
                                Object targetArray = Array.newInstance(componentClass, toAccumulate.size());
                                int pos = 0;
                                for (Object object : toAccumulate) {
                                    Array.set(targetArray, pos++, object);
                                }
                                propertyValue = targetArray;
                            } else {
                                //it's already accumulated as a List; convert it if the declared type
                                //needs something else. For now, we only deal with Set.
                                propertyValue = convertCollection(propertyClass, toAccumulate);
                            }
                            adapter.consumeEndArray();
                        }
                        break;
                        default:
                            // Any other token where a value is expected aborts the read.
                            throw new UnsupportedOperationException("The token type " + tokenType + " is not yet supported");
                    }


                    //now wrap the value if the property is an ObjectRefWrapper or supports references.
                    if (ObjectRefWrapper.class.isAssignableFrom(propertyType.getUnderlyingType())) {
                        propertyValue = ObjectRefWrapper.createFromObject(propertyValue);
                    } else if (objectProperty.supportsReferences()) {
                        // ValueReference is built with the resolved class, not the declared one.
                        propertyValue = ValueReference.create(propertyClass, propertyValue);
                    }
                    objectFactory.setValue(resultObject, propertyName, propertyValue);
            }
        }
        adapter.consumeEnd();
        return resultObject;
    }

    private Collection convertCollection(Class propertyClass, List toAccumulate) {
        if (Set.class.isAssignableFrom(propertyClass)) {
            return new HashSet(toAccumulate);
        }
        return toAccumulate;
    }
}
