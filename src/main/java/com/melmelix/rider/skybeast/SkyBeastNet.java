/*
 * Defines one client-to-server packet that carries a single integer key code. On the server, the
 * handler passes that code and the sending player to SkyBeast.key.
 */
package com.melmelix.rider.skybeast;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Networking for the Skybeasts: clients send key codes to the server. */
public final class SkyBeastNet {
	private SkyBeastNet() {
	}

	/** @param kind a key code handed to {@link SkyBeast#key}. */
	public record KeyPayload(int kind) implements CustomPacketPayload {
		public static final Type<KeyPayload> TYPE = new Type<>(MelmeLixMod.id("rider_skybeast_key"));
		/**
		 * kind is encoded as a variable-length int, so small codes take a single byte.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, KeyPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, KeyPayload::kind,
				KeyPayload::new
		);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	static void payloads(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("rider_skybeast");
		registrar.playToServer(KeyPayload.TYPE, KeyPayload.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					Player player = context.player();
					// The code is forwarded only when the sender is a server player; any other
					// sender is ignored.
					if (player instanceof ServerPlayer sp) SkyBeast.key(sp, payload.kind());
				}));
	}
}
