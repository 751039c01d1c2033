/*
 * Shows a map of statuses as list rows; each key is a drawable resource id used for the icon, and
 * each value is the label. getItem and getItemId both map positions to keys through the key-set
 * order, so positions stay consistent only while the map is unchanged. getView inflates a fresh
 * row every time and colours its background by whiteBackground. It shows a ticked checkbox only on
 * a position the ListView reports as checked.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.openvox.voxcon.R;

import java.util.HashMap;

public class StatusListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    private final HashMap<Integer, String> statusMap;
    boolean whiteBackground;

    public StatusListAdapter(Context context, HashMap<Integer, String> statusMap) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.statusMap = statusMap;
    }

    public void setWhiteBackground(boolean white) {
        this.whiteBackground = white;
    }

    @Override
    public int getCount() {
        return statusMap.size();
    }

    @Override
    public Object getItem(int position) {
        // Converts the key set to an array on every call to find the key at this position.
        return statusMap.get(statusMap.keySet().toArray()[position]);
    }

    @Override
    public long getItemId(int position) {
        Integer[] keys = this.statusMap.keySet().toArray(new Integer[statusMap.size()]);
        // The key doubles as the row id and as the icon resource.
        return keys[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so no row is recycled.
        View itemView = this.inflater.inflate(R.layout.view_status_item, null);
        ImageView statusIcon = itemView.findViewById(R.id.status_icon);
        TextView description = itemView.findViewById(R.id.status_description);
        CheckBox statusCheck = itemView.findViewById(R.id.status_checkbox);

        ListView parentView = (ListView) parent;
        // Unchecked rows hide the checkbox rather than showing it empty.
        if (parentView.isItemChecked(position)) {
            statusCheck.setVisibility(View.VISIBLE);
            statusCheck.setChecked(true);
        } else {
            statusCheck.setVisibility(View.GONE);
        }

        int icon = (int) getItemId(position);
        String title = statusMap.get(icon);
        statusIcon.setImageResource(icon);
        description.setText(title);

        itemView.setBackgroundResource(whiteBackground ?
                R.color.ellazo_color_white : R.color.ellazo_color_lightgray);

        return itemView;
    }
}
