/*
 * Keeps SIP accounts in a SessionList built with the argument true.
 */
package app.contact2;

import util.SessionList;

public class AccountHolder {

    private final SessionList<SipAccount> accounts = new SessionList<SipAccount>(true);
}
