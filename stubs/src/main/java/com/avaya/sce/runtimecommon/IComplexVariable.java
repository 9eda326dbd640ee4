package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: a variable made of named fields.
 */
public interface IComplexVariable {

	/** @return the field of that name, created on first use */
	IVariableField getField(String name);
}
