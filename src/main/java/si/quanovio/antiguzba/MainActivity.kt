/*
 * Entry activity: sets up Prefs, Voice and PhoneAndroid with the application context, enables
 * edge-to-edge drawing, then composes App over PhoneAndroid.
 */
package si.quanovio.antiguzba

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(applicationContext)
        Voice.init(applicationContext)
        PhoneAndroid.attach(this)
        enableEdgeToEdge()
        // Runs last, so the composition sees the singletons already initialized.
        setContent { App(PhoneAndroid) }
    }
}
