/*
 * Runs one conversation screen, either a group chat (chatType 2) or a one-to-one chat (any other
 * chatType, 1 for private), keeping its messages in a local LitePal table under a conversation tag
 * and sending them through NetWorkManager. On start it fetches unread messages from the server
 * from a worker thread, saves them, reports them as read, and then loads the newest page of local
 * history into mDatas, the list the ChatAdapter draws. Outgoing text goes straight to sendChat,
 * while voice and image messages first upload their file in uploadFile, whose returned URL becomes
 * the content that sendChat posts. A new outgoing message is added to mDatas with status 3 and
 * later saved with status 1 when the server accepts it or 2 when it does not. List refreshes that
 * follow a local load go through mHandler, and the isLoading flag, set in getLocalData and cleared
 * by the handler, keeps page loads from overlapping.
 */
package com.lanvofen.android.ferace.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.ChatAdapter;
import com.lanvofen.android.ferace.adapter.ExpressionAdapter;
import com.lanvofen.android.ferace.adapter.ExpressionPagerAdapter;
import com.lanvofen.android.ferace.adapter.VoicePlayClickListener;
import com.lanvofen.android.ferace.entity.Chat;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.PathUtil;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.RandomValue;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.VoiceRecorder;
import com.lanvofen.android.ferace.utils.luban.Luban;
import com.lanvofen.android.ferace.utils.luban.OnCompressListener;
import com.lanvofen.android.ferace.view.ExpandGridView;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import com.lanvofen.android.ferace.utils.Constant;

/**
 * 聊天页
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener{

    /**
     * What code for mHandler; every sender puts a Boolean in obj that says whether the list should
     * jump to its last, newest row.
     */
    private static final int REFRESH_CHAT_LIST = 1;

    private String mTitle;
    private String mId;
    private int mChatType; // 2 -> 群聊   1 -> 私聊
    /**
     * Key that marks this conversation's rows in the local Chat table. It is also compared with
     * the _chat_tag extra of new-message broadcasts to decide whether they concern this screen.
     */
    private String mChatTag;
    /**
     * Number of local rows per history page; it sets both the query limit and the offset step in
     * getLocalData.
     */
    private static final int PAGE_SIZE = 30;

    private ListView listView;
    private ChatAdapter mAdapter;
    private EditText mEditTextContent;

    private LinearLayout btn_press_to_speak;
    private View recordingContainer; //语音长按Toast提示
    private ImageView micImage;
    /**
     * Fourteen volume frames. The handler shows the one whose index VoiceRecorder sends in arg1,
     * so the usable indexes are 0 to 13.
     */
    private Drawable[] micImages;  //录音状态Image
    private TextView recordingHint;
    private VoiceRecorder mVoiceRecorder;
    /**
     * Keeps the screen dim but on while a voice message is being recorded; it is acquired on press
     * and released on release, cancel, error or pause.
     */
    private PowerManager.WakeLock wakeLock;

    private View more;
    //语音发送按钮的选择
    private Button btn_set_mode_keyboard;
    private RelativeLayout edittext_layout;
    private Button btn_set_mode_voice;
    private LinearLayout ll_face_container;
    private LinearLayout ll_btn_container;
    private Button btnMore;
    private Button btnSend;
    //表情
    private ViewPager expressionViewpager;
    private RadioGroup expressionRadioGroup;
    private List<String> reslist;
    private View iv_emoticons_normal;
    private View iv_emoticons_checked;

    /**
     * The same list object is handed to ChatAdapter, so every change here must be followed by
     * notifyDataSetChanged for the ListView to show it.
     */
    private List<Chat> mDatas = new ArrayList<>();

    /**
     * Highest local history page loaded so far, counting from 1; it is reset to 1 each time the
     * server fetch finishes.
     */
    private int mCurPage = 1;
    /**
     * Number of local pages, worked out only when page 1 is loaded; the scroll listener loads no
     * further page once mCurPage reaches it.
     */
    private int mTotalPage = 1;
    /**
     * True while getLocalData is in progress or its refresh is still queued; getLocalData does
     * nothing while it is set.
     */
    private boolean isLoading = false;
    /**
     * 照相获取图片
     */
    private File cameraFile;

    public String playMsgId;

    /**
     * Created on the activity's thread, so its messages run on the UI thread. It serves both list
     * refreshes after loading and volume updates posted by the VoiceRecorder built in initView.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_CHAT_LIST:
                    // Clearing the flag here, and not in getLocalData, keeps further page loads
                    // blocked until the list has actually been redrawn. Any REFRESH_CHAT_LIST
                    // message clears it, including the one sendImage posts.
                    isLoading = false;
                    // Unboxing the Boolean that getLocalData or sendImage put in obj.
                    boolean selectLast = (boolean)msg.obj;
                    refreshListView(selectLast);
                    break;
                case VoiceRecorder.MSG_VOLUME: // 录音音量变化
                    int index = msg.arg1;
                    // Ignores out-of-range indexes so an unexpected volume level cannot index past
                    // the fourteen frames.
                    if (index > -1 && index < micImages.length) {
                        micImage.setImageDrawable(micImages[msg.arg1]);
                    }
                    break;
            }
        }
    };

    /*
     * 免提的权限开关
     */
    public boolean mSpeakerPhone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mTitle = getIntent().getStringExtra("name");
        mId = getIntent().getStringExtra("id");
        // A missing chatType extra is treated as a group chat.
        mChatType = getIntent().getIntExtra("chatType", 2);
        // The tag joins a g_ or s_ prefix, the peer or group id and the current user id; for
        // example group id 42 and user id 7 give g_42_7.
        if (mChatType == 2) {
            mChatTag = "g_" + mId + "_" + UserBean.getInstance().userid; //用以在聊天记录数据库 做标识
        } else {
            mChatTag = "s_" + mId + "_" + UserBean.getInstance().userid;
        }

        // The views and adapter must exist before initData, because the load it starts ends in
        // refreshListView through mHandler.
        initView(mTitle);
        // The receiver registered here is unregistered in onDestroy, so the two must stay paired.
        register();

        // Speaker preference read from the stored _speakerState value, true when nothing has been
        // stored.
        mSpeakerPhone = SPUtils.getBooleanValue(mContext, "_speakerState", true); //获取免提开关状态
        // Starts the server fetch and then the first local page load.
        initData();
    }

    /**
     * Builds the title bar, the emoticon pager, the voice recording views, the input bar and the
     * message list, and attaches all click and touch handlers. It has to run before any call that
     * touches these views.
     */
    private void initView(String name) {
        initTitleBar(name);
        if (mChatType == 2) { //只在群聊界面才有菜单按钮
            initMenuBtn();
        }

        // Order matters: position in this array is the volume index that the handler uses.
        micImages = new Drawable[] { getResources().getDrawable(R.drawable.record_animate_01, null),
                getResources().getDrawable(R.drawable.record_animate_02, null),
                getResources().getDrawable(R.drawable.record_animate_03, null),
                getResources().getDrawable(R.drawable.record_animate_04, null),
                getResources().getDrawable(R.drawable.record_animate_05, null),
                getResources().getDrawable(R.drawable.record_animate_06, null),
                getResources().getDrawable(R.drawable.record_animate_07, null),
                getResources().getDrawable(R.drawable.record_animate_08, null),
                getResources().getDrawable(R.drawable.record_animate_09, null),
                getResources().getDrawable(R.drawable.record_animate_10, null),
                getResources().getDrawable(R.drawable.record_animate_11, null),
                getResources().getDrawable(R.drawable.record_animate_12, null),
                getResources().getDrawable(R.drawable.record_animate_13, null),
                getResources().getDrawable(R.drawable.record_animate_14, null), };

        // 表情prepare
        expressionRadioGroup = (RadioGroup) findViewById(R.id.face_rg);
        expressionViewpager = (ViewPager) findViewById(R.id.vPager);
        // Produces the names ee_1 to ee_35, which getGridChildView splits across two pages.
        reslist = getExpressionRes(35);
        List<View> views = new ArrayList<View>();
        // Page 1 shows ee_1 to ee_20 and page 2 shows ee_21 to ee_35, each followed by a delete
        // key.
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        views.add(gv1);
        views.add(gv2);
        expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
        // Each dot's view id is set to its page index, so the checked id passed to the listener
        // below can be used directly as a pager position and the reverse.
        for (int i = 0; i < views.size(); i++) {
            RadioButton rb = new RadioButton(mContext);
            rb.setButtonDrawable(R.drawable.bg_rbtn_dot);
            rb.setPadding(8, 0, 8, 0);
            rb.setId(i);
            expressionRadioGroup.addView(rb);
        }
        expressionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                expressionViewpager.setCurrentItem(checkedId);
            }

        });
        expressionViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                expressionRadioGroup.check(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Marks the first dot at start-up, which also moves the pager to page 0 through the
        // listener.
        expressionRadioGroup.check(0);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim-screen wake lock created once here; PressToSpeakListen acquires and releases it
        // around each recording.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Ferace");
        // The recorder receives mHandler so it can post MSG_VOLUME updates that animate micImage.
        mVoiceRecorder = new VoiceRecorder(mHandler);
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);

        // 语音相关
        btn_set_mode_voice = (Button) findViewById(R.id.btn_set_mode_voice);
        btn_set_mode_keyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);
        btn_press_to_speak = (LinearLayout) findViewById(R.id.btn_press_to_speak);
        btnMore = (Button) findViewById(R.id.btn_more);
        btnSend = (Button) findViewById(R.id.btn_send);
        more = findViewById(R.id.more);
        ll_face_container = (LinearLayout) findViewById(R.id.ll_face_container);
        ll_btn_container = (LinearLayout) findViewById(R.id.ll_btn_container);
        iv_emoticons_normal = findViewById(R.id.iv_face_normal);
        iv_emoticons_checked = findViewById(R.id.iv_face_checked);
        // The two emoticon icons work as a pair: only one is visible at a time, and the shown one
        // tells whether the emoticon grid is open.
        iv_emoticons_normal.setOnClickListener(this);
        iv_emoticons_checked.setOnClickListener(this);

        iv_emoticons_normal.setVisibility(View.VISIBLE);
        iv_emoticons_checked.setVisibility(View.INVISIBLE);

        edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
        edittext_layout.setBackgroundResource(R.drawable.ease_input_bar_bg_normal);

        //编辑事件
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        // Text mode with focus in the input field is the starting state.
        mEditTextContent.requestFocus();
        mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_layout.setBackgroundResource(R.drawable.ease_input_bar_bg_active);
                } else {
                    edittext_layout.setBackgroundResource(R.drawable.ease_input_bar_bg_normal);
                }
            }
        });
        mEditTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the send button in place of the more button; clearing
                // the field switches them back.
                if (!TextUtils.isEmpty(s)) {
                    btnMore.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnMore.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the input field closes the more panel and the emoticon grid so they do not stay
        // under the keyboard.
        mEditTextContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext_layout.setBackgroundResource(R.drawable.ease_input_bar_bg_active);
                more.setVisibility(View.GONE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                ll_face_container.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.GONE);
            }
        });

        // The adapter is given this activity, mDatas as its data, and this activity's scroll
        // listener for paging.
        mAdapter = new ChatAdapter(this, mDatas);
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(scrollListener);

        // Returning false lets the ListView still receive the touch and scroll normally after the
        // panels are closed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击空白部分聊天listview 隐藏表情和更多功能布局
                ContextUtil.hideSoftKeyBroad(mContext, v); //隐藏软键盘
                more.setVisibility(View.GONE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                ll_face_container.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.GONE);
                return false;
            }
        });

        // Recording is driven by touch events on this view, not by clicks.
        btn_press_to_speak.setOnTouchListener(new PressToSpeakListen());
        btn_set_mode_voice.setOnClickListener(this);
        btn_set_mode_keyboard.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        findViewById(R.id.btn_take_picture).setOnClickListener(this);
        findViewById(R.id.btn_picture).setOnClickListener(this);
        findViewById(R.id.btn_location).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);
        findViewById(R.id.btn_voice_call).setOnClickListener(this);
        findViewById(R.id.btn_video_call).setOnClickListener(this);
    }

    /**
     * Single click handler for the input bar, the more panel buttons, the emoticon icons and the
     * group menu button. The location, video, file and call buttons are registered here but have
     * no case, so clicks on them do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
                toggleMore(v);
                break;
            case R.id.btn_picture:
                selectPicFromLocal();
                // The picker is started first, and then the more panel, which is open at that
                // point, is closed.
                toggleMore(more);
                break;
            case R.id.btn_send:
                // The raw text is passed on; sendText ignores it when it is empty.
                String s = mEditTextContent.getText().toString();
                sendText(s);
                break;
            case R.id.btn_set_mode_keyboard:
                setModeKeyboard(v);
                break;
            case R.id.btn_set_mode_voice:
                setModeVoice(v);
                break;
            case R.id.btn_take_picture:
                // The panel is closed before the camera app opens, the reverse order of the
                // picture case.
                toggleMore(more);
                selectPicFromCamera();
                break;
            case R.id.iv_face_checked: //收起表情
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                ll_btn_container.setVisibility(View.VISIBLE);
                ll_face_container.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                break;
            // Opening the emoticon grid hides the keyboard and shows the more area with the grid
            // in place of the button container.
            case R.id.iv_face_normal: //显示表情
                ContextUtil.hideSoftKeyBroad(mContext, v);
                more.setVisibility(View.VISIBLE);
                iv_emoticons_normal.setVisibility(View.INVISIBLE);
                iv_emoticons_checked.setVisibility(View.VISIBLE);
                ll_btn_container.setVisibility(View.GONE);
                ll_face_container.setVisibility(View.VISIBLE);
                break;

            case R.id.menu_btn:
                // menu_btn only gets this listener in group chats, through initMenuBtn; an empty
                // id leaves the tap without effect.
                if (!TextUtils.isEmpty(mId)) {
                    Intent intent = new Intent(mContext, YuebaDetailActivity.class);
                    intent.putExtra("id", mId);
                    startActivity(intent);
                }
                break;
        }
    }


    /**
     * Switches back from voice to text input and restores the send or more button to match
     * whatever text is still in the field.
     */
    private void setModeKeyboard(View view) {
        btn_set_mode_keyboard.setVisibility(View.GONE);
        btn_press_to_speak.setVisibility(View.GONE);
        btn_set_mode_voice.setVisibility(View.VISIBLE);
        edittext_layout.setVisibility(View.VISIBLE);
        mEditTextContent.requestFocus();
        if (TextUtils.isEmpty(mEditTextContent.getText())) {
            btnMore.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        } else {
            btnMore.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to hold-to-talk mode: hides the keyboard and input field, shows the record button,
     * and resets the more panel and emoticon icons to their closed state.
     */
    private void setModeVoice(View view) {
        ContextUtil.hideSoftKeyBroad(mContext, view);
        edittext_layout.setVisibility(View.GONE);
        btn_set_mode_voice.setVisibility(View.GONE);
        btn_set_mode_keyboard.setVisibility(View.VISIBLE);
        btn_press_to_speak.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        btnMore.setVisibility(View.VISIBLE);
        more.setVisibility(View.GONE);
        iv_emoticons_normal.setVisibility(View.VISIBLE);
        iv_emoticons_checked.setVisibility(View.INVISIBLE);
        ll_btn_container.setVisibility(View.VISIBLE);
        ll_face_container.setVisibility(View.GONE);
    }

    /**
     * Three-way toggle: a hidden panel opens with the buttons; an open panel showing emoticons
     * swaps to the buttons; an open panel showing the buttons closes.
     */
    private void toggleMore(View view) {
        if (more.getVisibility() == View.GONE) {
            LogUtils.d(TAG, "more gone");
            ContextUtil.hideSoftKeyBroad(mContext, view);
            more.setVisibility(View.VISIBLE);
            ll_btn_container.setVisibility(View.VISIBLE);
            ll_face_container.setVisibility(View.GONE);

        } else {
            if (ll_face_container.getVisibility() == View.VISIBLE) {
                ll_face_container.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.VISIBLE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
            } else {
                more.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 发送文字消息
     * @param content
     */
    private void sendText(String content) {
        // The message is added and shown with status 3 before the network call, so the user sees
        // it at once and the send callbacks later update it in place.
        if (!TextUtils.isEmpty(content)) {
            Chat chat = createSendMessage(1);
            chat.setContent(content);
            mDatas.add(chat);
            refreshListView(true);
            // Clearing the field also fires the TextWatcher, which swaps the send button back to
            // the more button.
            mEditTextContent.setText("");
            sendChat(chat);
        }
    }

    /**
     * 发送语音消息
     * @param filePath
     * @param duration
     */
    private void sendVoice(String filePath, int duration) {
        // Builds a voice message of type 5 only when the recorded file exists; its content is
        // filled in by uploadFile once the server returns the file URL.
        File file = new File(filePath);
        if (file.exists()) {
            Chat chat = createSendMessage(5);
            chat.setLocalUrl(filePath);
            chat.setDuration(duration);
            mDatas.add(chat);
            refreshListView(true);
            uploadFile("p_appVoice", chat);
        }
    }

    /**
     * Path of the last compressed image; sendImage deletes it before compressing the next one so
     * temporary files do not pile up.
     */
    private String mImagePath;
    /**
     * 发送图片 先进行压缩
     * @param filePath
     */
    private void sendImage(String filePath) {
        // Compresses the picture first and creates the message only inside onSuccess, so a failed
        // compression shows a toast and adds nothing to the list.
        if (!TextUtils.isEmpty(filePath)) {
            // 删除上一次压缩生成的临时图片
            PathUtil.deleteFile(mImagePath);
            // 压缩图片
            Luban.get(this).load(filePath).setCompressListener(new OnCompressListener() {
                @Override
                public void onSuccess(File file) {
                    String localTmpPath = file.getAbsolutePath();
                    Log.d(TAG, "Luban_onSuccess");
                    // The compressed copy, not the original, becomes the local URL shown and
                    // uploaded.
                    mImagePath = localTmpPath;
                    final Chat chat = createSendMessage(2);
                    chat.setLocalUrl(mImagePath);
                    mDatas.add(chat);
                    // The refresh goes through mHandler with a 500 ms delay and selectLast true,
                    // because this callback is not assumed to run on the UI thread.
                    Message msg = mHandler.obtainMessage(REFRESH_CHAT_LIST);
                    msg.obj = true;
                    mHandler.sendMessageDelayed(msg, 500);
                    uploadFile("p_appPic", chat);
                }

                @Override
                public void onStart() {
                    // 压缩开始前调用
                    Log.d(TAG, "Luban_onStart");
                }

                @Override
                public void onError(Throwable e) {
                    // 当压缩过程出现问题时调用
                    Log.d(TAG, "Luban_onError");
                    // Compression failure only shows a toast; no Chat row exists yet for this
                    // picture.
                    ToastUtils.showLong(mContext, R.string.send_fail);
                }
            }).launch();
        }
    }

    /**
     * 上传语音 图片
     * @param uploadType
     * @param chat
     */
    private void uploadFile(String uploadType, final Chat chat) {
        // Uploads the file at the message's local path under the given upload type with the
        // current user id. On retCode 0 the returned url becomes the message content and the
        // message is sent; any other reply code, a JSON error or a network failure marks it as
        // failed.
        NetWorkManager.getInstance().upload(uploadType, chat.getLocalUrl(), UserBean.getInstance().userid, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                DialogUtil.closeProgress();
                if (object instanceof String) {
                    String data = (String) object;
                    try {
                        JSONObject jo = new JSONObject(data);
                        String retCode = jo.optString("retCode");
                        // Only the string 0 counts as success; a missing retCode gives an empty
                        // string and falls to the failure branch.
                        if ("0".equals(retCode)) {
                            String url = jo.optString("url"); //上传成功后的文件链接
                            chat.setContent(url);
                            sendChat(chat);
                        } else {
                            ToastUtils.showLong(mContext, R.string.send_fail);
                            DialogUtil.closeProgress();
                            markSendFailed(chat);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        markSendFailed(chat);
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                // Network failure leaves the local file in place and records the message as
                // failed.
                markSendFailed(chat);
            }
        });
    }

    /**
     * Status 2 is the failed state; the row is saved so the failure survives a restart, and the
     * adapter redraws the message.
     */
    private void markSendFailed(Chat chat) {
        // 更新发送失败
        chat.setStatus(2);
        chat.save();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses the endpoint by conversation type: 2 goes to the group call, any other value to the
     * one-to-one call.
     */
    private void sendChat(Chat chat) {
        if (mChatType == 2) {
            sendGroupChat(chat);
        } else {
            sendSingleChat(chat);
        }
    }

    /**
     * 发送群聊消息
     * @param chat
     */
    private void sendGroupChat(final Chat chat) {
        // Builds the group request: local type 2 is sent as 2 for an image, local type 5 as 1 for
        // voice together with its duration in time, and anything else as 3 for text.
        HashMap<String, String> params = new HashMap<>();
        params.put("appointmentid", chat.getGroupId());
        params.put("userid", chat.getFromUserid());

        //群聊语音格式为1
        switch (chat.getType()) {
            case 2:
                params.put("type", "2"); //图片
                break;
            case 5:
                params.put("type", "1"); //语音
                params.put("time", String.valueOf(chat.getDuration()));
                break;
            default:
                params.put("type", "3"); //文本消息
                break;
        }
        params.put("talksource", "1");
        params.put("content", chat.getContent());
        params.put("source", "32");

        // On retCode 0 the message takes the server's creation time when present and is saved with
        // status 1; every other outcome, including a parse error, falls through to status 2.
        NetWorkManager.getInstance().groupChat(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            String data = jo.optString("data");
                            if (!TextUtils.isEmpty(data)){
                                // The group reply nests createtime inside a JSON object held in
                                // data.
                                JSONObject dataObject = new JSONObject(data);
                                String createtime = dataObject.optString("createtime");
                                if (!TextUtils.isEmpty(createtime)) {
                                    chat.setMsgTime(TimeUtils.dateTransformation(createtime));
                                }
                            }

                            // 更新发送状态
                            chat.setStatus(1);
                            chat.save();
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 更新发送失败
                chat.setStatus(2);
                // Reached for a non-string reply, a non-zero retCode or a parse exception.
                chat.save();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(ServerError error) {
                // 更新发送失败
                chat.setStatus(2);
                chat.save();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 发送单聊消息
     * @param chat
     */
    private void sendSingleChat(final Chat chat) {
        // One-to-one request with the same type mapping as the group one, except that the voice
        // duration goes in cnttime.
        HashMap<String, String> params = new HashMap<>();
        params.put("sendid", chat.getFromUserid());
        params.put("receiveid", chat.getToUserid());
        switch (chat.getType()){
            case 2:
                params.put("type", "2"); //图片
                break;
            case 5:
                params.put("type", "1"); //语音
                // Duration as recorded by VoiceRecorder.stopRecoding.
                params.put("cnttime", String.valueOf(chat.getDuration()));
                break;
            default:
                params.put("type", "3"); //文本消息
                break;
        }
        params.put("talksource", "1");
        params.put("content", chat.getContent());
        params.put("source", "32");

        NetWorkManager.getInstance().singleChat(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)){
                            String data = jo.optString("data");
                            if (!TextUtils.isEmpty(data)) {
                                // Unlike the group reply, data here is itself the time string
                                // passed to TimeUtils.dateTransformation.
                                chat.setMsgTime(TimeUtils.dateTransformation(data));
                            }

                            //更新发送状态
                            chat.setStatus(1);
                            chat.save();
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 更新发送失败
                chat.setStatus(2);
                chat.save();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(ServerError error) {
                // 更新发送失败
                chat.setStatus(2);
                chat.save();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The fetch is started from a new thread; the page load that follows runs from the request
        // callback, and its list refresh is handed back to the UI thread through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initOnlineData();
            }
        }).start();
    }

    /**
     * 请求未读的消息列表
     */
    private void initOnlineData() {
        // Fetches this conversation's unread messages, stores each one locally as an incoming
        // Chat, reports their ids as read, and in every case, whether success, failure or bad
        // reply, then reloads page 1 from the local table.
        final HashMap<String, String> params = new HashMap<>();
        if (mChatType == 2) {
            params.put("appointmentid", mId);
            params.put("userid", UserBean.getInstance().userid);
            NetWorkManager.getInstance().queryGroupChatUnreadList(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            if ("0".equals(retCode)) {
                                JSONArray array = new JSONArray(jo.optString("data"));
                                if (array != null && array.length() > 0) {
                                    // Each server row becomes one saved Chat, and its id is
                                    // collected for the read report.
                                    int length = array.length();

                                    StringBuilder sb = new StringBuilder();

                                    for (int i = 0; i < length; i++) {
                                        jo = array.getJSONObject(i);
                                        String id = jo.optString("id");
                                        // Builds a comma-separated id list with no trailing comma;
                                        // ids 7, 8 and 9 become 7,8,9.
                                        if (i == 0) {
                                            sb.append(id);
                                        } else {
                                            sb.append(",");
                                            sb.append(id);
                                        }
                                        String appointmentid = jo.optString("appointmentid");
                                        String userid = jo.optString("userid");
                                        String username = jo.optString("username");
                                        try {
                                            // A non-empty remark name replaces the sender's user
                                            // name as the displayed name.
                                            String remarkname = jo.optString("remarkname"); //个人昵称
                                            if (!TextUtils.isEmpty(remarkname)) {
                                                username = remarkname;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String userphoto = jo.optString("userphoto");
                                        int type = jo.optInt("type"); //1-语音 2-图片 3-文字
                                        String content = jo.optString("content");
                                        int duration = jo.optInt("time", 0);
                                        String createtime = jo.optString("createtime");

                                        Chat chat = new Chat();
                                        chat.setChatType(mChatType);
                                        chat.setTag(mChatTag);
                                        chat.setDirect(2);
                                        // Server type 1 maps to local voice type 5 and 2 to image
                                        // type 2; any other value, including a missing type read
                                        // as 0, becomes text type 1.
                                        switch (type) {
                                            case 1:
                                                chat.setType(5);
                                                break;
                                            case 2:
                                                chat.setType(2);
                                                break;
                                            default:
                                                chat.setType(1);
                                                break;
                                        }
                                        // Incoming rows get direct 2 and status 3; voice rows
                                        // start as not yet listened.
                                        chat.setStatus(3);
                                        chat.setListened(false);
                                        chat.setAcked(false); //新消息，服务器未读数未更新
                                        chat.setMsgId(id);
                                        chat.setContent(content);
                                        chat.setFromUserid(userid);
                                        chat.setFromUsername(username);
                                        chat.setFromUserphoto(userphoto);
                                        chat.setToUserid(UserBean.getInstance().userid);
                                        chat.setToUsername(UserBean.getInstance().userName);
                                        chat.setToUserphoto(UserBean.getInstance().photoUrl);

                                        chat.setGroupId(appointmentid);

                                        chat.setMsgTime(TimeUtils.dateTransformation(createtime)); //时间戳形式
                                        chat.setDuration(duration);
                                        chat.save();
                                    }

                                    // 标识服务器已读
                                    updateChatStatus(sb.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Resetting to page 1 makes getLocalData clear mDatas and recount the pages,
                    // so the list is rebuilt with the messages just saved.
                    mCurPage = 1;
                    getLocalData(mCurPage);
                }


                @Override
                public void onFail(ServerError error) {
                    mCurPage = 1;
                    getLocalData(mCurPage);
                }
            });
        } else {
            params.put("sendid", mId);
            params.put("receiveid", UserBean.getInstance().userid);
            params.put("curPage", "1");
            // Asks for up to 100 unread messages on page 1; the request is not repeated for
            // further pages.
            params.put("pageSize", "100");
            NetWorkManager.getInstance().querySingleChatUnreadList(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            if ("0".equals(retCode)) {
                                JSONArray array = new JSONArray(jo.optString("data"));
                                if (array != null && array.length() > 0) {
                                    int length = array.length();

                                    StringBuilder sb = new StringBuilder();

                                    for (int i = 0; i < length; i++) {
                                        jo = array.getJSONObject(i);
                                        String id = jo.optString("id");
                                        if (i == 0) {
                                            sb.append(id);
                                        } else {
                                            sb.append(",");
                                            sb.append(id);
                                        }
                                        String sendid = jo.optString("sendid");
                                        String sendPhotoid = jo.optString("sendPhotoid");
                                        int type = jo.optInt("type"); //1-语音 2-图片 3-文字
                                        String content = jo.optString("content");
                                        // Server read flag, with 1 meaning read, copied into the
                                        // acked field below.
                                        String status = jo.optString("status"); //0-否 1-是
                                        int duration = jo.optInt("cnttime", 0);
                                        String createtime = jo.optString("createtime");

                                        Chat chat = new Chat();
                                        chat.setChatType(mChatType);
                                        chat.setTag(mChatTag);
                                        chat.setDirect(2);
                                        switch (type) {
                                            case 1:
                                                chat.setType(5);
                                                break;
                                            case 2:
                                                chat.setType(2);
                                                break;
                                            default:
                                                chat.setType(1);
                                                break;
                                        }
                                        chat.setStatus(3);
                                        chat.setListened(false);
                                        if ("1".equals(status)) {
                                            chat.setAcked(true);
                                        } else {
                                            chat.setAcked(false);
                                        }
                                        chat.setMsgId(id);
                                        chat.setContent(content);
                                        chat.setFromUserid(sendid);
                                        // The sender name for one-to-one rows is the screen title,
                                        // taken from the name extra in onCreate.
                                        chat.setFromUsername(mTitle);
                                        chat.setFromUserphoto(sendPhotoid);
                                        chat.setToUserid(UserBean.getInstance().userid);
                                        chat.setToUsername(UserBean.getInstance().userName);
                                        chat.setToUserphoto(UserBean.getInstance().photoUrl);
                                        chat.setMsgTime(TimeUtils.dateTransformation(createtime)); //时间戳形式
                                        chat.setDuration(duration);
                                        chat.save();
                                    }

                                    // 标识服务器已读
                                    updateChatStatus(sb.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Same reload as the group branch, so both chat types end with the same local
                    // page-1 load.
                    mCurPage = 1;
                    getLocalData(mCurPage);
                }


                @Override
                public void onFail(ServerError error) {
                    mCurPage = 1;
                    getLocalData(mCurPage);
                }
            });
        }
    }

    /**
     * 由于服务器区分未读和已读，所以查询未读的列表后需要更新标识
     * @param ids
     */
    private void updateChatStatus(String ids) {
        // Tells the server the given comma-separated ids have been read: talkids on the batch
        // endpoint for groups, ids on readTalk for one-to-one chats. The outcome is only logged;
        // failures are ignored and the local rows are not changed.
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", UserBean.getInstance().userid);
        if (mChatType == 2) {
            params.put("talkids", ids);
            NetWorkManager.getInstance().batchUpdateReadCount(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String){
                        try {
                            JSONObject jo = new JSONObject((String)object);
                            String retCode = jo.optString("retCode");
                            if ("0".equals(retCode)) {
                                LogUtils.d(TAG, "更新群聊聊天记录阅读状态 成功");
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFail(ServerError error) {

                }
            });
        } else {
            params.put("ids", ids);
            NetWorkManager.getInstance().readTalk(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String){
                        try {
                            JSONObject jo = new JSONObject((String)object);
                            String retCode = jo.optString("retCode");
                            if ("0".equals(retCode)) {
                                LogUtils.d(TAG, "更新单聊聊天记录阅读状态 成功");
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFail(ServerError error) {

                }
            });
        }
    }

    /**
     * 从数据库查询消息内容
     * @param curpage
     */
    private synchronized void getLocalData(int curpage) {
        // Loads one page of local history into mDatas. A call made while isLoading is set is
        // dropped, and synchronized keeps two threads from passing the check together.
        if (!isLoading) {
            isLoading = true;
            if (curpage == 1) {
                // Page 1 rebuilds the list from scratch, which is how a reload after new messages
                // replaces the old rows.
                mDatas.clear();
                int count = DataSupport.where("tag = ?", mChatTag).count(Chat.class);
                // Ceiling division: 61 rows give (61 + 29) / 30 = 3 pages, 30 rows give 1, and 0
                // rows give 0.
                mTotalPage = (count + PAGE_SIZE - 1) / PAGE_SIZE;
            }
            // Newest first with an offset of (page - 1) times 30; page 2 returns rows 31 to 60
            // counted from the newest.
            List<Chat> tempList = DataSupport.where("tag = ?", mChatTag).order("msgTime desc").limit(PAGE_SIZE).offset((curpage - 1) * PAGE_SIZE).find(Chat.class);
            if (tempList != null && !tempList.isEmpty()) {
                // Reversed to oldest-first and inserted at index 0, so an older page lands above
                // the rows already shown.
                Collections.reverse(tempList);
                mDatas.addAll(0, tempList);
            }
            Message msg = mHandler.obtainMessage(REFRESH_CHAT_LIST);
            // Only page 1 scrolls to the newest message; older pages are prepended without jumping
            // to the bottom.
            msg.obj = (curpage == 1);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Redraws the adapter and, when asked, selects the last row so the newest message is visible.
     */
    public void refreshListView(boolean selectLast) {
        mAdapter.notifyDataSetChanged();
        if (selectLast){
            listView.setSelection(mDatas.size() - 1);
        }
    }

    /**
     * Shows the group settings button in the title bar with a 10 dp right margin converted to
     * pixels for this screen.
     */
    private void initMenuBtn() {
        Button menuButton = (Button) findViewById(R.id.menu_btn);
        menuButton.setBackgroundResource(R.drawable.ic_chat_set_d);
        menuButton.setOnClickListener(this);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
        lp.setMargins(0, 0, DensityUtil.dip2px(mContext, 10), 0);
        menuButton.setLayoutParams(lp);
        menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the notification each time the screen comes to the front.
        hideNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops everything tied to it: the wake lock, any voice playback and
        // any recording still in progress.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
            // 停止语音播放
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }

        // Errors while stopping the recorder are ignored so onPause always completes.
        try {
            // 停止录音
            if (mVoiceRecorder.isRecording()) {
                mVoiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate.
        unregisterReceiver(mReceiver);

        if (VoicePlayClickListener.currentPlayListener != null){
            VoicePlayClickListener.currentPlayListener.resetAudioMode();
        }

        //发送广播给会话列表，刷新聊天栏目
        if (mChatType == 2) {
            // Tells other screens this conversation changed: the group broadcast for type 2 and
            // the chat broadcast for type 1.
            sendBroadcast(new Intent("ferace_action_change_yueba"));
        }
        if (mChatType == 1) {
            sendBroadcast(new Intent("ferace_action_change_chat"));
        }

        // 将发送中的更新为失败状态
        for (Chat item : mDatas) {
            // Outgoing messages still at status 3 could no longer be updated by their callbacks,
            // so they are saved as failed; every row in the list is saved again.
            if (item.getDirect() == 1 && item.getStatus() == 3) {
                item.setStatus(2);
            }
            item.save();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open more or emoticon panel and only leaves the screen when it is
        // already closed.
        if (more.getVisibility() == View.VISIBLE) {
            more.setVisibility(View.GONE);
            iv_emoticons_normal.setVisibility(View.VISIBLE);
            iv_emoticons_checked.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hold-to-talk handler: pressing starts recording, dragging above the button's top edge arms
     * cancel, releasing there discards, and releasing elsewhere sends the recording.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without record permission the event is still consumed (true at the end), so nothing
            // else reacts to the touch.
            if (ContextUtil.check_RECORD_AUDIO(ChatActivity.this, Constant.REQUEST_CODE_RECORD_AUDIO_PERMISSIONS)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recording needs external storage; without it the press is refused and
                        // not consumed.
                        if (!ContextUtil.isExitsSdcard()) {
                            String st4 = getResources().getString(R.string.Send_voice_need_sdcard_support);
                            ToastUtils.showLong(mContext, st4);
                            return false;
                        }
                        try {
                            v.setPressed(true);
                            // Acquired on each press. ACTION_UP, any other ending action, the
                            // catch below and onPause release it when held.
                            wakeLock.acquire();
                            // Any voice message that is playing is stopped so playback is not
                            // picked up by the recording.
                            if (VoicePlayClickListener.isPlaying){
                                VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                            }
                            recordingContainer.setVisibility(View.VISIBLE);
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                            // Any failure in this block undoes the pressed state, the wake lock,
                            // the recording and the overlay, then shows a toast.
                            mVoiceRecorder.startRecording(getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.setPressed(false);
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            if (mVoiceRecorder != null){
                                mVoiceRecorder.discardRecording();
                            }
                            recordingContainer.setVisibility(View.INVISIBLE);
                            ToastUtils.showLong(mContext, R.string.recoding_fail);
                            return false;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        // A negative y means the finger was lifted above the top of the button,
                        // which is the cancel gesture.
                        if (event.getY() < 0) {
                            // discard the recorded audio.
                            mVoiceRecorder.discardRecording();

                        } else {
                            // stop recording and send voice file
                            String st1 = getResources().getString(R.string.Recording_without_permission);
                            String st2 = getResources().getString(R.string.The_recording_time_is_too_short);
                            String st3 = getResources().getString(R.string.send_failure_please);
                            try {
                                // The result decides the outcome: a positive length sends the
                                // file, -1 reports missing permission, and 0 or any other value
                                // reports a recording that was too short.
                                int length = mVoiceRecorder.stopRecoding();
                                if (length > 0) {
                                    sendVoice(mVoiceRecorder.getVoiceFilePath(), length);
                                } else if (length == -1) { // 录音失败，无权限
                                    ToastUtils.showLong(mContext, st1);
                                } else {
                                    ToastUtils.showLong(mContext, st2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showLong(mContext, st3);
                            }

                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Updates the hint live so the user can see whether letting go now will
                        // cancel or send.
                        if (event.getY() < 0) {
                            recordingHint.setText(getString(R.string.release_to_cancel));
                            recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                        } else {
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return true;
                    // Any other action, such as a cancel, hides the overlay, releases the wake
                    // lock and throws the recording away without sending.
                    default:
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        if (mVoiceRecorder != null) {
                            mVoiceRecorder.discardRecording();
                        }
                        return false;
                }
            }
            return true;
        }
    }


    //*******************************************
    //**********加载表情的相关代码***************
    private View getGridChildView(int i) {
        // Builds one emoticon page: page 1 holds names 0 to 19 of reslist, page 2 the rest, and
        // each page ends with a delete key. Taps insert the emoticon or delete backwards, but only
        // while text input mode is active.
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            List<String> list1 = reslist.subList(0, 20);
            list.addAll(list1);
        } else if (i == 2) {
            list.addAll(reslist.subList(20, reslist.size()));
        }
        // The delete key is always the last cell, after the emoticons of that page.
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                try {
                    // 文字输入框可见时，才可输入表情
                    // 按住说话可见，不让输入表情
                    if (btn_set_mode_keyboard.getVisibility() != View.VISIBLE) {

                        if (filename != "delete_expression") { // 不是删除键，显示表情
                            // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                            Class clz = Class.forName("com.lanvofen.android.ferace.utils.SmileUtils");
                            // Looks up a public static field of SmileUtils named after the cell
                            // and inserts the text produced from its value; any lookup failure is
                            // swallowed by the outer catch.
                            Field field = clz.getField(filename);
                            mEditTextContent.append(SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null)));
                        } else { // 删除文字或者表情
                            if (!TextUtils.isEmpty(mEditTextContent.getText())) {

                                // Deletes one unit before the cursor. For text hi[abc] with the
                                // cursor at 7, the last [ is at 2, so [abc] is removed whole when
                                // SmileUtils knows it as a key, and only the final character
                                // otherwise.
                                int selectionStart = mEditTextContent.getSelectionStart();// 获取光标的位置
                                // With the cursor at position 0 there is nothing to delete.
                                if (selectionStart > 0) {
                                    String body = mEditTextContent.getText().toString();
                                    String tempStr = body.substring(0, selectionStart);
                                    int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                    if (i != -1) {
                                        CharSequence cs = tempStr.substring(i, selectionStart);
                                        if (SmileUtils.containsKey(cs.toString()))
                                            mEditTextContent.getEditableText().delete(i, selectionStart);
                                        else
                                            mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                    } else {
                                        mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        return view;
    }

    /**
     * Returns the names ee_1 to ee_getSum in order; with 35 it gives 35 names.
     */
    public List<String> getExpressionRes(int getSum) {
        List<String> reslist = new ArrayList<String>();
        for (int x = 1; x <= getSum; x++) {
            String filename = "ee_" + x;

            reslist.add(filename);

        }
        return reslist;

    }
    //*******************************************

    private void register() {
        // Listens for group changes and for new chat messages while this screen exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_change_yueba"); //群聊界面修改
        filter.addAction("ferace_action_new_chat_msg"); //新聊天消息
        registerReceiver(mReceiver, filter);
    }

    /**
     * Handles group changes (leaving the group closes the screen, a new name updates the title)
     * and new messages (a matching tag clears the notification and reruns the server fetch and
     * page-1 reload).
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ferace_action_change_yueba")) { //群聊信息变更
                // The exit extra is checked first, so an intent carrying both extras never updates
                // the title.
                if (intent.hasExtra("exit_yueba")) {
                    if (intent.getBooleanExtra("exit_yueba", false)) {
                        finish();
                    }
                } else if (intent.hasExtra("yueba_name")) {
                    String name = intent.getStringExtra("yueba_name");
                    initTitleBar(name);
                }
            } else if (action.equals("ferace_action_new_chat_msg")) {
                String chatTag = intent.getStringExtra("_chat_tag");
                // Tags from other conversations are ignored.
                if (mChatTag.equals(chatTag)) {
                    hideNotification();
                    initData();
                }
            }
        }
    };

    /**
     * Loads the next older page when scrolling stops with the first row visible, no load is in
     * progress and pages remain.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {

                    }
                    //如果滚动到第一行
                    if (listView.getFirstVisiblePosition() == 0 && !isLoading) {
                        // For example with 3 pages, stopping at the top loads page 2, then page 3,
                        // and then nothing more.
                        if (mCurPage < mTotalPage) {
                            mCurPage++;
                            getLocalData(mCurPage);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

    };

    /**
     * 创建要发送的消息
     * @param messageType
     * @return
     */
    private Chat createSendMessage(int messageType) {
        // Creates an outgoing message of the given type for this conversation, with direct 1,
        // status 3, the current user as sender and the current time.
        Chat chat = new Chat();
        chat.setType(messageType);
        chat.setDirect(1);
        chat.setChatType(mChatType);
        chat.setTag(mChatTag);
        // The id is five random characters, a dash, and the hex millisecond time after its first
        // six characters; an 11-character hex time keeps its last five characters.
        String msgId = RandomValue.randomString(5) + "-" + Long.toHexString(System.currentTimeMillis()).substring(6);
        chat.setMsgId(msgId);
        chat.setFromUserid(UserBean.getInstance().userid);
        chat.setFromUsername(UserBean.getInstance().userName);
        chat.setFromUserphoto(UserBean.getInstance().photoUrl);
        chat.setStatus(3);
        // Group messages carry the group id; one-to-one messages carry the peer as receiver.
        if (mChatType == 2) {
            chat.setGroupId(mId);
        } else {
            chat.setToUserid(mId);
        }
        chat.setMsgTime(System.currentTimeMillis());

        return chat;
    }

    /**
     * Opens the camera app to write a photo into a new timestamped .jpg in the image cache folder,
     * after making sure the folder exists.
     */
    private void selectPicFromCamera() {
        if (!ContextUtil.isExitsSdcard()) {
            ToastUtils.showShort(mContext, R.string.sd_card_does_not_exist);
            return;
        }

        // The file is kept in cameraFile because the camera writes to it and onActivityResult
        // reads it back.
        cameraFile = new File(PathUtil.getImageCachePath(mContext) + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
    }

    /**
     * Opens the picker for a single image without its camera option; the result comes back under
     * REQUEST_CODE_LOCAL.
     */
    private void selectPicFromLocal() {
        PhotoPicker.create().showCamera(false).single().start(this, REQUEST_CODE_LOCAL);
    }

    /**
     * Request codes that onActivityResult uses to tell a camera shot from a gallery pick.
     */
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_LOCAL = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both sources.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                // The file is checked because the camera may return OK without writing the photo.
                if (cameraFile != null && cameraFile.exists()) {
                    sendImage(cameraFile.getAbsolutePath());
                }
            } else if (requestCode == REQUEST_CODE_LOCAL) {
                // The picker returns its paths under select_result; only the first one is sent.
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                if (images == null || images.isEmpty()) {
                    return;
                }
                // 取选中的第一张图片
                String imagePath = images.get(0);
                sendImage(imagePath);
            }
        }
    }

    /**
     * Cancels the notification posted with id 5, the only one this screen clears.
     */
    private void hideNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(5);
    }
}
