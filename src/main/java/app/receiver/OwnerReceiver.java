/*
 * Forwards every broadcast it receives to its owning BroadcastRegistry's handleBroadcast, so the
 * registry can register this plain receiver instead of itself.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class OwnerReceiver extends BroadcastReceiver {
    final BroadcastRegistry owner;

    OwnerReceiver(BroadcastRegistry registry) {
        this.owner = registry;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        owner.handleBroadcast(context, intent);
    }
}
