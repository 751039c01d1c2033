/*
 * Models one call history entry and moves it between Java fields and database rows. A record comes
 * from the constructor for a new call, or from a cursor row: fromCursor reads the plain history
 * table, fromHistoryCursor reads the history view, which adds the remote URI, the remote name and
 * the linked contact, and loadById fetches one view row by id. toContentValues and update write
 * the fields back. updateGroupIndex and computeGroupIndex number groups by comparing this call
 * with the newest stored row through isSameCall, so that matching calls in a row share one group
 * number.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.util2.CallMediaType;
import app.util2.DateBase;

import com.ellazo.PortApplication;
import com.ellazo.database.PortDatabase;

import java.util.Calendar;
import java.util.TimeZone;

public class CallRecord {
    /**
     * 呼叫媒体类型：视频、语音
     */
    private CallMediaType mediaType;
    /**
     * 数据库中的记录索引
     */
    int recordId;
    /**
     * 通话开始时间
     */
    private long startTime;
    /**
     * 通话结束时间
     */
    private long endTime;
    /**
     * 通话中时间
     */
    private long inCallTime;
    /**
     * 是否接通
     */
    private boolean connected;
    /**
     * 是否已查看
     */
    private int unseenFlag;
    /**
     * 显示名字
     */
    private String displayName;
    /**
     * 关联的联系人id
     */
    private int rcontactId;

    /**
     * Returns the value it stores, so a caller can assign the id and use it in one expression.
     */
    public int setRcontactId(int rcontactId) {
        this.rcontactId = rcontactId;
        return rcontactId;
    }

    public int getRcontactId() {
        return rcontactId;
    }

    public ContactType getContactType() {
        return contactType;
    }

    /**
     * Starts as NONE, and setContactType replaces a null argument with NONE.
     */
    private ContactType contactType = ContactType.NONE;

    public ContactType setContactType(ContactType rcontactType) {
        if (rcontactType == null)
            rcontactType = ContactType.NONE;
        this.contactType = rcontactType;
        return contactType;
    }

    /**
     * 呼叫标识
     */
    private int sid;
    /**
     * 是否有记录
     */
    boolean hasRecords = false;
    /**
     * 呼叫id
     */
    int callId;
    /**
     * 本地标识
     */
    private String localParty;
    /**
     * 远端标识
     */
    private String remoteUri;
    /**
     * 远端显示名字
     */
    private String remoteDisplayName;
    /**
     * 远端id
     */
    private int remoteId;
    /**
     * 是否呼出
     */
    private boolean callout;
    /**
     * 分组索引，相同呼叫使用相同分组索引
     */
    private int groupIndex;

    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * The sid argument is stored as given, but both cursor readers pass the remote id here and
     * then replace sid with the value of the sid column.
     */
    public CallRecord(int callId, String local, int sid, String name, CallMediaType mediaType, boolean callout) {
        this.callId = callId;
        // Strips one leading "sip:" or "sips:" scheme, so "sips:1001@host" becomes "1001@host";
        // local must not be null, or replaceFirst throws a NullPointerException.
        local = local.replaceFirst("(^(sip+(s)?+:))", "");
        this.localParty = local;
        this.sid = sid;
        this.displayName = name;
        this.mediaType = mediaType;
        this.callout = callout;
    }

    /**
     * Returns null when no history view row has this id, and the cursor is closed whether or not a
     * row was found.
     */
    static public CallRecord loadById (Context context, int id) {
        Uri uri = ContentUris.withAppendedId (PortDatabase.ViewHistoryColumns.contentUri, id);
        CallRecord record = null;
        Cursor cursor = CursorUtils.query (context.getContentResolver (), uri, null, null, null, null);
        if (CursorUtils.moveToFirst (cursor)) {
            record = fromHistoryCursor (cursor);
        }
        CursorUtils.close (cursor);
        return record;
    }

    /**
     * Any column the cursor lacks keeps a default of 0, false or an empty string, so a cursor with
     * only some of these columns is still accepted.
     */
    static public CallRecord fromCursor (Cursor cursor) {
        int sidIndex = cursor.getColumnIndex ("sid");
        int callidIndex = cursor.getColumnIndex ("callid");
        int stime = cursor.getColumnIndex ("starttime");
        int etime = cursor.getColumnIndex ("endTime");
        int iTime = cursor.getColumnIndex ("incalltime");
        int connectedIndex = cursor.getColumnIndex ("connected");
        int seenIndex = cursor.getColumnIndex ("seen");
        int groupIndex = cursor.getColumnIndex ("_group");
        int outIndex = cursor.getColumnIndex ("callout");
        int mtypeIndex = cursor.getColumnIndex ("mediatype");
        int dnameIndex = cursor.getColumnIndex ("displayname");
        int ridIndex = cursor.getColumnIndex ("remoteid");
        int lpartyIndex = cursor.getColumnIndex ("localparty");
        int recordIndex = cursor.getColumnIndex ("hasrecords");
        int idIndex = cursor.getColumnIndex ("_id");
        // A SQL NULL in displayname still gives a null name here, which getDisplayName later turns
        // into an empty string.
        String displayName = "";
        if (dnameIndex >= 0) {
            displayName = cursor.getString (dnameIndex);
        }
        int remoteId = 0;
        if (ridIndex >= 0) {
            remoteId = cursor.getInt (ridIndex);
        }
        String localParty = "";
        if (lpartyIndex >= 0) {
            localParty = cursor.getString (lpartyIndex);
        }
        long startTime = 0;
        if (stime >= 0) {
            startTime = cursor.getLong (stime);
        }
        long endTime = 0;
        if (etime >= 0) {
            endTime = cursor.getLong (etime);
        }
        long inCallTime = 0;
        if (iTime >= 0) {
            inCallTime = cursor.getLong (iTime);
        }
        int mediaType = 0;
        if (mtypeIndex >= 0) {
            mediaType = cursor.getInt (mtypeIndex);
        }
        int connected = 0;
        if (connectedIndex >= 0) {
            connected = cursor.getInt (connectedIndex);
        }
        int callId = 0;
        if (callidIndex >= 0) {
            callId = cursor.getInt (callidIndex);
        }
        int hasRecords = 0;
        if (recordIndex >= 0) {
            hasRecords = cursor.getInt (recordIndex);
        }
        int isCallout = 0;
        if (outIndex >= 0) {
            isCallout = cursor.getInt (outIndex);
        }
        int recordId = 0;
        if (idIndex >= 0) {
            recordId = cursor.getInt (idIndex);
        }
        int group = 0;
        if (groupIndex >= 0) {
            group = cursor.getInt (groupIndex);
        }
        int sid = 0;
        if (sidIndex >= 0) {
            sid = cursor.getInt (sidIndex);
        }

        CallMediaType mType = CallMediaType.fromValue (mediaType);

        // The remote id fills the constructor's sid argument; the sid column replaces it below,
        // and remoteId is then set on its own.
        CallRecord call = new CallRecord (callId, localParty, remoteId, displayName, mType, isCallout > 0);

        call.setStartTime (startTime);
        call.setEndTime (endTime);
        call.setInCallTime (inCallTime);
        call.setConnected (connected > 0);
        // A missing seen column counts as seen; the column's meaning is set by toContentValues.
        call.setUnseen (seenIndex >= 0 && cursor.getInt (seenIndex) > 0);

        // Only exactly 1 counts as having records, while the callout and connected flags accept
        // any positive value.
        call.setHasRecords (hasRecords == 1);
        call.remoteId = remoteId;
        call.recordId = recordId;
        call.groupIndex = group;
        call.sid = sid;

        return call;
    }

    /**
     * Reads a row of the history view and adds the remote URI, the remote display name and the
     * linked contact. When the rcontact_type column is absent, -1 is passed to
     * ContactType.fromOrdinal.
     */
    static public CallRecord fromHistoryCursor (Cursor cursor) {
        int callidIndex = cursor.getColumnIndex ("callid");
        int stime = cursor.getColumnIndex ("starttime");
        int etime = cursor.getColumnIndex ("endTime");
        int iTime = cursor.getColumnIndex ("incalltime");
        int connectedIndex = cursor.getColumnIndex ("connected");
        int seenIndex = cursor.getColumnIndex ("seen");
        int recordIndex = cursor.getColumnIndex ("hasrecords");
        int outIndex = cursor.getColumnIndex ("callout");
        int groupIndex = cursor.getColumnIndex ("_group");
        int mtypeIndex = cursor.getColumnIndex ("mediatype");
        int dnameIndex = cursor.getColumnIndex ("displayname");
        int ridIndex = cursor.getColumnIndex ("remoteid");
        int lpartyIndex = cursor.getColumnIndex ("localparty");
        int rcontactIdIndex = cursor.getColumnIndex ("rcontact_id");
        int sidIndex = cursor.getColumnIndex ("sid");
        int remoteUriIndex = cursor.getColumnIndex ("remote_uri");
        int rcontactTypeIndex = cursor.getColumnIndex ("rcontact_type");
        int remoteDisplayNameIndex = cursor.getColumnIndex ("remote_display_name");
        int idIndex = cursor.getColumnIndex ("_id");
        String displayName = "";
        String remoteUri = "";
        if (remoteUriIndex >= 0) {
            remoteUri = cursor.getString (remoteUriIndex);
        }
        String remoteDisplayName = "";
        if (remoteDisplayNameIndex >= 0) {
            remoteDisplayName = cursor.getString (remoteDisplayNameIndex);
        }
        long rcontactId = 0;
        if (rcontactIdIndex >= 0) {
            rcontactId = cursor.getInt (rcontactIdIndex);
        }
        int rcontactType = -1;
        if (rcontactTypeIndex >= 0) {
            rcontactType = cursor.getInt (rcontactTypeIndex);
        }
        long sid = 0;
        if (sidIndex >= 0) {
            sid = cursor.getInt (sidIndex);
        }
        if (dnameIndex >= 0) {
            displayName = cursor.getString (dnameIndex);
        }
        int remoteId = 0;
        if (ridIndex >= 0) {
            remoteId = cursor.getInt (ridIndex);
        }
        String localParty = "";
        if (lpartyIndex >= 0) {
            localParty = cursor.getString (lpartyIndex);
        }
        long startTime = 0;
        if (stime >= 0) {
            startTime = cursor.getLong (stime);
        }
        long endTime = 0;
        if (etime >= 0) {
            endTime = cursor.getLong (etime);
        }
        long inCallTime = 0;
        if (iTime >= 0) {
            inCallTime = cursor.getLong (iTime);
        }
        int mediaType = 0;
        if (mtypeIndex >= 0) {
            mediaType = cursor.getInt (mtypeIndex);
        }
        int connected = 0;
        if (connectedIndex >= 0) {
            connected = cursor.getInt (connectedIndex);
        }
        int callId = 0;
        if (callidIndex >= 0) {
            callId = cursor.getInt (callidIndex);
        }

        int isCallout = 0;
        if (outIndex >= 0) {
            isCallout = cursor.getInt (outIndex);
        }
        int recordId = 0;
        if (idIndex >= 0) {
            recordId = cursor.getInt (idIndex);
        }
        int hasRecords = 0;
        if (recordIndex >= 0) {
            hasRecords = cursor.getInt (recordIndex);
        }
        int group = 0;
        if (groupIndex >= 0) {
            group = cursor.getInt (groupIndex);
        }
        CallMediaType mType = CallMediaType.fromValue (mediaType);

        CallRecord call = new CallRecord (callId, localParty, remoteId, displayName, mType, isCallout > 0);

        call.setStartTime (startTime);
        call.setEndTime (endTime);
        call.setInCallTime (inCallTime);
        call.setConnected (connected > 0);
        call.setUnseen (seenIndex >= 0 && cursor.getInt (seenIndex) > 0);
        call.setHasRecords (hasRecords == 1);
        call.recordId = recordId;
        call.rcontactId = (int) rcontactId;
        // A direct assignment; fromOrdinal already gives NONE for a missing or unknown type.
        call.contactType = ContactType.fromOrdinal (rcontactType);
        call.groupIndex = group;
        call.setRemoteDisplayName (remoteDisplayName);
        call.setRemoteUri (remoteUri);
        call.sid = (int) sid;
        PortApplication.getInstance ().log ("ChatSession", "HISTORY_LOCAL=" + localParty + "  REMOTE_URI = " + remoteUri);

        return call;
    }

    public void setInCallTime(long inCallTime) {
        this.inCallTime = inCallTime;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setHasRecords(boolean hasRecords) {
        this.hasRecords = hasRecords;
    }

    /**
     * Stores 1 for unseen and 0 for seen; isSeen and toContentValues both read this flag.
     */
    public void setUnseen(boolean unseen) {
        this.unseenFlag = unseen ? 1 : 0;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void setRecordId(int id) {
        this.recordId = id;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Writes this record's values over its stored history row, then regroups the row, since the
     * connected state and media type take part in grouping. A record not stored yet (record id 0)
     * writes nothing.
     */
    public void update(Context context) {
        if (recordId <= 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver ();
        // Writes to the history table by id, while loadById reads the history view; _group is not
        // among the values, so the group is set by the regrouping step that follows.
        resolver.update (ContentUris.withAppendedId (PortDatabase.NewhistoryColumns.contentUri, recordId), toContentValues (), null, null);
        updateGroupIndex (resolver);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gives the stored row the group of the newest other row when isSameCall matches that row, or
     * that group plus one otherwise; with no other rows the group is 1. Example: the newest other
     * row has group 7, so a call with the same sid, media type, connected state, direction and day
     * gets 7, and any other call gets 8. The row is written only when its group changes, but the
     * field is updated in both cases.
     */
    public void updateGroupIndex(ContentResolver resolver) {
        Uri uri = PortDatabase.NewhistoryColumns.contentUri;

        // Excludes this record's own row, so it is never compared with itself; the newest other
        // call by start time comes first.
        Cursor cursor = CursorUtils.query (resolver, uri, null, "_id<>" + getRecordId (), null, "starttime DESC");

        int newGroup = 1;

        if (CursorUtils.moveToFirst (cursor)) {
            CallRecord lastRecord = CallRecord.fromCursor (cursor);
            // 如果和上一条相同，则使用相同分组
            if (!this.isSameCall (lastRecord))
                newGroup = lastRecord.getGroupIndex () + 1;
            else
                newGroup = lastRecord.getGroupIndex ();
        }
        CursorUtils.close (cursor);

        // 再更新分组编号
        int gindex = this.getGroupIndex ();
        if (gindex != newGroup) {
            ContentValues values = new ContentValues ();
            values.put ("_group", newGroup);
            resolver.update (uri, values, "_id==" + getRecordId (), null);
        }

        groupIndex = newGroup;
    }

    /**
     * Works like updateGroupIndex, but compares with the newest of all rows and writes nothing to
     * the database, which suits a record that is not stored yet; the result is only kept in the
     * field and returned.
     */
    public int computeGroupIndex(ContentResolver resolver) {
        Uri uri = PortDatabase.NewhistoryColumns.contentUri;

        Cursor cursor = CursorUtils.query (resolver, uri, null, null, null, "starttime DESC");

        int newGroup = 1;

        if (CursorUtils.moveToFirst (cursor)) {
            CallRecord lastRecord = CallRecord.fromCursor (cursor);

            if (!this.isSameCall (lastRecord))
                newGroup = lastRecord.getGroupIndex () + 1;
            else
                newGroup = lastRecord.getGroupIndex ();

        }
        CursorUtils.close (cursor);

        // 再更新分组编号
        groupIndex = newGroup;

        return newGroup;
    }

    public boolean isCallout() {
        return callout;
    }

    /**
     * @return 通话时间
     */
    public Calendar getConnectedTime() {
        // Uses GMT so that the hour, minute and second fields read as a plain duration with no
        // zone offset. For example, endTime 200000 and inCallTime 105000 give 95000 ms, which
        // reads as 00:01:35. A call that never connected gives 0.
        Calendar c = Calendar.getInstance (TimeZone.getTimeZone ("GMT+00:00"));
        c.setTimeInMillis (isConnected () ? this.getEndTime () - this.getInCallTime () : 0);
        return c;
    }

    public int getCallId() {
        return callId;
    }

    public boolean isConnected() {
        return connected;
    }

    public long getInCallTime() {
        return inCallTime;
    }

    /**
     * Leaves out _id, _group and the remote and contact columns, so an update keeps their stored
     * values; the media type is written as its enum ordinal, so getMediaType must not be null
     * here.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues ();
        values.put ("starttime", getStartTime ());
        values.put ("hasrecords", isHasRecords () ? 1 : 0);
        values.put ("endTime", getEndTime ());
        values.put ("incalltime", getInCallTime ());
        values.put ("displayname", getDisplayName ());
        values.put ("sid", sid);
        values.put ("localparty", getLocalParty ());
        values.put ("connected", isConnected () ? 1 : 0);
        values.put ("mediatype", getMediaType ().ordinal ());
        // The seen column stores 1 for an unseen call and 0 once the call is seen, and the cursor
        // readers read it back with that same meaning.
        values.put ("seen", isSeen () ? 0 : 1);
        values.put ("callid", getCallId ());
        values.put ("callout", isCallout () ? 1 : 0);
        return values;
    }

    /**
     * Never returns null, so a null name, for example one read from a SQL NULL column, comes back
     * as an empty string.
     */
    public String getDisplayName() {
        if (this.displayName == null) {
            return "";
        }
        return displayName;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isHasRecords() {
        return hasRecords;
    }

    /**
     * Boxed as an Integer, and concatenated into the selection strings of updateGroupIndex.
     */
    public Integer getRecordId() {
        return recordId;
    }

    public String getLocalParty() {
        return localParty;
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public long getSid() {
        return sid;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isSeen() {
        return unseenFlag == 0;
    }

    /**
     * Two calls match only if their sid, media type, connected state and direction are equal and
     * both start on the same calendar day in the device's default time zone, as judged by
     * DateBase.isSameDay. A null record never matches.
     */
    public boolean isSameCall(CallRecord record) {
        if (record == null) {
            return false;
        }
        Calendar cl1 = Calendar.getInstance ();
        Calendar cl2 = Calendar.getInstance ();
        cl1.setTimeInMillis (record.getStartTime ());
        cl2.setTimeInMillis (this.getStartTime ());
        return record.getSid () == this.getSid () && record.getMediaType () == this.getMediaType () && record.isConnected () == this.isConnected () && DateBase.isSameDay (cl1, cl2) && record.isCallout () == this.isCallout ();
    }

}
