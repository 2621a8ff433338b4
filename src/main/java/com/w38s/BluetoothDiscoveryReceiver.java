/*
 * Reacts to Bluetooth discovery broadcasts for the print settings dialog, reaching the dialog's
 * device lists and the activity's widgets through the click listener that created it. A
 * discovery-started broadcast disables the scan button and shows the progress bar. Each found
 * device that is not already listed is appended to both lists, and the spinner adapter is rebuilt.
 * The finished broadcast restores the controls and unregisters this receiver, ending its life.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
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
     * Set only when a started broadcast reaches this receiver, so a finished broadcast that comes
     * earlier is ignored and the receiver stays registered for the new scan. Such an early
     * broadcast can come from the running discovery that the click listener cancels.
     */
    boolean started;

    BluetoothDiscoveryReceiver(final DiscoveryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                started = true;
                clickListener.discoveryButton.setEnabled(false);
                clickListener.dialogListener.activity.deviceProgressBar.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The extra may be absent, which the null check below covers.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only add devices that are not yet in the list
                if (device != null && !clickListener.dialogListener.activity.containsDevice(clickListener.dialogListener.devices, device.getAddress())) {
                    clickListener.dialogListener.activity.deviceLayout.setEnabled(true);
                    clickListener.dialogListener.devices.add(device);
                    // Unnamed devices show their address. The two lists grow together, so spinner
                    // entry i maps to devices.get(i).
                    clickListener.dialogListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                    // A new adapter over the same names list is set for each added device.
                    clickListener.dialogListener.deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogListener.deviceNames));
                    if (!clickListener.dialogListener.deviceNames.isEmpty()) {
                        // The drop-down height is half the anchor view's height, rounded to two
                        // decimals and then truncated by the int cast; a height of 601 gives
                        // 300.5, then 300.
                        clickListener.dialogListener.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) clickListener.dialogListener.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && started) {
                clickListener.dialogListener.activity.deviceProgressBar.setVisibility(View.GONE);
                clickListener.discoveryButton.setEnabled(true);
                // Each click registers a fresh receiver, so this one is discarded once the scan
                // ends.
                clickListener.dialogListener.activity.unregisterReceiver(this);
            }
        }
    }
}
