/*
 * Wraps a single design UUID as a custom network payload, paired with its own type id and a stream
 * codec that carries nothing but that UUID.
 */
package com.melmelix.ironman.design;

import com.melmelix.MelmeLixMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A design was removed. Only its id is sent. */
public record DesignRemovedPayload(UUID id) implements CustomPacketPayload {

    public static final Type<DesignRemovedPayload> TYPE =
            new Type<>(MelmeLixMod.id("suit_design_removed"));

    /**
     * Decoding rebuilds the record from the one field read by UUIDUtil.STREAM_CODEC, so the packet
     * body is just that encoded UUID.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DesignRemovedPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DesignRemovedPayload::id,
            DesignRemovedPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
