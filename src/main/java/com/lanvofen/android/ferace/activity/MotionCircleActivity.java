/*
 * Runs a four-tab social screen. A ViewPager of four fragments is kept in step with a RadioGroup,
 * a title-bar menu button acts according to the checked tab, and a paged list of recommended yueba
 * entries is loaded from the network. Checking a radio button sets the pager page, title text and
 * menu icon, and swiping the pager checks the matching radio button, which feeds back into
 * onCheckedChanged. The recommendation list shares mCurPage, isLoading and mPageBean across the
 * "change" button, scroll-to-bottom paging and the refresh after a join. initViewPager must run
 * before the RadioGroup listener and check, because onCheckedChanged uses mViewPager.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.FragmentViewPagerAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
import com.lanvofen.android.ferace.fragment.MomentsMineFragment;
import com.lanvofen.android.ferace.fragment.MomentsPlazaFragment;
import com.lanvofen.android.ferace.fragment.MomentsPopularFragment;
import com.lanvofen.android.ferace.fragment.MomentsYueBaFragment;
import com.lanvofen.android.ferace.interfaces.MessageStatusListener;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.InnerListView;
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
 * 运动圈主界面
 */
public class MotionCircleActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, MomentsYueBaFragment.EmptyDataCallback,
		View.OnTouchListener, MessageStatusListener {
	private ViewPager mViewPager;
	private RadioGroup mRadioGroup;
	private TextView titleTv;
	private Button menuBtn;
	private View mRecommendLayout;
	private TextView tvChange;
	private ImageView ivRotate;
	private InnerListView mListView;
	private CommonAdapter<YuebaBean> mCommAdapter;
	private Animation mOperatingAnim;
	/**
	 * Paging info from the last reply that carried "page". It stays null until then, and both
	 * paging paths do nothing while it is null.
	 */
	private PageBean mPageBean;

	private List<Fragment> mList = new ArrayList<Fragment>();
	private MomentsPlazaFragment mPlazaFragment;
	private MomentsYueBaFragment mYueBaFragment;
	private MomentsMineFragment mMineFragment;
	private MomentsPopularFragment mPopularFragment;
	private RadioButton mRadioPopButton;
	private RadioButton mRadioMineButton;
	private RadioButton mRadioYubaButton;
	private RadioButton mRadioPlazaButton;
	private LinearLayout linear_pop;
	private TextView tv_create;
	private TextView tv_search;
	private View mView;
	
	/**
	 * One-based page number sent as curPage. It is raised before a next-page request and lowered
	 * again in onFail.
	 */
	private int mCurPage = 1;
	private boolean isLoading = false; //加载数据中
	/**
	 * Backing list shared with mCommAdapter. A successful page-1 reply replaces its contents, and
	 * later pages are appended.
	 */
	private List<YuebaBean> mCommBeans = new ArrayList<YuebaBean>();
	/**
	 * Set through showRecomment by the yueba fragment. The recommend layout is visible only when
	 * this is true and the yueba tab is checked.
	 */
	private boolean showRecommend = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_circle);
		
		initTitleBar(R.string.popular);
		titleTv = (TextView) findViewById(R.id.title_tv);
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setBackgroundResource(R.drawable.btn_delete_bg);
		menuBtn.setVisibility(View.VISIBLE);
		menuBtn.setOnClickListener(this);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.moments_rg);
		mRadioPopButton = (RadioButton) mRadioGroup.findViewById(R.id.popular_rbtn);
		mRadioMineButton = (RadioButton) mRadioGroup.findViewById(R.id.friend_rbtn);
		mRadioYubaButton = (RadioButton) mRadioGroup.findViewById(R.id.yueba_rbtn);
		mRadioPlazaButton = (RadioButton) mRadioGroup.findViewById(R.id.plaza_rbtn);
		initViewPager();
		// The listener is attached before the check, so the check can run onCheckedChanged when it
		// changes the selection. At that point initRecommentPop has not run yet, so
		// mRecommendLayout is still null.
		mRadioGroup.setOnCheckedChangeListener(this);
		mRadioGroup.check(R.id.popular_rbtn);
		
		initRecommentPop();
	}

	/**
	 * 初始化viewPage
	 */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		linear_pop = (LinearLayout) findViewById(R.id.linear_pop);
		tv_create = (TextView) findViewById(R.id.create_yue_ba);
		tv_search = (TextView) findViewById(R.id.search_yue_ba);
		// Touches on this background view go to onTouch, which closes the create/search pop menu.
		findViewById(R.id.view_bg_motion).setOnTouchListener(this);
		tv_create.setOnClickListener(this);
		tv_search.setOnClickListener(this);

		mPlazaFragment = new MomentsPlazaFragment();
		mYueBaFragment = new MomentsYueBaFragment();
		// The yueba fragment reports through showRecomment whether the recommend block should
		// show.
		mYueBaFragment.setMomentsYueBaFragmentEmptyDataCallback(this);
		mMineFragment = new MomentsMineFragment();
		mPopularFragment = new MomentsPopularFragment();
		
		// The order of mList fixes the page indexes 0 to 3 as popular, plaza, yueba and mine.
		// onPageSelected and onCheckedChanged both hard-code this mapping, so all three must
		// change together.
		mList.add(mPopularFragment);
		mList.add(mPlazaFragment);
		mList.add(mYueBaFragment);
		mList.add(mMineFragment);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Checking a radio button runs onCheckedChanged, which sets the same index back on
				// the pager, so tab and page stay matched.
				switch (position) {
				case 0:
					mRadioGroup.check(R.id.popular_rbtn);
					break;
				case 1:
					mRadioGroup.check(R.id.plaza_rbtn);
					break;
				case 2:
					mRadioGroup.check(R.id.yueba_rbtn);
					break;
				case 3:
					mRadioGroup.check(R.id.friend_rbtn);
					break;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		// the adapter attaches itself to the pager
		new FragmentViewPagerAdapter(
				getSupportFragmentManager(), mViewPager, mList);
		mViewPager.setCurrentItem(0);
		// Both fragments report message status to updateMessageStatus, which has an empty body.
		mYueBaFragment.setMessageStatusListener(this);
		mMineFragment.setMessageStatusListener(this);
		linear_pop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(linear_pop.getVisibility() == View.GONE){
					linear_pop.setVisibility(View.VISIBLE);
				}else{
					linear_pop.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.popular_rbtn:
			mViewPager.setCurrentItem(0);
			titleTv.setText(getString(R.string.popular));
			menuBtn.setBackgroundResource(R.drawable.ic_plaza_camera_d);
			menuBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.plaza_rbtn:
			mViewPager.setCurrentItem(1);
			titleTv.setText(getString(R.string.attention));
			menuBtn.setBackgroundResource(R.drawable.ic_plaza_camera_d);
			menuBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.yueba_rbtn:
			mViewPager.setCurrentItem(2);
			titleTv.setText(getString(R.string.yueba));
			menuBtn.setBackgroundResource(R.drawable.ic_yueba_add_d);
			menuBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.friend_rbtn:
			mViewPager.setCurrentItem(3);
			titleTv.setText(getString(R.string.mine));
			menuBtn.setVisibility(View.INVISIBLE);
			break;

		}
		// The block is shown only while showRecommend is true and the yueba tab is checked. Every
		// other tab hides it.
		if(mRecommendLayout != null) {
			if(showRecommend && checkedId == R.id.yueba_rbtn) {
				mRecommendLayout.setVisibility(View.VISIBLE);
			} else {
				mRecommendLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Request codes 0 (publish) and 1 (create yueba) are matched in onActivityResult to
		// refresh the plaza or yueba fragment.
		switch (v.getId()) {
		case R.id.search_yue_ba:
			startActivity(new Intent(mContext,SearchYueBaActivity.class));
			linear_pop.setVisibility(View.GONE);
			break;
		case R.id.create_yue_ba:
			startActivityForResult(new Intent(mContext, CreateYueBaActivity.class), 1);
			linear_pop.setVisibility(View.GONE);
			break;
		case R.id.menu_btn:
			// The plaza and popular tabs share the publish screen. The yueba tab toggles the
			// create/search pop menu instead of starting an activity.
			switch (mRadioGroup.getCheckedRadioButtonId()) {
			case R.id.plaza_rbtn:
			case R.id.popular_rbtn:
				startActivityForResult(new Intent(mContext,
						PlazaDynamicPublishActivity.class), 0);
				break;
			case R.id.yueba_rbtn:
				if(linear_pop.getVisibility() == View.GONE){
					linear_pop.setVisibility(View.VISIBLE);
				}else{
					linear_pop.setVisibility(View.GONE);
				}
				break;
			case R.id.friend_rbtn:
				startActivity(new Intent(mContext, SearchFriendActivity.class));
				break;
			}
			break;
		case R.id.moments_menu_iv:
			switch (mRadioGroup.getCheckedRadioButtonId()) {
			case R.id.plaza_rbtn:
				startActivityForResult(new Intent(mContext,
						PlazaDynamicPublishActivity.class), 0);
				break;
			case R.id.yueba_rbtn:
				if(linear_pop.getVisibility() == View.GONE){
					linear_pop.setVisibility(View.VISIBLE);
				}else{
					linear_pop.setVisibility(View.GONE);
				}
				break;
			case R.id.friend_rbtn:
				startActivity(new Intent(mContext, SearchFriendActivity.class));
				break;
			}
			break;

		}
	}
	
	private void initRecommentPop() {
		// The linear interpolator keeps the spin speed constant. The animation plays on ivRotate
		// while a query with startAnimation set is loading.
		mOperatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotating);
		LinearInterpolator lin = new LinearInterpolator();
		mOperatingAnim.setInterpolator(lin);
		
		mRecommendLayout = findViewById(R.id.recommend_layout);
		tvChange = (TextView) findViewById(R.id.change_tv);
		tvChange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With totalPage 3, taps move pages 1→2→3 and later taps do nothing. No tap is
				// accepted before the first reply with "page" arrives or while a request is
				// pending.
				if(mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
					mCurPage ++;
					queryYuebaList(true);
				}
			}
		});
		ivRotate = (ImageView) findViewById(R.id.rotate_iv);
		
		mListView = (InnerListView) findViewById(R.id.listview);
		mListView.setOnScrollListener(mScrollListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mCommBeans, the same list the adapter draws from.
				YuebaBean bean = mCommBeans.get(position);
				Intent intent = new Intent(mContext, YuebaDetailsViewActivity.class);
				intent.putExtra("id", bean.id);
				startActivity(intent);
			}
		});
		// Each row loads its avatar through Glide, using the default avatar as both placeholder
		// and error image. thumbnail(0.1f) shows a tenth-size preview first.
		mCommAdapter = new CommonAdapter<YuebaBean>(mContext, mCommBeans, R.layout.item_yueba_search) {
			
			@Override
			public void convert(ViewHolder holder, final YuebaBean item) {
				Glide.with((Context) mContext)
			       .load(item.photourl)
			       .placeholder(R.drawable.ic_default_avatar)
			       .error(R.drawable.ic_default_avatar)
			       .thumbnail(0.1f)
			       .into(holder.getImageView(R.id.avatar_iv));
				holder.setTextView(R.id.title_tv, item.name);
				holder.setTextView(R.id.desc_tv, item.desction);
				int joined = ContextUtil.toInt(item.hadjoinnum);
				int count = ContextUtil.toInt(item.joinnum);
				// join_v is filled with the joined count, then the total, for example 3 and 10.
				holder.setTextView(R.id.count_tv, getString(R.string.join_v, joined, count));
				// The join button and the whole row each get their own listener. The row listener
				// opens the same details screen as the item click.
				holder.getTextView(R.id.join_btn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						joinYueba(item.id);
					}
				});
				
				holder.getView(R.id.item_yueba_layout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, YuebaDetailsViewActivity.class);
						intent.putExtra("id", item.id);
						startActivity(intent);
					}
				});
			}
		};
		mListView.setAdapter(mCommAdapter);
		mListView.setFocusable(false);
		// The first load asks for page 1 with the spinner running.
		queryYuebaList(true);
	}
	
	/**
	 * 加入约吧
	 */
	private void joinYueba(String mId) {
		// The request carries the appointment id and the current user's id, and the server signals
		// success with retCode "0".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appointmentid", mId);
		params.put("userid", UserBean.getInstance().userid);
		NetWorkManager.getInstance().joinYueba(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							try {
								JSONObject jo = new JSONObject(
										(String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {
									mContext.sendBroadcast(new Intent("ferace_action_change_yueba"));
									// Reloads from the first page without the spinner so the joined
									// counts refresh. Other retCodes only show the server message.
									mCurPage = 1;
									queryYuebaList(false);
									ToastUtils.showLong(mContext, R.string.join_success);
								} else {
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					// A failed join shows nothing and leaves the list unchanged.
					@Override
					public void onFail(ServerError error) {

					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				if(mPlazaFragment != null) {
					mPlazaFragment.initData(true);
				}
			}  else if(requestCode == 1) {
				if(mYueBaFragment != null) {
					mYueBaFragment.initData(true);
				}
			} 
		}
	}

	/**
	 * chatType 1 selects the mine tab and 2 selects the yueba tab. Other values, or a call before
	 * onCreate sets mRadioGroup, do nothing.
	 */
	public void showYuebaOrMine(int chatType) {
		if (null != mRadioGroup) {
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

	public void setSingleChatHint(){
		if (null != mMineFragment) {
			mMineFragment.setChatHint();
		}
	}
	
	/**
	 * The spinner runs for the first load and for the change button, but not for scroll paging or
	 * the refresh after a join. The early return means only one list request is in flight at a
	 * time.
	 */
	private void queryYuebaList(final boolean startAnimation) {
		if(isLoading) {
			return;
		}
		isLoading = true;
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends a fixed page size of 10, the current page, and the user's own id as nouserid.
		params.put("pageSize", String.valueOf(10));
		params.put("curPage", String.valueOf(mCurPage));
		params.put("nouserid", UserBean.getInstance().userid); 
		if(startAnimation && mOperatingAnim != null) {
			ivRotate.startAnimation(mOperatingAnim);
		}
		NetWorkManager.getInstance().queryYuebaList(params, new RequestCallback() {
			
			@Override
			public void onSuccess(Object object) {
				// isLoading is cleared before parsing, so a parse error cannot leave paging
				// blocked.
				isLoading = false;
				ivRotate.clearAnimation();
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						// The paging info is kept even when retCode is not "0", and totalPage
						// gates the "change" button and scroll paging. A reply without "page"
						// (an error reply) keeps the previous page info, so paging goes on.
						if (jo.has("page")) {
							mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
						}
						if ("0".equals(retCode)) {
							List<YuebaBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<YuebaBean>>(){}.getType());
							// Page 1 replaces the list, and later pages append to it. For example,
							// a change tap on page 2 adds up to 10 rows after the first 10, giving
							// 20.
							if(mCurPage == 1) {
								mCommBeans.clear();
							}
							// Null or empty data keeps the current rows, but the adapter is still
							// notified.
							if(tempList != null && tempList.size() > 0) {
								mCommBeans.addAll(tempList);
								
							}
							mCommAdapter.notifyDataSetChanged();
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
				ivRotate.clearAnimation();
				isLoading = false;
				if(mCurPage > 1) {
					mCurPage --;
				}
			}
		});
	}
	
	@Override
	public void showRecomment(boolean show) {
		showRecommend = show;
		if(mRecommendLayout != null) {
			if(mRadioGroup.getCheckedRadioButtonId() == R.id.yueba_rbtn) {
				mRecommendLayout.setVisibility(showRecommend ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Loads the next page when the list comes to rest at its end.
	 */
	android.widget.AbsListView.OnScrollListener mScrollListener = new android.widget.AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// With 10 rows, the last visible position 9 equals count - 1, so the next page is
				// requested if one remains and no request is pending.
				if(view.getLastVisiblePosition() == (view.getCount() -1)) {  
					// 这里也表示滑动到底部 
					if(mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
						mCurPage ++;
						queryYuebaList(false);
					}
                }
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean consume = false;
        switch (view.getId()) {
		case R.id.view_bg_motion:
			if(linear_pop != null && linear_pop.getVisibility() == View.VISIBLE){
				linear_pop.setVisibility(View.GONE);
				consume = true;
			}
			
			break;
		}
        return consume;
	}
	
	/**
	 * Type 2 marks the yueba tab and type 3 marks the mine tab with a red dot, and other types do
	 * nothing. setCompoundDrawables draws at the drawable's own bounds, so the 20×20 bounds must
	 * be set first.
	 */
	public void setMainTabCharMsgRed(int type) {
		if (null != mContext) {
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_red_message, null);
			drawable.setBounds(0, 0, 20, 20);
			if (type == 2) {	
				mRadioYubaButton.setCompoundDrawables(null, null, drawable, null);
			} else if (type == 3){
				mRadioMineButton.setCompoundDrawables(null, null, drawable, null);
			}
			
		}
	}

	@Override
	public void updateMessageStatus(int type) {
		
	}
	
}
