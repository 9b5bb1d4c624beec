/*
 * Orders size text by byte count: the digits are kept and scaled by the unit found, so "2 GB"
 * becomes 2,000,000,000 and sorts after "500 MB" at 500,000,000.
 */
package com.midanix.model;

import java.util.Comparator;

public class ComparatorString implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		Long l1 = null;
		Long l2 = null;
		if (o1.contains("GB")) {
			l1 = Long.parseLong(o1.replaceAll("[^0-9]","")) * 1000000000L;
		} else if (o1.contains("MB")) {
			l1 = Long.parseLong(o1.replaceAll("[^0-9]","")) * 1000000L;
		} else if (o1.contains("KB")) {
			l1 = Long.parseLong(o1.replaceAll("[^0-9]","")) * 1000L;
		} else if (!o1.isEmpty()){
			l1 = Long.parseLong(o1.replaceAll("[^0-9]",""));
		} else {
			l1 = 0L;
		}
		if (o2.contains("GB")) {
			l2 = Long.parseLong(o2.replaceAll("[^0-9]","")) * 1000000000L;
		} else if (o2.contains("MB")) {
			l2 = Long.parseLong(o2.replaceAll("[^0-9]","")) * 1000000L;
		} else if (o2.contains("KB")) {
			l2 = Long.parseLong(o2.replaceAll("[^0-9]","")) * 1000L;
		} else if (!o2.isEmpty()) {
			l2 = Long.parseLong(o2.replaceAll("[^0-9]",""));
		} else {
			l2 = 0L;
		}
		return Long.compare(l1, l2);
	}

}
