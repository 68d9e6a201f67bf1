package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.lanvofen.android.ferace.utils.city.City;
import com.lanvofen.android.ferace.utils.city.CityDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the utils that the login, account forms, track, city and chart screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsRulesTest {

    /** Register, forgotten password and call forwarding accept only these numbers and addresses. */
    @Test
    public void formsAcceptMobileNumbersAndMailAddresses() {
        assertTrue(ValidationUtils.isMobileNO("13800138000"));
        assertTrue(ValidationUtils.isMobileNO("19912345678"));
        assertFalse(ValidationUtils.isMobileNO("12800138000"));
        assertFalse(ValidationUtils.isMobileNO("1380013800"));
        assertFalse(ValidationUtils.isMobileNO("138 0013 8000"));
        assertFalse(ValidationUtils.isMobileNO(null));
        assertTrue(ValidationUtils.isEmail("li.lei+watch@mail.example.com"));
        assertFalse(ValidationUtils.isEmail("13800138000"));
        assertFalse(ValidationUtils.isEmail("lilei@mail"));
        assertFalse(ValidationUtils.isEmail("li lei@mail.com"));
    }

    /** LoginActivity stores the DES text and reads it back; a foreign value throws (it catches that). */
    @Test
    public void savedLoginDecryptsToWhatWasStored() throws Exception {
        String stored = DesUtil.encrypt("Pa55wörd!", DesUtil.DES_KEY);
        assertNotEquals("Pa55wörd!", stored);
        assertEquals("Pa55wörd!", DesUtil.decrypt(stored, DesUtil.DES_KEY));
        try {
            DesUtil.decrypt("not saved by the app", DesUtil.DES_KEY);
            throw new AssertionError("decrypted text it never encrypted");
        } catch (Exception expected) {
            // LoginActivity then leaves the fields empty.
        }
    }

    /** A long track keeps its corners and real detours; GPS jitter under the tolerance goes. */
    @Test
    public void douglasKeepsCornersAndDropsJitter() {
        double mLat = 1 / 111319.0, mLon = mLat / Math.cos(Math.toRadians(30));
        ArrayList<LatLng> track = new ArrayList<>();
        for (int i = 0; i <= 20; i++) { // east, 10 m steps, 0.3 m jitter
            track.add(new LatLng(30 + (i % 2 == 0 ? 0.3 : -0.3) * mLat, 120 + i * 10 * mLon));
        }
        for (int i = 1; i <= 20; i++) { // then north
            track.add(new LatLng(30 + i * 10 * mLat, 120 + 200 * mLon + (i % 2 == 0 ? 0.3 : -0.3) * mLon));
        }
        List<LatLng> kept = new Douglas(track, 1.0).compress();
        assertEquals(3, kept.size());
        assertSame(track.get(0), kept.get(0));
        assertSame(track.get(20), kept.get(1));
        assertSame(track.get(40), kept.get(2));

        track.set(10, new LatLng(30 + 5 * mLat, track.get(10).longitude)); // a 5 m detour
        assertTrue(new Douglas(track, 1.0).compress().contains(track.get(10)));
    }

    /** CityPickerActivity lists the cities grouped by letter and filters as the user types pinyin. */
    @Test
    public void citiesAreFoundByPinyin() {
        CityDBManager db = new CityDBManager(RuntimeEnvironment.getApplication());
        List<City> found = db.searchCity("shang");
        assertEquals(1, found.size());
        assertEquals("上海", found.get(0).getName());
        assertEquals("S", found.get(0).getSection());
        assertEquals("深圳", db.searchCity("SHEN").get(0).getName());
        assertTrue(db.searchCity("london").isEmpty());

        List<City> all = db.getAllCities();
        assertTrue(all.size() > 10);
        List<String> sections = new ArrayList<>();
        for (City c : all) { // each letter's cities come together
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(c.getSection())) {
                assertFalse(sections.contains(c.getSection()));
                sections.add(c.getSection());
            }
        }
    }

    /** The step and sleep charts find today's slot by comparing with sleep_week_array. */
    @Test
    public void weekdayNamesMatchTheChartArray() {
        Context context = RuntimeEnvironment.getApplication();
        String[] weeks = context.getResources().getStringArray(com.hoinnet.android.cmcc.wear.R.array.sleep_week_array);
        Calendar monday = Calendar.getInstance();
        monday.set(2024, Calendar.JANUARY, 1); // a Monday
        for (int i = 0; i < 7; i++) {
            assertEquals(weeks[i], DateUtils.getWeek(context, monday.getTimeInMillis() + i * 86400000L));
        }
        assertNull(DateUtils.getPlazaTimeString(context, "yesterday"));
    }

    /** Share, dialogs and the offline prompt open over ActivityCollector.getActivity(). */
    @Test
    public void collectorKnowsTheScreenInFront() {
        Utils.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), ActivityCollector.getActivity());
        second.pause();
        first.resume();
        assertSame(first.get(), ActivityCollector.getActivity());
        ActivityCollector.finishAll();
        assertTrue(first.get().isFinishing() && second.get().isFinishing());
        first.destroy();
        second.destroy();
        assertNull(ActivityCollector.getActivity());
    }

    /** A progress box cancelled with back stays behind with its screen; the next screen shows its own. */
    @Test
    public void progressShowsOverTheScreenThatAsksForIt() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        DialogUtil.showProgress(first.get(), "Loading");
        Dialog left = ShadowDialog.getLatestDialog();
        left.cancel();
        first.pause().stop().destroy();
        DialogUtil.showProgress(Robolectric.buildActivity(Activity.class).setup().get(), "Loading");
        assertNotSame(left, ShadowDialog.getLatestDialog());
        DialogUtil.closeProgress();
    }
}
