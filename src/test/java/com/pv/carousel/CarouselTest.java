/*
 * Robolectric tests of KeyFrameCarousel, driven by key presses, synthetic touch sequences and
 * direct calls to its fling manager. Each test inflates a layout from the compiled test resource
 * archive, attaches the shared five-item adapter, then lays the carousel out at 300 by 200 and
 * draws it. After acting, a test lets the fling manager run to rest on the main looper before it
 * checks the selected position, a listener's report or the selected view's text.
 */
package com.pv.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlBlock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pv.utils.BasicFlingManager;
import com.pv.utils.FlingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

// com.pv.utils is instrumented so that FlingManager's clock is the looper's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pv.utils")
public class CarouselTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Five items, "a" to "e" at positions 0 to 4; the tests rely on "e" being the last, at
     * position 4.
     */
    private final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d", "e"});

    /** Inflates a layout of src/test/res, which the build compiles into target/test-layouts.ap_. */
    public static View inflate(String layout) throws IOException {
        byte[] xml;
        // The entry's bytes are read in full inside the try, because the stream comes from the
        // archive, which is closed when the block ends.
        try (ZipFile apk = new ZipFile("target/test-layouts.ap_")) {
            xml = apk.getInputStream(apk.getEntry("res/layout/" + layout + ".xml")).readAllBytes();
        }
        // XmlBlock parses compiled binary XML, so the layout must come from the compiled archive
        // rather than the source file; with no parent, the layout's root view is returned.
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(new XmlBlock(xml).newParser(), null);
    }

    /** Lays the carousel out at the given size and draws it. */
    public static void show(Carousel<?> carousel, int width, int height) {
        // EXACTLY specs force the given size whatever the carousel would ask for, so every test
        // sees the same 300 by 200 geometry.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, width, height);
        draw(carousel);
    }

    private static void draw(Carousel<?> carousel) {
        // The bitmap takes the view's laid-out size, so this needs a prior layout;
        // Bitmap.createBitmap rejects a zero width or height.
        carousel.draw(new Canvas(Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @SuppressWarnings("unchecked")
    private KeyFrameCarousel<Adapter> carousel(String layout) throws IOException {
        // The cast holds only if the layout's root element is a KeyFrameCarousel.
        KeyFrameCarousel<Adapter> carousel = (KeyFrameCarousel<Adapter>) inflate(layout);
        carousel.setAdapter(adapter);
        show(carousel, 300, 200);
        return carousel;
    }

    /** Runs the fling manager's ticks until it is at rest. */
    private static void settle(KeyFrameCarousel<?> carousel) {
        // Up to 300 steps of 33 ms, about 9.9 s of looper time; a fling still running after that
        // fails the assert below.
        for (int i = 0; i < 300 && carousel.getFlingManager().getMode() != FlingManager.Mode.Inactive; i++)
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
        assertEquals(FlingManager.Mode.Inactive, carousel.getFlingManager().getMode());
        draw(carousel);
    }

    private static void press(KeyFrameCarousel<?> carousel, int keyCode) {
        // A down and an up make one full key press; settle then lets the resulting movement
        // finish.
        carousel.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        carousel.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(carousel);
    }

    private static void touch(View view, long downTime, long delay, int action, float x) {
        // The y coordinate is fixed at 100, half of the 200-pixel height, so only x varies between
        // events.
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime + delay, action, x, 100, 0));
    }

    private static String text(Carousel<?> carousel) {
        return ((TextView) carousel.getSelectedView()).getText().toString();
    }

    @Test
    public void keyFrameCarouselStepsToTheNextItemByKeyAndReportsIt() throws IOException {
        KeyFrameCarousel<Adapter> carousel = carousel("keyframe_carousel");
        // A one-element array lets the anonymous listener store a value; -1 means it was never
        // called.
        final int[] reported = {-1};
        carousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reported[0] = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        press(carousel, KeyEvent.KEYCODE_DPAD_RIGHT);

        assertEquals(1, carousel.getSelectedItemPosition());
        assertEquals(1, reported[0]);
        assertEquals("b", text(carousel));
    }

    @Test
    public void fullSizeCarouselMovesBySwipeAndReportsALongPressOnTheSelectedItem() throws IOException {
        KeyFrameCarousel<Adapter> carousel = carousel("full_size_carousel");
        final int[] longPressed = {-1};
        carousel.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressed[0] = position;
                return true;
            }
        });

        long down = SystemClock.uptimeMillis();
        // The swipe starts at x 250 and moves 12 px left every 16 ms, reaching 130 at 160 ms; the
        // up at 170 ms ends 120 px left of the start.
        touch(carousel, down, 0, MotionEvent.ACTION_DOWN, 250);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            touch(carousel, down, 16 * i, MotionEvent.ACTION_MOVE, 250 - 12 * i);
        }
        touch(carousel, down, 170, MotionEvent.ACTION_UP, 130);
        settle(carousel);
        int selected = carousel.getSelectedItemPosition();
        // Only a forward move is checked, because how far the fling carries depends on its
        // measured speed.
        assertTrue(selected > 0);

        down = SystemClock.uptimeMillis();
        touch(carousel, down, 0, MotionEvent.ACTION_DOWN, 150);
        // Holding still for 1000 ms of looper time at x 150, mid-width, lets the long-press
        // timeout fire before the up.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(carousel, down, 1000, MotionEvent.ACTION_UP, 150);

        assertEquals(selected, longPressed[0]);
    }

    @Test
    public void aDragSettlesOnTheNearestItem() throws IOException {
        KeyFrameCarousel<Adapter> carousel = carousel("keyframe_carousel");
        FlingManager fling = carousel.getFlingManager();

        fling.hold();
        // A 40 px drag released with no velocity settles back on 0, while 60 px below settles on
        // 1, so the nearest-item boundary for this layout lies between 40 and 60 px.
        fling.drag(-40);
        fling.fling(0);
        settle(carousel);
        assertEquals(0, carousel.getSelectedItemPosition());

        fling.hold();
        fling.drag(-60);
        fling.fling(0);
        settle(carousel);
        assertEquals(1, carousel.getSelectedItemPosition());
    }

    @Test
    public void aWrappingCarouselGoesRoundAndAnotherStopsAtItsEnds() throws IOException {
        KeyFrameCarousel<Adapter> wrapping = carousel("keyframe_carousel");
        // From position 0, left wraps to the last item "e", and right from there wraps back to
        // "a".
        press(wrapping, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("e", text(wrapping));
        press(wrapping, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("a", text(wrapping));

        KeyFrameCarousel<Adapter> bounded = carousel("simple_carousel");
        // This layout does not wrap: left at position 0 stays there, and a strong fling stops at
        // the last position, 4.
        press(bounded, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, bounded.getSelectedItemPosition());
        bounded.getFlingManager().fling(-5000);
        settle(bounded);
        assertEquals(4, bounded.getSelectedItemPosition());
    }

    @Test
    public void aFlickOneFlingMovesOneItemHoweverFast() throws IOException {
        KeyFrameCarousel<Adapter> carousel = carousel("keyframe_carousel");
        ((BasicFlingManager) carousel.getFlingManager()).getSettings().flickOne = true;

        // With flickOne set, even a -5000 fling moves just one item, from 0 to 1.
        carousel.getFlingManager().fling(-5000);
        settle(carousel);

        assertEquals(1, carousel.getSelectedItemPosition());
    }
}
