/*
 * Shows contacts as a list sectioned by first character, built on an expandable list. Every
 * top-level item is either a section header or a contact, and a contact's children are its phone
 * and SIP entries. rebuildGroups flattens filteredContacts into the contacts list, inserting a
 * header Contact before each section. Header ids lie above groupIdBase, and the group methods tell
 * headers from contacts by that test. The rebuild runs in the constructor and again whenever the
 * adapter's own observer sees a change, so notifyDataSetChanged re-sections the list; checked
 * state holds at most one entry id, giving single selection among child entries.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.openvox.voxcon.R;
import com.ellazo.view.CheckableViewHolder;
import com.ellazo.view.ContactViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.contact2.Contact;
import app.contact2.Contact.LabeledEntry;
import app.contact2.ContactEntry;
import app.contact2.ContactType;
import app.util2.StringUtils;

public class ContactGroupAdapter extends BaseExpandableListAdapter {
    /**
     * Photos keyed by the contact's photo id, filled on first bind so later binds skip loadPhoto.
     */
    private final Map<Integer, Bitmap> avatarCache = new HashMap<>();
    private final LayoutInflater inflater;
    /**
     * Holds at most one entry, because setChecked clears the map before each put.
     */
    HashMap<Long, Boolean> checkedStates = new HashMap<>();
    private Context context;
    /**
     * The caller's list, read under its own lock during rebuild; contacts below is the flattened
     * list that the group methods index.
     */
    private List<Contact> filteredContacts;
    private List<Contact> contacts = new ArrayList<>();
    int avatarTextSize = 16;
    // Header entries get ids above this value
    final int groupIdBase = 2147482647;
    /**
     * Calls rebuildGroups on every onChanged, so notifyDataSetChanged re-sections the list;
     * notifyDataSetInvalidated reaches onInvalidated instead and does not rebuild.
     */
    DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            rebuildGroups();
        }

    };

    /**
     * The two group view types returned by getGroupType; getGroupTypeCount reports 2 to match.
     */
    final int typeGroup = 0;
    final int typeContact = 1;

    public ContactGroupAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.filteredContacts = contacts;
        inflater = LayoutInflater.from(context);
        // Avatar text size in sp comes from an integer resource, replacing the default of 16.
        avatarTextSize = this.context.getResources().getInteger(R.integer.contact_avatar_textsize);
        // The internal observer is registered straight on the superclass because the overriding
        // registerDataSetObserver first unregisters it, and DataSetObservable throws
        // IllegalStateException for an observer it does not hold.
        super.registerDataSetObserver(dataObserver);
        rebuildGroups();
    }

    private void bindContactView(ContactViewHolder holder, Contact contact, ListView listView) {
        String name = contact.resolveName();

        contact.getContactIdAsInt();

        // Contact rows never show a checkbox; selection happens on the child entries.
        holder.checkBox.setVisibility(View.GONE);

        holder.nameView.setText(name);

        Bitmap photo = null;
        int photoId = contact.getPhotoIdValue();
        // Only positive photo ids are looked up; a cache miss goes to loadPhoto, and a found photo
        // is cached under the id it reports.
        if (photoId > 0) {
            photo = avatarCache.get(photoId);
            if (photo == null) {
                Contact.PhotoEntry photoTuple = contact.loadPhoto(context,
                        ContactsContract.Contacts.CONTENT_URI, photoId, false);
                if (photoTuple != null) {
                    avatarCache.put(photoTuple.getId(), photoTuple.bitmap);
                    photo = photoTuple.bitmap;
                }
            }

        }
        // INVISIBLE keeps the type icon's space for contacts that are not local.
        holder.typeIcon.setVisibility((contact.getType() == ContactType.CONTACT_TYPE_LOCAL) ? View.VISIBLE
                : View.INVISIBLE);

        // Without a photo the avatar shows the contact's short key as text.
        if (photo == null) {
            holder.avatarText.setText(contact.getShortKey());
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        } else {
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarImage.setImageBitmap(photo);
            holder.avatarText.setVisibility(View.GONE);
        }
    }

    /**
     * Groups contacts by the first character of their display name, in the order each character
     * first appears in filteredContacts. Names that StringUtils.startsWithLetter rejects go to
     * "#", and empty names are skipped. The character is used as written, so "alice" and "Alice"
     * land in "a" and "A".
     */
    private void rebuildGroups() {
        LinkedHashMap<String, ArrayList<Contact>> groups = new LinkedHashMap<>();
        // contacts is cleared before the lock is taken and refilled inside it.
        contacts.clear();
        // Locks on the caller's list, so code that synchronizes on the same list cannot change it
        // during the iteration.
        synchronized (filteredContacts) {
            for (Iterator<Contact> iterator = filteredContacts.iterator(); iterator.hasNext(); ) {
                Contact contact = iterator.next();
                String displayName = contact.getDisplayName();
                if (StringUtils.isEmpty(displayName)) {
                    continue;
                }
                String key = displayName.substring(0, 1);
                if (!StringUtils.startsWithLetter(displayName)) {
                    key = "#";
                }
                ArrayList<Contact> sublist = groups.get(key);
                if (sublist == null) {
                    sublist = new ArrayList<Contact>();
                    groups.put(key, sublist);
                }
                sublist.add(contact);
            }
            // Move the "#" group to the end
            ArrayList<Contact> list = groups.get("#");
            // A LinkedHashMap keeps a key's original position when the key is put again, so "#" is
            // removed first and then re-put, moving it after every letter section.
            if (list != null) {
                groups.remove("#");
                groups.put("#", list);
            }

            List<Map.Entry<String, ArrayList<Contact>>> entries;
            entries = new ArrayList<>(groups.entrySet());

            groups.clear();

            int seq = 0;
            for (Map.Entry<String, ArrayList<Contact>> entry : entries) {
                ArrayList<Contact> groupContacts = entry.getValue();
                if (groupContacts.size() > 0) {
                    // Header ids are groupIdBase plus a running count starting at 1, and three
                    // contacts under "A" give a header named "A(3)" with display name "A". The
                    // base is 1000 below 2147483647, so up to 1000 headers keep their ids within
                    // int range.
                    Contact header = new Contact(groupIdBase + (++seq), entry.getKey() + "(" + groupContacts.size() + ")");
                    header.setDisplayName(entry.getKey());
                    contacts.add(header);
                    contacts.addAll(groupContacts);
                }
            }
        }
    }

    /**
     * Ids never set read as unchecked.
     */
    public boolean isChecked(long id) {
        Boolean checked = checkedStates.get(id);
        return checked == null ? false : checked;
    }

    /**
     * Clears every state before storing, so checking one entry unchecks any other, and
     * setChecked(id, false) leaves nothing checked; returns the flag it was given.
     */
    public boolean setChecked(long id, boolean isChecked) {
        checkedStates.clear();
        checkedStates.put(id, isChecked);
        return isChecked;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Headers, recognised by an id above groupIdBase, have no children, so null is returned
        // for them.
        Contact c = (Contact) getGroup(groupPosition);
        if (c.getContactIdAsInt() > groupIdBase) {
            return null;
        }
        // Children are the contact's phone and SIP entries, in the order getPhoneAndSipEntries
        // returns them, each cast to LabeledEntry.
        List<ContactEntry> entries = c.getPhoneAndSipEntries();
        return (LabeledEntry) entries.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the entry's own id, the same key the checked map uses.
        LabeledEntry entry = (LabeledEntry) getChild(groupPosition, childPosition);
        return entry.getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        CheckableViewHolder holder;
        // Child rows reuse a recycled view through the holder kept in its tag.
        if (view == null) {
            view = inflater.inflate(
                    R.layout.activity_main_phone_select_fragment_childitem, null);
            holder = new CheckableViewHolder();
            holder.titleView = view.findViewById(R.id.child_item_title);
            holder.checkBox = view.findViewById(R.id.phone_item_check);

            view.setTag(holder);
        } else {
            holder = (CheckableViewHolder) view.getTag();
        }
        LabeledEntry entry = (LabeledEntry) getChild(groupPosition, childPosition);
        holder.titleView.setText(entry.getLabel());
        // The checkbox shows whether this entry is the single checked id.
        boolean checked = isChecked(entry.getId());
        holder.checkBox.setChecked(checked);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Contact c = (Contact) getGroup(groupPosition);
        // Headers report zero children, so they never expand.
        if (c.getContactIdAsInt() > groupIdBase) {
            return 0;
        }
        List<ContactEntry> entries = c.getPhoneAndSipEntries();
        return entries.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return contacts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return contacts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, which shift whenever rebuildGroups changes the list;
        // hasStableIds reports false accordingly.
        return groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // The same id test against groupIdBase selects the header or the contact layout type.
        Contact c = (Contact) getGroup(groupPosition);
        if (c.getContactIdAsInt() > groupIdBase) {
            return typeGroup;
        } else {
            return typeContact;
        }
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        Contact contact = (Contact) getGroup(groupPosition);
        if (getGroupType(groupPosition) == typeGroup) {
            View groupLayout = inflater.inflate(R.layout.view_contact_group, parent, false);
            TextView headerTextView = (TextView) groupLayout
                    .findViewById(R.id.view_list_header_title);
            ImageView indicatorImageView = (ImageView) groupLayout
                    .findViewById(R.id.group_indicator);
            // The bracket positions bound the span: if the resolved name is "A(3)", it runs from
            // index 1 at "(" to index 4, one past ")", so only "(3)" is shrunk to 70%.
            String value = contact.resolveName();
            SpannableString ss = new SpannableString(value);
            // Shrink the "(count)" part of the header
            ss.setSpan(new RelativeSizeSpan(0.7f), value.indexOf("("), value.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            headerTextView.setText(ss);
            return groupLayout;
        }

        // Contact rows are inflated on each call with a new holder, and the avatar text size is
        // applied before binding.
        ContactViewHolder holder = new ContactViewHolder();
        View row = inflater.inflate(R.layout.activity_contacts_lvitem, null);

        holder.checkBox = row.findViewById(R.id.contacts_item_radiobox);
        holder.nameView = row.findViewById(R.id.contacts_item_textView_displayname);
        holder.avatarText = row.findViewById(R.id.user_avatar_text);
        holder.avatarImage = row.findViewById(R.id.user_avatar_image);
        holder.typeIcon = row.findViewById(R.id.contacts_item_cotacttype);
        holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
        row.setTag(holder);
        bindContactView(holder, contact, (ListView) parent);
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Keeps the internal observer registered after any external one
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Android's DataSetObservable notifies the most recently registered observer first, so
        // re-adding dataObserver last makes rebuildGroups run before the newly registered observer
        // reads the group count. The unregister call relies on the constructor having registered
        // dataObserver already.
        unregisterDataSetObserver(dataObserver);
        super.registerDataSetObserver(observer);
        super.registerDataSetObserver(dataObserver);
    }

}
