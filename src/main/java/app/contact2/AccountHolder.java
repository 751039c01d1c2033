package app.contact2;

import app.util2.ItemList;

public class AccountHolder {

    /**
     * The reference is final, so the list is never replaced once created.
     */
    private final ItemList<SipAccount> accounts = new ItemList<SipAccount>(true);
}
