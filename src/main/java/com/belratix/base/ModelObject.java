/*
 * Empty base type; its explicit public no-argument constructor is what reflective creation calls.
 */
package com.belratix.base;

/**
 * Base of the typed model classes that ModelObjectManager builds from JSON objects carrying a
 * "type". Subclasses need a public no-argument constructor, since they are created reflectively.
 */
public class ModelObject {
	public ModelObject() {
	}
}
