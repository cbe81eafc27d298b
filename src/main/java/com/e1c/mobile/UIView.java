/*
 * Mirrors a view object owned by native code, which pushes state in through doSync, doSyncChildren
 * and the setters and gets touches and context-menu choices back through native calls keyed by
 * nativeView. Each view is positioned by its center (posX, posY) and size. Below Lollipop that
 * center becomes a layout rectangle; on newer versions it becomes a translation, and setBounds
 * supplies the scroll offset. On the legacy path with a native peer, draw walks the whole subtree
 * itself: drawTree alternates drawNode and drawUntilView and uses each view's parentView,
 * saveCount and clipSaveCount as an explicit stack. Otherwise the framework draws the children,
 * and draw adds clipping and the border around super.draw.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class UIView extends ViewGroup implements MenuItem.OnMenuItemClickListener, IView
{
	/**
	 * True below API 21. It selects the path where setters call layout() directly, the background
	 * is painted with backgroundPaint instead of a GradientDrawable, and draw uses drawTree.
	 */
	public static boolean legacyRendering = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Set by resetLayerState and cleared by the first legacy draw that inspects its canvas. That
	 * draw picks hardwareLayerType, which create applies only to views made after it; earlier
	 * views keep LAYER_TYPE_NONE.
	 */
	static boolean needsLayerCheck;
	static int hardwareLayerType = LAYER_TYPE_NONE;

	/**
	 * Shared by every view. It turns false once clipPath throws UnsupportedOperationException, and
	 * from then on setCornerRadius ignores all changes.
	 */
	static boolean cornerClipSupported = true;
	/**
	 * Created lazily by the first setBackgroundColor on the legacy path. It is shared by all
	 * views, so drawBackground removes any shadow layer it adds before returning.
	 */
	static Paint backgroundPaint = null;
	/**
	 * Created by the first setBorderColor that changes a color. The border paths set its width and
	 * color again before every stroke because it is shared.
	 */
	static Paint borderPaint = null;
	/**
	 * One shared WRAP_CONTENT instance is passed for every child that doSyncChildren adds or
	 * reattaches. Child geometry comes from setBounds and setPosition calling layout(), not from
	 * these params.
	 */
	static ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Shared scratch buffers filled in onTouchEvent and handed to NativeOnTouchEvent; only the
	 * first getPointerCount() entries are meaningful for a given event.
	 */
	static int[] pointerIds = new int[10];
	static float[] pointerXs = new float[10];
	static float[] pointerYs = new float[10];
	/**
	 * Allocated only on the legacy path, where create passes it to setLayerType.
	 */
	static Paint layerPaint = legacyRendering ? new Paint() : null;
	/**
	 * Temporary rectangle shared by all views; its contents are only valid within a single drawing
	 * call.
	 */
	static RectF scratchRect = new RectF();

	ActionMode actionMode;
	boolean touchEnabled;
	/**
	 * Center of the view in parent coordinates. With posX 100 and width 40, the left edge is 100 -
	 * 40/2 = 80.
	 */
	float posX;
	float posY;
	float width;
	float height;
	Animation pendingAnimation;
	/**
	 * Scroll offset applied through scrollTo in setBounds. getBounds reports it together with
	 * width and height, which are sizes rather than edges.
	 */
	float boundsLeft;
	float boundsTop;
	int backgroundColor;
	int borderColor;
	int borderWidth;
	/**
	 * Set by doSync. It is compared with 4096 in action-mode, layout and enabled checks and passed
	 * to contentImage.draw2.
	 */
	int flags = 0;
	float cornerRadius;
	float shadowRadius;
	int shadowColor;

	boolean clipToBounds;

	// Content image
	ScalableImage contentImage;

	/**
	 * Handle of the native peer; 0 after detachNative. While it is 0, touches are not forwarded
	 * and draw uses the framework path.
	 */
	long nativeView;

	/**
	 * Null means the content image is drawn untinted; doSync clears it whenever content is updated
	 * without a tint.
	 */
	PorterDuffColorFilter tintFilter;

	// Dynamic state
	int clipSaveCount;
	/**
	 * Cursor into the children for drawUntilView. drawNode resets it to -1 so that the first
	 * pre-increment visits child 0.
	 */
	int childIndex;
	/**
	 * Canvas save count taken before translating the child that drawUntilView is currently handing
	 * out; drawTree restores it when it climbs back to this view.
	 */
	int saveCount;
	/**
	 * Allocated together with animRect on the first animated child and reused for every later
	 * child.
	 */
	Transformation transformation;
	Rect clipRect = new Rect();
	RectF animRect;
	/**
	 * Set by drawTree when it descends into this view; it is the only link used to climb back to
	 * the parent.
	 */
	UIView parentView;

	// ----- Constructor -----

	public UIView()
	{
		// App.sActivity must already be set before any UIView is constructed.
		super(App.sActivity);
		setWillNotDraw(false);
		// The drawing cache stays enabled only on the legacy path.
		setWillNotCacheDrawing(!legacyRendering);
		setAnimationCacheEnabled(false);
		// Children may draw outside this view unless doSync turns clipping back on.
		setClipChildren(false);
		setVisibility(VISIBLE);
	}

	// ----- Public Methods -----

	@Keep
	public static IView create(long nativeView)
	{
		// Entry point for native code, which keeps the returned object. On the legacy path the
		// layer type chosen by the last layer check is applied.
		UIView view = new UIView();
		if (legacyRendering)
		{
			view.setLayerType(hardwareLayerType, layerPaint);
		}
		view.nativeView = nativeView;
		return view;
	}

	public static void resetLayerState()
	{
		// Re-arms the check so the next legacy draw with a native peer reads again whether its
		// canvas is hardware accelerated.
		needsLayerCheck = legacyRendering;
		hardwareLayerType = LAYER_TYPE_NONE;
	}

	/**
	 * Like View.getDefaultSize, but AT_MOST keeps the larger of the given size and the spec size.
	 */
	public static int getDefaultSize(int size, int measureSpec)
	{
		// With size 300: AT_MOST 200 gives 300, EXACTLY 200 gives 200, and UNSPECIFIED gives 300.
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode)
		{
			case MeasureSpec.UNSPECIFIED:
				result = size;
				break;
			case MeasureSpec.AT_MOST:
				result = Math.max(size, specSize);
				break;
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;
		}
		return result;
	}

	/**
	 * For the view whose flags equal 4096, the action mode is started on the activity instead of
	 * bubbling further up the hierarchy.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback)
	{
		// 4096 marks the desktop view
		return flags == 4096 ? App.sActivity.startActionMode(originalView, callback)
		                     : super.startActionModeForChild(originalView, callback);
	}

	/**
	 * Typed overload with the same routing; the type argument is dropped when the activity starts
	 * the mode.
	 */
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type)
	{
		return flags == 4096 ? App.sActivity.startActionMode(originalView, callback)
		                     : super.startActionModeForChild(originalView, callback, type);
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Hiding uses INVISIBLE, so the view keeps its layout, and isEnabledRecursive then reports
		// false.
		setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setBackgroundColor(int color)
	{
		// An unchanged color returns early. On the legacy path the color is stored, native code is
		// told whether it is fully opaque, and drawBackground paints it during drawNode. Otherwise
		// the color goes into a GradientDrawable background, created transparent on first use and
		// shared with setCornerRadius so both properties live on one drawable.
		if (backgroundColor != color)
		{
			if (legacyRendering)
			{
				if (backgroundPaint == null)
				{
					backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					backgroundPaint.setStyle(Paint.Style.FILL);
				}
				backgroundColor = color;
				updateOpaqueFlags((Color.alpha(color) == 0xFF));
				invalidate();
			}
			else
			{
				GradientDrawable drawable = (GradientDrawable)getBackground();
				if (drawable == null)
				{
					drawable = new GradientDrawable();
					drawable.setShape(GradientDrawable.RECTANGLE);
					drawable.setColor(Color.TRANSPARENT);
					setBackgroundDrawable(drawable);
				}
				backgroundColor = color;
				drawable.setColor(color);
			}
		}
	}

	@Override
	public void setBorderColor(int color)
	{
		// Only a real change allocates the paint and invalidates. The stroke is drawn by draw on
		// newer versions and by drawBorder on the legacy path.
		if (borderColor != color)
		{
			if (borderPaint == null)
			{
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = color;
			invalidate();
		}
	}

	@Override
	public void removeFromParent()
	{
		// Any open context action mode is finished before removal, which runs onDestroyActionMode
		// and clears actionMode.
		ViewParent parent = getParent();
		if (parent != null)
		{
			if (actionMode != null)
				actionMode.finish();
			((ViewGroup)parent).removeView(this);
		}
	}

	@Override
	public void setBounds(float bx, float by, float bwidth, float bheight)
	{
		// Only a size change re-lays out the view, using the current center. With center (100, 50)
		// and size 40x20, the legacy path calls layout(80, 40, 120, 60); the other path lays out
		// (0, 0, 40, 20) and translates by (80, 40). The scroll offset is applied every time,
		// rounded to whole pixels.
		if (width != bwidth || height != bheight)
		{
			width = bwidth;
			height = bheight;
			if (legacyRendering)
			{
				int left = Math.round(posX - width / 2.0f);
				int top = Math.round(posY - height / 2.0f);
				layout(left, top, left + Math.round(width), top + Math.round(height));
			}
			else
			{
				layout(0, 0, Math.round(width), Math.round(height));
				setTranslationX(posX - width / 2.0f);
				setTranslationY(posY - height / 2.0f);
			}
		}

		boundsLeft = bx;
		boundsTop = by;
		scrollTo(Math.round(bx), Math.round(by));
	}

	@Override
	public void setPosition(float px, float py)
	{
		// Uses the current width and height. If the size changes later, setBounds recomputes the
		// placement from the stored center.
		if (posX != px || posY != py)
		{
			posX = px;
			posY = py;
			if (legacyRendering)
			{
				int left = Math.round(px - width / 2.0f);
				int top = Math.round(py - height / 2.0f);
				layout(left, top, left + Math.round(width), top + Math.round(height));
			}
			else
			{
				setTranslationX(px - width / 2.0f);
				setTranslationY(py - height / 2.0f);
			}
		}
	}

	@Override
	public long getNativeView()
	{
		return nativeView;
	}

	@Override
	public void getBounds(RectF outRect)
	{
		// right and bottom receive the size, not edge coordinates.
		outRect.left = boundsLeft;
		outRect.top = boundsTop;
		outRect.right = width;
		outRect.bottom = height;
	}

	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public void getPosition(PointF outPos)
	{
		outPos.x = posX;
		outPos.y = posY;
	}

	public void setContentImage(Bitmap image)
	{
		if (contentImage == null)
		{
			contentImage = new ScalableImage();
		}
		contentImage.setBitmap(image);
		invalidate();
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	@Override
	public void getPivot(PointF outPivot)
	{
		// Legacy returns the center in the view's own coordinates; newer versions return the
		// center in parent coordinates.
		if (legacyRendering)
		{
			outPivot.x = width / 2.0f;
			outPivot.y = height / 2.0f;
		}
		else
		{
			outPivot.x = posX;
			outPivot.y = posY;
		}
	}

	@Override
	public void traceViews(int level)
	{
		// Logs one line per view, indented with one '|' per depth level, then recurses. Every
		// child is cast to IView.
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; ++i)
		{
			indent.append("|");
		}
		Utils.logDebug(indent.toString() + level + ": " + this +
		               ", NView=0x" + Long.toHexString(nativeView) +
		               " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
		for (int i = 0, count = getChildCount(); i < count; ++i)
		{
			IView view = (IView)getChildAt(i);
			view.traceViews(level + 1);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Only the view whose flags equal 4096 reacts. The bottom padding of every view from the
		// content view up to, but not including, the decor view is summed and added to the height.
		if (changed && flags == 4096)
		{
			int parentWidth = right - left;
			int parentHeight = bottom - top;
			View view = App.sActivity.getWindow().getDecorView();
			View child = findViewByIdRecursive(view, android.R.id.content);
			int paddingBottom = 0;
			do
			{
				paddingBottom += child.getPaddingBottom();
				child = (View)child.getParent();
			}
			while (view != child);
			parentHeight += paddingBottom;
			// From Android N on, while a UIEdit has focus, small differences are snapped back to
			// the stored size. For example, stored height 1000, computed 1040 and bar height 48
			// give a difference of 40 ≤ 48, so 1000 is kept. The width snaps only when the
			// difference equals the bar width exactly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				View focusView = findFocus();
				if (focusView instanceof UIEdit)
				{
					int rotation = Utils.getCurrentMappedRotation();
					boolean portrait = rotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					                   || rotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					int barHeight = portrait ? Utils.getNavigationBarHeight()
					                         : Utils.getNavigationBarHeightLandscape();
					int barWidth = portrait ? 0 : Utils.getNavigationBarWidth();
					if (Math.abs(parentHeight - (int)height) <= barHeight)
					{
						parentHeight = (int)height;
					}
					if (Math.abs(parentWidth - (int)width) == barWidth)
					{
						parentWidth = (int)width;
					}
				}
			}
			// Native code is told the resulting area before it is stored. Children are not laid
			// out here, because their geometry comes from setBounds and setPosition.
			App.NativeOnDesktopVisibleAreaChanged(parentWidth, parentHeight, paddingBottom);
			width = parentWidth;
			height = parentHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The current laid-out size serves as the preferred size, so measuring never changes
		// geometry set by setBounds.
		int w = getDefaultSize(getWidth(), widthMeasureSpec);
		int h = getDefaultSize(getHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// When touch is disabled, neither this view nor its children see the event, and false lets
		// the parent continue dispatching.
		return touchEnabled && super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A press while no context mode is open makes this view the activity's current content
		// view.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && actionMode == null)
		{
			App.sActivity.onContentViewChanged(this);
		}
		if (nativeView != 0)
		{
			int count = event.getPointerCount();
			int action = event.getActionMasked();
			int index = event.getActionIndex();
			// The offsets turn view-local coordinates into screen coordinates minus the status
			// bar. With rawY 500, getY 100 and a 24-pixel bar, offsetY is 376, so a pointer at
			// local y 100 is sent as 476.
			float offsetX = event.getRawX() - event.getX();
			float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
			// The shared arrays hold ten pointers and grow for an event with more.
			if (count > pointerIds.length)
			{
				pointerIds = new int[count];
				pointerXs = new float[count];
				pointerYs = new float[count];
			}
			for (int i = 0; i < count; ++i)
			{
				pointerIds[i] = event.getPointerId(i);
				pointerXs[i] = event.getX(i) + offsetX;
				pointerYs[i] = event.getY(i) + offsetY;
			}
			// The acting pointer is sent by its id, not its index. Every event is consumed while a
			// native peer exists.
			NativeOnTouchEvent(nativeView, action, event.getEventTime(), pointerIds[index], count,
					pointerIds, pointerXs, pointerYs, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Forwards the id directly, without the single-notification guard that ContextMenuCallback
		// uses.
		NativeActionItemClicked(nativeView, item.getItemId());
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Restores the animation saved at detach. It is not restarted here; doSync or
		// syncHourglass start it if it has not started.
		super.onAttachedToWindow();
		if (pendingAnimation != null)
		{
			setAnimation(pendingAnimation);
			pendingAnimation = null;
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Cancels the running animation but keeps it so that reattaching restores it. Any open
		// context mode is closed as well.
		pendingAnimation = getAnimation();
		if (pendingAnimation != null)
		{
			pendingAnimation.cancel();
		}
		if (actionMode != null)
		{
			actionMode.finish();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// On the legacy path with a native peer, drawTree replaces super.draw entirely, so the
		// framework's own child dispatch never runs.
		if (nativeView != 0 && legacyRendering)
		{
			if (needsLayerCheck)
			{
				// Software layers are used for all views when the canvas is hardware accelerated.
				hardwareLayerType = canvas.isHardwareAccelerated() ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE;
				needsLayerCheck = false;
			}
			drawTree(canvas);
		}
		else
		{
			// Clip content to the view bounds (rounded when there is a corner radius).
			if (clipToBounds && !legacyRendering)
			{
				int scrollX = getScrollX(), scrollY = getScrollY();
				int width = getWidth(), height = getHeight();
				// The clip runs along the middle of the border stroke. With borderWidth 4, the
				// offset is 2 and the clip is (2, 2, w-2, h-2), shifted by the scroll.
				float offset = borderWidth / 2.0f;
				if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				{
					// The save is made only when a border will be drawn, so the border can be
					// stroked after the clip has been undone.
					clipSaveCount = canvas.save();
				}
				if (cornerRadius > 0)
				{
					try
					{
						canvas.clipPath(Utils.roundRectPath(scrollX + offset, scrollY + offset,
								width + scrollX - offset, height + scrollY - offset, cornerRadius));
					}
					catch (UnsupportedOperationException e)
					{
						// An unsupported path clip drops rounded corners for every view and falls
						// back to a rectangle. setCornerRadius(0) must run before the flag is
						// cleared, or the radius would stay.
						setCornerRadius(0);
						cornerClipSupported = false;
						canvas.clipRect(scrollX + offset, scrollY + offset,
								width + scrollX - offset, height + scrollY - offset);
					}
				}
				else
				{
					canvas.clipRect(scrollX + offset, scrollY + offset,
							width + scrollX - offset, height + scrollY - offset);
				}
			}
			super.draw(canvas);
			if (!legacyRendering)
			{
				// Border is drawn on top of the content, outside of the content clip.
				if (borderWidth > 0 && Color.alpha(borderColor) != 0)
				{
					// The earlier save happened under these same conditions, so clipSaveCount is
					// current whenever clipToBounds holds here.
					if (clipToBounds)
					{
						canvas.restoreToCount(clipSaveCount);
					}
					borderPaint.setStrokeWidth(borderWidth);
					borderPaint.setColor(borderColor);
					int scrollX = getScrollX(), scrollY = getScrollY();
					float offset = borderWidth / 2.0f;
					scratchRect.set(scrollX + offset, scrollY + offset,
							scrollX + getWidth() - offset, scrollY + getHeight() - offset);
					if (cornerRadius > 0)
					{
						canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, borderPaint);
					}
					else
					{
						canvas.drawRect(scratchRect, borderPaint);
					}
				}
			}
		}
	}

	// ----- Drawing -----

	protected void drawBackground(Canvas canvas)
	{
		// Paints in local coordinates from 0 to width and 0 to height. The shadow radius adds half
		// the border width using integer division, so a 5-pixel border adds 2.
		if (Color.alpha(backgroundColor) != 0)
		{
			backgroundPaint.setColor(backgroundColor);
			scratchRect.set(0.0f, 0.0f, width, height);
			boolean hasShadow = shadowRadius > 0 && Color.alpha(shadowColor) != 0;
			if (hasShadow)
			{
				backgroundPaint.setShadowLayer(shadowRadius + borderWidth / 2, 0.0f, 0.0f, shadowColor);
			}
			if (cornerRadius > 0)
			{
				canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, backgroundPaint);
			}
			else
			{
				canvas.drawRect(scratchRect, backgroundPaint);
			}
			if (hasShadow)
			{
				backgroundPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// The image is fitted inside the border: a 100-pixel view with a 3-pixel border gives 94.
		if (contentImage != null)
		{
			contentImage.draw2(canvas, getWidth() - borderWidth * 2, getHeight() - borderWidth * 2, flags, tintFilter,
					borderWidth);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("WrongCall")
	void drawNode(Canvas canvas)
	{
		// clipSaveCount is recorded before this view clips, so drawTree can undo the clip before
		// the border. clipRect captures the clip as it was before this view's own clip, for the
		// visibility test and for drawBorder.
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		boolean hasAnims = setDrawn(this);
		clipSaveCount = canvas.getSaveCount();
		childIndex = -1;
		clearInvalidateRequiredFlag(this);
		if (hasAnims)
		{
			canvas.getClipBounds(clipRect);
			if (clipToBounds)
			{
				if (cornerRadius > 0)
				{
					float offset = borderWidth / 2.0f;
					try
					{
						canvas.clipPath(Utils.roundRectPath(scrollX + offset, scrollY + offset,
								scrollX + getWidth() - offset, scrollY + getHeight() - offset, cornerRadius));
					}
					catch (UnsupportedOperationException e)
					{
						setCornerRadius(0);
						cornerClipSupported = false;
						canvas.clipRect(scrollX + offset, scrollY + offset,
								scrollX + getWidth() - offset, scrollY + getHeight() - offset);
					}
				}
				else
				{
					float offset = borderWidth / 2.0f;
					canvas.clipRect(scrollX + offset, scrollY + offset,
							scrollX + getWidth() - offset, scrollY + getHeight() - offset);
				}
			}
			// Background and content are skipped when the view lies outside the current clip.
			// drawBackground works from the origin, so the canvas is shifted by the scroll and
			// then shifted back.
			if (!clipRect.isEmpty() && clipRect.intersects(scrollX, scrollY, scrollX + getWidth(), scrollY +
					getHeight()))
			{
				if (backgroundColor != 0)
				{
					if ((scrollX | scrollY) == 0)
					{
						drawBackground(canvas);
					}
					else
					{
						canvas.translate(scrollX, scrollY);
						drawBackground(canvas);
						canvas.translate(-scrollX, -scrollY);
					}
				}
				onDraw(canvas);
			}
		}
	}

	/**
	 * Draws the following children until the next UIView child, which is returned with the canvas prepared for it.
	 * Returns null when all children are drawn.
	 */
	@SuppressLint("WrongConstant")
	UIView drawUntilView(Canvas canvas)
	{
		// Each call resumes after the last visited child. Invisible children are skipped without
		// any canvas save.
		int count = getChildCount();
		while (true)
		{
			Transformation trans = null;
			if (++childIndex >= count)
			{
				return null;
			}
			View child = getChildAt(childIndex);
			if (child.getVisibility() == VISIBLE)
			{
				int left = child.getLeft();
				int top = child.getTop();
				int right = child.getRight();
				int bottom = child.getBottom();
				boolean changesMatrix;
				Animation animation = child.getAnimation();
				if (animation != null)
				{
					if (animRect == null)
					{
						animRect = new RectF();
						transformation = new Transformation();
					}
					RectF rect = animRect;
					// An uninitialized animation gets the child's size and this view's size, and
					// native code is notified before the first transformation is read.
					if (!animation.isInitialized())
					{
						int areaWidth = right - left;
						int areaHeight = bottom - top;
						animation.initialize(areaWidth, areaHeight, getWidth(), getHeight());
						initAnimation(animation, child, areaWidth, areaHeight);
					}
					boolean hasTransformation = animation.getTransformation(super.getDrawingTime(), transformation);
					trans = transformation;
					changesMatrix = animation.willChangeTransformationMatrix();
					// The child's bounds are read again after the animation step, and the
					// invalidations below use these fresh values.
					left = child.getLeft();
					top = child.getTop();
					right = child.getRight();
					bottom = child.getBottom();
					if (hasTransformation)
					{
						if (animation.willChangeBounds())
						{
							// A bounds-changing animation invalidates the region native code
							// computes, offset by the child position and rounded at .5. A finished
							// animation without fill-after is removed.
							invalidateRegion(this, animation, right - left, bottom - top, rect, trans);
							int newLeft = (int)rect.left + left;
							int newTop = (int)rect.top + top;
							invalidate(newLeft, newTop, newLeft + (int)(rect.width() + 0.5f),
									newTop + (int)(rect.height() + 0.5f));
						}
						else if (optimizedInvalidate(this))
						{
							invalidate(left, top, right, bottom);
						}
					}
					else if (!animation.getFillAfter())
					{
						child.clearAnimation();
					}
				}
				else
				{
					changesMatrix = false;
				}
				setDrawn(child);
				child.computeScroll();

				int scrollX = child.getScrollX(), scrollY = child.getScrollY();
				if (trans != null)
				{
					float alpha = trans.getAlpha();
					// A fully transparent child is skipped before any save, so nothing needs
					// restoring.
					if (alpha == 0)
					{
						continue;
					}
					// The canvas moves to the child's origin minus its scroll. The matrix is
					// applied around the scroll origin. Alpha below 1 uses a layer the size of the
					// child; alpha 0.5 gives 127.
					saveCount = canvas.save();
					canvas.translate(left - scrollX, top - scrollY);
					if (changesMatrix)
					{
						canvas.translate(scrollX, scrollY);
						canvas.concat(trans.getMatrix());
						canvas.translate(-scrollX, -scrollY);
						transformation.clear();
					}
					if (alpha < 1.0f)
					{
						transformation.clear();
						canvas.saveLayerAlpha(scrollX, scrollY, scrollX + right - left,
								scrollY + bottom - top, (int)(alpha * 255.0f), Canvas.ALL_SAVE_FLAG);
					}
				}
				else
				{
					saveCount = canvas.save();
					canvas.translate(left - scrollX, top - scrollY);
				}
				// A UIView child is returned with the canvas still translated, and drawTree
				// restores saveCount later. Other children are drawn and restored at once.
				if (child instanceof UIView)
				{
					return (UIView)child;
				}
				child.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

	/**
	 * Draws the view hierarchy iteratively, descending into UIView children instead of recursing.
	 */
	public void drawTree(Canvas canvas)
	{
		// For a root A with children [B (UIView), c]: drawNode A; drawUntilView returns B;
		// drawNode B; B has no children, so its clip is restored, its border drawn, and control
		// climbs to A, restoring A.saveCount. Next drawUntilView draws c and returns null, so A's
		// clip is restored, its border drawn, and the loop ends.
		UIView view = this;
		view.parentView = null;
		view.drawNode(canvas);
		while (view != null)
		{
			UIView firstChild = view.drawUntilView(canvas);
			if (firstChild != null)
			{
				firstChild.parentView = view;
				firstChild.drawNode(canvas);
				view = firstChild;
			}
			else
			{
				canvas.restoreToCount(view.clipSaveCount);
				// Borders are drawn after all children, so they appear on top of them.
				if (view.borderWidth > 0)
				{
					view.drawBorder(canvas);
				}
				view = view.parentView;
				if (view != null)
				{
					canvas.restoreToCount(view.saveCount);
					// A flag set by native code during drawing asks for another frame of the
					// parent.
					if (isInvalidateRequired(view))
					{
						view.invalidate();
					}
				}
			}
		}
	}

	protected void drawBorder(Canvas canvas)
	{
		// The clip is replaced by the bounds saved before this view clipped itself, so a rounded
		// clip does not cut the stroke.
		if (Color.alpha(borderColor) != 0 && !clipRect.isEmpty() && clipRect.intersects(0, 0, getWidth(),
				getHeight()))
		{
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			float offset = borderWidth / 2.0f;
			scratchRect.set(offset, offset, width - offset, height - offset);
			canvas.clipRect(clipRect, Region.Op.REPLACE);
			if (cornerRadius > 0)
			{
				canvas.drawRoundRect(scratchRect, cornerRadius, cornerRadius, borderPaint);
			}
			else
			{
				canvas.drawRect(scratchRect, borderPaint);
			}
		}
	}

	void setCornerRadius(float radius)
	{
		// Changes are ignored once corner clipping is known to be unsupported. On newer versions
		// the radius also goes into the shared GradientDrawable background, created as in
		// setBackgroundColor.
		if (cornerClipSupported && cornerRadius != radius)
		{
			cornerRadius = radius;
			if (!legacyRendering)
			{
				GradientDrawable drawable = (GradientDrawable)getBackground();
				if (drawable == null)
				{
					drawable = new GradientDrawable();
					drawable.setShape(GradientDrawable.RECTANGLE);
					drawable.setColor(Color.TRANSPARENT);
					setBackgroundDrawable(drawable);
				}
				drawable.setCornerRadius(radius);
			}
		}
	}

	void setTintColor(int color)
	{
		// A new MULTIPLY filter is built on each call and handed to contentImage when drawing.
		tintFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void detachNative()
	{
		// Cancels the animation and zeroes the handle, so touches and custom drawing stop.
		// Children are removed without a layout request, and then the view leaves its parent.
		Animation animation = getAnimation();
		if (animation != null)
		{
			animation.cancel();
			setAnimation(null);
		}
		nativeView = 0;
		removeAllViewsInLayout();
		removeFromParent();
	}

	@Override
	public boolean isEnabledRecursive()
	{
		// Requires touch enabled, visibility and, on newer versions, alpha of at least 0.1. It
		// then walks up through IView parents; at a non-IView parent only the view whose flags
		// equal 4096 counts as enabled, and a view with no parent is disabled.
		if (touchEnabled && getVisibility() == VISIBLE && (legacyRendering || getAlpha() >= 0.1f))
		{
			ViewParent parent = getParent();
			return parent != null && (parent instanceof IView
			                          ? ((IView)parent).isEnabledRecursive()
			                          : flags == 4096);
		}
		return false;
	}

	@Override
	public void doSyncChildren(IView[] childViews)
	{
		// Makes child i equal childViews[i]. For children [A, B, C] and array [B, A]: B is moved
		// to slot 0 with detach and attach, giving [B, A, C]; A is already in slot 1; the loop
		// below then removes C. A null array leaves the children untouched.
		if (childViews != null)
		{
			int index = 0;
			for (int count = childViews.length; index < count; ++index)
			{
				View child = (View)childViews[index];
				if (child.getParent() == this)
				{
					if (getChildAt(index) != child)
					{
						detachViewFromParent(child);
						attachViewToParent(child, index, defaultLayoutParams);
					}
				}
				else
				{
					addView(child, index, defaultLayoutParams);
				}
			}
			// Remove remaining children from the end so removal does not shift the ones still to visit.
			for (int i = getChildCount() - 1; i >= index; --i)
			{
				View child = getChildAt(i);
				if (child instanceof IView)
				{
					((IView)child).removeFromParent();
				}
				else
				{
					removeView(child);
				}
			}
		}
	}

	@Override
	public void doSync(boolean updateTouchEnabled, boolean touchEnabled, boolean updateEnabled,
						boolean enabled, boolean updateBorderStyle, int borderColor, int borderWidth,
						boolean updateCornerRadius, float cornerRadius, boolean updateBackgroundColor,
						int backgroundColor, boolean updateBounds, float boundsLeft, float boundsTop,
						float boundsRight, float boundsBottom, boolean updatePosition, float positionX,
						float positionY, boolean updateRotation, float rotation, boolean updateScale,
						float scaleX, float scaleY, boolean updateAlpha, float alpha, boolean updateContent,
						Object contentImage, int[] frameTimes, boolean updateTintColor, int tintColor,
						int contentLeft, int contentTop, int contentRight, int contentBottom,
						boolean updatePatchInsets, int top, int left, int right, int bottom, boolean updateFlags,
						int flags, boolean updateClipToBounds, boolean clipToBounds, boolean updateShadow,
						float shadowRadius, int shadowColor, boolean updateClipChildren, boolean clipChildren)
	{
		// Only properties whose update flag is set change. Border width is stored before the color
		// call. Animated properties go through AnimationSet, and the animation check at the end
		// starts or clears whatever results.
		if (updateClipChildren)
		{
			setClipChildren(clipChildren);
		}
		if (updateTouchEnabled)
		{
			this.touchEnabled = touchEnabled;
		}
		if (updateEnabled)
		{
			setEnabled(enabled);
		}
		if (updateClipToBounds)
		{
			this.clipToBounds = clipToBounds;
			invalidate();
		}
		if (updateBorderStyle)
		{
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor2(this, borderColor);
		}
		if (updateCornerRadius)
		{
			setCornerRadius(cornerRadius);
		}
		if (updateBackgroundColor)
		{
			AnimationSet.setBackgroundColor2(this, backgroundColor);
		}
		if (updateBounds)
		{
			AnimationSet.setBounds2(this, boundsLeft, boundsTop, boundsRight, boundsBottom);
		}
		if (updatePosition)
		{
			AnimationSet.setPosition2(this, positionX, positionY);
		}
		if (updateRotation)
		{
			AnimationSet.setRotation2(this, rotation);
		}
		if (updateScale)
		{
			AnimationSet.setScale(this, scaleX, scaleY);
		}
		if (updateAlpha)
		{
			AnimationSet.setAlpha2(this, alpha);
		}
		if (updateShadow)
		{
			this.shadowRadius = shadowRadius;
			this.shadowColor = shadowColor;
			invalidate();
		}
		if (updateContent)
		{
			// A content update always resets patch insets and tint unless they are sent again in
			// the same call.
			if (this.contentImage == null)
			{
				this.contentImage = new ScalableImage();
			}
			if (updatePatchInsets)
			{
				this.contentImage.setPatchInsets(top, left, right, bottom);
			}
			else
			{
				this.contentImage.patchBuffer = null;
			}
			this.contentImage.setRect(contentLeft, contentTop, contentRight, contentBottom);
			if (updateTintColor)
			{
				setTintColor(tintColor);
			}
			else
			{
				this.tintFilter = null;
			}
			if (frameTimes != null)
			{
				// When frameTimes is present, contentImage must be a Bitmap array. Its first frame
				// is shown at once and the rest go to AnimationSet.
				Bitmap[] bitmaps = (Bitmap[])contentImage;
				AnimationSet.setBitmapFrames(this, bitmaps, frameTimes);
				this.contentImage.setBitmap(bitmaps[0]);
			}
			else
			{
				this.contentImage.setBitmap((Bitmap)contentImage);
			}
			invalidate();
		}
		else if (this.tintFilter != null && updateTintColor)
		{
			setTintColor(tintColor);
			invalidate();
		}
		if (updateFlags)
		{
			this.flags = flags;
			invalidate();
		}
		// Any animation on the view is assumed to be an AnimationSet. A new one is started, and
		// one that has started but holds nothing is removed.
		Animation animation = getAnimation();
		if (animation != null)
		{
			if (!animation.hasStarted())
			{
				startAnimation(animation);
			}
			else if (((AnimationSet)animation).isEmpty())
			{
				clearAnimation();
			}
		}
	}

	@Keep
	public void showContextMenu(String[] titles, int[] itemIds, int[] contentRect)
	{
		// contentRect, when present, holds left, top, right and bottom, and onGetContentRect
		// reports it. The stored mode is what removeFromParent and onDetachedFromWindow finish.
		actionMode = startActionMode(new ContextMenuCallback(titles, itemIds, contentRect));
	}

	@Keep
	public void syncHourglass(boolean updateAlpha, float alpha)
	{
		// Alpha-only variant of doSync with the same animation start and clear step.
		if (updateAlpha)
		{
			AnimationSet.setAlpha2(this, alpha);
		}
		Animation animation = getAnimation();
		if (animation != null)
		{
			if (!animation.hasStarted())
			{
				startAnimation(animation);
			}
			else if (((AnimationSet)animation).isEmpty())
			{
				clearAnimation();
			}
		}
	}

	View findViewByIdRecursive(View view, int id)
	{
		// Depth-first pre-order search that returns the first match, or null when no view has the
		// id.
		if (view.getId() == id)
		{
			return view;
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0, count = group.getChildCount(); i < count; ++i)
			{
				View result = findViewByIdRecursive(group.getChildAt(i), id);
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}

	// ----- Native Implementation -----

	private native void updateOpaqueFlags(boolean opaque);

	private static native void initAnimation(Animation anim, View view, int width, int height);

	private static native boolean setDrawn(View view);

	private static native boolean isInvalidateRequired(ViewGroup viewGroup);

	private static native void clearInvalidateRequiredFlag(ViewGroup viewGroup);

	private static native boolean optimizedInvalidate(ViewGroup viewGroup);

	private static native void invalidateRegion(ViewGroup viewGroup, Animation anim, int width, int height, RectF rect,
	                                            Transformation trans);

	/**
	 * The pointer arrays may be longer than pointerCount, and only that many entries are filled
	 * for the current event.
	 */
	public static native void NativeOnTouchEvent(long nativeView, int action, long timestamp, int primaryIndex,
	                                             int pointerCount, int[] pointerIds, float[] pointerX, float[] pointerY,
	                                             boolean unsafe);

	private static native void NativeActionItemClicked(long nativeView, int id);

	public static native void NativeOnAnimationEnd(long nativeView, boolean finished);

	// ----- Context Menu Handling -----

	private class ContextMenuCallback implements ActionMode.Callback, App.ContentRectCallback
	{
		/**
		 * Ensures native code gets exactly one notification per mode: the clicked id, or -1 when
		 * the mode closes without a click. A click sends its id, and the finish that follows calls
		 * onDestroyActionMode, whose -1 is ignored.
		 */
		boolean itemClicked;
		String[] titles;
		int[] itemIds;
		int[] contentRect;

		ContextMenuCallback(String[] actionItems, int[] itemIds, int[] contentRect)
		{
			this.titles = actionItems;
			this.itemIds = itemIds;
			this.contentRect = contentRect;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// titles and itemIds are parallel arrays, so itemIds needs at least as many entries as
			// titles.
			for (int i = 0; i < titles.length; ++i)
			{
				menu.add(0, itemIds[i], 0, titles[i])
				    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			notifyClicked(item.getItemId());
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			notifyClicked(-1);
			// Clearing the field lets the next press make this view the current content view
			// again.
			actionMode = null;
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect)
		{
			// Falls back to the whole view, and to an empty rectangle when there is no view.
			if (contentRect != null)
			{
				outRect.set(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);
			}
			else if (view != null)
			{
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			}
			else
			{
				outRect.set(0, 0, 0, 0);
			}
		}

		private void notifyClicked(int value)
		{
			if (!itemClicked)
			{
				NativeActionItemClicked(nativeView, value);
				itemClicked = true;
			}
		}
	}
}
