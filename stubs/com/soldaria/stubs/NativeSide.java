package com.soldaria.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native side: the record of every callback the factories made into it,
 * in order with its arguments, and the url prefixes it refuses to load.
 */
public final class NativeSide {
	private static final List<String> calls_ = new ArrayList<String>();
	private static final List<String> refusedPrefixes_ = new ArrayList<String>();

	static synchronized void record(String call) {
		calls_.add(call);
	}

	/** The callbacks recorded since the last take, oldest first; the record is then cleared. */
	public static synchronized List<String> take() {
		List<String> calls = new ArrayList<String>(calls_);
		calls_.clear();
		return calls;
	}

	public static synchronized void refuse(String urlPrefix) {
		refusedPrefixes_.add(urlPrefix);
	}

	static synchronized boolean isRefused(String url) {
		for (String prefix : refusedPrefixes_) {
			if (url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
