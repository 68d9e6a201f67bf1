/*
 * Shows a paged grid of popular posts with pull-to-refresh and load-more when the grid stops
 * scrolling at its last item. initData sends a request for page mCurPage, and its callback either
 * replaces mList (page 1) or appends to it, then redraws the shared adapter. The isLoading flag
 * keeps requests from overlapping. mCurPage is stepped back after a failed or rejected load-more
 * so the same page is asked for again. Like taps flip the post's state locally at once, and
 * undoLike flips it back if the server rejects the request. A follow change is applied only after
 * the server confirms it. A broadcast or an OK result from the detail screen reloads from page 1.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.FriendInformationActivity;
import com.lanvofen.android.ferace.activity.PlazaDetailActivity;
import com.lanvofen.android.ferace.adapter.TopNewsAdapter;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：热门
 */
public class MomentsPopularFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener {

	/**
	 * Minimum gap in milliseconds between two accepted like taps. For example, taps at 5000 and
	 * 5800 ms: the second is dropped because 800 is not greater than 1000.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;//防止快速点击
	private static final String TAG = "MomentsPopularFragment";
	// gridview表格布局
	public GridView mGridView;
	// 数据适配器
	public TopNewsAdapter mAdapter;
	/**
	 * Time of the last accepted like tap; kept on the fragment, so every AdapterOnClick instance
	 * shares it.
	 */
	private long lastClickTime=0;
	private static final int PAGESIZE = 10;
	/**
	 * 1-based page number sent as curPage. It is raised before a load-more request and lowered
	 * again if that request fails or returns a non-zero retCode.
	 */
	private int mCurPage = 1;

	/**
	 * Paging info from the last reply that carried "page". While it is null, load-more never
	 * starts.
	 */
	private PageBean mPageBean;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Set while a list request is in flight. initData ignores calls while it is set, and both
	 * callbacks clear it.
	 */
	private boolean isLoading = false;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place so the adapter keeps
	 * the same reference.
	 */
	private List<DynamicBean> mList = new ArrayList<DynamicBean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_moments_popular, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run before initData, because the reply handler uses refreshLayout and
		// mAdapter.
		initView();
		initData(true);
		register();
	}

	/**
	 * stick asks for the grid to jump back to the top once the new data is shown.
	 */
	private void initData(final boolean stick) {
		if (!isLoading) {
			isLoading = true;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", UserBean.getInstance().userid);
			params.put("isfocus", "0");
			params.put("apppackname", getActivity().getPackageName());
			params.put("pageSize", String.valueOf(PAGESIZE));
			params.put("curPage", String.valueOf(mCurPage));

			NetWorkManager.getInstance().getHotDynamics(params, new RequestCallback() {

				@Override
				public void onSuccess(Object object) {
					// The guard and the refresh animation are released before parsing, so a
					// malformed reply still allows the next request.
					isLoading = false;
					refreshLayout.refreshFinish(0);
					if (object instanceof String) {
						try {
							JSONObject jo = new JSONObject((String) object);
							String retCode = jo.optString("retCode");
							// The page info is parsed before retCode is checked. A reply without
							// "page" (an error reply) keeps the previous page info.
							if (jo.has("page")) {
								mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
							}
							if ("0".equals(retCode)) {
								List<DynamicBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<DynamicBean>>() {
                                }.getType());
								// Page 1 replaces the list and later pages append. An empty page 1
								// therefore leaves the grid empty.
								if (mCurPage == 1) {
									mList.clear();
								}
								if (tempList != null && tempList.size() > 0) {
									for (DynamicBean item : tempList) {
										// Precomputes the display time once per item so the
										// adapter does not have to format it.
										item.createtimeFormat = DateUtils.getPlazaTimeString(getActivity(), item.createtime);
									}
									mList.addAll(tempList);
								}

								Log.d(TAG, "onSuccess mList:" + new Gson().toJson(mList));

								// 刷新gridview
								mAdapter.notifyDataSetChanged();
								// 如果数据不为空且需要恢复位置到头部
								if (!mList.isEmpty() && stick) {
									// 恢复gridview的位置
									mGridView.setSelection(0);
								}
							} else if (mCurPage > 1) {
								// Example: a request for page 3 is rejected, so mCurPage returns
								// to 2 and the next idle scroll at the bottom asks for page 3
								// again.
								mCurPage--;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFail(ServerError error) {
					isLoading = false;
					// Ends the refresh with 1 instead of the 0 passed on success. Any load-more
					// page number is also rolled back.
					refreshLayout.refreshFinish(1);
					if (mCurPage > 1) {
						mCurPage--;
					}
				}
			});
		}
	}

	private void initView() {
		refreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		// 初始化控件
		mGridView = (GridView) mView.findViewById(R.id.top_news_gridview);
		// 初始化适配器
		mAdapter = new TopNewsAdapter(getActivity(), mList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mList directly because the adapter is built on that list.
				DynamicBean bean = mList.get(position);
				jumpPlazaDetail(bean);
			}
		});
		mGridView.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
				// Fires only when the last item is visible. For example, with 20 items the last
				// visible position must be 19.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (mPageBean != null) {
						Log.d(TAG, "onScrollStateChanged: isLoading = " + isLoading + "   mPageBean.totalPage=" + mPageBean.totalPage);
						// Example: mCurPage 2 and totalPage 3 loads page 3; once mCurPage reaches
						// 3, no further request is sent.
						if (!isLoading && mCurPage < mPageBean.totalPage) {
							mCurPage++;
							initData(false);
						}
					}

				}
				break;
			}

			default:
				break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Sends the like toggle. The caller flips the local state right after this returns, and both
	 * failure paths undo that flip through undoLike.
	 */
	private void likesOrCancel(final DynamicBean bean) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("dynamicid", bean.id);
		NetWorkManager.getInstance().likesOrCancel(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				try {
					boolean isString = object instanceof String;
					if (isString) {
						JSONObject jo = new JSONObject((String) object);
						// A missing retCode becomes -1 and is treated as a failure.
						int retCode = jo.optInt("retCode",-1);
						// 请求失败时撤销已做的点赞切换
						if (retCode!=0){
							undoLike(bean);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFail(ServerError error) {
				// 请求失败时撤销已做的点赞切换
				undoLike(bean);
			}
		});
	}

	/** Flips the like state and count back, as they were before onClick. */
	private void undoLike(DynamicBean bean) {
		int countLike = ContextUtil.toInt(bean.likecount);
		if ("0".equals(bean.isLikes)) {
			bean.isLikes = "1";
			countLike = ContextUtil.toInt(bean.likecount) + 1;
			bean.likecount = String.valueOf(countLike);
		} else {
			bean.isLikes = "0";
			countLike = ContextUtil.toInt(bean.likecount) - 1;
		}
		// Clamps the count at zero. For example, a count of 0 that is decremented becomes -1 and
		// is stored as "0".
		bean.likecount = String.valueOf(countLike < 0 ? 0 : countLike);
		mAdapter.notifyDataSetChanged();
	}

	private void attention(final DynamicBean bean) {
		String type = "0";
		// Follow requests always pass type "0", whatever the current follow state is.
		NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, bean.userid, type, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							// The follow state is toggled only after the server answers with
							// retCode "0"; a failed request changes nothing.
							if ("0".equals(bean.isFocus)) {
								bean.isFocus = "1";
							} else {
								bean.isFocus = "0";
							}
							// Copies the new state to every loaded post by the same author, so all
							// of their cards agree.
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
			public void onFail(ServerError error) {

			}
		});
	}

	private void jumpPlazaDetail(DynamicBean bean) {
		Intent intent = new Intent(getActivity(), PlazaDetailActivity.class);
		intent.putExtra("bean", bean);
		intent.putExtra("_show_user_detail", true);

		// Request code 0. A RESULT_OK returned from the detail screen reloads the grid in
		// onActivityResult.
		startActivityForResult(intent, 0);
	}

	/**
	 * Handles clicks and touches for the child views of one post's card, bound to that post's
	 * bean.
	 */
	class AdapterOnClick implements android.view.View.OnClickListener, android.view.View.OnTouchListener {
		DynamicBean bean;
		float DownX;//按下的位置x
		float DownY;//按下的位置y
		float moveX;//滑动距离
		float moveY;//滑动距离

		public AdapterOnClick(DynamicBean bean) {
			this.bean = bean;
		}

		// 按钮的点击事件
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.attention_btn: {
					attention(bean);
					break;
				}
				case R.id.avatar_iv:
				case R.id.username_tv: {
					Intent intent = new Intent(getActivity(), FriendInformationActivity.class);
					intent.putExtra("id", bean.userid);
					intent.putExtra("nick_name_key", bean.nickname);
					startActivity(intent);
					break;
				}
				case R.id.plaza_layout:

				case R.id.comment_layout:

				case R.id.forward_layout: {
					jumpPlazaDetail(bean);
					break;
				}
				case R.id.praise_layout: {
					long thisTime = Calendar.getInstance().getTimeInMillis();
					// Throttles likes: a tap within MIN_CLICK_DELAY_TIME of the last accepted one
					// does nothing at all.
					if (thisTime-lastClickTime>MIN_CLICK_DELAY_TIME) {
						lastClickTime = thisTime;
						// The request is sent first, then the state is flipped locally, so the UI
						// updates without waiting for the reply.
						likesOrCancel(bean);
						int  countLike = ContextUtil.toInt(bean.likecount);
						if ("0".equals(bean.isLikes)) {
							bean.isLikes = "1";
							countLike = ContextUtil.toInt(bean.likecount) + 1;
							bean.likecount = String.valueOf(countLike);
						} else {
							bean.isLikes = "0";
							countLike = ContextUtil.toInt(bean.likecount) - 1;
						}
						bean.likecount = String.valueOf(countLike < 0 ? 0 : countLike);
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					DownX = motionEvent.getX();
					DownY = motionEvent.getY();
					moveX = 0f;
					moveY = 0f;
					break;

				case MotionEvent.ACTION_UP:
					moveX = Math.abs(motionEvent.getX() - DownX);
					moveY = Math.abs(motionEvent.getY() - DownY);

					// A finger that moved more than 10 pixels on either axis consumes the up
					// event, so a drag is not also handled as a click.
					if (moveX > 10 || moveY > 10) {
						return true;
					}

					break;
			}
			return false;
		}
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ferace_action_dynamic_change");
		// Registered in onActivityCreated and unregistered in onDestroyView.
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ferace_action_dynamic_change".equals(action)) {
				// A change broadcast reloads from page 1 through the same path as a
				// pull-to-refresh.
				onRefresh();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// The page is reset only when idle. While a request is running, initData ignores the call
		// anyway.
		if (!isLoading) {
			mCurPage = 1;
		}
		initData(true);
	}
}
