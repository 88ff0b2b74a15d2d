/*
 * Runs the Chapter III bomber act as four story phases on the shared session: a scripted skull
 * scene, a turret fight in cycles, the skull's rejection, and a seated dive that hands off to the
 * crash. All phases share one SkyFight.Run from SkyFight.fresh or SkyFight.run. It holds spawned
 * entities by key ("turret", "bskull", "tseat", "cseat"+i, "barrier", "cube"), marker keys such as
 * "turret_gone" and "skull_gone", a tick counter t, a stage and player pins. The ensure and
 * barrier helpers are called from every phase and can be called repeatedly. Plan coordinates pass
 * through SkyFight.at before touching the world, and turret and skull placement mirrors around the
 * barrier line at z = -22.5.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.hydra.HydraBlocks;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.plan.BomberPlan;
import com.melmelix.hydra.SpatialBarrierEntity;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.LitSounds;
import com.melmelix.lostintime.Pacing;
import com.melmelix.quest.QuestLog;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chapter III bomber act: the skull's scene at the turret, the turret fight behind the barrier,
 * the skull's rejection and the players' dive at the controls.
 */
final class BomberFight {

    private BomberFight() {}

    static final String CUBE_TAG = "melmelix_ch3_bomber_cube";
    /**
     * Translation key prefixes: L for spoken dialogue lines (for example L + "skull.bomber.1") and
     * M for chat or action bar messages (for example M + "turret").
     */
    static final String L = "dialogue.melmelix.ch3.";
    static final String M = "message.melmelix.ch3.";

    /** How far a pilot seat entity sits below its seat spot. */
    static final double SEAT_DROP = 0.2;

    /** Turret cycles before the duel follows. */
    static final int CYCLES = 2;

    /**
     * Hooks the four phases of this file to their session steps through SkyFight.phase;
     * BomberBoarding and BomberDuel register their own steps.
     */
    static void register() {
        BomberBoarding.register();
        SkyFight.phase(SessionStep.BOMBER_SCENE, new Scene());
        SkyFight.phase(SessionStep.BOMBER_FIGHT, new FightPhase());
        BomberDuel.register();
        SkyFight.phase(SessionStep.BOMBER_REJECT, new Reject());
        SkyFight.phase(SessionStep.CONTROLS, new Controls());
    }

    // == geometry ===========================================================

    /** Which side of the barrier line the cockpit start lies on (1 when exactly on it). */
    static double sideSign() {
        // Gives +1 or -1 for the side of z = -22.5 the cockpit start lies on; for example a
        // cockpit start at z = -10 gives signum(12.5) = +1. The zero case is mapped to 1 so the
        // offsets in gunSpot and waitSpot never collapse onto the line.
        return Math.signum(HydraSpots.COCKPIT_START.z - -22.5) == 0.0
                ? 1 : Math.signum(HydraSpots.COCKPIT_START.z - -22.5);
    }

    /** Turret position, on the cockpit start's side of the barrier line. */
    static Vec3 gunSpot() {
        // Keeps the turret's x and y but replaces its z with a point 1.9 blocks from the line on
        // the cockpit side; with sign +1 that is z = -20.6.
        return new Vec3(HydraSpots.TURRET.x, HydraSpots.TURRET.y,
                -22.5 + 1.9 * sideSign());
    }

    /** Skull's waiting spot, on the far side of the barrier line. */
    static Vec3 waitSpot() {
        // Offset 2 blocks in +x and 1.5 blocks to the far side of the line; with sign +1 that is z
        // = -24.0, so the raised barrier separates the skull from the players.
        return new Vec3(HydraSpots.TURRET.x + 2.0, HydraSpots.TURRET.y,
                -22.5 - 1.5 * sideSign());
    }

    /** Yaw from the turret toward the cockpit start. */
    static float facingPlayers() {
        return SkyFight.yawTo(HydraSpots.TURRET, HydraSpots.COCKPIT_START);
    }

    // == actors =============================================================

    static BomberTurretEntity turret(StorySession s) {
        // Returns null for a missing or dead turret, so ensure treats a dead turret as absent and
        // respawns it unless "turret_gone" is set.
        return SkyFight.get(s, "turret") instanceof BomberTurretEntity t && t.isAlive() ? t : null;
    }

    static SkullActorEntity skull(StorySession s) {
        return SkyFight.get(s, "bskull") instanceof SkullActorEntity k && k.isAlive() ? k : null;
    }

    static SeatEntity skullSeat(StorySession s) {
        // Unlike turret and skull, the seat is not checked for being alive.
        return SkyFight.get(s, "tseat") instanceof SeatEntity e ? e : null;
    }

    /**
     * One BossFights id per session slot, so keep and end in FightPhase address only this
     * session's fight.
     */
    static String fightId(StorySession s) {
        return "flashback_bomber_" + s.slot;
    }

    /** Place turret, skull seat, skull and pilot seats once the gun spot is ready. Idempotent. */
    static void ensure(StorySession s) {
        ServerLevel level = s.level();
        if (level == null) return;
        // Nothing is spawned until SkyFight.ready accepts the offset gun spot, so this can run
        // every tick and fill in the actors once it does.
        Vec3 gun = SkyFight.at(s, gunSpot());
        if (!SkyFight.ready(level, gun)) return;
        float yaw = facingPlayers();
        if (turret(s) == null && !SkyFight.run(s).ids.containsKey("turret_gone")) {
            // Distance along z from the plan turret spot to the gun spot, passed to the turret
            // spawn; with sign +1 it is |TURRET.z + 20.6|.
            float back = (float) Math.abs(HydraSpots.TURRET.z - gunSpot().z);
            SkyFight.put(s, "turret", BomberTurretEntity.spawn(level, gun, yaw, back, fightId(s)));
        }
        if (skullSeat(s) == null) {
            // The seat sits 0.45 below the turret spot; Scene's walkTo adds the 0.45 back, so the
            // skull walks to the turret spot's height.
            Vec3 seat = SkyFight.at(s, HydraSpots.TURRET).add(0, -0.45, 0);
            SkyFight.put(s, "tseat", SeatEntity.spawn(level, seat, yaw, false, SkyFight.at(s, waitSpot())));
        }
        // "skull_gone" is set by Reject.finish and Controls.enter, which stops the skull from
        // being recreated after the rejection.
        if (skull(s) == null && !SkyFight.run(s).ids.containsKey("skull_gone")) {
            Vec3 w = SkyFight.at(s, waitSpot());
            SkyFight.put(s, "bskull", SkullActorEntity.spawn(level, w, yaw));
        }
        // Pilot seats are spawned closed here; Controls opens them through pilotSeats(s, true).
        pilotSeats(s, false);
    }

    /** Spawn the pilot seats; open them to players when asked. */
    static void pilotSeats(StorySession s, boolean open) {
        ServerLevel level = s.level();
        if (level == null) return;
        for (int i = 0; i < HydraSpots.CONTROL_SEATS.length; i++) {
            Vec3 at = SkyFight.at(s, HydraSpots.CONTROL_SEATS[i]);
            if (!SkyFight.ready(level, at)) continue;
            mendSeat(s, level, i);
            // An existing seat is only ever opened here, never closed, so a seat opened once stays
            // open for players.
            if (SkyFight.get(s, "cseat" + i) instanceof SeatEntity e) {
                if (open && !e.forPlayers()) e.setForPlayers(true);
            } else {
                // New seats sit SEAT_DROP below the spot and face yaw 180. They are given a point
                // 1.2 blocks further along +z, and their last argument is 1 for the first control
                // seat and 2 for every other one.
                SkyFight.put(s, "cseat" + i, SeatEntity.spawn(level, at.add(0, -SEAT_DROP, 0),
                        180, open, at.add(0, 0, 1.2), i == 0 ? 1 : 2));
            }
        }
    }

    /** Restore seat blocks that no longer match the plan. */
    private static void mendSeat(StorySession s, ServerLevel level, int seat) {
        // The three cells are one block above floor level 125 at the seat's z = -40, plus the two
        // blocks stacked at z = -39. Cells are read from the plan in plan coordinates and written
        // at the session-offset position.
        int sx = BomberPlan.SEAT_X[seat];
        int sz = -40;
        int f = 125;
        int[][] cells = {{sx, f + 1, sz}, {sx, f + 1, sz + 1}, {sx, f + 2, sz + 1}};
        for (int[] c : cells) {
            BlockPos pos = BlockPos.containing(SkyFight.at(s,
                    new Vec3(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5)));
            BlockState want = HydraBlocks.at(BomberPlan.INSTANCE, c[0], c[1], c[2]);
            if (want == null) want = Blocks.AIR.defaultBlockState();
            BlockState have = level.getBlockState(pos);
            // Only a cell that now holds black carpet, blackstone stairs or a blackstone slab and
            // differs from the plan is replaced; any other block there is left alone. Block states
            // are shared canonical instances, so != compares the state itself.
            if (have != want && (have.is(Blocks.BLACK_CARPET) || have.is(Blocks.BLACKSTONE_STAIRS)
                    || have.is(Blocks.BLACKSTONE_SLAB))) {
                // Flag 3 sends a block update and syncs the change to clients.
                level.setBlock(pos, want, 3);
            }
        }
    }

    private static int barrierZ(StorySession s) {
        // Offsets the line z = -22.5 into session space and floors it to a block row; with no z
        // offset this is -23.
        return (int) Math.floor(SkyFight.at(s, new Vec3(0, 0, -22.5)).z);
    }

    // == barrier ============================================================

    /** Raise or lower the barrier. Raising sends players on the wrong side back to the cockpit start. */
    static void barrier(StorySession s, boolean up) {
        ServerLevel level = s.level();
        if (level == null) return;
        SetBox c = HydraSpots.COCKPIT;
        Vec3 o = SkyFight.at(s, new Vec3(0, 0, 0));
        int z = barrierZ(s);
        // The same row in plan coordinates (-23), used only for s.touched; block placement uses
        // the offset row z.
        int lz = (int) Math.floor(-22.5);
        for (int x = c.x0(); x <= c.x1(); x++) {
            // The wall covers every cockpit column and reaches one block below the cockpit floor
            // up to its top. x is shifted by the session origin, while y is used as it stands.
            for (int y = c.y0() - 1; y <= c.y1(); y++) {
                BlockPos p = new BlockPos((int) o.x + x, y, z);
                // Raising fills only air and lowering clears only barrier blocks, so other blocks
                // in this plane are never replaced.
                if (up && level.getBlockState(p).isAir()) {
                    level.setBlock(p, Blocks.BARRIER.defaultBlockState(), 3);
                } else if (!up && level.getBlockState(p).is(Blocks.BARRIER)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        s.touched(c.x0(), c.y0() - 1, lz, c.x1(), c.y1(), lz);

        // Any earlier barrier entity is discarded first, so raising twice never leaves two walls.
        Entity wall = SkyFight.get(s, "barrier");
        if (wall != null) {
            wall.discard();
            SkyFight.run(s).ids.remove("barrier");
        }
        // Centre of the cockpit width; for x0 = -5 and x1 = 5 that is (-5 + 5 + 1) / 2 = 0.5, plus
        // the origin x.
        Vec3 mid = new Vec3((c.x0() + c.x1() + 1) / 2.0 + o.x, HydraSpots.TURRET.y - 1, z + 0.5);
        if (up) {
            for (ServerPlayer p : s.present()) {
                // Signed distance from the row centre toward the cockpit side. Players in the
                // cockpit who are on the far side or within 0.8 blocks of the wall are sent back;
                // for example with sign +1 and a row centre at -22.5, a player at z = -22.0 gets
                // 0.5 and is moved.
                double side = (p.getZ() - (z + 0.5)) * sideSign();
                if (side < 0.8 && SkyFight.in(s, p, HydraSpots.COCKPIT)) {
                    Vec3 back = SkyFight.at(s, HydraSpots.COCKPIT_START);
                    p.teleportTo(back.x, back.y, back.z);
                }
            }
            SpatialBarrierEntity w = new SpatialBarrierEntity(ModEntities.SPATIAL_BARRIER.get(), level);
            w.moveTo(mid.x, c.y0(), mid.z, 0, 0);
            // Width covers all cockpit columns and height is capped at 12 blocks.
            w.size(c.x1() - c.x0() + 1, Math.min(12, c.y1() - c.y0() + 1));
            SkyFight.put(s, "barrier", s.spawn(w));
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
        } else {
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 2f),
                    mid.x, mid.y + 2, mid.z, 60, (c.x1() - c.x0()) / 2.5, 2, 0.2, 0);
        }
    }

    /** Periodic engine rattle: screen shake and wind sound, scaled by k. */
    static void rattle(StorySession s, float k) {
        ServerLevel level = s.level();
        if (level == null) return;
        long t = level.getGameTime();
        // Shake fires every 90 game ticks and wind every 60, both keyed to world time, so both
        // fire on multiples of 180. At k = 1 the shake strength is 0.65 and the wind volume is
        // 0.55.
        if (t % 90 == 0) {
            for (ServerPlayer p : s.present()) ScreenFx.shake(p, 20, 0.15f + 0.5f * k);
        }
        if (t % 60 == 0) {
            for (ServerPlayer p : s.present()) {
                p.playNotifySound(SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.25f + 0.3f * k, 0.4f);
            }
        }
    }

    // == scene ==============================================================

    /**
     * The skull speaks to the players, then walks to the turret seat, sits down and raises the
     * barrier.
     */
    static final class Scene implements Phase {

        /**
         * Each row is {start tick, line number, ticks shown}; the line number completes the key L
         * + "skull.bomber." + n.
         */
        private static final int[][] LINES = {
                {15, 1, 115}, {130, 2, 125}, {255, 3, 125}, {380, 4, 95}};
        /**
         * At tick 470 the skull drops the cube and walks to the seat, at 520 it sits and the
         * barrier rises, and at 560 the phase ends.
         */
        private static final int WALK = 470;
        private static final int SIT = 520;
        private static final int END = 560;

        /**
         * Built once and shared by every session, since LINES and END never change.
         */
        private static Pacing.Timeline pace;

        @Override
        public void enter(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, HydraSpots.COCKPIT_START, 180f);
            ensure(s);
            r.t = 0;
            // Skipping is allowed until two ticks past the timeline's real end.
            s.skippableUntil(pace().realEnd() + 2);
        }

        /**
         * Synchronized so concurrent first calls build the timeline only once.
         */
        private static synchronized Pacing.Timeline pace() {
            if (pace == null) {
                int[] at = new int[LINES.length];
                String[] keys = new String[LINES.length];
                for (int i = 0; i < LINES.length; i++) {
                    at[i] = LINES[i][0];
                    keys[i] = L + "skull.bomber." + LINES[i][1];
                }
                pace = SkyFight.timeline(END, at, keys);
            }
            return pace;
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            ensure(s);
            SkullActorEntity k = skull(s);
            SeatEntity seat = skullSeat(s);
            // Holds all players with the skull's eyes as focus, or no focus once the skull is
            // gone.
            SkyFight.holdAll(s, r, k == null ? null : k.getEyePosition());
            rattle(s, 0.25f);
            // Nothing below runs on ticks where SkyFight.pace returns false. This method never
            // increments r.t, so the tick counter moves forward outside it.
            if (!SkyFight.pace(r, pace())) return;

            if (k != null && r.t < WALK) {
                k.face(SkyFight.centroid(s, k.position()).add(0, 1.6, 0));
                // At tick 255, the third line, the skull takes up the cube; it puts it down again
                // at WALK.
                if (r.t == 255) k.setHoldsCube(true);
            }
            for (int[] l : LINES) {
                if (l[0] == r.t) {
                    SkyFight.say(s, k, L + "skull.bomber." + l[1],
                            SkyFight.show(pace(), r.t, L + "skull.bomber." + l[1], l[2]));
                }
            }

            // Walking and sitting both need the skull and its seat. If either is missing on that
            // exact tick the step is skipped, but the phase still ends at END.
            if (r.t == WALK && k != null && seat != null) {
                k.setHoldsCube(false);
                k.walkTo(seat.getX(), seat.getY() + 0.45, seat.getZ(), 1.0);
            }
            if (r.t == SIT && k != null && seat != null) {
                k.getNavigation().stop();
                k.startRiding(seat, true);
                k.setMode(SkullActorEntity.Mode.SEATED);
                barrier(s, true);
                BomberTurretEntity t = turret(s);
                if (t != null) {
                    ServerLevel level = s.level();
                    level.playSound(null, t.getX(), t.getY(), t.getZ(),
                            SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.6f);
                }
            }

            // Pins are released before advancing, so the fight starts with players free to move.
            if (r.t >= END) {
                SkyFight.releaseAll(s, r);
                s.advance(SessionStep.BOMBER_FIGHT);
            }
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            // Drops any stored pin for a player who rejoins mid-phase.
            SkyFight.fresh(s).pins.remove(p.getUUID());
        }

    }

    // == turret fight =======================================================

    /** State of the turret fight and its two boss bars. */
    static final class Fight {
        /**
         * cycle counts finished turret cycles, stunned is true while the skull is exposed, and
         * over is set once the final cycle ends.
         */
        int cycle;
        boolean stunned;
        boolean over;

        int breach = -1;
        boolean overload;
        final List<double[]> strikes = new ArrayList<>();

        final TintedBossEvent turretBar = new TintedBossEvent(
                Component.translatable("entity.melmelix.bomber_turret"),
                BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
        final TintedBossEvent skullBar = new TintedBossEvent(
                Component.translatable("entity.melmelix.red_skull_boss"),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
        /**
         * Players who have already been added to both bars, so each one is added once.
         */
        final Set<java.util.UUID> shown = new HashSet<>();

        void bars(StorySession s, BomberTurretEntity t, SkullActorEntity k) {
            // At most one bar shows at a time: the turret bar while the turret fights, the skull
            // bar while the skull is stunned, and neither once over.
            turretBar.setVisible(!over && !stunned);
            skullBar.setVisible(!over && stunned);
            // The turret's last health point counts as empty. With max 101 and health 51 this
            // gives 50 / 100 = 0.5, clamped at 0.
            if (t != null) turretBar.setProgress(Math.max(0, (t.getHealth() - 1) / (t.getMaxHealth() - 1)));
            if (k != null) skullBar.setProgress(Math.max(0, k.getHealth() / k.getMaxHealth()));
            Set<java.util.UUID> now = new HashSet<>();
            for (ServerPlayer p : s.present()) {
                now.add(p.getUUID());
                if (shown.add(p.getUUID())) {
                    turretBar.addPlayer(p);
                    skullBar.addPlayer(p);
                }
            }
            // Iterates a copy because removePlayer changes the bar's player list. Anyone no longer
            // present is taken off both bars and forgotten.
            for (ServerPlayer p : new ArrayList<>(turretBar.getPlayers())) {
                if (!now.contains(p.getUUID())) {
                    turretBar.removePlayer(p);
                    skullBar.removePlayer(p);
                    shown.remove(p.getUUID());
                }
            }
        }

        /**
         * Clearing shown lets a later bars call add players again.
         */
        void close() {
            turretBar.removeAllPlayers();
            skullBar.removeAllPlayers();
            shown.clear();
        }
    }

    /**
     * Skull floor per cycle: cycle 0 gives 972 * 2 / 3 = 648, cycle 1 gives 324, and cycle 2 or
     * more stays at 324.
     */
    private static float floorFor(int cycle) {
        return cycle >= 2 ? 324.0f : 972.0f * (2 - cycle) / 3f;
    }

    static final class FightPhase implements Phase {

        @Override
        public void enter(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, HydraSpots.COCKPIT_START, 180f);
            ensure(s);
            // Hides the bars of a Fight left over from an earlier entry before replacing it.
            if (r.fight != null) r.fight.close();
            r.fight = new Fight();
            SkullActorEntity k = skull(s);
            SeatEntity seat = skullSeat(s);
            if (k != null && seat != null && k.getVehicle() != seat) k.startRiding(seat, true);
            if (k != null) {
                k.setMode(SkullActorEntity.Mode.SEATED);
                k.setFloor(floorFor(0));
            }
            // Raises the barrier only when no barrier entity is recorded, so re-entry does not
            // replay the raise.
            if (SkyFight.get(s, "barrier") == null) barrier(s, true);
            BomberTurretEntity t = turret(s);
            if (t != null) t.repair();

            SkyFight.tell(s, M + "turret");
            LitCues.cue(s, 3);
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            ensure(s);
            Fight f = r.fight;
            // BomberSetPieces gets each tick of a live fight before the turret and skull checks
            // below.
            if (f == null || f.over) return;
            BomberSetPieces.tick(s, f);

            ServerLevel level = s.level();
            BomberTurretEntity t = turret(s);
            SkullActorEntity k = skull(s);
            if (f == null || level == null || f.over) return;
            // An idle turret is repaired every tick.
            if (t != null && t.mode() == BomberTurretEntity.Mode.IDLE) t.repair();

            Vec3 centre = SkyFight.at(s, HydraSpots.COCKPIT.centre());
            // Renews the boss arena each tick with radius 20, a height band around the cockpit and
            // an eject point at the cockpit start. The skull is registered as the boss whenever it
            // exists.
            BossFights.Fight bf = BossFights.keep(fightId(s), level, centre, 20)
                    .height(HydraSpots.COCKPIT.y0() - 3, HydraSpots.COCKPIT.y1() + 4)
                    .ejectTo(SkyFight.at(s, HydraSpots.COCKPIT_START))
                    .offense(1.3, 4.0);
            if (k != null) bf.boss(k);

            rattle(s, 0.35f);
            BomberBoarding.ambience(s, BomberBoarding.state(s), 0.8f, false);
            BomberBoarding.catchFalls(s);
            f.bars(s, t, k);

            // Until the turret is spent the tick ends here. When it is spent, the turret is
            // disabled, the barrier drops, and the skull is unseated at its wait spot, stunned,
            // with the floor for the current cycle.
            if (!f.stunned) {
                if (t != null && t.spent()) {
                    f.stunned = true;
                    t.setMode(BomberTurretEntity.Mode.DISABLED);
                    level.sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + 1.4, t.getZ(),
                            2, 0.5, 0.4, 0.5, 0);
                    level.playSound(null, t.getX(), t.getY(), t.getZ(),
                            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 1.2f);
                    barrier(s, false);              // turret down: the skull can be reached
                    if (k != null) {
                        k.stopRiding();
                        Vec3 w = SkyFight.at(s, BomberFight.waitSpot());
                        k.teleportTo(w.x, w.y, w.z);
                        k.setMode(SkullActorEntity.Mode.STUNNED);
                        k.setFloor(floorFor(f.cycle));
                    }
                    SkyFight.tell(s, M + "stunned");
                }
                return;
            }

            // While stunned, a drained or missing skull ends the cycle. After CYCLES (2) cycles
            // the fight is won; otherwise the skull is reseated, the barrier rises and the turret
            // is repaired for the next cycle.
            if (k == null || k.drained()) {
                f.cycle++;
                f.stunned = false;
                if (f.cycle >= CYCLES) {
                    f.over = true;
                    // This bars call runs with over set, so it hides both bars before close
                    // removes everyone.
                    f.bars(s, t, k);
                    f.close();
                    if (t != null) {
                        t.setMode(BomberTurretEntity.Mode.DESTROYED);
                        for (int i = 0; i < 3; i++) level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                                t.getX(), t.getY() + 1 + i * 0.5, t.getZ(), 1, 0.6, 0.4, 0.6, 0);
                        level.sendParticles(ParticleTypes.LAVA, t.getX(), t.getY() + 1.4, t.getZ(),
                                20, 0.8, 0.6, 0.8, 0.1);
                        level.playSound(null, t.getX(), t.getY(), t.getZ(),
                                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4f, 0.7f);
                        for (ServerPlayer p : s.present()) ScreenFx.shake(p, 30, 0.9f);
                    }
                    BossFights.end(fightId(s));
                    // BossFights.end runs first so the duel starts without this arena.
                    s.advance(SessionStep.BOMBER_DUEL);
                    return;
                }
                if (k != null) {
                    k.setMode(SkullActorEntity.Mode.SEATED);
                    k.setFloor(floorFor(f.cycle));
                    SeatEntity seat = skullSeat(s);
                    if (seat != null) k.startRiding(seat, true);
                }
                barrier(s, true);
                if (t != null) t.repair();
                SkyFight.tell(s, M + "barrier_up");
                // BomberSetPieces.phase runs only for a cycle that follows another, not for the
                // first one.
                BomberSetPieces.phase(s, f);
            }
        }

        @Override
        public void exit(StorySession s) {
            // Uses run rather than fresh. Closing bars and ending the arena here covers any way of
            // leaving the step.
            SkyFight.Run r = SkyFight.run(s);
            if (r.fight != null) r.fight.close();
            BossFights.end(fightId(s));
        }
    }

    // == rejection ==========================================================

    static final class Reject implements Phase {

        private static final int FADE_OUT = 10;
        private static final int FADE_HOLD = 4;
        private static final int FADE_IN = 12;
        private static final int LINE = 20;
        /**
         * START = 10 + 4 + 12 + 20 = 46 ticks, the fade plus the first line's lead-in.
         */
        private static final int START = FADE_OUT + FADE_HOLD + FADE_IN + LINE;

        @Override
        public void enter(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            SkyFight.setRespawn(s, HydraSpots.COCKPIT_START, 180f);
            ensure(s);
            // Lowered only if a barrier entity is recorded, since lowering also plays sound and
            // particles.
            if (SkyFight.get(s, "barrier") != null) barrier(s, false);

            SkullActorEntity k = skull(s);
            if (k != null) {
                k.stopRiding();
                // The skull is unseated and stood still at the rejection spot, facing the cockpit
                // start.
                Vec3 w = SkyFight.at(s, stepSpot());
                k.teleportTo(w.x, w.y, w.z);
                k.setDeltaMovement(Vec3.ZERO);
                k.setMode(SkullActorEntity.Mode.STAND);
                k.face(SkyFight.at(s, HydraSpots.COCKPIT_START).add(0, 1.6, 0));
            }
            BomberTurretEntity t = turret(s);
            // The turret ends destroyed whatever state the fight left it in.
            if (t != null && t.mode() != BomberTurretEntity.Mode.DESTROYED) {
                t.setMode(BomberTurretEntity.Mode.DESTROYED);
            }

            r.t = 0;
            LitCues.cue(s, 0);
            Vec3 look = k == null ? null : k.position().add(0, 1.6, 0);
            // gather is the fade callback and receives the skull's head position as the look
            // target.
            Fade.fade(s.present(), FADE_OUT, FADE_HOLD, FADE_IN, 0, () -> gather(s, look));
            s.skippableUntil(350);
        }

        /** Where the skull stands during the rejection. */
        static Vec3 stepSpot() {
            // A fixed plan position; callers pass it through SkyFight.at.
            return new Vec3(HydraSpots.TURRET.x, 124.0, -19.6);
        }

        /** Rows of ten, slightly arced, for gathering the players in front of the skull. */
        static Vec3 spread(int i, int n) {
            // Rows of up to ten centred on x = 0.5 and bowed along z by 0.06 * dx². For n = 13, i
            // = 3 gives dx = (3 - 4.5) * 1.7 = -2.55 and z ≈ -9.89. i = 11 sits alone in the
            // centre of a 3-player second row at z = -7.5.
            int row = i / 10;
            int inRow = Math.min(10, n - row * 10);
            double dx = (i % 10 - (inRow - 1) / 2.0) * 1.7;
            double z = -9.5 + row * 2.0 - 0.06 * dx * dx;
            return new Vec3(0.5 + dx, 123.0, z);
        }

        private static void gather(StorySession s, Vec3 look) {
            ServerLevel level = s.level();
            // The callback can run after the session has moved on, so it does nothing outside
            // BOMBER_REJECT.
            if (level == null || s.step() != SessionStep.BOMBER_REJECT) return;
            SkyFight.Run r = SkyFight.run(s);
            List<ServerPlayer> who = s.present();
            for (int i = 0; i < who.size(); i++) {
                ServerPlayer p = who.get(i);
                // Players in another level are skipped but keep their index, leaving their slot in
                // the rows empty.
                if (p.level() != level) continue;
                Vec3 to = SkyFight.at(s, spread(i, who.size()));
                // If the player's box would collide at the target, they are pinned where they
                // stand instead.
                if (!level.noCollision(p, p.getBoundingBox().move(to.subtract(p.position())))) to = p.position();
                Vec3 eye = to.add(0, p.getEyeHeight(), 0);
                float yaw = look == null ? 180 : SkyFight.yawTo(eye, look);
                // Without a skull players face yaw 180 level; otherwise pitch is clamped to ±40
                // degrees.
                float pitch = look == null ? 0 : Mth.clamp(SkyFight.pitchTo(eye, look), -40f, 40f);
                p.stopRiding();
                p.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, pitch);
                p.setDeltaMovement(Vec3.ZERO);
                p.resetFallDistance();
                // The pin records the landing spot, which holdAll uses on later ticks.
                r.pins.put(p.getUUID(), to);
            }
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            SkullActorEntity k = skull(s);
            // This phase advances r.t itself, unlike Scene.
            r.t++;
            SkyFight.holdAll(s, r, k == null ? null : k.position().add(0, 2, 0));
            if (k == null) {
                // A missing skull still waits five ticks before finishing.
                if (r.t > 5) finish(s, r);   // no skull left: conclude
                return;
            }

            if (r.t < START) {
                Vec3 step = SkyFight.at(s, stepSpot());
                // Before START the skull is snapped back if it strays more than 0.5 blocks (0.25
                // squared). The first line plays at tick 20.
                if (k.position().distanceToSqr(step) > 0.25) k.teleportTo(step.x, step.y, step.z);
                k.setDeltaMovement(Vec3.ZERO);
                k.face(SkyFight.centroid(s, k.position()).add(0, 1.6, 0));
                if (r.t == LINE) {
                    SkyFight.say(s, k, L + "skull.reject.1",
                            Pacing.readTicks(L + "skull.reject.1"));
                }
                return;
            }

            if (r.t == START) {
                k.face(SkyFight.centroid(s, k.position()).add(0, 1.6, 0));
                k.setMode(SkullActorEntity.Mode.REJECT);
            }
            // From START on, the skull's rejection runs one step per tick. The second line plays
            // at START + 55 (tick 101) and the third at START + 135 (tick 181).
            k.advanceReject();
            int m = r.t - START;
            if (m == 55) SkyFight.say(s, k, L + "skull.reject.2",
                    Pacing.readTicks(L + "skull.reject.2"));
            else if (m == 135) SkyFight.say(s, k, L + "skull.reject.3",
                    Pacing.readTicks(L + "skull.reject.3"));
            // The cube entity is recorded once, as soon as the skull reports its id and the level
            // can resolve it.
            if (k.cube() != null && !SkyFight.run(s).ids.containsKey("cube")
                    && s.level().getEntity(k.cube()) instanceof Entity c) {
                SkyFight.put(s, "cube", c);
            }
            if (k.rejectDone()) finish(s, r);
        }

        private static void finish(StorySession s, SkyFight.Run r) {
            SkullActorEntity k = skull(s);
            // The skull is discarded and "skull_gone" set, so ensure never respawns it; the random
            // UUID only fills the map slot.
            if (k != null) k.discard();
            SkyFight.run(s).ids.put("skull_gone", java.util.UUID.randomUUID());
            SkyFight.releaseAll(s, r);
            s.markAll(17179869184L);
            // Every present player is credited with the red skull on the quest log before the dive
            // step begins.
            for (ServerPlayer p : s.present()) QuestLog.slain(p, "red_skull");
            TesseractCave.castOut(s.server());
            s.advance(SessionStep.CONTROLS);
        }

        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            SkyFight.fresh(s).pins.remove(p.getUUID());
        }
    }

    // == going down =========================================================

    static final class Controls implements Phase {

        @Override
        public void enter(StorySession s) {
            SkyFight.fresh(s);
            SkyFight.setRespawn(s, HydraSpots.COCKPIT_START, 180f);
            // "skull_gone" is set again here, so ensure cannot bring the skull back even if this
            // step is entered directly.
            SkyFight.run(s).ids.put("skull_gone", java.util.UUID.randomUUID());

            SkyFight.tell(s, M + "going_down");
            for (ServerPlayer p : s.present()) {
                p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.HOSTILE, 1f, 0.5f);
            }
        }

        private static void seats(StorySession s) {
            ServerLevel level = s.level();
            if (level == null) return;
            pilotSeats(s, true);

            // Extra nose seats beyond the pilot seats, one per member (at least two seats in all).
            List<Vec3> spots = new ArrayList<>();
            for (Vec3 v : HydraSpots.CONTROL_SEATS) spots.add(v);
            for (Vec3 v : HydraSpots.NOSE_SEATS) spots.add(v);
            // Seat count is at least 2 and one per member, capped by the total spots. With 2
            // control seats, 4 nose seats and 5 members, want = 5 and keys cseat2 to cseat4 take
            // NOSE_SEATS[0] to [2].
            int want = Math.min(spots.size(), Math.max(2, s.members().size()));
            Vec3 stand = SkyFight.at(s, HydraSpots.COCKPIT_START);
            for (int i = HydraSpots.CONTROL_SEATS.length; i < want; i++) {
                String key = "cseat" + i;
                if (SkyFight.get(s, key) != null) continue;
                Vec3 at = SkyFight.at(s, spots.get(i));
                if (!SkyFight.ready(level, at)) continue;
                float yaw = 180f;
                // Extra seats are open to players from the start and use 3 as their last argument.
                SkyFight.put(s, key, SeatEntity.spawn(level, at.add(0, -0.2, 0), yaw, true, stand, 3));
            }
        }

        private static boolean seated(StorySession s, ServerPlayer p) {
            // Riding any seat open to players counts as seated.
            if (p.getVehicle() instanceof SeatEntity seat && seat.forPlayers()) return true;
            boolean free = false;
            boolean near = false;
            // Only keys cseat0 to cseat7 are checked. A player on foot counts only when every
            // existing seat is taken and they are within 5 blocks (25 squared) of one; with no
            // seats at all this is false.
            for (int i = 0; i < 8; i++) {
                if (SkyFight.get(s, "cseat" + i) instanceof SeatEntity e) {
                    free |= e.getPassengers().isEmpty();
                    near |= p.distanceToSqr(e) < 25;
                }
            }
            return !free && near;       // all seats taken: standing near them counts
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            seats(s);
            rattle(s, 1f);
            ServerLevel level = s.level();
            // Every 40 game ticks a bass note and smoke over the cockpit mark the fall.
            if (level != null && level.getGameTime() % 40 == 0) {
                for (ServerPlayer p : s.present()) {
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.HOSTILE, 0.8f, 0.5f);
                }
                Vec3 c = SkyFight.at(s, HydraSpots.COCKPIT.centre());
                level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 3, c.z, 6, 4, 1, 4, 0.02);
            }

            if (r.stage == 0) {
                SkyFight.hint(s, r, M + "controls");
                // Stage 0 waits until s.allPresent accepts every present player as seated, then
                // shows the dive title for 90 ticks.
                if (s.allPresent(p -> seated(s, p), M + "seated")) {
                    r.stage = 1;
                    r.t = 0;
                    for (ServerPlayer p : s.present()) {
                        TitleCard.show(p, Component.translatable(M + "dive.title"),
                                Component.translatable(M + "dive.sub"), 90);
                    }
                }
                return;
            }
            if (r.stage == 1) {
                // When the dive completes, t and real are reset because stage 2 reuses them for
                // radio pacing.
                if (dive(s, r, level)) {
                    r.stage = 2;
                    r.t = 0;
                    r.real = 0;
                    LitCues.cue(s, 14);
                    // Skipping is allowed until the radio timeline's real end, counted from this
                    // step's current tick.
                    s.skippableUntil(s.stepTicks() + Infiltration.timeline(RADIO, RADIO_END).realEnd() + 2);
                }
                return;
            }
            if (r.stage == 2) {
                if (level != null && level.getGameTime() % 50 == 0) {
                    for (ServerPlayer p : s.present()) {
                        p.playNotifySound(LitSounds.RADIO.get(), SoundSource.VOICE, 0.7f, 1f);
                    }
                }
                // Radio lines follow the same pacing gate as Scene's dialogue.
                if (!SkyFight.pace(r, Infiltration.timeline(RADIO, RADIO_END))) return;
                Pacing.Timeline tl = Infiltration.timeline(RADIO, RADIO_END);
                // Each RADIO row is {tick, an int not read here, key suffix, ticks shown}; lines
                // are voiced as the escort cast.
                for (Object[] l : RADIO) {
                    if ((int) l[0] == r.t) {
                        String key = L + l[2];
                        SkyFight.voice(s, "entity.melmelix.cast.escort",
                                key, SkyFight.show(tl, r.t, key, (int) l[3]));
                    }
                }
                // done makes the hand-off run only once. Players are banked, then moved to the
                // crash area facing the crash point, and the step changes to CRASH.
                if (r.t >= RADIO_END && !r.done) {
                    r.done = true;
                    for (ServerPlayer p : s.present()) {
                        SkyNetwork.bank(p, 4f, 14f, 0, 0, 12);
                    }
                    s.moveAll(FlashbackLayout.Area.CRASH, HydraSpots.CRASH_CAMERA,
                            SkyFight.yawTo(HydraSpots.CRASH_CAMERA, HydraSpots.CRASH_AT), SessionStep.CRASH);
                }
            }
        }

        private static final Object[][] RADIO = {
                {20, 0, "radio.1", 90},
                {120, 0, "radio.2", 110},
                {240, 0, "radio.3", 110},
                {360, 0, "radio.4", 120},
                {490, 0, "radio.5", 110},
        };
        private static final int RADIO_END = 600;
        private static final int PUSH = 60;     // ticks of forward push needed to start the dive

        /** Counts ticks in which a seated player pushes forward; returns true once enough have built up. */
        private static boolean dive(StorySession s, SkyFight.Run r, ServerLevel level) {
            // r.t counts every tick of the stage, while r.real counts only ticks with a push.
            r.t++;
            boolean pushing = false;
            for (ServerPlayer p : s.present()) {
                // One seated player on an open seat pushing forward (zza above 0.5) counts for the
                // whole group that tick.
                if (p.getVehicle() instanceof SeatEntity seat && seat.forPlayers() && p.zza > 0.5f) pushing = true;
            }
            if (pushing) r.real++;      // `real` accumulates push ticks on this stage
            // Progress in tenths of PUSH; for example real = 27 gives 270 / 60 = 4 filled marks.
            // The bar is refreshed every 5 ticks.
            int bars = Math.min(10, r.real * 10 / PUSH);
            if (r.t % 5 == 0) {
                for (ServerPlayer p : s.present()) {
                    p.displayClientMessage(Component.translatable(M + "dive.hold",
                            "▼".repeat(bars) + "▽".repeat(10 - bars)), true);
                }
            }
            // Every tenth push tick adds feedback that grows with progress; at real = 30, k = 0.5
            // gives shake 0.6, volume 0.7 and pitch 0.65.
            if (pushing && r.real % 10 == 0 && level != null) {
                float k = r.real / (float) PUSH;
                for (ServerPlayer p : s.present()) {
                    ScreenFx.shake(p, 20, 0.3f + 0.6f * k);
                    p.playNotifySound(SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.4f + 0.6f * k, 0.5f + 0.3f * k);
                }
            }
            if (r.real < PUSH) return false;

            // Once 60 push ticks add up, clouds speed up and every present player gets the bank, a
            // flash, a shake and a blast sound.
            s.setCloudScroll(2.2f);
            for (ServerPlayer p : s.present()) {
                SkyNetwork.bank(p, 4f, 14f, 30, 2000, 20);
                ScreenFx.flash(p, 0xDDF2FF, 10);
                ScreenFx.shake(p, 40, 1f);
                p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.AMBIENT, 0.8f, 0.4f);
                p.displayClientMessage(Component.translatable(M + "dive.done"), true);
            }
            return true;
        }
    }
}
