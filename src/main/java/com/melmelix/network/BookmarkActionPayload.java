/*
 * Carries one bookmark request: an action code, a kind, a name, a dimension id and a block
 * position, under the bookmark_action id. The action codes are defined here from 0 to 3, while
 * kind is passed on as an undecoded int.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A bookmark action with its name, dimension and position. */
public record BookmarkActionPayload(int action, int kind, String name,
                                    ResourceLocation dimension, BlockPos pos)
        implements CustomPacketPayload {

    /**
     * These are the action codes for the action field. Kind has no named codes in this record.
     */
    public static final int REQUEST = 0;
    public static final int SAVE = 1;
    public static final int SAVE_HERE = 2;
    public static final int DELETE = 3;

    public static final Type<BookmarkActionPayload> TYPE =
            new Type<>(MelmeLixMod.id("bookmark_action"));

    /**
     * The fields are written in order: action, kind, name (max 64 characters), dimension as a
     * ResourceLocation, then pos via BlockPos's packed-long codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BookmarkActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BookmarkActionPayload::action,
                    ByteBufCodecs.VAR_INT, BookmarkActionPayload::kind,
                    ByteBufCodecs.stringUtf8(64), BookmarkActionPayload::name,
                    ResourceLocation.STREAM_CODEC, BookmarkActionPayload::dimension,
                    BlockPos.STREAM_CODEC, BookmarkActionPayload::pos,
                    BookmarkActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
