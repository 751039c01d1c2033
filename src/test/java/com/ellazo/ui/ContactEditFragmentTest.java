/*
 * Drives the contact editor screen under Robolectric in three ways: a new contact opened from the
 * main screen's contacts tab, an existing local or phone contact opened by its id and type extras,
 * and the chat address picker. The helpers type into fields, collect the number rows of the SIP
 * and phone lists, and lay the window out at a fixed size so that those rows exist as children.
 * Tests save through the menu or press delete, then check what ContactRepository and ChatStore
 * hold. Each test starts from a registered "1001" session and ends by resetting it and clearing
 * the static fragment map.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ChatStore;
import com.ellazo.host.Contacts;
import com.ellazo.host.Session;
import com.ellazo.view.PhoneItemView;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.contact2.Contact;
import app.contact2.ContactEntry;
import app.contact2.ContactRepository;
import app.contact2.ContactType;

@RunWith(RobolectricTestRunner.class)
public class ContactEditFragmentTest {
    Application app;
    PortActivityContactEdit editor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Session.register(app, "1001");
        Contacts.phoneContacts(app);
    }

    @After
    public void tearDown() {
        Session.reset(app);
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    /**
     * Every test opens the editor through this helper or builds it directly, and then calls idle
     * before reading fields.
     */
    PortActivityContactEdit open(Intent intent) {
        editor = Robolectric.buildActivity(PortActivityContactEdit.class, intent).setup().get();
        Contacts.idle();
        return editor;
    }

    void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /** The number fields of the rows of the SIP or phone list. */
    List<EditText> rows(int list) {
        // Only PhoneItemView children are collected, so other children of the list, such as the
        // add-phone row, are skipped.
        List<EditText> rows = new ArrayList<>();
        ListView view = editor.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof PhoneItemView) {
                rows.add(view.getChildAt(i).findViewById(R.id.activity_main_contact_fragment_lvitem_phone));
            }
        }
        return rows;
    }

    void relayout() {
        // A ListView creates its child views only during layout; without this step getChildCount
        // is 0 and rows returns an empty list.
        View root = editor.getWindow().getDecorView();
        // A height of 4000 leaves room for every row, so no row is left unbuilt below the visible
        // area.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /**
     * Every entry is cast to LabeledEntry, and the labels are printed in list order, for example
     * "[2005, 5550199]".
     */
    static String labels(List<ContactEntry> entries) {
        List<String> labels = new ArrayList<>();
        for (ContactEntry entry : entries) {
            labels.add(((Contact.LabeledEntry) entry).getLabel());
        }
        return labels.toString();
    }

    @Test
    public void aNewContactFromTheListIsSavedInTheApp() {
        // The editor is reached the way a user reaches it: from the main screen, the contacts tab
        // and the add item on that tab's toolbar.
        org.robolectric.android.controller.ActivityController<PortActivityMain> controller = Robolectric.buildActivity(PortActivityMain.class).setup();
        PortActivityMain main = controller.get();
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_CONTACTS).select();
        Contacts.idle();
        // The tab's fragment is looked up in the static fragment map by its tab index.
        androidx.appcompat.widget.Toolbar bar = EllaZoBaseActivity.getFragmentMap().get(PortActivityMain.TAB_CONTACTS).getView().findViewById(R.id.toolBar);
        bar.getMenu().performIdentifierAction(R.id.menu_contact_add, 0);
        open(shadowOf(main).getNextStartedActivity());
        // The main screen is destroyed before saving, so the save cannot depend on the screen that
        // opened the editor.
        controller.pause().stop().destroy();
        assertEquals(app.getString(R.string.edit_fragment_addcontact), ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolBar)).getTitle().toString());

        type(R.id.activity_main_contact_fragment_edit_givingname, "Dora");
        type(R.id.activity_main_contact_fragment_edit_familyname, "Lane");
        type(R.id.activity_main_contact_fragment_edit_usercompany, "Acme");
        type(R.id.activity_main_contact_fragment_edit_userdepartment, "Sales");
        type(R.id.activity_main_contact_fragment_edit_usertitle, "Manager");
        // Layout has to happen before the first SIP row can be read.
        relayout();
        rows(R.id.activity_main_contact_fragment_sips).get(0).setText("2005");
        ((View) Contacts.withText(editor.findViewById(R.id.activity_main_contact_fragment_phones),
                app.getString(R.string.activity_main_contact_fragment_edit_addphone)).getParent()).performClick();
        Contacts.idle();
        relayout();
        rows(R.id.activity_main_contact_fragment_phones).get(0).setText("5550199");
        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        assertTrue(editor.isFinishing());
        // The first local contact saved in a fresh store gets the id 1.
        Contact saved = ContactRepository.getLocalContact(app, 1);
        assertEquals("Dora Lane", saved.resolveName());
        Contact.NameEntry name = (Contact.NameEntry) saved.getNameEntries().get(0);
        assertEquals("Lane", name.getFamilyName());
        assertEquals("Dora", name.getGivenName());
        Contact.OrganizationEntry organization = (Contact.OrganizationEntry) saved.getOrganizationEntries().get(0);
        assertEquals("Acme", organization.getCompany());
        assertEquals("Sales", organization.getTitle());
        assertEquals("Manager", organization.getDepartment());
        // SIP entries come before phone entries, so "2005" is listed ahead of "5550199".
        assertEquals("[2005, 5550199]", labels(saved.getPhoneAndSipEntries()));
    }

    @Test
    public void anEditedContactShowsItsRowsAndKeepsTheChanges() {
        // Bob is stored with the chat address "2002", which is also his SIP number.
        int id = Contacts.saveLocal(app, Contacts.chatAddress(Contacts.contact("Bob", "Stone", "2002", "5550101"), "2002"));
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", id)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_LOCAL.ordinal()));
        relayout();
        assertEquals("Stone", ((TextView) editor.findViewById(R.id.activity_main_contact_fragment_edit_familyname)).getText().toString());
        List<EditText> phones = rows(R.id.activity_main_contact_fragment_phones);
        assertEquals("5550101", phones.get(0).getText().toString());
        View phoneRow = (View) phones.get(0).getParent();
        // The stored phone number is shown with the type label "Mobile".
        assertEquals("Mobile", ((TextView) phoneRow.findViewById(R.id.activity_main_contact_fragment_lvitem_type)).getText().toString());

        type(R.id.activity_main_contact_fragment_edit_familyname, "Stoner");
        // the SIP row behind the chat address carries the address along
        rows(R.id.activity_main_contact_fragment_sips).get(0).setText("2009");
        assertEquals("2009", ((TextView) editor.findViewById(R.id.contact_fragment_edit_im)).getText().toString());
        // The row's action button removes the phone row, so only the SIP "2009" is left after
        // saving.
        phoneRow.findViewById(R.id.activity_main_contact_fragment_lvitem_action).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        Contact saved = ContactRepository.getLocalContact(app, id);
        assertEquals("Bob Stoner", saved.resolveName());
        assertEquals("[2009]", labels(saved.getPhoneAndSipEntries()));
        // The chat address followed the edited SIP row and is stored as "2009".
        assertEquals("2009", saved.findSipEntry().getData());
    }

    @Test
    public void savingAContactKeepsItsStoredDoorPasswords() {
        int id = Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        // A guard extension with sub id 1 holds door and visitor passwords that the editor form
        // does not show.
        ContactExtensionGuard guard = new ContactExtensionGuard();
        guard.setDoorPwd("1234");
        guard.setVisitorPwd("5678");
        guard.setContactId(id);
        guard.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        guard.setExtensionSubId(1);
        ChatStore.upsertContact(app, guard);
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", id)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_LOCAL.ordinal()));

        type(R.id.activity_main_contact_fragment_edit_familyname, "Stoner");
        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        // Looked up by contact id, contact type, sub id 1 and the GUARD type; both passwords have
        // to survive an edit of the name.
        ContactExtensionGuard stored = (ContactExtensionGuard) ChatStore.getContactExtension(app, id,
                ContactType.CONTACT_TYPE_LOCAL, 1, ContactExtension.ExtensionType.GUARD);
        assertEquals("1234", stored.getDoorPwd());
        assertEquals("5678", stored.getVisitorPwd());
    }

    @Test
    public void saveInPhoneCopiesANewContactToThePhonesContactsAfterAsking() {
        // An id of -1 opens an empty form for a new contact.
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", -1));
        type(R.id.activity_main_contact_fragment_edit_givingname, "Eve");
        rows(R.id.activity_main_contact_fragment_sips).get(0).setText("2007");

        shadowOf(editor).clickMenuItem(R.id.menu_contact_savesys);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.edit_fragment_savesys), shadowOf(confirm).getMessage().toString());
        // Saving to the phone asks for confirmation first; only the positive button copies the
        // contact.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Contacts.idle();

        assertTrue(editor.isFinishing());
        // The first contact in the phone's contacts gets the id 1.
        Contact saved = ContactRepository.getSystemContact(app, 1);
        assertEquals("Eve", saved.resolveName());
        assertEquals("[2007]", labels(saved.getPhoneAndSipEntries()));
    }

    @Test
    public void aTurnedEditorShowsOneFormWithItsMenu() {
        // recreate stands in for a rotation of an empty editor.
        editor = Robolectric.buildActivity(PortActivityContactEdit.class, new Intent().putExtra("contactid", -1)).setup().recreate().get();
        Contacts.idle();
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.conten_fragment)).getChildCount());

        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);
        // Saving the empty form still reaches the validation toast, which shows that the menu
        // survived the rotation.
        assertEquals(app.getString(R.string.invalidate_contact_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aContactWithoutNameOrNumberIsRefused() {
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", -1));

        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        assertEquals(app.getString(R.string.invalidate_contact_data), ShadowToast.getTextOfLatestToast());
        // A refused save keeps the editor open and stores nothing at id 1.
        assertFalse(editor.isFinishing());
        assertNull(ContactRepository.getLocalContact(app, 1));
    }

    @Test
    public void theDeleteButtonDeletesTheContact() {
        int id = Contacts.saveSystem(app, Contacts.contact("Bob", "Stone", "2002", null));
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", id)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_SYSTEM.ordinal()));

        editor.findViewById(R.id.activity_main_contact_fragment_delete).performClick();

        // The delete button sets RESULT_OK and finishes without asking for confirmation.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertNull(ContactRepository.getSystemContact(app, id));
    }

    @Test
    public void deletingAPhoneContactLeavesTheOtherContactsRawContacts() {
        int alice = Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", "2001", null));
        // on a phone, contact ids and raw contact ids part: Eve's raw contact has the id Dave's
        // contact has
        int dave = phoneContact(40, "Dave");
        int eve = phoneContact(dave, "Eve");
        // Checks that the three contacts are distinct, without which the test would prove nothing.
        assertTrue(dave != alice && eve != dave);
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", dave)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_SYSTEM.ordinal()));

        editor.findViewById(R.id.activity_main_contact_fragment_delete).performClick();

        // Only Dave goes, although Eve's raw contact id equals Dave's contact id.
        assertNull(ContactRepository.getSystemContact(app, dave));
        assertEquals("Eve", ContactRepository.getSystemContact(app, eve).resolveName());
        assertEquals("Alice Smith", ContactRepository.getSystemContact(app, alice).resolveName());
    }

    /** A phone contact whose raw contact has the given id; returns the contact id. */
    int phoneContact(int rawId, String given) {
        ContentValues raw = new ContentValues();
        // Giving the _ID explicitly chooses the raw contact id instead of letting the provider
        // assign one.
        raw.put(ContactsContract.RawContacts._ID, rawId);
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        // A structured name row tied to that raw contact supplies the given name.
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        // The value that getRawIdByContactId returns for the raw id is used as the contact id.
        return (int) ContactRepository.getRawIdByContactId(app, rawId);
    }

    @Test
    public void theChatAddressIsPickedFromTheSipAddresses() {
        int id = Contacts.saveLocal(app, Contacts.chatAddress(Contacts.contact("Bob", "Stone", "2002", null), "2002"));
        open(new Intent(app, PortActivityContactEdit.class).putExtra("contactid", id)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_LOCAL.ordinal()));
        relayout();
        // The second SIP row is filled with "2004" before the picker opens, so it becomes one of
        // the choices.
        rows(R.id.activity_main_contact_fragment_sips).get(1).setText("2004");

        editor.findViewById(R.id.ll_contact_fragment_edit_im).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        PortActivityImSelect picker = Robolectric.buildActivity(PortActivityImSelect.class, request.intent).setup().get();
        ListView choices = picker.findViewById(R.id.im_select_list);
        // The picker shows three choices; the stored "2002" is at position 1 and the new "2004" at
        // position 2.
        assertEquals(3, choices.getAdapter().getCount());
        // the stored chat address is ticked
        assertEquals(1, choices.getCheckedItemPosition());
        choices.performItemClick(Contacts.withText(choices, "2004"), 2, 2);
        // The picker's result is handed back to the editor, which then shows "2004" as the chat
        // address.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("2004", ((TextView) editor.findViewById(R.id.contact_fragment_edit_im)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        Contact saved = ContactRepository.getLocalContact(app, id);
        assertEquals("2004", saved.findSipEntry().getData());
        // Both SIP numbers are saved, and the chat address now points at "2004".
        assertEquals("[2002, 2004]", labels(saved.getPhoneAndSipEntries()));
    }
}
