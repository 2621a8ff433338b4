/*
 * Keeps one broadcast receiver registered on the stored context only while it is needed: while
 * enabled, or while the listener set is non-empty. Subclasses supply the intent filter and
 * handleBroadcast, and OwnerReceiver forwards each matching broadcast to handleBroadcast.
 * Registration state is read and changed under this object's monitor.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import common.BroadcastCallback;
import common.ContextUtils;

public abstract class BroadcastRegistry {
    protected final BroadcastCallback host;
    private final Context context;
    protected final Set listeners = new HashSet();
    private final IntentFilter filter;
    /**
     * Volatile, but written only inside the synchronized setEnabled.
     */
    private volatile boolean enabled = false;
    private OwnerReceiver receiver = null;

    protected BroadcastRegistry(BroadcastCallback broadcastCallback, IntentFilter intentFilter, Context context) {
        this.host = broadcastCallback;
        this.filter = intentFilter;
        this.context = ContextUtils.getApplicationContext(context);
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    // Registers the receiver while enabled or listened to, unregisters it otherwise
    private final void updateRegistration() {
        // A receiver is created only when none exists, so repeated setEnabled(true) calls register
        // just once.
        if ((enabled || !listeners.isEmpty()) && this.receiver == null) {
            OwnerReceiver receiver = new OwnerReceiver(this);
            this.receiver = receiver;
            context.registerReceiver(receiver, filter);
        }
        if (!enabled && listeners.isEmpty() && this.receiver != null) {
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Synchronized so the check-then-register steps in updateRegistration cannot interleave across
     * threads.
     */
    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateRegistration();
    }

    public final boolean isRegistered() {
        boolean registered;
        synchronized (this) {
            registered = receiver != null;
        }
        return registered;
    }

    public final synchronized void notifyListeners(Object event) {
        Iterator it = new HashSet(listeners).iterator();
        if (it.hasNext()) {
            it.next();
            throw null;
        }
    }
}
