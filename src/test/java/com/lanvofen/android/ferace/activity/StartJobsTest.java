/*
 * Runs the app's start-up journeys end to end under Robolectric: registering with a texted or
 * mailed code, logging in with a wrong and then the right password, a saved login on a fresh
 * start, logging out, and filling each main tab from cloud data. Each test first seeds the cloud
 * through AppRig (account, boundWatch, post), then drives real activities by clicking their views.
 * It polls with AppRig.waitFor because results arrive asynchronously after the click. A screen is
 * reached with AppRig.open after the click that starts it, and left with AppRig.back. The location
 * properties one test sets are cleared by leavePlace after every test.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.view.CustomEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The jobs at the program's start, as a user meets them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppRig.Jobs {

    /**
     * Clears the three location properties that tabsSwitchEachFilledFromTheCloud sets, so they do
     * not carry into later tests in the same JVM. Clearing a property that was never set just
     * returns null, so this is harmless after the other tests.
     */
    @After
    public void leavePlace() {
        for (String p : new String[] {"baidu.location.lat", "baidu.location.lon", "baidu.location.city"}) System.clearProperty(p);
    }

    /**
     * Types by setting the text on the field directly; the view under id must be a CustomEditText,
     * or the cast throws ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((CustomEditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerFillsTheLoginForm() throws Exception {
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.regist_tv).performClick();
        // The register link's click started this screen, so AppRig.open has to come after that
        // click.
        RegisterOrForgetActivity reg = AppRig.open(RegisterOrForgetActivity.class);
        type(reg, R.id.phone_number_et, "13900000004");
        ((CustomEditText) reg.findViewById(R.id.vercode_et)).getMenu().performClick();
        // AppRig.code stays null until a code exists for this number, so the wait ends once the
        // request has gone through; the same code is typed back at the next line.
        AppRig.waitFor("the SMS code", () -> AppRig.code("13900000004") != null);
        type(reg, R.id.vercode_et, AppRig.code("13900000004"));
        reg.findViewById(R.id.confirm_btn).performClick();
        // The code is checked asynchronously after confirm, so the test waits until the register
        // screen has started its next activity before opening the password screen.
        AppRig.waitFor("the password screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
        SetOrUpdatePasswordActivity set = AppRig.open(SetOrUpdatePasswordActivity.class);
        type(set, R.id.first_pwd_et, "secret4");
        type(set, R.id.second_pwd_et, "secret4");
        set.findViewById(R.id.confirm_btn).performClick();
        // The password screen finishing marks the registration as done. The two back steps then
        // return to the login screen, whose fields must hold the new number and password.
        AppRig.waitFor("registration", set::isFinishing);
        AppRig.back(set, reg);
        AppRig.back(reg, login);
        assertEquals("13900000004", ((CustomEditText) login.findViewById(R.id.account_et)).getText().toString());
        assertEquals("secret4", ((CustomEditText) login.findViewById(R.id.password_et)).getText().toString());
    }

    @Test
    public void registerWithAnEmailGetsTheCode() throws Exception {
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.regist_tv).performClick();
        RegisterOrForgetActivity reg = AppRig.open(RegisterOrForgetActivity.class);
        // An email address goes into the phone field, and the code is then looked up by that
        // address.
        type(reg, R.id.phone_number_et, "ann@example.com");
        ((CustomEditText) reg.findViewById(R.id.vercode_et)).getMenu().performClick();
        AppRig.waitFor("the mailed code", () -> AppRig.code("ann@example.com") != null);
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        // The account is seeded before the app starts, so the right password can log in later in
        // this test.
        AppRig.account("13900000002", "secret2", "Ann");
        Activity login = AppRig.start();
        AppRig.logIn(login, "13900000002", "wrong");
        // String.valueOf turns a missing toast text into "null", so the check stays false rather
        // than throwing until the error toast appears.
        AppRig.waitFor("the error", () -> "wrong password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        // A fresh start that logs in with the right password; the name seeded above, Ann, must
        // then appear on the Mine tab.
        MainActivity main = AppRig.startLoggedIn("13900000002", "secret2");
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the profile on the Mine tab", () -> AppRig.texts(main.getWindow().getDecorView()).contains("Ann"));
        // the phone permissions asked at start include the one the watch's hang-up needs
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ANSWER_PHONE_CALLS));
    }

    @Test
    public void nextStartRestoresTheUser() throws Exception {
        AppRig.account("13900000001", "secret1", "Ann");
        AppRig.startLoggedIn("13900000001", "secret1");
        // The next start is a new process: nothing of the user is left in memory.
        UserBean.getInstance().destory();
        // With the in-memory user cleared, landing straight on MainActivity with mobileNo back
        // must come from what the earlier login left stored.
        assertTrue(AppRig.start() instanceof MainActivity);
        assertEquals("13900000001", UserBean.getInstance().mobileNo);
    }

    @Test
    public void logOutReturnsToLoginForGood() throws Exception {
        AppRig.account("13900000010", "secret0", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000010", "secret0");
        main.findViewById(R.id.tab_mine_rl).performClick();
        // The Mine tab's views are built after the click, so details_layout is clicked only once
        // it exists.
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.details_layout) != null);
        main.findViewById(R.id.details_layout).performClick();
        AppRig.open(PersonalDetailsActivity.class).findViewById(R.id.exit_btn).performClick();
        // Logging out must finish MainActivity too, not just the details screen.
        AppRig.waitFor("the other screens to close", main::isFinishing);
        AppRig.open(LoginActivity.class);
        // Clearing the in-memory user again makes the start below rely on stored state alone;
        // getting LoginActivity shows that the logout dropped the saved login.
        UserBean.getInstance().destory();
        assertTrue(AppRig.start() instanceof LoginActivity);
    }

    @Test
    public void tabsSwitchEachFilledFromTheCloud() throws Exception {
        // The value account returns identifies the user in later calls: it fills
        // appointment.userid for Bob and is the owner passed to boundWatch for Ann.
        String ann = AppRig.account("13900000077", "secret7", "Ann");
        // Where the phone is.
        System.setProperty("baidu.location.lat", "39.915");
        System.setProperty("baidu.location.lon", "116.404");
        System.setProperty("baidu.location.city", "Beijing");
        String bob = AppRig.account("13900000078", "secret8", "Bob");
        // Bob owns this appointment, so the yueba page has something to recommend to Ann.
        AppRig.post("/api/createAppointment", "appointment.userid", bob, "appointment.name", "Evening run");
        // Ann's watch, bound to her, has counted her steps and a 5 km run today.
        String sn = AppRig.boundWatch(ann, "Ann watch", "1", "imei", "860000000000077");
        AppRig.post("/dev/steps", "sn", sn, "stepNum", "4321");
        // The run is dated today, because the step tab must show it among today's figures; a fixed
        // date would make the test depend on the day it runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The distance 5000 must appear as "5.00" on the step tab (shown[2]). The 4321 steps
        // posted above must appear on the home tab (shown[1]).
        AppRig.post("/dev/sport", "sn", sn, "type", "1", "info", "{\"startTime\":\"" + today + " 00:00:01\",\"endTime\":\""
                + today + " 00:25:01\",\"distance\":\"5000\",\"sportMinit\":\"1500\",\"calorie\":\"300\"}");
        MainActivity main = AppRig.startLoggedIn("13900000077", "secret7");
        // tabs and shown are parallel arrays: clicking tabs[i] must bring shown[i] on screen. For
        // example, the Mine tab must show the watch name "Ann watch".
        int[] tabs = {R.id.tab_moments_rl, R.id.tab_home_rl, R.id.tab_step_rl, R.id.tab_mine_rl};
        String[] shown = {"Evening run", "4321", "5.00", "Ann watch"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The moments tab opens on another page first. Its yueba button can only be clicked
            // once it exists, and Bob's appointment shows only after that click.
            if (tabs[i] == R.id.tab_moments_rl) {
                // Ann is in no yueba yet: its page recommends Bob's.
                AppRig.waitFor("moments", () -> main.findViewById(R.id.yueba_rbtn) != null);
                main.findViewById(R.id.yueba_rbtn).performClick();
            }
            // Copied into a local because the lambda below cannot capture the changing loop index
            // i.
            String text = shown[i];
            AppRig.waitFor(text, () -> AppRig.texts(main.getWindow().getDecorView()).contains(text));
        }
        // The shell also takes App's location fix while it is in front.
        AppRig.waitFor("the location fix", () -> main.mLocationInfo != null);
    }
}
