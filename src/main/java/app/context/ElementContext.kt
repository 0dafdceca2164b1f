/*
 * Defines an immutable keyed collection in which each single element is itself a one-element
 * context; plus folds the added context's elements into the receiver through PlusFold.
 */
package app.context

interface ElementContext {
    operator fun <E : ContextElement> get(key: ElementKey<E>): E?

    fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R

    fun minusKey(key: ElementKey<*>): ElementContext

    /**
     * Elements are added oldest first, each replacing any entry with the same key.
     */
    operator fun plus(context: ElementContext): ElementContext =
        if (context === EmptyContext) this else context.fold(this, PlusFold)

    interface ContextElement : ElementContext {
        val key: ElementKey<*>

        @Suppress("UNCHECKED_CAST")
        override fun <E : ContextElement> get(key: ElementKey<E>): E? = if (this.key == key) this as E else null

        override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(initial, this)

        override fun minusKey(key: ElementKey<*>): ElementContext = if (this.key == key) EmptyContext else this
    }

    interface ElementKey<E : ContextElement>
}
