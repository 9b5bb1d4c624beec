package com.midanix.model;

import java.util.Comparator;

public class ComparatorChannel implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		// Keeps only digits and dots, so "5.2 HD" compares as 5.2.
		Float f1 = Float.parseFloat(o1.replaceAll("[^0-9\\.]", ""));
		Float f2 = Float.parseFloat(o2.replaceAll("[^0-9\\.]", ""));
		return Float.compare(f1, f2);
	}

}
