/*
 * Turns one user record from JSON into a directory list item and builds a display name and short
 * lower-case initials from it. The Checkable methods are fixed, so it never reports as checked.
 */
package app.contact2;

import android.text.TextUtils;
import android.widget.Checkable;

import app.util2.DirectoryItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount extends DirectoryItem implements Checkable {
    String email;
    String extensionNumber;
    String firstName;
    Long id;
    String lastName;
    String status;
    String userAgent;

    public long getId() {
        return id;
    }

    /**
     * Takes the first two characters of displayName. It falls back to one character when those two
     * encode to more than two bytes in the default charset, as non-ASCII letters do in UTF-8. For
     * example, "JohnSmith" gives "jo", and a null name gives an empty string.
     */
    public String initials() {
        String name = displayName();
        if (null == name) {
            name = "";
        }
        String s = name;
        if (name.length() > 1) {
            s = name.substring(0, 2);
            byte[] bytes = s.getBytes();
            if (bytes.length > 2) {
                s = name.substring(0, 1);
            }
        }
        return s.toLowerCase();
    }
    /**
     * All seven keys are required. A missing key is printed and makes the result null.
     */
    public static UserAccount fromJson(JSONObject jsonObject) {
        UserAccount userAccount=new UserAccount();
        try {
            userAccount.email = jsonObject.getString("email");
            userAccount.extensionNumber = jsonObject.getString("extension_number");
            userAccount.firstName = jsonObject.getString("first_name");
            userAccount.lastName = jsonObject.getString("last_name");
            userAccount.id = Long.parseLong(jsonObject.getString("id"));
            userAccount.status = jsonObject.getString("status");
            userAccount.userAgent = jsonObject.getString("user_agent");
        } catch (JSONException e) {
            e.printStackTrace();
            userAccount=null;
        }
        return userAccount;

    }
    /**
     * First and last names are joined with no space, so "John" and "Smith" give "JohnSmith". When
     * both are null or empty, the extension number is returned instead.
     */
    public String displayName(){
        StringBuilder sb = new StringBuilder();
        String f = firstName == null ? "" : firstName;
        sb.append(f);
        String l = lastName == null ? "" : lastName;
        sb.append(l);
        String fullname=sb.toString();
        return TextUtils.isEmpty(fullname)?extensionNumber:fullname;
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

    public String getExtensionNumber() {
        return extensionNumber;
    }
}
