// Stand-in for the host's ByteBufCodecs: only the members this mod calls.
package net.minecraft.network.codec;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(Raw::writeVarInt, Raw::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(Raw::writeVarLong, Raw::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    /**
     * Writes a presence flag, a length and compressed NBT with no size limit, unlike the game's
     * uncompressed network NBT read under a size cap; a null tag is allowed here.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(Raw::writeNbt, Raw::readNbt);
    /**
     * Only the UUID and name go on the wire; the game's codec also carries the profile properties.
     */
    StreamCodec<ByteBuf, GameProfile> GAME_PROFILE = StreamCodec.of((b, p) -> {
        Raw.writeUUID(b, p.getId());
        Raw.writeUtf(b, p.getName(), 16);
    }, b -> new GameProfile(Raw.readUUID(b), Raw.readUtf(b, 16)));

    static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((b, s) -> Raw.writeUtf(b, s, max), b -> Raw.readUtf(b, max));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((b, v) -> {
            if (v.length > max) throw new IllegalArgumentException("ByteArray with size " + v.length + " is bigger than allowed " + max);
            Raw.writeVarInt(b, v.length);
            b.writeBytes(v);
        }, b -> Raw.readByteArray(b, max));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((b, v) -> {
            b.writeBoolean(v.isPresent());
            v.ifPresent(x -> codec.encode(b, x));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> StreamCodec.of((b, list) -> {
            if (list.size() > max) throw new IllegalArgumentException("List too big: " + list.size() + " > " + max);
            Raw.writeVarInt(b, list.size());
            for (V v : list) codec.encode(b, v);
        }, b -> {
            int n = Raw.readVarInt(b);
            if (n > max) throw new IllegalArgumentException("List too big: " + n + " > " + max);
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(codec.decode(b));
            return out;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > max) throw new IllegalArgumentException("Map too big: " + m.size() + " > " + max);
            Raw.writeVarInt(b, m.size());
            m.forEach((k, v) -> {
                keys.encode(b, k);
                values.encode(b, v);
            });
        }, b -> {
            int n = Raw.readVarInt(b);
            if (n > max) throw new IllegalArgumentException("Map too big: " + n + " > " + max);
            M m = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                K k = keys.decode(b);
                m.put(k, values.decode(b));
            }
            return m;
        });
    }

    // The plain wire forms the codecs and FriendlyByteBuf share.
    final class Raw {
        private Raw() {
        }

        public static void writeVarInt(ByteBuf b, int v) {
            while ((v & ~0x7F) != 0) {
                b.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            b.writeByte(v);
        }

        public static int readVarInt(ByteBuf b) {
            int v = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
                byte x = b.readByte();
                v |= (x & 0x7F) << shift;
                if ((x & 0x80) == 0) return v;
            }
        }

        public static void writeVarLong(ByteBuf b, long v) {
            while ((v & ~0x7FL) != 0) {
                b.writeByte((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            b.writeByte((int) v);
        }

        public static long readVarLong(ByteBuf b) {
            long v = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
                byte x = b.readByte();
                v |= (long) (x & 0x7F) << shift;
                if ((x & 0x80) == 0) return v;
            }
        }

        /**
         * Only the character count is checked; the game also rejects text whose UTF-8 form exceeds
         * three bytes per allowed character.
         */
        public static void writeUtf(ByteBuf b, String s, int max) {
            if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(b, bytes.length);
            b.writeBytes(bytes);
        }

        public static String readUtf(ByteBuf b, int max) {
            int n = readVarInt(b);
            if (n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
            byte[] bytes = new byte[n];
            b.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
            return s;
        }

        public static byte[] readByteArray(ByteBuf b, int max) {
            int n = readVarInt(b);
            if (n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
            byte[] bytes = new byte[n];
            b.readBytes(bytes);
            return bytes;
        }

        public static void writeUUID(ByteBuf b, UUID id) {
            b.writeLong(id.getMostSignificantBits());
            b.writeLong(id.getLeastSignificantBits());
        }

        public static UUID readUUID(ByteBuf b) {
            return new UUID(b.readLong(), b.readLong());
        }

        public static void writeNbt(ByteBuf b, CompoundTag tag) {
            b.writeBoolean(tag != null);
            if (tag == null) return;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                NbtIo.writeCompressed(tag, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            writeVarInt(b, out.size());
            b.writeBytes(out.toByteArray());
        }

        public static CompoundTag readNbt(ByteBuf b) {
            if (!b.readBoolean()) return null;
            int n = readVarInt(b);
            try (ByteBufInputStream in = new ByteBufInputStream(b.readSlice(n))) {
                return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
