package com.tibco.tge.utilities;

/**
 * Creates task handlers by class name.
 */
public class MigrationToolHelper {

	public static Object newObject(String className) {
		return GraphEngineHelper.newObject(MigrationToolHelper.class.getClassLoader(), className);
	}
}
