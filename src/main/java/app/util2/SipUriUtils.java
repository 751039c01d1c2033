/*
 * Extracts parts of SIP addresses written like "Name" <sip:user@host:port> and turns them into
 * display or message forms. Most helpers run the same pattern and return one capture group. Group
 * 1 is the quoted display name, group 2 the sip: or sips: scheme, group 3 user@host, group 4 the
 * user, group 5 the host and group 6 the port. resolveDisplayName combines this with a phone
 * contact lookup, and formatUriForMessage completes a bare user into user@domain. The pattern is
 * anchored at the start but used with find, so any text after the match is ignored.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.contact2.Contact;
import app.contact2.ContactRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUriUtils {


    /**
     * Looks up a phone contact, first by the raw string and then, if it differs, by its user part.
     * It returns the contact's name when that is non-empty, otherwise the user part, and null for
     * null input. Example: "Bob" <sip:100@abc> with no matching contact gives 100.
     */
    public static String resolveDisplayName(String str_uri, Context context){
        String displayName = null;
        if (str_uri != null) {
            extractDisplayName(str_uri, false);
            String str_name = null;
            // For text the pattern does not match, extractUri returns it unchanged, so the second
            // lookup is skipped.
            String pureUri = extractUri(str_uri);

            Contact contact = ContactRepository.getSystemContactByPhone(context, str_uri);
            if (contact == null && !str_uri.equals(pureUri)) {
                contact = ContactRepository.getSystemContactByPhone(context, pureUri);
            }

            if (contact != null && !StringUtils.isEmpty(contact.resolveName())) {
                str_name = contact.resolveName();
            }
            if (str_name != null) {
                displayName = str_name;
            } else {
                displayName = pureUri;
            }
        } else {
            displayName = str_uri;
        }
        return displayName;
    }

    /**
     * With used_username true, the user part replaces a missing display name; otherwise the
     * display-name group is returned, which is null when there is none or no match. Example:
     * sip:100@abc gives null, or 100 with used_username.
     */
    public static String  extractDisplayName(String str_uri, boolean used_username) {
        String uriUserHead = null;
        String uriUserName = null;
        String uriUserDomain = null;
        String uriSimpUri = null;
        String uriDisplayName = null;
        String uriPort = null;
        String ourUri = null;
        String displayName = null;

        if (!TextUtils.isEmpty(str_uri)) {
            // Optional display name in optional quotes followed by <, then an optional sip: or
            // sips: scheme, a user of word characters, + or *, then @ and a host of at least three
            // letters, digits, dots or hyphens that starts and ends alphanumerically, then an
            // optional :port with no leading zero and an optional >.
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";

            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(str_uri);

            // Groups that took no part in the match stay null.
            if (m.find()) {
                ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uriSimpUri = m.group(3);
                uriUserName = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);
            }
        }

        // Logs every captured part, including nulls, under one tag.
        PortApplication.getLogger().log("getDisplayName", "uriUserHead="+uriUserHead+" uriUserHead="+uriUserHead+" uriDisplayName="+uriDisplayName
                +" uriSimpUri="+uriSimpUri+" uriUserName="+uriUserName+" uriUserDomain="+uriUserDomain+" uriPort="+uriPort);

        // the user name is only a fallback when no display name was found
        if(used_username && (uriDisplayName == null)) {
            displayName  = uriUserName;
        }
        else {
            displayName  =  uriDisplayName;
        }

        return  displayName;
    }

    public static String formatUriForMessage(String uri, String domain) {
        String ourUri;
        String res;
        if (!TextUtils.isEmpty(uri)) {
            if (isSipAddress(uri)) {
                res = extractSipUri(uri);
            }
            else  if (isPlainUser(uri)) {
                ourUri = uri + "@" + domain;
                res = ourUri;
            }
            else {
                res = uri;
            }
        } else {
            res = null;
        }
        PortApplication.getLogger().log("getFormatUrif4Msg", "str_uri="+uri+ "ourUri = "+res);
        return res;
    }

    /**
     * Returns the port digits as text, or null for empty input, no match or no port. Example:
     * <sip:100@abc:5060> gives 5060, while :0506 is not captured because a leading zero is
     * rejected.
     */
    public static String extractPort(String uri) {

        String uriUserHead = null;
        String uriUserName = null;
        String uriUserDomain = null;
        String uriSimpUri = null;
        String uriDisplayName = null;
        String uriPort = null;
        String port = null;

        if (!TextUtils.isEmpty(uri)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(uri);
            if (m.find()) {
                String ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uriSimpUri = m.group(3);
                uriUserName = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);

                port = uriPort;
            }

        }
        return port;
    }

    /**
     * Returns user@host without scheme or port, and null for empty input.
     */
    public static String extractSipUri(String uri) {

        String uriUserHead = null;
        String uriUserName = null;
        String uriUserDomain = null;
        String uriDisplayName = null;
        String uriPort = null;
        String ourUri = null;

        if (!TextUtils.isEmpty(uri)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(uri);
            // without a match the input is returned unchanged
            if (m.find()) {
                ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uri = m.group(3);
                uriUserName = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);
            }
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Returns the scheme including its colon, or null for empty input, no match or no scheme.
     */
    public static String extractScheme(String uri){
        String uriUserHead = null;
        String uriUserName = null;
        String uriUserDomain = null;
        String uriSimpUri = null;
        String uriDisplayName = null;
        String uriPort = null;
        String ourUri = null;

        if (!TextUtils.isEmpty(uri)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(uri);
            if (m.find()) {
                ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uriSimpUri = m.group(3);
                uriUserName = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);
            }
        } else {
            return null;
        }

        return uriUserHead;
    }

    public static URL toHttpUrl(final String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                String ourUrl = url;
                if (!ourUrl.startsWith("http://") && !ourUrl.startsWith("https://")) {
                    ourUrl = "http://" + ourUrl;
                }
                return new URL(ourUrl);
            } else {
                return null;
            }
        } catch (MalformedURLException ex) {
            return null;
        }
    }


    /**
     * Returns the host without its port, or null for empty input or no match.
     */
    public static String extractHost(String uri) {
        String uriUserHead = null;
        String uriUserName = null;
        String uriUserDomain = null;
        String uriSimpUri = null;
        String uriDisplayName = null;
        String uriPort = null;
        String ourUri = null;

        if (!TextUtils.isEmpty(uri)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(uri);
            if (m.find()) {
                ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uriSimpUri = m.group(3);
                uriUserName = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);
            }
        } else {
            return null;
        }

        return uriUserDomain;
    }

    /**
     * Example: "Bob" <sip:100@abc> gives 100, and empty input gives null.
     */
    public static String extractUri(String uri) {
        String uriUserHead = null;
        String uriUserDomain = null;
        String uriSimpUri = null;
        String uriDisplayName = null;
        String uriPort = null;
        String ourUri = null;

        if (!TextUtils.isEmpty(uri)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(uri);
            // returns the user part; without a match the input is returned unchanged
            if (m.find()) {
                ourUri = m.group(0);
                uriDisplayName = m.group(1);
                uriUserHead = m.group(2);
                uriSimpUri = m.group(3);
                uri = m.group(4);
                uriUserDomain = m.group(5);
                uriPort = m.group(6);
            }
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * True only when every character is a letter, digit or one of @ : . + * # - _. Null and empty
     * give false, since + needs at least one character.
     */
    public static boolean isValidUriChars(String raw) {
        if (raw == null) {
            return false;
        }
        Pattern p = Pattern.compile("[a-zA-Z0-9\\@\\:\\.\\+\\*\\#\\-_]+");
        Matcher m = p.matcher(raw);
        return m.matches();
    }

    /**
     * True when the text holds only word characters, + or *, with no @, so it can be completed
     * into an address. Empty gives false. Example: 100 is true and 100@abc is false.
     */
    public static boolean isPlainUser(final String user) {
        if(!TextUtils.isEmpty(user)) {
            String regex = "[^\\w\\+_\\*]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(user);
            return !m.find();
        }
        return false;
    }

    /**
     * True when the start of the text matches the address pattern, which needs at least user@host;
     * formatUriForMessage tests this before isPlainUser.
     */
    public static boolean isSipAddress(final String raw) {
        if(!TextUtils.isEmpty(raw)) {
            String regex = "^(?:\"?(.*?)\"?\\s*<)?(sips?:)?(([\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(raw);
            return m.find();
        }else {
            return false;
        }
    }
}
