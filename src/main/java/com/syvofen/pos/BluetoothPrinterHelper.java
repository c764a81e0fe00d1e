/*
 * Finds bonded Bluetooth devices that look like receipt printers, and prints one transaction
 * receipt to a device over an RFCOMM serial socket. printTransaction reads paper size, logo and
 * brand settings from SharedPreferences and fills an EscPosBuilder in a fixed order: logo, header,
 * store info, optional cancel banner, details, items, totals and footer. It then sends the whole
 * buffer in one write and closes the stream and socket. getPairedPrinters returns BluetoothDevice
 * values of the kind printTransaction takes, and the two methods share only the constant UUID and
 * the single instance.
 */
package com.syvofen.pos;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BluetoothPrinterHelper {

    // Serial Port Profile UUID used by Bluetooth thermal printers
    private static final UUID PRINTER_UUID;

    /**
     * Single shared instance; the private constructor below stops any other instance from being
     * created.
     */
    public static final BluetoothPrinterHelper INSTANCE = new BluetoothPrinterHelper();

    static {
        UUID uuid = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        PRINTER_UUID = uuid;
    }

    private BluetoothPrinterHelper() {
    }

    /**
     * Keeps the aspect ratio by scaling the height by targetWidth/width, using float division so
     * the ratio is not truncated to zero. For example, a 400x200 logo scaled to 192 gets a height
     * of 200/400*192 = 96. The cast truncates any fraction.
     */
    private final Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, (int) ((float) bitmap.getHeight() / bitmap.getWidth() * targetWidth), true);
        return scaled;
    }

    /**
     * Returns an empty list when, on Android 12 or later, BLUETOOTH_CONNECT is not granted, when
     * there is no adapter or it is disabled, when the bonded set is null, or when any exception is
     * thrown. Otherwise it returns the bonded devices that pass the name or class filter, in the
     * order the set iterates.
     */
    public final List<BluetoothDevice> getPairedPrinters(Context context) {
        context.getClass();
        List<BluetoothDevice> printers = CollectionsKt.emptyList();
        try {
            // Below API 31 (S) no runtime connect permission exists, so the check is skipped
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    return printers;
                }
                if (!defaultAdapter.isEnabled()) {
                    return printers;
                }
                Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
                if (bondedDevices != null) {
                    ArrayList<BluetoothDevice> matches = new ArrayList<>();
                    for (BluetoothDevice bluetoothDevice : bondedDevices) {
                        String deviceName;
                        int deviceClass;
                        int majorDeviceClass;
                        // Each property is read in its own try block, so a SecurityException on
                        // one read falls back to a default without dropping the device. A name of
                        // "" keeps the contains checks from failing on null.
                        try {
                            deviceName = bluetoothDevice.getName();
                            if (deviceName == null) {
                                deviceName = "";
                            }
                        } catch (SecurityException e) {
                            deviceName = "";
                        }
                        try {
                            BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                            deviceClass = bluetoothClass != null ? bluetoothClass.getDeviceClass() : 0;
                        } catch (SecurityException e) {
                            deviceClass = 0;
                        }
                        try {
                            BluetoothClass btClass = bluetoothDevice.getBluetoothClass();
                            majorDeviceClass = btClass != null ? btClass.getMajorDeviceClass() : 0;
                        } catch (SecurityException e) {
                            majorDeviceClass = 0;
                        }
                        // Match by name, or by class: imaging printer (0x680) or uncategorized major class (0x1F00)
                        if (!StringsKt.contains(deviceName, "RPP02", true) && !StringsKt.contains(deviceName, "RPP-02", true) && !StringsKt.contains(deviceName, "printer", true) && !StringsKt.contains(deviceName, "thermal", true) && deviceClass != 1664 && majorDeviceClass != BluetoothClass.Device.Major.UNCATEGORIZED) {
                            // A device is kept if any single test passes, and the name tests
                            // ignore case. When the class is null or can't be read, both class
                            // values become 0, which matches neither 1664 nor UNCATEGORIZED, so
                            // only the name can qualify that device.
                            continue;
                        }
                        matches.add(bluetoothDevice);
                    }
                    // The empty default is replaced only when getBondedDevices returned a set.
                    printers = matches;
                }
            }
        } catch (Exception e) {
            // Any failure falls back to the empty list
        }
        return printers;
    }

    /**
     * Returns true after the receipt bytes are written and flushed. Returns false if an
     * IOException occurs while connecting, getting the stream or writing. Any other Throwable is
     * rethrown after the stream and socket are closed.
     */
    public final boolean printTransaction(Context context, BluetoothDevice bluetoothDevice, Transaction transaction, String branchName, String address, String phone, String cashierName, String cashierInfo) {
        // getClass() on a null argument throws NullPointerException, so every argument is checked
        // before a socket is opened.
        context.getClass();
        bluetoothDevice.getClass();
        transaction.getClass();
        branchName.getClass();
        address.getClass();
        phone.getClass();
        cashierName.getClass();
        cashierInfo.getClass();
        BluetoothSocket bluetoothSocket = null;
        OutputStream outputStream = null;
        try {
            // Uses the serial-port UUID. connect() blocks until the link is up or throws
            // IOException, which leads to the false return.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            SharedPreferences prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
            String paperSize = prefs.getString("printer_paper_size", "58mm");
            if (paperSize == null) {
                paperSize = "58mm";
            }
            // Only the exact string "80mm" selects 48 columns. Any other stored value, including
            // unknown ones, gives 32.
            int width = Intrinsics.areEqual(paperSize, "80mm") ? 48 : 32;
            EscPosBuilder builder = new EscPosBuilder(width);
            builder.initPrinter();
            boolean logoEnabled = prefs.getBoolean("show_receipt_logo", true);
            String logoPath = prefs.getString("custom_receipt_logo_path", "");
            String safeLogoPath = logoPath != null ? logoPath : "";

            // The logo is on by default but printed only when a non-empty path is stored and the
            // file exists.
            if (logoEnabled && safeLogoPath.length() > 0) {
                File logoFile = new File(safeLogoPath);
                if (logoFile.exists()) {
                    // A failure to decode or print the logo is only logged, so the rest of the
                    // receipt still prints without it.
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                        if (bitmap != null) {
                            // 6 pixels per column: 48*6 = 288 and 32*6 = 192.
                            int targetWidth = width == 48 ? 288 : 192;
                            Bitmap scaledBitmap = scaleBitmap(bitmap, targetWidth);
                            builder.alignCenter();
                            builder.printImage(scaledBitmap);
                            builder.printNewLine();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String brandName = prefs.getString("brand_name", "");
            // getString already defaults to "", so the fallback brand here applies only to a null
            // result. The blank check below covers the empty case.
            String displayBrand = brandName != null ? brandName : "SampleMart STORE";

            // A blank brand, or the "Mode Offline" placeholder, is printed as the fallback store
            // name.
            if (StringsKt.isBlank(displayBrand) || Intrinsics.areEqual(displayBrand, "Mode Offline")) {
                displayBrand = "SampleMart STORE";
            }

            // A branch equal to the brand (ignoring case), or "Pusat", is cleared, so the header
            // shows the brand alone.
            if (StringsKt.equals(branchName, displayBrand, true)) {
                branchName = "";
            } else if (StringsKt.equals(branchName, "Pusat", true)) {
                branchName = "";
            }

            builder.alignCenter();
            builder.setBold(true);
            builder.setTextSizeNormal();

            if (branchName.length() > 0) {
                String combinedName = displayBrand + " - " + branchName;
                // Length is measured before upper-casing. For example, at 32 columns "SampleMart
                // STORE - Cabang Timur" has 16+3+12 = 31 characters, so it fits on one line; a
                // longer pair is split onto two lines.
                if (combinedName.length() <= width) {
                    String headerText = combinedName.toUpperCase(Locale.ROOT);
                    builder.printText(headerText);
                    builder.printNewLine();
                } else {
                    String brandText = displayBrand.toUpperCase(Locale.ROOT);
                    builder.printText(brandText);
                    builder.printNewLine();
                    String branchText = branchName.toUpperCase(Locale.ROOT);
                    builder.printText(branchText);
                    builder.printNewLine();
                }
            } else {
                String brandOnlyText = displayBrand.toUpperCase(Locale.ROOT);
                builder.printText(brandOnlyText);
                builder.printNewLine();
            }

            builder.printNewLine();
            builder.setBold(false);
            builder.setTextSizeNormal();

            if (address.length() > 0) {
                builder.printText(address);
                builder.printNewLine();
            }

            if (phone.length() > 0) {
                builder.printText("Telp: " + phone);
                builder.printNewLine();
            }

            builder.printNewLine();
            builder.printDivider();
            // The large banner appears only for "Cancelled" or "Batal" in any case. "Batal
            // Sebagian" does not get a banner.
            if (StringsKt.equals(transaction.getStatus(), "Cancelled", true) || StringsKt.equals(transaction.getStatus(), "Batal", true)) {
                builder.alignCenter();
                builder.setBold(true);
                builder.setTextSizeLarge();
                builder.printText("BATAL");
                builder.printNewLine();
                builder.setTextSizeNormal();
                builder.setBold(false);
                builder.printDivider();
            }

            builder.alignLeft();
            builder.printText("No: " + transaction.getInvoiceNumber());
            builder.printNewLine();
            builder.printText("Tgl: " + transaction.getCreatedAt());
            builder.printNewLine();
            // Cashier info is appended on the same line and skipped when blank or "-". The single
            // newline comes after both.
            builder.printText("Kasir: " + cashierName);

            if (!StringsKt.isBlank(cashierInfo) && !Intrinsics.areEqual(cashierInfo, "-")) {
                builder.printText(" (" + cashierInfo + ")");
            }

            builder.printNewLine();

            String customerName = transaction.getCustomerName();
            // Names stored as the literal text "null" are treated as absent, as well as real null
            // and blank values.
            if (customerName != null && !StringsKt.isBlank(customerName) && !Intrinsics.areEqual(transaction.getCustomerName(), "null")) {
                builder.printText("Pelanggan: " + transaction.getCustomerName());
                builder.printNewLine();
            }

            builder.printDivider();
            // Rupiah format with no fraction digits. Each formatted value has "Rp" removed and is
            // trimmed, so the code can add its own "Rp " prefix or leave it off.
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            currencyFormat.setMaximumFractionDigits(0);

            for (TransactionItem item : transaction.getItems()) {
                builder.alignLeft();
                builder.printText(item.getProductName());
                builder.printNewLine();

                // Math.abs(x) <= Double.MAX_VALUE rejects NaN and infinite values
                double unitPrice = item.getPrice() + (Math.abs(item.getDiscount()) <= Double.MAX_VALUE ? item.getDiscount() : 0.0d);
                // The printed unit price is the item price plus its per-unit discount. For
                // example, price 9000 and discount 1000 give 10000, and with quantity 3 the line
                // total is 30000.
                double totalPrice = unitPrice * item.getQuantity();
                int qty = item.getQuantity();
                String priceStr = currencyFormat.format(unitPrice);

                // The left column reads like "3 x 10.000", with no currency symbol.
                String leftText = qty + " x " + StringsKt.trim(StringsKt.replace(priceStr, "Rp", "", false)).toString();
                String rightText = currencyFormat.format(totalPrice);

                builder.printLeftRight(leftText, StringsKt.trim(StringsKt.replace(rightText, "Rp", "", false)).toString());

                // The returned-quantity line uses the transaction's cancel reason, which falls
                // back to "Dibatalkan" when null.
                if (item.getReturnedQuantity() > 0) {
                    String reason = transaction.getCancelReason();
                    if (reason == null) reason = "Dibatalkan";
                    builder.alignLeft();
                    builder.printText("- " + item.getReturnedQuantity() + " (Batal: " + reason + ")");
                    builder.printNewLine();
                }

                // Item notes are printed only for cancelled or partly cancelled transactions, and
                // only when the note is not blank and not the literal text "null".
                if ((StringsKt.equals(transaction.getStatus(), "Cancelled", true) ||
                        StringsKt.equals(transaction.getStatus(), "Batal", true) ||
                        StringsKt.equals(transaction.getStatus(), "Batal Sebagian", true)) &&
                        !StringsKt.isBlank(item.getNote()) &&
                        !Intrinsics.areEqual(item.getNote(), "null")) {
                    builder.alignLeft();
                    builder.printText(" * " + item.getNote());
                    builder.printNewLine();
                }
            }

            builder.printDivider();

            // Adds discount times quantity for each item and skips non-finite discounts. For
            // example, two items each discounted 1000 with quantity 3 and 1 give 4000.
            double totalDiscount = 0.0;
            for (TransactionItem lineItem : transaction.getItems()) {
                totalDiscount += Math.abs(lineItem.getDiscount()) <= Double.MAX_VALUE ? lineItem.getDiscount() * lineItem.getQuantity() : 0.0d;
            }
            double transactionDiscount = Math.abs(transaction.getDiscount()) <= Double.MAX_VALUE ? transaction.getDiscount() : 0.0d;
            // Without item discounts, fall back to the transaction-level discount
            if (!(totalDiscount > 0.0d)) {
                totalDiscount = transactionDiscount;
            }
            // The subtotal adds a positive finite discount back onto the total. For example, total
            // 27000 plus discount 3000 gives 30000. Zero or negative discounts leave it equal to
            // the total.
            double subtotalPrice = transaction.getTotalAmount() + (Math.abs(totalDiscount) <= Double.MAX_VALUE && totalDiscount > 0.0d ? totalDiscount : 0.0d);

            // SUBTOTAL and DISKON lines appear only under the same positive, finite discount
            // condition used for the subtotal.
            if (Math.abs(totalDiscount) <= Double.MAX_VALUE && totalDiscount > 0.0d) {
                String subStr = currencyFormat.format(subtotalPrice);
                String subtotalFormatted = StringsKt.trim(StringsKt.replace(subStr, "Rp", "", false)).toString();
                String discStr = currencyFormat.format(totalDiscount);
                String discountFormatted = StringsKt.trim(StringsKt.replace(discStr, "Rp", "", false)).toString();
                builder.printLeftRight("SUBTOTAL:", "Rp " + subtotalFormatted);
                builder.printLeftRight("DISKON:", "-Rp " + discountFormatted);
            }

            String totalStr = currencyFormat.format(transaction.getTotalAmount());
            String totalFormatted = StringsKt.trim(StringsKt.replace(totalStr, "Rp", "", false)).toString();
            String cashStr = currencyFormat.format(transaction.getCashReceived());
            String cashFormatted = StringsKt.trim(StringsKt.replace(cashStr, "Rp", "", false)).toString();
            String changeStr = currencyFormat.format(transaction.getChangeReturned());
            String changeFormatted = StringsKt.trim(StringsKt.replace(changeStr, "Rp", "", false)).toString();

            builder.printLeftRight("TOTAL:", "Rp " + totalFormatted);
            builder.printLeftRight("BAYAR:", "Rp " + cashFormatted);
            builder.printLeftRight("KEMBALI:", "Rp " + changeFormatted);

            // The payment method is printed upper-cased with Locale.ROOT, so the device language
            // does not change the result.
            String method = transaction.getPaymentMethod().toUpperCase(Locale.ROOT);
            builder.printLeftRight("METODE:", method);

            builder.printDivider();
            builder.alignCenter();
            builder.printText("Terima Kasih");
            builder.printNewLine();
            builder.printText("Selamat Berbelanja Kembali");
            builder.printNewLine();
            builder.feedPaper(4);

            // The whole receipt is built in memory first, so nothing reaches the printer if
            // building throws.
            outputStream.write(builder.build());
            outputStream.flush();
        } catch (IOException e) {
            // On an I/O failure, the stream is closed before the socket, and close errors are only
            // logged before returning false.
            e.printStackTrace();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            return false;
        } catch (Throwable error) {
            // Any other error releases the same resources, then propagates to the caller
            // unchanged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            throw error;
        }
        // On success, both resources are closed. A failure while closing is only logged, and the
        // method still returns true.
        try {
            outputStream.close();
            bluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
