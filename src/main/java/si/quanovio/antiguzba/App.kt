package si.quanovio.antiguzba

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun App(port: PhonePort) {
    Text(S.tabMap)
}
