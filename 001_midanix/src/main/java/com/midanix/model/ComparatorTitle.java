/*
 * Orders titles ignoring case after removing every "The ", so "The Wire" sorts as "wire"; null or
 * empty sorts first.
 */
package com.midanix.model;

import java.util.Comparator;

public class ComparatorTitle implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		if (o1 == null || o1.isEmpty()) {
			o1 = "";
		} else {
			o1 = o1.replaceAll("The ", "").toLowerCase();
		}
		if (o2 == null || o2.isEmpty()) {
			o2 = "";
		} else {
			o2 = o2.replaceAll("The ", "").toLowerCase();
		}
		return o1.compareTo(o2);
	}

}
