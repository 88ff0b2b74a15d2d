/*
 * Carries an entity's network id and the item stack in its cape slot, written as a VarInt followed
 * by the stack.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Sync of an entity's cape slot. */
public record CapeSlotPayload(int entityId, ItemStack stack) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CapeSlotPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("cape_slot"));

    /**
     * OPTIONAL_STREAM_CODEC accepts an empty stack, so an emptied slot can be sent. The
     * registry-aware buffer type is needed because item stack encoding uses registry data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CapeSlotPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CapeSlotPayload::entityId,
            ItemStack.OPTIONAL_STREAM_CODEC, CapeSlotPayload::stack,
            CapeSlotPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
