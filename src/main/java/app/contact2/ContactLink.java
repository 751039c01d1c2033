package app.contact2;

import com.ellazo.manager.CallRecord;

/**
 * Pairs a call record with a list position.
 */
public class ContactLink {
	    
    CallRecord contact;
	/**
	 * Stays 0 until setPosition is called.
	 */
	int position;

	public ContactLink(CallRecord contact) {
	        this.contact = contact;
    }
	
	public int getPosition() {
		return position;
	}
	
	public CallRecord getContact() {
        return contact;
    }

	public void setPosition(int position) {
		this.position = position;
	}	
}
