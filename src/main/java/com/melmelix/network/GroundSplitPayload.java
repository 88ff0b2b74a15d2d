/*
 * Carries a ground split position, direction, seed and destructive flag. The hand-written codec
 * writes x and z as doubles with ref as a VarInt between them, then the direction as two floats,
 * the seed as a long and the flag last.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ground split at {@code (x, ref, z)} with direction {@code (dirX, dirZ)}, a {@code seed} and a
 * {@code destructive} flag.
 */
public record GroundSplitPayload(double x, int ref, double z, float dirX, float dirZ,
                                 long seed, boolean destructive) implements CustomPacketPayload {

    public static final Type<GroundSplitPayload> TYPE = new Type<>(MelmeLixMod.id("ground_split"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GroundSplitPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder's reads must mirror this exact sequence of types. Swapping one read,
                // such as readFloat for readDouble, would misalign every later field.
                buf.writeDouble(p.x());
                buf.writeVarInt(p.ref());
                buf.writeDouble(p.z());
                buf.writeFloat(p.dirX());
                buf.writeFloat(p.dirZ());
                buf.writeLong(p.seed());
                buf.writeBoolean(p.destructive());
            },
            buf -> new GroundSplitPayload(buf.readDouble(), buf.readVarInt(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readLong(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
