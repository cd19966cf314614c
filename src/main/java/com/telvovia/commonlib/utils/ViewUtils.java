/*
 * Static helpers for Android views: hit-testing and coordinate mapping, aspect-ratio measurement,
 * z-order changes and parent-chain lookups. The coordinate helpers walk up the parent chain. At
 * each step they add a view's left/top minus its parent's scroll and apply view matrices. They
 * return point pairs encoded through DoubleInt as a long, read back with decodeFirstInt and
 * decodeSecondInt. They share static scratch point, rect and matrix objects, so their calls are
 * expected to run one at a time. The measuring entry point picks a strategy from the pair of
 * MeasureSpec modes and reports through the MeasureFunction callbacks of the view itself rather
 * than a return value.
 */
package com.telvovia.commonlib.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

@SuppressWarnings("unused")
public class ViewUtils {


    /*******************************************************************************************************************
     *
     * MeasureFunction
     *
     ******************************************************************************************************************/

    public interface MeasureFunction {
        /**
         * Receives the final measured width and height, padding included; when the derived content
         * area would be zero or negative, the values passed are just the padding sums.
         */
        void onMeasureFunctionComplete(int width, int height);

        /**
         * Called only when both width and height modes are UNSPECIFIED, with the original specs,
         * since there is then no dimension from which to derive the other through the ratio.
         */
        void onMeasureFunctionFailed(int widthMeasureSpec, int heightMeasureSpec);
    }


    /*******************************************************************************************************************
     *
     * CheckBounds
     *
     ******************************************************************************************************************/

    private static final int RESULT_FALSE = 0;
    /**
     * Three-way result of isChildViewAtLocation: RESULT_NOT_FOUND lets the search go on into later
     * siblings, while RESULT_FALSE means the view was found but the point misses it, which ends
     * the search.
     */
    private static final int RESULT_TRUE = 1;
    private static final int RESULT_NOT_FOUND = 2;

    /**
     * Scratch objects reused by every call instead of allocating; their contents are only
     * meaningful within one call, so the methods using them must not run concurrently. The two
     * point arrays are separate because the root-location walk keeps its running point in
     * LOCATION_POINT while getViewCoordinatesOffset fills OFFSET_POINT.
     */
    private final static float[] LOCATION_POINT = new float[2];
    private final static float[] OFFSET_POINT = new float[2];
    private final static RectF BOUNDS_RECT = new RectF();
    private final static Matrix INVERT_MATRIX = new Matrix();

    /**
     * Maps a point given in the view's own coordinates into its root view's coordinates, or
     * returns (0, 0) for a null view. Each step up adds the child's offset in its parent and then
     * applies the parent's matrix, except that the root's matrix is never applied. Example with
     * identity matrices: point (3, 4) in a view at left 10, top 20 under a root scrolled 5 down
     * gives (13, 19).
     */
    public static long getLocationAtViewInRootCoordinates(View view, int x, int y,
                                                          boolean transformCoordinates) {

        if (view == null) {
            return DoubleInt.encode(0, 0);
        }

        // getRootView returns the view itself when it has no parent view, so a detached view also
        // takes the branch below.
        final View root = view.getRootView();
        final float[] point = LOCATION_POINT;
        point[0] = x;
        point[1] = y;

        // view is root?
        if (view == root) {
            // need for apply matrix?
            if (transformCoordinates) {
                // form matrix?
                final Matrix matrix = view.getMatrix();
                if (!matrix.isIdentity()) {
                    // need for inverse coordinates?
                    final Matrix invert = INVERT_MATRIX;
                    // If the root's matrix cannot be inverted, the point is returned as given.
                    if (matrix.invert(invert)) {
                        invert.mapPoints(point);
                    }
                }
            }
            return DoubleInt.encode(Math.round(point[0]), Math.round(point[1]));
        }

        // form matrix?
        if (!transformCoordinates) {
            // The view's own matrix is applied before the walk only when transformCoordinates is
            // false; with it set this step is skipped.
            final Matrix matrix = view.getMatrix();
            if (!matrix.isIdentity()) {
                matrix.mapPoints(point);
            }
        }

        // search for root
        while (true) {
            // get parent
            final ViewParent parent = view.getParent();
            if (parent instanceof View) {
                // The offset is read before moving up, because it is the child's position within
                // the new parent that must be added.
                final long offset = ViewUtils.getViewCoordinatesOffset(view, false);
                view = (View) parent;

                // The parent's matrix is fetched here but applied only after the root check, so
                // the root's own matrix never touches the point.
                final Matrix matrix = view.getMatrix();
                point[0] += DoubleInt.decodeFirstInt(offset);
                point[1] += DoubleInt.decodeSecondInt(offset);

                // is root?
                if (view == root) {
                    break;
                }

                // form matrix?
                if (!matrix.isIdentity()) {
                    matrix.mapPoints(point);
                }
            } else {
                // A parent that is not a View ends the walk; the point then holds the location in
                // the topmost View reached.
                break;
            }
        }

        // Rounding to whole pixels happens once at the end, so fractional matrix results
        // accumulate without per-step rounding.
        return DoubleInt.encode(Math.round(point[0]), Math.round(point[1]));
    }

    /**
     * Returns the second location minus the first, each mapped to root coordinates first; (0, 0)
     * if either view is null. Example: first point maps to (100, 50), second to (130, 40), result
     * (30, -10).
     */
    public static long getLocationsOffsetInRootCoordinates(View view, int x, int y,
                                                           boolean transformCoordinates,
                                                           View otherView, int otherX, int otherY,
                                                           boolean otherTransformCoordinates) {
        if ((view == null) || (otherView == null)) {
            return DoubleInt.encode(0, 0);
        }

        final long location = getLocationAtViewInRootCoordinates(view, x, y, transformCoordinates);
        final long otherLocation = getLocationAtViewInRootCoordinates(otherView, otherX, otherY,
                otherTransformCoordinates);
        return DoubleInt.encode(DoubleInt.decodeFirstInt(otherLocation) - DoubleInt.decodeFirstInt(location),
                DoubleInt.decodeSecondInt(otherLocation) - DoubleInt.decodeSecondInt(location));
    }

    /**
     * Gives the view's top-left in its parent's content coordinates: left and top minus the
     * parent's scroll, which counts as 0 when the parent is not a View. Example: left 10 under a
     * parent scrolled 4 across gives x 6. With transformCoordinates the view's matrix is also
     * applied to that point; every caller here passes false.
     */
    public static long getViewCoordinatesOffset(View view, boolean transformCoordinates) {
        if (view == null) {
            return DoubleInt.encode(0, 0);
        }

        final ViewParent parent = view.getParent();
        final float[] point = OFFSET_POINT;
        point[0] = view.getLeft() - ((parent instanceof View) ? ((View) parent).getScrollX() : 0);
        point[1] = view.getTop() - ((parent instanceof View) ? ((View) parent).getScrollY() : 0);

        if (transformCoordinates) {
            final Matrix matrix = view.getMatrix();
            if (!matrix.isIdentity()) {
                matrix.mapPoints(point);
            }
        }

        return DoubleInt.encode(Math.round(point[0]), Math.round(point[1]));
    }

    /**
     * Tests a point in the view's own coordinates against the area a ViewGroup clips its children
     * to, edges included. A non-ViewGroup, or a group that clips neither to padding nor to its
     * bounds, accepts every point.
     */
    private static boolean isLocationInViewBounds(View view, float x, float y,
                                                  boolean transformCoordinates) {
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;

            boolean needCheckBounds = false;

            // check padding
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) &&
                    viewGroup.getClipToPadding()) {
                needCheckBounds = true;
                BOUNDS_RECT.set(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getWidth() - view.getPaddingRight(),
                        view.getHeight() - view.getPaddingBottom());
            }

            // check children
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) ||
                    viewGroup.getClipChildren()) {
                needCheckBounds = true;
                BOUNDS_RECT.set(0, 0, view.getWidth(), view.getHeight());
            }

            // check bounds
            if (needCheckBounds) {
                // need transform?
                if (!transformCoordinates) {
                    // form matrix?
                    final Matrix matrix = view.getMatrix();
                    if (!matrix.isIdentity()) {
                        matrix.mapRect(BOUNDS_RECT);
                    }
                }
                return (x >= BOUNDS_RECT.left) && (y >= BOUNDS_RECT.top) &&
                        (x <= BOUNDS_RECT.right) && (y <= BOUNDS_RECT.bottom);
            }
        }
        return true;
    }

    /**
     * Hit-tests a point in the parent's content coordinates against the view's rect after its
     * matrix and its offset in the parent. The view must be shown, and the point must first fall
     * inside any clip of the parent. Example with identity matrices and no scroll: a 50x30 view at
     * left 10, top 10 covers (10,10)-(60,40), and since edges are inclusive, (60, 40) hits.
     */
    public static boolean isViewAtLocation(View view, float x, float y,
                                           boolean transformCoordinates) {
        // visibility
        if ((view == null) || !view.isShown()) {
            return false;
        }

        // parent
        final ViewParent parent = view.getParent();
        final boolean hasParentView = (parent instanceof View);
        if (hasParentView) {
            // This check also writes BOUNDS_RECT, so it must run before the rect is set below for
            // the view itself.
            if (!isLocationInViewBounds((View) parent, x, y, transformCoordinates)) {
                return false;
            }
        }

        // get view offset
        final long offset = getViewCoordinatesOffset(view, false);

        // set view rect
        final RectF rect = BOUNDS_RECT;
        rect.set(0, 0, view.getWidth(), view.getHeight());

        // form matrix?
        final Matrix matrix = view.getMatrix();
        // The matrix is applied to the local rect before the offset, since it works in the view's
        // own coordinates.
        if (!matrix.isIdentity()) {
            matrix.mapRect(rect);
        }

        // apply offset
        rect.offset(DoubleInt.decodeFirstInt(offset), DoubleInt.decodeSecondInt(offset));

        // view doesn't need to map parent view if parents map and child get transformed coordinates
        if (hasParentView) {
            if (!transformCoordinates) {
                final Matrix parentMatrix = ((View) parent).getMatrix();
                if (!parentMatrix.isIdentity()) {
                    parentMatrix.mapRect(rect);
                }
            }
        }

        // result
        return (x >= rect.left) && (y >= rect.top) && (x <= rect.right) && (y <= rect.bottom);
    }

    /**
     * Point is in the group's own coordinates. Returns false both when the point misses the view
     * and when the view is hidden, is not in the group's subtree, or the point lies outside the
     * group's clip.
     */
    public static boolean isViewAtLocation(ViewGroup viewGroup, View view, float x, float y,
                                           boolean transformCoordinates) {
        return isChildViewAtLocation(viewGroup, view, x, y, transformCoordinates) == RESULT_TRUE;
    }

    /**
     * Depth-first search in child order. Before descending, the point is moved into the child's
     * coordinates by subtracting its offset, and transformCoordinates is passed as false below the
     * first level. Once the view is found its answer is final, so a miss there stops the search
     * instead of trying later siblings.
     */
    private static int isChildViewAtLocation(ViewGroup viewGroup, View view, float x, float y,
                                             boolean transformCoordinates) {
        // check visibility
        if ((viewGroup == null) || (view == null) || !view.isShown()) {
            return RESULT_NOT_FOUND;
        }

        // check root bounds
        if (!isLocationInViewBounds(viewGroup, x, y, transformCoordinates)) {
            return RESULT_NOT_FOUND;
        }

        // iterate all children
        final int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = viewGroup.getChildAt(i);
            if (child == view) {
                return isViewAtLocation(view, x, y, transformCoordinates) ? RESULT_TRUE : RESULT_FALSE;
            }
            // check subview
            if (child instanceof ViewGroup) {
                // Example: a child group at left 40 in an unscrolled parent turns x 100 into x 60
                // for its own children.
                final long offset = ViewUtils.getViewCoordinatesOffset(child, false);
                final int result = isChildViewAtLocation((ViewGroup) child, view,
                        x - DoubleInt.decodeFirstInt(offset), y - DoubleInt.decodeSecondInt(offset),
                        false);
                if (result != RESULT_NOT_FOUND) {
                    return result;
                }
            }
        }

        // view not found
        return RESULT_NOT_FOUND;
    }

    /**
     * Reports whether any view under the point, at any depth, can scroll by dx/dy. Children are
     * tried from last to first, the order in which later children draw on top, and each child
     * group is searched below with the point moved into its coordinates even when the child itself
     * is not under the point. False for a null, hidden or disabled group, or when dx and dy are
     * both zero.
     */
    public static boolean canScrollChild(ViewGroup viewGroup, int dx, int dy, float x, float y,
                                         boolean transformCoordinates) {
        if ((viewGroup != null) && viewGroup.isShown() && viewGroup.isEnabled() && ((dx != 0) || (dy != 0))) {
            final int count = viewGroup.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = viewGroup.getChildAt(i);
                // check view
                if (isViewAtLocation(child, x, y, transformCoordinates) && canScroll(child, dx, dy)) {
                    return true;
                }
                // check subview
                if (child instanceof ViewGroup) {
                    final long offset = ViewUtils.getViewCoordinatesOffset(child, false);
                    if (canScrollChild((ViewGroup) child, dx, dy,
                            x - DoubleInt.decodeFirstInt(offset), y - DoubleInt.decodeSecondInt(offset), false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With dx and dy both nonzero the view must scroll both ways; with one nonzero only that axis
     * is checked, its sign choosing the direction (negative for left/up, positive for right/down).
     * Both zero gives false, and a hidden or disabled view never counts.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean canScroll(View view, int dx, int dy) {
        if ((view == null) || !view.isShown() || !view.isEnabled()) {
            return false;
        }

        if ((dx != 0) && (dy != 0)) {
            if (ViewCompat.canScrollHorizontally(view, dx) &&
                    ViewCompat.canScrollVertically(view, dy)) {
                return true;
            }
        } else if (dx != 0) {
            return ViewCompat.canScrollHorizontally(view, dx);
        } else if (dy != 0) {
            return ViewCompat.canScrollVertically(view, dy);
        }
        return false;
    }


    /*******************************************************************************************************************
     *
     * Measurement
     *
     ******************************************************************************************************************/

    public static <T extends View & MeasureFunction> void measureViewByAspectRatio(T view,
                                                                  int widthMeasureSpec,
                                                                  int heightMeasureSpec,
                                                                  float aspectRatio,
                                                                  int maxWidth, int maxHeight) {
        // aspectRatio is content width over content height, padding excluded, and
        // maxWidth/maxHeight cap every size not fixed by an EXACTLY spec. A null view gets no
        // callback at all.
        if (view == null) {
            return;
        }

        // get measure specs
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // inside RelativeLayout?
        if (view.getParent() instanceof RelativeLayout) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            maxWidth = (layoutParams != null) ? ((layoutParams.width > 0) ? Math.min(layoutParams.width, maxWidth) : maxWidth) : 0;
            maxHeight = (layoutParams != null) ? ((layoutParams.height > 0) ? Math.min(layoutParams.height, maxHeight) : maxHeight) : 0;
        }

        // specified width
        switch (widthSpecMode) {

            case MeasureSpec.UNSPECIFIED: {
                switch (heightSpecMode) {
                    case MeasureSpec.UNSPECIFIED: {
                        view.onMeasureFunctionFailed(widthMeasureSpec, heightMeasureSpec);
                        break;
                    }
                    case MeasureSpec.EXACTLY: {
                        measureViewWithResizableWidth(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }
                    case MeasureSpec.AT_MOST: {
                        measureViewWithResizableWidth(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }
                    default: {
                        Assert.ASSERT();
                        break;
                    }
                }
                break;
            }

            case MeasureSpec.EXACTLY: {
                switch (heightSpecMode) {

                    case MeasureSpec.UNSPECIFIED:
                    case MeasureSpec.AT_MOST: {
                        measureViewWithResizableHeight(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }

                    case MeasureSpec.EXACTLY: {
                        // With both modes EXACTLY, resolveMeasuredSize returns the spec sizes, so
                        // the caps and the ratio play no part.
                        view.onMeasureFunctionComplete(
                                resolveMeasuredSize(widthSpecSize, maxWidth, widthMeasureSpec),
                                resolveMeasuredSize(heightSpecSize, maxHeight, heightMeasureSpec));
                        break;
                    }

                    default: {
                        Assert.ASSERT();
                        break;
                    }
                }
                break;
            }

            case MeasureSpec.AT_MOST: {
                switch (heightSpecMode) {
                    case MeasureSpec.UNSPECIFIED: {
                        measureViewWithResizableHeight(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }
                    case MeasureSpec.AT_MOST: {
                        measureViewWithResizableWidthAndHeight(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }
                    case MeasureSpec.EXACTLY: {
                        measureViewWithResizableWidth(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
                        break;
                    }
                    default: {
                        Assert.ASSERT();
                        break;
                    }
                }
                break;
            }

            default: {
                Assert.ASSERT();
                break;
            }
        }
    }

    /**
     * Fixes height from its spec, then sets width to aspectRatio times content height plus
     * horizontal padding and clamps it by the width spec and cap. Height is not recomputed, so the
     * ratio holds only while width is not clamped. Example: EXACTLY height 200, padding 10 each
     * side, ratio 1.5 gives content height 180 and width 270 + 20 = 290, cut to 250 under an
     * AT_MOST 250 width.
     */
    private static <T extends View & MeasureFunction> void measureViewWithResizableWidth(T view,
                                                                         int widthMeasureSpec,
                                                                         int heightMeasureSpec,
                                                                         float aspectRatio,
                                                                         int maxWidth, int maxHeight) {
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // get paddings
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // resolve height
        final int height = resolveMeasuredSize(heightSpecSize, maxHeight, heightMeasureSpec);

        // calculate width
        final int width = Math.round(aspectRatio * (height - paddingTop - paddingBottom)) +
                paddingLeft + paddingRight;

        // resolve width
        final int widthResolved = resolveMeasuredSize(width, maxWidth, widthMeasureSpec);

        // check view size
        if (((widthResolved - paddingLeft - paddingRight) > 0) &&
                ((height - paddingTop - paddingBottom) > 0)) {
            view.onMeasureFunctionComplete(widthResolved, height);
        } else {
            view.onMeasureFunctionComplete(paddingLeft + paddingRight, paddingTop + paddingBottom);
        }
    }

    /**
     * Mirror of measureViewWithResizableWidth: width comes from its spec, height is content width
     * over aspectRatio plus vertical padding, then clamped by the height spec and cap. Example:
     * EXACTLY width 320, no padding, ratio 16/9 gives height 180; with an UNSPECIFIED height and
     * cap 150 it becomes 150.
     */
    private static <T extends View & MeasureFunction> void measureViewWithResizableHeight(T view,
                                                                          int widthMeasureSpec,
                                                                          int heightMeasureSpec,
                                                                          float aspectRatio,
                                                                          int maxWidth, int maxHeight) {
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // get paddings
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // resolve width
        final int width = resolveMeasuredSize(widthSpecSize, maxWidth, widthMeasureSpec);

        // calculate height
        final int contentWidth = width - paddingLeft - paddingRight;
        final int height = Math.round(contentWidth / aspectRatio) + paddingTop + paddingBottom;

        // resolve height
        final int heightResolved = resolveMeasuredSize(height, maxHeight, heightMeasureSpec);

        // check view size
        if ((contentWidth > 0) &&
                ((heightResolved - paddingTop - paddingBottom) > 0)) {
            view.onMeasureFunctionComplete(width, heightResolved);
        } else {
            view.onMeasureFunctionComplete(paddingLeft + paddingRight, paddingTop + paddingBottom);
        }
    }

    /**
     * Both specs are AT_MOST, so the largest allowed box is compared with the ratio. A box
     * narrower than the ratio lets width decide and height follow, a wider one does the reverse,
     * and each delegate recomputes from the specs. Example: a 300x300 box with no padding and
     * ratio 1.5 takes the height path, giving 300x200.
     */
    private static <T extends View & MeasureFunction> void measureViewWithResizableWidthAndHeight(T view,
                                                                                   int widthMeasureSpec,
                                                                                   int heightMeasureSpec,
                                                                                   float aspectRatio,
                                                                                   int maxWidth, int maxHeight) {
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // get paddings
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // resolve size
        final int width = resolveMeasuredSize(widthSpecSize, maxWidth, widthMeasureSpec);
        final int height = resolveMeasuredSize(heightSpecSize, maxHeight, heightMeasureSpec);

        // check view size
        final int contentWidth = width - paddingLeft - paddingRight;
        final int contentHeight = height - paddingTop - paddingBottom;
        if ((contentWidth > 0) && (contentHeight > 0)) {
            // ratio less than aspectRatio
            final float ratio = (float) contentWidth / contentHeight;
            if (ratio < aspectRatio) {
                measureViewWithResizableHeight(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
            }
            // ratio more than aspectRatio
            else if (ratio > aspectRatio) {
                measureViewWithResizableWidth(view, widthMeasureSpec, heightMeasureSpec, aspectRatio, maxWidth, maxHeight);
            }
            // ratio equals aspectRatio
            else {
                // Only an exact float match lands here, keeping the box as resolved.
                view.onMeasureFunctionComplete(width, height);
            }
        } else {
            // A non-positive content width or height reports only the padding sums.
            view.onMeasureFunctionComplete(paddingLeft + paddingRight, paddingTop + paddingBottom);
        }
    }

    /**
     * Example: size 290 under AT_MOST 250 with maxSize 400 gives 250; a maxSize of 0 forces 0 in
     * the UNSPECIFIED and AT_MOST cases.
     */
    private static int resolveMeasuredSize(int size, int maxSize, int measureSpec) {
        // get mode and size
        final int measureSpecMode = MeasureSpec.getMode(measureSpec);
        final int measureSpecSize = MeasureSpec.getSize(measureSpec);

        switch (measureSpecMode) {
            // return min(size, maxSize) if UNSPECIFIED
            case MeasureSpec.UNSPECIFIED:
                return Math.min(size, maxSize);

            // return min(size, specSize, maxSize) if AT_MOST
            case MeasureSpec.AT_MOST:
                return Math.min(Math.min(size, measureSpecSize), maxSize);

            // return specSize if EXACTLY
            case MeasureSpec.EXACTLY:
                return measureSpecSize;

            default:
                Assert.ASSERT();
                return size;
        }
    }

    /**
     * Like resolveMeasuredSize without a cap. Unlike View.getDefaultSize, an AT_MOST spec keeps
     * the smaller wanted size: size 120 under AT_MOST 100 gives 100, under AT_MOST 200 gives 120.
     * Any other mode returns size unchanged.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        final int measureSpecMode = MeasureSpec.getMode(measureSpec);
        final int measureSpecSize = MeasureSpec.getSize(measureSpec);

        switch (measureSpecMode) {
            case MeasureSpec.UNSPECIFIED: {
                result = size;
                break;
            }

            case MeasureSpec.AT_MOST: {
                result = Math.min(size, measureSpecSize);
                break;
            }

            case MeasureSpec.EXACTLY: {
                result = measureSpecSize;
                break;
            }
        }
        return result;
    }


    /*******************************************************************************************************************
     *
     * Z-Index
     *
     ******************************************************************************************************************/

    public static void bringViewToFront(View view) {
        if (view != null) {
            // bringToFront moves the view to the end of its parent's child list, so it draws last.
            view.bringToFront();

            // On versions before KitKat bringToFront does not itself trigger a new layout and
            // redraw, so both are requested here.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                view.requestLayout();
                view.invalidate();
            }
        }
    }

    public static void sendViewToBack(View view) {
        if (view != null) {
            // Moving the view to index 0 makes it draw first, behind its siblings. Removing and
            // re-adding detaches and reattaches it, and addView keeps its existing layout params.
            // Nothing happens when the parent is not a ViewGroup.
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(view);
                viewGroup.addView(view, 0);
            }
        }
    }


    /*******************************************************************************************************************
     *
     * Hierarchy
     *
     ******************************************************************************************************************/

    public static ViewParent getTopmostParent(View view) {
        // Climbs while the parent is a View and returns the last such parent, the topmost View
        // ancestor; the non-View parent above it is not returned. Null when the view has no View
        // parent.
        ViewParent topmost = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                topmost = parent;
                parent = parent.getParent();
            }
        }
        return topmost;
    }

    /**
     * Same walk as getTopmostParent, returned as a View.
     */
    public static View getTopmostParentView(View view) {
        View topmost = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                topmost = (View) parent;
                parent = parent.getParent();
            }
        }
        return topmost;
    }

    /**
     * Stops at the first parent that is not a ViewGroup, so the result is the outermost member of
     * the unbroken run of ViewGroups directly above the view.
     */
    public static ViewGroup getTopmostParentViewGroup(View view) {
        ViewGroup topmost = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof ViewGroup) {
                topmost = (ViewGroup) parent;
                parent = parent.getParent();
            }
        }
        return topmost;
    }

    /**
     * Compares by identity along the whole parent chain, including parents that are not Views; the
     * view does not count as its own parent.
     */
    public static boolean hasParent(View view, ViewParent ancestor) {
        if ((view != null) && (ancestor != null)) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                do {
                    if (parent == ancestor) {
                        return true;
                    }
                    parent = parent.getParent();
                } while (parent != null);
            }
        }
        return false;
    }

    /**
     * Returns the nearest ancestor that is an instance of parentClass, or null; the isInstance
     * test backs the unchecked cast. parentClass must be non-null whenever the view has a parent.
     */
    public static <T> T findParent(View view, Class<T> parentClass) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                do {
                    if (parentClass.isInstance(parent)) {
                        return (T) parent;
                    }
                    parent = parent.getParent();
                } while (parent != null);
            }
        }
        return null;
    }

    /**
     * Depth-first in child order; with iterate false only direct children are compared, and the
     * group itself never counts as its own subview.
     */
    public static boolean hasSubView(ViewGroup viewGroup, View subview, boolean iterate) {
        if ((viewGroup != null) && (subview != null)) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                final View child = viewGroup.getChildAt(i);
                if (child == subview) {
                    return true;
                } else if ((child instanceof ViewGroup) && iterate) {
                    if (hasSubView((ViewGroup) child, subview, iterate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /*******************************************************************************************************************
     *
     * Misc
     *
     ******************************************************************************************************************/

    public static void setFocusable(View view) {
        // Only the focusable flag is set; focusable-in-touch-mode is left as it was.
        if (view != null) {
            // make the view focusable
            view.setFocusable(true);
        }
    }
}
