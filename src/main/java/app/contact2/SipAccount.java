/*
 * Holds the settings of one SIP account and converts them to and from three forms: a JSON import
 * (fromJson), a database row (fromCursorDetailed) and ContentValues for writing a row back
 * (toContentValues). Passwords are decrypted on read and encrypted on write through
 * KeyStoreCipher. Server addresses and per-protocol ports are stored as small JSON strings in the
 * "serverip" and "protocols" columns. The port is resolved in layers: setDomain and setRealm may
 * set it from a parsed URL, setPort ignores non-positive values, and getPort falls back to the
 * port for the current transport and then to 5060. Because of this, the order of the setter calls
 * decides which port wins.
 */
package app.contact2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.manager.AccountManager;

import app.util2.KeyStoreCipher;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipAccount implements Comparable<SipAccount>, Cloneable, Serializable
{
    private final int defaultPort = 5060;
    /**
     * Stays -1 until set from the "_id" column of a cursor row.
     */
    int rowId = -1;
    String userName = "";
    String password = "";
    String displayName = "";
    String realm = "";
    public String mediaServer = "";
    public String backupServer = "";
    public String serverIp = "";
    public String backupProxy = "";
    /**
     * Transport code: 0 UDP, 1 TCP, 2 TLS, 3 DTLS, 4 WS, matching the choices in fromJson and
     * getPort. fromJson can also set -1 when no known protocol is listed.
     */
    int transport = 0;
    /**
     * Zero means no explicit port is set, and getPort then resolves one. Only setPort writes this
     * field, and it accepts positive values only.
     */
    private int port = 0;
    String author = "";
    String domain = "";
    String emailAddress = "";
    String emailPassword = "";
    /**
     * Stored as 1 or 0; isDefault tests for a value greater than zero.
     */
    int defaultFlag = 0;
    /**
     * A new object defaults to 1, but fromCursorDetailed sets 0 when the row has no "rememberme"
     * column.
     */
    int rememberMe = 1;

    int presenceState;

    String presenceStatus;

    // Call forward
    String forwardTo = null;
    int forwardMode = 0;

    // Forwarding time
    int forwardTime = 10;

    int distributionMode = 0;

    String voiceMail = "";

    int enableLog = 0;

    // Stun server configuration
    int enableStun = 0;
    String stunServer = "";
    /**
     * fromCursorDetailed replaces this 3478 default with 5060 when the row has no "stunport"
     * column.
     */
    int stunPort = 3478;

    // Port per protocol (0 = not configured)
    public int udpPort = 0;
    public int tlsPort = 0;
    public int tcpPort = 0;
    public int dtlsPort = 0;
    public int wsPort = 0;

    int extraFlags = 0;

    /**
     * Returns null for empty or unparsable JSON, and also when the account name or domain is
     * missing or empty. Every other key is optional, and a missing key leaves its value null. The
     * "version" key picks which set of key names is read.
     */
    public static SipAccount fromJson(String json)
    {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONObject objJson;
        try {
            objJson = new JSONObject(json);
        } catch (JSONException ignored) {
            return null;
        }

        SipAccount acc = new SipAccount();

        String accountName = null;
        String accountDomain = null;
        String password = null;
        String stunServer = null;

        String mediaServer = null;
        String backupServer = null;
        String backupProxy = null;

        String displayName = null;
        String voiceNo = null;
        String serverIp = null;

        // If there is no version key, the value stays 0, so the older key names are used.
        int version = 0;
        try {
            version = objJson.getInt(AccountManager.KEY_VERSION);
        } catch (JSONException ignored) {
        }

        Map<String, Integer> protocol_ports_map = new HashMap<>();
        // -1 means no transport has been chosen yet. If the protocol array cannot be read, the
        // value becomes 0 (UDP). If the array is read but lists no known protocol, -1 stays and is
        // passed to setTransport.
        int protocols = -1;
        if (version < 1) {
            // Name and domain share one try block, so if the account key is missing, the domain
            // key is never read.
            try {
                accountName = objJson.getString(AccountManager.KEY_ACCOUNT);
                accountDomain = objJson.getString(AccountManager.KEY_DOMAIN);
            } catch (JSONException ignored) {
            }

            try {
                password = objJson.getString(AccountManager.KEY_PASSWORD);
            } catch (JSONException ignored) {
            }

            // An entry that fails partway through ends the loop, but the entries already added
            // stay in the map.
            try {
                JSONArray protocolJsonArray = objJson.getJSONArray(AccountManager.KEY_PROTOCOLS);
                for (int i = 0; i < protocolJsonArray.length(); ++i) {
                    JSONObject protocolJsonObject = protocolJsonArray.getJSONObject(i);
                    String protocolKey = protocolJsonObject.getString(AccountManager.KEY_PROTOCOL_NAME);
                    int port = protocolJsonObject.getInt(AccountManager.KEY_PROTOCOL_PORT);

                    if (!TextUtils.isEmpty(protocolKey)) {
                        // If a protocol name appears twice, the later entry's port replaces the
                        // earlier one.
                        protocol_ports_map.put(protocolKey, port);
                    }
                }
            } catch (JSONException ignored) {
                protocols = 0;  // udp is default
            }

            try {
                mediaServer = objJson.getString(AccountManager.KEY_MEDIA_SERVER);
            } catch (JSONException ignored) {
            }

            try {
                backupServer = objJson.getString(AccountManager.KEY_BACKUP_SERVER);
            } catch (JSONException ignored) {
            }

            try {
                displayName = objJson.getString(AccountManager.KEY_DISPLAY_NAME);
                if (!TextUtils.isEmpty(displayName)) {
                    displayName = displayName.trim();
                }
            } catch (JSONException ignored) {
            }

            try {
                voiceNo = objJson.getString(AccountManager.KEY_VOICEMAIL);
            } catch (JSONException ignored) {
            }

            try {
                serverIp = objJson.getString(AccountManager.KEY_SERVER_IP);
            } catch (JSONException ignored) {
            }

            try {
                backupProxy = objJson.getString(AccountManager.KEY_BACKUP_PROXY);
            } catch (JSONException ignored) {
            }
        } else {
            // This newer key layout does not read voicemail or backupProxy, so both stay null for
            // version 1 and above.
            try {
                accountName = objJson.getString(AccountManager.KEY_V1_ACCOUNT);
                accountDomain = objJson.getString(AccountManager.KEY_V1_DOMAIN);
            } catch (JSONException ignored) {
            }

            try {
                JSONArray protocolJsonArray = objJson.getJSONArray(AccountManager.KEY_V1_PROTOCOLS);
                for (int i = 0; i < protocolJsonArray.length(); ++i) {
                    JSONObject protocolJsonObject = protocolJsonArray.getJSONObject(i);
                    String protocolKey = protocolJsonObject.getString(AccountManager.KEY_V1_PROTOCOL_NAME);
                    int port = protocolJsonObject.getInt(AccountManager.KEY_V1_PROTOCOL_PORT);

                    if (!TextUtils.isEmpty(protocolKey)) {
                        protocol_ports_map.put(protocolKey, port);
                    }
                }
            } catch (JSONException ignored) {
                protocols = 0;  // udp is default
            }

            try {
                password = objJson.getString(AccountManager.KEY_V1_PASSWORD);
            } catch (JSONException ignored) {
            }

            try {
                serverIp = objJson.getString(AccountManager.KEY_V1_SERVER_IP);
            } catch (JSONException ignored) {
            }

            try {
                mediaServer = objJson.getString(AccountManager.KEY_V1_MEDIA_SERVER);
            } catch (JSONException ignored) {
            }

            try {
                backupServer = objJson.getString(AccountManager.KEY_V1_BACKUP_SERVER);
            } catch (JSONException ignored) {
            }

            try {
                displayName = objJson.getString(AccountManager.KEY_V1_DISPLAY_NAME);
                if (!TextUtils.isEmpty(displayName)) {
                    displayName = displayName.trim();
                }
            } catch (JSONException ignored) {
            }
        }

        // Used as the port only when none of the five known protocols is in the map.
        int newPort = 5060;

        // Only the name and domain decide whether an account is returned. A null password is still
        // passed to setPassword.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountDomain)) {
            acc.setUserName(accountName);
            acc.setPassword(password);
            // setDomain may set the port from the domain URL. setPort(newPort) runs later, so a
            // positive newPort overrides it.
            acc.setDomain(accountDomain);

            // Protocols are checked in this order: UDP, TLS, TCP, DTLS, WS. Only the first one
            // present sets the transport and its port field. For example, a map with TCP on 5062
            // and TLS on 5061 picks TLS: the transport becomes 2, tlsPort becomes 5061 and the
            // port becomes 5061, while tcpPort stays 0.
            Set<String> protocolKeySet = protocol_ports_map.keySet();
            if (protocolKeySet.contains(AccountManager.PROTOCOL_UDP)) {
                protocols = 0;
                newPort = protocol_ports_map.get(AccountManager.PROTOCOL_UDP);
                acc.udpPort = newPort;
            } else if (protocolKeySet.contains(AccountManager.PROTOCOL_TLS)) {
                protocols = 2;
                newPort = protocol_ports_map.get(AccountManager.PROTOCOL_TLS);
                acc.tlsPort = newPort;
            } else if (protocolKeySet.contains(AccountManager.PROTOCOL_TCP)) {
                protocols = 1;
                newPort = protocol_ports_map.get(AccountManager.PROTOCOL_TCP);
                acc.tcpPort = newPort;
            } else if (protocolKeySet.contains(AccountManager.PROTOCOL_DTLS)) {
                protocols = 3;
                newPort = protocol_ports_map.get(AccountManager.PROTOCOL_DTLS);
                acc.dtlsPort = newPort;
            } else if (protocolKeySet.contains(AccountManager.PROTOCOL_WS)) {
                protocols = 4;
                newPort = protocol_ports_map.get(AccountManager.PROTOCOL_WS);
                acc.wsPort = newPort;
            }

            acc.setTransport(protocols);

            acc.serverIp = serverIp;
            acc.mediaServer = mediaServer;
            acc.backupServer = backupServer;
            acc.backupProxy = backupProxy;

            acc.setDisplayName(displayName);
            // If the chosen protocol's port is 0 or negative, setPort ignores it and any port
            // taken from the domain stays.
            acc.setPort(newPort);

            acc.setVoiceMail(voiceNo);
        } else {
            acc = null;
        }

        return acc;
    }

    public static SipAccount fromCursor(Cursor cursor)
    {
        // Passes false as the flag to fromCursorDetailed.
        return fromCursorDetailed(cursor, false);
    }

    /**
     * The cursor must already be on a row. Any column may be absent; its local default is then
     * used, for example port 5060, transport 0 and row id -1. Columns for presence, email,
     * forwarding, voicemail, distribution, server info and protocols are applied at once. The core
     * fields are applied at the end in a fixed order, because realm and domain can set the port.
     */
    public static SipAccount fromCursorDetailed(Cursor cursor, boolean flag)
    {
        SipAccount acc;

        acc = new SipAccount();
        // getColumnIndex returns -1 for an absent column, so each ">= 0" check below skips that
        // column and keeps the default.
        int colId = cursor.getColumnIndex("_id");
        int colName = cursor.getColumnIndex("name");
        int colPassword = cursor.getColumnIndex("pwd");
        int colDisplayName = cursor.getColumnIndex("disname");
        int colRealm = cursor.getColumnIndex("realm");
        int colTransport = cursor.getColumnIndex("transport");
        int colPort = cursor.getColumnIndex("port");
        int colStunServer = cursor.getColumnIndex("stunserver");
        int colStunPort = cursor.getColumnIndex("stunport");
        int colEnableStun = cursor.getColumnIndex("enablestun");
        int colEnableLog = cursor.getColumnIndex("enablelog");
        int colDomain = cursor.getColumnIndex("domain");
        int colAuthor = cursor.getColumnIndex("author");
        int colDefault = cursor.getColumnIndex("defaul");
        int colRememberMe = cursor.getColumnIndex("rememberme");

        int colPresence = cursor.getColumnIndex("presence");
        int colPresenceStatus = cursor.getColumnIndex("presence_status");

        int colCallForwardMode = cursor.getColumnIndex("fowardmode");
        int colCallForwardTime = cursor.getColumnIndex("fowardtime");
        int colCallForwardDest = cursor.getColumnIndex("fowardto");
        int colDistributionMode = cursor.getColumnIndex("distrubmode");
        int colVoiceMailNo = cursor.getColumnIndex("voicemail");

        int colServerInfo = cursor.getColumnIndex("serverip");
        int colProtocols = cursor.getColumnIndex("protocols");

        int colEmailAddr = cursor.getColumnIndex("emailaddr");
        int colEmailPwd = cursor.getColumnIndex("emailpwd");

        String accountName = "";
        String accountPassword = "";
        String accountDisplayName = "";
        String accountRealm = "";
        int accountTransport = 0;
        int accountPort = 5060;
        String accountStunServer = "";
        int accountStunPort = 5060;
        int accountEnableStun = 0;
        int accountEnableLog = 0;
        String accountDomain = "";
        int accountRememberMe = 0;
        String accountAuthor = "";
        int accountRowId = -1;
        int accountDefault = 0;

        if (colName >= 0) {
            accountName = cursor.getString(colName);
        }
        if (colPassword >= 0) {
            // The "pwd" column holds the encrypted form that toContentValues writes, and it is
            // decrypted here with the same default key.
            accountPassword = KeyStoreCipher.getInstance().decryptWithDefaultKey(cursor.getString(colPassword));
        }
        if (colDisplayName >= 0) {
            accountDisplayName = cursor.getString(colDisplayName);
        }
        if (colRealm >= 0) {
            accountRealm = cursor.getString(colRealm);
        }
        if (colTransport >= 0) {
            accountTransport = cursor.getInt(colTransport);
        }
        if (colPort >= 0) {
            accountPort = cursor.getInt(colPort);
        }
        if (colStunServer >= 0) {
            accountStunServer = cursor.getString(colStunServer);
        }
        if (colStunPort >= 0) {
            accountStunPort = cursor.getInt(colStunPort);
        }
        if (colEnableStun >= 0) {
            accountEnableStun = cursor.getInt(colEnableStun);
        }
        if (colEnableLog >= 0) {
            accountEnableLog = cursor.getInt(colEnableLog);
        }
        if (colDomain >= 0) {
            accountDomain = cursor.getString(colDomain);
        }
        if (colRememberMe >= 0) {
            accountRememberMe = cursor.getInt(colRememberMe);
        }
        if (colAuthor >= 0) {
            accountAuthor = cursor.getString(colAuthor);
        }
        if (colId >= 0) {
            accountRowId = cursor.getInt(colId);
        }
        if (colDefault >= 0) {
            accountDefault = cursor.getInt(colDefault);
        }
        if (colPresence >= 0) {
            acc.setPresenceState(cursor.getInt(colPresence));
        }
        if (colPresenceStatus >= 0) {
            acc.setPresenceStatus(cursor.getString(colPresenceStatus));
        }
        if (colEmailAddr >= 0) {
            acc.emailAddress = cursor.getString(colEmailAddr);
        }
        if (colEmailPwd >= 0) {
            acc.emailPassword = KeyStoreCipher.getInstance().decryptWithDefaultKey(cursor.getString(colEmailPwd));
        }

        if (colCallForwardMode >= 0) {
            acc.setForwardMode(cursor.getInt(colCallForwardMode));
        }
        if (colCallForwardTime >= 0) {
            acc.setForwardTime(cursor.getInt(colCallForwardTime));
        }
        if (colCallForwardDest >= 0) {
            acc.setForwardTo(cursor.getString(colCallForwardDest));
        }
        if (colVoiceMailNo >= 0) {
            acc.setVoiceMail(cursor.getString(colVoiceMailNo));
        }
        if (colDistributionMode >= 0) {
            acc.setDistributionMode(cursor.getInt(colDistributionMode));
        }
        if (colServerInfo >= 0)
        {
            // Only keys found in the stored JSON overwrite serverIp, mediaServer and backupServer.
            acc.setServerInfo(cursor.getString(colServerInfo));
        }
        if (colProtocols >= 0)
        {
            // This fills the per-protocol ports that getPort falls back on when no explicit port
            // is set.
            acc.setProtocolPorts(cursor.getString(colProtocols));
        }

        acc.setRowId(accountRowId);
        acc.setUserName(accountName);
        acc.setPassword(accountPassword);
        acc.setDisplayName(accountDisplayName);
        // An empty realm column falls back to the raw domain string. setRealm then keeps only its
        // host and may set the port.
        acc.setRealm(TextUtils.isEmpty(accountRealm) ? accountDomain : accountRealm);
        acc.setTransport(accountTransport);
        // Ports are applied in this order: realm URL, then this column, then the domain URL on the
        // next lines. Each positive value replaces the one before, so a port carried in the domain
        // URL wins over the stored port column.
        acc.setPort(accountPort);
        acc.setStunServer(accountStunServer);
        acc.setStunPort(accountStunPort);
        acc.setEnableStun(accountEnableStun > 0);
        acc.setEnableLog(accountEnableLog > 0);
        acc.setDomain(accountDomain);
        acc.setRememberMe(accountRememberMe > 0);
        acc.setAuthor(accountAuthor);
        acc.setDefaultFlag(accountDefault > 0);
        PortApplication app = PortApplication.getInstance();
        // Only the account name and domain are logged, not the passwords.
        app.log("ChatSession", ("ACCOUNT_NAME=" + accountName) + "ACCOUNT_DOMAIN = " + accountDomain);
        return acc;
    }

    /**
     * All five ports are written, including zeros, so setProtocolPorts can read every key back.
     * Returns an empty string if building the JSON fails.
     */
    public String protocolsJson() {
        String json = "";
        try {
            JSONObject objJson = new JSONObject();
            objJson.put(AccountManager.PROTOCOL_UDP, udpPort);
            objJson.put(AccountManager.PROTOCOL_TLS, tlsPort);
            objJson.put(AccountManager.PROTOCOL_TCP, tcpPort);
            objJson.put(AccountManager.PROTOCOL_DTLS, dtlsPort);
            objJson.put(AccountManager.PROTOCOL_WS, wsPort);

            json = objJson.toString();
        } catch(JSONException ignored) {
        }

        return json;
    }

    public int getTransport()
    {
        return transport;
    }

    public String getVoiceMail()
    {
        return voiceMail;
    }

    public boolean isDistributionEnabled()
    {
        return distributionMode > 0;
    }

    public boolean isStunEnabled()
    {
        return enableStun == 1;
    }

    /**
     * getPort never returns a value of zero or less, because it falls back to 5060. So only the
     * upper bound can fail here, and 65535 itself is rejected.
     */
    public boolean isValid()
    {
        return !StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(domain) && getPort() > 0 && getPort() < 65535;
    }


    /**
     * Ignores empty or invalid JSON and keeps the current values. backupProxy is not read from
     * this JSON.
     */
    public void setServerInfo(String serverInfo) {
        if (!TextUtils.isEmpty(serverInfo)) {
            try {
                JSONObject obj = new JSONObject(serverInfo);
                if (obj.has(AccountManager.KEY_SERVER_IP)) {
                    serverIp = obj.getString(AccountManager.KEY_SERVER_IP);
                }
                if (obj.has(AccountManager.KEY_MEDIA_SERVER)) {
                    mediaServer = obj.getString(AccountManager.KEY_MEDIA_SERVER);
                }
                if (obj.has(AccountManager.KEY_BACKUP_SERVER)) {
                    backupServer = obj.getString(AccountManager.KEY_BACKUP_SERVER);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Reads the keys in the order UDP, TLS, TCP, DTLS, WS. A missing or non-integer key ends the
     * reads, but ports already assigned stay and the later ones keep their old values.
     */
    public void setProtocolPorts(String protocols) {
        if (!TextUtils.isEmpty(protocols)) {
            try {
                JSONObject obj = new JSONObject(protocols);
                udpPort = obj.getInt(AccountManager.PROTOCOL_UDP);
                tlsPort = obj.getInt(AccountManager.PROTOCOL_TLS);
                tcpPort = obj.getInt(AccountManager.PROTOCOL_TCP);
                dtlsPort = obj.getInt(AccountManager.PROTOCOL_DTLS);
                wsPort = obj.getInt(AccountManager.PROTOCOL_WS);
            } catch (JSONException ignored) {
            }
        }
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setDefaultFlag(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag ? 1 : 0;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setDistributionMode(int distributionMode)
    {
        this.distributionMode = distributionMode;
    }

    /**
     * domain must not be null, because trim is called on it. Only the host of the URL returned by
     * SipUriUtils.toHttpUrl is stored. If that URL has no port, getPort gives -1, which setPort
     * ignores. An empty or unparsable domain stores an empty host.
     */
    public void setDomain(String domain)
    {
        URL url = null;
        if (!StringUtils.isEmpty(domain.trim())) {
            url = SipUriUtils.toHttpUrl(domain.trim());
        }
        String host = "";
        int port = -1;
        if (url != null) {
            host = url.getHost();
            port = url.getPort();
        }

        this.domain = host;
        setPort(port);
    }

    public void setEnableLog(boolean enableLog)
    {
        int i = 0;
        if (enableLog) {
            i = 1;
        }
        this.enableLog = i;
    }

    public void setEnableStun(boolean enableStun)
    {
        this.enableStun = enableStun ? 1 : 0;
    }

    public void setForwardMode(int forwardMode)
    {
        this.forwardMode = forwardMode;
    }

    public void setForwardTime(int forwardTime)
    {
        this.forwardTime = forwardTime;
    }

    public void setForwardTo(String forwardTo)
    {
        this.forwardTo = forwardTo;
    }

    public void setRowId(int rowId)
    {
        this.rowId = rowId;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * A value of zero or less is ignored, so once an explicit port is set, this method cannot
     * clear it.
     */
    public void setPort(int port)
    {
        if (port > 0)
        {
            this.port = port;
        }
    }

    public void setPresenceState(int presenceState)
    {
        this.presenceState = presenceState;
    }

    public void setPresenceStatus(String presenceStatus)
    {
        this.presenceStatus = presenceStatus;
    }

    public void setRememberMe(boolean rememberMe)
    {
        int i = 0;
        if (rememberMe) {
            i = 1;
        }
        this.rememberMe = i;
    }

    /**
     * Works like setDomain: realm must not be null, only the host is kept, and a port in the URL
     * replaces the current one.
     */
    public void setRealm(String realm)
    {
        URL url = null;
        if (!StringUtils.isEmpty(realm.trim())) {
            url = SipUriUtils.toHttpUrl(realm.trim());
        }
        String host = "";
        int port = -1;
        if (url != null) {
            host = url.getHost();
            port = url.getPort();
        }

        this.realm = host;
        this.setPort(port);
    }

    public void setStunPort(int stunPort)
    {
        this.stunPort = stunPort;
    }

    public void setStunServer(String stunServer)
    {
        this.stunServer = stunServer;
    }

    public void setTransport(int transport)
    {
        this.transport = transport;
    }

    public void setVoiceMail(String voiceMail)
    {
        this.voiceMail = voiceMail;
    }

    /**
     * Returns null only if super.clone fails; any later exception returns a partly copied account.
     * The string fields are set again through their setters. This means domain and realm are
     * parsed again and may reset the port. The realm is taken from getRealm, so an empty realm
     * becomes the host of the first non-empty fallback server. Fields not listed here, such as the
     * server addresses and ports, are shared from the shallow copy.
     */
    @Override
    public SipAccount clone()
    {
        SipAccount acc = null;
        try
        {
            acc = (SipAccount)super.clone();
            if (userName != null)
                acc.setUserName(String.copyValueOf(getUserName().toCharArray()));
            if (author != null)
                acc.setAuthor(String.copyValueOf(getAuthor().toCharArray()));
            if (displayName != null)
                acc.setDisplayName(String.copyValueOf(getDisplayNameRaw().toCharArray()));
            if (domain != null)
                acc.setDomain(String.copyValueOf(getDomain().toCharArray()));
            if (password != null)
                acc.setPassword(String.copyValueOf(getPassword().toCharArray()));
            if (stunServer != null)
                acc.setStunServer(String.copyValueOf(getStunServer().toCharArray()));
            if (realm != null)
                acc.setRealm(String.copyValueOf(getRealm().toCharArray()));
            if (emailAddress != null) {
                acc.emailAddress = String.copyValueOf(emailAddress.toCharArray());
            }
            if(emailPassword != null) {
                acc.emailPassword = String.copyValueOf(emailPassword.toCharArray());
            }
        }
        catch (Exception exception)
        {
        }
        return acc;
    }

    /**
     * Compares the strings "user@domain" lexicographically. A null user name or domain takes part
     * as the text "null".
     */
    @Override
    public int compareTo(SipAccount sipAccount)
    {
        return (userName + "@" + domain).compareTo(sipAccount.userName + "@" + sipAccount.domain);
    }

    public String getUserName()
    {
        return userName;
    }

    public String getAuthor()
    {
        return author;
    }

    /**
     * Only a non-empty password (SIP or email) is encrypted; an empty or null one is stored as
     * is. backupProxy, presence and distribution mode are not written.
     */
    public ContentValues toContentValues()
    {
        ContentValues contentvalues = new ContentValues();
        String enryptedPwd = getPassword();
        if (!TextUtils.isEmpty(enryptedPwd)) {
            enryptedPwd = KeyStoreCipher.getInstance().encryptWithDefaultKey(enryptedPwd);
        }

        contentvalues.put("name", getUserName());
        contentvalues.put("disname", getDisplayNameRaw());
        contentvalues.put("pwd", enryptedPwd);
        // getRealm's fallback is written, so an empty realm is stored as the backup proxy, a
        // server or the domain.
        contentvalues.put("realm", getRealm());
        contentvalues.put("transport", Integer.valueOf(getTransport()));
        // getPort's resolved value is stored. A port that came from the transport fallback or the
        // 5060 default becomes the explicit port when the row is read back.
        contentvalues.put("port", Integer.valueOf(getPort()));
        contentvalues.put("author", getAuthor());
        contentvalues.put("domain", getDomain());
        contentvalues.put("defaul", Boolean.valueOf(isDefault()));
        contentvalues.put("rememberme", Integer.valueOf(isRememberMe() ? 1 : 0));
        contentvalues.put("enablelog", Integer.valueOf(isEnableLog() ? 1 : 0));
        contentvalues.put("enablestun", Integer.valueOf(isStunEnabled() ? 1 : 0));
        contentvalues.put("stunserver", getStunServer());
        contentvalues.put("stunport", Integer.valueOf(getStunPort()));
        contentvalues.put("fowardmode", Integer.valueOf(getForwardMode()));
        contentvalues.put("fowardtime", Integer.valueOf(getForwardTime()));
        contentvalues.put("fowardto", getForwardTo());
        contentvalues.put("voicemail", getVoiceMail());
        contentvalues.put("emailaddr", emailAddress);
        contentvalues.put("emailpwd", KeyStoreCipher.getInstance().encryptWithDefaultKey(emailPassword));
        contentvalues.put("serverip", serverInfoJson());
        contentvalues.put("protocols", protocolsJson());

        return contentvalues;
    }

    public boolean isDefault()
    {
        return defaultFlag > 0;
    }

    /**
     * When the display name is empty, this copies the user name into the field itself. After that,
     * getDisplayNameRaw and toContentValues also see the user name.
     */
    public String getDisplayName()
    {
        if (TextUtils.isEmpty(displayName))
        {
            displayName = userName;
        }
        return displayName;
    }

    public String getDisplayNameRaw()
    {
        return displayName;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean isEnableLog()
    {
        return enableLog == 1;
    }

    public int getForwardMode()
    {
        return forwardMode;
    }

    public int getForwardTime()
    {
        return forwardTime;
    }

    public String getForwardTo()
    {
        return forwardTo;
    }

    /**
     * Built from the stored domain host only, so any port parsed from the domain is not part of
     * it.
     */
    public String getUri()
    {
        return getUserName() + "@" + getDomain();
    }

    public int getRowId()
    {
        return rowId;
    }

    public String getPassword()
    {
        return password;
    }

    // Without an explicit port, uses the port configured for the transport, then 5060
    public int getPort()
    {
        int result = port;
        if (result <= 0) {
            // The transport selects the matching per-protocol port; an unknown transport such as
            // -1 gives 0. For example, port 0, transport 2 and tlsPort 5061 return 5061; with
            // tlsPort 0 the result is 5060.
            switch (getTransport()) {
                case 0:
                    result = udpPort;
                    break;
                case 1:
                    result = tcpPort;
                    break;
                case 2:
                    result = tlsPort;
                    break;
                case 3:
                    result = dtlsPort;
                    break;
                case 4:
                    result = wsPort;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        return result > 0 ? result : 5060;
    }

    public int getPresenceState()
    {
        return presenceState;
    }

    /**
     * Maps presence codes 0, 1, 2, 4 and 5 to string resources. Code 3 and any other value fall
     * back to the offline string.
     */
    public int getPresenceResId()
    {
        int resId = R.string.cmd_presence_offline;
        switch (presenceState) {
            case 0:
                resId = R.string.cmd_presence_offline;
                break;
            case 1:
                resId = R.string.cmd_presence_busy;
                break;
            case 2:
                resId = R.string.cmd_presence_away;
                break;
            case 5:
                resId = R.string.cmd_presence_online;
                break;
            case 4:
                resId = R.string.cmd_presence_nodisturb;
                break;
            default:
                break;
        }
        return resId;
    }

    @Override
    public String toString()
    {
        return userName;
    }

    public String getPresenceStatus()
    {
        return presenceStatus;
    }

    public boolean isRememberMe()
    {
        return rememberMe == 1;
    }

    /**
     * Returns the first non-empty value in this order: realm, backupProxy, serverIp, mediaServer,
     * backupServer, domain. If all are empty, it returns an empty string.
     */
    public String getRealm()
    {
        if (!TextUtils.isEmpty(realm)) {
            return realm;
        } else if (!TextUtils.isEmpty(backupProxy)) {
            return backupProxy;
        } else if (!TextUtils.isEmpty(serverIp)) {
            return serverIp;
        } else if (!TextUtils.isEmpty(mediaServer)) {
            return mediaServer;
        } else if (!TextUtils.isEmpty(backupServer)) {
            return backupServer;
        } else if (!TextUtils.isEmpty(domain)) {
            return domain;
        }
        return "";
    }

    /**
     * Empty fields are left out, and setServerInfo skips absent keys, so the round trip leaves
     * those fields as they were. Returns an empty string if building the JSON fails.
     */
    public String serverInfoJson() {
        String json = "";
        try {
            JSONObject objJson = new JSONObject();
            if (!TextUtils.isEmpty(serverIp)) {
                objJson.put(AccountManager.KEY_SERVER_IP, serverIp);
            }
            if (!TextUtils.isEmpty(mediaServer)) {
                objJson.put(AccountManager.KEY_MEDIA_SERVER, mediaServer);
            }
            if (!TextUtils.isEmpty(backupServer)) {
                objJson.put(AccountManager.KEY_BACKUP_SERVER, backupServer);
            }

            json = objJson.toString();
        } catch(JSONException ignored) {
        }

        return json;
    }

    public int getStunPort()
    {
        return stunPort;
    }

    public String getStunServer()
    {
        return stunServer;
    }
}
