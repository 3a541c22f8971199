/*
 * Lets native code create and drive web views placed in a shared absolute layout. Each public
 * WebView_ method packs its arguments into a Bundle, sends it through dispatchMessage and blocks
 * until handler_ has run the matching _WV_ method and filled handlerResult_. Views are kept in
 * webViews_ by integer id, and ids come from a free list of destroyed ids before a counter is
 * used. A WebViewClient on each view reports page start, block, finish and failure to native
 * callbacks, and the WebViewEx flag mutes the rest of a page that was blocked or failed.
 * initialize supplies the context every new view is built with, so it has to come before
 * WebView_create.
 */
package com.soldaria.ccxtn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.soldaria.tools.NativeLayoutManager;

import java.util.LinkedList;

import junit.framework.Assert;

public class WebViewFactory {
    /**
     * Set by initialize and read only by _WV_create when it constructs a view.
     */
    private static Context context_;

    /**
     * Message codes that handleMessage switches on. A code not listed falls through the switch,
     * but the caller is still woken and gets an empty result Bundle.
     */
    private final static int HANDLER_WV_CREATE = 0;
    private final static int HANDLER_WV_DESTROY = 1;
    private final static int HANDLER_WV_LOAD_URL = 2;
    private final static int HANDLER_WV_STOP_LOADING = 3;
    private final static int HANDLER_WV_RELOAD = 4;
    private final static int HANDLER_WV_CLEAR_CACHE = 5;
    private final static int HANDLER_WV_MOVE_TO = 6;
    private final static int HANDLER_WV_MOVE_BY = 7;
    private final static int HANDLER_WV_SET_VISIBILITY = 8;
    private final static int HANDLER_WV_GET_DRAWING_CACHE = 9;

    /**
     * Bundle keys for both directions: PARAM_ID carries the target id into the handler and also
     * carries a new id back from a create.
     */
    private final static String PARAM_URL = "url";
    private final static String PARAM_WIDTH = "width";
    private final static String PARAM_HEIGHT = "height";
    private final static String PARAM_X = "x";
    private final static String PARAM_Y = "y";
    private final static String PARAM_ID = "id";
    private final static String PARAM_OFFSET_X = "offsetX";
    private final static String PARAM_OFFSET_Y = "offsetY";
    private final static String PARAM_IS_VISIBLE = "isVisible";
    private final static String PARAM_DRAWING_CACHE = "drawingCache";

    public static void initialize(Context context) {
        context_ = context;
    }

    // communication with other thread
    private static Bundle handlerResult_;

    /**
     * Every _WV_ method looks its view up here first. An unknown or already destroyed id fails the
     * JUnit assertion with an AssertionFailedError instead of returning null, so no view method
     * runs on a missing view.
     */
    private final static WebView _getWebView(int webViewId) {
        WebViewEx webview = webViews_.get(webViewId);
        Assert.assertNotNull(webview);
        return webview;
    }

    /**
     * The cast holds because only WebViewEx instances are stored in webViews_ and given the
     * WebViewClient that calls this.
     */
    private final static boolean shouldIgnoreDelegate(WebView webview) {
        return ((WebViewEx)webview).shouldIgnoreDelegate;
    }

    private final static void setShouldIgnoreDelegate(WebView webview, boolean shouldIgnore) {
        ((WebViewEx)webview).shouldIgnoreDelegate = shouldIgnore;
    }

    /**
     * The same handshake as in the video factory. The lock is held from send to wait, so notifyAll
     * in handleMessage cannot run before the caller waits. Returns null if interrupted. Callers
     * take turns, so each reads the result of its own message.
     */
    private synchronized final static Bundle dispatchMessage(Message message) {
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

    /**
     * Implemented natively and keyed by view id. shouldStartLoad decides whether a page that just
     * started may continue, and the other four report what happened to the load.
     */
    private final static native boolean shouldStartLoad(int id, String url);
    private final static native void onStartLoad(int id, String url);
    private final static native void onBlockLoad(int id, String url);
    private final static native void onFinishLoad(int id, String url);
    private final static native void onFailLoad(int id, String url, String description);

    /**
     * WebView whose only addition is the per-view flag that mutes load callbacks.
     */
    private static class WebViewEx extends WebView {
        /**
         * Set after a blocked load or a load error, so the remaining callbacks of that page are
         * not reported. The page's finish, loadUrl and reload clear it.
         */
        public boolean shouldIgnoreDelegate = false;

        public WebViewEx(Context context) {
            super(context);
        }
    }

    /**
     * Live views by id, added in _WV_create and removed in _WV_destroy.
     */
    private static final SparseArray<WebViewEx> webViews_ = new SparseArray<WebViewEx>();
    /**
     * Next id never handed out yet. It grows only when freeWebViewIds_ is empty, so fresh ids run
     * 0, 1, 2 and so on.
     */
    private static int freeWebViewId_ = 0;
    /**
     * Ids of destroyed views waiting for reuse, first in, first out: destroying 2 and then 5 makes
     * the next two creates get 2 and then 5.
     */
    private static final LinkedList<Integer> freeWebViewIds_ = new LinkedList<Integer>();

    /**
     * Created without a looper, so it handles messages on the thread that loaded this class.
     * handlerResult_ is replaced with a new Bundle for every message, so a destroy that follows a
     * create returns no stale id.
     */
    private static final Handler handler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // reset result
            handlerResult_ = new Bundle();
            switch (msg.what) {
            case HANDLER_WV_CREATE:
                // The new id travels back to WebView_create in the result Bundle.
                int webViewId = _WV_create((Bundle)msg.obj);
                handlerResult_.putInt(PARAM_ID, webViewId);
                break;

            case HANDLER_WV_DESTROY:
                _WV_destroy((Bundle)msg.obj);
                break;

            case HANDLER_WV_LOAD_URL:
                _WV_loadUrl((Bundle)msg.obj);
                break;

            case HANDLER_WV_STOP_LOADING:
                _WV_stopLoading((Bundle)msg.obj);
                break;

            case HANDLER_WV_RELOAD:
                _WV_reload((Bundle)msg.obj);
                break;

            case HANDLER_WV_CLEAR_CACHE:
                _WV_clearCache((Bundle)msg.obj);
                break;

            case HANDLER_WV_MOVE_TO:
                _WV_moveTo((Bundle)msg.obj);
                break;

            case HANDLER_WV_MOVE_BY:
                _WV_moveBy((Bundle)msg.obj);
                break;

            case HANDLER_WV_SET_VISIBILITY:
                _WV_setVisibility((Bundle)msg.obj);
                break;

            case HANDLER_WV_GET_DRAWING_CACHE:
                // The bitmap may be null for a zero-sized view; getParcelable then gives the
                // caller null.
                Bitmap bitmap = _WV_getDrawingCache((Bundle)msg.obj);
                handlerResult_.putParcelable(PARAM_DRAWING_CACHE, bitmap);
                break;

            }

            // wake up the caller waiting in dispatchMessage
            synchronized (this) {
                // notify if we wait
                notifyAll();
            }
        }

    };

    /**
     * Blocks until the view exists and returns its id. x and y are the top-left corner in layout
     * pixels. The view starts hidden, so it only shows after WebView_setVisibility with true.
     */
    public static int WebView_create(int x, int y, int width, int height) {
        Bundle args = new Bundle();
        args.putInt(PARAM_X, x);
        args.putInt(PARAM_Y, y);
        args.putInt(PARAM_WIDTH, width);
        args.putInt(PARAM_HEIGHT, height);

        Message message = new Message();
        message.what = HANDLER_WV_CREATE;
        message.obj = args;

        return dispatchMessage(message).getInt(PARAM_ID);
    }

    private static int _WV_create(Bundle args) {
        int x = args.getInt(PARAM_X);
        int y = args.getInt(PARAM_Y);
        int width = args.getInt(PARAM_WIDTH);
        int height = args.getInt(PARAM_HEIGHT);

        // Built before an id is chosen; the id is only set on it afterwards.
        final WebViewEx webview = new WebViewEx(context_);

        int webViewId;
        // get free web view id
        if (freeWebViewIds_.size() > 0) {
            // pop takes the oldest freed id from the head of the list.
            webViewId = freeWebViewIds_.pop();
        } else {
            webViewId = freeWebViewId_;
            freeWebViewId_++;
        }

        webview.setId(webViewId);
        // AbsoluteLayout takes width and height first, then the x and y position.
        webview.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
        // add to layout
        NativeLayoutManager.getLayout().addView(webview);
        // add to dictionary
        webViews_.put(webViewId, webview);

        // enabled script
        WebSettings webSettings = webview.getSettings();
        // Scripts, script-opened windows, DOM storage and plugins are all switched on for every
        // view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginsEnabled(true);

        // Scrollbars are drawn over the content, so they take no width from the page.
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setLightTouchEnabled(true);
        webview.setFocusableInTouchMode(true);
        webview.requestFocus(View.FOCUS_DOWN);

        // Returning false leaves the event unconsumed, so the WebView still scrolls and follows
        // taps after it is focused.
        webview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // focus the web view when a touch begins or ends
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        }
        );

        // forward page load events to native code
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // While the view is muted, a started page is neither checked nor reported.
                if (!shouldIgnoreDelegate(view)) {
                    // If native code vetoes the page, loading stops, the block is reported, and
                    // the flag is set so the stopped page's own finish is not reported as well.
                    // That finish then clears the flag for the next page.
                    if (shouldStartLoad(view.getId(), url)) {
                        onStartLoad(view.getId(), url);
                    } else {
                    	view.stopLoading();
                    	WebViewFactory.onBlockLoad(view.getId(), url);
                    	setShouldIgnoreDelegate(view, true);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!shouldIgnoreDelegate(view)) {
                    WebViewFactory.onFinishLoad(view.getId(), url);
                }
                // The page's last callback, so the next page, such as a tapped link, is reported.
                setShouldIgnoreDelegate(view, false);
            }

            // An error is reported only once. The flag stays set through the rest of the page, so
            // its onPageFinished skips onFinishLoad and then clears the flag.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!shouldIgnoreDelegate(view)) {
                    WebViewFactory.onFailLoad(view.getId(), failingUrl, description);
                }
                setShouldIgnoreDelegate(view, true);
            }
        });

        // keep the view hidden until it is made visible
        webview.setVisibility(View.GONE);

        // The view is now in the layout and in webViews_, but still GONE.
        return webViewId;
    }

    /**
     * After this returns the id is invalid until a later create reuses it, and any call with it
     * fails in _getWebView.
     */
    public static void WebView_destroy(int webViewId) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);

        Message message = new Message();
        message.what = HANDLER_WV_DESTROY;
        message.obj = args;

        dispatchMessage(message);
    }

    private static void _WV_destroy(Bundle args) {
        // The view leaves the layout and is destroyed before it leaves the array. Its id goes to
        // the free list and may be handed to the next created view.
        int webViewId = args.getInt(PARAM_ID);

        // remove it from global layout
        NativeLayoutManager.getLayout().removeView(_getWebView(webViewId));
        // release its renderer
        _getWebView(webViewId).destroy();
        // free it self
        webViews_.delete(webViewId);
        // Appended at the tail, behind any ids freed earlier.
        freeWebViewIds_.add(webViewId);
    }

    public static void WebView_loadUrl(int webViewId, String url) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);
        args.putString(PARAM_URL, url);

        Message message = new Message();
        message.what = HANDLER_WV_LOAD_URL;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * The flag is cleared before loadUrl so the new page's start is checked and reported even when
     * the previous page was blocked or failed and its finish has not arrived yet.
     */
    private static void _WV_loadUrl(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        String url = args.getString(PARAM_URL);

        WebView webview = _getWebView(webViewId);
        // unlock this, we should receive callback from it again
        WebViewFactory.setShouldIgnoreDelegate(webview, false);
        // load the url
        webview.loadUrl(url);
    }

    public static void WebView_stopLoading(int webViewId) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);

        Message message = new Message();
        message.what = HANDLER_WV_STOP_LOADING;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * Leaves the mute flag as it is; only a finish, loadUrl or reload clears it.
     */
    private static void _WV_stopLoading(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        WebView webview = _getWebView(webViewId);

        webview.stopLoading();
    }

    public static void WebView_reload(int webViewId) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);

        Message message = new Message();
        message.what = HANDLER_WV_RELOAD;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * Clears the flag first for the same reason as _WV_loadUrl, so the reloaded page is reported.
     */
    private static void _WV_reload(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        WebView webview = _getWebView(webViewId);

        // unlock this, we should receive callback from it again
        WebViewFactory.setShouldIgnoreDelegate(webview, false);
        webview.reload();
    }

    public static void WebView_clearCache(int webViewId) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);

        Message message = new Message();
        message.what = HANDLER_WV_CLEAR_CACHE;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * Passing true drops files cached on disk as well as those held in memory.
     */
    private static void _WV_clearCache(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        WebView webview = _getWebView(webViewId);
        // clear has custom flag for include cache
        webview.clearCache(true);
    }

    /**
     * x and y are a new top-left corner, truncated to whole pixels by the handler.
     */
    public static void WebView_moveTo(int webViewId, float x, float y) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);
        args.putFloat(PARAM_X, x);
        args.putFloat(PARAM_Y, y);

        Message message = new Message();
        message.what = HANDLER_WV_MOVE_TO;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * The fractions are dropped by the int cast: x = 12.9 becomes 12. Width and height are kept as
     * they were.
     */
    private static void _WV_moveTo(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        float x = args.getFloat(PARAM_X);
        float y = args.getFloat(PARAM_Y);

        WebView webview = _getWebView(webViewId);
        // get layout params
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)webview.getLayoutParams();
        // set new values to layout
        lp.x = (int)x;
        lp.y = (int)y;
        // apply new values
        webview.setLayoutParams(lp);
    }

    /**
     * The offsets are added to the current top-left corner, not to the position passed at
     * creation.
     */
    public static void WebView_moveBy(int webViewId, float offsetX, float offsetY) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);
        args.putFloat(PARAM_OFFSET_X, offsetX);
        args.putFloat(PARAM_OFFSET_Y, offsetY);

        Message message = new Message();
        message.what = HANDLER_WV_MOVE_BY;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * The compound += converts the sum back to int, truncating toward zero: lp.x = 10 with offsetX
     * = 2.7 gives 12.7 and then 12, and with offsetX = -2.7 it gives 7.3 and then 7.
     */
    private static void _WV_moveBy(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        float offsetX = args.getFloat(PARAM_OFFSET_X);
        float offsetY = args.getFloat(PARAM_OFFSET_Y);

        WebView webview = _getWebView(webViewId);
        // get layout params
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)webview.getLayoutParams();
        // set new values to layout
        lp.x += offsetX;
        lp.y += offsetY;
        // apply new values
        webview.setLayoutParams(lp);
    }

    public static void WebView_setVisibility(int webViewId, boolean isVisible) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);
        args.putBoolean(PARAM_IS_VISIBLE, isVisible);

        Message message = new Message();
        message.what = HANDLER_WV_SET_VISIBILITY;
        message.obj = args;

        dispatchMessage(message);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, the same state a new view starts in, so a hidden
     * view takes no space in the layout.
     */
    private static void _WV_setVisibility(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);
        boolean isVisible = args.getBoolean(PARAM_IS_VISIBLE);

        WebView webview = _getWebView(webViewId);
        if (isVisible) {
            webview.setVisibility(View.VISIBLE);
        } else {
            webview.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a snapshot of the view's visible area as a new bitmap, or null when the view has
     * zero width or height.
     */
    public static Bitmap WebView_getDrawingCache(int webViewId) {
        Bundle args = new Bundle();
        args.putInt(PARAM_ID, webViewId);

        Message message = new Message();
        message.what = HANDLER_WV_GET_DRAWING_CACHE;
        message.obj = args;

        return dispatchMessage(message).getParcelable(PARAM_DRAWING_CACHE);
    }

    public static Bitmap _WV_getDrawingCache(Bundle args) {
        int webViewId = args.getInt(PARAM_ID);

        WebView webview = _getWebView(webViewId);
        // Allocates 4 bytes per pixel, so a 400 by 300 view needs 480,000 bytes per call. A view
        // with zero width or height, such as one not yet laid out, has no bitmap: null.
        if (webview.getWidth() == 0 || webview.getHeight() == 0) {
            return null;
        }
        Bitmap viewBitmap = Bitmap.createBitmap(webview.getWidth(), webview.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas screenshotCanvas = new Canvas(viewBitmap);
        // Shifting by the negative scroll offset puts the visible part of the page at the bitmap's
        // origin: with scrollY 500, content row 500 lands on bitmap row 0.
        screenshotCanvas.translate(-webview.getScrollX(), -webview.getScrollY());
        webview.draw(screenshotCanvas);
        return viewBitmap;
    }
}
