/*
 * Shows the string choices as a single-choice list and returns the index of the tapped row.
 * Leaving through the toolbar's home item closes the screen with no result set.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.openvox.voxcon.R;

/**
 * Picks one of the choices "CONTENT_DATA", titled "SELECT_TITLE", with "SELECT_ID" checked: a tap
 * returns RESULT_OK with the tapped index as "SELECT_ID".
 */
public class PortActivityPrefrenceSelector extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefrence_selector);
        setupToolbar(getIntent().getStringExtra("SELECT_TITLE"));
        ListView list = findViewById(R.id.selector_listview);
        // Single choice mode is needed for setItemChecked to mark a row.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getIntent().getStringArrayExtra("CONTENT_DATA")));
        list.setItemChecked(getIntent().getIntExtra("SELECT_ID", -1), true);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The returned SELECT_ID is a position in CONTENT_DATA; for example, tapping the third row
        // returns 2.
        setResult(RESULT_OK, new Intent().putExtra("SELECT_ID", position));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving by home sets no result, so the caller sees RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
