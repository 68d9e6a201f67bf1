/*
 * Shows one kind of ranking for the bound device: the top three entries fill three slots in a list
 * header, the current user's own entry fills another header row, and the rest fill a ListView.
 * newInstance stores the type in the arguments, onCreate reads it back, and onActivityCreated
 * builds the header and adapter before requesting data, so every view exists when the reply is
 * drawn. A successful reply replaces mList and marks the user's own entry; steupView then takes
 * the first three entries out of mList into the header, so the adapter shows rank 4 onward. The
 * type decides whether values are shown as steps, as whole metres or as kilometres.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.RankListBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RankListFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the type in the arguments; onActivityCreated also reads
     * it from saved state.
     */
    private static String TYPE_KEY = "type_key";
    /**
     * Ranking type sent to the server; 6 formats values as steps, 8 as a whole-number distance,
     * and the rest as kilometres.
     */
    private int mType;

    private View mView;
    private ListView rankListView;
    private CommonAdapter<RankListBean> mAdapter;
    /**
     * Shared with the adapter; after steupView runs it holds only the entries from rank 4 onward.
     */
    private List<RankListBean> mList = new ArrayList<>();

    /**
     * The current user's own entry from a reply, set only when a userid matches; nothing resets it
     * before the next reply.
     */
    private RankListBean mRankListBean;

    private CircleImageView headImageFrist;
    private CircleImageView headImageSecond;
    private CircleImageView headImageThird;

    private CircleImageView ivOneSelfHead;
    private TextView tvOneSelfNum;
    private TextView tvOneSelfName;
    private TextView tvOneSelfValue;

    private TextView tvUserNameFrist;
    private TextView tvUserNameSecond;
    private TextView tvUserNameThird;

    private TextView tvStepFrist;
    private TextView tvStepSecond;
    private TextView tvStepThird;

    /**
     * Type must be passed this way, since onCreate reads it only from the arguments.
     */
    public static RankListFragment newInstance(int type) {
        RankListFragment fragment = new RankListFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(TYPE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_ranklist, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved type wins over the argument; when the key is absent, the value from onCreate is
        // kept.
        if (null != savedInstanceState) {
            mType = savedInstanceState.getInt(TYPE_KEY, mType);
        }
        rankListView = (ListView) mView.findViewById(R.id.rank_listview);

        // The header is added before the adapter is set, which older Android versions require for
        // ListView headers.
        initHeaderView();
        initAdapter();

        initData();
    }

    private void initHeaderView() {
        // Inflated without a parent, so the layout gets list-default layout params once it is
        // added as a header.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_ranking_list_header, null, false);
        headImageFrist = (CircleImageView) view.findViewById(R.id.ranklist_head_iv1);
        headImageSecond = (CircleImageView) view.findViewById(R.id.ranklist_head_iv2);
        headImageThird = (CircleImageView) view.findViewById(R.id.ranklist_head_iv3);

        tvUserNameFrist = (TextView) view.findViewById(R.id.rank_name1);
        tvUserNameSecond = (TextView) view.findViewById(R.id.rank_name2);
        tvUserNameThird = (TextView) view.findViewById(R.id.rank_name3);

        tvStepFrist = (TextView) view.findViewById(R.id.tv_step1);
        tvStepSecond = (TextView) view.findViewById(R.id.tv_step2);
        tvStepThird = (TextView) view.findViewById(R.id.tv_step3);

        tvOneSelfNum = (TextView) view.findViewById(R.id.rank_number_tv);
        tvOneSelfName = (TextView) view.findViewById(R.id.rank_name_tv);
        tvOneSelfValue = (TextView) view.findViewById(R.id.rank_step_tv);

        ivOneSelfHead = (CircleImageView) view.findViewById(R.id.ranklist_head_iv);

        // The header takes list position 0, ahead of every adapter row.
        rankListView.addHeaderView(view);
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<RankListBean>(getActivity(), mList, R.layout.item_rank_list) {
            @Override
            public void convert(ViewHolder holder, RankListBean item) {
                // the top three are shown in the header, so list entries start at rank 4
                int index = mList.indexOf(item);
                // Example: the first entry left in mList has index 0 and shows rank "4"; indexOf
                // scans the list each time a row is bound.
                holder.setTextView(R.id.rank_number_tv, String.valueOf(index + 4));
                holder.setTextView(R.id.rank_name_tv, item.username);
                Glide.with(getActivity()).load(item.photo).error(R.drawable.ic_default_avatar)
                        .into(holder.getImageView(R.id.ranklist_head_iv));
                if (mType == 6) {
                    // Example for the kilometre branch below: a distance of "2500" becomes 2500 /
                    // 1000.0 = 2.5 before getXiaoshu2String formats it.
                    holder.setTextView(R.id.rank_step_tv, getString(R.string.v_step, ContextUtil.toInt(item.stepNum)));
                } else if (mType == 8) {
                    holder.setTextView(R.id.rank_step_tv, getString(R.string.hm_m, String.valueOf(ContextUtil.toInt(item.distance))));
                } else {
                    holder.setTextView(R.id.rank_step_tv, getString(R.string.v_km, ContextUtil.getXiaoshu2String(ContextUtil.toDouble(item.distance)/1000.0d)));
                }
            }
        };
        rankListView.setAdapter(mAdapter);
    }

    /**
     * Runs only with a bound device. Results replace mList, and a failure leaves the screen empty.
     */
    private void initData() {
        if (UserBean.getInstance().deviceBean != null) {
            String sn = UserBean.getInstance().deviceBean.sn;
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", sn);
            params.put("userid", UserBean.getInstance().userid);
            params.put("type", String.valueOf(mType));
            // The request time is sent along with the type, so the server picks which period to
            // rank.
            params.put("time", TimeUtils.getTime());
            NetWorkManager.getInstance().qryRankingList(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The user may have left the screen before the reply came.
                    if (object instanceof String && isAdded()) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            if (retCode == 0) {
                                // Cleared only on retCode 0, before parsing, so an empty or null
                                // data list ends with an empty mList and placeholder slots in the
                                // header.
                                mList.clear();
                                List<RankListBean> list = new Gson().fromJson(jo.optString("data"),
                                        new TypeToken<List<RankListBean>>() {
                                        }.getType());
                                if (null != list && list.size() > 0) {
                                    String userId = UserBean.getInstance().userid;
                                    if (!TextUtils.isEmpty(userId)) {
                                        // Entries whose userid equals the logged-in user get the
                                        // local name and photo; if several match, the last one
                                        // becomes mRankListBean.
                                        for (RankListBean item : list) {
                                            if (userId.equals(item.userid)) {
                                                item.username = UserBean.getInstance().userName;
                                                item.photo = UserBean.getInstance().photoUrl;
                                                mRankListBean = item;
                                            }
                                        }
                                    }
                                    // Added in server order, which steupView treats as rank order.
                                    mList.addAll(list);
                                }
                                // Runs even when the list is empty, so the header always gets
                                // either names or "guess" placeholders.
                                steupView();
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

    private void steupView() {
        // 设置上部，一个自己的信息
        if (null != mRankListBean) {
            // Read before the top three are removed from mList, so the index is the full rank: an
            // entry first in the reply shows "1".
            int index = mList.indexOf(mRankListBean);
            tvOneSelfNum.setText(String.valueOf(index + 1));
            Glide.with(mActivity).load(mRankListBean.photo)
                    .error(R.drawable.ic_default_avatar)
                    .into(ivOneSelfHead);
            tvOneSelfName.setText(mRankListBean.username);
            switch (mType) {
                case 6:
                    // For type 6 the stepNum value is passed in as it is, while the list rows
                    // convert it with toInt.
                    tvOneSelfValue.setText(getString(R.string.v_step, mRankListBean.stepNum));
                    break;
                case 8:
                    tvOneSelfValue.setText(getString(R.string.hm_m, String.valueOf(ContextUtil.toInt(mRankListBean.distance))));
                    break;
                case 1:
                case 2:
                case 4:
                case 7:
                tvOneSelfValue.setText(getString(R.string.v_km, ContextUtil.getXiaoshu2String(ContextUtil.toDouble(mRankListBean.distance)/1000.0d)));
                    break;
                // Any other type leaves the user's value text as it was.
                default:
                    break;
            }
        }


        RankListBean fBean = null;
        RankListBean sBean = null;
        RankListBean tBean = null;

        // Each remove(0) moves the next entry to the front, so three removals take ranks 1, 2 and
        // 3; with fewer entries the later slots stay null.
        if (mList.size() > 0) {
            fBean = (RankListBean) mList.remove(0);
        }
        if (mList.size() > 0) {
            sBean = (RankListBean) mList.remove(0);
        }
        if (mList.size() > 0) {
            tBean = (RankListBean) mList.remove(0);

        }

        // 设置前三名
        if (null != fBean) {
            tvUserNameFrist.setText(fBean.username);
            Glide.with(mActivity).load(fBean.photo)
                    .error(R.drawable.ic_default_avatar)
                    .into(headImageFrist);
        } else {
            // 如果只有两个数据，填充另一个位置的时候，需要把内容设置成"猜"
            tvUserNameFrist.setText(R.string.guess);
            headImageFrist.setImageResource(R.drawable.ic_default_avatar);
        }
        if (null != sBean) {
            tvUserNameSecond.setText(sBean.username);
            Glide.with(mActivity).load(sBean.photo)
                    .error(R.drawable.ic_default_avatar)
                    .into(headImageSecond);
        } else {
            tvUserNameSecond.setText(R.string.guess);
            headImageSecond.setImageResource(R.drawable.ic_default_avatar);
        }
        if (null != tBean) {
            tvUserNameThird.setText(tBean.username);
            Glide.with(mActivity).load(tBean.photo)
                    .error(R.drawable.ic_default_avatar)
                    .into(headImageThird);
        } else {
            tvUserNameThird.setText(R.string.guess);
            headImageThird.setImageResource(R.drawable.ic_default_avatar);
        }

        // 设置前三名的步数或是距离
        String v = "0";
        switch (mType) {
            case 1:
            case 2:
            case 4:
            case 7:
                if (null != fBean) {
                    v = ContextUtil.getXiaoshu2String(ContextUtil.toDouble(fBean.distance)/1000.0d);
                }
                tvStepFrist.setText(getString(R.string.v_km, v));
                if (null != sBean) {
                    v = ContextUtil.getXiaoshu2String(ContextUtil.toDouble(sBean.distance)/1000.0d);
                }
                tvStepSecond.setText(getString(R.string.v_km, v));
                if (null != tBean) {
                    v = ContextUtil.getXiaoshu2String(ContextUtil.toDouble(tBean.distance)/1000.0d);
                }
                tvStepThird.setText(getString(R.string.v_km, v));
                break;
            case 6:
                // Starts at 0 for the same reason as v above: a missing first entry shows 0 steps.
                int stepnum = 0;
                if (null != fBean) {
                    stepnum = ContextUtil.toInt(fBean.stepNum);
                }
                tvStepFrist.setText(getString(R.string.v_step, stepnum));
                if (null != sBean) {
                    stepnum = ContextUtil.toInt(sBean.stepNum);
                }
                tvStepSecond.setText(getString(R.string.v_step, stepnum));
                if (null != tBean) {
                    stepnum = ContextUtil.toInt(tBean.stepNum);
                }
                tvStepThird.setText(getString(R.string.v_step, stepnum));
                break;
            case 8:
                if (null != fBean) {
                    // Type 8 shows the distance truncated to an int and unscaled, unlike the
                    // kilometre types that divide by 1000.
                    v = String.valueOf(ContextUtil.toInt(fBean.distance));
                }
                tvStepFrist.setText(getString(R.string.hm_m, v));
                if (null != sBean) {
                    v = String.valueOf(ContextUtil.toInt(sBean.distance));
                }
                tvStepSecond.setText(getString(R.string.hm_m, v));
                if (null != tBean) {
                    v = String.valueOf(ContextUtil.toInt(tBean.distance));
                }
                tvStepThird.setText(getString(R.string.hm_m, v));
                break;
            default:
                break;
        }
        // Refreshed after the top three are removed, so the rows now start at rank 4.
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the type taken from the arguments or from saved state.
     */
    public int getType() {
        return mType;
    }

}
