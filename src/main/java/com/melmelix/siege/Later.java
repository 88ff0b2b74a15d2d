package com.melmelix.siege;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Delayed work for a player, run on {@link ServerTickEvent.Post} once its
 * server tick is reached.
 *
 * Tasks are keyed by player {@link UUID}, never by entity reference; a task
 * whose player is offline when it comes due is dropped. A failing task is
 * logged and does not affect the others.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Later {
	private Later() {
	}

	private record Task(UUID who, int at, Consumer<ServerPlayer> run) {
	}

	private static final List<Task> TASKS = new ArrayList<>();

	/** Run {@code what} on {@code p} in {@code ticks} server ticks (at least one). */
	public static void run(ServerPlayer p, int ticks, Consumer<ServerPlayer> what) {
		if (p == null || p.server == null || what == null) {
			return;
		}
		synchronized (TASKS) {
			// The due tick is absolute server tick count, so tasks are checked against
			// getTickCount() each tick.
			TASKS.add(new Task(p.getUUID(), p.server.getTickCount() + Math.max(1, ticks), what));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		int now = server.getTickCount();
		List<Task> due;
		synchronized (TASKS) {
			if (TASKS.isEmpty()) {
				return;
			}
			due = new ArrayList<>();
			// Pull every due task off the list before any of it runs - a task
			// that registers the next one must not be caught by this pass.
			TASKS.removeIf(task -> task.at <= now && due.add(task));
		}
		for (Task t : due) {
			// Players are looked up again by UUID at run time, so a relogged player still gets the
			// task and an offline one loses it.
			ServerPlayer p = server.getPlayerList().getPlayer(t.who);
			if (p == null) {
				continue;
			}
			try {
				t.run.accept(p);
			} catch (RuntimeException e) {
				// Only this task fails; the rest still run.
				LogUtils.getLogger().error("Infinity Bound: a Chapter 7 beat failed", e);
			}
		}
	}

	/** Pending tasks do not outlive the server. */
	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		synchronized (TASKS) {
			TASKS.clear();
		}
	}
}
