package com.sollario.android.reader.framework.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order and can also be read by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

	/**
	 * Each call copies every value, so a lookup costs the map's size. An index outside 0 to size-1
	 * throws IndexOutOfBoundsException.
	 */
	public V getByIndex(int index) {
		return new ArrayList<V>(values()).get(index);
	}
}
