/*
 * Tests WebViewFactory: visibility, load callbacks, refusals, failures, moves and drawing caches,
 * each checked through the view found by id, the Robolectric shadow of the WebView, and
 * NativeSide's ordered record of callbacks. Each load is expected to start with shouldStartLoad,
 * then either onBlockLoad for a refused url or onStartLoad followed by onFinishLoad or onFailLoad.
 * Callbacks carry the view's id and the url, so assertions build their expected strings from the
 * returned id.
 */
package com.soldaria.ccxtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.soldaria.stubs.NativeSide;
import com.soldaria.stubs.ShadowWebRenderer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public class WebViewFactoryTest extends AndroidHost {
	/**
	 * Gives a file: url to an existing empty page, which loads without failing.
	 */
	private static String page() throws Exception {
		File page = File.createTempFile("page", ".html");
		page.deleteOnExit();
		return page.toURI().toString();
	}

	@Test
	public void createIsHiddenUntilShownAndDestroyFreesItsId() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		ShadowWebView shadow = Shadow.extract(view(id));
		// A new web view starts GONE, unlike a new text field, and shows only after
		// setVisibility(true).
		assertEquals(View.GONE, view(id).getVisibility());
		run(() -> WebViewFactory.WebView_setVisibility(id, true));
		assertEquals(View.VISIBLE, view(id).getVisibility());
		run(() -> WebViewFactory.WebView_setVisibility(id, false));
		assertEquals(View.GONE, view(id).getVisibility());
		run(() -> WebViewFactory.WebView_destroy(id));
		assertNull(view(id));
		// destroy is called on the WebView itself, not only removed from the layout.
		assertTrue(shadow.wasDestroyCalled());
		assertEquals(id, (int) call(() -> WebViewFactory.WebView_create(0, 0, 10, 10)));
	}

	@Test
	public void concurrentCallsEachGetTheirOwnResult() throws Exception {
		Object[] ids = concurrently(() -> WebViewFactory.WebView_create(0, 0, 10, 10),
				() -> WebViewFactory.WebView_create(0, 0, 10, 10));
		// Distinct ids show that each of two waiting callers received its own reply.
		assertNotEquals(ids[0], ids[1]);
	}

	@Test
	public void loadReportsStartAndFinishAndReloadReportsAgain() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		String url = page();
		run(() -> WebViewFactory.WebView_loadUrl(id, url));
		String[] load = {"shouldStartLoad " + id + " " + url, "onStartLoad " + id + " " + url,
				"onFinishLoad " + id + " " + url};
		assertCallbacks(load);
		run(() -> WebViewFactory.WebView_reload(id));
		// A reload reports the same three callbacks as the first load.
		assertCallbacks(load);
		run(() -> WebViewFactory.WebView_stopLoading(id));
		run(() -> WebViewFactory.WebView_clearCache(id));
		ShadowWebView shadow = Shadow.extract(view(id));
		// clearCache is expected to include the disk files, not only memory.
		assertTrue(shadow.wasClearCacheCalled() && shadow.didClearCacheIncludeDiskFiles());
	}

	@Test
	public void refusedPageReportsOnlyItsBlockAndTheNextLoadReportsAgain() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		// The prefix stays refused for the rest of the run, since NativeSide cannot drop one.
		NativeSide.refuse("https://ads.");
		run(() -> WebViewFactory.WebView_loadUrl(id, "https://ads.example/"));
		// A refused url gets no onStartLoad or onFinishLoad.
		assertCallbacks("shouldStartLoad " + id + " https://ads.example/",
				"onBlockLoad " + id + " https://ads.example/");
		String url = page();
		run(() -> WebViewFactory.WebView_loadUrl(id, url));
		assertCallbacks("shouldStartLoad " + id + " " + url, "onStartLoad " + id + " " + url,
				"onFinishLoad " + id + " " + url);
	}

	@Test
	public void failedLoadReportsNoFinishAndATappedLinkReportsAgain() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		String url = "file:///missing.html";
		run(() -> WebViewFactory.WebView_loadUrl(id, url));
		// A failed load carries "cannot open" and the url as its message and gives no
		// onFinishLoad.
		assertCallbacks("shouldStartLoad " + id + " " + url, "onStartLoad " + id + " " + url,
				"onFailLoad " + id + " " + url + " cannot open " + url);
		String link = page();
		// A link tapped inside the page goes through the same callbacks as a load the game asked
		// for.
		Shadow.<ShadowWebRenderer>extract(view(id)).tapLink(link);
		assertCallbacks("shouldStartLoad " + id + " " + link, "onStartLoad " + id + " " + link,
				"onFinishLoad " + id + " " + link);
	}

	@Test
	public void moveTruncatesEachCall() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		run(() -> WebViewFactory.WebView_moveTo(id, 12.9f, -3.5f));
		run(() -> WebViewFactory.WebView_moveBy(id, 0.5f, 2.7f));
		run(() -> WebViewFactory.WebView_moveBy(id, 0.5f, 2.7f));
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view(id).getLayoutParams();
		assertEquals(12, params.x);
		// y: -3 + 2.7 truncates to 0, then 0 + 2.7 to 2; x: 12 + 0.5 stays at 12 both times.
		assertEquals(2, params.y);
	}

	@Test
	public void drawingCacheIsTheViewsSize() throws Exception {
		int id = call(() -> WebViewFactory.WebView_create(0, 0, 300, 200));
		// The view is still GONE here, so there is no drawing cache to return.
		assertNull(call(() -> WebViewFactory.WebView_getDrawingCache(id)));
		run(() -> WebViewFactory.WebView_setVisibility(id, true));
		Bitmap bitmap = call(() -> WebViewFactory.WebView_getDrawingCache(id));
		assertEquals(300, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
	}
}
