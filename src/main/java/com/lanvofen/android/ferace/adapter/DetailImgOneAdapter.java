/*
 * A RecyclerView adapter that loads each image URL in the list into a circular image view with
 * Glide, showing a default image when a load fails.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.view.CircleImageView;

import java.util.ArrayList;

/**
 * 第一个单个图片
 * */

public class DetailImgOneAdapter extends RecyclerView.Adapter<DetailImgOneAdapter.MyViewHolder>{

    private ArrayList<String> mStringArrayList;
    private Context mContext;
    public DetailImgOneAdapter( Context context,ArrayList<String> arrayList){
        mContext=context;
        mStringArrayList = arrayList;
    }
    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.item_appdetail_image, parent, false));
        return holder;
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Glide.with(mContext).load(mStringArrayList.get(position)).error(R.drawable.default_image_bg).into(holder.img);

     }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any URLs exist.
        return  mStringArrayList!= null? mStringArrayList.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        CircleImageView img;
        public MyViewHolder(final View view) {
            super(view);
            img = (CircleImageView) view.findViewById(R.id.imageview);
        }
    }

}
