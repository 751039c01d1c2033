/*
 * Checks the static SIP address helpers against fixed strings. One full address with a quoted name
 * is taken apart into name, user, host, port, scheme and user@host. Then names with and without
 * quotes are parsed, and dial strings are classified. Each assertion pins one expected output, so
 * a change to a helper's parsing fails a single line.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipUriUtilsTest {
    /**
     * Carries every part at once: a quoted name, the secure scheme, a user, a host and a port, so
     * one string exercises all the extract methods.
     */
    static final String FULL = "\"Bob Smith\" <sips:1001@pbx.example.com:5061>";

    @Test
    public void parsesAndFormatsSipUris() {
        assertEquals("Bob Smith", SipUriUtils.extractDisplayName(FULL, false));
        assertEquals("1001", SipUriUtils.extractUri(FULL));
        assertEquals("pbx.example.com", SipUriUtils.extractHost(FULL));
        assertEquals("5061", SipUriUtils.extractPort(FULL));
        // The scheme is expected with its trailing colon, and the port above as a string rather
        // than a number.
        assertEquals("sips:", SipUriUtils.extractScheme(FULL));
        assertEquals("1001@pbx.example.com", SipUriUtils.extractSipUri(FULL));

        assertEquals("1002@pbx.example.com", SipUriUtils.formatUriForMessage("1002", "pbx.example.com"));
        // A full sip: address keeps its own host; the default host is used only for a bare user,
        // as the line above shows.
        assertEquals("1003@other.example.com",
                SipUriUtils.formatUriForMessage("sip:1003@other.example.com", "pbx.example.com"));
        // Expects the user part rather than the quoted name, with Robolectric's application as the
        // context.
        assertEquals("1001", SipUriUtils.resolveDisplayName(FULL, RuntimeEnvironment.getApplication()));
        // An https URL with a port gives a URL object whose host leaves the port out.
        assertEquals("pbx.example.com", SipUriUtils.toHttpUrl("https://pbx.example.com:8443").getHost());
    }

    @Test
    public void displayNamesWithAndWithoutQuotes() {
        assertEquals("Bob", SipUriUtils.extractDisplayName("\"Bob\" <sip:100@pbx.example.com>", false));
        assertEquals("Bob", SipUriUtils.extractDisplayName("\"Bob\"<sip:100@pbx.example.com>", false));
        assertEquals("Bob", SipUriUtils.extractDisplayName("Bob <sip:100@pbx.example.com>", false));
        // Angle brackets with nothing before them give an empty name, not null, even when the user
        // name is requested.
        assertEquals("", SipUriUtils.extractDisplayName("<sip:100@pbx.example.com>", true));
        // no display name part: the user name only on request
        assertNull(SipUriUtils.extractDisplayName("sip:100@pbx.example.com", false));
        assertEquals("100", SipUriUtils.extractDisplayName("sip:100@pbx.example.com", true));
        // Empty input gives null even with the user-name flag set.
        assertNull(SipUriUtils.extractDisplayName("", true));
    }

    @Test
    public void classifiesDialStrings() {
        assertTrue(SipUriUtils.isValidUriChars("1001@pbx.example.com:5060"));
        assertTrue(SipUriUtils.isValidUriChars("*97#"));
        // A space makes a dial string invalid; empty and null input are rejected too rather than
        // throwing.
        assertFalse(SipUriUtils.isValidUriChars("10 01"));
        assertFalse(SipUriUtils.isValidUriChars(""));
        assertFalse(SipUriUtils.isValidUriChars(null));

        assertTrue(SipUriUtils.isPlainUser("+861234"));
        assertFalse(SipUriUtils.isPlainUser("1001@pbx.example.com"));
        assertTrue(SipUriUtils.isSipAddress("sip:1001@pbx.example.com;transport=udp"));
        assertFalse(SipUriUtils.isSipAddress("1001"));
        // without a match the input comes back unchanged
        assertEquals("1001", SipUriUtils.extractUri("1001"));
        assertNull(SipUriUtils.extractHost("1001"));
    }
}
