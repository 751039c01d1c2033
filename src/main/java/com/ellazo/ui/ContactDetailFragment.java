/*
 * Shows one contact's details, chosen by the id and type read from the "EXTRA_ARGS" bundle in the
 * fragment arguments. System and local contacts are loaded with a cursor loader from the matching
 * provider, and network and extension contacts are looked up in ContactRepository in
 * onViewCreated. Either way the result lands in the shared contact field, and bindContact copies
 * it into the header, the phone list and the footer. bindContact uses phoneAdapter and getView(),
 * so it only works after initViews has run. The click handlers then read phoneItems and contact to
 * place calls, open chats, crop or clear the avatar, toggle the favorite and start the editor.
 */
package com.ellazo.ui;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.openvox.voxcon.R;
import com.ellazo.androidcontacts.LocalContactsContract;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallSession;
import com.ellazo.view.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.adapter.PhoneNumberAdapter;
import app.contact2.Contact;
import app.contact2.ContactEntry;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.PermissionHelper;
import app.contact2.SipAccount;
import app.util2.PresenceStatus;
import app.util2.SipUriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactDetailFragment extends BaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Lists the phone and SIP entries; the footer added in initViews holds the favorite switch,
     * organization and name fields.
     */
    private ListView phoneListView;
    private PhoneNumberAdapter phoneAdapter;
    /**
     * Taken from the arguments and used as the row id in provider URIs, as the id for photo and
     * starred writes, and cast to int for calls and chats.
     */
    private long contactId;
    /**
     * Stays NONE until onCreateView reads the arguments, then picks the loader, the provider, the
     * favorite handling and the menu items.
     */
    private ContactType contactType = ContactType.NONE;
    /**
     * Backing list for phoneAdapter, emptied and refilled on each bindContact; its first entry is
     * the target of the top audio, video and message buttons.
     */
    private List<Contact.LabeledEntry> phoneItems = new ArrayList<Contact.LabeledEntry>();
    /**
     * The two loader ids are also case labels in onLoadFinished, which tells them apart to know
     * which provider the cursor came from.
     */
    private final int localLoaderId = 3241;
    private final int systemLoaderId = 3242;
    private String username;
    View footerView;
    /**
     * Request code used when starting the editor; onActivityResult finishes the host activity when
     * a result with this code comes back OK.
     */
    final int editRequestCode = 32741;
    /**
     * Minimum gap passed to isClickAllowed, so repeated taps within one second on the guarded
     * buttons are ignored.
     */
    final int clickIntervalMillis = 1000; //one second

    /**
     * Last loaded or looked-up contact; it stays null until a load or lookup succeeds, and
     * handlers that need it check for null first.
     */
    Contact contact = null;
    RoundedImageView avatarImage = null;
    TextView avatarText = null;

    /**
     * Inflates the footer with a null parent so it is not attached yet; initViews adds it to the
     * list and bindContactDetails later fills it.
     */
    private View createFooterView()
	{
        footerView = LayoutInflater.from(activity)
				.inflate(R.layout.activity_main_contact_fragment_detail_footer, null, false);
        
        return footerView;
	}
    
    /**
     * Makes this fragment the click listener for the three quick-action buttons, both avatar views
     * and, through the adapter, the list rows, so every tap goes to onClick.
     */
    private void initViews(View view){
    	phoneListView = view
				.findViewById(R.id.activity_main_contact_fragment_detail_phone);
        
		avatarImage = view.findViewById(R.id.user_avatar_image);

        view.findViewById(R.id.fragment_detail_audio).setOnClickListener(this);
        view.findViewById(R.id.fragment_detail_video).setOnClickListener(this);
        view.findViewById(R.id.fragment_detail_message).setOnClickListener(this);
        
        LinearLayout quickLink = view.findViewById(R.id.llquicklink);

		view.findViewById(R.id.fragment_detail_message).setEnabled(true);
		view.findViewById(R.id.fragment_detail_video).setEnabled(true);

		quickLink.setWeightSum(3);
        
        avatarText = view.findViewById(R.id.user_avatar_text);
        avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.detail_avatar_textsize));
        avatarText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        
		// bindContact refills phoneItems and then calls notifyDataSetChanged on this adapter to
		// redraw the rows.
		phoneAdapter = new PhoneNumberAdapter(activity, phoneItems);
		phoneAdapter.setClickListener(this);
		phoneListView.setAdapter(phoneAdapter);
		
		footerView = createFooterView();
		phoneListView.addFooterView(footerView);
    }

    /**
     * Does nothing when the view is null or has no TextView with that id; null or empty text is
     * shown as an empty string.
     */
    private void setTextOrEmpty(View view, int id, String text)
    {	
    	if (null == view)
    		return ;
    	
    	TextView textView = view.findViewById(id);
    	if (textView != null)
    	{
    		text = TextUtils.isEmpty(text) ? "" : text;
    		textView.setText(text);
    	}
    }
    
    /**
     * Shows the items of the given string array. Item 0 starts the crop flow and item 1 removes
     * the photo by saving a null bitmap, by raw id for system contacts and by contact id for local
     * ones. Item 1 changes nothing for other types or before a contact is loaded.
     */
    private void showAvatarOptions(int arrayId) {
    	new AlertDialog.Builder(getActivity())
				.setItems(arrayId,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									startAvatarCrop();
									break;
								case 1:
									if (null == contact)
									{
										break;
									}
									if (contact.getType() == ContactType.CONTACT_TYPE_SYSTEM) {
										ContactRepository.savePhotoByRawId(activity, null, contactId);
									} else if (contact.getType() == ContactType.CONTACT_TYPE_LOCAL) {
										ContactRepository.savePhotoByContactId(activity, null, contactId);
									}
									break;
								default:
									break;
								}
							}
						}).setTitle(R.string.str_set_avarta)
				.show();
    }
    
    /**
     * Opens the cropper with an oval, square (1:1) crop at a requested 240 by 240 pixels; the
     * result is handled under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE in onActivityResult.
     */
    private void startAvatarCrop() {
    	CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.OFF)
				.setActivityTitle(getString(R.string.str_set_avarta))
				.setCropShape(CropImageView.CropShape.OVAL)
				.setCropMenuCropButtonTitle(getString(R.string.string_finish))
				.setRequestedSize(240, 240).setAspectRatio(1, 1)
				.setToolbarColor(R.color.ellazo_color_toobar_gray)
				.setToolbarNavigationIcon(R.drawable.nav_back_ico)
				.setCropMenuCropButtonTextStyle(R.color.ellazo_color_blue, 12)
				.start(getActivity());
    }
    
    /**
     * Fills the footer from the contact and returns at once if the footer was never created.
     */
    private void bindContactDetails(Contact contact)
    {
    	if (null == footerView)
			return ;

		// Network and extension contacts have no favorite row; for the other types the checkbox
		// and its label follow sortOrder, where 1 means starred.
		if (ContactType.CONTACT_TYPE_NETWORK == contactType
				|| ContactType.CONTACT_TYPE_EXTENSION == contactType)
        	footerView.findViewById(R.id.rl_fragment_detail_favorite).setVisibility(View.GONE);
        else
    	{	
	    	CheckBox favorite = footerView
					.findViewById(R.id.fragment_detail_favorite);
			favorite.setOnCheckedChangeListener(this);
	    	if (contact.getSortOrder() == 1) {
	    		setTextOrEmpty(footerView, R.id.fragment_detail_favorite_description,
	    				getString(R.string.activity_main_contact_fragment_detail_rmfavorite));
	    		favorite.setChecked(true);
	        } else {
	        	setTextOrEmpty(footerView, R.id.fragment_detail_favorite_description,
	        			getString(R.string.activity_main_contact_fragment_detail_addfavorite));
	        	favorite.setChecked(false);
	        }
    	}
    	
    	// Only the first OrganizationEntry in the list is used; null items and other entry types
    	// are skipped.
    	List<ContactEntry> list = contact.getOrganizationEntries();
    	Contact.OrganizationEntry organizationEntry = null;
    	
		if (list != null) {
			for (ContactEntry contactEntry : list) {
				if (null != contactEntry
						& contactEntry instanceof Contact.OrganizationEntry) {
					organizationEntry = (Contact.OrganizationEntry) contactEntry;
					break;
				}
			}
		}
    	
		if (null != organizationEntry) {
			setTextOrEmpty(footerView,
					R.id.fragment_detail_department, organizationEntry.getTitle());
			setTextOrEmpty(footerView, R.id.fragment_detail_compony,
					organizationEntry.getCompany());
			setTextOrEmpty(footerView, R.id.fragment_detail_job,
					organizationEntry.getDepartment());
		} else {
			// Clearing the fields when no entry exists keeps values from an earlier bind from
			// staying on screen.
			setTextOrEmpty(footerView,
					R.id.fragment_detail_department, "");
			setTextOrEmpty(footerView, R.id.fragment_detail_compony, "");
			setTextOrEmpty(footerView, R.id.fragment_detail_job, "");
		}
    	
    	// Same first-match search as above, this time for the name entry that fills the family and
    	// given name fields.
    	List<ContactEntry> nameEntries = contact.getNameEntries();
    	Contact.NameEntry nameEntry = null;
    	if (nameEntries != null) {
			for (ContactEntry contactEntry : nameEntries) {
				if (null != contactEntry
						& contactEntry instanceof Contact.NameEntry) {
					nameEntry = (Contact.NameEntry) contactEntry;
					break;
				}
			}
		}
		if (null != nameEntry) {
			setTextOrEmpty(footerView, R.id.fragment_detail_familyname,
					nameEntry.getFamilyName());
			setTextOrEmpty(footerView, R.id.fragment_detail_givingname,
					nameEntry.getGivenName());
		} else {
			setTextOrEmpty(footerView, R.id.fragment_detail_familyname, "");
			setTextOrEmpty(footerView, R.id.fragment_detail_givingname,
					"");
		}
    }
    
	/**
	 * Ignores the loader id and builds the URI from contactType alone, so it returns null for
	 * types other than system and local, or for system contacts without READ_CONTACTS. Example: a
	 * local contact with id 7 gives LocalContactsContract.ContactsTable.CONTENT_URI with 7
	 * appended. The null projection asks for every column.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri= null;
		switch (this.contactType) {
		case CONTACT_TYPE_SYSTEM:
			if (!PermissionHelper.isPermissionGranted(getActivity(), permission.READ_CONTACTS)) {
				return null;
			}
			uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId);
			break;
		case CONTACT_TYPE_LOCAL:
			uri = ContentUris.withAppendedId(
					LocalContactsContract.ContactsTable.CONTENT_URI,
					contactId);
			break;
		default:
			break;
		}
		
		if (uri == null) {
			return null;
		}
		
		return new CursorLoader(activity, uri, null, null, null, null);
	}

	/**
	 * Pushes a contact into the views and does nothing for null, which covers onResume and
	 * onViewCreated running before any load has finished.
	 */
	void bindContact(Contact contact) {
		
		if (contact == null) {
			return;
		}
		
		// Only LabeledEntry items from the phone and SIP entries go into the list; anything else
		// is dropped.
		phoneItems.clear();
		List<ContactEntry> phones = contact.getPhoneAndSipEntries();
		if (phones != null) {
			for (ContactEntry contactEntry : phones) {
				if (null != contactEntry & contactEntry instanceof Contact.LabeledEntry) {
					phoneItems.add((Contact.LabeledEntry) contactEntry);
				}
			}
		}
		
		phoneAdapter.notifyDataSetChanged();
		// A stored photo replaces the initials text; with no photo the text view shows the
		// contact's short key instead.
		Bitmap img = ContactRepository.getPhoto(
				activity, (int)contactId,
				contactType);
		if (null != img) {
			ImageView image = getView().findViewById(R.id.user_avatar_image);
	    	TextView text = getView().findViewById(R.id.user_avatar_text);
	    	
	    	text.setVisibility(View.GONE);
	    	image.setVisibility(View.VISIBLE);
	    	image.setImageBitmap(img);
		} else {
			ImageView image = getView().findViewById(R.id.user_avatar_image);
	    	TextView text = getView().findViewById(R.id.user_avatar_text);
	    	
	    	image.setVisibility(View.GONE);
	    	text.setVisibility(View.VISIBLE);
	    	text.setText(contact.getShortKey());
		}
		
		// The username is kept in a field because the message buttons in onClick pass it to the
		// chat screen.
		username = contact.resolveName();
		if (null != username) {
			TextView tvUsername;
			tvUsername = getView().findViewById(R.id.activity_main_contact_fragment_detail_username);
			tvUsername.setText(username);
		}
		
		// The -1 defaults make the check below pick the offline status when the repository has no
		// presence for the SIP address.
		PresenceStatus status = null;
		int subStringId = -1, drawableId = -1;
		
		TextView tvStatus = getView().findViewById(R.id.activity_main_contact_fragment_detail_status);
		
		Contact.ImEntry imEntry = contact
				.findSipEntry();
		// Presence is only shown for a SIP entry with non-empty data. Example: a status with a
		// valid text resource but icon 0 still falls back to both offline resources. With no SIP
		// entry the view is made INVISIBLE, so it keeps its space in the layout.
		if (imEntry != null
				&& !TextUtils.isEmpty(imEntry.getData())) {
			tvStatus.setVisibility(View.VISIBLE);
			status = ContactRepository.getInstance()
					.getPresence(imEntry.getData());
			if (status != null) {
				subStringId = status.getStatusTextRes();
				drawableId = status.getStatusIconRes();
			}
			// fall back to the offline presentation when no usable status is known
			if (subStringId <= 0 || drawableId <= 0) {
				subStringId = R.string.status_offline;
				drawableId = R.drawable.mid_content_status_offline_ico;
			}
			
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(drawableId),
					null, null, null);
			tvStatus.setText(getString(subStringId));
		}
		else
			tvStatus.setVisibility(View.INVISIBLE);
		
		// The footer is filled last, after the header views have been updated.
		bindContactDetails(contact);
		
		getView().findViewById(R.id.activity_main_contact_fragment_extension).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Removes this fragment, and also drops its stack entry when clearFragmentOnBack is set. It
	 * then shows the previous fragment from the stack. Example: previousKey -1 returns false after
	 * removal, leaving the back press to the caller.
	 */
	@Override
	public boolean onBackPressed(FragmentManager fragmentManager, Map<Integer, Fragment> fragmentStack, Bundle savedInstanceState)
	{
		if (clearFragmentOnBack)
			fragmentStack.remove(fragmentKey);
		
		fragmentManager.beginTransaction().remove(this).commit();
		
		BaseFragment fragment = (BaseFragment) fragmentStack.get(previousKey);
		if (previousKey == -1 || fragment == null || backContainerId == -1)
			return false;
	
		showFragment(getActivity(), fragmentManager, fragmentStack, backContainerId, fragment);
		
		return true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Handles the crop result and the editor result; any other request code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			// The crop result is read back through the same cropper class that startAvatarCrop
			// launches. A system contact stores the picture in the system provider, and a local
			// one in the local provider; other types have no stored picture.
			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
			{
				if  (resultCode == Activity.RESULT_OK)
				{
					CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
	
					Bitmap bitmap = null;
					if (resultCode == Activity.RESULT_OK) {
						// A file that fails to decode leaves bitmap null, and then nothing is
						// saved. The screen is not redrawn here; the new photo shows when
						// bindContact next runs, for example from onResume.
						bitmap = BitmapFactory.decodeFile(cropResult.getUri().getPath());
					}
					if (null != contact && null != bitmap) {
						if (contact.getType() == ContactType.CONTACT_TYPE_SYSTEM) {
							ContactRepository.savePhotoByRawId(activity, bitmap, contactId);
						} else if (contact.getType() == ContactType.CONTACT_TYPE_LOCAL) {
							ContactRepository.savePhotoByContactId(activity, bitmap, contactId);
						}
					}
				}
				break;
			}
			// An OK result from the editor closes the whole host activity instead of reloading
			// this screen.
			case editRequestCode:
				if (resultCode == Activity.RESULT_OK) {
					getActivity().finish();
				}
			break;
		}
	}

	/**
	 * Writes the starred flag straight to the provider for the contact's type; network and
	 * extension types are ignored, and their favorite row is hidden anyway.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		switch (contactType) {
	        case CONTACT_TYPE_SYSTEM:
	            ContactRepository.setSystemStarred(activity, contactId,isChecked);
	            break;
	        case CONTACT_TYPE_LOCAL:
	            ContactRepository.setLocalStarred(activity, contactId,isChecked);
	            break;
	        default:
	            break;
        }
	}

	/**
	 * The top buttons use the label of the first phone entry, formatted with the default account's
	 * domain, and do nothing when the list is empty. Audio is not debounced, while video and
	 * message are. The per-row buttons take the address from the clicked view's tag instead.
	 */
	@Override
	public void onClick(View v)
	{
		String uri;
    	switch (v.getId()) {
		case R.id.fragment_detail_audio:
		    if(phoneItems.size() > 0){
		        SipAccount                      acc = AccountManager.getDefaultAccount(activity);
				uri = SipUriUtils.formatUriForMessage(
						phoneItems.get(0).getLabel(), acc.getDomain());
				activity.makeInvite(uri,
						CallSession.AUDIO_CALL, contactType, (int)contactId);
		    }
		    break;
		case R.id.fragment_detail_video:
            if (isClickAllowed(clickIntervalMillis))
            {
                if(phoneItems.size() > 0){
                    SipAccount                      acc = AccountManager.getDefaultAccount(activity);
                    uri = SipUriUtils.formatUriForMessage(
    						phoneItems.get(0).getLabel(), acc.getDomain());
					activity.makeInvite(uri,
							CallSession.VIDEO_CALL, contactType, (int)contactId);
                }
            }
			break;
		case R.id.fragment_detail_message:
            if (isClickAllowed(clickIntervalMillis))
            {
                if(phoneItems.size() > 0)
					PortActivityRecycleChat.startChatWithRemote(activity,
							phoneItems.get(0).getLabel(), (int)contactId,
							contactType, username);
            }
			break;

		case R.id.activity_main_contact_fragment_detail_audiocall:
            if (isClickAllowed(clickIntervalMillis))
            {
                uri = SipUriUtils.formatUriForMessage(
						(String) v.getTag(),
						AccountManager.getDefaultAccount(activity).getDomain());
				activity.makeInvite(uri,
						CallSession.AUDIO_CALL, contactType, (int)contactId);
            }
			break;

		// Row video calls use NUMBER_VIDEO_CALL, whereas the top video button uses VIDEO_CALL.
		case R.id.activity_main_contact_fragment_detail_videocall:
            if (isClickAllowed(clickIntervalMillis))
            {
                uri = SipUriUtils.formatUriForMessage(
						(String) v.getTag(),
						AccountManager.getDefaultAccount(activity).getDomain());
				activity.makeInvite(uri,
						CallSession.NUMBER_VIDEO_CALL, contactType, (int)contactId);
            }
			break;

		case R.id.activity_main_contact_fragment_detail_sendmsg:
			uri = (String)v.getTag();
			PortActivityRecycleChat.startChatWithRemote(activity,
					uri, (int)contactId, contactType, username);
			break;
		// With a photo shown, the image offers set or remove through the options dialog; the
		// initials text, shown when there is no photo, goes straight to cropping.
		case R.id.user_avatar_image:
			showAvatarOptions(R.array.avatar_setandedit);
			break;
		case R.id.user_avatar_text:
			startAvatarCrop();
			break;
		default:
			break;
		}
	}

	/**
	 * The edit item is hidden for network and extension contacts, matching the hidden favorite row
	 * in bindContactDetails.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contactdetail, menu);
		
		if (contactType == ContactType.CONTACT_TYPE_NETWORK
				|| contactType == ContactType.CONTACT_TYPE_EXTENSION)
		{
			MenuItem item = menu.findItem(R.id.menu_contact_detail_edit);
			item.setVisible(false);
		}
	}

	/**
	 * Returns true for every item, including unknown ones. The edit intent carries the id and the
	 * type ordinal only when a contact is loaded, so before that the editor starts without those
	 * extras.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			break;
		case R.id.menu_contact_detail_edit:
			Intent intent = new Intent();
			if (null != contact)
			{
				intent.putExtra("contactid", contact.getContactIdAsInt());
				intent.putExtra("contacttype", contact.getType().ordinal());
			}
			
			intent.setClass(activity, PortActivityContactEdit.class);
			activity.startActivityForResult(intent, editRequestCode);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reads the id and type first, because the loader and onCreateLoader depend on contactType.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		contactId = getArguments().getBundle("EXTRA_ARGS").getLong("contact_id");
		int intContactType = getArguments().getBundle("EXTRA_ARGS").getInt(
				"contact_type");
		contactType = ContactType.fromOrdinal(intContactType);
		
		// Returning null for a system contact without READ_CONTACTS means no view is created, so
		// onViewCreated does not run. Only the loader matching the type is started; other types
		// get no loader.
		if (contactType == ContactType.CONTACT_TYPE_SYSTEM) {
			if (!PermissionHelper.isPermissionGranted(getActivity(), permission.READ_CONTACTS)) {
				return null;
			}
			LoaderHelper.initLoaderSafely(activity, loaderManager, systemLoaderId, null, this);
		} else if (contactType == ContactType.CONTACT_TYPE_LOCAL) {
			LoaderHelper.initLoaderSafely(activity, loaderManager, localLoaderId, null, this);
		}
		
		// Inflated with a null root, so layout parameters from the container are not applied.
		return inflater.inflate(R.layout.activity_main_contact_fragment_detail, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Nothing to release here: onLoadFinished copies what it needs into contact and keeps no
	 * reference to the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {

	}

	/**
	 * Builds contact from the first row of the cursor, reading the ContactsContract.Contacts
	 * column names in both branches. An empty cursor leaves contact as it was before bindContact
	 * runs. An unknown loader id returns without binding.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String fallbackName;
		
		switch(loader.getId())
		{
		case systemLoaderId:
			fallbackName = getString(R.string.activity_main_contact_no_name);
			if (!CursorUtils.moveToFirst(cursor))
				break;
			int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			int sortOrder = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
			// An empty display name is replaced by the no-name string. STARRED becomes sortOrder,
			// which bindContactDetails treats as favorite when it equals 1.
			contact = new Contact(id, TextUtils.isEmpty(displayName) ? fallbackName : displayName);
			contact.setSortOrder(sortOrder);
			contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
			
            ContactRepository.loadSystemContactDetails(activity, contact);
			ContactEntry entry = contact.findSipEntry();
			
			// The status row is looked up by DATA_ID equal to the SIP entry's id. Its presence,
			// icon, label and status text are copied into the contact through the setters below,
			// and the cursor is closed whether or not a row was found.
			if (null != entry) {
				Cursor statusCursor = CursorUtils.query(
                        getActivity().getContentResolver(),
						ContactsContract.StatusUpdates.CONTENT_URI,
						null,
						ContactsContract.StatusUpdates.DATA_ID
                                + "=?",
                        new String[]{"" + entry.getId()},
                        null);
				if (CursorUtils.moveToFirst(statusCursor)) {
					String statusText = statusCursor
							.getString(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS));
                    long last_presence_time = statusCursor
							.getLong(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_TIMESTAMP));
					int statusMode = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.PRESENCE));
                    final int status_label = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_LABEL));
					int statusIcon = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_ICON));
					contact.setDataVersion(statusMode);
                    contact.setStatusIconRes(statusIcon);
					contact.setStatusTextRes(status_label);
                    contact.setAccountName(statusText);
                }
				CursorUtils.close(statusCursor);
			}
			break;
		case localLoaderId:
			fallbackName = getString(R.string.activity_main_contact_no_name);
			if (!CursorUtils.moveToFirst(cursor))
				break;
			id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			sortOrder = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
			contact = new Contact(id, TextUtils.isEmpty(displayName) ? fallbackName : displayName);
			contact.setSortOrder(sortOrder);
            ContactRepository.loadLocalContactData(activity, contact);
            // For local contacts the type is set after the data load, while the system branch sets
            // it before.
            contact.setType(ContactType.CONTACT_TYPE_LOCAL);
			
			entry = contact.findSipEntry();
			if (null != entry) {
				// Same status lookup as the system branch, but against the local status table.
				Cursor statusCursor = CursorUtils.query(
                        getActivity().getContentResolver(),
						LocalContactsContract.StatusUpdatesTable.CONTENT_URI,
						null,
						ContactsContract.StatusUpdates.DATA_ID
                                + "=?",
                        new String[]{"" + entry.getId()},
                        null);
				if (CursorUtils.moveToFirst(statusCursor)) {
					String statusText = statusCursor
							.getString(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS));
                    long last_presence_time = statusCursor
							.getLong(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_TIMESTAMP));
					int statusMode = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.PRESENCE));
                    final int status_label = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_LABEL));
					int statusIcon = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_ICON));
					contact.setDataVersion(statusMode);
                    contact.setStatusIconRes(statusIcon);
					contact.setStatusTextRes(status_label);
                    contact.setAccountName(statusText);
                }
				CursorUtils.close(statusCursor);
			}
			break;
		default:
			return;
		}
		
		bindContact(contact);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Binds again on every resume so the photo and presence are read afresh, for example after the
	 * crop screen closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bindContact(contact);
	}

	/**
	 * initViews must run before bindContact, which needs phoneAdapter and the inflated views.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initViews(view);
		setupToolbar(view, getString(R.string.contact_detail), true);

		// Network and extension contacts are read synchronously from the repository here; for
		// system and local types contact is set in onLoadFinished instead.
		if (contactType == ContactType.CONTACT_TYPE_NETWORK) {
            contact =
                    ContactRepository.getInstance().findGroupContact(contactId);

		} else if (contactType == ContactType.CONTACT_TYPE_EXTENSION) {
            contact =
                    ContactRepository.getInstance().getPbxContact(contactId);
        }

		bindContact(contact);
	}
}
