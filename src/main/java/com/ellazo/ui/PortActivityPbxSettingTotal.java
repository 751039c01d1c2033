/*
 * Runs a PBX settings form: onCreate builds the toolbar, seven spinners and the office-hours rows,
 * then asks the server for extension parameters. The reply comes back through onResponse or
 * onFailure, and both end in populateForm on the UI thread. populateForm either hides the mask and
 * fills the general fields, or leaves the mask up with a failure message. The four call-forwarding
 * spinners open a picker activity for some choices. selectedSpinnerId and selectedPosition carry
 * which spinner asked over to onActivityResult, which writes the picked entry into that spinner's
 * row.
 */
package com.ellazo.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.contact.ContactRef;
import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.util2.HttpClient;
import app.util2.ServerApi;

import com.openvox.voxcon.R;

import java.util.Calendar;

public class PortActivityPbxSettingTotal extends EllaZoBaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        HttpClient.Callback,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for startActivityForResult. The extension and alternate extension choices open
     * the same picker under different codes, and onActivityResult treats only vpRequestCode apart
     * from the rest.
     */
    final int extensionRequestCode = 0x34;
    final int queueRequestCode = 0x356;
    final int vpRequestCode = 0x78;
    final int ringGroupRequestCode = 0x376;
    final int altExtensionRequestCode = 0x324;


    /**
     * onItemSelected sets these to the forwarding spinner last changed and its position, or to -1
     * when the last change came from any other spinner. onActivityResult needs a positive id here
     * to find the row to fill.
     */
    int selectedSpinnerId = -1;
    int selectedPosition = -1;
    /**
     * Server settings parsed from the reply. It stays null until a parse succeeds, and
     * populateForm reads null as a load failure.
     */
    ContactRef settings;
    /**
     * Opens a 24-hour time picker preset to the current hour and minute.
     */
    private void showTimePicker(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            }
        }, hour, minute, true);

        timePickerDialog.show();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           setContentView(R.layout.activity_pbx_setting_total);
           setupViews();
           // The reply arrives through onResponse or onFailure on this activity.
           ServerApi.fetchExtensionParams(this);
    }
    /**
     * Home finishes the screen, and every item, home or not, is reported as handled by returning
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void setupViews(){
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitle(R.string.set_svrset);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setTitleMarginStart(0);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setupSpinner(R.id.pbx_vm_readnum_sp, R.array.voicemail_time);
        setupSpinner(R.id.pbx_general_gender_sp, R.array.gender);
        setupSpinner(R.id.pbx_vm_language_sp, R.array.voicemail_language);
        setupSpinner(R.id.pbx_fr_busy_sp, R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_noanswer_sp, R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_office_sp, R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_outoffice_sp, R.array.anction_noanswer);

        // Each weekday row is a container whose start and end views share the ids start_time and
        // end_time. The lookup goes through the row's own id first, because a plain findViewById
        // would only reach the first match.
        findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.end_time).setOnClickListener(this);
        ((CompoundButton) findViewById(R.id.pbx_oh_special_sw)).setOnCheckedChangeListener(this);

    }

    /**
     * Uses the same right-aligned item layout for the closed spinner and its drop-down list, and
     * sends every selection to onItemSelected.
     */
    void setupSpinner(int controlId, int dataRes){
        Spinner spinner = findViewById(controlId);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, dataRes,
                R.layout.simple_spinner_dropdown_item_right);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);
        spinner.setAdapter(adapter);
        spinner.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * All fourteen start and end fields land here through their shared ids, so this handler cannot
     * tell which day or which end was tapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.end_time:
            case R.id.start_time:
                showTimePicker();
                break;
        }

    }

    /**
     * Shows the special-hours section only while the switch is on, and removes it from the layout
     * with GONE when it is off.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()){
            case R.id.pbx_oh_special_sw:
                findViewById(R.id.pbx_oh_special_ll).setVisibility( isChecked ? View.VISIBLE :View.GONE);
                break;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Cleared first, so a change on the voicemail, gender or language spinner leaves no stale
        // forwarding spinner behind for onActivityResult.
        selectedSpinnerId = -1;
        selectedPosition = -1;
        switch (adapterView.getId()){
            case R.id.pbx_fr_busy_sp :
                selectedSpinnerId = R.id.pbx_fr_busy_sp;
                selectedPosition = position;
                break;
            case R.id.pbx_fr_noanswer_sp:
                selectedSpinnerId = R.id.pbx_fr_noanswer_sp;
                selectedPosition = position;
                break;
            case R.id.pbx_fr_office_sp :
                selectedSpinnerId = R.id.pbx_fr_office_sp;
                selectedPosition = position;
                break;
            case R.id.pbx_fr_outoffice_sp :
                selectedSpinnerId = R.id.pbx_fr_outoffice_sp;
                selectedPosition = position;
                break;
        }
        if(selectedSpinnerId > 0){
            Intent intent = null;
            int requestCode = -1;
            // The position picks the picker: 1 extension, 2 ring group, 4 VP, 5 queue, and 6
            // extension again under its own code. Positions 0, 3 and any others open nothing. For
            // example, position 2 on the busy spinner starts PortActivityRingGroupSelect with
            // request code 0x376.
            switch (selectedPosition){
                case 1 :
                    intent = new Intent(this, PortActivityExtensionSelect.class);
                    requestCode = extensionRequestCode;
                    break;
                case 2 :
                    intent = new Intent(this, PortActivityRingGroupSelect.class);
                    requestCode = ringGroupRequestCode;
                    break;
                case 4 :
                    intent = new Intent(this, PortActivityVPSelect.class);
                    requestCode = vpRequestCode;
                    break;
                case 5 :
                    intent = new Intent(this, PortActivityQueueSelect.class);
                    requestCode = queueRequestCode;
                    break;
                case 6 :
                    intent = new Intent(this, PortActivityExtensionSelect.class);
                    requestCode = altExtensionRequestCode;
                    break;
                default:

            }
            if(intent != null){
                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen entry shows in the row of the forwarding spinner that opened its picker; the
        // VP picker returns a contact, shown by its name.
        if (resultCode == RESULT_OK && selectedSpinnerId > 0) {
            // The target TextView is found as a sibling of the spinner inside the spinner's parent
            // row, so each forwarding row holds its own pbx_fr_target.
            TextView target = ((View) findViewById(selectedSpinnerId).getParent()).findViewById(R.id.pbx_fr_target);
            // The VP picker answers with a contact type index and an id; when the extras are
            // absent, the type defaults to the first ContactType value and the id to -1. The other
            // pickers answer with a name and a number, formatted through the pbx_fr_target string.
            if (requestCode == vpRequestCode) {
                Contact contact = ContactRepository.getContact(this,
                        ContactType.values()[data.getIntExtra("contact_type", 0)], data.getIntExtra("contact_id", -1));
                target.setText(contact.resolveName());
            } else {
                target.setText(getString(R.string.pbx_fr_target,
                        data.getStringExtra(PbxSelectFragment.EXTRA_NAME), data.getStringExtra(PbxSelectFragment.EXTRA_NUMBER)));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onProgress(HttpClient.ApiRequest request, String s, long l, long l1) {

    }

    private void onSettingsLoadFailed(){
        populateForm();
    }
    private void onSettingsLoaded(){
        populateForm();
    }

    /**
     * Only PBX_EXTENSION_PARAMS replies are handled; other request types pass through with no
     * effect.
     */
    @Override
    public void onResponse(HttpClient.ApiRequest request, okhttp3.Request request1, String body) {
        switch (request.getType()){
            case PBX_EXTENSION_PARAMS:
                 // A body that fails to parse leaves settings at its prior value, which is null on
                 // first load, so populateForm then shows the failure text.
                 try{
                      settings = new com.google.gson.Gson().fromJson(body, ContactRef.class);
                 }catch (Exception ex){
                 }
                // populateForm changes views, so it is posted to the UI thread rather than run on
                // the thread that delivered the reply.
                runOnUiThread(()->onSettingsLoaded());
                break;
        }
    }

    /**
     * A failed PBX_EXTENSION_PARAMS request takes the same populateForm path, and with settings
     * still null it shows the failure text.
     */
    @Override
    public void onFailure(HttpClient.ApiRequest request, okhttp3.Request request1, String s) {
        switch (request.getType()){
            case PBX_EXTENSION_PARAMS:
                runOnUiThread(()->onSettingsLoadFailed());
        }
    }

    void populateForm(){
        // With no settings, the mask stays over the form and only its tip text changes to the
        // load-failure message.
        if(settings == null){
            ((TextView)findViewById(R.id.mask_tips)).setText(this.getString(R.string.pbx_set_paramsfail));
            return;
        }
        // Once the mask is gone, pbx_general_pw_et gets the settings' display name and
        // pbx_general_fn_et gets its contact's display name.
        findViewById(R.id.mask).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.pbx_general_pw_et)).setText(settings.getDisplayName());
        EditText firstNameInput = findViewById(R.id.pbx_general_fn_et);
        firstNameInput.setText(settings.getContact().getDisplayName());
    }
}
