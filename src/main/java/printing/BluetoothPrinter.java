package printing;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothPrinter {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int WIDTH_58 = 32;
    private static final int WIDTH_80 = 48;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private volatile PrinterCallback callback;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public interface PrinterCallback {
        void onConnecting();

        void onConnected(BluetoothSocket socket);

        void onConnectFailed(BluetoothDevice device, IOException error);

        void onBluetoothNotSupported();

        void onBluetoothPermissionRequired();

        void onScanPermissionRequired();

        void onDiscoveryPermissionRequired();

        void onAdapterReady(BluetoothAdapter adapter);
    }

    public static class Commands {
        public static final byte[] FORMAT_DEFAULT = {0x1B, 0x21, 0x00, 0x1B, 0x61, 0x00};
        public static final byte[] FORMAT_SECTION = {0x1B, 0x61, 0x01};
        public static final byte[] FORMAT_HEADER_ON = {0x1B, 0x21, 0x18};
        public static final byte[] FORMAT_HEADER_OFF = {0x1B, 0x21, 0x00};
    }

    public void setCallback(PrinterCallback callback) {
        this.callback = callback;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void connect(Activity activity) {
        if (adapter == null) {
            callback.onBluetoothNotSupported();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && denied(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            callback.onBluetoothPermissionRequired();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && denied(activity, Manifest.permission.BLUETOOTH_SCAN)) {
            callback.onScanPermissionRequired();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && denied(activity, Manifest.permission.BLUETOOTH_ADMIN)) {
            callback.onDiscoveryPermissionRequired();
        } else if (!adapter.isEnabled()) {
            callback.onBluetoothPermissionRequired();
        } else {
            callback.onAdapterReady(adapter);
        }
    }

    private static boolean denied(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ArrayList<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public void connectDevice(BluetoothDevice device) {
        this.device = device;
        callback.onConnecting();
        new Thread(() -> {
            BluetoothSocket connected = null;
            try {
                connected = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                connected.connect();
                socket = connected;
                if (callback != null) {
                    callback.onConnected(connected);
                }
            } catch (IOException e) {
                if (connected != null) {
                    try {
                        connected.close();
                    } catch (IOException ignored) {
                    }
                }
                if (callback != null) {
                    callback.onConnectFailed(device, e);
                }
            }
        }).start();
    }

    public void reconnect(Activity activity) {
        if (device != null) {
            activity.runOnUiThread(() -> connectDevice(device));
        }
    }

    public void closeStream() {
        if (socket != null) {
            try {
                socket.getOutputStream().close();
            } catch (IOException ignored) {
            }
        }
    }

    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public void disconnect() {
        closeStream();
        closeSocket();
    }

    public void release() {
        callback = null;
        device = null;
    }

    public static String formatLine58(String text) {
        return formatLine(text, WIDTH_58, true);
    }

    public static String formatLine80(String text, boolean wrap) {
        return formatLine(text, WIDTH_80, wrap);
    }

    public static String formatRow58(String label, String value) {
        return formatRow(label, value, WIDTH_58);
    }

    public static String formatRow80(String label, String value) {
        return formatRow(label, value, WIDTH_80);
    }

    // Each line centred in `width` columns; long text is word-wrapped or cut
    private static String formatLine(String text, int width, boolean wrap) {
        StringBuilder out = new StringBuilder();
        for (String line : wrap ? wrap(text, width) : Collections.singletonList(text.length() > width ? text.substring(0, width) : text)) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(spaces((width - line.length()) / 2)).append(line);
        }
        return out.toString();
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                for (; word.length() > width; word = word.substring(width)) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, width));
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    // Label on the left, value on the right; a value that does not fit goes right-aligned on the next line
    private static String formatRow(String label, String value, int width) {
        int gap = width - label.length() - value.length();
        if (gap < 1) {
            return label + "\n" + spaces(width - value.length()) + value + "\n";
        }
        return label + spaces(gap) + value + "\n";
    }

    private static String spaces(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(' ');
        }
        return out.toString();
    }
}
