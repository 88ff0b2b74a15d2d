/*
 * Carries a client's search text, sort order and scroll row to the server, where PocketMenu.query
 * trims the search, folds the sort into three orders and clamps the row at zero.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PocketQueryPayload(String search, int sort, int row) implements CustomPacketPayload {

    /**
     * The same limit bounds the encoded string and the menu's trim.
     */
    public static final int SEARCH_MAX = 50;

    public static final Type<PocketQueryPayload> TYPE =
            new Type<>(MelmeLixMod.id("pocket_query"));

    /**
     * Fields are written and read in the order search, sort, row.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PocketQueryPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(SEARCH_MAX), PocketQueryPayload::search,
            ByteBufCodecs.VAR_INT, PocketQueryPayload::sort,
            ByteBufCodecs.VAR_INT, PocketQueryPayload::row,
            PocketQueryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
