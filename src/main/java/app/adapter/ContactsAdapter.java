/*
 * Groups contacts into sections by the first character of their display name for an expandable
 * list, and keeps a multi-select state beside them. regroupContacts rebuilds groupedContacts from
 * the contacts list at construction, on every data-set change through dataObserver, and when
 * update is called. Group and child positions index into the current key order of groupedContacts.
 * Selection is kept in selectedContacts by Contact and is not cleared by regrouping.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.openvox.voxcon.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ellazo.view.ContactViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import app.contact2.Contact;
import app.contact2.ContactType;
import app.util2.StringUtils;

public class ContactsAdapter extends  BaseExpandableListAdapter implements Observer {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Holds only selected contacts; deselecting removes the key, so the key set is the selection.
     */
    HashMap<Contact, Boolean> selectedContacts = new HashMap<>();
    /**
     * Marks each contact bound to a row at least once; entries are never removed.
     */
    HashMap<Contact, Boolean> renderedContacts = new HashMap<>();
    /**
     * Insertion order is the display order: regroupContacts refills it sorted, with "#" last.
     */
    LinkedHashMap<String, ArrayList<Contact>> groupedContacts = new LinkedHashMap<>();
    int avatarTextSize = 16;

    private List<Contact> contacts;
    private Drawable defaultAvatar;

    public ContactsAdapter( Context context, List<Contact> contacts){
        this.context = context;
        inflater = LayoutInflater.from(context);
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        defaultAvatar = context.getDrawable(R.drawable.set_about_logo);
        this.contacts = contacts;
        // The dataObserver initializer has already run, so it is non-null here; calling super
        // bypasses the override below, whose unregister step would fail for an observer not yet
        // registered.
        super.registerDataSetObserver(dataObserver);
        regroupContacts();
    }

    /**
     * Resets the avatar views first because rows are recycled; with a photo URI Glide loads the
     * image into the view, otherwise the initials avatar is shown.
     */
    private void bindAvatar(final ContactViewHolder holder, final Contact contact){

        holder.avatarImage.setVisibility(View.VISIBLE);


        holder.avatarImage.setImageBitmap(null);
        holder.avatarText.setVisibility(View.GONE);

        Uri thumbnailUri = contact.getPhotoUri(context);

        if(thumbnailUri != null){
            RequestBuilder<Drawable> request = Glide.with(context).load(thumbnailUri);
            if (request != null) {
                request.into(holder.avatarImage);
            }
        }
        else {
            bindNameAvatar(holder, contact);
        }

    }

    private void bindNameAvatar(ContactViewHolder holder, Contact contact){
        holder.avatarText.setText(contact.getShortKey());
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }

    private void bindContactItem(ContactViewHolder holder, Contact contact, ListView listView){
        String displayName = contact.resolveName();
        contact.getContactIdAsInt();
        holder.checkBox.setTag(contact);

        holder.nameView.setText(displayName);

        int choiceMode =  listView.getChoiceMode();

        // Checkboxes show only in multiple-choice mode, and their state comes from
        // selectedContacts rather than from the recycled view.
        if(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean isSelected = isSelected(contact);
            holder.checkBox.setChecked(isSelected);
        }
        else{
            holder.checkBox.setVisibility(View.GONE);
        }

        // Non-local contacts hide the type icon but keep its space (INVISIBLE, not GONE).
        holder.typeIcon.setVisibility(contact.getType() != ContactType.CONTACT_TYPE_LOCAL ? View.INVISIBLE : View.VISIBLE);

        if(contact.getPhotoIdValue() > 0){
            bindAvatar(holder, contact);
        }
        else {
            bindNameAvatar(holder, contact);
        }

    }

    DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged(){
                regroupContacts();
        }
    };

    /**
     * Buckets each contact by the uppercased first character of its display name, with names not
     * starting with a letter under "#". It then sorts the buckets by key ignoring case and moves
     * "#" last. Empty names are skipped, so those contacts are in no group and selectAll and
     * isAllSelected never see them. For "bob", "Anna", "9lives" the groups come out A, B, #.
     */
    private void regroupContacts(){
        groupedContacts.clear();

        // Holding the list's monitor keeps writers that lock the same list from changing it
        // mid-loop.
        synchronized (contacts) {
            for (Contact item : contacts) {
                String name = item.getDisplayName();

                if(StringUtils.isEmpty(name))
                    continue;

                String firstChar = name.substring(0, 1);

                if(!StringUtils.startsWithLetter(name)){
                    firstChar = "#";
                }
                else{
                    firstChar = firstChar.toUpperCase();
                }

                ArrayList<Contact> nameGroup = groupedContacts.get(firstChar);

                if (nameGroup == null) {
                    nameGroup = new ArrayList<Contact>();
                    groupedContacts.put(firstChar, nameGroup);
                }

                nameGroup.add(item);
            }

            Set<Map.Entry<String, ArrayList<Contact>>> entrySet = groupedContacts.entrySet();
            List<Map.Entry<String, ArrayList<Contact>>> entryList = new ArrayList<Map.Entry<String, ArrayList<Contact>>>(entrySet);
            // Cleared and refilled from the sorted entries because a LinkedHashMap keeps insertion
            // order, not key order.
            groupedContacts.clear();

            Collections.sort(entryList, new Comparator<Map.Entry<String, ArrayList<Contact>>>() {
                @Override
                public int compare(Map.Entry<String, ArrayList<Contact>> lhs, Map.Entry<String, ArrayList<Contact>> rhs) {
                    String left = lhs.getKey();
                    String right = rhs.getKey();

                    if(right != null) {
                        return left.compareToIgnoreCase(right);
                    }

                    return 1;
                }
            });


            for (Map.Entry<String, ArrayList<Contact>> entry : entryList) {
                groupedContacts.put(entry.getKey(), entry.getValue());
            }

            // move the "#" group to the end
            ArrayList<Contact> list = groupedContacts.get("#");

            // "#" sorts before letters when compared ignoring case, so after sorting it comes
            // first; removing and re-putting it moves it to the end of the insertion order.
            if(list != null) {
                groupedContacts.remove("#");
                groupedContacts.put("#", list);
            }
        }
    }

    public void clearSelection(){
        selectedContacts.clear();
    }

    public ArrayList<Contact> getSelectedContacts(){
        ArrayList<Contact> list = new ArrayList<>();
        list.addAll(selectedContacts.keySet());

        return list;
    }

    /**
     * Fails on the first grouped child missing from the selection; with no groups it returns true.
     */
    public boolean isAllSelected(){
        int size = this.getGroupCount();
        for(int i =0; i<size ; i++){
            int cSize = this.getChildrenCount(i);
            for(int j=0 ; j < cSize;j++){
                Contact contact = (Contact) this.getChild(i, j);
                if(!selectedContacts.containsKey(contact)){
                    return false;
                }
            }
        }
        return  true;
    }

    /**
     * A contact absent from the map gives null, whose unboxing into boolean throws; the catch
     * turns that into false.
     */
    public boolean isSelected(Contact contact){
        boolean isSelected = false;
        try{
            isSelected = selectedContacts.get(contact);
        }catch (NullPointerException ex){

        }
        return  isSelected;
    }

    /**
     * Updates the selection, then syncs the checkbox if a row view is passed; that view's tag must
     * be the ContactViewHolder set by getChildView.
     */
    public void setSelected(View convertView, Contact contact, boolean isSelected){
        if(isSelected){
            selectedContacts.put(contact, isSelected);
        }
        else{
            selectedContacts.remove(contact);
        }

        if(convertView != null){
            ContactViewHolder holder = (ContactViewHolder)convertView.getTag();
            holder.checkBox.setChecked(isSelected);
        }
    }

    public void selectAll(){
        selectedContacts.clear();
        int size = this.getGroupCount();
        for(int groupId =0; groupId<size ; groupId++){
            int cSize = this.getChildrenCount(groupId);
            for(int childId=0 ; childId < cSize;childId++){
                Contact contact = (Contact) this.getChild(groupId, childId);
                selectedContacts.put(contact, true);
            }
        }
    }



    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Maps a group position to its key by copying the key set to an array on each call; a
        // position past the last group throws.
        ArrayList<Contact> list =
                groupedContacts.get(groupedContacts.keySet().toArray()[groupPosition]);
        return list.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Contact contact = (Contact) getChild(groupPosition, childPosition);

        return contact.getContactIdAsInt();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;

        if(convertView == null){
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.activity_contacts_lvitem, null);
            holder.checkBox = convertView.findViewById(R.id.contacts_item_radiobox);
            holder.nameView = convertView.findViewById(R.id.contacts_item_textView_displayname);
            holder.avatarText=convertView.findViewById(R.id.user_avatar_text);
            holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
            holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            holder.typeIcon = convertView.findViewById(R.id.contacts_item_cotacttype);
            convertView.setTag(holder);
        }
        else{
            holder = (ContactViewHolder)convertView.getTag();
        }

        Contact contact = (Contact)getChild(groupPosition, childPosition);
        // The parent is cast to ListView for its choice mode; ExpandableListView is a ListView
        // subclass.
        bindContactItem(holder, contact, (ListView) parent);
        renderedContacts.put(contact, true);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Contact> list = groupedContacts.get(groupedContacts.keySet().toArray()[groupPosition]);
        return list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupedContacts.keySet().toArray()[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupedContacts.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.view_contact_group, parent, false);
        TextView header = convertView.findViewById(R.id.view_list_header_title);

        ImageView headerIcon = convertView.findViewById(R.id.group_indicator);
        String title = (String)getGroup(groupPosition)+"( "+ getChildrenCount(groupPosition) +" )";
        SpannableString ss = new SpannableString(title);
        // Shrinks the count to 70% size. For key "A" with 3 children the title is "A( 3 )", with
        // "(" at index 1 and ")" at index 5, so the span covers indexes 1 to 6, which is "( 3 )".
        ss.setSpan(new RelativeSizeSpan(0.7f), title.indexOf("("),title.indexOf(")")+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        header.setText(ss);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are plain positions, which shift when regrouping adds or removes a section.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    // keeps the internal regrouping observer registered after any external one
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable notifies from the last registered observer back to the first, so
        // keeping dataObserver last makes the regroup run before the external observer reads the
        // groups.
        this.unregisterDataSetObserver(dataObserver);
        super.registerDataSetObserver(observer);
        super.registerDataSetObserver(dataObserver);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only rebuilds the groups; registered observers are not notified.
        regroupContacts();
    }
}
