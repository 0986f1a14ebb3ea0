/*
 * HashMap with a get that falls back to a default only when the key is absent; a key stored with
 * null still returns null.
 */
package com.selvolin.guardzilla2.utilities;

import java.util.HashMap;

public class GZHashMap<K,V> extends HashMap<K, V> {

    public V get(K key, V defaultValue)
    {
        return containsKey(key) ? get(key) : defaultValue;
    }
}
