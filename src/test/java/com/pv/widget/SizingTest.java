/*
 * Checks the measured sizes of two custom widgets inflated with CarouselTest.inflate: an aspect
 * layout measured at exactly 200 wide with at most 500 high, and a cover flow carousel shown at
 * two sizes with CarouselTest.show.
 */
package com.pv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import com.pv.carousel.CarouselTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SizingTest {

    @Test
    public void aspectLayoutTakesItsSpacersAspectAndGivesItsSizeToEveryChild() throws IOException {
        ViewGroup layout = (ViewGroup) CarouselTest.inflate("aspect_layout");

        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // A width of 200 gives a height of 150, the spacer's 4:3 aspect; the first child takes
        // that height and the second child the full width.
        assertEquals(150, layout.getHeight());
        assertEquals(150, layout.getChildAt(0).getHeight());
        assertEquals(200, layout.getChildAt(1).getWidth());

        // After a child asks for layout again, a second measure and layout pass must clear that
        // request.
        layout.getChildAt(0).requestLayout();
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        layout.layout(0, 0, 200, 150);
        assertFalse(layout.getChildAt(0).isLayoutRequested());
    }

    @Test
    public void coverFlowItemsTakeTheSizeThatItsItemSizesGiveForTheViewsHeight() throws IOException {
        CoverFlowCarousel carousel = (CoverFlowCarousel) CarouselTest.inflate("cover_flow_carousel");
        carousel.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));

        CarouselTest.show(carousel, 300, 200);
        // At 300 by 200 an item is 100 by 80; at a height of 300 it is 150 by 120, so item size
        // follows the view's height.
        assertEquals(100, carousel.getItemWidth());
        assertEquals(80, carousel.getItemHeight());

        CarouselTest.show(carousel, 300, 300);
        assertEquals(150, carousel.getItemWidth());
        assertEquals(120, carousel.getItemHeight());
    }
}
