/*
 * Packages one deferred result delivery as a Runnable, with mode choosing the path. Mode 0 hands a
 * serializable payload to a ResultHost listener, mode 1 routes an ImmediateResult through a
 * HostResultRegistry, and any other mode delivers a cancelled result that carries an
 * IntentSender.SendIntentException. The first public constructor fixes mode 0 for a ResultHost,
 * and the second passes its mode through for a HostResultRegistry.
 */
package app.result

import activity.HostResultRegistry
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import contract.ImmediateResult
import registry.CallbackEntry
import java.io.Serializable

class ResultDispatcher private constructor(
    val mode: Int,
    val target: Any,
    val requestCode: Int,
    val payload: Any?
) : Runnable {
    constructor(target: ResultHost, requestCode: Int, payload: Serializable?) : this(
        0,
        target,
        requestCode,
        payload
    )

    constructor(target: HostResultRegistry, requestCode: Int, payload: Any?, mode: Int) : this(
        mode,
        target,
        requestCode,
        payload
    )

    override fun run() {
        when (mode) {
            0 -> (target as ResultHost).listener.onResult(
                requestCode,
                payload as Serializable?
            )

            1 -> dispatchActivityResult(
                target as HostResultRegistry,
                requestCode,
                payload as ImmediateResult
            )

            else -> (target as HostResultRegistry).dispatchResult(
                requestCode,
                Activity.RESULT_CANCELED,
                Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        payload as IntentSender.SendIntentException
                    )
            )
        }
    }

    companion object {
        private fun dispatchActivityResult(
            registry: HostResultRegistry,
            requestCode: Int,
            pendingResult: ImmediateResult
        ) {
            // A request code with no mapped key is dropped without any delivery.
            val key = registry.requestCodeToKey[requestCode]
            if (key == null) return

            val info: CallbackEntry? = registry.keyToCallback[key]

            // No callback registered yet: keep the result until one is
            if (info?.callback == null) {
                // The raw pending entry is removed and the parsed value is kept under the same key
                // in parsedPendingResults.
                registry.pendingResults.remove(key)
                registry.parsedPendingResults[key] = pendingResult.value
                return
            }

            val callback = info.callback
            // The callback fires only if the key was still in launchedKeys, and removing the key
            // there means a repeated delivery for it is not passed on.
            if (registry.launchedKeys.remove(key)) {
                callback.onResult(pendingResult.value)
            }
        }
    }
}
