package com.tibco.tge.utilities;

/**
 * Creates objects by class name.
 */
public class GraphEngineHelper {

	/**
	 * Loads the class through the given loader and calls its no-argument constructor; null when
	 * either fails.
	 */
	public static Object newObject(ClassLoader classLoader, String className) {
		try {
			return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			System.out.println("[GraphEngineHelper::newObject] Cannot create " + className + " : " + e);
			return null;
		}
	}
}
