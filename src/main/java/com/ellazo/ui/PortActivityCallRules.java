/*
 * Lists the call rules of one account, loaded from the call-rule content provider sorted by
 * rulepriority, highest first. The user can reorder, delete, add or edit them. The account id
 * comes from the intent, and rules are loaded only when it is above 0. Add and edit open
 * PortActivityAddCallRule for a result, and a RESULT_OK reply reloads the list. Drags start only
 * over a row's move handle, and persistPriorities renumbers priorities from the list order and
 * writes the changed ones.
 */
package com.ellazo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.database.PortDatabase;
import com.ellazo.view.DragListView;

import java.util.ArrayList;

import app.adapter.CallRuleAdapter;
import app.contact2.CursorUtils;
import app.util2.PrefixRule;

public class PortActivityCallRules
        extends EllaZoBaseActivity
        implements View.OnClickListener, DragListView.DragModeJudge, AdapterView.OnItemClickListener {


    /**
     * Shared with the adapter, so changes here appear after notifyDataSetChanged. Its order is
     * priority order, highest first.
     */
    ArrayList<PrefixRule> rules = new ArrayList<PrefixRule>();
    CallRuleAdapter adapter = null;
    /**
     * -1 when the intent has no account; then nothing is loaded and the list stays empty.
     */
    private int accountId = -1;

    private boolean isPointInView(final View view, final int x, final int y) {
        int[] location = new int[2];
        // These are screen coordinates, so x and y must be raw screen positions, not positions
        // inside the list.
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        final Rect rect = new Rect(viewX, viewY, viewX + view.getWidth(), viewY + view.getHeight());
        return rect.contains(x, y);
    }

    @Override
    public synchronized boolean isOverMoveHandle(View v, int position, int x, int y) {
        // Returns false for a missing row or an invalid position. Otherwise it returns true only
        // when the point lies over the row's move handle image.
        if (null == v || position == AdapterView.INVALID_POSITION)
            return false;
        ImageView imageView = v.findViewById(R.id.callrule_item_mover);
        return isPointInView(imageView, x, y);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (accountId > 0) {
                // Same query as onCreate: rows for this account, highest rulepriority first,
                // replacing the current list.
                rules.clear();
                Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallruleColumns.contentUri, null, "accountid=?",
                        new String[]{"" + accountId}, "rulepriority DESC");

                while (CursorUtils.moveToNext(cursor)) {
                    PrefixRule rule = PrefixRule.fromCursor(cursor);
                    rules.add(rule);
                }
                CursorUtils.close(cursor);
                adapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.callrule_item_del) {
            Object tag = view.getTag();
            // The delete button's tag holds the rule's record id; tags that are not Integer are
            // ignored.
            if (null != tag && tag instanceof Integer) {
                int id = (int) tag;
                for (PrefixRule item : rules) {
                    if (item.getRecordId() == id) {
                        rules.remove(item);
                        // Breaking right after remove keeps the for-each loop from continuing over
                        // the changed list.
                        break;
                    }
                }
                // The provider row is deleted even when no matching rule was found in the list.
                Uri ruleUri = ContentUris.withAppendedId(PortDatabase.CallruleColumns.contentUri, id);
                getContentResolver().delete(ruleUri, null, null);
                adapter.notifyDataSetChanged();

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_setting_fragment_account_callrule);
        Toolbar toolBar = findViewById(R.id.toolBar);
        if (toolBar != null) {
            toolBar.setBackgroundColor(this.getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolBar.setTitle(R.string.callrules_tilte);
            toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolBar.setNavigationIcon(R.drawable.nav_back_ico);
            toolBar.setTitleMarginStart(0);
            setSupportActionBar(toolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        accountId = getIntent().getIntExtra("rule_account_id", -1);
        adapter = new CallRuleAdapter(this, rules, this);
        DragListView ruleList = findViewById(R.id.lv_fragment_callrules);
        ruleList.setOnItemClickListener(this);
        ruleList.setAdapter(adapter);
        ruleList.setDragModeJudgeMent(this);
        if (accountId > 0) {

            Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallruleColumns.contentUri, null, "accountid=?",
                    new String[]{"" + accountId}, "rulepriority DESC");
            rules.clear();
            while (CursorUtils.moveToNext(cursor)) {
                PrefixRule rule = PrefixRule.fromCursor(cursor);
                rules.add(rule);
            }
            CursorUtils.close(cursor);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_callrule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.menu_add:
                Intent intent = new Intent(this, PortActivityAddCallRule.class);
                intent.putExtra("account_id", accountId);
                startActivityForResult(intent, 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, PortActivityAddCallRule.class);
        intent.putExtra("account_id", accountId);
        // The adapter's row id is passed on as the rule to edit. The request code 0 is the same as
        // for adding, so onActivityResult reloads either way.
        intent.putExtra("rule_id", (int) id);
        startActivityForResult(intent, 0);
    }

    @Override
    public void persistPriorities() {
        ContentResolver resolver = getContentResolver();
        ContentValues cv = new ContentValues(1);

        int size = rules.size();

        for (int i = 0; i < size; i++) {
            PrefixRule rule = rules.get(i);
            int oldPriority = rule.getPriority();
            // The first row gets the highest priority: with three rules the rows get 3, 2 and 1,
            // matching the rulepriority DESC sort used when loading. Only rows whose priority
            // changed are written, and the in-memory rule is updated to match.
            int newPriority = size - i;
            if (oldPriority != newPriority) {
                // One ContentValues is reused for every update, so it is cleared first.
                cv.clear();
                cv.put("rulepriority", newPriority);
                Uri item = ContentUris.withAppendedId(PortDatabase.CallruleColumns.contentUri, rule.getRecordId());
                resolver.update(item, cv, null, null);
                rule.setPriority(newPriority);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
