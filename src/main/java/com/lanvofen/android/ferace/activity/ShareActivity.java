/*
 * Shows a swipeable preview of the images whose paths arrive in the launching intent's
 * string-array extra. Each image is sized to 90% of the screen size captured in onCreate and
 * loaded with Glide. The RecyclerView gets a GalleryLayoutManager built with a 10dp gap converted
 * to pixels. A CardScaleHelper is given a starting position and then attached, after the adapter
 * is set.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.view.scalehelper.CardScaleHelper;
import com.lanvofen.android.ferace.view.scalehelper.GalleryLayoutManager;
import com.lanvofen.commcenter.utils.ContextUtil;

public class ShareActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private CardScaleHelper mCardScaleHelper;
    /**
     * Intent key for the String[] of paths or URLs that Glide loads; it is read once in onCreate
     * and indexed directly by adapter position.
     */
    public static final String EXTRA_PATHS = "extra_paths";
    private String[] paths;

    /**
     * Screen size in pixels from onCreate; onBindViewHolder sizes every image from these fields.
     */
    int width;
    int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        initTitleBar(R.string.share_preview);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;

        paths = getIntent().getStringArrayExtra(EXTRA_PATHS);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The second argument is 10dp converted to pixels for the current screen density.
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(this, ContextUtil.dip2px(this,10));
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(new ImageAdapter());
        mCardScaleHelper = new CardScaleHelper();
        // The starting item position is set before the helper is attached to the RecyclerView.
        mCardScaleHelper.setCurrentItemPos(1);
        mCardScaleHelper.attachToRecyclerView(mRecyclerView);
    }

    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyHolder> {


        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_share_image, null);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {

            // Both sides are truncated to int: on a 1080x1920 screen each image gets 972x1728 px.
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            layoutParams.width = (int)(width * 0.9);
            layoutParams.height = (int)(height * 0.9);
            holder.imageView.setLayoutParams(layoutParams);

            // Glide is given the application context, so the request is not bound to this
            // activity's lifecycle.
            Glide.with(getApplicationContext())
                    .load(paths[position])
                    .into(holder.imageView);

        }

        @Override
        public int getItemCount() {
            // One item per entry in the intent's path array.
            return paths.length;
        }

        class MyHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            LinearLayout linearLayout;

            public MyHolder(View itemView) {
                super(itemView);
                // The child views are looked up once per inflated row, not on every bind.
                imageView = (ImageView) itemView.findViewById(R.id.imageview);
                linearLayout = (LinearLayout) itemView.findViewById(R.id.image_ll);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }
}
