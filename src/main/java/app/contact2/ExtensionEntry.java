/*
 * Turns one extension record from JSON into a directory list item holding its number, name, id and
 * status. The Checkable methods are fixed, so the item never reports as checked.
 */
package app.contact2;

import android.widget.Checkable;

import app.util2.DirectoryItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionEntry extends DirectoryItem implements Checkable {
   String extensionNumber;
   String name;
   Long id;
   String status;
    /**
     * All four keys are required. A missing key throws JSONException, which is printed and makes
     * the result null, so callers must check for null. Android's org.json getString also accepts a
     * numeric id by coercing it to a string before parsing.
     */
    public static ExtensionEntry fromJson(JSONObject jsonObject) {
        ExtensionEntry entry=new ExtensionEntry();
        try {
            entry.extensionNumber = jsonObject.getString("extension_number");
            entry.name = jsonObject.getString("name");
            entry.id= Long.parseLong(jsonObject.getString("id"));
            entry.status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            entry=null;
        }
        return entry;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtensionNumber() {
        return extensionNumber;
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
