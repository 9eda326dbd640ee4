package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: the session an operation runs in.
 */
public interface IRuntimeSession {

	/** @return the host parameter of that name, or null when it is not configured */
	String getParameter(String name);

	/** @return the session variable of that name, created on first use */
	IVariable getVariable(String name);

	/** @return the field named by the variable name, created on first use */
	IVariableField getVariableField(VariableName name);

	boolean isTraceEnabled();

	TraceOutput getTraceOutput();

	/** Ends the running step: never returns normally. */
	void throwRTException(String message);

	/** Ends the running step: never returns normally. */
	void throwRTException(String message, Throwable cause);
}
