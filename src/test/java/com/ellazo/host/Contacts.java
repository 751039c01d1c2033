/*
 * phoneContacts sets up the contacts provider, the permissions and inline task execution. The
 * builders then create contacts in memory, and the save helpers store them either in the app's own
 * store or in the phone's contacts. idle and withText let a test settle the main looper and find a
 * shown view by its text.
 */
package com.ellazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.androidcontacts.LocalContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.contact2.Contact;
import app.contact2.ContactRepository;

/**
 * Test helpers for contacts: the phone's contacts provider (Robolectric has none) is played by
 * the app's own contacts store registered under the system authority; contacts are stored
 * through ContactRepository as the app stores them.
 */
public class Contacts {
    /** Installs the phone's contacts provider, grants the contacts permissions and runs loaders inline. */
    public static void phoneContacts(Application app) {
        // Registers the app's own provider under the system contacts authority, so queries for
        // ContactsContract URIs reach it.
        Robolectric.setupContentProvider(LocalContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Async tasks run on the calling thread, so a load finishes before the call that starts it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Contact contact(String given, String family, String sip, String phone) {
        // The contact and every entry are built with id -1; only the save helpers return stored
        // ids.
        Contact contact = new Contact(-1);
        Contact.NameEntry name = new Contact.NameEntry(-1, null, 0, null);
        name.setGivenName(given);
        name.setFamilyName(family);
        contact.addName(name);
        // A null sip or phone leaves that entry out, so a contact can have a name alone.
        if (sip != null) {
            contact.addSipAddress(new Contact.SipAddressEntry(-1, sip, 1, null));
        }
        if (phone != null) {
            contact.addPhone(new Contact.PhoneEntry(-1, phone, 2, null));
        }
        return contact;
    }

    /** Gives the contact the chat address (its ellazo_sip IM entry); returns the contact. */
    public static Contact chatAddress(Contact contact, String address) {
        Contact.ImEntry im = new Contact.ImEntry(-1, address, 1, null);
        // Protocol -1 is ContactsContract's custom protocol, so the custom name set next
        // identifies the entry.
        im.setProtocol(-1);
        im.setCustomProtocol("ellazo_sip");
        contact.addIm(im);
        return contact;
    }

    /** Stores the contact in the app's own store; returns its contact id. */
    public static int saveLocal(Context context, Contact contact) {
        // The insert's result is passed to getSystemDataIdByRawId, and the long that comes back is
        // cast to int.
        return (int) ContactRepository.getSystemDataIdByRawId(context, ContactRepository.insertSystemContact(context, contact, null, true));
    }

    /** Stores the contact in the phone's contacts; returns its contact id. */
    public static int saveSystem(Context context, Contact contact) {
        // Here the insert's result goes through getRawIdByContactId instead, and the long is again
        // cast to int.
        return (int) ContactRepository.getRawIdByContactId(context, ContactRepository.insertRawContact(context, contact, null));
    }

    public static void idle() {
        // Runs everything queued on the main looper, so posted UI work finishes before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view under root whose text is exactly the given one, or null. */
    public static View withText(View root, String text) {
        // The text is compared as a String, so spans are ignored. Only a VISIBLE view matches,
        // though parents are searched whatever their visibility.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first: the first match in child order wins.
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
