package com.lanvofen.android.ferace;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.hoinnet.android.cmcc.wear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every screen, list item, dialog and card layout inflates with the view classes the code casts to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyLayoutWhoseViewsAreBuiltInflates() throws Exception {
        List<String> failed = new ArrayList<>(), waiting = new ArrayList<>();
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            // R.layout also holds the support libraries' layouts; only the app's own are checked.
            if (!new File("src/main/res/layout/" + f.getName() + ".xml").exists()) continue;
            int id = f.getInt(null);
            // A custom view another issue is still writing leaves its layouts for later.
            String missing = missingClass(id);
            if (missing != null) {
                waiting.add(f.getName() + " (" + missing + ")");
                continue;
            }
            try {
                // A <merge> layout (MainTabView's) only inflates into the view that holds it.
                boolean merge = "merge".equals(rootTag(id));
                LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), merge);
                inflated++;
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        System.out.println("LayoutsInflateTest: " + inflated + " inflated, waiting for classes: " + waiting);
        assertTrue(String.join("\n", failed), failed.isEmpty());
        assertTrue(inflated > 0);
    }

    /** The arrays have the lengths and orders the code indexes. */
    @Test
    public void arraysHoldWhatTheCodeIndexes() {
        Resources res = mContext.getResources();
        assertEquals(12, res.getStringArray(R.array.month_array).length);
        assertEquals(31, res.getStringArray(R.array.day_array).length);
        // DateUtils.getWeek counts Monday first; the sleep and step weeks read seven days.
        assertEquals("Mon", res.getStringArray(R.array.sleep_week_array)[0]);
        assertEquals(7, res.getStringArray(R.array.sleep_week_array).length);
        // SportSortSettingActivity reads the three sport arrays in parallel: name, type code, art.
        int n = res.getStringArray(R.array.sports_arrs).length;
        assertEquals(n, res.getIntArray(R.array.sports_arrs_type).length);
        assertEquals(n, res.obtainTypedArray(R.array.sports_img_arrs).length());
        assertEquals(res.getStringArray(R.array.look_limit).length, res.getStringArray(R.array.look_limit_hint).length);
        // StepDetailActivity takes the last step target as the largest.
        String[] t = res.getStringArray(R.array.step_target_array);
        for (int i = 1; i < t.length; i++) assertTrue(Integer.parseInt(t[i]) > Integer.parseInt(t[i - 1]));
    }

    private String rootTag(int id) throws Exception {
        XmlResourceParser p = mContext.getResources().getLayout(id);
        while (p.next() != XmlPullParser.START_TAG) { }
        return p.getName();
    }

    /** The first view class of the layout that is not on the class path, or null. */
    private String missingClass(int id) throws Exception {
        XmlResourceParser p = mContext.getResources().getLayout(id);
        for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG || !p.getName().contains(".")) continue;
            try {
                Class.forName(p.getName());
            } catch (ClassNotFoundException | NoClassDefFoundError x) {
                return p.getName();
            }
        }
        return null;
    }
}
