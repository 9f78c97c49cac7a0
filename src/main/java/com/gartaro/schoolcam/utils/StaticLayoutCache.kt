/*
 * A process-wide LRU store of text layouts, keyed by the strings that drawMultilineText builds. It
 * holds at most 50 layouts.
 */
package com.gartaro.schoolcam.utils

import android.text.StaticLayout
import android.util.LruCache

internal object StaticLayoutCache {

    private const val MAX_SIZE = 50
    private val cache = object : LruCache<String, StaticLayout>(MAX_SIZE) {
        // A miss returns null rather than building a layout, which leaves creation to the caller.
        override fun create(key: String): StaticLayout? = null

        // Every entry weighs 1, so MAX_SIZE counts layouts, not bytes.
        override fun sizeOf(key: String, value: StaticLayout): Int = 1

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: StaticLayout, newValue: StaticLayout?) {
        }
    }

    fun set(key: String, staticLayout: StaticLayout) {
        cache.put(key, staticLayout)
    }

    fun get(key: String): StaticLayout? = cache.get(key)
}
