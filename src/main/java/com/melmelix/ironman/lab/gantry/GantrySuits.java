package com.melmelix.ironman.lab.gantry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Open hook for suit assembly at the gantry: registered handlers are offered
 * each use of an item on the gantry, and the first to claim it wins.
 */
public final class GantrySuits {
	private GantrySuits() {}

	@FunctionalInterface
	public interface Handler {
		/**
		 * The player is using {@code held} on {@code gantry}. Return true if
		 * the handler claimed the use.
		 */
		boolean use(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held);
	}

	/**
	 * Copy-on-write lets handlers be registered while an offer loop runs without a concurrent
	 * modification error.
	 */
	private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

	public static void register(Handler handler) {HANDLERS.add(handler);}

	static boolean offer(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
		// Handlers are tried in registration order; the first to return true stops the rest.
		for (Handler h : HANDLERS) if (h.use(player, gantry, held)) return true;
		return false;
	}
}
