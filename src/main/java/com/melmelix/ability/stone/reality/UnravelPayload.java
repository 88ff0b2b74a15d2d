package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server to client: show an entity held by {@link Unravel} in the given form for the ticks it has
 * left. {@code END} stops showing it; {@code REFUSED} means the cast did not take hold and only the
 * refusal is shown.
 */
public record UnravelPayload(int entityId, int form, int ticksLeft, int elapsed) implements CustomPacketPayload {

    /** Stop showing it. */
    public static final int END = -1;

    /** The target was too strong; show the refusal. */
    public static final int REFUSED = -2;

    /**
     * Channel id that client and server must agree on.
     */
    public static final Type<UnravelPayload> TYPE = new Type<>(MelmeLixMod.id("reality_unravel"));

    /**
     * Field order here is the wire order and must match on both sides; VAR_INT keeps the small
     * form and tick values short, and the negative END and REFUSED still encode.
     */
    public static final StreamCodec<ByteBuf, UnravelPayload> CODEC = StreamCodec.composite(
             ByteBufCodecs.VAR_INT, UnravelPayload::entityId,
             ByteBufCodecs.VAR_INT, UnravelPayload::form,
             ByteBufCodecs.VAR_INT, UnravelPayload::ticksLeft,
             ByteBufCodecs.VAR_INT, UnravelPayload::elapsed,
             UnravelPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
