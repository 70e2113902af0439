/*
 * Extension helpers that give compute semantics on a MutableMap: one delegates to the platform
 * compute, the other reimplements it under a caller-supplied lock.
 */
package com.galnotra.sdk.base.spi

fun <K, V> MutableMap<K, V>.computeCompat(lock: Any, key: K, remappingFunction: (K, V?) -> V?): V? {
    return compute(key, remappingFunction)
}

fun <K, V> MutableMap<K, V>.computeBelowN(lock: Any, key: K, remappingFunction: (K, V?) -> V?): V? {
    synchronized(lock) {
        val oldValue: V? = this[key]
        val newValue: V? = remappingFunction(key, oldValue)
        // A null result removes an existing entry; a null result with no entry leaves the map
        // unchanged.
        if (newValue != null) {
            this[key] = newValue
        } else if (oldValue != null) {
            this.remove(key)
        }
        return newValue
    }
}
