/*
 * A network payload carrying a world position and a flash flag, identified by TYPE and encoded by
 * CODEC as three doubles followed by a boolean.
 */
package com.melmelix.hydra;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A twinkle at a world position, optionally with a flash. */
public record SkullDragonTwinkle(double x, double y, double z, boolean flash) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SkullDragonTwinkle> TYPE =
        new CustomPacketPayload.Type<>(MelmeLixMod.id("skull_dragon_twinkle"));

    /**
     * This listing order is the wire order, and decoding hands the values back to the canonical
     * constructor in that same order.
     */
    public static final StreamCodec<ByteBuf, SkullDragonTwinkle> CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, SkullDragonTwinkle::x,
        ByteBufCodecs.DOUBLE, SkullDragonTwinkle::y,
        ByteBufCodecs.DOUBLE, SkullDragonTwinkle::z,
        ByteBufCodecs.BOOL, SkullDragonTwinkle::flash,
        SkullDragonTwinkle::new
    );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
