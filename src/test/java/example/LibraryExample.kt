/*
 * The README's example of the two library classes: builds a coroutine context with CombinedContext
 * and runs ResultDispatcher in each of its modes, printing what they give. It runs under
 * Robolectric, since ResultDispatcher builds Intents:
 *   mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example

import activity.HostResultRegistry
import android.app.Instrumentation
import android.content.IntentSender
import app.context.CombinedContext
import app.result.ResultDispatcher
import app.result.ResultHost
import contract.ImmediateResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.CallbackEntry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    /**
     * The companion object is both the element's key and the key given to
     * AbstractCoroutineContextElement, so context[Retries] looks up by the companion; as data
     * classes, elements compare by value.
     */
    data class Name(val name: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
    }

    data class Retries(val count: Int) : AbstractCoroutineContextElement(Retries) {
        companion object Key : CoroutineContext.Key<Retries>
    }

    data class Priority(val level: Int) : AbstractCoroutineContextElement(Priority) {
        companion object Key : CoroutineContext.Key<Priority>
    }

    @Test
    fun run() {
        // Nested to the left: the inner context holds Name and Retries, and Priority is added on
        // the outside.
        val context = CombinedContext(CombinedContext(Name("sync"), Retries(3)), Priority(1))
        println("context: $context")
        println("get(Retries): ${context[Retries]}")
        println("plus Name(backup): ${context + Name("backup")}")
        println("minusKey(Retries): ${context.minusKey(Retries)}")
        // The lambda ignores each element and adds one, so the printed number counts the elements
        // the fold visits.
        println("fold: ${context.fold(0) { count, _ -> count + 1 }} elements")
        // The same three elements in another order, so the printed comparison shows whether
        // equality depends on order.
        val reordered = CombinedContext(CombinedContext(Priority(1), Name("sync")), Retries(3))
        println("equals $reordered: ${context == reordered}")

        val host = ResultHost { requestCode, payload -> println("mode 0: host got $requestCode -> $payload") }
        ResultDispatcher(host, 5, "picked.json").run()

        val registry = HostResultRegistry()
        // Request code 7, used by the dispatches below, maps to the key pick, whose callback is
        // set next and which is marked as launched.
        registry.requestCodeToKey[7] = "pick"
        // Result code 0 is Activity.RESULT_CANCELED, and the extra read here is the name
        // AndroidX's StartIntentSenderForResult contract uses for a failed IntentSender's
        // exception.
        registry.keyToCallback["pick"] = CallbackEntry { value ->
            val text = if (value is Instrumentation.ActivityResult) {
                "cancelled=${value.resultCode == 0}, " + value.resultData.getSerializableExtra(
                    "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"
                )
            } else {
                "$value"
            }
            println("registry callback got $text")
        }
        registry.launchedKeys.add("pick")
        ResultDispatcher(registry, 7, ImmediateResult("photo.jpg"), 1).run()
        ResultDispatcher(registry, 7, ImmediateResult("photo.jpg"), 1).run()
        println("mode 1 twice: the second is not passed on; launched keys now ${registry.launchedKeys}")
        // pick is marked as launched again so the mode-2 dispatch starts from the same state as
        // the first mode-1 one.
        registry.launchedKeys.add("pick")
        ResultDispatcher(registry, 7, IntentSender.SendIntentException("no sender"), 2).run()
    }
}
