/*
 * Turns one ring group record from JSON into a directory list item with number, name, id, ring
 * time and strategy. The Checkable methods are fixed, so it never reports as checked.
 */
package app.contact2;

import android.widget.Checkable;

import app.util2.DirectoryItem;

import org.json.JSONException;
import org.json.JSONObject;

public class RingGroup extends DirectoryItem implements Checkable {
    String extensionNumber;
    String name;
    Long id;
    int ringTime;
    String ringStrategy;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }
    /**
     * All five keys must be present. A missing key throws JSONException, which is printed and
     * yields null. ring_time is read with getInt, which Android's org.json also accepts as a
     * numeric string such as "30".
     */
    public static RingGroup fromJson(JSONObject jsonObject) {
        RingGroup ringgroup=new RingGroup();
        try {
            ringgroup.extensionNumber = jsonObject.getString("extension_number");
            ringgroup.name = jsonObject.getString("name");
            ringgroup.id = Long.parseLong(jsonObject.getString("id"));
            ringgroup.ringTime = jsonObject.getInt("ring_time");
            ringgroup.ringStrategy = jsonObject.getString("ring_strategy");
        } catch (JSONException e) {
            e.printStackTrace();
            ringgroup=null;
        }
        return ringgroup;
    }

    @Override
    public boolean isChecked() {
        return false;
    }


    @Override
    public void setChecked(boolean checked) {

    }


    @Override
    public void toggle() {

    }


}
