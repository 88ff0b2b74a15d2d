// Small working replacement of DataResult: only what this mod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Unlike DFU's DataResult, an error here keeps only its message, with no partial result and no
 * lifecycle. So resultOrPartial and map give nothing once there is an error, where DFU's would
 * pass a partial value on.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return isError() ? Optional.of(message.get()) : Optional.empty();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return result();
    }

    public Optional<R> resultOrPartial() {
        return result();
    }

    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(message.get());
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return isSuccess() ? success(f.apply(value)) : error(message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return isSuccess() ? f.apply(value) : error(message);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> c) {
        if (isSuccess()) c.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<String> c) {
        if (isError()) c.accept(message.get());
        return this;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]";
    }
}
