/*
 * Robolectric tests that check the app's custom views and settings under simulated screen
 * configurations. They cover a grid layout manager that adapts its span count to the list width, a
 * RecyclerView that drops its adapter when detached, texture limits recorded on the first hardware
 * draw, preference titles that wrap, and Glide's decode format. JUnit builds a new instance for
 * each test, so every test gets its own Activity and root FrameLayout. The attach helper sets that
 * root as the content view and lays the list out before giving it the manager.
 */
package com.nordadex.murotaljuz30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout root = new FrameLayout(activity);

    /** A list of the given width, attached with a ColumnGridLayoutManager of default span count 3. */
    private ColumnGridLayoutManager attach(RecyclerView list, int width) {
        activity.setContentView(root);
        // The list gets its size before the manager is set and attached, so the span count can be
        // worked out from the width at attach time. A width of 0 exercises the deferred path.
        list.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        root.addView(list);
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void aTabletGetsTheSpanCountClosestToTheDefaultTileWidth() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = attach(list, 2000);
        // On a large screen at mdpi, a 2000px list is expected to use 5 columns instead of the
        // default 3.
        assertEquals(5, manager.getSpanCount());

        // Detaching and reattaching must give the same count, so recomputing on attach must not
        // drift.
        root.removeView(list);
        root.addView(list);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-normal-mdpi")
    public void aPhoneKeepsTheDefault() {
        // The same 2000px width on a normal-size screen leaves the span count at 3.
        assertEquals(3, attach(new RecyclerView(activity), 2000).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void aZeroWidthListIsComputedOnceLaidOut() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = attach(list, 0);
        // With no width yet, the constructor's default of 3 stays in place.
        assertEquals(3, manager.getSpanCount());

        list.layout(0, 0, 2000, 100);
        // The global-layout callback is fired directly, so the manager can recompute once the list
        // has a real width.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void aDetachedRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        attach(list, 100);
        // A one-item adapter gives the list something to hold, so the null check after removal
        // means something.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(activity)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });

        // Removing the list from the root detaches it from the window, which should release the
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void theFirstHardwareDrawFillsTheTextureLimits() {
        // The limits are static and shared between tests, so they are reset to 0 to make the first
        // assertion meaningful.
        TextureLimits.maxBitmapWidth = 0;
        TextureLimits.maxBitmapHeight = 0;
        // A plain Canvas is not hardware accelerated here, so the limits must stay untouched.
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas());
        assertEquals(0, TextureLimits.maxBitmapWidth);

        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas() {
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
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
    }

    @Test
    public void aLongPreferenceTitleWraps() {
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single-line, so a maxLines above 1 can only come from the
        // preference's binding.
        title.setSingleLine(true);
        root.addView(title);

        // The test holder wraps root, so the binding finds the title by its android.R.id.title id.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(root));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // The decode format is read through reflection from Glide's private field.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
    }
}
