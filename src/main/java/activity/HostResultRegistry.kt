/*
 * Maps request codes to result keys and holds, per key, the registered callback, the results that
 * no callback took yet, and whether a launch for the key is waiting for its result. A result
 * reaches a callback only once per launch: delivering it removes the key from launchedKeys.
 */
package activity

import android.app.Instrumentation
import android.content.Intent
import registry.CallbackEntry

class HostResultRegistry {
    val requestCodeToKey = HashMap<Int, String>()
    val keyToCallback = HashMap<String, CallbackEntry>()
    val pendingResults: MutableMap<String, Instrumentation.ActivityResult> = HashMap()
    val parsedPendingResults: MutableMap<String, Any?> = HashMap()
    val launchedKeys: MutableSet<String> = HashSet()

    /**
     * Answers false when the request code has no key. Otherwise the result goes to the key's
     * callback when the key is launched, or is kept in pendingResults under the key.
     */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = requestCodeToKey[requestCode] ?: return false
        val callback = keyToCallback[key]?.callback
        val result = Instrumentation.ActivityResult(resultCode, data)
        if (callback != null && launchedKeys.remove(key)) {
            callback.onResult(result)
        } else {
            pendingResults[key] = result
        }
        return true
    }
}
