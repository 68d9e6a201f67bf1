/*
 * End-to-end Robolectric tests of the app's health and sport screens. Each test creates an account
 * with a bound watch through AppRig and posts watch data to the /dev endpoints. It then starts
 * MainActivity logged in, clicks through to a screen, and waits on the rendered texts or on the
 * records held by AppRig.sCloud. The helper run() posts a fixed 5 km, 25 minute session, and tab()
 * logs in and switches tabs. Tests that replace a cloud route read the original from the server's
 * private mRoutes map and put it back in a finally block, because AppRig.sCloud is static and
 * later tests still need it.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.view.WheelView;
import com.lanvofen.android.ferace.view.datepicker.ChoiceDateDailog;

import host.cloud.CloudServer;
import host.media.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The health and sport jobs as a user meets them, with the watch's data uploaded to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HealthSportJobsTest extends AppRig.Jobs {

    /**
     * Runs before every test. It installs MediaStoreStandIn and grants WRITE_EXTERNAL_STORAGE, so
     * the picture saved by sharing can land in the media store that sharedImages() reads.
     */
    @Before
    public void phone() {
        MediaStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Both dates are formatted once, at class load, in the default time zone. YESTERDAY is the
     * current time minus 86,400,000 ms (24 h). The yyyy-MM-dd form is what doing_time_tv shows and
     * what run() expects at the start of its start string.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private static final String YESTERDAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

    /** A user with a watch bound to her (checked in as the watch does); returns the watch's sn. */
    private static String userWithWatch(String phone, String imei) throws Exception {
        // tab() logs in with this same password, so the two must stay equal.
        String user = AppRig.account(phone, "secret", "Ann");
        // The returned sn is the key for every /dev post and every sCloud lookup in the tests.
        return AppRig.boundWatch(user, "Ann watch", "1", "imei", imei);
    }

    /**
     * The method logs in, clicks the tab and then blocks until some text under the decor view
     * equals `shown`. This proves the tab's data came back from the cloud, not just that its
     * layout was inflated.
     */
    private static MainActivity tab(String phone, int tab, String shown) throws Exception {
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        main.findViewById(tab).performClick();
        AppRig.waitFor(shown, () -> AppRig.texts(main.getWindow().getDecorView()).contains(shown));
        return main;
    }

    @Test
    public void homeSyncAsksTheWatchAndShowsItsNewData() throws Exception {
        String sn = userWithWatch("13900000038", "860000000000038");
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "1200");
        AppRig.post("/dev/heart", "sn", sn, "heartRate", "72");
        // The session starts one second after midnight, so it falls on today. Its 5000 m appears
        // on the home card as "5.00".
        run(sn, TODAY + " 00:00:01", 2);
        MainActivity main = tab("13900000038", R.id.tab_home_rl, "1200");
        // The heart-rate and last-session cards are filled too.
        assertTrue(AppRig.texts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("72", "5.00")));
        main.findViewById(R.id.sync_img_iv).performClick();
        // Exactly one cmd record must exist for this sn before the watch can fetch it; the next
        // line fetches and checks it.
        AppRig.waitFor("the sync request", () -> AppRig.sCloud.all("cmd", "sn", sn).size() == 1);
        // The watch takes the command and uploads; the home page asks again 5 s after the sync.
        assertEquals("uploadSport", AppRig.post("/dev/commands", "sn", sn).getAsJsonArray().get(0).getAsJsonObject().get("command").getAsString());
        // These steps are posted only after the command was taken, so "2500" can appear only
        // through the home page's later re-query.
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "2500");
        // Time passes until the re-query, whenever the sync's reply came in.
        AppRig.waitFor("the new steps", () -> {
            // Each poll advances the main looper by 1 s of virtual time. The 5 s delayed query
            // therefore fires within a few polls of the sync reply, whenever that reply arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AppRig.texts(main.getWindow().getDecorView()).contains("2500");
        });
    }

    @Test
    public void stepGoalMovesTheGoalLineAndReachesHome() throws Exception {
        String sn = userWithWatch("13900000039", "860000000000039");
        // The 12345 steps exceed the default goal of 10000 that the detail shows at first.
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "12345", "calorie", "2500", "stepDistance", "8000000");
        MainActivity main = tab("13900000039", R.id.tab_home_rl, "12345");
        ((ViewGroup) main.findViewById(R.id.layout)).getChildAt(0).performClick();
        StepDetailActivity detail = AppRig.open(StepDetailActivity.class);
        AppRig.waitFor("the day's steps", () -> "12345".equals(text(detail, R.id.step_num_tv)) && "15k".equals(text(detail, R.id.x_value5_tv)));
        assertEquals("10000", text(detail, R.id.target_tv));
        // The layout weight of target_weight places the goal line in the chart. The value is kept
        // so that a larger weight after the change shows the line moved up.
        float before = ((LinearLayout.LayoutParams) detail.findViewById(R.id.target_weight).getLayoutParams()).weight;
        // A tap within 500 ms of the last counts as a double tap and is dropped.
        Thread.sleep(600);
        detail.findViewById(R.id.target_update_iv).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((WheelView) wheel.findViewById(R.id.wheelview)).setSeletion(19);
        wheel.findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("the new goal", () -> "20000".equals(text(detail, R.id.target_tv)));
        assertEquals("20k", text(detail, R.id.x_value5_tv));
        assertTrue(((LinearLayout.LayoutParams) detail.findViewById(R.id.target_weight).getLayoutParams()).weight > before);
        // The new goal is also stored at the cloud, as a target record under the watch's sn.
        assertEquals("20000", AppRig.sCloud.find("target", "sn", sn).get("target").getAsString());
        // The home page took the broadcast.
        assertEquals("20000", text(main, R.id.target_tv));
    }

    @Test
    public void sleepDetailChartsTheNight() throws Exception {
        String sn = userWithWatch("13900000040", "860000000000040");
        // The detail reads these two values as seconds. Deep sleep is 12600 s = 210 min = 03:30,
        // and the total is 12600 + 21600 = 34200 s = 570 min = 09:30, the same span as 22:00 to
        // 07:30.
        AppRig.post("/dev/sleep", "sn", sn, "starTime", YESTERDAY + " 22:00:00", "endTime", TODAY + " 07:30:00",
                "deepSleepMinit", "12600", "lightSleepMinit", "21600");
        // The home sleep card shows the 9 whole hours as "09", which proves the night has loaded.
        MainActivity main = tab("13900000040", R.id.tab_home_rl, "09");
        main.findViewById(R.id.sleep_ll).performClick();
        SleepDetailActivity detail = AppRig.open(SleepDetailActivity.class);
        // 9.5 h rounds the chart up to 10 h; last night is the selected bar.
        AppRig.waitFor("the night", () -> "09:30".equals(text(detail, R.id.sleep_duration_tv)));
        assertEquals("03:30", text(detail, R.id.depth_sleep_duration_tv));
        assertEquals("10" + detail.getString(R.string.hour), text(detail, R.id.max_sleep_tv));
        // The middle axis label is half of the rounded top: 10 h / 2 = 5 h.
        assertEquals("5" + detail.getString(R.string.hour), text(detail, R.id.mid_sleep_tv));
    }

    @Test
    public void heartRateByDayShowsMaxAndMin() throws Exception {
        String sn = userWithWatch("13900000041", "860000000000041");
        // Heart-rate times are posted as yyyyMMddHHmmss digits, so the dashes are removed from the
        // dates.
        String today = TODAY.replace("-", ""), yesterday = YESTERDAY.replace("-", "");
        AppRig.post("/dev/heart", "sn", sn, "heartRate", "58", "time", yesterday + "060000");
        AppRig.post("/dev/heart", "sn", sn, "heartRate", "131", "time", yesterday + "180000");
        // Both of today's readings are just after midnight. The later one, 97, is what the home
        // card waits for.
        AppRig.post("/dev/heart", "sn", sn, "heartRate", "64", "time", today + "000100");
        AppRig.post("/dev/heart", "sn", sn, "heartRate", "97", "time", today + "000200");
        MainActivity main = tab("13900000041", R.id.tab_home_rl, "97");
        main.findViewById(R.id.heartrate_ll).performClick();
        HearRateDetailActivity detail = AppRig.open(HearRateDetailActivity.class);
        // Today's max and min, 97 and 64, leave out yesterday's 131 and 58, so the detail filters
        // readings by day.
        AppRig.waitFor("today's max", () -> "97".equals(text(detail, R.id.max_heart_tv)));
        assertEquals("64", text(detail, R.id.min_heart_tv));
        // The previous-date arrow moves the shown day back one, which brings yesterday's 131 and
        // 58.
        detail.findViewById(R.id.date_prev_iv).performClick();
        AppRig.waitFor("yesterday's max", () -> "131".equals(text(detail, R.id.max_heart_tv)));
        assertEquals("58", text(detail, R.id.min_heart_tv));
    }

    @Test
    public void activityRingsAndTheirCalendar() throws Exception {
        String sn = userWithWatch("13900000042", "860000000000042");
        // Today's session burns 320 calories over 1500 s, which is 25 minutes.
        run(sn, TODAY + " 00:00:01", 2);
        // Yesterday's session is type 4, with 450 calories and 3600 s. It carries no samples or
        // track.
        AppRig.post("/dev/sport", "sn", sn, "type", "4", "info", "{\"startTime\":\"" + YESTERDAY + " 08:00:00\",\"endTime\":\""
                + YESTERDAY + " 09:00:00\",\"distance\":\"20000\",\"sportMinit\":\"3600\",\"calorie\":\"450\"}");
        MainActivity main = tab("13900000042", R.id.tab_home_rl, "5.00");
        main.findViewById(R.id.actvity_log_ll).performClick();
        DoingsLogActivity log = AppRig.open(DoingsLogActivity.class);
        // The second figure, 300, is the same on both days, while the first figure follows each
        // day's burned calories.
        String burned = log.getString(R.string.calories_value, "320", "300");
        AppRig.waitFor("today's rings", () -> AppRig.texts(log.getWindow().getDecorView()).contains(burned));
        assertTrue(AppRig.texts(log.getWindow().getDecorView()).contains(log.getString(R.string.sport_value, "25", "30")));
        // The breakdown: the 5000 m run in km, its 1500 s in whole minutes, its whole calories.
        assertTrue(AppRig.texts(log.getWindow().getDecorView()).contains(log.getString(R.string.sport_dis_type, log.getString(R.string.run), "5")));
        assertTrue(AppRig.texts(log.getWindow().getDecorView()).contains(log.getString(R.string.time_minuter, "25")));
        assertTrue(AppRig.texts(log.getWindow().getDecorView()).contains(log.getString(R.string.step_calorie_v, "320")));
        log.findViewById(R.id.doing_time_tv).performClick();
        DoingsLogCalendarActivity calendar = AppRig.open(DoingsLogCalendarActivity.class);
        // Each day of the month is marked with its rings: stand, sport, calorie in percent.
        Map<String, com.haibin.calendarview.Calendar> marks = field(calendar, "mStringCalendarMap");
        AppRig.waitFor("the month's rings", () -> marks.containsKey(day(0).toString()));
        // The percents are 0 stand, 83 sport and 100 calorie. The sport value is 25 of 30 minutes
        // = 83.3, shown as 83. The calorie value is 320 of 300 = 106.7, shown as 100.
        assertEquals("0,83,100", marks.get(day(0).toString()).getScheme());
        // A tap on yesterday (as the calendar reports it) brings that day's rings back.
        calendar.onCalendarSelect(day(-1), true);
        AppRig.back(calendar, log);
        String yesterday = log.getString(R.string.calories_value, "450", "300");
        AppRig.waitFor("yesterday's rings", () -> AppRig.texts(log.getWindow().getDecorView()).contains(yesterday));
        assertEquals(YESTERDAY, text(log, R.id.doing_time_tv));
        // The next day, when the cloud answers it with no data, shows empty under its date.
        CloudServer.Route rings = ReflectionHelpers.<Map<String, CloudServer.Route>>getField(AppRig.sCloud, "mRoutes").get("/api/queryDoingLogActivity");
        try {
            // Every request to this route now gets an empty JSON array.
            AppRig.sCloud.route("/api/queryDoingLogActivity", r -> new JsonArray());
            log.findViewById(R.id.next_time_iv).performClick();
            // The empty reply must clear yesterday's 450-calorie text, while the date label still
            // moves on to TODAY.
            AppRig.waitFor("the empty day", () -> !AppRig.texts(log.getWindow().getDecorView()).contains(yesterday));
            assertEquals(TODAY, text(log, R.id.doing_time_tv));
        } finally {
            AppRig.sCloud.route("/api/queryDoingLogActivity", rings);
        }
    }

    @Test
    public void sportTabSyncListsTheNewSession() throws Exception {
        String sn = userWithWatch("13900000043", "860000000000043");
        run(sn, TODAY + " 00:00:01", 2);
        // This is the sport tab, which waits until the 5.00 km session is listed.
        MainActivity main = tab("13900000043", R.id.tab_step_rl, "5.00");
        shown(main, R.id.refresh_iv).performClick();
        AppRig.waitFor("the sync request", () -> AppRig.sCloud.all("cmd", "sn", sn).size() == 1);
        // This post takes the pending command as the watch would, as in the home sync test.
        AppRig.post("/dev/commands", "sn", sn);
        // The second session, type 4, starts at 00:30, after the first ended at 00:25:01.
        run(sn, TODAY + " 00:30:00", 4);
        // Five seconds of main-looper time let the delayed re-query after the sync run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String two = main.getString(R.string.today_sport_times, "2");
        AppRig.waitFor("both sessions", () -> AppRig.texts(main.getWindow().getDecorView()).contains(two));
        // The total distance is 5000 m + 5000 m, shown as 10.00.
        assertTrue(AppRig.texts(main.getWindow().getDecorView()).contains("10.00"));
    }

    @Test
    public void aFailedSportTabSyncClosesItsLoadingDialog() throws Exception {
        String sn = userWithWatch("13900000143", "860000000000143");
        run(sn, TODAY + " 00:00:01", 2);
        MainActivity main = tab("13900000143", R.id.tab_step_rl, "5.00");
        // The original route is kept for the finally block, as in the rings test.
        CloudServer.Route push = ReflectionHelpers.<Map<String, CloudServer.Route>>getField(AppRig.sCloud, "mRoutes").get("/api/pushRefreshComm");
        try {
            // The sync request fails at the cloud (HTTP 500): the tab says so and is usable again.
            AppRig.sCloud.route("/api/pushRefreshComm", r -> {
                throw new IllegalStateException("cloud down");
            });
            shown(main, R.id.refresh_iv).performClick();
            AppRig.waitFor("the failure", () -> ShadowToast.showedToast(main.getString(R.string.sync_fail)));
            // The latest dialog is the loading dialog opened by the sync click. It must be
            // dismissed even though the request failed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AppRig.sCloud.route("/api/pushRefreshComm", push);
        }
    }

    @Test
    public void sessionDetailDrawsTrackSplitsAndCharts() throws Exception {
        String sn = userWithWatch("13900000044", "860000000000044");
        run(sn, TODAY + " 00:00:01", 2);
        // A speed sample in the middle above the session's top speed, which the chart leaves out.
        AppRig.sCloud.find("sport", "sn", sn).getAsJsonArray("samples").get(4).getAsJsonObject().addProperty("speed", "20000");
        MainActivity main = tab("13900000044", R.id.tab_step_rl, "5.00");
        ListView list = (ListView) main.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.sport_recoder_layout).performClick();
        SpecialDetailActivity detail = AppRig.open(SpecialDetailActivity.class);
        BaiduMap map = ((MapView) detail.findViewById(R.id.mapview)).getMap();
        // The map's private overlay list grows as the track segments and the flags are added.
        List<?> overlays = field(map, "mOverlays");
        // The track is drawn segment by segment; the start and end flags go on it.
        AppRig.waitFor("the track", () -> {
            // Each poll advances the main looper 100 ms, so the timed, segment-by-segment drawing
            // keeps going.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return overlays.size() >= 5;
        });
        detail.findViewById(R.id.pace_rbtn).performClick();
        AppRig.waitFor("the splits", () -> detail.findViewById(R.id.pace_lv) != null
                && ((ListView) detail.findViewById(R.id.pace_lv)).getCount() == 1 + 5);
        ListView paces = (ListView) detail.findViewById(R.id.pace_lv);
        assertEquals("5'00''", ((TextView) paces.getAdapter().getView(1, null, paces).findViewById(R.id.pace_tv)).getText().toString());
        // Heart rate, its zones, speed and height are charted.
        ListView charts = (ListView) detail.findViewById(R.id.chart_lv);
        AppRig.waitFor("the charts", () -> charts.getAdapter() != null && charts.getAdapter().getCount() == 4);
        // Item 2 is the speed chart, third in the order heart rate, zones, speed, height.
        ChartData<?> speeds = ReflectionHelpers.getField(charts.getAdapter().getItem(2), "mChartData");
        List<Entry> points = ((DataSet<Entry>) speeds.getDataSetByIndex(0)).getYVals();
        // The 10 samples lose the one with speed 20000, leaving 9 points.
        assertEquals(9, points.size());
        // The last point still sits on the last x value, so dropping a sample does not shorten the
        // axis.
        assertEquals(speeds.getXVals().size() - 1, points.get(8).getXIndex());
        // Sharing puts the map, the details and the card together into one picture. (The one share of the
        // class: ShareUtils keeps one Canvas for the process, and Robolectric frees native objects between tests.)
        detail.findViewById(R.id.menu_iv).performClick();
        AppRig.waitFor("the shared picture", () -> sharedImages() >= 1);
    }

    @Test
    public void historyFilterAndDelete() throws Exception {
        String sn = userWithWatch("13900000045", "860000000000045");
        run(sn, TODAY + " 00:00:01", 2);
        // The two sessions fall on the same day, so the list below has one group with two
        // children.
        run(sn, TODAY + " 00:30:00", 4);
        MainActivity main = tab("13900000045", R.id.tab_step_rl, "10.00");
        shown(main, R.id.more_btn).performClick();
        HistoryRecordActivity history = AppRig.open(HistoryRecordActivity.class);
        ExpandableListView records = (ExpandableListView) history.findViewById(R.id.expandablelistview);
        AppRig.waitFor("both records", () -> records.getExpandableListAdapter().getGroupCount() == 1
                && records.getExpandableListAdapter().getChildrenCount(0) == 2);
        // Filter: cycling only (the grid's third entry).
        history.findViewById(R.id.title_tv).performClick();
        GridView types = (GridView) history.findViewById(R.id.type_lv);
        // The third grid entry leaves one record. The record that survives the deletion has type
        // 2, so cycling is the type 4 session.
        types.getAdapter().getView(2, null, types).findViewById(R.id.type_layout).performClick();
        AppRig.waitFor("the cycling record", () -> records.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals(history.getString(R.string.cycling), text(history, R.id.title_tv));
        // Delete it from its swiped-open row.
        View row = records.getExpandableListAdapter().getChildView(0, 0, true, null, records);
        row.findViewById(R.id.delete_tv).performClick();
        AppRig.waitFor("the deletion", () -> records.getExpandableListAdapter().getGroupCount() == 0);
        // The cloud keeps one sport record, of type 2, so only the filtered cycling session was
        // deleted.
        assertEquals(1, AppRig.sCloud.all("sport", "sn", sn).size());
        assertEquals("2", AppRig.sCloud.all("sport", "sn", sn).get(0).get("type").getAsString());
    }

    @Test
    public void sportsCalendarMarksDaysWithSport() throws Exception {
        String sn = userWithWatch("13900000046", "860000000000046");
        run(sn, TODAY + " 00:00:01", 2);
        // Steps are posted with no time and show up under today's date on the calendar.
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "4321");
        MainActivity main = tab("13900000046", R.id.tab_mine_rl, "Ann watch");
        main.findViewById(R.id.sport_calendar_rl).performClick();
        SportsCalendarActivity calendar = AppRig.open(SportsCalendarActivity.class);
        AppRig.waitFor("today's sport", () -> "5.00".equals(text(calendar, R.id.run_tv)));
        assertEquals("4321", text(calendar, R.id.step_tv));
        // No swim session was posted, so that cell shows the empty marker.
        assertEquals("--", text(calendar, R.id.swim_tv));
        Map<String, com.haibin.calendarview.Calendar> marks = field(calendar, "mStringCalendarMap");
        assertTrue(marks.containsKey(day(0).toString()));
        // Only today is marked, because every session in this test is today's.
        assertFalse(marks.containsKey(day(-1).toString()));
    }

    @Test
    public void sportsCalendarShowsTheDayPickedInAPastMonth() throws Exception {
        String sn = userWithWatch("13900000146", "860000000000146");
        java.util.Calendar picked = java.util.Calendar.getInstance();
        // The test moves back one month and then sets day 15, which exists in every month.
        picked.add(java.util.Calendar.MONTH, -1);
        picked.set(java.util.Calendar.DAY_OF_MONTH, 15);
        // The session runs at 08:00 on that past day, so today's run cell stays empty until the
        // day is picked.
        run(sn, new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()) + " 08:00:00", 2);
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "4321");
        MainActivity main = tab("13900000146", R.id.tab_mine_rl, "Ann watch");
        main.findViewById(R.id.sport_calendar_rl).performClick();
        SportsCalendarActivity calendar = AppRig.open(SportsCalendarActivity.class);
        AppRig.waitFor("today's steps", () -> "4321".equals(text(calendar, R.id.step_tv)));
        // The 15th of last month, picked in the date dialog.
        calendar.findViewById(R.id.calendar_time_tv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ChoiceDateDailog choice = field(calendar, "dateDailog");
        // java.util.Calendar months start at 0, so adding 1 gives the month number the picker
        // takes, as day() also does.
        choice.datePicker.setSelectedItem(picked.get(java.util.Calendar.YEAR), picked.get(java.util.Calendar.MONTH) + 1, 15);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRig.waitFor("that day's run", () -> "5.00".equals(text(calendar, R.id.run_tv)));
        // The steps were posted for today only, so the picked day shows none.
        assertEquals("--", text(calendar, R.id.step_tv));
    }

    /** A 5 km session of 25 min as the watch uploads it: 5 splits, heart-rate/speed/height samples and a GPS track. */
    private static void run(String sn, String start, int type) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long t0 = f.parse(start).getTime();
        JsonObject info = new JsonObject();
        info.addProperty("startTime", start);
        // The end time is the start plus 1,500,000 ms = 25 min, matching sportMinit 1500 s.
        info.addProperty("endTime", f.format(new Date(t0 + 1500000)));
        info.addProperty("distance", "5000");
        info.addProperty("sportMinit", "1500");
        info.addProperty("calorie", "320");
        info.addProperty("maxSpeed", "15000");
        info.addProperty("averageHeartRate", "120");
        info.addProperty("maxHeartRate", "150");
        info.addProperty("maxHight", "40");
        JsonArray splits = new JsonArray(), samples = new JsonArray(), track = new JsonArray();
        SimpleDateFormat digits = new SimpleDateFormat("yyyyMMddHHmmss");
        // Five splits of 1000 m and 300 s each add up to the session's 5000 m and 1500 s, at a
        // pace of 5'00'' per km.
        for (int i = 0; i < 5; i++) {
            JsonObject split = new JsonObject();
            split.addProperty("distance", "1000");
            split.addProperty("sportCircleMinit", "300");
            split.addProperty("circleAveragePace", "5'00''");
            splits.add(split);
        }
        info.add("cicleInfoList", splits);
        // The ten samples are 150,000 ms (2.5 min) apart, covering 0 to 22.5 min. Heart rate runs
        // 100 to 145, speed 10000 to 11800 and height 20 to 29, all below the session maxima. The
        // latitude climbs 22.54 to 22.576 in steps of 0.004.
        for (int i = 0; i < 10; i++) {
            JsonObject sample = new JsonObject();
            sample.addProperty("time", digits.format(new Date(t0 + i * 150000L)));
            sample.addProperty("heartRate", String.valueOf(100 + 5 * i));
            sample.addProperty("speed", String.valueOf(10000 + 200 * i));
            sample.addProperty("high", String.valueOf(20 + i));
            samples.add(sample);
            JsonObject point = new JsonObject();
            point.addProperty("lat", String.valueOf(22.54 + 0.004 * i));
            point.addProperty("lng", "114.05");
            // Each track point carries the time of its sample, so the two series line up.
            point.addProperty("time", sample.get("time").getAsString());
            track.add(point);
        }
        // The session info, samples and track are each posted as a JSON string.
        AppRig.post("/dev/sport", "sn", sn, "type", String.valueOf(type), "info", info.toString(),
                "samples", samples.toString(), "track", track.toString());
    }

    /** Pictures the app put in the media store whose files are gone: shared, then deleted as the share ended. */
    private static int sharedImages() {
        // The method counts the rows whose DATA path no longer exists on disk. try-with-resources
        // closes the cursor.
        int n = 0;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) n++;
            }
        }
        return n;
    }

    /** A day of the calendar widget, days from today. */
    private static com.haibin.calendarview.Calendar day(int fromToday) {
        // The month is shifted to 1-based for the widget's Calendar. Its toString() is the key the
        // activities use in mStringCalendarMap.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, fromToday);
        com.haibin.calendarview.Calendar d = new com.haibin.calendarview.Calendar();
        d.setYear(c.get(java.util.Calendar.YEAR));
        d.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        d.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        return d;
    }

    /** The view of that id on the tab in front (the other tabs' fragments hold views of the same ids). */
    private static View shown(Activity a, int id) {
        List<View> found = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        for (View v : found) {
            if (v.isShown()) return v;
        }
        // The failure message names the id's resource entry, so a missing or hidden view is easy
        // to trace.
        throw new AssertionError("no shown view " + a.getResources().getResourceEntryName(id));
    }

    /**
     * A depth-first search that checks the view itself before its children, and collects hidden
     * matches too. shown() then picks the visible one.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException otherwise.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The unchecked cast means a wrong T fails only where the caller assigns the result, with
        // a ClassCastException.
        return (T) f.get(o);
    }

    private static String text(Activity a, int id) {
        // The id must name a TextView in the activity. Any other view type causes a
        // ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
