/*
 * Exposes the app's SQLite tables and two views through a ContentProvider, turning each URI into a
 * table name and an optional row filter. Every operation first asks the shared UriMatcher for a
 * code and switches on it. Whole-table codes use the caller's selection as given, while each
 * paired row code prepends an _id taken from the URI's second path segment. Writes collect a list
 * of URIs to notify, so observers of dependent tables and views refresh too. Failures are either
 * logged or sent to the application's reporter together with the database version, and queries on
 * the history view can group rows by _group.
 */
package com.ellazo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ellazo.PortApplication;

import matcher.UriMatcherProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only the database helper created in onCreate; each call builds its own match result, table
 * name and notification list, so calls share no other state.
 */
public class EllazoProvider
  extends ContentProvider
{
  /**
   * Created in onCreate; delete, insert and update open a writable database through it, and query
   * opens a readable one.
   */
  PortDatabase dbHelper;
  
  /**
   * Deletes matching rows and returns how many went. Unlike update, the notification loop does not
   * check the count, so observers are notified even when nothing was deleted or the delete threw.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    // The matcher turns the URI into a code; each table has one code for the whole table and a
    // paired code for a single row.
    UriMatcher matcher = UriMatcherProvider.getUriMatcher();
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    // The requested URI is notified in every case; the cases below append the URIs of tables or
    // views whose contents derive from the one being changed.
    List<Uri> notifyUris = new ArrayList<>();
    notifyUris.add(uri);
    String table;
    switch (matcher.match(uri))
    {
    default: 
      throw new IllegalArgumentException("Invalidate URI " + uri);
    case 13379: 
      table = "callrule";
      break;
    case 13378: 
      // Row case: the _id from path segment 1 is prepended, and any caller selection is wrapped in
      // parentheses so that its ORs cannot escape the _id filter. For segments [t, 7] and
      // selection "a=? OR b=?", the where clause becomes "_id=7 AND (a=? OR b=?)".
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "callrule";
      break;
    case 13381: 
      table = "records";
      break;
    case 13380: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "records";
      break;
    case 13383: 
      table = "subscribe";
      break;
    case 13382: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "subscribe";
      break;
    case 13386: 
      table = "cextension";
      break;
    case 13385: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "cextension";
      break;
    case 13363: 
      table = "account";
      break;
    case 13362: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "account";
      break;
    case 13365: 
      // Removing history rows changes the history view as well, so its URI is also notified.
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      table = "newhistory";
      break;
    case 13364: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      table = "newhistory";
      break;
    case 13388: 
      table = "tpaccount";
      break;
    case 13387: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "tpaccount";
      break;
    case 13367: 
      // Message changes show up in session and in the session view, so both are notified.
      notifyUris.add(PortDatabase.SessionColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "message";
      break;
    case 13366: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.SessionColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "message";
      break;
    case 13369: 
      table = "version";
      break;
    case 13368: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "version";
      break;
    case 13373: 
      // Deleting sessions also notifies messages and the session view.
      notifyUris.add(PortDatabase.MessageColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "session";
      break;
    case 13372: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.MessageColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "session";
      break;
    case 13371: 
      // Remote rows feed both views, so both view URIs are notified.
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "remote";
      break;
    case 13370: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "remote";
      break;
    }
    int count = 0;
    try
    {
      // Any exception is only logged at debug level; count stays 0 and the caller sees no error.
      count = database.delete(table, selection, selectionArgs);
    }
    catch (Exception exception)
    {
      Log.d("delete", exception.toString());
    }
    // Notifications go out in list order: the requested URI first, then its dependents.
    for (Uri notifyUri : notifyUris)
    {
      getContext().getContentResolver().notifyChange(notifyUri, null);
    }
    return count;
  }
  
  /**
   * No MIME type is reported for any URI.
   */
  @Override
  public String getType(Uri uri)
  {
    return null;
  }
  
  /**
   * Accepts only whole-table URIs. The row codes that delete and update handle are not listed
   * here, so they reach the default case and throw.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // Matching happens before any database is requested, so an unknown URI throws first.
    UriMatcher matcher = UriMatcherProvider.getUriMatcher();
    List<Uri> notifyUris = new ArrayList<>();
    String table;
    switch (matcher.match(uri))
    {
    default: 
      throw new IllegalArgumentException("Invalidate URI " + uri);
    case 13379: 
      notifyUris.add(uri);
      table = "callrule";
      break;
    case 13381: 
      notifyUris.add(uri);
      table = "records";
      break;
    case 13383: 
      notifyUris.add(uri);
      table = "subscribe";
      break;
    case 13386: 
      notifyUris.add(uri);
      table = "cextension";
      break;
    case 13363: 
      notifyUris.add(uri);
      table = "account";
      break;
    case 13365: 
      notifyUris.add(uri);
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      table = "newhistory";
      break;
    case 13388: 
      notifyUris.add(uri);
      table = "tpaccount";
      break;
    case 13367: 
      notifyUris.add(uri);
      notifyUris.add(PortDatabase.SessionColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "message";
      break;
    case 13369: 
      notifyUris.add(uri);
      table = "version";
      break;
    // Session inserts notify only the requested URI, while session deletes also notify messages
    // and the session view.
    case 13373: 
      notifyUris.add(uri);
      table = "session";
      break;
    case 13371: 
      notifyUris.add(uri);
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "remote";
      break;
    }
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    // SQLiteDatabase.insert returns -1 when the row cannot be added, for example on a constraint
    // failure, instead of throwing.
    long rowId = database.insert(table, null, values);
    // The id is appended even when it is -1, so a failed insert still returns a URI, one ending in
    // /-1.
    Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
    // Observers, including the new row's own URI, are told only after a successful insert.
    if (rowId > 0L)
    {
      notifyUris.add(insertedUri);
      for (Uri notifyUri : notifyUris)
      {
        getContext().getContentResolver().notifyChange(notifyUri, null);
      }
    }
    else
    {
      // Reading the version can itself fail, so in that case the exception text is reported in
      // place of the number.
      String dbVersion;
      try
      {
        dbVersion = "" + database.getVersion();
      }
      catch (Exception exception)
      {
        dbVersion = exception.toString();
      }
      // The report joins the URI, the values and the version with | separators; absent values
      // print as null.
      String detail = "uri=" + uri.toString() + "|contentValues=" + (values != null ? values.toString() : null) + "|dbVersion=" + dbVersion;
      PortApplication.getReporter().report("insert failed", detail);
    }
    return insertedUri;
  }
  
  @Override
  public boolean onCreate()
  {
    // Every other operation depends on the helper built here.
    this.dbHelper = new PortDatabase(getContext());
    return false;
  }
  
  /**
   * Works out the table, row filter, grouping and ordering from the URI, then runs the query. It
   * returns the cursor, or null when the query throws, after reporting the failure.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // Both are assigned on every path, either inside a case that leaves the labelled block early
    // or by the two assignments at its end.
    String groupBy;
    String orderBy;
    // Cases that pick their own grouping or ordering leave this block early.
    resolve:
    {
      switch (UriMatcherProvider.getUriMatcher().match(uri))
      {
      case 13362: 
        queryBuilder.setTables("account");
        // Row filters go into the builder's own where clause, which SQLiteQueryBuilder joins to
        // the caller's selection with AND.
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13363: 
        queryBuilder.setTables("account");
        // With no sort order, accounts come back in no set order; a given sort order reaches the
        // shared assignments and is used as is.
        if (TextUtils.isEmpty(sortOrder))
        {
          groupBy = null;
          orderBy = "";
          break resolve;
        }
        break;
      case 13364: 
        queryBuilder.setTables("newhistory");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13365: 
        queryBuilder.setTables("newhistory");
        break;
      case 13366: 
        queryBuilder.setTables("message");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13367: 
        queryBuilder.setTables("message");
        if (TextUtils.isEmpty(sortOrder))
        {
          // Messages default to oldest first when no order is given.
          orderBy = "messagetime ASC";
          groupBy = null;
          break resolve;
        }
        break;
      case 13368: 
        queryBuilder.setTables("version");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13369: 
        queryBuilder.setTables("version");
        break;
      case 13370: 
        queryBuilder.setTables("remote");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13371: 
        queryBuilder.setTables("remote");
        break;
      case 13372: 
        queryBuilder.setTables("session");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13373: 
        queryBuilder.setTables("session");
        if (TextUtils.isEmpty(sortOrder))
        {
          // Sessions default to the most recently connected first.
          orderBy = "last_time_connect DESC";
          groupBy = null;
          break resolve;
        }
        break;
      case 13374: 
        queryBuilder.setTables("view_session");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13375: 
        queryBuilder.setTables("view_session");
        break;
      case 13376: 
        queryBuilder.setTables("view_history");
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
      case 13377: 
        queryBuilder.setTables("view_history");
        // History view rows are grouped by _group, so one row is returned per group, and the
        // caller's order is used unchanged even when empty.
        orderBy = sortOrder;
        groupBy = "_group";
        break resolve;
      case 13378: 
        // The row case adds the _id filter, then falls into the whole-table case below to set the
        // same table.
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        // fall through
      case 13379: 
        queryBuilder.setTables("callrule");
        break;
      case 13380: 
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        // fall through
      case 13381: 
        queryBuilder.setTables("records");
        break;
      case 13382: 
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        // fall through
      case 13383: 
        queryBuilder.setTables("subscribe");
        break;
      case 13384: 
        queryBuilder.setTables("view_history");
        // Writes notify the history view's URI, so the ungrouped rows watch that one.
        uri = PortDatabase.ViewHistoryColumns.contentUri;
        break;
      case 13385: 
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        // fall through
      case 13386: 
        queryBuilder.setTables("cextension");
        break;
      case 13387: 
        queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
        // fall through
      case 13388: 
        queryBuilder.setTables("tpaccount");
        break;
      default: 
        break;
      }
      // Reached by every case that did not leave the block early: these use no grouping and the
      // caller's order.
      groupBy = null;
      orderBy = sortOrder;
    }
    // Queries use a readable database, while the three write methods use a writable one.
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    Cursor cursor = null;
    try
    {
      cursor = queryBuilder.query(database, projection, selection, selectionArgs, groupBy, null, orderBy);
      // Only the requested URI (for the ungrouped rows, the history view's) is watched. Changes
      // notified on other URIs reach this cursor only if they match it.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    catch (Exception exception)
    {
      String dbVersion;
      try
      {
        dbVersion = "" + database.getVersion();
      }
      catch (Exception versionException)
      {
        dbVersion = versionException.toString();
      }
      // Every argument goes into the report so the failing query can be reproduced; having is
      // always null in this provider.
      String detail = "selection=" + selection + "|groupby=" + groupBy + "|having=" + null + "|orderBy=" + orderBy + "|projection=" + Arrays.toString(projection) + "|selectionArgs=" + Arrays.toString(selectionArgs) + "|uri=" + uri + "|Exception=" + exception.toString() + "|dbVersion=" + dbVersion;
      PortApplication.getReporter().report("query failed", detail);
    }
    // Null when the query threw, so callers must check it before use.
    return cursor;
  }
  
  /**
   * Changes matching rows and returns the count. Failures are reported and leave the count at 0,
   * and observers are notified only when at least one row changed.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    UriMatcher matcher = UriMatcherProvider.getUriMatcher();
    List<Uri> notifyUris = new ArrayList<>();
    notifyUris.add(uri);
    String table;
    switch (matcher.match(uri))
    {
    case 13362: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "account";
      break;
    case 13363: 
      table = "account";
      break;
    case 13364: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      table = "newhistory";
      break;
    case 13365: 
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      table = "newhistory";
      break;
    case 13366: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.SessionColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "message";
      break;
    case 13367: 
      notifyUris.add(PortDatabase.SessionColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "message";
      break;
    case 13368: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      table = "version";
      break;
    case 13369: 
      table = "version";
      break;
    case 13370: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "remote";
      break;
    case 13371: 
      notifyUris.add(PortDatabase.ViewHistoryColumns.contentUri);
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      table = "remote";
      break;
    case 13372: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // Updating one session notifies the session view, then falls through to set the table;
      // whole-table session updates notify only the requested URI.
      notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
      // fall through
    case 13373: 
      table = "session";
      break;
    case 13378: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // fall through
    case 13379: 
      table = "callrule";
      break;
    case 13380: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // fall through
    case 13381: 
      table = "records";
      break;
    case 13382: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // fall through
    case 13383: 
      table = "subscribe";
      break;
    case 13385: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // fall through
    case 13386: 
      table = "cextension";
      break;
    case 13387: 
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
      // fall through
    case 13388: 
      table = "tpaccount";
      break;
    default: 
      throw new IllegalArgumentException("Invalidate URI " + uri);
    }
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    // Starts at 0 so that a failed update, caught below, returns 0.
    int count = 0;
    try
    {
      count = database.update(table, values, selection, selectionArgs);
    }
    catch (Exception exception)
    {
      String dbVersion;
      try
      {
        dbVersion = "" + database.getVersion();
      }
      catch (Exception versionException)
      {
        dbVersion = versionException.toString();
      }
      String detail = "tableName=" + table + "|where=" + selection + "|contentValues=" + (values == null ? null : values.toString()) + "|whereArgs=" + Arrays.toString(selectionArgs) + "|dbVersion=" + dbVersion;
      PortApplication.getReporter().report("update failed", detail);
    }
    // A zero count, whether from no match or from a reported failure, sends no notifications.
    if (count > 0)
    {
      for (Uri notifyUri : notifyUris)
      {
        getContext().getContentResolver().notifyChange(notifyUri, null);
      }
    }
    return count;
  }
}
