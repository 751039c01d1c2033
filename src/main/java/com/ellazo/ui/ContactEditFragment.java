/*
 * Lets the user edit one contact and save it either to the app's local contact store or to the
 * system contacts, through ContactRepository. onCreateView reads the target contact's id, type and
 * hints from the fragment arguments. onViewCreated then wires the views in initViews and fills
 * sipEntries and phoneEntries in loadContact; two EntryAdapter instances display those shared
 * lists, so every add or delete ends with notifyDataSetChanged. Row callbacks edit the lists,
 * remember stored rows that were removed, and keep the IM field tied to one SIP row through
 * selectedImId. Saving runs collectEditedContact, which marks new entries for insert and removed
 * ones for delete, then updates the stored contact or inserts a new one, asking first when the
 * chosen store differs from contactType, and finally writes the guard extension and the remote
 * record link.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.openvox.voxcon.R;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.SlideDeleteListView;
import com.ellazo.view.PhoneItemView;
import com.ellazo.view.GuardExtensionView;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.contact2.Contact;
import app.contact2.ContactEntry;
import app.contact2.ContactEntry.Action;
import app.contact2.ContactType;
import app.contact2.ContactRepository;
import app.contact2.PermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces so that the rows built in EntryAdapter report their clicks
 * and number edits back to this fragment.
 */
public class ContactEditFragment extends BaseFragment implements
        View.OnClickListener, SlideDeleteListView.OnItemActionListener,
        PhoneItemView.OnNumberChangeListener {

    /**
     * The same list objects back sipAdapter and phoneAdapter, so they must be changed in place and
     * never replaced. Stored rows keep their positive database ids; rows added on this screen get
     * negative ids from tempIdCounter.
     */
    List<ContactEntry> sipEntries = new ArrayList<ContactEntry>();
    List<ContactEntry> phoneEntries = new ArrayList<ContactEntry>();
    // phone number and sip num
    List<Contact.LabeledEntry> removedEntries = new ArrayList<>();
    /**
     * Created in initViews. loadContact and the footer listeners call notifyDataSetChanged on
     * them, so both must run after initViews.
     */
    EntryAdapter phoneAdapter = null;
    EntryAdapter sipAdapter = null;
    /**
     * Id of the contact being edited. A value of 0 or less means a new contact; this decides
     * between update and insert on save, and between close and delete on the delete button.
     */
    int contactId = -1;

    //保存个人其他信息（门锁/密码等）
    ContactExtension extensionRecord;
    /**
     * Ordinal of ContactType for the contact's source store, compared with CONTACT_TYPE_LOCAL and
     * CONTACT_TYPE_SYSTEM to pick the repository call.
     */
    int contactType;
    TextView extensionText;
    /**
     * Id of a row in PortDatabase's remote table. Only values above 0 make updateRemoteContact
     * write the saved contact's id into that row.
     */
    int remoteId;
    /**
     * When set, saveNewContact refuses to insert a contact without IM data, and the toolbar title
     * uses the friend strings.
     */
    boolean isFriend;

    /**
     * The contact as loaded from the repository, or null for a new one. collectEditedContact
     * reuses its IM, name and organization entries so that they keep their ids.
     */
    private Contact contact = null;
    String contactName = "";
    String contactPhone = "";
    /**
     * Cleared by onItemActionDone once a row's slide action has finished.
     */
    boolean busy = false;

    SlideDeleteListView phoneList;
    SlideDeleteListView sipList;
    String[] extensionTypes;

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemActionDone(View v) {
        busy = false;
    }

    /**
     * Request code for the IM picker. onActivityResult acts only on this code, and only on
     * RESULT_OK.
     */
    final int REQUEST_IM = 324;
    /**
     * Sentinel for selectedImId meaning the IM field is not tied to any SIP row.
     */
    final int NO_IM_ID = -4329;

    KeyListener keyListener = null;

    /**
     * Id of the SIP row whose label equals the IM field's text. loadContact and onActivityResult
     * set it by matching labels, and deleting that row clears both this id and the IM field.
     */
    int selectedImId = NO_IM_ID;

    // view to modify data
    void initViews(View view) {
        phoneList = view
                .findViewById(R.id.activity_main_contact_fragment_phones);
        sipList = view
                .findViewById(R.id.activity_main_contact_fragment_sips);
        extensionText = view
                .findViewById(R.id.activity_main_contact_fragment_lvitem_extension);
        extensionContainer = view.findViewById(R.id.activity_main_contact_fragment_edit_extension_content);

        view.findViewById(R.id.activity_main_contact_fragment_lvitem_extensiontype)
                .setOnClickListener(this::onClick);
        view.findViewById(R.id.activity_main_contact_fragment_delete)
                .setOnClickListener(this);
        //添加im的点击事件
        view.findViewById(R.id.ll_contact_fragment_edit_im).setOnClickListener(this);

        // Two separate footer views are inflated from the same layout because a view can have only
        // one parent. Each footer gets its own FooterAddListener and its own label.
        View footerSip = activity.getLayoutInflater().inflate(
                R.layout.activity_main_contact_fragment_edit_footer, null);
        View footerPhone = activity.getLayoutInflater().inflate(
                R.layout.activity_main_contact_fragment_edit_footer, null);

        // This footer goes under sipList and adds a SIP address row to sipEntries.
        footerSip.findViewById(R.id.contact_linkman_editor_add_phone)
                .setOnClickListener(new FooterAddListener(TYPE_SIP));
        ((TextView) footerSip.findViewById(R.id.contact_linkman_editor_lable_add_phone))
                .setText(R.string.activity_main_contact_fragment_edit_addsip);

        // This footer goes under phoneList and adds a phone row to phoneEntries.
        footerPhone.findViewById(R.id.contact_linkman_editor_add_phone)
                .setOnClickListener(new FooterAddListener(TYPE_PHONE));
        ((TextView) footerPhone.findViewById(R.id.contact_linkman_editor_lable_add_phone))
                .setText(R.string.activity_main_contact_fragment_edit_addphone);

        sipList.addFooterView(footerSip);
        phoneList.addFooterView(footerPhone);

        // The adapters wrap the fragment's own lists, not copies. That is what lets later list
        // edits appear after notifyDataSetChanged.
        sipAdapter = new EntryAdapter(activity, sipEntries);
        phoneAdapter = new EntryAdapter(activity, phoneEntries);
        sipList.setAdapter(sipAdapter, true);
        phoneList.setAdapter(phoneAdapter, true);
        // The extension section is always hidden here, so saveExtensionRecord normally finds no
        // guard view and keeps the stored record.
        view.findViewById(R.id.activity_main_contact_fragment_extension)
                .setVisibility(View.GONE);

    }

    /**
     * Writes the guard extension for a saved contact. Without an edited guard view, a stored
     * record stays as it is, and otherwise a record with empty door and visitor passwords is
     * upserted.
     */
    private void saveExtensionRecord(int contactId, ContactType contactType, int ext_sub_id) {
        ContactExtensionGuard extension;
        // Only a view tagged with the GUARD type counts as an edited form. showExtensionTypeDialog
        // is what adds such a view to extensionContainer.
        View v = extensionContainer.findViewWithTag(ContactExtension.ExtensionType.GUARD);
        if (v != null) {
            extension = ((GuardExtensionView) v).getData();
        } else if (ChatStore.getContactExtension(getContext(), contactId, contactType, ext_sub_id, ContactExtension.ExtensionType.GUARD) != null) {
            return;
        } else {
            extension = new ContactExtensionGuard();
            extension.setDoorPwd("");
            extension.setVisitorPwd("");
        }
        // Contact id, type and sub-id are set after the record is chosen, so the upsert always
        // targets the contact just saved.
        extension.setContactId(contactId);
        extension.setContactType(contactType);
        extension.setExtensionSubId(ext_sub_id);
        ChatStore.upsertContact(getContext(), extension);
    }

    /**
     * 点击”其他信息选服务类型“”
     */
    private void showExtensionTypeDialog() {
        // Lists extensionTypes. The chosen index is compared with the GUARD ordinal, so the
        // array's order must match the ExtensionType enum order.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.lable_extension_type);
        builder.setItems(extensionTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                extensionText.setText(extensionTypes[which]);
                if (which == ContactExtension.ExtensionType.GUARD.ordinal()) {
                    // Looks up the stored guard record with sub-id 1, the same sub-id that the
                    // save paths pass to saveExtensionRecord.
                    extensionRecord = ChatStore.getContactExtension(getContext(), contactId, ContactType.fromOrdinal(contactType), 1, ContactExtension.ExtensionType.GUARD);
                    GuardExtensionView view = new GuardExtensionView(getContext());

                    // The form is prefilled only when a record exists and really is of GUARD type;
                    // otherwise it starts empty.
                    if (extensionRecord != null && extensionRecord.getExtensionType() == ContactExtension.ExtensionType.GUARD) {
                        view.setData((ContactExtensionGuard) extensionRecord);
                    }
                    extensionContainer.addView(view);
                } else {
                    // Any other choice drops both the record and the form, so saveExtensionRecord
                    // then finds no guard view.
                    extensionRecord = null;
                    extensionContainer.removeAllViews();
                }
            }
        }).create();
        builder.show();
    }

    /**
     * Builds a fresh Contact carrying contactId and the entries to write, each with the action the
     * repository should take. Entries taken from the loaded contact keep their ids. New IM, name
     * and organization entries get id -1 and ACTION_ADD, and removed stored rows come back with
     * ACTION_DEL. It reads the form through getView(), so it works only while the layout exists.
     */
    private Contact collectEditedContact() {
        Contact contact = new Contact(contactId);
        String familyName = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_familyname)).getText().toString();
        String givingName = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_givingname)).getText().toString();
        String orgName = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_usercompany)).getText().toString();
        String orgDepart = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_userdepartment)).getText().toString();
        String orgTitle = ((EditText) getView().findViewById(R.id.activity_main_contact_fragment_edit_usertitle)).getText().toString();
        String imUserName = ((TextView) getView().findViewById(R.id.contact_fragment_edit_im)).getText().toString();

        // The loaded contact's SIP IM entry, if any, is reused so that clearing the field deletes
        // it and changing the field edits it.
        Contact.ImEntry im = null;
        if (this.contact != null) {
            im = this.contact.findSipEntry();
        }

        boolean imInvalid = TextUtils.isEmpty(imUserName);
        // Case by case: a stored IM with an empty field gets ACTION_DEL; a stored IM with text
        // gets the new data; no stored IM with text creates a new entry; no stored IM with an
        // empty field adds no IM at all.
        if (im != null) {
            if (imInvalid) {
                im.setAction(Action.ACTION_DEL);
            }

            im.setData(imUserName);
        } else if (!imInvalid) {
            // A new IM entry has id -1, the custom protocol constant and a fixed custom protocol
            // name.
            im = new Contact.ImEntry(-1, imUserName, 1, null);
            im.setProtocol(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
            im.setCustomProtocol("ellazo_sip");
            im.setAction(Action.ACTION_ADD);
        }

        if (im != null) {
            contact.addIm(im);
        }

        List<ContactEntry> nameEntries = null;
        Contact.NameEntry nameEntry = null;
        if (this.contact != null) {
            nameEntries = this.contact.getNameEntries();
            if (nameEntries != null) {
                // Only the first name entry is used. The loop breaks after one element and casts
                // it without a type check.
                for (ContactEntry candidate : nameEntries) {
                    nameEntry = (Contact.NameEntry) candidate;
                    break;
                }
            }
        }
        // Without a loaded name, a new entry with id -1 is added, even when both name fields are
        // empty.
        if (nameEntry == null) {
            nameEntry = new Contact.NameEntry(-1, null, 0, null);

            nameEntry.setAction(Action.ACTION_ADD);
        }
        nameEntry.setFamilyName(familyName);
        nameEntry.setGivenName(givingName);
        contact.addName(nameEntry);

        Contact.OrganizationEntry organization = null;
        if (this.contact != null) {
            List<ContactEntry> organizationEntries = this.contact.getOrganizationEntries();
            for (ContactEntry candidate : organizationEntries) {
                if (candidate != null && (candidate instanceof Contact.OrganizationEntry)) {
                    organization = (Contact.OrganizationEntry) candidate;
                    break;
                }
            }

            if (organization != null) {
                // update only
                organization.setCompany(orgName);
                // The department field's text is stored as title and the title field's text as
                // department. loadContact fills the fields the same crossed way, so a load
                // followed by a save keeps each value in the field it came from.
                organization.setTitle(orgDepart);
                organization.setDepartment(orgTitle);
            } else {
                // add only
                organization = new Contact.OrganizationEntry(-1, orgName,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK, null, orgDepart, orgTitle);
                // A new organization entry is filled with the same crossed mapping and is added
                // even when all three fields are empty.
                organization.setTitle(orgDepart);
                organization.setDepartment(orgTitle);

                organization.setAction(Action.ACTION_ADD);
            }

        } else {
            // With no loaded contact there is nothing to update, so the organization is always a
            // new ACTION_ADD entry.
            organization = new Contact.OrganizationEntry(-1, orgName,
                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK, null, orgDepart, orgTitle);
            organization.setTitle(orgDepart);
            organization.setDepartment(orgTitle);

            organization.setAction(Action.ACTION_ADD);
        }
        contact.addOrganization(organization);

        // Ids of 0 or below were never stored, so these rows are inserted.
        for (ContactEntry entry : sipEntries) {
            if (entry != null && (entry instanceof Contact.SipAddressEntry)) {
                Contact.SipAddressEntry sip = (Contact.SipAddressEntry) entry;
                // Temporary ids from tempIdCounter are negative, so every row added on this
                // screen, including the one loadContact appends, is marked ACTION_ADD. Rows with
                // stored ids keep their current action.
                if (sip.getId() <= 0) {
                    sip.setAction(Action.ACTION_ADD);
                }
                contact.addSipAddress(sip);
            }
        }

        // Ids of 0 or below mark rows to insert.
        for (ContactEntry entry : phoneEntries) {
            if (entry != null && (entry instanceof Contact.PhoneEntry)) {
                Contact.PhoneEntry phone = (Contact.PhoneEntry) entry;
                if (phone.getId() <= 0) {
                    phone.setAction(Action.ACTION_ADD);
                }
                contact.addPhone(phone);
            }
        }

        // onClick puts only entries with ids above 0 into removedEntries. Each one that passes
        // this check is returned with ACTION_DEL.
        for (Contact.LabeledEntry entry : removedEntries) {
            if (entry.getId() > -1) {
                entry.setAction(Action.ACTION_DEL);
                // Anything that is not a SIP address is cast to PhoneEntry, since only the SIP and
                // phone lists feed removedEntries.
                if (entry instanceof Contact.SipAddressEntry) {
                    contact.addSipAddress((Contact.SipAddressEntry) entry);
                } else {
                    contact.addPhone((Contact.PhoneEntry) entry);
                }
            }
        }

        return contact;
    }

    /**
     * Adds an empty row with the next temporary id, for example -1, then -2, then -3. TYPE_SIP
     * adds a SIP address row and TYPE_PHONE adds a phone row.
     */
    class FooterAddListener implements View.OnClickListener {
        final int type;

        FooterAddListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            // Both row types draw from the one tempIdCounter, so no two unsaved rows in either
            // list share an id. onClick and selectedImId rely on this when they match rows by id.
            switch (type) {
                case TYPE_SIP:
                    // Appending to the shared list and then notifying its adapter is what makes
                    // the new row appear.
                    sipEntries.add(new Contact.SipAddressEntry(
                            tempIdCounter--, "",
                            1,
                            ""));
                    sipAdapter.notifyDataSetChanged();
                    break;
                case TYPE_PHONE:
                    phoneEntries.add(new Contact.PhoneEntry(tempIdCounter--, "",
                            1,
                            ""));
                    phoneAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Being final and initialised from constants, these are constant expressions, which is what
     * allows them as case labels in FooterAddListener.
     */
    final int TYPE_SIP = 0;
    final int TYPE_PHONE = 1;
    /**
     * Next temporary id for unsaved rows. It only counts down from -1, so temporary ids never
     * equal stored ids above 0.
     */
    int tempIdCounter = -1;
    /**
     * Holds the extension forms added by showExtensionTypeDialog; saveExtensionRecord searches it
     * for the guard form.
     */
    LinearLayout extensionContainer;

    /**
     * Binds one list of entries to PhoneItemView rows and routes each row's callbacks to the
     * fragment.
     */
    class EntryAdapter extends BaseAdapter {
        EntryAdapter(Context context, List<ContactEntry> data) {
            items = data;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        List<ContactEntry> items;
        Context context;
        LayoutInflater inflater;

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, not entry ids, so they shift when a row is removed.
            return position;
        }

        @Override
        public View getView(final int position, View c, ViewGroup p) {
            View convertView = c;

            // Recycled views are reused as they are, so every bind below must reset the row's
            // entry and all of its listeners.
            if (null == convertView) {
                convertView = new PhoneItemView(activity);
            }

            PhoneItemView item = (PhoneItemView) convertView;

            // The entry is cast to LabeledEntry, so both lists may hold only labeled entries.
            item.setPhoneNumber((Contact.LabeledEntry) getItem(position));
            item.setIMTextWatcher(ContactEditFragment.this);
            item.setOnActionClick(ContactEditFragment.this);
            item.setOnDeleteClick(ContactEditFragment.this);

            return convertView;
        }

    }

    /**
     * Links a remote record to the saved contact by writing the contact's id and type ordinal into
     * the row whose id is remoteId. The display name is added only when it is not empty. A
     * remoteId of 0 or less skips the write entirely.
     */
    private void updateRemoteContact(int remoteId, long contactId, int contactType, String remoteDisplayName) {
        if (remoteId > 0) {

            ContentValues values = new ContentValues();
            values.put("rcontact_id", contactId);
            values.put("rcontact_type", contactType);
            if (!TextUtils.isEmpty(remoteDisplayName)) {
                values.put("remote_display_name", remoteDisplayName);
            }
            // The row URI is the table's content URI with remoteId appended, so the update is
            // scoped to that row by id.
            Uri uri = ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, remoteId);
            getActivity().getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Inserts the contact as a new one and returns its id. It returns -1 when a friend contact
     * lacks IM data, and passes through the repository's result when that is 0 or less. type picks
     * the insert call: CONTACT_TYPE_LOCAL uses insertSystemContact, and any other ordinal uses
     * insertRawContact.
     */
    long saveNewContact(Contact contact, int type) {

        Contact.ImEntry im = contact.findSipEntry();

        if (isFriend && (im == null || TextUtils.isEmpty(im.getData()))) {
            Toast.makeText(getActivity(), R.string.request_friend_im, Toast.LENGTH_SHORT).show();
            return -1;
        }

        int id = -1;
        if (type == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
            id = ContactRepository.insertSystemContact(activity, contact, null, true);
        } else {
            id = ContactRepository.insertRawContact(activity, contact, null);
        }

        if (id <= 0) {
            return id;
        }

        // After a successful insert, a fixed text message goes to the user part of the IM address,
        // for example 1001 taken from 1001@pbx.
        if (im != null) {
            String user = im.getData();

            if (user != null) {
                String[] userParts = user.split("@");
                // split drops trailing empty strings, so an address of only @ yields zero parts
                // and no message is sent. An empty address still yields one empty part.
                if (userParts.length > 0) {
                    activity.sipCallManager.sendMessage(userParts[0], "Hello me", true, -1);
                }
            }
        }

        return id;
    }

    public ContactEditFragment() {
    }

    /**
     * Fills the lists and form fields from the stored contact, or from contactName and
     * contactPhone for a new one. It needs the adapters from initViews and the layout from
     * getView(), which is why onViewCreated calls it right after initViews.
     */
    void loadContact() {
        // Ids of 0 or less skip the load and leave contact null. Any type other than
        // CONTACT_TYPE_SYSTEM reads from the local store.
        if (contactId > 0) {

            if (contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
                contact = ContactRepository.getSystemContact(activity, contactId);
            } else {
                contact = ContactRepository.getLocalContact(activity, contactId);
            }
        }

        if (contact != null) {

            // add sip to entries
            List<ContactEntry> sipAddrs = contact.getSipEntries();
            if (sipAddrs != null) {
                sipEntries.addAll(sipAddrs);
            }

            // One extra SIP row holding contactPhone is always appended after the stored rows,
            // with a temporary id and ACTION_ADD.
            ContactEntry entry = new Contact.SipAddressEntry(tempIdCounter--,
                    contactPhone,
                    1, "");
            entry.setAction(Action.ACTION_ADD);
            sipEntries.add(entry);

            // add phones to entries
            List<ContactEntry> phones = contact.getPhoneEntries();
            if (phones != null) {
                phoneEntries.addAll(phones);
            }

            List<ContactEntry> nameEntries = contact.getNameEntries();
            Contact.NameEntry nameEntry = null;
            // Unlike collectEditedContact, this loop skips entries that are null or not a
            // NameEntry and takes the first real one.
            for (ContactEntry candidate : nameEntries) {
                if (candidate != null && (candidate instanceof Contact.NameEntry)) {
                    nameEntry = (Contact.NameEntry) candidate;
                    break;
                }
            }

            if (null != nameEntry) {

                ((CursorEndEditTextView) getView()
                        .findViewById(R.id.activity_main_contact_fragment_edit_familyname))
                        .setTextCursorEnd(nameEntry.getFamilyName());

                ((CursorEndEditTextView) getView()
                        .findViewById(R.id.activity_main_contact_fragment_edit_givingname))
                        .setTextCursorEnd(nameEntry.getGivenName());

            }

            Contact.ImEntry im = this.contact.findSipEntry();
            TextView imText = getView().findViewById(R.id.contact_fragment_edit_im);

            if (im != null) {
                imText.setText(im.getData());

                // Ties selectedImId to the SIP row whose label matches the IM data. If several
                // rows match, the last one wins.
                for (ContactEntry row : sipEntries) {
                    if (row != null && (row instanceof Contact.SipAddressEntry)) {
                        Contact.SipAddressEntry sip = (Contact.SipAddressEntry) row;
                        if (sip.getLabel() != null && sip.getLabel().equals(im.getData())) {
                            selectedImId = sip.getId();
                        }
                    }
                }
            }

            // organizations
            List<ContactEntry> organizationEntries = contact.getOrganizationEntries();
            if (organizationEntries != null) {
                Iterator<ContactEntry> iterator = organizationEntries.iterator();
                // Only the first organization entry is read, and only when it is a real
                // OrganizationEntry. The crossed title and department mapping mirrors
                // collectEditedContact.
                if (iterator.hasNext()) {
                    ContactEntry candidate = iterator.next();
                    if (candidate != null && (candidate instanceof Contact.OrganizationEntry)) {
                        Contact.OrganizationEntry organization = (Contact.OrganizationEntry) candidate;
                        ((CursorEndEditTextView) getView()
                                .findViewById(R.id.activity_main_contact_fragment_edit_usercompany))
                                .setTextCursorEnd(organization.getCompany());

                        ((CursorEndEditTextView) getView()
                                .findViewById(R.id.activity_main_contact_fragment_edit_userdepartment))
                                .setTextCursorEnd(organization.getTitle());

                        ((CursorEndEditTextView) getView()
                                .findViewById(R.id.activity_main_contact_fragment_edit_usertitle))
                                .setTextCursorEnd(organization.getDepartment());
                    }
                }
            }
        } else {

            ((CursorEndEditTextView) getView()
                    .findViewById(R.id.activity_main_contact_fragment_edit_givingname))
                    .setTextCursorEnd(contactName);

            // For a new contact, the given-name field takes contactName and one SIP row holds
            // contactPhone. This row is not marked here, but its negative id makes
            // collectEditedContact mark it ACTION_ADD.
            sipEntries.add(new Contact.SipAddressEntry(tempIdCounter--,
                    contactPhone,
                    1, ""));

        }

        // Both adapters are notified, since either list may have grown.
        phoneAdapter.notifyDataSetChanged();
        sipAdapter.notifyDataSetChanged();
    }

    /**
     * Copies an edited row's new value into the IM field when the reported position equals
     * selectedImId; a null value shows as empty.
     */
    @Override
    public void onNumberChanged(int position, String value) {
        // The edited row's entry id is compared with selectedImId, the id of the row behind the IM.
        if (selectedImId == position) {
            ((TextView) getView().findViewById(R.id.contact_fragment_edit_im))
                    .setText(value != null ? value : "");
        }
    }

    @Override
    public boolean onBackPressed(FragmentManager manager,
                               Map<Integer, Fragment> containers, Bundle args) {
        // With clearFragmentOnBack set, the fragment's entry is dropped, so containers no longer
        // holds it.
        if (clearFragmentOnBack) {
            containers.remove(fragmentKey);
        }

        // The removal is committed before the parent is looked up, and it happens even when false
        // is returned.
        manager.beginTransaction().remove(this).commit();

        BaseFragment parent = (BaseFragment) containers.get(previousKey);

        // Returns true only when there is a previous key, a parent fragment in containers and a
        // back container to show it in.
        if (previousKey != -1 && parent != null) {
            if (backContainerId != -1) {
                showFragment(getActivity(), manager, containers, backContainerId, parent);

                return true;
            }
        }

        return false;
    }

    /**
     * Handles the IM picker's result: the chosen string becomes the IM field's text, and
     * selectedImId is then reset or matched again. Other request codes and non-OK results change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IM:

                    String value = data.getStringExtra("im_result");
                    ((TextView) getView().findViewById(R.id.contact_fragment_edit_im))
                            .setText(value);

                    // An empty choice unlinks the IM. A non-empty value that matches no SIP label
                    // leaves selectedImId as it was; when several labels match, the last one wins.
                    if (TextUtils.isEmpty(value)) {
                        selectedImId = NO_IM_ID;
                    } else {
                        for (ContactEntry entry : sipEntries) {
                            if (entry != null && (entry instanceof Contact.SipAddressEntry)) {
                                Contact.LabeledEntry sip = (Contact.LabeledEntry) entry;
                                if (!TextUtils.isEmpty(sip.getLabel())) {
                                    if (sip.getLabel().equals(value)) {
                                        selectedImId = sip.getId();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Tells the clicks apart by view id: a row's action button, the extension type row, the delete
     * button and the IM row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_main_contact_fragment_lvitem_action:
                // Each row's action view carries its entry as its tag. List.remove below uses the
                // entry's equals, not the row position.
                Contact.LabeledEntry entry = (Contact.LabeledEntry) v.getTag();

                // Deleting the row tied to the IM also empties the IM field, so
                // collectEditedContact then marks any stored IM entry for deletion.
                if (entry.getId() == selectedImId) {
                    selectedImId = NO_IM_ID;
                    ((TextView) getView().findViewById(R.id.contact_fragment_edit_im)).setText("");
                }

                // Only rows with stored ids are remembered for deletion; rows added on this screen
                // simply disappear.
                if (entry.getId() > 0) {
                    removedEntries.add(entry);
                }

                BaseAdapter adapter;
                // SIP rows live in sipEntries behind sipAdapter. Phone rows live in phoneEntries
                // behind phoneAdapter.
                if (entry instanceof Contact.SipAddressEntry) {
                    sipEntries.remove(entry);

                    adapter = sipAdapter;
                } else {
                    phoneEntries.remove(entry);

                    adapter = phoneAdapter;
                }

                adapter.notifyDataSetChanged();
                break;
            case R.id.activity_main_contact_fragment_lvitem_extensiontype:
                showExtensionTypeDialog();
                break;
            case R.id.activity_main_contact_fragment_delete:
                // A contact that was never stored just closes the screen. A stored one is deleted
                // from its store at once, with no confirmation, and the activity finishes with
                // RESULT_OK.
                if (contactId <= 0) {
                    close();
                } else {
                    if (contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
                        ContactRepository.deleteSystemContact(activity, contactId);

                    } else {
                        ContactRepository.deleteLocalContact(activity, contactId);
                    }

                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                break;

            case R.id.ll_contact_fragment_edit_im:

                TextView imText = getView().findViewById(R.id.contact_fragment_edit_im);
                Intent intent = new Intent(activity, PortActivityImSelect.class);

                // Index 0 of the picker list is the no-number option, so SIP labels start at index
                // 1, which is why count starts at 1.
                ArrayList<String> list = new ArrayList<String>();
                list.add(getString(R.string.select_no_number));

                int index = -1;
                int count = 1;
                final String currentIm = imText.getText().toString();
                // The cast assumes every row in sipEntries is a LabeledEntry. Rows with an empty
                // label are neither listed nor counted, so count is the row's place in the list.
                for (ContactEntry row : sipEntries) {
                    Contact.LabeledEntry labeledEntry = (Contact.LabeledEntry) row;
                    if (!TextUtils.isEmpty(labeledEntry.getLabel())) {
                        if (labeledEntry.getLabel().equals(currentIm)) {
                            index = count;
                        }

                        list.add(labeledEntry.getLabel());
                        count += 1;
                    }
                }

                // An IM value that matches no label is appended and preselected. Example: labels
                // a, empty, b with current IM b give [none, a, b] and index 2; current IM c gives
                // [none, a, b, c] and index 3; an empty current IM leaves index at -1.
                if (index <= -1) {
                    if (!TextUtils.isEmpty(currentIm)) {
                        list.add(currentIm);
                        index = list.size() - 1;
                    }
                }

                // The picker gets the preselected index and the option list. Its answer comes back
                // in onActivityResult under REQUEST_IM.
                intent.putExtra("im_default", index);
                intent.putStringArrayListExtra("im_selector", list);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_IM);
                break;
        }

    }

    /**
     * Order matters here: initViews must create the adapters and footers before loadContact fills
     * them and notifies the adapters.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title shows friend or contact, and edit or add, where a contactId above 0 means
        // edit.
        setupToolbar(view,
                getString(isFriend ? (contactId > 0 ? R.string.edit_fragment_editfriend : R.string.edit_fragment_addfriend) :
                        (contactId > 0 ? R.string.edit_fragment_editcontact : R.string.edit_fragment_addcontact)),
                true);
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadContact();
        setupToolbar(view, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contactedit, menu);
        menu.findItem(R.id.menu_contact_savelocoal);
    }

    /**
     * Returns true for every item, handled or not, so the menu event is always treated as consumed
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button finishes the activity without saving.
            case android.R.id.home:
                activity.finish();
                return true;
            case R.id.menu_contact_savelocoal: {
                // save to local
                long result = -1;
                // Validation runs before any write, so a form with no data only shows a toast.
                Contact edited = collectEditedContact();
                if (edited.hasNoData()) {
                    Toast.makeText(getActivity(), R.string.invalidate_contact_data, Toast.LENGTH_SHORT).show();
                    return true;
                }


                // Three cases. A stored local contact is updated in place. A contact of any other
                // type is copied as a new local contact after confirmation. A new local contact is
                // inserted directly.
                if (contactId > 0 && contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
                    ContactRepository.updateLocalContact(activity, edited, null);
                    result = contactId;
                } else if (contactType != ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
                    // On this path result stays -1, so the block after the branches does nothing.
                    // The dialog's positive button performs the save, the extension write, the
                    // remote link and the finish itself; cancelling keeps the screen open.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.string_tips)
                            .setMessage(R.string.edit_fragment_savelocal)
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(
                                    getActivity().getResources().getString(
                                            android.R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();

                                            long id = saveNewContact(edited,
                                                    ContactType.CONTACT_TYPE_LOCAL.ordinal());
                                            // Only a successful insert writes the extension, links
                                            // the remote record and closes; a failed one leaves
                                            // the screen open.
                                            if (id >= 0) {
                                                saveExtensionRecord((int) id, ContactType.CONTACT_TYPE_LOCAL, 1);
                                                updateRemoteContact(remoteId, id, ContactType.CONTACT_TYPE_LOCAL.ordinal(), edited.resolveName());
                                                getActivity().finish();
                                            }
                                        }
                                    }).show();
                } else {
                    result = saveNewContact(edited,
                            ContactType.CONTACT_TYPE_LOCAL.ordinal());
                    updateRemoteContact(remoteId, result, ContactType.CONTACT_TYPE_LOCAL.ordinal(), edited.resolveName());
                }

                // Reached after an update or a direct insert. A negative result, such as the -1
                // for a friend without IM, keeps the screen open.
                if (result >= 0) {
                    // The saved id gets its guard extension with sub-id 1, matching the lookup in
                    // showExtensionTypeDialog.
                    saveExtensionRecord((int) result, ContactType.CONTACT_TYPE_LOCAL, 1);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    return true;
                }
            }
            return true;
            case R.id.menu_contact_savesys: {
                // save to system
                if (!PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                    // Without WRITE_CONTACTS nothing is collected or saved; a permission request
                    // with code 100 is made instead.
                    PermissionHelper.requestPermissionFromFragment(this,
                            Manifest.permission.WRITE_CONTACTS,
                            getString(R.string.contact_permission_need),
                            100);
                    return true;
                } else {
                    long result = -1;

                    Contact edited = collectEditedContact();

                    if (edited.hasNoData()) {
                        Toast.makeText(getActivity(), R.string.invalidate_contact_data, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Same three cases as the local save, with the system store as target: update
                    // a stored system contact, confirm and then copy a contact of any other type,
                    // or insert a new system contact directly.
                    if (contactId > 0 && contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
                        ContactRepository.updateSystemContact(activity, edited, null);

                        result = contactId;
                    } else if (contactType != ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(R.string.string_tips)
                                .setMessage(R.string.edit_fragment_savesys)
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();

                                                // With the system ordinal, saveNewContact takes its
                                                // insertRawContact branch.
                                                long id = saveNewContact(edited,
                                                        ContactType.CONTACT_TYPE_SYSTEM.ordinal());

                                                if (id >= 0) {
                                                    saveExtensionRecord((int) id, ContactType.CONTACT_TYPE_SYSTEM, 1);
                                                    updateRemoteContact(remoteId, id, ContactType.CONTACT_TYPE_SYSTEM.ordinal(), edited.resolveName());
                                                    getActivity().finish();
                                                }
                                            }
                                        }).show();
                    } else {
                        result = saveNewContact(edited,
                                ContactType.CONTACT_TYPE_SYSTEM.ordinal());

                        updateRemoteContact(remoteId, result, ContactType.CONTACT_TYPE_SYSTEM.ordinal(), edited.resolveName());
                    }

                    if (result >= 0) {
                        saveExtensionRecord((int) result, ContactType.CONTACT_TYPE_SYSTEM, 1);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        return true;
                    }
                }
            }
            return true;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The edit target comes from the EXTRA_ARGS bundle inside the arguments, so the arguments
        // must be set before the fragment is shown.
        Bundle args = getArguments().getBundle("EXTRA_ARGS");
        extensionTypes = getActivity().getResources().getStringArray(R.array.extension_type);

        // Without that bundle, contactId stays -1 and contactType 0. A bundle without the
        // contactid key gives 0 from getInt. Either way the screen works as adding a new contact.
        if (args != null) {
            contactType = args.getInt("contacttype");
            contactId = args.getInt("contactid");
            remoteId = args.getInt("remoteid");
            contactName = args.getString("contactname");
            contactPhone = args.getString("contactphone");
            //是否添加好友
            isFriend = args.getBoolean("friend");
        }

        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        return inflater.inflate(R.layout.activity_main_contact_fragment_edit, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
