package com.midanix.model;

import com.midanix.Functions;

import javafx.concurrent.Task;

/**
 * Background task that fetches the hard drive status and publishes it as the
 * task message.
 */
public class GetHDStatsTask extends Task<Void> {
	public GetHDStatsTask() {
	}

	@Override
	protected Void call() {
		// This message shows until the status call returns, then the result replaces it.
		updateMessage("Getting HD Status");
		updateMessage(Functions.getHDStats());
		return null;
	}

}
