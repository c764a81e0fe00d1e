/*
 * Barcode capture screen that reuses CaptureActivity unchanged under its own class.
 */
package com.syvofen.pos;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class CustomScannerActivity extends CaptureActivity {
}
