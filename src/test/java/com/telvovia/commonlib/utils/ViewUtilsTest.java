/*
 * Exercises ViewUtils under Robolectric: coordinate mapping through a scrolled parent, hit tests,
 * aspect-ratio measuring in each MeasureSpec mode, sibling reordering and ancestor lookups.
 * childOfScrolledParent builds the layout the first two tests share. Probe records which
 * MeasureFunction callback measureViewByAspectRatio calls, and with what size.
 */
package com.telvovia.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    private static class Probe extends View implements ViewUtils.MeasureFunction {
        /**
         * These start at -1 and false, so a callback that never arrives shows in the asserts.
         */
        int mWidth = -1;
        int mHeight = -1;
        boolean mFailed = false;

        Probe(final Context context) {
            super(context);
        }

        @Override
        public void onMeasureFunctionComplete(final int width, final int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onMeasureFunctionFailed(final int widthMeasureSpec, final int heightMeasureSpec) {
            mFailed = true;
        }
    }

    /** A 200 x 200 parent at (offset, offset), scrolled by 5, holding a child at (10, 20) sized 50 x 50. */
    private static View childOfScrolledParent(final FrameLayout parent, final int offset) {
        final View child = new View(parent.getContext());
        parent.addView(child);
        // The parent is laid out before the child and then scrolled, so the child's frame stays at
        // (10, 20) while its contents move up by 5.
        parent.layout(offset, offset, offset + 200, offset + 200);
        child.layout(10, 20, 60, 70);
        parent.scrollTo(0, 5);
        return child;
    }

    @Test
    public void mapsPointsToTheRootThroughAScrolledParent() {
        final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        final View child = childOfScrolledParent(root, 0);

        // Point (3, 4) in the child: x = 0 + 10 + 3 = 13, and y = 0 + 20 + 4 - 5 = 19 once the
        // parent's scroll is taken off.
        final long location = ViewUtils.getLocationAtViewInRootCoordinates(child, 3, 4, false);
        assertEquals(13, DoubleInt.decodeFirstInt(location));
        assertEquals(19, DoubleInt.decodeSecondInt(location));

        // The offset is the second point minus the first: (40 - 13, 50 - 19) = (27, 31). The
        // expected values show that the root's own scroll is not applied to a point given in the
        // root itself.
        final long offset = ViewUtils.getLocationsOffsetInRootCoordinates(child, 3, 4, false, root, 40, 50, false);
        assertEquals(27, DoubleInt.decodeFirstInt(offset));
        assertEquals(31, DoubleInt.decodeSecondInt(offset));
    }

    @Test
    public void hitTestsFollowTheScrollAndTheHierarchy() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        final FrameLayout parent = new FrameLayout(activity);
        root.addView(parent);
        // Root is attached to an activity's window and laid out at 300 x 300, holding the parent
        // at (100, 100).
        activity.setContentView(root);
        root.layout(0, 0, 300, 300);
        final View child = childOfScrolledParent(parent, 100);

        // Without a root, the point is in the parent's space. There the child spans x 10 to 60
        // and, after the scroll of 5, y 15 to 65, so y 16 hits and y 14 misses.
        assertTrue(ViewUtils.isViewAtLocation(child, 12, 16, false));
        assertFalse(ViewUtils.isViewAtLocation(child, 12, 14, false));
        // With root given, the point is in root space, where the child spans x 110 to 160 and y
        // 115 to 165, so the same (12, 16) now misses.
        assertTrue(ViewUtils.isViewAtLocation(root, child, 112, 116, false));
        assertFalse(ViewUtils.isViewAtLocation(root, child, 12, 16, false));

        // An invisible child fails the hit test at a point that hit before.
        child.setVisibility(View.INVISIBLE);
        assertFalse(ViewUtils.isViewAtLocation(child, 12, 16, false));
    }

    @Test
    public void measuresByAspectRatioForEachSpecMode() {
        final Probe probe = new Probe(RuntimeEnvironment.getApplication());
        final int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // Both specs are EXACTLY, so the given sizes win and the 1.5 ratio is ignored.
        ViewUtils.measureViewByAspectRatio(probe, exactly300,
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 1.5f, 1000, 1000);
        assertEquals(300, probe.mWidth);
        assertEquals(100, probe.mHeight);

        probe.setPadding(10, 10, 10, 10);
        // Height is UNSPECIFIED with padding 10: content width is 300 - 20 = 280, and height is
        // 280 / 1.5 = 186.67, which comes out as 187; adding 20 padding gives 207.
        ViewUtils.measureViewByAspectRatio(probe, exactly300,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 1.5f, 1000, 1000);
        assertEquals(300, probe.mWidth);
        assertEquals(207, probe.mHeight);

        probe.setPadding(0, 0, 0, 0);
        final int atMost280 = MeasureSpec.makeMeasureSpec(280, MeasureSpec.AT_MOST);
        // Both specs are AT_MOST 280: width takes the full 280, and height is 280 / 1.5 = 186.67,
        // which comes out as 187, under the 280 limit.
        ViewUtils.measureViewByAspectRatio(probe, atMost280, atMost280, 1.5f, 1000, 1000);
        assertEquals(280, probe.mWidth);
        assertEquals(187, probe.mHeight);

        // Height EXACTLY 200 gives a width of 200 * 1.5 = 300, which the maximum width caps at
        // 250.
        ViewUtils.measureViewByAspectRatio(probe, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), 1.5f, 250, 1000);
        assertEquals(250, probe.mWidth);
        assertEquals(200, probe.mHeight);

        assertFalse(probe.mFailed);
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With neither dimension fixed, there is nothing to derive the other from, so the failure
        // callback runs instead.
        ViewUtils.measureViewByAspectRatio(probe, unspecified, unspecified, 1.5f, 1000, 1000);
        assertTrue(probe.mFailed);
    }

    @Test
    public void reordersSiblingsAndFindsParents() {
        final Context context = RuntimeEnvironment.getApplication();
        final FrameLayout top = new FrameLayout(context);
        final LinearLayout middle = new LinearLayout(context);
        final View first = new View(context);
        final View second = new View(context);
        top.addView(middle);
        middle.addView(first);
        middle.addView(second);

        // With two children, front means the last index and back means the first.
        ViewUtils.bringViewToFront(first);
        assertSame(first, middle.getChildAt(1));
        ViewUtils.sendViewToBack(first);
        assertSame(first, middle.getChildAt(0));

        // top has no parent, so it is both the topmost parent and the topmost ViewGroup.
        assertSame(top, ViewUtils.getTopmostParent(first));
        assertSame(top, ViewUtils.getTopmostParentViewGroup(first));
        // findParent returns the nearest ancestor of the given class: middle for LinearLayout, top
        // for FrameLayout.
        assertSame(middle, ViewUtils.findParent(first, LinearLayout.class));
        assertSame(top, ViewUtils.findParent(first, FrameLayout.class));
        // hasParent counts any ancestor, not only the direct parent, and does not look downwards.
        assertTrue(ViewUtils.hasParent(first, top));
        assertFalse(ViewUtils.hasParent(top, middle));
        // second is a grandchild of top and is found only with the flag true.
        assertTrue(ViewUtils.hasSubView(top, second, true));
        assertFalse(ViewUtils.hasSubView(top, second, false));
    }
}
