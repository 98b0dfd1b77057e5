package com.bravilin.services.media;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of Least Recently Used cache
 *
 * @param <K>   key type
 * @param <V>   value type
 */

public class LruCache<K, V> {
    /**
     * Built in access order, so get and put move an entry to the tail and iteration starts at the
     * least recently used.
     */
    private final LinkedHashMap<K, V> map;

    /** Size of this cache in units. Not necessarily the number of elements. */
    private long size;
    private long maxSize;

    /** store the 'unrecorded' size */
	private long unrecordedSize;

    private int putCount;
    private int createCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    public LruCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }
    
    public synchronized final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        V mapValue = map.get(key);
        if (mapValue != null) {
            hitCount++;
            return mapValue;
        }
        missCount++;
        // create returns null by default, so a miss stores nothing unless a subclass computes a
        // value.
        V createdValue = create(key);
        if (createdValue != null) {
            createCount++;
            size += safeSizeOf(key, createdValue);
            map.put(key, createdValue);
            trimToSize(this.maxSize);
        }
        return createdValue;
    }
    
    protected V create(K key) {
        return null;
    }
    
    public synchronized final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        putCount++;
	    // Adds the new size before subtracting the replaced one. Replacing a size-1 entry with
	    // another size-1 entry leaves size unchanged.
	    size += safeSizeOf(key, value);
        V previous = map.put(key, value);
	    if (previous != null) {
		    size -= safeSizeOf(key, previous);
        }
	    trimToSize(maxSize);
        return previous;
    }

	/**
	 * Trim the LRU cache to the specified size
	 */
	public void trim() {
		trimToSize(this.maxSize);
	}

	/**
     * Remove the eldest entries until the total of remaining entries is at or
     * below the requested size.
     * 
     * @param maxSize the maximum size of the cache before returning. May be -1
     * to evict even 0-sized elements.
     */
    private void trimToSize(long maxSize) {
    	// The limit is raised by getFavFilesSize, and favorite keys are skipped. For example,
    	// maxSize 20 with 5 favorite units trims to 25, and size can stay above the limit when
    	// only favorites remain.
    	long docs = getFavFilesSize();

    	maxSize += docs;  // leave some more free space for the FAVORITE docs
        Set<Map.Entry<K,V>> entries = map.entrySet();
        
        if (entries == null) {
        	return;
        }

        // Stops as soon as size is at or below the limit, or the entries run out.
        for (Iterator<Map.Entry<K,V>> it = entries.iterator(); it.hasNext() && size > maxSize;) {
        	Map.Entry<K,V> e = it.next();
        	if (e == null) {
        		break;
        	}
        	K key = e.getKey();
        	V value = e.getValue();

        	if (isFileFavorite(key)) {
        		continue;
        	}
            it.remove();
            size -= safeSizeOf(key, value);
            evictionCount++;

            entryEvicted(key, value);
        }
        
        // Fires when sizeOf returns different values for the same entry over time.
        if (size < 0 || (map.isEmpty() && size != 0)) {
            throw new IllegalStateException(getClass().getName()
                    + ".sizeOf() is reporting inconsistent results!");
        }
    }

	public long getFavFilesSize() {
		return 0;
	}

	public boolean isFileFavorite(K key) {
		return false;
	}

	protected void entryEvicted(K key, V value) {
	}
    
    /**
	 * Set the 'unrecorded' size.
	 * 
	 * @param unrecordedSize is the size of bytes stored somewhere but without the map
	 */
	public final synchronized void setUnrecordedSize(int unrecordedSize) {
		this.unrecordedSize = unrecordedSize;
	}

	/**
	 * Set the maximum size.
	 * 
	 * @param maxSize is the new value.
	 */
	public final synchronized void setMaxSize(int maxSize) {
		// Does not trim. The new limit applies on the next put, get miss or trim.
		this.maxSize = maxSize;
	}
	
    public final synchronized V remove(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        V previous = map.remove(key);
        if (previous != null) {
            size -= safeSizeOf(key, previous);
        }
        return previous;
    }
    
    /**
     * Must return the same value for an entry while it is cached, or the size totals drift and
     * trimToSize throws.
     */
    protected int sizeOf(K key, V value) {
        return 1;
    }
    
    private int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }
    
    public final synchronized void evictAll() {
        // With the default getFavFilesSize of 0, every non-favorite entry is removed.
        trimToSize(-1); // -1 will evict even 0-sized elements
    }
    
    public final synchronized void clear() {
        // Counters are zeroed as well as the contents.
        map.clear();
        unrecordedSize = size = 0;
        putCount = createCount = evictionCount = 0;
        hitCount = missCount = 0;
    }
    
    public final synchronized long size() {
        return size;
    }
    
    public final synchronized long maxSize() {
        return maxSize;
    }
    
    public final synchronized int hitCount() {
        return hitCount;
    }

    public final synchronized int missCount() {
        return missCount;
    }
    
    public final synchronized int createCount() {
        return createCount;
    }
    
    public final synchronized int putCount() {
        return putCount;
    }
    
    public final synchronized int evictionCount() {
        return evictionCount;
    }

    public final synchronized Map<K, V> snapshot() {
        // A copy, so callers can iterate without holding the lock. Order runs from least to most
        // recently used.
        return new LinkedHashMap<K, V>(map);
    }
    
    @Override
    public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Example: 3 hits and 1 miss give 75.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]", maxSize, hitCount, missCount, hitPercent);
    }

}
