package com.midanix.model;

import java.util.Comparator;

public class ComparatorChannel implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		// Compares the leading "major.minor" by major, then minor, so "5.10 (ABC) hd_1080" sorts
		// after "5.2 (NBC) hd_720".
		String[] c1 = o1.split(" ")[0].split("\\.");
		String[] c2 = o2.split(" ")[0].split("\\.");
		int major = Integer.compare(Integer.parseInt(c1[0]), Integer.parseInt(c2[0]));
		return major != 0 ? major : Integer.compare(Integer.parseInt(c1[1]), Integer.parseInt(c2[1]));
	}

}
