/*
 * Tells the client to show a visual effect on one entity, identified by its network id. The three
 * ints are written in order as VarInts, so small values take a single byte each, while negative
 * values take five bytes.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A per-entity player visual effect: flags select the effect, aux carries an extra value. */
public record PlayerFxPayload(int entityId, int flags, int aux) implements CustomPacketPayload {

    public static final Type<PlayerFxPayload> TYPE = new Type<>(MelmeLixMod.id("player_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerFxPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PlayerFxPayload::entityId,
            ByteBufCodecs.VAR_INT, PlayerFxPayload::flags,
            ByteBufCodecs.VAR_INT, PlayerFxPayload::aux,
            PlayerFxPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
