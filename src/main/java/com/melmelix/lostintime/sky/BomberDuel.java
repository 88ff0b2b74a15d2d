/*
 * Runs the cockpit duel phase of the bomber fight. enter resets the run, moves the skull to the
 * duel spot, caps its health and builds a fresh per-session Duel. tick keeps the arena, ambience
 * and boss bar going and fires the fierce and guard thresholds once each. finish stuns the skull,
 * clears the strikes and advances the session. Duel state lives in a WeakHashMap keyed by session:
 * of() fetches or creates it, enter replaces it and exit drops it. The overload strikes reuse a
 * BomberFight.Fight driven by BomberSetPieces.tick, but only after the skull turns fierce.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.Pacing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.phys.Vec3;

/**
 * The cockpit duel with the skull. He fights with a boss bar; below 55% of
 * his starting health he turns fierce and the overload strikes begin, below
 * 30% he calls for guards. When he is drained (or gone) the session moves on
 * to the rejection step.
 */
final class BomberDuel implements Phase {
    static final String DIALOGUE_KEY_PREFIX = "dialogue.melmelix.ch3.skull.duel.";
    static final String MESSAGE_KEY_PREFIX = "message.melmelix.ch3.board.";

    static void register() {
        // One shared instance serves every session, so per-session state is kept in DUELS rather
        // than in fields of the phase.
        SkyFight.phase(SessionStep.BOMBER_DUEL, new BomberDuel());
    }

    /** Per-session duel state: the boss bar, the health it is measured from, and the overload strikes. */
    static final class Duel {
        final TintedBossEvent bar = new TintedBossEvent(Component.translatable("entity.melmelix.red_skull_boss"),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        /**
         * Tracks whom the bar was added to, so each present player is added once and removed once
         * they stop being present.
         */
        final Set<UUID> shown = new HashSet<>();
        /**
         * Health that the bar and both thresholds are measured against; enter sets it to at least
         * 2.
         */
        float start = 1.0F;
        boolean fierce;
        boolean called;
        BomberFight.Fight strikes;

        /** Sets the bar from the skull's health above 1 and keeps its viewers in step with the present players. */
        void bar(StorySession s, SkullActorEntity k) {
            if (k != null) {
                // Progress counts health above 1 against start above 1, clamped to 0..1; for
                // example, start 20 and health 10.5 give 9.5 / 19 = 0.5, and health 1 reads empty.
                bar.setProgress(Math.max(0.0F, Math.min(1.0F, (k.getHealth() - 1.0F) / Math.max(1.0F, start - 1.0F))));
            }
            Set<UUID> now = new HashSet<>();
            for (ServerPlayer p : s.present()) {
                now.add(p.getUUID());
                if (shown.add(p.getUUID())) {
                    bar.addPlayer(p);
                }
            }
            // Iterates over a copy because removePlayer changes the bar's player collection during
            // the loop.
            for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                if (!now.contains(p.getUUID())) {
                    bar.removePlayer(p);
                    shown.remove(p.getUUID());
                }
            }
        }

        void close() {
            bar.removeAllPlayers();
            shown.clear();
        }
    }

    /**
     * Weak keys let a session that is dropped elsewhere release its Duel even if exit never runs.
     */
    private static final Map<StorySession, Duel> DUELS = new WeakHashMap<>();

    private static Duel of(StorySession s) {
        return DUELS.computeIfAbsent(s, k -> new Duel());
    }

    static Vec3 duelSpot() {
        return new Vec3(HydraSpots.TURRET.x, 123.0, -18.5);
    }

    @Override
    public void enter(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        SkyFight.setRespawn(s, HydraSpots.COCKPIT_START, 180.0F);
        BomberFight.ensure(s);
        if (SkyFight.get(s, "barrier") != null) {
            BomberFight.barrier(s, false);
        }
        // A Duel left from an earlier entry is closed first, so its bar stops showing before the
        // new one is built.
        Duel old = DUELS.remove(s);
        if (old != null) {
            old.close();
        }
        Duel d = of(s);
        SkullActorEntity k = BomberFight.skull(s);
        if (k != null) {
            k.stopRiding();
            Vec3 at = SkyFight.at(s, duelSpot());
            k.teleportTo(at.x, at.y, at.z);
            k.setDeltaMovement(Vec3.ZERO);
            k.setFloor(1.0F);
            // Caps health at a third of max with one point of slack; with max 60, any health above
            // 21 drops to 20, while 21 or less is kept.
            if (k.getHealth() > k.getMaxHealth() / 3.0F + 1.0F) {
                k.setHealth(k.getMaxHealth() / 3.0F);
            }
            // The floor of 2 keeps start - 1 at least 1 in the bar's division.
            d.start = Math.max(2.0F, k.getHealth());
            k.setMode(SkullActorEntity.Mode.DUEL);
            k.setFierce(false);
            SkyFight.chatter(s, k, DIALOGUE_KEY_PREFIX + "1", Pacing.readTicks(DIALOGUE_KEY_PREFIX + "1"));
        }
        BomberTurretEntity t = BomberFight.turret(s);
        if (t != null && t.mode() != BomberTurretEntity.Mode.DESTROYED) {
            t.setMode(BomberTurretEntity.Mode.DESTROYED);
        }
        // This Fight only carries the overload flag and the strike list for BomberSetPieces; its
        // overload stays off until the skull turns fierce.
        d.strikes = new BomberFight.Fight();
        d.strikes.close();
        SkyFight.tell(s, MESSAGE_KEY_PREFIX + "duel");
        LitCues.cue(s, 13);
        for (ServerPlayer p : s.present()) ScreenFx.shake(p, 20, 0.7F);
        // Restarts the run counter that tick increments.
        r.t = 0;
    }

    @Override
    public void tick(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        BomberFight.ensure(s);
        ServerLevel level = s.level();
        Duel d = of(s);
        SkullActorEntity k = BomberFight.skull(s);
        // Bails out before counting a tick when the session has no level.
        if (level == null) return;
        r.t++;
        BomberBoarding.State st = BomberBoarding.state(s);
        BomberBoarding.ambience(s, st, d.fierce ? 1.2F : 0.9F, d.fierce);
        BomberBoarding.catchFalls(s);
        // A missing skull ends the duel the same way a drained one does.
        if (k == null) {
            finish(s, d);
            return;
        }
        if (k.mode() != SkullActorEntity.Mode.DUEL) {
            k.setMode(SkullActorEntity.Mode.DUEL);
        }
        Vec3 centre = SkyFight.at(s, HydraSpots.COCKPIT.centre());
        // Keeps players within 20 blocks of the cockpit centre, between 3 below and 4 above the
        // cockpit, ejecting them to the cockpit start.
        BossFights.keep(BomberFight.fightId(s), level, centre, 20.0)
                .height(HydraSpots.COCKPIT.y0() - 3, HydraSpots.COCKPIT.y1() + 4)
                .ejectTo(SkyFight.at(s, HydraSpots.COCKPIT_START)).offense(1.3, 4.0).boss(k);
        d.bar(s, k);
        // Raw health over start, unlike the bar's health-above-1 measure; with start 20, fierce
        // fires below 11 and guards below 6.
        float left = k.getHealth() / d.start;
        // The flag makes this fire once; a big hit can cross both thresholds in the same call.
        if (!d.fierce && left < 0.55F) {
            d.fierce = true;
            k.setFierce(true);
            d.strikes.overload = true;
            SkyFight.chatter(s, k, DIALOGUE_KEY_PREFIX + "2", Pacing.readTicks(DIALOGUE_KEY_PREFIX + "2"));
            SkyFight.tell(s, "message.melmelix.ch3.overload");
            LitCues.cue(s, 13);
            for (ServerPlayer p : s.present()) {
                ScreenFx.flash(p, 0x4FA3FF, 14);
                ScreenFx.shake(p, 30, 0.9F);
                SkyNetwork.bank(p, -11.0F, 0.0F, 15, 60, 35);
            }
        }
        if (!d.called && left < 0.3F) {
            d.called = true;
            SkyFight.chatter(s, k, DIALOGUE_KEY_PREFIX + "3", Pacing.readTicks(DIALOGUE_KEY_PREFIX + "3"));
            BomberBoarding.guard(s, st);
        }
        // Strikes only spawn and resolve after the skull has turned fierce.
        if (d.fierce) {
            BomberSetPieces.tick(s, d.strikes);
        }
        if (k.drained()) {
            finish(s, d);
        }
    }

    /**
     * Clears the overload flag and pending strikes so nothing lands after the duel, then ends the
     * arena, removes troopers and moves on to BOMBER_REJECT.
     */
    private static void finish(StorySession s, Duel d) {
        SkullActorEntity k = BomberFight.skull(s);
        if (k != null) {
            k.setFierce(false);
            k.setMode(SkullActorEntity.Mode.STUNNED);
            k.getNavigation().stop();
        }
        d.close();
        d.strikes.overload = false;
        d.strikes.strikes.clear();
        BossFights.end(BomberFight.fightId(s));
        BomberBoarding.clearTroopers(s, BomberBoarding.state(s));
        s.advance(SessionStep.BOMBER_REJECT);
    }

    @Override
    public void exit(StorySession s) {
        // Removing the entry means a later enter starts from a clean Duel; ending the fight again
        // is harmless after finish.
        Duel d = DUELS.remove(s);
        if (d != null) {
            d.close();
        }
        BossFights.end(BomberFight.fightId(s));
    }
}
