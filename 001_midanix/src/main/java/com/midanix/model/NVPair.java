package com.midanix.model;

/**
 * Holds a type/value pair, optionally extended by a second type and a sid.
 */

public class NVPair {
	/**
	 * Every constructor starts all four fields at "", and setters ignore null. A field is null
	 * only if null is passed to the two-argument constructor.
	 */
	private String type2;
	private String type;
	private String value;
	private String sid;

	/**
	 * Creates a pair with all fields set to empty strings.
	 */
	public NVPair() {
		this.type = "";
		this.value = "";
		this.type2 = "";
		this.sid = "";
	}

	/**
	 * Creates a pair from a type and a value; type2 and sid stay empty.
	 * 
	 * @param type
	 *            the primary type
	 * @param value
	 *            the value
	 */
	public NVPair(String type, String value) {
		this.type = "";
		this.value = "";
		this.type2 = "";
		this.sid = "";
		// Unlike the four-argument constructor, these are stored unchecked, so a null argument
		// stays null.
		this.type = type;
		this.value = value;
	}

	/**
	 * Creates a pair with all fields. Null arguments leave the corresponding
	 * field as an empty string.
	 * 
	 * @param type
	 *            the primary type
	 * @param value
	 *            the value
	 * @param type2
	 *            the second type
	 * @param sid
	 *            the database id
	 */
	public NVPair(String type, String value, String type2, String sid) {
		this.type = "";
		this.value = "";
		this.type2 = "";
		this.sid = "";
		if (type != null) {
			this.type = type;
		}
		if (value != null) {
			this.value = value;
		}
		if (type2 != null) {
			this.type2 = type2;
		}
		if (sid != null) {
			this.sid = sid;
		}
	}

	/**
	 * Compares this pair with another NVPair.
	 * 
	 * @param obj
	 *            another NVPair; any other type causes a ClassCastException
	 * @return True if the relevant fields are equal
	 */
	@Override
	public boolean equals(Object obj) {
		// When type2 and sid are empty, as the two-argument constructor leaves them, only type
		// (and value if set) are compared; otherwise all four fields must match.
		boolean isEqual = false;

		// A null obj passes the cast and throws NullPointerException when its fields are read.
		if (this.type2.isEmpty() && this.sid.isEmpty()) {
			if (this.value == null) {
				if (this.type.equals(((NVPair) obj).type)) {
					isEqual = true;
				}
			} else {
				if (this.type.equals(((NVPair) obj).type) && this.value.equals(((NVPair) obj).value)) {
					isEqual = true;
				}
			}
		} else {
			// All four fields must match exactly, case included.
			if (this.type.equals(((NVPair) obj).type) 
					&& this.value.equals(((NVPair) obj).value)
					&& this.type2.equals(((NVPair) obj).type2)
					&& this.sid.equals(((NVPair) obj).sid)) {
				isEqual = true;
			}
		}
		return isEqual;
	}

	/**
	 * @return the primary type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @return the second type
	 */
	public String getType2() {
		return this.type2;
	}

	/**
	 * @return the database id
	 */
	public String getSid() {
		return this.sid;
	}

	/**
	 * Sets the primary type; null is ignored.
	 * 
	 * @param type
	 *            the primary type
	 */
	public void setType(String type) {
		if (type != null) {
			this.type = type;
		}
	}

	/**
	 * Sets the value; null is ignored.
	 * 
	 * @param value
	 *            the value
	 */
	public void setValue(String value) {
		if (value != null) {
			this.value = value;
		}
	}

	/**
	 * Sets the second type; null is ignored.
	 * 
	 * @param type2
	 *            the second type
	 */
	public void setType2(String type2) {
		if (type2 != null) {
			this.type2 = type2;
		}
	}

	/**
	 * Sets the database id; null is ignored.
	 * 
	 * @param sid
	 *            the database id
	 */
	public void setSid(String sid) {
		if (sid != null) {
			this.sid = sid;
		}
	}

}
