/*
 * Names one entity by its network id in a payload under the atomize id.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The id of an entity being atomized. */
public record AtomizePayload(int entityId) implements CustomPacketPayload {

    public static final Type<AtomizePayload> TYPE = new Type<>(MelmeLixMod.id("atomize"));

    /**
     * The id is the only field and is sent as a single VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AtomizePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AtomizePayload::entityId,
                    AtomizePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
