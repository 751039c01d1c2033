/*
 * Stores the context it is given and has no other members.
 */
package app.util2;

import android.content.Context;

/**
 * The settings screens' avatar helper, kept with the context it serves.
 */
public class AvatarImageHelper {
    private final Context context;

    public AvatarImageHelper(Context context) {
        this.context = context;
    }
}
