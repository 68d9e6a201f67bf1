/*
 * Drives the app's account flows through its real screens under Robolectric: WeChat and phone
 * login, password reset and change, binding a phone or WeChat, profile edits, the QR follow, the
 * forced logout after a login elsewhere, and the terms text. Each test seeds users with
 * AppRig.account, clicks views by id, polls conditions with AppRig.waitFor, and then checks both
 * the in-memory UserBean singleton and the records kept in AppRig.sCloud. The private helpers
 * chain screens in the order a user meets them, and each returns the activity the next step needs.
 * WeChat identities travel through three sharesdk system properties, which are cleared after every
 * test.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.view.CustomEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

/** The account jobs as a user meets them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppRig.Jobs {

    /**
     * Runs after every test, because system properties are JVM-wide and a WeChat identity set by
     * one test would otherwise still be there for the next WeChat login.
     */
    @After
    public void shareUser() {
        System.clearProperty("sharesdk.user.id");
        System.clearProperty("sharesdk.user.name");
        System.clearProperty("sharesdk.result");
    }

    /**
     * The instanceof check uses CustomEditText's own setText when the view is one; a view that is
     * neither kind fails the cast with ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof CustomEditText) {
            ((CustomEditText) v).setText(text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so callers always get a String to
     * compare.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Mine tab, then the profile row, as a user logging out does. */
    private static PersonalDetailsActivity details(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_mine_rl).performClick();
        // The Mine tab's views exist only once the tab is shown, so the helper waits for
        // details_layout before clicking it.
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.details_layout) != null);
        main.findViewById(R.id.details_layout).performClick();
        return AppRig.open(PersonalDetailsActivity.class);
    }

    /** Types the phone, asks for the SMS code, types what the SMS says and confirms; returns the password screen. */
    private static SetOrUpdatePasswordActivity verifyPhone(RegisterOrForgetActivity reg, String phone) throws Exception {
        type(reg, R.id.phone_number_et, phone);
        ((CustomEditText) reg.findViewById(R.id.vercode_et)).getMenu().performClick();
        // The code is read from what AppRig recorded for this phone, so the wait lasts until the
        // send triggered by the vercode menu click has produced it.
        AppRig.waitFor("the SMS code", () -> AppRig.code(phone) != null);
        type(reg, R.id.vercode_et, AppRig.code(phone));
        reg.findViewById(R.id.confirm_btn).performClick();
        // Other screens (the shell's add-device prompt) may be started meanwhile.
        SetOrUpdatePasswordActivity[] set = {null};
        // AppRig.open throws AssertionError while the password screen is not open yet. The lambda
        // turns that into false so waitFor keeps polling. The activity goes into a one-element
        // array because a lambda can only assign through an effectively final reference.
        AppRig.waitFor("the password screen", () -> {
            try {
                set[0] = AppRig.open(SetOrUpdatePasswordActivity.class);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        return set[0];
    }

    /** WeChat login from the login screen up to the user's profile in memory. */
    private static MainActivity weChatLogin(String openId, String nick) throws Exception {
        // Set before the login screen starts, so the WeChat button click finds the open id,
        // nickname and result it needs.
        System.setProperty("sharesdk.user.id", openId);
        System.setProperty("sharesdk.user.name", nick);
        System.setProperty("sharesdk.result", "complete");
        Activity login = AppRig.start();
        login.findViewById(R.id.login_wx_iv).performClick();
        // The login screen finishing only marks the hand-off to MainActivity; the profile loads
        // later, so the nick is awaited on its own.
        AppRig.waitFor("the login", login::isFinishing);
        MainActivity main = AppRig.open(MainActivity.class);
        AppRig.waitFor("the profile", () -> nick.equals(UserBean.getInstance().userName));
        return main;
    }

    @Test
    public void weChatLoginOpensMainAsThatUser() throws Exception {
        weChatLogin("wx-0003", "Wei");
        assertEquals("Wei", UserBean.getInstance().nicknameWx);
    }

    @Test
    public void resetForgottenPasswordThenLogIn() throws Exception {
        // Seeds a cloud user whose password, oldpass5, is replaced by the reset without ever being
        // typed.
        AppRig.account("13900000005", "oldpass5", "Ann");
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.forget_tv).performClick();
        RegisterOrForgetActivity forget = AppRig.open(RegisterOrForgetActivity.class);
        SetOrUpdatePasswordActivity set = verifyPhone(forget, "13900000005");
        type(set, R.id.first_pwd_et, "newpass5");
        type(set, R.id.second_pwd_et, "newpass5");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the reset", set::isFinishing);
        // Going back through each screen in order returns to the login form, whose password field
        // must then hold the new password.
        AppRig.back(set, forget);
        AppRig.back(forget, login);
        assertEquals("newpass5", ((CustomEditText) login.findViewById(R.id.password_et)).getText().toString());
        login.findViewById(R.id.login_btn).performClick();
        AppRig.waitFor("the login with the new password", login::isFinishing);
    }

    @Test
    public void changePasswordThenLogInWithIt() throws Exception {
        AppRig.account("13900000006", "oldpass6", "Ann");
        PersonalDetailsActivity details = details(AppRig.startLoggedIn("13900000006", "oldpass6"));
        details.findViewById(R.id.update_password_rl).performClick();
        SetOrUpdatePasswordActivity set = AppRig.open(SetOrUpdatePasswordActivity.class);
        // A wrong old password must be refused with a toast and leave the screen open; the right
        // one is then typed into the same form, and the two new-password fields keep their text.
        type(set, R.id.old_pwd_et, "wrongold");
        type(set, R.id.first_pwd_et, "newpass6");
        type(set, R.id.second_pwd_et, "newpass6");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the refusal", () -> "The old password is wrong".equals(toast()));
        assertFalse(set.isFinishing());
        type(set, R.id.old_pwd_et, "oldpass6");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the change", set::isFinishing);
        // Back on the profile; log out and in again with the new password.
        details.findViewById(R.id.exit_btn).performClick();
        Activity login = AppRig.open(LoginActivity.class);
        // The old password must now fail, which shows the change reached the cloud record and not
        // only local state.
        AppRig.logIn(login, "13900000006", "oldpass6");
        AppRig.waitFor("the old password refused", () -> "wrong password".equals(toast()));
        AppRig.logIn(login, "13900000006", "newpass6");
        AppRig.waitFor("the login", login::isFinishing);
    }

    /** Mine > Account binding, then its phone row: the bind screen (mode 3) of a user with no phone. */
    private static RegisterOrForgetActivity bindPhone(AccountBindWxActivity account) throws Exception {
        // Row 0 opens RegisterOrForgetActivity; the assertion pins that it arrives in bind mode
        // through the KEY extra.
        account.findViewById(R.id.account_bind_layoutrl_0).performClick();
        RegisterOrForgetActivity bind = AppRig.open(RegisterOrForgetActivity.class);
        assertEquals(RegisterOrForgetActivity.FLAG_BIND_PWD, bind.getIntent().getIntExtra(RegisterOrForgetActivity.KEY, 0));
        return bind;
    }

    private static AccountBindWxActivity accountBinding(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.account_bind_rl) != null);
        main.findViewById(R.id.account_bind_rl).performClick();
        return AppRig.open(AccountBindWxActivity.class);
    }

    @Test
    public void bindPhoneToWeChatAccount() throws Exception {
        // userid is captured right after the WeChat login so the later phone login can be shown to
        // reach the same account, not a new one.
        MainActivity main = weChatLogin("wx-0007", "Wei");
        String id = UserBean.getInstance().userid;
        AccountBindWxActivity account = accountBinding(main);
        RegisterOrForgetActivity bind = bindPhone(account);
        SetOrUpdatePasswordActivity set = verifyPhone(bind, "13900000007");
        // After the phone is verified, the password screen must be in set-password mode, since a
        // WeChat user has no old password to give.
        assertEquals(SetOrUpdatePasswordActivity.FLAG_SETPASS_PWD, set.getIntent().getIntExtra(SetOrUpdatePasswordActivity.FLAG_NAME, 0));
        type(set, R.id.first_pwd_et, "bindpw7");
        type(set, R.id.second_pwd_et, "bindpw7");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the binding", set::isFinishing);
        assertEquals("Phone bound", toast());
        AppRig.back(set, bind);
        AppRig.back(bind, account);
        assertEquals("13900000007", ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        // Later the phone and password log in to the WeChat user's account.
        account.finish();
        details(main).findViewById(R.id.exit_btn).performClick();
        Activity login = AppRig.open(LoginActivity.class);
        AppRig.logIn(login, "13900000007", "bindpw7");
        AppRig.waitFor("the phone login", login::isFinishing);
        AppRig.waitFor("the user's profile", () -> "13900000007".equals(UserBean.getInstance().mobileNo));
        assertEquals(id, UserBean.getInstance().userid);
        assertEquals("Wei", UserBean.getInstance().nicknameWx);
    }

    @Test
    public void bindingARegisteredPhoneJoinsItsAccountWithoutAPassword() throws Exception {
        // Ann already owns this phone, so binding it from Wei's WeChat session joins the two: the
        // bind screen itself closes with no password step, and the session takes Ann's user id
        // while keeping the WeChat nickname.
        String ann = AppRig.account("13900000017", "secret17", "Ann");
        RegisterOrForgetActivity bind = bindPhone(accountBinding(weChatLogin("wx-0017", "Wei")));
        type(bind, R.id.phone_number_et, "13900000017");
        ((CustomEditText) bind.findViewById(R.id.vercode_et)).getMenu().performClick();
        // Unlike verifyPhone, this waits for the Code sent toast, and afterwards the flow ends on
        // the bind screen with no password screen following it.
        AppRig.waitFor("the code sent", () -> "Code sent".equals(toast()));
        type(bind, R.id.vercode_et, AppRig.code("13900000017"));
        bind.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the binding", bind::isFinishing);
        assertEquals(ann, UserBean.getInstance().userid);
        assertEquals("Wei", UserBean.getInstance().nicknameWx);
    }

    @Test
    public void editNickHobbiesAndAvatar() throws Exception {
        AppRig.account("13900000008", "secret8", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000008", "secret8");
        PersonalDetailsActivity details = details(main);
        details.findViewById(R.id.nick_name_rl).performClick();
        InfoEditActivity edit = AppRig.open(InfoEditActivity.class);
        type(edit, R.id.edit_et, "Annie");
        edit.findViewById(R.id.menu_btn).performClick();
        // idleFor moves the paused main looper 50 ms forward so that tasks posted with delays up
        // to that run before the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRig.waitFor("the editor to close", edit::isFinishing);
        AppRig.back(edit, details);
        AppRig.waitFor("the new nick shown", () -> AppRig.texts(details.getWindow().getDecorView()).contains("Annie"));
        assertEquals("Annie", UserBean.getInstance().userName);

        // A photo on the phone, as the media store lists it.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/ann.png");
        // mkdirs creates DCIM/Camera so the file can be written; the 64 by 48 red PNG gives the
        // picker one real image, registered by its path with AppRig.Pictures.install.
        photo.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppRig.Pictures.install(photo.getAbsolutePath());

        details.findViewById(R.id.device_head_iv).performClick();
        PhotoPickActivity pick = AppRig.open(PhotoPickActivity.class);
        GridView grid = (GridView) pick.findViewById(R.id.gridview);
        // The camera cell comes first, then the photo.
        grid.performItemClick(null, 1, 1);
        AppRig.back(pick, details);
        AppRig.waitFor("the avatar saved", () -> UserBean.getInstance().photoUrl != null
                && UserBean.getInstance().photoUrl.startsWith(AppRig.sCloud.url() + "/files/"));
        // The saved URL is opened to read the uploaded bytes. The two bytes are joined big-endian,
        // and the & 0xFF masks stop sign extension: bytes 0xFF and 0xD8 give (0xFF << 8) | 0xD8 =
        // 0xFFD8, the JPEG start marker.
        try (InputStream in = new URL(UserBean.getInstance().photoUrl).openStream()) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            // Luban's JPEG, not the PNG picked.
            assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
        }

        // Two hobbies picked from the labels the cloud offers come back the same.
        AppRig.waitFor("the labels", () -> ((List<?>) ReflectionHelpers.getField(details, "mList")).size() == 6);
        // The six labels in mList must be loaded before the hobby row is clicked, so that the
        // choose screen lists them.
        details.findViewById(R.id.hobby_rl).performClick();
        InfoChooseActivity choose = AppRig.open(InfoChooseActivity.class);
        ListView labels = (ListView) choose.findViewById(R.id.listview);
        // Each hobby is clicked at whatever position has matching text, so the order of labels in
        // the list does not matter.
        for (String hobby : new String[] {"Mountaineering", "Walking"}) {
            for (int i = 0; i < labels.getCount(); i++) {
                if (hobby.equals(labels.getItemAtPosition(i))) labels.performItemClick(null, i, i);
            }
        }
        choose.findViewById(R.id.confirm_tv).performClick();
        // The count is taken before going back so the wait notices the new save toast, not one
        // shown earlier.
        int toasts = ShadowToast.shownToastCount();
        AppRig.back(choose, details);
        AppRig.waitFor("the hobbies saved", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Saved", toast());
        // The cloud keeps label codes in pick order, 4 for Mountaineering and 1 for Walking, while
        // the profile shows the names joined by commas.
        assertEquals("4,1", AppRig.sCloud.find("user", "mobileNo", "13900000008").get("interests").getAsString());
        details.finish();
        assertEquals("Mountaineering,Walking", ((TextView) details(main).findViewById(R.id.tv_hobby)).getText().toString());
        // After AppRig.endProcess the app is started again, and a freshly opened profile must
        // still show both hobbies.
        AppRig.endProcess();
        PersonalDetailsActivity again = details((MainActivity) AppRig.start());
        assertEquals("Mountaineering,Walking", ((TextView) again.findViewById(R.id.tv_hobby)).getText().toString());
    }

    /** The scan path of SearchFriendActivity (its scan button is hidden, GONE in onCreate) reads the code QrCodeActivity shows. */
    @Test
    public void myQrCodeIsWhatTheFriendScanFollows() throws Exception {
        // Bob's id is kept to find the focus record that Ann's scan should create.
        String bob = AppRig.account("13900000091", "secret91", "Bob");
        AppRig.account("13900000092", "secret92", "Ann");
        PersonalDetailsActivity details = details(AppRig.startLoggedIn("13900000091", "secret91"));
        details.findViewById(R.id.user_number_rl).performClick();
        QrCodeActivity qr = AppRig.open(QrCodeActivity.class);
        assertTrue(AppRig.texts(qr.getWindow().getDecorView()).contains("Bob"));
        // The QR bitmap is taken straight from the ImageView so it can be fed to the camera as a
        // preview frame later.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_code_iv)).getDrawable()).getBitmap();

        // Bob logs out; Ann logs in on this phone and scans the code from Moments > friends > add.
        details.findViewById(R.id.exit_btn).performClick();
        Activity login = AppRig.open(LoginActivity.class);
        AppRig.logIn(login, "13900000092", "secret92");
        AppRig.waitFor("Ann's login", login::isFinishing);
        MainActivity main = AppRig.open(MainActivity.class);
        AppRig.waitFor("Ann's profile", () -> "13900000092".equals(UserBean.getInstance().mobileNo));
        main.findViewById(R.id.tab_moments_rl).performClick();
        AppRig.waitFor("the Moments tab", () -> main.findViewById(R.id.friend_rbtn) != null);
        main.findViewById(R.id.friend_rbtn).performClick();
        main.findViewById(R.id.moments_menu_iv).performClick();
        SearchFriendActivity search = AppRig.open(SearchFriendActivity.class);
        search.findViewById(R.id.menu_btn).performClick();
        CaptureActivity capture = AppRig.open(CaptureActivity.class);
        // The capture screen's Camera is read by reflection; its preview size sets the frame
        // dimensions, so the callback gets a buffer of the length it expects.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameOf(code, size.width, size.height));
        AppRig.back(capture, search);
        // A focus record with focusid Bob and userid Ann shows that the scan followed Bob.
        AppRig.waitFor("the follow", () -> AppRig.sCloud.find("focus", "focusid", bob) != null);
        assertEquals(UserBean.getInstance().userid, AppRig.sCloud.find("focus", "focusid", bob).get("userid").getAsString());
    }

    /** An NV21 frame whose luminance plane shows the bitmap, scaled to the frame's height, on white. */
    private static byte[] frameOf(Bitmap code, int width, int height) {
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, so the
        // buffer is width*height*3/2 bytes, e.g. 640x480 gives 460800. Filling with 255 makes
        // every pixel start white, and the chroma bytes are never written again.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < height; y++) {
            // The code is drawn as a height-by-height square at the left edge, and x is also
            // bounded by width for frames taller than wide. Each pixel samples the bitmap at
            // x*bitmapWidth/height, so with a 480-high frame and a 240-wide code, column 100 reads
            // bitmap column 50.
            for (int x = 0; x < height && x < width; x++) {
                int c = code.getPixel(x * code.getWidth() / height, y * code.getHeight() / height);
                // The red channel decides each pixel: below 128 becomes black 0, anything else
                // white 255.
                frame[y * width + x] = (byte) (Color.red(c) < 128 ? 0 : 255);
            }
        }
        return frame;
    }

    /** The user, logged in on this phone, logs in on another; returns that session's sn. */
    private static String loginElsewhere(String phone, String password) throws Exception {
        // Posts straight to the cloud's login endpoint as a second device; the sn field of the
        // reply is that new session's key.
        return AppRig.post("/iot/login", "account", phone, "password", password).getAsJsonObject().get("sn").getAsString();
    }

    /** The offline popup the login elsewhere brings, and its "Log in again": the login screen it opens. */
    private static LoginActivity logInAgain(MainActivity main, String phone) throws Exception {
        // The latest dialog must be an AlertDialog that is showing, so an earlier or closed dialog
        // is not taken for the popup.
        AppRig.waitFor("the offline popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(popup).getMessage().toString().contains("another device"));
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work of the click, so MainActivity is finishing and the
        // login screen, prefilled with the phone, is open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        LoginActivity login = AppRig.open(LoginActivity.class);
        assertEquals(phone, ((CustomEditText) login.findViewById(R.id.account_et)).getText().toString());
        return login;
    }

    @Test
    public void logInAgainAfterALoginElsewhere() throws Exception {
        String ann = AppRig.account("13900000011", "secret11", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000011", "secret11");
        String first = UserBean.getInstance().sn;
        String other = loginElsewhere("13900000011", "secret11");
        LoginActivity login = logInAgain(main, "13900000011");
        AppRig.waitFor("the login again", login::isFinishing);
        AppRig.open(MainActivity.class);
        // A non-null sn that differs from the first proves a fresh session, and the cloud's
        // session record must tie it to Ann's user id.
        AppRig.waitFor("the new session", () -> UserBean.getInstance().sn != null && !first.equals(UserBean.getInstance().sn));
        assertEquals(ann, AppRig.sCloud.find("session", "sn", UserBean.getInstance().sn).get("userid").getAsString());
        // The other phone is sent offline in its turn.
        JsonArray pushes = AppRig.post("/iot/poll", "sn", other, "wait", "0").getAsJsonArray();
        // Polling as the other phone with wait 0 returns its pending pushes at once; the first
        // must be OfflineMsg, because the app's login again displaced that session.
        assertEquals("OfflineMsg", pushes.get(0).getAsJsonObject().get("msgType").getAsString());
    }

    @Test
    public void logInAgainRefusedStaysOnTheLoginForm() throws Exception {
        AppRig.account("13900000111", "secret111", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000111", "secret111");
        // On the other phone Ann changes her password and logs in with it.
        AppRig.sCloud.find("user", "mobileNo", "13900000111").addProperty("password", "newpass111");
        // The password is changed in the cloud record before this login, so the password the app
        // keeps is now wrong and its login again is refused.
        loginElsewhere("13900000111", "newpass111");
        LoginActivity login = logInAgain(main, "13900000111");
        AppRig.waitFor("the refusal", () -> "wrong password".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void bindAndUnbindWeChat() throws Exception {
        // The WeChat identity is set before any screen opens; a phone-account user then binds it
        // from Account binding.
        System.setProperty("sharesdk.user.id", "wx-0012");
        System.setProperty("sharesdk.user.name", "Wei");
        System.setProperty("sharesdk.result", "complete");
        AppRig.account("13900000012", "secret12", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000012", "secret12");
        AccountBindWxActivity bind = accountBinding(main);
        TextView wx = (TextView) bind.findViewById(R.id.tv_weixin_nickname);
        assertEquals("Bind now", wx.getText().toString());
        wx.performClick();
        AppRig.waitFor("the WeChat nick shown", () -> "Wei".equals(wx.getText().toString()));
        // Binding adds a WECHAT entry to the cloud user's oauth array, and the OK of the confirm
        // dialog must empty it again.
        assertEquals("WECHAT", AppRig.sCloud.find("user", "mobileNo", "13900000012").getAsJsonArray("oauth")
                .get(0).getAsJsonObject().get("oauthName").getAsString());
        wx.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("the unbinding", () -> "Bind now".equals(wx.getText().toString()));
        assertEquals(0, AppRig.sCloud.find("user", "mobileNo", "13900000012").getAsJsonArray("oauth").size());
    }

    @Test
    public void termsShowTheAssetOfTheLanguage() throws Exception {
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.service_tv).performClick();
        TermsServiceActivity terms = AppRig.open(TermsServiceActivity.class);
        // The terms text must equal the whole privacy_policy.txt asset for the current language;
        // setQualifiers switches resources to zh before the screen is reopened.
        assertEquals(asset("en"), ((TextView) terms.findViewById(R.id.content_tv)).getText().toString());
        // Chinese has its own copy.
        RuntimeEnvironment.setQualifiers("zh");
        login.findViewById(R.id.service_tv).performClick();
        terms = AppRig.open(TermsServiceActivity.class);
        assertEquals(asset("zh"), ((TextView) terms.findViewById(R.id.content_tv)).getText().toString());
    }

    private static String asset(String language) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token; the non-empty check keeps two empty assets from passing the equality.
        try (Scanner s = new Scanner(RuntimeEnvironment.getApplication().getAssets().open(language + "/privacy_policy.txt"),
                StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            String text = s.next();
            assertFalse(text.trim().isEmpty());
            return text;
        }
    }
}
