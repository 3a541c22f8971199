/*
 * Replaces EditTextFactory's callbacks with records of their names and arguments in NativeSide.
 */
package com.soldaria.stubs;

import com.soldaria.ccxtn.EditTextFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's native side of EditTextFactory: records each callback. */
@Implements(EditTextFactory.class)
public class ShadowEditTextFactory {
	@Implementation
	protected static void onActivated(int id) {
		NativeSide.record("onActivated " + id);
	}

	@Implementation
	protected static void onDeactivated(int id) {
		NativeSide.record("onDeactivated " + id);
	}

	@Implementation
	protected static void onCommited(int id) {
		NativeSide.record("onCommited " + id);
	}

	@Implementation
	protected static void onKeyboardVisibilityChanged(boolean isVisible) {
		NativeSide.record("onKeyboardVisibilityChanged " + isVisible);
	}
}
