/*
 * Sends down and up touch pairs to a SlideSwitch and records each listener callback as a word in
 * calls.
 */
package audiorec.android;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideSwitchTest {
    private final StringBuilder calls = new StringBuilder();
    private final SlideSwitch slide = new SlideSwitch(RuntimeEnvironment.getApplication(), null);

    private void slide(float from, float to) {
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void slidingAcrossOpensAndBackClosesButNotWhileLocked() {
        // layout gives the switch a width of 200 px. An 80 px drag calls nothing, 150 px opens,
        // and a drag back closes. After setSlideable(false), even a full-width drag is ignored.
        slide.layout(0, 0, 200, 48);
        slide.setSlideListener(new SlideSwitch.SlideListener() {
            public void open() { calls.append("open "); }
            public void close() { calls.append("close "); }
        });
        slide(0, 80);
        assertEquals("", calls.toString());
        slide(0, 150);
        slide(150, 0);
        assertEquals("open close ", calls.toString());

        slide.setSlideable(false);
        slide(0, 200);
        assertEquals("open close ", calls.toString());
    }
}
