/*
 * Robolectric check of CallDetailAdapter's child rows. One day's group holds a connected, recorded
 * outgoing call and an unconnected, unrecorded incoming one. The second row is built by recycling
 * the first row's view, so any field the adapter fails to reset would leak from the earlier call.
 * The default time zone is pinned for the test and restored afterwards.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ellazo.manager.CallRecord;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.util2.CallMediaType;

@RunWith(RobolectricTestRunner.class)
public class CallDetailAdapterTest {
    /**
     * Captured at construction so restoreZone can undo the test's change to the JVM-wide default
     * zone, which every later test would otherwise inherit.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Start and end lie 5400000 - 5310000 = 90000 ms apart, which the connected row shows as
     * 00:01:30. The callout, connected and recorded flags choose which row variant is drawn.
     */
    static CallRecord call(boolean callout, boolean connected, boolean recorded) {
        CallRecord record = new CallRecord(1, "1001@127.0.0.1", 1, "", CallMediaType.Audio, callout);
        record.setStartTime(5310000);
        record.setInCallTime(5310000);
        record.setEndTime(5400000);
        record.setConnected(connected);
        record.setHasRecords(recorded);
        return record;
    }

    @Test
    public void aCallRowShowsItsTalkTimeAndARecycledMissedRowNoRecordIcon() {
        // A fixed zone means any clock time formatted from these timestamps does not depend on the
        // machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        Context context = RuntimeEnvironment.getApplication();
        List<CallRecord> day = new ArrayList<>();
        day.add(call(true, true, true));
        day.add(call(false, false, false));
        HashMap<String, List<CallRecord>> groups = new HashMap<>();
        // A single group, so group position 0 is this day and children 0 and 1 are the two calls
        // in insertion order.
        groups.put("01-01", day);
        CallDetailAdapter adapter = new CallDetailAdapter(context, groups);
        FrameLayout parent = new FrameLayout(context);

        // A null convertView forces a freshly inflated row.
        View row = adapter.getChildView(0, 0, false, null, parent);
        assertEquals("00:01:30", ((TextView) row.findViewById(R.id.contact_details_listview_call_connecttime)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.contact_details_listview_record).getVisibility());

        // Passing the earlier row as convertView makes the adapter reuse it. The unconnect label,
        // the red color and the hidden record icon must all be applied for this call rather than
        // kept from the first.
        row = adapter.getChildView(0, 1, true, row, parent);
        TextView connectTime = row.findViewById(R.id.contact_details_listview_call_connecttime);
        assertEquals(context.getString(R.string.unconnect), connectTime.getText().toString());
        assertEquals(context.getColor(R.color.ellazo_color_red), connectTime.getCurrentTextColor());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.contact_details_listview_record).getVisibility());
    }
}
