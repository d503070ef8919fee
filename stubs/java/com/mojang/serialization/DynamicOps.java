// Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one data format (e.g. NBT).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createInt(int value);
    T createDouble(double value);
    T createBoolean(boolean value);
    T createString(String value);
    T createList(Stream<T> values);
    /** Builds a map value from named entries (the host uses a RecordBuilder; a plain map here). */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    /** Reads a map value as named entries. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }
}
