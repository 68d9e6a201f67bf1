/*
 * Shows a paged list of YuebaBean entries under a header holding a search box, a label grid and a
 * change button, and lets the user join an entry or open its details. onCreate loads the labels
 * and page 1. A label tap, a successful join and a RESULT_OK from the details screen all reset to
 * page 1 and query again, while the change button and scrolling to the list end ask for the next
 * page as long as mCurPage is below mPageBean.totalPage. All these paths share isLoading and
 * mQueryId: the first stops overlapping list requests, and the second lets replies to superseded
 * requests be dropped. The search button hands the keyword to SearchResultActivity instead of
 * filtering here.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.adapter.YuebaLabelAdapter;
import com.lanvofen.android.ferace.entity.LabelListBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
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

public class SearchYueBaActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Request code for the details screen; onActivityResult reloads page 1 only when that screen
	 * returns RESULT_OK under this code.
	 */
	private static final int JOIN_IT_ONCLICK = 9;
	/**
	 * Sent as pageSize on every list request.
	 */
	private final int PAGE_SIZE = 10;
	private EditText etSearch;
	private TextView tvSearch, tvChange;
	private ListView mListView;
	private ImageView ivRotate;

	/**
	 * Paging info from the last list reply that carried "page"; while it is null, neither the
	 * change button nor scrolling can request another page.
	 */
	private PageBean mPageBean;
	private List<LabelListBean> mLabelList = new ArrayList<LabelListBean>();
	private GridView mGridView;
	private YuebaLabelAdapter mLabelAdapter;
	private List<YuebaBean> mBeans = new ArrayList<YuebaBean>();
	private CommonAdapter<YuebaBean> mAdapter;
	/**
	 * 1-based page to request; the reply handler also reads it to choose between replacing the
	 * list (page 1) and appending to it.
	 */
	private int mCurPage = 1;

	/**
	 * True while a list request is in flight; queryYuebaList returns at once while it is set, and
	 * callers that must reload clear it first.
	 */
	private boolean isLoading = false;
	/**
	 * Incremented by each list request; a reply whose captured id no longer matches is ignored.
	 */
	private int mQueryId = 0;
	private Animation mOperatingAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_yueba);
		initTitleBar(R.string.search_yueba);

		// Spin shown on ivRotate while the change button loads a page; the linear interpolator
		// keeps its speed steady.
		mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotating);
		LinearInterpolator lin = new LinearInterpolator();
		mOperatingAnim.setInterpolator(lin);
		// initView must run first: initAdapter sets its adapter on mListView, and the label reply
		// notifies mLabelAdapter.
		initView();
		queryLabelList();
		initAdapter();
		// The first request sends sportlabelid only if a label is already selected when it runs.
		queryYuebaList(false);
	}

	private void initView() {
		View headerView = LayoutInflater.from(mContext).inflate(R.layout.layout_search_yueba_header, null);
		etSearch = (EditText) headerView.findViewById(R.id.search_et);
		tvSearch = (TextView) headerView.findViewById(R.id.search_tv);
		ivRotate = (ImageView) headerView.findViewById(R.id.rotate_iv);
		tvChange = (TextView) headerView.findViewById(R.id.change_tv);
		tvSearch.setOnClickListener(this);
		tvChange.setOnClickListener(this);
		mGridView = (GridView) headerView.findViewById(R.id.gridview);
		mLabelAdapter = new YuebaLabelAdapter(mContext, mLabelList);
		mGridView.setAdapter(mLabelAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single-select toggle: every label is cleared, then the tapped one gets the
				// inverse of its old state, so tapping the selected label leaves none selected and
				// the list is unfiltered.
				LabelListBean bean = mLabelList.get(position);
				boolean isSelect = bean.isSelect;
				for (LabelListBean item : mLabelList) {
					item.isSelect = false;
				}
				bean.isSelect = !isSelect;
				mLabelAdapter.notifyDataSetChanged();
				// isLoading is forced off so the new filter is queried even during a load; the old
				// reply is then dropped by the mQueryId check.
				mCurPage = 1;
				isLoading = false;
				queryYuebaList(false);
			}
		});

		mListView = (ListView) findViewById(R.id.listview);
		// The header is added as a non-selectable list row, so it counts in getCount() and
		// getLastVisiblePosition().
		mListView.addHeaderView(headerView, null, false);
		mListView.setOnScrollListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == JOIN_IT_ONCLICK) {
			mCurPage = 1;
			isLoading = false;
			queryYuebaList(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_tv:
			// Pages are appended, not swapped: with 10 rows shown, one tap loads page 2 and the
			// list grows to 20. If no page is left, a toast appears, but a tap during a load does
			// nothing.
			if (mPageBean != null && !isLoading && mCurPage < mPageBean.totalPage) {
				++mCurPage;
				queryYuebaList(true);
			} else if (!isLoading) {
				ToastUtils.showShort(mContext, R.string.dont_have_other);
			}
			break;
		case R.id.search_tv:
			mCurPage = 1;
			String keyword = etSearch.getText().toString();
			Intent intent = new Intent(mContext, SearchResultActivity.class);
			// The keyword and the "type" value "2" go to SearchResultActivity, which runs the
			// search.
			intent.putExtra("type", "2");
			intent.putExtra("keyword", keyword);
			startActivity(intent);
			ContextUtil.hideSoftKeyBroad(mContext, tvSearch);
			break;
		default:
			break;
		}
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<YuebaBean>(mContext, mBeans, R.layout.item_yueba_search) {

			@Override
			public void convert(ViewHolder holder, final YuebaBean item) {
				// thumbnail(0.1f) first shows a copy at a tenth of full size; a failed load shows
				// the default avatar.
				Glide.with((Context) mContext).load(item.photourl).error(R.drawable.ic_default_avatar).thumbnail(0.1f).into(holder.getImageView(R.id.avatar_iv));
				holder.setTextView(R.id.title_tv, item.name);
				holder.setTextView(R.id.desc_tv, item.desction);
				// Both counts are parsed with ContextUtil.toInt and passed to join_v in the order
				// joined, then total.
				int joined = ContextUtil.toInt(item.hadjoinnum);
				int count = ContextUtil.toInt(item.joinnum);
				holder.setTextView(R.id.count_tv, getString(R.string.join_v, joined, count));
				holder.getTextView(R.id.join_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						joinYueba(item.id);
					}
				});
				holder.getView(R.id.item_yueba_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, YuebaDetailsViewActivity.class);
						intent.putExtra("id", item.id);
						// Started for a result so that a RESULT_OK return reloads page 1 through
						// onActivityResult.
						startActivityForResult(intent, JOIN_IT_ONCLICK);
					}
				});
			}
		};
		mListView.setAdapter(mAdapter);
	}

	private void joinYueba(String mId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appointmentid", mId);
		params.put("userid", UserBean.getInstance().userid);
		NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							// On success, sends a broadcast and reloads page 1; the
							// notifyDataSetChanged below only redraws the rows already held,
							// because the reload answers later.
							sendBroadcast(new Intent("ferace_action_change_yueba"));
							mCurPage = 1;
							isLoading = false;
							queryYuebaList(false);
							mAdapter.notifyDataSetChanged();
							ToastUtils.showLong(mContext, R.string.join_success);
						} else {
							ToastUtils.showLong(mContext, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// A network failure shows nothing and leaves the list as it is.
			@Override
			public void onFail(ServerError error) {
			}
		});
	}

	private void queryLabelList() {
		HashMap<String, String> params = new HashMap<String, String>();
		NetWorkManager.getInstance().queryLabelList(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");

						if ("0".equals(retCode)) {
							List<LabelListBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<LabelListBean>>() {
							}.getType());
							// The label list is replaced, not merged, so an empty or missing
							// "data" clears the grid and drops any earlier selection.
							mLabelList.clear();
							if (tempList != null && tempList.size() > 0) {
								mLabelList.addAll(tempList);
							}
							mLabelAdapter.notifyDataSetChanged();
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

	private void queryYuebaList(boolean startAnimation) {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// The id is captured for this request so its callbacks can check whether a newer request
		// has started since.
		final int queryId = ++mQueryId;
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends the first selected label only; the grid handler keeps at most one selected.
		for (LabelListBean item : mLabelList) {
			if (item.isSelect) {
				params.put("sportlabelid", item.id);
				break;
			}
		}
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("curPage", String.valueOf(mCurPage));
		params.put("nouserid", UserBean.getInstance().userid);

		if (startAnimation && mOperatingAnim != null) {
			ivRotate.startAnimation(mOperatingAnim);
		}
		NetWorkManager.getInstance().queryYuebaList(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				// A stale reply leaves isLoading and the spinner alone, because the newer request
				// now owns them.
				if (queryId != mQueryId) {
					return;
				}
				isLoading = false;
				ivRotate.clearAnimation();
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						// A reply without "page" (an error reply) keeps the previous page info.
						if (jo.has("page")) {
							mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
						}
						if ("0".equals(retCode)) {
							List<YuebaBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<YuebaBean>>() {
							}.getType());
							// Page 1 replaces the rows and later pages append to them; if a page-1
							// reply has an empty "data", the list is emptied.
							if (mCurPage == 1) {
								mBeans.clear();
							}
							if (tempList != null && tempList.size() > 0) {
								mBeans.addAll(tempList);
							}
							mAdapter.notifyDataSetChanged();
							if (mCurPage == 1 && !mBeans.isEmpty()) {
								// After a fresh page 1 the list jumps back to its top row.
								mListView.setSelection(0);
							}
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
				if (queryId != mQueryId) {
					return;
				}
				// A failure stops the spinner and unlocks loading, keeping whatever rows were
				// already shown.
				ivRotate.clearAnimation();
				isLoading = false;
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// load the next page once the list is scrolled to its end
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// Uses the same guard as the change button, so reaching the end during a load or
				// on the last page does nothing.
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

	/**
	 * Required by OnScrollListener; paging reacts only to the idle state in onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
