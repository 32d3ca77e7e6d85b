/*
 * Runs a Compose screen for joining a bonus scheme with a stored code. BonusScreen reads the code
 * from Prefs. With no code, it shows a consent notice or the HaveCode form. With a code, it shows
 * Summary. A code that is scanned or typed is not stored directly: it becomes the adopt candidate,
 * and a confirm dialog must pass it to moveCode first. The screen keeps its values in MutableState
 * holders and passes the holders themselves to fetchNewCode, moveCode and removeCode, so that
 * those suspend calls can change what the screen shows.
 */
package si.quanovio.antiguzba

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import kotlinx.coroutines.launch

/**
 * Prefs key for the code. The first read in BonusScreen and both setCode functions use this same
 * key, so they stay in agreement.
 */
private const val KEY = "agz_code"

/** Shows [c] as the code and stores it, as the screen does. */
fun setCode(state: MutableState<String?>, c: String) { state.value = c; Prefs.set(KEY, c) }

/**
 * Adds a warning-sign prefix to the text and shows it full width on a tinted background. HaveCode
 * uses it for the move warning.
 */
@Composable
fun Warn(text: String) {
    Text("⚠ $text", modifier = Modifier.fillMaxWidth().background(Color(0xFFFEF3C7)).padding(10.dp), color = Color(0xFF78350F))
}

@Composable
fun BonusScreen(api: Api) {
    // The code is read from Prefs only once, on first composition. After that, the state holder is
    // the source the screen draws from.
    val codeState = remember { mutableStateOf(Prefs.get(KEY)) }
    var code by codeState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    var have by remember { mutableStateOf(false) } // consent -> enter/scan own code
    val adoptState = remember { mutableStateOf<String?>(null) } // candidate to adopt (confirm)
    var adopt by adoptState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // Keeps the in-memory code and the stored preference in step. Create and adopt do the same
    // through the top-level setCode.
    fun setCode(c: String?) { code = c; Prefs.set(KEY, c) }

    // A null scan result is ignored. A scanned text that findCode rejects shows S.scanBad. A match
    // closes the HaveCode form and opens the adopt dialog without storing anything yet.
    val scanner = rememberQrScanner { txt ->
        if (txt != null) { val c = findCode(txt); if (c != null) { have = false; adopt = c } else msg = S.scanBad }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
        }
        Text(S.bonusTitle, style = MaterialTheme.typography.headlineSmall)
        // Partner info hub (opens the partners page in the user's language).
        val uriHandler = LocalUriHandler.current
        // The user's language from L.current is appended to the page address. runCatching discards
        // any failure to open it, so the button then does nothing.
        OutlinedButton(onClick = { runCatching { uriHandler.openUri("https://app.bonus-partners.example/partners.html?lang=${L.current}") } }, modifier = Modifier.fillMaxWidth()) { Text(S.partners + " ↗") }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // Copied to a local so the null check smart-casts it. The delegated property code cannot
        // be smart-cast.
        val c = code
        if (c == null) {
            if (!have) {
                // Consent notice.
                Text(S.intro)
                S.consent.forEach { Text("• $it", fontSize = 14.sp) }
                // busy is set before the coroutine starts, so the button is disabled at once. This
                // screen never sets busy back to false itself; busyState goes to fetchNewCode.
                Button(onClick = { busy = true; scope.launch { fetchNewCode(api, codeState, msgState, busyState) } }, enabled = !busy) { Text(S.join) }
                OutlinedButton(onClick = { have = true; msg = null }) { Text(S.have) }
            } else {
                HaveCode(scanner, onCode = { adopt = it }, onBad = { msg = S.bad }, onCancel = { have = false })
            }
        } else {
            // Both callbacks clear the code in memory and in Prefs. The next composition then
            // falls back to the consent branch and shows the matching message.
            Summary(api, c, onLost = { setCode(null); msg = S.lost }, onDeleted = { setCode(null); msg = S.deleted })
        }
    }

    // The dialog is shown while adopt is non-null. Dismissing it or pressing cancel only clears
    // the candidate. The title shows at most the first eight characters, and take returns a
    // shorter candidate whole.
    adopt?.let { cand ->
        AlertDialog(onDismissRequest = { adopt = null },
            confirmButton = { Button(onClick = { busy = true; scope.launch { moveCode(api, cand, codeState, msgState, busyState, adoptState) } }, enabled = !busy) { Text(S.use) } },
            dismissButton = { TextButton(onClick = { adopt = null }) { Text(S.cancel) } },
            title = { Text(S.adoptQ.replace("%s", cand.take(8))) },
            text = { Text(S.moveWarn) })
    }
}

/**
 * Gets a code from the user. If scanner is non-null it offers a scan button, otherwise it shows
 * S.scanNone. Typed text goes through findCode: a match goes to onCode, and no match goes to
 * onBad.
 */
@Composable
private fun HaveCode(scanner: (() -> Unit)?, onCode: (String) -> Unit, onBad: () -> Unit, onCancel: () -> Unit) {
    // Kept only while this form is in composition, so cancelling and reopening starts with an
    // empty field.
    var typed by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(S.have, style = MaterialTheme.typography.titleMedium)
        Warn(S.moveWarn)
        if (scanner != null) {
            Button(onClick = scanner) { Text(S.scan) }
            Text(S.scanHint, fontSize = 13.sp)
        } else Text(S.scanNone, fontSize = 13.sp)
        OutlinedTextField(value = typed, onValueChange = { typed = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(S.manual) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { val cand = findCode(typed); if (cand != null) onCode(cand) else onBad() }) { Text(S.use) }
            TextButton(onClick = onCancel) { Text(S.cancel) }
        }
    } }
}

@Composable
private fun Summary(api: Api, code: String, onLost: () -> Unit, onDeleted: () -> Unit) {
    // Keyed on code, so a different code resets the totals to null and shows the loading row
    // again. A retry does not reset them, so earlier totals stay visible.
    var sum by remember(code) { mutableStateOf<Summary?>(null) }
    val errState = remember { mutableStateOf(false) }
    var err by errState
    var sure by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var reload by remember { mutableStateOf(0) }

    // Restarts whenever code changes or reload is incremented by the retry button. Each run first
    // clears the error flag. CodeLost is caught before the general Exception clause, so a lost
    // code takes the onLost path instead of the retry path.
    LaunchedEffect(code, reload) {
        err = false
        try { sum = api.summary(code) }
        catch (e: CodeLost) { onLost() }
        catch (e: Exception) { err = true }
    }

    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The QR image and the copy button both use codeLink(code), not the raw code. The raw code
        // is only shown as text.
        val link = codeLink(code)
        Image(painter = rememberQrCodePainter(link), contentDescription = "QR", modifier = Modifier.size(220.dp).background(Color.White).padding(8.dp))
        Text(code, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        Text(S.qrHint, fontSize = 13.sp)
        // copied is not keyed to code, so after one copy the label stays on S.copied for the rest
        // of this composition.
        TextButton(onClick = { clip.setText(AnnotatedString(link)); copied = true }) { Text(if (copied) S.copied else S.copy) }
    } }

    // The error row takes priority. The spinner appears only when there is no error and no totals
    // have loaded.
    if (err) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(S.failed, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { reload++ }) { Text(S.retry) }
    } else if (sum == null) Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text("  " + S.totalsLoading, color = Color.Gray, fontSize = 14.sp)
    }

    sum?.let { s ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Total(s.trips.toString(), S.trips); Total(fmt1(s.km), S.km); Total(fmt1(s.kmMotorway), S.kmNap)
        }
        // This line appears only when followedMonth is present. format3 fills the %d slots in
        // order: the month, then the trip rule, then the points rule.
        s.followedMonth?.let { Text(S.follow.format3(it, s.ruleTrips, s.rulePoints)) }
    }

    Text(S.mockNote, color = Color.Gray, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    // The delete button needs two presses. The first only sets sure, which changes the label to
    // S.deleteSure. The second starts removeCode with onDeleted and errState.
    Button(onClick = { if (!sure) sure = true else scope.launch { removeCode(api, code, onDeleted, errState) } },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(if (sure) S.deleteSure else S.delete) }
}

@Composable private fun Total(v: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(v, style = MaterialTheme.typography.headlineMedium); Text(label, fontSize = 12.sp) }
}
/**
 * Cuts the value to one decimal place toward zero rather than rounding. For example, 12.37 becomes
 * 123.7, then 123, then "12.3", and 5.0 gives "5.0".
 */
private fun fmt1(v: Double): String = ((v * 10).toLong() / 10.0).toString()
/**
 * Each replaceFirst fills the leftmost "%d" still in the string. If there are fewer than three
 * placeholders, the extra values are dropped. Any further placeholders stay in the text.
 */
private fun String.format3(a: Int, b: Int, c: Int): String {
    // simple positional replace of three %d
    return replaceFirst("%d", a.toString()).replaceFirst("%d", b.toString()).replaceFirst("%d", c.toString())
}
