/*
 * Adapts a list of chat sessions to ListView rows, each showing the peer name, a smart-formatted
 * time, the session status text, an unread-count badge and an avatar. getView inflates or recycles
 * a row, caching its views in an ItemViewHolder tag, and bindItem then fills that row from the
 * row's ChatSession. When the session links a contact, bindItem asks ContactRepository for a photo
 * and a display name. Selection lives in checkedItems, keyed by the session id that getItemId
 * returns, and is drawn as a checkbox only while the ListView is in multiple-choice mode.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.BadgeDrawableBuilder;
import com.ellazo.view.ItemViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import contact.SessionItem;
import text.TextFormatter;
import app.util2.DateFormatter;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

public class MessageListAdapter extends BaseAdapter {

    List<SessionItem> items = null;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Maps the contact type and id, joined by a dash, to that contact's photo. A null photo is
     * stored too, so the containsKey check in bindItem stops repeated lookups for contacts without
     * one. Entries are only ever added in this class.
     */
    private HashMap<String, Bitmap> avatarCache = new HashMap<String, Bitmap>();
    /**
     * Holds only ids whose value is true, because setItemChecked removes an id on uncheck, so the
     * key set alone is the selection.
     */
    HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();

    int badgeTextSize;
    int textSize;
    int unseenTextSize;
    private Drawable defaultAvatar;

    public MessageListAdapter(Context context, List<SessionItem> list) {
        super();
        this.items = list;
        this.context = context;

        // badgeTextSize is used as the badge's width and height in bindItem; the badge text size
        // comes from unseenTextSize.
        badgeTextSize = (int) this.context.getResources().getDimension(R.dimen.textsize_16sp);
        textSize = (int) this.context.getResources().getDimension(R.dimen.textsize_16sp);
        unseenTextSize = (int) this.context.getResources().getDimension(R.dimen.textsize_unsee);
        defaultAvatar = this.context.getDrawable(R.drawable.set_about_logo);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Shows the photo when there is one. With a null photo it delegates to showTextAvatar, which
     * hides the image view again and shows the initials of subtitle instead.
     */
    private void bindAvatar(ItemViewHolder holder, Bitmap photo, String subtitle) {
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarText.setVisibility(View.GONE);
        if (photo != null) {
            holder.avatarImage.setImageBitmap(photo);
        } else {
            showTextAvatar(holder, subtitle);
        }
    }

    private void showTextAvatar(ItemViewHolder holder, String subtitle) {
        holder.avatarImage.setVisibility(View.GONE);
        holder.avatarText.setVisibility(View.VISIBLE);

        String initials = StringUtils.getInitials(subtitle);
        holder.avatarText.setText(initials);
    }

    /**
     * Fills one row from the session: the title falls back from display name to the URI, the time
     * from zero to now, and the content from blank to a placeholder; then the badge, avatar and
     * checkbox are set. Every view is written on each call, including clearing the badge and
     * setting the checkbox both ways, because recycled rows still hold the previous session's
     * values.
     */
    private void bindItem(ItemViewHolder holder, SessionItem sessionItem, ListView parent) {
        int unseen = 0;

        // 获取会话
        ChatSession session = sessionItem.getSession();
        unseen = session.getUnreadCount();

        String title = session.getRemoteDisplayName();
        if (TextUtils.isEmpty(title)) {
            title = SipUriUtils.extractUri(session.getRemoteUri());
        }
        long time = session.getLastTime();
        if (time == 0) {
            // A session with no recorded time is shown as if it happened now, rather than as the
            // epoch.
            time = new Date().getTime();
        }
        String content = session.getStatus();

        // 获取联系人ID和类型
        int contactId = session.getRcontactId();
        ContactType contactType = session.getContactType();

        // 设置时间
        String formattedDate = DateFormatter.formatSmartDateTime(new Date(time), context);
        holder.dateView.setText(formattedDate);

        // 设置内容
        TextFormatter formatter = TextFormatter.getInstance();
        String displayContent;
        if (StringUtils.isBlank(content)) {
            displayContent = StringUtils.getPlaceholder();
        } else {
            displayContent = content;
        }
        CharSequence formatted = formatter.format(displayContent, holder.contentView);
        holder.contentView.setText(formatted);

        // 设置未读徽章
        if (unseen > 0) {
            final int MAX_UNREAD = 99;
            // Counts above 99 become two dots to fit the circle: 7 shows as 7, 99 as 99, and 100
            // as two dots.
            String unseenText = (unseen > MAX_UNREAD) ? ".." : String.valueOf(unseen);
            Drawable drawable = BadgeDrawableBuilder.create()
                    .setCircle()
                    .setTextColor(Color.WHITE)
                    .setTypeface(Typeface.SERIF)
                    .setTextSize(unseenTextSize)
                    .setStroke()
                    .setShadow()
                    .setWidth(badgeTextSize)
                    .setHeight(badgeTextSize)
                    .build()
                    .draw(String.valueOf(unseenText), context.getResources().getColor(R.color.ellazo_color_red));
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawable, null);
        } else {
            // Drops any badge a recycled row kept from an earlier session.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, null, null);
        }

        // 如果有联系人，加载头像和联系人信息
        if (contactId > 0 && contactType != ContactType.NONE) {
            // 构建缓存用的key时包含联系人类型和ID
            String cacheKey = contactType + "-" + contactId;
            // Only the photo is cached; the contact record itself is loaded on every bind.
            if (!avatarCache.containsKey(cacheKey)) {
                Bitmap photoBitmap = ContactRepository.getPhoto(context, contactId, contactType);
                avatarCache.put(cacheKey, photoBitmap);
            }
            Bitmap photo = avatarCache.get(cacheKey);

            // 加载联系人信息
            Contact contact = ContactRepository.loadContactWithFields(context, contactId, contactType);
            if (contact != null) {
                // A loaded contact's resolved name replaces the session title, and that name also
                // feeds the initials when there is no photo.
                title = contact.resolveName();
            }
            bindAvatar(holder, photo, title);
        } else {
            showTextAvatar(holder, title);
        }

        holder.titleView.setText(title);

        // The checkbox state comes from checkedItems by session id, the same id getItemId reports.
        if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean checked = isChecked(session.getId());
            if (checked) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a fresh copy of the selected session ids in HashMap iteration order, so callers can
     * change it without touching the selection.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selectedItems = new ArrayList<Long>();
        selectedItems.addAll(checkedItems.keySet());
        return selectedItems;
    }

    /**
     * True only when every current row's session id is in checkedItems, so an empty list yields
     * true. Selected ids of sessions no longer listed are ignored.
     */
    public boolean isAllSelected() {
    	int count = this.getCount();
    	for (int i = 0; i < count; i++) {
    		long itemId = this.getItemId(i);
    		if (!checkedItems.containsKey(itemId)) {
    			return false;
    		}
    	}
        return true;
    }

    public boolean isChecked(long id) {
        boolean checked = false;
        try {
            // For an absent id, get returns null, and unboxing it throws NullPointerException.
            // That exception is swallowed, so the method returns false.
            checked = checkedItems.get(id);
        } catch(NullPointerException e) {
        }
        return checked;
    }

    /**
     * When the row view is given, its checkbox is updated directly so the change shows without a
     * rebind.
     */
    public void setItemChecked(View itemView, long id, boolean checked) {
        if (checked) {
            checkedItems.put(id, checked);
        } else {
            checkedItems.remove(id);
        }
        if(itemView != null) {
            CheckBox box = itemView.findViewById(R.id.message_item_radiobox);
            box.setChecked(checked);
        }
    }

    public void selectAll() {
        // Clearing first drops ids of sessions no longer in the list before every current row id
        // is added.
        checkedItems.clear();
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            long itemId = this.getItemId(i);
            checkedItems.put(itemId, true);
        }
    }

    public void clearSelection() {
        checkedItems.clear();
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
        // The session id, not the position, identifies a row, so selection follows the session
        // when the list order changes.
        SessionItem item = (SessionItem) getItem(position);
        return item.getSession().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = new ItemViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_messages_item, null);
            holder.titleView = convertView.findViewById(R.id.messages_item_textView_remote);
            holder.dateView = convertView.findViewById(R.id.messages_item_textView_date);
            holder.contentView = convertView.findViewById(R.id.messages_item_textView_content);
            holder.avatarText = convertView.findViewById(R.id.user_avatar_text);
            holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            holder.checkBox = convertView.findViewById(R.id.message_item_radiobox);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        SessionItem item = (SessionItem) getItem(position);
        // The adapter must sit in a ListView, since bindItem reads its choice mode.
        ListView parentView = (ListView) parent;
        bindItem(holder, item, parentView);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
