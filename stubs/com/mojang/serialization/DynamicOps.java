// Small working replacement of DynamicOps: only what this mod uses.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// A format the codecs write to and read from (JSON, NBT).
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    // The format picks its own kind of number from the boxed class (Integer, Long, Float, ...).
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default T createByteBuffer(ByteBuffer buffer) {
        List<T> bytes = new ArrayList<>();
        ByteBuffer b = buffer.duplicate();
        while (b.hasRemaining()) bytes.add(createNumeric(b.get()));
        return createList(bytes);
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getList(input).flatMap(list -> {
            ByteBuffer out = ByteBuffer.allocate(list.size());
            for (T t : list) {
                DataResult<Number> n = getNumberValue(t);
                if (n.isError()) return DataResult.error(() -> "Not a byte list: " + input);
                out.put(n.getOrThrow().byteValue());
            }
            out.flip();
            return DataResult.success(out);
        });
    }
}
