package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: an inversion state change ({@code op}: {@link #OFF}, {@link #ON}, {@link #ABSORB},
 *  {@link #JET}) for one entity, with its duration in ticks and its strength. */
public record InversionPayload(int entityId, int op, int ticks, float strength) implements CustomPacketPayload {
    /**
     * The op codes travel as plain VAR_INTs, so these values are the wire contract; renumbering
     * them changes what an already-connected client reads.
     */
    public static final int OFF = 0, ON = 1, ABSORB = 2, JET = 3;

    public static final Type<InversionPayload> TYPE = new Type<>(MelmeLixMod.id("inferno_inversion"));

    /**
     * Field order here is the byte order on the wire. Reordering or inserting a field must be
     * mirrored on both sides, or every field after it is misread.
     */
    public static final StreamCodec<ByteBuf, InversionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, InversionPayload::entityId,
            ByteBufCodecs.VAR_INT, InversionPayload::op,
            ByteBufCodecs.VAR_INT, InversionPayload::ticks,
            ByteBufCodecs.FLOAT, InversionPayload::strength,
            InversionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
