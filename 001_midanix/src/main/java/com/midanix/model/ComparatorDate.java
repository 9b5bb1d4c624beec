/*
 * Orders date text by parsed time; values equal to "Show" compare as plain text, and any value
 * that fails to parse falls back to text order.
 */
package com.midanix.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ComparatorDate implements Comparator<String> {
	private SimpleDateFormat humanDateFormatter = Constants.mdyDateFormatter;

	@Override
	public int compare(String o1, String o2) {
		try {
            if (o1.equals("Show") || o2.equals("Show")) {
            	return o1.compareTo(o2);
            }
			// When the first value has a dash, both values are cut before it and the field
			// switches to the output format, which stays set for later calls.
			if (o1.contains("-")) {
				o1 = o1.substring(0, o1.indexOf("-"));
				o2 = o2.substring(0, o2.indexOf("-"));
				humanDateFormatter = Constants.outputDateFormatter;
			}
			Date d1 = humanDateFormatter.parse(o1);
			Date d2 = humanDateFormatter.parse(o2);
			Long l1 = d1.getTime();
			Long l2 = d2.getTime();
			return Long.compare(l1, l2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Unparsable values end up here and compare as plain text, like "Show".
		return o1.compareTo(o2);
	}

}
