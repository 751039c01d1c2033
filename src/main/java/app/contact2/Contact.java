/*
 * Models one address-book contact as a map from Android contacts MIME type strings to lists of
 * typed entries (names, phones, e-mail, IM, SIP, photo and several organization kinds), plus
 * display state such as type, status resources, initials, sort key, a cached photo and a checked
 * flag. The static factories build instances from a content-provider cursor row, from a JSON
 * object or from a user account, and the add methods fill the map. Readers such as resolveName,
 * hasNoData and the entry getters work from that map, while the nested entry classes turn their
 * own fields into ContentValues for the contacts provider. resolveName caches its first non-null
 * result, so entries added afterwards do not change it.
 */
package app.contact2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.widget.Checkable;

import com.openvox.voxcon.R;
import com.ellazo.androidcontacts.AndroidContacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.util2.DirectoryItem;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends DirectoryItem implements Checkable {
    private final long contactId;
    /**
     * Keyed by the provider MIME type strings used in the add methods; each list is created on
     * first add and keeps insertion order, with no duplicate or null check.
     */
    private final HashMap<String, List<ContactEntry>> entriesByMimeType;
    private final HashSet<Integer> groupIds;
    /**
     * The factories set this explicitly; getPhotoUri only builds a URI for the local and system
     * types.
     */
    private ContactType type = ContactType.CONTACT_TYPE_NETWORK;
    private int statusTextRes = R.string.status_offline;
    private int statusIconRes = R.drawable.mid_content_status_offline_ico;
    /**
     * Name given at construction or derived later by resolveName; kept apart from displayName,
     * which fromCursor fills from the caller-named user-name column.
     */
    private String cachedName;
    private String displayName;
    private String initials = "";
    private String sortKey;
    /**
     * Thumbnail bitmap that loadPhoto stores when fullSize is false and reuses on later thumbnail
     * loads.
     */
    private Bitmap photo = null;
    /**
     * Stays 0 until setPhotoId; fromCursor only sets it for a positive photo_id.
     */
    private int photoId = 0;
    private int dataVersion;
    private String accountName;
    private int sortOrder;
    /**
     * Selection state for Checkable, independent of the checked flag each LabeledEntry keeps.
     */
    private boolean checked = false;

    public Contact(int id) {
        // A null name leaves cachedName unset, so resolveName derives the name from the entries.
        this(id, null);
    }

    public Contact(long id, String name) {
        this.contactId = id;
        this.entriesByMimeType = new HashMap<String, List<ContactEntry>>();
        this.groupIds = new HashSet<Integer>();
        this.cachedName = name;
    }
	/**
	 * Reads _id, display_name, photo_id and the caller-named column by index, skipping any column
	 * the cursor lacks, so a cursor without _id yields id -1 and one without display_name the name
	 * "". The display_name value becomes the cached name and the user-name value the display name,
	 * so the two can differ.
	 */
	public static Contact fromCursor(Cursor cursor, Context context, String userNameColumnName) {
        Contact contact = null;
        int id = -1;
        String name = "";

        int colIndex = cursor.getColumnIndex("_id");
        if (colIndex >= 0) {
            // getInt reads the id as an int, so ids beyond the int range are truncated.
            id = cursor.getInt(colIndex);
        }
        int displayNameColIndex = cursor.getColumnIndex("display_name");
        if (displayNameColIndex >= 0) {
            name = cursor.getString(displayNameColIndex);
        }
        // the contact is only created when the cursor carries a photo_id column
        int photoIdColIndex = cursor.getColumnIndex("photo_id");
        if (photoIdColIndex >= 0) {
            int photoId = cursor.getInt(photoIdColIndex);
            contact = new Contact(id, name);
            // A photo_id of 0 or below leaves photoId at 0 and loads nothing.
            if (photoId > 0) {
                contact.setPhotoId(photoId);
                contact.loadPhoto(context, ContactsContract.Data.CONTENT_URI, photoId, false);
            }
        }

        int userNameIndex = cursor.getColumnIndex(userNameColumnName);
        if (userNameIndex >= 0 && contact != null) {
            String userName = cursor.getString(userNameIndex);
            // setDisplayName turns a null column value into "".
            contact.setDisplayName(userName);
        }
        return contact;
    }
 

    /**
     * Every key read below must exist: getString throws JSONException for a missing key, which is
     * caught, printed and turned into a null result.
     */
    public static Contact fromJson(JSONObject jsonObject) {
        try{
    		//{id: x, first_name: y, last_name: z, email: a, mobile_phone: b, mobile_phone2: c, business: e, business2: f, home_phone: g, home_phone2: h, business_fax: i, home_fax: j, pager: k, company: l, other: m, type: n }
    		String company          = jsonObject.getString("company");
    		String id               = jsonObject.getString("id");
    		String first_name       = jsonObject.getString("first_name");
    		String last_name        = jsonObject.getString("last_name");
    		String business1        = jsonObject.getString("business");
    		String business2        = jsonObject.getString("business2");
    		String home_phone1      = jsonObject.getString("home_phone");
    		String home_phone2      = jsonObject.getString("home_phone2");
    		String mobile_phone1    = jsonObject.getString("mobile_phone");
    		String mobile_phone2    = jsonObject.getString("mobile_phone2");
    		String email            = jsonObject.getString("email");
    		String home_fax         = jsonObject.getString("home_fax");
    		String business_fax     = jsonObject.getString("business_fax");
    		String other            = jsonObject.getString("other");
    		String pager            = jsonObject.getString("pager");
    		String type             = jsonObject.getString("type");
    		
    		// A non-numeric id throws NumberFormatException, which is not caught here and reaches
    		// the caller; intValue then narrows the id to int.
    		Long contact_id = Long.parseLong(id);
    		// Example: first_name "Ana" and last_name "Ruiz" give "Ana Ruiz"; an empty last_name
    		// still adds the space, giving "Ana ".
    		String display_name = (first_name != null)? first_name : "";
    		display_name +=     (last_name != null)? " " + last_name : "";
    		Contact contact = new Contact(contact_id.intValue(), display_name);
    		
    		contact.setType(ContactType.CONTACT_TYPE_NETWORK);
    		// TextUtils.isEmpty treats null and "" alike, so each optional field adds an entry
    		// only when it has text.
    		if(!TextUtils.isEmpty(company)){      
    			contact.addOrganization(new OrganizationEntry(-1, company, Organization.TYPE_WORK, null, null, null));	
    		}
    		
    		// Phones are appended in the order work, home, mobile, home fax, work fax, and
    		// getPhoneEntries returns them in that order.
    		if (!TextUtils.isEmpty(business1)) {
                contact.addPhone(new PhoneEntry(-1, business1, Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(business2)) {
                contact.addPhone(new PhoneEntry(-1, business2, Phone.TYPE_WORK, null));
            }
            if (!TextUtils.isEmpty(home_phone1)) {
                contact.addPhone(new PhoneEntry(-1, home_phone1, Phone.TYPE_HOME, null));
            }
            if (!TextUtils.isEmpty(home_phone2)) {
                contact.addPhone(new PhoneEntry(-1, home_phone2, Phone.TYPE_HOME, null));
            }
    		
    		
    		// The name entry keeps the family name in its inherited value field and the given name
    		// in givenName, while its data field stays null.
    		if (!TextUtils.isEmpty(first_name) || !TextUtils.isEmpty(last_name)) {
                NameEntry nameEntry = new NameEntry(-1, null, 0, null);
                nameEntry.setAction(ContactEntry.Action.ACTION_ADD);
                nameEntry.setFamilyName(last_name);
                nameEntry.setGivenName(first_name);
                contact.addName(nameEntry);
            }
    		
    		if (!TextUtils.isEmpty(mobile_phone1)) {
                contact.addPhone(new PhoneEntry(-1, mobile_phone1, Phone.TYPE_MOBILE, null));
            }
    		
    		if (!TextUtils.isEmpty(mobile_phone2)) {
                contact.addPhone(new PhoneEntry(-1, mobile_phone2, Phone.TYPE_MOBILE, null));
            }
    		
    		if (!TextUtils.isEmpty(email)) {
                // E-mail is always stored with the work type.
                contact.addEmail(new EmailEntry(-1, email, Email.TYPE_WORK, null));
            }
    		
    		if (!TextUtils.isEmpty(home_fax)) {
                contact.addPhone(new PhoneEntry(-1, home_fax, Phone.TYPE_FAX_HOME, null));
            }
    		
    		if (!TextUtils.isEmpty(business_fax)) {
                contact.addPhone(new PhoneEntry(-1, business_fax, Phone.TYPE_FAX_WORK, null));
            }
    		
    		return contact;
    		
    	} catch (JSONException e) {
    		
    		// Callers must handle a null contact from this path.
    		e.printStackTrace();
    		
    		return null;
    		
    	}
    }

    /**
     * Builds an extension-type contact whose only data is one work phone holding the account's
     * extension number; id and name come straight from the account.
     */
    public static Contact fromRawContact(UserAccount userAccount) {
        Long id = userAccount.getId();
        String displayName = userAccount.displayName();
        
        String extensionNumber = userAccount.getExtensionNumber();
        
        Contact contact = new Contact(id, displayName);
        contact.setType(ContactType.CONTACT_TYPE_EXTENSION);
        contact.addPhone(new PhoneEntry(-1, extensionNumber, Phone.TYPE_WORK, null));
        
        return contact;
    }
	
	 public List<ContactEntry> getNameEntries() {
	        // Returns the stored list itself, so callers see and can change the contact's entries;
	        // when absent, a new empty list is returned that is not stored, so adding to it does
	        // not affect the contact.
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/name");
	        return list != null ? list : new ArrayList<ContactEntry>();
	 }
	 
	 /**
	  * Computes the name once and keeps it in cachedName; a name passed to the constructor is
	  * returned unchanged. Fallback order is the first name entry's display name, then the first
	  * organization-key entry's company, title and department joined without separators ("Acme",
	  * "CTO", "Sales" gives "AcmeCTOSales"), then the label of the first SIP or phone entry.
	  */
	 public final String resolveName() {
	        if (cachedName == null) {
	            List<ContactEntry> nameEntries = getNameEntries();
	            if (nameEntries.size() > 0) {
	                NameEntry nameEntry = (NameEntry) nameEntries.get(0);
	                if (nameEntry != null) {
	                	cachedName = nameEntry.getDisplayName();
	                }
	            }
	            if (TextUtils.isEmpty(cachedName)) {
	                List<ContactEntry> organizationEntries = getOrganizationEntries();
	                if (organizationEntries.size() > 0) {
	                    OrganizationEntry organizationEntry = (OrganizationEntry) organizationEntries.get(0);
	                    cachedName = organizationEntry.getCompany() + organizationEntry.getTitle() + organizationEntry.getDepartment();
	                }
	            }
	            if (TextUtils.isEmpty(cachedName)) {
	                List<ContactEntry> phoneAndSipEntries = getPhoneAndSipEntries();
	                if (phoneAndSipEntries.size() > 0) {
	                    // SIP entries come before phones; for a PhoneEntry getLabel returns the
	                    // constructor's second argument, so a contact holding only the phone
	                    // "5551234" resolves to "5551234".
	                    LabeledEntry labeledEntry = (LabeledEntry) phoneAndSipEntries.get(0);
	                    cachedName = labeledEntry.getLabel();
	                }
	            }
	        }
	        return cachedName;
	 }
	
	 public int getContactIdAsInt() {
	        // Narrowing cast: ids above Integer.MAX_VALUE wrap, and getPhotoUri checks this value
	        // for being positive.
	        return (int) contactId;
	 }
	 
	 public long getContactId() {
	        return this.contactId;
	 }
	 public List<ContactEntry> getOrganizationEntries() {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        return list != null ? list : new ArrayList<ContactEntry>();
	 }
	 
	 /**
	  * Acts only when findPhotoEntry returns an entry with a positive id, and returns that entry
	  * or null. For thumbnails it reuses the cached bitmap if present; otherwise it opens the
	  * provider photo stream for uri with the contact id appended and decodes it into the entry.
	  * Any exception is printed and the entry is returned as it stands.
	  */
	 public PhotoEntry loadPhoto(Context context, Uri uri, int type, boolean fullSize) {
	        int photoIdValue = getPhotoIdValue();
	        PhotoEntry photoEntry = this.findPhotoEntry(photoIdValue);
	        if (photoEntry != null && photoEntry.id > 0) {
				try {
					if (this.photo != null && !fullSize) {
						photoEntry.bitmap = this.photo;
					} else {
						Uri uri2 = ContentUris.withAppendedId(uri, this.contactId);
						// fullSize is passed as the prefer-high-resolution flag; a null stream
						// leaves the entry's bitmap unchanged.
						InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri2, fullSize);
						Bitmap bitmap = null;
						if (inputStream != null) {
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							photoEntry.bitmap = bitmap;
						}
						if (!fullSize) {
							// Runs even when no stream was opened, so a missing photo stores null
							// and the next thumbnail call reads the provider again.
							this.photo = bitmap;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			return photoEntry;
	 }
	 
	/**
	 * Scans the whole photo list and returns the last PhotoEntry found, or null when none is
	 * stored.
	 */
	public PhotoEntry findPhotoEntry(int photoId) {
        PhotoEntry result = null;
        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/photo");
        if (list != null) {
            for (ContactEntry entry : list) {
                if (entry != null && entry instanceof PhotoEntry) {
                    result = (PhotoEntry) entry;
                }
            }
        }
        return result;
    }
    
    public int getDataVersion() {
        return dataVersion;
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    public String getDisplayName() {
        return displayName;
    }
    /**
     * True when no MIME type has a list, or when every entry in every list reports hasData false;
     * returns false at the first entry that has data, and null lists are skipped.
     */
    public boolean hasNoData() {
        if (entriesByMimeType.size() == 0) {
            return true;
        }
        for (Map.Entry<String, List<ContactEntry>> entry : entriesByMimeType.entrySet()) {
            List<ContactEntry> entries = entry.getValue();
            if (entries != null) {
                for (ContactEntry contactEntry : entries) {
                    if (contactEntry.hasData()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }
    public void setType(ContactType type) {
        this.type = type;
    }
	public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }
	public void setStatusTextRes(int statusTextRes) {
        this.statusTextRes = statusTextRes;
    }
	public void setStatusIconRes(int statusIconRes) {
        this.statusIconRes = statusIconRes;
    }	
	public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
	public void setDisplayName(String displayName) {
        // Null becomes "", so getDisplayName returns null only before the first set.
        this.displayName = displayName != null ? displayName : "";
    }
	/**
	 * Null or empty input leaves initials and sortKey untouched. A one-word input is stored as
	 * given; otherwise letters are appended to the current initials, e.g. "John Q Public" splits
	 * into three parts and parts 0 and 2 add "JP". The sort key is then replaced by the normalized
	 * initials, overriding any earlier setSortKey value.
	 */
	public void setInitials(String initials) {
        if (!TextUtils.isEmpty(initials)) {
            String[] parts = initials.split(" ");
            if (parts.length == 1) {
                this.initials = initials;
            } else {
                // first letter of every other part
                for (int i = 0; i < parts.length; i+=2) {
                    // Consecutive spaces produce empty parts, which are skipped here.
                    if (!TextUtils.isEmpty(parts[i]) && parts[i].length() > 0) {
                        this.initials += parts[i].substring(0, 1);
                    }
                }
            }
            this.sortKey = StringUtils.normalize(this.initials);
        }
    }
	
	public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

	public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
	
	 /**
	  * Each add method fetches the list for its MIME type, creates and registers an empty list on
	  * first use, and appends the entry.
	  */
	 public void addEmail(EmailEntry emailEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/email_v2");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/email_v2", list);
	        }
	        list.add(emailEntry);
	 }
	 /**
	  * Branch, note, organization, job and detail entries all share the organization key, so
	  * getOrganizationEntries returns them mixed in insertion order and resolveName reads
	  * whichever was added first.
	  */
	 public void addOrgBranch(OrgBranchEntry orgBranchEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/organization", list);
	        }
	        list.add(orgBranchEntry);
	 }
	 public void addIm(ImEntry imEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/im");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/im", list);
	        }
	        list.add(imEntry);
	 } 
	 public void addNickname(NicknameEntry nicknameEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/nickname");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/nickname", list);
	        }
	        list.add(nicknameEntry);
	 }
	 public void addOrgNote(OrgNoteEntry orgNoteEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/organization", list);
	        }
	        list.add(orgNoteEntry);
	 }
	 public void addOrganization(OrganizationEntry organizationEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/organization", list);
	        }
	        list.add(organizationEntry);
	 }
	 public void addPhone(PhoneEntry phoneEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/phone_v2");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/phone_v2", list);
	        }
	        list.add(phoneEntry);
	 }
	 /**
	  * Entries added here are what findPhotoEntry, and through it loadPhoto, look for.
	  */
	 public void addPhoto(PhotoEntry photoEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/photo");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/photo", list);
	        }
	        list.add(photoEntry);
	 }
	 @Override
	 public boolean isChecked() {
		return checked;
	 }
	 
	 /**
	  * These feed getSipEntries, which getPhoneAndSipEntries places before the phones.
	  */
	 public void addSipAddress(SipAddressEntry sipAddressEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/sip_address");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/sip_address", list);
	        }
	        list.add(sipAddressEntry);
	 }
	 
	 public void addName(NameEntry nameEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/name");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/name", list);
	        }
	        list.add(nameEntry);
	 }
	 public void addOrgJob(OrgJobEntry orgJobEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/organization", list);
	        }
	        list.add(orgJobEntry);
	 }
	 public void addOrgDetail(OrgDetailEntry orgDetailEntry) {
	        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/organization");
	        if (list == null) {
	            list = new ArrayList<ContactEntry>();
	            entriesByMimeType.put("vnd.android.cursor.item/organization", list);
	        }
	        list.add(orgDetailEntry);
	 }
	 
	 /**
	  * IM row whose protocol code goes to data5; the custom protocol name goes to data6 only when
	  * protocol is -1, which is also what findSipEntry requires.
	  */
	 public static class ImEntry extends ContactEntry {
	        /**
	         * Defaults to 0, so hasData reports true until setProtocol(-1) is called.
	         */
	        int protocol;
	        String customProtocol;
	        public ImEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	        @Override
	        boolean hasData() {
	            return super.hasData() || protocol != -1 || !TextUtils.isEmpty(customProtocol);
	        }
	        @Override
	        ContentValues toContentValues() {
	            ContentValues contentValues = null;
	            if (hasData()) {
	                contentValues = super.toContentValues();
	                contentValues.put("data5", Integer.valueOf(protocol));
	                if (protocol == -1) {
	                    contentValues.put("data6", customProtocol);
	                }
	            }
	            return contentValues;
	        }
	        public String getData() {
	            return data;
	        }
	        public void setData(String data) {
	            this.data = data;
	        }
	        public void setCustomProtocol(String customProtocol) {
	            this.customProtocol = customProtocol;
	        }
	        public void setProtocol(int protocol) {
	            this.protocol = protocol;
	        }
	 }
	 
	 public static class NicknameEntry extends ContactEntry {
	        public NicknameEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 
	 public static class PhoneEntry extends LabeledEntry {
	        public PhoneEntry(int id, String value, int dataType, String label) {
	            super(id, value, dataType, label);
	        }
	 }
	 
	 /**
	  * bitmap is filled by loadPhoto.
	  */
	 public static class PhotoEntry extends ContactEntry {
	        public Bitmap bitmap;
	        PhotoEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 
	 /**
	  * The display name lives in the inherited data field and the family name in the inherited
	  * value field; the remaining name parts are public fields.
	  */
	 public static class NameEntry extends ContactEntry {
	        public String namePrefix;
	        public String phoneticName;
	        public String phoneticGiven;
	        public String phoneticMiddle;
	        public String phoneticFamily;
	        public String middleName;
	        public String givenName;
	        public String nameSuffix;
	        
	        public NameEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	        
	        @Override
	        public boolean hasData() {
	            return !TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(value) || !TextUtils.isEmpty(middleName) || !TextUtils.isEmpty(namePrefix) || !TextUtils.isEmpty(nameSuffix) || !TextUtils.isEmpty(phoneticName) || !TextUtils.isEmpty(phoneticGiven) || !TextUtils.isEmpty(phoneticMiddle) || !TextUtils.isEmpty(phoneticFamily);
	        }
	        
	        public String getDisplayName() {
	            return data;
	        }
	        
	        public String getFamilyName() {
	            return value;
	        }
	        
	        public String getGivenName() {
	            return givenName;
	        }
	        
	        @Override
	        public ContentValues toContentValues() {
	            ContentValues values = null;
	            if (hasData()) {
	                values = new ContentValues();
	                if (!TextUtils.isEmpty(givenName)) {
	                	values.put("data2", givenName);
	                } else {
	                	values.put("data2", "");
	                }
                    if (!TextUtils.isEmpty(value)) {
                        values.put("data3", value);
                    } else {
                        values.put("data3", "");
                    }
	                if (!TextUtils.isEmpty(middleName)) {
	                	values.put("data5", middleName);
	                }
	                if (!TextUtils.isEmpty(namePrefix)) {
	                	values.put("data4", namePrefix);
	                }
	                if (!TextUtils.isEmpty(nameSuffix)) {
	                	values.put("data6", nameSuffix);
	                }
	                if (!TextUtils.isEmpty(phoneticName)) {
	                	values.put("phonetic_name", phoneticName);
	                }
	                if (!TextUtils.isEmpty(phoneticGiven)) {
	                	values.put("data7", phoneticGiven);
	                }
	                if (!TextUtils.isEmpty(phoneticMiddle)) {
	                	values.put("data8", phoneticMiddle);
	                }
	                if (!TextUtils.isEmpty(phoneticFamily)) {
	                	values.put("data9", phoneticFamily);
	                }
	            }
	            return values;
	        }
	        
	        public void setFamilyName(String familyName) {
	            this.value = familyName;
	        }
	        
	        public void setGivenName(String givenName) {
	            this.givenName = givenName;
	        }
	 }
	 
	 /**
	  * normalizedAddress is computed once from the constructor's data; later setLabel calls change
	  * data but not this field.
	  */
	 public static class SipAddressEntry extends LabeledEntry {
	        public String normalizedAddress;
	        public SipAddressEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	            this.normalizedAddress = StringUtils.normalize(data);
	        }
	 }
	 
	 public static class EmailEntry extends ContactEntry {
	 	   EmailEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 
	 /**
	  * Company is kept in the inherited data field; title and department start as "" but the
	  * constructor overwrites them, so passing null stores null.
	  */
	 public static class OrganizationEntry extends ContactEntry {
	        private String department = "";
	        private String title = "";
	        private String office = "";
	        
	        public OrganizationEntry(int id, String data, int dataType, String value, String title, String department) {
	            super(id, data, dataType, value);
	            this.title = title;
	            this.department = department;
	        }
	        @Override
	        public boolean hasData() {
	            return !TextUtils.isEmpty(office) || !TextUtils.isEmpty(data) || !TextUtils.isEmpty(department) || !TextUtils.isEmpty(title);
	        }
	        
	        @Override
	        public ContentValues toContentValues() {
	            ContentValues values = new ContentValues();
	            if (hasData()) {
	                values = super.toContentValues();
	                if (!StringUtils.isEmpty(title)) {
	                    values.put("data5", title);
	                } else {
	                	values.put("data5", "");
	                }
	                if (!StringUtils.isEmpty(department)) {
	                    values.put("data4", department);
	                } else {
	                	values.put("data4", "");
	                }
	            }
	            return values;
	        }
	        
	        public String getCompany() {
	            return data;  
	        }
	        
	        public String getTitle() {
	            return title;
	        }
	        
	        public String getDepartment() {
	            return department;
	        }
	        
	        public void setCompany(String company) {
	            this.data = company;
	        }
	        
	        public void setTitle(String title) {
	            this.title = title;
	        }
	        
	        public void setOffice(String office) {
	            this.office = office;
	        }
	        
	        public void setDepartment(String department) {
	            this.department = department;
	        }
	 }
	 
	 
	 public static class OrgJobEntry extends ContactEntry {
	        OrgJobEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 
	 public static class OrgNoteEntry extends ContactEntry {
	        OrgNoteEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 public static class OrgBranchEntry extends ContactEntry {
	        OrgBranchEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }
	 public static class OrgDetailEntry extends ContactEntry {
	        OrgDetailEntry(int id, String data, int dataType, String value) {
	            super(id, data, dataType, value);
	        }
	 }

	/**
	 * Examples: "Ana" gives "an"; a name whose first two characters need more than two bytes, such
	 * as two CJK characters, keeps only the first. A null name gives "", and a one-character name
	 * is only lowercased.
	 */
	public String getShortKey() {
        String resolvedName = this.resolveName();
        if (resolvedName == null) {
            resolvedName = "";
        }
        // two characters, or one when they take more than two bytes
        if (resolvedName.length() > 1) {
            resolvedName = resolvedName.substring(0, 2);
            // getBytes uses the platform default charset.
            if (resolvedName.getBytes().length > 2) {
                resolvedName = resolvedName.substring(0, 1);
            }
        }
        return resolvedName.toLowerCase();
    }
	
	 public ContactType getType() {
		 return this.type;
	 }
	 
	 public int getPhotoIdValue() {
		 return this.photoId;
	 }
	 
	 @Override
	 public void setChecked(boolean checked) {
	     this.checked = checked;
	 }
	 
	 /**
	  * Entry with a label in data, a value and a type code in dataType, plus its own checked flag
	  * for list selection that is independent of the owning contact's flag.
	  */
	 public static abstract class LabeledEntry extends ContactEntry implements Checkable {
		 private int labelCode = -1;
		 private boolean checked;
		 public LabeledEntry(int id, String data, int dataType, String value) {
	         super(id, data, dataType, value);
		 }
		 public String getValue() {
	        return this.value;
		 }
		@Override
		public boolean isChecked() {
			return this.checked;
		}
		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
			
		}
		@Override
		public void toggle() {
			this.checked = !checked;
		}
		public String getLabel() {
			return this.data;
		}
		public int getTypeCode() {
			return this.dataType;
		}
		public void setLabel(String label) {
			this.data = label;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public void setTypeCode(int typeCode) {
			this.dataType = typeCode;
		}
	 }
	 
	 @Override
	 public void toggle() {
		checked = !checked;
	 }
	 
	 /**
	  * Only a positive int id yields a URI. Local contacts use the library's contact query URI;
	  * system contacts use the platform contacts URI only when PermissionHelper reports
	  * WRITE_CONTACTS granted; any other type, or a missing permission, gives null. Example:
	  * system contact 42 gives the contacts URI followed by /42/photo.
	  */
	 public Uri getPhotoUri(Context context) {
        if (getContactIdAsInt() > 0) {
            Uri photoUri = null;
            Uri contactsUri = null;
            if (getType() == ContactType.CONTACT_TYPE_LOCAL) {
                contactsUri = AndroidContacts.ContactQueryUris.uri;
            } else if (getType() == ContactType.CONTACT_TYPE_SYSTEM && PermissionHelper.isPermissionGranted(context, "android.permission.WRITE_CONTACTS")) {
                contactsUri = ContactsContract.Contacts.CONTENT_URI;
            }
            if (contactsUri != null) {
                photoUri = ContentUris.withAppendedId(contactsUri, getContactIdAsInt());
                photoUri = Uri.withAppendedPath(photoUri, "photo");
            }
            return photoUri;
        }
        return null;
	 }
	 
	 /**
	  * Returns the live map, so a subclass sees and changes the same entries.
	  */
	 protected HashMap<String, List<ContactEntry>> getEntriesMap() {
	     return this.entriesByMimeType;
	 }
	 
	 /**
	  * Builds a new list with SIP entries first, then phones; the list is a copy but holds the
	  * same entry objects. Both getters return an empty list rather than null.
	  */
	 public List<ContactEntry> getPhoneAndSipEntries() {
        List<ContactEntry> entries = new ArrayList<ContactEntry>();
		if (getSipEntries() != null) {
            entries.addAll(getSipEntries());
        }
        if (getPhoneEntries() != null) {
            entries.addAll(getPhoneEntries());
        }
        return entries;
	 }
	 
	 /**
	  * Returns the first IM entry whose protocol is -1 and whose custom protocol equals the fixed
	  * tag string, or null; items that are not ImEntry are skipped.
	  */
	 public ImEntry findSipEntry() {
        ImEntry result = null;
        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/im");
        if (list != null) {
            for (Object obj : list) {
                if (obj != null && obj instanceof ImEntry) {
                    ImEntry entry = (ImEntry) obj;
                    if (entry.protocol == -1 && "ellazo_sip".equals(entry.customProtocol)) {
                        result = entry;
                        break;
                    }
                }
            }
        }
        return result;
    }
	 
	 public List<ContactEntry> getSipEntries() {
        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/sip_address");
        return list != null ? list : new ArrayList<ContactEntry>();
	 }
	 
	 public List<ContactEntry> getPhoneEntries() {
        List<ContactEntry> list = entriesByMimeType.get("vnd.android.cursor.item/phone_v2");
        return list != null ? list : new ArrayList<ContactEntry>();
	 }
}
