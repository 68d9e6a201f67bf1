/*
 * Shows a paged feed of posts under a banner of advert images, with pull-to-refresh and load-more
 * on scroll. onActivityCreated builds the views and adapter, loads page 1, registers a broadcast
 * receiver and requests the banner list. mList is the one list read by the adapter and filled by
 * the network callbacks, and mCurPage with isLoading keep page requests in step.
 * onScrollStateChanged moves to the next page, initData fetches it, and a failure moves the page
 * back. Row taps go through AdapterOnClick to the detail, forward, photo and profile screens, or
 * to like and follow requests that change the bean locally and redraw the list.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.ForwardDynamicActivity;
import com.lanvofen.android.ferace.activity.FriendInformationActivity;
import com.lanvofen.android.ferace.activity.PhotoPagerActivity;
import com.lanvofen.android.ferace.activity.PlazaDetailActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.PlazaGridImageAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.banner.ConvenientBanner;
import com.lanvofen.android.ferace.banner.NetworkImageHolderView;
import com.lanvofen.android.ferace.banner.OnItemClickListener;
import com.lanvofen.android.ferace.banner.adapter.CBViewHolderCreator;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.PlazaBannerBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.ShuoMClickableSpan;
import com.lanvofen.android.ferace.view.NoScrollGridView;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentsPlazaFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Built in initAdapter over mList itself, so anything added to or removed from mList shows
     * after notifyDataSetChanged.
     */
    private CommonAdapter<DynamicBean> mAdapter;
    private ListView listView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Cleared only when a page-1 reply comes back with retCode "0"; replies for later pages append
     * to it.
     */
    private List<DynamicBean> mList = new ArrayList<DynamicBean>();
    /**
     * Page number of the latest request, starting at 1. onScrollStateChanged raises it before the
     * request, and a failed later page lowers it again.
     */
    private int mCurPage = 1;

    private static final int PAGESIZE = 10;

    /**
     * Paging info from the last reply that carried "page". While it is null, load-more never
     * starts.
     */
    private PageBean mPageBean;

    /**
     * Minimum gap in milliseconds between two like taps that are acted on. Taps at 5000 and 5800
     * are 800 apart, so the second is ignored and lastClickTime stays 5000.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private View mView;

    /**
     * Lets only one feed request run at a time. It is set before the request and cleared at the
     * start of either callback.
     */
    private boolean isLoading = false;

    public String justWatchFriend = "0";

    public ImageView watchFriend;

    /**
     * FLAG_OPEN is sent as "isfocus" in feed requests. FLAG_CLOSE is compared with item.isFocus to
     * decide whether the follow button shows.
     */
    private static final String FLAG_OPEN = "1";

    private static final String FLAG_CLOSE = "0";
    private ConvenientBanner<String> mBanner;

    /**
     * Kept in the same order as the image urls given to the banner, so index i in one list matches
     * index i in the other.
     */
    private List<PlazaBannerBean> mBannerList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. initView later looks up the list and refresh views in mView.
        mView = inflater.inflate(R.layout.fragment_plaza, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initAdapter sets the adapter on listView, which initView finds, and the
        // feed callbacks use refreshLayout, listView and mAdapter.
        initView();
        initAdapter();
        initData(true);
        register();
        getAdvertList();
    }

    /**
     * Asks for the advert list for this app's package name. On retCode "0" it rebuilds mBannerList
     * and the banner pages from the images in the reply.
     */
    public void getAdvertList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("apppackname", getActivity().getPackageName());
        NetWorkManager.getInstance().getAdvertList(params, new RequestCallback() {

            @Override
            public void onSuccess(Object obj) {
                if (obj != null) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            // getString throws if "data" is missing. The exception is caught
                            // below, before mBannerList is cleared, so the earlier banners stay.
                            List<PlazaBannerBean> tempList = new Gson().fromJson(jo.getString("data"), new TypeToken<List<PlazaBannerBean>>() {
                            }.getType());
                            mBannerList.clear();
                            List<String> datas = new ArrayList<>();
                            if (tempList != null) {
                                for (PlazaBannerBean item : tempList) {
                                    // Items with an empty imgurl are left out of both lists, which
                                    // keeps the two lists aligned.
                                    if (!TextUtils.isEmpty(item.imgurl)) {
                                        // imgurl holds a JSON object of image sizes; cut out the "big" image url
                                        String imageUrl = item.imgurl.substring(item.imgurl.indexOf("\"big\":\""), item.imgurl.length() - 2).replace("\"big\":\"", "");
                                        datas.add(imageUrl);
                                        mBannerList.add(item);
                                    }
                                }
                            }
                            // With no usable image the banner is not touched.
                            if (datas.size() > 0)
                                initBannerNetworkImage(datas);
                        } else {
                            // A non-zero retCode shows the server's message in a long toast.
                            ToastUtils.showLong(mActivity, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }


    private void initView() {


        // The banner comes from a separate head layout inflated without a parent, and its parent
        // view becomes the list header below.
        mBanner = (ConvenientBanner<String>) LayoutInflater.from(mActivity).inflate(R.layout.layout_plaza_head, null).findViewById(R.id.banner);


        listView = (ListView) mView.findViewById(R.id.content_view);
        // The banner is the feed's head: it scrolls away with the posts.
        listView.addHeaderView((View) mBanner.getParent());
        listView.setOnScrollListener(this);
        refreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Fetches page mCurPage. When stick is true, a successful reply scrolls to the top. A call
     * made while another request is running is dropped, not queued.
     */
    public void initData(final boolean stick) {
        if (!isLoading) {
            isLoading = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("isfocus", FLAG_OPEN);
            params.put("pageSize", String.valueOf(PAGESIZE));
            params.put("curPage", String.valueOf(mCurPage));
            // Remembers which page this request is for. Say page 3 is loading and a refresh sets
            // mCurPage to 1: the refresh's initData is skipped, then the page-3 reply fails the
            // check below and asks for page 1 instead.
            final int page = mCurPage;
            NetWorkManager.getInstance().getDynamics(params, new RequestCallback() {

                @Override
                public void onSuccess(Object object) {
                    // Cleared before the page check so the call to initData that follows is not
                    // skipped.
                    isLoading = false;
                    if (page != mCurPage) {
                        initData(true);
                        return;
                    }
                    // Ends the pull animation. This path passes 0 and onFail passes 1.
                    refreshLayout.refreshFinish(0);
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            // The page info is replaced on every reply that carries it, whatever
                            // the retCode. It drives the load-more check in onScrollStateChanged.
                            if (jo.has("page")) {
                                mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
                            }
                            if ("0".equals(retCode)) {
                                List<DynamicBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<DynamicBean>>() {
                                }.getType());
                                // Page 1 replaces the list and later pages append. The list is
                                // cleared only after a reply succeeds, so a failed refresh keeps
                                // the old posts on screen.
                                if (mCurPage == 1) {
                                    mList.clear();
                                }
                                if (tempList != null && tempList.size() > 0) {
                                    for (DynamicBean item : tempList) {
                                        // Formats the time once per post so the adapter's convert
                                        // does not redo it on every row redraw.
                                        item.createtimeFormat = DateUtils.getPlazaTimeString(getActivity(), item.createtime);
                                    }
                                    mList.addAll(tempList);
                                }
                                mAdapter.notifyDataSetChanged();
                                // stick is true for the first load and for refreshes, and false
                                // for load-more, so loading more keeps the scroll position.
                                if (!mList.isEmpty() && stick) {
                                    listView.setSelection(0);
                                }
                            } else if (mCurPage > 1) {
                                mCurPage--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError serverError) {
                    isLoading = false;
                    if (page != mCurPage) {
                        initData(true);
                        return;
                    }
                    refreshLayout.refreshFinish(1);
                    if (mCurPage > 1) {
                        mCurPage--;
                    }
                }
            });
        }
    }

    private void initAdapter() {
        // The like icons are loaded once for all rows and given bounds, because
        // setCompoundDrawables draws a drawable only within the bounds it already has.
        final Drawable praiseDrawable = getActivity().getDrawable(R.drawable.ic_like_d);
        final Drawable unpraiseDrawable = getActivity().getDrawable(R.drawable.ic_like_n);
        praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
        unpraiseDrawable.setBounds(0, 0, unpraiseDrawable.getMinimumWidth(), unpraiseDrawable.getMinimumHeight());

        // convert runs for each row on a reused view, so every branch sets each view's visibility
        // both ways to clear what the previous post left.
        mAdapter = new CommonAdapter<DynamicBean>(mActivity, mList, R.layout.item_plaza_layout) {
            public void convert(ViewHolder holder, final DynamicBean item) {
                if (TextUtils.isEmpty(item.remarkname)) {
                    holder.setTextView(R.id.username_tv, item.nickname);
                } else {
                    holder.setTextView(R.id.username_tv, item.remarkname);
                }
                holder.setTextView(R.id.time_tv, item.createtimeFormat);
                holder.getTextView(R.id.fwcontent_tv).setVisibility(View.GONE);
                // A forwarded post gets the setting_color background, optional forward text, and a
                // tappable "@name" span for the original author followed by the description.
                if ("1".equals(item.isforward)) {
                    holder.getLinearLayout(R.id.content_linearlayout).setBackgroundColor(getResources().getColor(R.color.setting_color));
                    if (!TextUtils.isEmpty(item.fwcontent)) {
                        holder.setTextView(R.id.fwcontent_tv, item.fwcontent);
                        holder.getTextView(R.id.fwcontent_tv).setVisibility(View.VISIBLE);
                    }
                    String fwname = getString(R.string.at_v, item.fwnickname);
                    if (TextUtils.isEmpty(item.fwremarkname)) {
                        fwname = getString(R.string.at_v, item.fwnickname);
                    } else {
                        fwname = getString(R.string.at_v, item.fwremarkname);
                    }
                    // The span covers the whole "@" string. LinkMovementMethod is what passes taps
                    // on the text to the span.
                    fwname = "@" + fwname;
                    SpannableString ss = new SpannableString(fwname);
                    ShuoMClickableSpan spen = new ShuoMClickableSpan(getActivity(), fwname, item.fwuserid, item.fwnickname);
                    ss.setSpan(spen, 0, fwname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.getTextView(R.id.content_tv).setText(ss);
                    holder.getTextView(R.id.content_tv).append(item.description);
                    holder.getTextView(R.id.content_tv).setMovementMethod(LinkMovementMethod.getInstance());
                    holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.getLinearLayout(R.id.content_linearlayout).setBackgroundColor(Color.WHITE);
                    if (!TextUtils.isEmpty(item.description)) {
                        holder.setTextView(R.id.content_tv, item.description);
                        holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
                    } else {
                        holder.getTextView(R.id.content_tv).setVisibility(View.GONE);
                    }
                }

                // The follow button shows only on posts by other users that are not followed yet.
                // INVISIBLE keeps its space in the row. isFocus must not be null here.
                if (item.isFocus.equals(FLAG_CLOSE)) {
                    if (!UserBean.getInstance().userid.equals(item.userid)) {
                        holder.getButton(R.id.attention_btn).setVisibility(View.VISIBLE);
                    } else {
                        holder.getButton(R.id.attention_btn).setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.getButton(R.id.attention_btn).setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(item.address)) {
                    holder.setTextView(R.id.address_tv, item.address);
                    holder.getTextView(R.id.address_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.getTextView(R.id.address_tv).setVisibility(View.GONE);
                }

                Glide.with(getActivity())
                        .load(item.photoid)
                        .error(R.drawable.ic_default_avatar)
                        .into(holder.getImageView(R.id.avatar_iv));

                // contenturl holds image urls separated by commas. For example, "a.jpg,b.jpg"
                // gives two entries, a single url gives one, and an empty value leaves the grid
                // empty.
                final ArrayList<String> list = new ArrayList<String>();
                if (!TextUtils.isEmpty(item.contenturl)) {
                    String path = item.contenturl;
                    String[] paths = null;
                    if (path.contains(",")) {
                        paths = path.split(",");
                        list.addAll(Arrays.asList(paths));
                    } else {
                        list.add(path);
                    }
                }
                NoScrollGridView gridview = (NoScrollGridView) holder.getView(R.id.gridview);
                gridview.setAdapter(new PlazaGridImageAdapter(mActivity, list));
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Opens the photo pager at the tapped image, with the whole list of this
                        // post's images.
                        Intent intent = new Intent(getActivity(), PhotoPagerActivity.class);
                        intent.putExtra("_flag", 0);
                        intent.putStringArrayListExtra("image_list", list);
                        intent.putExtra("current_item", position);
                        intent.putExtra("extra_image_save", true);
                        startActivity(intent);
                    }

                });
                // A touch on the grid's empty area opens the detail screen, the same as a tap on
                // the row.
                gridview.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {
                    @Override
                    public boolean onTouchInvalidPosition(int motionEvent) {
                        jumpPlazaDetail(item, false);
                        return false;
                    }
                });

                // Each listener gets a new AdapterOnClick, so each view keeps its own touch-down
                // position.
                holder.getView(R.id.plaza_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getTextView(R.id.comment_count_tv).setText(item.commentcount);

                holder.getTextView(R.id.like_count_tv).setText(item.likecount);
                // isLikes "1" shows the filled like icon. Any other value shows the plain one.
                if ("1".equals(item.isLikes)) {
                    holder.getTextView(R.id.like_count_tv).setCompoundDrawables(praiseDrawable, null, null, null);
                } else {
                    holder.getTextView(R.id.like_count_tv).setCompoundDrawables(unpraiseDrawable, null, null, null);
                }
                holder.getTextView(R.id.transpond_count_tv).setText(item.forwardcount);

                holder.getView(R.id.comment_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getView(R.id.praise_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getView(R.id.forward_layout).setOnClickListener(new AdapterOnClick(item));
                holder.getButton(R.id.attention_btn).setOnClickListener(new AdapterOnClick(item));
                holder.getTextView(R.id.username_tv).setOnClickListener(new AdapterOnClick(item));
                holder.getView(R.id.avatar_iv).setOnClickListener(new AdapterOnClick(item));


                // On these three views, a touch that moves more than 10 pixels before lifting is
                // treated as a drag. onTouch then consumes the ACTION_UP, so the click does not
                // fire.
                holder.getView(R.id.plaza_layout).setOnTouchListener(new AdapterOnClick(item));
                holder.getView(R.id.comment_layout).setOnTouchListener(new AdapterOnClick(item));
                holder.getView(R.id.forward_layout).setOnTouchListener(new AdapterOnClick(item));
            }

        };
        listView.setAdapter(mAdapter);
    }

    /**
     * One timestamp shared by every row, so the one-second window also covers taps on different
     * posts.
     */
    private long lastClickTime = 0;

    /**
     * Started for a result. Any RESULT_OK coming back reloads the feed through onActivityResult.
     */
    private void jumpPlazaDetail(DynamicBean bean, boolean isComment) {
        Intent intent = new Intent(getActivity(), PlazaDetailActivity.class);
        intent.putExtra("bean", bean);
        intent.putExtra("_show_user_detail", true);
        intent.putExtra("_SHOW_COMMENT", isComment);
        startActivityForResult(intent, 0);
    }

    /**
     * Serves as both click and touch listener for one post's views, and chooses the action by the
     * id of the view.
     */
    class AdapterOnClick implements View.OnClickListener, View.OnTouchListener {
        DynamicBean bean;

        public AdapterOnClick(DynamicBean bean) {
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comment_layout:
                    jumpPlazaDetail(bean, true);
                    break;
                case R.id.forward_layout:
                    Intent intentForward = new Intent(mActivity, ForwardDynamicActivity.class);
                    intentForward.putExtra("bean", bean);
                    startActivity(intentForward);
                    break;
                case R.id.praise_layout:
                    // Updates the screen before the server answers. The request sends only the
                    // ids. isLikes "0" with likecount "5" becomes "1" and "6". Any other isLikes
                    // becomes "0" with the count lowered, but never below 0.
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                        lastClickTime = currentTime;
                        likesOrCancel(bean);
                        int count = ContextUtil.toInt(bean.likecount);
                        if ("0".equals(bean.isLikes)) {
                            bean.isLikes = "1";
                            count = ContextUtil.toInt(bean.likecount) + 1;
                            bean.likecount = String.valueOf(count);
                        } else {
                            bean.isLikes = "0";
                            count = ContextUtil.toInt(bean.likecount) - 1;
                        }
                        bean.likecount = String.valueOf(count < 0 ? 0 : count);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.plaza_layout:
                    jumpPlazaDetail(bean, false);
                    break;
                case R.id.attention_btn:
                    attention(bean);
                    break;
                case R.id.username_tv:
                case R.id.avatar_iv:
                    Intent intent = new Intent(getActivity(), FriendInformationActivity.class);
                    intent.putExtra("id", bean.userid);
                    intent.putExtra("nick_name_key", bean.nickname);
                    startActivity(intent);
                    break;

            }
        }

        /**
         * Where the finger went down, kept for this listener's view only.
         */
        float DownX, DownY, moveX, moveY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    DownX = event.getX();
                    DownY = event.getY();
                    moveX = 0;
                    moveY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:

                    break;
                case MotionEvent.ACTION_UP:
                    moveX = Math.abs(event.getX() - DownX);
                    moveY = Math.abs(event.getY() - DownY);
                    if (moveX > 10 || moveY > 10) {
                        return true;
                    }
                    break;
            }
            return false;
        }

    }

    @Override
    public void onRefresh() {
        // Goes back to page 1 and reloads the banners as well. If a feed request is still running,
        // the page check in its callback sends the page-1 request.
        mCurPage = 1;
        initData(true);
        getAdvertList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is checked, so a RESULT_OK from any started activity reloads the feed.
        if (resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }


    /**
     * Each call replaces the banner's pages. The banner's click listener does nothing.
     */
    private void initBannerNetworkImage(List<String> datas) {
        mBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
            @Override
            public NetworkImageHolderView createHolder() {
                return new NetworkImageHolderView();
            }
        }, datas)
                .setPageIndicator(new int[]{R.drawable.ic_dot_n, R.drawable.ic_dot_d})
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {

                    }
                });
    }


    /**
     * Sends the like toggle. A non-zero retCode flips the bean back, undoing the local change made
     * in onClick. A missing retCode also does this, because it reads as -1, and so does onFail. On
     * unparsable JSON the local state is left as it is.
     */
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
                        int retCode = jo.optInt("retCode", -1);
                        // On success the local change made in onClick stays as it is.
                        if (retCode == 0) {
                        } else {
                            undoLike(bean);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                undoLike(bean);
            }
        });
    }

    /** Flips the like state and count back, as they were before onClick. */
    private void undoLike(DynamicBean bean) {
        // For example, after onClick made it liked with count 6, this turns it back to not liked
        // with count 5.
        int count = ContextUtil.toInt(bean.likecount);
        if ("0".equals(bean.isLikes)) {
            bean.isLikes = "1";
            count = ContextUtil.toInt(bean.likecount) + 1;
            bean.likecount = String.valueOf(count);
        } else {
            bean.isLikes = "0";
            count = ContextUtil.toInt(bean.likecount) - 1;
        }
        bean.likecount = String.valueOf(count < 0 ? 0 : count);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a follow request for the post's author. On retCode "0" it flips isFocus and copies the
     * new value to every loaded post by the same author.
     */
    private void attention(final DynamicBean bean) {
        String focusOrCancel = "0";
        NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, bean.userid, focusOrCancel, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);

                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            if ("0".equals(bean.isFocus)) {
                                bean.isFocus = "1";
                            } else {
                                bean.isFocus = "0";
                            }
                            // Example: if three loaded posts are by the same user, all three
                            // follow buttons hide together after the follow succeeds.
                            for (DynamicBean item : mList) {
                                if (bean.userid.equals(item.userid)) {
                                    item.isFocus = bean.isFocus;
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        //开始自动翻页
        if (mBanner != null)
            mBanner.startTurning(5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        //停止翻页
        if (mBanner != null)
            mBanner.stopTurning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in register, which onActivityCreated calls.
        getActivity().unregisterReceiver(mReceiver);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // The header added in initView is part of getCount, so this checks that the last
                // row of the list is visible. With totalPage 3 and mCurPage 2, page 3 is
                // requested; at page 3 nothing more happens.
                if (view.getLastVisiblePosition() == (view.getCount() - 1) && mPageBean != null) {
                    if (!isLoading && mCurPage < mPageBean.totalPage) {
                        mCurPage++;
                        initData(false);// 加载更多数据
                    }
                }
                break;

        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * The receiver reloads the feed whenever another screen sends this action.
     */
    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ferace_action_dynamic_change");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ferace_action_dynamic_change".equals(action)) {
                onRefresh();
            }
        }
    };


}
