package com.soldaria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the soft keyboard, which Robolectric leaves inert: shown, it covers the lower part
 * of the window's visible frame, and a layout pass follows; it can press Done and Back on the
 * focused field.
 */
public final class SoftKeyboard {
	/** Call on the UI thread once the activity's window is up. */
	public static void install(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		final int height = ShadowDisplay.getDefaultDisplay().getHeight();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setSoftInputVisibilityHandler(isVisible -> {
			display.setHeight(isVisible ? height - height / 3 : height);
			root.requestLayout();
		});
	}

	/** Call on the UI thread; the layout pass that hiding the keyboard causes runs before it returns. */
	public static void pressDone(Activity activity) {
		((TextView) focused(activity)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	public static void pressBack(Activity activity) {
		View field = focused(activity);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static View focused(Activity activity) {
		return activity.getWindow().getDecorView().findFocus();
	}
}
