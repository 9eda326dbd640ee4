package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: a session variable, which may hold a collection of
 * rows.
 */
public interface IVariable {

	boolean isCollection();

	ICollection getCollection();

	/** Makes this variable a collection and returns it. */
	ICollection addCollection();

	IComplexVariable getComplexVariable();
}
