/*
 * Holds final key and value; Lombok @Data adds constructor, getters, equals, hashCode, toString.
 */
package de.welbevik.pufmetrics.util;

import lombok.Data;

@Data
public class Pair<K, V>
{
    private final K key;
    private final V value;
}
