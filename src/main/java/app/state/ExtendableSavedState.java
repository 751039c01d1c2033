/*
 * Saved view state that carries a map from string keys to Bundles alongside the parent state.
 * writeToParcel appends the map after the superclass data as a count, a key array and a typed
 * Bundle array. The private parcel constructor reads the same three items in the same order, so
 * the two must change together. CREATOR rebuilds instances, with or without a class loader.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                public ExtendableSavedState createFromParcel(Parcel source) {
                    // With no loader given, null is passed through to AbsSavedState.
                    return new ExtendableSavedState(source, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
                    return new ExtendableSavedState(parcel, loader);
                }

                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // Both arrays are sized from this count before reading, because readStringArray and
        // readTypedArray fill arrays supplied by the caller whose length must match what was
        // written.
        int size = source.readInt();
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        source.readTypedArray(values, Bundle.CREATOR);
        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            states.put(keys[i], values[i]);
        }
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        // Starts empty, and whatever is put into states is what writeToParcel records.
        this.states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        final int size = states.size();
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];
        // Index-based iteration keeps each key at the same position as its Bundle in the two
        // arrays.
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }
}
