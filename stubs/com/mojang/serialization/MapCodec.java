// Small working replacement of MapCodec: only what this mod uses.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

// Reads and writes some keys of a map-shaped value.
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            public <T> DataResult<Void> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(from.apply(value), ops, out);
            }
        };
    }

    // The default when the field is missing or does not decode.
    public MapCodec<A> orElse(A defaultValue) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                DataResult<A> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(defaultValue);
            }

            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(value, ops, out);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<Void> r = self.encode(input, ops, out);
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    // Here a RuntimeException thrown by a field decoder or constructor becomes an
                    // error result. DFU's MapCodec.codec() does not catch it, so it propagates.
                    try {
                        return self.decode(ops, map);
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> String.valueOf(e.getMessage()));
                    }
                });
            }
        };
    }
}
