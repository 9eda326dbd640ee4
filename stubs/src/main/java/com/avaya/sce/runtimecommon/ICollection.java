package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: the rows of a collection variable.
 */
public interface ICollection {

	/** Adds a row holding the variable's current field values. */
	void append();

	void removeAll();

	int size();

	/** Moves the cursor back to the first row. */
	void reset();
}
