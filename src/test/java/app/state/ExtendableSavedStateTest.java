/*
 * Robolectric round-trips of ExtendableSavedState through a Parcel. A named map of Bundles plus a
 * super state are written, read back through CREATOR and compared. The second test nests one state
 * as the other's super state and restores it with an explicit class loader.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    /**
     * Writes the state, then rewinds to position 0: after writing, the data position sits at the
     * end, where reading would start.
     */
    static Parcel written(Parcelable state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void savesAndRestoresExtendedState() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle fab = new Bundle();
        fab.putBoolean("expanded", true);
        Bundle sheet = new Bundle();
        sheet.putInt("offset", 42);
        state.states.put("fab", fab);
        state.states.put("sheet", sheet);

        Parcel parcel = written(state);
        ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Identity, not equality: the restored super state must be the EMPTY_STATE singleton
        // itself.
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
        assertEquals(2, restored.states.size());
        assertEquals(true, restored.states.get("fab").getBoolean("expanded"));
        assertEquals(42, restored.states.get("sheet").getInt("offset"));
    }

    @Test
    public void nestedSuperStateAndEmptyMapRoundTrip() {
        ExtendableSavedState inner = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        inner.states.put("inner", bundle);
        // The outer state has no entries of its own, so its map restores empty.
        ExtendableSavedState outer = new ExtendableSavedState(inner);

        Parcel parcel = written(outer);
        // The ClassLoaderCreator path supplies the loader used to rebuild the nested
        // ExtendableSavedState super state.
        ExtendableSavedState restored = ((Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR)
                .createFromParcel(parcel, getClass().getClassLoader());
        parcel.recycle();

        assertEquals(0, restored.states.size());
        // The inner state comes back as its own ExtendableSavedState, with its map entry intact.
        ExtendableSavedState restoredInner = (ExtendableSavedState) restored.getSuperState();
        assertEquals("v", restoredInner.states.get("inner").getString("k"));
    }
}
