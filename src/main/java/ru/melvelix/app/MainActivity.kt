/*
 * Initialises the session, the chat client and the chat store listener on each creation before
 * showing the Compose root. The chat link itself follows the activity's visible lifetime.
 */
package ru.melvelix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatStore
import ru.melvelix.app.data.Session

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.get(this)
        ChatClient.init(this)
        ChatStore.startListening()
        enableEdgeToEdge()
        setContent { AppRoot() }
    }

    // Chat link runs only between onStart and onStop.
    override fun onStart() { super.onStart(); ChatClient.start() }
    override fun onStop() { ChatClient.stop(); super.onStop() }
}
