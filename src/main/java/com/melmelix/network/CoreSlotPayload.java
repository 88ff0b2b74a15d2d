/*
 * Carries an entity's network id and the item stack in its core slot, written as a VarInt followed
 * by the stack.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Sync of an entity's core slot. */
public record CoreSlotPayload(int entityId, ItemStack stack) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CoreSlotPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("core_slot"));

    /**
     * The optional stack codec allows an empty stack, so a cleared slot can be sent. The
     * registry-aware buffer is required because item stacks encode registry data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoreSlotPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CoreSlotPayload::entityId,
            ItemStack.OPTIONAL_STREAM_CODEC, CoreSlotPayload::stack,
            CoreSlotPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
