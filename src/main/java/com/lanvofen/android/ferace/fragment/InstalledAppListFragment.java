/*
 * Shows the bound watch's apps from a paged server query and lets the user send install, update or
 * uninstall requests for each row. onActivityCreated builds the list and adapter, starts the first
 * fetch, and registers a broadcast receiver. Status broadcasts change the matching entries in
 * mList in place and may trigger a new fetch. mList is shared by the adapter, the fetch callback
 * and refreshDisplay, and the isLoadler flag allows only one fetch at a time. The receiver is
 * unregistered in onDestroy.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.ApplicationDetailsActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ApplicationManagementEntity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.FileUtils;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pull-to-refresh calls onRefresh through SwipeRefreshLayout.OnRefreshListener, which sends the
 * query again from page 1.
 */
public class InstalledAppListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
	private static final String TAG = "InstalledAppListFragment";
	private View mView;
	private PullToRefreshLayout refreshLayout;
	private ListView mListView;
	private CommonAdapter<ApplicationManagementEntity> mAdapter;
	/**
	 * Backing list of the adapter: the fetch callback clears and refills it, and refreshDisplay
	 * edits its entries in place, so each change is followed by notifyDataSetChanged.
	 */
	private List<ApplicationManagementEntity> mList = new ArrayList<>();
	/**
	 * Sent as curPage. When it is 1, the success callback clears mList before adding entries, so a
	 * page-1 response replaces the list instead of appending to it.
	 */
	private int curPage = 1;
	/**
	 * Kept as a String because the request parameter map only holds strings.
	 */
	private static final String PAGESIZE = "10";
	/**
	 * True while no fetch is running. initData sets it to false, and both callbacks set it back to
	 * true.
	 */
	private boolean isLoadler = true;
	/**
	 * Request code given to startActivityForResult when a row opens ApplicationDetailsActivity.
	 */
	private static final int ACTIVITY_REQUESTCODE = 99;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field so initView can find the child views once the activity exists.
		mView = inflater.inflate(R.layout.fragment_install_applist, null);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must come first, because initData's callback uses refreshLayout and mAdapter.
		// Registering last means an early broadcast finds the adapter already built.
		initView();
		initData();
		register();
	}
	
	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ferace_action_app_install_status");
		// Registered on the activity, not the fragment, so it must be removed with
		// unregisterReceiver in onDestroy.
		mActivity.registerReceiver(mReceiver, filter);
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The package name arrives in the _apppackname extra and the status in the _status
			// extra. refreshDisplay ignores the broadcast unless both are non-empty.
			if("ferace_action_app_install_status".equals(action)) {
				String apppackname = intent.getStringExtra("_apppackname");
				String status = intent.getStringExtra("_status");
				refreshDisplay(apppackname,status);				
			}
		}
	};
	
	private void refreshDisplay(String apppackname,String status) {
		if(!TextUtils.isEmpty(apppackname) && !TextUtils.isEmpty(status)) {
			// Every entry with a matching package name is updated, duplicates included. For
			// example, package p with status 6 sets both entries for p to 6.
			for(ApplicationManagementEntity bean : mList) {
				if(apppackname.equals(bean.getPackagename())) {
					bean.setStatus(status);
				}
			}
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();				
			}
			//reload the list for status 5, 7 or 9
			if("5".equals(status) || "7".equals(status)
					|| "9".equals(status)) {
				// If a fetch is already running, initData does nothing because isLoadler is false,
				// so a broadcast that arrives mid-fetch does not queue a second reload. curPage is
				// not reset here.
				initData();
			}
		}else {
			LogUtils.i(TAG, "APP status And apppackname is NULL");
		}
	}
	
	//UNINSTALL: status = 5 uploaded and installed, 下架
	private void unInstallWatchAPP(ApplicationManagementEntity item) {
		// A bound device is required. Without one, a toast is shown and no request is sent; with
		// one, sn, userid and the item's package name are sent.
		HashMap<String, String> pararms = new HashMap<>();
		DeviceBean decicebean = UserBean.getInstance().deviceBean;
		if(decicebean == null) {
			ToastUtils.show(mActivity, getString(R.string.communication_message), Toast.LENGTH_SHORT);
		}else {
			pararms.put("sn", decicebean.sn);
			pararms.put("userid", UserBean.getInstance().userid);
			pararms.put("packagename", item.getPackagename());
			NetWorkManager.getInstance().uninstallApp(pararms, new RequestCallback() {
				@Override
				public void onSuccess(Object obj) {
					try {
						// A missing retCode defaults to -1 and is treated as failure, so the
						// server's message is shown. Parse errors are only printed.
						JSONObject jo = new JSONObject((String)obj);
						int retCode = jo.optInt("retCode",-1);
						if(retCode == 0) {
							ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
						}else {
							String message = jo.optString("message");
							ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFail(ServerError serverError) {
					
				}
			});
		}
   }
	
	/**
	 * Does the same as unInstallWatchAPP but calls installAppOrUp. Rows with status 2, 4, 7, 9 or
	 * 10 use it.
	 */
	private void installWatchAPP(ApplicationManagementEntity item) {
		HashMap<String, String> pararms = new HashMap<>();
		DeviceBean decicebean = UserBean.getInstance().deviceBean;
		if(decicebean == null) {
			ToastUtils.show(mActivity, getString(R.string.communication_message), Toast.LENGTH_SHORT);
		}else {
			pararms.put("sn", decicebean.sn);
			pararms.put("userid", UserBean.getInstance().userid);
			pararms.put("packagename", item.getPackagename());
			NetWorkManager.getInstance().installAppOrUp(pararms, new RequestCallback() {
				@Override
				public void onSuccess(Object obj) {
					try {
						JSONObject jo = new JSONObject((String)obj);
						int retCode = jo.optInt("retCode",-1);
						if(retCode == 0) {
							ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
						}else {
							String message = jo.optString("message");
							ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFail(ServerError serverError) {
					
				}
			});
		}
   }
	
	private void initView() {
		refreshLayout = (PullToRefreshLayout)mView.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		mListView = (ListView)mView.findViewById(R.id.listview);
		// convert runs each time a row is bound. Because rows are recycled, both click listeners
		// are set again on every bind, and each captures that row's final item.
		mAdapter = new CommonAdapter<ApplicationManagementEntity>(getContext(), mList,R.layout.item_applist_layout) {
			@Override
			public void convert(ViewHolder holder, final ApplicationManagementEntity item) {
				// Uses the activity as Glide's context and shows ic_default_avatar if the icon
				// fails to load.
				Glide.with(getActivity())
				.load(item.getIcon())
				.error(R.drawable.ic_default_avatar)
				.into(holder.getImageView(R.id.applist_img));
				
				holder.setTextView(R.id.applist_name_tv,item.getName());
				holder.setTextView(R.id.applist_appsize_tv,item.getPacksize());
				holder.setTextView(R.id.applist_lead_tv,item.getRemark());
				//1: downloading apk，正在下载
				//2：download success, wait install，等待安装
				//3: progress is installing，正在安装
				//4：exit，版本更新, 该apk跟现有apk signerd对比发现是同一个版本
				//5：uploaded and installed, 下架
				//6：installed，反安装
				//7：install failed
				//8: undercarriage failed
				//9: could update，版本更新, 该apk本地存在相同包名而且versionindex大的可以升级
				//10：version is low, 该apk versionindex比设备端的小
				String status = item.getStatus();
				// Only statuses 1 to 10 set a label. Any other value leaves the button with the
				// text it already had. Statuses 2, 7 and 10 share the download label, and 5 and 8
				// share the unloading label.
				if("1".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.dial_downloading));
				}else if("3".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.dial_installing));
				}else if("6".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.dial_uninstall));
				}else if("2".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.download));
				}else if("4".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.dial_reinstall));
				}else if("5".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.unloading));
				}else if("7".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.download));
				}else if("8".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.unloading));
				}else if("9".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.can_be_updated));
				}else if("10".equals(status)) {
					holder.setButton(R.id.applist_install_tv,getString(R.string.download));
				}
				
				holder.getButton(R.id.applist_install_tv).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						 // The status is read at click time, not bind time. So a status that
						 // refreshDisplay set on the same item object takes effect even before the
						 // row is bound again. Statuses 1, 3 and 6 do nothing.
						 String str = item.getStatus();
						 switch(str){
						 //install or update
						 case "2":
						 case "7":
						 case "9":
						 case "10":
						 case "4":
							 installWatchAPP(item);
							 break;
						 //uninstall
						 case "5":
						 case "8":
							unInstallWatchAPP(item);
							break;
						 default:
							 break;
						 }
					}
				});
				
				holder.getLinearLayout(R.id.applist_linear_layout).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The entity is passed under entity_key, so ApplicationManagementEntity
						// must be Parcelable or Serializable for this putExtra overload to
						// compile.
						Intent intent = new Intent();
						intent.setClass(mActivity, ApplicationDetailsActivity.class);
						intent.putExtra("entity_key", item);
						startActivityForResult(intent, ACTIVITY_REQUESTCODE);
					}
				});
			}
		};
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the next response replace the list. If a fetch is already
		// running, initData ignores the pull.
		curPage = 1;
		initData();
	}

	public void initData(){
		//The last data is returned before the next request can be made
		if(isLoadler){
			isLoadler = false;
			// packagename is the host app's own package name. sn is added only when a device is
			// bound.
			HashMap<String, String> pararm = new HashMap<>();
			pararm.put("pageSize", PAGESIZE);
			pararm.put("curPage", String.valueOf(curPage));
			pararm.put("packagename", mActivity.getPackageName());
			DeviceBean devicebean = UserBean.getInstance().deviceBean;
			if(devicebean != null) {
				pararm.put("sn", devicebean.sn);
			}
			NetWorkManager.getInstance().getInstalledApps(pararm, new RequestCallback() {
				@Override
				public void onSuccess(Object obj) {
					try {
						// The pull indicator is finished before parsing, so it ends even if
						// parsing throws.
						refreshLayout.refreshFinish(0);
						// The list is cleared before retCode is checked. A page-1 response with a
						// non-zero retCode or bad JSON therefore leaves the list empty, and the
						// finally block shows it empty.
						if(curPage == 1) {
							mList.clear();
						}
						JSONObject jo = new JSONObject((String)obj);
						int retCode = jo.optInt("retCode",-1);
						if(retCode == 0) {
							LogUtils.i(TAG, "retCode:"+retCode);
							String dataStr = jo.optString("data");
							if(!TextUtils.isEmpty(dataStr)){
								JSONArray dataArray = new JSONArray(dataStr);
								//only entries with status 9 or 5 are listed
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject data = dataArray.getJSONObject(i);
									ApplicationManagementEntity enity = new ApplicationManagementEntity();
									// Status is read first to decide whether to build the rest of
									// the entry. For example, data [{status "9"}, {status "6"}]
									// adds one entry.
									enity.setStatus(data.optString("status"));
									if("9".equals(enity.getStatus())
											|| "5".equals(enity.getStatus())) { 
										enity.setIcon(data.optString("icon"));
										enity.setName(data.optString("name"));
										enity.setPackagename(data.optString("packagename"));
										enity.setVerno(data.optString("verno"));
										enity.setVerindex(data.optString("verindex"));
										// The raw packsize is turned into display text by
										// FileUtils.formatSize before it is stored.
										String packSize = FileUtils.formatSize(mActivity, data.optString("packsize"));
										enity.setPacksize(packSize);
										enity.setUploadurl(data.optString("uploadurl"));
										String picurl = data.optString("picurl");
										// If picurl is not a JSON array, the entry keeps an empty
										// picture list.
										JSONArray picurlArray;
										try {
											picurlArray = new JSONArray(picurl);
										} catch (Exception pe) {
											picurlArray = new JSONArray();
										}
										ArrayList<String> arr = new ArrayList<>();
										for (int j = 0; j < picurlArray.length(); j++) {
											// Each picurl element is cast to String. A non-string
											// element throws ClassCastException, which the outer
											// catch handles, and the rest of the array is skipped.
											String srt =  (String)picurlArray.get(j);
											arr.add(srt);
										}
										enity.setPicurl(arr);
										enity.setRemark(data.optString("remark"));
										enity.setOperatorid(data.optString("operatorid"));
										enity.setUsername(data.optString("username"));
										enity.setAppclassids(data.optString("appclassids"));
										enity.setDevicetypes(data.optString("devicetypes"));
										enity.setTypename(data.optString("typename"));
										enity.setAppclassname(data.optString("appclassname"));
										enity.setCreatetime(data.optString("createtime"));
										enity.setSn(data.optString("sn"));
										enity.setCurrentverindex(data.optString("currentverindex"));
										enity.setDownloadcount(data.optString("downloadcount"));
										mList.add(enity);
									}
								}
								mAdapter.notifyDataSetChanged();
							}
							// On success the server message is shown too, whether or not data was
							// present.
							String message = jo.optString("message");
							ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
						}else {
							String message = jo.optString("message");
							ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Runs whatever the outcome, so the next fetch can start and any partly
						// filled or cleared list is shown.
						isLoadler=true;;
						mAdapter.notifyDataSetChanged();
					}
				}
				@Override
				public void onFail(ServerError serverError) {
					LogUtils.i(TAG, "onFail");
					// On failure the indicator ends with code 1 and the gate reopens. mList is
					// left unchanged.
					refreshLayout.refreshFinish(1);
					isLoadler=true;
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mActivity is checked for null before it is used to unregister the receiver.
		if(mActivity != null) {
			mActivity.unregisterReceiver(mReceiver);
		}
	}
}
