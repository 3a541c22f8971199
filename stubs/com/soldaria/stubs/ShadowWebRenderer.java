package com.soldaria.stubs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web renderer, which Robolectric leaves inert: it takes the frame that the layout
 * gives the view, and a load, or a tap on a link, reports to the view's WebViewClient that the page
 * started, an error unless the url is a file: url of a file that exists, then that the page
 * finished.
 */
@Implements(WebView.class)
public class ShadowWebRenderer extends ShadowWebView {
	@RealObject
	private WebView webView_;

	@Override
	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		render(url);
	}

	@Override
	@Implementation
	protected void reload() {
		super.reload();
		render(getLastLoadedUrl());
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return webView_.new PrivateAccess().super_setFrame(left, top, right, bottom);
	}

	/** Call on the UI thread: the user taps a link to this url in the page. */
	public void tapLink(String url) {
		render(url);
	}

	private void render(String url) {
		WebViewClient client = getWebViewClient();
		client.onPageStarted(webView_, url, null);
		if (!url.startsWith("file:") || !new File(URI.create(url)).exists()) {
			client.onReceivedError(webView_, WebViewClient.ERROR_FILE_NOT_FOUND,
					"cannot open " + url, url);
		}
		client.onPageFinished(webView_, url);
	}
}
