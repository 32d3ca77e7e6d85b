// Stand-in for the ML Kit code scanner (com.google.mlkit.vision.codescanner): scanning needs a
// camera and Google Play services, which a run here has not. What the run placed in front of the
// "camera" ([GmsBarcodeScanning.inFront]) is what a scan reads; with nothing there, the scan is
// cancelled, as when the user backs out.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int): Builder { formats = format; return this }
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> =
        GmsBarcodeScanning.inFront?.let { Tasks.forResult(Barcode(it)) } ?: Tasks.forCanceled()
}

object GmsBarcodeScanning {
    /** The text of the code in front of the camera, or null. */
    var inFront: String? = null

    /**
     * Context and options are ignored here, so every scan returns inFront, whereas ML Kit's client
     * scans only the formats the options set.
     */
    fun getClient(ctx: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
