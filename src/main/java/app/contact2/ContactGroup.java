/*
 * Holds one contact group's id, title, type and note together with its member contacts, indexed by
 * contact id.
 */
package app.contact2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.DirectoryItem;

public class ContactGroup extends DirectoryItem {
	private final long groupId;
	private int type;
	private String title;
	private String note;
    HashMap<Long, Contact> contactsById = new HashMap<Long, Contact>();
    
    public ContactGroup(long id, String title, int type, String note){
    	this.groupId = id;
    	this.title = title;
    	this.type  = type;
    	this.note  = note;
    }
    
    /**
     * Adding a contact whose id is already present replaces the earlier one.
     */
    public void addContact(Contact contact) {
		contactsById.put(contact.getContactId(), contact);
	}
	
	public long getGroupId() {
		return groupId;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns a new list in HashMap order, which is unspecified; changing the list does not change
	 * the group.
	 */
	public List<Contact> getContacts() {
		return new ArrayList<Contact>(contactsById.values());
	}

	public Contact getContact(long key) {
        return contactsById.get(key);
    }
}
