package com.soldaria.ccxtn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.soldaria.stubs.GameThread;
import com.soldaria.stubs.NativeSide;
import com.soldaria.stubs.SoftKeyboard;
import com.soldaria.tools.NativeLayoutManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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

	protected static <T> T call(Callable<T> call) throws Exception {
		return GameThread.call(call);
	}

	protected static void run(GameThread.Call call) throws Exception {
		GameThread.run(call);
	}

	protected static List<String> callbacks() {
		return NativeSide.take();
	}

	/**
	 * Makes both calls at once from two game threads. The UI thread handles one message at a time,
	 * and only while neither thread runs, so both can be waiting when a result comes back.
	 */
	protected static Object[] concurrently(Callable<?> first, Callable<?> second) throws Exception {
		Callable<?>[] calls = {first, second};
		final Object[] results = new Object[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final Callable<?> call = calls[i];
			final int n = i;
			threads[i] = new Thread(() -> {
				try {
					results[n] = call.call();
				} catch (Exception e) {
					results[n] = e;
				}
			});
			threads[i].start();
		}
		while (threads[0].isAlive() || threads[1].isAlive()) {
			if (!runs(threads[0]) && !runs(threads[1])) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			Thread.sleep(1);
		}
		return results;
	}

	private static boolean runs(Thread thread) {
		return thread.getState() == Thread.State.NEW || thread.getState() == Thread.State.RUNNABLE;
	}
}
