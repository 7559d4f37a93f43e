/*
 * Hosts the whole app: one AppController view model and RootScreen inside the app theme, drawn
 * edge to edge. A tapped session notification (OPEN_SESSION, on a cold start or while running)
 * becomes the controller's notification target, which the root screen consumes once the app may
 * be used. Coming back while a membership order waits for payment tells the subscription that the
 * user returned from the payment page.
 */
package com.alvefen.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.alvefen.mobile.navigation.RootScreen
import com.alvefen.mobile.navigation.SessionNotification

class MainActivity : ComponentActivity() {
    private val controller: AppController by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity has already handed its launch intent on.
        if (savedInstanceState == null) handle(intent)
        setContent {
            ConversationTheme {
                RootScreen(controller)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // The checkout opens in a browser; an order still pending means that is where the user was.
        val subscription = controller.accounts.subscription
        if (subscription.status?.pending != null) subscription.returnedFromPayment()
    }

    /**
     * Reads the notification's extras; without them the session URI
     * alvefen://session/<pairing>/<agent>/<id> is handed on as a pending link instead.
     */
    private fun handle(intent: Intent?) {
        if (intent?.action != MonitoringService.openAction) return
        val pairing = intent.getStringExtra(MonitoringService.pairingExtra)
        val agent = intent.getStringExtra(MonitoringService.agentExtra)
        val session = intent.getStringExtra(MonitoringService.sessionExtra)
        if (pairing != null && agent != null && session != null) {
            controller.notificationTarget = SessionNotification(SessionRef(agent, session), pairing)
        } else {
            controller.pendingDeepLink = intent.data
        }
    }
}
