package com.meldelix.toybox.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A simple cache class that uses Java SoftReferences.  This we can use in-memory caching less laborious.  Note that
 * pro-active cleanup of references that are not used is not done if the cache is never accessed - ensure the cache
 * is being accessed somewhere in the program to clear references that are invalidated.
 */
public class SoftReferenceCache<K, V>  {
    /**
     * Values are held only softly, so the collector may clear any of them under memory pressure.
     */
    private final Map<K, SoftReference<V>> mBackingMap;

    /**
     * Create the cache.
     */
    public SoftReferenceCache() {
        mBackingMap = new HashMap<K, SoftReference<V>>();
    }    

    /**
     * Garbage collect the cache of references that have been invalidated.
     */
    private void pruneGarbageCollectedEntries() {
        // Keys are collected first, then removed, because removing during entrySet iteration would
        // throw ConcurrentModificationException.
        final Set<K> keysForRemoval = new HashSet<K>();

        synchronized (mBackingMap) {
            for (final Map.Entry<K, SoftReference<V>> entry : mBackingMap.entrySet()) {
                if (entry.getValue().get() == null) {
                    keysForRemoval.add(entry.getKey());
                }
            }

            for (final K key : keysForRemoval) {
                mBackingMap.remove(key);
            }
        }
    }

    /**
     * Clear the cache.
     *
     * @see Map#clear()
     */
    public void clear() {
        synchronized (mBackingMap) {
            mBackingMap.clear();
        }
    }

    /**
     * @see Map#containsKey(Object)
     */
    public boolean containsKey(final Object key) {
        // Reads are synchronized, like writes.
        final SoftReference<V> valueRef;
        synchronized (mBackingMap) {
            valueRef = mBackingMap.get(key);
        }

        boolean result = false;
        if (valueRef != null) {
            final V value = valueRef.get();

            // A cleared reference counts as absent and also triggers a sweep of all cleared
            // entries.
            if (value == null) {
                pruneGarbageCollectedEntries();
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * @see Map#get(Object)
     */
    public V get(final Object key) {
        final SoftReference<V> valueRef;
        synchronized (mBackingMap) {
            valueRef = mBackingMap.get(key);
        }
        V result = null;
        if (valueRef == null) {
            result = null;
        } else {
            result = valueRef.get();
            if (result == null) {
                pruneGarbageCollectedEntries();
            }
        }
        
        return result;
    }

    /**
     * @see Map#isEmpty()
     */
    public boolean isEmpty() {
        pruneGarbageCollectedEntries();
        synchronized (mBackingMap) {
            return mBackingMap.isEmpty();
        }
    }

    /**
     * @see Map#keySet()
     */
    public Set<K> keySet() {
        pruneGarbageCollectedEntries();
        // Returns the live key set of the backing map, not a copy, and its values may still be
        // cleared afterwards.
        return mBackingMap.keySet();
    }

    /**
     * @see Map#put(Object, Object)
     */
    public V put(final K key, final V value) {
        // The old reference is returned by the put itself, under the lock.
        final SoftReference<V> oldValueRef;
        V oldValue = null;

        synchronized (mBackingMap) {
            oldValueRef = mBackingMap.put(key, new SoftReference<V>(value));
        }
        
        if (oldValueRef == null) {
            oldValue = null;
        } else {
            oldValue = oldValueRef.get();
            // A null return means either there was no entry or its value had already been
            // collected.
            if (oldValue == null) {
                pruneGarbageCollectedEntries();
            }
        }
        
        return oldValue;
    }

    /**
     * @see Map#putAll(Map)
     */
    public void putAll(final Map<? extends K, ? extends V> map) {
        synchronized (mBackingMap) {
            for (final Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                mBackingMap.put(entry.getKey(), new SoftReference<V>(entry.getValue()));
            }
        }
    }

    /**
     * @see Map#remove(Object)
     */
    public V remove(final Object key) {
        SoftReference<V> valueRef = null;

        synchronized (mBackingMap) {
            valueRef = mBackingMap.remove(key);
        }
        
        V value = null;

        if (valueRef == null) {
            value = null;
        } else {
            // May return null even when the key was present, if the value had already been
            // collected.
            value = valueRef.get();
        }
        return value;
    }

    /**
     * @see Map#size()
     */
    public int size() {
        // Pruning first keeps collected entries out of the count, though more may clear right
        // after.
        pruneGarbageCollectedEntries();
        return mBackingMap.size();
    }
}
