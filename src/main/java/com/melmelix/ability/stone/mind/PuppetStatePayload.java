/*
 * Tells a client its possession role (NONE, PUPPETEER or PUPPET), together with an entity id and a
 * tick count, sent as one byte and two varints.
 */
package com.melmelix.ability.stone.mind;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tells a client its role in Mind Stone possession. */
public record PuppetStatePayload(byte role, int entityId, int ticks) implements CustomPacketPayload {

    /**
     * Codes for the role byte; the codec passes any received byte through without checking it
     * against these.
     */
    public static final byte NONE = 0;
    public static final byte PUPPETEER = 1;
    public static final byte PUPPET = 2;

    public static final Type<PuppetStatePayload> TYPE = new Type<>(MelmeLixMod.id("puppet_state"));
    /**
     * StreamCodec.composite pairs each codec with a getter and rebuilds the record through its
     * constructor, so this order must match the record components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PuppetStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, PuppetStatePayload::role,
            ByteBufCodecs.VAR_INT, PuppetStatePayload::entityId,
            ByteBufCodecs.VAR_INT, PuppetStatePayload::ticks,
            PuppetStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
