package com.soldaria.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Holds the one layout, over the whole of the game's activity, that every factory adds its views
 * to and removes them from.
 */
public class NativeLayoutManager {
	private static AbsoluteLayout layout_;

	/**
	 * Called by the game's activity on the UI thread, before the factories' initialize.
	 */
	public static void initialize(Activity activity) {
		layout_ = new AbsoluteLayout(activity);
		activity.addContentView(layout_, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static AbsoluteLayout getLayout() {
		return layout_;
	}

	/**
	 * Text fields and web views use their factories' ids 0, 1, 2... as view ids, so a generated
	 * id that one of them already holds is skipped.
	 */
	public static int getUniqueViewId() {
		int id;
		do {
			id = View.generateViewId();
		} while (layout_.findViewById(id) != null);
		return id;
	}
}
