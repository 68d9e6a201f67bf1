/*
 * Robolectric tests that drive the Mine tab of MainActivity and the screens it opens: training
 * plans, medals, transcript, health news, today's attention, rankings, sport card order, track
 * replay, about us, update offers, feedback, FAQ, guide and messages. Each test first seeds
 * accounts, bound watches, sports records or releases on the test cloud server through AppRig. It
 * then logs in, clicks views, takes the next started screen with AppRig.open and polls with
 * AppRig.waitFor until the UI or a server table holds the expected result. UserBean.getInstance()
 * carries the login across screens, and calling destory() on it before AppRig.start() makes the
 * next start behave like a fresh launch. Private helpers find and tap views by their shown text,
 * read the latest dialog and the URL given to a WebView, and send touch gestures.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.entity.SportSortBean;
import com.lanvofen.android.ferace.entity.TrackBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.SportRunFragment;
import com.lanvofen.android.ferace.utils.VoiceRecorder;
import com.lanvofen.commcenter.utils.downloadutil.PathUtil;
import com.s1.lib.internal.RequestExecutor;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The jobs reached from the Mine tab and its screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest extends AppRig.Jobs {

    /** A release published by a test is offered at every later login: none outlives its test. */
    @After
    public void noRelease() {
        AppRig.sCloud.table("release").clear();
    }

    /** An account whose watch is bound and current (as binding leaves it); returns the watch's sn. */
    private static String watch(String user, String imei) throws Exception {
        // The returned sn keys the /dev/sport and /dev/steps posts below, and the server lookups
        // such as the myMedal row.
        return AppRig.boundWatch(user, "My watch", "1", "imei", imei);
    }

    /** Logged in, on the Mine tab. */
    private static MainActivity mine(String phone) throws Exception {
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        // After the tab click, the Mine page's training-plan row is the sign that its views exist,
        // so callers can click any Mine row as soon as this returns.
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.training_plan_rl) != null);
        return main;
    }

    /** Logged in, on the Mine tab, with the user's watch (bound at the stand-in) loaded. */
    private static MainActivity mineWatchLoaded(String phone) throws Exception {
        MainActivity main = mine(phone);
        // The Mine tab can show before the device arrives, and several screens build requests or
        // URLs from the watch sn, so this waits until UserBean holds a deviceBean.
        AppRig.waitFor("the watch", () -> UserBean.getInstance().deviceBean != null);
        return main;
    }

    private static MainActivity mineWithWatch(String phone) throws Exception {
        // The IMEI is the phone number with a two-digit prefix, so tests that use different
        // numbers never share a watch.
        watch(AppRig.account(phone, "secret", "Ann"), "86" + phone);
        return mineWatchLoaded(phone);
    }

    private static boolean shows(Activity a, String text) {
        // List.contains compares whole strings, so a text that only appears inside a longer label
        // does not count as shown.
        return AppRig.texts(a.getWindow().getDecorView()).contains(text);
    }

    private static void waitShown(Activity a, String text) throws Exception {
        try {
            // AppRig.waitFor gives up with an AssertionError, which is rethrown here with every
            // visible text listed so a failing wait shows what the screen did hold.
            AppRig.waitFor(text, () -> shows(a, text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + AppRig.texts(a.getWindow().getDecorView()));
        }
    }

    /** Taps the shown text as a user would: its clickable holder, or its row in a list. */
    private static void tap(Activity a, String text) {
        // find returns the first match in depth-first order, so when a text appears twice the one
        // earlier in the view tree is tapped.
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppRig.texts(a.getWindow().getDecorView()));
        // Walks up from the matched view. The first view with a click listener is clicked.
        // Otherwise a row inside an AdapterView gets an item click with its position and id.
        // Reaching the window root, whose parent is not a View, fails the tap.
        for (View c = v; ; c = (View) c.getParent()) {
            ViewParent p = c.getParent();
            if (c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                // getPositionForView maps the row back to its adapter position, so the click
                // reaches the list's item listener with the same position a real tap would give.
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (!(p instanceof View)) throw new AssertionError(text + " is not clickable");
        }
    }

    private static View find(View v, String text) {
        // isShown is false if this view or any ancestor is hidden, so whole hidden subtrees such
        // as inactive tab pages are skipped and cannot match.
        if (!v.isShown()) return null;
        // What the user typed is no target.
        if (v instanceof TextView && !(v instanceof EditText) && AppRig.texts(v).contains(text)) return v;
        // Children are searched in order and the search stops at the first match.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Dialog dialog() {
        // The latest dialog may already be dismissed, so isShowing is also required. That keeps a
        // closed confirm dialog from being used by the next step.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog shown");
        return d;
    }

    /** The update offer is showing. */
    private static boolean offered(Application app) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks by hand instead of calling dialog(), so a missing dialog yields false for
        // assertFalse rather than throwing. Only the new-version message counts as the offer, not
        // any other dialog.
        return d != null && d.isShowing() && app.getString(R.string.new_message_version).equals(dialogText());
    }

    private static String dialogText() {
        // Reads the message view that the app's common dialog layout provides. It throws if no
        // dialog is showing.
        return ((TextView) dialog().findViewById(R.id.dialog_msg)).getText().toString();
    }

    /** The URL the web screen was told to load (the shadow WebView fetches nothing). */
    private static String loaded(WebViewActivity web) {
        // The shadow WebView records the argument of the last loadUrl call, so tests assert on the
        // URL without any network fetch.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Like AppRig.open, but the screen's controller, for screens whose work ends in onDestroy. */
    private static <T extends Activity> ActivityController<T> controller(Class<T> kind) throws Exception {
        // Drains every intent started so far and keeps the last one naming kind. Earlier and
        // unrelated intents are discarded, so a later AppRig.open will not see them.
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && kind.getName().equals(i.getComponent().getClassName())) found = i;
        }
        if (found == null) throw new AssertionError("no " + kind.getSimpleName() + " was started");
        // setup() runs create, start and resume. Returning the controller lets the test call
        // pause, stop and destroy itself, which is when these screens send their data.
        return Robolectric.buildActivity(kind, found).setup();
    }

    @Test
    public void joinAPlanThenGiveItUp() throws Exception {
        MainActivity main = mineWithWatch("13900000047");
        // The training-plan row of the Mine tab starts the plan list screen.
        main.findViewById(R.id.training_plan_rl).performClick();
        TrainingPlanActivity plans = AppRig.open(TrainingPlanActivity.class);
        waitShown(plans, "Run 5 km");
        // The distance is formatted through the v_km string with two decimals, so 5 km shows as
        // 5.00.
        assertTrue(shows(plans, plans.getString(R.string.v_km, "5.00")));
        tap(plans, "Run 5 km");
        TrainingPlanDetialActivity offer = AppRig.open(TrainingPlanDetialActivity.class);
        // The plan's days load asynchronously into mList, and the join button is pressed only once
        // they are in.
        AppRig.waitFor("the plan's days", () -> !offer.mList.isEmpty());
        offer.findViewById(R.id.join_issued_btn).performClick();
        // Joining finishes the offer screen, and a new detail screen is started for the now-joined
        // plan, which the next open picks up.
        AppRig.waitFor("joining", offer::isFinishing);
        TrainingPlanDetialActivity mine = AppRig.open(TrainingPlanDetialActivity.class);
        AppRig.waitFor("my plan", () -> mine.mBean != null);
        // Status 1 is what the server reports for a plan the user has joined.
        assertEquals("1", mine.mBean.status);
        mine.findViewById(R.id.drop_plan_btn).performClick();
        // Giving up asks for confirmation, and the OK button of that dialog carries it out.
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("giving up", mine::isFinishing);
        // The plan list screen stays open underneath, and its menu button opens the plan history.
        plans.findViewById(R.id.menu_btn).performClick();
        PlanHistoryActivity history = AppRig.open(PlanHistoryActivity.class);
        waitShown(history, history.getString(R.string.abandoned));
        assertTrue(shows(history, "Run 5 km"));
    }

    @Test
    public void orphanTwinJoinsAndGivesUpToo() throws Exception {
        mineWithWatch("13900000147");
        // The screen is built directly from an intent carrying the plan id and name extras, with
        // no list row in between.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlanDetailsActivity.class)
                .putExtra("id", "2").putExtra("name", "Walk 3 km a day");
        PlanDetailsActivity offer = Robolectric.buildActivity(PlanDetailsActivity.class, open).setup().get();
        offer.findViewById(R.id.join_issued_btn).performClick();
        AppRig.waitFor("joining", offer::isFinishing);
        MyPlanDetialsActivity mine = AppRig.open(MyPlanDetialsActivity.class);
        AppRig.waitFor("my plan", () -> mine.mBean != null);
        assertEquals("Walk 3 km a day", mine.mBean.typename);
        // On this screen the give-up action sits on the menu button and is confirmed through the
        // dialog.
        mine.findViewById(R.id.menu_btn).performClick();
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("giving up", mine::isFinishing);
        // The server's myPlan row moves to status 3 after giving up, compared with status 1 while
        // the plan was joined.
        assertEquals("3", AppRig.sCloud.find("myPlan", "id", mine.mBean.id).get("status").getAsString());
    }

    @Test
    public void anEarnedMedalPopsUpAndIsMarkedSeen() throws Exception {
        String ann = AppRig.account("13900000048", "secret", "Ann");
        String sn = watch(ann, "860000000000048");
        // A half-hour session with distance 3000 and calorie 200 is uploaded as the watch would,
        // before login, so the medal is already earned when the medal screen loads.
        AppRig.post("/dev/sport", "sn", sn, "type", "1", "info",
                "{\"startTime\":\"2024-05-01 08:00:00\",\"endTime\":\"2024-05-01 08:30:00\",\"distance\":\"3000\",\"calorie\":\"200\"}");
        MainActivity main = mineWatchLoaded("13900000048");
        main.findViewById(R.id.my_medal_rl).performClick();
        MyMedalActivity medals = AppRig.open(MyMedalActivity.class);
        waitShown(medals, "Marathon");
        // The medal announcement is a PopupWindow, not a dialog, so it is read from the
        // application shadow's latest popup.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        List<String> popup = AppRig.texts(pop.getContentView());
        assertTrue(popup.toString(), popup.contains("First session") && popup.contains(medals.getString(R.string.medal_get_succ)));
        // The screen reports the medal as seen after showing it, and the server's remindstatus
        // becomes 2. The wait polls the server table rather than the UI.
        AppRig.waitFor("the medal marked as seen", () -> AppRig.sCloud.find("myMedal", "sn", sn).get("remindstatus").getAsInt() == 2);
    }

    @Test
    public void transcriptWithoutAWatchOffersBinding() throws Exception {
        AppRig.account("13900000049", "secret", "Ann");
        // No watch is bound for this account, so the transcript row cannot load one.
        MainActivity main = mine("13900000049");
        main.findViewById(R.id.sports_score_rl).performClick();
        // Instead of the transcript, a dialog with the unbound-device message is shown.
        assertEquals(main.getString(R.string.unbound_device), dialogText());
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
        // The OK button leads to AddDeviceActivity, the screen for binding a watch.
        AppRig.open(AddDeviceActivity.class);
    }

    @Test
    public void transcriptPageOfTheWatch() throws Exception {
        String sn = watch(AppRig.account("13900000149", "secret", "Bob"), "860000000000149");
        MainActivity bob = mineWatchLoaded("13900000149");
        bob.findViewById(R.id.sports_score_rl).performClick();
        WebViewActivity web = AppRig.open(WebViewActivity.class);
        // The transcript page URL carries the watch sn and a time parameter. Only the prefix up to
        // time= is checked, because the time value changes from run to run.
        assertTrue(loaded(web), loaded(web).contains("/transcript.html?sn=" + sn + "&time="));
        assertTrue(shows(web, web.getString(R.string.transcript)));
    }

    @Test
    public void healthNewsFromHomeMineAndTheAdvisoryScreen() throws Exception {
        AppRig.account("13900000050", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000050", "secret");
        main.findViewById(R.id.tab_home_rl).performClick();
        // The home tab's news list loads from the server; the article numbered 5 is tapped once it
        // shows.
        waitShown(main, "Health tip 5");
        tap(main, "Health tip 5");
        assertEquals(AppRig.sCloud.url() + "/web/article-5.html", loaded(AppRig.open(WebViewActivity.class)));
        main.findViewById(R.id.tab_mine_rl).performClick();
        // The Mine menu reply holds the health page URL. Clicking before getHealthNewUrl() is
        // non-empty would race that reply.
        AppRig.waitFor("the menu", () -> !main.getHealthNewUrl().isEmpty());
        main.findViewById(R.id.health_advisory_rl).performClick();
        assertEquals(AppRig.sCloud.url() + "/web/health.html", loaded(AppRig.open(WebViewActivity.class)));
        // The orphan advisory screen lists the same articles, newest first.
        HealthAdvisoryActivity advisory = Robolectric.buildActivity(HealthAdvisoryActivity.class).setup().get();
        // Waiting for the article numbered 2 ensures the list has loaded before the tap.
        waitShown(advisory, "Health tip 2");
        tap(advisory, "Health tip 2");
        assertEquals(AppRig.sCloud.url() + "/web/article-2.html", loaded(AppRig.open(WebViewActivity.class)));
    }

    @Test
    @Config(qualifiers = "zh")
    public void todaysAttentionSavesTopicsAndCity() throws Exception {
        MainActivity main = mineWithWatch("13900000051");
        main.findViewById(R.id.attention_rl).performClick();
        // The attention screen saves its choices in onDestroy, so it is taken as a controller that
        // the test can destroy.
        ActivityController<TodayAttentionActivity> c = controller(TodayAttentionActivity.class);
        TodayAttentionActivity attention = c.get();
        waitShown(attention, "Weather");
        // Choosing Weather before a city is set only shows a toast asking for a city.
        tap(attention, "Weather");
        AppRig.waitFor("the city hint", () -> attention.getString(R.string.please_set_attention_city)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        tap(attention, attention.getString(R.string.city));
        CityPickerActivity picker = AppRig.open(CityPickerActivity.class);
        // The picker's city list fills asynchronously and is searched only after it has rows.
        AppRig.waitFor("the cities", () -> ((AdapterView<?>) picker.findViewById(R.id.listview)).getCount() > 0);
        ((EditText) picker.findViewById(R.id.edit_et)).setText("北京");
        AppRig.waitFor("Beijing", () -> shows(picker, "北京"));
        tap(picker, "北京");
        // AppRig.back returns from the picker to the attention screen, which then shows the chosen
        // city.
        AppRig.back(picker, attention);
        waitShown(attention, "北京");
        // Weather is selected now that a city exists, then News, then the push switch is toggled.
        tap(attention, "Weather");
        tap(attention, "News");
        attention.findViewById(R.id.push_switch_layout).performClick();
        // Destroying the screen sends the subscription, and the wait polls the server's subscribe
        // table for this user's row.
        c.pause().stop().destroy();
        AppRig.waitFor("the saved subscriptions", () -> AppRig.sCloud.find("subscribe", "userId",
                UserBean.getInstance().userid) != null);
        JsonObject saved = AppRig.sCloud.find("subscribe", "userId", UserBean.getInstance().userid);
        assertEquals(1, saved.get("status").getAsInt());
        // Topic 1 is saved with the chosen city as its value and topic 2 with an empty value.
        // Status 1 follows the push switch tap.
        assertEquals("[{\"id\":\"1\",\"value\":\"北京\"},{\"id\":\"2\",\"value\":\"\"}]", saved.get("content").toString());
    }

    @Test
    public void rankingsShowTheTopThreeAndMe() throws Exception {
        String ann = AppRig.account("13900000052", "secret", "Ann");
        String[] names = {"Bob", "Cid", "Dan"};
        // The main account's watch reports 500 steps, below every followed account.
        AppRig.post("/dev/steps", "sn", watch(ann, "860000000000052"), "stepNum", "500");
        for (int i = 0; i < names.length; i++) {
            String id = AppRig.account("1390000015" + i, "secret", names[i]);
            // For i = 0, 1, 2 the followed accounts get 9000, 8000 and 7000 steps, so they rank
            // first, second and third in that order.
            AppRig.post("/dev/steps", "sn", watch(id, "86000000000015" + i), "stepNum", String.valueOf(9000 - i * 1000));
            // Type 0 makes the main account follow each new account, so they appear in its
            // ranking.
            AppRig.post("/api/focusOrCancel", "userid", ann, "focusid", id, "type", "0");
        }
        mineWatchLoaded("13900000052");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RankingListActivity.class)
                .putExtra("type", RankingListActivity.TYPE_STEP);
        ActivityController<RankingListActivity> c = Robolectric.buildActivity(RankingListActivity.class, open).setup();
        RankingListActivity ranks = c.get();
        waitShown(ranks, "Dan");
        List<String> shown = AppRig.texts(ranks.getWindow().getDecorView());
        // Shows the top three by name, with the first and third step counts, and the main account
        // at rank 4 with its 500 steps.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Bob", "9000 steps", "Cid", "Dan", "7000 steps", "4", "Ann", "500 steps")));
        // The page built again after a swipe to the last one and back, and after a turn of the
        // phone, shows the same step ranking.
        List<String> steps = stepPage(ranks);
        ViewPager pager = ranks.findViewById(R.id.viewpager);
        // Moving to page 4 and back without animation lets the pager drop and rebuild the step
        // page, which must then show the same rows.
        pager.setCurrentItem(4, false);
        pager.setCurrentItem(0, false);
        assertEquals(steps, stepPage(ranks));
        // recreate() rebuilds the activity as a configuration change does, and the rebuilt step
        // page must match too.
        assertEquals(steps, stepPage(c.recreate().get()));
    }

    /** The texts of the step ranking's page, once its rows are in. */
    private static List<String> stepPage(FragmentActivity ranks) throws Exception {
        // A one-slot array lets the polling lambda hand the found page out, since a lambda may
        // only capture effectively final locals.
        View[] page = new View[1];
        AppRig.waitFor("the step ranking", () -> {
            for (Fragment f : ranks.getSupportFragmentManager().getFragments()) {
                // The step page is the fragment whose type_key argument equals TYPE_STEP.
                // Fragments without a view yet are skipped.
                if (f.getView() != null && f.getArguments().getInt("type_key") == RankingListActivity.TYPE_STEP) page[0] = f.getView();
            }
            // The name of the third-ranked account appearing marks that the rows have loaded, not
            // just the empty page.
            return page[0] != null && AppRig.texts(page[0]).contains("Dan");
        });
        return AppRig.texts(page[0]);
    }

    @Test
    public void rankingsLeftBeforeTheirReply() throws Exception {
        String ann = AppRig.account("13900000154", "secret", "Ann");
        AppRig.post("/dev/steps", "sn", watch(ann, "860000000000154"), "stepNum", "500");
        mineWatchLoaded("13900000154");
        // Requests run on this shared pool, so its task counters show when their replies have been
        // delivered.
        ThreadPoolExecutor requests = RequestExecutor.getThreadPoolExecutor();
        ActivityController<RankingListActivity> c = Robolectric.buildActivity(RankingListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), RankingListActivity.class).putExtra("type", RankingListActivity.TYPE_STEP)).setup();
        // The task count right after setup includes the requests the ranking screen just sent.
        long sent = requests.getTaskCount();
        c.pause().stop().destroy();
        // Once the completed count reaches that number, every reply has come back to a destroyed
        // screen.
        AppRig.waitFor("the replies", () -> requests.getCompletedTaskCount() >= sent);
        // Running the main looper delivers any callbacks those replies posted. The test passes if
        // handling them after destroy throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row of the list and drops it on another, as a finger does. */
    private static void drag(ListView list, int from, int to) {
        View a = list.getChildAt(from), b = list.getChildAt(to);
        long down = SystemClock.uptimeMillis();
        // ACTION_DOWN at x 10 in the vertical middle of the source row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, a.getTop() + a.getHeight() / 2f, 0));
        // Advancing the clock by one second, longer than the platform long-press timeout, lets the
        // list's long press start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long now = SystemClock.uptimeMillis();
        float y = b.getTop() + b.getHeight() / 2f;
        // Move and up share the down time and land on the middle of the target row, which drops
        // the dragged row there.
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static String order(SportSortSettingActivity sort) {
        ListView list = sort.findViewById(R.id.sport_listview);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SportSortBean b = (SportSortBean) list.getAdapter().getItem(i);
            // Each item becomes its type followed by + when shown or - when hidden. For example, a
            // list of type 2 shown and type 8 hidden gives "2+ 8-".
            out.append(b.getType()).append(b.isDisp() ? "+" : "-").append(' ');
        }
        // trim drops the space after the last item.
        return out.toString().trim();
    }

    @Test
    public void sportCardOrderIsKeptAndTheSportTabRebuilt() throws Exception {
        AppRig.account("13900000053", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000053", "secret");
        // Built directly with default settings while MainActivity stays open, so the main screen's
        // reaction to the saved order can be checked.
        ActivityController<SportSortSettingActivity> c = Robolectric.buildActivity(SportSortSettingActivity.class).setup();
        SportSortSettingActivity sort = c.get();
        assertEquals("2+ 3+ 8+ 4+ 1+ 9+", order(sort));
        // Dragging row 0 onto row 1 swaps the first two cards: "2+ 3+ ..." becomes "3+ 2+ ...".
        drag(sort.findViewById(R.id.sport_listview), 0, 1);
        ((ListView) sort.findViewById(R.id.sport_listview)).getChildAt(2).findViewById(R.id.sport_switch_cb).performClick();
        // Destroying the screen saves the order, after which the main screen switches to the sport
        // tab.
        c.pause().stop().destroy();
        AppRig.waitFor("the sport tab", () -> main.findViewById(R.id.tab_step_tv).isSelected());
        // A fresh sort screen loads the saved order: 3+ 2+ 8- 4+ 1+ 9+, with only the first two
        // swapped and type 8 hidden.
        assertEquals("3+ 2+ 8- 4+ 1+ 9+", order(Robolectric.buildActivity(SportSortSettingActivity.class).setup().get()));
    }

    @Test
    public void aRunCardShowsTheLastRun() throws Exception {
        String sn = watch(AppRig.account("13900000153", "secret", "Ann"), "860000000000153");
        // A type 2 session of 5000 distance and 1800 sportMinit, uploaded before login, is the
        // last run the card reads.
        AppRig.post("/dev/sport", "sn", sn, "type", "2", "info", "{\"startTime\":\"2024-05-01 08:00:00\",\"endTime\":"
                + "\"2024-05-01 08:30:00\",\"distance\":\"5000\",\"sportMinit\":\"1800\",\"calorie\":\"2500\"}");
        mineWatchLoaded("13900000153");
        // The card is an orphan: hosted here as the sport tab would host it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SportRunFragment.newInstance()).commitNow();
        // The card's sync line formats the start time and the run label into the
        // step_last_sync_time string.
        String synced = host.getString(R.string.step_last_sync_time, "2024-05-01 08:00:00", host.getString(R.string.run));
        waitShown(host, synced);
        assertTrue(shows(host, "2"));
    }

    @Test
    public void aTapOnASessionsTrackReplaysIt() throws Exception {
        String sn = watch(AppRig.account("13900000054", "secret", "Ann"), "8613900000054");
        // A run with its track, uploaded as the watch does.
        JsonArray track = new JsonArray();
        List<LatLng> given = new ArrayList<>();
        // Six points at the same longitude, with latitudes 22.54, 22.544, 22.548, 22.552, 22.556
        // and 22.56.
        for (int i = 0; i < 6; i++) {
            TrackBean p = new TrackBean();
            p.lat = String.valueOf(22.54 + 0.004 * i);
            p.lng = "114.05";
            track.add(CloudServer.obj("lat", p.lat, "lng", p.lng));
            given.add(p.getLatLng());
        }
        // Dated today so the session falls in the sport tab's current list.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        AppRig.post("/dev/sport", "sn", sn, "type", "2", "info", "{\"startTime\":\"" + today + " 00:00:01\",\"endTime\":\""
                + today + " 00:30:01\",\"distance\":\"5000\",\"sportMinit\":\"1800\",\"calorie\":\"2500\"}", "track", track.toString());
        MainActivity main = AppRig.startLoggedIn("13900000054", "secret");
        main.findViewById(R.id.tab_step_rl).performClick();
        // The session row shows its 5000 distance as 5.00 once loaded.
        AppRig.waitFor("the session", () -> shows(main, "5.00"));
        ListView list = (ListView) main.findViewById(R.id.listview);
        // Builds row 0 through the adapter and clicks its record layout, which opens the session's
        // detail screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sport_recoder_layout).performClick();
        // The session opens on its track page; the map shows once the track is drawn and fitted.
        SpecialDetailActivity detail = AppRig.open(SpecialDetailActivity.class);
        View map = detail.findViewById(R.id.mapview);
        AppRig.waitFor("the track page", () -> {
            // Each poll advances the main looper clock by 100 ms so posted map work runs until the
            // map view is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return map.isShown();
        });
        map.performClick();
        TrackActivity replay = AppRig.open(TrackActivity.class);
        // Two and a half seconds of looper time let the replay run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The map library keeps its overlays, each overlay's options and a polyline's points in
        // private fields, read here by reflection.
        Field f = BaiduMap.class.getDeclaredField("mOverlays"), options = Overlay.class.getDeclaredField("mOptions"),
                points = PolylineOptions.class.getDeclaredField("mPoints");
        f.setAccessible(true);
        options.setAccessible(true);
        points.setAccessible(true);
        List<?> overlays = (List<?>) f.get(((MapView) replay.findViewById(R.id.mapview)).getMap());
        // The first point is dropped as a fix; each segment runs on to the next of the points given.
        List<Double> drawn = new ArrayList<>(), expected = new ArrayList<>();
        for (Object o : overlays) {
            // Only polyline overlays are kept, and from each its second point's latitude, in
            // drawing order.
            if (options.get(o) instanceof PolylineOptions) drawn.add(((List<LatLng>) points.get(options.get(o))).get(1).latitude);
        }
        // Expected latitudes are those of given points 2 to 5: 22.548, 22.552, 22.556 and 22.56.
        for (LatLng p : given.subList(2, 6)) expected.add(p.latitude);
        assertEquals(expected, drawn);
        // Replayed to the end.
        assertTrue(replay.findViewById(R.id.menu_iv).isEnabled());
        assertTrue(AppRig.texts(replay.getWindow().getDecorView()).containsAll(Arrays.asList("5.00", "2")));
    }

    @Test
    public void aboutUsListsTheMenuLinks() throws Exception {
        AppRig.account("13900000078", "secret", "Ann");
        MainActivity main = mine("13900000078");
        // mAboutJsonData holds the menu links from the server, which About us lists.
        AppRig.waitFor("the menu", () -> main.mAboutJsonData != null);
        main.findViewById(R.id.about_us_rl).performClick();
        AboutUsActivity about = AppRig.open(AboutUsActivity.class);
        waitShown(about, "Privacy policy");
        tap(about, "Privacy policy");
        assertEquals(AppRig.sCloud.url() + "/web/privacy.html", loaded(AppRig.open(WebViewActivity.class)));
        // The share entry opens a WebView screen whose menu button is visible.
        tap(about, "应用分享");
        assertTrue(AppRig.open(WebViewActivity.class).findViewById(R.id.menu_btn).isShown());
    }

    @Test
    public void aNewReleaseIsOfferedAgainAtTheNextStartAndDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A release for this package is published on the server before any login.
        AppRig.post("/test/release", "apppackname", app.getPackageName(), "version", "9990", "versionName", "9.9.9", "apk", "PK-apk-bytes");
        // The storage permission and install permission let the download and the install prompt go
        // ahead without system dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppRig.account("13900000079", "secret", "Ann");
        mine("13900000079");
        // Learnt once the user's info comes in: at this login, or else at the next start.
        UserBean.getInstance().destory();
        AppRig.start();
        AppRig.waitFor("the update offer", () -> offered(app));
        // Not forced: put off, which keeps the user logged in.
        dialog().findViewById(R.id.dialog_cancel_btn).performClick();
        // The next start offers it again, at once.
        UserBean.getInstance().destory();
        MainActivity next = (MainActivity) AppRig.start();
        assertTrue(offered(app));
        // The OK button is one a user can see and tap: it has a height and a label.
        TextView ok = (TextView) dialog().findViewById(R.id.dialog_ok_btn);
        // A height above zero shows the dialog was laid out, and the text length shows the button
        // has a label.
        assertTrue(ok.getHeight() > 0 && ok.getText().length() > 0);
        ok.performClick();
        Intent[] install = new Intent[1];
        AppRig.waitFor("the install prompt", () -> {
            // Each poll advances 500 ms so the download can progress. The started intents are
            // drained until an ACTION_VIEW one, the install prompt, appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            }
            return install[0] != null;
        });
        // This MIME type marks the data as an Android package for the installer.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The prompt names the downloaded package through the app's file provider.
        assertEquals(app.getPackageName() + ".fileProvider", install[0].getData().getAuthority());
        // The file name is the last path segment of the content URI, looked up in the app's
        // download folder.
        File apk = new File(PathUtil.getDownloadPath(app)
                + install[0].getData().getLastPathSegment());
        // The downloaded file holds exactly the apk bytes published with the release.
        assertEquals("PK-apk-bytes", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // About us marks the version as new (the red dot).
        next.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> next.findViewById(R.id.about_us_rl) != null);
        next.findViewById(R.id.about_us_rl).performClick();
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the drawable to
        // the right of the version text.
        assertTrue(((TextView) AppRig.open(AboutUsActivity.class).findViewById(R.id.version_tv)).getCompoundDrawables()[2] != null);
    }

    @Test
    public void withNoReleaseNothingIsOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRig.account("13900000279", "secret", "Ann");
        MainActivity main = mine("13900000279");
        // The session sn comes with the user's info, and the version check is started only after
        // it is set.
        AppRig.waitFor("the session", () -> UserBean.getInstance().sn != null);
        main.findViewById(R.id.about_us_rl).performClick();
        AppRig.open(AboutUsActivity.class).findViewById(R.id.version_rl).performClick();
        // With no release, the check answers with the checkout_up_message toast and no dialog.
        AppRig.waitFor("the answer", () -> app.getString(R.string.checkout_up_message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(offered(app));
        UserBean.getInstance().destory();
        // The user is still logged in, so a fresh start lands on MainActivity, again with no
        // offer.
        assertTrue(AppRig.start() instanceof MainActivity);
        assertFalse(offered(app));
    }

    @Test
    public void refusingAForcedUpdateLogsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // isforced 1 marks the release as one the user may not put off.
        AppRig.post("/test/release", "apppackname", app.getPackageName(), "version", "9991", "versionName", "9.9.9.1", "isforced", "1", "apk", "PK");
        AppRig.account("13900000179", "secret", "Ann");
        MainActivity main = mine("13900000179");
        AppRig.waitFor("the session", () -> UserBean.getInstance().sn != null);
        main.findViewById(R.id.about_us_rl).performClick();
        AppRig.open(AboutUsActivity.class).findViewById(R.id.version_rl).performClick();
        AppRig.waitFor("the update offer", () -> offered(app));
        // Cancelling a forced update logs out: the login screen is started, MainActivity finishes
        // and UserBean's userid is cleared.
        dialog().findViewById(R.id.dialog_cancel_btn).performClick();
        AppRig.open(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(null, UserBean.getInstance().userid);
    }

    @Test
    public void feedbackWithTextPictureAndVoiceIsSent() throws Exception {
        // External storage is reported as mounted to the code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String ann = AppRig.account("13900000080", "secret", "Ann");
        MainActivity main = mine("13900000080");
        main.findViewById(R.id.about_us_rl).performClick();
        AppRig.open(AboutUsActivity.class).findViewById(R.id.feed_back_rl).performClick();
        FeedbackActivity feedback = AppRig.open(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.more_yjfk_content)).setText("The strap came loose");
        // The picture: the picker answers with a photo on the phone.
        AdapterView<?> grid = feedback.findViewById(R.id.feed_back_gridview);
        // Clicking grid item 0 starts the photo picker, which the next lines check.
        grid.performItemClick(grid.getAdapter().getView(0, null, (ViewGroup) grid), 0, 0);
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());
        File photo = new File(feedback.getCacheDir(), "strap.jpg");
        Files.write(photo.toPath(), "JPEG".getBytes("UTF-8"));
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(photo.getPath()));
        // The picker's answer is delivered as a result with a select_result list holding the one
        // photo path.
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // The voice: held for two seconds while the microphone writes its file.
        View hold = feedback.findViewById(R.id.fback_sound_btn);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN on the sound button starts recording; ACTION_UP after two seconds ends it.
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The shadow microphone writes nothing, so the test writes what it would have captured.
        Field recorder = FeedbackActivity.class.getDeclaredField("mVoiceRecorder");
        recorder.setAccessible(true);
        String voice = ((VoiceRecorder) recorder.get(feedback)).getVoiceFilePath();
        // A few bytes are written at that path so the voice upload has a file to send.
        Files.write(new File(voice).toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        t = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // After release, the recorded voice row becomes visible.
        assertTrue(feedback.findViewById(R.id.fback_sound_ll).isShown());
        feedback.findViewById(R.id.more_yjfk_ok).performClick();
        AppRig.waitFor("the thanks", () -> feedback.getString(R.string.send_success)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        JsonObject sent = AppRig.sCloud.find("feedback", "userId", ann);
        assertEquals("The strap came loose", sent.get("remark").getAsString());
        // The server saves the uploaded picture's URL, which keeps the original file name at its
        // end.
        assertTrue(sent.get("picUrl").getAsString().endsWith("strap.jpg"));
    }

    @Test
    public void faqOpensTheArticle() throws Exception {
        AppRig.account("13900000081", "secret", "Ann");
        MainActivity main = mine("13900000081");
        main.findViewById(R.id.help_rl).performClick();
        CommonProblemActivity help = AppRig.open(CommonProblemActivity.class);
        waitShown(help, "Device");
        tap(help, "Device");
        // Tapping a category opens its list of questions, and tapping a question opens its article
        // page in a WebView.
        CommonProblemDetailActivity device = AppRig.open(CommonProblemDetailActivity.class);
        waitShown(device, "How do I bind a watch?");
        tap(device, "How do I bind a watch?");
        assertEquals(AppRig.sCloud.url() + "/faq/bind.html", loaded(AppRig.open(WebViewActivity.class)));
    }

    @Test
    public void guidePageIsHandedToTheWebView() throws Exception {
        AppRig.account("13900000082", "secret", "Ann");
        MainActivity main = mine("13900000082");
        main.findViewById(R.id.operate_guide_rl).performClick();
        WebViewActivity web = AppRig.open(WebViewActivity.class);
        // Only handed over: the test's WebView fetches nothing, so the code's own host is never called.
        assertEquals("http://help.example/guide/", loaded(web));
        // The web screen's title shows the operate_guide string.
        assertTrue(shows(web, web.getString(R.string.operate_guide)));
    }

    @Test
    public void messagesListShowsItsEntries() throws Exception {
        // Built directly with no server data set up, and waits for its first day header.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitShown(messages, "星期二");
        // Redrawn (as on a scroll), each row is filled from empty: two days, two entries each, each shown once.
        ((BaseAdapter) ((ListView) messages.findViewById(R.id.message_listview)).getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> shown = AppRig.texts(messages.getWindow().getDecorView());
        // Exact counts instead of contains: a row filled twice, or left with old content, would
        // change these numbers.
        assertEquals(shown.toString(), 4, Collections.frequency(shown, "WL008有版本更新"));
        assertEquals(4, Collections.frequency(shown, "2017-01-08 16:05"));
        assertEquals(1, Collections.frequency(shown, "星期一"));
    }
}
