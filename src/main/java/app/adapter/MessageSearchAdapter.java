/*
 * Adapts chat messages found by a search to ListView rows. Each row shows the owning session's
 * display name, the message time, its text, and initials in place of a photo. getView inflates or
 * recycles a row through an ItemViewHolder tag, and bindItem fills it, looking up the message's
 * ChatSession in ChatStore on every bind. In multiple-choice mode a checkbox appears, its state
 * read from checkedItems by message id.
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
import com.ellazo.database.ChatStore;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.ItemViewHolder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.util2.DateFormatter;
import app.util2.StringUtils;

public class MessageSearchAdapter extends BaseAdapter {

    /**
     * Null is allowed; getCount then reports zero rows.
     */
    List<ChatMessage> items = null;
    private Context context;
    private LayoutInflater inflater;

    HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();

    int textSize;
    int subTextSize;
    int unseenTextSize;

    public MessageSearchAdapter(Context context, List<ChatMessage> list) {
        super();
        this.items = list;
        this.context = context;

        this.textSize = (int) this.context.getResources().getDimension(R.dimen.textsize_16sp);
        this.subTextSize = (int) this.context.getResources().getDimension(R.dimen.textsize_16sp);
        this.unseenTextSize = (int) this.context.getResources().getDimension(R.dimen.textsize_unsee);

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Binds one message. The title and initials come from the session's display name with no URI
     * or contact fallback, and blank message text is replaced by a placeholder.
     */
    private void bindItem(ItemViewHolder holder, ChatMessage chatMessage, ListView parent) {
        ChatSession session = ChatStore.getSessionById(context,
                chatMessage.getSessionId());
        String subContent = chatMessage.getText(context);
        String remote = session.getRemoteDisplayName();

        holder.titleView.setText(remote);
        long time = chatMessage.getTime();
        String formattedDate = DateFormatter.formatSmartDateTime(new Date(time), context);
        holder.dateView.setText(formattedDate);
        if (StringUtils.isBlank(subContent)) {
            subContent = StringUtils.getPlaceholder();
        }
        holder.contentView.setText(subContent);

        // The photo view is hidden for every row; only text initials are shown.
        holder.avatarImage.setVisibility(View.GONE);
        holder.avatarText.setVisibility(View.VISIBLE);

        holder.avatarText.setText(StringUtils.getInitials(remote));

        // The checkbox is set both ways so a recycled row never keeps an earlier row's tick.
        if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean checked = isChecked(chatMessage.getId());
            if (checked) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public boolean isChecked(long id) {
        boolean checked = false;
        try {
            // An absent id makes get return null, and unboxing it throws NullPointerException;
            // that is caught, so the default false is returned.
            checked = checkedItems.get(id);
        } catch (NullPointerException e) {
        }
        return checked;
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
    	if (items == null) {
    		return null;
    	}
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        ChatMessage item = (ChatMessage) getItem(position);
        // Rows are identified by message id, the same key isChecked uses.
        return item.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = new ItemViewHolder();
        if (convertView == null) {
            // Inflated without a parent; the tag set below lets later calls skip the findViewById
            // lookups.
            convertView = inflater.inflate(R.layout.messages_search_item, null);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.messages_item_textView_remote);
            holder.dateView = (TextView) convertView
                    .findViewById(R.id.messages_item_textView_date);
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.messages_item_textView_content);
            holder.avatarText = (TextView) convertView
                    .findViewById(R.id.user_avatar_text);
            holder.avatarImage = (ImageView) convertView
                    .findViewById(R.id.user_avatar_image);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.message_item_radiobox);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        ChatMessage item = (ChatMessage) getItem(position);
        // Requires a ListView parent because bindItem reads its choice mode.
        ListView parentView = (ListView) parent;
        bindItem(holder, item, parentView);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
