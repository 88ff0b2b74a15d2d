package com.melmelix.siege;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.TitleCard;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.plan.HallPlan;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.wakanda.WakandaPlace;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wakanda's own arc: the guard at the cordon, the General who escorts you to the hall, the
 * Elder, the herb ritual, the mantle, and the report that closes the chapter.
 */
final class SiegeWakanda {
    private SiegeWakanda() {}

    private static final String K = "message.melmelix.siege.";
    private static final String WP = "siege";
    private static final String PAD_TAG = "ib_siege_padjet";

    /** Server tick at which each player was halted at the cordon. */
    private static final Map<UUID, Integer> HALTED = new ConcurrentHashMap<>();
    /** Server tick until which a player's talks with actors are ignored (escort fade, ritual). */
    private static final Map<UUID, Integer> BUSY = new ConcurrentHashMap<>();

    /** Keeps the waypoint on the next step of the arc. */
    static void tick(ServerPlayer p) {
        ServerLevel wk = p.serverLevel();
        // Runs once every 40 ticks per player (at tick 3, 43, 83, ...), so the jet check stays
        // cheap; with several players in the level it runs once for each of them.
        if (p.tickCount % 40 == 3) parkedJet(wk);
        if (Vision.active(p) || SiegeFlight.flying(p) || !SiegeQuest.has(p, "ws.arrived")) return;
        if (!SiegeQuest.has(p, "ws.district")) {
            // Close enough to the cordon: the guard stops the player.
            Vec3 cordon = SiegeSites.cordon(wk);
            Waypoints.set(p, WP, Level.OVERWORLD, cordon, K + "wp.district");
            // Squared horizontal distance, using the player's own Y so height is ignored: 256 is a
            // 16-block radius around the cordon.
            if (p.distanceToSqr(cordon.x, p.getY(), cordon.z) < 256)
                if (SiegeQuest.mark(p, "ws.district")) halt(p, wk, cordon);
            return;
        }
        if (!SiegeQuest.has(p, "ws.officer")) {
            Waypoints.set(p, WP, Level.OVERWORLD, SiegeSites.cordon(wk), K + "wp.general");
            return;
        }
        if (!SiegeQuest.has(p, "ws.hall")) {
            Vec3 outside = SiegeSites.hallSpot(wk, HallPlan.OUTSIDE);
            Waypoints.set(p, WP, Level.OVERWORLD, outside, K + "wp.hall");
            if (SiegeSites.inHall(wk, p.position()))
                if (SiegeQuest.mark(p, "ws.hall")) {
                    wk.playSound(null, p.blockPosition(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.0f, 0.6f);
                    SiegeQuest.objective(p, "elder");
                }
            return;
        }
        if (SiegeQuest.has(p, "ws.awake") && SiegeQuest.done(p)) {
            Waypoints.clear(p, WP);
            return;
        }
        Waypoints.set(p, WP, Level.OVERWORLD, SiegeSites.hallSpot(wk, HallPlan.ELDER), K + "wp.elder");
    }

    /** Keeps one tagged jet parked on the pad while story mode is on, and removes it otherwise. */
    static void parkedJet(ServerLevel wk) {
        Vec3 pad = SiegeSites.jetPad(wk);
        // Skips unloaded chunks so the check never forces the pad chunk to load and never spawns a
        // jet nobody can see.
        if (!wk.hasChunkAt(BlockPos.containing(pad))) return;
        // Only entities carrying PAD_TAG within 12 blocks of the pad count, so a jet a player
        // flies away, or any untagged jet, never blocks a fresh spawn.
        List<Entity> have = wk.getEntities((Entity) null, new AABB(pad, pad).inflate(12.0),
            x -> x.getTags().contains(PAD_TAG));
        if (StoryMode.off(wk.getServer())) {
            for (Entity e : have) e.discard();
            return;
        }
        // At most one tagged jet is spawned per check; an existing one near the pad suppresses
        // another.
        if (!have.isEmpty()) return;
        SiegeJetEntity jet = SiegeRegistry.JET.get().create(wk);
        if (jet == null) return;
        jet.place(pad, SiegeSites.jetYaw(wk));
        jet.filter = 5;
        jet.ramp(true);
        jet.addTag(PAD_TAG);
        wk.addFreshEntity(jet);
    }

    /** Routes a talk with an actor by its kind, unless the player is still busy. */
    static void interact(ServerPlayer p, SiegeActorEntity a) {
        if (!SiegeQuest.open(p) || Vision.active(p)) return;
        Integer busy = BUSY.get(p.getUUID());
        // BUSY holds an absolute server tick; talks are ignored until that tick passes, and a
        // stale entry simply expires without removal.
        if (busy != null && p.server.getTickCount() < busy) return;
        switch (a.kind()) {
            case SiegeActorEntity.GENERAL:
                general(p, a);
                break;
            case SiegeActorEntity.ELDER:
                elder(p, a);
                break;
            case SiegeActorEntity.WORKER:
            case SiegeActorEntity.MEDIC: {
                // Workers and medics rotate through three lines each.
                String who = a.kind() == SiegeActorEntity.WORKER ? "worker" : "medic";
                // Picks line 1..3 from the actor's UUID hash plus a step that advances every 200
                // player ticks (10 seconds); floorMod keeps a negative hash in range, so a hash of
                // -7 at tick 0 gives 1 + floorMod(-7, 3) = 1 + 2 = 3.
                int n = 1 + Math.floorMod(a.getUUID().hashCode() + p.tickCount / 200, 3);
                SiegeTalk.play(p, a, List.of(SiegeTalk.Line.key(K + who + "." + n, -1)), 8, null);
                break;
            }
            default:
                break;
        }
    }

    // ---- The guard at the cordon ----

    /** The guard's two lines, then the General turns to the player. */
    private static void halt(ServerPlayer p, ServerLevel wk, Vec3 cordon) {
        SiegeQuest.voice(p, K + "speaker.guard", K + "halt.1");
        SiegeQuest.voice(p, K + "speaker.guard", K + "halt.2");
        SiegeActorEntity general = Aftermath.actor(wk, cordon, 0, 24);
        if (general != null) {
            general.pose(SiegeActorEntity.P_HALT);
            general.lookAt(p.getEyePosition());
        }
        HALTED.put(p.getUUID(), p.server.getTickCount());
        SiegeQuest.objective(p, "general");
    }

    // ---- The General ----

    /** Talk with the General, depending on progress. */
    private static void general(ServerPlayer p, SiegeActorEntity a) {
        if (!SiegeQuest.has(p, "ws.arrived")) return;
        if (!SiegeQuest.has(p, "ws.officer")) {
            // Talking to the General before reaching the cordon also sets ws.district, so tick
            // does not later stop the player with the guard's halt.
            SiegeQuest.mark(p, "ws.district");
            List<SiegeTalk.Line> lines = SiegeTalk.lines(K + "general.account",
                12, 3, 4, 4, 4, 6, 4, 5, 5, 6, 4, 4, 6);
            SiegeTalk.play(p, a, lines, 12,
                () -> { if (SiegeQuest.mark(p, "ws.officer")) escort(p); });
            return;
        }
        if (!SiegeQuest.has(p, "ws.herb")) {
            SiegeTalk.play(p, a, SiegeTalk.lines(K + "general.hall", 2, 6), 12, null);
        } else if (SiegeQuest.done(p)) {
            SiegeTalk.play(p, a, SiegeTalk.lines(K + "general.after", 2, 4), 12, null);
        } else {
            SiegeTalk.play(p, a, SiegeTalk.lines(K + "general.wait", 1, 0), 12, null);
        }
    }

    /** The escort: fade out, move the player outside the hall, fade back in. */
    private static void escort(ServerPlayer p) {
        // 80 ticks of busy time covers the fade (20 + 25 + 30 = 75 ticks), so talks during the
        // escort are dropped.
        BUSY.put(p.getUUID(), p.server.getTickCount() + 80);
        Fade.fade(List.of(p), 20, 25, 30, 0, () -> {
            // The fade callback runs later, so the player is looked up again by UUID; if they
            // logged out or left the Wakanda level, the teleport is skipped.
            ServerPlayer live = p.server.getPlayerList().getPlayer(p.getUUID());
            ServerLevel wk = live == null ? null : SiegeSites.wakanda(live.server);
            if (live == null || wk == null || live.level() != wk) return;
            Vec3 hall = SiegeSites.hallSpot(wk, HallPlan.OUTSIDE);
            live.teleportTo(hall.x, hall.y, hall.z);
            live.setYRot(180);
            live.setYHeadRot(180);
            SiegeQuest.objective(live, "hall");
            Waypoints.set(live, WP, Level.OVERWORLD, hall, K + "wp.hall");
        });
    }

    // ---- The Elder ----

    /** Talk with the Elder, depending on progress: the herb offer, the ritual, then the report. */
    private static void elder(ServerPlayer p, SiegeActorEntity a) {
        if (!SiegeQuest.has(p, "ws.officer")) {
            SiegeTalk.play(p, a, SiegeTalk.lines(K + "elder.closed", 1, 0), 10, null);
            return;
        }
        if (!SiegeQuest.has(p, "ws.herb")) {
            // Reaching the Elder by any path counts as entering the hall, so tick moves on from
            // the hall waypoint.
            SiegeQuest.mark(p, "ws.hall");
            List<SiegeTalk.Line> lines = SiegeTalk.lines(K + "elder.herb",
                6, 0, 4, 5, 4, 8, 8);
            SiegeTalk.ask(p, a, lines, Component.translatable(K + "elder.herb.ask"),
                List.of(Component.translatable(K + "elder.herb.take"),
                    Component.translatable(K + "elder.herb.wait")),
                10, opt -> {
                    if (opt == 0) ritual(p, a);
                    else SiegeTalk.play(p, a, SiegeTalk.lines(K + "elder.herb.later", 1, 0), 10, null);
                });
            return;
        }
        if (!SiegeQuest.has(p, "ws.awake")) {
            SiegeTalk.play(p, a, SiegeTalk.lines(K + "elder.again", 2, 8), 10,
                () -> ritual(p, a));
            return;
        }
        if (!SiegeQuest.done(p)) report(p, a);
        else SiegeTalk.play(p, a, SiegeTalk.lines(K + "elder.after", 2, 4), 10, null);
    }

    /** The herb ritual: the player at the altar, a camera push-in, then the vision. */
    static void ritual(ServerPlayer p, SiegeActorEntity elder) {
        ServerLevel wk = p.serverLevel();
        // ws.herb is set before the ritual plays, so a later talk takes the "elder.again" branch
        // and replays the ritual if the vision never reached ws.awake.
        SiegeQuest.mark(p, "ws.herb");
        // 160 ticks of busy time outlasts the 110-tick camera path and the 115-tick handover to
        // the vision.
        BUSY.put(p.getUUID(), p.server.getTickCount() + 160);
        elder.pose(SiegeActorEntity.P_OFFER);
        Vec3 altar = Vec3.atCenterOf(SiegeSites.altar(wk));
        Vec3 stand = SiegeSites.hallSpot(wk, HallPlan.BEFORE_ALTAR);
        p.teleportTo(stand.x, stand.y, stand.z);
        float yaw = SiegeFlight.yaw(stand, altar);
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        // Camera push-in toward the altar.
        Vec3 camA = SiegeSites.hallSpot(wk, new double[] { 8.6, -2.4, -7.6 });
        Vec3 camB = SiegeSites.hallSpot(wk, new double[] { 5.5, -3.8, -4.4 });
        Vec3 target = altar.add(0, -0.2, 1.0);
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
            new SceneCam.Key(camA, SiegeFlight.yaw(camA, target), SiegeFlight.pitch(camA, target), 0),
            new SceneCam.Key(camB, SiegeFlight.yaw(camB, target), SiegeFlight.pitch(camB, target), 110)
        ), -1, true, false));
        wk.playSound(null, altar.x, altar.y, altar.z,
            SiegeRegistry.HERB.get(), SoundSource.PLAYERS, 1f, 1f);
        SiegeTalk.play(p, elder, SiegeTalk.lines(K + "elder.ritual", 2, 8), 16, null);
        SiegeNet.fx(p, 1, 120);
        // Just before the camera path ends, hand over to the vision.
        Later.run(p, 115, live -> {
            if (!WakandaPlace.inNation(live) || Vision.active(live)) return;
            SceneCam.stop(live);
            elder.pose(SiegeActorEntity.P_IDLE);
            Vision.begin(live);
        });
    }

    /** The mantle, then the Elder's report. */
    static void awaken(ServerPlayer p) {
        ServerLevel wk = SiegeSites.wakanda(p.server);
        if (wk == null || p.level() != wk) return;
        // The mantle grant, card and sound happen only on the first awaken; a repeated call only
        // restarts the report.
        boolean fresh = SiegeQuest.mark(p, "ws.awake");
        if (fresh) {
            Links.grantHerb(p);
            TitleCard.card(p, Component.translatable(K + "card.mantle"),
                Component.translatable(K + "card.mantle.sub"), 80);
            wk.playSound(null, p.blockPosition(),
                SiegeRegistry.MANTLE.get(), SoundSource.PLAYERS, 1.2f, 1f);
        }
        SiegeActorEntity elder = Aftermath.actor(wk, SiegeSites.hallSpot(wk, HallPlan.ELDER), 1, 30);
        if (elder != null) {
            // Let the scene land, then the Elder starts the report.
            Later.run(p, 90, live -> {
                // The report waits 90 ticks and is dropped if the Elder died or changed level, the
                // arc is already done, or another talk is running.
                if (!elder.isAlive() || live.level() != elder.level()) return;
                if (SiegeQuest.done(live) || SiegeTalk.talking(live)) return;
                report(live, elder);
            });
        } else {
            // No Elder nearby: point the player back to him.
            SiegeQuest.objective(p, "elder");
        }
    }

    /** The Elder's closing question; the single answer leads to the report. */
    private static void report(ServerPlayer p, SiegeActorEntity elder) {
        List<SiegeTalk.Line> ask = SiegeTalk.lines(K + "report.ask", 2, 4);
        SiegeTalk.ask(p, elder, ask, Component.translatable(K + "report.question"),
            List.of(Component.translatable(K + "report.nod")), 16, opt -> {
                List<SiegeTalk.Line> after = SiegeTalk.lines(K + "report.after",
                    6, 5, 4, 6, 4, 4, 6);
                SiegeTalk.play(p, elder, after, 16, () -> {
                    // ws.report is marked only once, so replaying the closing lines does not
                    // repeat the card, sound or objective.
                    if (SiegeQuest.mark(p, "ws.report")) {
                        SiegeQuest.objective(p, "deposits");
                        TitleCard.card(p, Component.translatable(K + "card.done"),
                            Component.translatable(K + "card.done.sub"), 90);
                        p.serverLevel().playSound(null, p.blockPosition(),
                            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.7f, 1f);
                        Waypoints.clear(p, WP);
                    }
                });
            });
    }

    /**
     * Clears both per-player maps so entries do not outlive the player.
     */
    static void forget(UUID who) {
        HALTED.remove(who);
        BUSY.remove(who);
    }
}
