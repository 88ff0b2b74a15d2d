/*
 * Carries just an entity id, encoded as one VarInt.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Decay dust effect for the entity with {@code entityId}. */
public record DecayDustPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DecayDustPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("decay_dust"));

    /**
     * Maps the plain VarInt codec onto the record, then casts it to the registry-aware buffer
     * type; VAR_INT needs no registry data, so it works on that buffer as well.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DecayDustPayload> CODEC =
            ByteBufCodecs.VAR_INT.map(DecayDustPayload::new, DecayDustPayload::entityId).cast();

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
