package si.quanovio.antiguzba

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlinx.coroutines.flow.FlowCollector

/** Bump the reload counter on RESUME after having been away, unless there are
 * no failures AND a success was recorded within the last minute. */
class ResumeReloadCollector(private val away: Ref.BooleanRef, private val fails: MutableIntState,
                                   private val okAtMs: MutableState<Long>, private val reload: MutableIntState) :
    FlowCollector<Lifecycle.State> {
    override suspend fun emit(value: Lifecycle.State) {
        // Any state below RESUMED counts as away.
        if (value < Lifecycle.State.RESUMED) { away.element = true; return }
        // A repeated RESUMED without leaving first does nothing.
        if (!away.element) return
        away.element = false
        // okAtMs 0 means no success yet. E.g. success at 1000000, resume at 1070000: 70 s > 60 s,
        // so reload.
        if (fails.intValue > 0 || okAtMs.value == 0L ||
            Clock.System.now().toEpochMilliseconds() - okAtMs.value > 60_000L) reload.intValue++
    }
}
