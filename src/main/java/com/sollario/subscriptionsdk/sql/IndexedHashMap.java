package com.sollario.subscriptionsdk.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A LinkedHashMap whose values can also be read by position, in insertion order.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Every call copies all the values, so a loop over the indices costs O(n²). An index outside
     * 0..size()-1 throws IndexOutOfBoundsException.
     */
    public V getByIndex(int index) {
        return new ArrayList<V>(values()).get(index);
    }

}
