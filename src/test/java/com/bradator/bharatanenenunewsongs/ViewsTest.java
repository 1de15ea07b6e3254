/*
 * Checks the app's custom views under Robolectric: AspectRatioImageView sizing,
 * DetachingRecyclerView dropping its adapter, and MaxTextureSizeLinearLayout recording canvas
 * limits. imageView builds a view from a synthetic attribute set with a ShapeDrawable of a chosen
 * intrinsic size, and measure imposes an exact width and height. Each test then asserts measured
 * sizes or view state.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * flags is the value given for the adjust attribute; the drawable's intrinsic size sets the
     * ratio the view is expected to keep.
     */
    private static AspectRatioImageView imageView(String flags, int drawableWidth, int drawableHeight) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Both specs are EXACTLY, yet the asserts show the view still changes one dimension to fit
        // the ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioInEachMode() {
        // Ratio 2:1 in 400 by 300: width stays 400 and height becomes 400 / 2 = 200, which fits
        // under 300.
        AspectRatioImageView both = imageView("height|width", 200, 100);
        measure(both, 400, 300);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Only height adjusts: width stays 300 and height becomes 300 × 400 / 600 = 200.
        AspectRatioImageView height = imageView("height", 600, 400);
        measure(height, 300, 1000);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());

        // Only width adjusts: height stays 300 and width becomes 300 × 200 / 100 = 600.
        AspectRatioImageView width = imageView("width", 200, 100);
        measure(width, 1000, 300);
        assertEquals(600, width.getMeasuredWidth());
        assertEquals(300, width.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWhoseAncestorIdMatchesNoneMeasuresOnTheWindow() {
        // The view is the content view itself, so none of its ancestors has the id named by
        // parentId; the test only expects measuring to go on and keep the offered width.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.parentId, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        activity.setContentView(view);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Minimal adapter with one item; binding does nothing, as only the adapter reference is
        // checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        // While attached, the adapter is the one that was set.
        assertSame(adapter, recycler.getAdapter());

        // Removing the recycler from an attached parent detaches it from the window, and that is
        // when the adapter is expected to be cleared.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareLimitsOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Canvas reporting hardware acceleration and a 4096 by 2048 bitmap limit, so onDraw takes
        // its hardware path.
        Canvas hardware = new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        };
        // Called directly, with no layout or draw pass from the window.
        layout.onDraw(hardware);
        // The limits are read from static fields of TextureLimits, not from the layout.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // With willNotDraw set, Android skips this view's onDraw in later draw passes, so the
        // limits are recorded only once.
        assertTrue(layout.willNotDraw());
    }
}
