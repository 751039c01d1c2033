/*
 * Compound view with two text fields, door and visitor password, inflated from a layout and tagged
 * with the GUARD extension type. Both fields share this object as their TextWatcher, so any edit
 * in either runs afterTextChanged. That method builds a fresh ContactExtensionGuard from both
 * fields through getData and passes it to the listener if one is set.
 */
package com.ellazo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.openvox.voxcon.R;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;

public class GuardExtensionView extends LinearLayout implements TextWatcher {
    private EditText visitorPwdInput;
    private EditText doorPwdInput;

    DataChangeListener listener;

    public void setOnEntensionDataChangeListener(DataChangeListener listener) {
        this.listener = listener;
    }

    public GuardExtensionView(Context context) {
        super(context);
        init(null, 0);
    }


    private void init(AttributeSet attrs, int defStyle) {
        setTag(ContactExtension.ExtensionType.GUARD);
        LayoutInflater.from(getContext()).inflate(R.layout.view_extension_guard, this);
        visitorPwdInput = findViewById(R.id.vistor_pwd);
        doorPwdInput = findViewById(R.id.door_pwd);
        doorPwdInput.addTextChangedListener(this);
        visitorPwdInput.addTextChangedListener(this);

    }

    /**
     * A null entity leaves the fields as they are. Because setText fires the text watchers,
     * loading data while a listener is set notifies it once per field, the first time with only
     * the door field updated.
     */
    public void setData(ContactExtensionGuard entity) {
        if (entity != null) {
            doorPwdInput.setText(entity.getDoorPwd());
            visitorPwdInput.setText(entity.getVisitorPwd());
        }
    }

    public void setEditAble(Boolean editAble){
        doorPwdInput.setEnabled(editAble);
        visitorPwdInput.setEnabled(editAble);
    }

    /**
     * Reads both fields at call time into a new object, so each call returns an independent
     * snapshot.
     */
    public ContactExtensionGuard getData() {
        ContactExtensionGuard entity = new ContactExtensionGuard();
        entity.setDoorPwd(doorPwdInput.getText().toString());
        entity.setVisitorPwd(visitorPwdInput.getText().toString());
        return entity;
    }

    public interface DataChangeListener {
        void onDataChanged(Object data);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (listener != null) {
            listener.onDataChanged(getData());
        }
    }


}
