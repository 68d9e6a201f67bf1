/*
 * Shows watch-face entries with an icon, name and designer line, and turns each entry's status
 * string into at most one visible indicator. The wait icon shows for statuses 1, 2, 5, 7 and 8 and
 * the upgrade icon for 11. Every other status, including an empty one, shows no indicator; the
 * download and delete views stay hidden in every case. Taps on the row, icon, name, designer line
 * and the three action views all go to one MyItemClickListener, along with the view that was
 * tapped and the holder's position.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.DialPlateBean;
import com.lanvofen.android.ferace.interfaces.MyItemClickListener;
import com.lanvofen.android.ferace.view.CircleImageView;

import java.util.ArrayList;

public class DialPlateAdapter extends RecyclerView.Adapter<DialPlateAdapter.MyViewHolder> {

    /**
     * Held by reference and must not be null, since getItemCount reads its size directly.
     */
    private ArrayList<DialPlateBean> mList;
    private Context mContext;
    private MyItemClickListener mMyItemClickListener;

    public DialPlateAdapter(Context context, MyItemClickListener yOnItemClickLitener, ArrayList<DialPlateBean> list) {
        mMyItemClickListener = yOnItemClickLitener;
        mContext = context;
        this.mList = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_dial_plate, parent, false), mMyItemClickListener);
        return holder;
    }

    /**
     * Each holder keeps the listener it was built with, so this change reaches only holders
     * created after the call.
     */
    public void setMyItemClickListener(MyItemClickListener myItemClickListener) {
        mMyItemClickListener = myItemClickListener;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        DialPlateBean dialPlateBean = mList.get(position);
        // 按表盘状态显示对应图标
        holder.download_iv.setVisibility(View.GONE);
        holder.delete_iv.setVisibility(View.GONE);
        holder.upgrade_iv.setVisibility(View.GONE);
        holder.wait_iv.setVisibility(View.GONE);
        // The switch runs only on a non-empty status, so a null or "" status also leaves every
        // indicator hidden.
        if (!TextUtils.isEmpty(dialPlateBean.getCurrstatus())) {
            switch (dialPlateBean.getCurrstatus()) {
                case "4":
                case "6":
                case "10":
                    holder.download_iv.setVisibility(View.GONE);
                    holder.delete_iv.setVisibility(View.GONE);
                    holder.upgrade_iv.setVisibility(View.GONE);
                    holder.wait_iv.setVisibility(View.GONE);
                    break;
                case "1":
                case "2":
                case "5":
                case "7":
                case "8":
                    holder.download_iv.setVisibility(View.GONE);
                    holder.delete_iv.setVisibility(View.GONE);
                    holder.upgrade_iv.setVisibility(View.GONE);
                    holder.wait_iv.setVisibility(View.VISIBLE);
                    break;
                case "3":
                case "9":
                    holder.download_iv.setVisibility(View.GONE);
                    holder.delete_iv.setVisibility(View.GONE);
                    holder.upgrade_iv.setVisibility(View.GONE);
                    holder.wait_iv.setVisibility(View.GONE);
                    break;
                case "11":
                    holder.download_iv.setVisibility(View.GONE);
                    holder.delete_iv.setVisibility(View.GONE);
                    holder.upgrade_iv.setVisibility(View.VISIBLE);
                    holder.wait_iv.setVisibility(View.GONE);
                    break;
            }
        }
        holder.name_tv.setText(dialPlateBean.getVersion_name());
        // Fills the formatted designer string with the designer's name.
        holder.stylistNameTv.setText(mContext.getString(R.string.by_designer, dialPlateBean.getDesigner()));
        // Shows the default image when the icon load fails.
        Glide.with(mContext).load(dialPlateBean.getIcon()).error(R.drawable.default_image_bg).into(holder.circleImageView);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView circleImageView;
        TextView name_tv;
        View delete_iv;
        View download_iv;
        View upgrade_iv;
        ImageView wait_iv;
        TextView status_tv;
        TextView stylistNameTv;

        MyItemClickListener mListener;

        public MyViewHolder(final View view, final MyItemClickListener listener) {
            super(view);
            circleImageView = (CircleImageView) view.findViewById(R.id.dial_plate_circleimageview);
            name_tv = (TextView) view.findViewById(R.id.dial_plate_name);
            delete_iv = view.findViewById(R.id.dial_plate_delete_img);
            download_iv = view.findViewById(R.id.dial_plate_download_img);
            upgrade_iv = view.findViewById(R.id.dial_plate_up_img);
            wait_iv = (ImageView) view.findViewById(R.id.dial_plate_wait_img);
            status_tv = (TextView) view.findViewById(R.id.dial_tv);
            stylistNameTv = view.findViewById(R.id.dial_plate_stylist_name);

            mListener = listener;
            // The root and each child share this handler. The listener gets the exact view that
            // was tapped, so it can tell a tap on the upgrade icon from one on the row.
            view.setOnClickListener(this);
            circleImageView.setOnClickListener(this);
            name_tv.setOnClickListener(this);
            delete_iv.setOnClickListener(this);
            download_iv.setOnClickListener(this);
            upgrade_iv.setOnClickListener(this);
            stylistNameTv.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read when the tap happens, not captured at bind time, so a row
                // that has shifted reports where it is now.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
