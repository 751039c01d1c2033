/*
 * Robolectric checks of RetryTask. Given a key, a retry count and a call id, run asks the retry
 * function to act for that call. When the function answers 0, run fetches the call's record
 * through the lookup function and writes it back to the stored call history. Records are inserted
 * through the app's content provider, so the refresh can be read back from the same row.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RetryTaskTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every call made to the retry function, logged as "key/callId".
     */
    final List<String> retried = new ArrayList<>();

    /** A stored history record of the call, to be refreshed after a retry. */
    CallRecord storedRecord() {
        CallRecord record = new CallRecord(3, "sip:100@pbx.example.com", 9, "Bob", CallMediaType.Audio, true);
        // Inserted through the history content URI; the new row id is kept so the refresh updates
        // that row.
        Uri uri = context.getContentResolver().insert(PortDatabase.NewhistoryColumns.contentUri, record.toContentValues());
        record.setRecordId((int) ContentUris.parseId(uri));
        return record;
    }

    /**
     * Reads the endTime column of the record's row by its id.
     */
    long storedEndTime(CallRecord record) {
        try (Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(
                PortDatabase.NewhistoryColumns.contentUri, record.getRecordId()), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
        }
    }

    /**
     * Key 5. The retry function logs its arguments and answers result; the lookup ignores its key
     * and answers record.
     */
    RetryTask task(int retries, String callId, int result, CallRecord record) {
        return new RetryTask(5L, retries, callId, (key, id) -> {
            retried.add(key + "/" + id);
            return result;
        }, key -> record, context);
    }

    @Test
    public void retriesACallAndRefreshesItsRecord() {
        CallRecord record = storedRecord();
        record.setEndTime(12345L);
        // Two retries are allowed, yet only one call is logged: an answer of 0 ends the task. The
        // stored row then shows the in-memory end time.
        task(2, "call-7", 0, record).run();
        assertEquals(List.of("5/call-7"), retried);
        assertEquals(12345L, storedEndTime(record));
    }

    @Test
    public void noRetryWithoutCallIdOrRetriesAndNoRefreshWhenRefused() {
        CallRecord record = storedRecord();
        record.setEndTime(999L);
        // Zero retries, or an empty call id, means the retry function is never called.
        task(0, "call-7", 0, record).run();
        task(2, "", 0, record).run();
        assertEquals(List.of(), retried);

        task(1, "call-8", -1, record).run();
        assertEquals(List.of("5/call-8"), retried);
        // An answer of -1 leaves the row with the end time it was inserted with, 0, not the 999
        // set in memory.
        assertEquals(0L, storedEndTime(record));
        // a started retry whose call has no record refreshes nothing
        task(1, "call-9", 0, null).run();
    }
}
