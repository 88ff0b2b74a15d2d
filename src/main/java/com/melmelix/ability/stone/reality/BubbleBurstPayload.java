package com.melmelix.ability.stone.reality;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A bubble pop of a given form: tells every nearby client to play its effect at this spot. The seed
 * keeps each client's pattern identical.
 */
public record BubbleBurstPayload(float x, float y, float z, int form, int seed) implements CustomPacketPayload {
	/**
	 * Channel id under the mod's namespace; server and client must register the same one.
	 */
	public static final Type<BubbleBurstPayload> TYPE =
			new Type<>(MelmeLixMod.id("bubble_burst"));

	/**
	 * Field order here is the wire order; changing it breaks clients on another build. Seed uses
	 * fixed INT since it spans the whole range.
	 */
	public static final StreamCodec<ByteBuf, BubbleBurstPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.FLOAT, BubbleBurstPayload::x,
			ByteBufCodecs.FLOAT, BubbleBurstPayload::y,
			ByteBufCodecs.FLOAT, BubbleBurstPayload::z,
			ByteBufCodecs.VAR_INT, BubbleBurstPayload::form,
			ByteBufCodecs.INT, BubbleBurstPayload::seed,
			BubbleBurstPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
