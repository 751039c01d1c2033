/*
 * Loads an existing prefix rule into four text fields, then on Save writes the trimmed fields back
 * through the content resolver. Whether Save updates or inserts depends on rule_id alone: a
 * positive id updates that row, and anything else inserts a new row tied to account_id. The
 * toolbar's home item closes the screen without saving.
 */
package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellazo.database.PortDatabase;
import com.openvox.voxcon.R;

import app.contact2.CursorUtils;
import app.util2.PrefixRule;

/**
 * Adds a dial prefix rule to the account "account_id", or edits the rule "rule_id": its name, the
 * start of the numbers it applies to, the prefix it removes and the prefix it adds. Saving
 * returns RESULT_OK.
 */
public class PortActivityAddCallRule extends EllaZoBaseActivity implements View.OnClickListener {
    private int accountId;
    private int ruleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_callrule);
        setupToolbar(getString(R.string.callrule_add_title));
        // Both ids are -1 when their extra is absent; the account id is only used when inserting.
        accountId = getIntent().getIntExtra("account_id", -1);
        ruleId = getIntent().getIntExtra("rule_id", -1);
        // A missing rule_id queries for _id -1; when no row comes back, the fields stay empty for
        // a new rule.
        Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallruleColumns.contentUri, null, "_id=?",
                new String[] {String.valueOf(ruleId)}, null);
        if (CursorUtils.moveToFirst(cursor)) {
            PrefixRule rule = PrefixRule.fromCursor(cursor);
            ((EditText) findViewById(R.id.callrule_add_name)).setText(rule.getName());
            ((EditText) findViewById(R.id.callrule_add_matcher)).setText(rule.getMatcher());
            ((EditText) findViewById(R.id.callrule_add_delprefix)).setText(rule.getDelPrefix());
            ((EditText) findViewById(R.id.callrule_add_addprefix)).setText(rule.getAddPrefix());
        }
        // Closed on both paths, after any fields have been filled from it.
        CursorUtils.close(cursor);
        findViewById(R.id.callrule_add_save).setOnClickListener(this);
    }

    /**
     * Field text without leading or trailing spaces, so a name of only spaces counts as empty.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Saves the rule; a rule needs a name.
     */
    @Override
    public void onClick(View v) {
        String name = text(R.id.callrule_add_name);
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.callrule_name_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("rulename", name);
        values.put("rulematcher", text(R.id.callrule_add_matcher));
        values.put("delprefix", text(R.id.callrule_add_delprefix));
        values.put("addprefix", text(R.id.callrule_add_addprefix));
        // rule_id 0 or -1 both take the insert path; an update leaves the row's accountid as
        // stored.
        if (ruleId > 0) {
            getContentResolver().update(ContentUris.withAppendedId(PortDatabase.CallruleColumns.contentUri, ruleId),
                    values, null, null);
        } else {
            values.put("accountid", accountId);
            getContentResolver().insert(PortDatabase.CallruleColumns.contentUri, values);
        }
        // RESULT_OK is set only here; leaving by back or home gives the caller RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
