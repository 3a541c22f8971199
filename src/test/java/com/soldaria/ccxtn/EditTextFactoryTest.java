/*
 * Tests EditTextFactory through AndroidHost: every factory call goes through call or run on a game
 * thread, then the test inspects the view found by id in the shared layout and the native
 * callbacks recorded in order. The factories keep their ids across tests, so the assertions
 * compare against the ids returned rather than fixed numbers. Several tests also check that
 * failures raised on the UI thread come back to the caller and leave the factory usable.
 */
package com.soldaria.ccxtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.soldaria.stubs.SoftKeyboard;
import com.soldaria.tools.NativeLayoutManager;

import java.time.Duration;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

public class EditTextFactoryTest extends AndroidHost {
	/**
	 * The factory places fields through AbsoluteLayout parameters, so x and y are read from them
	 * rather than from the view.
	 */
	private static AbsoluteLayout.LayoutParams params(int id) {
		return (AbsoluteLayout.LayoutParams) view(id).getLayoutParams();
	}

	@Test
	public void createPlacesAFieldAndDestroyFreesItsId() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(10, 20, 200, 40));
		EditText field = (EditText) view(id);
		assertEquals(10, params(id).x);
		assertEquals(20, params(id).y);
		// Width and height are only set after a layout pass, which GameThread runs by idling the
		// main looper after each call.
		assertEquals(200, field.getWidth());
		assertEquals(40, field.getHeight());

		run(() -> EditTextFactory.EditText_destroy(id));
		assertNull(view(id));
		// The freed id comes straight back from the next create.
		assertEquals(id, (int) call(() -> EditTextFactory.EditText_create(0, 0, 10, 10)));
	}

	@Test
	public void freedIdsAreReusedOldestFirst() throws Exception {
		int a = call(() -> EditTextFactory.EditText_create(0, 0, 10, 10));
		int b = call(() -> EditTextFactory.EditText_create(0, 0, 10, 10));
		run(() -> EditTextFactory.EditText_destroy(b));
		// b is freed before a, so reuse follows free order: b first, then a.
		run(() -> EditTextFactory.EditText_destroy(a));
		assertEquals(b, (int) call(() -> EditTextFactory.EditText_create(0, 0, 10, 10)));
		assertEquals(a, (int) call(() -> EditTextFactory.EditText_create(0, 0, 10, 10)));
	}

	@Test
	public void concurrentCallsEachGetTheirOwnResult() throws Exception {
		// Both create calls wait on the UI thread at the same time; distinct ids show that each
		// caller received its own reply rather than the other's.
		Object[] ids = concurrently(() -> EditTextFactory.EditText_create(0, 0, 10, 10),
				() -> EditTextFactory.EditText_create(0, 0, 10, 10));
		assertNotEquals(ids[0], ids[1]);
	}

	@Test
	public void textAndHintRoundTrip() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		run(() -> EditTextFactory.EditText_setText(id, "player one"));
		assertEquals("player one", call(() -> EditTextFactory.EditText_getText(id)));
		// A new field's hint reads as an empty string, not null.
		assertEquals("", call(() -> EditTextFactory.EditText_getHintText(id)));
		run(() -> EditTextFactory.EditText_setHintText(id, "your name"));
		assertEquals("your name", call(() -> EditTextFactory.EditText_getHintText(id)));
	}

	@Test
	public void looksChangeTheField() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		EditText field = (EditText) view(id);
		Typeface before = field.getTypeface();
		run(() -> EditTextFactory.EditText_setTextFontName(id, "DejaVuSans.ttf"));
		// Only the identity of the typeface is compared, which shows that a new one was set from
		// the name.
		assertNotSame(before, field.getTypeface());
		run(() -> EditTextFactory.EditText_setTextFontSize(id, 24.5f));
		// The size is kept exactly as given, fraction included, hence the delta of 0.
		assertEquals(24.5f, field.getTextSize(), 0f);
		run(() -> EditTextFactory.EditText_setTextColor(id, "#FF2040C0"));
		assertEquals(0xFF2040C0, field.getCurrentTextColor());
		run(() -> EditTextFactory.EditText_setHintTextColor(id, "#808080"));
		// A six-digit colour gains full alpha, so "#808080" reads back as 0xFF808080.
		assertEquals(0xFF808080, field.getCurrentHintTextColor());
		run(() -> EditTextFactory.EditText_enablePasswordMode(id, true));
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		run(() -> EditTextFactory.EditText_enableTransparentMode(id, true));
		// Transparent mode sets a ColorDrawable background of colour 0, fully transparent.
		assertEquals(0, ((ColorDrawable) field.getBackground()).getColor());
	}

	@Test
	public void moveTruncatesEachCallAndHiddenIsGone() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		// Truncation goes toward zero, so -3.9 gives -3 rather than -4.
		run(() -> EditTextFactory.EditText_moveTo(id, 30.7f, -3.9f));
		assertEquals(30, params(id).x);
		assertEquals(-3, params(id).y);
		run(() -> EditTextFactory.EditText_moveBy(id, 0.5f, 2.6f));
		// y: -3 + 2.6 truncates to 0, then 0 + 2.6 truncates to 2; x: 30 + 0.5 stays at 30 each
		// time.
		run(() -> EditTextFactory.EditText_moveBy(id, 0.5f, 2.6f));
		assertEquals(30, params(id).x);
		assertEquals(2, params(id).y);
		// getLeft matching x shows that the layout pass applied the new position.
		assertEquals(30, view(id).getLeft());
		run(() -> EditTextFactory.EditText_setVisibility(id, false));
		// Hiding a field makes it GONE, so it takes no room; the video surface uses INVISIBLE
		// instead.
		assertEquals(View.GONE, view(id).getVisibility());
		run(() -> EditTextFactory.EditText_setVisibility(id, true));
		assertEquals(View.VISIBLE, view(id).getVisibility());
	}

	@Test
	public void inputModeShowsAndHidesTheKeyboard() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		run(() -> EditTextFactory.EditText_enableInputMode(id, true));
		assertTrue(view(id).isFocused());
		// Activation is reported before the keyboard appears.
		assertCallbacks("onActivated " + id, "onKeyboardVisibilityChanged true");
		run(() -> EditTextFactory.EditText_enableInputMode(id, false));
		assertCallbacks("onDeactivated " + id, "onKeyboardVisibilityChanged false");
	}

	@Test
	public void doneCommitsBeforeDeactivatingAndBackDeactivates() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		run(() -> EditTextFactory.EditText_enableInputMode(id, true));
		// Drops the callbacks of activation so that only those of the key press are checked.
		callbacks();
		SoftKeyboard.pressDone(activity);
		// Done commits the text first, then deactivates, then reports the keyboard hidden.
		assertCallbacks("onCommited " + id, "onDeactivated " + id, "onKeyboardVisibilityChanged false");
		run(() -> EditTextFactory.EditText_enableInputMode(id, true));
		callbacks();
		SoftKeyboard.pressBack(activity);
		assertCallbacks("onDeactivated " + id, "onKeyboardVisibilityChanged false");
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void keyboardCountsAsShownOnlyPast100Dp() throws Exception {
		View root = activity.getWindow().getDecorView();
		int height = root.getHeight();
		// A 300 px shrink is exactly 100 dp, which is not past the threshold, so no callback is
		// expected.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 300);
		root.requestLayout();
		// The 100 ms idle lets the layout pass and its layout listeners run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertCallbacks();
		// One more pixel, 301 px, is past 100 dp, so the keyboard is reported shown.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 301);
		root.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertCallbacks("onKeyboardVisibilityChanged true");
	}

	@Test
	public void drawingCacheIsTheFieldsSize() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 120, 30));
		Bitmap bitmap = call(() -> EditTextFactory.EditText_getDrawingCache(id));
		assertEquals(120, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		int empty = call(() -> EditTextFactory.EditText_create(0, 0, 0, 30));
		// A field with zero width gives no bitmap.
		assertNull(call(() -> EditTextFactory.EditText_getDrawingCache(empty)));
	}

	@Test
	public void errorsOnTheUiThreadReachTheGame() throws Exception {
		int id = call(() -> EditTextFactory.EditText_create(0, 0, 100, 30));
		try {
			// The colour parse fails on the UI thread, and GameThread rethrows the exception to
			// the game's caller.
			run(() -> EditTextFactory.EditText_setTextColor(id, "not a colour"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		run(() -> EditTextFactory.EditText_destroy(id));
		try {
			// Using a freed id is expected to fail with junit's AssertionFailedError.
			run(() -> EditTextFactory.EditText_setText(id, "gone"));
			fail();
		} catch (AssertionFailedError expected) {
		}
		assertEquals(id, (int) call(() -> EditTextFactory.EditText_create(0, 0, 10, 10)));
		// After both failures the freed id is reused and the new field sits in the shared layout
		// again.
		assertSame(NativeLayoutManager.getLayout(), view(id).getParent());
	}
}
