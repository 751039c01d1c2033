/*
 * Shows a grouped, searchable list built from two contact sources and returns the tapped contact
 * to the calling activity. The system loader runs only when READ_CONTACTS is granted, while the
 * local loader always runs against the AndroidContacts URIs. Each finished cursor becomes Contact
 * objects, and SIP-address and phone rows are then queried and attached through contactsById. The
 * merged list is rebuilt as local entries followed by system entries. Search text restarts both
 * loaders with a name filter, and a child tap finishes the activity with the contact's id and type
 * ordinal.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.androidcontacts.AndroidContacts;
import com.ellazo.androidcontacts.PhoneUris;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.ContactViewHolder;
import com.ellazo.view.HintSideBar;

import app.adapter.ContactsAdapter;
import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactSelectFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ContactSideBar.OnTouchingLetterChangedListener, LoaderManager.LoaderCallbacks<Cursor> {

	private AllExpandListView listView;
	/**
	 * Arbitrary but distinct ids; onCreateLoader and onLoadFinished switch on them to tell the two
	 * sources apart.
	 */
	final int systemLoaderId = 1093;
	final int localLoaderId = 1095;
	ContactsAdapter adapter = null;
	/**
	 * Bundle key under which onQueryTextChange passes the search text and onCreateLoader reads it
	 * back.
	 */
	final String constrainKey = "Constrain";
	/**
	 * The list handed to the adapter; it is cleared and refilled in place rather than replaced.
	 */
	List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Per-source results are kept separately so that when one loader finishes, the other source's
	 * last result is still merged in.
	 */
	List<Contact> systemContacts = new ArrayList<Contact>();
	List<Contact> localContacts = new ArrayList<Contact>();
	/**
	 * Temporary index from raw contact id (cursor column 5) to Contact, filled during one cursor
	 * pass so that data rows, which carry RAW_CONTACT_ID, can be attached.
	 */
	HashMap<Integer, Contact> contactsById = new LinkedHashMap<Integer, Contact>();

	public ContactSelectFragment() {

	}

	private void initViews(View v) {
		listView = v.findViewById(R.id.contacts_listView);
		adapter = new ContactsAdapter(activity, contacts);
		// Re-expands every group whenever the adapter reports a change, so a reload never leaves
		// groups collapsed.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (listView != null) listView.expandAllGroups(adapter);
			}
		});
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		HintSideBar sideBar = v.findViewById(R.id.quick_searchbar);
		sideBar.setOnChooseLetterChangedListener(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Fallback title for contacts whose name column is empty.
		String no_name = getString(R.string.activity_main_contact_no_name);
		Cursor entries = null;
		switch (loader.getId()) {
		case systemLoaderId:
			systemContacts.clear();
			// Without the permission, systemContacts is left empty and the method returns before
			// the merge, so the adapter keeps showing the previous merged list.
			if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS) == false) {
				return;
			}
			// Columns follow the projection in onCreateLoader: 0 _ID, 1 DISPLAY_NAME, 2 phonetic
			// column, 3 SORT_KEY_ALTERNATIVE, 4 PHOTO_ID, 5 NAME_RAW_CONTACT_ID.
			while (CursorUtils.moveToNext(c)) {
				Contact contact = new Contact(c.getInt(0), TextUtils.isEmpty(c.getString(1)) ? no_name : c.getString(1));
				contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
				// Only a positive photo id is stored.
				if (c.getInt(4) > 0) {
					contact.setPhotoId(c.getInt(4));
				}
				contact.setDisplayName(c.getString(2));
				systemContacts.add(contact);
				contactsById.put(c.getInt(5), contact);
			}
			// The projection uses Phone names, but those resolve to the same generic data columns
			// that the SipAddress names read back below.
			entries = CursorUtils.query(getActivity().getContentResolver(), ContactsContract.Data.CONTENT_URI, new String[] {
					Phone._ID, ContactsContract.Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
					Phone.RAW_CONTACT_ID }, ContactsContract.Data.MIMETYPE + " =? ", new String[] { SipAddress.CONTENT_ITEM_TYPE }, null);
			while (CursorUtils.moveToNext(entries)) {
				int id = entries.getInt(entries.getColumnIndex(SipAddress._ID));
				String sipAddress = entries.getString(entries.getColumnIndex(SipAddress.SIP_ADDRESS));
				int type = entries.getInt(entries.getColumnIndex(SipAddress.TYPE));
				int contactId = entries.getInt(entries.getColumnIndex(Phone.RAW_CONTACT_ID));
				String label = null;
				// Only custom-type (0) entries get a label; if the lookup throws, the label stays
				// empty, and other types keep null.
				if (type == 0) {
					label = "";
					try {
						label = c.getString(entries.getColumnIndex(SipAddress.LABEL));
					} catch (Exception e) {
					}
				}
				// Rows whose raw contact is not in this load, for example because the search
				// filter excluded it, are skipped.
				Contact contact = contactsById.get(contactId);
				if (contact != null) {
					contact.addSipAddress(new Contact.SipAddressEntry(id, sipAddress, type, label));
				}
			}
			CursorUtils.close(entries);
			// All phone rows are read without a selection and matched to contacts in the same way,
			// by positional columns from this projection.
			entries = CursorUtils.query(getActivity().getContentResolver(), Phone.CONTENT_URI, new String[] { Phone._ID,
					Phone.TYPE, Phone.NUMBER, Phone.LABEL, Phone.RAW_CONTACT_ID }, null, null, null);
			while (CursorUtils.moveToNext(entries)) {
				int id = entries.getInt(0);
				int type = entries.getInt(1);
				String number = entries.getString(2);
				String label = entries.getString(3);
				int contactId = entries.getInt(4);
				Contact contact = contactsById.get(contactId);
				if (contact != null) {
					contact.addPhone(new Contact.PhoneEntry(id, number, type, label));
				}
			}
			CursorUtils.close(entries);
			// Cleared so that the next pass, from either source, cannot match rows against
			// contacts left over from this one.
			contactsById.clear();
			break;
		// Mirrors the system case against the AndroidContacts and PhoneUris URIs, with no
		// permission check.
		case localLoaderId:
			localContacts.clear();
			while (CursorUtils.moveToNext(c)) {
				int id = c.getInt(0);
				String name = c.getString(1);
				String sortKey = c.getString(2);
				String sortKeyAlt = c.getString(3);
				if (TextUtils.isEmpty(name)) name = no_name;
				Contact contact = new Contact(id, name);
				contact.setType(ContactType.CONTACT_TYPE_LOCAL);
				int photoId = c.getInt(4);
				if (photoId > 0) contact.setPhotoId(photoId);
				contact.setDisplayName(sortKey);
				localContacts.add(contact);
				contactsById.put(c.getInt(5), contact);
			}
			entries = CursorUtils.query(getActivity().getContentResolver(), AndroidContacts.DataQueryUris.uri,
					new String[] { Phone._ID, ContactsContract.Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
							Phone.RAW_CONTACT_ID }, ContactsContract.Data.MIMETYPE + " =? ",
					new String[] { SipAddress.CONTENT_ITEM_TYPE }, null);
			while (CursorUtils.moveToNext(entries)) {
				int id = entries.getInt(entries.getColumnIndex(SipAddress._ID));
				String sipAddress = entries.getString(entries.getColumnIndex(SipAddress.SIP_ADDRESS));
				int type = entries.getInt(entries.getColumnIndex(SipAddress.TYPE));
				int contactId = entries.getInt(entries.getColumnIndex(Phone.RAW_CONTACT_ID));
				String label = null;
				if (type == 0) {
					label = "";
					try {
						label = c.getString(entries.getColumnIndex(SipAddress.LABEL));
					} catch (Exception e) {
					}
				}
				Contact contact = contactsById.get(contactId);
				if (contact != null) {
					contact.addSipAddress(new Contact.SipAddressEntry(id, sipAddress, type, label));
				}
			}
			CursorUtils.close(entries);
			entries = CursorUtils.query(getActivity().getContentResolver(), PhoneUris.contentUri, new String[] {
					Phone._ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL, Phone.RAW_CONTACT_ID }, null, null, null);
			while (CursorUtils.moveToNext(entries)) {
				int id = entries.getInt(0);
				int type = entries.getInt(1);
				String number = entries.getString(2);
				String label = entries.getString(3);
				int contactId = entries.getInt(4);
				Contact contact = contactsById.get(contactId);
				if (contact != null) {
					contact.addPhone(new Contact.PhoneEntry(id, number, type, label));
				}
			}
			CursorUtils.close(entries);
			contactsById.clear();
			break;
		}
		// Local contacts come first. For example, 3 local and 5 system contacts give 8 entries,
		// with the local ones at indices 0–2.
		synchronized (contacts) {
			contacts.clear();
			contacts.addAll(localContacts);
			contacts.addAll(systemContacts);
		}
		// Fires the observer registered in initViews, which expands all groups.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> backStackList, Bundle b) {
		// In multiple-choice mode, back is consumed without leaving the screen.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			return true;
		}
		if (clearFragmentOnBack == true) backStackList.remove(fragmentKey);
		// This fragment is removed before the previous fragment is checked, so it is gone even
		// when false is returned for the caller to handle.
		fm.beginTransaction().remove(this).commit();
		BaseFragment previous = (BaseFragment) backStackList.get(previousKey);
		if (previousKey == -1 || previous == null || backContainerId == -1) return false;
		showFragment(getActivity(), fm, backStackList, backContainerId, previous);
		return true;
	}

	@Override
	public void onLetterChanged(String letter) {
		// Selects the first group whose title contains the letter anywhere, which is a substring
		// match and not a prefix match; if nothing matches, the selection is unchanged.
		int length = adapter.getGroupCount();
		for (int i = 0; i < length; i++) {
			String s = (String) adapter.getGroup(i);
			if (s.contains(letter)) {
				listView.setSelectedGroup(i);
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The local loader starts regardless of permission; the system one only with it.
		if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
			LoaderHelper.initLoaderSafely(activity, loaderManager, systemLoaderId, null, this);
		}
		LoaderHelper.initLoaderSafely(activity, loaderManager, localLoaderId, null, this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The chosen Contact is read from the tag on the row's checkbox; any other tag consumes
		// the click without setting a result.
		ContactViewHolder holder = (ContactViewHolder) v.getTag();
		Object tag = holder.checkBox.getTag();
		Contact contact = null;
		if (tag != null && tag instanceof Contact) {
			contact = (Contact) tag;
		}
		if (contact != null) {
			Intent data = new Intent();
			// The caller receives the numeric id plus the ContactType ordinal, which is needed to
			// tell which source the id belongs to.
			data.putExtra("contact_id", contact.getContactIdAsInt());
			data.putExtra("contact_type", contact.getType().ordinal());
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		String name = null;
		String selection = null;
		String[] selectionArgs = null;
		switch (id) {
		case systemLoaderId:
			// Returns a null loader for the system id when the permission is missing.
			if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS) == false) {
				break;
			}
			name = null;
			// A non-empty constraint becomes a substring LIKE filter, for example "ann" gives
			// "%ann%", which matches "Joanne"; an empty or absent constraint lists everything.
			if (args != null && TextUtils.isEmpty((name = args.getString(constrainKey))) == false) {
				selection = ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
				selectionArgs = new String[] { "%" + name + "%" };
			}
			// Column 2 and the sort order use the phonetic column here but the sort-key column for
			// the local source; onLoadFinished stores that column as the display name.
			loader = new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, new String[] {
					ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactRepository.getPhoneticColumn(), ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
					ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.NAME_RAW_CONTACT_ID }, selection,
					selectionArgs, ContactRepository.getPhoneticColumn() + " ASC");
			break;
		case localLoaderId:
			name = null;
			if (args != null && TextUtils.isEmpty((name = args.getString(constrainKey))) == false) {
				selection = ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
				selectionArgs = new String[] { "%" + name + "%" };
			}
			loader = new CursorLoader(getActivity(), AndroidContacts.ContactQueryUris.uri, new String[] {
					ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactRepository.getSortKeyColumn(), ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
					ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.NAME_RAW_CONTACT_ID }, selection,
					selectionArgs, ContactRepository.getSortKeyColumn() + " ASC");
			break;
		}
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent; the view is attached by the fragment framework.
		View v = inflater.inflate(R.layout.activity_contact_select_fragment, null);
		// Enables toolbar items to reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Empties only the merged list, not the per-source lists, and does not notify the adapter.
		contacts.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Home explicitly cancels, while the finish item closes without setting a result here;
			// every item returns true.
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		case R.id.menu_contact_select_finish:
			getActivity().finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String constraint) {
		// Restarting both loaders rebuilds the list from scratch with the new filter.
		Bundle args = new Bundle();
		args.putString(constrainKey, constraint);
		try {
			if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
				LoaderHelper.restartLoaderSafely(activity, loaderManager, systemLoaderId, args, this);
			}
			LoaderHelper.restartLoaderSafely(activity, loaderManager, localLoaderId, args, this);
		} catch (IllegalStateException e) {
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String search) {
		return super.onQueryTextSubmit(search);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// Views and the adapter must exist before the loaders started in onActivityCreated deliver
		// results, which use adapter.
		initViews(v);
		setupToolbar(v, getString(R.string.contact_select_contact), true);
	}
}
