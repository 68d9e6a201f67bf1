/*
 * Renders sports, step and sleep summaries into offscreen views, snapshots them to bitmaps, saves
 * them into the device image store and shares the resulting file. createShareFile and
 * createShareStepSleep each inflate a layout and fill it from their beans and the current
 * UserBean. Each then passes it through createBitmap, MediaStore insertion and getRealPathFromURI
 * to get a file path. The first delivers the path through OnCreateShareFileListener, after an
 * asynchronous avatar load; the second returns it directly. shareExercise hands such a path to the
 * one-key share dialog and deletes the file when sharing ends, and bitmap drawing goes through one
 * static Canvas guarded by a lock.
 */
package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.SleepBean;
import com.lanvofen.android.ferace.entity.StepBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.CustomScrollView;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 生成分享图片并通过ShareSDK分享
 */
public class ShareUtils {
    /**
     * Shared by the createBitmap calls; access to it is synchronized, and its target bitmap is
     * detached after drawing.
     */
    private static final Canvas sCanvas = new Canvas();

    /**
     * Builds the share image for a single workout. When storage write permission is not granted it
     * does nothing and does not call listener. shareMap and shareSpecialDetail are paths of image
     * files that are decoded into the layout and passed for deletion once the snapshot is taken.
     * type picks the layout section: 1, 2 and 4 show the track section with a sport label, 3 and 8
     * show the chart section with the label appended to the date, and any other value leaves both
     * sections as inflated.
     */
    public static void createShareFile(final Activity context, final int type, final HomeSpecialBean mBean, final String shareMap,
                                       final String shareSpecialDetail, final OnCreateShareFileListener listener) {
        if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(context, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Inflated with no parent and never attached to a window; createBitmap measures and
            // lays it out itself.
            final CustomScrollView layout = (CustomScrollView) LayoutInflater.from(context).inflate(R.layout.layout_share_special, null);
            layout.setLayoutParams(lp);
            Log.e("createShareFile", "createShareFile HomeSpecialBean:" + new Gson().toJson(mBean));
            final ImageView mapIv = (ImageView) layout.findViewById(R.id.share_map_iv);
            final ImageView detailIv = (ImageView) layout.findViewById(R.id.share_detail_iv);
            final TextView tvDistance = (TextView) layout.findViewById(R.id.distance_tv);
            final TextView tvName = (TextView) layout.findViewById(R.id.name_tv);
            final TextView tvDate = (TextView) layout.findViewById(R.id.date_tv);
            final TextView tvSportsType = (TextView) layout.findViewById(R.id.sports_type_tv);
            final ImageView header = (ImageView) layout.findViewById(R.id.device_head_iv);
            TextView tvPace = (TextView) layout.findViewById(R.id.pace_tv);
            TextView tvTime = (TextView) layout.findViewById(R.id.time_tv);
            TextView tvCalorie = (TextView) layout.findViewById(R.id.calorie_tv);
            View mTrackDetailLayout = layout.findViewById(R.id.track_detail_layout);
            View mChartDetailLayout = layout.findViewById(R.id.chart_detail_layout);
            final ImageView header2 = (ImageView) layout.findViewById(R.id.device_head2_iv);
            TextView tvName2 = (TextView) layout.findViewById(R.id.name2_tv);
            TextView tvDate2 = (TextView) layout.findViewById(R.id.date2_tv);
            tvName.setText(UserBean.getInstance().userName);
            tvName2.setText(UserBean.getInstance().userName);
            // Distance, pace, time and calorie are filled only when a bean is given and the layout
            // has the distance field; otherwise they keep their layout text.
            if (mBean != null && tvDistance != null) {
                tvDistance.setText(mBean.info.distance);
                tvPace.setText(mBean.info.averagePaceFormat);
                tvTime.setText(mBean.info.sportMinitFormat);
                // A calorie value below 1000 is shown as the raw string with the cal unit; from
                // 1000 up it is divided by 1000 with integer division, so 2500 becomes "2" with
                // the kcal unit.
                int calorie = ContextUtil.toInt(mBean.info.calorie);
                if (calorie < 1000)
                    tvCalorie.setText(String.format("%s %s", mBean.info.calorie, context.getString(R.string.cal)));
                else
                    tvCalorie.setText(String.format("%s %s", String.valueOf(calorie / 1000), context.getString(R.string.kcal)));
            }
            Log.e("createShareFile", "createShareFile shareSpecialDetail：" + shareSpecialDetail);
            // decodeFile yields null for a missing or undecodable path, which leaves the image
            // view empty rather than failing.
            detailIv.setImageBitmap(getBitMap(shareSpecialDetail));
            Log.e("createShareFile", "createShareFile shareMap：" + shareMap);
            mapIv.setImageBitmap(getBitMap(shareMap));
            // With no bean the date is empty, so the indoor-run and swim labels below start with
            // the two separator spaces.
            final String date = mBean != null ? TimeUtils.dateTimeToLocalizedMonthDayTime(mBean.info.startTime) : "";
            tvDate.setText(date);
            switch (type) {
                case 1: // 徒步
                    tvSportsType.setText(context.getString(R.string.hiking));
                    mTrackDetailLayout.setVisibility(View.VISIBLE);
                    break;
                case 2: // 跑步
                    tvSportsType.setText(context.getString(R.string.run));
                    mTrackDetailLayout.setVisibility(View.VISIBLE);
                    break;
                case 3: // 室内跑
                    tvDate2.setText(date + "  " + context.getString(R.string.indoor_run));
                    mChartDetailLayout.setVisibility(View.VISIBLE);
                    break;
                case 4: // 骑行
                    tvSportsType.setText(context.getString(R.string.cycling));
                    mTrackDetailLayout.setVisibility(View.VISIBLE);
                    break;
                case 8: // 游泳
                    tvDate2.setText(date + "  " + context.getString(R.string.swim));
                    mChartDetailLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }


            // The snapshot must wait for the avatar, so with a photo URL it is taken from the
            // Glide callback on success or failure; without one it is taken at once.
            if (!TextUtils.isEmpty(UserBean.getInstance().photoUrl)) {
                Glide.with(context)
                        .load(UserBean.getInstance().photoUrl)
                        .error(R.drawable.ic_default_avatar)
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable glideDrawable,
                                                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                                // Puts the avatar in the header of whichever section the type made
                                // visible; other types get no avatar but still produce an image.
                                switch (type) {
                                    case 1:
                                    case 2:
                                    case 4:
                                        header.setImageDrawable(glideDrawable);
                                        break;
                                    case 3:
                                    case 8:
                                        header2.setImageDrawable(glideDrawable);
                                        break;
                                    default:
                                        break;
                                }
                                onResultShareFilePath(layout, context, shareMap, shareSpecialDetail, listener);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // A failed load still produces the share image, just without the
                                // user photo.
                                onResultShareFilePath(layout, context, shareMap, shareSpecialDetail, listener);
                            }
                        });
            } else {
                onResultShareFilePath(layout, context, shareMap, shareSpecialDetail, listener);
            }


        }

    }

    /**
     * Snapshots the filled layout, stores it in the device image collection and reports its file
     * path. The source map and detail files are passed to PathUtil.deleteFile whether or not
     * storing succeeded. The progress dialog is closed and listener is called only when
     * insertImage returns a URI.
     */
    private static void onResultShareFilePath(CustomScrollView layout, Activity context, String shareMap, String shareSpecialDetail, OnCreateShareFileListener listener) {
        Bitmap bitmap = createBitmap(layout);
        // insertImage returns a content URI string, or null when the insert fails; the URI is
        // resolved to a file path below.
        String filePaht = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
        //回收图片
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The source images are needed only until the snapshot, which already contains them.
        PathUtil.deleteFile(shareMap);
        PathUtil.deleteFile(shareSpecialDetail);
        if (!TextUtils.isEmpty(filePaht)) {
            DialogUtil.closeProgress();
            listener.onResult(getRealPathFromURI(context, Uri.parse(filePaht)));
        }
    }

    /**
     * Decodes the file at the given path at full size; returns null when the file is missing or
     * cannot be decoded.
     */
    public static Bitmap getBitMap(String share) {
        Bitmap bm = BitmapFactory.decodeFile(share);
        return bm;

    }

    /**
     * 产生分享步数和睡眠的文件
     *
     * @param context
     * @param type    运动类型
     * @param stepBean          步数
     * @param sBean          睡眠
     */
    public static String createShareStepSleep(Activity context, int type, StepBean stepBean, SleepBean sBean) {
        // Returns null without write permission, an empty string when the image could not be
        // stored, and otherwise the file path of the stored image. Type 6 fills the step view and
        // 9 the sleep view; any other value renders the layout with only the user name and avatar
        // handling applied.
        String path = null;
        if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(context, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.share_exercise_data, null);
            layout.setLayoutParams(lp);
            final CircleImageView headImage = (CircleImageView) layout.findViewById(R.id.user_head_iv);
            // On success the downloaded file is decoded by PictureUtil.getSmallBitmapHead into the
            // round head view; failure and progress are ignored.
            DownladManager.getInstance(context).downloadFile(UserBean.getInstance().photoUrl, new DownladManager.FileCacheManagerDownLoadListener() {
                @Override
                public void onDownLoadSucceed(String path) {
                    String fileUrl = path;
                    Bitmap media_path = PictureUtil.getSmallBitmapHead(fileUrl);
                    headImage.setImageBitmap(media_path);
                }

                @Override
                public void onDownLoadFailure() {

                }

                @Override
                public void onDonwLoading(int progress) {

                }
            });
            TextView userName = (TextView) layout.findViewById(R.id.user_name);
            userName.setText(UserBean.getInstance().userName);
            TextView userMotionType = (TextView) layout.findViewById(R.id.user_exercise);
            TextView userExerciseDis = (TextView) layout.findViewById(R.id.user_exercise_dis);
            ImageView avgPaceiv = (ImageView) layout.findViewById(R.id.avg_pace_iv);
            TextView avgPacetv = (TextView) layout.findViewById(R.id.avg_pace_tv);
            TextView avgPaceContent = (TextView) layout.findViewById(R.id.avg_pace_content);
            ImageView sleepiv = (ImageView) layout.findViewById(R.id.sleep_iv);
            TextView sleeptv = (TextView) layout.findViewById(R.id.sleep_tv);
            TextView sleepContv = (TextView) layout.findViewById(R.id.sleep_con_tv);
            ImageView totalTimeiv = (ImageView) layout.findViewById(R.id.total_time_iv);
            TextView totalTimetv = (TextView) layout.findViewById(R.id.total_time_tv);
            TextView totalTimeContv = (TextView) layout.findViewById(R.id.total_time_con_tv);
            LinearLayout sleepLayout = (LinearLayout) layout.findViewById(R.id.sleep_layout);
            TextView userExerciseTime = (TextView) layout.findViewById(R.id.user_exercise_time);
            // Placeholder shown for each field whose data is missing.
            String value = context.getString(R.string.empty_data);
            switch (type) {
                case 6: // 步数
                    layout.setBackgroundResource(R.drawable.bg_share_step);
                    userMotionType.setText(R.string.step);
                    if (stepBean == null) {
                        userExerciseDis.setText(value);
                        avgPaceContent.setText(value);
                        totalTimeContv.setText(value);
                    } else {
                        avgPacetv.setText(R.string.step_mileage);
                        userExerciseDis.setText(context.getString(R.string.v_step, stepBean.stepNum));
                        // stepDistance is divided by a million to get the kilometre figure, e.g.
                        // 3500000 gives 3.5 before formatting; an empty stepDistance shows the
                        // placeholder instead.
                        double mileageKm = ContextUtil.toDouble(stepBean.stepDistance) / 1000 / 1000;
                        avgPaceContent.setText(TextUtils.isEmpty(stepBean.stepDistance) ? value : context.getString
                                (R.string.step_mileage_km_v, ContextUtil.getXiaoshu2String(mileageKm)));
                        totalTimetv.setText(R.string.step_calorie);
                        totalTimeiv.setBackgroundResource(R.drawable.ic_step_calorie);
                        // Calories are divided by 1000 with integer division, so 2500 becomes 2;
                        // an empty value shows the placeholder.
                        totalTimeContv.setText(TextUtils.isEmpty(stepBean.calorie) ? value : context.getString(R.string
                                .step_calorie_v, String.valueOf(ContextUtil.toInt(stepBean.calorie) / 1000)));
                        userExerciseTime.setVisibility(View.VISIBLE);
                        userExerciseTime.setText(TimeUtils.dateTimeToDate(stepBean.createTime));
                    }
                    break;
                case 9: // 睡眠
                    // Sleep reuses the step rows for sleep time, wake-up time and deep sleep,
                    // swapping their icons and labels, and makes the sleep row visible.
                    layout.setBackgroundResource(R.drawable.bg_share_sleep);
                    userMotionType.setText(R.string.sleep_duration);//睡眠时长
                    sleepLayout.setVisibility(View.VISIBLE);
                    avgPaceiv.setBackgroundResource(R.drawable.ic_sleep_time);
                    avgPacetv.setText(R.string.sleep_time);
                    sleepiv.setBackgroundResource(R.drawable.ic_wark_up_time);
                    sleeptv.setText(R.string.wake_up_of_time);
                    totalTimeiv.setBackgroundResource(R.drawable.ic_the_deep_sleep_time);
                    totalTimetv.setText(R.string.depth_sleep_duration);
                    if (sBean == null) {
                        userExerciseDis.setText(value);
                        avgPaceContent.setText(value);
                        totalTimeContv.setText(value);
                        sleepContv.setText(value);
                    } else {
                        // Any exception while filling the sleep fields is only printed; fields set
                        // before it keep their values and the image is still rendered.
                        try {
                            //入睡时间
                            avgPaceContent.setText(sBean.starTime);
                            //醒来时间
                            sleepContv.setText(sBean.endTime);
                            //睡眠时长
                            int hour = TimeUtils.generateTimeHours(sBean.duration);
                            int minute = TimeUtils.generateTimeMinutes(sBean.duration);
                            // TimeUtils splits duration into hours and minutes, which are
                            // formatted into one string; deep sleep is handled the same way.
                            userExerciseDis.setText(context.getString(R.string.sleep_hour_minute, hour, minute));
                            //深睡时间
                            int depthSleepHour = TimeUtils.generateTimeHours(sBean.depthSleep);
                            int depthSleepMinute = TimeUtils.generateTimeMinutes(sBean.depthSleep);
                            totalTimeContv.setText(context.getString(R.string.sleep_hour_minute, depthSleepHour, depthSleepMinute));
                            userExerciseTime.setVisibility(View.VISIBLE);
                            userExerciseTime.setText(sBean.time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Rendering and storing work as in onResultShareFilePath, but the path is returned to
            // the caller instead of being passed to a listener.
            Bitmap bitmap = createBitmap(layout);
            String filePaht = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
            //回收图片
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!TextUtils.isEmpty(filePaht)) {
                path = getRealPathFromURI(context, Uri.parse(filePaht));
            } else {
                path = "";
            }
        }
        return path;
    }

    /**
     * Renders at full size, scale 1.
     */
    public static Bitmap createBitmap(View view) {
        return createBitmap(view, (float) 1);
    }

    /**
     * @param view
     * @param scale 缩放系数
     * @return
     */
    public static Bitmap createBitmap(View view, float scale) {
        // An ImageView holding a BitmapDrawable is not drawn; its own bitmap is returned as is,
        // unscaled and not passed through zoomImg.
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // Screen width is read up front for the final resize.
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        view.clearFocus();
        // 将view测量位测量大小，如果不设置则创建出来的为空（长宽均是0）; 创建bitmap后没有bitmap
        view.measure(view.getLayoutParams().width, view.getLayoutParams().height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap size is the laid-out size times scale, e.g. a 1080 by 3000 view at scale 0.5
        // gives a 540 by 1500 bitmap.
        int width = (int) (view.getWidth() * scale);
        int height = (int) (view.getHeight() * scale);
        Bitmap bitmap = createBitmapSafely(width, height, Bitmap.Config.ARGB_8888, 1);
        // When allocation fails even after the retry, drawing is skipped and null goes on to
        // zoomImg.
        if (bitmap != null) {
            synchronized (sCanvas) {
                Canvas canvas = sCanvas;
                canvas.setBitmap(bitmap);
                // save and restore undo the scale so the next caller starts unscaled; the white
                // fill gives the image an opaque background under transparent parts of the view.
                canvas.save();
                canvas.drawColor(Color.WHITE);
                canvas.scale(scale, scale);
                view.draw(canvas);
                canvas.restore();
                // Detaching the bitmap keeps the static canvas from holding it after this call.
                canvas.setBitmap(null);
            }
        }
        // The result is resized by PictureUtil.zoomImg against the screen width in pixels.
        return PictureUtil.zoomImg(bitmap, dm.widthPixels);
    }

    /**
     * Tries to allocate a bitmap. On OutOfMemoryError it requests garbage collection and tries
     * again up to retryCount more times, and returns null once retries run out. With retryCount 1,
     * as createBitmap passes, there are at most two attempts.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

    /**
     * Resolves a media content URI to the file path in its DATA column and returns an empty string
     * when the query gives no cursor. The cursor is closed on the way out, including when an
     * exception is thrown.
     */
    public static String getRealPathFromURI(Context ctx, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return "";
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * 分享图片，分享结束后删除图片文件
     * @param ctx
     * @param imageUrl 要分享的图片路径
     */
    public static void shareExercise(Context ctx, final String imageUrl) {

        // An empty path opens no dialog and deletes nothing.
        if (!TextUtils.isEmpty(imageUrl)) {
            // ShareSDK is initialised before the share dialog is built.
            ShareSDK.initSDK(ctx);
            OnekeyShare oks = new OnekeyShare();
            oks.setSilent(false);
            oks.setTheme(OnekeyShareTheme.CLASSIC);
            oks.setDialogMode();
            oks.disableSSOWhenAuthorize();
            oks.setImagePath(imageUrl);
            // The image file is deleted whichever way sharing ends: completed, failed or
            // cancelled.
            oks.setCallback(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    PathUtil.deleteFile(imageUrl);
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    PathUtil.deleteFile(imageUrl);
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    PathUtil.deleteFile(imageUrl);
                }
            });
            oks.show(ctx);
        }
    }

    /**
     * Receives the stored image's file path from createShareFile, which calls it only after the
     * image was stored.
     */
    public interface OnCreateShareFileListener {
        void onResult(String path);
    }

}
