/*
 * Binds user accounts to the friend row layout: a name, initials in place of a photo, a presence
 * line from the contact repository, and a checkbox that shows only while the ListView is in
 * multiple-choice mode. Checked state lives in checkedItems, keyed by account id rather than by
 * position, so it follows the account when rows scroll or are reused. Callers change it with
 * setChecked, which redraws the list, and read it with isChecked. getView creates or reuses a
 * FriendItemHolder and hands it to bindItem.
 */
package app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.view.FriendItemHolder;

import java.util.HashMap;
import java.util.List;

import app.contact2.ContactRepository;
import app.contact2.UserAccount;
import app.util2.PresenceStatus;

/**
 * Adapter for user accounts, with multiple-choice selection keyed by account id.
 */
public class ExtensionListAdapter extends BaseAdapter {

    /**
     * Holds only true values, because setChecked removes an id instead of storing false; an absent
     * key means unchecked.
     */
    HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * The caller's list, held without a copy; changes to it show after notifyDataSetChanged.
     */
    private List<UserAccount> items;
    /**
     * The default of 16 is replaced by the integer resource in the constructor and applied in sp
     * in getView.
     */
    int avatarTextSize = 16;

    public ExtensionListAdapter(Context context, List<UserAccount> items) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.items = items;
        avatarTextSize = this.context.getResources().getInteger(R.integer.contact_avatar_textsize);
    }

    private void bindDescription(FriendItemHolder holder, UserAccount item) {
        String initials = item.initials();
        holder.initialsView.setText(initials);
        holder.initialsView.setVisibility(View.VISIBLE);

        // The photo view is always hidden, so only initials are shown.
        holder.avatarView.setVisibility(View.GONE);
    }

    /**
     * The choice mode is read from the ListView on every bind, so a change of mode takes effect at
     * the next redraw.
     */
    private void bindItem(FriendItemHolder holder, UserAccount item, ListView parent) {
        String displayName = item.displayName();
        Long id = item.getId();

        // The tag is reset on every bind because recycled checkboxes must carry the id of the row
        // they now show.
        holder.checkBox.setTag(id);
        holder.nameView.setText(displayName);

        if (parent.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean checked = isChecked(id);
            holder.checkBox.setChecked(checked);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // Binding any row outside multiple-choice mode drops the whole selection.
            checkedItems.clear();
        }

        bindDescription(holder, item);

        // The presence the PBX gave for the extension; offline when it gave none
        PresenceStatus presence = ContactRepository.getInstance().getPresence(item.getExtensionNumber());
        if (presence == null) {
            presence = PresenceStatus.OFFLINE;
        }
        // The text and the icon both come from the same status value, so the offline fallback
        // fills both of them.
        holder.presenceView.setText(presence.getStatusTextRes());
        holder.presenceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, presence.getStatusIconRes(), 0);
    }

    public void clearSelection() {
        checkedItems.clear();
    }

    /**
     * Example: after setChecked(7L, true), isChecked(7) is true; after setChecked(7L, false) the
     * key is gone, so the lookup throws and the result is false.
     */
    public boolean isChecked(long id) {
        boolean checked = false;
        try {
            // An absent id makes get return null and unboxing throw. The catch turns that into
            // false.
            checked = checkedItems.get(id);
        } catch(NullPointerException e) {
        }
        return checked;
    }

    /**
     * Each call redraws the whole list, so ticking many ids one at a time redraws once per id.
     */
    public void setChecked(Long id, boolean checked) {
        if(checked) {
            checkedItems.put(id, checked);
        } else {
            checkedItems.remove(id);
        }
        // Redraws the list so visible checkboxes pick up the new state.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Indexes the list directly, without the bounds fallback used in getItem.
        UserAccount account = items.get(position);
        return account.getId();
    }

    /**
     * The ids are still real account ids; false only tells the ListView not to count on them
     * staying the same across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendItemHolder holder = null;
        // Only a new row is inflated and has its views looked up; a reused row carries its holder
        // in the tag set below.
        if (convertView == null) {
            holder = new FriendItemHolder();
            convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);
            holder.checkBox = convertView.findViewById(R.id.friend_item_radiobox);
            holder.nameView = convertView.findViewById(R.id.friend_item_textView_displayname);
            holder.initialsView = convertView.findViewById(R.id.user_avatar_text);
            holder.avatarView = convertView.findViewById(R.id.user_avatar_image);

            // Set once at inflation because the size is the same for every row.
            holder.initialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

            holder.presenceView = convertView.findViewById(R.id.friend_item_textView_presence);
            convertView.setTag(holder);
        } else {
            holder = (FriendItemHolder) convertView.getTag();
        }

        UserAccount item = (UserAccount) getItem(position);
        // The cast needs the adapter to be attached to a ListView, whose choice mode bindItem
        // reads.
        ListView parentView = (ListView) parent;
        bindItem(holder, item, parentView);

        return convertView;
    }

}
