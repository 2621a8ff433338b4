/*
 * Maps three datatransport Priority constants to small ints and back. A static block fills a
 * HashMap from Priority to int and mirrors it into a SparseArray keyed by that int. toValue and
 * fromValue look up each direction and throw for unmapped input: fromValue(2) returns HIGHEST, and
 * fromValue(3) throws IllegalArgumentException.
 */
package app.priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {
    private static SparseArray priorityByValue = new SparseArray();
    private static HashMap valueByPriority = new HashMap();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);

        // Reverse the entry set by the one above and put into the SparseArray.
        for (Priority key : (Set<Priority>) valueByPriority.keySet())
        {
            // Each int must be unique, since a repeated value would let a later key replace an
            // earlier one in the reverse map.
            priorityByValue.append((int)valueByPriority.get(key), key);
        }
    }

    static public int toValue(Priority priority) {
        Integer value = (Integer) valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    static public Priority fromValue(int value) {
        Priority priority = (Priority) priorityByValue.get(value);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return priority;
    }
}
