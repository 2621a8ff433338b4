/*
 * Label and value string pair with an optional map of extra values, built through chained setters
 * as Invoice.fromJson does.
 */
package app.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LabeledValue implements Serializable {

    private String label;
    private String value;
    private HashMap extras;

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns a new empty map when none is set, so callers never get null, but anything put into
     * that empty map is not kept.
     */
    public HashMap getExtras() {
        return this.extras == null ? new HashMap() : this.extras;
    }

    public String getValue() {
        return this.value;
    }

    public LabeledValue setLabel(String s) {
        this.label = s;
        return this;
    }

    public LabeledValue setExtras(HashMap o) {
        this.extras = o;
        return this;
    }

    /**
     * Replaces any earlier extras with a new map holding every top-level key of o, and a null o
     * leaves an empty map. Values are stored as org.json returns them, so nested objects stay
     * JSONObject.
     */
    public LabeledValue loadExtras(JSONObject o) throws JSONException {
        this.extras = new HashMap();
        if (o != null) {
            for (Iterator<String> i = o.keys(); i.hasNext(); ) {
                String key = i.next();
                this.extras.put(key, o.get(key));
            }
        }
        return this;
    }

    public LabeledValue setValue(String s) {
        this.value = s;
        return this;
    }
}
