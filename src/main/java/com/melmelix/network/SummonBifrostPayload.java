/*
 * Carries a dimension key and an exact position: the key goes through the resource location codec,
 * then x, y and z follow as full 8-byte doubles, so coordinates arrive without rounding.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Summon Bifröst at a point in a dimension. */
public record SummonBifrostPayload(ResourceLocation dimension, double x, double y, double z)
        implements CustomPacketPayload {
    public static final Type<SummonBifrostPayload> TYPE = new Type<>(MelmeLixMod.id("summon_bifrost"));
    /**
     * The decoder reads in this same order, so dimension must stay first; a point such as (12.5,
     * 64.0, -3.25) costs 24 bytes after the key.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SummonBifrostPayload> CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, SummonBifrostPayload::dimension,
            ByteBufCodecs.DOUBLE, SummonBifrostPayload::x,
            ByteBufCodecs.DOUBLE, SummonBifrostPayload::y,
            ByteBufCodecs.DOUBLE, SummonBifrostPayload::z,
            SummonBifrostPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
