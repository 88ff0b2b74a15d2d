package com.melmelix.space.planet.content;

import com.melmelix.party.PartyData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Each dungeon belongs to one party (or one solo player) at a time.
 *
 * <p>Entering claims it; other groups are kept out and queued. The run ends when none of its
 * runners has been seen for {@link #GRACE} ticks: the dungeon is put back, its loot rolls are
 * cleared, and the first queued group still online gets it held for {@link #HOLD} ticks.
 * Spectators and creative operators are never gated.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class DungeonRuns {

    /** A dungeon is abandoned this long after its last occupant (~1 minute). */
    static final int GRACE = 20 * 60;

    /** After the run ends, only the front of the line may enter for this long (~2 minutes). */
    static final int HOLD = 20 * 120;

    /** How often a held player is told the score (ticks). */
    private static final int TELL_EVERY = 100;

    private DungeonRuns() {}

    /** One dungeon's current claim and its queue. */
    private static final class Run {
        final String id;
        /**
         * Replaced with the display name on each admit.
         */
        Component name = Component.empty();
        /** Puts the dungeon back the way it was when the run ends. */
        Runnable onEnd;
        /** Who owns the run, or {@code null} when it is free for another to win. */
        String group;
        final Set<UUID> runners = new LinkedHashSet<>();
        /**
         * Server tick of the last admit or sighting; GRACE is counted from it.
         */
        int lastSeen;
        /** Waiting groups, front first; a group appears once however many of them query. */
        final List<String> line = new ArrayList<>();
        /** The group the dungeon is held for after a run ended, until {@code heldUntil}.
         *  Others are kept out of the empty dungeon meanwhile while that group is online. */
        String held;
        /**
         * Server tick until which held applies, set to the tick of end plus HOLD.
         */
        int heldUntil;

        Run(String id) { this.id = id; }
    }

    private static final Map<String, Run> RUNS = new HashMap<>();
    /** Last tick each queued player was told where they stand, so a hammered gate isn't spam. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** The thing a dungeon is claimed FOR: the party's id, or a single player's own. */
    public static String group(ServerPlayer p) {
        PartyData.Party party = PartyData.get(p.server).partyOf(p.getUUID());
        // The prefixes keep party and solo ids from ever matching each other.
        return party != null ? "party:" + party.id : "solo:" + p.getUUID();
    }

    /** Spectators and creative operators are never gated. */
    private static boolean exempt(ServerPlayer p) {
        // Creative players need permission level 2 to be exempt; a creative player without it is
        // gated.
        return p.isSpectator() || (p.isCreative() && p.hasPermissions(2));
    }

    /**
     * Gate a player at dungeon {@code id}. {@code onEnd} puts the dungeon back the way it was
     * when the run ends; the latest non-null one given is kept.
     */
    public static boolean admit(ServerPlayer p, String id, Component name, Runnable onEnd) {
        if (exempt(p)) return true;
        int now = p.server.getTickCount();
        Run r = RUNS.computeIfAbsent(id, Run::new);
        r.name = name;
        // A null onEnd keeps the one given before, so a caller that does not supply one does not
        // wipe it.
        if (onEnd != null) r.onEnd = onEnd;
        String g = group(p);

        if (r.group == null) {
            // Nobody is in it, but it may still be held for the group at the front of the line
            // until their time runs out or they all go offline.
            if (r.held != null && !r.held.equals(g) && now < r.heldUntil
                    && online(p.server, r.held)) {
                keepOut(p, r, g, now);
                return false;
            }
            r.group = g;
            // Runners are cleared so players left from an earlier run are not let in again.
            r.runners.clear();
            r.held = null;
            r.line.remove(g);
            r.lastSeen = now;
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.dungeon.run_start", name)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        // Runners stay admitted even after leaving their party, since the check also accepts a
        // known runner.
        if (!r.group.equals(g) && !r.runners.contains(p.getUUID())) {
            keepOut(p, r, g, now);
            return false;
        }
        r.runners.add(p.getUUID());
        r.lastSeen = now;
        return true;
    }

    /** Keep a run alive while one of its own group or runners is present. */
    public static void seen(ServerPlayer p, String id) {
        Run r = RUNS.get(id);
        if (r != null && r.group != null && (r.group.equals(group(p)) || r.runners.contains(p.getUUID()))) {
            r.lastSeen = p.server.getTickCount();
        }
    }

    /** Whether dungeon {@code id} is currently run by a group {@code p} is not part of. */
    public static boolean busyFor(ServerPlayer p, String id) {
        Run r = RUNS.get(id);
        return r != null && r.group != null
                && !exempt(p) && !r.group.equals(group(p)) && !r.runners.contains(p.getUUID());
    }

    private static void keepOut(ServerPlayer p, Run r, String g, int now) {
        // The held group is not queued again; it is shown place 0.
        if (!r.line.contains(g) && !g.equals(r.held)) r.line.add(g);
        Integer at = TOLD.get(p.getUUID());
        // Messages go out at most once per TELL_EVERY ticks (100, about 5 s) per player.
        if (at != null && now - at < TELL_EVERY) return;
        TOLD.put(p.getUUID(), now);
        // Places are counted from 1 for the line; indexOf is never -1 here because g was just
        // added unless it is the held group.
        int place = g.equals(r.held) ? 0 : r.line.indexOf(g) + 1;
        p.displayClientMessage(Component.translatable("message.melmelix.dungeon.busy",
                r.name, runnerNames(p.server, r), place)
                .withStyle(ChatFormatting.YELLOW), true);
    }

    private static Component runnerNames(MinecraftServer server, Run r) {
        List<String> names = new ArrayList<>();
        for (UUID id : r.runners) {
            ServerPlayer o = server.getPlayerList().getPlayer(id);
            if (o != null) names.add(o.getGameProfile().getName());
        }
        return names.isEmpty()
                ? Component.translatable("message.melmelix.dungeon.someone")
                : Component.literal(String.join(", ", names));
    }

    private static boolean online(MinecraftServer server, String g) {
        for (ServerPlayer o : server.getPlayerList().getPlayers()) if (g.equals(group(o))) return true;
        return false;
    }

    private static void end(MinecraftServer server, Run r) {
        r.group = null;
        r.runners.clear();
        // A failing put-back is logged, and the run still ends and the loot is cleared.
        try {
            if (r.onEnd != null) r.onEnd.run();
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Infinity Bound: putting back dungeon {} failed", r.id, e);
        }
        // The run is over: the next opener rolls fresh loot.
        DungeonLoot.clear(r.id);
        // Hold the dungeon for the first queued group that is still online; offline groups
        // are dropped from the line on the way.
        r.held = null;
        // Offline groups are removed as they are reached; at most one online group gets the hold,
        // and the loop stops there.
        while (!r.line.isEmpty()) {
            String next = r.line.remove(0);
            if (!online(server, next)) continue;
            r.held = next;
            r.heldUntil = server.getTickCount() + HOLD;
            // Tell every online member of that group.
            for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                if (next.equals(group(o))) {
                    o.sendSystemMessage(Component.translatable(
                            "message.melmelix.dungeon.your_turn", r.name)
                            .withStyle(ChatFormatting.GREEN));
                    o.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
                }
            }
            break;
        }
    }

    /** Frees dungeon {@code id} without putting it back or holding it, and clears its loot rolls. */
    static void ended(String id) {
        Run r = RUNS.get(id);
        if (r != null) {
            r.group = null;
            r.runners.clear();
        }
        DungeonLoot.clear(id);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Runs once a second, at tick 3 of every 20, so a run ends between GRACE and GRACE+20
        // ticks after it was last seen.
        if (now % 20 != 3 || RUNS.isEmpty()) return;
        // The values are copied first so the loop does not iterate the map directly while end()
        // runs callbacks.
        for (Run r : List.copyOf(RUNS.values())) {
            if (r.group != null && now - r.lastSeen > GRACE) end(server, r);
        }
        // Forget old notice times.
        TOLD.values().removeIf(at -> now - at > 20 * 20);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RUNS.clear();
        TOLD.clear();
    }
}
