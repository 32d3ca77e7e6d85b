/*
 * Provides the Android side of platform services: an HTTP client, a QR scanner launcher, live
 * location as Compose state, image decoding and the system language. The location composable asks
 * for permission once. When access is granted, a disposable effect keyed on the grant subscribes
 * one listener to the network and GPS providers. That listener writes converted fixes into a
 * shared state and is removed when the effect is disposed.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/**
 * With expectSuccess off, error status codes come back as normal responses instead of exceptions,
 * so callers must check the status themselves.
 */
fun httpClient(): HttpClient = HttpClient(OkHttp) { expectSuccess = false }

/** Launches Google's bundled barcode scanner; result arrives async via the callback. */
@Composable fun rememberQrScanner(onResult: (String?) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // The remembered lambda below is built once per context, so it reads the latest onResult
    // through this holder rather than the one from the first composition.
    val cb = rememberUpdatedState(onResult)
    return remember(ctx) {
        {
            val opts = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
            // Cancel and failure both deliver null, so the callback cannot tell them apart.
            GmsBarcodeScanning.getClient(ctx, opts).startScan()
                .addOnSuccessListener { cb.value(it.rawValue) }
                .addOnCanceledListener { cb.value(null) }
                .addOnFailureListener { cb.value(null) }
        }
    }
}

/**
 * Live location via system services (no Play Services needed). Asks permission once, then
 * subscribes to network/GPS updates; network fixes are only used while no GPS fix arrived in the
 * last 10 s. State stays null until the first fix arrives or if the user denies.
 */
@SuppressLint("MissingPermission")
@Composable fun rememberLocation(): State<Fix?> {
    val ctx = LocalContext.current
    val st = remember { mutableStateOf<Fix?>(null) }
    // Starts true when either permission is already held, which skips the request dialog.
    var granted by remember { mutableStateOf(hasLocation(ctx)) }
    // Counts as granted if the user accepts at least one of the two permissions, e.g. coarse only.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        granted = r.values.any { it }
    }
    // Ask for location permission once if it is not granted yet.
    LaunchedEffect(Unit) { if (!granted) ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    // Reruns when granted flips to true, then subscribes; disposal or a rerun unregisters the
    // listener.
    DisposableEffect(granted) {
        if (!granted) return@DisposableEffect onDispose {}
        val lm = ctx.getSystemService(LocationManager::class.java)
        // Starting at 0 means network fixes are accepted until the first GPS fix arrives.
        var lastGps = 0L // time of the last GPS fix
        val listener = LocationListener { l ->
            val gps = l.provider == LocationManager.GPS_PROVIDER
            if (gps) lastGps = System.currentTimeMillis()
            // Example: a GPS fix at 0 s, then a network fix at 4 s is dropped and one at 12 s is
            // kept.
            if (gps || System.currentTimeMillis() - lastGps > 10_000) st.value = l.toFix()
        }
        try {
            // Network comes first, so its last known location seeds the state and GPS seeds it
            // only if network had none.
            for (p in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                if (lm.isProviderEnabled(p)) {
                    if (st.value == null) lm.getLastKnownLocation(p)?.let { st.value = it.toFix() }
                    // Requests updates every 1 s with no minimum distance, delivered on the main
                    // thread.
                    lm.requestLocationUpdates(p, 1_000L, 0f, listener, Looper.getMainLooper())
                }
            }
        } catch (e: SecurityException) {}
        onDispose { lm.removeUpdates(listener) }
    }
    return st
}

/**
 * Speed goes from m/s to km/h, so 25 m/s becomes 90.0; absent speed, bearing or accuracy become
 * null.
 */
private fun android.location.Location.toFix() = Fix(
    latitude, longitude,
    if (hasSpeed()) speed * 3.6 else null,
    if (hasBearing()) bearing.toDouble() else null,
    if (hasAccuracy()) accuracy.toDouble() else null,
    time,
)

private fun hasLocation(ctx: Context) =
    ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Yields null when the bytes cannot be decoded as an image.
 */
fun decodeImage(bytes: ByteArray): androidx.compose.ui.graphics.ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/** Language code of the phone's default locale (e.g. "fr"). */
fun systemLanguage(): String = java.util.Locale.getDefault().language
