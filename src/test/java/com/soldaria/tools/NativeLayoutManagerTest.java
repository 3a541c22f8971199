/*
 * Checks that the layout sits under the activity's content view and that getUniqueViewId skips
 * generated ids that views already hold.
 */
package com.soldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLayoutManagerTest {
	@Test
	public void layoutCoversTheContentAndNewIdsAreFree() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeLayoutManager.initialize(activity);
		View content = activity.findViewById(android.R.id.content);
		assertEquals(content, NativeLayoutManager.getLayout().getParent());
		// generateViewId returns the current counter and then advances it, so next is the id the
		// following call will return; filling next to next + 2 forces a skip to next + 3.
		int next = View.generateViewId() + 1;
		for (int id = next; id < next + 3; id++) {
			View held = new View(activity);
			held.setId(id);
			NativeLayoutManager.getLayout().addView(held);
		}
		int id = NativeLayoutManager.getUniqueViewId();
		assertEquals(next + 3, id);
		assertNull(NativeLayoutManager.getLayout().findViewById(id));
	}
}
