/*
 * Text field driven by a native handle: doEditSync and doSync push content, styling and geometry
 * in, and static native methods carry edits, selection, focus, keys and touches back out. Typed
 * text passes through a filter chain (length limit, then a native veto) and a TextWatcher, and
 * both are detached while suspendTextListening and resumeTextListening bracket programmatic
 * changes. Text, selection and setText changes post this object on the main looper, and run()
 * applies any pending text and reports scroll, selection and selection bounds to the native side.
 * Geometry is a centre position plus a size, applied either as parent coordinates or as
 * translation depending on centerOrigin. attachNative must run before use, since it installs the
 * background drawable, scroller, fling tracker and the first filter set.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;

@SuppressLint("AppCompatCustomView")
public class UIEdit extends EditText implements InputFilter, TextView.OnEditorActionListener, IView, Runnable {

    /**
     * Empty filter array installed while listening is suspended, so neither the length limit nor
     * the native veto runs on programmatic edits.
     */
    static final InputFilter[] NO_FILTERS = new InputFilter[0];

    /**
     * Cached on the first create() call and reused for every later instance.
     */
    static LayoutInflater inflater;
    /**
     * Shared by every instance; created lazily in setBorderColor and given width and colour in
     * draw before each use.
     */
    static Paint borderPaint;
    /**
     * When true, layout() places the view in parent coordinates centred on posX/posY; when false
     * it is laid out at the origin and moved by translation.
     */
    static boolean centerOrigin = UIView.legacyRendering;
    static RectF borderRect = new RectF();
    /**
     * Cleared for all instances the first time clipPath throws in draw; afterwards setCornerRadius
     * does nothing.
     */
    static boolean cornerClipSupported = true;
    /**
     * Runs every posted sync and key message; sync posts are coalesced by removing this before
     * posting it again.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Nesting counter for suspend/resume: 1 while listening is active, 0 or below while suspended.
     * It starts at 0, so the first resumeTextListening in attachNative installs the filters and
     * watcher.
     */
    int filterDepth;
    /**
     * Set by MaxLengthFilter for a single-line insert of more than two characters that ends in a
     * newline.
     */
    boolean ignoreTrailingNewline;
    /**
     * These stored input settings are combined by buildInputType whenever doEditSync changes any
     * of them.
     */
    boolean suggestionsDisabled;
    int inputKind = 0;
    int capitalization = 0;
    boolean noAutoCorrect = false;
    /**
     * Mode 1 turns suggestions off and mode 2 turns auto-correct on; other values add neither
     * flag.
     */
    int suggestionMode = 2;
    boolean multiLine;
    boolean verticalScrollEnabled = true;
    boolean touchActive;
    /**
     * Current selection action mode; cleared by the wrapper's onDestroyActionMode and finished
     * when the view is detached or removed.
     */
    ActionMode actionMode;
    /**
     * Text and selection handed over by setText(String,int,int); stays non-null until run() or
     * afterTextChanged applies it.
     */
    String pendingText;
    int pendingSelStart;
    int pendingSelEnd;
    /**
     * Handle passed to every native call; 0 after detachNative, which stops focus, key and touch
     * forwarding.
     */
    long nativeView;
    /**
     * Size comes from setBounds; boundsLeft and boundsTop hold the scroll offset, not a position.
     */
    float boundsLeft;
    float boundsTop;
    float boundsWidth;
    float boundsHeight;
    /**
     * Centre point of the view in parent coordinates.
     */
    float posX;
    float posY;
    boolean touchEnabled;
    boolean clipToBorder;
    int borderWidth;
    int borderColor;
    int backgroundColor;
    float cornerRadius;
    /**
     * Focus request deferred by requestFocus while the view is not focused; consumed and reset by
     * getFocus.
     */
    int focusDirection = FOCUS_DOWN;
    Rect requestFocusRect;

    /**
     * Scratch buffers shared by all instances and overwritten on each forwarded touch event.
     */
    static int[] pointerIds = new int[10];
    static float[] pointerXs = new float[10];
    static float[] pointerYs = new float[10];
    /**
     * Scratch objects reused by run() to measure the selection without allocating.
     */
    static Path selectionPath = new Path();
    static Rect lineBounds = new Rect();
    static RectF selectionBounds = new RectF();

    /**
     * Receives the state gathered in run(): scroll offset, ordered selection, layout size, the
     * selection or caret-line bounds in layout coordinates, and the heights of the first and last
     * selected lines.
     */
    private native static void NativePostChanges(long nativeHandle, int scrollX, int scrollY,
                                                 int startSel, int endSel, int width, int height,
                                                 float left, float top, float right, float bottom,
                                                 int startLineHeight, int endLineHeight);
    private native static boolean NativeCanCopy(long nativeHandle);
    private native static void NativeActionItemClicked(long nativeHandle, int itemId);
    private native static int[] NativeGetContextMenuItemsID(long nativeHandle);
    private native static String[] NativeGetContextMenuItemsText(long nativeHandle);
    private native static void NativeOnFocusChanged(long nativeHandle, boolean focused);
    private native static void NativeOnTextChanged(long nativeHandle, String text, int start, int addedCount);
    private native static boolean NativeOnKeyPressed(long nativeHandle, int action, int key, int metaState);
    /**
     * Returns whether the proposed text may replace the range dstart..dend.
     */
    private native static boolean NativeOnFilter(long nativeHandle, String text, int start, int end);

    /**
     * Combines the stored settings into an InputType value. Kinds 2, 3, 4 and 5 select URI,
     * e-mail, phone and signed number; any other kind is plain text with the long-message
     * variation. Capitalisation applies only to the text class. For example kind 3, cap 1,
     * noCorrect false and mode 2 give TYPE_CLASS_TEXT | CAP_WORDS | AUTO_CORRECT | EMAIL_ADDRESS.
     * The suggestionsDisabled field is read directly and overrides mode.
     */
    int buildInputType(boolean multiLine, int kind, int cap, boolean noCorrect, int mode) {

        int result = 0;

        int variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;

        int inputClass;

        switch (kind) {
            case 2:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 3:
                inputClass = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 4:
                inputClass = InputType.TYPE_CLASS_PHONE;
                variation = 0;
                break;
            case 5:
                result = InputType.TYPE_NUMBER_FLAG_SIGNED;
                inputClass = InputType.TYPE_CLASS_NUMBER;
                variation = 0;
                break;
            default:
                inputClass = InputType.TYPE_CLASS_TEXT;
                break;
        }

        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            switch (cap) {
                case 1:
                    result |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    break;
                case 2:
                    result |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                case 3:
                    result |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                default:
                    break;
            }
        }

        // The multiLine field also enables vertical scrolling elsewhere in this class.
        if (multiLine) {
            result |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // noCorrect replaces the variation with a password variation for the text and number
        // classes, and then no suggestion flags are added; phone input keeps variation 0.
        if (noCorrect) {
            if (inputClass == InputType.TYPE_CLASS_TEXT) {
                variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else if (inputClass == InputType.TYPE_CLASS_NUMBER) {
                variation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
        } else {
            if (inputClass == InputType.TYPE_CLASS_TEXT) {
                if (suggestionsDisabled || mode == 1) {
                    result |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                } else if (mode == 2) {
                    result |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
            }
        }


        return inputClass | result | variation;
    }

    /**
     * Feeds one move delta, with the overflow sizes, into onScrollDelta, which updates drag state
     * and parent interception; it returns early while no layout exists.
     */
    void scrollByTouch(float dx, float dy, long time) {

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        int width = multiLine ? layout.getWidth() : (int)layout.getLineWidth(0);
        int height = layout.getHeight();

        // width and height become the overflow beyond the padded content area, and they are
        // negative when the text fits. When multiLine is false, width is measured from the first
        // line only.
        width -= getWidth() - getPaddingRight() - getPaddingLeft();
        height -= getHeight() - getPaddingBottom() - getPaddingTop();

        onScrollDelta(dx, dy, width, height, time);
    }

    /**
     * Starts a scroller fling from the current scroll offset when onScrollDelta accepts the
     * velocity. The arguments are velocities already negated by the caller, and the limits clamp
     * to 0..overflow, so text that fits (negative overflow) gets a 0..0 range. Zero velocity on
     * both axes returns at once.
     */
    void fling(int dx, int dy, long time) {

        if (dx == 0 && dy == 0) {
            return;
        }

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        int width = multiLine ? layout.getWidth() : (int)layout.getLineWidth(0);
        int height = layout.getHeight();

        width -= getWidth() - getPaddingRight() - getPaddingLeft();
        height -= getHeight() - getPaddingBottom() - getPaddingTop();

        // invalidate leads to computeScroll, which advances the scroller on each frame.
        if (onScrollDelta(dx, dy, width, height, time)) {
            scroller.fling(getScrollX(), getScrollY(), dx, dy, 0, Math.max(0, width), 0, Math.max(0, height));
            invalidate();
        }
    }

    /**
     * Replaces the whole editable with pendingText and applies the pending selection, with
     * listening suspended so the native side is not told about text it sent itself.
     */
    void applyPendingText(final Editable text) {
        if (pendingText != null) {
            suspendTextListening();
            try {

                // Filters on the editable are cleared for the replace and restored after, so the
                // whole pending text goes in untrimmed.
                InputFilter[] filters = text.getFilters();
                text.setFilters(NO_FILTERS);

                text.clear();
                text.append(pendingText);

                text.setFilters(filters);

                // Once cleared, later run() and afterTextChanged calls leave the text alone until
                // setText queues new text.
                pendingText = null;

                Selection.setSelection(text, pendingSelStart, pendingSelEnd);

                // Tells the input method about the new selection and drops its completions, since
                // the text changed underneath it.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.displayCompletions(this, null);
                    imm.updateSelection(this, pendingSelStart, pendingSelEnd, -1, -1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sits after the catch so listening is restored even when the replace or the selection
            // throws an Exception.
            resumeTextListening();
        }
    }

    /**
     * Touch-tracking state: last position in screen space, the down time and summed movement used
     * to detect a drag, and flags that decide what reaches the native side.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    float lastTouchX;
    float lastTouchY;
    long touchDownTime;
    int touchSlop;
    float totalDx;
    float totalDy;
    boolean dragging;
    boolean ignoreTouches;
    /**
     * Set once a drag is recognised; the next forwarded event becomes ACTION_CANCEL for the native
     * side.
     */
    boolean cancelTouch;
    /**
     * Screen position recorded at ACTION_DOWN; if the view later moves on screen, the gesture is
     * cancelled.
     */
    int[] screenLocation = new int[2];
    /**
     * Animation kept across detach so onAttachedToWindow can reattach it.
     */
    Animation savedAnimation;

    /**
     * Decides whether a drag should scroll the field rather than pass through. When multiLine is
     * true only vertical scrolling is checked, otherwise only horizontal. A positive delta can
     * scroll only while the offset is above 0, and a negative one only while the offset is below
     * the overflow. For example, with height overflow 100 and scrollY 100, an upward drag cannot
     * scroll.
     */
    boolean onScrollDelta(float dx, float dy, int width, int height, long time) {

        boolean canScrollByDelta = (multiLine
                                ? (height > 0 && dy != 0 &&
                                   (dy > 0 ? getScrollY() > 0 : (height - getScrollY() > 0)))
                                : (width > 0 && dx != 0 &&
                                   (dx > 0 ? getScrollX() > 0 : (width - getScrollX() > 0))));

        // verticalScrollEnabled is checked for both axes, so it also gates horizontal dragging in
        // a single-line field.
        if (canScrollByDelta && verticalScrollEnabled) {

            ViewParent parent = getParent();
            if (parent != null) {
                // Stops an enclosing scrolling parent from taking the gesture while the text can
                // still move in this direction.
                parent.requestDisallowInterceptTouchEvent(true);
            }

            if (!dragging) {

                totalDx += dx;
                totalDy += dy;

                // A drag is recognised once the summed movement passes the touch slop on either
                // axis or the tap timeout has passed since ACTION_DOWN; with slop 16, x moves of
                // 10 then 8 sum to 18 and set dragging.
                if (Math.abs(totalDx) > touchSlop || Math.abs(totalDy) > touchSlop ||
                    time - touchDownTime > ViewConfiguration.getTapTimeout()) {
                    cancelTouch = true;
                    dragging = true;
                }
            }
            return true;

        } else {
            // Reaching an edge clears dragging, but the totals are not reset, so a later accepted
            // move can set dragging again at once.
            dragging = false;
            return false;
        }
    }

    /**
     * Handles ACTION_POINTER_UP: when the lifted pointer is the tracked one, tracking moves to
     * index 1 if index 0 went up and to index 0 otherwise, and the fling tracker restarts so
     * velocity is not mixed across fingers.
     */
    protected void switchActivePointer(MotionEvent event) {

        int action = event.getAction();
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex);
            lastTouchY = event.getY(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
            flingTracker.start(event.getEventTime());
        }
    }

    /**
     * Calls nest, and only the outermost pair detaches and reattaches. From the active depth 1,
     * suspend gives 0 and saves and removes the filters and watcher; a nested suspend gives -1 and
     * does nothing; the matching resumes go from -1 to 0 (nothing) and from 0 to 1 (reinstall).
     */
    void suspendTextListening() {

        if (--filterDepth == 0) {
            // At this point getFilters returns the set installed by the last resume, so
            // savedFilters keeps the length filter and this view.
            savedFilters = getFilters();
            setFilters(NO_FILTERS);
            removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Reinstalls the saved filters and the watcher only when the depth moves from 0 to 1; each
     * suspend needs exactly one matching resume.
     */
    void resumeTextListening() {

        if (filterDepth++ == 0) {
            setFilters(savedFilters);
            addTextChangedListener(textWatcher);
        }
    }

    Scroller scroller;
    FlingTracker flingTracker;

    /**
     * Prepares an inflated field for native control: a transparent GradientDrawable background
     * that setBackgroundColor and setCornerRadius later cast and edit, no padding, default line
     * spacing, touch and fling helpers, and this as editor-action listener. The handle is stored
     * before resumeTextListening, so the watcher and filter installed there already have a target.
     */
    void attachNative(long nativeHandle) {

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(0);
        setBackgroundDrawable(background);

        setPadding(0, 0, 0, 0);
        setLineSpacing(0, 1);

        Context context = getContext();
        ViewConfiguration configuration = ViewConfiguration.get(context);

        touchSlop = configuration.getScaledTouchSlop();
        scroller = new Scroller(context);
        flingTracker = new FlingTracker(configuration);

        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(true);

        setOnEditorActionListener(this);

        nativeView = nativeHandle;
        resumeTextListening();
    }

    public UIEdit(Context context) {
        super(context);
    }

    public UIEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Factory kept from shrinking so it can be called by name; it inflates the uiedit layout
     * without a parent and binds the result to the native handle. The root of that layout must be
     * a UIEdit for the cast to hold.
     */
    @SuppressLint("InflateParams")
    @Keep
    private static IView create(long nativeHandle) {

        if (inflater == null) {
            inflater = (LayoutInflater)App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        UIEdit instance = (UIEdit)inflater.inflate(R.layout.uiedit, null);
        instance.attachNative(nativeHandle);

        return instance;
    }

    /**
     * Wraps the system's text-selection callback: the menu comes from the native side, clicks go
     * back to it, and the floating toolbar is anchored to the selection or the caret.
     */
    private class ActionModeWrapper implements ActionMode.Callback, App.ContentRectCallback {

        private final Path selectionPath = new Path();
        private final RectF selectionRect = new RectF();
        private final ActionMode.Callback wrappedCallback;
        /**
         * Extra 22dp added below the anchor rectangle.
         */
        private final int extraPaddingPx;

        ActionModeWrapper(ActionMode.Callback callback) {
            wrappedCallback = callback;
            extraPaddingPx = Utils.dpToPx(getContext(), 22);
        }

        @Override
        public void onGetContentRect(android.view.ActionMode mode, final View view, Rect outRect) {
            if (UIEdit.this.equals(view)) {

                if (wrappedCallback != null) {
                    // If the wrapped callback has its own onGetContentRect, it is found by
                    // reflection and used as is; any failure falls through to the computed
                    // rectangle.
                    try {
                        wrappedCallback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class).
                                invoke(wrappedCallback, mode, view, outRect);
                        return;

                    } catch (Throwable ignored) {
                    }
                }

                Layout layout = getLayout();
                if (layout != null) {
                    if (getSelectionStart() != getSelectionEnd()) {
                        selectionPath.reset();
                        layout.getSelectionPath(getSelectionStart(), getSelectionEnd(), selectionPath);
                        selectionPath.computeBounds(selectionRect, true);
                        selectionRect.bottom += extraPaddingPx;
                    } else {
                        // A collapsed selection gives a zero-width rectangle at the caret spanning
                        // its line, with x adjusted by computeCaretScrollX.
                        int line = layout.getLineForOffset(getSelectionStart());
                        float x = computeCaretScrollX(layout.getPrimaryHorizontal(getSelectionStart()));
                        selectionRect.set(x, layout.getLineTop(line), x, layout.getLineTop(line + 1) + extraPaddingPx);
                    }

                    // Converts layout coordinates to view coordinates by adding the compound
                    // padding and subtracting the scroll. Floor and ceil widen the rectangle to
                    // cover partial pixels; left 10.4 with padding 3 and scroll 0 becomes 13.
                    int paddingLeft = getCompoundPaddingLeft() - getScrollX();
                    int paddingTop = getExtendedPaddingTop() - getScrollY();

                    outRect.set((int)Math.floor(selectionRect.left + paddingLeft),
                            (int)Math.floor(selectionRect.top + paddingTop),
                            (int)Math.ceil(selectionRect.right + paddingLeft),
                            (int)Math.ceil(selectionRect.bottom + paddingTop));
                    return;
                }
            }

            // Used for other views, or before a layout exists.
            if (view != null) {
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {

            if (wrappedCallback != null) {
                wrappedCallback.onCreateActionMode(mode, menu);
            }

            menu.clear();

            String[] strings = NativeGetContextMenuItemsText(nativeView);
            if (strings != null) {
                int[] ids = NativeGetContextMenuItemsID(nativeView);
                for (int i = 0; i < strings.length; ++i) {
                    menu.add(0, ids[i], 0, strings[i].replaceAll("&", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            // The id is passed back unchanged, so it is the native id supplied in
            // onCreateActionMode.
            NativeActionItemClicked(nativeView, item.getItemId());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            if (wrappedCallback != null) {
                wrappedCallback.onDestroyActionMode(mode);
            }
            // Clearing the field keeps removeFromParent and onDetachedFromWindow from finishing a
            // mode that has already ended.
            actionMode = null;
        }
    }

    /**
     * Both overloads wrap the callback and keep the resulting mode so it can be finished later.
     */
    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback, int type) {
        return actionMode = super.startActionMode(new ActionModeWrapper(callback), type);
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback) {
        return actionMode = super.startActionMode(new ActionModeWrapper(callback));
    }

    /**
     * Hides the keyboard if the input method is serving this view, then clears focus through
     * App.clearViewFocus only when this view or a descendant has focus. Returns whether focus was
     * cleared, which onKeyPreIme uses to decide whether Back is consumed.
     */
    boolean resetFocus() {

        /*
         * Hide keyboard
         */
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        boolean focusCleared = false;

        if (hasFocus()) {
            focusCleared = App.clearViewFocus(this);
        }
        return focusCleared;
    }


    /**
     * Drops pending run() posts first so no sync reaches the native side afterwards, then releases
     * focus and the keyboard, and finishes any open action mode before removal. The parent is cast
     * to ViewGroup.
     */
    @Override
    public void removeFromParent() {

        mainHandler.removeCallbacks(this);

        /*
         * Remove focus from this instance
         */
        resetFocus();

        final ViewParent parent = getParent();
        if (parent != null) {
            if (actionMode != null) {
                actionMode.finish();
            }
            ((ViewGroup)parent).removeView(this);
        }
    }

    /**
     * Hidden views become INVISIBLE, not GONE, so they keep their layout.
     */
    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public long getNativeView() {
        return nativeView;
    }

    /**
     * Requires the GradientDrawable background installed by attachNative; the colour is also kept
     * for getBackgroundColor.
     */
    @Override
    public void setBackgroundColor(int color) {

        GradientDrawable background = (GradientDrawable)getBackground();
        backgroundColor = color;
        background.setColor(color);
    }

    /**
     * The handle is zeroed before removal so the focus change caused by removeFromParent is not
     * forwarded.
     */
    @Override
    public void detachNative() {
        nativeView = 0;
        removeFromParent();
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Only records the colour and redraws; draw applies it to the shared paint. Creating the paint
     * here keeps borderPaint present whenever borderColor has non-zero alpha, which draw depends
     * on.
     */
    @Override
    public void setBorderColor(int color) {

        if (borderColor != color) {

            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }

            borderColor = color;

            invalidate();
        }
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Performs the focus request that requestFocus deferred, using the stored direction and
     * rectangle, then resets them to FOCUS_DOWN and null and shows the keyboard if focus was
     * taken. It calls super directly because this class's requestFocus refuses an unfocused view.
     */
    public boolean getFocus() {
        boolean focusReceived = super.requestFocus(focusDirection, requestFocusRect);
        focusDirection = FOCUS_DOWN;
        requestFocusRect = null;
        showKeyboard(focusReceived);
        return focusReceived;
    }

    /**
     * Input is possible only if touch is on, the view is VISIBLE and, outside centerOrigin mode,
     * alpha is at least 0.1; after that the parent decides. A parent that is null or not an IView
     * gives false.
     */
    @Override
    public boolean isEnabledRecursive() {

        if (!touchEnabled || getVisibility() != View.VISIBLE ||
            (!centerOrigin && getAlpha() < 0.1f)) {
            return false;
        }

        ViewParent parent = getParent();
        return parent != null && parent instanceof IView ? ((IView)parent).isEnabledRecursive() : false;
    }

    /**
     * The view is laid out again only when width or height changes; left and top always become the
     * scroll offset through super.scrollTo, which skips this class's scrollTo check. With
     * centerOrigin, posX 100 and width 40 give layout left 80 and right 120; otherwise the layout
     * is 0..40 and translationX is 80.
     */
    @Override
    public void setBounds(float left, float top, float width, float height) {

        if (boundsWidth != width || boundsHeight != height) {

            boundsWidth = width;
            boundsHeight = height;

            if (centerOrigin) {
                int l = (int)(posX - boundsWidth / 2f);
                int t = (int)(posY - boundsHeight / 2f);
                layout(l, t, l + Math.round(boundsWidth), t + Math.round(boundsHeight));
            } else {
                layout(0, 0, Math.round(width), Math.round(height));
                setTranslationX(posX - width / 2f);
                setTranslationY(posY - height / 2f);
            }
        }

        boundsLeft = left;
        super.scrollTo(Math.round(left), Math.round(boundsTop = top));
    }

    /**
     * r.right and r.bottom receive width and height, not edge coordinates.
     */
    @Override
    public void getBounds(RectF r) {
        r.left = boundsLeft;
        r.top = boundsTop;
        r.right = boundsWidth;
        r.bottom = boundsHeight;
    }

    @Override
    public void getPosition(PointF p) {
        p.x = posX;
        p.y = posY;
    }

    /**
     * With centerOrigin the pivot is the view centre in local coordinates; otherwise it is the
     * stored centre position.
     */
    @Override
    public void getPivot(PointF p) {
        if (centerOrigin) {
            p.x = boundsWidth / 2f;
            p.y = boundsHeight / 2f;
        } else {
            p.x = posX;
            p.y = posY;
        }
    }

    /**
     * Moves the view without changing its size, by laying it out again in centerOrigin mode or by
     * translation otherwise; x 50 with width 20 gives left 40 either way. Unchanged coordinates do
     * nothing.
     */
    @Override
    public void setPosition(float x, float y) {

        if (posX != x || posY != y) {

            posX = x;
            posY = y;

            if (centerOrigin) {

                int left = (int)(posX - boundsWidth / 2f);
                int top = (int)(posY - boundsHeight / 2f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));

            } else {
                setTranslationX(x - boundsWidth / 2f);
                setTranslationY(y - boundsHeight / 2f);
            }
        }
    }

    /**
     * Does nothing when show is false. On API 14 and later it first calls
     * InputMethodManager.viewClicked by reflection, ignoring any failure, then requests the soft
     * input for this view.
     */
    private void showKeyboard(boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        Method method = InputMethodManager.class.getMethod("viewClicked", View.class);
                        method.invoke(imm, this);
                    } catch (Throwable ignored) {
                    }
                }

                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * Only an already focused view goes through super and shows the keyboard. Otherwise the
     * direction and rectangle are stored for getFocus and false is returned, so framework focus
     * moves do not focus this view directly.
     */
    @Override
    public boolean requestFocus(int dir, Rect prev) {

        if (isFocused()) {
            boolean res = super.requestFocus(dir, prev);
            showKeyboard(res);
            return res;
        }

        focusDirection = dir;
        requestFocusRect = prev;
        return false;
    }

    /**
     * Maps action codes to an IME action and writes it into the low byte of the IME options,
     * keeping the other flags. Codes 3 and 7 both give NEXT, and any unlisted code gives
     * UNSPECIFIED. Options 0x10000005 with action 1 become 0x10000002.
     */
    void setReturnKeyAction(int action) {
        int ime = getImeOptions();
        int type = EditorInfo.IME_ACTION_UNSPECIFIED;
        switch (action) {
            case 1:
                type = EditorInfo.IME_ACTION_GO;
                break;
            case 3:
            case 7:
                type = EditorInfo.IME_ACTION_NEXT;
                break;
            case 4:
                type = EditorInfo.IME_ACTION_SEARCH;
                break;
            case 5:
                type = EditorInfo.IME_ACTION_SEND;
                break;
            case 6:
                type = EditorInfo.IME_ACTION_DONE;
                break;
        }
        setImeOptions((ime & ~0xFF) | type);
    }

    /**
     * Each value is applied only when its flag is true, its object is non-null, or its int is not
     * -1. The whole batch runs with listening suspended, so setText and setSelection here reach
     * neither the native filter nor the native text callback. The input type is rebuilt before the
     * max length and text are set, and the text before the selection, so the selection indexes the
     * new content.
     */
    @Keep
    public void doEditSync(
            boolean setTextColor, int textColor,
            String text, Typeface typeface, float relativeSize,
            boolean setGravity, int gravity,
            boolean setSelection, int selStart, int selEnd,
            boolean setMaxLength, int maxLength,
            boolean setFocus, boolean focus,
            boolean setMultiLine, boolean multiLine,
            boolean setNoCorrect, boolean noCorrect,
            String placeholder,
            boolean setVerticalScroll, boolean verticalScroll,
            boolean setSuggestions, boolean suggestions,
            int capitalization, int suggestionMode, int autoTranslate,
            int iKind, int retKeyType) {

        suspendTextListening();

        if (setTextColor) {
            setTextColor(textColor);
        }

        if (typeface != null) {
            setTypeface(typeface);
            // relativeSize is applied as a pixel size, and only together with a new typeface.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, relativeSize);
        }

        if (setGravity) {
            setGravityInternal(gravity);
        }

        if (retKeyType != -1) {
            setReturnKeyAction(retKeyType);
        }

        boolean typeChanged = false;

        if (setSuggestions) {
            suggestionsDisabled = suggestions;
            typeChanged = true;
        }

        if (iKind != -1) {
            inputKind = iKind;
            typeChanged = true;
        }

        if (capitalization != -1) {
            this.capitalization = capitalization;
            typeChanged = true;
        }

        if (setNoCorrect) {
            this.noAutoCorrect = noCorrect;
            typeChanged = true;
        }

        if (suggestionMode != -1) {
            this.suggestionMode = suggestionMode;
            typeChanged = true;
        }

        if (setMultiLine) {
            this.multiLine = multiLine;
            setHorizontalFadingEdgeEnabled(!multiLine);
            setSelectAllOnFocus(!multiLine);
            typeChanged = true;
        }

        // The type is rebuilt from all stored fields, not just the changed ones, and setInputType
        // runs only when the result differs.
        if (typeChanged) {

            int oldType = getInputType();
            int newType = buildInputType(this.multiLine, inputKind, this.capitalization, noAutoCorrect, this.suggestionMode);

            if (newType != oldType) {
                setInputType(newType);
            }
        }

        // The vertical-scroll setting is kept only while multiLine is true.
        if (setVerticalScroll && this.multiLine) {
            this.verticalScrollEnabled = verticalScroll;
        }

        // The scroll bar and fading edge show only when vertical scrolling and multiLine are both
        // on.
        if (setMultiLine || setVerticalScroll) {
            setVerticalScrollBarEnabled(verticalScrollEnabled && this.multiLine);
            setVerticalFadingEdgeEnabled(verticalScrollEnabled && this.multiLine);
        }

        if (setMaxLength) {
            setMaxLength(maxLength);
        }

        if (text != null) {
            setText(text);
        }

        // null keeps the current hint; an empty string removes it.
        if (placeholder != null) {
            if (placeholder.length() > 0) {
                setHint(placeholder);
                setHintTextColor(0xFFC8C8C8); // placeholderColor
            } else {
                setHint(null);
            }
        }

        if (setSelection) {
            // Out-of-range indexes throw inside setSelection; the exception is printed and the
            // rest of the batch still runs.
            try {
                setSelection(selStart, selEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (setFocus) {
            if (focus) {
                getFocus();
            } else {
                resetFocus();
            }
        }

        resumeTextListening();
    }

    /**
     * Queues the text and selection for run() instead of applying them now; because the post is
     * coalesced, a second call before run() replaces the first.
     */
    @Keep
    public void setText(String text, int selStart, int selEnd) {
        pendingText = text;
        pendingSelStart = selStart;
        pendingSelEnd = selEnd;
        mainHandler.removeCallbacks(this);
        mainHandler.post(this);
    }

    /**
     * Restores the animation saved at detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (savedAnimation != null) {
            setAnimation(savedAnimation);
        }
    }

    /**
     * Cancels the running animation and keeps it for reattachment, then ends any action mode and
     * releases focus before the base class detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        savedAnimation = getAnimation();
        if (savedAnimation != null) {
            savedAnimation.cancel();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        resetFocus();
        super.onDetachedFromWindow();
    }

    /**
     * Applies only the flagged view properties. Border colour, fill, bounds, position, rotation,
     * scale and alpha go through AnimationSet, and the rest are set directly. Afterwards an
     * animation that has not started is started, and a started one that is an empty AnimationSet
     * is removed.
     */
    @Override
    public void doSync(
            boolean setTouchEnabled, boolean touchEnabled,
            boolean setEnabled, boolean enabled,
            boolean setBorder, int borderColor, int borderWidth,
            boolean setCornerRadius, float cornerRadius,
            boolean setFill, int bgColor,
            boolean setBounds, float left, float top, float width, float height,
            boolean setPosition, float posX, float posY,
            boolean setRotation, float rotation,
            boolean setScaling, float scaleX, float scaleY,
            boolean setAlpha, float alpha,
            boolean setContent, Object contentImage, int[] frameTimes,
            boolean setTintColor, int tintColor, int contentLeft, int contentTop, int contentRight, int contentBottom,
            boolean setPatchInsets, int patchTop, int patchLeft, int patchRight, int patchBottom,
            boolean setFlags, int flags,
            boolean setClipToBorder, boolean clipToBorder,
            boolean setShadow, float shadowRadius, int shadowColor,
            boolean setClipChildren, boolean clipChildren) {

        if (setTouchEnabled) {
            this.touchEnabled = touchEnabled;
        }

        if (setEnabled) {
            setEnabled(enabled);
        }

        if (setClipToBorder) {
            this.clipToBorder = clipToBorder;
            invalidate();
        }

        if (setBorder) {
            this.borderWidth = borderWidth;
            AnimationSet.setBorderColor2(this, borderColor);
        }

        if (setCornerRadius) {
            setCornerRadius(cornerRadius);
        }

        if (setFill) {
            AnimationSet.setBackgroundColor2(this, bgColor);
        }

        if (setBounds) {
            AnimationSet.setBounds2(this, left, top, width, height);
        }

        if (setPosition) {
            AnimationSet.setPosition2(this, posX, posY);
        }

        if (setRotation) {
            AnimationSet.setRotation2(this, rotation);
        }

        if (setScaling) {
            AnimationSet.setScale(this, scaleX, scaleY);
        }

        if (setAlpha) {
            AnimationSet.setAlpha2(this, alpha);
        }

        Animation animation = getAnimation();
        if (animation != null) {
            if (!animation.hasStarted()) {
                startAnimation(animation);
            } else if (((AnimationSet)animation).isEmpty()) {
                clearAnimation();
            }
        }
    }

    @Override
    public void doSyncChildren(IView[] children) {

    }

    /**
     * Changes the background radius only while corner clipping is supported and the radius
     * differs; draw reads cornerRadius for the clip and the border.
     */
    void setCornerRadius(float newRadius) {

        if (cornerClipSupported && cornerRadius != newRadius) {

            GradientDrawable background = (GradientDrawable)getBackground();

            cornerRadius = newRadius;
            background.setCornerRadius(newRadius);
        }
    }

    /**
     * Tracks one active pointer in screen coordinates for drag and fling, and forwards all
     * pointers to the native side unless a drag is under way. The event then goes to the base
     * class, unless the view has moved on screen during the gesture.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        final int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        long time = event.getEventTime();

        // Raw minus local position gives the view's screen origin, and subtracting the status bar
        // height puts every pointer in the same space.
        float offsetX = event.getRawX() - event.getX();
        float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {

                    int activeIndex = event.findPointerIndex(activePointerId);

                    float x = event.getX(activeIndex) + offsetX;
                    float y = event.getY(activeIndex) + offsetY;

                    // The deltas are in screen space, so they stay correct while the view scrolls
                    // its own content.
                    scrollByTouch(x - lastTouchX, y - lastTouchY, time);

                    flingTracker.addMovement(time, x - lastTouchX, y - lastTouchY);

                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN resets all gesture state, stops any fling in progress and records
                // the screen position for the move check below.
                lastTouchX = event.getX() + offsetX;
                lastTouchY = event.getY() + offsetY;
                activePointerId = event.getPointerId(0);

                touchDownTime = time;
                totalDx = totalDy = 0;

                flingTracker.start(time);

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                ignoreTouches = false;
                cancelTouch = false;
                dragging = false;
                touchActive = true;

                getLocationOnScreen(screenLocation);
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                flingTracker.stop();
                dragging = false;
                break;

            case MotionEvent.ACTION_UP:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {

                    int activeIndex = event.findPointerIndex(activePointerId);

                    float x = event.getX(activeIndex) + offsetX;
                    float y = event.getY(activeIndex) + offsetY;

                    flingTracker.addMovement(time, x - lastTouchX, y - lastTouchY);
                    // Velocities are negated because the scroller takes the scroll direction,
                    // which is opposite to the finger's; a finger moving right at 800 px/s asks
                    // for a fling of -800 on x.
                    fling(-(int)flingTracker.getXVelocity(), -(int)flingTracker.getYVelocity(), time);

                    lastTouchX = x;
                    lastTouchY = y;
                }

                activePointerId = MotionEvent.INVALID_POINTER_ID;
                flingTracker.stop();
                dragging = false;

                break;

            case MotionEvent.ACTION_POINTER_UP:
                switchActivePointer(event);
                break;
        }

        // Forwarding continues while no drag is under way, whenever vertical scrolling is off, and
        // one more time to deliver the cancel.
        if (nativeView != 0 && touchActive && (!dragging || !verticalScrollEnabled || cancelTouch)) {

            // The shared static arrays hold 10 pointers and grow for an event with more.
            // Coordinates are in screen space, minus the status bar height.
            if (pointerCount > pointerIds.length) {
                pointerIds = new int[pointerCount];
                pointerXs = new float[pointerCount];
                pointerYs = new float[pointerCount];
            }
            for (int i = 0; i < pointerCount; ++i) {
                pointerIds[i] = event.getPointerId(i);
                pointerXs[i] = event.getX(i) + offsetX;
                pointerYs[i] = event.getY(i) + offsetY;
            }

            // The drag turns this forward into ACTION_CANCEL and clears touchActive, so nothing
            // more is forwarded until the next ACTION_DOWN.
            if (cancelTouch) {
                cancelTouch = false;
                touchActive = false;
                action = MotionEvent.ACTION_CANCEL;
            }

            UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(),
                    pointerIds[pointerIndex], pointerCount, pointerIds, pointerXs, pointerYs,
                    false);
        }

        if (!ignoreTouches) {
            int[] location = new int[2];
            getLocationOnScreen(location);

            try {
                // If the view moved on screen since ACTION_DOWN, the base class gets a synthetic
                // ACTION_CANCEL, and later events skip it until the next ACTION_DOWN.
                if (touchActive && (screenLocation[0] != location[0] || screenLocation[1] != location[1])) {

                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    flingTracker.stop();
                    dragging = false;
                    ignoreTouches = true;

                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    return false;
                }

                return super.onTouchEvent(event);

            } catch (Throwable t) {
                // Exceptions from the base class are swallowed and the event is reported
                // unhandled.
                return false;
            }
        }

        return false;
    }

    /**
     * Each selection change posts run() again, so the native side sees the new range after the
     * current message finishes.
     */
    @Override
    public void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);

        mainHandler.removeCallbacks(this);
        mainHandler.post(this);
    }

    /**
     * Cursor visibility follows focus; both it and the native callback are skipped after
     * detachNative.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (nativeView != 0) {
            setCursorVisible(focused);
            NativeOnFocusChanged(nativeView, focused);
        }
    }

    /**
     * Delivers one key event to the native side later on the main thread, checking the handle when
     * it runs, so a key queued before detachNative is dropped.
     */
    class KeyPressRunnable implements Runnable {

        int action;
        int keyCode;
        int metaState;

        KeyPressRunnable(int keyAction, int code, int meta) {
            action = keyAction;
            keyCode = code;
            metaState = meta;
        }

        @Override
        public void run() {
            if (nativeView != 0) {
                NativeOnKeyPressed(nativeView, action, keyCode, metaState);
            }
        }
    }

    /**
     * Back hides the keyboard, clears focus and is consumed only if focus was cleared. In an
     * enabled single-line field, Escape, Tab and Enter go to the native side as posted key events,
     * for both down and up, and are consumed so the base class never sees them.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        boolean result = super.onKeyPreIme(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result |= resetFocus();

        } else if (isEnabled() && !multiLine &&
                (keyCode == KeyEvent.KEYCODE_ESCAPE ||
                 keyCode == KeyEvent.KEYCODE_TAB ||
                 keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Posting moves the native call out of key dispatch, and the action lets the native
            // side tell down from up.
            mainHandler.post(new KeyPressRunnable(event.getAction(), keyCode, event.getMetaState()));
            result = true;
        }

        return result;
    }

    /**
     * C and X with no modifier other than Ctrl are refused when the native side says copying is
     * not allowed; every other shortcut goes to the base class.
     */
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {

        final int metaState = event.getMetaState();

        if (KeyEvent.metaStateHasNoModifiers(metaState & ~KeyEvent.META_CTRL_MASK) &&
                (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X) &&
                !NativeCanCopy(nativeView)) {

            return false;
        }

        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
        switch (action) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_UNSPECIFIED:

                // Every IME action becomes a posted Enter key for the native side when multiLine
                // is false. A null event counts as a key-up.
                if (isEnabled() && !multiLine) {

                    mainHandler.post(new KeyPressRunnable(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));

                    return true;
                }
        }

        return false;
    }

    /**
     * After a gravity change the view is measured at its current size and laid out again with the
     * same rule as setBounds, so the text is placed under the new gravity at the stored size.
     */
    public void setGravityInternal(int newGravity) {

        if (super.getGravity() != newGravity) {

            super.setGravity(newGravity);

            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

            if (centerOrigin) {
                int left = (int)(posX - boundsWidth / 2f);
                int top = (int)(posY - boundsHeight / 2f);
                layout(left, top, left + Math.round(boundsWidth), top + Math.round(boundsHeight));

            } else {
                layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
            }
        }
    }

    /**
     * With touch disabled the event is reported unhandled, so it goes to views underneath and
     * onTouchEvent is not called.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (touchEnabled) {
            return super.dispatchTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * Before drawing, a pending layout request is met from the stored bounds and position, using
     * the same centerOrigin rule as setBounds.
     */
    @Override
    public boolean onPreDraw() {

        if (isLayoutRequested()) {
            if (centerOrigin) {
                int l = (int)(posX - boundsWidth / 2f);
                int t = (int)(posY - boundsHeight / 2f);
                layout(l, t, l + Math.round(boundsWidth), t + Math.round(boundsHeight));
            } else {
                layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
            }
        }

        return super.onPreDraw();
    }

    /**
     * Turns a caret x in layout coordinates into the x used for the action-mode anchor. The caret
     * is moved half a pixel left and kept at least 0.5. At or past the right edge of the text area
     * the result is scrollX plus that width; within a pixel of the left edge, or in the empty-text
     * case, it is scrollX; otherwise it is the truncated caret x. With scrollX 0 and width 200, x
     * 250.5 gives 200 and x 100.5 gives 100.
     */
    private int computeCaretScrollX(float x) {

        x = Math.max(0.5f, x - 0.5f);

        int viewLeft = getScrollX();
        float localLeft = x - viewLeft;

        int horizontalSpace = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        if (localLeft >= (horizontalSpace - 1f)) {
            viewLeft += horizontalSpace;
        } else if (Math.abs(localLeft) <= 1f ||
                (TextUtils.isEmpty(getText()) &&
                        (1048576 - viewLeft <= horizontalSpace + 1f) &&
                        x <= 1f)) {
            viewLeft += 0;
        } else {
            viewLeft = (int)x;
        }

        return viewLeft;
    }

    /**
     * Every text change posts run() again; the native text notification itself comes from
     * textWatcher.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        mainHandler.removeCallbacks(this);
        mainHandler.post(this);
    }

    @Override
    public void computeScroll() {

        // When multiLine is true and vertical scrolling is off, both programmatic and fling
        // scrolling are ignored.
        if (verticalScrollEnabled || !multiLine) {
            super.computeScroll();
            if (scroller.computeScrollOffset()) {
                super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
            }
        }
    }

    /**
     * Applies the computeScroll rule to scroll requests; setBounds calls super.scrollTo directly
     * and is not blocked.
     */
    @Override
    public void scrollTo(int x, int y) {

        if (verticalScrollEnabled || !multiLine) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Runs on the main looper after text, selection or setText changes. It first applies any
     * pending text, then reports the scroll, the selection ordered so start is not after end, the
     * layout size and the bounds to the native side. Nothing is sent while no layout exists.
     */
    @Override
    public void run() {

        Editable text = getEditableText();

        applyPendingText(text);

        int scrollX = getScrollX();
        int scrollY = getScrollY();

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        // Selection start can exceed end after a backward selection; swapping keeps the line
        // lookups and bounds ordered, so 7,3 becomes 3,7.
        if (selStart > selEnd) {
            int t = selStart;
            selStart = selEnd;
            selEnd = t;
        }

        Layout layout = getLayout();
        if (layout != null) {

            int startLine = layout.getLineForOffset(selStart);
            // Line height is the distance between consecutive line tops; tops 40 and 62 give 22.
            int startLineHeight = layout.getLineTop(startLine + 1) - layout.getLineTop(startLine);

            int endLine = layout.getLineForOffset(selEnd);
            int endLineHeight = layout.getLineTop(endLine + 1) - layout.getLineTop(endLine);

            int width = layout.getWidth();
            int height = layout.getHeight();

            float left, top, right, bottom;

            // A caret reports the bounds of its whole line, and a range reports the bounding box
            // of the selection highlight path.
            if (selStart == selEnd) {
                layout.getLineBounds(startLine, lineBounds);

                left = lineBounds.left;
                top = lineBounds.top;
                right = lineBounds.right;
                bottom = lineBounds.bottom;

            } else {
                selectionPath.reset();
                layout.getSelectionPath(selStart, selEnd, selectionPath);
                selectionPath.computeBounds(selectionBounds, true);

                left = selectionBounds.left;
                top = selectionBounds.top;
                right = selectionBounds.right;
                bottom = selectionBounds.bottom;
            }

            NativePostChanges(nativeView, scrollX, scrollY,
                    selStart, selEnd, width, height,
                    left, top, right, bottom,
                    startLineHeight, endLineHeight);
        }
    }

    /**
     * Optionally clips the content to the border box, draws the base view, then strokes the border
     * on top.
     */
    @Override
    public void draw(Canvas canvas) {

        int clipSaveCount = 0;

        if (clipToBorder) {

            // The canvas is offset by the scroll position, so adding scrollX and scrollY keeps the
            // clip on the visible box.
            int l = getScrollX();
            int t = getScrollY();
            // The canvas is saved only when a border will be drawn, so it can be restored and the
            // border drawn unclipped.
            clipSaveCount = borderWidth > 0 && Color.alpha(borderColor) != 0 ? canvas.save() : 0;

            if (cornerRadius > 0) {
                // Insetting by half the stroke width keeps the clip inside the border line; width
                // 4 insets by 2 on each side.
                float bw = borderWidth / 2f;
                float clipLeft = l + bw;
                float clipTop = t + bw;
                float clipRight = l + getWidth() - bw;
                float clipBottom = t + getHeight() - bw;

                try {
                    canvas.clipPath(Utils.roundRectPath(clipLeft, clipTop, clipRight, clipBottom, cornerRadius));
                } catch (UnsupportedOperationException e2) {
                    setCornerRadius(0);
                    cornerClipSupported = false;

                    canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
                }
            } else {
                float bw = borderWidth / 2f;

                canvas.clipRect(l + bw,
                        t + bw,
                        l + getWidth() - bw,
                        t + getHeight() - bw);
            }
        }

        super.draw(canvas);

        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {

            if (clipToBorder) {
                canvas.restoreToCount(clipSaveCount);
            }

            // The paint is static and shared, so width and colour are set on every draw.
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);

            int l = getScrollX();
            int t = getScrollY();
            float bw = borderWidth / 2f;

            borderRect.set(l + bw,
                    t + bw,
                    l + getWidth() - bw,
                    t + getHeight() - bw);

            if (cornerRadius > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            } else {
                canvas.drawRect(borderRect, borderPaint);
            }
        }
    }

    /**
     * Logs one debug line indented by one '|' per level, so level 2 starts with '||2: ', followed
     * by the handle in hex, the visibility and the frame.
     */
    @Override
    public void traceViews(int level) {
        String indent = "";
        for (int i = 0; i < level; i++) {
            indent = indent + "|";
        }
        Utils.logDebug(indent + level + ": " + this + ", NView=0x" + Long.toHexString(nativeView) + " vis=" + getVisibility()
                + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
    }

    /**
     * Zero or a negative value removes the limit, because the filter passes everything when
     * maxLength is 0.
     */
    public void setMaxLength(int max) {
        maxLengthFilter.maxLength = max > 0 ? max : 0;
    }

    /**
     * Length limit applied before the native filter. keep is the room left once the replaced range
     * is removed; with limit 5, current length 4 and 'abc' inserted over nothing, keep is 1 and
     * only 'a' goes in. If the cut would end on a high surrogate, that surrogate is dropped so a
     * pair is never split, and an empty result is returned when nothing remains.
     */
    private class MaxLengthFilter implements InputFilter {

        int maxLength;

        MaxLengthFilter(int max) {
            maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (maxLength == 0) {
                return null;
            }

            int keep = maxLength - (dest.length() - (dend - dstart));

            // When the whole insert fits, a single-line insert of more than two characters that
            // ends in a newline has that newline dropped.
            ignoreTrailingNewline = !multiLine && end - start > 2 && source.charAt(end - 1) == '\n';

            if (keep <= 0) {
                return "";

            } else if (keep >= end - start) {
                return ignoreTrailingNewline ? source.subSequence(start, end - 1) : null; // keep original
            } else {

                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }

                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Filters installed by every resumeTextListening: the length limit first, then this view's
     * native veto, which therefore sees text already trimmed.
     */
    MaxLengthFilter maxLengthFilter = new MaxLengthFilter(0);
    InputFilter[] savedFilters = new InputFilter[] {
            maxLengthFilter,
            this
    };

    /**
     * Asks the native side whether the proposed text may replace dstart..dend, and either accepts
     * it unchanged or rejects all of it.
     */
    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dstart, int dend) {

        if (NativeOnFilter(nativeView, TextUtils.substring(source, sourceStart, sourceEnd), dstart, dend)) {
            return null; // keep original
        }

        return "";
    }

    /**
     * Reports each change to the native side at once with the inserted text, its start and the
     * count of replaced characters, and applies any pending text after each change.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            NativeOnTextChanged(nativeView, TextUtils.substring(s, start, start + count), start, before);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A user edit made while setText text is still queued is overwritten by that text
            // here.
            applyPendingText(s);
        }
    };
}
