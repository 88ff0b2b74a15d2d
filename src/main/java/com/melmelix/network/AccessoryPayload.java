/*
 * Pairs an entity's network id with one item stack under the accessory id, so an empty stack can
 * be sent.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** An entity's accessory stack (may be empty). */
public record AccessoryPayload(int entityId, ItemStack stack) implements CustomPacketPayload {

    public static final Type<AccessoryPayload> TYPE = new Type<>(MelmeLixMod.id("accessory"));

    /**
     * OPTIONAL_STREAM_CODEC accepts ItemStack.EMPTY, whereas the plain ItemStack stream codec
     * refuses empty stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AccessoryPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AccessoryPayload::entityId,
                    ItemStack.OPTIONAL_STREAM_CODEC, AccessoryPayload::stack,
                    AccessoryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
