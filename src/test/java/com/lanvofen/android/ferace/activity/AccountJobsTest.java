package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.view.CustomEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.Scanner;

/** The account jobs (J03, J05-J09, J11-J13) as a user meets them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppRig.Jobs {

    @After
    public void shareUser() {
        System.clearProperty("sharesdk.user.id");
        System.clearProperty("sharesdk.user.name");
        System.clearProperty("sharesdk.result");
    }

    private static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof CustomEditText) {
            ((CustomEditText) v).setText(text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Mine tab, then the profile row, as J10's user does. */
    private static PersonalDetailsActivity details(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.details_layout) != null);
        main.findViewById(R.id.details_layout).performClick();
        return AppRig.open(PersonalDetailsActivity.class);
    }

    /** Types the phone, asks for the SMS code, types what the SMS says and confirms; returns the password screen. */
    private static SetOrUpdatePasswordActivity verifyPhone(RegisterOrForgetActivity reg, String phone) throws Exception {
        type(reg, R.id.phone_number_et, phone);
        ((CustomEditText) reg.findViewById(R.id.vercode_et)).getMenu().performClick();
        AppRig.waitFor("the SMS code", () -> AppRig.code(phone) != null);
        type(reg, R.id.vercode_et, AppRig.code(phone));
        reg.findViewById(R.id.confirm_btn).performClick();
        // Other screens (the shell's add-device prompt) may be started meanwhile.
        SetOrUpdatePasswordActivity[] set = {null};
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

    /** WeChat login from the login screen (J03) up to the user's profile in memory. */
    private static MainActivity weChatLogin(String openId, String nick) throws Exception {
        System.setProperty("sharesdk.user.id", openId);
        System.setProperty("sharesdk.user.name", nick);
        System.setProperty("sharesdk.result", "complete");
        Activity login = AppRig.start();
        login.findViewById(R.id.login_wx_iv).performClick();
        AppRig.waitFor("the login", login::isFinishing);
        MainActivity main = AppRig.open(MainActivity.class);
        AppRig.waitFor("the profile", () -> nick.equals(UserBean.getInstance().userName));
        return main;
    }

    @Test
    public void j03WeChatLoginOpensMainAsThatUser() throws Exception {
        weChatLogin("wx-0003", "Wei");
        assertEquals("Wei", UserBean.getInstance().nicknameWx);
    }

    @Test
    public void j05ResetForgottenPasswordThenLogIn() throws Exception {
        AppRig.account("13900000005", "oldpass5", "Ann");
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.forget_tv).performClick();
        RegisterOrForgetActivity forget = AppRig.open(RegisterOrForgetActivity.class);
        SetOrUpdatePasswordActivity set = verifyPhone(forget, "13900000005");
        type(set, R.id.first_pwd_et, "newpass5");
        type(set, R.id.second_pwd_et, "newpass5");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the reset", set::isFinishing);
        AppRig.back(set, forget);
        AppRig.back(forget, login);
        assertEquals("newpass5", ((CustomEditText) login.findViewById(R.id.password_et)).getText().toString());
        login.findViewById(R.id.login_btn).performClick();
        AppRig.waitFor("the login with the new password", login::isFinishing);
    }

    @Test
    public void j06ChangePasswordThenLogInWithIt() throws Exception {
        AppRig.account("13900000006", "oldpass6", "Ann");
        PersonalDetailsActivity details = details(AppRig.startLoggedIn("13900000006", "oldpass6"));
        details.findViewById(R.id.update_password_rl).performClick();
        SetOrUpdatePasswordActivity set = AppRig.open(SetOrUpdatePasswordActivity.class);
        type(set, R.id.old_pwd_et, "wrongold");
        type(set, R.id.first_pwd_et, "newpass6");
        type(set, R.id.second_pwd_et, "newpass6");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the refusal", () -> "The old password is wrong".equals(toast()));
        assertFalse(set.isFinishing());
        type(set, R.id.old_pwd_et, "oldpass6");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the change", set::isFinishing);
        // Back on the profile; log out (J10) and in again with the new password.
        details.findViewById(R.id.exit_btn).performClick();
        Activity login = AppRig.open(LoginActivity.class);
        AppRig.logIn(login, "13900000006", "oldpass6");
        AppRig.waitFor("the old password refused", () -> "wrong password".equals(toast()));
        AppRig.logIn(login, "13900000006", "newpass6");
        AppRig.waitFor("the login", login::isFinishing);
    }

    /**
     * No screen starts RegisterOrForgetActivity in bind mode (3): it is started here as its own
     * entry, by a user logged in with WeChat, with a phone no account has yet.
     */
    @Test
    public void j07BindPhoneToWeChatAccount() throws Exception {
        weChatLogin("wx-0007", "Wei");
        String id = UserBean.getInstance().userid;
        RegisterOrForgetActivity bind = Robolectric.buildActivity(RegisterOrForgetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterOrForgetActivity.class)
                        .putExtra(RegisterOrForgetActivity.KEY, RegisterOrForgetActivity.FLAG_BIND_PWD)).setup().get();
        SetOrUpdatePasswordActivity set = verifyPhone(bind, "13900000007");
        assertEquals(SetOrUpdatePasswordActivity.FLAG_SETPASS_PWD, set.getIntent().getIntExtra(SetOrUpdatePasswordActivity.FLAG_NAME, 0));
        type(set, R.id.first_pwd_et, "bindpw7");
        type(set, R.id.second_pwd_et, "bindpw7");
        set.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the binding", set::isFinishing);
        assertEquals("Phone bound", toast());
        // The phone and password now log in to the WeChat user's account.
        JsonObject session = AppRig.post("/iot/login", "account", "13900000007", "password", "bindpw7").getAsJsonObject();
        assertEquals(id, session.get("userId").getAsString());
    }

    @Test
    public void bindingARegisteredPhoneJoinsItsAccountWithoutAPassword() throws Exception {
        String ann = AppRig.account("13900000017", "secret17", "Ann");
        weChatLogin("wx-0017", "Wei");
        RegisterOrForgetActivity bind = Robolectric.buildActivity(RegisterOrForgetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterOrForgetActivity.class)
                        .putExtra(RegisterOrForgetActivity.KEY, RegisterOrForgetActivity.FLAG_BIND_PWD)).setup().get();
        type(bind, R.id.phone_number_et, "13900000017");
        ((CustomEditText) bind.findViewById(R.id.vercode_et)).getMenu().performClick();
        AppRig.waitFor("the code sent", () -> "Code sent".equals(toast()));
        type(bind, R.id.vercode_et, AppRig.code("13900000017"));
        bind.findViewById(R.id.confirm_btn).performClick();
        AppRig.waitFor("the binding", bind::isFinishing);
        assertEquals(ann, UserBean.getInstance().userid);
        assertEquals("Wei", UserBean.getInstance().nicknameWx);
    }

    @Test
    public void j08EditNickAndAvatar() throws Exception {
        AppRig.account("13900000008", "secret8", "Ann");
        PersonalDetailsActivity details = details(AppRig.startLoggedIn("13900000008", "secret8"));
        details.findViewById(R.id.nick_name_rl).performClick();
        InfoEditActivity edit = AppRig.open(InfoEditActivity.class);
        type(edit, R.id.edit_et, "Annie");
        edit.findViewById(R.id.menu_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRig.waitFor("the editor to close", edit::isFinishing);
        AppRig.back(edit, details);
        AppRig.waitFor("the new nick shown", () -> AppRig.texts(details.getWindow().getDecorView()).contains("Annie"));
        assertEquals("Annie", UserBean.getInstance().userName);

        // A photo on the phone, as the media store lists it.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/ann.png");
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
        try (InputStream in = new URL(UserBean.getInstance().photoUrl).openStream()) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            // Luban's JPEG, not the PNG picked.
            assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
        }
    }

    /** The scan path of SearchFriendActivity (its scan button is hidden, GONE in onCreate) reads the code QrCodeActivity shows. */
    @Test
    public void j09MyQrCodeIsWhatTheFriendScanFollows() throws Exception {
        String bob = AppRig.account("13900000091", "secret91", "Bob");
        AppRig.account("13900000092", "secret92", "Ann");
        PersonalDetailsActivity details = details(AppRig.startLoggedIn("13900000091", "secret91"));
        details.findViewById(R.id.user_number_rl).performClick();
        QrCodeActivity qr = AppRig.open(QrCodeActivity.class);
        assertTrue(AppRig.texts(qr.getWindow().getDecorView()).contains("Bob"));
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
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameOf(code, size.width, size.height));
        AppRig.back(capture, search);
        AppRig.waitFor("the follow", () -> AppRig.sCloud.find("focus", "focusid", bob) != null);
        assertEquals(UserBean.getInstance().userid, AppRig.sCloud.find("focus", "focusid", bob).get("userid").getAsString());
    }

    /** An NV21 frame whose luminance plane shows the bitmap, scaled to the frame's height, on white. */
    private static byte[] frameOf(Bitmap code, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < height && x < width; x++) {
                int c = code.getPixel(x * code.getWidth() / height, y * code.getHeight() / height);
                frame[y * width + x] = (byte) (Color.red(c) < 128 ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void j11SecondLoginElsewhereSendsThisPhoneToLogin() throws Exception {
        AppRig.account("13900000011", "secret11", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000011", "secret11");
        // Ann logs in on another phone.
        AppRig.post("/iot/login", "account", "13900000011", "password", "secret11");
        AppRig.waitFor("the offline popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(popup).getMessage().toString().contains("another device"));
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        LoginActivity login = AppRig.open(LoginActivity.class);
        assertEquals("13900000011", ((CustomEditText) login.findViewById(R.id.account_et)).getText().toString());
    }

    @Test
    public void j12BindAndUnbindWeChat() throws Exception {
        System.setProperty("sharesdk.user.id", "wx-0012");
        System.setProperty("sharesdk.user.name", "Wei");
        System.setProperty("sharesdk.result", "complete");
        AppRig.account("13900000012", "secret12", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000012", "secret12");
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.account_bind_rl) != null);
        main.findViewById(R.id.account_bind_rl).performClick();
        AccountBindWxActivity bind = AppRig.open(AccountBindWxActivity.class);
        TextView wx = (TextView) bind.findViewById(R.id.tv_weixin_nickname);
        assertEquals("Bind now", wx.getText().toString());
        wx.performClick();
        AppRig.waitFor("the WeChat nick shown", () -> "Wei".equals(wx.getText().toString()));
        assertEquals("WECHAT", AppRig.sCloud.find("user", "mobileNo", "13900000012").getAsJsonArray("oauth")
                .get(0).getAsJsonObject().get("oauthName").getAsString());
        wx.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("the unbinding", () -> "Bind now".equals(wx.getText().toString()));
        assertEquals(0, AppRig.sCloud.find("user", "mobileNo", "13900000012").getAsJsonArray("oauth").size());
    }

    @Test
    public void j13TermsShowTheAssetOfTheLanguage() throws Exception {
        LoginActivity login = (LoginActivity) AppRig.start();
        login.findViewById(R.id.service_tv).performClick();
        TermsServiceActivity terms = AppRig.open(TermsServiceActivity.class);
        assertEquals(asset("en"), ((TextView) terms.findViewById(R.id.content_tv)).getText().toString());
        // Chinese has its own copy.
        RuntimeEnvironment.setQualifiers("zh");
        login.findViewById(R.id.service_tv).performClick();
        terms = AppRig.open(TermsServiceActivity.class);
        assertEquals(asset("zh"), ((TextView) terms.findViewById(R.id.content_tv)).getText().toString());
    }

    private static String asset(String language) throws Exception {
        try (Scanner s = new Scanner(RuntimeEnvironment.getApplication().getAssets().open(language + "/privacy_policy.txt"),
                StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            String text = s.next();
            assertFalse(text.trim().isEmpty());
            return text;
        }
    }
}
