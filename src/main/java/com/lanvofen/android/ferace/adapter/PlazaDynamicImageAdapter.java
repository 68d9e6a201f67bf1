/*
 * Shows a four-column grid of pictures picked for a post, in which an entry whose localPath equals
 * FLAG_CAMERA is the add-picture cell. The square cell size is computed once in the constructor
 * and shared by every cell. getView inflates a fresh view on every call and ignores convertView.
 * Deleting a picture removes its temp file and its bean from the caller's list. If the add cell is
 * missing from the end, it is re-appended first, and then the grid is refreshed.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.DynamicImageBean;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.PathUtil;

import java.util.List;

public class PlazaDynamicImageAdapter extends BaseAdapter {

    public static final String FLAG_CAMERA = "-2";

    private Context mContext;
    private List<DynamicImageBean> mList;
    private LayoutInflater mInflater;
    RelativeLayout.LayoutParams params;


    public PlazaDynamicImageAdapter(Context context, List<DynamicImageBean> list) {
        this.mContext = context;
        this.mList = list;
        mInflater = LayoutInflater.from(mContext);
        // Four cells and four 5dp gaps share the screen width. For example, a 1080px screen at 3x
        // density gives (1080 - 4*15) / 4 = 255px per side.
        int itemImageWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 5) * 4) / 4;
        params = new RelativeLayout.LayoutParams(itemImageWidth, itemImageWidth);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DynamicImageBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_dynamic_image, null);
        final DynamicImageBean bean = getItem(position);
        ImageView iv = (ImageView) view.findViewById(R.id.imageview);
        View delIv = view.findViewById(R.id.del_iv);
        iv.setLayoutParams(params);
        // The add cell hides its delete button and uses a background resource instead of a Glide
        // load.
        if (FLAG_CAMERA.equals(bean.localPath)) {
            delIv.setVisibility(View.GONE);
            iv.setBackgroundResource(R.drawable.bg_add_pic);
        } else {
            Glide.with(mContext)
                    .load(bean.localPath)
                    .into(iv);
            delIv.setVisibility(View.VISIBLE);
        }
        delIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 列表末尾没有添加按钮时补回添加按钮
                if (mList.size() >= 9 && !FLAG_CAMERA.equals(mList.get(mList.size() - 1).localPath)) {
                    mList.add(getCamera());
                } else if (mList.size() >= 3 && !FLAG_CAMERA.equals(mList.get(mList.size() - 1).localPath)) {
                    mList.add(getCamera());
                }
                PathUtil.deleteFile(bean.localTmpPath);
                // remove(Object) drops the first entry equal to this bean, after any add cell has
                // been appended.
                mList.remove(bean);
                PlazaDynamicImageAdapter.this.notifyDataSetChanged();
            }
        });
        return view;
    }

    private DynamicImageBean getCamera() {
        DynamicImageBean bean = new DynamicImageBean();
        bean.localPath = FLAG_CAMERA;
        return bean;
    }
}
