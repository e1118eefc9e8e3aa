package com.priraro.android.mms.request.marshall;

import com.priraro.model.beans.ObjectFactory;

/**
 * The class provides a set of helper methods to determine the type of a java object. It is useful to determine what kind of properties an object
 * has and how to marshall them into JSON format properly.
 */

public class TypeHelper {
	
	/**
	 * Determines whether a java object is an instance of a Magnet bean class.
	 * @param obj An object whose type is to be determined.
	 * @return true if the object is an instance of a Bean class, false otherwise.
	 * 
	 */
	public static boolean isBeanObject(Object obj) {
    // obj must not be null. The lookup uses its runtime class, so a subclass is judged on its own.
    ObjectFactory of = ObjectFactory.tryGet(obj.getClass());
		if (of != null) {
			return true;		
		}
		return false;
	}

	/**
	 * Determines whether a java class is an instance of a Bean class.
	 * @param clazz A class whose type is to be determined.
	 * @return true if the object is an instance of a Bean class, false otherwise.
	 * 
	 */
	public static boolean isBeanClass(Class<?> clazz) {
    // A null factory from tryGet means the class is not a bean.
    ObjectFactory of = ObjectFactory.tryGet(clazz);
		if (of != null) {
			return true;		
		}
		return false;
	}
}
