package si.quanovio.antiguzba

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Move an old code to a new one and show the new code.
  * CodeLost means the old code is no longer valid. */
suspend fun moveCode(
    api: Api,
    old: String,
    codeState: MutableState<String?>,
    msgState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    adoptState: MutableState<String?>,
) {
    try {
        val c = api.move(old)
        setCode(codeState, c)
        msgState.value = S.moved
    } catch (e: CodeLost) {
        msgState.value = S.lost
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        msgState.value = S.failed
    }
    // Both flags reset after every caught outcome, so the adopt prompt closes even on failure.
    busyState.value = false
    adoptState.value = null
}
