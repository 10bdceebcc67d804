/*
 * Declares a generic key-to-value store with add, lookup and presence check.
 */
package com.torledor.misa.core.contracts.services;

public interface ICacheService<TKey, TValue> {
    void add(TKey key, TValue value);

    TValue get(TKey key);

    boolean containsKey(TKey key);
}
