/*
 * Test helper: launches MainActivity as Android does, by default as the launcher starts it, and
 * calls its two channels as the Dart side does, over the stand-in messenger; toDart keeps each call
 * that Android makes to Dart.
 */
package com.telnovik.checklist

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DartSide(launch: Intent? = null) {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val activity: MainActivity get() = controller.get()
    val toDart = mutableListOf<String>()

    init {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartListener { _, call -> toDart += "${call.method}(${call.arguments})" }
    }

    /** Sends a call and returns its answer at once, which stays unanswered while the call waits. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.telnovik.checklist/$channel", MethodCall(method, arguments), answer)
        return answer
    }

    /** Sends a call and waits up to two seconds for its value. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val answer = send(channel, method, arguments)
        val until = System.currentTimeMillis() + 2000
        while (!answer.answered && System.currentTimeMillis() < until) {
            idle()
            Thread.sleep(5)
        }
        assertTrue("$method answered", answer.answered)
        return answer.value
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    class Answer : MethodChannel.Result {
        @Volatile var answered = false
        var value: Any? = null

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode"; answered = true }
        override fun notImplemented() { value = NOT_IMPLEMENTED; answered = true }
    }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}
