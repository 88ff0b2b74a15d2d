/*
 * Carries one Mind Stone visual mark from the server to the clients tracking an entity and to that
 * entity itself. MindCommon.mark fills it with the entity id, a kind code, a duration, a source id
 * and a position, using NaN coordinates when no position is given; unmark sends CLEAR. The codec
 * reads fields back in the same order it writes them.
 */
package com.melmelix.ability.stone.mind;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Clears/sets client-side entity visual marks for the Mind Stone powers. */
public record MindMarkPayload(int entityId, byte kind, int ticks, int sourceId, double x, double y, double z)
        implements CustomPacketPayload {

    /**
     * Codes for the kind byte; CLEAR is what unmark sends, with zero ticks and source id -1.
     */
    public static final byte CLEAR = 0;
    public static final byte PUPPET = 1;
    public static final byte TURN = 2;
    public static final byte VISION = 3;
    public static final byte VISION_SELF = 4;

    public static final Type<MindMarkPayload> TYPE = new Type<>(MelmeLixMod.id("mind_mark"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MindMarkPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId());
                buf.writeByte(p.kind());
                // A negative duration is sent as 0, so the decoded ticks value is never negative.
                buf.writeVarInt(Math.max(0, p.ticks()));
                buf.writeVarInt(p.sourceId());
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
            },
            buf -> new MindMarkPayload(
                    buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
