package local.khang.punchlink

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** Ignores all events; connecting or unbinding makes the overlay reattach. */
class IslandAccessibilityService : AccessibilityService() {
    /**
     * Registering before reattaching lets the overlay see the service.
     */
    override fun onServiceConnected() {
        instance = this
        OverlayService.reattach()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        OverlayService.reattach()
        // Returning false means onRebind is not called on a later bind.
        return false
    }

    /**
     * This is non-null only between connect and unbind.
     */
    companion object {
        /** The connected service, or null if it isn't connected. */
        var instance: IslandAccessibilityService? = null
            private set
    }
}
