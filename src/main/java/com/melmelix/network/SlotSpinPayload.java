/*
 * Asks for a spin of the slot machine at a block position packed into one long. The codec writes
 * that long as a VarLong, so the payload has one field and no other state.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Spin the slot machine at the given packed position. */
public record SlotSpinPayload(long pos) implements CustomPacketPayload {

    public static final Type<SlotSpinPayload> TYPE = new Type<>(MelmeLixMod.id("slot_spin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SlotSpinPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, SlotSpinPayload::pos,
            SlotSpinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
