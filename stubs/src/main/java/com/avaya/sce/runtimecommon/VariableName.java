package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: names a session variable ("var") or one field of it
 * ("var:field"). A plain variable keeps its value in the field named "".
 */
public class VariableName {

	private final String variable;
	private final String field;

	public VariableName(String name) {
		int colon = name.indexOf(':');
		this.variable = colon < 0 ? name : name.substring(0, colon);
		this.field = colon < 0 ? "" : name.substring(colon + 1);
	}

	public VariableName(String variable, String field) {
		this.variable = variable;
		this.field = field;
	}

	public String getVariable() {
		return variable;
	}

	public String getField() {
		return field;
	}

	@Override
	public String toString() {
		return field.isEmpty() ? variable : variable + ":" + field;
	}
}
