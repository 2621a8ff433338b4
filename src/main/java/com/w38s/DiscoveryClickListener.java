/*
 * Starts a Bluetooth scan when the dialog's scan button is pressed. Each click registers a new
 * receiver for found, started and finished broadcasts before the adapter is touched, so no
 * broadcast of the new scan is missed.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoveryClickListener implements View.OnClickListener {
    final PrintSettingsDialogListener dialogListener;
    final Button discoveryButton;

    DiscoveryClickListener(final PrintSettingsDialogListener dialogListener, final Button discoveryButton) {
        this.dialogListener = dialogListener;
        this.discoveryButton = discoveryButton;
    }

    @Override
    public void onClick(View view) {
        final BluetoothDiscoveryReceiver receiver = new BluetoothDiscoveryReceiver(this);
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        dialogListener.activity.registerReceiver(receiver, filter);
        // A running discovery is cancelled first so that startDiscovery begins a new scan.
        if (dialogListener.activity.printer.getAdapter().isDiscovering()) {
            dialogListener.activity.printer.getAdapter().cancelDiscovery();
        }
        // A false return means the scan did not start and no finished broadcast will unregister
        // the receiver, so it is unregistered here.
        if (!dialogListener.activity.printer.getAdapter().startDiscovery()) {
            dialogListener.activity.unregisterReceiver(receiver);
        }
    }
}
