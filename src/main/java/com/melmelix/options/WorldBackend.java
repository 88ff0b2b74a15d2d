package com.melmelix.options;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * Where a world-scoped option reads and writes its value.
 *
 * @param <T> the value type of the {@link Opt} the backend serves
 */
public interface WorldBackend<T> {

	/**
	 * Called on the server for each world-scoped option snapshot.
	 */
	T read(MinecraftServer server);

	/**
	 * Writes a value.
	 *
	 * @param player the player who asked, or {@code null}
	 * @return whether the value was kept
	 */
	boolean write(MinecraftServer server, T value, ServerPlayer player);

	static WorldBackend<Boolean> gameRule(GameRules.Key<GameRules.BooleanValue> key) {
		return new WorldBackend<Boolean>() {
			@Override
			public Boolean read(MinecraftServer server) {
				return server.getGameRules().getBoolean(key);
			}

			@Override
			public boolean write(MinecraftServer server, Boolean value, ServerPlayer player) {
				GameRules.BooleanValue rule = server.getGameRules().getRule(key);
				// Compares Boolean with int-style !=: it relies on boxed identity of
				// Boolean.TRUE/FALSE. The rule is set, and the player told, only on a change. The
				// write still reports success either way.
				if (rule.get() != value) {
					rule.set(value, server);
					if (player != null)
						player.sendSystemMessage(Component.translatable("commands.gamerule.set", key.getId(), String.valueOf(value)));
				}
				return true;
			}
		};
	}
}
