/*
 * Implements a floating action mode whose menu is drawn by a PopupMenuPresenter beside a content
 * rectangle reported by App.ContentRectCallback. invalidateContentRect and checkPositionChanged
 * map that rectangle onto the screen, clip it to the anchor view's visible area and pass it to the
 * presenter. Whether the popup shows is decided in one place, ActionModeState, which combines hide
 * requests, pending repositioning, off-screen placement and window focus. attachPopup must run
 * before any call that touches the popup, because the presenter and the state object are created
 * there.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.view.menu.MenuBuilder;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.Arrays;

class FloatingActionMode extends ActionMode {
    private final Context mContext;
    /**
     * Starts as the floating type; setType overwrites it and getType reports it.
     */
    @SuppressLint("InlinedApi")
    private int actionModeType = ActionMode.TYPE_FLOATING;
    private final MenuBuilder menu;
    /**
     * Receives item clicks, menu preparation, content-rect queries and the destroy notification.
     */
    private final App.ContentRectCallback callback;
    /**
     * Filled by the callback relative to the anchor view, which is why it is later offset by
     * screen positions.
     */
    private final Rect contentRect;
    private final Rect visibleRect;
    /**
     * Last screen rectangle handed to the presenter; a difference from it triggers the 50 ms
     * reposition pause.
     */
    private final Rect lastVisibleRect;
    private final int[] windowLocation;
    /**
     * Values from the previous checkPositionChanged. They start as zeros and an empty rect, so the
     * first check normally recomputes.
     */
    private final int[] lastWindowLocation;
    private final int[] rootLocation;
    private final Rect globalVisibleRect;
    private final Rect lastGlobalVisibleRect;
    private final Rect screenRect;
    private final View anchorView;
    /**
     * Extra pixels the popup area may extend below the anchor's visible bottom edge.
     */
    private final int bottomOverstep;
    private PopupMenuPresenter menuPresenter;
    private ActionModeState visibilityState;
    /**
     * Ends the reposition pause and re-evaluates visibility.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            visibilityState.setRepositionPending(false);
            visibilityState.apply();
        }
    };
    /**
     * Ends a timed hide. hide(0) runs it at once, which shows the popup again if no other
     * condition blocks it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            visibilityState.setHideRequested(false);
            visibilityState.apply();
        }
    };

    FloatingActionMode(Context context, App.ContentRectCallback callback, View anchorView) {
        this.mContext = context;
        this.callback = callback;
        this.menu = new MenuBuilder(context).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Item selections, including clicks routed through the presenter's listener in
        // attachPopup, are forwarded to the callback.
        this.menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                return callback.onActionItemClicked(FloatingActionMode.this, item);
            }
        });
        this.contentRect = new Rect();
        this.visibleRect = new Rect();
        this.lastVisibleRect = new Rect();
        this.windowLocation = new int[2];
        this.lastWindowLocation = new int[2];
        this.rootLocation = new int[2];
        this.globalVisibleRect = new Rect();
        this.lastGlobalVisibleRect = new Rect();
        this.screenRect = new Rect();
        this.anchorView = anchorView;
        // Initial screen position of the anchor; checkPositionChanged refreshes it.
        this.anchorView.getLocationOnScreen(this.windowLocation);
        bottomOverstep = context.getResources().getDimensionPixelSize(R.dimen.st_bottom_overstepping);
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as intersecting: spans 0..100 and
     * 100..200 share x = 100 and give true.
     */
    private static boolean rectsIntersect(Rect r1, Rect r2) {
        return r1.left <= r2.right && r2.left <= r1.right && r1.top <= r2.bottom && r2.top <= r1.bottom;
    }

    /**
     * Computes the popup's screen rectangle from contentRect, then pushes position and visibility
     * to the presenter; needs attachPopup to have run.
     */
    private void updateVisibleRect() {
        visibleRect.set(contentRect);
        ViewParent parentObj = anchorView.getParent();
        // From API 24 the parent's getChildVisibleRect is reached by reflection and its result is
        // offset by rootLocation. On older versions, or if the reflective call throws, the
        // rectangle is only shifted by the anchor's screen position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && parentObj instanceof ViewGroup) {
            final Method getChildVisibleRect;
            try {
                getChildVisibleRect = parentObj.getClass()
                        .getMethod("getChildVisibleRect", View.class, Rect.class, Point.class, boolean.class);
                getChildVisibleRect.invoke(parentObj, anchorView, visibleRect, null, true);
                visibleRect.offset(rootLocation[0], rootLocation[1]);
            } catch (final Throwable ignored) {
                visibleRect.offset(windowLocation[0], windowLocation[1]);
            }

        } else {
            visibleRect.offset(windowLocation[0], windowLocation[1]);
        }
        // The on-screen test uses the unclipped rectangle against the full display size.
        if (isOnScreen()) {
            visibilityState.setOutOfBounds(false);
            // Clips to the anchor's global visible rect, letting the bottom edge reach
            // bottomOverstep pixels further down.
            visibleRect.set(
                    Math.max(visibleRect.left, globalVisibleRect.left),
                    Math.max(visibleRect.top, globalVisibleRect.top),
                    Math.min(visibleRect.right, globalVisibleRect.right),
                    Math.min(visibleRect.bottom, globalVisibleRect.bottom + bottomOverstep));
            // On any change the popup stays hidden for 50 ms while the presenter moves, and each
            // further change restarts that delay.
            if (!visibleRect.equals(lastVisibleRect)) {
                anchorView.removeCallbacks(updatePositionRunnable);
                visibilityState.setRepositionPending(true);
                anchorView.postDelayed(updatePositionRunnable, 50L);
                menuPresenter.setContentRect(visibleRect);
                menuPresenter.updateCoordinates();
            }
        } else {
            // Entirely off screen: the popup is hidden and an empty rectangle is remembered, so
            // coming back on screen counts as a change.
            visibilityState.setOutOfBounds(true);
            visibleRect.setEmpty();
        }
        visibilityState.apply();
        lastVisibleRect.set(visibleRect);
    }

    private boolean isOnScreen() {
        final DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
        this.screenRect.set(0, 0, dm.widthPixels, dm.heightPixels);
        return rectsIntersect(this.visibleRect, this.screenRect);
    }

    /**
     * Deactivating first makes later apply calls do nothing; pending timers are then dropped so
     * none of them fires after finish.
     */
    private void reset() {
        visibilityState.deactivate();
        anchorView.removeCallbacks(updatePositionRunnable);
        anchorView.removeCallbacks(hideRunnable);
    }

    void attachPopup(PopupMenuPresenter presenter) {
        menuPresenter = presenter.setMenu(menu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menu.performItemAction(item, 0);
            }
        });
        // A fresh state starts active with every blocking condition cleared.
        visibilityState = new ActionModeState(menuPresenter);
        visibilityState.activate();
    }

    @Override
    public void finish() {
        reset();
        callback.onDestroyActionMode(FloatingActionMode.this);
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new MenuInflater(this.mContext);
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public int getType() {
        return actionModeType;
    }

    @Override
    public void hide(long duration) {
        // The default duration becomes 2000 ms and longer values are capped at 3000 ms, so
        // hide(5000) waits 3000 ms; zero or a negative value shows the popup again at once.
        long hideDuration = Math.min(3000L, duration == ActionMode.DEFAULT_HIDE_DURATION ? 2000L : duration);
        // Dropping any pending timer means the latest hide call decides when the popup returns.
        anchorView.removeCallbacks(hideRunnable);
        if (hideDuration <= 0L) {
            hideRunnable.run();
        } else {
            visibilityState.setHideRequested(true);
            visibilityState.apply();
            anchorView.postDelayed(hideRunnable, hideDuration);
        }
    }

    @Override
    public void invalidate() {
        callback.onPrepareActionMode(this, this.menu);
        invalidateContentRect();
    }

    @Override
    public void invalidateContentRect() {
        callback.onGetContentRect(this, anchorView, contentRect);
        updateVisibleRect();
    }

    /**
     * Reads the anchor's current screen location and its global visible rect, shifted by the
     * root's screen location, and recomputes only when either differs from the previous call.
     */
    void checkPositionChanged() {
        anchorView.getLocationOnScreen(windowLocation);
        anchorView.getRootView().getLocationOnScreen(rootLocation);
        anchorView.getGlobalVisibleRect(globalVisibleRect);
        globalVisibleRect.offset(rootLocation[0], rootLocation[1]);
        if (!Arrays.equals(windowLocation, lastWindowLocation) ||
                !globalVisibleRect.equals(lastGlobalVisibleRect)) {
            updateVisibleRect();
            lastWindowLocation[0] = windowLocation[0];
            lastWindowLocation[1] = windowLocation[1];
            lastGlobalVisibleRect.set(globalVisibleRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus hides the popup; regaining it shows the popup again if no other
        // condition blocks it.
        visibilityState.setWindowFocused(hasWindowFocus);
        visibilityState.apply();
    }

    @Override
    public void setCustomView(View view) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setType(int type) {
        this.actionModeType = type;
    }

    /**
     * Setters only record a condition. apply shows the popup when the state is active and no
     * condition blocks it, and hides it otherwise.
     */
    private static final class ActionModeState {
        private final PopupMenuPresenter popup;
        private boolean mActive;
        private boolean hideRequested;
        private boolean outOfBounds;
        private boolean repositionPending;
        private boolean windowFocused = true;

        ActionModeState(PopupMenuPresenter popup) {
            this.popup = popup;
        }

        void setHideRequested(boolean hideRequested) {
            this.hideRequested = hideRequested;
        }

        void setRepositionPending(boolean repositionPending) {
            this.repositionPending = repositionPending;
        }

        void setOutOfBounds(boolean outOfBounds) {
            this.outOfBounds = outOfBounds;
        }

        void setWindowFocused(boolean windowFocused) {
            this.windowFocused = windowFocused;
        }

        /**
         * After this, apply does nothing until activate runs again.
         */
        void deactivate() {
            this.mActive = false;
            popup.dismiss();
        }

        void activate() {
            hideRequested = false;
            repositionPending = false;
            outOfBounds = false;
            windowFocused = true;
            mActive = true;
        }

        void apply() {
            if (!mActive) return;
            boolean visible = !hideRequested &&
                    !repositionPending &&
                    !outOfBounds &&
                    windowFocused;
            if (visible) {
                popup.show();
            } else {
                popup.hide();
            }
        }
    }
}
