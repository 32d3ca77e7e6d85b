package si.quanovio.antiguzba

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Request a fresh code from the server; show it, or show an error. */
suspend fun fetchNewCode(
    api: Api,
    codeState: MutableState<String?>,
    msgState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val c = api.createCode()
        setCode(codeState, c)
        msgState.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        msgState.value = S.failed
    }
    // Runs after success and after any caught failure, so the busy flag clears either way.
    busyState.value = false
}
