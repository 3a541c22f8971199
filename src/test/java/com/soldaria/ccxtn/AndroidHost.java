package com.soldaria.ccxtn;

import android.app.Activity;
import android.view.View;

import com.soldaria.stubs.GameThread;
import com.soldaria.stubs.NativeSide;
import com.soldaria.stubs.SoftKeyboard;
import com.soldaria.tools.NativeLayoutManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sets up an activity as the game does: the layout, then each factory, on the UI thread. The
 * factories keep their ids between tests, so a test that frees an id takes it again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {
	protected Activity activity;

	@Before
	public void setUpHost() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeLayoutManager.initialize(activity);
		EditTextFactory.initialize(activity);
		WebViewFactory.initialize(activity);
		VideoSurfaceFactory.initialize(activity);
		SoftKeyboard.install(activity);
		NativeSide.take();
	}

	protected static View view(int id) {
		return NativeLayoutManager.getLayout().findViewById(id);
	}

	protected static void assertCallbacks(String... expected) {
		org.junit.Assert.assertEquals(Arrays.asList(expected), NativeSide.take());
	}

	protected static <T> T call(java.util.concurrent.Callable<T> call) throws Exception {
		return GameThread.call(call);
	}

	protected static void run(GameThread.Call call) throws Exception {
		GameThread.run(call);
	}

	protected static List<String> callbacks() {
		return NativeSide.take();
	}
}
