/*
 * Holds a context of two or more elements as a chain, newest outermost. Lookup and removal walk
 * from newest to oldest, fold visits oldest first, and equality ignores order.
 */
package app.context

import app.context.ElementContext.ContextElement
import app.context.ElementContext.ElementKey
import java.io.Serializable

/**
 * Singly linked list of elements: element is the newest entry and left holds the older ones. No
 * node is ever built whose left is EmptyContext.
 */
internal class CombinedContext(
    private val left: ElementContext,
    private val element: ContextElement
) : ElementContext, Serializable {

    private fun hasElement(element: ContextElement): Boolean = get(element.key) == element

    /**
     * The final cast to ContextElement relies on no node ever wrapping EmptyContext.
     */
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!hasElement(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return hasElement(next as ContextElement)
            }
        }
    }

    /**
     * Starts at 2 for this element and the innermost one; CombinedContext(CombinedContext(a, b),
     * c) finds one nested node, adds one and returns 3.
     */
    private fun size(): Int {
        var size = 2
        var cur = this
        while (true) {
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
                ++size
            } else {
                return size
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun <E : ContextElement> get(key: ElementKey<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Equal when both element counts match and each element here is found, by key and by value, in
     * other.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)

    /**
     * Sum of the element hashes down the chain, so reordering equal elements does not change it.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + fold("") { acc, elem ->
        if (acc.isEmpty()) elem.toString() else "$acc, $elem"
    } + "]"

    /**
     * Returning this when nothing was removed avoids copying, and collapsing to element keeps any
     * node from wrapping EmptyContext.
     */
    override fun minusKey(key: ElementKey<*>): ElementContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
}
