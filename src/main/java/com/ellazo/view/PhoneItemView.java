/*
 * A list row for editing one phone number or SIP address of a contact. It shows an action icon, a
 * clickable type label and a number field, all bound to a Contact.LabeledEntry. The constructor
 * reads the styled icon, inflates the row layout and wires the listeners. setPhoneNumber then
 * binds the entry, using its class to pick the phone or SIP mimetype, which sets both the type
 * labels and the input rules. Typing writes the number back into the entry and notifies an
 * OnNumberChangeListener; the type label opens a dialog that stores a listed type code, or code 0
 * with free text.
 */
package com.ellazo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import app.attrs.AttributeIds;
import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.util2.AllowedCharFilter;

public class PhoneItemView extends LinearLayout implements AdapterView.OnItemSelectedListener, android.view.View.OnClickListener,
		TextWatcher, DialogInterface.OnClickListener {
	// Data Area
	Drawable				defaultIcon;						// 默认动作按钮图标
	/**
	 * Set by setPhoneNumber and then changed in place by the text watcher and both type dialogs;
	 * the entry keeps the number in its label and a custom type name in its value.
	 */
	Contact.LabeledEntry	phoneEntry;							// phoneItem指向的电话号码数据区域
	static List<String>		lock			= new ArrayList<String>();

	static List<String>		phoneTypes		= new ArrayList<String>();

	// View of Item
	ImageView				actionIcon;							// 动作图标
	TextView				typeLabel;							// 电话类型
	EditText				phoneEdit;							// 电话号码编辑栏

	OnNumberChangeListener	numberListener;						// 号码监听器
	View.OnClickListener	actionClickListener	= null;			// 动作按钮监听器
	View.OnClickListener	deleteClickListener	= null;

	public PhoneItemView(Context context) {
		this(context, null);
	}

	/**
	 * Attributes are read before bindViews so that defaultIcon is already known when the icon view
	 * is set up.
	 */
	public PhoneItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 读取属性
		loadAttributes(attrs, 0);
		ensureLoaded();
		// 加载item layout
		LayoutInflater.from(context).inflate(R.layout.activity_main_contact_fragment_edit_phone_item, this);
		// 绑定界面
		bindViews();
	}

	// 加载属性
	private void loadAttributes(AttributeSet attrs, int defStyle) {
		// Only the action icon is read from the styled attributes, and the array is recycled once
		// it has been read.
		TypedArray array = getContext().obtainStyledAttributes(attrs, AttributeIds.phoneItemStyle, defStyle, 0);
		// 默认动作按钮图标
		defaultIcon = array.getDrawable(R.styleable.PhoneItemView_phoneItemActionIcon);
		array.recycle();
	}

	private void ensureLoaded() {
		synchronized (lock) {
			if (lock.size() > 0) 
				return;
		}
	}

	private void bindViews() {
		// 根据ID读取控件
		actionIcon = findViewById(R.id.activity_main_contact_fragment_lvitem_action);
		typeLabel = findViewById(R.id.activity_main_contact_fragment_lvitem_type);
		phoneEdit = findViewById(R.id.activity_main_contact_fragment_lvitem_phone);
		// 设置点击监听器
		actionIcon.setOnClickListener(this);
		// The row is its own text watcher, so each edit reaches afterTextChanged and is copied
		// into phoneEntry.
		phoneEdit.addTextChangedListener(this);
		// 有属性传递
		if (defaultIcon != null) 
			actionIcon.setImageDrawable(defaultIcon);
		typeLabel.setOnClickListener(this);
		// Binds the entry only if one is already set; otherwise the row stays empty until
		// setPhoneNumber is called.
		if (phoneEntry != null) 
			setPhoneNumber(phoneEntry);
	}

	public void setIMTextWatcher(OnNumberChangeListener listener) {
		numberListener = listener;
	}

	// 手机号码change监听器
	public interface OnNumberChangeListener {
		public void onNumberChanged(int type, String number);
	}

	// 显示电话类型选择对话框
	private void showTypeDialog(final String mimetype) {
		final String[] labels = ContactRepository.getTypeLabels(getContext(), mimetype);
		// When the mimetype has no labels, no dialog is shown and the type is left as it was.
		if (labels == null) 
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getResources().getString(R.string.contact_fragment_edit_numtype)); // 显示对话框标题
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label whose default type is 0 opens the custom-type dialog. Any other choice
				// stores the type of its list position: the labels run in type order from 1.
				if (labels[which].equals(ContactRepository.getTypeLabel(getContext(), mimetype, 0))) {
					showNewTypeDialog();
				} else {
					phoneEntry.setTypeCode(which + 1);
					typeLabel.setText(labels[which]);
				}
			}
		}).create();
		builder.show();
	}

	private EditText	newTypeEdit	= null;														// 自定义电话类型编辑框
	private AlertDialog	typeDialog	= null;

	/**
	 * The dialog's OK and Cancel buttons both call this view's onClick(DialogInterface, int). The
	 * input box is kept in newTypeEdit so that onClick can read the text.
	 */
	private void showNewTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.loading_dialog_style);
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.setPositiveButton(android.R.string.ok, this);
		newTypeEdit = new EditText(getContext(), null);
		builder.setView(newTypeEdit);
		builder.setTitle(R.string.activity_main_contact_fragment_edit_newType);
		typeDialog = builder.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		// The action icon and the type label share this listener, so the view id decides what
		// happens.
		switch (v.getId()) {
		case R.id.activity_main_contact_fragment_lvitem_action:
			// 删除电话号码条目
			if (deleteClickListener != null) 
				deleteClickListener.onClick(v);
			break;
		case R.id.activity_main_contact_fragment_lvitem_type:
			// 点击条目设置电话类型
			String mimetype = Phone.CONTENT_ITEM_TYPE;
			// SIP entries take their type labels from the SipAddress kind rather than from Phone.
			if (phoneEntry instanceof Contact.SipAddressEntry) 
				mimetype = SipAddress.CONTENT_ITEM_TYPE;
			showTypeDialog(mimetype);
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setOnActionClick(View.OnClickListener listner) {
		actionClickListener = listner;
	}

	public void setOnDeleteClick(View.OnClickListener listner) {
		deleteClickListener = listner;
	}

	// 加载电话号码LabeledEntry类型数据
	public void setPhoneNumber(Contact.LabeledEntry entry) {
		// phoneEntry is set before phoneEdit.setText below, because that setText fires
		// afterTextChanged, which writes into phoneEntry.
		phoneEntry = entry;
		int type = entry.getTypeCode();
		String mimetype = Phone.CONTENT_ITEM_TYPE;
		if (entry instanceof Contact.SipAddressEntry) 
			mimetype = SipAddress.CONTENT_ITEM_TYPE;
		String[] labels = ContactRepository.getTypeLabels(getContext(), mimetype);
		// Type code 0 means a custom label stored on the entry; any other code shows the label of
		// that type, which runs from 1 in the label list, so code 2 shows labels[1]. When no labels
		// are found for the mimetype, the label is left empty.
		String labelName = type == 0 ? phoneEntry.getValue() : labels != null ? labels[phoneEntry.getTypeCode() - 1] : "";
		if (typeLabel != null) {
			typeLabel.setText(labelName);
		}
		if (phoneEdit != null) 
			phoneEdit.setText(phoneEntry.getLabel());
		if (actionIcon != null) 
			actionIcon.setTag(phoneEntry);
		// SIP addresses are limited to the characters AllowedCharFilter lets through, while phone
		// numbers get the phone keypad input type.
		if (mimetype.equals(SipAddress.CONTENT_ITEM_TYPE)) 
			phoneEdit.setFilters(new InputFilter[] { new AllowedCharFilter() });
		else 
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The edited text becomes the entry's label. The listener receives the entry's id as its
		// first argument.
		phoneEntry.setLabel(s.toString());
		if (numberListener != null) {
			numberListener.onNumberChanged(phoneEntry.getId(), phoneEntry.getLabel());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The type changes only when OK is pressed with non-empty text. Cancel or an empty box
		// leaves it as it was. Code 0 together with the stored value is the same pair that
		// setPhoneNumber reads back as a custom label.
		if (which == DialogInterface.BUTTON_POSITIVE && newTypeEdit != null) {
			String newType = newTypeEdit.getText().toString();
			if (newType.length() > 0) {
				phoneEntry.setValue(newType);
				phoneEntry.setTypeCode(0);
				typeLabel.setText(newType);
			}
		}
	}

}
