// Stand-in for the host's NbtIo: only the members this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Tags as gzipped binary: a type byte, a name for the root, then each tag's payload.
public class NbtIo {
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        writePayload(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) readPayload(type, data, 0, accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                for (String k : c.getAllKeys()) {
                    Tag t = c.get(k);
                    out.writeByte(t.getId());
                    out.writeUTF(k);
                    writePayload(t, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.isEmpty() ? Tag.TAG_END : l.getElementType());
                out.writeInt(l.size());
                for (Tag t : l) writePayload(t, out);
            }
            case StringTag s -> out.writeUTF(s.getAsString());
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsShort());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case ByteArrayTag a -> {
                out.writeInt(a.size());
                out.write(a.getAsByteArray());
            }
            case IntArrayTag a -> {
                out.writeInt(a.size());
                for (int v : a.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag a -> {
                out.writeInt(a.size());
                for (long v : a.getAsLongArray()) out.writeLong(v);
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth, NbtAccounter accounter) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        // Each tag is counted before it is built, an array by its declared length before it is allocated.
        accounter.accountBytes(16);
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String k = in.readUTF();
                    accounter.accountBytes(2L * k.length());
                    c.put(k, readPayload(t, in, depth + 1, accounter));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte t = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                // A list that declares TAG_END but has items fails on its first item as an unknown
                // type. The game's reader rejects such a list up front as missing its type. It
                // also charges the quota for the declared element count before reading, which this
                // loop does not.
                for (int i = 0; i < n; i++) l.add(readPayload(t, in, depth + 1, accounter));
                return l;
            }
            case Tag.TAG_STRING -> {
                String v = in.readUTF();
                accounter.accountBytes(2L * v.length());
                return StringTag.valueOf(v);
            }
            case Tag.TAG_BYTE -> {
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(4L * n);
                int[] a = new int[n];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = in.readInt();
                accounter.accountBytes(8L * n);
                long[] a = new long[n];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
