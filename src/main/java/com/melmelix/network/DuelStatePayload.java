/*
 * Carries a duel snapshot as a custom packet payload identified by TYPE: two ints a and b, a move
 * kind, a float progress, two flags and a float position. CODEC turns it to and from bytes.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Duel state between {@code a} and {@code b}: the kind of move, its progress, combo/ended flags
 * and a position.
 */
public record DuelStatePayload(int a, int b, int kind, float progress, boolean combo,
                               boolean ended, float x, float y, float z)
        implements CustomPacketPayload {

    public static final Type<DuelStatePayload> TYPE = new Type<>(MelmeLixMod.id("duel_state"));

    /**
     * The decoder's read calls must stay in the exact order the encoder writes: three VarInts, a
     * float, two booleans, then three floats. Any change in that order shifts every later field so
     * it decodes to wrong values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DuelStatePayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.a);
                buf.writeVarInt(p.b);
                buf.writeVarInt(p.kind);
                buf.writeFloat(p.progress);
                buf.writeBoolean(p.combo);
                buf.writeBoolean(p.ended);
                buf.writeFloat(p.x);
                buf.writeFloat(p.y);
                buf.writeFloat(p.z);
            },
            buf -> new DuelStatePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
