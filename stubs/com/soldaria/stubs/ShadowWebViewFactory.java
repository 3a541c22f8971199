package com.soldaria.stubs;

import com.soldaria.ccxtn.WebViewFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side of WebViewFactory: records each callback and allows every
 * url but those on NativeSide's refused list.
 */
@Implements(WebViewFactory.class)
public class ShadowWebViewFactory {
	@Implementation
	protected static boolean shouldStartLoad(int id, String url) {
		NativeSide.record("shouldStartLoad " + id + " " + url);
		return !NativeSide.isRefused(url);
	}

	@Implementation
	protected static void onStartLoad(int id, String url) {
		NativeSide.record("onStartLoad " + id + " " + url);
	}

	@Implementation
	protected static void onBlockLoad(int id, String url) {
		NativeSide.record("onBlockLoad " + id + " " + url);
	}

	@Implementation
	protected static void onFinishLoad(int id, String url) {
		NativeSide.record("onFinishLoad " + id + " " + url);
	}

	@Implementation
	protected static void onFailLoad(int id, String url, String description) {
		NativeSide.record("onFailLoad " + id + " " + url + " " + description);
	}
}
