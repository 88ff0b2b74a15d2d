package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Selecting an option on a sub-menu. {@code ability} is the ability id, {@code op} the operation,
 *  {@code index} the option index and {@code key} an accompanying string value. */
public record SubMenuActionPayload(int ability, int op, int index, String key) implements CustomPacketPayload {
    /**
     * The channel id must match on both sides, since payloads are dispatched by this type.
     */
    public static final Type<SubMenuActionPayload> TYPE = new Type<>(MelmeLixMod.id("submenu_action"));
    /**
     * VAR_INT encodes small non-negative values in one byte, but a negative value always takes
     * five bytes. The string is length-prefixed UTF-8.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubMenuActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SubMenuActionPayload::ability,
            ByteBufCodecs.VAR_INT, SubMenuActionPayload::op,
            ByteBufCodecs.VAR_INT, SubMenuActionPayload::index,
            ByteBufCodecs.STRING_UTF8, SubMenuActionPayload::key,
            SubMenuActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
