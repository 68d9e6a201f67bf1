package com.lanvofen.android.ferace.adapter;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.FriendBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** CommonAdapter binds each item to its row through convert, reuses recycled rows and finds letter sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonAdapterTest {

    @Test
    public void bindsItemsIntoRecycledRows() {
        final List<String> bound = new ArrayList<>();
        CommonAdapter<String> adapter = new CommonAdapter<String>(RuntimeEnvironment.getApplication(),
                Arrays.asList("Beijing", "Shanghai"), R.layout.item_city_picker) {
            @Override
            public void convert(ViewHolder holder, String item) {
                holder.setTextView(R.id.city_name_tv, item);
                holder.setVisibility(R.id.city_section_tv, View.GONE);
                bound.add(item);
            }
        };
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertEquals("Beijing", ((TextView) row.findViewById(R.id.city_name_tv)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.city_section_tv).getVisibility());
        // A recycled row is bound again, not inflated anew.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Shanghai", ((TextView) row.findViewById(R.id.city_name_tv)).getText().toString());
        assertEquals(Arrays.asList("Beijing", "Shanghai"), bound);
    }

    @Test
    public void sectionIsTheFirstItemWithTheLetter() {
        List<FriendBean> list = new ArrayList<>();
        for (String letter : new String[]{"A", "B", "B", "#"}) {
            FriendBean bean = new FriendBean();
            bean.sortLetters = letter;
            list.add(bean);
        }
        CommonAdapter<FriendBean> adapter = new CommonAdapter<FriendBean>(RuntimeEnvironment.getApplication(), list, R.layout.item_city_picker) {
            @Override
            public void convert(ViewHolder holder, FriendBean item) {
            }
        };
        assertEquals(1, adapter.getPositionForSection("B"));
        assertEquals(3, adapter.getPositionForSection("#"));
        assertEquals(-1, adapter.getPositionForSection("Z"));
    }
}
