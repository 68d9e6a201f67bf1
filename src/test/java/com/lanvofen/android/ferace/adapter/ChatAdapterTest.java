/*
 * Checks ChatAdapter's row types and row contents under Robolectric with a plain Application. Each
 * test builds Chat items with chat(), which varies only type, direction, status and time. It hands
 * the list to a new adapter and then reads getItemViewType or inflates rows with getView. The
 * second test passes an earlier row back as convertView, so the adapter must reset the time,
 * failed and sending views when it reuses a row.
 */
package com.lanvofen.android.ferace.adapter;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** ChatAdapter gives each kind and direction of message its own row type and shows the row's state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatAdapterTest {

    /**
     * Content, chat type 2 and sender are the same on every item, so rows differ only in the four
     * arguments.
     */
    private static Chat chat(int type, int direct, int status, long time) {
        Chat chat = new Chat();
        chat.setType(type);
        chat.setDirect(direct);
        chat.setStatus(status);
        chat.setMsgTime(time);
        chat.setContent("hi [smile]");
        chat.setChatType(2);
        chat.setFromUsername("Ann");
        return chat;
    }

    @Test
    public void rowTypeFollowsKindAndDirection() {
        List<Chat> list = new ArrayList<>();
        // text, picture, voice; each sent (1) and received (2); an unknown type is text.
        for (int type : new int[]{1, 2, 5}) {
            for (int direct = 1; direct <= 2; direct++) {
                list.add(chat(type, direct, 1, 0));
            }
        }
        list.add(chat(7, 2, 1, 0));
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), list);
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            types.add(adapter.getItemViewType(i));
        }
        // Six distinct types among the first six items means each kind and direction gets its own
        // row type.
        assertEquals(6, types.size());
        assertEquals(adapter.getItemViewType(1), adapter.getItemViewType(6));
        for (int t : types) {
            // Every type must lie between 0 and getViewTypeCount() - 1, the range ListView relies
            // on when it recycles rows.
            assertEquals(true, t >= 0 && t < adapter.getViewTypeCount());
        }
    }

    @Test
    public void rowShowsTimeNameAndSendingState() {
        List<Chat> list = new ArrayList<>();
        // Row 0 is a received message with status 3; as the first row, its time shows.
        list.add(chat(1, 2, 3, 0));
        list.add(chat(1, 1, 2, 60 * 1000));          // a minute later: no time above it
        list.add(chat(1, 1, 3, 10 * 60 * 1000));     // ten minutes later: time shown
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), list);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View received = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, received.findViewById(R.id.chat_name_tv).getVisibility());
        assertEquals("hi [smile]", ((TextView) received.findViewById(R.id.chat_content_tv)).getText().toString());
        assertEquals(View.VISIBLE, received.findViewById(R.id.chat_time_tv).getVisibility());

        // A sent message with status 2 shows the failed mark and hides the spinner.
        View failed = adapter.getView(1, null, parent);
        assertEquals(View.GONE, failed.findViewById(R.id.chat_time_tv).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.chat_failed_tv).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.chat_sending_pb).getVisibility());

        // Row 1's view is reused for row 2, so its failed mark and hidden time must be undone;
        // status 3 shows the spinner. Row 2 comes 540 s after row 1, while the 60 s gap before row
        // 1 hid its time.
        View sending = adapter.getView(2, failed, parent);
        assertEquals(View.VISIBLE, sending.findViewById(R.id.chat_time_tv).getVisibility());
        assertEquals(View.VISIBLE, sending.findViewById(R.id.chat_sending_pb).getVisibility());
        assertEquals(View.GONE, sending.findViewById(R.id.chat_failed_tv).getVisibility());
    }
}
