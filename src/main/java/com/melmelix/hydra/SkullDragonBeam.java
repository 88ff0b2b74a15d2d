/*
 * A network payload reporting a skull dragon's beam: an int for the dragon, a stage, a float
 * progress and a world position. TYPE identifies it and CODEC encodes it.
 */
package com.melmelix.hydra;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SkullDragonBeam(int dragon, int stage, float progress, double x, double y, double z)
        implements CustomPacketPayload {
    /**
     * Values for stage; nothing in the record or its codec limits stage to these three.
     */
    public static final int OFF = 0, CHARGE = 1, FIRE = 2;

    public static final CustomPacketPayload.Type<SkullDragonBeam> TYPE =
        new CustomPacketPayload.Type<>(MelmeLixMod.id("skull_dragon_beam"));

    /**
     * Fields are read and written in exactly this order, so reordering or adding one changes the
     * wire format for both sides.
     */
    public static final StreamCodec<ByteBuf, SkullDragonBeam> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SkullDragonBeam::dragon,
        ByteBufCodecs.VAR_INT, SkullDragonBeam::stage,
        ByteBufCodecs.FLOAT, SkullDragonBeam::progress,
        ByteBufCodecs.DOUBLE, SkullDragonBeam::x,
        ByteBufCodecs.DOUBLE, SkullDragonBeam::y,
        ByteBufCodecs.DOUBLE, SkullDragonBeam::z,
        SkullDragonBeam::new
    );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
