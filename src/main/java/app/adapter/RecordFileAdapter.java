/*
 * Lists recording files as rows showing the file name, last-modified time and playback length.
 * Each file is wrapped in a CheckableItem that carries its own checked flag. getView recycles rows
 * through a TextCheckViewHolder tag. On each bind, formatDuration measures the length by preparing
 * a MediaPlayer on the file.
 */
package app.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.view.TextCheckViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.util2.CheckableItem;

public class RecordFileAdapter extends BaseAdapter {

    private List<CheckableItem<File>> items;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Reused for every row; each bind overwrites its time before reading it.
     */
    private Calendar calendar = Calendar.getInstance();

    public RecordFileAdapter(Context context, ArrayList<CheckableItem<File>> files) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = files;
    }

    /**
     * Reads the duration in milliseconds into a calendar pinned to GMT and formats it as HH:mm:ss,
     * so 3725000 ms gives 01:02:05. A missing file, or any failure while opening or preparing it,
     * leaves the calendar at zero, which gives 00:00:00.
     */
    String formatDuration(File item) {
        // GMT keeps the epoch at midnight, so the hour field counts elapsed hours rather than
        // local clock time.
        Calendar dataCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        String duration = context.getString(R.string.unconnect);
        dataCal.setTimeInMillis(0);
        MediaPlayer mp=new MediaPlayer();
        FileInputStream fis=null;
        try {
            if(item.exists()){
                fis = new FileInputStream(item);
                mp.setDataSource(fis.getFD());
                mp.prepare();
                dataCal.setTimeInMillis(mp.getDuration());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Released and closed on both the success and the exception paths.
        mp.release();
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        duration = "" + DateFormat.format("HH:mm:ss",dataCal);
        return duration;
    }

    @Override
    public int getCount() {
        if (this.items != null)
            return this.items.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the CheckableItem's hashCode rather than its position.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextCheckViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_recordfile_item, null);
            holder = new TextCheckViewHolder();
            holder.titleView = convertView.findViewById(R.id.recordfile_item_name);
            holder.summaryView = convertView.findViewById(R.id.recordfile_item_description);
            holder.timeView = convertView.findViewById(R.id.recordfile_item_len);
            holder.checkBox = convertView.findViewById(R.id.recordfile_item_radiobox);
            convertView.setTag(holder);
        } else {
            holder = (TextCheckViewHolder) convertView.getTag();
        }

        CheckableItem<File> item = items.get(position);
        File file = item.getValue();
        ListView parentView = (ListView) parent;
        // The checked state is taken from the item itself, not from the ListView, and is shown
        // only in multiple-choice mode.
        if (parentView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.titleView.setText(file.getName());
        calendar.setTimeInMillis(file.lastModified());
        Date date = this.calendar.getTime();
        // Formatted with the device's default locale and time zone.
        String time = date.toLocaleString();
        holder.summaryView.setText(time);
        // The duration is measured again on every bind, including for recycled rows.
        holder.timeView.setText(formatDuration(file));
        return convertView;
    }
}
