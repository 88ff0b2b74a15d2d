/*
 * Sends a party command as an int action code, a target UUID and an int value. of(action) builds
 * the common form with NONE and zero. The codec writes action, target and value in that order, and
 * always writes the UUID, so even actions that take no target send one.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Party command: an {@code action} with an optional {@code target} uuid and an integer
 * {@code value}. Unused fields are zero/{@link #NONE}.
 */
public record PartyActionPayload(int action, UUID target, int value) implements CustomPacketPayload {

    /**
     * Twelve action codes, 0 through 11, are sent as a VarInt, so each takes one byte. Both ends
     * compare against these numbers, so existing values must not be renumbered.
     */
    public static final int REQUEST = 0;
    public static final int CREATE = 1;
    public static final int INVITE = 2;
    public static final int ACCEPT = 3;
    public static final int DECLINE = 4;
    public static final int LEAVE = 5;
    public static final int KICK = 6;
    public static final int PROMOTE = 7;
    public static final int DISBAND = 8;
    public static final int COLOUR = 9;
    public static final int FRIENDLY_FIRE = 10;
    public static final int VOTE = 11;

    /** All-zeros "no uuid" sentinel. */
    public static final UUID NONE = new UUID(0L, 0L);

    public static final Type<PartyActionPayload> TYPE = new Type<>(MelmeLixMod.id("party_action"));

    /**
     * UUIDUtil.STREAM_CODEC sends the target as two longs, sixteen bytes, between the two VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PartyActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PartyActionPayload::action,
            UUIDUtil.STREAM_CODEC, PartyActionPayload::target,
            ByteBufCodecs.VAR_INT, PartyActionPayload::value,
            PartyActionPayload::new);

    /** An action with no target or value. */
    public static PartyActionPayload of(int action) {
        return new PartyActionPayload(action, NONE, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
