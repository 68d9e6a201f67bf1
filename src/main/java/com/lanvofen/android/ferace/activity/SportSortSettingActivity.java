/*
 * Lets a user reorder sport entries in a drag-sortable list and show or hide each one, storing the
 * result per user in preferences as JSON. onCreate loads the name array, builds the view and
 * adapter, then fills the shared list, either from stored JSON or from resource arrays. Toggle
 * clicks and drops edit that same list in place and set the change flag. onDestroy prepends a
 * fixed entry, saves the whole list, and sends a broadcast when the user's edits changed the
 * stored text.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.SportSortBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.view.dslv.DragSortListView;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：YUNDONGSETTINGS
 */
public class SportSortSettingActivity extends BaseActivity {
    /**
     * Fallback that SPUtils returns when nothing is stored for the user; initData compares against
     * it to choose the resource-based default list.
     */
    private static final String DEFAUT = "defaut";
    private DragSortListView mListView;
    private List<SportSortBean> mList = new ArrayList<>();
    private CommonAdapter<SportSortBean> mAdapter;
    private static final String TAG = "SportSortSettingActivityextends";
    /**
     * Raw stored text read in initData; onDestroy compares the new JSON with it, so initData must
     * have run before the activity is destroyed.
     */
    private String mSortList = null;
    /**
     * Set by any toggle click or any drop that moves an entry; gates the broadcast in onDestroy.
     */
    private boolean isSettings = false;
    String[] mSportsArrs ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorpt_sort);
        initTitleBar(getString(R.string.disp_settings));
        mSportsArrs = this.getResources().getStringArray(R.array.sports_arrs);
        // initView runs first so mAdapter already exists when initData calls notifyDataSetChanged.
        initView();
        initData();
    }

    private void initData(){
        mSortList = (String)SPUtils.get(this, "_sortlist"+UserBean.getInstance().userid,DEFAUT);
        LogUtils.i(TAG,"mSortList:"+mSortList);
        if(!DEFAUT.equals(mSortList)){
            mList.clear();
            Gson gson = new Gson();
            List<SportSortBean> tempArr = gson.fromJson(mSortList,new TypeToken<List<SportSortBean>>(){}.getType());
            // the first stored entry is the fixed step item added in onDestroy
            tempArr.remove(0);
            mList.addAll(tempArr);
            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
        }else{
            TypedArray typedArray = this.getResources().obtainTypedArray(R.array.sports_img_arrs);
            int[] arrtype = this.getResources().getIntArray(R.array.sports_arrs_type);
            // Builds one entry per name in mSportsArrs, using the same index into the type and
            // image arrays, which must be at least as long; entry 0 is left out because onDestroy
            // prepends a fixed entry when saving.
            for (int i=0;i<mSportsArrs.length;i++){
                SportSortBean bean = new SportSortBean(i,true,arrtype[i],typedArray.getResourceId(i,0));
                if(i!=0){
                    mList.add(bean);
                }
            }
            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
            typedArray.recycle();
        }
    }

    private void initView() {
        mListView = (DragSortListView) findViewById(R.id.sport_listview);
        mAdapter = new CommonAdapter<SportSortBean>(this, mList, R.layout.item_sport_settings) {
            @Override
            public void convert(ViewHolder holder, final SportSortBean bean) {
                holder.getImageView(R.id.sport_img_type).setImageDrawable(getDrawable(getItemImageResource(bean.getType())));
                holder.getTextView(R.id.sport_name_tv).setText(getItemName(bean.getType()));
                holder.getImageView(R.id.sport_switch_cb).setImageResource(bean.isDisp()?R.drawable.ic_open:R.drawable.ic_close);
                holder.getImageView(R.id.sport_switch_cb).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSettings = true;
                        bean.setDisp(!bean.isDisp());
                        ((ImageView)v).setImageResource(bean.isDisp()?R.drawable.ic_open:R.drawable.ic_close);
                        // Undoes the flip when no entry would be left displayed: with one shown
                        // entry, hiding it makes this check fail, so disp goes back to true, the
                        // icon returns to ic_open and a toast appears; isSettings stays true.
                        if(!isDispNumberZero()){
                            bean.setDisp(!bean.isDisp()?true:false);
                            ((ImageView)v).setImageResource(!bean.isDisp()?R.drawable.ic_close:R.drawable.ic_open) ;
                            ToastUtils.show(SportSortSettingActivity.this, getString(R.string.stayone), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop from 2 to 0 removes the entry at 2 and reinserts it at 0, shifting the
                // entries before it down one place.
                if(from!=to){
                    isSettings = true;
                    SportSortBean bean = mList.remove(from);
                    mList.add(to,bean);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    private String getItemName(int resource){
        String name = "";
        // Maps an entry type to a position in mSportsArrs, for example type 1 gives index 5 and
        // type 6 gives index 0; any other type yields an empty name.
        switch (resource){
            case 1:
                name = mSportsArrs[5];
                break;
            case 2:
                name = mSportsArrs[1];
                break;
            case 3:
                name = mSportsArrs[2];
                break;
            case 6:
                name = mSportsArrs[0];
                break;
            case 8:
                name = mSportsArrs[3];
                break;
            case 4:
                name = mSportsArrs[4];
                break;
            case 9:
                name = mSportsArrs[6];
                break;
        }
        return name;
    }
    private int getItemImageResource(int resource){
        int id = 0;
        // The typed array is obtained and recycled on every call, so each bound row reads it
        // afresh.
        TypedArray typedArray = this.getResources().obtainTypedArray(R.array.sports_img_arrs);
        // Same type-to-index mapping as getItemName, applied to the image array; any other type
        // returns id 0.
        switch (resource){
            case 1:
                id = typedArray.getResourceId(5, 0);
                break;
            case 2:
                id = typedArray.getResourceId(1, 0);
                break;
            case 3:
                id = typedArray.getResourceId(2, 0);
                break;
            case 6:
                id = typedArray.getResourceId(0, 0);
                break;
            case 8:
                id = typedArray.getResourceId(3, 0);
                break;
            case 4:
                id = typedArray.getResourceId(4, 0);
                break;
            case 9:
                id = typedArray.getResourceId(6, 0);
                break;
        }
        typedArray.recycle();
        return id;
    }
    /**
     * Returns true as soon as any entry has disp set, and false for an empty list or when every
     * entry is hidden.
     */
    private boolean isDispNumberZero(){
        boolean flag = false;
        for (SportSortBean bean :mList){
            if(bean.isDisp()){
                flag=true;
                break;
            }
        }
        return flag;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG,"onDestroy");
        // Prepends the fixed type-6 entry to mList itself so the stored list always starts with
        // it; initData removes it again when loading.
        mList.add(0,new SportSortBean(0,true,6,R.drawable.ic_step_refresh));
        Gson json = new Gson();
        String url = json.toJson(mList);
        LogUtils.i(TAG,"json:"+url);
        SPUtils.put(this, "_sortlist"+UserBean.getInstance().userid,url);
        // Broadcasts only when the user edited something and the saved JSON differs from what was
        // loaded; when nothing was stored, mSortList holds the fallback, so any edit sends it.
        if(!mSortList.equals(url)&&isSettings)
            sendBroadcast(new Intent("ferace_action_fragment"));
    }
}
