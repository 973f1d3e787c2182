package com.eldaro.launcher.ui

/** Compares the string values of two map entries. */
class EntryValueComparator<T> : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    @Suppress("UNCHECKED_CAST")
    val ea = a as Map.Entry<*, String?>
    @Suppress("UNCHECKED_CAST")
    val eb = b as Map.Entry<*, String?>
    // A null value sorts before any non-null value.
    return compareValues(ea.value, eb.value)
  }
}
