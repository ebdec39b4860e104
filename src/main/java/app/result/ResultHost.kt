/*
 * The host of a mode-0 delivery: it holds the listener, handed in by the caller, that receives
 * the request code and its serializable payload.
 */
package app.result

import java.io.Serializable

class ResultHost(val listener: Listener) {
    fun interface Listener {
        fun onResult(requestCode: Int, payload: Serializable?)
    }
}
