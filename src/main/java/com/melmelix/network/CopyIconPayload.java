/*
 * Wraps one item stack, the icon, which is the payload's only content.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Carries the {@code icon} stack to copy; may be empty. */
public record CopyIconPayload(ItemStack icon) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CopyIconPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("copy_icon"));

    /**
     * Maps the optional stack codec straight onto the record, so the wire form is exactly the
     * stack encoding with no extra header. The optional codec lets an empty stack through.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CopyIconPayload> CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.map(CopyIconPayload::new, CopyIconPayload::icon);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
