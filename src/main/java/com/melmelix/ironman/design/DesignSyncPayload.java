/*
 * Wraps one SuitDesignData as a custom network payload whose codec hands the whole encoding to
 * SuitDesignCodecs.STREAM.
 */
package com.melmelix.ironman.design;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries one full suit design. */
public record DesignSyncPayload(SuitDesignData design) implements CustomPacketPayload {

    public static final Type<DesignSyncPayload> TYPE =
            new Type<>(MelmeLixMod.id("suit_design_sync"));

    /**
     * The wire format is exactly SuitDesignCodecs.STREAM's, so changing that codec changes this
     * packet's layout too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DesignSyncPayload> CODEC = StreamCodec.composite(
            SuitDesignCodecs.STREAM, DesignSyncPayload::design,
            DesignSyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
