package com.soldaria.ccxtn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import com.soldaria.tools.NativeLayoutManager;

import java.util.LinkedList;

/**
 * All state is static, so there is at most one video surface per process. Callers post to the
 * handler, which does the view work on its own thread and reports back.
 */
public class VideoSurfaceFactory {
	private static final String TAG = VideoSurfaceFactory.class.getSimpleName();

	private static Context context_;
	/**
	 * Holds the id of the live surface view. Ids are added only by createView and removed only by
	 * flush, so after one createView every later call throws until flush runs.
	 */
	private static final LinkedList<Integer> videoViewIds_ = new LinkedList<Integer>();
    private static boolean engineInited_ = false;

    // flag indicating that we can play video
    private static boolean canPlay_ = false;
    // flag indicating that video is playing
    private static boolean playingNow_ = false;

	// native video interface
	private static native boolean createStreamingMediaPlayer();
	private static native boolean startStreamingMediaPlayer(String filename);
	private static native void stopStreamingMediaPlayer();
    private static native boolean isVideoAlreadyStopped();
	private static native void rewindStreamingMediaPlayer();
    private static native void setPlayingStreamingMediaPlayer(boolean isPlaying);
    private static native void shutdown();

	private static native void startEngine();
    private static native void setSurface(Surface surface);
    private static native void onSurfaceCreated();
    private static native void onSurfaceDestroyed();

    private static final String PARAM_PATH = "path";
    private static final String PARAM_ID = "id";
    private static final String PARAM_X = "x";
    private static final String PARAM_Y = "y";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_SHOWN = "shown";

    /**
     * Written by the handler thread and read by the caller once wait returns. It is replaced by a
     * new Bundle on every message, so messages that set nothing hand back an empty bundle.
     */
    private static Bundle handlerResult_;

    /**
     * The handler's lock is held from send to wait. The handler's notifyAll needs the same lock,
     * so it can only run once the caller is waiting, and the wakeup cannot be missed. On interrupt
     * the result is null. Callers take turns, so each reads the result of its own message.
     */
    private static synchronized final Bundle dispatchMessage(Message message) {
        synchronized (handler_) {
            handler_.sendMessage(message);
            try {
                handler_.wait();
            } catch (InterruptedException e) {
                handlerResult_ = null;
            }
        }
        return handlerResult_;
    }

    public static void initialize(Context context) {
		context_ = context;
	}

	// plays video from resource
	public static boolean playVideo(int id, String filename) {
		// Returns false when no surface player exists or a previous video is still playing;
		// otherwise starts the file and returns whether it started.
		Log.v(TAG, "[video] [java] playVideo");
        // if video is unable to play for some reason
        if (!canPlay_) {
            Log.v(TAG, "[video] [java]Cannot play this video");
            return false;
        }

        // if there is playing video right now
        if (playingNow_) {
            // check that it had finished (for example by user)
            playingNow_ = !isVideoAlreadyStopped();
        }

        if (playingNow_) {
            Log.v(TAG, "[video] [java] Stop video first");
        } else {
            checkIdOnCorrectness(id);
            playingNow_ = startStreamingMediaPlayer(filename);
            if (playingNow_) {
                Log.v(TAG, "[video] [java] Playing " + filename);
            }
            return playingNow_;
        }

		return false;
	}

	// stops video from resource
	public static void stopVideo(int id) {
        Log.v(TAG, "[video] [java] stopVideo");
        checkIdOnCorrectness(id);
		stopStreamingMediaPlayer();
		playingNow_ = false;
	}

	// creates video view at view
	public static int createView(float x, float y, float width, float height) throws Exception {
        Log.v(TAG, "[video] [java] createView");
		// Only one surface at a time: a second call throws until flush clears the id list.
		if (videoViewIds_.size() > 0) {
			throw new Exception("Only one video surface in time are supported now");
		}

        // The native engine is started once, before the first surface exists, and stays up until
        // flush.
        if (!engineInited_) {
            // initialise engine
            startEngine();
            // now engine is initialised
            engineInited_ = true;
        }

        Bundle bundle = new Bundle();
        // x and y are given for the center of the view
        bundle.putFloat(PARAM_X, x - width / 2.0f);
        // Converts the centre to the corner the layout needs: x=100, y=200, width=40, height=20
        // gives 80 and 190.
        bundle.putFloat(PARAM_Y, y - height / 2.0f);
        bundle.putFloat(PARAM_WIDTH, width);
        bundle.putFloat(PARAM_HEIGHT, height);

        Message message = new Message();
        message.what = HANDLER_CREATE;
        message.obj = bundle;

        // Blocks until the handler thread has created the view. The returned id is the one to pass
        // to every other call.
        return dispatchMessage(message).getInt(PARAM_ID);
	}

	// shows or hides view
	public static void setVisibility(int id, boolean shown) {
        Log.v(TAG, "[video] [java] setVisibility");
        checkIdOnCorrectness(id);
		
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ID, id);
        bundle.putBoolean(PARAM_SHOWN, shown);

        Message message = new Message();
        message.what = HANDLER_SHOW;
        message.obj = bundle;

        dispatchMessage(message);
	}

	// destroy view
	private static void destroyView(int id) {
        Log.v(TAG, "[video] [java] destroyView");
        checkIdOnCorrectness(id);

        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ID, id);

        Message message = new Message();
        message.what = HANDLER_DESTROY;
        message.obj = bundle;

        dispatchMessage(message);
	}

    private static void dispatched_setVisibility(Bundle args) {
        int id = args.getInt(PARAM_ID);
        boolean shown = args.getBoolean(PARAM_SHOWN);

        SurfaceView surfaceview = 
                NativeLayoutManager.getLayout().findViewById(id);
        // find this view from parent's layout
        if (surfaceview != null) {
            surfaceview.setVisibility(shown ? SurfaceView.VISIBLE : SurfaceView.INVISIBLE);
        }
    }

    private static int dispatched_createView(Bundle args) {
        // The float values are truncated toward zero here, so 80.7 becomes 80.
        int rx = (int)args.getFloat(PARAM_X);
        int ry = (int)args.getFloat(PARAM_Y);
        int rwidth = (int)args.getFloat(PARAM_WIDTH);
        int rheight = (int)args.getFloat(PARAM_HEIGHT);

        int id = NativeLayoutManager.getUniqueViewId();
        // push puts the id at the head, where checkIdOnCorrectness reads it.
        videoViewIds_.push(id);

        // create surface view
        SurfaceView surface = new SurfaceView(context_);
        surface.setId(id);
        surface.setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        rwidth,
                        rheight,
                        rx,
                        ry));
        // make sure that video surfaceview will be on top of everything
        surface.setZOrderOnTop(true);
        SurfaceHolder holder = surface.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                Log.v(TAG, "[video] [java]surfaceChanged format=" + format + ", width=" + width + ", height="
                        + height);
            }

            public void surfaceCreated(SurfaceHolder holder) {
                Log.v(TAG, "[video] [java]surfaceCreated");
                // The native side gets the surface before the player is created. playVideo refuses
                // until this sets canPlay_.
                setSurface(holder.getSurface());
                canPlay_ = createStreamingMediaPlayer();
                onSurfaceCreated();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Playback is stopped and canPlay_ cleared, so playVideo returns false until a new
                // surface is created.
                Log.v(TAG, "[video] [java]surfaceDestroyed");
                // first stop video
                stopVideo(id);
                onSurfaceDestroyed();
                // restore flags (for sure)
                canPlay_ = false;
            }
        });

        NativeLayoutManager.getLayout().addView(surface);
        // just return video ID
        return id;
    }

    private static void dispatched_destroyView(Bundle args) {
        int id = args.getInt(PARAM_ID);

        SurfaceView surfaceview = 
                NativeLayoutManager.getLayout().findViewById(id);
        // find this view from parent's layout
        if (surfaceview != null) {
            NativeLayoutManager.getLayout().removeView(surfaceview);
        }
    }

	// shutdown everything and cleanup
	public static void flush() {
		Log.v(TAG, "[video] [java] flush");
		// Does nothing when the engine was never started. Each destroyView waits for the handler
		// thread, and the id list is cleared only after every view is removed.
		if (engineInited_) {
			// destroy all video views
			for (Integer videoviewId: videoViewIds_) {
				destroyView(videoviewId);
			}
			videoViewIds_.clear();

			// stop engine
            shutdown();
            // now engine is destroyed
            engineInited_ = false;
		}
	}

    /**
     * With assertions enabled, checks that exactly one view exists and that it has this id.
     * getFirst returns an Integer, so the comparison unboxes it and compares values. On an empty
     * list getFirst throws NoSuchElementException.
     */
    private static boolean checkIdOnCorrectness(int id) {
    	// order is important for assertion
    	assert (videoViewIds_.size() == 1);
    	assert (videoViewIds_.getFirst() == id);
    	return (videoViewIds_.getFirst() == id);
    }

	// pause video playback
	public static void pause() {
        setPlayingStreamingMediaPlayer(false);
	}

	// resume video playback
	public static void resume() {
        setPlayingStreamingMediaPlayer(true);
	}

    /**
     * Created during class initialisation, so it runs on the looper of the thread that first loads
     * this class. handleMessage fills handlerResult_ and then wakes the caller blocked in
     * dispatchMessage.
     */
    private static final Handler handler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // reset result
            handlerResult_ = new Bundle();
            Bundle args = (Bundle)msg.obj;
            switch (msg.what) {
            case HANDLER_CREATE:
                int id = dispatched_createView(args);
                handlerResult_.putInt(PARAM_ID, id);
                break;
            case HANDLER_DESTROY:
                dispatched_destroyView(args);
                break;
            case HANDLER_FLUSH:
                flush();
                break;
            case HANDLER_SHOW:
                dispatched_setVisibility(args);
                break;
            }

            // wake up the caller waiting in dispatchMessage
            synchronized (this) {
                // notify if we wait
                notifyAll();
            }
        }
        
    };

    // constants
    private static final int HANDLER_CREATE = 0;
    private static final int HANDLER_DESTROY = 1;
    private static final int HANDLER_FLUSH = 2;
    private static final int HANDLER_SHOW = 3;
}
