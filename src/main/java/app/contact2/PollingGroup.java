/*
 * Turns one polling group record from JSON into a directory list item. It keeps the polling
 * strategy and status beside number, name and id. The Checkable methods are fixed, so it never
 * reports as checked.
 */
package app.contact2;

import android.widget.Checkable;

import app.util2.DirectoryItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingGroup extends DirectoryItem implements Checkable {
    String pollingStrategy;
    String extensionNumber;
    String name;
    Long id;
    String status;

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
     * makes the method return null. The id is read as a string and parsed to a Long.
     */
    public static PollingGroup fromJson(JSONObject jsonObject) {
        PollingGroup pollingGroup=new PollingGroup();
        try {
            pollingGroup.pollingStrategy = jsonObject.getString("polling_strategy");
            pollingGroup.extensionNumber = jsonObject.getString("extension_number");
            pollingGroup.name = jsonObject.getString("name");
            pollingGroup.id = Long.parseLong(jsonObject.getString("id"));
            pollingGroup.status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            pollingGroup=null;
        }
        return pollingGroup;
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
