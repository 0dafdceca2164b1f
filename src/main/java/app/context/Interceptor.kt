/*
 * Context element that can wrap a Continuation. It is found under its companion Key, or under an
 * AbstractContextKey whose isSubKey accepts this element's key and whose tryCast returns non-null.
 */
package app.context

import app.context.ElementContext.ContextElement
import app.context.ElementContext.ElementKey
import kotlin.coroutines.Continuation

interface Interceptor : ContextElement {
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseContinuation(continuation: Continuation<*>) {}

    companion object Key : ElementKey<Interceptor>

    override fun <E : ContextElement> get(key: ElementKey<E>): E? = if (key is AbstractContextKey<*, *>) {
        @Suppress("UNCHECKED_CAST")
        if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
    } else {
        @Suppress("UNCHECKED_CAST")
        if (Key === key) this as? E else null
    }

    /**
     * Removal mirrors get, so whichever key finds this element also removes it.
     */
    override fun minusKey(key: ElementKey<*>): ElementContext = when (key) {
        is AbstractContextKey<*, *> ->
            if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyContext else this
        else -> if (Key === key) EmptyContext else this
    }
}
