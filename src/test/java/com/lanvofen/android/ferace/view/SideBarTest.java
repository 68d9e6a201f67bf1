package com.lanvofen.android.ferace.view;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The letter index picks the letter under the finger, once per letter, and hides its bubble on release. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SideBarTest {

    @Test
    public void picksTheLetterUnderTheFinger() {
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication());
        // 27 letters of 10 px each.
        bar.layout(0, 0, 30, 270);
        TextView bubble = new TextView(RuntimeEnvironment.getApplication());
        bar.setTextView(bubble);
        final List<String> picked = new ArrayList<>();
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                picked.add(s);
            }
        });

        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 8);     // still on A: not reported again
        touch(bar, MotionEvent.ACTION_MOVE, 125);   // M
        assertEquals("M", bubble.getText().toString());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        touch(bar, MotionEvent.ACTION_MOVE, 265);   // the last row is "#"
        touch(bar, MotionEvent.ACTION_MOVE, 400);   // below the bar: nothing
        touch(bar, MotionEvent.ACTION_UP, 400);

        assertEquals(java.util.Arrays.asList("A", "M", "#"), picked);
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
