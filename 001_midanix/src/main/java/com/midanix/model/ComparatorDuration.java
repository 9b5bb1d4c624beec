/*
 * Orders "HH:MM" durations by total seconds, reading only the part after a slash if there is one,
 * so "01:30" gives 1·3600 + 30·60 = 5400.
 */
package com.midanix.model;

import java.util.Comparator;

public class ComparatorDuration implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		if (o1.contains("/")) {
			o1 = o1.substring(o1.indexOf("/") + 1);
		}
		if (o2.contains("/")) {
			o2 = o2.substring(o2.indexOf("/") + 1);
		}
		int i1 = 0;
		int i2 = 0;
		i1 = Integer.parseInt(o1.substring(0, 2)) * 3600 + Integer.parseInt(o1.substring(o1.indexOf(":") + 1)) * 60;
		i2 = Integer.parseInt(o2.substring(0, 2)) * 3600 + Integer.parseInt(o2.substring(o2.indexOf(":") + 1)) * 60;
		return Integer.compare(i1, i2);
	}

}
