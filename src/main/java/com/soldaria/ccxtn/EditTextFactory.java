/*
 * Creates and drives single-line text fields placed at absolute positions on the layout from
 * NativeLayoutManager, for callers on other threads. Each public EditText_ method packs its
 * arguments into a Bundle and posts it to a shared Handler under a what code. It then blocks until
 * the matching _ET_ method has run on the handler's thread and reads any result from the shared
 * handlerResult_. Live fields are kept in a SparseArray by id, and the ids of destroyed fields are
 * reused. Input mode changes, the Done action and keyboard visibility are reported back through
 * native callbacks. initialize must run before any field is created, since it supplies the
 * Context.
 */
package com.soldaria.ccxtn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.soldaria.tools.NativeLayoutManager;

import java.util.LinkedList;

import junit.framework.Assert;

public class EditTextFactory {
	/**
	 * Each code is a message.what value that the handler's switch sends to one _ET_ method; only
	 * create, get text, get hint text and get drawing cache put anything into the result bundle.
	 */
	private final static int HANDLER_ET_CREATE = 0;
	private final static int HANDLER_ET_DESTROY = 1;
	private final static int HANDLER_ET_SET_TEXT_FONT_NAME = 2;
	private final static int HANDLER_ET_SET_TEXT_FONT_SIZE = 3;
	private final static int HANDLER_ET_SET_TEXT_COLOR = 4;
	private final static int HANDLER_ET_SET_TEXT = 5;
	private final static int HANDLER_ET_GET_TEXT = 6;
	private final static int HANDLER_ET_SET_HINT_TEXT_COLOR = 7;
	private final static int HANDLER_ET_SET_HINT_TEXT = 8;
	private final static int HANDLER_ET_GET_HINT_TEXT = 9;
	private final static int HANDLER_ET_ENABLE_PASSWORD_MODE = 10;
	private final static int HANDLER_ET_ENABLE_INPUT_MODE = 11;
	private final static int HANDLER_ET_ENABLE_TRANSPARENT_MODE = 12;
	private final static int HANDLER_ET_MOVE_TO = 13;
	private final static int HANDLER_ET_MOVE_BY = 14;
	private final static int HANDLER_ET_SET_VISIBILITY = 15;
	private final static int HANDLER_ET_GET_DRAWING_CACHE = 16;
	
	/**
	 * Keys shared by request and result bundles. PARAM_TEXT also carries the hint in a result, and
	 * PARAM_X and PARAM_Y hold ints for create but floats for moveTo, so each getter must match
	 * the type put for that same message.
	 */
	private final static String PARAM_ID = "id";
	private final static String PARAM_X = "x";
	private final static String PARAM_Y = "y";
	private final static String PARAM_WIDTH = "width";
	private final static String PARAM_HEIGHT = "height";
	private final static String PARAM_TEXT_FONT_NAME = "fontName";
	private final static String PARAM_TEXT_FONT_SIZE = "textSize";
	private final static String PARAM_TEXT_COLOR = "textColor";
	private final static String PARAM_TEXT = "text";
	private final static String PARAM_IS_ENABLED = "isEnabled";
    private final static String PARAM_OFFSET_X = "offsetX";
    private final static String PARAM_OFFSET_Y = "offsetY";
    private final static String PARAM_IS_VISIBLE = "isVisible";
    private final static String PARAM_DRAWING_CACHE = "drawingCache";
    private final static String PARAM_HINT_TEXT = "hintText";
    
	/**
	 * Set only by initialize and read by create, by font loading and by the input method lookup.
	 */
	private static Context context_;
	/**
	 * Built in the static initializer with no Looper argument, so messages run on the thread whose
	 * looper was current when this class was first initialized.
	 */
	private final static Handler handler_;
	/**
	 * Written on the handler's thread and read by the waiting caller once notified.
	 */
	private static Bundle handlerResult_;
	/**
	 * Next never-used id; it grows by one only when no freed id is waiting.
	 */
	private static int freeEditTextId_ = 0;
	/**
	 * Ids of destroyed fields, appended on destroy and popped from the front on create, so the
	 * oldest freed id is reused first.
	 */
	private final static LinkedList<Integer> freeEditTextIds_ = new LinkedList<Integer>();
	/**
	 * Live fields by id; _getEditText rejects any id missing here.
	 */
	private final static SparseArray<EditText> editTexts_ = new SparseArray<EditText>();

	static {
		handler_ = new Handler() {
			public void handleMessage(Message message) {
				// A fresh bundle for each message keeps values from the previous reply from
				// leaking into this one, and commands with no result return it empty.
				handlerResult_ = new Bundle();
				switch (message.what) {
				case EditTextFactory.HANDLER_ET_CREATE: {
					int id = EditTextFactory._ET_create(
							(Bundle) message.obj);
					handlerResult_.putInt(PARAM_ID, id);
				}
				break;
				case EditTextFactory.HANDLER_ET_DESTROY:
					EditTextFactory._ET_destroy((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_TEXT_FONT_NAME:
					EditTextFactory._ET_setTextFontName((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_TEXT_FONT_SIZE:
					EditTextFactory._ET_setTextFontSize((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_TEXT_COLOR:
					EditTextFactory._ET_setTextColor((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_TEXT:
					EditTextFactory._ET_setText((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_GET_TEXT: {
					String text = EditTextFactory._ET_getText(
							(Bundle) message.obj);
					handlerResult_.putString(PARAM_TEXT, text);
				}
				break;
				case EditTextFactory.HANDLER_ET_SET_HINT_TEXT_COLOR:
					EditTextFactory._ET_setHintTextColor((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_HINT_TEXT:
					EditTextFactory._ET_setHintText((Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_GET_HINT_TEXT: {
					String text = EditTextFactory._ET_getHintText(
							(Bundle) message.obj);
					handlerResult_.putString(PARAM_TEXT, text);
				}
				break;
				case EditTextFactory.HANDLER_ET_ENABLE_PASSWORD_MODE:
					EditTextFactory._ET_enablePasswordMode(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_ENABLE_INPUT_MODE:
					EditTextFactory._ET_enableInputMode(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_ENABLE_TRANSPARENT_MODE:
					EditTextFactory._ET_enableTransparentMode(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_MOVE_TO:
					EditTextFactory._ET_moveTo(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_MOVE_BY:
					EditTextFactory._ET_moveBy(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_SET_VISIBILITY:
					EditTextFactory._ET_setVisibility(
							(Bundle) message.obj);
					break;
				case EditTextFactory.HANDLER_ET_GET_DRAWING_CACHE: {
					Bitmap drawingCache = EditTextFactory._ET_getDrawingCache(
							(Bundle) message.obj);
					handlerResult_.putParcelable(PARAM_DRAWING_CACHE, drawingCache);
				}
					break;
				}
				// Notifies on the handler itself, the same object dispatchMessage waits on. The
				// caller holds that lock from sending until it starts waiting, so this notify
				// cannot fire before the wait begins.
				synchronized (this) {
					notifyAll();
				}
			}
		};
	}

	/**
	 * Stores the context and watches every global layout pass of the native layout, turning
	 * changes in the visible frame into keyboard shown or hidden events.
	 */
	public static void initialize(Context context) {
		EditTextFactory.context_ = context;
		final View activityRootView = NativeLayoutManager.getLayout();
		activityRootView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							// Last reported state, so the native callback fires only when the
							// state flips and not on every layout pass.
							private boolean isKeyboardVisible_ = false;
							private final static int KEYBOARD_HEIGHT_THRESHOLD = 100;

							@Override
							public void onGlobalLayout() {
								// The keyboard is inferred from how much of the root view the
								// visible frame leaves out, in dp so that the status and
								// navigation bars stay below it. For example, at density 1 a root
								// 1920 px high with a visible frame of 1200 px gives 720 > 100, so
								// it counts as shown.
								Rect r = new Rect();
								activityRootView.getWindowVisibleDisplayFrame(r);
								int heightDiff = activityRootView.getRootView()
										.getHeight() - r.height();
								// if more than 100 dp, its probably a keyboard...
								if (heightDiff > KEYBOARD_HEIGHT_THRESHOLD * activityRootView
										.getResources().getDisplayMetrics().density) {
									if (!this.isKeyboardVisible_) {
										this.isKeyboardVisible_ = true;
										onKeyboardVisibilityChanged(this.isKeyboardVisible_);
									}
								} else {
									if (this.isKeyboardVisible_) {
										this.isKeyboardVisible_ = false;
										onKeyboardVisibilityChanged(this.isKeyboardVisible_);
									}
								}
							}
						});
	}

	/**
	 * A destroyed or never-created id fails the junit assertion, which throws instead of returning
	 * null.
	 */
	private static final EditText _getEditText(int id) {
		EditText editText = EditTextFactory.editTexts_.get(id);
		Assert.assertNotNull(editText);
		return editText;
	}
	
	/**
	 * Must not be called on the handler's own thread, since the message could then never be
	 * handled while this waits. Returns null if the wait is interrupted. Callers take turns, so
	 * each reads the result of its own message.
	 */
	private static synchronized final Bundle dispatchMessage(Message message) {
		// The static synchronized modifier locks the class so only one caller is in flight. The
		// inner lock on handler_ is needed to call wait, and wait releases it so the handler can
		// take it to notify.
		synchronized (EditTextFactory.handler_) {
			EditTextFactory.handler_.sendMessage(message);
			try {
				EditTextFactory.handler_.wait();
			} catch (InterruptedException e) {
				EditTextFactory.handlerResult_ = null;
			}
		}
		return EditTextFactory.handlerResult_;
	}

	/**
	 * Runs on the handler's thread. Each field starts single-line with a white background, black
	 * text and no padding, sized and placed by the given pixel values.
	 */
	private static int _ET_create(Bundle msgBundle) {
		int x = msgBundle.getInt(PARAM_X);
		int y = msgBundle.getInt(PARAM_Y);
		int width = msgBundle.getInt(PARAM_WIDTH);
		int height = msgBundle.getInt(PARAM_HEIGHT);
		final EditText editText = new EditText(context_);
		int id;
		if (freeEditTextIds_.size() > 0) {
			// Example: creating three fields gives ids 0, 1 and 2. Destroying 1 and then 0 queues
			// 1 before 0, so the next create gets 1 and the counter stays at 3.
			id = freeEditTextIds_.pop();
		} else {
			id = freeEditTextId_;
			freeEditTextId_++;
		}
		editText.setId(id);
		AbsoluteLayout.LayoutParams editTextLayoutParams = new AbsoluteLayout.LayoutParams(
				width, height, x, y);
		editText.setLayoutParams(editTextLayoutParams);
		editText.setSingleLine(true);
		editText.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		editText.setPadding(0, 0, 0, 0);
		editText.setTextColor(Color.BLACK);
		// The keyboard shows a Done action, which the editor action listener below handles. The
		// no-extract flag keeps the input method from switching to its full-screen editor.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				EditText editText = (EditText) v;
				switch (keyCode) {
				// Consumes every back key event while the field has focus. The activity does not
				// see it; input mode ends instead, once, when the key is released.
				case KeyEvent.KEYCODE_BACK:
					if (event.getAction() == KeyEvent.ACTION_UP) {
						_enableInputMode(editText, false);
					}
					result = true;
					break;
				}
				return result;
			}
		});
		// Handles only Done: the native side first hears of the commit, then input mode ends and
		// sends the deactivation. Returning true marks the action handled, while other actions
		// fall through to the default handling.
		editText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				EditText editText = (EditText) v;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					onCommited(editText.getId());
					_enableInputMode(editText, false);
					result = true;
					break;
				}
				return result;
			}
		});
		// The layout params are AbsoluteLayout.LayoutParams, which moveTo and moveBy cast back
		// before changing x and y.
		NativeLayoutManager.getLayout().addView(editText);
		EditTextFactory.editTexts_.put(id, editText);
		return id;
	}

	/**
	 * Declared native and implemented by the native library. _enableInputMode calls the first two
	 * with the field's id, the Done action calls onCommited, and the layout listener in initialize
	 * reports keyboard visibility.
	 */
	private static native void onActivated(int id);

	private static native void onDeactivated(int id);

	private static native void onCommited(int id);

	private static native void onKeyboardVisibilityChanged(boolean isVisible);

	// ////////////////////////////////////////////////////////////////////////////////
	// Native interface
	// ////////////////////////////////////////////////////////////////////////////////

	public static int EditText_create(int x, int y, int width, int height) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_X, x);
		msgBundle.putInt(PARAM_Y, y);
		msgBundle.putInt(PARAM_WIDTH, width);
		msgBundle.putInt(PARAM_HEIGHT, height);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_CREATE;
		message.obj = msgBundle;
		Bundle result = EditTextFactory.dispatchMessage(message);
		return result.getInt(PARAM_ID);
	}

	/**
	 * Removes the view, drops it from the map and queues the id for reuse. A second destroy of the
	 * same id fails the lookup assertion before the id could be queued twice.
	 */
	private static void _ET_destroy(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		NativeLayoutManager.getLayout().removeView(_getEditText(id));
		EditTextFactory.editTexts_.delete(id);
		EditTextFactory.freeEditTextIds_.add(id);
	}

	public static void EditText_destroy(int id) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		Message message = new Message();
		message.what = HANDLER_ET_DESTROY;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setTextFontName(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		String textFontName = msgBundle.getString(PARAM_TEXT_FONT_NAME);
		EditText editText = _getEditText(id);
		// The name is resolved under the assets' fonts folder, so "Title.ttf" loads
		// "fonts/Title.ttf".
		Typeface typeface = Typeface.createFromAsset(
				EditTextFactory.context_.getAssets(), "fonts/" + textFontName);
		editText.setTypeface(typeface);
	}

	/**
	 * Like every public wrapper, this returns only after the handler has applied the change.
	 */
	public static void EditText_setTextFontName(int id, String textFontName) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putString(PARAM_TEXT_FONT_NAME, textFontName);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_TEXT_FONT_NAME;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setTextFontSize(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		float textFontSize = msgBundle.getFloat(PARAM_TEXT_FONT_SIZE);
		// The size is taken in raw pixels, so 24 gives 24 px on any screen density.
		_getEditText(id).setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
	}

	public static void EditText_setTextFontSize(int id, float textFontSize) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putFloat(PARAM_TEXT_FONT_SIZE, textFontSize);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_TEXT_FONT_SIZE;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setTextColor(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		String textColor = msgBundle
				.getString(PARAM_TEXT_COLOR);
		EditText editText = _getEditText(id);
		// Color.parseColor takes "#RRGGBB" or "#AARRGGBB" strings and a set of color names, and
		// throws IllegalArgumentException for anything else.
		editText.setTextColor(Color.parseColor(textColor));
	}

	public static void EditText_setTextColor(int id, String textColor) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putString(
				PARAM_TEXT_COLOR, textColor);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_TEXT_COLOR;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setText(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		String text = msgBundle.getString(PARAM_TEXT);
		EditText editText = _getEditText(id);
		editText.setText(text);
	}

	public static void EditText_setText(int id, String text) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putString(PARAM_TEXT, text);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_TEXT;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static String _ET_getText(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		EditText editText = _getEditText(id);
		// Copies the editable content into a String, so the caller gets a snapshot that later
		// typing does not change.
		return editText.getText().toString();
	}

	public static String EditText_getText(int id) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_GET_TEXT;
		message.obj = msgBundle;
		Bundle result = EditTextFactory.dispatchMessage(message);
		return result.getString(PARAM_TEXT);
	}

	private static void _ET_setHintTextColor(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		String textColor = msgBundle
				.getString(PARAM_TEXT_COLOR);
		EditText editText = _getEditText(id);
		// Uses the same colour string rules as the text colour.
		editText.setHintTextColor(Color.parseColor(textColor));
	}

	public static void EditText_setHintTextColor(int id, String textColor) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putString(
				PARAM_TEXT_COLOR, textColor);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_HINT_TEXT_COLOR;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setHintText(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		String text = msgBundle.getString(PARAM_HINT_TEXT);
		EditText editText = _getEditText(id);
		editText.setHint(text);
	}

	public static void EditText_setHintText(int id, String text) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putString(PARAM_HINT_TEXT, text);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_HINT_TEXT;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static String _ET_getHintText(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		EditText editText = _getEditText(id);
		// no hint has been set yet
		CharSequence hint = editText.getHint();
		return hint != null ? hint.toString() : "";
	}

	public static String EditText_getHintText(int id) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_GET_HINT_TEXT;
		message.obj = msgBundle;
		Bundle result = EditTextFactory.dispatchMessage(message);
		return result.getString(PARAM_TEXT);
	}

	private static void _ET_enablePasswordMode(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		boolean isEnabled = msgBundle.getBoolean(PARAM_IS_ENABLED);
		EditText editText = _getEditText(id);
		// A null transformation method shows the plain characters again.
		editText.setTransformationMethod(isEnabled ? 
				new PasswordTransformationMethod() : null);
	}

	public static void EditText_enablePasswordMode(int id, boolean isEnabled) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putBoolean(PARAM_IS_ENABLED, isEnabled);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_ENABLE_PASSWORD_MODE;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	/**
	 * Shared by the native command, the back key and the Done action. Focus is taken before
	 * showSoftInput so the keyboard attaches to this field. Hiding goes through the window token
	 * and then clears focus. The native callback runs on every call, even if the field is already
	 * in that state.
	 */
	private static void _enableInputMode(EditText editText, boolean isEnabled) {
		InputMethodManager imm = (InputMethodManager) context_
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isEnabled) {
			editText.requestFocus();
			imm.showSoftInput(editText, 0);
			onActivated(editText.getId());
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
			onDeactivated(editText.getId());
		}
	}

	private static void _ET_enableInputMode(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		boolean isEnabled = msgBundle.getBoolean(PARAM_IS_ENABLED);
		EditText editText = _getEditText(id);
		_enableInputMode(editText, isEnabled);
	}

	public static void EditText_enableInputMode(int id, boolean isEnabled) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putBoolean(PARAM_IS_ENABLED, isEnabled);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_ENABLE_INPUT_MODE;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_enableTransparentMode(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		boolean isEnabled = msgBundle.getBoolean(PARAM_IS_ENABLED);
		EditText editText = _getEditText(id);
		// Replaces the background set at creation; turning the mode off restores the same white.
		editText.setBackgroundColor(isEnabled ? Color.TRANSPARENT : Color.WHITE);
	}

	public static void EditText_enableTransparentMode(int id, boolean isEnabled) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putBoolean(PARAM_IS_ENABLED, isEnabled);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_ENABLE_TRANSPARENT_MODE;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_moveTo(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		float x = msgBundle.getFloat(PARAM_X);
		float y = msgBundle.getFloat(PARAM_Y);
		EditText editText = _getEditText(id);
		AbsoluteLayout.LayoutParams editTextLayoutParams = 
				(AbsoluteLayout.LayoutParams) editText.getLayoutParams();
		// The float coordinates are truncated toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
		// Passing the params back to setLayoutParams makes the layout redo its positioning.
		editTextLayoutParams.x = (int) x;
		editTextLayoutParams.y = (int) y;
		editText.setLayoutParams(editTextLayoutParams);
	}

	public static void EditText_moveTo(int id, float x, float y) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putFloat(PARAM_X, x);
		msgBundle.putFloat(PARAM_Y, y);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_MOVE_TO;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_moveBy(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		float x = msgBundle.getFloat(PARAM_OFFSET_X);
		float y = msgBundle.getFloat(PARAM_OFFSET_Y);
		EditText editText = _getEditText(id);
		AbsoluteLayout.LayoutParams editTextLayoutParams = 
				(AbsoluteLayout.LayoutParams) editText.getLayoutParams();
		// The offset is added to the stored int and the sum truncated, so x 10 moved by 2.6
		// becomes 12. Fractions do not carry over: five moves by 0.4 leave x at 10.
		editTextLayoutParams.x = (int) (editTextLayoutParams.x + x);
		editTextLayoutParams.y = (int) (editTextLayoutParams.y + y);
		editText.setLayoutParams(editTextLayoutParams);
	}

	public static void EditText_moveBy(int id, float x, float y) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putFloat(PARAM_OFFSET_X, x);
		msgBundle.putFloat(PARAM_OFFSET_Y, y);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_MOVE_BY;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	private static void _ET_setVisibility(Bundle msgBundle) {
		int id = msgBundle.getInt(PARAM_ID);
		boolean isVisible = msgBundle.getBoolean(PARAM_IS_VISIBLE);
		EditText editText = _getEditText(id);
		// Hiding uses GONE, so the hidden field also takes up no space in the layout.
		editText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public static void EditText_setVisibility(int id, boolean isVisible) {
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		msgBundle.putBoolean(PARAM_IS_VISIBLE, isVisible);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_SET_VISIBILITY;
		message.obj = msgBundle;
		EditTextFactory.dispatchMessage(message);
	}

	public static Bitmap _ET_getDrawingCache(Bundle msgBundle)
	{
		int id = msgBundle.getInt(PARAM_ID);
		EditText editText = _getEditText(id);
	    // A field with zero width or height, such as one not yet laid out, has no bitmap: null.
	    if (editText.getWidth() == 0 || editText.getHeight() == 0) {
	    	return null;
	    }
	    // ARGB_8888 keeps the alpha channel, so a field in transparent mode comes out transparent
	    // in the bitmap.
	    Bitmap bitmap = Bitmap.createBitmap(editText.getWidth(), editText.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the negative scroll draws the content that is scrolled into view at the
        // bitmap's origin, matching what the screen shows.
        canvas.translate(-editText.getScrollX(), -editText.getScrollY());
        editText.draw(canvas);
	    return bitmap;
	}

	/**
	 * Returns a newly drawn bitmap of the field each time, or null while the field has zero width
	 * or height.
	 */
	public static Bitmap EditText_getDrawingCache(int id)
	{
		Bundle msgBundle = new Bundle();
		msgBundle.putInt(PARAM_ID, id);
		Message message = new Message();
		message.what = EditTextFactory.HANDLER_ET_GET_DRAWING_CACHE;
		message.obj = msgBundle;
		Bundle result = EditTextFactory.dispatchMessage(message);
		// The bitmap travels from the handler's thread through the result bundle as a Parcelable.
		return result.getParcelable(PARAM_DRAWING_CACHE);
	}
}
