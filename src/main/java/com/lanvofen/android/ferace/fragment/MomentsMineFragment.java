/*
 * Shows the signed-in user's own profile header above a ListView whose adapter is swapped among
 * three tabs: profile data rows (hobby and latest exercise), the user's own posts, and recent chat
 * contacts. initData fetches the user's details and posts, fills mList and mDataList, then calls
 * performClick on the tab button that flag names. It also starts initMessageData to load contacts
 * into mMessageList. onClick builds a fresh adapter over the matching shared list and records the
 * tab in flag. A receiver registered in onActivityCreated and unregistered in onDestroy updates
 * the new-chat hint, which is kept as the "_new_single_chat" preference.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.ChatActivity;
import com.lanvofen.android.ferace.activity.MyFansOrFocusActivity;
import com.lanvofen.android.ferace.activity.PersonalDetailsActivity;
import com.lanvofen.android.ferace.activity.PhotoPagerActivity;
import com.lanvofen.android.ferace.activity.PlazaDetailActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.PlazaGridImageAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.FriendDetailsBean;
import com.lanvofen.android.ferace.entity.MomentsDataBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.SingleChatListBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.interfaces.MessageStatusListener;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.NoScrollGridView;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentsMineFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Request code passed to startActivityForResult when a post's detail screen is opened.
     */
    private final int REQUEST_DYNAMIC_DETAIL = 1;
    private View mView;
    private ListView listView;
    private TextView tvNickName;
    private TextView tvTrueName;
    private TextView tvAcount;
    private CircleImageView headImage;
    private TextView tvHobby;
    private TextView tvRecentMovement;
    private TextView tvAttentionNumber;
    private TextView tvFansNumber;
    private CommonAdapter<DynamicBean> mAdapter;
    /**
     * Each list outlives its adapters: onClick builds a new CommonAdapter over the same list, so
     * data loaded before a tab is opened still shows once it is.
     */
    private List<DynamicBean> mList = new ArrayList<DynamicBean>();
    private List<SingleChatListBean> mMessageList = new ArrayList<SingleChatListBean>();
    private List<MomentsDataBean> mDataList = new ArrayList<MomentsDataBean>();
    private FriendDetailsBean mBean;
    /**
     * Page counter advanced by onScrollStateChanged, which compares it with mPageBean.totalPage.
     */
    private int mCurPage = 1;
    private PageBean mPageBean;
    private boolean isLoading = false;
    private PullToRefreshLayout refreshLayout;
    private View ivNewChat;
    private TextView dial_list_rbtn, dynamic_condition_rbtn, message_rbtn;
    /**
     * Current tab: "1" messages, "2" profile data, "3" posts. It starts at "2", so the first load
     * selects the data tab.
     */
    private String flag = "2";
    /**
     * Supplied by the host through setMessageStatusListener. setChatHint reports status 1 to it
     * when no unread chat is flagged.
     */
    private MessageStatusListener mMessageStatusListener;
    private CommonAdapter<MomentsDataBean> mDataAdapter;
    private CommonAdapter<SingleChatListBean> mMessageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mView because initView looks up the list and refresh layout inside it after the
        // activity is created.
        mView = inflater.inflate(R.layout.fragment_moments_mine, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView has to run first, because the network callbacks started by initData use
        // refreshLayout, the tab buttons and listView.
        initView();
        initData();
        register();
    }

    private void initData() {
        // Without a user id, no request is sent and the lists keep their contents.
        if (!TextUtils.isEmpty(UserBean.getInstance().userid)) {
            // The same id is passed as both arguments, so the reply describes the signed-in user's
            // own profile and posts.
            NetWorkManager.getInstance().dynamicDetail(UserBean.getInstance().userid, UserBean.getInstance().userid, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Ends the pull-to-refresh state with code 0 whatever retCode the reply
                    // carries. onFail passes 1 instead.
                    refreshLayout.refreshFinish(0);
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            // "page" is read before retCode is checked. A reply without it leaves
                            // mPageBean null, which stops scroll paging.
                            mPageBean = new Gson().fromJson(jo.optString("page"), PageBean.class);
                            if ("0".equals(retCode)) {
                                FriendDetailsBean bean = new Gson().fromJson(jo.optString("data"), FriendDetailsBean.class);
                                if (bean != null) {
                                    mBean = bean;
                                    // mList is cleared only once a non-null bean has parsed, so a
                                    // failed or empty reply keeps the earlier posts on screen.
                                    mList.clear();
                                    // initDataView reads mBean, so it has to follow the assignment
                                    // above.
                                    initDataView();
                                    if (bean.dynamics != null) {
                                        for (DynamicBean item : bean.dynamics) {
                                            // Each post's time is formatted once here, so the
                                            // adapter's convert only reads createtimeFormat.
                                            item.createtimeFormat = DateUtils.getPlazaTimeString(getActivity(), item.createtime);
                                        }
                                        mList.addAll(bean.dynamics);
                                    }
                                    setView();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    refreshLayout.refreshFinish(1);
                }
            });
            // Runs alongside dynamicDetail rather than after it. Both callbacks call
            // refreshFinish, whichever reply comes back.
            initMessageData();
        }
    }

    private void initDataView() {
        // Rebuilds exactly two rows, hobby then recent movement, so repeated refreshes don't pile
        // up duplicates.
        mDataList.clear();
        MomentsDataBean bean = new MomentsDataBean();
        bean.dataName = getString(R.string.hobby);
        bean.dataContent = TextUtils.isEmpty(mBean.hobby) ? getString(R.string.no_hobby) : mBean.hobby;
        mDataList.add(bean);

        MomentsDataBean bean1 = new MomentsDataBean();
        bean1.dataName = getString(R.string.recent_movement);
        if (TextUtils.isEmpty(mBean.lastSportName)) {
            bean1.dataContent = getString(R.string.no_exercise);
        } else {
            // The distance string is parsed, divided by 1000 and then formatted. For example,
            // "2500" becomes 2.5 before getXiaoshu2String turns it into text.
            String distance = ContextUtil.getXiaoshu2String(ContextUtil.toDouble(mBean.lastSportDistance) / 1000);
            bean1.dataContent = getString(R.string.last_sport_v, TimeUtils.dateTimeToDate(mBean.lastSportDate), mBean.lastSportName, distance);
        }
        mDataList.add(bean1);
        // performClick runs whatever click listener that button has. For "2", dial_list_rbtn's
        // listener calls initDataAdapter, which puts the new rows on screen.
        if ("1".equals(flag)) {
            message_rbtn.performClick();
        } else if ("2".equals(flag)) {
            dial_list_rbtn.performClick();
        } else if ("3".equals(flag)) {
            dynamic_condition_rbtn.performClick();
        }
        Log.e("MomentsMineFragment", "initDataView mDataList:" + new Gson().toJson(mDataList));
    }

    private void setView() {
        if (mBean != null) {
            // Glide loads the avatar and falls back on ic_default_avatar if the load fails.
            Glide.with(getActivity()).load(mBean.photoid).error(R.drawable.ic_default_avatar).into(headImage);
            tvNickName.setText(mBean.nickname);
            // The remark name is preferred over the nickname, but the view is hidden right after
            // either way.
            if (!TextUtils.isEmpty(mBean.remarkname)) {
                tvTrueName.setText(mBean.remarkname);
            } else {
                tvTrueName.setText(mBean.nickname);
            }
            tvTrueName.setVisibility(View.GONE);
            // The account line takes the mobile number from the local UserBean, not from the
            // reply.
            tvAcount.setText(UserBean.getInstance().mobileNo);
            tvAttentionNumber.setText(getString(R.string.attention_number, mBean.focusCount));
            tvFansNumber.setText(getString(R.string.fans_number, mBean.fansCount));
            // mAdapter stays null until the posts tab has been opened once, which is why it is
            // checked here.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initAdapter() {
        // Both like icons are fetched once per adapter build and shared by every row.
        Drawable praiseDrawable = getActivity().getDrawable(R.drawable.ic_like_d);
        Drawable unpraiseDrawable = getActivity().getDrawable(R.drawable.ic_like_n);
        // setCompoundDrawables draws with the drawable's current bounds, so the bounds are set to
        // the minimum size first.
        praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
        unpraiseDrawable.setBounds(0, 0, unpraiseDrawable.getMinimumWidth(), unpraiseDrawable.getMinimumHeight());
        mAdapter = new CommonAdapter<DynamicBean>(getActivity(), mList, R.layout.item_plaza_layout) {

            @Override
            public void convert(ViewHolder holder, DynamicBean item) {
                if (TextUtils.isEmpty(item.remarkname)) {
                    holder.setTextView(R.id.username_tv, item.nickname);
                } else {
                    holder.setTextView(R.id.username_tv, item.remarkname);
                }
                holder.getView(R.id.delete_iv).setVisibility(View.VISIBLE);
                holder.setTextView(R.id.time_tv, item.createtimeFormat);
                // The forward-text view is hidden first and shown again only for forwards that
                // have text, so each row's state is set on every bind.
                holder.getTextView(R.id.fwcontent_tv).setVisibility(View.GONE);
                if ("1".equals(item.isforward)) {
                    if (!TextUtils.isEmpty(item.fwcontent)) {
                        holder.setTextView(R.id.fwcontent_tv, item.fwcontent);
                        holder.getTextView(R.id.fwcontent_tv).setVisibility(View.VISIBLE);
                    }
                    // The mention uses fwremarkname when present, otherwise fwnickname, formatted
                    // through at_v and then prefixed with "@".
                    String remark = getString(R.string.at_v, item.fwnickname);
                    if (TextUtils.isEmpty(item.fwremarkname)) {
                        remark = getString(R.string.at_v, item.fwnickname);
                    } else {
                        remark = getString(R.string.at_v, item.fwremarkname);
                    }
                    remark = "@" + remark;
                    // Both the mention and the description are HTML-escaped before Html.fromHtml,
                    // so only the font tag added here colors text. The mention is shown in
                    // #aed313.
                    String desc = "<font color='#aed313'>" + TextUtils.htmlEncode(remark) + "</font>" + " "
                            + TextUtils.htmlEncode(String.valueOf(item.description));
                    holder.getTextView(R.id.content_tv).setText(Html.fromHtml(desc));
                    holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(item.description)) {
                        holder.setTextView(R.id.content_tv, item.description);
                        holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
                    } else {
                        holder.getTextView(R.id.content_tv).setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(item.address)) {
                    holder.setTextView(R.id.address_tv, item.address);
                    holder.getTextView(R.id.address_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.getTextView(R.id.address_tv).setVisibility(View.GONE);
                }
                Glide.with(getActivity()).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.avatar_iv));
                // contenturl holds comma-separated image paths. For example, "a.jpg,b.jpg" gives
                // two grid cells and "a.jpg" gives one. An empty value gives an empty grid.
                final ArrayList<String> list = new ArrayList<>();
                if (!TextUtils.isEmpty(item.contenturl)) {
                    String path = item.contenturl;
                    if (path.contains(",")) {
                        String[] paths = path.split(",");
                        list.addAll(Arrays.asList(paths));
                    } else {
                        list.add(path);
                    }
                }
                NoScrollGridView gridview = (NoScrollGridView) holder.getView(R.id.gridview);
                gridview.setAdapter(new PlazaGridImageAdapter(getActivity(), list));
                // Tapping an image opens the pager with every image of this post, starting at the
                // tapped index.
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), PhotoPagerActivity.class);
                        intent.putExtra("_flag", 0);
                        intent.putStringArrayListExtra("image_list", list);
                        intent.putExtra("current_item", position);
                        intent.putExtra("extra_image_save", true);
                        startActivity(intent);
                    }
                });
                // A touch on grid space outside any cell opens the post detail instead. Returning
                // false leaves the event for the grid.
                gridview.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {
                    @Override
                    public boolean onTouchInvalidPosition(int motionEvent) {
                        jumpPlazaDetail(item);
                        return false;
                    }
                });
                // 点击详情
                holder.getView(R.id.plaza_layout).setOnClickListener(new AdapterOnClick(item));
                // The same row area gets a click listener and a separate touch listener. The touch
                // instance can swallow a moved tap, so the click never fires.
                holder.getView(R.id.plaza_layout).setOnTouchListener(new AdapterOnClick(item));
                // 更新评论数 点赞数 转发数
                holder.getTextView(R.id.comment_count_tv).setText(item.commentcount);
                holder.getTextView(R.id.like_count_tv).setText(item.likecount);
                // Only isLikes "1" shows the filled icon. Any other value shows the outline icon.
                if ("1".equals(item.isLikes)) {
                    holder.getTextView(R.id.like_count_tv).setCompoundDrawables(praiseDrawable, null, null, null);
                } else {
                    holder.getTextView(R.id.like_count_tv).setCompoundDrawables(unpraiseDrawable, null, null, null);
                }
                holder.getTextView(R.id.transpond_count_tv).setText(item.forwardcount);
                // 点击评论
                holder.getView(R.id.comment_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getView(R.id.comment_layout).setOnTouchListener(new AdapterOnClick(item));
                // 点赞
                holder.getView(R.id.praise_layout).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        likesOrCancel(item);
                    }
                });
                // 转发
                holder.getView(R.id.forward_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getView(R.id.forward_layout).setOnTouchListener(new AdapterOnClick(item));
                // 删除
                holder.getView(R.id.delete_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(item);
                    }
                });
            }
        };
        listView.setAdapter(mAdapter);
        listView.setFocusable(false);
    }

    private void showDeleteDialog(final DynamicBean bean) {
        // The confirm button starts the delete and closes the dialog without waiting for the
        // server. The list only changes when deleteDynamic succeeds.
        DialogUtil.showMsgDialog(getActivity(), R.string.delete_hint, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClickEd(Dialog dialog, String text) {

            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                deleteDynamic(bean);
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles both clicks and touches for the post, comment and forward areas of a row. Each view
     * gets its own instances, so touch coordinates are per view.
     */
    class AdapterOnClick implements View.OnClickListener, View.OnTouchListener {
        float DownX, DownY, moveX, moveY;
        DynamicBean bean;

        public AdapterOnClick(DynamicBean bean) {
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            // All three areas open the same detail screen. Any other id is ignored.
            switch (v.getId()) {
                case R.id.plaza_layout:
                case R.id.comment_layout:
                case R.id.forward_layout:
                    jumpPlazaDetail(bean);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On ACTION_UP, any movement from the down point consumes the event, which stops the
            // click. For example, down at (10,10) and up at (10,12) gives moveY 2, the method
            // returns true, and nothing opens. An exact tap returns false and onClick runs.
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    DownX = event.getX();
                    DownY = event.getY();
                    moveX = 0;
                    moveY = 0;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    moveX = Math.abs(event.getX() - DownX);
                    moveY = Math.abs(event.getY() - DownY);
                    if (moveX != 0 || moveY != 0) {
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    private void jumpPlazaDetail(DynamicBean bean) {
        // The whole bean goes into the intent as the "bean" extra. The result returns under
        // REQUEST_DYNAMIC_DETAIL.
        Intent intent = new Intent(mActivity, PlazaDetailActivity.class);
        intent.putExtra("bean", bean);
        startActivityForResult(intent, REQUEST_DYNAMIC_DETAIL);
    }

    private void likesOrCancel(final DynamicBean bean) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);
        params.put("dynamicid", bean.id);
        NetWorkManager.getInstance().likesOrCancel(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        // optInt defaults to -1, so a reply without retCode is treated as failure
                        // and nothing changes.
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            int count = ContextUtil.toInt(bean.likecount);
                            // The toggle follows the local isLikes. "0" becomes "1" with count +1,
                            // and any other value becomes "0" with count -1. The result is clamped
                            // at 0, so isLikes "1" with likecount "0" stays "0".
                            if ("0".equals(bean.isLikes)) {
                                bean.isLikes = "1";
                                count = ContextUtil.toInt(bean.likecount) + 1;
                                bean.likecount = String.valueOf(count);
                            } else {
                                bean.isLikes = "0";
                                count = ContextUtil.toInt(bean.likecount) - 1;
                            }
                            // This write sets the final count for both branches.
                            bean.likecount = String.valueOf(count < 0 ? 0 : count);
                            mAdapter.notifyDataSetChanged();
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

    private void deleteDynamic(final DynamicBean bean) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);
        // The post is identified by its id. The bean is removed from mList only after retCode 0.
        params.put("id", bean.id);
        NetWorkManager.getInstance().deleteDynamic(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            // List.remove(Object) matches by equals, normally the very bean object
                            // the row was bound to.
                            mList.remove(bean);
                            mAdapter.notifyDataSetChanged();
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

    private void initView() {
        // The header is added before any adapter is set. It stays above every tab because the
        // adapters below it change but the header does not.
        View headView = LayoutInflater.from(mActivity).inflate(R.layout.layout_moments_mine, null);
        listView = (ListView) mView.findViewById(R.id.listview);
        listView.addHeaderView(headView);
        tvNickName = (TextView) headView.findViewById(R.id.name_tv);
        // The nickname label in the header is hidden for the user's own page.
        headView.findViewById(R.id.nick_name_tv).setVisibility(View.GONE);
        tvTrueName = (TextView) headView.findViewById(R.id.tv_true_name);
        tvAcount = (TextView) headView.findViewById(R.id.number_tv);
        headImage = (CircleImageView) headView.findViewById(R.id.device_head_iv);
        headImage.setOnClickListener(this);
        tvHobby = (TextView) headView.findViewById(R.id.hobby_tv);
        tvRecentMovement = (TextView) headView.findViewById(R.id.recent_movement_tv);
        tvAttentionNumber = (TextView) headView.findViewById(R.id.attention_number_tv);
        tvFansNumber = (TextView) headView.findViewById(R.id.fans_number_tv);
        tvAttentionNumber.setOnClickListener(this);
        tvFansNumber.setOnClickListener(this);
        headView.findViewById(R.id.details_layout).setOnClickListener(this);
        // Dot that marks unread chats. setChatHint switches it between visible and gone.
        ivNewChat = headView.findViewById(R.id.message_iv);
        refreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        headView.findViewById(R.id.message_layout).setOnClickListener(this);
        dial_list_rbtn = (TextView) headView.findViewById(R.id.dial_list_rbtn);
        dynamic_condition_rbtn = (TextView) headView.findViewById(R.id.dynamic_condition_rbtn);
        message_rbtn = (TextView) headView.findViewById(R.id.message_rbtn);
        dial_list_rbtn.setOnClickListener(this);
        dynamic_condition_rbtn.setOnClickListener(this);
        // Called last so ivNewChat is already assigned. If the unread preference is set, it also
        // starts loading contacts.
        setChatHint();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The attention count opens the list with "2" and the fans count opens it with "1",
            // both in the "fansOrFocus" extra.
            case R.id.attention_number_tv:
                Intent intent = new Intent(mActivity, MyFansOrFocusActivity.class);
                intent.putExtra("fansOrFocus", "2");
                startActivity(intent);
                break;
            case R.id.fans_number_tv:
                Intent intent1 = new Intent(mActivity, MyFansOrFocusActivity.class);
                intent1.putExtra("fansOrFocus", "1");
                startActivity(intent1);
                break;
            case R.id.details_layout:
                Intent intent2 = new Intent(mActivity, PersonalDetailsActivity.class);
                intent2.putExtra("isShow", "2");
                startActivity(intent2);
                break;
            case R.id.device_head_iv:
                // The avatar opens full screen only after the profile has loaded, because its URL
                // comes from mBean.
                if (mBean != null) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(mBean.photoid);
                    Intent intent3 = new Intent(getActivity(), PhotoPagerActivity.class);
                    intent3.putExtra("_flag", 0);
                    intent3.putStringArrayListExtra("image_list", list);
                    intent3.putExtra("current_item", 0);
                    intent3.putExtra("extra_image_save", true);
                    startActivity(intent3);
                }
                break;
            // Opening the message tab clears the unread preference and then calls setChatHint,
            // which hides the dot and notifies the listener.
            case R.id.message_layout:
                initMessageAdapter();
                message_rbtn.setSelected(true);
                dial_list_rbtn.setSelected(false);
                dynamic_condition_rbtn.setSelected(false);
                SPUtils.setBooleanValue(getActivity(), "_new_single_chat", false);
                setChatHint();
                flag = "1";
                break;
            case R.id.dial_list_rbtn:
                // Each tab click builds a new adapter over the shared list. The three buttons'
                // selected states are set so exactly one shows as selected.
                initDataAdapter();
                dial_list_rbtn.setSelected(true);
                message_rbtn.setSelected(false);
                dynamic_condition_rbtn.setSelected(false);
                flag = "2";
                break;
            case R.id.dynamic_condition_rbtn:
                initAdapter();
                dynamic_condition_rbtn.setSelected(true);
                message_rbtn.setSelected(false);
                dial_list_rbtn.setSelected(false);
                flag = "3";
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reloads profile, posts and contacts whatever tab is open. flag is kept, so initDataView
        // selects the same tab again.
        initData();
        Log.e("onRefresh", "onRefresh: " + flag);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // 当不滚动时
            case SCROLL_STATE_IDLE:
                // 判断滚动到底部
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    // Paging needs a parsed page object and a current page below totalPage. For
                    // example, with totalPage 3 and mCurPage 3, scrolling stops loading.
                    if (mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
                        // 是否有下一页
                        mCurPage++;
                        initData();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onActivityCreated, so the receiver is not left on the
        // activity.
        getActivity().unregisterReceiver(mReceiver);
    }

    public void setChatHint() {
        // isAdded guards the getActivity calls below when the receiver or a callback fires while
        // the fragment is detached.
        if (ivNewChat != null && isAdded()) {
            // When the preference is true, the dot shows and contacts are reloaded. When it is
            // false, the dot hides and the listener gets status 1.
            if (SPUtils.getBooleanValue(getActivity(), "_new_single_chat", false)) {
                ivNewChat.setVisibility(View.VISIBLE);
                initMessageData();
            } else {
                ivNewChat.setVisibility(View.GONE);
                if (mMessageStatusListener != null) {
                    mMessageStatusListener.updateMessageStatus(1);
                }
            }
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, so the check matches what register sets up.
            if (intent.getAction().equals("ferace_action_change_chat")) {
                setChatHint();
            }
        }
    };

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_change_chat");
        // Registered on the host activity's context, so any broadcast with this action string
        // triggers setChatHint.
        getActivity().registerReceiver(mReceiver, filter);
    }

    private void initDataAdapter() {
        // Each row shows one name and content pair built by initDataView.
        mDataAdapter = new CommonAdapter<MomentsDataBean>(getContext(), mDataList, R.layout.item_moments_data) {
            @Override
            public void convert(ViewHolder holder, MomentsDataBean item) {
                holder.setTextView(R.id.data_name_tv, item.dataName);
                holder.setTextView(R.id.data_content_tv, item.dataContent);
            }
        };
        listView.setAdapter(mDataAdapter);
    }

    private void initMessageAdapter() {
        mMessageAdapter = new CommonAdapter<SingleChatListBean>(getContext(), mMessageList, R.layout.item_yueba_list) {
            @Override
            public void convert(ViewHolder holder, final SingleChatListBean item) {
                Glide.with(getContext()).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.friend_head_iv));
                String userName;
                if (TextUtils.isEmpty(item.remarkname)) {
                    userName = item.nickname;
                } else {
                    userName = item.remarkname;
                }
                holder.setTextView(R.id.username_tv, userName);
                String name;
                // If the last message was sent by the signed-in user, their own userName labels
                // the preview. Otherwise the contact's display name does.
                if (item.sendid.equals(UserBean.getInstance().userid)) {
                    name = UserBean.getInstance().userName;
                } else {
                    name = userName;
                }
                // Type "1" shows a voice label and "2" an image label. "3" shows the content with
                // emoticons turned into spans. Any other type shows empty text.
                if ("1".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_voice, name));
                } else if ("2".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_image, name));
                } else if ("3".equals(item.type)) {
                    Spannable span = SmileUtils.getSmiledText(getContext(), item.content);
                    holder.getTextView(R.id.message_tv).setText(span, TextView.BufferType.SPANNABLE);
                } else {
                    holder.setTextView(R.id.message_tv, "");
                }
                int count = ContextUtil.toInt(item.unreadcount);
                // Counts above 99 show "..." instead of the number. A count of zero or less makes
                // the badge INVISIBLE, so the row keeps its layout space.
                if (count > 0) {
                    if (count > 99) {
                        holder.setTextView(R.id.message_count_tv, "...");
                    } else {
                        holder.setTextView(R.id.message_count_tv, item.unreadcount);
                    }
                    holder.getView(R.id.message_count_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.message_count_tv).setVisibility(View.INVISIBLE);
                }
                holder.setTextView(R.id.tv_time, item.time);
                holder.getView(R.id.chat_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ChatActivity.class);
                        intent.putExtra("id", item.userid);
                        intent.putExtra("name", TextUtils.isEmpty(item.remarkname) ? item.nickname : item.remarkname);
                        intent.putExtra("chatType", 1);
                        // The unread count is zeroed locally before the chat opens and the list is
                        // redrawn. The unread preference is then cleared and the hint updated.
                        item.unreadcount = String.valueOf(0);
                        startActivity(intent);
                        if (mMessageAdapter != null) {
                            mMessageAdapter.notifyDataSetChanged();
                        }
                        SPUtils.setBooleanValue(mActivity, "_new_single_chat", false);
                        setChatHint();
                    }
                });
            }
        };
        listView.setAdapter(mMessageAdapter);
    }

    private void initMessageData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);
        // One request fetches page 1 with size 1000, so the whole contact list arrives at once
        // with no paging.
        params.put("curPage", "1");
        params.put("pageSize", "1000");
        NetWorkManager.getInstance().getRecentlyContacts(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                refreshLayout.refreshFinish(0);
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            // A TypeToken is needed so Gson builds a List of SingleChatListBean
                            // and not of generic maps.
                            List<SingleChatListBean> tempList = (List<SingleChatListBean>) new Gson().fromJson(jo.optString("data"), new TypeToken<List<SingleChatListBean>>() {
                            }.getType());
                            // Cleared only on retCode 0. An empty or missing data array then
                            // leaves the list empty.
                            mMessageList.clear();
                            if (tempList != null && tempList.size() > 0) {
                                for (SingleChatListBean item : tempList) {
                                    String time = DateUtils.getPlazaTimeString(MomentsMineFragment.this.getContext(), item.sendtime);
                                    // The server's time is kept unless the formatted sendtime is
                                    // non-empty.
                                    if (!TextUtils.isEmpty(time)) {
                                        item.time = time;
                                    }
                                }
                                mMessageList.addAll(tempList);
                            }
                            // The adapter is null until the message tab has been opened. The
                            // shared list still holds the data for later.
                            if (mMessageAdapter != null) {
                                mMessageAdapter.notifyDataSetChanged();
                            }
                            if (!mMessageList.isEmpty()) {
                                // Scrolls the ListView to its top whichever tab's adapter is
                                // showing.
                                listView.setSelection(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                refreshLayout.refreshFinish(1);
            }
        });
    }

    /**
     * The host registers the listener that setChatHint notifies when unread chats are cleared.
     */
    public void setMessageStatusListener(MessageStatusListener messageStatusListener) {
        this.mMessageStatusListener = messageStatusListener;
    }
}
