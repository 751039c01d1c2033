/*
 * Shows the call history with one remote party: a date-grouped expandable list of calls, the
 * party's name and avatar, and, when the party is a saved contact, its numbers plus a footer with
 * favorite and organization details. onCreateView reads the remote id, group id, record count and
 * missed-only flag from the arguments; these set the query and the first row limit before
 * initViews builds the lists. The record loader started in onActivityCreated queries the history
 * view. onLoadFinished then rebuilds callRecords, regroups them into the map the call adapter
 * reads, and looks up the contact so updateDetailView can refresh the header. Show more, show less
 * and returning from new-contact creation all restart that same loader, so the list and header are
 * rebuilt together.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.ExpandListView;
import com.ellazo.view.MeasureExpandListView;
import com.ellazo.view.RoundedImageView;

import app.adapter.CallDetailAdapter;
import app.adapter.PhoneNumberAdapter;
import app.contact2.Contact;
import app.contact2.Contact.LabeledEntry;
import app.contact2.Contact.NameEntry;
import app.contact2.Contact.OrganizationEntry;
import app.contact2.ContactEntry;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryDetailFragment extends BaseFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		CompoundButton.OnCheckedChangeListener, ExpandableListView.OnChildClickListener {
	PhoneNumberAdapter phoneListAdapter;
	CallDetailAdapter callGroupAdapter;
	/**
	 * Handed to PhoneNumberAdapter in initViews and refilled in place by updateDetailView, so the
	 * adapter sees changes only while this same list object is kept.
	 */
	List<LabeledEntry> phoneItems = new ArrayList<>();
	MeasureExpandListView callDetailList;
	View detailFooter;
	ArrayList<CallRecord> callRecords = new ArrayList<>();
	ExpandListView phoneList;
	final int contactLoaderId = 3245;
	final int recordLoaderId = 3246;
	int remoteContactId;
	/**
	 * Stays -1 unless onCreateView finds a chat session for remoteId; it is then passed to the
	 * new-contact editor.
	 */
	int sessionRemoteId = -1;
	
	ContactType contactType = ContactType.CONTACT_TYPE_SYSTEM;
	int remoteId;
	int groupId;
	/**
	 * Overwritten from the arguments in onCreateView; it is compared with defaultLimit to decide
	 * whether show more and show less are offered at all.
	 */
	int recordCount = 1;
	boolean missedCallsOnly;
	boolean hasMoreRecords = false;
	/**
	 * Number of calls listed before show more is pressed. For example, a count of 7 first loads 4
	 * rows, while a count of 3 loads all 3 and hides both footer toggles.
	 */
	final int defaultLimit = 4;
	final int requestPickContact = 843;
	final int requestNewContact = 844;
	/**
	 * Built from the history_fragment_detail_limit string and a row count, then handed to the
	 * CursorLoader as its sort-order argument. Changing it has no effect until the record loader
	 * is restarted.
	 */
	String limitText = "";
	String phoneNumber;
	String displayName;
	View favoriteFooter;
	Contact contactDetail = null;
	RoundedImageView avatarImage = null;
	TextView avatarText = null;
	SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM-dd");
	/**
	 * The same map object is given to CallDetailAdapter. groupRecordsByDate clears and refills it
	 * rather than replacing it, which keeps the adapter bound to the current data.
	 */
	HashMap<String, List<CallRecord>> groupedRecords = new HashMap<>();

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Only calls flagged as having recordings react to a tap. The record rows are matched on
		// this call's id through the sessionid column.
		CallRecord r = (CallRecord) callGroupAdapter.getChild(groupPosition,
				childPosition);
		if (r.isHasRecords()) {
			String selection = "sessionid=" + r.getCallId();
			Cursor cursor = null;
			ArrayList<String> filenames = new ArrayList<String>();
			ContentResolver resolver = getActivity().getContentResolver();
			cursor = CursorUtils.query(resolver,
					PortDatabase.RecordsColumns.contentUri, null,
					selection, null, null);
			while (CursorUtils.moveToNext(cursor)) {
				// Rows without a filename column are skipped. Files that are no longer on disk are
				// also dropped, so only playable paths reach the records screen.
				int columnIndex = cursor.getColumnIndex("filename");
				if (columnIndex > -1) {
					String filename = cursor.getString(columnIndex);
					File file = new File(filename);
					if (file.exists()) {
						filenames.add(file.getAbsolutePath());
					}
				}
			}
			CursorUtils.close(cursor);
			// When every listed file is missing, a toast is shown instead of opening an empty
			// records screen.
			if (filenames.size() > 0) {
				Intent intent = new Intent(getActivity(),
						PortActivityRecords.class);
				intent.putExtra("sdfaf", filenames);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.record_cannot_find,
						Toast.LENGTH_LONG).show();
			}
		}
		// Returns false even after handling the tap, so the click is reported as not consumed.
		return false;
	}

	/**
	 * Inflates without attaching to a parent. The view is also stored in favoriteFooter, which
	 * updateFavoriteState checks for null to decide whether to inflate it again.
	 */
	private View inflateFooter() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		favoriteFooter = inflater.inflate(
				R.layout.activity_main_contact_fragment_detail_footer, null,
				false);

		return favoriteFooter;
	}

	private void initViews(View view) {
		phoneList = view
				.findViewById(R.id.activity_main_history_fragment_phones);
		avatarImage = view
				.findViewById(R.id.user_avatar_image);
		View audioCall = view.findViewById(R.id.fragment_detail_audio);
		View videoCall = view.findViewById(R.id.fragment_detail_video);
		View message =  view.findViewById(R.id.fragment_detail_message);
		audioCall.setOnClickListener(this);
		videoCall.setOnClickListener(this);
		message.setOnClickListener(this);
		// The message and video buttons are explicitly enabled, and the weight sum of 3 splits the
		// quick-link row between the audio, video and message buttons.
		LinearLayout quickLink = view.findViewById(R.id.llquicklink);
		View v = view.findViewById(R.id.fragment_detail_message);
		v.setEnabled(true);
		v = view.findViewById(R.id.fragment_detail_video);
		v.setEnabled(true);
		quickLink.setWeightSum(3);
		(avatarText = view.findViewById(R.id.user_avatar_text))
				.setOnClickListener(this);

		avatarText
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
						.getInteger(R.integer.detail_avatar_textsize));
		avatarImage.setOnClickListener(this);
		phoneListAdapter = new PhoneNumberAdapter(activity, phoneItems);
		phoneListAdapter.setClickListener(this);

		callDetailList = view
				.findViewById(R.id.activity_main_history_fragment_call_detail);
		callGroupAdapter = new CallDetailAdapter(activity, groupedRecords);
		callDetailList.setOnChildClickListener(this);

		final LayoutInflater inflater = LayoutInflater.from(activity);

		detailFooter = inflater.inflate(
				R.layout.activity_main_history_fragment_detail_foot, null);
		View footerShowMore = detailFooter
				.findViewById(R.id.history_detail_show_more);
		// hasMoreRecords is already set because onCreateView runs before onViewCreated. With a
		// count at or below defaultLimit, both toggles are hidden and get no listener.
		if (hasMoreRecords == false) {
			footerShowMore.setVisibility(View.GONE);
			detailFooter.findViewById(R.id.history_detail_show_less)
					.setVisibility(View.GONE);
		} else {
			footerShowMore.setOnClickListener(this);
			detailFooter.findViewById(R.id.history_detail_show_less)
					.setOnClickListener(this);
		}

		detailFooter.findViewById(R.id.hisroty_fragment_detail_newcontact)
				.setOnClickListener(this);
		detailFooter.findViewById(R.id.hisroty_fragment_detail_addtocontact)
				.setOnClickListener(this);
		// Both footers are added before their adapters are bound. The new-contact and
		// add-to-contact buttons start visible and are hidden later by updateDetailView once a
		// saved contact is found.
		callDetailList.addFooterView(detailFooter);
		callDetailList.bindAdapter(callGroupAdapter, true, true);
		favoriteFooter = inflateFooter();
		phoneList.addFooterView(favoriteFooter);
		phoneList.bindAdapter(phoneListAdapter, true);
	}

	/**
	 * Does nothing when the parent or the target TextView is missing. Null or empty text clears
	 * the field, so data from an earlier contact is not left showing.
	 */
	private void setTextIfPresent(View parentView, int resId, String text) {
		if (null == parentView) {
			return;
		}
		TextView tv = parentView.findViewById(resId);
		if (null == tv) {
			return;
		}
		if (TextUtils.isEmpty(text)) {
			tv.setText("");
		} else {
			tv.setText(text);
		}
	}

	/**
	 * Switches the header to the image avatar, but falls back to initials when the repository
	 * returns no photo for this contact id and type.
	 */
	private void showAvatarImage(Contact contact) {
		ImageView image = getView().findViewById(
				R.id.user_avatar_image);
		getView().findViewById(R.id.user_avatar_text).setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		Bitmap bitmap = ContactRepository.getPhoto(this.getActivity(),
				contact.getContactIdAsInt(), contact.getType());
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			showAvatarInitials(contact.resolveName());
		}
	}

	private void showAvatarInitials(String name) {
		getView().findViewById(R.id.user_avatar_image)
				.setVisibility(View.GONE);
		TextView text = getView().findViewById(
				R.id.user_avatar_text);
		text.setVisibility(View.VISIBLE);
		text.setText(StringUtils.getInitials(name));
	}

	/**
	 * Also receives clicks from phone rows, because initViews registers this fragment as the phone
	 * adapter's listener. For those ids, the SIP URI is read from the clicked view's tag.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_contact_fragment_detail_videocall: {
			String uri = (String) v.getTag();
			activity.makeInvite(uri, CallSession.VIDEO, ContactType.NONE, -1);
		}

			break;
		case R.id.activity_main_contact_fragment_detail_audiocall: {
			String uri = (String) v.getTag();
			activity.makeInvite(uri, CallSession.AUDIO, ContactType.NONE, -1);
		}
			break;
		case R.id.activity_main_contact_fragment_detail_sendmsg: {
			String uri = (String) v.getTag();
			PortActivityRecycleChat.startChatWithRemote(activity, uri,remoteContactId,contactType,displayName);
		}
			break;
		// The header call and message buttons act only once at least one call is loaded, because
		// they rely on phoneNumber or on the first loaded record.
		case R.id.fragment_detail_audio:
		{
			if (callGroupAdapter.getGroupCount() > 0) {
				activity.makeInvite(phoneNumber, CallSession.AUDIO,ContactType.NONE,-1);
			}
		}
		break;
		case R.id.fragment_detail_message:
		{
			if (callGroupAdapter.getGroupCount() > 0) {
				// Takes the first child of the first group the adapter reports and opens the chat
				// for that record's session id.
				CallRecord r = (CallRecord) callGroupAdapter.getChild(0, 0);
				PortActivityRecycleChat.startChatWithSession(activity, (int) r.getSid(), -1L);
			}
		}
		break;
		case R.id.fragment_detail_video:
		{
			if (callGroupAdapter.getGroupCount() > 0) {
				activity.makeInvite(phoneNumber, CallSession.VIDEO,ContactType.NONE,-1);
			}
		}
		break;
		// Opens the contact editor for a new contact. The name is prefilled with the URI part
		// extracted from phoneNumber, and the number with phoneNumber itself.
		case R.id.hisroty_fragment_detail_newcontact: {
			Intent contactEditIntent = new Intent();
			// sessionRemoteId comes from the chat session looked up in onCreateView and stays -1 when no
			// session was found.
			contactEditIntent.putExtra("remoteid", sessionRemoteId);
			contactEditIntent.putExtra("contactid", -1);
			contactEditIntent.putExtra("contactname", SipUriUtils.extractUri(phoneNumber));
			contactEditIntent.putExtra("contactphone", phoneNumber);
			contactEditIntent.setClass(activity, PortActivityContactEdit.class);
			startActivityForResult(contactEditIntent, requestNewContact);
		}
			break;
		case R.id.hisroty_fragment_detail_addtocontact: {
			final Intent intent = new Intent();
			intent.setClass(activity, PortActivityContactSelect.class);
			startActivityForResult(intent, requestPickContact);
		}
			break;
		// Widens the limit to the full recordCount and swaps the toggles. For example, a count of
		// 7 goes from 4 rows to 7 rows after the restart.
		case R.id.history_detail_show_more: {
			limitText = String.format(
					getString(R.string.history_fragment_detail_limit),
					recordCount);
			v.setVisibility(View.GONE);
			detailFooter.findViewById(R.id.history_detail_show_less)
					.setVisibility(View.VISIBLE);
			LoaderHelper.restartLoaderSafely(activity, loaderManager, recordLoaderId, null, this);
			break;
		}

		// Shrinks the limit back to the smaller of recordCount and defaultLimit, then reloads. For
		// example, a count of 7 returns to 4 rows.
		case R.id.history_detail_show_less: {
			limitText = String.format(
					getString(R.string.history_fragment_detail_limit),
					recordCount > defaultLimit ? defaultLimit : recordCount);
			v.setVisibility(View.GONE);
			detailFooter.findViewById(R.id.history_detail_show_more)
					.setVisibility(View.VISIBLE);
			LoaderHelper.restartLoaderSafely(activity, loaderManager, recordLoaderId, null, this);
			break;
		}
		}
	}

	/**
	 * Regroups from scratch on every load. All records are compared with the same "now", so the
	 * year test stays consistent across the whole pass.
	 */
	private void groupRecordsByDate(List<CallRecord> records) {
		Date now = new Date();
		groupedRecords.clear();
		for (CallRecord record : records) {
			final long time = record.getStartTime();
			final Date date = new Date(time);
			appendRecordToGroups(date, record, now);
			
		}
	}

	/**
	 * The key format depends on the year. A call from the current year is keyed by month and day
	 * only, and an older call by the full year-month-day date. As a result, calls on the same
	 * calendar day in different years land in separate groups.
	 */
	private void appendRecordToGroups(Date date, CallRecord record,Date now) {
		String key = "";
			if (date.getYear() == now.getYear()) { // same year
		
		key = monthDateFormat.format(date);
		
			} else {
			key = dayDateFormat.format(date);
			}
		// The first record for a key creates its list. Later records with that key are appended in
		// the order the cursor returned them.
		List<CallRecord> list = groupedRecords.get(key);
		if (null == list) {
			list = new ArrayList<CallRecord>();
			list.add(record);
			groupedRecords.put(key, list);
		} else {
			list.add(record);
		}
	}

	private void updateFavoriteState(Contact contact) {
		// Without a known contact, the favorite footer is detached and the field cleared, so it is
		// inflated again once a contact is known.
		if (null == contact || contact.getContactIdAsInt() == -1) {
			if (phoneList.getFooterViewsCount() > 0) {
				phoneList.removeFooterView(favoriteFooter);
				favoriteFooter = null;
			}
			return;
		}
		// Re-inflates and reattaches the footer when an earlier call with no contact removed it.
		if (null == favoriteFooter) {
			favoriteFooter = inflateFooter();
			phoneList.addFooterView(favoriteFooter);
		}
		CheckBox favorite = favoriteFooter
				.findViewById(R.id.fragment_detail_favorite);
		// The checkbox is disabled, so it only shows the state. A sort order of 1 is read as "in
		// favorites", and any other value as not.
		favorite.setEnabled(false);
		if (contact.getSortOrder() == 1) {
			setTextIfPresent(favoriteFooter,
					R.id.fragment_detail_favorite_description,
					getString(R.string.history_fragment_detail_in_favorite));
			favorite.setChecked(true);
		} else {
			setTextIfPresent(favoriteFooter,
					R.id.fragment_detail_favorite_description,
					getString(R.string.history_fragment_detail_not_favorite));
			favorite.setChecked(false);
		}
		// Only the first OrganizationEntry and the first NameEntry fill the footer. Null entries
		// and entries of other types are skipped.
		List<ContactEntry> list = contact.getOrganizationEntries();
		if (null != list) {
			for (ContactEntry entry : list) {
				if (null == entry) {
					continue;
				}
				if (entry instanceof OrganizationEntry) {
					final OrganizationEntry orgEntry = (OrganizationEntry) entry;
					setTextIfPresent(favoriteFooter,
							R.id.fragment_detail_department, orgEntry.getTitle());
					setTextIfPresent(favoriteFooter,
							R.id.fragment_detail_compony, orgEntry.getCompany());
					setTextIfPresent(favoriteFooter, R.id.fragment_detail_job,
							orgEntry.getDepartment());
					break;
				}
			}
		}
		list = contact.getNameEntries();
		if (null != list) {
			for (ContactEntry entry : list) {
				if (null == entry) {
					continue;
				}
				if (entry instanceof NameEntry) {
					final NameEntry nameEntry = (NameEntry) entry;
					setTextIfPresent(favoriteFooter,
							R.id.fragment_detail_familyname,
							nameEntry.getFamilyName());
					setTextIfPresent(favoriteFooter,
							R.id.fragment_detail_givingname,
							nameEntry.getGivenName());
					break;
				}
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Only record-loader results are handled. Every row rebuilds callRecords, and the remote
		// fields are overwritten per row, so the header reflects the last row returned.
		if (loader.getId() == recordLoaderId) {
			callRecords.clear();
			while (CursorUtils.moveToNext(c)) {
				CallRecord record = CallRecord.fromHistoryCursor(c);
				callRecords.add(record);

				remoteContactId = record.getRcontactId();
				contactType = record.getContactType();
				phoneNumber = record.getRemoteUri();
				displayName = record.getRemoteDisplayName();
				PortApplication.getLogger().log(
						"onLoadFinished",
						"mRemoteContactId" + remoteContactId + "mContactType"
								+ contactType);
				PortApplication.getLogger().log(
						"onLoadFinished",
						"RemoteDisname" + record.getRemoteDisplayName()
								+ "RemoteUri" + record.getRemoteUri());
			}
			groupRecordsByDate(callRecords);
			callDetailList.bindAdapter(callGroupAdapter, true, true);
			callGroupAdapter.notifyDataSetChanged();
			Contact contact = null;
			// A contact is looked up only for a positive id. Otherwise updateDetailView receives
			// null and falls back to the display name or URI.
			if (remoteContactId > 0) {
				contact = ContactRepository.getContact(activity, contactType,
						remoteContactId);
			}
			updateDetailView(contact);
		}
	}

	/**
	 * For a saved contact, this hides the add-contact buttons, refills the phone list from its
	 * phone and SIP entries that are LabeledEntry instances, and tries to show a photo. For an
	 * unknown party, it shows the buttons and initials built from the display name, falling back
	 * to the extracted URI when that name is empty.
	 */
	void updateDetailView(Contact contact) {
		String name = null;
		if (null != contact && contact.getContactIdAsInt() != -1) {
			name = contact.resolveName();
			if (detailFooter != null) {
				detailFooter
						.findViewById(R.id.hisroty_fragment_detail_newcontact)
						.setVisibility(View.GONE);
				detailFooter.findViewById(
						R.id.hisroty_fragment_detail_addtocontact)
						.setVisibility(View.GONE);
			}
			phoneItems.clear();
			List<ContactEntry> list = contact.getPhoneAndSipEntries();
			if (null != list) {
				for (ContactEntry entry : list) {
					if (null == entry) {
						continue;
					}
					if (entry instanceof LabeledEntry) {
						phoneItems.add((LabeledEntry) entry);
					}
				}
			}
			phoneListAdapter.notifyDataSetChanged();
			showAvatarImage(contact);
		} else {
			name = displayName;
			if (TextUtils.isEmpty(name)) {
		    	name=SipUriUtils.extractUri(phoneNumber);
			}
			if (detailFooter != null) {
				detailFooter
						.findViewById(R.id.hisroty_fragment_detail_newcontact)
						.setVisibility(View.VISIBLE);
				detailFooter.findViewById(
						R.id.hisroty_fragment_detail_addtocontact)
						.setVisibility(View.VISIBLE);
			}
			showAvatarInitials(name);
		}
		
		// Leaves the username view unchanged when no name could be resolved.
		if (name != null) {
			TextView username = getView().findViewById(
					R.id.activity_main_contact_fragment_detail_username);
			username.setText(name);
		}
		updateFavoriteState(contact);

	}

	/**
	 * Always removes this fragment. It returns false when there is no previous key, no stored
	 * previous fragment or no back container, and otherwise shows the previous fragment in that
	 * container and returns true.
	 */
	@Override
	public boolean onBackPressed(FragmentManager fragmentManager,
			Map<Integer, Fragment> fragments, Bundle bundle) {

		if (clearFragmentOnBack) {
			fragments.remove(fragmentKey);
		}
		fragmentManager.beginTransaction().remove(this).commit();
		BaseFragment fragment = (BaseFragment) fragments.get(previousKey);
		if (previousKey == -1 || fragment == null || backContainerId == -1) {
			return false;
		}

		this.showFragment(this.getActivity(), fragmentManager, fragments, backContainerId,
				fragment);

		return true;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onViewCreated, so the list views and adapters that onLoadFinished uses
		// already exist when results arrive.
		LoaderHelper.initLoaderSafely(activity, loaderManager, recordLoaderId, null, this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// After a contact is picked, its id and type, with -1 as the default when absent, are
		// passed to the editor together with this call's number, so the number can be added to the
		// existing contact.
		case requestPickContact: {
			if (resultCode == Activity.RESULT_OK) {
				int contactId = data.getIntExtra("contact_id", -1);
				int contactType = data.getIntExtra("contact_type", -1);
				Intent contactEditIntent = new Intent();
				contactEditIntent.putExtra("contactid", contactId);
				contactEditIntent.putExtra("contacttype", contactType);
				contactEditIntent.putExtra("contactname", SipUriUtils.extractUri(phoneNumber));
				contactEditIntent.putExtra("contactphone", phoneNumber);
				contactEditIntent.setClass(activity, PortActivityContactEdit.class);
				activity.startActivity(contactEditIntent);
			}
		}
			break;
		case requestNewContact: {
			// Reloads after the new-contact editor returns, so onLoadFinished can pick up a
			// contact now linked to the history rows and refresh the header.
			LoaderHelper.restartLoaderSafely(activity, loaderManager, recordLoaderId, null, this);
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null for any other loader id, and also when no default account exists. Otherwise it
	 * selects rows of the history view by session id and group, adding a connected=0 filter when
	 * only missed calls are wanted.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id != recordLoaderId) {
			return null;
		}
		if (null == AccountManager.getDefaultAccount(activity)) {
			return null;
		}
		String select = "sid=? AND _group=?";
		if (missedCallsOnly) {
			select += " AND connected=0";
		}
		String[] selectionArgs = { remoteId + "", groupId + "" };
		return new CursorLoader(
				activity,
				PortDatabase.ViewHistoryColumns.noGroupContentUri,
				null,
				select,
				selectionArgs,
				limitText
		);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// All arguments are read from the nested EXTRA_ARGS bundle. They must be set before the
		// view is built, because initViews and onCreateLoader both depend on them.
		remoteId = getArguments().getBundle("EXTRA_ARGS").getInt("detail_remote");
		recordCount = getArguments().getBundle("EXTRA_ARGS").getInt("detail_count");
		groupId = getArguments().getBundle("EXTRA_ARGS").getInt("detail_id");
		missedCallsOnly = getArguments().getBundle("EXTRA_ARGS").getBoolean("detail_mis");
		if (recordCount > defaultLimit) {
			hasMoreRecords = true;
		}
		limitText = String.format(getString(R.string.history_fragment_detail_limit),
				recordCount > defaultLimit ? defaultLimit : recordCount);
		ChatSession s = ChatStore.getSessionById(getActivity(), remoteId);
		if (null != s) {
			sessionRemoteId = s.getRemoteId();
		}
		return inflater.inflate(R.layout.activity_main_history_fragment_detail, null);
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Drops the loaded records and tells the call adapter to refresh when the record loader's data
	 * is released.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == recordLoaderId) {
			callRecords.clear();
			callGroupAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Home finishes the hosting activity. Every item, including unhandled ones, is reported as
	 * consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			activity.finish();
		return true;
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * initViews must run here, before the loader is started in onActivityCreated, because load
	 * results write into the views and adapters it creates.
	 */
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		initViews(rootView);
		setupToolbar(rootView, getString(R.string.title_historydetail), true);
	}

}
