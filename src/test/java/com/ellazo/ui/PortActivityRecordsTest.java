/*
 * Checks the recordings list. Two empty WAV files are written with different modification times,
 * and the media player is made to report a fixed duration. The paths from
 * PortActivityRecords.listRecordPaths are passed in through the intent. The list must show the
 * newest file first, format the duration as hours, minutes and seconds, start playback on a tap
 * and stop it on a second tap. Rebinding rows must not leak file descriptors.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PortActivityRecordsTest {
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        Session.reset(app);
    }

    @Test
    public void theRecordingsOfTheDirectoryAreListedWithTheirLengthAndATapPlaysOne() throws IOException {
        Session.register(app, "1001");
        File dir = new File(app.getFilesDir(), "records");
        dir.mkdirs();
        File older = new File(dir, "100_20260101_100000.wav");
        File newer = new File(dir, "100_20260102_100000.wav");
        new FileOutputStream(older).close();
        new FileOutputStream(newer).close();
        // The older file gets the smaller time (1000000 against 2000000), so sorting newest first
        // puts "newer" in row 0.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        // the media stand-in: every file lasts 1 h 2 min 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));

        // The path list produced by listRecordPaths for the folder is passed under the extra the
        // activity reads.
        Intent intent = new Intent(app, PortActivityRecords.class)
                .putExtra("sdfaf", PortActivityRecords.listRecordPaths(dir.getPath()));
        PortActivityRecords records = Robolectric.buildActivity(PortActivityRecords.class, intent).setup().get();
        ListView list = records.findViewById(R.id.records_listview);
        // Builds the list's child rows without a real layout pass, so getChildAt returns bound
        // rows.
        shadowOf(list).populateItems();

        assertEquals(2, list.getChildCount());
        assertEquals(newer.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.recordfile_item_name)).getText().toString());
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s; it must be shown as "01:02:03".
        assertEquals("01:02:03", ((TextView) list.getChildAt(1).findViewById(R.id.recordfile_item_len)).getText().toString());

        // Row 1 is the older file, so that file must become the player's data source.
        shadowOf(list).performItemClick(1);
        ShadowMediaPlayer player = shadowOf(records.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(older.getAbsolutePath()), player.getDataSource());

        // Tapping the playing row again stops playback and drops the player to null.
        shadowOf(list).performItemClick(1);
        assertNull(records.player);

        // binding a row again leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            list.getAdapter().getView(0, null, list);
        }
        // After 20 bindings, fewer than 10 new descriptors may be open, which leaves room for
        // unrelated ones but fails if each binding leaves a file open.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
