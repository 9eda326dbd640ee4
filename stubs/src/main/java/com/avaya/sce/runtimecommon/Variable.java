package com.avaya.sce.runtimecommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the call-flow host runtime: a session variable with named fields and, once made a
 * collection, a list of rows. Each row is a copy of the field values at the time of append().
 */
public class Variable implements IVariable, IComplexVariable, ICollection {

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	private List<Map<String, Object>> rows;

	@Override
	public boolean isCollection() {
		return rows != null;
	}

	@Override
	public ICollection getCollection() {
		return this;
	}

	@Override
	public ICollection addCollection() {
		if (rows == null) {
			rows = new ArrayList<Map<String, Object>>();
		}
		return this;
	}

	@Override
	public IComplexVariable getComplexVariable() {
		return this;
	}

	@Override
	public IVariableField getField(final String name) {
		if (!fields.containsKey(name)) {
			fields.put(name, null);
		}
		return new IVariableField() {
			@Override
			public String getStringValue() {
				Object value = fields.get(name);
				return value == null ? null : value.toString();
			}

			@Override
			public void setValue(Object value) {
				fields.put(name, value);
			}
		};
	}

	@Override
	public void append() {
		rows.add(new LinkedHashMap<String, Object>(fields));
	}

	@Override
	public void removeAll() {
		rows.clear();
	}

	@Override
	public int size() {
		return rows.size();
	}

	/** The stand-in keeps no cursor: its rows are read by index, so there is nothing to move. */
	@Override
	public void reset() {
	}

	/** @return the fields and their values, in the order the fields came into being */
	public Map<String, Object> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	/** @return the collection rows; none when the variable is no collection */
	public List<Map<String, Object>> getRows() {
		return rows == null ? Collections.<Map<String, Object>>emptyList() : Collections.unmodifiableList(rows);
	}
}
