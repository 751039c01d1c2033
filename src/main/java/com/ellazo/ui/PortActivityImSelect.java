/*
 * Lists the labels as single-choice rows and checks the default only when it is a valid index. It
 * returns the tapped label, so the caller gets text rather than a position.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.openvox.voxcon.R;

import java.util.ArrayList;

/**
 * Picks the contact's chat address from the labels in "im_selector" (entry 0 means none), with
 * "im_default" checked. The choice comes back as "im_result", empty for entry 0.
 */
public class PortActivityImSelect extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {
    ArrayList<String> choices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_select);
        setupToolbar(getString(R.string.contact_edit_im));
        choices = getIntent().getStringArrayListExtra("im_selector");
        // A missing extra gives an empty list, so the adapter and the range check below always
        // have a list.
        if (choices == null) {
            choices = new ArrayList<>();
        }
        ListView list = findViewById(R.id.im_select_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, choices));
        int checked = getIntent().getIntExtra("im_default", -1);
        // Example: im_default 3 with three labels is out of range, so no row is checked.
        if (checked >= 0 && checked < choices.size()) {
            list.setItemChecked(checked, true);
        }
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 gives back an empty string; any other position returns its label, so position
        // 2 returns choices.get(2).
        setResult(RESULT_OK, new Intent().putExtra("im_result", position == 0 ? "" : choices.get(position)));
        finish();
    }
}
