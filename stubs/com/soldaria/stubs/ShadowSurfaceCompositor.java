package com.soldaria.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the surface compositor, which Robolectric leaves inert: a SurfaceView gets a
 * surface when it is attached to a window and loses it when it is detached, and its holder's
 * callbacks hear of both.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceCompositor extends ShadowSurfaceView {
	private final Holder holder_ = new Holder();

	private static class Holder extends FakeSurfaceHolder {
		private Surface surface_;

		@Override
		public Surface getSurface() {
			return surface_;
		}
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder_;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		holder_.surface_ = new Surface(new SurfaceTexture(0));
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder_.getCallbacks())) {
			callback.surfaceCreated(holder_);
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder_.getCallbacks())) {
			callback.surfaceDestroyed(holder_);
		}
		holder_.surface_.release();
		holder_.surface_ = null;
	}
}
