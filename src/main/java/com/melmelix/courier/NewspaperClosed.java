package com.melmelix.courier;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.cave.IronCave;
import com.melmelix.ironman.cave.IronCaveSites;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.quest.QuestLog;
import com.melmelix.tonsberg.TonsbergVillage;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Answers a closed Daily Bugle newspaper with the place it reports: Tønsberg, or an Iron cave for
 * the iron edition.
 *
 * The cave is scanned for near spawn; after a scan on a server finds none, it is not scanned
 * again for CAVE_RETRY ticks, and the nearest recorded cave site is used instead.
 */
public final class NewspaperClosed {
	private NewspaperClosed() {}

	/** Minimum ticks between two answers to the same player and edition. */
	private static final long COOLDOWN_TICKS = 200;
	private static final ResourceKey<Structure> TONSBERG =
			ResourceKey.create(Registries.STRUCTURE, MelmeLixMod.id("tonsberg"));

	/**
	 * Keyed by player UUID plus edition; entries are never removed and live as long as the class.
	 */
	private static final Map<String, Long> LAST = new HashMap<>();
	private static MinecraftServer caveMissFor; // server that last scanned and found no cave
	private static long caveMissAt;
	/** Re-scan a cave-less server after this long. */
	private static final long CAVE_RETRY = 20 * 60 * 5;
	private static MinecraftServer searchedFor; // one structure search per server
	private static BlockPos searched;		// cached even when the world has none, so spawn is questioned once

	/** A closed newspaper; {@code "raid"} goes to the raid quest, {@code "iron"} gives the cave line, anything else Tønsberg's. */
	public static void handle(ServerPlayer player, String edition) {
		var server = player.getServer();
		if ("raid".equals(edition)) { RaidQuest.paperRead(player); return; }
		// Every edition but "iron" collapses to the empty string, so unknown editions share
		// Tønsberg's cooldown and answer.
		var ed = "iron".equals(edition) ? "iron" : "";
		// The edition is read only while the player holds a matching newspaper, so quest progress
		// and the answer need the item in the inventory.
		if (server == null || !player.getInventory().contains(s -> NewspaperItem.is(s, ed))) return;
		if (ed.equals("iron")) QuestLog.ironPaperGot(player); else QuestLog.paperRead(player);
		long now = server.getTickCount();
		// One entry per player and edition: the plain edition's key is the bare UUID, the iron one
		// the UUID with "iron" appended.
		var key = player.getUUID() + ed;
		var last = LAST.get(key);
		// Skipped only while the last answer is under COOLDOWN_TICKS old; if the tick count went
		// backwards (now < last), it answers again and resets the entry.
		if (last != null && now - last < COOLDOWN_TICKS && now >= last) return;
		LAST.put(key, now);
		boolean iron = ed.equals("iron");
		BlockPos at = iron ? locateCave(server, player) : locate(server);
		if (at == null) {
			player.sendSystemMessage(Component.translatable(
					iron ? "chat.melmelix.daily_bugle.iron.cave_unknown"
							: "chat.melmelix.daily_bugle.tonsberg_unknown").withStyle(ChatFormatting.GOLD));
			return;
		}
		int x = at.getX(), z = at.getZ();
		// Permission level 2 gets a suggested /tp command; everyone else gets the coordinates
		// copied to the clipboard.
		boolean op = player.hasPermissions(2);
		var coords = ComponentUtils.wrapInSquareBrackets(Component.translatable("chat.coordinates", x, "~", z))
				.withStyle(s -> s.withColor(ChatFormatting.AQUA)
						.withClickEvent(op
								? new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tp @s " + x + " ~ " + z)
								: new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, x + ", " + z))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable(
								op ? "chat.coordinates.tooltip" : "chat.melmelix.daily_bugle.copy"))));
		player.sendSystemMessage(Component.translatable(
				iron ? "chat.melmelix.daily_bugle.iron.cave"
						: "chat.melmelix.daily_bugle.tonsberg", coords).withStyle(ChatFormatting.GOLD));
	}

	/** The cave near spawn, unless a recent scan on this server missed; otherwise the nearest recorded cave site. */
	private static BlockPos locateCave(MinecraftServer server, ServerPlayer player) {
		var overworld = server.overworld();
		BlockPos at = null;
		long now = server.getTickCount();
		// A miss counts only on the same server, and only for CAVE_RETRY ticks (6000, five minutes
		// at 20 ticks a second); a tick count below the miss time ends it early.
		boolean missed = caveMissFor == server && now >= caveMissAt
				&& (now - caveMissAt) < CAVE_RETRY;
		if (!WorldCompat.flatOverworld(server) && !missed) {
			at = IronCave.locate(overworld, overworld.getSharedSpawnPos());
			// Only a failed scan records a miss; a found cave is not cached, so the next read
			// scans again.
			if (at == null) { caveMissFor = server; caveMissAt = now; } // don't spend every right-click finding out again
		}
		if (at == null) {
			// fall back to the nearest recorded cave site
			double best = Double.MAX_VALUE;
			// With no recorded sites the loop never runs and null is returned, giving the
			// cave_unknown message.
			for (BlockPos o : IronCaveSites.get(server).origins()) {
				// Squared distance is enough for ordering; the first of equally near sites is
				// kept.
				double d = o.distSqr(player.blockPosition());
				if (d < best) { best = d; at = o; }
			}
		}
		return at;
	}

	private static BlockPos locate(MinecraftServer server) {
		if (WorldCompat.flatOverworld(server)) return null;
		var overworld = server.overworld();
		BlockPos origin = TonsbergVillage.origin(overworld);
		// The built village and then a claimed chunk take precedence over the structure search,
		// and neither is cached.
		if (origin != null) return origin; // the village already exists
		// a chunk already claimed for the village
		var claim = ArtifactRegistry.claimedChunk("tonsberg");
		// A claimed chunk gives its middle column at sea level.
		if (claim != null) return claim.getMiddleBlockPosition(overworld.getSeaLevel());
		// The search runs once per server object; a new server clears the cached answer, including
		// a cached null.
		if (searchedFor != server) {
			searchedFor = server;
			searched = null;
			var tonsberg = overworld.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(TONSBERG);
			if (tonsberg.isPresent()) {
				var found = overworld.getChunkSource().getGenerator().findNearestMapStructure(overworld,
						HolderSet.direct(tonsberg.get()), overworld.getSharedSpawnPos(), 100, false);
				searched = found == null ? null : found.getFirst();
			}
		}
		return searched; // null when no Tønsberg was found
	}
}
