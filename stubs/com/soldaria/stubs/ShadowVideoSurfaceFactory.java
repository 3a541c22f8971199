/*
 * A player is made only while the engine runs and a surface is set, and it starts only on a file
 * that exists on disk; shutdown and stop clear the file and playing state.
 */
package com.soldaria.stubs;

import android.view.Surface;

import com.soldaria.ccxtn.VideoSurfaceFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native video engine and player behind VideoSurfaceFactory. It keeps
 * their state and records each call; it decodes nothing.
 */
@Implements(VideoSurfaceFactory.class)
public class ShadowVideoSurfaceFactory {
	private static boolean engineRunning_ = false;
	private static Surface surface_;
	private static boolean playerMade_ = false;
	private static String file_;
	private static boolean playing_ = false;

	@Implementation
	protected static void startEngine() {
		NativeSide.record("startEngine");
		engineRunning_ = true;
	}

	@Implementation
	protected static void shutdown() {
		NativeSide.record("shutdown");
		engineRunning_ = false;
		playerMade_ = false;
		stop();
	}

	@Implementation
	protected static void setSurface(Surface surface) {
		NativeSide.record("setSurface");
		surface_ = surface;
	}

	@Implementation
	protected static boolean createStreamingMediaPlayer() {
		NativeSide.record("createStreamingMediaPlayer");
		playerMade_ = engineRunning_ && surface_ != null;
		return playerMade_;
	}

	@Implementation
	protected static boolean startStreamingMediaPlayer(String filename) {
		NativeSide.record("startStreamingMediaPlayer " + filename);
		file_ = playerMade_ && new File(filename).exists() ? filename : null;
		playing_ = file_ != null;
		return playing_;
	}

	@Implementation
	protected static void stopStreamingMediaPlayer() {
		NativeSide.record("stopStreamingMediaPlayer");
		stop();
	}

	@Implementation
	protected static boolean isVideoAlreadyStopped() {
		return !playing_;
	}

	@Implementation
	protected static void setPlayingStreamingMediaPlayer(boolean isPlaying) {
		NativeSide.record("setPlayingStreamingMediaPlayer " + isPlaying);
		playing_ = isPlaying && file_ != null;
	}

	@Implementation
	protected static void onSurfaceCreated() {
		NativeSide.record("onSurfaceCreated");
	}

	@Implementation
	protected static void onSurfaceDestroyed() {
		NativeSide.record("onSurfaceDestroyed");
		surface_ = null;
	}

	private static void stop() {
		file_ = null;
		playing_ = false;
	}
}
