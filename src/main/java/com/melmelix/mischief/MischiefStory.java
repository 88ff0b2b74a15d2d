package com.melmelix.mischief;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.TitleCard;
import com.melmelix.helicarrier.interior.VaultTesseract;
import com.melmelix.mischief.chitauri.ChitauriInvasion;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.melmelix.waypoint.Waypoints;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Chapter Four from the Director's side: his dialogue, the quest waypoint,
 * the landing and first-wave triggers, and the admin jumps and resets.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefStory {

    private MischiefStory() {
    }

    static final String D = "cast.melmelix.director.mischief.";
    static final String M = "message.melmelix.mischief.";

    /** How close counts as standing at the Chrysler Building, in blocks. */
    private static final double BEARINGS = 12.0;

    private static final int DRONE_DELAY = 50;

    /** Server tick at which the drone scene runs, or -1 when none is pending. */
    private static int droneAt = -1;

    /** The one waypoint this quest shows, reused as the objective moves on. */
    static final String WAYPOINT = "mischief";

    /** True for a player in story mode who has finished Chapter 3. */
    public static boolean open(ServerPlayer p) {
        return p != null && p.server != null && StoryMode.on(p.server)
                && ChapterProgress.ch33Done(p);
    }

    /** Open, with Chapter Four started and not yet completed. */
    public static boolean active(ServerPlayer p) {
        long f = ChapterProgress.flags2(p);
        // Chapter Four counts as started when any bit in 0x7ff00000000 is set (bits 32 through
        // 42), and as finished once bit 0x40000000000 is set; a player with only the finished bit
        // set is therefore not active.
        return open(p) && (f & 0x7ff00000000L) != 0
                && (f & 0x40000000000L) == 0;
    }

    /** The director's lines {@code <part>.1} to {@code <part>.n}, in order. */
    private static List<CastTalk.Line> lines(String part, int n) {
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            out.add(CastTalk.Line.key(D + part + "." + i));
        }
        return out;
    }

    // ---- dialogue ----------------------------------------------------------

    /**
     * The Director's Chapter Four dialogue; returns false when the chapter is
     * not open for the player.
     */
    public static boolean director(ServerPlayer p, CastEntity who) {
        if (!open(p)) return false;
        long f = ChapterProgress.flags2(p);

        // Neither the called bit 0x100000000 nor the landed bit 0x200000000 is set, so this is the
        // opening call. The called bit is marked only after the vault scene finishes, so leaving
        // partway replays the call next time.
        if ((f & 0x100000000L) == 0 && (f & 0x200000000L) == 0) {
            CastTalk.play(p, who, lines("call", 4), () ->
                    MischiefScenes.vault(p, () -> {
                        // The callback can fire after the player has left, so it stops before
                        // marking progress on a disconnected player.
                        if (p.hasDisconnected()) return;
                        ChapterProgress.mark2(p, 0x100000000L);
                        CastTalk.play(p, who, lines("call2", 4),
                                () -> MischiefPrelude.briefing(p, who, () -> fly(p)));
                    }));
            return true;
        }

        // The battle is over but the debrief has not been given yet.
        if ((f & 0x10000000000L) != 0
                && (f & 0x40000000000L) == 0) {
            ChapterProgress.mark2(p, 0x20000000000L);
            CastTalk.play(p, who, lines("debrief", 5), () -> complete(p));
            return true;
        }

        // Still under way: the first briefing, or sending the player back out.
        if ((f & 0x40000000000L) == 0) {
            // Not yet landed and never briefed gives the full briefing; once the "gom.brief" mark
            // exists, a player who has not landed hears "again" and one who has landed hears
            // "back".
            if ((f & 0x200000000L) == 0
                    && !ChapterProgress.hasMark(p, "gom.brief")) {
                CastTalk.play(p, who, lines("brief_first", 1),
                        () -> MischiefPrelude.briefing(p, who, () -> fly(p)));
            } else {
                CastTalk.play(p, who, lines((f & 0x200000000L) == 0
                        ? "again" : "back", 1), () -> fly(p));
            }
            return true;
        }
        // The epilogue is offered again only while the "gom.epilogue" mark is absent; once it is
        // set the line plays with no follow-up.
        CastTalk.play(p, who, lines("after", 1),
                ChapterProgress.hasMark(p, "gom.epilogue") ? null
                        : () -> MischiefEpilogue.play(p));
        return true;
    }

    /** Send the player to the city, with a chat notice once the trip starts. */
    static void fly(ServerPlayer p) {
        if (p.hasDisconnected() || !MischiefTrip.enter(p, true)) return;
        p.sendSystemMessage(Component.translatable(M + "flight")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    /** Finish the chapter: title card, the tesseract notice, then the epilogue. */
    static void complete(ServerPlayer p) {
        // Returns early when the chapter is already done, so a second debrief or a repeated
        // callback cannot replay the title card, the tesseract notice or the epilogue.
        if (p.hasDisconnected() || ChapterProgress.ch4Done(p)) return;
        // 0x60000000000 sets both the debrief bit 0x20000000000 and the finished bit 0x40000000000
        // at once, so a completion reached without the debrief still leaves the debrief marked.
        ChapterProgress.mark2(p, 0x60000000000L);
        TitleCard.show(p,
                Component.translatable("title.melmelix.mischief.done"),
                Component.translatable("title.melmelix.mischief.done.sub"), 140);
        p.sendSystemMessage(Component.translatable(M + "tesseract_asgard")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        VaultTesseract.sync(p);
        MischiefPrelude.later(p.server, 150, () -> MischiefEpilogue.play(p));
    }

    // ---- triggers ----------------------------------------------------------

    /** Once a second: update the waypoint and fire the landing and first-wave triggers. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs once every 20 player ticks (about once a second), on the tick where the count
        // leaves remainder 7 against 20, so the work is spread away from other once-a-second
        // checks that use remainder 0.
        if (p.tickCount % 20 != 7) return;

        if (!MischiefTrip.inSet(p) || !open(p)) {
            Waypoints.clear(p, WAYPOINT);
            return;
        }

        waypoint(p);
        long f = ChapterProgress.flags2(p);

        // First check in the city after the flight: mark the landing once.
        if ((f & 0x100000000L) != 0
                && (f & 0x200000000L) == 0) {
            ChapterProgress.mark2(p, 0x200000000L);
            p.sendSystemMessage(Component.translatable(M + "landed")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            p.sendSystemMessage(Component.translatable(M + "remote_hint")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            // With the invasion already under way or the drone scene playing,
            // skip the trail and go straight to the rally call.
            if (MischiefInvasion.stage(p.serverLevel()) == 0
                    && !MischiefScenes.droneRolling()) {
                MischiefTrail.begin(p);
            } else {
                MischiefScenes.comms(p, "director", "rally_open", 160);
            }
            // Returns so the landing and the first wave are never triggered on the same check.
            return;
        }

        // Reaching the Chrysler Building starts the first wave.
        if ((f & 0x200000000L) != 0
                && (f & 0x400000000L) == 0 && !MischiefScenes.busy(p)
                && droneAt < 0 && !MischiefTrail.trailing(p)) {
            Vec3 c = NycCity.landmark("chrysler_building");
            // The horizontal distance must be under 12 blocks and the vertical difference under 8.
            // For example, being 9 blocks east and 7 blocks north gives about 11.4, which counts;
            // the same spot 10 blocks above does not.
            if (c != null && Math.hypot(p.getX() - c.x, p.getZ() - c.z) < BEARINGS
                    && Math.abs(p.getY() - c.y) < 8) {
                ChapterProgress.mark2(p, 0x400000000L);
                TitleCard.show(p,
                        Component.translatable("title.melmelix.mischief.battle"),
                        Component.translatable("title.melmelix.mischief.battle.sub"), 120);
                p.sendSystemMessage(Component.translatable(M + "bearings")
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
                MischiefScenes.comms(p, "director", "first_wave", 160);
                // The mark and notices are already sent, so a failing engage is only logged; the
                // first wave is not retried from here, because the 0x400000000 bit stays set.
                try {
                    ChitauriInvasion.engage(p.serverLevel(), p);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().error("Infinity Bound: the first wave wouldn't come", e);
                }
            }
        }
    }

    /**
     * Point the quest's waypoint at the player's next objective, or clear it
     * when there is none.
     */
    static void waypoint(ServerPlayer p) {
        // The player's own stage picks the objective: 1 is the trail, 2 the rally, 3 the battle, 4
        // and 5 the tower, and 6 the accelerator.
        int s = MischiefInvasion.personal(p);

        // The trail supplies its own waypoint.
        if (s == 1) {
            Object[] w = MischiefTrail.waypoint(p);
            // The trail's waypoint is an array pair of a position and a label suffix; a missing
            // position, or a scene in progress, hides the marker.
            if (w == null || w[0] == null || MischiefScenes.busy(p)) {
                Waypoints.clear(p, WAYPOINT);
            } else {
                Waypoints.set(p, WAYPOINT, ((Vec3) w[0]).add(0, 1.2, 0),
                        "waypoint.melmelix.mischief." + w[1]);
            }
            return;
        }

        String where;
        String label;
        // During the battle: the nearest Chitauri group, or the war beast once spotted.
        if (s == 3
                && MischiefInvasion.stage(p.serverLevel()) == 1 && !MischiefScenes.busy(p)
                && (!ChapterProgress.has2(p, 0x800000000L)
                        || !MischiefBeats.evacPending(p))) {
            ServerLevel level = p.serverLevel();
            String name;
            Vec3 mark;
            try {
                // Until bit 0x800000000 is set the marker tracks Chitauri groups; after that it
                // follows the war beast, unless an evacuation is pending, which the next branch
                // handles.
                if (!ChapterProgress.has2(p, 0x800000000L)) {
                    name = "chitauri";
                    mark = ChitauriInvasion.nearestGroup(level, p.position(), 14, 160);
                    // No group in range and no soldiers close by: start another engagement.
                    if (mark == null && !ChitauriInvasion.soldiersNear(level, p.position(), 40)) {
                        ChitauriInvasion.engage(level, p);
                    }
                } else {
                    name = "warbeast";
                    mark = ChitauriInvasion.beastFor(level, p);
                }
            } catch (RuntimeException e) {
                mark = null;
                name = "chitauri";
            }
            if (mark == null) {
                Waypoints.clear(p, WAYPOINT);
            } else {
                // The coordinates are rounded to whole blocks so the marker does not shift with
                // small movements of the group, and it is raised 2.5 blocks above the group.
                Waypoints.set(p, WAYPOINT, new Vec3(
                        Math.round(mark.x), Math.round(mark.y) + 2.5, Math.round(mark.z)),
                        "waypoint.melmelix.mischief." + name);
            }
            return;
        } else if (s == 3
                && MischiefInvasion.stage(p.serverLevel()) == 1 && MischiefBeats.evacPending(p)) {
            // An evacuation is waiting at Grand Central.
            where = "grand_central";
            label = "evac";
        } else if (s == 4 && !ChapterProgress.hasMark(p, "gom.respite")
                && p.getY() < 80.0) {
            // Regroup at the tower until the respite.
            where = "tower";
            label = "regroup";
        } else if (s == 2 && droneAt < 0 && !MischiefScenes.busy(p)
                && !MischiefScenes.droneRolling()) {
            where = "chrysler_building";
            label = "rally";
        } else if (s == 4
                || (s == 5 && !NycCity.towerArena().contains(p.position()))) {
            // Head for the tower: the lobby from below, the platform from above.
            where = p.getY() < 80.0 ? "tower_lobby" : "tower_platform";
            label = "tower";
        } else if (s == 6
                && MischiefInvasion.stage(p.serverLevel()) == 3) {
            where = "tower_roof_accelerator";
            label = "accelerator";
        } else {
            where = null;
            label = null;
        }

        Vec3 at = where == null ? null : NycCity.landmark(where);
        if (at == null) {
            Waypoints.clear(p, WAYPOINT);
            return;
        }
        Waypoints.set(p, WAYPOINT, at.add(0, 1.2, 0),
                "waypoint.melmelix.mischief." + label);
    }

    // ---- deferred drone scene ----------------------------------------------

    /**
     * When the pending drone tick comes, play the drone scene for the players
     * waiting at the rally point.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // droneAt set to -1 means no drone scene is waiting; otherwise the scene runs on the first
        // server tick at or after droneAt.
        if (droneAt < 0 || event.getServer().getTickCount() < droneAt) return;
        // Cleared before any early return, so a missing level or an invasion already under way
        // still uses up the pending scene instead of retrying it every tick.
        droneAt = -1;
        ServerLevel level = MischiefInvasion.level(event.getServer());
        if (level == null) return;
        List<ServerPlayer> who = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (MischiefTrip.inSet(p) && MischiefInvasion.personal(p) == 2
                    && !MischiefScenes.busy(p)) {
                who.add(p);
            }
        }
        if (MischiefInvasion.stage(level) != 0) {
            // The invasion started in the meantime: send the rally call instead.
            who.forEach(p -> MischiefScenes.comms(p, "director", "rally_open", 160));
            return;
        }
        MischiefScenes.drone(level, who);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // droneAt is static and holds a server tick count, so it is reset when the server stops to
        // keep a stale tick from carrying over into the next server in the same process.
        droneAt = -1;
    }

    public static void adminGoto(ServerPlayer p, int quest, int step) {
        ServerLevel level = MischiefInvasion.level(p.server);
        if (quest == 1) {
            // Step 1 or lower takes the player out of the city; later steps put them in it.
            if (step <= 1) {
                if (MischiefTrip.here(p)) MischiefTrip.leave(p);
            } else if (!MischiefTrip.here(p)) {
                MischiefTrip.enter(p, false);
            }
            return;
        }
        if (level == null) return;

        if (quest == 2) {
            int want = 1;
            if (MischiefInvasion.stage(level) != want) {
                MischiefInvasion.adminStage(level, want);
            }
            // Step 3 or later goes past the battle: the stage is first set to 1, then moved on to
            // 2, and the player is placed at the tower.
            if (step >= 3) {
                MischiefInvasion.adminStage(level, 2);
                put(p, level, "tower");
            } else if (!MischiefTrip.here(p)) {
                MischiefTrip.enter(p, false);
            }
            return;
        }

        if (quest == 3) {
            switch (step) {
                case 1 -> {
                    MischiefInvasion.adminStage(level, 2);
                    put(p, level, "tower_platform");
                }
                case 2 -> {
                    MischiefInvasion.adminStage(level, 3);
                    put(p, level, "tower_roof_accelerator");
                }
                case 3 -> {
                    MischiefInvasion.standDown(level);
                    if (!MischiefTrip.here(p)) MischiefTrip.enter(p, false);
                }
                default -> {
                    if (MischiefTrip.here(p)) MischiefTrip.leave(p);
                }
            }
        }
    }

    /** Fade the player to black and move them to a city landmark. */
    private static void put(ServerPlayer p, ServerLevel level, String landmark) {
        Vec3 at = NycCity.landmark(landmark);
        if (at == null) return;
        // The accelerator landmark is shifted 3 blocks along z, so the player lands beside the
        // accelerator rather than on top of it.
        Vec3 spot = at.add(0, 0, landmark.equals("tower_roof_accelerator") ? 3 : 0);
        Fade.black(java.util.List.of(p), () -> {
            if (p.hasDisconnected()) return;
            // The area around the spot is prepared inside the fade callback, right before the
            // move, and is skipped if the player leaves during the fade.
            MischiefTrip.ensure(level, spot, 2);
            MischiefTrip.put(p, level, spot, 180f);
        });
    }

    /** Sets this chapter's marks to match an admin-chosen quest step. */
    public static void adminSet(ServerPlayer p, String quest, int done) {
        if ("battle_of_manhattan".equals(quest) || "the_god_of_mischief".equals(quest)) {
            MischiefInvasion.adminCounters(p);
            VaultTesseract.sync(p);
        }
        if ("arrival".equals(quest)) {
            if (done <= 0) {
                ChapterProgress.clearMarks(p.server, p.getUUID(), "gom.brief");
            } else {
                ChapterProgress.setMark(p, "gom.brief");
            }
            // From step 3 on the trail counts as traced.
            if (done >= 3) {
                ChapterProgress.setMark(p, "gom.trail");
                MischiefTrail.traced(p);
            } else {
                // Below step 3 the trail is reset; at exactly step 2 the flag passed to reset is
                // true.
                MischiefTrail.reset(p, done == 2);
            }
        } else if ("battle_of_manhattan".equals(quest)) {
            if (done <= 1) {
                ChapterProgress.clearMarks(p.server, p.getUUID(), "gom.evac");
            } else {
                ChapterProgress.setMark(p, "gom.evac");
            }
            if (done <= 2) {
                ChapterProgress.clearMarks(p.server, p.getUUID(), "gom.respite");
            } else {
                ChapterProgress.setMark(p, "gom.respite");
            }
        } else if ("the_god_of_mischief".equals(quest) && done < 5) {
            ChapterProgress.clearMarks(p.server, p.getUUID(), "gom.epilogue");
        }
    }
}
