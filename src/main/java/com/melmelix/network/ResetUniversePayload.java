/*
 * Carries one step of a universe reset, where stage selects CONFIRM, BEGIN or END. Every field is
 * always written, regardless of the stage: a VarInt stage, an unbounded UTF-8 dimension string,
 * three doubles and a VarInt age. confirm() and end() build the stages that need no location,
 * filling the rest with "" and zeros. A BEGIN payload is built directly with the constructor.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Universe reset steps. The stage says which step this is; dimension, position and age are only
 * filled in where a stage needs them.
 */
public record ResetUniversePayload(int stage, String dimension, double x, double y, double z, int age)
        implements CustomPacketPayload {

    // stage values
    public static final int CONFIRM = 0;
    public static final int BEGIN = 1;
    public static final int END = 2;

    public static final Type<ResetUniversePayload> TYPE = new Type<>(MelmeLixMod.id("reset_universe"));

    /**
     * The position costs 24 bytes as three full doubles, even when it is zero.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetUniversePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ResetUniversePayload::stage,
            ByteBufCodecs.STRING_UTF8, ResetUniversePayload::dimension,
            ByteBufCodecs.DOUBLE, ResetUniversePayload::x,
            ByteBufCodecs.DOUBLE, ResetUniversePayload::y,
            ByteBufCodecs.DOUBLE, ResetUniversePayload::z,
            ByteBufCodecs.VAR_INT, ResetUniversePayload::age,
            ResetUniversePayload::new);

    /**
     * The empty dimension and zeroed numbers are still encoded, because the codec has no per-stage
     * branching.
     */
    public static ResetUniversePayload confirm() { return new ResetUniversePayload(CONFIRM, "", 0, 0, 0, 0); }
    public static ResetUniversePayload end() { return new ResetUniversePayload(END, "", 0, 0, 0, 0); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
