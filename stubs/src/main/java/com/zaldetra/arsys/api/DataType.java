/*
 * Stand-in for the AR server Java API's DataType: the type of a Value.
 */
package com.zaldetra.arsys.api;

public enum DataType {
	NULL, INTEGER, CHAR
}
