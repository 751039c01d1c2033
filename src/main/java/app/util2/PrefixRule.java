/*
 * Holds one dialling-prefix rule for an account and rewrites numbers with it: first strip a
 * leading prefix, then prepend another. Rules come from the call-rule content provider row by row
 * through fromCursor. find picks the highest-priority usable rule for a number, and applyRule then
 * performs the rewrite. A rule is usable only when it adds or removes something.
 */
package app.util2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ellazo.database.PortDatabase;

import app.contact2.CursorUtils;

public class PrefixRule {
    int accountId;
    int recordId;
    String name;
    String matcher;
    String addPrefix;
    String delPrefix;
    boolean enabled;
    int priority;
    public PrefixRule(int recordId, int accountId, String name, String matcher, String addPrefix, String delPrefix, int priority, boolean enabled) {
        this.accountId = accountId;
        this.recordId = recordId;
        this.name = name;
        this.matcher = matcher;
        this.addPrefix = addPrefix;
        this.delPrefix = delPrefix;
        this.enabled = enabled;
        this.priority = priority;
    }

    /**
     * Columns missing from the cursor keep defaults: both ids -1, all strings null, priority 0,
     * disabled. The cursor must already be positioned on a row.
     */
    public static PrefixRule fromCursor(final Cursor cursor) {
        int recordId = -1;
        int accountId = -1;
        String name = null;
        String matcher = null;
        String addPrefix = null;
        String delPrefix = null;
        boolean enabled = false;
        int priority = 0;

        int recIdx = cursor.getColumnIndex("_id");
        int accountIdx = cursor.getColumnIndex("accountid");
        int addIdx = cursor.getColumnIndex("addprefix");
        int delIdx = cursor.getColumnIndex("delprefix");
        int matcherIdx = cursor.getColumnIndex("rulematcher");
        int nameIdx = cursor.getColumnIndex("rulename");
        int enableIdx = cursor.getColumnIndex("ruleenable");
        int priorityIdx = cursor.getColumnIndex("rulepriority");

        if(recIdx > -1) {
            recordId = cursor.getInt(recIdx);
        }

        if(accountIdx > -1) {
            accountId = cursor.getInt(accountIdx);
        }

        if(nameIdx > -1) {
            name = cursor.getString(nameIdx);
        }
        if(matcherIdx > -1) {
            matcher = cursor.getString(matcherIdx);
        }
        if(delIdx > -1) {
            delPrefix = cursor.getString(delIdx);
        }
        if(addIdx > -1) {
            addPrefix = cursor.getString(addIdx);
        }

        if(priorityIdx > -1) {
            priority = cursor.getInt(priorityIdx);
        }

        if(enableIdx > -1) {
            // Any positive stored value counts as enabled.
            enabled = cursor.getInt(enableIdx) > 0;
        }

        return new PrefixRule(recordId, accountId, name, matcher, addPrefix, delPrefix, priority, enabled);
    }

    /**
     * The account's rule for a dialled number: the first by priority that has a prefix and whose
     * matcher is empty or starts the number; null when none does.
     */
    public static PrefixRule find(Context context, int accountId, String number) {
        // Rows are sorted by priority descending, so the first accepted row is the
        // highest-priority one.
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.CallruleColumns.contentUri, null,
                "accountid=?", new String[] {String.valueOf(accountId)}, "rulepriority DESC");
        PrefixRule found = null;
        // Reading stops as soon as a rule is accepted, and the cursor is closed afterwards in
        // either case.
        while (found == null && CursorUtils.moveToNext(cursor)) {
            PrefixRule rule = fromCursor(cursor);
            // The matcher is a literal prefix, not a pattern. Example: matcher 00 accepts 0044 but
            // not 044.
            if (rule.hasPrefix() && (TextUtils.isEmpty(rule.matcher) || number.startsWith(rule.matcher))) {
                found = rule;
            }
        }
        CursorUtils.close(cursor);
        return found;
    }

    public String getAddPrefix() {
        return addPrefix;
    }
    public String getMatcher() {
        return matcher;
    }
    public String getName() {
        return name;
    }
    public int getPriority() {
        return priority;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
    public String getDelPrefix() {
        return delPrefix;
    }

    public int getRecordId() {
        return recordId;
    }

    /**
     * Example: with delPrefix 0 and addPrefix +44, 0201 becomes +44201, while 9201 does not start
     * with 0 and becomes +449201.
     */
    public String applyRule(String number) {
        if(!TextUtils.isEmpty(number)) {
            if(hasPrefix()) {
                // Deletion happens before addition, so the added prefix is never stripped again.
                if(!TextUtils.isEmpty(delPrefix)) {
                    if(number.startsWith(delPrefix)) {
                        number = number.substring(delPrefix.length());
                    }
                }
                if(!TextUtils.isEmpty(addPrefix)) {
                    number = addPrefix + number;
                }
            }

        }
        // Null or empty numbers, and rules without any prefix, return the input unchanged.
        return number;
    }

    /**
     * Either prefix on its own makes the rule usable.
     */
    public boolean hasPrefix() {
        return !TextUtils.isEmpty(addPrefix) || !TextUtils.isEmpty(delPrefix);
    }
}
