package com.melmelix.ability.stone.time;

import com.melmelix.MelmeLixMod;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One packet for the Time Stone power effects.
 *
 * <p>
 * {@code mode} picks the effect, {@code value} is a per-mode number, {@code ids} the entities concerned and
 * {@code data} any extra numbers the mode needs.
 */
public record TimeFxPayload(int mode, int value, int[] ids, float[] data) implements CustomPacketPayload
{
	/**
	 * Mode numbers are part of the wire format; sender and receiver must agree on each value.
	 */
	public static final int GLIMPSE = 0;

	/** A {@link TimeLoop} started or ended: {@code value} is 1/0, {@code data} the shared loop clock. */
	public static final int LOOP = 1;

	public static final int REVIVE = 2;

	/** Most entity ids a packet may carry; more is rejected on decode. */
	public static final int MAX_IDS = 64;

	/** Most floats a packet may carry; more is rejected on decode. */
	public static final int MAX_DATA = 4096;

	/**
	 * Registered under the time_mastery_fx id.
	 */
	public static final CustomPacketPayload.Type<TimeFxPayload> TYPE = new CustomPacketPayload.Type<>(MelmeLixMod.id("time_mastery_fx"));

	/**
	 * Write order must match read order exactly: mode, value, id count, ids, data count, data.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TimeFxPayload> CODEC = StreamCodec.of((buf, p) -> {
		buf.writeVarInt(p.mode());
		buf.writeVarInt(p.value());
		buf.writeVarInt(p.ids().length);
		for (int id : p.ids())
		{
			buf.writeVarInt(id);
		}
		buf.writeVarInt(p.data().length);
		for (float f : p.data())
		{
			buf.writeFloat(f);
		}
	}, buf -> {
		int mode = buf.readVarInt();
		int value = buf.readVarInt();

		int n = buf.readVarInt();
		// Counts are checked before any array is allocated, so a bad length cannot force a huge
		// allocation; a negative count is rejected too.
		if (n < 0 || n > MAX_IDS)
		{
			throw new DecoderException("time_mastery_fx: too many ids " + n);
		}
		int[] ids = new int[n];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = buf.readVarInt();
		}

		int m = buf.readVarInt();
		// Same bound check for the float list, capped at MAX_DATA.
		if (m < 0 || m > MAX_DATA)
		{
			throw new DecoderException("time_mastery_fx: too much data " + m);
		}
		float[] data = new float[m];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = buf.readFloat();
		}

		return new TimeFxPayload(mode, value, ids, data);
	});

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
	{
		return TYPE;
	}
}
