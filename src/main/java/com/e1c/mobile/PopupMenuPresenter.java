/*
 * Builds one Button for each visible menu item in a horizontal row held by a PopupWindow, and
 * places the row from a content rectangle set by its owner. The menu and click listener must be
 * set before show, which rebuilds the row each time it opens. updateCoordinates only moves a popup
 * that is already showing, re-measuring the row and the root view's screen offset first.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The floating toolbar of FloatingActionMode: a row of the menu's visible items in a popup above the
 * content rectangle (below it when there is no room above), in screen coordinates.
 */
class PopupMenuPresenter {
    private final Context context;
    private final View parent;
    private final PopupWindow popup;
    private final LinearLayout row;
    private final Rect contentRect = new Rect();
    private final int[] rootLocation = new int[2];
    private MenuBuilder menu;
    private MenuItem.OnMenuItemClickListener listener;

    PopupMenuPresenter(Context context, View parent) {
        this.context = context;
        this.parent = parent;
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    PopupMenuPresenter setMenu(MenuBuilder menu) {
        this.menu = menu;
        return this;
    }

    PopupMenuPresenter setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    void setContentRect(Rect rect) {
        contentRect.set(rect);
    }

    void updateCoordinates() {
        if (popup.isShowing()) {
            measure();
            popup.update(getX(), getY(), -1, -1);
        }
    }

    void show() {
        // Opens once until hidden; a parent not attached to a window has no token and cannot host
        // the popup.
        if (popup.isShowing() || parent.getWindowToken() == null)
            return;
        row.removeAllViews();
        for (final MenuItemImpl item : menu.getVisibleItems()) {
            Button button = new Button(context);
            button.setText(item.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click hands the item itself to the listener; the presenter does not
                    // close the popup on its own.
                    listener.onMenuItemClick(item);
                }
            });
            row.addView(button);
        }
        measure();
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, getX(), getY());
    }

    void hide() {
        popup.dismiss();
    }

    void dismiss() {
        popup.dismiss();
        row.removeAllViews();
    }

    private void measure() {
        // Unspecified measure specs give the row its natural size; the root's screen position
        // turns the screen-space rectangle into offsets within the window.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        parent.getRootView().getLocationOnScreen(rootLocation);
    }

    private int getX() {
        // Centres the row over the rectangle, clamped at the screen's left edge. Example: centre
        // 100 and width 300 give max(0, -50) = 0, then minus the root's x.
        return Math.max(0, contentRect.centerX() - row.getMeasuredWidth() / 2) - rootLocation[0];
    }

    private int getY() {
        // Example: top 40 and row height 60 give -20, so the popup goes to the rectangle's bottom
        // instead.
        int y = contentRect.top - row.getMeasuredHeight();
        return (y < 0 ? contentRect.bottom : y) - rootLocation[1];
    }
}
