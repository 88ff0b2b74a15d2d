package com.melmelix.ironman.bench;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

/** The pose of a bench operator's tool and held part, with one quantized wire
 *  format used by {@link #write} and {@link #read}:
 *
 *    • positions → shorts at 1/2048 block, clamped to the short range;
 *    • tilt → one byte at 2.5 units per degree, clamped to 0..255;
 *    • spin → 8 units per degree, wrapped to 16 bits;
 *    • 0..1 values (prog, wrap) → one byte; press at 200 units, clamped;
 *    • slot indices (carry/flask/drag/progBeat) → one byte each, -1 as 255.
 *
 *  A {@link #gone} rig writes only its flags byte. */
public final class BenchRig {
    /**
     * One block is 2048 units, so positions span about ±16 blocks; for example 1.5 blocks is
     * written as 3072.
     */
    private static final float Q = 2048f;
    public int step = -1, type = -1, tool = 0;
    public float tx, ty, tz, lx, ly, lz;
    public int carry = -1, flask = -1, drag = -1, progBeat = -1;
    public float prog;
    public boolean lit, stream, spool, fromB;
    /** The rig has been withdrawn; nothing else is written or read. */
    public boolean gone;
    public int swingSeq; public float spin, tilt, wrap, press, sx, sz;

    /** A detached copy of this rig. */
    public BenchRig copy() { BenchRig r = new BenchRig(); r.set(this); return r; }

    /**
     * Copies every field, gone included; a new field must be added here as well as to write and
     * read.
     */
    public void set(BenchRig o) {
        step = o.step; type = o.type; tool = o.tool;
        tx = o.tx; ty = o.ty; tz = o.tz; lx = o.lx; ly = o.ly; lz = o.lz;
        carry = o.carry; flask = o.flask; drag = o.drag; progBeat = o.progBeat; prog = o.prog;
        lit = o.lit; stream = o.stream; spool = o.spool; fromB = o.fromB; gone = o.gone;
        swingSeq = o.swingSeq; spin = o.spin; tilt = o.tilt; wrap = o.wrap;
        press = o.press; sx = o.sx; sz = o.sz;
    }

    /** Block units → one short at 1/2048 block, clamped. */
    private static short pos(float v) {
        // Values past ±16 blocks pin to the edge instead of wrapping; 20 blocks reads back as
        // 32767/2048, about 16.0.
        return (short) Math.max(-32768, Math.min(32767, Math.round(v * 2048f)));
    }
    /** A value → one byte at {@code scale} units, clamped to 0..255. */
    private static int unit(float v, float scale) {
        // Negative values read back as 0. Tilt at 2.5 per degree covers 0..102 degrees; press at
        // 200 covers 0..1.275.
        return Math.max(0, Math.min(255, Math.round(v * scale)));
    }
    /** A slot index → one byte, clamped to -1..126; -1 becomes 255. */
    private static int idx(int v) { return Math.max(-1, Math.min(126, v)) & 0xff; }
    /**
     * Byte 255 is -1 as a signed byte; everything else in 0..126 passes through unchanged.
     */
    private static int unidx(byte b) { return b == (byte) 255 ? -1 : b; }

    /** Writes the rig; a gone rig writes only its flags byte. */
    public void write(FriendlyByteBuf buf) {
        buf.writeByte((lit ? 1 : 0) | (stream ? 2 : 0) | (spool ? 4 : 0)
                | (fromB ? 8 : 0) | (gone ? 16 : 0));
        if (gone) return;
        // Shifted by one so that "none" stays non-negative for the varint.
        buf.writeVarInt(step + 1);            // -1 (no step) → 0
        // Only type values -1..254 fit this byte; larger values wrap.
        buf.writeByte(type + 1);              // -1 (no type) → 0
        buf.writeByte(tool);
        buf.writeShort(pos(tx));
        buf.writeShort(pos(ty));
        buf.writeShort(pos(tz));
        buf.writeShort(pos(lx));
        buf.writeShort(pos(ly));
        buf.writeShort(pos(lz));
        buf.writeByte(idx(carry));
        buf.writeByte(idx(flask));
        buf.writeByte(idx(drag));
        buf.writeByte(idx(progBeat));
        buf.writeByte(unit(prog, 255f));
        buf.writeByte(swingSeq & 0xff);
        // Spin at 8 units per degree, wrapped to 16 bits.
        buf.writeShort(Math.round(spin * 8f) & 0xffff);
        buf.writeByte(unit(tilt, 2.5f));
        buf.writeByte(unit(wrap, 255f));
        buf.writeByte(unit(press, 200f));
        // The stream point is written only when the stream flag is set, and read follows the same
        // flag.
        if (stream) {
            buf.writeShort(pos(sx));
            buf.writeShort(pos(sz));
        }
    }

    public static BenchRig read(FriendlyByteBuf buf) {
        BenchRig r = new BenchRig();
        int flags = buf.readUnsignedByte();
        r.lit = (flags & 1) != 0;
        r.stream = (flags & 2) != 0;
        r.spool = (flags & 4) != 0;
        r.fromB = (flags & 8) != 0;
        r.gone = (flags & 16) != 0;
        if (r.gone) return r;
        // Caps a hostile or oversized varint so step stays within -1..255.
        r.step = Math.min(256, buf.readVarInt()) - 1;   // capped at 255
        r.type = buf.readUnsignedByte() - 1;
        r.tool = buf.readUnsignedByte();
        r.tx = buf.readShort() / 2048f;
        r.ty = buf.readShort() / 2048f;
        r.tz = buf.readShort() / 2048f;
        r.lx = buf.readShort() / 2048f;
        r.ly = buf.readShort() / 2048f;
        r.lz = buf.readShort() / 2048f;
        r.carry = unidx(buf.readByte());
        r.flask = unidx(buf.readByte());
        r.drag = unidx(buf.readByte());
        r.progBeat = unidx(buf.readByte());
        r.prog = buf.readUnsignedByte() / 255f;
        r.swingSeq = buf.readUnsignedByte();
        // The short cast restores negative spins, so 0xFFF8 reads back as -1 degree.
        r.spin = (short) buf.readUnsignedShort() / 8f;
        r.tilt = buf.readUnsignedByte() / 2.5f;
        r.wrap = buf.readUnsignedByte() / 255f;
        r.press = buf.readUnsignedByte() / 200f;
        if (r.stream) {
            r.sx = buf.readShort() / 2048f;
            r.sz = buf.readShort() / 2048f;
        }
        return r;
    }

    /** The encoded rig as bytes, for comparison with {@link #same}. */
    public byte[] key() {
        // The initial capacity is only a hint; the buffer grows if a rig needs more room.
        ByteBuf raw = Unpooled.buffer(48);
        try {
            write(new FriendlyByteBuf(raw));
            byte[] out = new byte[raw.readableBytes()];
            raw.readBytes(out);
            return out;
        } finally {
            // The buffer is released even if write throws, so no pooled memory is kept.
            raw.release();
        }
    }

    /** Whether two encoded rigs are byte-equal. */
    public static boolean same(byte[] a, byte[] b) { return Arrays.equals(a, b); }

    /** This rig's step type, or null when it has none. */
    public StepType stepType() { return type < 0 ? null : StepType.byIndex(type); }
    /** The held tool, or HAND when the index is out of range. */
    public Tool toolEnum() { Tool[] v = Tool.values(); return (tool >= 0 && tool < v.length) ? v[tool] : Tool.HAND; }
}
