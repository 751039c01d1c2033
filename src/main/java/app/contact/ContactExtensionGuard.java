/*
 * Guard-kind contact extension that carries a door password and a visitor password. fromCursor
 * copies the shared columns into the base fields and passes the JSON in the content column to
 * parseContent. toContentValues goes the other way, storing enum ordinals and the JSON from
 * buildContent. Because both enums are stored by ordinal, reordering the constants of ContactType
 * or ExtensionType changes what stored rows read back as.
 */
package app.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.contact2.ContactType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ContactExtensionGuard extends ContactExtension {
    private String doorPwd;
    private String visitorPwd;

    public ContactExtensionGuard() {
        // A fresh instance reports GUARD, but fromCursor may still overwrite this from the
        // extensionSubType column.
        setExtensionType(ExtensionType.GUARD);
    }

    public static ContactExtensionGuard fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, so each field below is set only when its
        // column exists and otherwise keeps its default.
        int idIndex = cursor.getColumnIndex("_id");
        int contactIdIndex = cursor.getColumnIndex("contactId");
        int contactTypeIndex = cursor.getColumnIndex("contactType");
        int contentIndex = cursor.getColumnIndex("content");
        int extensionChildIdIndex = cursor.getColumnIndex("extensionSubId");
        int extensionChildTypeIndex = cursor.getColumnIndex("extensionSubType");
        cursor.getColumnIndex("removed");
        ContactExtensionGuard guard = new ContactExtensionGuard();
        if (idIndex >= 0) {
            int id = cursor.getInt(idIndex);
            guard.setId(id);
        }
        if (contactTypeIndex >= 0) {
            int contactType = cursor.getInt(contactTypeIndex);
            guard.setContactType(ContactType.fromOrdinal(contactType));
        }
        if (contactIdIndex >= 0) {
            int contactId = cursor.getInt(contactIdIndex);
            guard.setContactId(contactId);
        }
        if (extensionChildIdIndex >= 0) {
            int extensionChildId = cursor.getInt(extensionChildIdIndex);
            guard.setExtensionSubId(extensionChildId);
        }
        // This runs after construction, so an extensionSubType of 0, or one out of range, turns
        // this guard's type into CONTACT. Without the column the type stays GUARD.
        if (extensionChildTypeIndex >= 0) {
            int extensionChildType = cursor.getInt(extensionChildTypeIndex);
            guard.setExtensionType(ExtensionType.fromOrdinal(extensionChildType));
        }
        if (contentIndex >= 0) {
            String content = cursor.getString(contentIndex);
            // Null or empty content skips parsing, which leaves both passwords null.
            if (!TextUtils.isEmpty(content)) {
                guard.parseContent(content);
            }
        }
        return guard;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The row id is not written, only the linking columns and the content.
        values.put("extensionSubType", getExtensionType().ordinal());
        values.put("extensionSubId", getExtensionSubId());
        values.put("contactType", getContactType().ordinal());
        values.put("contactId", getContactId());
        String content = buildContent();
        values.put("content", content);
        return values;
    }

    public String buildContent() {
        // Gson escapes the values and leaves a null password out, so it reads back as unset.
        JsonObject object = new JsonObject();
        object.addProperty("doorPwd", doorPwd);
        object.addProperty("visitorPwd", visitorPwd);
        return new Gson().toJson(object);
    }

    public String getDoorPwd() {
        return doorPwd;
    }

    public String getVisitorPwd() {
        return visitorPwd;
    }

    /**
     * Only keys present in the JSON overwrite a field, so a value the content omits is kept. For
     * example, content holding only doorPwd "a" sets doorPwd to "a" and leaves visitorPwd as it
     * was.
     */
    public void parseContent(String content) {
        try {
            // getAsJsonObject throws when the top level is an array or a primitive, and that also
            // ends in the catch below.
            JsonObject object = JsonParser.parseString(content).getAsJsonObject();
            if (object.has("doorPwd")) {
                doorPwd = object.get("doorPwd").getAsString();
            }
            if (object.has("visitorPwd")) {
                visitorPwd = object.get("visitorPwd").getAsString();
            }
        } catch (Exception e) {
            // malformed content leaves the fields unchanged
        }
    }

    public void setDoorPwd(String doorPwd) {
        this.doorPwd = doorPwd;
    }

    public void setVisitorPwd(String visitorPwd) {
        this.visitorPwd = visitorPwd;
    }

    @Override
    public String toString() {
        // Lists both passwords, the linked contact id and type, and the extension type; the row id
        // and sub id are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("ContactExtensionGuard{");
        builder.append("doorPwd").append("='").append(doorPwd).append("', ");
        builder.append("visitorPwd").append("='").append(visitorPwd).append("', ");
        builder.append("attachContactId").append(" ='").append(getContactId()).append("', ");
        builder.append("attachContactType").append("='").append(getContactType()).append("', ");
        builder.append("extensionType").append("='").append(getExtensionType()).append("'");
        builder.append('}');
        return builder.toString();
    }
}
