/*
 * Builds and migrates the application's SQLite database. The private OpenHelper creates the full
 * version 20 schema in onCreate: the tables newhistory, account, records, tpaccount, session,
 * version, remote, message, callrule, subscribe and cextension, the views view_session and
 * view_history, and triggers. On upgrade, onUpgrade runs one step per version threshold in
 * ascending order, and for versions below 6 it wipes everything and rebuilds it. Trigger SQL kept
 * in fields is executed by both onCreate and the upgrade steps, so new and migrated databases get
 * the same definitions. Static helpers read sqlite_master so that steps can skip columns, tables
 * and triggers that already exist, or tolerate ones that are absent. The nested column classes
 * mainly publish a content URI for each table or view.
 */
package com.ellazo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.ChatMessage;

import app.util2.AesCipher;
import app.util2.KeyStoreCipher;

import app.contact2.SipAccount;

import java.io.File;

public class PortDatabase
{
	/**
	 * Content URI for account rows; BaseColumns adds the standard _ID and _COUNT names to this and
	 * every other column class below.
	 */
	public final static class AccountColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/account");
		public static final String columnOne = null;
		public static final String columnTwo = null;
		public static final String columnThree = null;
		public static final String columnFour = null;
	}
	
	public final static class RecordsColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/records");
	}
	
	public final static class NewhistoryColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/newhistory");

		public static final String columnOne = null;
		public static final String columnTwo = null;
		/**
		 * Same text as the remoteid column defined for newhistory in onCreate.
		 */
		public static String remoteIdColumn = "remoteid";
	}
	
	public final static  class MessageColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/message");
		public static final String columnOne = null;
		public static String columnTwo = null;
		public static String columnThree = null;
	}
	
	public final static class CallruleColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/callrule");
	}
	
	public final static class SubscribeColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/subscribe");
	}	
	
	public final static class CextensionColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/cextension");
	}		
	
	public final static class SessionColumns implements BaseColumns {
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/session");
	}
	
	public final static class RemoteColumns implements BaseColumns {		
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/remote");
	}
	
	/**
	 * Both view classes point at SQL views, so their rows come from the joins built in onCreate
	 * rather than from a single table.
	 */
	public final static class ViewSessionColumns implements BaseColumns {		
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/view_session");
	}
	
	
	public final static class ViewHistoryColumns implements BaseColumns {		
		public static final Uri contentUri =
		   	    Uri.parse("content://com.openvox.app.data/view_history");
		public static final Uri noGroupContentUri =
		   	    Uri.parse("content://com.openvox.app.data/view_history_noGroup");
	}
	
	/**
	 * Inner rather than static so that its getReadableDatabase can read and set the outer
	 * cacheDirCreated flag.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		final Context context;

		OpenHelper(Context cxt) {
			// The version passed to super decides whether onCreate or onUpgrade runs when a
			// connection is first opened, so it must equal the newest threshold handled in
			// onUpgrade.
			super(cxt, "PortSip.db", null, 20);
			context = cxt;
		}
		
		@Override
		public SQLiteDatabase getReadableDatabase() {
			if(!cacheDirCreated) {
				String path = context.getCacheDir().getAbsolutePath() + "/databases";
				File f = new File(path);
				if(f.mkdirs())
					super.getReadableDatabase().execSQL("PRAGMA temp_store_directory = '" + path + "'");
				cacheDirCreated = true;
			}
			return super.getReadableDatabase();
		}

		/**
		 * Builds the complete current schema in one pass. onUpgrade also calls it after wiping a
		 * database older than version 6, so anything added here needs a matching upgrade step for
		 * existing databases.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// create newhistory table
			String create = "CREATE TABLE newhistory ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "mediatype INTEGER,"
					+ "starttime INTEGER,"
					+ "endTime INTEGER,"
					+ "hasrecords INTEGER,"		
					+ "_group INTEGER,"	
					+ "incalltime INTEGER,"	
					+ "localparty TEXT,"
					+ "remoteid INTEGER DEFAULT 0,"
					+ "displayname TEXT,"
					+ "callid INTEGER,"
					+ "callout INTEGER,"
					+ "seen INTEGER,"
					+ "connected INTEGER," 
					+ "localid INTEGER, "
					+ "sid INTEGER"
	                + ");";
			// localid links a call to account._id and sid links it to session._id; view_history
			// below joins through sid.
			db.execSQL(create);

			// create account table
			create = "CREATE TABLE account (" 
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT,"
					+ "disname TEXT,"
					+ "pwd TEXT,"
					+ "realm TEXT," 
					+ "transport INTEGER,"
					+ "port INTEGER,"
					+ "author TEXT,"
					+ "domain TEXT,"
					+ "defaul INTEGER,"		
					+ "rememberme INTEGER,"		
					+ "enablelog INTEGER,"	
					+ "enablestun INTEGER,"	
					+ "stunserver TEXT,"	
					+ "stunport INTEGER,"
					+ "fowardmode INTEGER DEFAULT 0,"
					+ "fowardtime INTEGER DEFAULT 20,"
					+ "distrubmode INTEGER DEFAULT 0,"
					+ "fowardto TEXT,"	
					+ "voicemail TEXT,"	
					+ "mailcount INTEGER DEFAULT 0,"
					+ "avatar BLOB,"
					+ "last_time_signin INTEGER,"
					+ "presence INTEGER DEFAULT 5,"
					+ "presence_status TEXT, "
					+ "emailaddr TEXT, "
					+ "emailpwd TEXT,"
					+ "removed INTEGER DEFAULT 0,"
					+ "protocols TEXT, "
                    + "serverip TEXT"
					+ ");";						
			// The triggers below use the column defaul as spelled. Upgrade steps 17 and 20 rewrite
			// pwd in place.
			db.execSQL(create);

			// create records table
			create = "CREATE TABLE records (" 
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "filename TEXT,"
					+ "sipfrom TEXT,"
					+ "sipto TEXT,"
					+ "recordtime INTEGER," 
					+ "duration INTEGER,"
					+ "sessionid INTEGER,"
					+ "mediatype INTEGER" 
	                + ");";						
			db.execSQL(create);
		
			// IF NOT EXISTS matches createTpaccountTable, which upgradeVersion20 also executes.
			create ="CREATE TABLE IF NOT EXISTS tpaccount ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "username TEXT,"
					+ "userpwd TEXT,"
					+ "userdomain TEXT,"
					+ "active INTEGER,"
					+ "retain1 INTEGER,"
					+ "retain2 INTEGER DEFAULT 0,"
					+ "retain3 TEXT,"
					+ "retain4 TEXT "
					+ ");";
			db.execSQL(create);
			
			// create session table
			create = "CREATE TABLE session ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "account_id INTEGER,"
					+ "local_uri TEXT,"
					+ "remote_id INTEGER,"
					+ "removed INTEGER DEFAULT 0,"
					+ "status TEXT,"
					+ "last_time_connect INTEGER,"
					+ "unread_count INTEGER DEFAULT 0"
					+ ");";
			// unread_count starts at 0 and is changed by the message triggers below.
			db.execSQL(create);
						
			// create version table
			create = "CREATE TABLE version ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER,"
					+ "rawcontact_id INTEGER,"
					+ "contact_type INTEGER,"
					+ "contact_version INTEGER,"
					+ " INTEGER"
					+ ");";
			db.execSQL(create);
			
			// create remote table
			create = "CREATE TABLE remote ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "rcontact_id INTEGER DEFAULT 0,"
					+ "rcontact_type INTEGER DEFAULT 0,"
					+ "remote_uri TEXT,"
					+ "remote_display_name TEXT"
					+ ");";					
			// remote rows are the shared target of session.remote_id and of newhistory.remoteid.
			db.execSQL(create);


			// create message table		
			create = "CREATE TABLE message ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "messagetime INTEGER,"
					+ "messagelen INTEGER,"
					+ "removed INTEGER DEFAULT 0,"
					+ "session_id INTEGER,"
					+ "sendout INTEGER,"
					+ "Displayname TEXT,"
					+ "seen INTEGER,"
					+ "mStatus INTEGER,"					
					+ "mime TEXT,"
					+ "description TEXT,"
					+ "content BLOB,"
					+ "messgeid TEXT,"
					+ "messagetype TEXT,"
					+ "plainContent TEXT"
					+ ");";
			// seen, removed and session_id drive the triggers below, and sendout and mStatus feed
			// the conditions held in the trigger fields.
			db.execSQL(create);

			// Inner join, so a session whose remote_id has no remote row is left out of
			// view_session.
			String createView = "CREATE VIEW view_session AS "+
					"SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count," +
					"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
					"FROM session INNER JOIN remote ON session.remote_id=remote._id;";
			db.execSQL(createView);
			
			// Four-way inner join: a history row appears only when its sid names a session whose
			// remote and account rows both exist.
			createView = "CREATE VIEW view_history AS "+
					"SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid," +
					"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
					"FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id " +
					"INNER JOIN account ON account._id=session.account_id;";
			db.execSQL(createView);
				
			// An insert without rulename fails on NOT NULL. rulepriority is overwritten by the
			// rulepriority trigger after every insert.
			create = "CREATE TABLE callrule ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "accountid INTEGER,"
					+ "rulename TEXT NOT NULL,"
					+ "rulematcher TEXT,"
					+ "addprefix TEXT,"
					+ "rulepriority INTEGER DEFAULT 0,"
					+ "ruleenable INTEGER DEFAULT 1,"
					+ "delprefix TEXT "
					+ ");";
			db.execSQL(create);
			
		
			create = "CREATE TABLE subscribe ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "subdesc TEXT,"
					+ "subdisname TEXT,"
					+ "subremote TEXT,"
					+ "sublocal TEXT,"
					+ "subid INTEGER,"
					+ "subseen INTEGER DEFAULT 0,"
					+ "subtime INTEGER,"
					+ "subaction INTEGER DEFAULT 0"
					+ ");";					
			db.execSQL(create);
			
			// Same definition as createCextensionTable, which covers databases upgraded from below
			// version 18.
			create = "CREATE TABLE cextension ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contactType INTEGER,"
					+ "contactId INTEGER DEFAULT 0,"
					+ "extensionSubType INTEGER,"
					+ "extensionSubId INTEGER DEFAULT 0,"
					+ "content TEXT,"
					+ "removed INTEGER DEFAULT 0"
					+ ");";					
			db.execSQL(create);	

			// reject messages whose session does not exist
			db.execSQL("create trigger message_insert_check before insert on message for each row begin select raise(rollback,'on session_id') where (select _id from session where _id=new.session_id) is null; end;");
			// Every message inserted with seen>0 adds one to its session's unread_count.
			// update_read and update_unread adjust the count when seen later crosses zero.
			db.execSQL("create trigger insert_unread after insert on message for each row when new.seen>0 begin update session set unread_count=unread_count+1 where _id=new.session_id; end;");
			
			// After each insert, the session's status takes the message description and
			// last_time_connect takes its messagetime. The session therefore reflects the most
			// recently inserted message, even if that message carries an older time.
			String insertCount = "create trigger ";
            insertCount += "insert_message after insert";
            insertCount += " on message ";
            insertCount += "for each row";
            insertCount += " begin update session set status=new.description" +
                    ", last_time_connect= new.messagetime";
            insertCount += " where _id=new." + "session_id" + "; end;" ;
            db.execSQL(insertCount);

			// Fires only when seen goes from >0 to <=0 and subtracts one, so updates that leave
			// seen on the same side of zero do not change unread_count.
			db.execSQL("create trigger update_read before update on message for each row when old.seen>0 AND new.seen<=0 begin update session set unread_count=unread_count-1 where _id=new.session_id; end;");
			// Mirror of update_read. Example: a message at seen=1 updated to 0 and then to 2 moves
			// unread_count by -1 and then +1.
			db.execSQL("create trigger update_unread before update on message for each row when old.seen<=0 AND new.seen>0 begin update session set unread_count=unread_count+1 where _id=new.session_id; end;");
			
			// Deleting a session deletes its messages, and each of those deletes also passes
			// through messge_delete.
			db.execSQL(sessionDeleteTrigger);
			
			// Before a row with defaul>0 is inserted, defaul is cleared on every account, so the
			// new row is the only default among rows set this way.
			db.execSQL("create trigger defaut_account_insert before insert on account for each row when new.defaul>0 begin update account set defaul=0; end;");
			// On update, the clear happens only when defaul goes from <=0 to >0, so re-saving an
			// account that is already the default leaves the others alone.
			db.execSQL("create trigger defaut_account_update before update on account for each row when new.defaul>0 AND old.defaul<=0 begin update account set defaul=0; end;");
			// Deleting an account removes the callrule rows whose accountid equals its _id.
			db.execSQL("create trigger count_del before delete on account for each row begin delete from callrule where accountid=old._id; end;");
			// Sets the new rule's priority one above the current maximum, and that maximum already
			// includes the new row. Example: with existing priorities 1 and 3, a rule inserted
			// with the default 0 sees MAX 3 and is stored as 4; one inserted with 10 is stored as
			// 11.
			db.execSQL("create trigger rulepriority after insert on callrule for each row begin update callrule set rulepriority=(SELECT MAX(rulepriority) FROM callrule)+1 WHERE _id=new._id; end;");
			
			// dropTrigger ignores the error when the trigger is absent, as on a new database, so
			// the same drop-then-create pair works here and in the upgrade steps.
			dropTrigger(db, "session_update_delete");
			db.execSQL(sessionUpdateDeleteTrigger);
			
			dropTrigger(db, "messge_delete");
			db.execSQL(messageDeleteTrigger);
            
            dropTrigger(db, "insertActiveTPaccount");
            db.execSQL(insertActiveTpaccountTrigger);
            
            dropTrigger(db, "updateActiveTPaccount");
            db.execSQL(updateActiveTpaccountTrigger);            
		}
	
		@Override
		public void onOpen(SQLiteDatabase db){
			if(!db.isReadOnly()) {
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
		}	

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion<=1)
				upgradeVersion1(db);
			
			if(oldVersion<=2)
				upgradeVersion2(db);
			
			if(oldVersion<=3)				
				upgradeVersion3(db);

			// Below version 6 all stored data is discarded. Triggers and views go first so none is
			// left pointing at a dropped table. onCreate builds the final schema, so no later step
			// runs.
			if (oldVersion < 6) {
				dropAllTriggers(db);
				dropAllViews(db);
				dropAllTables(db);
				onCreate(db);
				return;
			}

			if (oldVersion < 7)
				addHistoryGroups(db);

			if (oldVersion < 8)
				rebuildNewhistoryTable(db);

			if (oldVersion < 9)
				addAccountEmailColumns(db);
			
			if (oldVersion < 10)
				addMessageColumns(db);

			if (oldVersion < 11)
				upgradeVersion11(db);
			
			if(oldVersion < 12)
            	addAccountServerColumns(db);

			if(oldVersion<13)
				upgradeVersion13(db);

			if(oldVersion<14)
				upgradeVersion14(db);

			if(oldVersion<15)
				upgradeVersion15(db);

			if(oldVersion<16)
				upgradeVersion16(db);

			// Has to run before upgradeVersion20, which decrypts the AES form that this step
			// writes.
			if (oldVersion < 17)
				encryptPasswords(db);

			if(oldVersion<18)
				createCextensionTable(db);

			if(oldVersion<19)
				upgradeVersion19(db);
			
			if(oldVersion<20)
                upgradeVersion20(db);
			}
	}


	/**
	 * Created in the constructor and used for every connection this class hands out.
	 */
	private OpenHelper helper;
	/**
	 * Read and set only by OpenHelper.getReadableDatabase; getWritableDatabase does not consult
	 * it.
	 */
	private boolean cacheDirCreated = false;

    private void upgradeVersion3(SQLiteDatabase db) {
		
	}
    
    private void upgradeVersion2(SQLiteDatabase db) {
		
	}

	private void upgradeVersion1(SQLiteDatabase db) {

	}

	/**
	 * Adds _group, then walks newhistory newest first. The first row gets group 1, and the number
	 * rises by one each time isSameCall against recordPrevious returns false. view_history is then
	 * rebuilt to expose _group.
	 */
	private void addHistoryGroups(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE newhistory ADD _group INTEGER ");
		
		Cursor cursor = db.rawQuery("SELECT * FROM newhistory ORDER BY starttime DESC", null);
		int group = 1;
		CallRecord recordPrevious = null;
		CallRecord record = null;
		// One ContentValues is reused for every update; put replaces _group each time.
		ContentValues val = new ContentValues(1);
		while (cursor.moveToNext()) {
			
			if (recordPrevious == null) {
				recordPrevious = CallRecord.fromCursor(cursor);
				val.put("_group", group);
				db.update("newhistory", val, "_id" + "=" + recordPrevious.getRecordId(), null);
				continue;
			}
			
			record = CallRecord.fromCursor(cursor);
			if (record.isSameCall(recordPrevious) == false) {
				group = group + 1;	
			}
			
			val.put("_group", group);
			db.update("newhistory", val, "_id" + "=" + record.getRecordId(), null);
			
		}
		cursor.close();
		
		
		// Requires view_history to exist, because DROP VIEW without IF EXISTS throws otherwise.
		// The replacement joins history straight to remote through remoteid.
		db.execSQL("DROP VIEW " + "view_history");
		String createView = "CREATE VIEW view_history AS "+
			"SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected," +
			"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
			"FROM newhistory INNER JOIN remote ON newhistory.remoteid=remote._id;";
		db.execSQL(createView);
	}

	/**
	 * Copies rows with SELECT *, which inserts by position. The renamed table must therefore have
	 * exactly these fourteen columns, in this order, for the INSERT to succeed with values in the
	 * right place.
	 */
	void rebuildNewhistoryTable(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE newhistory RENAME TO temp_newhistory");
		db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype INTEGER,starttime INTEGER,endTime INTEGER,hasrecords INTEGER,_group INTEGER,incalltime INTEGER,localparty TEXT,remoteid INTEGER DEFAULT 0,displayname TEXT,callid INTEGER,callout INTEGER,seen INTEGER,connected INTEGER);");
		db.execSQL("INSERT INTO newhistory SELECT * FROM  temp_newhistory");
		db.execSQL("DROP TABLE temp_newhistory");
	}

	/**
	 * Unguarded ALTERs that fail if the columns already exist; onUpgrade calls this only in its
	 * oldVersion < 9 branch.
	 */
	void addAccountEmailColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE account ADD COLUMN emailaddr TEXT");
		db.execSQL("ALTER TABLE account ADD COLUMN emailpwd TEXT");
	}

	/**
	 * Adds removed to both message and session, which the session_update_delete and messge_delete
	 * triggers read.
	 */
	void addMessageColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE message ADD COLUMN messagelen INTEGER");
		db.execSQL("ALTER TABLE message ADD COLUMN removed INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE session ADD COLUMN removed INTEGER DEFAULT 0");
	}

    /**
     * Same pattern as the account default triggers: inserting or activating a tpaccount row with
     * active>0 first sets active=0 on every row.
     */
    protected final String insertActiveTpaccountTrigger = "create trigger insertActiveTPaccount before insert on tpaccount for each row when new.active>0 begin update tpaccount set active=0; end;";
    protected final String updateActiveTpaccountTrigger = "create trigger updateActiveTPaccount before update on tpaccount for each row when new.active>0 AND old.active<=0 begin update tpaccount set active=0; end;";

	/**
	 * Table name: tpaccount
	 * fields: _id username userpwd userdomain active retain1 retain2 retain3 retain4
	 */
    private final String createTpaccountTable = "CREATE TABLE IF NOT EXISTS tpaccount (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,userpwd TEXT,userdomain TEXT,active INTEGER,retain1 INTEGER,retain2 INTEGER DEFAULT 0,retain3 TEXT,retain4 TEXT );";

	/**
	 * mStatus holds the ordinal of ChatMessage.MessageStatus, so reordering that enum changes which
	 * stored rows these conditions match.
	 */
	String notSuccessCondition = "(sendout=1 AND mStatus!=" + ChatMessage.MessageStatus.SUCCESS.ordinal() + ")";
	/**
	 * AND binds tighter than OR in SQL, so this matches received messages (sendout=0) plus
	 * outgoing messages whose mStatus equals SUCCESS. notSuccessCondition covers the remaining
	 * outgoing messages.
	 */
	String sentOrSuccessCondition = "(sendout=1 AND mStatus=" + ChatMessage.MessageStatus.SUCCESS.ordinal() + " OR sendout=0)";
	/**
	 * Used in the session trigger, where old is the session row. sessionIdMatchesOld is the form
	 * used in the message trigger, where old is a message.
	 */
	String sessionIdEqualsOldId = "session_id=old._id";
	String sessionIdMatchesOld = "session_id=old.session_id";
	/**
	 * Newest matching message id in the session. It is NULL when the session has none, and then
	 * _id<NULL matches no row.
	 */
	String maxIdBySessionId = "(select max(_id) from message where "+ sessionIdEqualsOldId +" AND "+sentOrSuccessCondition+")";
	String maxIdBySessionIdMatch = "(select max(_id) from message where "+ sessionIdMatchesOld +" AND "+sentOrSuccessCondition+")";
	/**
	 * Fires when a session's removed goes from <=0 to >0. It deletes messages older than the
	 * newest received-or-successful one, deletes every unsuccessful outgoing one, marks the rest
	 * removed=1 and zeroes unread_count. Example: received 5, sent-successful 7, sent-failed 9: 7
	 * is the newest match, so 5 and 9 are deleted and 7 stays with removed=1.
	 */
	String sessionUpdateDeleteTrigger = "create trigger session_update_delete before update on session" +
			" for each row when new.removed>0"+" AND old.removed<=0" +
			" begin delete from message where "+ sessionIdEqualsOldId + " and "+
			"(_id<"+ maxIdBySessionId +
			" OR " + notSuccessCondition +"); "+
			"update message set removed=1 "
			+" where "+ sessionIdEqualsOldId+"; "+
			"update session set unread_count=0 " +" where _id=old._id; "+
			"end;" ;
	/**
	 * Deleting a session's newest received-or-successful message does not remove it. The row is
	 * set to removed=1 and seen=0, and raise(ignore) skips the delete. Because seen drops to 0,
	 * update_read lowers unread_count if the row had seen>0. Other messages delete normally.
	 */
	String messageDeleteTrigger = "create trigger messge_delete before delete on message" +
			" for each row when old._id= " + maxIdBySessionIdMatch +""+
			" begin update message set removed=1,seen=0 where _id = old._id; select raise(ignore);end;" ;
	String sessionDeleteTrigger = "create trigger session_delete before delete on session" +
			" for each row begin delete from message where session_id=old._id; end;" ;
	/**
	 * Only builds the helper; no database file is opened until one of the getters is called.
	 */
	public PortDatabase(Context context) {
		helper = new OpenHelper(context);
	}

	public SQLiteDatabase getReadableDatabase() {
		// Goes through OpenHelper's override, so the first call also prepares the cache directory.
		return helper.getReadableDatabase();
	}	

	public SQLiteDatabase getWritableDatabase() {
		// Uses SQLiteOpenHelper's method directly, so the cache directory setup is not triggered
		// here.
		return helper.getWritableDatabase();
	}

	/**
	 * Adds message.messagetype without a check, then reinstalls insert_message,
	 * session_update_delete and messge_delete from their current definitions. view_session is
	 * dropped with any error swallowed, so a missing view does not stop the step. It is then
	 * recreated with a join to remote only.
	 */
	void upgradeVersion11(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE message ADD COLUMN messagetype TEXT");
		try {
			db.execSQL("drop VIEW view_session");
		} catch (Exception e) {

		}

		dropTrigger(db, "insert_message");
		// Same statement that onCreate assembles piece by piece.
		db.execSQL("create trigger insert_message after insert on message" +
				" for each row begin update session set status=new.description" +
				", last_time_connect= new.messagetime" +
				" where _id=new." + "session_id" + "; end;" );

		dropTrigger(db, "session_update_delete");
		db.execSQL(sessionUpdateDeleteTrigger);

		dropTrigger(db, "messge_delete");
		db.execSQL(messageDeleteTrigger);

		String createView = "CREATE VIEW view_session AS "+
				"SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count," +
				"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
				"FROM session INNER JOIN remote ON session.remote_id=remote._id;";
		db.execSQL(createView);
	}

	/**
	 * Unguarded ALTERs; both columns already appear in onCreate's account table.
	 */
	void addAccountServerColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE account ADD COLUMN serverip TEXT");
		db.execSQL("ALTER TABLE account ADD COLUMN protocols TEXT");
	}

	

	void upgradeVersion13(SQLiteDatabase db) {
		
	}

	/**
	 * Links existing call history and chat sessions to account rows and links history to sessions,
	 * creating missing accounts and sessions along the way. It then rebuilds both views to join
	 * through account. Each SQL step has its own try/catch that only logs, so later steps still
	 * run on whatever state a failed step left behind.
	 */
	void upgradeVersion14(SQLiteDatabase db) {
		// The column checks let this method run again through upgradeVersion15 without an ALTER
		// failing on an existing column.
		if (!columnExists(db, "newhistory", "localid")){
			String newhistoryLocalid = "ALTER TABLE newhistory ADD COLUMN localid INTEGER";
			db.execSQL(newhistoryLocalid);
		}
		if (!columnExists(db, "newhistory", "sid")){
			String newhistorySid = "ALTER TABLE newhistory ADD COLUMN sid INTEGER";
			db.execSQL(newhistorySid);
		}
		// Adds one account for each local party not yet present, splitting at the first '@'.
		// Example: "100@pbx" gives name "100", domain "pbx", port 5060. A value without '@' gives
		// an empty name and the whole value as domain.
		String addLocalIfNotExistCallHistory = "insert into account(name,domain,port) select DISTINCT substr(newhistory.localparty,1,instr(newhistory.localparty,'@')-1),substr(newhistory.localparty,instr(newhistory.localparty,'@')+1),5060 from newhistory where newhistory.localparty not in (select account.name||'@'||account.domain from account)";
		PortApplication.getInstance().log("ChatSession", "addLocalIfNotExistCallHistory = " + addLocalIfNotExistCallHistory);
		try {
			db.execSQL(addLocalIfNotExistCallHistory);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "addLocalIfNotExistCallHistory error= " + e.toString());
		}
		
		// Exact match on name@domain. A history row with no matching account gets localid NULL,
		// because the scalar subquery returns no row.
		String updateLocalExistCallHistory = "update newhistory set localid=(select account._id from account where newhistory.localparty = (account.name||'@'||account.domain))";
		PortApplication.getInstance().log("ChatSession", "updateLocalExistCallHistory = " + updateLocalExistCallHistory);
		try {
			db.execSQL(updateLocalExistCallHistory);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "updateLocalExistCallHistory error= " + e.toString());
		}
		
		// Same split-at-'@' insert as above, applied to session.local_uri.
		String addLocalIfNotExistChatSession = "insert into account(name,domain,port) select DISTINCT substr(session.local_uri,1,instr(session.local_uri,'@')-1),substr(session.local_uri,instr(session.local_uri,'@')+1),5060 from session where session.local_uri not in (select account.name||'@'||account.domain from account)";
		PortApplication.getInstance().log("ChatSession", "addLocalIfNotExistChatSession = " + addLocalIfNotExistChatSession);
		try {
			db.execSQL(addLocalIfNotExistChatSession);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "addLocalIfNotExistChatSession error= " + e.toString());
		}
		
		// Overwrites account_id on every session; as above, a session with no match gets NULL.
		String updateSessionLocalId = "update session set account_id= (select account._id from account where session.local_uri = account.name||'@'||account.domain)";
		PortApplication.getInstance().log("ChatSession", "updateSessionLocalId = " + updateSessionLocalId);
		try {
			db.execSQL(updateSessionLocalId);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "updateSessionLocalId error= " + e.toString());
		}
		
		// Creates one session for each distinct local-account and remote pair found in history.
		// Rows with remoteid 0 and pairs that already have a session are skipped.
		String addSessionIfNotExistCallHistory = "insert into session(account_id,remote_id) select DISTINCT newhistory.localid,newhistory.remoteid from newhistory where newhistory.remoteid<>0 and not exists (select session._id from session where session.account_id=newhistory.localid and session.remote_id=newhistory.remoteid)";
		PortApplication.getInstance().log("ChatSession", "addSessionIfNotExistCallHistory = " + addSessionIfNotExistCallHistory);
		try {
			db.execSQL(addSessionIfNotExistCallHistory);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "addSessionIfNotExistCallHistory error= " + e.toString());
		}
		
		// When several sessions share the same account and remote, SQLite's scalar subquery takes
		// the first row it finds.
		String updateHistorySessionId = "update newhistory set sid= (select _id from session where session.account_id = newhistory.localid and session.remote_id = newhistory.remoteid)";
		PortApplication.getInstance().log("ChatSession", "updateHistorySessionId = " + updateHistorySessionId);
		try {
			db.execSQL(updateHistorySessionId);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "updateHistorySessionId error= " + e.toString());
		}
		
		
		String DropCallHistoryView = "drop VIEW view_history" ;
		PortApplication.getInstance().log("ChatSession", "drop VIEW_HISTORY = " + DropCallHistoryView);
		try {
			db.execSQL(DropCallHistoryView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "drop VIEW error= " + e.toString());
		}
		
		// The inner joins leave out history rows whose sid is NULL or whose session lacks a remote
		// or account row.
		String createView = "CREATE VIEW view_history AS "+
				"SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid," +
				"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
				"FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id " +
				"INNER JOIN account ON account._id=session.account_id;";
		PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY = " + createView);
		try {
			db.execSQL(createView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY error= " + e.toString());
		}
		
		String DropChatSessionView = "drop VIEW view_session" ;
		try {
			db.execSQL(DropChatSessionView);
		} catch (Exception e) {
		}
		
		
		// Also joins account, so sessions with a NULL or unmatched account_id are left out of
		// view_session.
		createView = "CREATE VIEW view_session AS "+
				"SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count," +
				"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
				"FROM session INNER JOIN remote ON session.remote_id=remote._id " +
				"INNER JOIN account ON account._id=session.account_id;";
		PortApplication.getInstance().log("VIEW_CHATSESSION", "CREATE VIEW_CHATSESSION = " + createView);
		try {
			db.execSQL(createView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY error= " + e.toString());
		}
		
	}
	

	/**
	 * Repeats every upgradeVersion14 step. The column guards keep the ALTERs from failing, and the
	 * insert filters skip rows that are already matched.
	 */
	void upgradeVersion15(SQLiteDatabase db) {
		upgradeVersion14(db);
	}
	
	/**
	 * Adds account.removed with DEFAULT 0 when it is absent, then drops and recreates both views
	 * with the definitions upgradeVersion14 writes. Errors from the drops are caught, so a missing
	 * view is tolerated.
	 */
	void upgradeVersion16(SQLiteDatabase db) {

		addColumnIfMissing(db, "account", "removed", "INTEGER", "0");
		String DropCallHistoryView = "drop VIEW view_history" ;
		PortApplication.getInstance().log("ChatSession", "drop VIEW_HISTORY = " + DropCallHistoryView);
		try {
			db.execSQL(DropCallHistoryView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "drop VIEW error= " + e.toString());
		}
		
		String createView = "CREATE VIEW view_history AS "+
				"SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid," +
				"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
				"FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id " +
				"INNER JOIN account ON account._id=session.account_id;";
		PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY = " + createView);
		try {
			db.execSQL(createView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY error= " + e.toString());
		}
		
		String DropChatSessionView = "drop VIEW view_session" ;
		try {
			db.execSQL(DropChatSessionView);
		} catch (Exception e) {
		}
		
		
		createView = "CREATE VIEW view_session AS "+
				"SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count," +
				"rcontact_id,rcontact_type,remote_uri,remote_display_name " +
				"FROM session INNER JOIN remote ON session.remote_id=remote._id " +
				"INNER JOIN account ON account._id=session.account_id;";
		PortApplication.getInstance().log("VIEW_CHATSESSION", "CREATE VIEW_CHATSESSION = " + createView);
		try {
			db.execSQL(createView);
		} catch (Exception e) {
			PortApplication.getInstance().log("ChatSession", "CREATE VIEW_HISTORY error= " + e.toString());
		}
	}


	/**
	 * Empty or null passwords are written back unchanged. Every other password, stored plain
	 * before version 17, is encrypted once per run into the AES form that upgradeVersion20 reads,
	 * so running this twice on the same rows would encrypt twice.
	 */
	void encryptPasswords(SQLiteDatabase db) {
		String accountString = "SELECT * FROM account WHERE 1=1";
		Cursor cursor = db.rawQuery(accountString , null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				// The SipAccount is built here only to read the row id used in the update.
				SipAccount accountItem = SipAccount.fromCursorDetailed(cursor, true);
				String password = cursor.getString(cursor.getColumnIndex("pwd"));
				if(!TextUtils.isEmpty(password))
					password = AesCipher.encrypt(password);
				// Bound arguments keep the password out of the SQL text and write a null pwd back
				// as NULL.
				db.execSQL("update account set pwd=? where _id=?", new Object[]{password, accountItem.getRowId()});
			}
		}
	}

	/**
	 * Guarded by tableExists, so it does nothing when cextension is already present.
	 */
	void createCextensionTable(SQLiteDatabase db) {
		String create;
		if (!tableExists(db, "cextension")){
			create = "CREATE TABLE cextension (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactType INTEGER,contactId INTEGER DEFAULT 0,extensionSubType INTEGER,extensionSubId INTEGER DEFAULT 0,content TEXT,removed INTEGER DEFAULT 0);";
			db.execSQL(create);		
		}
	}
    /**
     * Reinstalls both triggers from the current field values, so databases created earlier pick up
     * the present definitions; the log calls record the SQL that is applied.
     */
    void upgradeVersion19(SQLiteDatabase db) {
        PortApplication.getInstance().log("updateVer18t19 ", "session_update_delete = " + sessionUpdateDeleteTrigger);
        PortApplication.getInstance().log("updateVer18t19 ", "messgeDelete = " + messageDeleteTrigger);
        dropTrigger(db, "session_update_delete");
        db.execSQL(sessionUpdateDeleteTrigger);
        dropTrigger(db, "messge_delete");
        db.execSQL(messageDeleteTrigger);
    }

	/**
	 * Creates tpaccount with its one-active triggers, adds message.plainContent, then rewrites
	 * every stored password.
	 */
	void upgradeVersion20(SQLiteDatabase db) {
        PortApplication.getInstance().log("updateVer19t20 ", "update aes ");
        // No default is passed, so plainContent is added without a DEFAULT clause.
        addColumnIfMissing(db, "message", "plainContent", "TEXT", null);
        // IF NOT EXISTS makes this a no-op when tpaccount already exists.
        db.execSQL(createTpaccountTable);
        dropTrigger(db, "insertActiveTPaccount");
        db.execSQL(insertActiveTpaccountTrigger);
        dropTrigger(db, "updateActiveTPaccount");
        db.execSQL(updateActiveTpaccountTrigger);
        // re-encrypt stored passwords from the AES form to the key store form
        String accountString = "SELECT pwd,_id FROM account WHERE 1=1";
        Cursor cursor = db.rawQuery(accountString , null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                int index = cursor.getColumnIndex("pwd");
                // Columns are looked up by name, so this code does not depend on the column order
                // in the SELECT.
                int accountId = cursor.getInt(cursor.getColumnIndex("_id"));
                String password = cursor.getString(index);
                // Empty or null pwd values are written back unchanged; only non-empty ones go
                // through decrypt and then encryption with the key store's default key.
                if(!TextUtils.isEmpty(password)){
                    String decryptstr = AesCipher.decrypt(password);
                    password = KeyStoreCipher.getInstance().encryptWithDefaultKey(decryptstr);
                }
                db.execSQL("update account set pwd=? where _id=?", new Object[]{password, accountId});
            }
        }
    }

    /**
     * Example: (db, "account", "removed", "INTEGER", "0") builds "ALTER TABLE account ADD removed
     * INTEGER DEFAULT 0"; a null defaultValue omits the DEFAULT clause. The default is pasted in
     * as SQL text, so a string default must carry its own quotes.
     */
    static void addColumnIfMissing(SQLiteDatabase db, String table, String columnName, String columnType, String defaultValue) {
        if (!columnExists(db, table, columnName)) {
            String statement = "ALTER TABLE " + table + " ADD " + columnName + " " + columnType;
            if (defaultValue != null)
                statement += " DEFAULT " + defaultValue;
            db.execSQL(statement);
        }
    }

	/**
	 * Any exception is swallowed, so dropping an absent trigger does nothing and callers can drop
	 * before create unconditionally.
	 */
	static void dropTrigger(SQLiteDatabase db, String trigger) {
		try {
			db.execSQL("DROP TRIGGER " + trigger);
		}
		catch(Exception e){};
	}

    /**
     * sqlite_sequence is excluded because SQLite maintains it for AUTOINCREMENT tables and refuses
     * to drop it. Unlike dropAllTriggers, a failing DROP here propagates to the caller.
     */
    static void dropAllTables(SQLiteDatabase db) {
		String query = "SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'";
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null)
			while(cursor.moveToNext())
				db.execSQL("DROP TABLE " + cursor.getString(0));
		if(cursor != null)
			cursor.close();
	}

	/**
	 * Each drop goes through dropTrigger, so a trigger that cannot be dropped does not stop the
	 * loop.
	 */
	static void dropAllTriggers(SQLiteDatabase db) {
		String query = "SELECT name FROM sqlite_master WHERE type ='trigger'";
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null)
			while(cursor.moveToNext())
				dropTrigger(db, cursor.getString(0));
		if(cursor != null)
			cursor.close();
	}

	/**
	 * Errors from DROP VIEW are not caught here and reach the caller.
	 */
	static void dropAllViews(SQLiteDatabase db) {
		String query = "SELECT name FROM sqlite_master WHERE type ='view'";
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null)
			while(cursor.moveToNext())
				db.execSQL("DROP VIEW " + cursor.getString(0));
		if(cursor != null)
			cursor.close();
	}

	/**
	 * Returns false for a missing table; otherwise it matches column_name as a substring of the
	 * table's stored CREATE statement. Example: checking "removed" returns true whenever that text
	 * appears anywhere in the statement, including inside a longer column name.
	 */
	static boolean columnExists(SQLiteDatabase db, String table_name, String column_name) {
		if (tableExists(db, table_name) == false)
			return false;

		String query = "SELECT count(*) FROM sqlite_master WHERE type=? AND name =? and sql like ?";
		Cursor cursor = db.rawQuery(query, new String[]{"table", table_name, "%"+column_name+"%"});
		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count>0)
			return true;
		return false;
	}

	/**
	 * count(*) yields exactly one row, so the loop reads it once. Views are not counted, because
	 * type must be 'table'.
	 */
	static boolean tableExists(SQLiteDatabase db, String table_name) {
		String query = "SELECT count(*) FROM sqlite_master WHERE type=? AND name =?";
		Cursor cursor = db.rawQuery(query, new String[]{"table", table_name});
		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count>0)
			return true;
		return false;
	}
}
