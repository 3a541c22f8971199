/*
 * Drives each factory through a series of calls as the game would, and prints a transcript instead
 * of asserting. show hands each call to GameThread, which runs it on a separate game thread while
 * the test thread runs the main looper. print then writes the call, its result and the callbacks
 * NativeSide recorded since the previous print, so each callback sits under the call that caused
 * it. The layout and factories must be set up before the first call, and the three sections share
 * the factories' static state.
 */
package com.soldaria.example;

import android.app.Activity;
import android.graphics.Bitmap;

import com.soldaria.ccxtn.EditTextFactory;
import com.soldaria.ccxtn.VideoSurfaceFactory;
import com.soldaria.ccxtn.WebViewFactory;
import com.soldaria.stubs.GameThread;
import com.soldaria.stubs.NativeSide;
import com.soldaria.stubs.SoftKeyboard;
import com.soldaria.tools.NativeLayoutManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, under Robolectric: the activity sets up the layout and the factories on the UI
 * thread, then the game's own thread makes its calls. Each line shows a call, what it returned and
 * the native callbacks recorded since the line before.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHostExample {
	/**
	 * Kept so the keyboard presses further down can reach the same activity whose window holds the
	 * fields.
	 */
	private Activity activity_;

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so its window exists before
		// a layout is added to it.
		activity_ = Robolectric.buildActivity(Activity.class).setup().get();
		// The layout comes first because the factories' initialize calls, as NativeLayoutManager
		// documents, expect it to be there.
		NativeLayoutManager.initialize(activity_);
		EditTextFactory.initialize(activity_);
		WebViewFactory.initialize(activity_);
		VideoSurfaceFactory.initialize(activity_);
		SoftKeyboard.install(activity_);

		System.out.println("== text fields");
		// The returned id names the field in every later call, and also serves as the field's view
		// id in the shared layout.
		int a = show("EditText_create(10, 20, 200, 40)", () -> EditTextFactory.EditText_create(10, 20, 200, 40));
		int b = show("EditText_create(10, 80, 200, 40)", () -> EditTextFactory.EditText_create(10, 80, 200, 40));
		show("EditText_setText(a, \"player one\")", () -> { EditTextFactory.EditText_setText(a, "player one"); return null; });
		show("EditText_getText(a)", () -> EditTextFactory.EditText_getText(a));
		show("EditText_setHintText(a, \"your name\")", () -> { EditTextFactory.EditText_setHintText(a, "your name"); return null; });
		show("EditText_getHintText(a)", () -> EditTextFactory.EditText_getHintText(a));
		show("EditText_getHintText(b)", () -> EditTextFactory.EditText_getHintText(b));
		show("EditText_setTextFontName(a, \"DejaVuSans.ttf\")", () -> { EditTextFactory.EditText_setTextFontName(a, "DejaVuSans.ttf"); return null; });
		show("EditText_setTextFontSize(a, 24)", () -> { EditTextFactory.EditText_setTextFontSize(a, 24); return null; });
		show("EditText_setTextColor(a, \"#FF2040C0\")", () -> { EditTextFactory.EditText_setTextColor(a, "#FF2040C0"); return null; });
		show("EditText_setHintTextColor(a, \"#808080\")", () -> { EditTextFactory.EditText_setHintTextColor(a, "#808080"); return null; });
		// The factory test expects an unparseable colour to throw IllegalArgumentException on the
		// UI thread; GameThread rethrows it and show prints it as "threw" rather than stopping the
		// run.
		show("EditText_setTextColor(a, \"not a colour\")", () -> { EditTextFactory.EditText_setTextColor(a, "not a colour"); return null; });
		show("EditText_enablePasswordMode(b, true)", () -> { EditTextFactory.EditText_enablePasswordMode(b, true); return null; });
		show("EditText_enableTransparentMode(b, true)", () -> { EditTextFactory.EditText_enableTransparentMode(b, true); return null; });
		// The factory tests show that positions truncate toward zero, so this lands at x 30, y 40.
		show("EditText_moveTo(a, 30.7, 40.2)", () -> { EditTextFactory.EditText_moveTo(a, 30.7f, 40.2f); return null; });
		// Each moveBy adds to the truncated position and truncates again: 30 + 5.5 gives 35 and 40
		// - 2.5 gives 37.
		show("EditText_moveBy(a, 5.5, -2.5)", () -> { EditTextFactory.EditText_moveBy(a, 5.5f, -2.5f); return null; });
		show("EditText_setVisibility(b, false)", () -> { EditTextFactory.EditText_setVisibility(b, false); return null; });
		show("EditText_setVisibility(b, true)", () -> { EditTextFactory.EditText_setVisibility(b, true); return null; });
		show("EditText_enableInputMode(a, true)", () -> { EditTextFactory.EditText_enableInputMode(a, true); return null; });
		// The press is made on the test thread, not through show; the factory test expects
		// onCommited, then onDeactivated, then a hidden keyboard for Done.
		SoftKeyboard.pressDone(activity_);
		print("keyboard: Done", null);
		// Input mode is turned on again so that Back has an active field to close; Back reports no
		// commit.
		show("EditText_enableInputMode(a, true)", () -> { EditTextFactory.EditText_enableInputMode(a, true); return null; });
		SoftKeyboard.pressBack(activity_);
		print("keyboard: Back", null);
		// Field a was created 200 by 40, so this should print "200 x 40"; a null bitmap would make
		// size throw, which show would print.
		show("EditText_getDrawingCache(a), width x height", () -> size(EditTextFactory.EditText_getDrawingCache(a)));
		show("EditText_destroy(a)", () -> { EditTextFactory.EditText_destroy(a); return null; });
		// The factory tests expect freed ids to be handed out again oldest first, so the new field
		// takes a's freed id.
		show("EditText_create(10, 20, 200, 40), reusing a's id", () -> EditTextFactory.EditText_create(10, 20, 200, 40));

		System.out.println("== web view");
		File page = File.createTempFile("page", ".html");
		// toURI below turns the temporary file into a file: url that the web view can load.
		Files.write(page.toPath(), "<html><body>Hello</body></html>".getBytes("UTF-8"));
		String pageUrl = page.toURI().toString();
		// NativeSide keeps refused prefixes for the whole run and offers no way to drop one, so
		// every later load starting with this prefix is refused.
		NativeSide.refuse("https://ads.");
		// The view starts hidden and, per the web view test, gives no drawing cache until it is
		// shown, which is why visibility is set next.
		int w = show("WebView_create(0, 140, 300, 200)", () -> WebViewFactory.WebView_create(0, 140, 300, 200));
		show("WebView_setVisibility(w, true)", () -> { WebViewFactory.WebView_setVisibility(w, true); return null; });
		show("WebView_loadUrl(w, " + pageUrl + ")", () -> { WebViewFactory.WebView_loadUrl(w, pageUrl); return null; });
		// A refused url is expected to report only shouldStartLoad and onBlockLoad, with no start
		// or finish.
		show("WebView_loadUrl(w, https://ads.example/)", () -> { WebViewFactory.WebView_loadUrl(w, "https://ads.example/"); return null; });
		// A missing file is expected to report onFailLoad with a "cannot open" message in place of
		// onFinishLoad.
		show("WebView_loadUrl(w, file:///missing.html)", () -> { WebViewFactory.WebView_loadUrl(w, "file:///missing.html"); return null; });
		show("WebView_reload(w)", () -> { WebViewFactory.WebView_reload(w); return null; });
		show("WebView_stopLoading(w)", () -> { WebViewFactory.WebView_stopLoading(w); return null; });
		show("WebView_clearCache(w)", () -> { WebViewFactory.WebView_clearCache(w); return null; });
		show("WebView_moveTo(w, 10, 150)", () -> { WebViewFactory.WebView_moveTo(w, 10, 150); return null; });
		// From (10, 150), adding 2.5 and truncating gives (12, 152).
		show("WebView_moveBy(w, 2.5, 2.5)", () -> { WebViewFactory.WebView_moveBy(w, 2.5f, 2.5f); return null; });
		// The view is 300 by 200 and visible, so this should print "300 x 200".
		show("WebView_getDrawingCache(w), width x height", () -> size(WebViewFactory.WebView_getDrawingCache(w)));
		show("WebView_destroy(w)", () -> { WebViewFactory.WebView_destroy(w); return null; });

		System.out.println("== video");
		// The file is left empty; the video test expects playVideo to accept any file that exists
		// and to refuse only a missing one.
		File video = File.createTempFile("intro", ".mp4");
		String path = video.getPath();
		// No surface exists yet, so this is expected to return false.
		show("playVideo(0, intro) before any surface", () -> VideoSurfaceFactory.playVideo(0, path));
		// The surface is centred on the point: x = 160 - 320 / 2 = 0 and y = 200 - 180 / 2 = 110.
		int v = show("createView(160, 200, 320, 180)", () -> VideoSurfaceFactory.createView(160, 200, 320, 180));
		show("setVisibility(v, true)", () -> { VideoSurfaceFactory.setVisibility(v, true); return null; });
		show("playVideo(v, intro)", () -> VideoSurfaceFactory.playVideo(v, path));
		// A second play is refused while the first has not been stopped; pause and resume below do
		// not end it either.
		show("playVideo(v, intro) while it plays", () -> VideoSurfaceFactory.playVideo(v, path));
		show("pause()", () -> { VideoSurfaceFactory.pause(); return null; });
		show("resume()", () -> { VideoSurfaceFactory.resume(); return null; });
		show("stopVideo(v)", () -> { VideoSurfaceFactory.stopVideo(v); return null; });
		// Only one surface may exist at a time, so this call is expected to throw and show prints
		// it.
		show("createView(160, 200, 320, 180) a second time", () -> VideoSurfaceFactory.createView(160, 200, 320, 180));
		// flush removes the surface and shuts the engine down, which is what lets the next
		// createView succeed.
		show("flush()", () -> { VideoSurfaceFactory.flush(); return null; });
		show("createView(160, 200, 320, 180) after flush", () -> VideoSurfaceFactory.createView(160, 200, 320, 180));
		// The closing flush leaves no surface behind.
		show("flush()", () -> { VideoSurfaceFactory.flush(); return null; });
	}

	/**
	 * Takes a non-null bitmap; a null one throws NullPointerException inside the game call.
	 */
	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + " x " + bitmap.getHeight();
	}

	/** Makes the call from the game's thread and prints it; a rejected call is printed, not thrown. */
	private static <T> T show(String call, Callable<T> body) {
		// Any Throwable is caught, including Errors, so one failed call cannot end the transcript.
		try {
			T result = GameThread.call(body);
			print(call, result);
			return result;
		} catch (Throwable t) {
			print(call, "threw " + t);
			// For an int result the caller unboxes this null, which throws on the test thread.
			return null;
		}
	}

	private static void print(String call, Object result) {
		// Calls that return nothing give null here, so only the call itself is printed.
		System.out.println(call + (result != null ? " -> " + result : ""));
		// take() clears the record, so each callback is printed exactly once.
		for (String callback : NativeSide.take()) {
			System.out.println("   native: " + callback);
		}
	}
}
