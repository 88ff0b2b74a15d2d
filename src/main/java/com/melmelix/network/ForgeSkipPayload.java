/*
 * Sends one skip flag as a custom packet payload under the forge_skip id. CODEC writes it as a
 * single boolean and rebuilds the record from it.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Forge skip flag.
 */
public record ForgeSkipPayload(boolean skip) implements CustomPacketPayload {

    public static final Type<ForgeSkipPayload> TYPE = new Type<>(MelmeLixMod.id("forge_skip"));

    /**
     * The record has no other state, so the skip accessor and the canonical constructor cover all
     * there is to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeSkipPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, ForgeSkipPayload::skip, ForgeSkipPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
