/*
 * Gives an Android app access to contacts and to directory data from a server. Static helpers
 * read, insert, update, star, delete and change photos for contacts in two stores: the platform
 * ContactsContract provider and a second provider reached through the AndroidContacts URIs. They
 * share private cores that take a store's URIs and authority as arguments, and each public path
 * into the platform provider first checks WRITE_CONTACTS. The singleton instance fetches server
 * data in pages of 20 through ServerApi, passing itself as the callback. onResponse fills the
 * IdMap caches, sometimes chains the next request, and notifies the matching RefreshListener.
 * Labels for phone and SIP types are built once into the static labelCache and served by
 * getTypeLabel and getTypeLabels.
 */
package app.contact2;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.AndroidContacts;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.HttpClient;
import app.util2.IdMap;
import app.util2.PresenceStatus;
import app.util2.ServerApi;
import app.util2.StringUtils;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpClient.Callback so that each ServerApi request started by the instance methods
 * reports back to onResponse or onFailure on the one shared instance. The static helpers need no
 * instance, and the only state they keep is labelCache.
 */
public class ContactRepository implements HttpClient.Callback {

    /**
     * Created eagerly when the class loads and exposed through getInstance. Because the
     * constructor is private, the caches, totals, listeners and presence map below exist once per
     * process.
     */
    private static ContactRepository instance = new ContactRepository();
    /**
     * Keyed by the string passed to putPresence. clearPresences empties it.
     */
    private HashMap<String, PresenceStatus> presences = new HashMap<String,PresenceStatus>();

    // SIP address types, in the order their labels are listed
    static final int[] sipTypeIds = {
            ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME,
            ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK,
            ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER,
            ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM};
    // Phone types, in the order their labels are listed
    static final int[] phoneTypeIds = {
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK,
            ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
            ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_ISDN,
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
            ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
            ContactsContract.CommonDataKinds.Phone.TYPE_TELEX,
            ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
            ContactsContract.CommonDataKinds.Phone.TYPE_MMS,
            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM};

    /**
     * Keyed by a data mime type (SIP address or phone); each value maps a type id to its display
     * label, in the order of sipTypeIds or phoneTypeIds. It stays null until the first
     * getTypeLabel, getTypeLabels or initLabelCache call. The lazy getters create it only when it
     * is null, so a map left incomplete by a failing load is not rebuilt by them; only
     * initLabelCache replaces it.
     */
    static HashMap<String, LinkedHashMap> labelCache;
    /**
     * Created on first use by getContactCache, unlike the caches below, which exist from
     * construction.
     */
    IdMap<Integer, Contact> contactCache;
    /**
     * Contact groups from PBX_CONTACT_GROUPS pages, keyed by group id. Its size sets the next
     * group page number in requestNextPage, and each group object also holds the contacts later
     * fetched for it by PBX_GROUP_CONTACTS replies.
     */
    IdMap<Long, ContactGroup> groupCache = new IdMap<>(false);
    /**
     * Extensions keyed by UserAccount id. Its size sets the next page number in
     * refreshPbxExtension, and clearAndRefreshPbxExtension empties it before fetching again from
     * page 1.
     */
    IdMap<Long, UserAccount> extensionCache = new IdMap<>(false);
    /**
     * Queues, ring groups, receptionists and the EXELYSIS_CONTACT contacts follow the same
     * pattern: each reply page is put into its map by the item's id, and the refresh methods read
     * the map's size to pick the next page.
     */
    IdMap<Long, PollingGroup> queueCache = new IdMap<>(false);
    IdMap<Long, RingGroup> ringGroupCache = new IdMap<>(false);
    IdMap<Long, ExtensionEntry> receptionistCache = new IdMap<>(false);
    IdMap<Long, Contact> exelysisContactCache = new IdMap<>(false);


    /**
     * Whether another page of contact groups should be requested. It starts true, becomes count ==
     * 20 after each group reply (a full page suggests more may follow), and resetRefresh sets it
     * true again.
     */
    private boolean needsRefresh = true;
    /**
     * Each total starts at -1, meaning no reply yet, and the refresh methods fetch while a total
     * is negative or larger than its cache size. The reply handlers in this class set the
     * extension, ring group, receptionist, queue and exelysis totals to 10000 rather than to a
     * count read from the server, so paging continues until that many items are cached.
     */
    private int contactGroupTotal = -1;
    private int extensionTotal = -1;
    private int ringGroupTotal = -1;
    private int receptionistTotal = -1;
    private int queueTotal = -1;
    private int exelysisTotal = -1;

    /**
     * Each listener receives REFRESH_SUCCESS or REFRESH_FAILED for its request types, and a null
     * listener means replies are cached without notice. PBX_CONTACT_GROUPS and PBX_GROUP_CONTACTS
     * both report to contactGroupListener.
     */
    RefreshListener exelysisListener;
    RefreshListener pbxExtensionListener;
    RefreshListener contactGroupListener;
    RefreshListener ringGroupListener;
    RefreshListener queueListener;
    RefreshListener virtualPresenceListener;


    /**
     * Private, so getInstance is the only way to reach the shared caches and listeners.
     */
    private ContactRepository() {
    }

    /**
     * Looks up the first raw row in the second store whose CONTACT_ID equals id and returns that
     * row's _id, or -1 when none exists. Example: contact 12 with raw row 30 gives 30. No
     * permission check is made, because only the second store is read.
     */
    public static long getDataIdByContactId(Context context, long id) {
        return queryIdByContactId(context, AndroidContacts.RawContactQueryUris.uri, id);
    }

    /**
     * Dispatches on the store type: local ids read the photo from the second store's data table,
     * and system ids read it from the platform data table. An id of 0 or below, any other type, or
     * any exception gives null, so callers get null both for a missing photo and for a read error.
     */
    public static Bitmap getPhoto(Context context, int contactId, ContactType type) {
        Bitmap bitmap = null;
        try {
            if (contactId > 0) {
                if (type == ContactType.CONTACT_TYPE_LOCAL) {
                    bitmap = getLocalPhoto(context, contactId + "");
                } else if (type == ContactType.CONTACT_TYPE_SYSTEM) {
                    bitmap = getSystemPhoto(context, contactId + "");
                }
            }
        } catch (Exception e) {
            // the photo stays null when it cannot be read
        }
        return bitmap;
    }

    /**
     * Reads the first photo row for the contact and decodes its data15 blob. A missing row or a
     * null blob leaves the result null, and decodeByteArray itself returns null for bytes it
     * cannot decode. Exceptions are logged through the application logger and also give null.
     */
    private static Bitmap queryPhoto(Context context, String contactId, Uri queryUri) {
        Bitmap bitmap = null;
        try {
            // contactId is bound as a selection argument, while the photo mime type is written
            // directly into the selection string.
            Cursor pvs = CursorUtils.query(context.getContentResolver(), queryUri, new String[]{"data15"}, "contact_id=? AND mimetype='vnd.android.cursor.item/photo'", new String[]{contactId}, null);
            if (CursorUtils.moveToFirst(pvs)) {
                byte[] photoBytes = pvs.getBlob(pvs.getColumnIndex("data15"));
                if (photoBytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                }
            }
            CursorUtils.close(pvs);
        } catch (Exception e) {
            PortApplication.getInstance().log("getPhoto", e.toString());
        }
        return bitmap;
    }


    /**
     * Sort column used for the second store by loadContact; the platform store uses
     * getPhoneticColumn instead.
     */
    public static String getSortKeyColumn() {
        return ContactsContract.Contacts.SORT_KEY_PRIMARY;
    }

    /**
     * Selects _ID from queryUri where CONTACT_ID equals contactId and returns the first row's
     * value, or -1 when no row matches. When a contact has several raw rows, the first row in
     * cursor order wins. The cursor is closed in finally, and an exception from the query or read
     * still propagates to the caller.
     */
    private static long queryIdByContactId(Context context, Uri queryUri, long contactId) {
        ContentResolver cr = context.getContentResolver();
        Cursor dataCursor = null;
        try {
            dataCursor = CursorUtils.query(cr, queryUri, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=" + contactId, null, null);
            return CursorUtils.moveToFirst(dataCursor) ? dataCursor.getLong(0) : -1L;
        } finally {
            CursorUtils.close(dataCursor);
        }
    }

    /**
     * Returns null without WRITE_CONTACTS. Otherwise it loads the contact row and its data rows
     * from the platform provider and tags the result CONTACT_TYPE_SYSTEM, which getPhoto,
     * deleteContactsByType and setStarredContacts use to route later calls to the platform store.
     */
    public static Contact getSystemContact(Context context, int id) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return null;

        Contact contact = loadContact(context, ContactsContract.Contacts.CONTENT_URI, id);
        if (contact != null) {
            contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
        }
        return contact;
    }

    /**
     * Finds a contact by number through PhoneLookup, then fills in its data rows. Null means
     * either no permission or no match. The details load is best effort: its boolean result is
     * ignored, so a contact can come back with only its id, name and starred value.
     */
    public static Contact getSystemContactByPhone(Context context, String phone_num) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return null;

        Contact contact = queryContactByPhone(context, ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_num);
        if (contact != null) {
            loadSystemContactDetails(context, contact);
        }
        return contact;
    }

    /**
     * Returns false without WRITE_CONTACTS. Otherwise it returns loadContactData's result, which
     * is true only when at least one data row was read.
     */
    public static boolean loadSystemContactDetails(Context context, Contact contact) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return false;

        return loadContactData(context, contact, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI);
    }

    /**
     * Selects the CONTACT_ID of the platform raw row whose _id equals id, through
     * queryRawIdByContactId. It returns -1 when the permission is missing or no raw row has that
     * _id.
     */
    public static long getRawIdByContactId(Context context, long id) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return -1;

        return queryRawIdByContactId(context, ContactsContract.RawContacts.CONTENT_URI, id);
    }

    /**
     * Null without WRITE_CONTACTS; otherwise it reads and decodes the photo blob from the platform
     * data table for this contact id.
     */
    public static Bitmap getSystemPhoto(Context context, String contactId) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return null;

        return queryPhoto(context, contactId, ContactsContract.Data.CONTENT_URI);
    }

    /**
     * Maps a platform contact id to its first raw contact _id, or to -1 when the permission is
     * missing or no raw row exists. savePhotoByRawId uses this value as the raw contact to write
     * the photo to.
     */
    public static long getSystemRawIdByContactId(Context context, long id) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return -1;

        return queryIdByContactId(context, ContactsContract.RawContacts.CONTENT_URI, id);
    }

    /**
     * Column read as the sort string for platform contacts: SORT_KEY_PRIMARY below Android 4.4
     * (KitKat), and the phonebook_label column from that version on.
     */
    public static String getPhoneticColumn() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? ContactsContract.Contacts.SORT_KEY_PRIMARY : "phonebook_label";
    }

    /**
     * Returns the display label for typeId under mimeType. It returns null for a mime type other
     * than phone or SIP address, and for a type id not listed in sipTypeIds or phoneTypeIds.
     * Example: the Phone CONTENT_ITEM_TYPE with TYPE_MOBILE returns the string that the platform's
     * label resource for mobile gives in the current resources.
     */
    public static String getTypeLabel(Context context, String mimeType, int typeId) {
        // The map is assigned before loadTypeLabels runs because loadTypeLabels only puts into
        // labelCache and never creates it.
        if (labelCache == null) {
            labelCache = new HashMap<>();
            loadTypeLabels(context);
        }

        String label = null;
        if (labelCache != null) {
            LinkedHashMap<Integer, String> mimeTypeLabels = labelCache.get(mimeType);
            if (mimeTypeLabels != null) {
                label = mimeTypeLabels.get(typeId);
            }
        }

        return label;
    }

    /**
     * Inserts a new raw contact and its data rows into the second store in one batch, and returns
     * the new raw contact id. It returns -1 when the contact has no data, when the batch throws,
     * or when no URI comes back. The status map filled on the early and failing paths stays inside
     * the method, so callers see only -1 in each of these cases.
     */
    public static int insertSystemContact(Context context, Contact contact, Bitmap bitmap, boolean isCallCenter) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (contact.hasNoData()) {
            hashMap.put("result", "0");
            hashMap.put("obj", "无效插入，联系人信息不完整！");
            return -1;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = context.getContentResolver();
        Uri dataUri = AndroidContacts.DataQueryUris.uri;

        // Operation 0 creates the raw row with no account name or type and with the aggregation
        // mode set to disabled. Every data insert below takes its RAW_CONTACT_ID from this
        // operation's result through withValueBackReference(RAW_CONTACT_ID, 0), so this must stay
        // first in ops.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                AndroidContacts.RawContactQueryUris.uri)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .withYieldAllowed(true);
        ops.add(builder.build());

        // Only name, organization, phone, SIP and ellazo_sip IM entries are written. Photo,
        // nickname, postal, email, website, note, event and unknown mime types are skipped, and
        // empty or null lists add nothing.
        HashMap<String, List<ContactEntry>> entryMap = contact.getEntriesMap();
        // HashMap key order is unspecified, so only the position of the raw insert is fixed; the
        // data operations follow in whatever order the mime-type keys come.
        Set<String> keys = entryMap.keySet();
        for (String key : keys) {
            List<ContactEntry> entryList = entryMap.get(key);
            if (entryList != null && entryList.size() > 0) {
                switch (key) {
                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        // Each kind checks the element's class and isValid, so null elements,
                        // entries of another class and invalid entries are skipped one at a time
                        // instead of failing the whole batch.
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.OrganizationEntry)) {
                                continue;
                            }
                            Contact.OrganizationEntry item = (Contact.OrganizationEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.NameEntry)) {
                                continue;
                            }
                            Contact.NameEntry item = (Contact.NameEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.PhoneEntry)) {
                                continue;
                            }
                            Contact.PhoneEntry item = (Contact.PhoneEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.SipAddressEntry)) {
                                continue;
                            }
                            Contact.SipAddressEntry item = (Contact.SipAddressEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.ImEntry)) {
                                continue;
                            }
                            Contact.ImEntry item = (Contact.ImEntry) entry;
                            // Only IM entries whose protocol is -1 (the platform's custom-protocol
                            // value) and whose custom protocol name matches are kept. IM rows with
                            // any other protocol are not copied into the new contact.
                            if (item.protocol != -1 || !"ellazo_sip".equals(item.customProtocol)) { // type is (CUSTOM)ellazo_sip.
                                continue;
                            }
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    default://special mime type.
                        continue;
                }
            }
        }
        try {
            // The batch goes to the second store's literal authority. results[0] belongs to the
            // raw-contact insert, so parseId on its URI yields the new raw contact id. Example: a
            // result URI ending in /57 returns 57. The long id is cast to int before it is
            // returned.
            ContentProviderResult[] results = cr.applyBatch("com.openvox.app.contacts", ops);
            if (results.length > 0 && results[0].uri != null) {
                long id = ContentUris.parseId(results[0].uri);
                return (int) id;
            }
        } catch (Exception e) {
            hashMap.put("result", "-1");
            hashMap.put("obj", "插入失败:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Works like insertSystemContact, but against the platform provider and only after a
     * WRITE_CONTACTS check. Here the raw row gets no aggregation-mode value, phone and SIP entries
     * share one LabeledEntry branch, and an IM entry's validity is checked before its protocol.
     * Returns the new raw contact id, or -1 on missing permission, missing data or failure.
     */
    public static int insertRawContact(Context context, Contact contact, Bitmap bitmap) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return -1;

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (contact.hasNoData()) {
            hashMap.put("result", "0");
            hashMap.put("obj", "无效插入，联系人信息不完整！");
            return -1;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = context.getContentResolver();
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        // Must remain operation 0, because each data insert back-references index 0 for its
        // RAW_CONTACT_ID.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true);
        ops.add(builder.build());

        HashMap<String, List<ContactEntry>> entryMap = contact.getEntriesMap();
        Set<String> keys = entryMap.keySet();
        for (String key : keys) {
            List<ContactEntry> entryList = entryMap.get(key);
            if (entryList != null && entryList.size() > 0) {
                switch (key) {
                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.OrganizationEntry)) {
                                continue;
                            }
                            Contact.OrganizationEntry item = (Contact.OrganizationEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.NameEntry)) {
                                continue;
                            }
                            Contact.NameEntry item = (Contact.NameEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    // Phone and SIP rows are both handled as LabeledEntry, so any LabeledEntry
                    // found under either key is written with that key as its MIMETYPE.
                    case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.LabeledEntry)) {
                                continue;
                            }
                            Contact.LabeledEntry item = (Contact.LabeledEntry) entry;
                            if (!item.isValid()) continue;
                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        for (Object entry : entryList) {
                            if (entry == null || !(entry instanceof Contact.ImEntry)) {
                                continue;
                            }
                            Contact.ImEntry item = (Contact.ImEntry) entry;
                            if (!item.isValid()) continue;
                            if (item.protocol != -1 || !"ellazo_sip".equals(item.customProtocol)) { // type is (CUSTOM)ellazo_sip.
                                continue;
                            }

                            ContentProviderOperation.Builder builder1 = ContentProviderOperation
                                    .newInsert(dataUri).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0).withValue(
                                            ContactsContract.Data.MIMETYPE, key).withYieldAllowed(true);
                            builder1.withValues(item.toContentValues());
                            ops.add(builder1.build());
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    default://special mime type.
                        continue;
                }
            }
        }
        try {
            // On success results[0] is the raw-contact insert, and its id is returned.
            // RemoteException and OperationApplicationException from applyBatch both land in the
            // catch and end in -1.
            ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
            if (results.length > 0 && results[0].uri != null) {
                long id = ContentUris.parseId(results[0].uri);
                return (int) id;
            }
        } catch (Exception e) {
            hashMap.put("result", "-1");
            hashMap.put("obj", "插入失败:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Fills labelCache with one label map per mime type, and the caller must have created
     * labelCache first. For every id, the platform's getTypeLabelResource gives a string resource,
     * which is resolved against the context's current resources. A LinkedHashMap keeps the order
     * of the id arrays, so the SIP map ends with 4 entries and the phone map with 21.
     */
    static void loadTypeLabels(Context context) {

        LinkedHashMap<Integer, String> sipTypes = new LinkedHashMap();

        int i;
        int resource;
        String label;
        for (i = 0; i < sipTypeIds.length; ++i) {
            resource = ContactsContract.CommonDataKinds.SipAddress.getTypeLabelResource(sipTypeIds[i]);
            label = context.getResources().getString(resource);
            sipTypes.put(sipTypeIds[i], label);
        }

        labelCache.put(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sipTypes);


        LinkedHashMap<Integer, String> phoneTypes = new LinkedHashMap();

        for (i = 0; i < phoneTypeIds.length; ++i) {
            resource = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneTypeIds[i]);
            phoneTypes.put(phoneTypeIds[i], context.getResources().getString(resource));
        }


        labelCache.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneTypes);
    }

    /**
     * Writes, replaces or removes the photo row of raw contact id in the data table at dataUri. A
     * null bitmap deletes every photo row of that raw contact. Otherwise the bitmap is compressed
     * to JPEG at quality 100 and stored in PHOTO with IS_SUPER_PRIMARY set to 1.
     */
    private static void savePhoto(Context context, Bitmap bitmap, Uri dataUri, long id) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The same selection serves both the delete and the lookup of an existing photo row, so
        // both act on exactly the photo rows of this raw contact.
        String where = "raw_contact_id = " + id + " AND mimetype=='vnd.android.cursor.item/photo'";
        byte[] bs = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//将bitmap转化为字节数组
            bs = baos.toByteArray();
        }

        if (bs == null) {//Remove the photo

            cr.delete(dataUri, where, null);

        } else {//add or update photo
            // Looks for an existing photo row so that a second save updates that row by _id
            // instead of adding another photo row. _id stays -1 when none is found, and the values
            // are then inserted as a new row.
            Cursor dataCursor = CursorUtils.query(cr, dataUri, null, where, null, null);
            int _id = -1;
            int idCol = dataCursor.getColumnIndexOrThrow("_id");

            if (CursorUtils.moveToFirst(dataCursor)) {
                _id = dataCursor.getInt(idCol);
            }
            CursorUtils.close(dataCursor);

            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            // RAW_CONTACT_ID and MIMETYPE are included so that an insert creates a complete photo
            // row; on update they are written again with the same values.
            values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bs);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            if (_id >= 0) {
                cr.update(dataUri, values, "_id = " + _id, null);
            } else {
                cr.insert(dataUri, values);
            }
        }
    }

    /**
     * contactId is mapped to a local raw-contact id first. Nothing is saved when no raw
     * row exists, since the lookup then gives -1.
     */
    public static void savePhotoByContactId(Context context, Bitmap bitmap, long contactId) {
        long id = getDataIdByContactId(context, contactId);
        if (id > 0) savePhoto(context, bitmap, AndroidContacts.DataQueryUris.uri, id);
    }

    /**
     * Deletes the contact row and the raw contacts whose contact_id is the contact's id.
     */
    private static void deleteRows(Context context, Uri contactUri, Uri rawContactUri, int contactId) {
        ContentResolver cr = context.getContentResolver();
        // The contact row is deleted first, by appending the id to contactUri's path, and then
        // every raw row with that CONTACT_ID. Neither call's deleted-row count is checked.
        cr.delete(Uri.withAppendedPath(contactUri, contactId + ""), null, null);
        cr.delete(rawContactUri, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactId + ""});
    }

    /**
     * Deletes many contacts in one batch sent to AUTHORITY. For each id it adds a delete of the
     * contact row by _id, then a delete of the raw rows whose CONTACT_ID is that id. Example: ids
     * [5, 9] produce four operations, in the order contact 5, raws of 5, contact 9, raws of 9.
     * Batch errors are printed and swallowed, so the caller gets no signal of success or failure.
     */
    private static void deleteContactRows(Context context, String AUTHORITY, List<Integer> contactIds, Uri contactUri, Uri rawContactUri) {
        ContentResolver cr = context.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (Integer contactId : contactIds) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(contactUri)
                    .withSelection("_id=?", new String[]{contactId + ""}).build();
            operations.add(operation);

            if (contactUri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                operation = ContentProviderOperation
                        .newDelete(rawContactUri)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactId + ""}).build();
            } else {
                operation = ContentProviderOperation
                        .newDelete(rawContactUri)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactId + ""}).build();
            }

            operations.add(operation);
        }

        try {
            cr.applyBatch(AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the list by store type and hands each id list to the matching batch delete. Contacts
     * of any other type are ignored, and an empty id list does nothing because both delete helpers
     * check the size. The system part is skipped without notice when WRITE_CONTACTS is missing.
     */
    public static void deleteContactsByType(Context context, List<Contact> contacts) {
        List<Integer> systemRawIds = new ArrayList<Integer>();
        List<Integer> localRawIds = new ArrayList<Integer>();
        for (Contact contact : contacts) {
            switch (contact.getType()) {
                case CONTACT_TYPE_SYSTEM:
                    systemRawIds.add(contact.getContactIdAsInt());
                    break;
                case CONTACT_TYPE_LOCAL:
                    localRawIds.add(contact.getContactIdAsInt());
                    break;
            }
        }

        deleteSystemRawContacts(context, systemRawIds);
        deleteLocalRawContacts(context, localRawIds);
    }

    /**
     * Resolves the platform contact id to its first raw contact id and saves the photo there.
     * Nothing happens without WRITE_CONTACTS, or when no raw row exists and the lookup gives -1.
     */
    public static void savePhotoByRawId(Context context, Bitmap bitmap, long contactId) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return;

        long id = getSystemRawIdByContactId(context, contactId);
        if (id > 0) savePhoto(context, bitmap, ContactsContract.Data.CONTENT_URI, id);
    }

    /**
     * Deletes the contact row and then its raw rows from the second store, with no permission
     * check.
     */
    public static void deleteLocalContact(Context context, int contactId) {
        deleteRows(context, AndroidContacts.ContactQueryUris.uri, AndroidContacts.RawContactQueryUris.uri, contactId);
    }

    /**
     * Splits the contacts by store and stars or unstars each store's ids in one batch per store.
     * The platform batch needs WRITE_CONTACTS. The results of both batches are not read, so true
     * is returned even when nothing changed.
     */
    public static boolean setStarredContacts(Context context, String AUTHORITY, Uri rawURI, List<Contact> contacts, boolean starred) {
        List<Integer> systemRawIds = new ArrayList<Integer>();
        List<Integer> localRawIds = new ArrayList<Integer>();
        for (Contact contact : contacts) {
            switch (contact.getType()) {
                case CONTACT_TYPE_SYSTEM:
                    systemRawIds.add(contact.getContactIdAsInt());
                    break;
                case CONTACT_TYPE_LOCAL:
                    localRawIds.add(contact.getContactIdAsInt());
                    break;
            }
        }

        // The system batch goes to the platform Contacts URI and authority, and the local batch to
        // the second store's contact URI and literal authority; each batch updates rawURI/id rows.
        batchSetStarred(context, ContactsContract.AUTHORITY, ContactsContract.Contacts.CONTENT_URI, systemRawIds, starred);
        batchSetStarred(context, "com.openvox.app.contacts", AndroidContacts.ContactQueryUris.uri, localRawIds, starred);

        return true;

    }


    /**
     * A null or empty list does nothing. Otherwise the ids are deleted from the second store, both
     * as contact rows and as the raw rows pointing to them, through its literal authority.
     */
    public static void deleteLocalRawContacts(Context context, List<Integer> rawContactIds) {
        if (rawContactIds != null && rawContactIds.size() > 0) {
            deleteContactRows(context, "com.openvox.app.contacts", rawContactIds, AndroidContacts.ContactQueryUris.uri, AndroidContacts.RawContactQueryUris.uri);
        }
    }

    /**
     * Sets STARRED on each rawURI/id row in one batch. It returns false only when the system
     * authority lacks WRITE_CONTACTS, and batch errors are printed with true still returned.
     */
    private static boolean batchSetStarred(Context context, String AUTHORITY, Uri rawURI, List<Integer> rawIds, boolean starred) {
        // Only the platform authority is gated on the permission; the second store is written
        // without a check.
        if (AUTHORITY.equals(ContactsContract.AUTHORITY) && !PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return false;

        ContentResolver cr = context.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Integer rawId : rawIds) {
            long contactId = rawId;
            ContentValues values = new ContentValues();
            // Each update targets rawURI/id directly, so no selection is needed. Example: id 7
            // with starred true sets STARRED = 1 on rawURI/7, and an empty id list sends an empty
            // batch.
            Uri currentUri = Uri.withAppendedPath(rawURI, contactId + "");
            ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(currentUri);
            operation.withValue(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
            operations.add(operation.build());
        }

        try {
            cr.applyBatch(AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sets STARRED on the second store's contact row by appending contactId to its contact URI.
     * Returns true whether or not a row matched, because the update count is not read.
     */
    public static boolean setLocalStarred(Context context, long contactId, boolean starred) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri currentUri = Uri.withAppendedPath(AndroidContacts.ContactQueryUris.uri, contactId + "");
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        cr.update(currentUri, values, null, null);
        return true;
    }

    /**
     * Returns without notice when WRITE_CONTACTS is missing; otherwise it removes the platform
     * contact row and then the raw rows that point to it.
     */
    public static void deleteSystemContact(Context context, int contactId) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return;

        deleteRows(context, ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI, contactId);
    }


    /**
     * Returns false only when WRITE_CONTACTS is missing; a contact id that matches no row still
     * returns true.
     */
    public static boolean setSystemStarred(Context context, long contactId, boolean starred) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return false;

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri currentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId + "");
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        cr.update(currentUri, values, null, null);
        return true;
    }

    /**
     * The permission is checked before the list, so a missing permission and an empty list both
     * end with no action and no signal.
     */
    public static void deleteSystemRawContacts(Context context, List<Integer> rawContactIds) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return;

        if (rawContactIds != null && rawContactIds.size() > 0) {
            deleteContactRows(context, ContactsContract.AUTHORITY, rawContactIds, ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI);
        }
    }

    /**
     * Returns the labels for mimeType as an array in the order of sipTypeIds or phoneTypeIds, or
     * null when the mime type has no labels. Example: the SIP mime type gives four strings, for
     * home, work, other and custom. Array index i matches index i of the id array, which lets a
     * chosen label be paired with its type id.
     */
    public static String[] getTypeLabels(Context context, String mimeType) {
        if (labelCache == null) {
            labelCache = new HashMap<>();
            loadTypeLabels(context);
        }

        String[] labels = null;
        if (labelCache != null) {
            LinkedHashMap<Integer, String> mimeTypeLabels = labelCache.get(mimeType);
            if (mimeTypeLabels != null && mimeTypeLabels.size() > 0) {
                labels = new String[mimeTypeLabels.size()];
                int i = 0;

                // i advances together with the iterator, so each array position mirrors the map's
                // insertion order.
                for (Iterator iterator = mimeTypeLabels.keySet().iterator(); iterator.hasNext(); ++i) {
                    Integer key = (Integer) iterator.next();
                    labels[i] = mimeTypeLabels.get(key);
                }
            }
        }

        return labels;
    }

    /**
     * Loads one contact header row and then its data rows. An id below 0 gives null without a
     * query. urlArg chooses the store: the second store's contact URI uses SORT_KEY_PRIMARY, and
     * any other URI uses getPhoneticColumn. A missing row also gives null.
     */
    private static Contact loadContact(Context context, Uri urlArg, int id) {
        ContentResolver cr = context.getContentResolver();

        Contact contact = null;

        if (id > -1) {

            Uri dataUri = ContactsContract.Data.CONTENT_URI;
            String sortKey;
            if (AndroidContacts.ContactQueryUris.uri.equals(urlArg)) {
                dataUri = AndroidContacts.DataQueryUris.uri;
                sortKey = getSortKeyColumn();
            } else {
                sortKey = getPhoneticColumn();
            }
            Uri queryUri = ContentUris.withAppendedId(urlArg, id);
            String noName = context.getString(R.string.activity_main_contact_no_name);
            // The seven columns are read by index below, so this order must match positions 0 to 6
            // in the getInt and getString calls.
            Cursor contactCursor = CursorUtils.query(cr, queryUri, new String[]{"_id", "display_name", sortKey, "sort_key_alt", "last_time_contacted", "starred", "photo_id"}, null, null, null);
            if (CursorUtils.moveToFirst(contactCursor)) {
                int contactId = contactCursor.getInt(0);
                String name = contactCursor.getString(1);
                // An empty or null display name falls back to the app's no-name string resource,
                // so the contact always gets a name.
                if (TextUtils.isEmpty(name)) {
                    name = noName;
                }

                String sort = contactCursor.getString(2);
                String sortKeyAlt = contactCursor.getString(3);
                String last_time_contacted = contactCursor.getString(4);
                int starred = contactCursor.getInt(5);

                int photoId = contactCursor.getInt(6);
                contact = new Contact(contactId, name);
                // The starred flag (0 or 1) is stored as the sort order, the sort column's value
                // as the display name, and sort_key_alt as the sort key.
                contact.setSortOrder(starred);
                contact.setDisplayName(sort);
                contact.setSortKey(sortKeyAlt);
                contact.setPhotoId(photoId);
                // Data rows are read from urlArg/<id>/data, so the same call serves both stores.
                loadContactData(context, contact, urlArg, dataUri);
            }

            CursorUtils.close(contactCursor);
        }
        return contact;
    }

    /**
     * Shared by updateLocalContact and updateSystemContact, with dataUri as the data table and
     * AUTHORITY as the batch target. The returned map can take four forms:
     */
    private static HashMap<String, Object> updateContact(Context context, Contact contact, Bitmap bitmap, Uri rawUri, Uri contactUri, Uri dataUri, String AUTHORITY) {
        // The four forms are: result "0" with a message when the contact has no data; result "1"
        // with a map from new row id to URI string when any operation returned a URI (inserts do,
        // updates and deletes do not); result "-1" with a message when the batch or its result
        // handling throws; and an empty map when the batch ran but returned no URI, for example
        // when it held only updates.
        HashMap<String, Object> hashMap = new HashMap<>();

        if (contact.hasNoData()) {
            hashMap.put("result", "0");
            hashMap.put("obj", "无效插入，联系人信息不完整！");
            return hashMap;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = context.getContentResolver();

        // rowId is the first raw row of the contact in rawUri, as a string. It becomes "-1" when
        // no raw row exists; inserts then carry RAW_CONTACT_ID -1, and updates select on
        // raw_contact_id -1.
        String rowId = queryIdByContactId(context, rawUri, contact.getContactIdAsInt()) + "";

        HashMap<String, List<ContactEntry>> entryMap = contact.getEntriesMap();
        Set<String> keys = entryMap.keySet();

        // For each entry the action decides the operation. ACTION_ADD of a valid entry inserts a
        // data row for rowId. ACTION_NONE of a valid entry updates the row that matches its id,
        // rowId and mime type. ACTION_NONE of an invalid entry with an id deletes that row, so
        // clearing a field removes it. ACTION_DEL deletes by id. An entry that yields no builder
        // adds nothing.
        for (String key : keys) {
            List<ContactEntry> entryList = entryMap.get(key);
            if (entryList != null && entryList.size() > 0) {

                switch (key) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            ContentProviderOperation.Builder builder = null;
                            if (entry == null || !(entry instanceof Contact.NameEntry)) {
                                continue;
                            }
                            Contact.NameEntry item = (Contact.NameEntry) entry;
                            ContactEntry.Action action = entry.getAction();
                            switch (action) {
                                case ACTION_ADD:
                                    if (item.isValid()) {
                                        builder = ContentProviderOperation
                                                .newInsert(dataUri)
                                                .withValue(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rowId)
                                                .withValue(ContactsContract.Data.MIMETYPE, key)
                                                .withYieldAllowed(true);
                                        builder.withValues(item.toContentValues());
                                    }
                                    break;
                                case ACTION_NONE:
                                    if (item.isValid()) {
                                        builder = ContentProviderOperation.newUpdate(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " +
                                                        ContactsContract.RawContacts.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =?", new String[]{item.id + "", rowId + "", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}).withYieldAllowed(true);
                                        builder.withValues(item.toContentValues());

                                    } else if (item.id > -1) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?", new String[]{item.id + ""})
                                                .withYieldAllowed(true);
                                    }
                                    break;
                                case ACTION_DEL:
                                    if (item.id > -1) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?", new String[]{item.id + ""})
                                                .withYieldAllowed(true);
                                    }
                                    break;
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            ContentProviderOperation.Builder builder = null;
                            if (entry == null || !(entry instanceof Contact.OrganizationEntry)) {
                                continue;
                            }
                            Contact.OrganizationEntry organizationEntry = (Contact.OrganizationEntry) entry;
                            ContactEntry.Action action = organizationEntry.getAction();
                            switch (action) {
                                case ACTION_ADD:
                                    if (organizationEntry.isValid()) {
                                        builder = ContentProviderOperation
                                                .newInsert(dataUri)
                                                .withValue(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rowId)
                                                .withValue(ContactsContract.Data.MIMETYPE, key)
                                                .withYieldAllowed(true);
                                        builder.withValues(organizationEntry.toContentValues());
                                    }
                                    break;

                                case ACTION_NONE:
                                    if (organizationEntry.isValid()) {
                                        builder = ContentProviderOperation.newUpdate(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " + ContactsContract.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =? ", new String[]{organizationEntry.id + "", rowId, key})
                                                .withYieldAllowed(true);
                                        builder.withValues(organizationEntry.toContentValues());

                                    } else if (organizationEntry.id > -1) {
                                        // Organization deletes also match rowId and the mime type,
                                        // so an id belonging to another raw contact or another
                                        // kind is not removed.
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " + ContactsContract.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =? ", new String[]{organizationEntry.id + "", rowId, key})
                                                .withYieldAllowed(true);
                                    }
                                    break;
                                case ACTION_DEL:
                                    if (organizationEntry.id > -1) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " + ContactsContract.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =? ", new String[]{organizationEntry.id + "", rowId, key})
                                                .withYieldAllowed(true);
                                    }
                                    break;
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    // Phone and SIP share the LabeledEntry path; the key in hand becomes the
                    // MIMETYPE of inserts and part of the update selection.
                    case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            ContentProviderOperation.Builder builder = null;
                            if (entry == null || !(entry instanceof Contact.LabeledEntry)) {
                                continue;
                            }
                            Contact.LabeledEntry labeledEntry = (Contact.LabeledEntry) entry;
                            ContactEntry.Action action = entry.getAction();
                            switch (action) {
                                case ACTION_ADD:
                                    if (labeledEntry.isValid()) {
                                        builder = ContentProviderOperation
                                                .newInsert(dataUri)
                                                .withValue(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rowId)
                                                .withValue(ContactsContract.Data.MIMETYPE, key)
                                                .withYieldAllowed(true);
                                        builder.withValues(labeledEntry.toContentValues());
                                    }
                                    break;

                                case ACTION_NONE:
                                    if (labeledEntry.isValid()) {
                                        builder = ContentProviderOperation.newUpdate(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " + ContactsContract.RawContacts.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =?", new String[]{labeledEntry.id + "", rowId + "", key}).withYieldAllowed(true);
                                        builder.withValues(labeledEntry.toContentValues());
                                    } else if (labeledEntry.id > -1) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?", new String[]{labeledEntry.id + ""}).withYieldAllowed(true);
                                    }
                                    break;

                                case ACTION_DEL:
                                    if (labeledEntry.id > -1) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?",
                                                        new String[]{labeledEntry.id + ""}).withYieldAllowed(true);
                                    }
                                    break;
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        for (ContactEntry entry : entryList) {
                            ContentProviderOperation.Builder builder = null;
                            if (entry == null || !(entry instanceof Contact.ImEntry)) {
                                continue;
                            }
                            Contact.ImEntry imEntry = (Contact.ImEntry) entry;
                            ContactEntry.Action action = imEntry.getAction();
                            // Filtering before the switch means only valid entries with the custom
                            // protocol name ellazo_sip produce an operation in this branch.
                            if (!imEntry.isValid() || imEntry.protocol != -1 || !"ellazo_sip".equals(imEntry.customProtocol))
                                continue;
                            switch (action) {
                                case ACTION_ADD:
                                    if (imEntry.isValid()) {
                                        builder = ContentProviderOperation
                                                .newInsert(dataUri)
                                                .withValue(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rowId)
                                                .withValue(ContactsContract.Data.MIMETYPE, key)
                                                .withYieldAllowed(true);
                                        builder.withValues(imEntry.toContentValues());
                                    }
                                    break;
                                case ACTION_NONE:
                                    if (imEntry.isValid()) {
                                        builder = ContentProviderOperation.newUpdate(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =? and " + ContactsContract.RawContacts.Data.RAW_CONTACT_ID + " =? and " +
                                                        ContactsContract.Data.MIMETYPE + " =?", new String[]{imEntry.id + "", rowId + "", key}).withYieldAllowed(true);
                                        builder.withValues(imEntry.toContentValues());
                                    } else if (imEntry.id > 0) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?", new String[]{imEntry.id + ""}).withYieldAllowed(true);
                                    }
                                    break;
                                case ACTION_DEL:
                                    if (imEntry.id > 0) {
                                        builder = ContentProviderOperation.newDelete(dataUri)
                                                .withSelection(ContactsContract.Data._ID + " =?", new String[]{imEntry.id + ""}).withYieldAllowed(true);
                                    }
                                    break;
                            }
                            if (builder != null) {
                                ops.add(builder.build());
                            }
                        }
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                    case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                        //do nothing
                        break;
                }
            }
        }
        try {
            // All operations run in one batch against AUTHORITY, and the results arrive in ops
            // order, with a URI only on insert results. Example: ops [insert, update], where the
            // insert gets row 88, give resultMap {88 = that URI string} and result "1".
            ContentProviderResult[] results = cr.applyBatch(AUTHORITY, ops);
            Map<Long, String> resultMap = new HashMap<>();
            for (ContentProviderResult result : results) {
                if (result.uri != null) {
                    resultMap.put(ContentUris.parseId(result.uri), result.uri.toString());
                }
            }
            if (resultMap.size() > 0) {
                // "1" is set only when at least one URI came back; a batch that held only updates
                // and deletes leaves hashMap empty.
                hashMap.put("result", "1");
                hashMap.put("obj", resultMap);
            }
        } catch (Exception e) {
            // Any exception from applyBatch or from parsing a result URI lands here and sets
            // result "-1" with the exception message appended.
            hashMap.put("result", "-1");
            hashMap.put("obj", "插入失败:" + e.getMessage());
        }
        return hashMap;
    }

    /**
     * Dispatches to the local or the system loader; any other type gives null.
     */
    public static Contact getContact(Context context, ContactType type, int contactId) {
        switch (type) {
            case CONTACT_TYPE_LOCAL:
                return getLocalContact(context, contactId);
            case CONTACT_TYPE_SYSTEM:
                return getSystemContact(context, contactId);
        }
        return null;
    }

    /**
     * Applies the entry actions to the second store with no permission check; updateContact
     * describes the result map.
     */
    public static HashMap<String, Object> updateLocalContact(Context context, Contact contact, Bitmap bitmap) {
        return updateContact(context, contact, bitmap, AndroidContacts.RawContactQueryUris.uri, AndroidContacts.ContactQueryUris.uri,
                AndroidContacts.DataQueryUris.uri, "com.openvox.app.contacts");
    }


    /**
     * Looks up the first PhoneLookup match for phoneNum and builds a Contact from its contact id,
     * display name and starred flag only. The number is URI-encoded into the path, and the SIP
     * address parameter set to true makes the lookup match SIP addresses instead of phone numbers.
     * No match gives null.
     */
    private static Contact queryContactByPhone(Context context, Uri queryUri, String phoneNum) {

        ContentResolver cr = context.getContentResolver();
        Contact contact = null;

        Uri phoneLookupUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon()
                .appendPath(Uri.encode(phoneNum))
                .appendQueryParameter(ContactsContract.PhoneLookup.QUERY_PARAMETER_SIP_ADDRESS, "true").build();

        Cursor pvs = CursorUtils.query(cr, phoneLookupUri, null, null, null, null);
        String noName = context.getString(R.string.activity_main_contact_no_name);
        if (CursorUtils.moveToFirst(pvs)) {
            // Columns are found by name because the projection is null, which leaves the column
            // set to the provider.
            int contactId = pvs.getInt(pvs.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            String name = pvs.getString(pvs.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            int starred = pvs.getInt(pvs.getColumnIndex(ContactsContract.Data.STARRED));
            if (TextUtils.isEmpty(name)) {
                name = noName;
            }
            contact = new Contact(contactId, name);
            contact.setSortOrder(starred);
        }
        CursorUtils.close(pvs);

        return contact;
    }


    /**
     * Returns null, not a result map, when WRITE_CONTACTS is missing. Otherwise it runs
     * updateContact against the platform raw, contact and data URIs and the platform authority.
     */
    public static HashMap<String, Object> updateSystemContact(Context context, Contact contact, Bitmap bitmap) {
        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return null;

        return updateContact(context, contact, bitmap, ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Data.CONTENT_URI, ContactsContract.AUTHORITY);
    }

    /**
     * Builds a new Contact from the data rows of contact id in the chosen store. It returns null
     * for a type other than local or system, for the system store without WRITE_CONTACTS, and when
     * the contact has no data rows. Unlike loadContact it reads nothing from the contact table
     * itself, so only data-row fields are filled.
     */
    public static Contact loadContactWithFields(Context context, int id, ContactType type ) {

        Uri baseUri = null;
        Uri dataBaseUri = null;
        if (type == ContactType.CONTACT_TYPE_SYSTEM) {
            if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) return null;

            baseUri = ContactsContract.Contacts.CONTENT_URI;
            dataBaseUri = ContactsContract.Data.CONTENT_URI;
        } else if (type == ContactType.CONTACT_TYPE_LOCAL) {
            baseUri = AndroidContacts.ContactQueryUris.uri;
            dataBaseUri = AndroidContacts.DataQueryUris.uri;

        } else {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        Contact contact = null;

        // Try grab extra contact details via contacts DATA table (i.e. look-up mime-type for contactId)
        Uri dataUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(baseUri, id),
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        // The projection is mostly the generic DATA columns; each mime-type branch below reads
        // only the columns its kind uses.
        Cursor contactDataCursor = CursorUtils.query(cr, dataUri, new String
                []{
                ContactsContract.CommonDataKinds.StructuredName._ID,
                ContactsContract.CommonDataKinds.StructuredName.DATA1, // Candidate name
                ContactsContract.CommonDataKinds.StructuredName.DATA2, // Candidate type
                ContactsContract.CommonDataKinds.StructuredName.DATA3, // Candidate labels
                ContactsContract.CommonDataKinds.StructuredName.DATA4,  //Candidate NamePrefix
                ContactsContract.CommonDataKinds.StructuredName.DATA5,  //Candidate MiddleName
                ContactsContract.CommonDataKinds.StructuredName.DATA6,  //Candidate NameSuffix
                ContactsContract.CommonDataKinds.StructuredName.DATA7,  //Candidate  pronunciation First
                ContactsContract.CommonDataKinds.StructuredName.DATA8,  //Candidate  pronunciation Middle
                ContactsContract.CommonDataKinds.StructuredName.DATA9,  //Candidate  pronunciation Last
                ContactsContract.CommonDataKinds.StructuredName.DATA10,
                ContactsContract.CommonDataKinds.StructuredName.DATA11,
                ContactsContract.CommonDataKinds.StructuredName.DATA12,
                ContactsContract.CommonDataKinds.StructuredName.DATA13,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, //Mime type of data
                ContactsContract.Contacts.PHONETIC_NAME, //Phonetic name
        }, null, null, null);
        while (CursorUtils.moveToNext(contactDataCursor)) {


            // The Contact is created on the first row, so an id with no data rows returns null
            // rather than an empty contact.
            if (contact == null) {
                contact = new Contact(id);
            }

            // _id, the mime type and DATA1 to DATA3 are read for every row and passed in that
            // order to each entry constructor.
            int _id = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));
            String mimetype = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.MIMETYPE));
            String candidate_data1 = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
            int candidate_data2 = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
            String candidate_data3 = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA3));
            // Each mime type goes to its Contact adder. Postal, event, note and website rows go to
            // addOrgJob, addOrgBranch, addOrgNote and addOrgDetail, and rows of any other mime
            // type are dropped.
            switch (mimetype) {
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                    Contact.NameEntry nameItem = new Contact.NameEntry(_id, candidate_data1, candidate_data2, candidate_data3);
                    nameItem.id = _id;
                    nameItem.value = candidate_data3;
                    nameItem.type = candidate_data2;
                    // givenName comes from DATA2, the same column as the entry's type, and
                    // phoneticName comes from the contact-level PHONETIC_NAME column.
                    nameItem.givenName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
                    nameItem.middleName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA5));
                    nameItem.namePrefix = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA4));
                    nameItem.nameSuffix = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA6));
                    nameItem.phoneticName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
                    nameItem.phoneticGiven = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA7));
                    nameItem.phoneticMiddle = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA8));
                    nameItem.phoneticFamily = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA9));
                    if (StringUtils.normalize(candidate_data1) != null) {
                        contact.addName(nameItem);
                    } else {
                        contact.addName(nameItem);
                    }
                    break;

                case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                    contact.addNickname(new Contact.NicknameEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;

                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    String title = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
                    String department = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA5));
                    String officeLocation = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA9));
                    Contact.OrganizationEntry orgItem = new Contact.OrganizationEntry(_id, candidate_data1, candidate_data2, candidate_data3, department, title);
                    orgItem.setOffice(officeLocation);
                    contact.addOrganization(orgItem);
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    contact.addPhone(new Contact.PhoneEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                    contact.addSipAddress(new Contact.SipAddressEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    contact.addEmail(new Contact.EmailEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                    contact.addOrgJob(new Contact.OrgJobEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                    contact.addPhoto(new Contact.PhotoEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                    contact.addOrgBranch(new Contact.OrgBranchEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                    contact.addOrgNote(new Contact.OrgNoteEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;

                case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    contact.addOrgDetail(new Contact.OrgDetailEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                    break;
                case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                    Contact.ImEntry imEntry = new Contact.ImEntry(_id, candidate_data1, candidate_data2, candidate_data3);
                    // The IM protocol is read from DATA5. Only for the custom value -1 is the
                    // protocol name read from DATA6; the insert and update paths later compare
                    // that name before writing IM rows back.
                    int protocol = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.Data.DATA5));
                    imEntry.protocol = protocol;
                    if (protocol == -1) {
                        imEntry.customProtocol = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.Data.DATA6));
                    }
                    contact.addIm(imEntry);
                    break;

            }
        }
        CursorUtils.close(contactDataCursor);

        return contact;
    }

    /**
     * Adds every data row of the contact (read from baseUri/<id>/data) to the caller's contact,
     * routing by mime type as loadContactWithFields does. Returns false when the query throws or
     * yields no rows, and true once at least one row has been handled.
     */
    private static boolean loadContactData(Context context, Contact contact, Uri baseUri, Uri dataBaseUri) {
        ContentResolver cr = context.getContentResolver();
        Cursor contactDataCursor = null;


        // Stays false for an empty cursor, so callers can tell a contact with no data rows from a
        // loaded one.
        boolean success = false;
        // Try grab extra contact details via contacts DATA table (i.e. look-up mime-type for contactId)
        try {
            contactDataCursor = CursorUtils.query(cr, Uri.withAppendedPath(
                    ContentUris.withAppendedId(baseUri, contact.getContactIdAsInt()), ContactsContract.Contacts.Data.CONTENT_DIRECTORY), new String
                    []{
                    ContactsContract.CommonDataKinds.StructuredName._ID,
                    ContactsContract.CommonDataKinds.StructuredName.DATA1, // Candidate name
                    ContactsContract.CommonDataKinds.StructuredName.DATA2, // Candidate type
                    ContactsContract.CommonDataKinds.StructuredName.DATA3, // Candidate labels
                    ContactsContract.CommonDataKinds.StructuredName.DATA4,  //Candidate NamePrefix
                    ContactsContract.CommonDataKinds.StructuredName.DATA5,  //Candidate MiddleName
                    ContactsContract.CommonDataKinds.StructuredName.DATA6,  //Candidate NameSuffix
                    ContactsContract.CommonDataKinds.StructuredName.DATA7,  //Candidate  pronunciation First
                    ContactsContract.CommonDataKinds.StructuredName.DATA8,  //Candidate  pronunciation Middle
                    ContactsContract.CommonDataKinds.StructuredName.DATA9,  //Candidate  pronunciation Last
                    ContactsContract.CommonDataKinds.StructuredName.DATA10,
                    ContactsContract.CommonDataKinds.StructuredName.DATA11,
                    ContactsContract.CommonDataKinds.StructuredName.DATA12,
                    ContactsContract.CommonDataKinds.StructuredName.DATA13,
                    ContactsContract.CommonDataKinds.StructuredName.DATA14,
                    ContactsContract.CommonDataKinds.StructuredName.DATA15,  //Candidate  Photos
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, //Mime type of data
                    ContactsContract.Contacts.PHONETIC_NAME, //Phonetic name
            }, null, null, null);
        } catch (Exception e) {
            // A query failure is reported as false, the same result as a contact with no data
            // rows.
            CursorUtils.close(contactDataCursor);
            return false;
        }

        try {
            // Each row is read inside its own try, so a failing row is caught at row level instead
            // of reaching the outer handler.
            while (CursorUtils.moveToNext(contactDataCursor)) {
                try {
                    int _id = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));
                    String mimetype = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.MIMETYPE));
                    String candidate_data1 = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
                    int candidate_data2 = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
                    String candidate_data3 = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA3));
                    switch (mimetype) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            Contact.NameEntry nameItem = new Contact.NameEntry(_id, candidate_data1, candidate_data2, candidate_data3);
                            nameItem.id = _id;
                            nameItem.value = candidate_data3;
                            nameItem.type = candidate_data2;
                            nameItem.givenName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
                            nameItem.middleName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA5));
                            nameItem.namePrefix = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA4));
                            nameItem.nameSuffix = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA6));
                            nameItem.phoneticName = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
                            nameItem.phoneticGiven = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA7));
                            nameItem.phoneticMiddle = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA8));
                            nameItem.phoneticFamily = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA9));
                            if (StringUtils.normalize(candidate_data1) != null) {
                                contact.addName(nameItem);
                            } else {
                                contact.addName(nameItem);
                            }
                            break;

                        case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                            contact.addNickname(new Contact.NicknameEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;

                        case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                            String title = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
                            String department = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA5));
                            String officeLocation = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA9));
                            Contact.OrganizationEntry orgItem = new Contact.OrganizationEntry(_id, candidate_data1, candidate_data2, candidate_data3, department, title);
                            orgItem.setOffice(officeLocation);
                            contact.addOrganization(orgItem);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            contact.addPhone(new Contact.PhoneEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                            contact.addSipAddress(new Contact.SipAddressEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            contact.addEmail(new Contact.EmailEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            contact.addOrgJob(new Contact.OrgJobEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                            contact.addPhoto(new Contact.PhotoEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            contact.addOrgBranch(new Contact.OrgBranchEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                            contact.addOrgNote(new Contact.OrgNoteEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;

                        case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                            contact.addOrgDetail(new Contact.OrgDetailEntry(_id, candidate_data1, candidate_data2, candidate_data3));
                            break;
                        case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                            Contact.ImEntry imEntry = new Contact.ImEntry(_id, candidate_data1, candidate_data2, candidate_data3);
                            int protocol = contactDataCursor.getInt(contactDataCursor.getColumnIndex(ContactsContract.Data.DATA5));
                            imEntry.protocol = protocol;
                            if (protocol == -1) {
                                imEntry.customProtocol = contactDataCursor.getString(contactDataCursor.getColumnIndex(ContactsContract.Data.DATA6));
                            }
                            contact.addIm(imEntry);
                            break;

                    }
                } catch (Exception e) {
                    // a row that cannot be read ends the scan, the contact still counts as loaded
                    success = true;
                    break;
                }
                // Set after each handled row, so one handled row is enough for a true result.
                success = true;
            }
        } catch (Exception e) {
            // moving the cursor failed; the result reflects the rows read so far
        } finally {
            CursorUtils.close(contactDataCursor);
        }
        return success;
    }

    /**
     * Selects CONTACT_ID from queryUri where _id equals id, which gives the contact that a raw row
     * belongs to, or -1 when no raw row has that _id. Example: raw row 30 of contact 12 gives 12.
     * The cursor is closed in finally.
     */
    private static long queryRawIdByContactId(Context context, Uri queryUri, long id) {

        ContentResolver cr = context.getContentResolver();
        Cursor dataCursor = null;
        try {
            dataCursor = CursorUtils.query(cr, queryUri, new String[]{ContactsContract.RawContacts.CONTACT_ID}, "_id" + "=" + id, null, null);
            return CursorUtils.moveToFirst(dataCursor) ? dataCursor.getLong(0) : -1L;
        } finally {
            CursorUtils.close(dataCursor);
        }
    }

    /**
     * Returns the same object on every call.
     */
    public static ContactRepository getInstance() {
        return instance;
    }

    /**
     * Loads from the second store and tags the result CONTACT_TYPE_LOCAL; it is null when the id
     * is negative or has no row.
     */
    public static Contact getLocalContact(Context context, int id) {
        Contact contact = loadContact(context, AndroidContacts.ContactQueryUris.uri, id);
        if (contact != null) {
            contact.setType(ContactType.CONTACT_TYPE_LOCAL);
        }
        return contact;
    }


    /**
     * Fills the contact from the second store's data rows with no permission check, following the
     * same true or false rule as loadContactData.
     */
    public static boolean loadLocalContactData(Context context, Contact contact) {
        return loadContactData(context, contact, AndroidContacts.ContactQueryUris.uri, AndroidContacts.DataQueryUris.uri);
    }

    /**
     * Reads the second store's raw table and returns the CONTACT_ID of the raw row whose _id is
     * id, or -1 when there is none.
     */
    public static long getSystemDataIdByRawId(Context context, long id) {
        return queryRawIdByContactId(context, AndroidContacts.RawContactQueryUris.uri, id);
    }

    /**
     * Photo read for the second store; getPhoto uses it for CONTACT_TYPE_LOCAL.
     */
    public static Bitmap getLocalPhoto(Context context, String contactId) {
        return queryPhoto(context, contactId, AndroidContacts.DataQueryUris.uri);
    }

    /**
     * Creates the contact cache on the first call and returns the same map afterwards.
     */
    public IdMap<Integer, Contact> getContactCache() {
        if (contactCache == null) {
            contactCache = new IdMap<>(true);
        }
        return contactCache;
    }

    /**
     * Scans the groups by index and returns the first contact with this id found in any group, or
     * null when no cached group holds it. When several groups hold the id, IdMap's index order
     * decides which group's contact is returned.
     */
    public Contact findGroupContact(long id) {
        Contact contact = null;
        int count = groupCache.size();
        for (int i = 0; i < count; i++) {
            ContactGroup group = groupCache.valueAt(i);
            contact = group.getContact(id);
            if (contact != null) {
                break;
            }
        }

        return contact;
    }


    /**
     * Looks up the cached extension by id and converts it with Contact.fromRawContact; an id that
     * is not cached passes null to that conversion.
     */
    public Contact getPbxContact(long id) {
        UserAccount account = extensionCache.get(id);
        return Contact.fromRawContact(account);
    }

    /**
     * Logs the call and returns a new list of the cached extensions, so the caller can change the
     * list without changing the cache, though the elements themselves are shared.
     */
    public List<UserAccount> getPbxExtensions() {
        PortApplication.getInstance().log("PbxExtension", "getPbxExtensions");

        List<UserAccount> extensions = new ArrayList<>();
        extensions.addAll(extensionCache.values());
        return extensions;
    }


    /**
     * Each of these getters returns a new list of the cached values, which is empty until the
     * matching reply has arrived.
     */
    public List<PollingGroup> getQueues() {
        return new ArrayList<>(queueCache.values());
    }

    public List<RingGroup> getRingGroups() {
        return new ArrayList<>(ringGroupCache.values());
    }

    public List<ContactGroup> getContactGroups() {
        return new ArrayList<>(groupCache.values());
    }

    public List<ExtensionEntry> getVirtualReceptionists() {
        return new ArrayList<>(receptionistCache.values());
    }

    /**
     * The presence an extension's status names (an enum name in any case), offline for any other.
     */
    static PresenceStatus presenceOf(String status) {
        // Compares the status with each enum name, ignoring case; null or unknown text falls
        // through to OFFLINE. Example: "offline" and "Offline" both give OFFLINE, and "xyz" also
        // ends at OFFLINE.
        for (PresenceStatus presence : PresenceStatus.values()) {
            if (presence.name().equalsIgnoreCase(status)) {
                return presence;
            }
        }
        return PresenceStatus.OFFLINE;
    }

    /**
     * Returns null for an empty or null user and for a user never passed to putPresence.
     */
    public PresenceStatus getPresence(String user) {
        PresenceStatus presence = null;
        if (!TextUtils.isEmpty(user)) {
            presence = presences.get(user);
        }
        return presence;
    }

    /**
     * Drives group loading in two phases. While needsRefresh is true it only requests the next
     * group page and returns true. After the last group page it walks the groups and requests the
     * next page of 20 contacts for each group whose getType() value exceeds its cached contact
     * count, stopping once more than 20 missing contacts have been requested. In that phase it
     * returns true only when a group with fewer than 20 missing contacts was requested.
     */
    public boolean refreshGroupContacts() {

        boolean isComplete = true;

        boolean hasMore = requestNextPage();
        if (!hasMore) {
            int count = groupCache.size();
            int maxRequest = 0;
            isComplete = false;
            for (int i = 0; i < count; i++) {
                ContactGroup group = groupCache.valueAt(i);
                int cacheCount = group.contactsById.size();

                // The cap is checked before each group, so a group missing 20 or more contacts can
                // push the total past 20 and end the loop at the next group.
                if (maxRequest > 20) {
                    break;
                }

                // getType() is compared with the cached count as the group's expected contact
                // total; groups with no contacts, or already fully cached, are skipped.
                if (group.getType() <= 0 || group.getType() <= cacheCount) {
                    continue;
                }


                // Example: getType() 45 with 20 cached leaves 25, so page 20 / 20 + 1 = 2 is
                // requested with limit 20 and maxRequest becomes 25, which stops the loop before
                // the next group.
                int left = group.getType() - cacheCount;

                if (left >= 20) {
                    int offset = cacheCount / 20 + 1;
                    int limit = 20;
                    ServerApi.fetchGroupContacts(offset + "", group.getGroupId() + "", limit + "", this);
                    maxRequest += left;
                } else {
                    // Example: getType() 30 with 20 cached leaves 10. Page 2 is requested,
                    // maxRequest grows by 20 from the two additions, and the loop can go on
                    // because 20 is not above 20.
                    int offset = cacheCount / 20 + 1;
                    int limit = 20;
                    ServerApi.fetchGroupContacts(offset + "", group.getGroupId() + "", limit + "", this);
                    maxRequest += left;
                    maxRequest += left;
                    isComplete = true;
                }
            }
        }

        return isComplete;
    }

    /**
     * Requests the next page of extensions for sipServer while the total is unknown (-1) or above
     * the cached count. Example: 60 cached extensions give page 60 / 20 + 1 = 4. Once a reply has
     * set extensionTotal to 10000, each call asks for another page until 10000 extensions are
     * cached. onResponse handles the reply.
     */
    public void refreshPbxExtension(String sipServer) {
        PortApplication.getInstance().log("PbxExtension", "refreshPbxExtension" + sipServer);
        int extensionCount = extensionCache.size();
        if (extensionTotal < 0 || extensionTotal > extensionCount) {
            int offset = extensionCount / 20 + 1;
            int limit = 20;
            ServerApi.fetchExtensions(offset + "", limit + "", sipServer, this);
        }
    }

    /**
     * Uses the same paging rule as refreshPbxExtension, for queues. It returns true whether or not
     * a request was sent.
     */
    public boolean refreshQueueList() {
        PortApplication.getInstance().log("PbxExtension", "refreshQueueList");
        int grpCount = queueCache.size();
        if (queueTotal < 0 || queueTotal > grpCount) {
            int offset = grpCount / 20 + 1;
            int limit = 20;
            ServerApi.fetchQueues(offset + "", limit + "", this);
        }

        return true;
    }

    /**
     * Ring-group paging with the same rule; the page number comes from the ring-group cache size,
     * and the result is always true.
     */
    public boolean refreshRingGroup() {
        PortApplication.getInstance().log("PbxExtension", "refreshRingGroup");
        int grpCount = ringGroupCache.size();
        if (ringGroupTotal < 0 || ringGroupTotal > grpCount) {
            int offset = grpCount / 20 + 1;
            int limit = 20;
            ServerApi.fetchRingGroups(offset + "", limit + "", this);
        }

        return true;
    }

    /**
     * Receptionist paging with the same rule; the page number comes from the receptionist cache
     * size, and the result is always true.
     */
    public boolean refreshVirtualPresence() {
        PortApplication.getInstance().log("PbxExtension", "refreshVirtulaRP");
        int grpCount = receptionistCache.size();
        if (receptionistTotal < 0 || receptionistTotal > grpCount) {
            int offset = grpCount / 20 + 1;
            int limit = 20;
            ServerApi.fetchVirtualReceptionists(offset + "", limit + "", this);
        }

        return true;
    }


    /**
     * Forces a full group reload. The flag makes requestNextPage fetch, and with the group cache
     * emptied the page number is 0 / 20 + 1 = 1. Contacts held by the dropped groups are dropped
     * with them.
     */
    public void resetRefresh() {
        needsRefresh = true;
        groupCache.clear();
        refreshGroupContacts();
    }



    /**
     * Empties the extension cache and requests page 1. In this class extensionTotal only ever
     * holds -1 or 10000, and count is 0 right after the clear, so the request is always sent.
     * Presences from earlier replies stay until clearPresences.
     */
    public void clearAndRefreshPbxExtension(String sipServer) {
        extensionCache.clear();
        PortApplication.getInstance().log("PbxExtension", "clearAndRefreshPbxExtension" + sipServer);
        int count = extensionCache.size();
        if (extensionTotal < 0 || extensionTotal > count) {
            int offset = count / 20 + 1;
            int limit = 20;
            ServerApi.fetchExtensions(offset + "", limit + "", sipServer, this);
        }
    }

    @Override
    public void onFailure(HttpClient.ApiRequest apiRequest, Request request, String reason) {


        // Picks the listener for the failed request type. With no listener, or with a type not
        // handled here, the failure is dropped. Cached data and totals are left unchanged, so a
        // later refresh asks for the same page again.
        RefreshListener listener = null;
        ServerApi.RequestType type = null;
        switch (apiRequest.getType()) {

            case PBX_CONTACT_GROUPS:
                listener = contactGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_CONTACT_GROUPS;
                break;
            case PBX_GROUP_CONTACTS:
                listener = contactGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_GROUP_CONTACTS;
                break;

            case PBX_EXTENSIONS:
                listener = pbxExtensionListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_EXTENSIONS;
                break;
            case EXELYSIS_CONTACT:
                listener = exelysisListener;
                if (listener == null) return;
                type = ServerApi.RequestType.EXELYSIS_CONTACT;
                break;
            case PBX_RING_GROUP:
                listener = ringGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_RING_GROUP;
                break;
            case PBX_VIRTUAL_PRESENCE:
                listener = virtualPresenceListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_VIRTUAL_PRESENCE;
                break;
            case PBX_QUEUE:
                listener = queueListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_QUEUE;
                break;

            default:
                return;
        }
        listener.onRefresh(type, RefreshState.REFRESH_FAILED);
    }

    @Override
    public void onProgress(HttpClient.ApiRequest apiRequest, String tag, long current, long total) {

    }

    /**
     * Synchronized, so only one reply at a time runs through these branches on the shared
     * instance. Each branch parses its page into a cache and then notifies its listener with
     * REFRESH_SUCCESS. An empty body or a parse error still reaches that notification, so success
     * means that a reply arrived, not that data was added.
     */
    @Override
    public synchronized void onResponse(HttpClient.ApiRequest apiRequest, Request request, String result) {
        RefreshListener listener;
        ServerApi.RequestType type;

        switch (apiRequest.getType()) {

            case PBX_CONTACT_GROUPS: {
                // An empty body skips parsing and goes straight to the listener.
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getInstance().log("PBX_CONTACT_GROUPS", "result:" + result);
                    try {
                        JSONObject obj = new JSONObject(result);
                        int count = obj.getInt("count");
                        // A full page of 20 groups means there may be more, so the chained call
                        // fetches another group page. A shorter page ends group paging and lets
                        // contact fetching start. Example: count 20 sets needsRefresh true, and
                        // the chained call requests page groupCache.size() / 20 + 1.
                        needsRefresh = count == 20;
                        if (count > 0) {
                            JSONArray groups = obj.getJSONArray("contactGroups");
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject grp = groups.getJSONObject(i);
                                Long gId = grp.getLong("id");
                                int cnt = grp.getInt("count");
                                String name = grp.getString("name");
                                String desc = grp.getString("description");
                                ContactGroup grc = new ContactGroup(gId, name, cnt, desc);
                                // Groups are stored by id as new ContactGroup objects built from
                                // the reply's id, name, count and description.
                                groupCache.put(gId, grc);
                            }
                            // Chains the next step: another group page while needsRefresh is true,
                            // otherwise contact pages for incomplete groups. It runs only when the
                            // reply held at least one group.
                            refreshGroupContacts();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                listener = contactGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_CONTACT_GROUPS;
                break;
            }
            case PBX_GROUP_CONTACTS: {
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getInstance().log("PBX_GROUP_CONTACTS", "result:" + result);
                    try {
                        // The group id comes from the request's contact_grpid query parameter, not
                        // from the reply body. Contacts are added only while that group is still
                        // cached, so replies for groups dropped by resetRefresh are discarded.
                        String groupId = request.url().queryParameter("contact_grpid");
                        JSONObject obj = new JSONObject(result);
                        int count = obj.getInt("count");
                        if (count > 0) {
                            Long gId = Long.parseLong(groupId);
                            ContactGroup group = groupCache.get(gId);
                            if (group != null) {
                                JSONArray contacts = obj.getJSONArray("contacts");
                                for (int i = 0; i < contacts.length(); i++) {
                                    JSONObject profile = contacts.getJSONObject(i);
                                    // Profiles for which Contact.fromJson returns null are
                                    // skipped.
                                    Contact contact = Contact.fromJson(profile);
                                    if (contact != null) {
                                        group.addContact(contact);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener = contactGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_GROUP_CONTACTS;
                break;

            }
            case PBX_EXTENSIONS: {
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getInstance().log("PbxExtension", "result:" + result);
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // extensionTotal becomes 10000 on every reply that parses, so
                        // refreshPbxExtension keeps asking for pages while fewer than 10000
                        // extensions are cached.
                        extensionTotal = 10000;
                        JSONArray extensions = jObject.getJSONArray("extensions");
                        for (int i = 0; i < extensions.length(); i++) {
                            JSONObject robject = extensions.getJSONObject(i);
                            UserAccount extension = UserAccount.fromJson(robject);
                            if (extension != null) {
                                extensionCache.put(extension.getId(), extension);
                                // Presence is keyed by extension number, not by id, so getPresence
                                // must be given the number. A missing status field throws
                                // JSONException and ends this page's loop; extensions already
                                // stored, including this one, stay cached.
                                putPresence(extension.getExtensionNumber(), presenceOf(robject.getString("status")));
                            } else {
                                PortApplication.getInstance().log("PbxExtension", robject.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener = pbxExtensionListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_EXTENSIONS;
                break;
            }

            case EXELYSIS_CONTACT: {
                if(!TextUtils.isEmpty(result)) {

                    try {
                        JSONObject jObject = new JSONObject(result);
                        // Contacts are keyed by getContactId(). Any exception, not only a JSON
                        // error, ends the page and keeps what was already stored.
                        exelysisTotal = 10000;
                        JSONArray jsonArray = jObject.getJSONArray("contacts");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobject = jsonArray.getJSONObject(i);
                            Contact contact = Contact.fromJson(jobject);
                            if(contact!=null){
                                exelysisContactCache.put(contact.getContactId(),contact);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener = exelysisListener;
                if (listener == null) return;
                type = ServerApi.RequestType.EXELYSIS_CONTACT;
                break;
            }

            case PBX_RING_GROUP: {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // Ring groups are keyed by their id; items that RingGroup.fromJson cannot
                        // build are logged as raw JSON and skipped.
                        ringGroupTotal = 10000;
                        JSONArray rgpObject = jObject.getJSONArray("groups");
                        for (int i = 0; i < rgpObject.length(); i++) {
                            JSONObject rgpObjItem = rgpObject.getJSONObject(i);
                            RingGroup ringGroup = RingGroup.fromJson(rgpObjItem);
                            if (ringGroup != null) {
                                ringGroupCache.put(ringGroup.getId(), ringGroup);
                            } else {
                                PortApplication.getInstance().log("PbxExtension", rgpObjItem.toString());
                            }
                        }
                    } catch (Exception e) {
                        // an unreadable response leaves the cache as it is
                    }
                }
                listener = ringGroupListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_RING_GROUP;
                break;

            }
            case PBX_VIRTUAL_PRESENCE: {

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // Receptionists come from the virtual_receptionists array and are keyed by
                        // id; items ExtensionEntry.fromJson cannot build are logged and skipped.
                        receptionistTotal = 10000;
                        JSONArray vpObject = jObject.getJSONArray("virtual_receptionists");
                        for (int i = 0; i < vpObject.length(); i++) {
                            JSONObject vpObjItem = vpObject.getJSONObject(i);
                            ExtensionEntry receptionist = ExtensionEntry.fromJson(vpObjItem);
                            if (receptionist != null) {
                                receptionistCache.put(receptionist.getId(), receptionist);
                            } else {
                                PortApplication.getInstance().log("PbxExtension", vpObjItem.toString());
                            }
                        }
                    } catch (Exception e) {
                        // an unreadable response leaves the cache as it is
                    }
                }
                listener = virtualPresenceListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_VIRTUAL_PRESENCE;
                break;

            }
            case PBX_QUEUE: {

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // Queues come from the queues array and are keyed by id; items
                        // PollingGroup.fromJson cannot build are logged and skipped.
                        queueTotal = 10000;
                        JSONArray pgObject = jObject.getJSONArray("queues");
                        for (int i = 0; i < pgObject.length(); i++) {
                            JSONObject pgObjItem = pgObject.getJSONObject(i);
                            PollingGroup queue = PollingGroup.fromJson(pgObjItem);
                            if (queue != null) {
                                queueCache.put(queue.getId(), queue);
                            } else {
                                PortApplication.getInstance().log("PbxExtension", pgObjItem.toString());
                            }
                        }
                    } catch (Exception e) {
                        // an unreadable response leaves the cache as it is
                    }
                }
                listener = queueListener;
                if (listener == null) return;
                type = ServerApi.RequestType.PBX_QUEUE;
                break;

            }
            default:
                return;
        }

        // Reached only when the branch found a listener; every other path has already returned.
        listener.onRefresh(type, RefreshState.REFRESH_SUCCESS);
    }

    /**
     * Replaces any earlier listener; null stops notifications for extension replies.
     */
    public void setPbxExtensionListener(RefreshListener listener) {
        pbxExtensionListener = listener;
    }

    /**
     * One listener serves both group-list and group-contact replies, so it cannot tell them apart
     * except through the request type it receives.
     */
    public void setContactGroupListener(RefreshListener listener) {
        contactGroupListener = listener;
    }


    /**
     * Empties the presence map, after which getPresence returns null for every user until new
     * extension replies arrive.
     */
    public void clearPresences() {
        presences.clear();
    }

    public void setQueueListener(RefreshListener listener) {
        queueListener = listener;
    }

    public void setRingGroupListener(RefreshListener listener) {
        this.ringGroupListener = listener;
    }

    public void setVirtualPresenceListener(RefreshListener listener) {
        this.virtualPresenceListener = listener;
    }


    /**
     * Replaces the stored presence for that number. The HashMap accepts a null number, but that
     * entry can never be read back, because getPresence rejects empty input.
     */
    public void putPresence(String phoneNumber, PresenceStatus presence) {
        presences.put(phoneNumber, presence);
    }

    /**
     * Replaces labelCache with a new map and reloads the labels from the context's resources,
     * discarding the earlier labels; it always returns true.
     */
    public synchronized boolean initLabelCache(Context context) {
        labelCache = new HashMap();
        loadTypeLabels(context);
        return true;
    }

    /**
     * Always returns true in this class.
     */
    public synchronized boolean isInitialized() {
        return true;
    }

    /**
     * Requests the next page of contact groups when needsRefresh is set and reports whether it
     * did. The page number is groupCache.size() / 20 + 1, so 40 cached groups request page 3 with
     * limit 20.
     */
    boolean requestNextPage() {

        int count = groupCache.size();
        int offset = count / 20;
        int limit = 20;
        if (needsRefresh) {
            ServerApi.fetchContactGroups(offset + 1 + "", limit + "", this);
            return true;
        }

        return false;
    }


    /**
     * Called from onResponse and onFailure with the request type and its outcome.
     */
    public interface RefreshListener {
        void onRefresh(ServerApi.RequestType type, RefreshState state);
    }

    /**
     * onResponse and onFailure in this class send only REFRESH_SUCCESS and REFRESH_FAILED.
     */
    public enum RefreshState {
        REFRESH_START, REFRESH_STOP, REFRESH_SUCCESS, REFRESH_FAILED
    }
}
