/*
 * Wraps a WebView that native code creates through the static create factory and drives by its
 * nativeView handle. doSync applies batched property updates (touch, enabled, border, corner
 * radius, background, bounds, position, rotation, scale, alpha), mostly through AnimationSet
 * helpers, then starts or clears the resulting animation. draw clips to the border inset and
 * paints the border over the web content. Link clicks, load completion, focus changes and script
 * results go to native callbacks, which are skipped once detachNative zeroes the handle. Touch
 * handling decides from scroll ranges and touch slop whether a gesture becomes a content drag,
 * forwarding pointer data to native code until then.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

class UIWeb extends WebView implements IView {

	/**
	 * When centerPivot is true, views are placed with layout() so (positionX, positionY) is their
	 * center; otherwise they are laid out at the origin and moved by translation.
	 * roundClipSupported is cleared for every instance the first time clipPath throws, after which
	 * setCornerRadius ignores new radii.
	 */
	static boolean centerPivot = UIView.legacyRendering,
			roundClipSupported = true;
	/**
	 * Chunk buffer for loadFile, shared by every instance.
	 */
	static char[] readBuffer = new char[10000];
	static Paint borderPaint = null;
	static RectF borderRect = new RectF();
	/**
	 * Scratch arrays filled by onTouchEvent before each native touch call; they are shared by all
	 * instances and replaced with larger ones when more pointers appear.
	 */
	static int[] pointerIds = new int[10];
	static float[] pointerXs = new float[10];
	static float[] pointerYs = new float[10];
	
	/**
	 * -1 means no tracked pointer: set on down, moved by handlePointerUp, cleared by resetDrag.
	 */
	int activePointerId = -1;
	/**
	 * isDragging marks a gesture classified as a content scroll; dragStarted is set on the move
	 * that crosses the slop and is consumed by onTouchEvent to send native code one cancel;
	 * touchAborted is set when the view moved on screen mid-touch.
	 */
	boolean isDragging, scrollEnabled = true, dragStarted,
			touchAborted;
	float lastX, lastY;
	int[] screenLocation = new int[2];
	int touchSlop;
	/**
	 * width and height are the last size from setBounds; left and top are applied as scroll
	 * offsets; positionX and positionY are the view's center point.
	 */
	float width, height;
	long nativeView, downTime;
	boolean interactive;
	float left, top, positionX, positionY, cornerRadius;
	Animation savedAnimation;
	int backgroundColor, borderColor, borderWidth;
	boolean clipEnabled = true;
	/**
	 * Set to true at the start of each onTouchEvent so dispatchTouchEvent can tell whether the
	 * normal dispatch reached this view's own handler.
	 */
	boolean consumedByWebView;
	
	private static native void NativeOnLoadStarting (long nativeView, String url);
	private static native void NativeOnLoadComplete (long nativeView, String url);
	private static native void NativeOnFocusChanged (long nativeView, boolean focused);
	private static native void NativeOnJSResult (long nativeView, String json);

	// Constructor
	@SuppressLint("SetJavaScriptEnabled")
    public UIWeb(long nativeView) {
		super(App.sActivity);
		
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        this.nativeView = nativeView;
        
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // Attempt setting zoom controls visibility via reflection
		try {
			Method method = WebSettings.class
					.getMethod("setDisplayZoomControls",
							new Class[] { boolean.class });
			method.invoke(webSettings, new Object[] { false });
		} catch (Throwable t) {
		}
		
		setWebViewClient(new WebViewClient() {
			
	        // Returning true keeps the WebView from navigating by itself; the URL only goes to
	        // native code, which decides what to load.
	        @Override
            /* Must return `true` to prevent implicit handling of URls */
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	if (UIWeb.this.nativeView != 0)
	        		NativeOnLoadStarting(UIWeb.this.nativeView, url);
	            return true;
	        }
	        
			// Together with the SDK check in onProgressChanged, each version reports completion
			// through only one of the two paths.
			@Override
			// On Marshmallow onPageCommitVisible is called instead
			// of onProgressChanged
			public void onPageCommitVisible(WebView view, String url) {
				notifyLoadComplete(url);
			}
	        
	        @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {}
			@Override
			public void onPageFinished(WebView view, String url) {}
	    });
		
		setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Below M, reaching 100% progress is what reports the page as loaded.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && progress == 100)
					notifyLoadComplete(view.getUrl());
			}
		});
		
		// Other settings 
        this.setPadding(0, 0, 0, 0);
        
        // setBackgroundColor and setCornerRadius cast the background to GradientDrawable, so it
        // must stay that type.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(background);

		setEnabled(true);
		setClipChildren(false);
		setClipToPadding(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVisibility(VISIBLE);
        addJsBridge();
        getSettings().setSupportZoom(true);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	// Creation
	@Keep
	public static IView create(long nativeView) {
		return new UIWeb(nativeView);
	}

	@Keep
	public String getUserAgent() {
		return getSettings().getUserAgentString();
	}
	
	@Keep 
	static String getMimeTypeFromExtension (String extension) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType == null || mimeType.length() == 0 ? "text/html" : mimeType;
	}
	
	void notifyLoadComplete (String url) {
		if (nativeView != 0)
			NativeOnLoadComplete(nativeView, url);
	}
	
	@Override
	public void detachNative () {
		// Clearing the handle stops later focus, touch, page and script callbacks from reaching
		// native code.
		nativeView = 0;
		removeFromParent();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A non-interactive view refuses the whole touch stream, so the events go to views beneath
		// it.
		if (!interactive)
			return false;

		// The copy preserves the event so it can be replayed to onTouchEvent after the normal
		// dispatch.
		MotionEvent copy = MotionEvent.obtain(ev);
		int action = ev.getActionMasked();
		consumedByWebView = false;
		boolean result = super.dispatchTouchEvent(ev);
		
		// When the normal dispatch did not reach onTouchEvent during an active drag, the copy is
		// replayed so drag state and native notification still see moves and the final up.
		if (!consumedByWebView && isDragging && scrollEnabled
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE))
			result = onTouchEvent(copy);

		copy.recycle();
		return result;
	}

	@Override
	@SuppressLint("NewApi")
	public void doSync(
			boolean updateTouchEnabled, boolean interactive,
			boolean updateEnabled, boolean enabled,
			boolean updateBorderStyle, int borderColor, int borderWidth,
			boolean updateCornerRadius, float cornerRadius,
			boolean updateBackgroundColor, int backgroundColor,
			boolean updateBounds, float left, float top, float width, float height,
			boolean updatePosition, float posX, float posY,
			boolean updateRotation, float rotation,
			boolean updateScale, float scaleX, float scaleY,
			boolean updateAlpha, float alpha,
			boolean updateContent, Object contentImage, int[] frameTimes,
			boolean updateTintColor, int tintColor, int contentLeft, int contentTop, int contentRight, int contentBottom,
			boolean updatePatchInsets, int patchTop, int patchLeft, int patchRight, int patchBottom, boolean updateFlags, int flags,
			boolean updateClipToBounds, boolean clipEnabled, 
			boolean updateShadow, float shadowRadius,
			int shadowColor,
			boolean updateClipChildren, boolean clipChildren) {

		// Only fields whose update flag is set are applied. The content, tint, patch, flags,
		// shadow and clip-children arguments are not used here.
		if (updateTouchEnabled)
			this.interactive = interactive;

		if (updateEnabled)
			setEnabled(enabled);

		if (updateClipToBounds) {
			this.clipEnabled = clipEnabled;
			invalidate();
		}

		if (updateBorderStyle) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor2(this, borderColor);
		}

		if (updateCornerRadius)
			setCornerRadius(cornerRadius);

		if (updateBackgroundColor)
			AnimationSet.setBackgroundColor2(this, backgroundColor);

		if (updateBounds)
			AnimationSet.setBounds2(this, left, top, width, height);

		if (updatePosition)
			AnimationSet.setPosition2(this, posX, posY);

		if (updateRotation)
			AnimationSet.setRotation2(this, rotation);

		if (updateScale)
			AnimationSet.setScale(this, scaleX, scaleY);

		if (updateAlpha)
			AnimationSet.setAlpha2(this, alpha);

		// The AnimationSet helpers may attach an animation. It is started once; an already-started
		// set that has become empty is cleared. The cast expects any attached animation to be an
		// AnimationSet.
		Animation animation = getAnimation();
		if (animation != null) {
			if (!animation.hasStarted())
				startAnimation(animation);
			else if (((AnimationSet) animation).isEmpty())
				clearAnimation();
		}
	}

	@Override
	public void doSyncChildren(IView[] views) {
		
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (nativeView != 0)
			NativeOnFocusChanged(nativeView, gainFocus);
	}
	
	@Override
	public void draw (Canvas canvas) {
		// Scroll offsets are added so the clip follows the visible area of the scrolled content.
		// Example: borderWidth 4 insets by 2, so width 100 at scrollX 30 clips x from 32 to 128.
		int scrollX = 0, scrollY = 0;
		int clipSave = 0;

		if (clipEnabled) {
			scrollX = getScrollX();
			scrollY = getScrollY();

			if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				clipSave = canvas.save();
			if (cornerRadius > 0) {
				float strokeAdjust = borderWidth / 2f;
				try {
					canvas.clipPath(Utils.roundRectPath(strokeAdjust + scrollX, strokeAdjust + scrollY,
							getWidth() - strokeAdjust + scrollX, getHeight() - strokeAdjust + scrollY,
							cornerRadius));
				} catch (UnsupportedOperationException e) {
					setCornerRadius(0);
					roundClipSupported = false;
					canvas.clipRect(strokeAdjust + scrollX, strokeAdjust + scrollY,
							getWidth() - strokeAdjust + scrollX, getHeight() - strokeAdjust + scrollY);
				}
			} else {
				float strokeAdjust = borderWidth / 2f;
				canvas.clipRect(strokeAdjust + scrollX, strokeAdjust + scrollY,
						getWidth() - strokeAdjust + scrollX, getHeight() - strokeAdjust + scrollY);
			}
		}

		super.draw(canvas);
		// The border is painted on top of the content, centered on a rectangle inset by half the
		// stroke so the full stroke stays inside the view.
		if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
			if (clipEnabled)
				canvas.restoreToCount(clipSave);

			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);

			scrollX = getScrollX();
			scrollY = getScrollY();
			float strokeAdjust = borderWidth / 2f;
			borderRect.set(strokeAdjust + scrollX, strokeAdjust + scrollY,
					getWidth() + scrollX - strokeAdjust, getHeight() + scrollY - strokeAdjust);

			if (cornerRadius > 0)
				canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
			else
				canvas.drawRect(borderRect, borderPaint);
		}
	}

	@Override
	public int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public void getBounds(RectF out) {
		// right and bottom receive width and height, not edge coordinates.
		out.left = left;
		out.top = top;
		out.right = width;
		out.bottom = height;
	}

	@Override
	public long getNativeView() {
		return nativeView;
	}

	@Override
	public void getPivot(PointF out) {
		// With centerPivot, the pivot is the center of the current size; otherwise it is the
		// position.
		out.x = centerPivot ? width / 2f : positionX;
		out.y = centerPivot ? height / 2f : positionY;
	}

	@Override
	public void getPosition(PointF out) {
		out.x = positionX;
		out.y = positionY;
	}

	@Override
	public boolean isEnabledRecursive() {
		// A view counts as enabled only if it is interactive and visible and, outside legacy
		// rendering, has alpha of at least 0.1. Every ancestor must also be an enabled IView;
		// having no parent, or a parent of another type, gives false.
		if (!interactive || getVisibility() != View.VISIBLE || (!centerPivot && getAlpha() < 0.1f))
			return false;

		ViewParent parent = getParent();
		return parent != null && parent instanceof IView
				&& ((IView) parent).isEnabledRecursive();
	}

	protected void handlePointerUp(MotionEvent event) {
		// The lifted pointer's index is decoded from the action bits. If it was the tracked
		// pointer, tracking moves to index 1 when index 0 lifts, and to index 0 otherwise. lastX
		// and lastY are reset to that pointer so the next delta does not jump.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (event.getPointerId(pointerIndex) != activePointerId)
			return;
		
		final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
		lastX = event.getX(newPointerIndex);
		lastY = event.getY(newPointerIndex);
		activePointerId = event.getPointerId(newPointerIndex);
	}
	
	void handleMove(MotionEvent event) {
		if (!scrollEnabled)
			return;
		
		// Classification runs at most once per gesture; once isDragging is set, only the
		// disallow-intercept step below runs.
		if (activePointerId != -1 && !isDragging) {
			int pointerIndex, offset, extent, scrollRange, verticalScrollRange, delta;
			float x, y;
			
			pointerIndex = event.findPointerIndex(activePointerId);
			x = event.getX(pointerIndex);
			y = event.getY(pointerIndex);

			// Each range is total content minus visible extent. Example: content 1000 and visible
			// 400 give 600; zero or less means that axis cannot scroll.
			extent = computeHorizontalScrollExtent();
			scrollRange = computeHorizontalScrollRange();
			scrollRange -= extent;
			verticalScrollRange = computeVerticalScrollRange() - computeVerticalScrollExtent();
			
			// Vertical drag
			if (verticalScrollRange > 0) {
				offset = computeVerticalScrollOffset();
				// lastY stays fixed while scrolling is possible, so small moves add up until they
				// pass the slop. Example: with touchSlop 8 and offset 50, a delta of 9 starts a
				// drag. At an edge in the move's direction, lastY follows the finger, so pushing
				// against the edge never builds up a drag.
				delta = (int) (y - lastY);
				
				if (delta != 0) {
					// Vertical scroll is still possible
					if (delta > 0 && offset > 0 || delta < 0 && offset < verticalScrollRange - 1) {
						if (Math.abs(delta) > touchSlop) {
							dragStarted = true;
							isDragging = true;
						}
					}
					else 
						lastY = y;
				}
			}
			
			// Horizontal drag
			if (scrollRange > 0) {
				offset = computeHorizontalScrollOffset();
				delta = (int) (x - lastX);
				
				if (delta != 0) {
					// Horizontal scroll is still possible
					if (delta > 0 && offset > 0 || delta < 0 && offset < scrollRange - 1) {
						if (Math.abs(delta) > touchSlop) {
							dragStarted = true;
							isDragging = true;
						}
					}
					else
						lastX = x;
				}
			}
		}
		
		// While dragging, ancestors are asked not to intercept, so enclosing containers do not
		// take the scroll.
		if (isDragging) {
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
	}
	
	@SuppressLint("AddJavascriptInterface")
	void addJsBridge () {
		// Below Kitkat, use javascript bridge to obtain result
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			addJavascriptInterface(new JsResultBridge(), "jsResults");
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean wasDragging = isDragging;
		int action = event.getActionMasked();
		
		// During a drag, moves skip classification and go straight to the WebView.
		if (action == MotionEvent.ACTION_MOVE && wasDragging)
			return super.onInterceptTouchEvent(event);

		switch (action) {
		
			// Down records the start point, pointer, time and screen location used later by the
			// move check, and clears the drag and abort flags.
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				activePointerId = event.getPointerId(0);
				downTime = event.getEventTime();
				isDragging = false;
				touchAborted = false;
				getLocationOnScreen(screenLocation);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			case MotionEvent.ACTION_CANCEL:
				resetDrag();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(event);
				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				handleMove(event);
				break;
		}
		
		// An up that ends a drag is also intercepted, so this view handles the end of the gesture.
		return super.onInterceptTouchEvent(event) 
				|| wasDragging && action == MotionEvent.ACTION_UP;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) { 
		// On Back release the keyboard is hidden and focus cleared. The non-short-circuit | makes
		// resetFocus run even when the super call already handled the key.
		boolean result = super.onKeyPreIme(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP)
			return result | resetFocus();
		else
			return result;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility") 
	public boolean onTouchEvent(MotionEvent event /* View coordinates */) {
		int index, pointerCount = event.getPointerCount();
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		// Raw minus local coordinates give the view's screen origin; the status bar height is
		// subtracted. Example: rawY 500, y 100 and a 24-pixel bar give offsetY 376.
		float offsetX = event.getRawX() - event.getX();
		float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
		consumedByWebView = true;
		
		switch (action) {
	
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				activePointerId = event.getPointerId(0);
				downTime = event.getEventTime();
				touchAborted = false;
				getLocationOnScreen(screenLocation);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isDragging)
					resetDrag();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(event);
				break;

			case MotionEvent.ACTION_MOVE:
				handleMove(event);
				break;
		}
		
		// Native code gets the event when no content drag is active, when scrolling is disabled,
		// or on the move that just started a drag. That move is sent as ACTION_CANCEL so native
		// code drops its gesture; later drag moves are not forwarded.
		if (nativeView != 0 && (!isDragging || !scrollEnabled || dragStarted)) {
			// The static pointer arrays hold ten entries and grow for more simultaneous pointers;
			// the arrays are shared by all instances and reused on each event.
			if (pointerCount > pointerIds.length) {
				pointerIds = new int[pointerCount];
				pointerXs = new float[pointerCount];
				pointerYs = new float[pointerCount];
			}
			for (index = 0; index < pointerCount; index++) {
				pointerIds[index] = event.getPointerId(index);
				pointerXs[index] = event.getX(index) + offsetX;
				pointerYs[index] = event.getY(index) + offsetY;
			}

			if (dragStarted) {
				action = MotionEvent.ACTION_CANCEL;
				dragStarted = false;
			}

			// The acting pointer's id is read from the shared array at the action index.
			UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(),
					pointerIds[pointerIndex], pointerCount, pointerIds,
					pointerXs, pointerYs, true);
		}
		
		// If the view's screen location changed since down, the drag is reset and the WebView gets
		// a synthetic cancel. Later events of that gesture skip the WebView until the next down.
		if (!touchAborted) {
			// Make sure the entire view did not move while the user was
			// clicking
			int[] newScreenLocation = new int[2];
			getLocationOnScreen(newScreenLocation);
			try {
				if (screenLocation[0] == newScreenLocation[0]
						&& screenLocation[1] == newScreenLocation[1])
					return super.onTouchEvent(event);
				else {
					resetDrag();
					touchAborted = true;
					MotionEvent cancelEvent = MotionEvent.obtain(0, 0,
							MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
					super.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
			} catch (Throwable t) {
			}
		}
		
		return false;
	}

	@Override
	public void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null)
			((ViewGroup) parent).removeView(this);
	}

	public void resetDrag() {
		isDragging = false;
		// Without a tracked pointer, handleMove classifies nothing until the next down.
		activePointerId = -1;
	}

	@Keep
	public boolean resetFocus() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null || !imm.isActive(this))
			return false;

		if (imm.hideSoftInputFromWindow(getWindowToken(), 0)
				&& hasFocus()) {
			App.clearViewFocus(this);
			return true;
		} else
			return false;
	}

	@Keep public void loadData(String data, String extension) {
		// Scrollbars are off during the load and on afterwards, so after any load they are enabled
		// even though the constructor disabled them.
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
		
		// The base URL is null, and the MIME type comes from the extension, falling back to
		// text/html.
		super.loadDataWithBaseURL(null, data, getMimeTypeFromExtension(extension), "utf-8",
				null);

		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	/**
	 * Reads the whole file in buffer-sized chunks and passes the text to loadData. Any exception,
	 * such as a missing file, closes the reader and returns false.
	 */
	@Keep public boolean loadFile(String filePath, String extension) {
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(filePath);
			StringBuilder fileData = new StringBuilder();
			int charsRead;
			while ((charsRead = fileReader.read(readBuffer)) != -1)
				fileData.append(readBuffer, 0, charsRead);
			fileReader.close();
			loadData(fileData.toString(), extension);
			return true;
		} catch (Exception e) {
			if (fileReader != null)
				try {
					fileReader.close();
				} catch (IOException e1) {
				}
			return false;
		}
	}

	@Keep public void loadHTMLString(String html) {
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);
		super.loadDataWithBaseURL(null, html, "text/html", null, null);
		super.setVerticalScrollBarEnabled(true);
		super.setHorizontalScrollBarEnabled(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// An animation cancelled on detach is reattached here; savedAnimation is not cleared
		// afterwards.
		if (savedAnimation != null)
			setAnimation(savedAnimation);
	}

	@Override
	protected void onDetachedFromWindow() {
		savedAnimation = getAnimation();
		if (savedAnimation != null)
			savedAnimation.cancel();

		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi") @Keep
	public void runJSScript(final String script, boolean getResult) {
		try {
			// From KitKat, evaluateJavascript is called by reflection with a null callback when no
			// result is wanted. Before KitKat, a javascript: URL stores the script's value and
			// passes it to the jsResults bridge. Example: "1+2" becomes
			// "javascript:stAndroidResult=1+2;jsResults.returnResult(stAndroidResult)".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ValueCallback<String> callback = !getResult ? null
						: new ValueCallback<String>() {
							public void deliverResult(String value) {
								if (nativeView != 0)
									NativeOnJSResult(nativeView, value);
							}

							@Override
							public void onReceiveValue(String value) {
								deliverResult(value);
							}
						};
				WebView.class.getMethod("evaluateJavascript",
						new Class[] { String.class, ValueCallback.class })
						.invoke(this,
								new Object[] { script, callback });
			} else {
				String url = getResult ? "javascript:stAndroidResult="
						+ script + ";jsResults.returnResult(stAndroidResult)"
						: "javascript:" + script;
				super.loadUrl(url);
			}

		} catch (Throwable t) {
			// Any failure is reported to native code as the result "false".
			t.printStackTrace();
			NativeOnJSResult(nativeView, "false");
		}
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// The color is also stored so getBackgroundColor can return it.
		GradientDrawable background = (GradientDrawable) getBackground();
		this.backgroundColor = backgroundColor;
		background.setColor(backgroundColor);
	}

	@Override
	public void setBorderColor(int borderColor) {
		// An unchanged color returns early. The shared stroke paint is created on the first
		// change; draw reads it only when the border color has nonzero alpha.
		if (this.borderColor == borderColor)
			return;
		if (borderPaint == null) {
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
		this.borderColor = borderColor;
		invalidate();
	}

	@Override
	public void setBounds(float left, float top, float width, float height) {
		// Layout is redone only when the size changes; left and top are always applied as the
		// scroll offset. Example with centerPivot: position (200,100) and size 80x40 lay out at
		// (160,80)-(240,120). Otherwise the view is laid out at the origin and translated to the
		// same place.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;

			if (centerPivot) {
				int viewLeft = (int) (positionX - width / 2f);
				int viewTop = (int) (positionY - height / 2f);
				layout(viewLeft, viewTop, Math.round(width) + viewLeft, Math.round(height) + viewTop);
			} else {
				setLayoutParams(new ViewGroup.LayoutParams(
						Math.round(width), Math.round(height)));
				layout(0, 0, Math.round(width), Math.round(height));
				setTranslationX(positionX - width / 2f);
				setTranslationY(positionY - height / 2f);
			}
		}
		
		this.left = left;
		this.top = top;
        scrollTo(Math.round(left), Math.round(top));
	}

	void setCornerRadius(float cornerRadius) {
		// Once rounding is unsupported, new radii are ignored. The background drawable is given
		// the same radius so it rounds with the clip.
		if (roundClipSupported && this.cornerRadius != cornerRadius) {
			this.cornerRadius = cornerRadius;
			((GradientDrawable) getBackground()).setCornerRadius(cornerRadius);
		}
	}
	
	@Override
	public void setPosition(float x, float y) {
		// Uses the same centering as setBounds, based on the current width and height.
		if (positionX != x || positionY != y) {
			positionX = x;
			positionY = y;

			if (centerPivot) {
				int viewLeft = (int) (x - width / 2f);
				int viewTop = (int) (y - height / 2f);
				layout(viewLeft, viewTop, Math.round(width) + viewLeft, Math.round(height) + viewTop);
			} else {
				setTranslationX(x - width / 2f);
				setTranslationY(y - height / 2f);
			}
		}
	}

	@Keep
	public void setSupportZoom(boolean value) {
		getSettings().setSupportZoom(value);
	}

	@Override
	public void setVisible(boolean value) {
		// INVISIBLE keeps the view's layout space.
		setVisibility(value ? VISIBLE : INVISIBLE);
	}

	@Keep
	public void setVisibleKeyboard(boolean visible) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null || !imm.isActive(this))
			return;

		if (!visible)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		else {
			// On ICS and later, viewClicked is called by reflection before showSoftInput; any
			// failure is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				try {
					Method method = InputMethodManager.class.getMethod(
							"viewClicked", new Class[] { View.class });
					method.invoke(imm, new Object[] { this });
				} catch (Throwable t) {
				}
			imm.showSoftInput(this, 0);
		}

	}

	@Override
	public void traceViews(int depth) {
		// The log line is one '|' per depth level, then the depth and the view.
		StringBuilder sb = new StringBuilder();
		int index;
		for (index = 0; index < depth; index++)
			sb.append('|');

		Utils.logDebug(sb.append(depth).append(": ").append(this).toString());
	}

	/**
	 * Exposed to pages as jsResults below KitKat. returnResult receives the value from the
	 * javascript: URL built in runJSScript and forwards it while the handle is set.
	 */
	private class JsResultBridge {

		@JavascriptInterface
		public void returnResult(String data) {
			if (nativeView != 0)
				UIWeb.NativeOnJSResult(nativeView, data);
		}
	}
}
