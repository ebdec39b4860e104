/*
 * Stores an immutable coroutine context as a left-leaning chain, where each node holds one element
 * plus everything added before it, and the leftmost link is a bare element. Lookup walks from the
 * newest element leftward, and fold replays elements oldest first. plus and minusKey rebuild the
 * chain so that an added key replaces any existing one and moves to the right end. Equality
 * compares sizes and then membership, so element order does not affect it.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    val left: CoroutineContext,
    val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {
    override fun <E : CoroutineContext.Element> get(
        key: CoroutineContext.Key<E>
    ): E? {
        // Iterates instead of recursing, and checks the newest element first, so for [A, B, C] a
        // key held by C is found without visiting A or B.
        var cur: CombinedContext = this
        while (true) {
            val found = cur.element[key]
            if (found != null) {
                return found
            }
            val left = cur.left
            if (left is CombinedContext) {
                cur = left
            } else {
                return left.get(key)
            }
        }
    }

    /**
     * Recurses into left first, so operation receives elements oldest first: for [A, B] it
     * computes operation(operation(initial, A), B).
     */
    override fun <R> fold(
        initial: R,
        operation: (R, CoroutineContext.Element) -> R,
    ): R {
        return operation(
            left.fold(initial, operation),
            element,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        // Both contexts must have the same number of elements
        var otherSize = 2
        // Counts start at 2, covering this node's element and the leftmost bare element, then add
        // one per nested node, so [A, B, C] gives 3.
        var otherNode = other.left as? CombinedContext
        while (otherNode != null) {
            otherSize++
            otherNode = otherNode.left as? CombinedContext
        }

        var size = 2
        var node = left as? CombinedContext
        while (node != null) {
            size++
            node = node.left as? CombinedContext
        }
        if (size != otherSize) {
            return false
        }

        // Once the sizes match, finding every element of this under its own key in other means
        // both hold the same elements.
        var cur: CombinedContext = this
        while (true) {
            if (other.get(cur.element.key) != cur.element) {
                return false
            }
            val left = cur.left
            if (left is CombinedContext) {
                cur = left
            } else {
                return other.get((left as CoroutineContext.Element).key) == left
            }
        }
    }

    override fun hashCode(): Int {
        return left.hashCode() + element.hashCode()
    }

    /**
     * If this node's element has the key, dropping it leaves left. Otherwise the key is removed
     * from left, which returns this when nothing changed and the lone element when left becomes
     * empty.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        element[key]?.let { left } ?: left.minusKey(key).let {
            when {
                it === left -> this

                it === EmptyCoroutineContext -> element

                else -> CombinedContext(it, element)
            }
        }

    override fun plus(context: CoroutineContext): CoroutineContext {
        return if (context === EmptyCoroutineContext) {
            this
        } else {
            // Each added element first evicts any element with the same key and is then appended
            // on the right, so [A, B] plus B' becomes [A, B'].
            context.fold<CoroutineContext>(this) { acc, added ->
                val removed = acc.minusKey(added.key)
                if (removed === EmptyCoroutineContext) {
                    added
                } else {
                    CombinedContext(removed, added)
                }
            }
        }
    }

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) {
                element.toString()
            } else {
                "$acc, $element"
            }
        } + "]"
}
