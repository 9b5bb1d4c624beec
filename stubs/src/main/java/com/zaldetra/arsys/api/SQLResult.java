/*
 * Stand-in for the AR server Java API's SQLResult: the rows of a direct SQL query and their count.
 */
package com.zaldetra.arsys.api;

import java.util.List;

public class SQLResult {

	private final List<List<Value>> contents;

	public SQLResult(List<List<Value>> contents) {
		this.contents = contents;
	}

	public List<List<Value>> getContents() {
		return contents;
	}

	public int getTotalNumberOfMatches() {
		return contents.size();
	}
}
