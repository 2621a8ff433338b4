/*
 * Tracks one Bluetooth discovery run for the print dialog, reacting to the three adapter
 * broadcasts that DiscoveryClickListener registers it for. A start broadcast disables the scan
 * button and shows the fragment's progress bar. Each found device not already in the shared
 * devices list is appended, its display name is added at the same index in deviceNames, and the
 * spinner adapter is rebuilt. The finish broadcast restores the UI and unregisters this receiver,
 * but only after a start was seen.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final DiscoveryClickListener clickListener;
    /**
     * Set by the start broadcast; a finish broadcast that arrives while this is still false is
     * ignored, so the receiver stays registered and the UI is left untouched.
     */
    boolean started;

    BluetoothDiscoveryReceiver(DiscoveryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(intent.getAction())) {
                started = true;
                clickListener.button.setEnabled(false);
                clickListener.dialogListener.fragment.progressBar.setVisibility(View.VISIBLE);
            } else if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Duplicates are filtered by MAC address through containsDevice, so repeated found
                // broadcasts for one device add nothing.
                if (bluetoothDevice != null && !clickListener.dialogListener.fragment.containsDevice(clickListener.dialogListener.devices, bluetoothDevice.getAddress())) {
                    clickListener.dialogListener.fragment.deviceLayout.setEnabled(true);
                    clickListener.dialogListener.devices.add(bluetoothDevice);
                    // Falls back to the address when the device reports no name, which keeps
                    // deviceNames aligned index for index with devices.
                    clickListener.dialogListener.deviceNames.add(bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress());
                    clickListener.dialogListener.deviceSpinner.setAdapter(new ArrayAdapter<>(clickListener.dialogListener.fragment.activity, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogListener.deviceNames));
                    if (clickListener.dialogListener.deviceNames.size() > 0) {
                        // Limits the drop-down to half the anchor height, rounded to two decimals
                        // and then truncated to int: a 301 px anchor gives 150.5, then 150.50,
                        // then 150.
                        clickListener.dialogListener.deviceSpinner.setDropDownHeight((int) (new BigDecimal(String.valueOf(((float) clickListener.dialogListener.anchor.getHeight()) / 2.0d)).setScale(2, RoundingMode.HALF_UP).doubleValue() + 0.0d));
                    }
                }
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(intent.getAction()) && started) {
                clickListener.dialogListener.fragment.progressBar.setVisibility(View.GONE);
                clickListener.button.setEnabled(true);
                // Unregistering here ends this receiver's life; the next button click registers a
                // fresh one.
                clickListener.dialogListener.fragment.activity.unregisterReceiver(this);
            }
        }
    }
}
