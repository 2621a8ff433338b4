/*
 * Writes one transfer receipt to the connected printer's socket on a background thread. The
 * receipt is built top to bottom: an optional logo, then the custom header or the upper-cased user
 * name, the transfer date, a bold title from printDetails, and each body row with fee and amount
 * placeholders filled in. The printDetails footer, the custom footer and a dashed cut line follow.
 * Each text line goes through the 58 mm or 80 mm formatter chosen by width. Errors reach the UI
 * thread through runOnUiThread before any toast is shown.
 */
package app.bluetooth;

import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

import printing.BitmapDecoder;
import printing.BluetoothPrinter;
import utils.ToastHelper;

class PrintJobThread extends Thread {
    final int width;
    /**
     * Total fee, already combining the transfer's own fee with the extra fee entered in the
     * dialog.
     */
    final long fee;
    final String footer;
    final String paperSize;
    final String header;
    final PrintDialogShowListener dialogListener;

    PrintJobThread(PrintDialogShowListener dialogListener, String paperSize, String header, int width, long fee, String footer) {
        this.dialogListener = dialogListener;
        this.paperSize = paperSize;
        this.header = header;
        this.width = width;
        this.fee = fee;
        this.footer = footer;
    }

    /**
     * A logo that fails to print is dropped from preferences and its enable flag cleared, so later
     * receipts skip it.
     */
    private void showLogoError() {
        dialogListener.fragment.prefs.getPrefs().edit().remove("print_logo").remove("logo").remove("print_use_logo").apply();
        ToastHelper.make(dialogListener.fragment.activity, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
    }

    /**
     * Closes the stream and the socket, then asks the printer to reconnect before showing the
     * exception message.
     */
    private void showPrintError(Exception exc) {
        dialogListener.fragment.printer.closeStream();
        dialogListener.fragment.printer.closeSocket();
        dialogListener.fragment.printer.reconnect(dialogListener.fragment.activity);
        ToastHelper.make(dialogListener.fragment.activity, exc.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        try {
            // The socket was non-null when the print click started this thread; this single stream
            // carries every write below.
            OutputStream outputStream = dialogListener.fragment.socket.getOutputStream();
            if (dialogListener.fragment.prefs.getPrefs().getBoolean("print_use_logo", false)) {
                Bitmap logo = dialogListener.fragment.prefs.getLogo(1);
                if (logo != null) {
                    // The logo is left-padded by an amount chosen by paper size, and 58 mm paper
                    // gets further padding on top.
                    Bitmap scaled = BitmapDecoder.padLeft(logo, paperSize.equals("58mm") ? 66 : 163);
                    if (paperSize.equals("58mm")) {
                        scaled = BitmapDecoder.addPadding(scaled, 20);
                    }
                    try {
                        outputStream.write(BitmapDecoder.toPrinterBytes(scaled));
                    } catch (Exception e) {
                        // A logo failure is not fatal: the error is shown and printing continues
                        // with the text.
                        dialogListener.fragment.activity.runOnUiThread(() -> showLogoError());
                    }
                }
            }
            outputStream.write(BluetoothPrinter.Commands.FORMAT_DEFAULT);
            outputStream.write("\n".getBytes());
            if (header.isEmpty()) {
                // The saved user name, upper-cased, stands in when no header was given.
                outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(dialogListener.fragment.prefs.getPrefs().getString("user_name", "").toUpperCase()) : BluetoothPrinter.formatLine80(dialogListener.fragment.prefs.getPrefs().getString("user_name", "").toUpperCase(), false)).getBytes());
            } else {
                outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(header) : BluetoothPrinter.formatLine80(header, false)).getBytes());
            }
            outputStream.write("\n".getBytes());
            outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(dialogListener.fragment.selectedTransfer.getDate()) : BluetoothPrinter.formatLine80(dialogListener.fragment.selectedTransfer.getDate(), false)).getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.FORMAT_SECTION);
            outputStream.write(BluetoothPrinter.Commands.FORMAT_HEADER_ON);
            // On 80 mm paper the title is formatted with the second argument true, unlike the
            // header and date lines above.
            outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(dialogListener.fragment.printDetails.getString("header")) : BluetoothPrinter.formatLine80(dialogListener.fragment.printDetails.getString("header"), true)).getBytes());
            outputStream.write(BluetoothPrinter.Commands.FORMAT_HEADER_OFF);
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.FORMAT_DEFAULT);
            JSONArray body = dialogListener.fragment.printDetails.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                // Two-element rows are label and value pairs. In the value, {FEE} becomes the
                // total fee, {AMOUNT} the transfer amount and {TOTAL_AMOUNT} their sum, each
                // currency-formatted; for example, amount 50000 with fee 3500 gives 53500 before
                // formatting.
                if (body.getJSONArray(i).length() == 2) {
                    outputStream.write((width == 58 ? BluetoothPrinter.formatRow58(body.getJSONArray(i).getString(0), body.getJSONArray(i).getString(1).replace("{FEE}", dialogListener.fragment.prefs.formatCurrency(fee)).replace("{AMOUNT}", dialogListener.fragment.prefs.formatCurrency(dialogListener.fragment.selectedTransfer.getAmount())).replace("{TOTAL_AMOUNT}", dialogListener.fragment.prefs.formatCurrency(dialogListener.fragment.selectedTransfer.getAmount() + fee))) : BluetoothPrinter.formatRow80(body.getJSONArray(i).getString(0), body.getJSONArray(i).getString(1).replace("{FEE}", dialogListener.fragment.prefs.formatCurrency(fee)).replace("{AMOUNT}", dialogListener.fragment.prefs.formatCurrency(dialogListener.fragment.selectedTransfer.getAmount())).replace("{TOTAL_AMOUNT}", dialogListener.fragment.prefs.formatCurrency(dialogListener.fragment.selectedTransfer.getAmount() + fee)))).getBytes());
                } else {
                    // Any other row prints its first element as one line, clipped to 32 characters
                    // on 58 mm paper or 44 on 80 mm, so a 40-character text keeps 32 or all 40; a
                    // row with no elements throws JSONException and ends the receipt.
                    long length = body.getJSONArray(i).getString(0).length();
                    outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(body.getJSONArray(i).getString(0).substring(0, length > 32 ? 32 : (int) length)) : BluetoothPrinter.formatLine80(body.getJSONArray(i).getString(0).substring(0, length > 44 ? 44 : (int) length), false)).getBytes());
                    outputStream.write("\n".getBytes());
                }
            }
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.FORMAT_SECTION);
            outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(dialogListener.fragment.printDetails.getString("footer")) : BluetoothPrinter.formatLine80(dialogListener.fragment.printDetails.getString("footer"), true)).getBytes());
            outputStream.write("\n\n".getBytes());
            // The custom footer is printed only when non-empty, after the fixed footer from
            // printDetails.
            if (!footer.isEmpty()) {
                outputStream.write((width == 58 ? BluetoothPrinter.formatLine58(footer) : BluetoothPrinter.formatLine80(footer, true)).getBytes());
                outputStream.write("\n\n".getBytes());
            }
            outputStream.write("-----".getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.Commands.FORMAT_DEFAULT);
        } catch (IOException | JSONException e) {
            // Both I/O failures and malformed printDetails end the job here; bytes already written
            // stay sent, then the connection is reset.
            dialogListener.fragment.activity.runOnUiThread(() -> showPrintError(e));
        }
    }
}
