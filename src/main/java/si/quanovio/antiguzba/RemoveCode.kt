package si.quanovio.antiguzba

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Delete a code server-side. CodeLost means it is already gone (success). */
suspend fun removeCode(
    api: Api,
    code: String,
    onDeleted: () -> Unit,
    errState: MutableState<Boolean>,
) {
    try {
        api.deleteCode(code)
        onDeleted()
    } catch (e: CodeLost) {
        onDeleted()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errState.value = true
    }
}
