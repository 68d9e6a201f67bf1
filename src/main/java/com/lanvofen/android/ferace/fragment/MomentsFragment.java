/*
 * Shows a tabbed moments screen: three child fragments sit in a ViewPager that is kept in step
 * with a RadioGroup in both directions, so swiping checks a button and checking a button moves the
 * pager. The back-and-forth stops because checking the already checked button, or selecting the
 * current page, raises no new event. The menu icon and its click action follow the checked tab. On
 * the yueba tab the icon opens a create/search popup. A recommended-yueba list below is paged from
 * the server, and its change button, its scroll listener, joinYueba and queryYuebaList share
 * mCurPage, mPageBean and isLoading. Red dots on the tabs are set from outside and cleared when a
 * tab is opened or a child reports its messages read.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.CreateYueBaActivity;
import com.lanvofen.android.ferace.activity.PlazaDynamicPublishActivity;
import com.lanvofen.android.ferace.activity.SearchFriendActivity;
import com.lanvofen.android.ferace.activity.SearchYueBaActivity;
import com.lanvofen.android.ferace.activity.YuebaDetailsViewActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.FragmentViewPagerAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
import com.lanvofen.android.ferace.interfaces.MessageStatusListener;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友圈主界面
 **/

public class MomentsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,View.OnClickListener,MomentsYueBaFragment.EmptyDataCallback, View.OnTouchListener,MessageStatusListener {
    /**
     * Root view kept from onCreateView, because every later findViewById call in onActivityCreated
     * and the init methods goes through it.
     */
    private View mView;
    private ImageView mIvMenu;
    private ViewPager mViewPager;
    private LinearLayout linear_pop;
    private TextView tv_create,tv_search;
    private RadioGroup mRadioGroup;
    /**
     * Both buttons are kept so red-dot drawables can be set on them and cleared again.
     */
    private RadioButton mRadioYubaButton,mRadioMineButton;
    /**
     * The order of this list is the pager index used everywhere below: 0 is plaza, 1 is yueba, 2
     * is mine.
     */
    private List<Fragment> mList = new ArrayList<Fragment>();
    private MomentsPlazaFragment mPlazaFragment;
    private MomentsYueBaFragment mYueBaFragment;
    private MomentsMineFragment mMineFragment;

    private View mRecommendLayout;
    private TextView tvChange;
    private ImageView ivRotate;
    private ListView mListView;
    private CommonAdapter<YuebaBean> mCommAdapter;

    /**
     * One-based page of the recommended list, read by queryYuebaList. It is raised before a
     * request and stepped back when the request fails.
     */
    private int mCurPage = 1;
    /**
     * Page info from the last reply. Until the first reply it is null, and the change button and
     * the scroll listener do nothing.
     */
    private PageBean mPageBean;
    /**
     * Set while a recommended-list request is in flight, so that clicks, scrolls or a join cannot
     * start a second, overlapping request.
     */
    private boolean isLoading = false;

    /**
     * Backing list of mCommAdapter, so a list position indexes it directly in the item click
     * handler.
     */
    private List<YuebaBean> mCommBeans = new ArrayList<>();
    private Animation mOperatingAnim;

    /**
     * Last value passed to showRecomment. onCheckedChanged applies it each time the yueba tab is
     * checked.
     */
    private boolean showRecommend = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_moments,null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager is built before the check listener is set and before plaza is checked. The
        // first check then moves an existing pager. initRecommentPop runs after that check, so
        // mRecommendLayout is still null during it.
        mIvMenu = (ImageView) mView.findViewById(R.id.moments_menu_iv);
        mIvMenu.setOnClickListener(this);
        mRadioGroup = (RadioGroup) mView.findViewById(R.id.moments_rg);
        mRadioMineButton = (RadioButton) mRadioGroup.findViewById(R.id.friend_rbtn);
        mRadioYubaButton = (RadioButton) mRadioGroup.findViewById(R.id.yueba_rbtn);
        initViewPager();
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioGroup.check(R.id.plaza_rbtn);

        initRecommentPop();
    }

    //初始化viewPager
    private void initViewPager() {
        mViewPager = (ViewPager)mView.findViewById(R.id.viewpager);
        linear_pop = (LinearLayout)mView.findViewById(R.id.linear_pop);
        tv_create = (TextView)mView.findViewById(R.id.create_yue_ba);
        tv_search = (TextView)mView.findViewById(R.id.search_yue_ba);
        mView.findViewById(R.id.view_bg).setOnTouchListener(this);//拦截linear_pop事件，该控件下面的控件不可点击
        tv_create.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        mPlazaFragment = new MomentsPlazaFragment();
        mYueBaFragment = new MomentsYueBaFragment();
        mYueBaFragment.setMomentsYueBaFragmentEmptyDataCallback(this);
        mMineFragment = new MomentsMineFragment();
        mList.add(mPlazaFragment);
        mList.add(mYueBaFragment);
        mList.add(mMineFragment);
        // Keeps the radio buttons right when the user swipes. Landing on yueba or mine also clears
        // that tab's red dot.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    case 0:
                        mRadioGroup.check(R.id.plaza_rbtn);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.yueba_rbtn );
                        mRadioYubaButton.setCompoundDrawables(null,null,null,null);
                        break;

                    case 2:
                        mRadioGroup.check(R.id.friend_rbtn);
                        mRadioMineButton.setCompoundDrawables(null,null,null,null);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        new FragmentViewPagerAdapter(getChildFragmentManager(), mViewPager, mList);

        mViewPager.setCurrentItem(0);// 默认显示广场
        // Both children report read messages through updateMessageStatus, which clears the
        // matching red dot.
        mYueBaFragment.setMessageStatusListener(this);
        mMineFragment.setMessageStatusListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // On the mine tab the menu icon is set but left INVISIBLE, so it keeps its space in the
        // layout while it can't be seen or clicked.
        switch (checkedId){
            case R.id.friend_rbtn:
                mViewPager.setCurrentItem(2);
                mRadioMineButton.setCompoundDrawables(null,null,null,null);
                mIvMenu.setImageResource(R.drawable.btn_friend_add_bg);
                mIvMenu.setVisibility(View.INVISIBLE);
                break;
            case R.id.plaza_rbtn:
                mViewPager.setCurrentItem(0);
                mIvMenu.setImageResource(R.drawable.btn_plaza_camera_bg);
                mIvMenu.setVisibility(View.VISIBLE);
                break;
            case R.id.yueba_rbtn:
                mViewPager.setCurrentItem(1);
                mRadioYubaButton.setCompoundDrawables(null,null,null,null);
                mIvMenu.setImageResource(R.drawable.btn_yueba_add_bg);
                mIvMenu.setVisibility(View.VISIBLE);
                break;
        }

        // The recommended panel shows only on the yueba tab while showRecommend is set. It is null
        // during the first check made in onActivityCreated.
        if (mRecommendLayout != null) {
            if (showRecommend && checkedId == R.id.yueba_rbtn) {
                mRecommendLayout.setVisibility(View.VISIBLE);
            } else {
                mRecommendLayout.setVisibility(View.GONE);
            }
        }

    }

    //处理菜单按钮及悦吧弹框按钮的点击
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.moments_menu_iv:
                //朋友圈添加按钮
               int id =  mRadioGroup.getCheckedRadioButtonId();
                switch (id){
                    case R.id.friend_rbtn:
                        startActivity(new Intent(getActivity(), SearchFriendActivity.class));
                        break;
                    case R.id.plaza_rbtn:
                        //广场添加按钮
                        startActivityForResult(new Intent(getActivity(), PlazaDynamicPublishActivity.class), 0);
                        break;
                    case R.id.yueba_rbtn:
                        //悦吧添加按钮
                        if (linear_pop.getVisibility() == View.GONE) {
                            linear_pop.setVisibility(View.VISIBLE);
                        }else {
                            linear_pop.setVisibility(View.GONE);
                        }

                        break;
                }
                break;
            case R.id.create_yue_ba:
                //创建悦吧
                startActivityForResult(new Intent(getActivity(),CreateYueBaActivity.class),1);
                linear_pop.setVisibility(View.GONE);
                break;
            case R.id.search_yue_ba:
                //搜索悦吧
                startActivity(new Intent(getActivity(),SearchYueBaActivity.class));
                linear_pop.setVisibility(View.GONE);
                break;
        }
    }

    //初始化推荐悦吧的列表
    private void initRecommentPop() {
        // A linear interpolator gives the refresh icon an even spin for as long as a request runs.
        mOperatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotating);
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);
        mRecommendLayout = mView.findViewById(R.id.recommend_layout);
        tvChange = (TextView)mView.findViewById(R.id.change_tv);
        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next page only while more pages remain, and does not wrap around.
                // With totalPage 3 and mCurPage 3 a click does nothing. Pages after the first are
                // appended to mCommBeans, not swapped in.
                if (mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
                    ++mCurPage;
                    queryYuebaList(true);
                }
            }
        });
        ivRotate = (ImageView)mView.findViewById(R.id.rotate_iv);
        mListView = (ListView) mView.findViewById(R.id.listview);
        mListView.setOnScrollListener(mScrollListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                YuebaBean bean = mCommBeans.get(position);
                Intent intent = new Intent(getActivity(), YuebaDetailsViewActivity.class);
                intent.putExtra("id", bean.id);
                startActivity(intent);
            }
        });
        mCommAdapter = new CommonAdapter<YuebaBean>(getActivity(), mCommBeans, R.layout.item_yueba_search) {
            @Override
            public void convert(ViewHolder holder, final YuebaBean item) {

                Glide.with(getActivity()).load(item.photourl).placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar).thumbnail(0.1f).into(holder.getImageView(R.id.avatar_iv));

                holder.setTextView(R.id.title_tv, item.name);
                holder.setTextView(R.id.desc_tv, item.desction);
                // The join counts arrive as strings and are turned into ints for the string
                // format.
                int joined = ContextUtil.toInt(item.hadjoinnum);
                int count = ContextUtil.toInt(item.joinnum);
                holder.setTextView(R.id.count_tv, getString(R.string.join_v, joined, count));

                holder.getTextView(R.id.join_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        joinYueba(item.id);
                    }
                });
            }
        };
        mListView.setAdapter(mCommAdapter);
        // The first page is loaded at once, with the spinner.
        queryYuebaList(true);
    }

    private void joinYueba(String mId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appointmentid",mId);
        params.put("userid", UserBean.getInstance().userid);
        NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // The reply can arrive after the fragment has been detached. With no activity
                // there is nothing to broadcast or toast.
                if (getActivity() == null) return;
                if (o != null) {
                    try {
                        JSONObject jo = new JSONObject((String)o);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            // Sends a broadcast with this action string so other parts of the app
                            // can react to the change in yueba membership.
                            getActivity().sendBroadcast(new Intent("ferace_action_change_yueba"));
                            // Reloads the first page without the spinner.
                            mCurPage = 1;
                            queryYuebaList(false);
                            ToastUtils.showLong(getActivity(), R.string.join_success);
                        } else {
                            ToastUtils.showLong(getActivity(), message);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK refreshes. Request 0 comes from the plaza publish launch and 1 from the
        // yueba create launch in onClick.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                //刷新广场数据
                if (mPlazaFragment != null) {
                    mPlazaFragment.initData(true);
                }
            } else if (requestCode == 1 ) {
                if(mYueBaFragment != null){
                    mYueBaFragment.initData(true);
                }
            }
        }
    }

    /**
     * 显示我的消息 或者 悦吧消息
     */
    public void showYuebaOrMine(int chatType) {
        // mRadioGroup is null until onActivityCreated, so a call made earlier is dropped. chatType
        // 1 checks mine, 2 checks yueba, and any other value is ignored. The check goes through
        // onCheckedChanged, which also moves the pager.
        if (mRadioGroup != null) {
            switch (chatType) {
                case 1:
                    mRadioGroup.check(R.id.friend_rbtn);
                    break;
                case 2:
                    mRadioGroup.check(R.id.yueba_rbtn);
                    break;
            }
        }
    }

    /**
     * 设置聊天消息
     */
    public void setSingleChatHint() {
        if (mMineFragment != null) {
            mMineFragment.setChatHint();
        }
    }

    private void queryYuebaList(boolean startAnimation) {
        // Returns quietly if a request is in flight, so a caller's change to mCurPage is kept
        // without a request being made.
        if (isLoading) return;
        isLoading = true;
        HashMap<String, String> params = new HashMap<String, String>();
        // Ten items per page, and the current user is sent as nouserid.
        params.put("pageSize", String.valueOf(10));
        params.put("curPage", String.valueOf(mCurPage));
        params.put("nouserid", UserBean.getInstance().userid);


        if (startAnimation) {
            if (mOperatingAnim != null) {
                ivRotate.startAnimation(mOperatingAnim);
            }
        }


        NetWorkManager.getInstance().queryYuebaList(params, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // The flag and the spinner are reset before parsing, so a reply that fails to
                // parse does not block later loads.
                isLoading = false;
                ivRotate.clearAnimation();
                if (o != null) {
                    try {
                        JSONObject jo = new JSONObject((String)o);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");

                        // This is parsed before retCode is checked. A reply without "page" (an
                        // error reply) keeps the previous page info, so paging goes on.
                        if (jo.has("page")) {
                            mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
                        }
                        if ("0".equals(retCode)) {
                            List<YuebaBean> tempList = new Gson().fromJson(jo.optString("data"),
                                    new TypeToken<List<YuebaBean>>() {}.getType());
                            // Page 1 replaces the list. Later pages append to it. For example,
                            // after the first page and two more, the adapter shows up to 30 items.
                            if (mCurPage == 1) {
                                mCommBeans.clear();
                            }
                            if (tempList != null && tempList.size() > 0) {
                                mCommBeans.addAll(tempList);
                            }
                            mCommAdapter.notifyDataSetChanged();

                        } else {
                            // A rejected later page steps mCurPage back, so the next attempt asks
                            // for the same page again. Page 1 is never stepped below 1.
                            if (mCurPage > 1) {
                                mCurPage--;
                            }
                            ToastUtils.showLong(getActivity(), message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                // No message is shown. Clearing the flag and stepping the page back lets the next
                // click or scroll retry the same page.
                ivRotate.clearAnimation();
                isLoading = false;
                if (mCurPage > 1) {
                    mCurPage--;
                }
            }
        });
    }

    /**
     * 设置是否显示推荐悦吧的弹框
     */
    @Override
    public void showRecomment(boolean show) {
        // The flag is stored even when another tab is checked. onCheckedChanged applies it when
        // the user later switches to yueba.
        showRecommend = show;
        if (mRecommendLayout != null && mRadioGroup.getCheckedRadioButtonId() == R.id.yueba_rbtn) {
            mRecommendLayout.setVisibility(showRecommend ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 点击其它的区域时,将弹框隐藏掉
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The touch is consumed only while the popup is open, and that touch closes it. Otherwise
        // it returns false and the touch passes on to the views below.
        boolean onTouch = false;
        switch (view.getId()) {
            case R.id.view_bg:
                if (linear_pop != null && linear_pop.getVisibility() == View.VISIBLE) {
                    linear_pop.setVisibility(View.GONE);
                    onTouch = true;
                }
                break;
        }
        return onTouch;
    }

    /**
     * 当没有阅读其它的模块时，主界面显示有消息提示
     */
    public void setMainTabCharMsgRed(int type) {
        if (getActivity() != null) {
            // The two-argument getDrawable with a null theme needs API 21 or later. The bounds
            // must be set because setCompoundDrawables draws the drawable at its own bounds, here
            // 20 by 20 pixels.
            Drawable drawable = getActivity().getResources().getDrawable(R.drawable.icon_red_message, null);
            drawable.setBounds(0, 0, 20, 20);
            // Type 2 marks yueba and type 3 marks mine. Other types set no dot.
            if (type == 2) {
                mRadioYubaButton.setCompoundDrawables(null, null, drawable, null);
            } else if (type == 3) {
                mRadioMineButton.setCompoundDrawables(null, null, drawable, null);
            }
        }
    }



    /**
     * 阅读消息后，去掉红点
     */
    @Override
    public void updateMessageStatus(int type) {
        // Type 2 clears the yueba dot, and every other type clears the mine dot.
        if (type == 2) {
            mRadioYubaButton.setCompoundDrawables(null, null, null, null);
        } else {
            mRadioMineButton.setCompoundDrawables(null, null, null, null);
        }
    }

    //listView的滑动监听，实现自动加载更多的功能
    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            switch (i) {

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (absListView.getLastVisiblePosition() == (absListView
                            .getCount() - 1)) {
                        if (mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
                            ++mCurPage;
                            queryYuebaList(false);
                        }

                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };



}
