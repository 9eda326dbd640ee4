package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: one field of a session variable.
 */
public interface IVariableField {

	/** @return the value as text, or null when none is set */
	String getStringValue();

	/** Stores the value; null clears it. */
	void setValue(Object value);
}
