/*
 * Checks CombinedContext against three coroutine context elements, each of which carries its own
 * key: lookup by key, replacement through plus, removal through minusKey, fold order, and equality
 * that ignores order. The fixture abc is built as ((A(1), B(2)), C(3)), so A is the oldest element
 * and C the newest.
 */
package app.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
    /**
     * Each element class uses its companion object as its key, so abc[A] looks the element up by
     * that companion. As a data class, two elements with the same v are equal.
     */
    data class A(val v: Int) : AbstractCoroutineContextElement(A) {
        companion object Key : CoroutineContext.Key<A>
    }

    data class B(val v: Int) : AbstractCoroutineContextElement(B) {
        companion object Key : CoroutineContext.Key<B>
    }

    data class C(val v: Int) : AbstractCoroutineContextElement(C) {
        companion object Key : CoroutineContext.Key<C>
    }

    private val abc = CombinedContext(CombinedContext(A(1), B(2)), C(3))

    @Test
    fun getFindsEachElementByKey() {
        assertEquals(A(1), abc[A])
        assertEquals(B(2), abc[B])
        assertEquals(C(3), abc[C])
        assertNull(CombinedContext(A(1), B(2))[C])
    }

    @Test
    fun plusReplacesAKeyAndMovesItToTheEnd() {
        // B(2) is dropped and B(9) is appended as the newest element, so it is printed last.
        assertEquals("[A(v=1), C(v=3), B(v=9)]", (abc + B(9)).toString())
    }

    @Test
    fun minusKeyDropsTheElement() {
        assertEquals("[A(v=1), C(v=3)]", abc.minusKey(B).toString())
        // A new key object matches no element, so minusKey returns the very same instance.
        assertSame(abc, abc.minusKey(object : CoroutineContext.Key<A> {}))
        // the last element but one leaves a bare element, not a chain
        assertEquals(A(1), CombinedContext(A(1), B(2)).minusKey(B))
        assertEquals(B(2), CombinedContext(A(1), B(2)).minusKey(A))
    }

    @Test
    fun foldGoesOldestFirst() {
        // fold begins with the innermost, oldest element, so A comes first.
        assertEquals("A(v=1)B(v=2)C(v=3)", abc.fold("") { acc, e -> acc + e })
    }

    @Test
    fun equalsIgnoresOrderButNotContent() {
        val cab = CombinedContext(CombinedContext(C(3), A(1)), B(2))
        // cab holds the same three elements in a different nesting; the two contexts must be equal
        // and have equal hashes.
        assertEquals(abc, cab)
        assertEquals(abc.hashCode(), cab.hashCode())
        assertNotEquals(abc, CombinedContext(CombinedContext(A(1), B(2)), C(4)))
        // Both directions are checked, so neither side counts a context with one element fewer as
        // equal.
        assertNotEquals(abc, CombinedContext(A(1), B(2)))
        assertNotEquals(CombinedContext(A(1), B(2)), abc)
    }
}
