// Stand-in for the host's NbtOps: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        // Returns a new compound here; the game's ops give the end tag as their empty value.
        return new CompoundTag();
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number n) {
        // Picks the tag by the boxed type, so an Integer gives an int tag. The game's
        // createNumeric always gives a double tag, and only its createInt and kin give typed tags.
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public Tag createList(List<Tag> values) {
        // Always builds a list tag, and mixed element types throw from the list. The game's ops
        // turn lists of bytes, ints or longs into array tags.
        ListTag l = new ListTag();
        l.addAll(values);
        return l;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsByte() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(new ArrayList<>(l));
        if (input instanceof IntArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (int v : a.getAsIntArray()) out.add(IntTag.valueOf(v));
            return DataResult.success(out);
        }
        if (input instanceof LongArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (long v : a.getAsLongArray()) out.add(LongTag.valueOf(v));
            return DataResult.success(out);
        }
        if (input instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte v : a.getAsByteArray()) out.add(ByteTag.valueOf(v));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> out = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) out.put(k, c.get(k));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Tag createByteBuffer(java.nio.ByteBuffer buffer) {
        java.nio.ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return new ByteArrayTag(bytes);
    }

    // A tag written out in any other format.
    @SuppressWarnings("unchecked")
    static <T> T convert(DynamicOps<T> ops, Tag tag) {
        if (ops == INSTANCE) return (T) tag;
        if (tag instanceof CompoundTag c) {
            Map<String, T> m = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) m.put(k, convert(ops, c.get(k)));
            return ops.createMap(m);
        }
        if (tag instanceof StringTag s) return ops.createString(s.getAsString());
        if (tag instanceof NumericTag n) return ops.createNumeric(n.getAsNumber());
        List<T> l = new ArrayList<>();
        for (Tag t : INSTANCE.getList(tag).result().orElse(List.of())) l.add(convert(ops, t));
        return ops.createList(l);
    }

    // A value of any other format read back as a tag.
    static <T> Tag read(DynamicOps<T> ops, T input) {
        if (ops == INSTANCE) return (Tag) input;
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag c = new CompoundTag();
            map.getOrThrow().forEach((k, v) -> c.put(k, read(ops, v)));
            return c;
        }
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            ListTag l = new ListTag();
            for (T t : list.getOrThrow()) l.add(read(ops, t));
            return l;
        }
        DataResult<String> s = ops.getStringValue(input);
        if (s.isSuccess()) return StringTag.valueOf(s.getOrThrow());
        DataResult<Number> n = ops.getNumberValue(input);
        if (n.isSuccess()) return INSTANCE.createNumeric(n.getOrThrow());
        DataResult<Boolean> b = ops.getBooleanValue(input);
        if (b.isSuccess()) return INSTANCE.createBoolean(b.getOrThrow());
        return new CompoundTag();
    }
}
