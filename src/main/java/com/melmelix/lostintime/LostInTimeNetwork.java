/*
 * Declares four client-bound payloads, each carrying a single varint, and registers them under the
 * registrar version "lostintime1" when the mod bus fires its payload registration event. On the
 * client, each received payload is handed to its client-side handler on the main thread: opening
 * the note, holding the story screen, playing a music cue, or setting the fortress lights state.
 * Server code reaches the client through openNote, which sends a ReadNote to one player.
 */
package com.melmelix.lostintime;

import com.melmelix.MelmeLixMod;
import com.melmelix.lostintime.client.LitMusic;
import com.melmelix.lostintime.client.LostInTimeClient;
import com.melmelix.lostintime.client.StoryHoldClient;
import com.melmelix.lostintime.sky.client.FortressLightsRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The Lost in Time client-bound payloads, on their own registrar version. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class LostInTimeNetwork {
	/**
	 * Holds only static members and nested payload types, so it is never instantiated.
	 */
	private LostInTimeNetwork() {
	}

	/** "Open the note." */
	public record ReadNote(int which) implements CustomPacketPayload {
		/**
		 * Each payload needs its own id, because the registrar pairs the id with the codec and the
		 * handler.
		 */
		public static final CustomPacketPayload.Type<ReadNote> TYPE =
				new CustomPacketPayload.Type<>(MelmeLixMod.id("lostintime_note"));
		/**
		 * Writes and reads the one field as a varint, in the same order. Small non-negative values
		 * such as 0 take a single byte.
		 */
		public static final StreamCodec<FriendlyByteBuf, ReadNote> CODEC =
				StreamCodec.of((buf, v) -> buf.writeVarInt(v.which), buf -> new ReadNote(buf.readVarInt()));

		/**
		 * The registrar looks up the codec and handler for an incoming payload by the type
		 * returned here.
		 */
		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** "Hold the screen for {@code ticks}." */
	public record Hold(int ticks) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Hold> TYPE =
				new CustomPacketPayload.Type<>(MelmeLixMod.id("lostintime_story_hold"));
		public static final StreamCodec<FriendlyByteBuf, Hold> CODEC =
				StreamCodec.of((buf, v) -> buf.writeVarInt(v.ticks), buf -> new Hold(buf.readVarInt()));

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** "Play music cue {@code cue}." */
	public record Music(int cue) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Music> TYPE =
				new CustomPacketPayload.Type<>(MelmeLixMod.id("lostintime_music"));
		public static final StreamCodec<FriendlyByteBuf, Music> CODEC =
				StreamCodec.of((buf, v) -> buf.writeVarInt(v.cue), buf -> new Music(buf.readVarInt()));

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** The fortress's sky lights state, for {@link FortressLightsRenderer}. */
	public record Lights(int state) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Lights> TYPE =
				new CustomPacketPayload.Type<>(MelmeLixMod.id("lostintime_lights"));
		public static final StreamCodec<FriendlyByteBuf, Lights> CODEC =
				StreamCodec.of((buf, v) -> buf.writeVarInt(v.state), buf -> new Lights(buf.readVarInt()));

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// Client and server must register the same version string for these payloads to be
		// accepted on the connection.
		PayloadRegistrar registrar = event.registrar("lostintime1");
		// enqueueWork moves each handler off the network thread onto the client main thread, where
		// screen, sound and render state can be touched.
		registrar.playToClient(ReadNote.TYPE, ReadNote.CODEC, (payload, context) -> context.enqueueWork(LostInTimeClient::openNote));
		registrar.playToClient(Hold.TYPE, Hold.CODEC, (payload, context) -> context.enqueueWork(() -> StoryHoldClient.hold(payload.ticks())));
		registrar.playToClient(Music.TYPE, Music.CODEC, (payload, context) -> context.enqueueWork(() -> LitMusic.cue(payload.cue())));
		registrar.playToClient(Lights.TYPE, Lights.CODEC, (payload, context) -> context.enqueueWork(() -> FortressLightsRenderer.state(payload.state())));
	}

	/**
	 * Sends a ReadNote with the value 0 to a single player.
	 */
	static void openNote(ServerPlayer player) {
		// Returns quietly for a missing player or for one with no network connection yet, so
		// callers need not check first.
		if (player == null || player.connection == null) {
			return;
		}
		PacketDistributor.sendToPlayer(player, new ReadNote(0));
	}
}
