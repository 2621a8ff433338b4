/*
 * Saved view state that carries a map of named Bundles alongside the superclass state.
 * writeToParcel writes the superstate, then the entry count, a String array of keys and a typed
 * Bundle array, in map order. The private parcel constructor reads the same four parts in the same
 * order and rebuilds the map. CREATOR offers both a plain and a class-loader variant.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import androidx.collection.SimpleArrayMap;

public class ExtendableSavedState extends AbsSavedState
{
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR;
    public final SimpleArrayMap<String, Bundle> states;

    /**
     * Reads in exactly the order writeToParcel writes. The count sizes both arrays before they are
     * filled, and key i is paired with bundle i when rebuilding the map.
     */
    private ExtendableSavedState(final Parcel parcel, final ClassLoader classLoader) {
        super(parcel, classLoader);
        final int count = parcel.readInt();
        final String[] keys = new String[count];
        parcel.readStringArray(keys);
        final Bundle[] bundles = new Bundle[count];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(count);
        for (int i = 0; i < count; ++i) {
            this.states.put(keys[i], bundles[i]);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ExtendableSavedState{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" states=");
        sb.append(this.states);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        final int size = this.states.size();
        parcel.writeInt(size);
        final String[] keys = new String[size];
        final Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; ++i) {
            keys[i] = this.states.keyAt(i);
            bundles[i] = this.states.valueAt(i);
        }
        parcel.writeStringArray(keys);
        // Each Bundle is written with flags 0 rather than the caller's flags.
        parcel.writeTypedArray(bundles, 0);
    }

    /**
     * Wraps the given superstate with an empty map for callers to fill before saving.
     */
    public ExtendableSavedState(final Parcelable parcelable) {
        super(parcelable);
        this.states = new SimpleArrayMap<>();
    }

    static {
        CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
            public ExtendableSavedState createFromParcel(final Parcel parcel) {
                // The plain variant passes a null class loader to the parcel constructor.
                return new ExtendableSavedState(parcel, null);
            }

            public ExtendableSavedState createFromParcel(final Parcel parcel, final ClassLoader classLoader) {
                return new ExtendableSavedState(parcel, classLoader);
            }

            public ExtendableSavedState[] newArray(final int size) {
                return new ExtendableSavedState[size];
            }
        };
    }
}
