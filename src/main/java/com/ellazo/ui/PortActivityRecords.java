/*
 * Lists recording files from the paths passed in the intent and plays one at a time with a single
 * MediaPlayer. Playback stops on a second tap, at the end of the file, or when the screen pauses.
 * listRecordPaths builds, from a directory, the path list this screen expects.
 */
package com.ellazo.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.openvox.voxcon.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.adapter.RecordFileAdapter;
import app.util2.CheckableItem;

/**
 * The recordings list: the files named by the "sdfaf" extra (absolute paths); a tap plays one,
 * a second tap on it stops it.
 */
public class PortActivityRecords extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {
    final ArrayList<CheckableItem<File>> files = new ArrayList<>();
    MediaPlayer player;
    /**
     * Index of the row now playing, or -1 when nothing plays; it is set only after start succeeds,
     * and stopPlaying resets it.
     */
    int playing = -1;

    /**
     * The absolute paths of the files in the directory, newest first.
     */
    public static ArrayList<String> listRecordPaths(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // list; subdirectories are skipped.
        File[] list = new File(dir).listFiles(File::isFile);
        if (list != null) {
            // Sorted by lastModified, newest first: a file changed at 2000 ms comes before one
            // changed at 1000 ms.
            java.util.Arrays.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : list) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);
        setupToolbar(getString(R.string.title_records));
        // The extra must be a Serializable List of String paths, such as the ArrayList from
        // listRecordPaths.
        List<String> paths = (List<String>) getIntent().getSerializableExtra("sdfaf");
        if (paths != null) {
            for (String path : paths) {
                files.add(new CheckableItem<>(new File(path)));
            }
        }
        ListView listView = findViewById(R.id.records_listview);
        listView.setEmptyView(findViewById(R.id.records_empty));
        listView.setAdapter(new RecordFileAdapter(this, files));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read before stopPlaying, because stopPlaying resets playing to -1.
        boolean same = position == playing;
        stopPlaying();
        if (same) {
            return;
        }
        player = new MediaPlayer();
        // At the end of playback the player is released and the row no longer counts as playing.
        player.setOnCompletionListener(mp -> stopPlaying());
        try {
            player.setDataSource(files.get(position).getValue().getAbsolutePath());
            player.prepare();
            player.start();
            playing = position;
        } catch (IOException | RuntimeException e) {
            stopPlaying();
            Toast.makeText(this, R.string.record_cannot_find, Toast.LENGTH_SHORT).show();
        }
    }

    void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlaying();
    }
}
