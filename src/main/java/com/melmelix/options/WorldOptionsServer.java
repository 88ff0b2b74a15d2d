package com.melmelix.options;

import com.melmelix.network.WorldOptionsPayload;
import com.melmelix.power.WorldRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server half of the world options. {@link #onLogin} sends a newcomer the current values and
 * {@link #onServerTick} re-reads them once a second, firing {@link Opt#fireServer} for any that
 * changed and sending players whatever differs from what they were last sent.
 *
 * <p>Requests to change values are checked here: who may ask ({@link WorldRules#privileged}) and
 * whether the change needs confirmation ({@link Opt#needsConfirmation}).
 */
@EventBusSubscriber(modid = "melmelix")
public final class WorldOptionsServer {

	/**
	 * Ticks between refreshes: 20 is one second at the normal tick rate.
	 */
	private static final int CHECK_EVERY = 20;

	/** The values last read, or {@code null} out of a world. */
	private static Map<String, String> last;

	/** What was last sent to each player, and whether they were told they may write. */
	private static final Map<UUID, Map<String, String>> SENT_VALUES = new HashMap<>();
	/**
	 * Stored apart from SENT_VALUES so that a change in privilege alone still triggers a resend.
	 */
	private static final Map<UUID, Boolean> SENT_MAY = new HashMap<>();

	private WorldOptionsServer() {
	}

	private static Map<String, String> snapshot(MinecraftServer server) {
		Map<String, String> map = new HashMap<>();
		for (Opt<?> o : Options.worldOptions()) {
			try {
				map.put(o.id, o.worldText(server));
			} catch (RuntimeException e) {
				Options.LOGGER.warn("Infinity Bound: couldn't read world option {}", o.id, e);
			}
		}
		return map;
	}

	private static CompoundTag tag(Map<String, String> values) {
		CompoundTag tag = new CompoundTag();
		values.forEach(tag::putString);
		return tag;
	}

	/**
	 * The records are updated before the comparison, so even an unsent snapshot becomes the
	 * baseline. force resends regardless, as after a request.
	 */
	private static void send(ServerPlayer p, Map<String, String> values, boolean force) {
		boolean may = WorldRules.privileged(p);
		Map<String, String> beforeValues = SENT_VALUES.put(p.getUUID(), values);
		Boolean beforeMay = SENT_MAY.put(p.getUUID(), may);
		if (force || beforeMay == null || beforeMay != may || !values.equals(beforeValues))
			PacketDistributor.sendToPlayer(p, new WorldOptionsPayload(tag(values), may));
	}

	static void refresh(MinecraftServer server) {
		Map<String, String> now = snapshot(server);
		Map<String, String> before = last;
		last = now;
		// No events fire on the first snapshot of a world, because there is nothing earlier to
		// compare against.
		if (before != null) {
			for (Opt<?> o : Options.worldOptions()) {
				String v = now.get(o.id);
				// An option that failed to read (absent from now) fires nothing.
				if (v != null && !v.equals(before.get(o.id)))
					o.fireServer(server, v);
			}
		}
		for (ServerPlayer p : server.getPlayerList().getPlayers())
			send(p, now, false);
	}

	// ------------------------------------------------------------------ requests

	public static void handleSet(ServerPlayer player, String id, String text, boolean confirmed) {
		MinecraftServer server = player.server;
		try {
			OptionEntry e = Options.byId(id);
			if (e instanceof Opt<?> o && o.scope == OptionScope.WORLD) {
				if (!WorldRules.privileged(player))
					player.displayClientMessage(Component.translatable("message.melmelix.options.denied")
						.withStyle(ChatFormatting.RED), false);
				else
					apply(o, server, player, text, confirmed);
			}
		} catch (RuntimeException ex) {
			Options.LOGGER.warn("Infinity Bound: world option request {} failed", id, ex);
		}
		// A refresh runs even after a denial or an error, and a forced send follows so the
		// client's screen snaps back to the real values.
		refresh(server);
		send(player, last != null ? last : snapshot(server), true);
	}

	/** Every world option back to its default; only acts once confirmed. */
	public static void handleReset(ServerPlayer player, boolean confirmed) {
		MinecraftServer server = player.server;
		// An unconfirmed reset only echoes the current values back; nothing is changed and
		// privilege is not checked.
		if (!confirmed) {
			send(player, last != null ? last : snapshot(server), true);
			return;
		}
		if (!WorldRules.privileged(player)) {
			player.displayClientMessage(Component.translatable("message.melmelix.options.denied")
				.withStyle(ChatFormatting.RED), false);
		} else {
			int n = 0;
			for (Opt<?> o : Options.worldOptions()) {
				try {
					if (o.resetWorld(server, player))
						n++;
				} catch (RuntimeException e) {
					Options.LOGGER.warn("Infinity Bound: couldn't reset world option {}", o.id, e);
				}
			}
			Options.LOGGER.info("Infinity Bound: {} reset {} world option(s) to their defaults",
				player.getGameProfile().getName(), n);
			player.displayClientMessage(Component.translatable("message.melmelix.options.world_reset",
				n).withStyle(ChatFormatting.GRAY), false);
		}
		refresh(server);
		send(player, last != null ? last : snapshot(server), true);
	}

	private static <T> void apply(Opt<T> o, MinecraftServer server, ServerPlayer player, String text, boolean confirmed) {
		// Text that does not parse, or is out of range, is silently dropped. The forced send in
		// handleSet then restores the client's view.
		T value = o.fromText(text);
		// Only a value this option can hold is considered.
		if (value == null || !o.valid(value))
			return;
		T current = o.get(server);
		if (current.equals(value))
			return;
		// A locked current value blocks every change, and the player is told why.
		if (o.locked(current)) {
			player.displayClientMessage(Component.translatable(o.lockedKey()).withStyle(ChatFormatting.RED), false);
			return;
		}
		// Without confirmation, nothing is written; the caller's resend lets the client ask again.
		if (o.needsConfirmation(value) && !confirmed)
			return;

		if (!o.writeWorld(server, value, player))
			Options.LOGGER.info("Infinity Bound: world option {} refused {} for {}", o.id, text, player.getGameProfile().getName());
	}

	// ------------------------------------------------------------------ events

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			// Remember a fresh snapshot so the next refresh compares against it.
			Map<String, String> now = last != null ? last : snapshot(p.server);
			if (last == null)
				last = now;
			send(p, now, true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clearing both maps means that on rejoin beforeMay is null, which forces a send.
		SENT_VALUES.remove(event.getEntity().getUUID());
		SENT_MAY.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// A remainder of 11 spreads the work away from tick 0. It runs once per CHECK_EVERY ticks.
		if (server.getTickCount() % CHECK_EVERY != 11)
			return;
		refresh(server);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Cleared so that a later world on the same JVM starts without a baseline and fires no
		// stale events.
		last = null;
		SENT_VALUES.clear();
		SENT_MAY.clear();
	}
}
