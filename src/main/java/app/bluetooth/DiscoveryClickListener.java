/*
 * Starts a Bluetooth device scan when the dialog's neutral button is clicked. Before the scan
 * begins, it registers a fresh BluetoothDiscoveryReceiver for found, started and finished
 * broadcasts, and it cancels any scan already running.
 */
package app.bluetooth;

import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoveryClickListener implements View.OnClickListener {
    final Button button;
    final PrintDialogShowListener dialogListener;

    DiscoveryClickListener(PrintDialogShowListener dialogListener, Button button) {
        this.dialogListener = dialogListener;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        BluetoothDiscoveryReceiver bluetoothDiscoveryReceiver = new BluetoothDiscoveryReceiver(this);
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        // Registered before startDiscovery so the receiver is already in place when the started
        // broadcast arrives.
        dialogListener.fragment.activity.registerReceiver(bluetoothDiscoveryReceiver, intentFilter);
        if (dialogListener.fragment.printer.getAdapter().isDiscovering()) {
            dialogListener.fragment.printer.getAdapter().cancelDiscovery();
        }
        // The receiver only unregisters itself after it has seen a start, so when the adapter
        // refuses to scan it would otherwise stay registered; it is removed here instead.
        if (!dialogListener.fragment.printer.getAdapter().startDiscovery()) {
            dialogListener.fragment.activity.unregisterReceiver(bluetoothDiscoveryReceiver);
        }
    }
}
