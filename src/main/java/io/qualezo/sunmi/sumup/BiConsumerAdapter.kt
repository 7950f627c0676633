package io.qualezo.sunmi.sumup

import java.util.function.BiConsumer

/**
 * Lets a Kotlin lambda be passed where a java.util.function.BiConsumer is expected.
 */
private class BiConsumerAdapter<T, U>(private val function: (T, U) -> Unit) : BiConsumer<T, U> {
  override fun accept(t: T, u: U) = function(t, u)
}
