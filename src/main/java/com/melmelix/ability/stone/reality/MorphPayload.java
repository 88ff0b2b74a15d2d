/*
 * Tells clients how to draw one entity: its network id plus a mob type id, where an empty string
 * lifts the disguise. Morph sends it on each morph, end, logout, respawn, dimension change and new
 * tracker.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: "render {@code entityId} as {@code mobId} (or drop the disguise when empty)". */
public record MorphPayload(int entityId, String mobId) implements CustomPacketPayload {
    public static final Type<MorphPayload> TYPE = new Type<>(MelmeLixMod.id("reality_morph"));

    /**
     * Encodes the entity id as a VarInt, then the mob id as UTF-8, and decodes them in that same
     * order.
     */
    public static final StreamCodec<ByteBuf, MorphPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MorphPayload::entityId,
            ByteBufCodecs.STRING_UTF8, MorphPayload::mobId,
            MorphPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
