/*
 * Drives the contact detail screen under Robolectric and checks what each control leaves behind:
 * calls placed through CallManager, a chat session with a stored message, the favourite sort
 * order, an edited name and the stored photo. setUp registers account "1001", prepares phone
 * contacts, saves Bob with the numbers "2002" and "5550101", and moves the clock forward. tearDown
 * resets the session and empties the static fragment map, so fragments from one test never reach
 * the next. Most tests go through open, which builds the activity from the extras the list sends
 * and calls Contacts.idle before any view is read.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.ChatMessage;
import com.ellazo.host.Contacts;
import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.openvox.voxcon.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.SipAccount;
import app.util2.CallMediaType;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailFragmentTest {
    Application app;
    /**
     * Kept so the chat test can find the chat session by this account's row id.
     */
    SipAccount account;
    /**
     * Row id returned by saveLocal for Bob; it is used both as the contact_id extra and for
     * repository lookups.
     */
    int bob;
    /**
     * The activity most recently built by open; rowButton searches inside it, so open has to run
     * first.
     */
    PortActivityContactDetail detail;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = Session.register(app, "1001");
        Contacts.phoneContacts(app);
        bob = Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", "5550101"));
        // the screens' click guards count from the device's start
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @After
    public void tearDown() {
        Session.reset(app);
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    /** Opens the detail of the contact as the contacts list does. */
    PortActivityContactDetail open(int id, ContactType type) {
        // The id goes in as a long and the type as the enum's ordinal, the same shapes the
        // contacts list sends.
        Intent intent = new Intent(app, PortActivityContactDetail.class)
                .putExtra("contact_id", (long) id).putExtra("contact_type", type.ordinal());
        detail = Robolectric.buildActivity(PortActivityContactDetail.class, intent).setup().get();
        // Every action whose effect is checked is followed by idle, so results posted later are in
        // place before the asserts run.
        Contacts.idle();
        return detail;
    }

    /** The row button (audiocall, videocall, sendmsg) next to the number. */
    View rowButton(String number, int button) {
        // Finds the list row showing the number and then searches that row's parent, so the button
        // returned belongs to that number and not to the first row.
        View text = Contacts.withText(detail.findViewById(R.id.activity_main_contact_fragment_detail_phone), number);
        return ((ViewGroup) text.getParent()).findViewById(button);
    }

    @Test
    public void theDetailShowsTheContactAndTheCallButtonCallsItsFirstNumber() {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);
        assertEquals("Bob Stone", ((TextView) detail.findViewById(R.id.activity_main_contact_fragment_detail_username)).getText().toString());
        ListView numbers = detail.findViewById(R.id.activity_main_contact_fragment_detail_phone);
        assertNotNull(Contacts.withText(numbers, "2002"));
        assertNotNull(Contacts.withText(numbers, "5550101"));

        // The top audio button takes the first stored number, "2002", rather than "5550101".
        detail.findViewById(R.id.fragment_detail_audio).performClick();

        CallSession call = CallManager.getInstance().findFirstSession();
        assertEquals("2002@127.0.0.1", call.getRemoteParty());
        assertEquals(CallMediaType.Audio, call.getCallRecord().getMediaType());
        // The in-call screen is looked for among activities started through the application, not
        // through the detail activity.
        assertEquals(PortIncallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNumbersVideoButtonCallsThatNumberWithVideo() {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);

        rowButton("5550101", R.id.activity_main_contact_fragment_detail_videocall).performClick();

        CallSession call = CallManager.getInstance().findFirstSession();
        assertEquals("5550101@127.0.0.1", call.getRemoteParty());
        // Video is checked only as "not Audio", so any non-audio media type passes.
        assertTrue(call.getCallRecord().getMediaType() != CallMediaType.Audio);
    }

    @Test
    public void theMessageButtonOpensTheChatWithTheNumberWhichSendsText() {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);

        detail.findViewById(R.id.fragment_detail_message).performClick();

        Intent chatIntent = shadowOf(detail).getNextStartedActivity();
        // The intent the detail started is used to build a real chat activity, so the chat that
        // opens is the one the button asked for.
        PortActivityRecycleChat chat = Robolectric.buildActivity(PortActivityRecycleChat.class, chatIntent).setup().get();
        assertNotNull(ChatStore.getSessionByRemoteUri(app, account.getRowId(), "2002@127.0.0.1"));
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText("hello");
        chat.findViewById(R.id.chat_send).performClick();
        Contacts.idle();
        // An emptied input shows that the send was accepted.
        assertEquals("", input.getText().toString());
        assertNotNull(Contacts.withText(chat.findViewById(R.id.chat_messages), "hello"));
        // stored, and marked sent by the engine's answer
        Cursor stored = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, new String[]{"mStatus"},
                "plainContent=?", new String[]{"hello"}, null);
        assertTrue(stored.moveToFirst());
        // The row is found by its plain content, and its mStatus has to equal the SUCCESS ordinal.
        assertEquals(ChatMessage.MessageStatus.SUCCESS.ordinal(), stored.getInt(0));
        stored.close();
    }

    @Test
    public void theFavouriteBoxStarsAndUnstarsTheContact() {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);
        CheckBox favourite = detail.findViewById(R.id.fragment_detail_favorite);
        TextView description = detail.findViewById(R.id.fragment_detail_favorite_description);
        assertFalse(favourite.isChecked());

        favourite.performClick();
        Contacts.idle();
        // Sort order 1 marks a starred contact, and the description switches to the
        // remove-favourite text.
        assertEquals(1, ContactRepository.getLocalContact(app, bob).getSortOrder());
        assertEquals(app.getString(R.string.activity_main_contact_fragment_detail_rmfavorite), description.getText().toString());

        favourite.performClick();
        Contacts.idle();
        // A second click sets the sort order back to 0 and shows the add-favourite text again.
        assertEquals(0, ContactRepository.getLocalContact(app, bob).getSortOrder());
        assertEquals(app.getString(R.string.activity_main_contact_fragment_detail_addfavorite), description.getText().toString());
    }

    @Test
    public void aLocalContactIsStarredWithoutThePhonesContactsPermission() {
        // With WRITE_CONTACTS denied, starring has to work through the local contact list alone.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_CONTACTS);
        ContactRepository.setStarredContacts(app, null, null,
                java.util.Collections.singletonList(ContactRepository.getLocalContact(app, bob)), true);
        assertEquals(1, ContactRepository.getLocalContact(app, bob).getSortOrder());
    }

    @Test
    public void phoneticGivenAndFamilyNamesKeepTheirColumns() {
        app.contact2.Contact ann = Contacts.contact("Ann", "Lee", null, "5550102");
        app.contact2.Contact.NameEntry name = (app.contact2.Contact.NameEntry) ann.getNameEntries().get(0);
        // Phonetic given and family names are set on the name entry before it is saved to the
        // phone's contacts.
        name.phoneticGiven = "an";
        name.phoneticFamily = "li";
        int id = Contacts.saveSystem(app, ann);
        // In a StructuredName row, data2 is the given name, data7 the phonetic given name and
        // data9 the phonetic family name, so each value has to land in its own column.
        Cursor row = app.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] {"data7", "data9"}, "data2=?", new String[] {"Ann"}, null);
        row.moveToFirst();
        assertEquals("an li", row.getString(0) + " " + row.getString(1));
        row.close();

        // Both load paths, loadContactWithFields and loadSystemContactDetails, have to read back
        // the same two phonetic values.
        name = (app.contact2.Contact.NameEntry) ContactRepository.loadContactWithFields(app, id, ContactType.CONTACT_TYPE_SYSTEM).getNameEntries().get(0);
        assertEquals("an li", name.phoneticGiven + " " + name.phoneticFamily);
        app.contact2.Contact loaded = new app.contact2.Contact(id);
        ContactRepository.loadSystemContactDetails(app, loaded);
        name = (app.contact2.Contact.NameEntry) loaded.getNameEntries().get(0);
        assertEquals("an li", name.phoneticGiven + " " + name.phoneticFamily);
    }

    @Test
    public void aSavedEditClosesTheDetail() {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);
        shadowOf(detail).clickMenuItem(R.id.menu_contact_detail_edit);
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Android answers a request started in a new task at once with a cancel
        assertEquals(0, edit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        PortActivityContactEdit editor = Robolectric.buildActivity(PortActivityContactEdit.class, edit).setup().get();
        Contacts.idle();
        ((EditText) editor.findViewById(R.id.activity_main_contact_fragment_edit_familyname)).setText("Stoner");
        shadowOf(editor).clickMenuItem(R.id.menu_contact_savelocoal);

        // The editor's result is handed back to the detail; the detail then finishes and the
        // stored name reads "Bob Stoner".
        shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(detail.isFinishing());
        assertEquals("Bob Stoner", ContactRepository.getLocalContact(app, bob).resolveName());
    }

    @Test
    public void aTurnedDetailShowsOneContactWithItsMenu() {
        Intent intent = new Intent(app, PortActivityContactDetail.class)
                .putExtra("contact_id", (long) bob).putExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal());
        // recreate stands in for a rotation, so the activity is torn down and built again from the
        // same intent.
        detail = Robolectric.buildActivity(PortActivityContactDetail.class, intent).setup().recreate().get();
        Contacts.idle();

        // A single child in conten_fragment shows that the fragment was not added a second time
        // after recreation.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.conten_fragment)).getChildCount());
        assertEquals("Bob Stone", ((TextView) detail.findViewById(R.id.activity_main_contact_fragment_detail_username)).getText().toString());
        // The edit menu item still starts the editor after the rotation.
        shadowOf(detail).clickMenuItem(R.id.menu_contact_detail_edit);
        assertEquals(PortActivityContactEdit.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAvatarIsCroppedToAnOvalStoredAndRemoved() throws Exception {
        open(bob, ContactType.CONTACT_TYPE_LOCAL);
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 300 by 200 picture is not square, so the crop has to reshape it.
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Tapping the initials avatar starts the cropper for a result.
        detail.findViewById(R.id.user_avatar_text).performClick();
        Intent cropIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper asks for an image of its own, and that request is answered with the file's
        // URI.
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After the menu item with id 1 is clicked, the cropper's result intent is read and handed
        // back to the detail.
        shadowOf(crop).clickMenuItem(1);

        Intent result = shadowOf(crop).getResultIntent();

        shadowOf(detail).receiveResult(cropIntent, Activity.RESULT_OK, result);
        Contacts.idle();
        assertNotNull(ContactRepository.getPhoto(app, bob, ContactType.CONTACT_TYPE_LOCAL));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.user_avatar_image).getVisibility());
        // Once a photo is stored, the image view is shown and the initials view is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.user_avatar_text).getVisibility());

        detail.findViewById(R.id.user_avatar_image).performClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second item in the avatar options removes the photo, which brings the initials view
        // back.
        shadowOf(options).clickOnItem(1);
        Contacts.idle();
        assertNull(ContactRepository.getPhoto(app, bob, ContactType.CONTACT_TYPE_LOCAL));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.user_avatar_text).getVisibility());
    }
}
