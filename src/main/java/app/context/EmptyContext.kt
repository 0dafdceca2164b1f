package app.context

import app.context.ElementContext.ContextElement
import app.context.ElementContext.ElementKey
import java.io.Serializable

/** The context with no elements: the identity of plus. */
object EmptyContext : ElementContext, Serializable {
    private fun readResolve(): Any = EmptyContext

    override fun <E : ContextElement> get(key: ElementKey<E>): E? = null
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = initial
    override fun plus(context: ElementContext): ElementContext = context
    override fun minusKey(key: ElementKey<*>): ElementContext = this
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyContext"
}

/**
 * A key for elements that extend the element of [baseKey]: it matches [baseKey] (and the keys
 * [baseKey] matches), and [safeCast] tells whether an element found under it is of type E.
 */
abstract class AbstractContextKey<B : ContextElement, E : B>(
    baseKey: ElementKey<B>,
    private val safeCast: (element: ContextElement) -> E?
) : ElementKey<E> {
    private val topmostKey: ElementKey<*> = if (baseKey is AbstractContextKey<*, *>) baseKey.topmostKey else baseKey

    internal fun tryCast(element: ContextElement): E? = safeCast(element)
    internal fun isSubKey(key: ElementKey<*>): Boolean = key === this || topmostKey === key
}
