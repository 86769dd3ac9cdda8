package com.quadabex.study.ui.components

/** LRU cache of parsed stem items, guarded by a lock on the map. */
internal object StemParseCache {
    private const val CAPACITY = 64
    /**
     * Access order makes reads refresh recency, so the least recently used entry is dropped when a
     * 65th arrives.
     */
    private val map = object : LinkedHashMap<String, List<StemItem>>(CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, List<StemItem>>?): Boolean =
            size > CAPACITY
    }

    /**
     * Locked even for reads, because in access order a get reorders the map.
     */
    fun get(key: String): List<StemItem>? = synchronized(map) { map[key] }

    fun put(key: String, value: List<StemItem>) {
        synchronized(map) { map[key] = value }
    }
}
