/*
 * Lists subscription requests held in a map keyed by id and lets the user accept or reject each
 * one from its row. bindItem tags the accept and reject views with the item's rank and registers
 * the adapter itself as their click listener. onClick maps the clicked view id to an action and
 * passes the tagged rank to the SubscribeActionListener. An active item shows a disabled accepted
 * label and a blocked one a disabled rejected label; any other item shows both buttons enabled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.view.SubscribeItemHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.contact2.SelectableItem;
import app.util2.StringUtils;

public class SubscribeListAdapter extends BaseAdapter implements View.OnClickListener {
	
	public enum SubscribeAction {
		ACCEPT,
		REJECT,
	}
	
	/**
	 * Receives the rank stored in the button's tag, not the map key, as itemId.
	 */
	public interface SubscribeActionListener {
		void onAction(long itemId, SubscribeAction action);
	}

    /**
     * Row order is the HashMap's iteration order, walked afresh by getItem.
     */
    HashMap<Long, SelectableItem> items = null;
    private Context context;
    private LayoutInflater inflater;
    SubscribeActionListener listener = null;

    public SubscribeListAdapter(Context context, HashMap<Long, SelectableItem> list, SubscribeActionListener listener) {
        super();
        this.items = list;
        this.context = context;
        this.listener = listener;

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Binds one item: blank detail text falls back to a placeholder, and the avatar always shows
     * the label's initials.
     */
    private void bindItem(SubscribeItemHolder holder, SelectableItem subscribeItem, ListView parent) {
        String label = subscribeItem.getLabel();
        String content = subscribeItem.getDetail();

        holder.nameView.setText(label);
        if (StringUtils.isBlank(content)) {
            content = StringUtils.getPlaceholder();
        }
        holder.contentView.setText(content);
        holder.avatarImage.setVisibility(View.GONE);
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarText.setText(StringUtils.getInitials(label));

        // Tag包含Item唯一标识
        holder.acceptView.setTag(subscribeItem.getRank());
        holder.rejectView.setTag(subscribeItem.getRank());
        // 在Adapter中维护事件监听
        holder.acceptView.setOnClickListener(this);
        holder.rejectView.setOnClickListener(this);

        if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.selectBox.setVisibility(View.VISIBLE);
            boolean checked = subscribeItem.isChecked();
            holder.selectBox.setChecked(checked);
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }

        // Each branch sets enabled state, visibility and text, so a recycled row drops what the
        // previous item left.
        if (subscribeItem.isActive()) {
        	holder.acceptView.setEnabled(false);
        	holder.rejectView.setEnabled(false);
        	holder.acceptView.setVisibility(View.VISIBLE);
        	holder.rejectView.setVisibility(View.GONE);
    	    holder.acceptView.setText(R.string.string_accepted);
        } else if (subscribeItem.isBlocked()) {
        	holder.acceptView.setEnabled(false);
        	holder.rejectView.setEnabled(false);
        	holder.acceptView.setVisibility(View.VISIBLE);
        	holder.rejectView.setVisibility(View.GONE);
    	    holder.acceptView.setText(R.string.string_rejected);
        } else {
        	holder.acceptView.setEnabled(true);
        	holder.rejectView.setEnabled(true);
        	holder.acceptView.setVisibility(View.VISIBLE);
        	holder.rejectView.setVisibility(View.VISIBLE);
    	    holder.rejectView.setText(R.string.string_reject);
    	    holder.acceptView.setText(R.string.string_accept);
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Walks the entries until the counter reaches position, so lookup is linear; a position
        // past the end returns the last entry.
        Iterator<Map.Entry<Long, SelectableItem>> iter = items.entrySet().iterator();
        Map.Entry<Long, SelectableItem> item = null;
        int i = 0;
        while (iter.hasNext()) {
            item = iter.next();
            if (position == i) {
                break;
            }
            i++;
        }
        return item.getValue();
    }

    @Override
    public long getItemId(int position) {
        SelectableItem item = (SelectableItem) getItem(position);
        // The rank, also used as the button tag, serves as the row id.
        return item.getRank();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubscribeItemHolder holder = new SubscribeItemHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_subscribe_item, null);
            holder.nameView = convertView.findViewById(R.id.subscribe_item_textView_remote);
            holder.dateView = convertView.findViewById(R.id.subscribe_item_textView_date);
            holder.contentView = convertView.findViewById(R.id.subscribe_item_textView_content);
            holder.avatarText = convertView.findViewById(R.id.user_avatar_text);
            holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            holder.selectBox = convertView.findViewById(R.id.subscribe_item_radiobox);

            holder.acceptView = convertView.findViewById(R.id.subscribe_item_accept);
            holder.rejectView = convertView.findViewById(R.id.subscribe_item_reject);

            convertView.setTag(holder);
        } else {
            holder = (SubscribeItemHolder) convertView.getTag();
        }

        SelectableItem item = (SelectableItem) getItem(position);
        ListView parentView = (ListView) parent;
        bindItem(holder, item, parentView);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

	@Override
	public void onClick(View v) {
		SubscribeAction action;
		// Only the two button ids lead to an action; clicks from any other view are ignored.
		switch(v.getId()) {
		case R.id.subscribe_item_accept:
			 action = SubscribeAction.ACCEPT;
    		break;
    	case R.id.subscribe_item_reject:
    		action = SubscribeAction.REJECT;
    		break;
    	default:
			return;
		}
		// 取得Item的ID
    	long itemId = (Integer) v.getTag();
    	// 通知接受者
    	if (listener != null) {
    		// With no listener, the click is dropped.
    		listener.onAction(itemId, action);
    	}
    }
}
