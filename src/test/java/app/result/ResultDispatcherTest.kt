/*
 * Drives ResultDispatcher in each delivery mode. Mode 0 goes to a ResultHost listener. Mode 1
 * hands an ImmediateResult's value to the key's callback once per launch, or parks it in
 * parsedPendingResults. Other modes deliver a cancelled ActivityResult that carries the exception.
 * The last test checks HostResultRegistry.dispatchResult on its own.
 */
package app.result

import activity.HostResultRegistry
import android.app.Activity
import android.app.Instrumentation
import android.content.IntentSender
import contract.ImmediateResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.CallbackEntry

@RunWith(RobolectricTestRunner::class)
class ResultDispatcherTest {
    private val received = mutableListOf<Any?>()
    /**
     * Only request code 7 is mapped, to "pick"; the tests use 8 as the code that has no key.
     */
    private val registry = HostResultRegistry().apply { requestCodeToKey[7] = "pick" }

    @Test
    fun modeZeroGoesToTheHostListener() {
        ResultDispatcher(ResultHost { code, payload -> received += code to payload }, 5, "x").run()
        assertEquals(listOf(5 to "x"), received)
    }

    @Test
    fun modeOneIsDeliveredOnceToALaunchedKey() {
        registry.keyToCallback["pick"] = CallbackEntry { received += it }
        // Marks a launch waiting for its result. The first run removes the mark, so the second
        // value "b" never reaches the callback.
        registry.launchedKeys += "pick"
        ResultDispatcher(registry, 7, ImmediateResult("a"), 1).run()
        ResultDispatcher(registry, 7, ImmediateResult("b"), 1).run()
        assertEquals(listOf<Any?>("a"), received)
    }

    @Test
    fun modeOneIsDroppedOrKeptWithoutACallback() {
        // Code 8 has no key, so the value is dropped and nothing is parked.
        ResultDispatcher(registry, 8, ImmediateResult("lost"), 1).run()
        assertTrue(registry.parsedPendingResults.isEmpty())

        registry.pendingResults["pick"] = Instrumentation.ActivityResult(Activity.RESULT_OK, null)
        // The entry has no callback, so the value is parked under "pick", and the raw
        // pendingResults entry for the same key is cleared.
        registry.keyToCallback["pick"] = CallbackEntry(null)
        ResultDispatcher(registry, 7, ImmediateResult("kept"), 1).run()
        assertEquals(mapOf("pick" to "kept"), registry.parsedPendingResults)
        assertTrue(registry.pendingResults.isEmpty())
    }

    @Test
    fun otherModesDeliverACancelledResultCarryingTheException() {
        registry.keyToCallback["pick"] = CallbackEntry { received += it }
        registry.launchedKeys += "pick"
        val failure = IntentSender.SendIntentException("gone")
        // Mode 2 with a SendIntentException as payload: the launched callback receives a cancelled
        // result instead of the exception itself.
        ResultDispatcher(registry, 7, failure, 2).run()
        val result = received.single() as Instrumentation.ActivityResult
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertEquals(
            failure,
            result.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION")
        )
    }

    @Test
    fun registryKeepsAResultThatNoLaunchedCallbackTakes() {
        assertFalse(registry.dispatchResult(8, Activity.RESULT_OK, null))
        registry.keyToCallback["pick"] = CallbackEntry { received += it }
        // The key has a callback but is not in launchedKeys, so dispatchResult returns true and
        // keeps the result instead of calling back.
        assertTrue(registry.dispatchResult(7, Activity.RESULT_OK, null))
        assertTrue(received.isEmpty())
        assertEquals(Activity.RESULT_OK, registry.pendingResults["pick"]!!.resultCode)
    }
}
