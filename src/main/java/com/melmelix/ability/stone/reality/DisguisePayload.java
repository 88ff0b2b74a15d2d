/*
 * Disguise sends this record to every player whenever a disguise is worn or shed, and to a joining
 * player once per current disguise, so clients can mirror the server's disguise map.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server to clients: the face a player wears, or empty when they wear their own.
 */
public record DisguisePayload(UUID player, Optional<GameProfile> look) implements CustomPacketPayload {

    public static final Type<DisguisePayload> TYPE =
            new Type<>(MelmeLixMod.id("reality_disguise"));

    /**
     * Writes the UUID, then a presence flag followed by the profile when a look exists; field
     * order here must match the record's constructor.
     */
    public static final StreamCodec<ByteBuf, DisguisePayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DisguisePayload::player,
            ByteBufCodecs.optional(ByteBufCodecs.GAME_PROFILE), DisguisePayload::look,
            DisguisePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
