/*
 * Shows one plaza post, received as a serialized bean, and lets the user comment on it, reply to
 * comments, like it, follow its author, forward it and open its photos. onCreate binds the views
 * and builds the comment adapter over mList. It then fills the header from the bean, which starts
 * two network loads: comments into mList, and likers into the like grid, which shows at most seven
 * of them. One bottom input serves every text action: showEditView sets mType and the hint, taps
 * on comments or replies store their target in the input's tag, and the send button acts on mType.
 * Successful actions call setResult(RESULT_OK), and comment, reply and like actions then reload
 * their list from the server.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.PlazaGridImageAdapter;
import com.lanvofen.android.ferace.adapter.PlazaLikesGridImageAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.PlazaCommentBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.ShuoMClickableSpan;
import com.lanvofen.android.ferace.utils.ViewUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.InnerListView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for view clicks (onClick), photo grid taps (onItemClick) and
 * radio group changes (onCheckedChanged).
 */
public class PlazaDetailActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * The three TYPE_ values are the modes of the shared input; the send branch of onClick uses
     * mType to choose commentDynamic, replyComment or forwardDynamic.
     */
    private static final int TYPE_COMMENT = 1;
    private static final int TYPE_REPLY = 2;
    private static final int TYPE_FORWARD = 3;

    private CircleImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvTime;

    private TextView tvContent;
    private TextView tvAddress;
    private TextView tvComment;
    private TextView tvPraise;
    private TextView tvForward;

    private Button btnAttention;

    private InnerListView mListView;
    private ScrollView mScrollView;

    private CommonAdapter<PlazaCommentBean> mAdapter;
    /**
     * comments and praises hold the last lists fetched from the server; praises also goes in full
     * to the like-more screen.
     */
    List<PlazaCommentBean> comments = new ArrayList<>();
    List<PlazaCommentBean> praises = new ArrayList<>();
    List<PlazaCommentBean> forwords = new ArrayList<>();

    /**
     * mList is the list object the comment adapter was built with, so it is cleared and refilled
     * in place rather than replaced; otherwise the adapter would keep showing the old list.
     */
    List<PlazaCommentBean> mList = new ArrayList<>();
    /**
     * mLikeList feeds the like grid and holds at most the first seven entries of praises.
     */
    List<PlazaCommentBean> mLikeList = new ArrayList<>();

    /**
     * mBean is read from the "bean" extra and may be null; most methods check it before use, and
     * the like callback changes its isLikes and likecount fields in place.
     */
    private DynamicBean mBean;
    private Drawable praiseDrawable;
    private Drawable unpraiseDrawable;

    private View ivLikeMore;
    private GridView mLikeGridView;
    private TextView tvForWardContent;

    private GridView mGridView;
    /**
     * images is filled once in setupView from the comma-separated contenturl and is passed whole
     * to the photo pager, so grid positions map straight onto its indices.
     */
    private ArrayList<String> images = new ArrayList<>();

    private LinearLayout mForWardLayout;

    /**
     * mType starts as TYPE_COMMENT and is changed only by showEditView, so send does whatever the
     * last opened input was for.
     */
    private int mType = TYPE_COMMENT;

    private View commentLayout;
    private EditText etComment;
    private Button btnSendComment;
    /**
     * Boolean extra: when true, onCreate opens the comment input as soon as the page is built.
     */
    public static final String EXTRA_SHOW_COMMENT = "_SHOW_COMMENT";
    /**
     * Boolean extra: only when true do avatar and user name taps open the author's profile.
     */
    public static final String EXTRA_SHOW_USER = "_show_user_detail";

    private boolean mShowUserDetail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be bound before initAdapter sets the adapter on mListView,
        // and setupView starts the loads whose callbacks fill mList and reattach mAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plaza_detail);
        initTitleBar(R.string.detail);
        mBean = (DynamicBean) getIntent().getSerializableExtra("bean");
        mShowUserDetail = getIntent().getBooleanExtra(EXTRA_SHOW_USER, false);
        initView();
        initAdapter();
        setupView();

        // The input is opened only after setupView, so the header is filled before the keyboard
        // shows.
        boolean isComment = getIntent().getBooleanExtra(EXTRA_SHOW_COMMENT, false);

        if (isComment) {
            showEditView(TYPE_COMMENT, null);
        }
    }

    /**
     * Looks up every view once, sets the click, touch and text listeners, and prepares the two
     * like icons; it runs before initAdapter and setupView, which use these fields.
     */
    private void initView() {
        ivAvatar = (CircleImageView) findViewById(R.id.avatar_iv);
        tvUserName = (TextView) findViewById(R.id.username_tv);
        tvTime = (TextView) findViewById(R.id.time_tv);
        tvContent = (TextView) findViewById(R.id.content_tv);
        tvForWardContent = (TextView) findViewById(R.id.content_forward_tv);
        mForWardLayout = (LinearLayout) findViewById(R.id.linear_forward);

        tvAddress = (TextView) findViewById(R.id.address_tv);
        btnAttention = (Button) findViewById(R.id.attention_btn);

        tvComment = (TextView) findViewById(R.id.comment_count_tv);
        tvPraise = (TextView) findViewById(R.id.like_count_tv);
        tvForward = (TextView) findViewById(R.id.transpond_count_tv);
        ivLikeMore = findViewById(R.id.like_more_iv);
        ivLikeMore.setOnClickListener(this);

        mListView = (InnerListView) findViewById(R.id.listview);
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        // The inner list view is handed the enclosing scroll view it sits in.
        mListView.set(mScrollView);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_view);
        // With no comments the empty_view layout shows in place of the list; the like grid uses
        // empty_grid_view in the same way.
        mListView.setEmptyView(emptyView);

        mGridView = (GridView) findViewById(R.id.gridview);
        mLikeGridView = (GridView) findViewById(R.id.like_heand_gv);

        TextView emptyGridView = (TextView) findViewById(R.id.empty_grid_view);
        mLikeGridView.setEmptyView(emptyGridView);

        praiseDrawable = getDrawable(R.drawable.ic_like_d);
        unpraiseDrawable = getDrawable(R.drawable.ic_like_n);
        // setCompoundDrawables draws a drawable at its set bounds, so bounds are set here once;
        // each later icon swap uses these two objects as they are.
        praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
        unpraiseDrawable.setBounds(0, 0, unpraiseDrawable.getMinimumWidth(), unpraiseDrawable.getMinimumHeight());

        findViewById(R.id.comment_layout).setOnClickListener(this);
        findViewById(R.id.praise_layout).setOnClickListener(this);
        findViewById(R.id.forward_layout).setOnClickListener(this);
        btnAttention.setOnClickListener(this);
        commentLayout = findViewById(R.id.comment_et_layout);
        etComment = (EditText) findViewById(R.id.comment_et);
        btnSendComment = (Button) findViewById(R.id.send_btn);
        btnSendComment.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
        // Any touch on the page closes the input without clearing it; returning false lets the
        // scroll view still scroll.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideEditView(false);
                return false;
            }
        });
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only while the input holds at least one character, so
                // commentDynamic, replyComment and forwardDynamic only run with non-empty text.
                btnSendComment.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Empties the comment list shown by the adapter and redraws it; the comments list itself
        // keeps its data.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        ViewUtils.setListViewHeight(mListView);
    }

    /**
     * Fills the header from mBean: avatar, remark name over nickname, time, forward or original
     * text, address, counts, like icon, follow button and photo grid. It ends by starting the
     * comment and liker loads, whose results later overwrite the comment and like counts set here.
     */
    private void setupView() {
        if (mBean != null) {
            Glide.with(mContext).load(mBean.photoid).error(R.drawable.ic_default_avatar).into(ivAvatar);
            if (TextUtils.isEmpty(mBean.remarkname)) {
                tvUserName.setText(mBean.nickname);
            } else {
                tvUserName.setText(mBean.remarkname);
            }
            tvTime.setText(mBean.createtimeFormat);

            // isforward "1" marks a forward: fwcontent goes to tvContent and the grey block shows
            // a clickable mention of the forwarded user. Any other value shows the post's own
            // description in that block on a white background.
            if ("1".equals(mBean.isforward)) {
                mForWardLayout.setBackgroundColor(getResources().getColor(R.color.setting_color));
                if (!TextUtils.isEmpty(mBean.fwcontent)) {
                    tvContent.setText(mBean.fwcontent);
                    tvContent.setVisibility(View.VISIBLE);
                }
                String name;
                if (TextUtils.isEmpty(mBean.fwremarkname)) {
                    // The forwarded user's remark name is used when set, otherwise the nickname;
                    // either is formatted with the at_v string and then prefixed with "@".
                    name = getString(R.string.at_v, mBean.fwnickname);
                } else {
                    name = getString(R.string.at_v, mBean.fwremarkname);
                }
                name = "@" + name;

                SpannableString spannableString = new SpannableString(name);

                ShuoMClickableSpan clickableSpan = new ShuoMClickableSpan(this, name, mBean.fwuserid, mBean.fwnickname);

                // The span covers the whole mention, from 0 to its length, and the
                // LinkMovementMethod set below is what lets the TextView pass taps on to it.
                spannableString.setSpan(clickableSpan, 0, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                tvForWardContent.setText(spannableString);

                tvForWardContent.setMovementMethod(LinkMovementMethod.getInstance());
                tvForWardContent.setVisibility(View.VISIBLE);
            } else {
                mForWardLayout.setBackgroundColor(Color.WHITE);
                if (!TextUtils.isEmpty(mBean.description)) {
                    tvForWardContent.append(mBean.description);
                    tvForWardContent.setVisibility(View.VISIBLE);
                } else {
                    tvForWardContent.setVisibility(View.GONE);
                }
            }

            if (!TextUtils.isEmpty(mBean.address)) {
                tvAddress.setText(mBean.address);
                tvAddress.setVisibility(View.VISIBLE);
            }
            // These labels first show the bean's counts; the comment and like loads replace them
            // with the sizes of the lists that come back.
            int comment = ContextUtil.toInt(mBean.commentcount);
            tvComment.setText(String.valueOf(comment));
            int praise = ContextUtil.toInt(mBean.likecount);
            tvPraise.setText(String.valueOf(praise));
            int forward = ContextUtil.toInt(mBean.forwardcount);
            tvForward.setText(String.valueOf(forward));

            if ("1".equals(mBean.isLikes)) {
                tvPraise.setCompoundDrawables(praiseDrawable, null, null, null);
            } else {
                tvPraise.setCompoundDrawables(unpraiseDrawable, null, null, null);
            }
            // The follow button appears only when isFocus is "0" and the post is not the current
            // user's own.
            if ("0".equals(mBean.isFocus) && !UserBean.getInstance().userid.equals(mBean.userid)) {
                btnAttention.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mBean.contenturl)) {
                String path = mBean.contenturl;
                // contenturl holds one URL or several joined by commas; for example "a.jpg,b.jpg"
                // adds two entries, and "a.jpg" adds one.
                if (path.contains(",")) {
                    String[] paths = path.split(",");
                    images.addAll(Arrays.asList(paths));
                } else {
                    images.add(path);
                }
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setAdapter(new PlazaGridImageAdapter(mContext, images));
                mGridView.setOnItemClickListener(this);
            }

            // Each load asks for one page sized from the bean's count; see getParams.
            getDynamicCommentVos(mBean.id, mBean.commentcount);
            getLikesUser(mBean.id, mBean.likecount);
        }
    }


    /**
     * Builds the adapter that binds each comment row: avatar, name, time, optional text and its
     * replies, plus a tap that opens the input in reply mode for that comment.
     */
    private void initAdapter() {
        mAdapter = new CommonAdapter<PlazaCommentBean>(mContext, mList, R.layout.item_plaza_detail_comment) {
            @Override
            public void convert(ViewHolder holder, final PlazaCommentBean item) {
                Glide.with(PlazaDetailActivity.this.mContext).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.avatar_iv));
                if (TextUtils.isEmpty(item.remarkname)) {
                    holder.setTextView(R.id.username_tv, item.nickname);
                } else {
                    holder.setTextView(R.id.username_tv, item.remarkname);
                }
                holder.setTextView(R.id.time_tv, item.createtime);
                // Comment text that is empty or missing hides its TextView, so rows with only
                // replies show no blank line.
                boolean visibility = TextUtils.isEmpty(item.content);

                holder.setTextView(R.id.comment_tv, item.content);
                holder.getView(R.id.comment_tv).setVisibility(visibility ? View.GONE : View.VISIBLE);

                // All reply views are removed before adding this item's, so a row that is bound
                // again keeps no replies from an earlier binding.
                holder.getLinearLayout(R.id.reply_layout).removeAllViews();
                for (PlazaCommentBean.CommentReplyBean replyBean : item.dynamicReplyVos) {
                    holder.getLinearLayout(R.id.reply_layout).addView(getReplyView(replyBean));
                }
                holder.getView(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped comment is stored as the input's tag; replyComment reads it
                        // to find who and what the reply targets.
                        etComment.setTag(item);
                        String nickname = item.nickname;
                        if (TextUtils.isEmpty(item.remarkname)) {
                            nickname = item.nickname;
                        } else {
                            nickname = item.remarkname;
                        }
                        showEditView(TYPE_REPLY, getString(R.string.reply_v, nickname));

                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * Inflates one reply line and fills it. With replier "Ann", target "Bob" and content "hi", the
     * text reads "Ann reply Bob" and then "hi" on a new line, using the reply string for the
     * joining word. The names are in the theme colour and the rest is black. Tapping the line
     * opens the input to reply to the replier.
     */
    private View getReplyView(final PlazaCommentBean.CommentReplyBean replyBean) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_comment_reply, null);
        CircleImageView observerView = (CircleImageView) view.findViewById(R.id.observer_iv);
        TextView tvReplyContent = (TextView) view.findViewById(R.id.content_tv);
        String replyNickName;
        if (TextUtils.isEmpty(replyBean.replyRemarkname)) {
            replyNickName = replyBean.replyNickname;
        } else {
            replyNickName = replyBean.replyRemarkname;
        }
        // The spaces around the joining word keep it apart from the two names when the spans are
        // appended.
        String reply = " " + getString(R.string.reply) + " ";
        String touserNickName;
        if (TextUtils.isEmpty(replyBean.touserRemarkname)) {
            touserNickName = replyBean.touserNickname;
        } else {
            touserNickName = replyBean.touserRemarkname;
        }

        Glide.with(ActivityCollector.getActivity()).load(replyBean.replyPhotoid).error(R.drawable.ic_default_avatar).into(observerView);

        tvReplyContent.setText(getSpannableString(mContext.getResources().getColor(R.color.btn_themer_color_1), replyNickName));

        tvReplyContent.append(getSpannableString(Color.BLACK, reply));

        tvReplyContent.append(getSpannableString(mContext.getResources().getColor(R.color.btn_themer_color_1), touserNickName));

        // getSpannableString gives an empty string for empty text, so a missing name adds nothing,
        // while missing content still adds the newline and "null".
        tvReplyContent.append(getSpannableString(Color.BLACK, "\n" + replyBean.content));

        tvReplyContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvReplyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = replyBean.replyNickname;
                if (TextUtils.isEmpty(replyBean.replyRemarkname)) {
                    nickname = replyBean.replyNickname;
                } else {
                    nickname = replyBean.replyRemarkname;
                }
                showEditView(TYPE_REPLY, getString(R.string.reply_v, nickname));
                // The tag is set after the input opens; replyComment then uses this reply's
                // commentid, so the new reply goes under the same parent comment and is addressed
                // to this reply's userid.
                etComment.setTag(replyBean);
            }
        });
        return view;
    }

    /**
     * Returns an empty string for null or empty text. Otherwise the whole text is colored.
     */
    private SpannableString getSpannableString(int color, String text) {
        SpannableString spannableString = new SpannableString("");
        if (!TextUtils.isEmpty(text)) {
            spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Minimum gap in milliseconds between accepted like or send taps. lastClickTime is shared by
     * both, so a send within one second of an accepted like tap is ignored, and so is a like tap
     * just after a send.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_layout:
                showEditView(TYPE_COMMENT, null);
                break;
            case R.id.praise_layout:
                // Like taps are debounced: a second tap within 1000 ms of the last accepted one is
                // dropped, so the like state is not flipped twice while a request is still out.
                long currentTimes = Calendar.getInstance().getTimeInMillis();
                if (currentTimes - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTimes;
                    likesOrCancel();
                }
                break;
            case R.id.forward_layout:
                Intent intent = new Intent(mContext, ForwardDynamicActivity.class);
                intent.putExtra("bean", mBean);
                startActivity(intent);
                break;
            case R.id.attention_btn:
                attention();
                break;
            case R.id.send_btn:
                // The input is closed without clearing its text; the text is cleared only when the
                // request succeeds, so after a failure or a debounced tap the typed words stay in
                // the field.
                hideEditView(false);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    switch (mType) {
                        case TYPE_COMMENT:
                            commentDynamic();
                            break;
                        case TYPE_REPLY:
                            replyComment();
                            break;
                        case TYPE_FORWARD:
                            forwardDynamic();
                            break;
                        default:
                            break;
                    }
                }

                break;
            case R.id.username_tv:
            case R.id.avatar_iv:
                // The profile opens only when the caller asked for it through EXTRA_SHOW_USER.
                if (mShowUserDetail) {
                    if (mBean != null) {
                        Intent intent1 = new Intent(mContext, FriendInformationActivity.class);
                        intent1.putExtra("id", mBean.userid);
                        intent1.putExtra("nick_name_key", mBean.nickname);
                        startActivity(intent1);
                    }
                }
                break;

            case R.id.like_more_iv:
                Intent intent1 = new Intent(mContext, PlazaLikeMoreActivity.class);
                // praises is passed as Serializable, so the like-more screen gets every liker, not
                // only the seven in the grid.
                intent1.putExtra("mLikeList", (Serializable) praises);
                startActivity(intent1);

                break;
            default:
                break;
        }
    }

    /**
     * Shows the input with its keyboard and hint, and sets mType, which chooses what send will do.
     * It leaves the input's tag as it is, so callers in reply mode set the tag themselves.
     */
    private void showEditView(int type, String hint) {
        commentLayout.setVisibility(View.VISIBLE);
        ContextUtil.showSoftInput(mContext, etComment);
        etComment.setHint(hint);
        etComment.requestFocus();
        mType = type;
    }

    /**
     * Hides the keyboard and the input; with clear true the typed text is also removed, which the
     * callers do only after a successful send.
     */
    private void hideEditView(boolean clear) {
        ContextUtil.hideSoftKeyBroad(mContext, etComment);
        commentLayout.setVisibility(View.GONE);
        if (clear) {
            etComment.setText(null);
        }
    }

    /**
     * Loads the post's comments and, when retCode is "0", replaces comments and mList with the
     * parsed list, reattaches the adapter, lays the list out again and sets the comment label to
     * the list size. Any other retCode, a parse exception or a failed request leaves the list and
     * label as they were.
     */
    private void getDynamicCommentVos(String dynamicid, String size) {
        NetWorkManager.getInstance().getDynamicCommentVos(getParams(dynamicid, size), new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            comments.clear();
                            List<PlazaCommentBean> beans
                                    = parseJson(jo.optJSONArray("data"));
                            // parseJson returns null for a missing or empty data array, so the
                            // list is then left empty.
                            if (beans != null) {
                                comments.addAll(beans);
                            }

                            mList.clear();
                            mList.addAll(comments);

                            mListView.setAdapter(mAdapter);
                            ViewUtils.setListViewHeight(mListView);
                            int comment = comments.size();
                            tvComment.setText(String.valueOf(comment));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    /**
     * Loads the users who liked the post and, when retCode is "0", shows up to seven in the grid,
     * sets the like label to the full count and shows the more icon only when that count is above
     * zero.
     */
    private void getLikesUser(String dynamicid, String size) {
        NetWorkManager.getInstance().getLikesUser(getParams(dynamicid, size), new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                try {
                    if (object instanceof String) {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            praises.clear();
                            List<PlazaCommentBean> beans
                                    = parseJson(jo.optJSONArray("data"));
                            if (beans != null) {
                                praises.addAll(beans);
                            }
                            mLikeList.clear();

                            // At most seven likers go to the grid; for example 10 likers give
                            // subList(0, 7), a grid of seven, and a label of 10.
                            if (praises.size() > 7) {
                                mLikeList.addAll(praises.subList(0, 7));

                            } else {
                                mLikeList.addAll(praises);
                            }
                            mLikeGridView.setAdapter(new PlazaLikesGridImageAdapter(mContext, mLikeList));

                            int praise = praises.size();
                            tvPraise.setText(String.valueOf(praise));
                            if (praise > 0) {
                                ivLikeMore.setVisibility(View.VISIBLE);
                            } else {
                                ivLikeMore.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    /**
     * Turns a data array into comment beans, reading each field with optString so a missing field
     * does not throw. It returns null, not an empty list, when the array is null or empty, and it
     * throws JSONException if an entry is not an object.
     */
    private List<PlazaCommentBean> parseJson(JSONArray dataArray) throws JSONException {
        List<PlazaCommentBean> beans = null;
        if (dataArray != null && dataArray.length() > 0) {
            beans = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jo = dataArray.getJSONObject(i);
                PlazaCommentBean bean = new PlazaCommentBean();
                bean.id = jo.optString("id");
                bean.userid = jo.optString("userid");
                bean.dynamicid = jo.optString("dynamicid");
                bean.content = jo.optString("content");
                bean.createtime = jo.optString("createtime");
                bean.nickname = jo.optString("nickname");
                bean.remarkname = jo.optString("remarkname");
                bean.photoid = jo.optString("photoid");
                // Replies arrive as a nested JSON array; its string form is read with Gson into
                // CommentReplyBean objects. When the field is missing, optString gives an empty
                // string and the step is skipped.
                String replys = jo.optString("dynamicReplyVos");
                if (!TextUtils.isEmpty(replys)) {
                    List<PlazaCommentBean.CommentReplyBean> list = new Gson().fromJson(replys,
                            new TypeToken<List<PlazaCommentBean.CommentReplyBean>>() {
                            }.getType());
                    if (list != null && !list.isEmpty()) {
                        bean.dynamicReplyVos.addAll(list);
                    }
                }
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * Builds the shared query for the comment and liker loads: the current user, the post, and
     * page 1 with a page size of the known count plus one. For example, a count of "5" asks for
     * page 1 with pageSize "6", so one page covers every known item.
     */
    private HashMap<String, String> getParams(String dynamicid, String size) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", UserBean.getInstance().userid);
        params.put("dynamicid", dynamicid);
        params.put("pageSize", String.valueOf(ContextUtil.toInt(size) + 1));
        params.put("curPage", String.valueOf(1));
        return params;
    }

    /**
     * Toggles the current user's like on the post. The local flag, icon, count and liker list
     * change only after the server returns retCode 0, so a failed request leaves the screen as it
     * was.
     */
    private void likesOrCancel() {
        if (mBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("dynamicid", mBean.id);

            NetWorkManager.getInstance().likesOrCancel(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    try {
                        if (object instanceof String) {
                            JSONObject o = new JSONObject((String) object);
                            int retCode = o.optInt("retCode", -1);
                            if (retCode == 0) {
                                // The flag is flipped once the server confirms: "0" becomes "1", and
                                // any other value becomes "0". The flipped value picks the icon.
                                if ("0".equals(mBean.isLikes)) {
                                    mBean.isLikes = "1";
                                } else {
                                    mBean.isLikes = "0";
                                }
                                if ("1".equals(mBean.isLikes)) {
                                    tvPraise.setCompoundDrawables(praiseDrawable, null, null, null);
                                } else {
                                    tvPraise.setCompoundDrawables(unpraiseDrawable, null, null, null);
                                }
                                // The count moves by one in the direction of the new flag; for
                                // example "4" with the flag now "1" becomes "5", and the liker
                                // reload then asks for a page of 6.
                                mBean.likecount = String.valueOf(ContextUtil.toInt(mBean.likecount) + ("1".equals(mBean.isLikes) ? 1 : -1));
                                getLikesUser(mBean.id, mBean.likecount);
                                setResult(RESULT_OK);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(ServerError error) {
                }
            });
        }

    }

    /**
     * Sends a follow request for the post's author with type "0". On retCode "0" it hides the
     * follow button when isFocus is "0", the same state that showed it in setupView, and sets
     * RESULT_OK; isFocus itself is left unchanged.
     */
    private void attention() {
        if (mBean != null) {
            String type = "0";
            NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, mBean.userid, type, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject o = new JSONObject((String) object);
                            String retCode = o.optString("retCode");
                            if ("0".equals(retCode)) {
                                if ("0".equals(mBean.isFocus)) {
                                    btnAttention.setVisibility(View.GONE);
                                }
                                setResult(RESULT_OK);
                            }
                        } catch (Exception e) {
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
     * Posts the input text as a new comment. On success it shows a toast, reloads the comments,
     * clears and hides the input and sets RESULT_OK; on a non-zero retCode it shows the server's
     * message and keeps the text.
     */
    private void commentDynamic() {
        if (mBean == null) {
            hideEditView(false);
        } else {
            String content = etComment.getText().toString();
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("dynamicid", mBean.id);
            params.put("content", content);
            NetWorkManager.getInstance().commentDynamic(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject o = new JSONObject((String) object);
                            int retCode = o.optInt("retCode", -1);
                            String message = o.optString("message");
                            if (retCode == 0) {
                                ToastUtils.showLong(mContext, R.string.send_succeed);
                                // The count takes in the comment just added, so the refetch's
                                // page holds every comment.
                                mBean.commentcount = String.valueOf(ContextUtil.toInt(mBean.commentcount) + 1);
                                getDynamicCommentVos(mBean.id, mBean.commentcount);
                                hideEditView(true);
                                setResult(RESULT_OK);
                            } else {
                                ToastUtils.showLong(mContext, message);
                            }
                        } catch (JSONException e) {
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
     * Posts a reply to whatever was stored in the input's tag. A comment tag sends that comment's
     * id and author; a reply tag sends the reply's commentid and its author. A null tag or null
     * bean only closes the input.
     */
    private void replyComment() {
        Object object = etComment.getTag();
        if (object == null || mBean == null) {
            hideEditView(false);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            String content = etComment.getText().toString();
            params.put("content", content);
            if (object instanceof PlazaCommentBean) {
                PlazaCommentBean bean = (PlazaCommentBean) object;
                params.put("touserid", bean.userid);
                params.put("commentid", bean.id);
            } else if (object instanceof PlazaCommentBean.CommentReplyBean) {
                PlazaCommentBean.CommentReplyBean bean = (PlazaCommentBean.CommentReplyBean) object;
                params.put("touserid", bean.userid);
                params.put("commentid", bean.commentid);
            }
            NetWorkManager.getInstance().replyComment(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject o = new JSONObject((String) object);
                            int retCode = o.optInt("retCode", -1);
                            String message = o.optString("message");
                            if (retCode == 0) {
                                ToastUtils.showLong(mContext, R.string.send_succeed);
                                // The comment count is not changed here, so the reload asks for
                                // the same page size as before; replies are nested inside
                                // comments, so the number of comment rows stays the same.
                                getDynamicCommentVos(mBean.id, mBean.commentcount);
                                hideEditView(true);
                                setResult(RESULT_OK);
                            } else {
                                ToastUtils.showLong(mContext, message);
                            }
                        } catch (JSONException e) {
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
     * Forwards the post with the input text as its message. Unlike a comment or reply, success
     * changes no count and reloads no list; it shows a toast, clears and hides the input and sets
     * RESULT_OK.
     */
    private void forwardDynamic() {
        if (mBean == null) {
            // With no bean there is nothing to forward, so it shows the send-failed toast and
            // clears the input.
            ToastUtils.showLong(mContext, R.string.send_fail);
            hideEditView(true);
        } else {
            String content = etComment.getText().toString();
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("dynamicid", mBean.id);
            params.put("content", content);
            NetWorkManager.getInstance().forwardDynamic(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject o = new JSONObject((String) object);
                            int retCode = o.optInt("retCode", -1);
                            String message = o.optString("message");
                            if (retCode == 0) {
                                ToastUtils.showLong(mContext, R.string.forward_success);
                                hideEditView(true);
                                setResult(RESULT_OK);
                            } else {
                                ToastUtils.showLong(mContext, message);
                            }
                        } catch (JSONException e) {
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


    @Override
    public void onBackPressed() {
        // Back first closes an open input, without clearing its text; only a second press, with
        // the input hidden, closes the page.
        if (commentLayout.getVisibility() == View.VISIBLE) {
            hideEditView(false);
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the photo pager on the tapped image, passing the whole images list so the position
        // indexes into it.
        Intent intent = new Intent(mContext, PhotoPagerActivity.class);
        intent.putExtra("_flag", 0);
        intent.putStringArrayListExtra("image_list", images);
        intent.putExtra("current_item", position);
        intent.putExtra("extra_image_save", true);
        startActivity(intent);
    }
}
