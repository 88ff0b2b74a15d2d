package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An ability key press: the GemAbility ordinal to use. */
public record UseAbilityPayload(int ability) implements CustomPacketPayload {

    /**
     * The payload id must match on client and server for the packet to be routed.
     */
    public static final Type<UseAbilityPayload> TYPE =
            new Type<>(MelmeLixMod.id("use_ability"));

    /**
     * The ordinal is written as a VarInt; the server looks it up with GemAbility.byOrdinal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UseAbilityPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, UseAbilityPayload::ability,
                    UseAbilityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
