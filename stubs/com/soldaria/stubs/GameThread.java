package com.soldaria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Stand-in for the game's own thread calling into the factories: each call runs on a thread of
 * its own while the calling (UI) thread runs the main looper until the call ends.
 */
public final class GameThread {
	public interface Call {
		void run() throws Exception;
	}

	public static void run(final Call call) throws Exception {
		call(new Callable<Void>() {
			public Void call() throws Exception {
				call.run();
				return null;
			}
		});
	}

	/**
	 * Returns what the call returned, or rethrows what it threw. What the UI thread throws while
	 * handling the call's message is rethrown instead, and the game's thread is interrupted so that
	 * it stops waiting.
	 */
	public static <T> T call(final Callable<T> call) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] thrown = new Throwable[1];
		Thread game = new Thread(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		}, "game");
		game.start();
		Throwable onUiThread = null;
		while (game.isAlive()) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable t) {
				onUiThread = t;
				game.interrupt();
			}
			game.join(1);
		}
		// Lets the layout passes and listeners that the call caused run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Throwable t = onUiThread != null ? onUiThread : thrown[0];
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t != null) {
			throw (Exception) t;
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
