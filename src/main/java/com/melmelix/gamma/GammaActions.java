package com.melmelix.gamma;

import com.melmelix.gamma.client.BruteAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative Brute actions: the server plays an action for a player and broadcasts it to the
 * trackers. One slot per player is the whole state.
 *
 * <p>Clients predict. {@link #playLocal} plays a move at once and holds it for a few ticks; broadcasts of a
 * different action that arrive during the hold are parked and applied when it ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaActions {
	/** Ticks a local (predicted) play holds authority over broadcasts of a different action. */
	public static final int LOCAL_HOLD = 10;

	/** Extra ticks a predicted play the server never confirmed stays alive past its length. */
	public static final int UNCONFIRMED_GRACE = 30;

	/**
	 * One slot per player holds the whole action state; the fields below are shared between the
	 * server map and the client map, each side using only its own.
	 */
	private static final class Slot {
		BruteAction action = BruteAction.NONE;
		long start;
		float intensity;

		// server side only: the intensity last broadcast
		float sent = -1f;

		// client side only: the predicted slot is held until this game time
		long localUntil;
		/**
		 * Starts true so server slots and broadcast-created slots never expire as predictions.
		 */
		boolean confirmed = true;
	}

	/** Server state per player, dropped on logout. */
	private static final Map<UUID, Slot> SERVER = new HashMap<>();

	/** Replicated state per entity id. */
	private static final Map<Integer, Slot> CLIENT = new HashMap<>();

	/** Updates parked during a hold, applied once the hold expires (newest wins). */
	private static final Map<Integer, long[]> PENDING = new HashMap<>();
	/**
	 * Kept in step with PENDING: every put and remove touches both maps together.
	 */
	private static final Map<Integer, Float> PENDING_I = new HashMap<>();

	private GammaActions() {}

	/** Plays an action, replacing whatever was running. A loop that is already running is only refreshed. */
	public static void play(ServerPlayer player, BruteAction action, float intensity) {
		if (player == null) {
			return;
		}
		if (action == null || action == BruteAction.NONE) {
			stop(player);
			return;
		}

		Slot s = SERVER.computeIfAbsent(player.getUUID(), k -> new Slot());
		float i = clamp(intensity);
		// A repeated loop keeps its start tick so the clip phase is not reset; only a meaningful
		// intensity change is broadcast.
		if (s.action == action && action.loop) {
			s.intensity = i;
			// sent begins at -1, so the first refresh of a fresh slot always differs by more than
			// the threshold.
			if (Math.abs(s.sent - i) > 0.01f) {
				send(player, s);
			}
			return;
		}

		s.action = action;
		s.start = player.level().getGameTime();
		s.intensity = i;
		send(player, s);
	}

	/** Varies the running action's intensity; sends only when the change is worth a packet. */
	public static void intensity(ServerPlayer player, float intensity) {
		Slot s = player == null ? null : SERVER.get(player.getUUID());
		if (s == null || s.action == BruteAction.NONE) {
			return;
		}
		s.intensity = clamp(intensity);

		// reaching either edge of the range is always sent
		boolean edge = (s.intensity == 0f || s.intensity == 1f) && s.sent != s.intensity;
		if (Math.abs(s.sent - s.intensity) > 0.01f || edge) {
			send(player, s);
		}
	}

	/** Stops the running action; one broadcast, however many ticks asked for it. */
	public static void stop(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// Removing the slot before broadcasting makes repeat calls return early, so only the first
		// sends the stop.
		Slot s = SERVER.remove(player.getUUID());
		if (s == null || s.action == BruteAction.NONE) {
			return;
		}
		// Action ordinal 0 with zero ticks and intensity is the stop message.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GammaNet.ActionPayload(player.getId(), 0, 0, 0f));
	}

	/** The action the player is running, as seen by this side. */
	public static BruteAction current(Player player) {
		Slot s = slot(player);
		return s == null ? BruteAction.NONE : s.action;
	}

	/** Game time since the action started, for the sockets and impacts sampler. */
	public static float ticks(Player player, float partial) {
		Slot s = slot(player);
		if (s == null || s.action == BruteAction.NONE) {
			return 0f;
		}
		return Math.max(0f, player.level().getGameTime() - s.start + partial);
	}

	/** The running action's intensity; 0 when idle. */
	public static float intensityOf(Player player) {
		Slot s = slot(player);
		return s == null ? 0f : s.intensity;
	}

	/** Whether the action has played out all its ticks; looping actions never do. */
	public static boolean done(Player player) {
		BruteAction a = current(player);
		if (a == BruteAction.NONE) {
			return true;
		}
		// Compared at whole ticks, with no partial tick added.
		return !a.loop && ticks(player, 0f) >= length(a);
	}

	/** Game ticks an action lasts — its clip length, at least 1 */
	public static int length(BruteAction a) {
		int i = a.ordinal();
		// Ordinals beyond the TICKS table, and zero-length clips, count as one tick so a one-shot
		// always finishes.
		return i < BruteSockets.TICKS.length ? Math.max(1, Math.round(BruteSockets.TICKS[i])) : 1;
	}

	/**
	 * Plays an action locally, ahead of the server. The slot is held for {@link #LOCAL_HOLD} ticks;
	 * {@link #receive} parks different broadcasts until the hold ends.
	 */
	public static void playLocal(Player player, BruteAction action, float intensity) {
		if (player == null || !player.level().isClientSide) {
			return;
		}
		int id = player.getId();
		Slot s = CLIENT.get(id);
		if (s == null) {
			CLIENT.put(id, s = new Slot());
		}

		// a repeated loop refreshes; anything else replays from zero
		if (s.action != action || !action.loop) {
			s.action = action;
			s.start = player.level().getGameTime();
			s.confirmed = false;
		}
		s.intensity = clamp(intensity);
		s.localUntil = player.level().getGameTime() + LOCAL_HOLD;
		// A fresh local play drops any parked broadcast, so an older server state cannot overwrite
		// it when the hold ends.
		PENDING.remove(id);
		PENDING_I.remove(id);
	}

	private static Slot slot(Player player) {
		if (player == null) {
			return null;
		}
		if (!player.level().isClientSide) {
			return SERVER.get(player.getUUID());
		}

		Slot s = CLIENT.get(player.getId());

		// close the hold: apply the most recent parked update, if any
		if (s != null && s.localUntil > 0L && player.level().getGameTime() >= s.localUntil) {
			s.localUntil = 0L;
			long[] p = PENDING.remove(player.getId());
			Float pi = PENDING_I.remove(player.getId());
			if (p != null) {
				BruteAction a = BruteAction.byId((int)p[0]);
				if (a == BruteAction.NONE) {
					CLIENT.remove(player.getId());
					return null;
				}
				s.action = a;
				s.start = p[1];
				s.intensity = pi == null ? 0f : pi;
				s.confirmed = true;
			}
		}

		// a predicted slot nothing ever confirmed expires after its length plus the grace
		if (s != null && !s.confirmed && s.localUntil == 0L) {
			long age = player.level().getGameTime() - s.start;
			// Loops get only the grace, since their length never ends.
			if (s.action == BruteAction.NONE || age > (s.action.loop ? 0 : length(s.action)) + UNCONFIRMED_GRACE) {
				CLIENT.remove(player.getId());
				return null;
			}
		}

		return s;
	}

	private static float clamp(float v) {
		// NaN would survive Math.max and Math.min, so it is mapped to 0 explicitly.
		return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
	}

	private static void send(ServerPlayer player, Slot s) {
		s.sent = s.intensity;
		// Sends the age rather than the start tick so receivers can backdate against their own
		// game time.
		int ticks = (int)Math.max(0L, player.level().getGameTime() - s.start);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GammaNet.ActionPayload(player.getId(), s.action.ordinal(), ticks, s.intensity));
	}

	static void receive(Level level, int entityId, int action, int ticks, float intensity) {
		BruteAction a = BruteAction.byId(action);
		if (level == null) {
			return;
		}
		Slot s = CLIENT.get(entityId);

		// the action started `ticks` ago on the server: backdate by that age
		long start = level.getGameTime() - ticks;

		// a held prediction keeps its action; a different broadcast is parked until the hold expires
		if (s != null && s.localUntil > level.getGameTime() && s.action != a) {
			PENDING.put(entityId, new long[] {a.ordinal(), start});
			PENDING_I.put(entityId, clamp(intensity));
			return;
		}

		// a confirmation of the current action drops whatever was parked
		if (s != null && s.action == a) {
			PENDING.remove(entityId);
			PENDING_I.remove(entityId);
		}
		if (a == BruteAction.NONE) {
			CLIENT.remove(entityId);
			return;
		}

		if (s == null) {
			CLIENT.put(entityId, s = new Slot());
		} else if (s.action == a && (a.loop || s.localUntil > 0L || Math.abs(s.start - start) <= 2)) {
			// the running clock stands: only the intensity corrects
			s.intensity = clamp(intensity);
			s.confirmed = true;
			return;
		}

		s.action = a;
		s.start = start;
		s.intensity = clamp(intensity);
		s.confirmed = true;
	}

	/** Re-sends a player's running action, or the stop, to every tracker and the player. */
	public static void resync(ServerPlayer player) {
		if (player == null) {
			return;
		}

		Slot s = SERVER.get(player.getUUID());
		if (s == null || s.action == BruteAction.NONE) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GammaNet.ActionPayload(player.getId(), 0, 0, 0f));
		} else {
			send(player, s);
		}
	}

	/** Drops all replicated and parked client state. */
	public static void clearClient() {
		CLIENT.clear();
		PENDING.clear();
		PENDING_I.clear();
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		SERVER.remove(e.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking e) {
		if (!(e.getTarget() instanceof Player p) || !(e.getEntity() instanceof ServerPlayer viewer)) {
			return;
		}
		Slot s = SERVER.get(p.getUUID());
		if (s == null || s.action == BruteAction.NONE) {
			return;
		}
		// A viewer that starts tracking mid-action gets the current age directly, so it joins the
		// clip at the right frame.
		int ticks = (int)Math.max(0L, p.level().getGameTime() - s.start);
		PacketDistributor.sendToPlayer(viewer, new GammaNet.ActionPayload(p.getId(), s.action.ordinal(), ticks, s.intensity));
	}
}
