package app.context

// Adds an element to the accumulated context, moving any interceptor to the outermost position.
internal object PlusFold : Function2<ElementContext, ElementContext.ContextElement, ElementContext> {
    override fun invoke(acc: ElementContext, element: ElementContext.ContextElement): ElementContext {
        val removed = acc.minusKey(element.key)
        // The old element with the same key is dropped, so the new one replaces it.
        if (removed === EmptyContext) return element
        val interceptor = removed[Interceptor] ?: return CombinedContext(removed, element)
        val left = removed.minusKey(Interceptor)
        // Keeping the interceptor outermost lets get find it on the first loop step. If nothing
        // else remains, the new element sits innermost.
        return if (left === EmptyContext) CombinedContext(element, interceptor)
        else CombinedContext(CombinedContext(left, element), interceptor)
    }
}
