/*
 * Carries the shotgun's traffic in both directions over one payload registrar. A client sends an
 * empty FirePayload, and the server handles it on the main thread by passing the sending player to
 * HellShotgun.action. A ShotPayload goes the other way, and the client handler gives it, on the
 * main thread, to whatever onShot holds. Neither payload is known until payloads runs with the
 * registration event.
 */
package com.melmelix.rider.moves.kit2;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Second-kit network payloads: the shotgun's volley to the clients, and the fire request to the
 * server.
 */
public final class Kit2Net
{
	/**
	 * Defaults to a no-op, so volleys that arrive before anything replaces it are dropped. It is a
	 * public mutable field and is replaced by plain assignment.
	 */
	public static Consumer<ShotPayload> onShot = p ->
	{
	};

	private Kit2Net()
	{
	}

	/**
	 * Package-private. The string passed to registrar is the version these payloads are registered
	 * under.
	 */
	static void payloads(RegisterPayloadHandlersEvent event)
	{
		PayloadRegistrar r = event.registrar("rider_kit2");
		// enqueueWork moves the handler off the network thread onto the main thread, where the
		// hook may touch game state.
		r.playToClient(ShotPayload.TYPE, ShotPayload.CODEC, (payload, context) -> context.enqueueWork(
			() -> onShot.accept(payload)));
		r.playToServer(FirePayload.TYPE, FirePayload.CODEC, (payload, context) -> context.enqueueWork(
			() ->
			{
				Player player = context.player();

				// The pattern check skips any player that is not a ServerPlayer, so only a
				// server-side sender reaches the shot.
				if (player instanceof ServerPlayer p)
				{
					HellShotgun.action(p);
				}
			}));
	}

	/** The volley: every pellet and the slug, plus the gun's public state. */
	public record ShotPayload(int owner, float ox, float oy, float oz, float sx, float sy, float sz,
		int flight, float[] pellets, int reload, int fire) implements CustomPacketPayload
	{
		public static final Type<ShotPayload> TYPE = new Type<>(
			MelmeLixMod.id("rider_kit2_shot"));

		/**
		 * Pellets travel as groups of three floats. The writer sends the count of whole groups,
		 * capped at 64, and then exactly that many groups. For example, a 25-float array gives n =
		 * 8, so 24 floats are written and the trailing one is left out.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, ShotPayload> CODEC =
			StreamCodec.of((buf, p) ->
				{
					buf.writeVarInt(p.owner);
					buf.writeFloat(p.ox);
					buf.writeFloat(p.oy);
					buf.writeFloat(p.oz);
					buf.writeFloat(p.sx);
					buf.writeFloat(p.sy);
					buf.writeFloat(p.sz);
					buf.writeVarInt(p.flight);
					int n = Math.min(p.pellets.length / 3, 64);
					buf.writeVarInt(n);
					for (int i = 0; i < n * 3; i++)
					{
						buf.writeFloat(p.pellets[i]);
					}
					buf.writeVarInt(p.reload);
					buf.writeVarInt(p.fire);
				},
				buf ->
				{
					int owner = buf.readVarInt();
					float ox = buf.readFloat();
					float oy = buf.readFloat();
					float oz = buf.readFloat();
					float sx = buf.readFloat();
					float sy = buf.readFloat();
					float sz = buf.readFloat();
					int flight = buf.readVarInt();
					// The reader also caps the count at 64, so the array never grows past 192
					// floats. Its field order must mirror the writer's.
					int n = Math.min(buf.readVarInt(), 64);
					float[] pel = new float[n * 3];
					for (int i = 0; i < pel.length; i++)
					{
						pel[i] = buf.readFloat();
					}
					int reload = buf.readVarInt();
					// Java evaluates arguments left to right, so the final readVarInt here reads
					// fire after reload, matching the write order.
					return new ShotPayload(owner, ox, oy, oz, sx, sy, sz, flight, pel, reload, buf.readVarInt());
				});

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return TYPE;
		}

	}

	/** The client's fire request; the server runs the shot. */
	public record FirePayload() implements CustomPacketPayload
	{
		public static final Type<FirePayload> TYPE = new Type<>(
			MelmeLixMod.id("rider_kit2_fire"));

		/**
		 * unit writes no bytes and decodes to this one shared instance, which works because the
		 * record has no fields.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, FirePayload> CODEC =
			StreamCodec.unit(new FirePayload());

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return TYPE;
		}

	}

}
