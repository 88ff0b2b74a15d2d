/*
 * Wraps a SuitDesignData and an imported flag as a custom network payload, encoded and decoded by
 * a composite stream codec.
 */
package com.melmelix.ironman.design;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A design sent to the server, flagged whether it is {@link #imported}. */
public record DesignUploadPayload(SuitDesignData design, boolean imported) implements CustomPacketPayload {

    public static final Type<DesignUploadPayload> TYPE =
            new Type<>(MelmeLixMod.id("suit_design_upload"));

    /**
     * The design goes on the wire first, then one boolean, and decoding reads them back in that
     * same order, so reordering these pairs changes the packet format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DesignUploadPayload> CODEC = StreamCodec.composite(
            SuitDesignCodecs.STREAM, DesignUploadPayload::design,
            ByteBufCodecs.BOOL, DesignUploadPayload::imported,
            DesignUploadPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
