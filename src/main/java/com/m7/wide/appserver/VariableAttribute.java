/*
 * Immutable value that pairs a name with one of four scope codes, 1 to 4, where enumScope turns
 * scope words into those codes. Equality and hashing use both the name and the scope, so instances
 * can serve as set members or map keys.
 */
package com.m7.wide.appserver;

/**
 * jsp tag variable attribute.
 *
 */
public class VariableAttribute {

	private final String mName;
	
	private final int mScope;

	/**
	 * page scope.
	 */
	public static final int PAGE_SCOPE = 1;

	/**
	 * request scope.
	 */
	public static final int REQUEST_SCOPE = 2;
	
	/**
	 * Session scope.
	 */
	public static final int SESSION_SCOPE = 3;

	/**
	 * Application scope.
	 */
	public static final int APPLICATION_SCOPE = 4;

	/**
	 * The asserts check only when assertions are enabled. Without them a null name is stored and
	 * fails later in equals or hashCode.
	 */
	public VariableAttribute(String name, int scope) {
		assert name != null;
		assert (scope == PAGE_SCOPE || scope == REQUEST_SCOPE || scope == SESSION_SCOPE || scope == APPLICATION_SCOPE);
		mName = name;
		mScope = scope;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getScope() {
		return mScope;
	}

	/**
	 * Matching is case-sensitive and exact. For example, "Page" or null trips the assert, or
	 * returns -1 when assertions are off, and the constructor's assert rejects that -1.
	 */
	public static int enumScope(String scope) {
		if ("page".equals(scope)) return PAGE_SCOPE;
		if ("request".equals(scope)) return REQUEST_SCOPE;
		if ("session".equals(scope)) return SESSION_SCOPE;
		if ("application".equals(scope)) return APPLICATION_SCOPE;
		assert false;
		return -1;
	}
	
	public boolean equals(Object obj) {
		if (obj==this) return true;
		if (!(obj instanceof VariableAttribute)) return false;
		VariableAttribute other = (VariableAttribute) obj;
		if (!this.mName.equals(other.mName)) return false;
		if (this.mScope!=other.mScope) return false;
		return true;
	}

	public int hashCode() {
		// Equal objects share both name and scope, so their hashes agree. The same name with
		// PAGE_SCOPE and with REQUEST_SCOPE gives hashes that differ by one.
		return mName.hashCode() + mScope;
	}
	
	public String toString() {
		return mName + ": " + mScope;
	}
}
