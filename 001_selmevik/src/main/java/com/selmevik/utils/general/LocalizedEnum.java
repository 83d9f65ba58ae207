/*
 * Wraps an enum constant so that toString looks up its localized text, by default from
 * "WorkflowText". Equality and hashing depend only on the constant, so the bundle name is ignored.
 */
package com.selmevik.utils.general;

public class LocalizedEnum<E extends Enum> {

	private E value;
	private String iuBaseName;
	
	public LocalizedEnum(E value) {
		this("WorkflowText", value);
	}
	
	public LocalizedEnum(String iuBaseName, E value) {
		this.value = value;
		this.iuBaseName = iuBaseName;
	}
	
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(iuBaseName, value);
	}
	
	public E getValue() {
		return value;
	}

	// Hash by reference
	public int hashCode() {
		return value.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof LocalizedEnum) {
			if (((LocalizedEnum)obj).value == value)
				return true;
		}
		return false;
	}
}
