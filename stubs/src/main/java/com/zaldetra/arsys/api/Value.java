/*
 * Stand-in for the AR server Java API's Value: one cell of a result, here a JDBC column value.
 */
package com.zaldetra.arsys.api;

public class Value {

	private final Object value;

	public Value(Object value) {
		this.value = value;
	}

	public DataType getDataType() {
		if (value == null)
			return DataType.NULL;
		return value instanceof Number ? DataType.INTEGER : DataType.CHAR;
	}

	public int getIntValue() {
		return ((Number) value).intValue();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
