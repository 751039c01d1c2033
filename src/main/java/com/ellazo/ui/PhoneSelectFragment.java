/*
 * Lets the user pick one contact number from the merged device and app-local contact lists and
 * returns it to the calling activity. Two loaders, the device one only with READ_CONTACTS, each
 * rebuild a map keyed by raw contact id, attach SIP addresses and phone numbers from further
 * queries, and then refill the list the expandable adapter shows. Search text restarts both
 * loaders with a name filter. Tapping a number toggles the selection kept in fields. The finish
 * menu item returns the selection as extras with RESULT_OK, and home returns RESULT_CANCELED.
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
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.androidcontacts.AndroidContacts;
import com.ellazo.androidcontacts.PhoneUris;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.HintSideBar;

import app.adapter.ContactGroupAdapter;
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

public class PhoneSelectFragment extends BaseFragment implements
		ExpandableListView.OnChildClickListener, ContactSideBar.OnTouchingLetterChangedListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * These ids are compile-time constants, which lets onCreateLoader and onLoadFinished use them
	 * as case labels.
	 */
	final int systemLoaderId = 152;
	final int localLoaderId = 153;
	ContactGroupAdapter adapter = null;
	/**
	 * Bundle key under which onQueryTextChange passes the search text to onCreateLoader.
	 */
	final String queryKey = "Constrain";
	List<Contact> contactGroups = new ArrayList<Contact>();
	/**
	 * Linked maps keep the cursor's sort-key order. They are keyed by raw contact id because the
	 * SIP and phone rows are matched to contacts by that id.
	 */
	HashMap<Integer, Contact> localContacts = new LinkedHashMap<Integer, Contact>();
	HashMap<Integer, Contact> systemContacts = new LinkedHashMap<Integer, Contact>();
	
	private ExpandableListView contactList;
	/**
	 * Current selection. A contact id of 0 or less means nothing is selected, and the finish
	 * action then refuses to return.
	 */
	int selectedContactId;
	int selectedContactType;
	String selectedName;
	String selectedNumber;

	private void initViews(View view) {
		contactList = view
				.findViewById(R.id.contacts_listView);

		// The adapter is built over this list. onLoadFinished refills the same list in place and
		// then calls notifyDataSetChanged.
		contactGroups.clear();
		contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new ContactGroupAdapter(activity, contactGroups);
		contactList.setAdapter(adapter);
		contactList.setOnChildClickListener(this);

		HintSideBar quickSideBar = view
				.findViewById(R.id.quick_searchbar);
		quickSideBar.setOnChooseLetterChangedListener(this);
	}

	@Override
	public void onLetterChanged(String word) {
		// Scans the groups in order and selects the first whose display name (the sort key) starts
		// with the letter; the match is case-sensitive. With groups "Anna" and "Bob", "B" selects
		// index 1. If nothing matches, the list does not move.
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			Contact group = (Contact) adapter.getGroup(i);
			String name = group.getDisplayName();
			if (TextUtils.isEmpty(name))
				continue;

			if (name.startsWith(word)) {
				contactList.setSelectedGroup(i);
				break;
			}
		}
	}

	@Override
	public void onTouchUp() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Device contacts load only with the permission. Local contacts always load.
		if (PermissionHelper.isPermissionGranted(getActivity(),
				Manifest.permission.READ_CONTACTS)) {
			LoaderHelper.initLoaderSafely(activity, loaderManager, systemLoaderId,
					null, this);
		}
		LoaderHelper.initLoaderSafely(activity, loaderManager, localLoaderId, null, this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// Clicking the checked child clears the selection. Any other child becomes the selection.
		// The contact type is not reset on clear, but the zero id already blocks finish.
		if (adapter.isChecked(id)) {
			adapter.setChecked(id, false);
			
			selectedNumber = null;
			selectedName = null;
			selectedContactId = 0;
		} else {
			adapter.setChecked(id, true);
			
			final Contact group = (Contact)adapter.getGroup(groupPosition);
			
			Contact.LabeledEntry child = (Contact.LabeledEntry) adapter.getChild(groupPosition,
					childPosition);
			// The number comes from the child's label. The name comes from resolveName rather than
			// the display name, which holds the sort key.
			selectedNumber = child.getLabel();
			selectedName = group.resolveName();
			selectedContactId = group.getContactIdAsInt();
			// The type is returned as its enum ordinal, so the receiver depends on the enum's
			// order.
			selectedContactType = group.getType().ordinal();
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		switch(id) {
		case systemLoaderId:
		{
			CursorLoader loader = null;

			// The first load has no bundle and so no filter. Searching "an" gives "display_name
			// LIKE ?" with "%an%", a substring match anywhere in the name.
			String queryTarget = bundle != null?bundle.getString(queryKey):"";

			String where = null;
			String[] whereArgs = null;
			if(!TextUtils.isEmpty(queryTarget)) {
				where = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
				whereArgs = new String[] {
					"%" + queryTarget + "%"
				};
			}

			// The column order matters: onLoadFinished reads id, name, photo id, sort key and raw
			// id by index 0 to 4.
			loader = new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
					new String[] { 
						ContactsContract.Contacts._ID, 
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_ID, 
						ContactRepository.getSortKeyColumn(),
						ContactsContract.Contacts.NAME_RAW_CONTACT_ID, }, where, whereArgs,
						ContactRepository.getSortKeyColumn() + " ASC"
			);

			return loader;
		}
		case localLoaderId:
		{
			CursorLoader loader = null;
			String queryTarget = bundle != null?bundle.getString(queryKey):"";

			String where = null;
			String[] whereArgs = null;
			if(!TextUtils.isEmpty(queryTarget)) {
				where = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
				whereArgs = new String[] {
					"%" + queryTarget + "%"
				};
			}

			loader = new CursorLoader(getActivity(), AndroidContacts.ContactQueryUris.uri,
					new String[] { 
						ContactsContract.Contacts._ID, 
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_ID,
						ContactRepository.getSortKeyColumn(),
						ContactsContract.Contacts.NAME_RAW_CONTACT_ID}, where, whereArgs,
                                        ContactRepository.getSortKeyColumn() + " ASC"
			);

			return loader;
		}
		}
		// An unknown loader id gets no loader.
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_phone_select, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.activity_main_phoneselect_fragment,
				null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent result = new Intent();
		switch (item.getItemId()) {
		case R.id.menu_phone_select_finish:
			// Finishing needs both a positive contact id and a non-empty number. Otherwise a toast
			// is shown and the screen stays open.
			if(selectedContactId <= 0 || TextUtils.isEmpty(selectedNumber)) {
				Toast.makeText(activity, R.string.invalidate_phone_number, Toast.LENGTH_SHORT).show();
				return true;
			}
			result.putExtra("contactid", selectedContactId);
			result.putExtra("contacttype", selectedContactType);
			result.putExtra("displayname", selectedName);
			result.putExtra("number", selectedNumber);
			activity.setResult(Activity.RESULT_OK, result);
			break;

		// The up arrow cancels. A previously made selection is not returned.
		case android.R.id.home:
			activity.setResult(Activity.RESULT_CANCELED, result);
			break;

		// Other items are consumed without finishing the activity.
		default:
			return true;
		}
		activity.finish();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return super.onQueryTextSubmit(query);
	}

	@Override
	public synchronized boolean onQueryTextChange(String sample) {
		Bundle bundle = new Bundle();
		bundle.putString(queryKey, sample);
		
		if (PermissionHelper.isPermissionGranted(getActivity(),
				Manifest.permission.READ_CONTACTS)) {
			LoaderHelper.restartLoaderSafely(activity, loaderManager, systemLoaderId,
					bundle, this);
		}
		LoaderHelper.restartLoaderSafely(activity, loaderManager, localLoaderId, bundle, this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);
		setupToolbar(view, this.getString(R.string.phone_selected));

		Toolbar toolbar = view.findViewById(R.id.toolBar);
		toolbar.setNavigationIcon(R.drawable.nav_back_ico);

		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch(loader.getId()) {
		case systemLoaderId:
		{
			String noNameString = getString(R.string.activity_main_contact_no_name);
			
			systemContacts.clear();
			while(CursorUtils.moveToNext(data)) {
				int id = data.getInt(0);
				String name = data.getString(1);
				int photoId = data.getInt(2);
				String sortKey = data.getString(3);
				int rawId = data.getInt(4);
				
				// A contact without a name gets the placeholder string, so it still has a name
				// when selected.
				if(TextUtils.isEmpty(name))
					name = noNameString;
				
				Contact contact = new Contact(id, name);
				contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
				// The display name holds the sort key, which onLetterChanged matches the
				// touched letter against.
				contact.setDisplayName(sortKey);
				if(photoId > 0) {
					contact.setPhotoId(photoId);
				}
				// Keyed by the contact's name raw id. SIP and phone rows below that belong to
				// other raw contacts find no entry and are dropped.
				systemContacts.put(rawId, contact);
			}

			// Reads every SIP address data row, not only those of the loaded contacts. Rows are
			// attached by raw id, and unmatched ones are skipped.
			Cursor sipAddressCursor = CursorUtils.query(this.getActivity().getContentResolver(), android.provider.ContactsContract.Data.CONTENT_URI, 
					new String[] {
							android.provider.ContactsContract.Data._ID,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.LABEL,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID
	                }, 
					android.provider.ContactsContract.Data.MIMETYPE + " =? ",
	                new String[]{
	                android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE 
	            }, null);
			while(CursorUtils.moveToNext(sipAddressCursor)) {
				int entryId = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.Data._ID));
				String address = sipAddressCursor.getString(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
				int type = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE));
				int rawId = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID));
				String label = null;
				// A label is read only for the custom type. Other types keep a null label.
				if(type == android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM) {
					label = sipAddressCursor.getString(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.LABEL));
				}
				Contact contact = systemContacts.get(rawId);
				if(contact != null)	{
					contact.addSipAddress(new Contact.SipAddressEntry(entryId, address, type, label));
				}
			}			
			CursorUtils.closeQuietly(sipAddressCursor);
			
			// Phone rows are queried without the search filter. Numbers of contacts that the name
			// filter excluded find no map entry and are ignored.
			Cursor phoneCursor = CursorUtils.query(this.getActivity().getContentResolver(),
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
						Phone._ID,
						Phone.TYPE,
						Phone.NUMBER,
						Phone.LABEL,
						Phone.RAW_CONTACT_ID,
						
					}, null, null, null);
			while(CursorUtils.moveToNext(phoneCursor)) {
				int phoneId = phoneCursor.getInt(0);
				int type = phoneCursor.getInt(1);
				String number = phoneCursor.getString(2);
				String label = phoneCursor.getString(3);
				int rawId = phoneCursor.getInt(4);

				Contact contact = systemContacts.get(rawId);
				if(contact != null) {
					contact.addPhone(new Contact.PhoneEntry(phoneId, number, type, label));
				}
			}
			CursorUtils.closeQuietly(phoneCursor);
			

			// The list is rebuilt from both maps, so the other loader's last result survives. Here
			// local contacts come first.
			contactGroups.clear();
			contactGroups.addAll(localContacts.values());
			contactGroups.addAll(systemContacts.values());
		}
		break;
		case localLoaderId:
		{
			// Mirrors the device branch, but reads from the app's own contact, data and phone URIs
			// and marks contacts as local.
			localContacts.clear();
			String noNameString = getString(R.string.activity_main_contact_no_name);
			while(CursorUtils.moveToNext(data)) {
				int id = data.getInt(0);
				String name = data.getString(1);
				int photoId = data.getInt(2);
				String sortKey = data.getString(3);
				int rawId = data.getInt(4);
				
				if(TextUtils.isEmpty(name))
					name = noNameString;
				
				Contact contact = new Contact(id, name);
				contact.setType(ContactType.CONTACT_TYPE_LOCAL);
				contact.setDisplayName(sortKey);
				if(photoId > 0)	{
					contact.setPhotoId(photoId);
				}
				localContacts.put(rawId, contact);
			}

			Cursor sipAddressCursor = CursorUtils.query(this.getActivity().getContentResolver(), AndroidContacts.DataQueryUris.uri, 
					new String[] {
							android.provider.ContactsContract.Data._ID,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.LABEL,
							android.provider.ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID
	                }, 
					android.provider.ContactsContract.Data.MIMETYPE + " =? ",
	                new String[]{
	                	android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE 
	            }, null);
			
			while(CursorUtils.moveToNext(sipAddressCursor)) {
				int entryId = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.Data._ID));
				String address = sipAddressCursor.getString(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
				int type = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE));
				int rawId = sipAddressCursor.getInt(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID));
				String label = null;
				if(type == android.provider.ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM) {
					label = sipAddressCursor.getString(sipAddressCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.LABEL));
				}

				Contact contact = localContacts.get(rawId);
				if(contact != null)	{
					contact.addSipAddress(new Contact.SipAddressEntry(entryId, address, type, label));
				}
			}
			CursorUtils.closeQuietly(sipAddressCursor);

			Cursor phoneCursor = CursorUtils.query(this.getActivity().getContentResolver(),
					PhoneUris.contentUri,
					new String[] {
						Phone._ID,
						Phone.TYPE,
						Phone.NUMBER,
						Phone.LABEL,
						Phone.RAW_CONTACT_ID,
					}, null, null, null);
			while(CursorUtils.moveToNext(phoneCursor)) {
				int phoneId = phoneCursor.getInt(0);
				int type = phoneCursor.getInt(1);
				String number = phoneCursor.getString(2);
				String label = phoneCursor.getString(3);
				int rawId = phoneCursor.getInt(4);

				Contact contact = localContacts.get(rawId);
				if(contact != null) {
					contact.addPhone(new Contact.PhoneEntry(phoneId, number, type, label));
				}
			}
			CursorUtils.closeQuietly(phoneCursor);
			
			// Here device contacts come first, so the merged order depends on which loader
			// finished last.
			contactGroups.clear();
			contactGroups.addAll(systemContacts.values());
			contactGroups.addAll(localContacts.values());
		}
		break;
		default:
			// An unknown loader leaves the list and adapter untouched.
			return;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the merged list is emptied. Both maps keep their entries until the next load clears
		// and rebuilds them.
		contactGroups.clear();
	}

	@Override
	public boolean onBackPressed(FragmentManager manager,
			Map<Integer, Fragment> fragments, Bundle savedInstanceState) {
		// Always returns false, leaving back handling to the caller, after optionally dropping
		// this fragment from the map.
		if (clearFragmentOnBack) {
			fragments.remove(fragmentKey);
		}
		return false;
	}

}
