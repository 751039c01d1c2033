/*
 * Fixed set of presence states, each pairing the string resource of its label with the drawable
 * resource of its icon, so a screen can show a status from one value.
 */
package app.util2;

import com.openvox.voxcon.R;

/**
 * Presence of a SIP peer as shown in the contact screens: a status text and its icon.
 */
public enum PresenceStatus {
    ONLINE(R.string.status_online, R.drawable.mid_content_status_online_ico),
    AWAY(R.string.status_away, R.drawable.mid_content_status_away_ico),
    BUSY(R.string.status_busy, R.drawable.mid_content_status_busy_ico),
    NO_DISTURB(R.string.status_nodistrub, R.drawable.mid_content_status_nodisturb_ico),
    OFFLINE(R.string.status_offline, R.drawable.mid_content_status_offline_ico);

    private final int statusTextRes;
    private final int statusIconRes;

    /**
     * Both ids are Android resource ids, resolved later by whatever shows the status.
     */
    PresenceStatus(int statusTextRes, int statusIconRes) {
        this.statusTextRes = statusTextRes;
        this.statusIconRes = statusIconRes;
    }

    public int getStatusTextRes() {
        return statusTextRes;
    }

    public int getStatusIconRes() {
        return statusIconRes;
    }
}
