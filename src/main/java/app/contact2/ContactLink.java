package app.contact2;

import com.ellazo.manager.CallRecord;

/**
 * Pairs a call record with the number of calls it stands for.
 */
public class ContactLink {
	    
    CallRecord record;
	/**
	 * Stays 0 until setCallCount is called.
	 */
	int callCount;

	public ContactLink(CallRecord record) {
	        this.record = record;
    }
	
	public int getCallCount() {
		return callCount;
	}
	
	public CallRecord getRecord() {
        return record;
    }

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}	
}
