/*
 * Tests VideoSurfaceFactory's single surface: where createView places it, the engine callbacks it
 * sets off, when playVideo accepts or refuses a file, and how flush or a removed view ends it. The
 * factory allows one surface at a time and keeps it across tests, so each test is followed by a
 * flush.
 */
package com.soldaria.ccxtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.soldaria.tools.NativeLayoutManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class VideoSurfaceFactoryTest extends AndroidHost {
	@After
	public void flush() throws Exception {
		run(() -> VideoSurfaceFactory.flush());
	}

	/**
	 * Gives an existing but empty file, which playVideo accepts.
	 */
	private static String video() throws Exception {
		File video = File.createTempFile("intro", ".mp4");
		video.deleteOnExit();
		return video.getPath();
	}

	@Test
	public void createViewPlacesOneSurfaceCentredAndStartsTheEngine() throws Exception {
		int text = call(() -> EditTextFactory.EditText_create(0, 0, 10, 10));
		int id = call(() -> VideoSurfaceFactory.createView(100, 200, 40, 20));
		assertTrue(view(id) instanceof SurfaceView);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view(id).getLayoutParams();
		assertEquals(80, params.x);
		// The surface is centred on the point: 100 - 40 / 2 = 80 and 200 - 20 / 2 = 190.
		assertEquals(190, params.y);
		assertEquals(40, params.width);
		assertEquals(20, params.height);
		// The first three callbacks come from createView itself and onSurfaceCreated from the view
		// being attached to the window.
		assertCallbacks("startEngine", "setSurface", "createStreamingMediaPlayer", "onSurfaceCreated");
		run(() -> VideoSurfaceFactory.setVisibility(id, false));
		assertEquals(View.INVISIBLE, view(id).getVisibility());
		try {
			call(() -> VideoSurfaceFactory.createView(100, 200, 40, 20));
			fail();
		} catch (Exception expected) {
		}
		// The failed second createView leaves other factories' views untouched.
		assertTrue(view(text) instanceof android.widget.EditText);
	}

	@Test
	public void playRefusesWithoutSurfaceOrFileAndWhileAVideoPlays() throws Exception {
		String video = video();
		assertFalse(call(() -> VideoSurfaceFactory.playVideo(0, video)));
		int id = call(() -> VideoSurfaceFactory.createView(100, 100, 40, 20));
		assertFalse(call(() -> VideoSurfaceFactory.playVideo(id, video + ".missing")));
		assertTrue(call(() -> VideoSurfaceFactory.playVideo(id, video)));
		assertFalse(call(() -> VideoSurfaceFactory.playVideo(id, video)));
		run(() -> VideoSurfaceFactory.pause());
		run(() -> VideoSurfaceFactory.resume());
		// Pause and resume do not end playback, so another play is still refused; only stopVideo
		// frees it.
		assertFalse(call(() -> VideoSurfaceFactory.playVideo(id, video)));
		run(() -> VideoSurfaceFactory.stopVideo(id));
		assertTrue(call(() -> VideoSurfaceFactory.playVideo(id, video)));
	}

	@Test
	public void destroyedSurfaceStopsPlayback() throws Exception {
		String video = video();
		int id = call(() -> VideoSurfaceFactory.createView(100, 100, 40, 20));
		assertTrue(call(() -> VideoSurfaceFactory.playVideo(id, video)));
		callbacks();
		// The view is removed directly on the test thread; detaching it from the window destroys
		// the surface, which stops the player.
		NativeLayoutManager.getLayout().removeView(view(id));
		assertCallbacks("stopStreamingMediaPlayer", "onSurfaceDestroyed");
		assertFalse(call(() -> VideoSurfaceFactory.playVideo(id, video)));
	}

	@Test
	public void flushRemovesTheSurfaceAndCreateWorksAgain() throws Exception {
		int id = call(() -> VideoSurfaceFactory.createView(100, 100, 40, 20));
		callbacks();
		run(() -> VideoSurfaceFactory.flush());
		assertNull(view(id));
		// flush stops and detaches the surface first and only then shuts the engine down.
		assertCallbacks("stopStreamingMediaPlayer", "onSurfaceDestroyed", "shutdown");
		int again = call(() -> VideoSurfaceFactory.createView(100, 100, 40, 20));
		assertTrue(view(again) instanceof SurfaceView);
		assertCallbacks("startEngine", "setSurface", "createStreamingMediaPlayer", "onSurfaceCreated");
	}
}
