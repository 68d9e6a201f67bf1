/*
 * Turns each Chat into one of six row types: getItemViewType packs kind and direction, getView
 * inflates the sent or received layout, and Row caches the views. getView sets the parts all rows
 * share, then hands picture and voice rows to bindPicture and bindVoice. For a received clip still
 * pending, bindVoice claims its id in mFetching and fetchVoice downloads it. On success or failure
 * the Chat gets a new status and is saved, its id is freed, and notifyDataSetChanged redraws the
 * row. The ListView only recycles a row into the same type, so a reused Row always has the layout
 * and kind it was made for.
 */
package com.lanvofen.android.ferace.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.ChatActivity;
import com.lanvofen.android.ferace.activity.PhotoPagerActivity;
import com.lanvofen.android.ferace.entity.Chat;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Messages of one chat, oldest first. A row is sent (right, with its sending state) or received
 * (left, with the sender's name in a group chat), and holds text with smileys, a picture or a
 * voice clip; so there are six row types. The time shows above a message sent more than five
 * minutes after the one before. A received clip is fetched when its row first shows.
 */
public class ChatAdapter extends BaseAdapter {
    /** Chat.type as ChatActivity stores it; any other type is text. */
    static final int TYPE_PICTURE = 2;
    static final int TYPE_VOICE = 5;
    /** Chat.direct: 1 sent by this user, 2 received. */
    static final int DIRECT_SEND = 1;
    /** Chat.status: 1 delivered (received clip: fetched), 2 failed, 3 on its way. */
    static final int STATUS_OK = 1;
    static final int STATUS_FAIL = 2;
    static final int STATUS_PENDING = 3;
    /** Chat.chatType of a group (yueba) chat. */
    static final int CHAT_GROUP = 2;
    /**
     * Five minutes in milliseconds, 300000.
     */
    private static final long TIME_GAP = 5 * 60 * 1000L;

    private final Context mContext;
    private final List<Chat> mList;
    /** Message ids of clips being fetched, so a redraw doesn't fetch again. */
    private final Set<String> mFetching = new HashSet<>();

    public ChatAdapter(Context context, List<Chat> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Chat getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds times two directions; getItemViewType must stay within 0 to 5.
        return 6;
    }

    /** Kind (0 text, 1 picture, 2 voice) times two, plus one when received. */
    @Override
    public int getItemViewType(int position) {
        Chat chat = getItem(position);
        // Any direct other than 1 counts as received, so a received voice clip gives 2*2+1 = 5 and
        // a sent text gives 0.
        int kind = chat.getType() == TYPE_PICTURE ? 1 : chat.getType() == TYPE_VOICE ? 2 : 0;
        return kind * 2 + (chat.getDirect() == DIRECT_SEND ? 0 : 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Chat chat = getItem(position);
        boolean send = chat.getDirect() == DIRECT_SEND;
        Row row;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(send ? R.layout.chat_row_sent : R.layout.chat_row_received, parent, false);
            // Dividing the view type by two recovers the kind, 0 to 2, that Row uses to hide the
            // other kinds' content views.
            row = new Row(convertView, getItemViewType(position) / 2);
            convertView.setTag(row);
        } else {
            row = (Row) convertView.getTag();
        }

        // The first message always shows its time. For later ones: 12:00 then 12:04 gives 240000,
        // which is hidden; 12:00 then 12:06 gives 360000, which is shown.
        long gap = position == 0 ? Long.MAX_VALUE : Math.abs(chat.getMsgTime() - getItem(position - 1).getMsgTime());
        row.time.setVisibility(gap > TIME_GAP ? View.VISIBLE : View.GONE);
        row.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(chat.getMsgTime())));
        Glide.with(mContext).load(chat.getFromUserphoto()).error(R.drawable.ic_default_avatar).into(row.avatar);
        // name, sending and unread are null in layouts that lack those views, so each is set only
        // when present.
        if (row.name != null) {
            row.name.setVisibility(chat.getChatType() == CHAT_GROUP ? View.VISIBLE : View.GONE);
            row.name.setText(chat.getFromUsername());
        }
        if (row.sending != null) {
            // failed is read only inside this check, so it is taken to sit in the same layout as
            // sending.
            row.sending.setVisibility(chat.getStatus() == STATUS_PENDING ? View.VISIBLE : View.GONE);
            row.failed.setVisibility(chat.getStatus() == STATUS_FAIL ? View.VISIBLE : View.GONE);
        }
        if (row.unread != null) {
            // The unread mark shows only on voice clips not yet listened to.
            row.unread.setVisibility(chat.getType() == TYPE_VOICE && !chat.isListened() ? View.VISIBLE : View.GONE);
        }

        switch (chat.getType()) {
            case TYPE_PICTURE:
                bindPicture(row, chat);
                break;
            case TYPE_VOICE:
                bindVoice(row, chat, send);
                break;
            default:
                row.content.setText(SmileUtils.getSmiledText(mContext, chat.getContent()), TextView.BufferType.SPANNABLE);
                break;
        }
        return convertView;
    }

    private void bindPicture(Row row, Chat chat) {
        // The sender's own file while it is there, else the uploaded copy.
        String local = chat.getLocalUrl();
        // A picture counts as local only when the path is non-empty and the file still exists;
        // otherwise content is loaded as the uploaded copy.
        final String path = !TextUtils.isEmpty(local) && new File(local).exists() ? local : chat.getContent();
        Glide.with(mContext).load(path).placeholder(R.drawable.default_image_bg).into(row.picture);
        row.picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets a one-picture list, opened at index 0, with saving allowed.
                ArrayList<String> list = new ArrayList<>();
                list.add(path);
                Intent intent = new Intent(mContext, PhotoPagerActivity.class);
                intent.putExtra("_flag", 0);
                intent.putStringArrayListExtra("image_list", list);
                intent.putExtra("current_item", 0);
                intent.putExtra("extra_image_save", true);
                mContext.startActivity(intent);
            }
        });
    }

    private void bindVoice(Row row, final Chat chat, boolean send) {
        // Shows the duration followed by a double quote, e.g. 7 gives 7".
        row.voiceLength.setText(chat.getDuration() + "\"");
        // The clip playing keeps its animation across redraws.
        boolean playing = VoicePlayClickListener.isPlaying && mContext instanceof ChatActivity
                && chat.getMsgId() != null && chat.getMsgId().equals(((ChatActivity) mContext).playMsgId);
        if (playing) {
            // The animated drawable has to be set before getDrawable can be cast and started.
            row.voice.setImageResource(send ? R.anim.voice_to_icon : R.anim.voice_from_icon);
            ((AnimationDrawable) row.voice.getDrawable()).start();
        } else {
            row.voice.setImageResource(send ? R.drawable.chatto_voice_playing : R.drawable.chatfrom_voice_playing);
        }
        if (mContext instanceof Activity) {
            // The play listener needs an Activity, so with any other context the clip is not
            // tappable.
            row.voiceLayout.setOnClickListener(new VoicePlayClickListener(chat, row.voice, row.unread, this, (Activity) mContext));
        }
        // add returns false when the id is already claimed, so redraws during a download do not
        // start a second one; only received, pending clips reach it.
        if (!send && chat.getStatus() == STATUS_PENDING && mFetching.add(String.valueOf(chat.getMsgId()))) {
            fetchVoice(chat);
        }
    }

    private void fetchVoice(final Chat chat) {
        DownladManager.getInstance(mContext).downloadFile(chat.getContent(), new DownladManager.FileCacheManagerDownLoadListener() {
            @Override
            public void onDownLoadSucceed(String filePath) {
                // Freeing the id first lets the clip be fetched again if it ever returns to
                // pending.
                mFetching.remove(String.valueOf(chat.getMsgId()));
                chat.setLocalUrl(filePath);
                chat.setStatus(STATUS_OK);
                chat.save();
                // Redrawing shows the new status, and a fetched clip drops its pending state.
                notifyDataSetChanged();
            }

            @Override
            public void onDownLoadFailure() {
                // A failed clip is fetched again when tapped (VoicePlayClickListener).
                mFetching.remove(String.valueOf(chat.getMsgId()));
                chat.setStatus(STATUS_FAIL);
                chat.save();
                notifyDataSetChanged();
            }

            @Override
            public void onDonwLoading(int flowSize) {
            }
        });
    }

    /** Views of a row; the content views of the other kinds are hidden once, when it is made. */
    private static class Row {
        final TextView time;
        final ImageView avatar;
        final TextView name;
        final View sending;
        final View failed;
        final ImageView unread;
        final TextView content;
        final ImageView picture;
        final View voiceLayout;
        final ImageView voice;
        final TextView voiceLength;

        /**
         * kind is 0 for text, 1 for picture and 2 for voice, as computed in getView.
         */
        Row(View view, int kind) {
            time = (TextView) view.findViewById(R.id.chat_time_tv);
            avatar = (ImageView) view.findViewById(R.id.chat_avatar_iv);
            name = (TextView) view.findViewById(R.id.chat_name_tv);
            sending = view.findViewById(R.id.chat_sending_pb);
            failed = view.findViewById(R.id.chat_failed_tv);
            unread = (ImageView) view.findViewById(R.id.chat_unread_iv);
            content = (TextView) view.findViewById(R.id.chat_content_tv);
            picture = (ImageView) view.findViewById(R.id.chat_picture_iv);
            voiceLayout = view.findViewById(R.id.chat_voice_layout);
            voice = (ImageView) view.findViewById(R.id.chat_voice_iv);
            voiceLength = (TextView) view.findViewById(R.id.chat_voice_length_tv);
            content.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
            picture.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
            voiceLayout.setVisibility(kind == 2 ? View.VISIBLE : View.GONE);
        }
    }
}
