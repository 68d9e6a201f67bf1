/*
 * Drives the app's moments screens end to end under Robolectric. Each test seeds accounts,
 * follows, posts and likes through AppRig's HTTP helpers, starts the app logged in, and clicks
 * real views. It then checks both what the screens show and the records held in AppRig.sCloud. The
 * helpers look views up only among shown views, because the tab pages keep hidden copies of the
 * same ids, and they scroll lists position by position so that recycled rows get bound. Replies
 * arrive asynchronously, so checks poll with AppRig.waitFor, and location system properties set by
 * a test are cleared after it.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.utils.Base64Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The moments jobs: feeds, posts, comments, people, pictures and sharing, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentsJobsTest extends AppRig.Jobs {
    /**
     * Keys of the system properties that publishAPostWithPicturePlaceAndVisibility sets to fix the
     * phone's position and its one nearby place; leavePlace clears every key listed here.
     */
    private static final String[] PLACE = {"baidu.location.lat", "baidu.location.lon", "baidu.location.city",
            "baidu.geocode.address", "baidu.geocode.poi"};

    @After
    public void leavePlace() {
        // System properties belong to the whole JVM and outlive a test, so clearing them after
        // each test keeps one test's location from reaching the next.
        for (String p : PLACE) System.clearProperty(p);
    }

    /** Logs in and opens the MOMENTS tab. */
    private static MainActivity moments(String phone) throws Exception {
        // Uses the same password that every test passes to AppRig.account.
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        main.findViewById(R.id.tab_moments_rl).performClick();
        return main;
    }

    /** The row (direct child of the list or grid) showing the text. */
    private static View row(AdapterView<?> list, String text) {
        // Looks only at the children the list currently has attached, so rows scrolled out of view
        // are not found; rowIn scrolls for those. It throws rather than returning null, so callers
        // can chain findViewById.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRig.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The shown view of the id (screens keep hidden pages with the same ids). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shownView(Activity a, int id) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        // Walks the whole window, so a view inside any page is found as long as it and all its
        // ancestors are shown.
        collect(a.getWindow().getDecorView(), id, out);
        if (out.isEmpty()) throw new AssertionError("no shown view " + a.getResources().getResourceEntryName(id));
        // The first match in depth-first order wins. This method never returns null; it throws
        // instead.
        return (T) out.get(0);
    }

    private static void collect(View v, int id, List<View> out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // pruned at its root and none of its ids can match.
        if (!v.isShown()) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /**
     * Same search as shownView but returns false instead of throwing, for use in waitFor
     * conditions.
     */
    private static boolean has(Activity a, int id) {
        List<View> out = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), id, out);
        return !out.isEmpty();
    }

    private static boolean hasRow(Activity a, int id, String text) {
        try {
            // Turns rowIn's AssertionError into false, so waitFor can poll for a row appearing or
            // disappearing.
            return rowIn(a, id, text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The row showing the text in any shown list of the id, scrolled to as a user would. */
    private static View rowIn(Activity a, int id, String text) {
        List<View> lists = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), id, lists);
        for (View v : lists) {
            // Every shown view with this id is cast to ListView.
            ListView l = (ListView) v;
            for (int p = 0; p < l.getCount(); p++) {
                // setSelection brings position p to the top. The measure and layout at the list's
                // own current size then make the ListView bind the rows there now rather than on a
                // later frame, so getChildAt sees them. With ten items and four fitting, p=0 binds
                // rows 0 to 3 and p=5 binds rows from 5 on.
                l.setSelection(p);
                l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
                l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
                for (int i = 0; i < l.getChildCount(); i++) {
                    if (AppRig.texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Opens my own posts on the MOMENTS tab's third page. */
    private static void myPosts(MainActivity main) throws Exception {
        // Waits for the plaza page's friend button before clicking it.
        AppRig.waitFor("the plaza", () -> shownView(main, R.id.friend_rbtn) != null);
        shownView(main, R.id.friend_rbtn).performClick();
        AppRig.waitFor("my page", () -> has(main, R.id.dynamic_condition_rbtn));
        // Switches that page to the dynamic_condition list, where the listview with my posts
        // appears.
        shownView(main, R.id.dynamic_condition_rbtn).performClick();
        AppRig.waitFor("my posts", () -> has(main, R.id.dynamic_condition_rbtn));
    }

    private static List<String> shown(Activity a) {
        // Texts of the whole window as AppRig.texts collects them, used to check that a text
        // appears anywhere on the screen.
        return AppRig.texts(a.getWindow().getDecorView());
    }

    private static String post(String user, String text) throws Exception {
        // Type 0 with powertype 1 is the plain text post these tests use. The id is then looked up
        // by description, so each test gives its posts distinct texts.
        AppRig.post("/api/publishDynamic", "userid", user, "type", "0", "description", text, "powertype", "1");
        return AppRig.sCloud.find("dynamic", "description", text).get("id").getAsString();
    }

    @Test
    public void plazaFeedBannerAndLike() throws Exception {
        String ann = AppRig.account("13900000055", "secret", "Ann");
        String bob = AppRig.account("13900000056", "secret", "Bob");
        // Ann follows Bob (type 0), which puts Bob's post in Ann's plaza feed.
        AppRig.post("/api/focusOrCancel", "userid", ann, "focusid", bob, "type", "0");
        String id = post(bob, "Morning run done");
        MainActivity main = moments("13900000055");
        AppRig.waitFor("Bob's post", () -> shown(main).contains("Morning run done"));
        ListView feed = shownView(main, R.id.content_view);
        // The feed's banner header holds its ViewPager as the first child of R.id.banner.
        ViewPager banner = (ViewPager) ((ViewGroup) feed.findViewById(R.id.banner)).getChildAt(0);
        // The adapter may still be unset or empty while the adverts load.
        AppRig.waitFor("the two adverts", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
        row(feed, "Morning run done").findViewById(R.id.praise_layout).performClick();
        // The like counts only once the cloud holds a likes record linking Ann to this post.
        AppRig.waitFor("the like", () -> AppRig.sCloud.find("likes", "userid", ann, "dynamicid", id) != null);
        // The row is looked up again after the like, since the list may have rebound its rows.
        assertEquals("1", ((TextView) row(feed, "Morning run done").findViewById(R.id.like_count_tv)).getText().toString());
    }

    private static List<String> popular(GridView grid) {
        List<String> out = new java.util.ArrayList<>();
        // Reads the adapter's DynamicBean items rather than views, so every item counts whether or
        // not it is laid out.
        for (int i = 0; i < grid.getCount(); i++) out.add(((DynamicBean) grid.getItemAtPosition(i)).description);
        return out;
    }

    @Test
    public void popularFeedMostLikedFirst() throws Exception {
        // Ann follows nobody, so any post she sees here comes from the popular feed.
        AppRig.account("13900000057", "secret", "Ann");
        String bob = AppRig.account("13900000058", "secret", "Bob");
        String cid = AppRig.account("13900000059", "secret", "Cid");
        post(bob, "Quiet walk");
        // Bob likes Cid's post, so "Summit reached" has one like and "Quiet walk" none.
        AppRig.post("/api/likesOrCancel", "userid", bob, "dynamicid", post(cid, "Summit reached"));
        MainActivity main = AppRig.startLoggedIn("13900000057", "secret");
        // The popular posts live on the Mine tab's motion circle screen.
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.motion_circle_rl) != null);
        main.findViewById(R.id.motion_circle_rl).performClick();
        MotionCircleActivity circle = AppRig.open(MotionCircleActivity.class);
        GridView grid = circle.findViewById(R.id.top_news_gridview);
        // Waits for the post with fewer likes, which should come after the liked one.
        AppRig.waitFor("the popular posts", () -> popular(grid).contains("Quiet walk"));
        // Posts by people Ann doesn't follow are there too, the liked one before the other.
        assertTrue(popular(grid).indexOf("Summit reached") < popular(grid).indexOf("Quiet walk"));
    }

    /** Logs in as a follower of the author and waits for the author's post in the plaza feed. */
    private static MainActivity plazaWith(String phone, String me, String author, String text) throws Exception {
        // Follows first, so the author's post is in the feed the moment the tab opens.
        AppRig.post("/api/focusOrCancel", "userid", me, "focusid", author, "type", "0");
        MainActivity main = moments(phone);
        AppRig.waitFor("the post", () -> shown(main).contains(text));
        return main;
    }

    @Test
    public void detailCommentReplyLikeAndLikers() throws Exception {
        String ann = AppRig.account("13900000061", "secret", "Ann");
        String bob = AppRig.account("13900000062", "secret", "Bob");
        String id = post(bob, "Tempo run");
        // Bob's own comment goes in first, so Ann's two comments bring the count to three.
        AppRig.post("/api/commentDynamic", "userid", bob, "dynamicid", id, "content", "Who joins?");
        MainActivity main = plazaWith("13900000061", ann, bob, "Tempo run");
        row(shownView(main, R.id.content_view), "Tempo run").findViewById(R.id.comment_layout).performClick();
        PlazaDetailActivity detail = AppRig.open(PlazaDetailActivity.class);
        AppRig.waitFor("Bob's comment", () -> shown(detail).contains("Who joins?"));
        ((EditText) detail.findViewById(R.id.comment_et)).setText("Me");
        // send_btn posts the text in comment_et as a comment on the post.
        detail.findViewById(R.id.send_btn).performClick();
        AppRig.waitFor("Ann's comment", () -> shown(detail).contains("Me"));
        // A second comment of Ann's: every comment stays listed and counted.
        Thread.sleep(1100);
        ((EditText) detail.findViewById(R.id.comment_et)).setText("Me too");
        detail.findViewById(R.id.send_btn).performClick();
        AppRig.waitFor("Ann's second comment", () -> shown(detail).contains("Me too"));
        assertTrue(shown(detail).containsAll(Arrays.asList("Who joins?", "Me")));
        // Bob's comment plus Ann's two gives "3".
        assertEquals("3", ((TextView) detail.findViewById(R.id.comment_count_tv)).getText().toString());
        // A reply to Bob's comment, after the screen's 1 s guard between sends.
        Thread.sleep(1100);
        ListView comments = detail.findViewById(R.id.listview);
        // Tapping a comment row makes the next send a reply to that comment's author rather than a
        // new comment.
        row(comments, "Who joins?").findViewById(R.id.comment_layout).performClick();
        ((EditText) detail.findViewById(R.id.comment_et)).setText("Count me in");
        detail.findViewById(R.id.send_btn).performClick();
        // The reply is shown inside Bob's comment row as a text ending with its content.
        AppRig.waitFor("the reply", () -> AppRig.texts(row(comments, "Who joins?")).stream().anyMatch(t -> t.endsWith("Count me in")));
        // The cloud's reply record names Bob as the one replied to.
        assertEquals(bob, AppRig.sCloud.find("reply", "content", "Count me in").get("touserid").getAsString());
        // Another pause of over one second before the like, as before each send.
        Thread.sleep(1100);
        detail.findViewById(R.id.praise_layout).performClick();
        AppRig.waitFor("the like", () -> "1".equals(((TextView) detail.findViewById(R.id.like_count_tv)).getText().toString()));
        // like_more_iv opens the list of everyone who liked the post.
        detail.findViewById(R.id.like_more_iv).performClick();
        PlazaLikeMoreActivity likers = AppRig.open(PlazaLikeMoreActivity.class);
        assertTrue(shown(likers).contains("Ann"));
    }

    @Test
    public void forwardAPostIntoMyPosts() throws Exception {
        String ann = AppRig.account("13900000063", "secret", "Ann");
        String bob = AppRig.account("13900000064", "secret", "Bob");
        post(bob, "Hill repeats");
        MainActivity main = plazaWith("13900000063", ann, bob, "Hill repeats");
        // forward_layout on the feed row opens the forward screen for that post.
        row(shownView(main, R.id.content_view), "Hill repeats").findViewById(R.id.forward_layout).performClick();
        ForwardDynamicActivity forward = AppRig.open(ForwardDynamicActivity.class);
        ((EditText) forward.findViewById(R.id.comment_et)).setText("Join me");
        // menu_btn submits the forward with the text in comment_et, and the screen finishing marks
        // it sent.
        forward.findViewById(R.id.menu_btn).performClick();
        AppRig.waitFor("the forward", forward::isFinishing);
        myPosts(main);
        AppRig.waitFor("the forward in my posts", () -> hasRow(main, R.id.listview, "Join me"));
        // The forward is stored as Ann's own dynamic record, with fwuserid naming Bob, the
        // original author.
        assertEquals(bob, AppRig.sCloud.find("dynamic", "userid", ann).get("fwuserid").getAsString());
    }

    @Test
    public void aForwardedAuthorsNameOpensTheAuthor() throws Exception {
        String ann = AppRig.account("13900000163", "secret", "Ann");
        String bob = AppRig.account("13900000164", "secret", "Bob");
        String cid = AppRig.account("13900000165", "secret", "Cid");
        // Bob forwards Cid's post straight through the API, so Ann sees only Bob's forward in her
        // feed.
        AppRig.post("/api/forwardDynamic", "userid", bob, "dynamicid", post(cid, "Ridge loop"), "content", "Look at this");
        MainActivity main = plazaWith("13900000163", ann, bob, "Look at this");
        // Bob's forward names Cid, the author; tapping that name opens Cid's profile.
        TextView content = row(shownView(main, R.id.content_view), "Look at this").findViewById(R.id.content_tv);
        ((android.text.Spanned) content.getText()).getSpans(0, content.length(), android.text.style.ClickableSpan.class)[0].onClick(content);
        Intent profile = AppRig.open(FriendInformationActivity.class).getIntent();
        // The profile screen gets the author's id and nickname as intent extras.
        assertEquals(cid, profile.getStringExtra("id"));
        assertEquals("Cid", profile.getStringExtra("nick_name_key"));
    }

    @Test
    public void myMomentsListsAndDeletesMyPosts() throws Exception {
        String ann = AppRig.account("13900000065", "secret", "Ann");
        post(ann, "Track session");
        MainActivity main = moments("13900000065");
        myPosts(main);
        AppRig.waitFor("my post", () -> hasRow(main, R.id.listview, "Track session"));
        // rowIn scrolls the list so the row exists before its delete icon is clicked.
        rowIn(main, R.id.listview, "Track session").findViewById(R.id.delete_iv).performClick();
        // Deleting asks for confirmation in a dialog; its OK button performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // The cloud record goes before the list refreshes, so the row check comes second.
        AppRig.waitFor("the post gone", () -> AppRig.sCloud.find("dynamic", "userid", ann) == null);
        AppRig.waitFor("the row gone", () -> !hasRow(main, R.id.listview, "Track session"));
    }

    @Test
    public void userPageFollowFlipsAndRemark() throws Exception {
        String ann = AppRig.account("13900000066", "secret", "Ann");
        String bob = AppRig.account("13900000067", "secret", "Bob");
        post(bob, "Long ride");
        MainActivity main = plazaWith("13900000066", ann, bob, "Long ride");
        // Tapping the author's name in the feed row opens their profile page.
        rowIn(main, R.id.content_view, "Long ride").findViewById(R.id.username_tv).performClick();
        FriendInformationActivity page = AppRig.open(FriendInformationActivity.class);
        AppRig.waitFor("Bob's posts", () -> shown(page).contains("Long ride"));
        // Ann already follows Bob, so this first click unfollows him.
        page.findViewById(R.id.attention_btn).performClick();
        AppRig.waitFor("unfollowed", () -> AppRig.sCloud.find("focus", "userid", ann, "focusid", bob) == null);
        // The page reloads Bob's profile before the button follows again.
        String noFans = page.getString(R.string.fans_number, "0");
        AppRig.waitFor("the page reloaded", () -> noFans.equals(((TextView) page.findViewById(R.id.fans_number_tv)).getText().toString()));
        page.findViewById(R.id.attention_btn).performClick();
        AppRig.waitFor("followed again", () -> AppRig.sCloud.find("focus", "userid", ann, "focusid", bob) != null);
        // And reloads it again, before the remark is set: a later reload would show the old name.
        String oneFan = page.getString(R.string.fans_number, "1");
        AppRig.waitFor("the page reloaded again", () -> oneFan.equals(((TextView) page.findViewById(R.id.fans_number_tv)).getText().toString()));
        // The name view is clicked only once it has a listener, which the test takes as the remark
        // entry being ready.
        AppRig.waitFor("the remark entry", () -> page.findViewById(R.id.tv_true_name).hasOnClickListeners());
        page.findViewById(R.id.tv_true_name).performClick();
        InfoEditActivity edit = AppRig.open(InfoEditActivity.class);
        ((EditText) edit.findViewById(R.id.edit_et)).setText("Coach");
        edit.findViewById(R.id.menu_btn).performClick();
        // Lets the save request go out before the edit screen is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppRig.back(edit, page);
        // The remark is stored on Ann's focus record for Bob as remarkname.
        AppRig.waitFor("the remark", () -> "Coach".equals(AppRig.sCloud.find("focus", "userid", ann, "focusid", bob).get("remarkname").getAsString()));
        AppRig.waitFor("the remark shown", () -> shown(page).contains("Coach"));
    }

    @Test
    public void fansAndFollowing() throws Exception {
        String ann = AppRig.account("13900000068", "secret", "Ann");
        String bob = AppRig.account("13900000069", "secret", "Bob");
        String cid = AppRig.account("13900000070", "secret", "Cid");
        // Ann follows Bob and Cid follows Ann, so Bob appears only in Ann's following list and Cid
        // only in her fans.
        AppRig.post("/api/focusOrCancel", "userid", ann, "focusid", bob, "type", "0");
        AppRig.post("/api/focusOrCancel", "userid", cid, "focusid", ann, "type", "0");
        MainActivity main = moments("13900000068");
        myPosts(main);
        // The following count opens the following list, and below the fans count opens the fans
        // list, both through MyFansOrFocusActivity.
        shownView(main, R.id.attention_number_tv).performClick();
        MyFansOrFocusActivity focus = AppRig.open(MyFansOrFocusActivity.class);
        AppRig.waitFor("whom Ann follows", () -> shown(focus).contains("Bob"));
        assertFalse(shown(focus).contains("Cid"));
        shownView(main, R.id.fans_number_tv).performClick();
        MyFansOrFocusActivity fans = AppRig.open(MyFansOrFocusActivity.class);
        AppRig.waitFor("Ann's fans", () -> shown(fans).contains("Cid"));
        assertFalse(shown(fans).contains("Bob"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // saving decodes the picture into the gallery
    public void viewAPictureAndSaveIt() throws Exception {
        String ann = AppRig.account("13900000071", "secret", "Ann");
        String bob = AppRig.account("13900000072", "secret", "Bob");
        // A 64 by 48 solid-colour PNG, uploaded so that the post's contenturl points at it.
        byte[] png = java.nio.file.Files.readAllBytes(new File(photo("lake.png", 0x2ecc71)).toPath());
        String url = AppRig.sCloud.saveFile("lake.png", png);
        // Type 1 with a contenturl makes a picture post.
        AppRig.post("/api/publishDynamic", "userid", bob, "type", "1", "description", "Lake view", "contenturl", url, "powertype", "1");
        MainActivity main = plazaWith("13900000071", ann, bob, "Lake view");
        GridView pictures = rowIn(main, R.id.content_view, "Lake view").findViewById(R.id.gridview);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        PhotoPagerActivity pager = AppRig.open(PhotoPagerActivity.class);
        Button save = pager.findViewById(R.id.commit_btn);
        // Opened from the feed, the pager's button reads save rather than commit.
        assertEquals(pager.getString(R.string.save), save.getText().toString());
        save.performClick();
        String saved = pager.getString(R.string.download_success);
        AppRig.waitFor("the saved picture", () -> saved.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Saving tells the media scanner about the new file; the first scan broadcast gives its
        // path.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())).findFirst().get();
        // The saved file must hold exactly the uploaded bytes.
        assertArrayEquals(png, java.nio.file.Files.readAllBytes(new File(scan.getData().getPath()).toPath()));
    }

    @Test
    public void findPeopleRecommendedKeywordAndQrCode() throws Exception {
        String ann = AppRig.account("13900000073", "secret", "Ann");
        String kai = AppRig.account("13900000074", "secret", "Kai");
        String lee = AppRig.account("13900000075", "secret", "Lee");
        String dan = AppRig.account("13900000076", "secret", "Dan");
        // Lee and Dan follow Kai, giving Kai two fans and everyone else none, so Kai tops the
        // recommendations.
        AppRig.post("/api/focusOrCancel", "userid", lee, "focusid", kai, "type", "0");
        AppRig.post("/api/focusOrCancel", "userid", dan, "focusid", kai, "type", "0");
        MainActivity main = moments("13900000073");
        myPosts(main);
        shownView(main, R.id.attention_number_tv).performClick();
        // The following list's menu button opens people search.
        AppRig.open(MyFansOrFocusActivity.class).findViewById(R.id.menu_btn).performClick();
        SearchFriendActivity search = AppRig.open(SearchFriendActivity.class);
        ListView recommended = search.findViewById(R.id.search_friend_list);
        // Kai, who has the most fans, comes first.
        AppRig.waitFor("the recommended people", () -> recommended.getChildCount() > 0);
        assertTrue(AppRig.texts(recommended.getChildAt(0)).contains("Kai"));
        ((EditText) search.findViewById(R.id.search_et)).setText("Dan");
        search.findViewById(R.id.search_tv).performClick();
        // The search screen opens the result screen once the server replies.
        AppRig.waitFor("the search result", () -> shadowOf(search).peekNextStartedActivity() != null);
        SearchResultActivity result = AppRig.open(SearchResultActivity.class);
        assertTrue(shown(result).contains("Dan"));
        assertFalse(shown(result).contains("Kai"));
        // Dan's QR code (his QrCodeActivity) in front of Ann's camera: she follows him.
        search.findViewById(R.id.menu_btn).performClick();
        CaptureActivity capture = AppRig.open(CaptureActivity.class);
        // The scanner's camera is a private field, read through reflection so that a frame can be
        // fed to its preview callback.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Builds the text Dan's code carries: the user prefix followed by his id in Base64, with
        // trim dropping any surrounding whitespace the encoder adds.
        String code = QrCodeActivity.USER_PREFIX + Base64Util.encryptBASE64(dan.getBytes("UTF-8")).trim();
        // The frame is rendered at the camera's own preview size so the scanner can decode it.
        shadowOf(camera).invokePreviewCallback(AppRig.frameOf(code, size.width, size.height));
        AppRig.back(capture, search);
        AppRig.waitFor("Ann follows Dan", () -> AppRig.sCloud.find("focus", "userid", ann, "focusid", dan) != null);
    }

    @Test
    public void shareTheAppPage() throws Exception {
        AppRig.account("13900000079", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000079", "secret");
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(R.id.about_us_rl) != null);
        main.findViewById(R.id.about_us_rl).performClick();
        AboutUsActivity about = AppRig.open(AboutUsActivity.class);
        // Waits for the menu row carrying that text, then taps its layout to open the page.
        AppRig.waitFor("the menu", () -> hasRow(about, R.id.listview, "\u5e94\u7528\u5206\u4eab"));
        rowIn(about, R.id.listview, "\u5e94\u7528\u5206\u4eab").findViewById(R.id.layout).performClick();
        WebViewActivity web = AppRig.open(WebViewActivity.class);
        // The link the page was opened with, which the share must carry.
        String url = web.getIntent().getStringExtra("url");
        // The page's menu button opens the share sheet.
        web.findViewById(R.id.menu_btn).performClick();
        // The share sheet (the stand-in shares straight to its platform) got the page's link.
        assertTrue(ShadowLog.getLogsForTag("OnekeyShare").stream().anyMatch(l -> l.msg.contains("url=" + url)));
    }

    /** A picture the camera took, as a file on the phone. */
    private static String photo(String name, int rgb) throws Exception {
        // Every pixel gets the given colour, so each photo is a plain block that differs only by
        // its rgb.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        // Written under the app's external DCIM folder, where a camera picture would be.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), name);
        ImageIO.write(img, "png", f);
        return f.getAbsolutePath();
    }

    @Test
    public void publishAPostWithPicturePlaceAndVisibility() throws Exception {
        String ann = AppRig.account("13900000060", "secret", "Ann");
        // Makes the photo available to the picker.
        AppRig.Pictures.install(photo("run.png", 0x3a7bd5));
        // Where the phone is, and the one place the map search knows there.
        System.setProperty("baidu.location.lat", "39.915");
        System.setProperty("baidu.location.lon", "116.404");
        System.setProperty("baidu.location.city", "Beijing");
        System.setProperty("baidu.geocode.address", "1 Main Street, Dongcheng, Beijing");
        System.setProperty("baidu.geocode.poi", "Main Street Park");
        MainActivity main = moments("13900000060");
        // The plaza's menu icon opens the publish screen.
        AppRig.waitFor("the plaza", () -> shownView(main, R.id.moments_menu_iv) != null);
        shownView(main, R.id.moments_menu_iv).performClick();
        PlazaDynamicPublishActivity publish = AppRig.open(PlazaDynamicPublishActivity.class);
        GridView images = publish.findViewById(R.id.gridview);
        // Cell 0 of the publish grid opens the picker.
        images.performItemClick(images.getChildAt(0), 0, 0);
        PhotoPickActivity pick = AppRig.open(PhotoPickActivity.class);
        GridView cells = pick.findViewById(R.id.gridview);
        // Picks the cell at position 1, where the test expects the installed photo.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        PhotoPagerActivity pager = AppRig.open(PhotoPagerActivity.class);
        ((CheckBox) pager.findViewById(R.id.selected_cbox)).setChecked(true);
        pager.findViewById(R.id.commit_btn).performClick();
        AppRig.back(pager, pick);
        AppRig.back(pick, publish);
        ((EditText) publish.findViewById(R.id.content_et)).setText("Lake loop");
        publish.findViewById(R.id.location_tv).performClick();
        LocationAddressActivity place = AppRig.open(LocationAddressActivity.class);
        ListView places = place.findViewById(R.id.listview);
        // Waits for the two entries of the places list; position 1 is then picked, and the check
        // below expects it to be the park.
        AppRig.waitFor("the places nearby", () -> places.getCount() == 2);
        places.performItemClick(null, 1, 1);
        AppRig.back(place, publish);
        publish.findViewById(R.id.looklimit_tv).performClick();
        PlazaDynamicLookLimitActivity limit = AppRig.open(PlazaDynamicLookLimitActivity.class);
        ((ListView) limit.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        AppRig.back(limit, publish);
        publish.findViewById(R.id.menu_btn).performClick();
        // The publish screen finishes once the post is sent.
        AppRig.waitFor("the post", publish::isFinishing);
        JsonObject d = AppRig.sCloud.find("dynamic", "userid", ann);
        assertEquals("Lake loop", d.get("description").getAsString());
        assertEquals("Main Street Park", d.get("address").getAsString());
        assertEquals("2", d.get("powertype").getAsString());
        // The picture was uploaded, so the post's contenturl holds a /files/ path.
        assertTrue(d.get("contenturl").getAsString().contains("/files/"));
        // Back on the main screen, the new post should appear in the plaza.
        AppRig.back(publish, main);
        AppRig.waitFor("the post in the plaza", () -> shown(main).contains("Lake loop"));
    }
}
