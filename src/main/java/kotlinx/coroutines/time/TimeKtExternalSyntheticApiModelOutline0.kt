/*
 * Holds static helpers that forward one call each: a keyed cache read and a service's foreground
 * start, which takes an explicit service type.
 */
package kotlinx.coroutines.time

import android.app.Notification

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

import org.zenvonor.recording.RecordDataService

public object `TimeKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun getCached(receiver: `ClassValueCtorCache$cache$1`, classValue: Class<*>): Any? {
        return receiver[classValue]
    }

    /**
     * Uses the three-argument startForeground, so the caller must supply a foreground service
     * type.
     */
    @JvmStatic
    public fun startForeground(
        receiver: RecordDataService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) {
        receiver.startForeground(id, notification, foregroundServiceType)
    }
}
