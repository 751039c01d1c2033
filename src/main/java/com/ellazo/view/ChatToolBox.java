package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.openvox.voxcon.R;

import java.util.List;

import app.util2.DimenUtils;

/**
 * A grid of tool entries, each shown as an icon and a name, that runs an entry's execute when it
 * is tapped. The column count is fixed once, at construction, from the screen width.
 */
public class ChatToolBox extends GridView {
    private ToolBoxAdapter adapter;

    public static interface ToolBoxItem {
        void execute();

        int getIcon();

        String getName();
    }

    private static class ToolBoxAdapter extends BaseAdapter {
        Context context;
        /**
         * Holds the list passed to setItems by reference. While it is null the grid shows nothing.
         */
        List<ToolBoxItem> items;

        static class ToolBoxViewHolder {
            ImageView icon;
            TextView text;
        }

        public ToolBoxAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            int i = 0;
            if (items != null) {
                i = items.size();
            }
            return i;
        }

        public ToolBoxItem getItem(int position) {
            ToolBoxItem toolBoxItem = null;
            if (items != null) {
                toolBoxItem = items.get(position);
            }
            return toolBoxItem;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a cell and its holder only when there is no view to reuse, then binds the icon
         * and name. Binding is skipped when no item exists at that position.
         */
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(context, R.layout.item_tool_box, null);
                ToolBoxViewHolder holder = new ToolBoxViewHolder();
                holder.text = view.findViewById(R.id.tool_text);
                holder.icon = view.findViewById(R.id.tool_img);
                view.setTag(holder);
            }
            ToolBoxViewHolder holder = (ToolBoxViewHolder) view.getTag();
            ToolBoxItem item = getItem(position);
            if (holder != null && item != null) {
                holder.icon.setBackgroundResource(item.getIcon());
                holder.text.setText(item.getName());
            }
            return view;
        }

        public void setItems(List<ToolBoxItem> items) {
            this.items = items;
        }
    }

    public ChatToolBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatToolBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        adapter = new ToolBoxAdapter(getContext());
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ToolBoxItem item = ((ToolBoxAdapter) parent.getAdapter()).getItem(position);
                if (item != null) {
                    item.execute();
                }
            }
        });
        setSelector(android.R.color.transparent);
        int screenWidth = DimenUtils.getScreenWidth(getContext());
        int boxWidth = DimenUtils.dpToPx(getContext(), 80);
        int totalWidth = DimenUtils.dpToPx(getContext(), 60);
        // Integer division, so a screen width of 1080 with a boxWidth of 240 gives 4 columns and
        // the remainder is dropped.
        int itemCount = screenWidth / boxWidth;
        int spacing = (screenWidth - totalWidth * itemCount) / (itemCount * 2 + 2);
        setNumColumns(itemCount);
        setStretchMode(STRETCH_COLUMN_WIDTH);
    }

    /**
     * Replaces the list and redraws the grid. The list is stored, not copied, so later changes to
     * it show after the next notify.
     */
    public void setData(List<ToolBoxItem> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }
}
