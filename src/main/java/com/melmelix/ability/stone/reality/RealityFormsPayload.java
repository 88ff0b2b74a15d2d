/*
 * Carries the Unravel and Bubble form indices to the player's own client. RealityForms.sync sends
 * it on login and after each stored change.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: a player's two Reality selections ({@link RealityForms}), synced on join and on
 *  every change. */
public record RealityFormsPayload(int unravel, int bubble) implements CustomPacketPayload {
    public static final Type<RealityFormsPayload> TYPE = new Type<>(MelmeLixMod.id("reality_forms"));

    /**
     * Both indices travel as VarInts. RealityForms reduces them with floorMod 4 first, so each
     * value is in 0..3 and takes one byte.
     */
    public static final StreamCodec<ByteBuf, RealityFormsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RealityFormsPayload::unravel,
            ByteBufCodecs.VAR_INT, RealityFormsPayload::bubble,
            RealityFormsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
