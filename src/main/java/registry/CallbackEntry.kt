/*
 * The registration of one result key: the callback that receives its value, which may still be
 * absent while the key waits for a callback.
 */
package registry

class CallbackEntry(val callback: Callback?) {
    fun interface Callback {
        fun onResult(value: Any?)
    }
}
