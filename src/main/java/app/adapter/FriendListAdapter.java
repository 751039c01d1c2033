/*
 * Lists friend contacts with name, avatar and presence status, with optional multi-select by
 * contact id. getView recycles rows through a holder in the view tag and passes each row to
 * bindView. bindView sets the checkbox from the checked map in multiple-choice mode, shows a
 * Glide-loaded photo or initials, and adds a presence line looked up by the contact's SIP entry.
 * The checked map's keys are the checked contact ids: setChecked, checkAll and clearChecked change
 * it, and getCheckedIds and isAllChecked read it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.openvox.voxcon.R;
import com.ellazo.view.FriendItemHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.util2.PresenceStatus;

public class FriendListAdapter extends BaseAdapter {
    /**
     * Keys are contact ids, not list positions; only checked ids are stored.
     */
    HashMap<Integer, Boolean> checkedPositions = new HashMap<>();
    int avatarTextSize = 16;
    private final Context context;
    private final LayoutInflater inflater;
    private List<Contact> friends;

    public FriendListAdapter(Context context, List<Contact> friends) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.friends = friends;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
    }

    /**
     * Glide loads the photo from the contact's URI into the image view asynchronously; a contact
     * without a URI gets the text avatar instead.
     */
    private void bindAvatar(FriendItemHolder holder, Contact friend) {
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarText.setVisibility(View.GONE);
        Uri photoUri = friend.getPhotoUri(context);
        if (photoUri != null) {
            RequestManager loader = Glide.with(context);
            RequestBuilder<Drawable> req = loader.load(photoUri);
            if (req != null) {
                req.into(holder.avatarImage);
            }

        } else {
            bindTextAvatar(holder, friend);
        }
    }

    private void bindTextAvatar(FriendItemHolder holder, Contact friend) {
        holder.avatarText.setText(friend.getShortKey());
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }

    private void bindView(FriendItemHolder holder, Contact f, ListView listView) {

        String name = f.resolveName();

        int id = f.getContactIdAsInt();
        holder.checkBox.setTag(Integer.valueOf(id));

        holder.nameView.setText(name);

        // In multiple-choice mode the checkbox mirrors the checked map; in any other mode binding
        // a row clears the whole map, so selections are lost once rows are drawn outside
        // multi-select.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            Boolean isChecked = isChecked(id);
            holder.checkBox.setChecked(isChecked);

        } else {
            holder.checkBox.setVisibility(View.GONE);
            checkedPositions.clear();
        }

        // A positive photo id selects the photo path, and bindAvatar still falls back to initials
        // when getPhotoUri returns null.
        if (f.getPhotoIdValue() > 0) {
            bindAvatar(holder, f);
        } else {
            bindTextAvatar(holder, f);
        }

        Contact.ImEntry imEntry = f.findSipEntry();
        // Presence is looked up by the data of the contact's SIP entry.
        PresenceStatus presence = ContactRepository.getInstance().getPresence(imEntry.getData());
        // Both ids start at -1, so a null presence falls through to the offline defaults below; a
        // presence with either resource id zero or negative also shows offline.
        int statusTextRes = -1;
        int statusRes = -1;

        if (presence != null) {
            statusTextRes = presence.getStatusTextRes();
            statusRes = presence.getStatusIconRes();
        }

        // Fall back to the offline status when no presence is known
        if (statusTextRes <= 0 || statusRes <= 0) {
            statusTextRes = R.string.status_offline;
            statusRes = R.drawable.mid_content_status_offline_ico;
        }

        // setCompoundDrawablesWithIntrinsicBounds sizes the status icon itself and places it right
        // of the status text.
        holder.presenceView.setCompoundDrawablesWithIntrinsicBounds(null, null, context
                .getResources().getDrawable(statusRes), null);
        String statusDesc = context.getString(statusTextRes);
        holder.presenceView.setText(statusDesc);
    }

    public void clearChecked() {
        checkedPositions.clear();
    }

    public ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> list = new ArrayList<>();
        list.addAll(checkedPositions.keySet());
        return list;
    }

    /**
     * True only when every row's contact id is checked; an empty list returns true.
     */
    public boolean isAllChecked() {

        for (int i = 0; i < getCount(); i++) {
            int id = (int) getItemId(i);
            if (!checkedPositions.containsKey(id)) {
                return false;
            }
        }

        return true;
    }

    public boolean isChecked(int id) {

        boolean result = false;
        // A missing id makes get return null, whose unboxing throws NullPointerException; catching
        // it leaves the result false.
        try {
            result = checkedPositions.get(id).booleanValue();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Unchecking removes the id, so the keys stay exactly the checked ids; notifyDataSetChanged
     * then rebinds rows so checkboxes update.
     */
    public void setChecked(int id, boolean isChecked) {
        if (isChecked) {
            checkedPositions.put(id, Boolean.valueOf(isChecked));
        } else {
            checkedPositions.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Refills the map with every row's contact id without notifying, so the caller must refresh
     * the list for checkboxes to show it.
     */
    public void checkAll() {
        checkedPositions.clear();
        for (int i = 0; i < getCount(); i++) {
            int id = (int) getItemId(i);
            checkedPositions.put(id, Boolean.valueOf(true));
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        return friends.size() > position ? friends.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the contact id, matching the checked map's keys.
        return friends.get(position).getContactIdAsInt();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        FriendItemHolder holder;

        View row = convertView;
        // Inflation and child lookup happen only when no recycled row is given; the avatar text
        // size is set once here, since recycled rows keep it.
        if (convertView == null) {
            holder = new FriendItemHolder();
            row = inflater.inflate(R.layout.activity_friend_lvitem, null);
            holder.checkBox = row.findViewById(R.id.friend_item_radiobox);
            holder.nameView = row.findViewById(R.id.friend_item_textView_displayname);
            holder.avatarText = row.findViewById(R.id.user_avatar_text);
            holder.avatarImage = row.findViewById(R.id.user_avatar_image);
            holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
            holder.presenceView = row.findViewById(R.id.friend_item_textView_presence);
            row.setTag(holder);
        } else {
            holder = (FriendItemHolder) convertView.getTag();
        }

        Contact f = (Contact) getItem(position);

        // The container is cast to ListView so bindView can read its choice mode, so this adapter
        // needs a ListView parent.
        bindView(holder, f, (ListView) container);

        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
