package com.meldelix.toybox.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded in-memory bitmap cache keyed by id, safe to use from several threads. Bitmaps are held
 * softly, so memory pressure may purge them; past the capacity the least recently used entry goes.
 */
public class BitmapCache {

    private final int mCapacity;
    private final LinkedHashMap<Long, SoftReference<Bitmap>> mMap;

    public BitmapCache(int capacity) {
        mCapacity = capacity;
        // Access order: each get moves its entry to the end, so the eldest entry is the least
        // recently used one.
        mMap = new LinkedHashMap<Long, SoftReference<Bitmap>>(capacity, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, SoftReference<Bitmap>> eldest) {
                // Checked after each put; capacity 0 keeps nothing, and a negative capacity throws
                // in the constructor.
                return size() > mCapacity;
            }
        };
    }

    /**
     * The bitmap, or null when absent, purged or recycled.
     */
    public synchronized Bitmap get(long id) {
        // A get counts as a use under access order, even when the entry is then dropped.
        SoftReference<Bitmap> ref = mMap.get(id);
        Bitmap bitmap = ref != null ? ref.get() : null;
        // Dead entries are removed on read so they stop counting toward the capacity.
        if (ref != null && (bitmap == null || bitmap.isRecycled())) {
            mMap.remove(id);
            bitmap = null;
        }
        return bitmap;
    }

    public synchronized void put(long id, Bitmap bitmap) {
        if (bitmap == null) {
            // Putting null removes the entry.
            mMap.remove(id);
        } else {
            mMap.put(id, new SoftReference<Bitmap>(bitmap));
        }
    }

    public synchronized void remove(long id) {
        mMap.remove(id);
    }

    public synchronized void clear() {
        mMap.clear();
    }

    /**
     * Drops only the entries whose bitmap was already purged or recycled.
     */
    public synchronized void clearPurged() {
        // Walking the values does not change the access order, and it.remove is the only safe way
        // to remove while walking.
        Iterator<SoftReference<Bitmap>> it = mMap.values().iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next().get();
            if (bitmap == null || bitmap.isRecycled()) {
                it.remove();
            }
        }
    }
}
