/*
 * Runs two story phases aboard a flying bomber. The cargo-hold phase steps through an integer
 * stage: intro, fuse cutting, cargo breaking loose, the walker fight, the hatch blowing, and
 * waiting at the wing. The wing phase tracks checkpoints, engine-bay hazards and a wing-panel
 * blowout until everyone reaches the cockpit. Both phases keep their progress in a State held on
 * the session's SkyFight run; state() creates it lazily and Hold.enter replaces it. Each tick,
 * both phases call ambience for klaxon, flak and banking, and catchFalls for players below the
 * ship. Block edits go through blocks(), which reports each changed box to the session through
 * touched.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.plan.BomberPlan;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.lostintime.LitCues;
import com.melmelix.lostintime.LitSounds;
import com.melmelix.lostintime.Pacing;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Boarding the bomber: the cargo bay (fuses, troopers, the walker, the hatch)
 * and the climb along the wing to the cockpit.
 *
 * <p>All positions are in the session's local frame and are mapped to the
 * world through the session.
 */
final class BomberBoarding {

    /**
     * Holds only static members and nested phases, so it is never instantiated.
     */
    private BomberBoarding() {}

    /**
     * Per-run progress shared by the Hold and Wing phases. It is stored on the SkyFight run as
     * board, so it persists from tick to tick until Hold.enter swaps in a fresh one.
     */
    static final class State {
        /** Ticks until the next flak burst. */
        int nextBoom = 160;
        /** Ticks until the next sideways bank. */
        int nextBank = 300;
        /**
         * bankLeft counts down from 90 while a bank is running and is 0 when level. bankSide is +1
         * or -1 and signs both the camera tilt and the sideways push.
         */
        int bankLeft, bankSide = 1;
        /**
         * Set after the first bank so the bank message is shown only once per State.
         */
        boolean bankTold;
        /** Fuse relays: {stand x, z, face x, cut progress, cut flag}. */
        final List<double[]> fuses = new ArrayList<>();
        /**
         * Latched once half the fuses are cut, so the second hold squad spawns a single time.
         */
        boolean wave2;
        /** The walker released from the cargo hold. */
        UUID walker;
        int t;
        /** Every trooper spawned by these phases. */
        final List<UUID> troopers = new ArrayList<>();
        /** Whether the second wing squad has been spawned. */
        boolean squadB;
        /** Whether the third wing squad has been spawned. */
        boolean squadC;
        /** Checkpoint reached: 0 start, 1 at CP_B, 2 at CP_C. */
        int cp;
        /** Wing panel: -1 not started, else ticks since it began buckling. */
        int panel = -1;
    }

    /**
     * Added to every trooper spawned here, alongside the general hydra tag.
     */
    static final String TAG = "melmelix_ch3_boarder";
    /**
     * Prefix for on-screen message translation keys; L below is the prefix for dialogue lines
     * passed to chatter.
     */
    static final String M = "message.melmelix.ch3.board.";
    static final String L = "dialogue.melmelix.ch3.board.";

    /**
     * Returns the run's board, creating one on first access so a caller never gets null, even when
     * Hold.enter has not run first.
     */
    static State state(StorySession s) {
        SkyFight.Run r = SkyFight.run(s);
        if (r.board == null) {
            r.board = new State();
        }
        return r.board;
    }

    /**
     * Binds the bay step to Hold and the wing step to Wing through SkyFight.phase.
     */
    static void register() {
        SkyFight.phase(SessionStep.BOMBER_BAY, new Hold());
        SkyFight.phase(SessionStep.BOMBER_WING, new Wing());
    }

    // ------------------------------------------------------------------
    // The frame
    // ------------------------------------------------------------------

    /** Local → world block position, through the session's origin. */
    private static BlockPos pos(StorySession s, int lx, int y, int lz) {
        // Only x and z are offset by the floored origin; y is used as an absolute world height, so
        // local heights like 122 are real block heights. Example: origin x 100.7 and lx 10 give
        // block x 110.
        Vec3 o = s.at(0, 0, 0);
        return new BlockPos((int) Math.floor(o.x) + lx, y, (int) Math.floor(o.z) + lz);
    }

    /**
     * Fills the inclusive box x0..x1, y0..y1, z0..z1 in local coordinates with one state, using
     * flag 3 (neighbour updates plus client sync). It then reports the box to the session via
     * touched. Lower bounds above upper bounds place nothing. Without a level it returns before
     * touched as well.
     */
    private static void blocks(StorySession s, int x0, int y0, int z0,
                               int x1, int y1, int z1, BlockState state) {
        ServerLevel level = s.level();
        if (level == null) return;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    level.setBlock(pos(s, x, y, z), state, 3);
                }
            }
        }
        s.touched(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Rebuilds the wing route's area from the realm, once per run.
     */
    private static void buildRoute(StorySession s) {
        // The route_built key in the run's id map works as a run-wide flag; only its presence is
        // checked here. A missing level or realm returns before the flag is set, so a later call
        // tries again.
        SkyFight.Run r = SkyFight.run(s);
        ServerLevel level = s.level();
        Realm realm = Realm.of(Flashback.KEY);
        if (level == null || realm == null) {
            return;
        }
        if (r.ids.containsKey("route_built")) {
            return;
        }
        // The flag is set before the rebuild, so a rebuild that throws is logged once and not
        // retried on later calls in the same run.
        r.ids.put("route_built", UUID.randomUUID());
        // The local box x 10..35, y 114..129, z -16..19 covers the wing route; both corners are
        // mapped to world coordinates for the realm rebuild.
        int x0 = 10;
        int x1 = 35;
        int z0 = -16;
        int z1 = 19;
        BlockPos a = pos(s, x0, 114, z0);
        BlockPos b = pos(s, x1, 129, z1);
        try {
            realm.rebuild(
                level,
                a.getX(),
                a.getY(),
                a.getZ(),
                b.getX(),
                b.getY(),
                b.getZ(),
                false
            );
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn(
                "Infinity Bound: couldn't lay the bomber's wing route",
                failure
            );
        }
        // touched runs whether or not the rebuild threw.
        s.touched(x0, 114, z0, x1, 129, z1);
    }

    private static void blastDoor(StorySession s) {
        // Walls off local x -4..4 at z 4, from height 122 to 125, with iron. Hold.enter places it,
        // and nothing in these phases removes it.
        blocks(s, -4, 122, 4, 4, 125, 4, Blocks.IRON_BLOCK.defaultBlockState());
    }

    /** The hatch out of the cargo hold, shut until the hold is cleared. */
    private static void hatch(StorySession s, boolean shut) {
        // A slab two wide and four high at local x 10, z 13..14, y 120..123: iron when shut, air
        // when open. Wing.enter opens it too, so the hatch is open on the wing however the phase
        // was reached.
        blocks(s, 10, 120, 13, 10, 123, 14,
            shut ? Blocks.IRON_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }

    // ------------------------------------------------------------------
    // Troopers
    // ------------------------------------------------------------------

    /** Spawns one hostile trooper at a local position, if the spot is loaded. */
    private static void trooper(StorySession s, State st, Vec3 local, float yaw) {
        // Returns silently when the spot isn't ready or the entity can't be created. A squad may
        // therefore come out smaller than asked, and troopersLeft counts only those actually
        // spawned.
        ServerLevel level = s.level();
        Vec3 at = SkyFight.at(s, local);
        if (level == null || !SkyFight.ready(level, at)) {
            return;
        }
        HydraSoldierEntity e = ModEntities.HYDRA_SOLDIER.get().create(level);
        if (e == null) {
            return;
        }
        e.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        e.addTag("melmelix_hydra");
        e.addTag(TAG);
        e.setCalm(false);
        s.spawn(e);
        // Kept by UUID so troopersLeft and clearTroopers can look it up on later ticks.
        st.troopers.add(e.getUUID());
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.6, at.z, 6, 0.3, 0.4, 0.3, 0.02);
    }

    /**
     * A squad sized to the number of players present: two, plus one per extra
     * player, at most five.
     */
    private static void squad(StorySession s, State st, Vec3[] spots, float yaw) {
        // Example: one player gives 2 troopers, three players give 4, and six or more give 5.
        int n = Math.min(5, 2 + Math.max(0, s.present().size() - 1));
        for (int i = 0; i < n; i++) {
            // With three spots and five troopers, indices 0..2 use the spots as given, while 3 and
            // 4 reuse spots 0 and 1 shifted 1.2 blocks in z (i / 3 = 1).
            Vec3 v = spots[i % spots.length];
            // Extra troopers reuse the spots, shifted along z per round.
            trooper(s, st, i < spots.length ? v : v.add(0, 0, (i / spots.length) * 1.2), yaw);
        }
    }

    /**
     * Spawns a squad facing yaw 180 at three fixed local spots and sends the guard message.
     */
    static void guard(StorySession s, State st) {
        squad(s, st, new Vec3[]{
            new Vec3(-6.5, 123.0, -0.5),
            new Vec3(6.5, 123.0, -0.5),
            new Vec3(13.5, 123.0, -10.5)
        }, 180.0F);
        SkyFight.tell(s, M + "guard");
    }

    /**
     * Counts tracked troopers that getEntity still finds and that are alive. A trooper that is not
     * found counts as gone, and with no level the result is 0.
     */
    static int troopersLeft(StorySession s, State st) {
        ServerLevel level = s.level();
        int n = 0;
        if (level != null) {
            for (UUID id : st.troopers) {
                if (level.getEntity(id) instanceof HydraSoldierEntity e && e.isAlive()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Removes every trooper these phases spawned that is still alive. */
    static void clearTroopers(StorySession s, State st) {
        ServerLevel level = s.level();
        if (level == null) {
            return;
        }
        for (UUID id : st.troopers) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive()) {
                level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.8, e.getZ(),
                    6, 0.3, 0.4, 0.3, 0.02);
                e.discard();
            }
        }
        // The list is emptied even for troopers that were not found, so later counts start from
        // zero.
        st.troopers.clear();
    }

    // ------------------------------------------------------------------
    // Ambience — klaxon, flak and banking
    // ------------------------------------------------------------------

    static void ambience(StorySession s, State st, float k, boolean klaxon) {
        // k is an intensity factor, 0.6 in the hold and 0.75 on the wing, that scales shake
        // strength, bank tilt, bank frequency and push. Each call advances the State's flak and
        // bank countdowns by one, so it must run exactly once per tick to keep their timing.
        ServerLevel level = s.level();
        List<ServerPlayer> ps = s.present();
        // With no players present, the countdowns are not advanced at all.
        if (level == null || ps.isEmpty()) {
            return;
        }
        long now = level.getGameTime();

        // Keyed to world game time rather than phase time: the siren sounds on each tick divisible
        // by 70, every 3.5 seconds at 20 ticks per second.
        if (klaxon && now % 70L == 0L) {
            for (ServerPlayer p : ps) {
                p.playNotifySound(LitSounds.SIREN.get(), SoundSource.HOSTILE, 0.45F, 1.15F);
            }
        }
        // Flak bursts around a random player.
        if (--st.nextBoom <= 0) {
            // The next burst comes 110 to 269 ticks later.
            st.nextBoom = 110 + level.random.nextInt(160);
            ServerPlayer p = ps.get(level.random.nextInt(ps.size()));
            double a = level.random.nextDouble() * Math.PI * 2;
            // The burst point lies on a circle of radius 7 around the chosen player, 2 to 4 blocks
            // above their feet.
            Vec3 at = p.position().add(Math.cos(a) * 7, 2 + level.random.nextDouble() * 2, Math.sin(a) * 7);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.6, 0.4, 0.6, 0.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 10, 0.6, 0.4, 0.6, 0.03);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.4F, 0.55F + level.random.nextFloat() * 0.2F);
            level.playSound(null, at.x, at.y, at.z, LitSounds.FLAK.get(), SoundSource.HOSTILE, 1.2F, 0.9F);
            for (ServerPlayer q : ps) {
                // Shake strength 0.3 + 0.25k works out to 0.45 in the hold and about 0.49 on the
                // wing.
                ScreenFx.shake(q, 16, 0.3F + 0.25F * k);
            }
        }

        // --- the bank: the camera tilts and grounded players slide sideways ---
        if (st.bankLeft <= 0 && --st.nextBank <= 0) {
            // A higher intensity k makes banks come sooner.
            st.nextBank = (int) ((420 + level.random.nextInt(220)) / Math.max(0.6F, k));
            st.bankSide = level.random.nextBoolean() ? 1 : -1;
            // A bank lasts 90 ticks.
            st.bankLeft = 90;
            for (ServerPlayer p : ps) {
                // Tilt magnitude is 7k, signed by bankSide.
                SkyNetwork.bank(p, 7.0F * k * st.bankSide, 0.0F, 25, 50, 30);
                p.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, SoundSource.HOSTILE, 0.9F, 0.45F);
                p.playNotifySound(SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 0.7F, 0.5F);
                if (!st.bankTold) {
                    p.displayClientMessage(Component.translatable(M + "bank")
                        .withStyle(ChatFormatting.GOLD), true);
                }
            }
            // Set after the loop so every present player gets the message on the first bank.
            st.bankTold = true;
        }
        if (st.bankLeft > 0) {
            // t is the ticks elapsed in this bank, 0..89; bankLeft is decremented in the same
            // step.
            int t = 90 - st.bankLeft--;
            // Push grounded players toward the bank's side; sneaking resists it.
            if (t >= 15 && t < 75) {
                for (ServerPlayer p : ps) {
                    if (p.isCreative() || p.isSpectator() || p.isPassenger() || !p.onGround()) {
                        continue;
                    }
                    // Push per tick is 0.028k in x: 0.0168 at k 0.6, or about 0.005 while
                    // sneaking. It applies from t 15 to 74, which is 60 ticks. Creative players,
                    // spectators, riders and airborne players are skipped.
                    double push = 0.028 * k * st.bankSide * (p.isShiftKeyDown() ? 0.3 : 1.0);
                    p.setDeltaMovement(p.getDeltaMovement().add(push, 0, 0));
                    // Setting hurtMarked makes the server send the changed velocity to the client,
                    // which otherwise controls player motion.
                    p.hurtMarked = true;
                }
            }
        }
    }

    /**
     * Players who drop below the bomber are put back at the respawn point and
     * take flat fall damage.
     */
    static void catchFalls(StorySession s) {
        for (ServerPlayer p : s.present()) {
            // The 112 is an absolute world height, not a local one; any present non-spectator
            // below it is caught.
            if (p.getY() < 112.0 && !p.isSpectator()) {
                Vec3 to = s.respawnPoint();
                // Dismounts, then teleports to the session's current respawn point, which the wing
                // checkpoints move forward.
                p.stopRiding();
                p.teleportTo(to.x, to.y, to.z);
                p.setDeltaMovement(Vec3.ZERO);
                // Clearing fall distance means only the flat 6 damage below is dealt, with no
                // vanilla landing damage.
                p.resetFallDistance();
                if (!p.isCreative()) {
                    // Zeroing invulnerableTime lets the damage land even if the player was hit
                    // moments earlier.
                    p.invulnerableTime = 0;
                    p.hurt(p.damageSources().fall(), 6.0F);
                }
                ScreenFx.flash(p, 0xFFFFFF, 10);
                p.displayClientMessage(Component.translatable(M + "fell")
                    .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    // ------------------------------------------------------------------
    // The cargo bay
    // ------------------------------------------------------------------

    static final class Hold implements Phase {
        @Override
        public void enter(StorySession s) {
            // Starts the bay from scratch. The new State discards fuses, troopers and bank timers
            // from any earlier attempt, and buildRoute is run here so the wing is ready later;
            // further calls in the same run do nothing.
            SkyFight.Run r = SkyFight.fresh(s);
            s.markAll(8589934592L);
            SkyFight.setRespawn(s, HydraSpots.BAY_START, 180);
            s.setCloudScroll(0.6F);
            BomberFight.ensure(s);
            r.board = new State();
            BomberBoarding.buildRoute(s);
            BomberBoarding.blastDoor(s);
            BomberBoarding.hatch(s, true);
            r.stage = S_INTRO;
            r.t = 0;
            LitCues.cue(s, 3);
        }

        @Override
        public void tick(StorySession s) {
            // r.t goes up once per tick. Stages reset it to 0 when they change so each counts its
            // own ticks; the intro keeps its count into the fuse stage, which doesn't read it.
            SkyFight.Run r = SkyFight.fresh(s);
            State st = BomberBoarding.state(s);
            ServerLevel level = s.level();
            BomberFight.ensure(s);
            if (level == null) {
                return;
            }
            r.t++;
            // The klaxon plays only while the stage is at most S_WALKER, so it stops once the hold
            // is cleared.
            BomberBoarding.ambience(s, st, 0.6F, r.stage <= S_WALKER);
            BomberBoarding.catchFalls(s);
            // Fetched once per tick; it may be null, and the walker stage only chatters when it is
            // not.
            SkullActorEntity k = BomberFight.skull(s);

            switch (r.stage) {
                case S_INTRO -> { // --- intro, then the first squad and the armed fuses
                    // On t 1 only: flash and shake each player, then send the intro message.
                    if (r.t == 1) {
                        for (ServerPlayer p : s.present()) {
                            ScreenFx.flash(p, 0xB01818, 10);
                            ScreenFx.shake(p, 20, 0.5F);
                        }
                        SkyFight.tell(s, M + "intro");
                    }
                    // At t 40 the squad and fuses are set up, and the stage changes in the same
                    // tick, so this block runs once.
                    if (r.t >= 40) {
                        squad(s, st, WAVE1, 0.0F);
                        // Three fuses, plus one per extra player.
                        int n = Mth.clamp(3 + s.present().size() - 1, 3, FUSES.length);
                        // Example: one player gives 3 fuses, two give 4, and four or more give all
                        // 6, taken from FUSES in table order.
                        for (int i = 0; i < n; i++) {
                            // Copies stand x, z and face x, then sets progress 0 and a cut flag of
                            // 0.
                            st.fuses.add(new double[]{FUSES[i][0], FUSES[i][1], FUSES[i][2], 0.0, 0});
                        }
                        SkyFight.tell(s, M + "armed");
                        r.stage = S_FUSES;
                    }
                }
                case S_FUSES -> { // --- cut the fuses; half cut brings the second wave
                    // fuses() both animates the relays and updates their progress, so it must run
                    // on every tick of this stage.
                    int cut = fuses(s, st, level);
                    int n = st.fuses.size();
                    SkyFight.hint(s, r, M + "fuses", cut, n);
                    // Example: with 4 fuses the second wave comes at 2 cut; with 3 fuses it also
                    // comes at 2, since 1 * 2 < 3.
                    if (!st.wave2 && cut * 2 >= n) {
                        st.wave2 = true;
                        BomberBoarding.squad(s, st, WAVE2, 180.0F);
                        SkyFight.tell(s, M + "wave2");
                    }
                    // t is reset so the cargo stage's 40-tick build-up starts from zero.
                    if (cut >= n) {
                        r.stage = S_CARGO;
                        r.t = 0;
                        SkyFight.tell(s, M + "cargo");
                    }
                }
                case S_CARGO -> { // --- the cargo chains break and the walker is released
                    Vec3 w = SkyFight.at(s, WALKER_AT);
                    // The chains rattle every 8 ticks with pitch rising 0.01 per tick, five times
                    // before the release at t 40.
                    if (r.t % 8 == 0) {
                        level.playSound(null, w.x, w.y, w.z, SoundEvents.CHAIN_BREAK,
                            SoundSource.HOSTILE, 1.6F, 0.5F + r.t * 0.01F);
                        level.sendParticles(ParticleTypes.CRIT, w.x, w.y + 2, w.z, 8, 1.5, 1.0, 1.5, 0.2);
                    }
                    if (r.t == 40) {
                        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, w.x, w.y + 1.5, w.z, 1, 0, 0, 0, 0);
                        level.sendParticles(ParticleTypes.LARGE_SMOKE, w.x, w.y + 1.0, w.z, 30, 2.0, 1.2, 2.0, 0.05);
                        level.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 3.0F, 0.6F);
                        for (ServerPlayer p : s.present()) {
                            ScreenFx.shake(p, 30, 1.0F);
                        }
                        HydraWalkerEntity hw = HydraWalkerEntity.create(level, w, 0, w,
                            SkyFight.at(s, new Vec3(0.5, 120.0, 22.5)));
                        s.spawn(hw);
                        st.walker = hw.getUUID();
                        // Targets the nearest player within 40 blocks, or null when no one is that
                        // close.
                        ServerPlayer near = level.getNearestPlayer(hw, 40.0) instanceof ServerPlayer sp ? sp : null;
                        hw.hunt(near);
                        SkyFight.tell(s, M + "walker");
                        r.stage = S_WALKER;
                        r.t = 0;
                    }
                }
                case S_WALKER -> { // --- clear the hold of the walker and every trooper
                    // False when no walker UUID is set, or when the entity is not found or is
                    // dead.
                    boolean walkerUp = st.walker != null
                        && level.getEntity(st.walker) instanceof HydraWalkerEntity hw && hw.isAlive();
                    // Needs both the walker gone and no living tracked troopers.
                    if (!walkerUp && troopersLeft(s, st) == 0) {
                        r.stage = S_HATCH;
                        r.t = 0;
                        if (k != null) {
                            SkyFight.chatter(s, k, L + "tannoy",
                                Pacing.readTicks(L + "tannoy"));
                        }
                    } else if (!walkerUp) {
                        SkyFight.hint(s, r, M + "clear");
                    }
                }
                case S_HATCH -> { // --- the hatch sparks, then blows open
                    Vec3 h = SkyFight.at(s, new Vec3(10.5, 121.0, 14.0));
                    // Sparks every 10 ticks for t 0..50, six bursts in all, before the hatch turns
                    // to air at t 60.
                    if (r.t % 10 == 0 && r.t < 60) {
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x - 0.6, h.y, h.z, 10, 0.1, 0.8, 0.8, 0.2);
                        level.playSound(null, h.x, h.y, h.z, SoundEvents.REDSTONE_TORCH_BURNOUT,
                            SoundSource.HOSTILE, 1.0F, 0.6F);
                    }
                    if (r.t == 60) {
                        BomberBoarding.hatch(s, false);
                        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, h.x - 0.5, h.y, h.z, 1, 0, 0, 0, 0);
                        level.sendParticles(ParticleTypes.LARGE_SMOKE, h.x - 0.5, h.y, h.z, 20, 0.4, 1.0, 1.0, 0.05);
                        level.playSound(null, h.x, h.y, h.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 2.5F, 0.8F);
                        for (ServerPlayer p : s.present()) {
                            ScreenFx.shake(p, 20, 0.8F);
                        }
                        r.stage = S_GO;
                        r.hint = 0;
                    }
                }
                // Handles S_GO and any other stage value: players are told to head for the wing.
                default -> { // --- wait for everyone to reach the wing route
                    SkyFight.hint(s, r, M + "to_wing");
                    // Moves to the wing step once allPresent accepts inRoute for the present
                    // players.
                    if (s.allPresent(p -> BomberBoarding.inRoute(s, p), M + "waiting")) {
                        s.advance(SessionStep.BOMBER_WING);
                    }
                }
            }
        }

        /**
         * Ticks the fuse relays. A player sneaking at a relay's standing spot
         * fills its cut progress; letting go drains it. Returns how many are cut.
         */
        private static int fuses(StorySession s, State st, ServerLevel level) {
            // Relays already cut are counted and skipped, with no effects.
            int cut = 0;
            long now = level.getGameTime();
            DustParticleOptions red = new DustParticleOptions(new Vector3f(1.0F, 0.15F, 0.1F), 1.2F);
            for (double[] f : st.fuses) {
                if (f[4] != 0) {
                    cut++;
                    continue;
                }
                // Each entry f holds: 0 stand x, 1 z, 2 face x, 3 progress ticks, 4 cut flag. face
                // is the effects spot at height 121.6; stand is the floor spot at height 120.
                Vec3 face = SkyFight.at(s, new Vec3(f[2], 121.6, f[1]));
                Vec3 stand = SkyFight.at(s, new Vec3(f[0], 120.0, f[1]));
                // The red dust blinks, shown on the first 5 of every 10 game ticks.
                if (now % 10 < 5) {
                    level.sendParticles(red, face.x, face.y, face.z, 3, 0.05, 0.25, 0.25, 0);
                }
                if (now % 20 == 0) {
                    level.playSound(null, face.x, face.y, face.z, SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.HOSTILE, 0.8F, 1.9F);
                }
                ServerPlayer holder = null;
                for (ServerPlayer p : s.present()) {
                    double dx = p.getX() - stand.x, dz = p.getZ() - stand.z;
                    // A holder must be within 1.7 blocks horizontally and 1.3 vertically of the
                    // stand spot, and sneaking. The first match ends the search, so two players at
                    // one relay cut no faster.
                    if (dx * dx + dz * dz < 1.7D * 1.7D && Math.abs(p.getY() - stand.y) < 1.3
                        && p.isShiftKeyDown()) {
                        holder = p;
                        break;
                    }
                }
                if (holder == null) {
                    // Without a holder, progress drains 2 per tick, twice the rate it fills, and
                    // never drops below 0.
                    f[3] = Math.max(0, f[3] - 2);
                } else {
                    f[3]++;
                    // Example: at progress 25 of CUT 50, bars is 5, giving five filled and five
                    // empty marks in the action-bar message.
                    int bars = (int) (f[3] * 10D / CUT);
                    holder.displayClientMessage(Component.translatable(M + "cutting",
                        "\u25A0".repeat(bars) + "\u25A1".repeat(Math.max(0, 10 - bars))).withStyle(ChatFormatting.YELLOW), true);
                    if (now % 6 == 0) {
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, face.x, face.y, face.z, 3, 0.05, 0.1, 0.1, 0.1);
                    }
                    if (f[3] >= CUT) {
                        f[4] = 1;
                        // The relay counts as cut in the same tick it completes.
                        cut++;
                        level.playSound(null, face.x, face.y, face.z, SoundEvents.TRIPWIRE_DETACH,
                            SoundSource.HOSTILE, 1.2F, 0.8F);
                        level.playSound(null, face.x, face.y, face.z, SoundEvents.LEVER_CLICK,
                            SoundSource.HOSTILE, 1.0F, 0.6F);
                        level.sendParticles(ParticleTypes.SMOKE, face.x, face.y, face.z, 10, 0.05, 0.3, 0.3, 0.01);
                        // Recounts every relay for the message, because cut only covers relays
                        // visited so far in this loop.
                        int done = 0;
                        for (double[] g : st.fuses) {
                            done += g[4] != 0 ? 1 : 0;
                        }
                        SkyFight.tell(s, M + "cut", done, st.fuses.size());
                    }
                }
            }
            return cut;
        }
    }

    /** Whether a player stands on the first leg of the wing route. */
    static boolean inRoute(StorySession s, ServerPlayer p) {
        // Requires local x of at least 11, a height above 119, and the floored x,z cell to lie on
        // BomberPlan's leg A.
        Vec3 l = s.local(p);
        return l.x >= 11.0 && l.y > 119.0
            && BomberPlan.legA((int) Math.floor(l.x), (int) Math.floor(l.z));
    }

    // ------------------------------------------------------------------
    // The wing
    // ------------------------------------------------------------------

    static final Vec3 WING_START = new Vec3(14.5, 123.0, -4 + 17.5);
    /** Checkpoint reached where the second squad is triggered. */
    static final Vec3 CP_B = new Vec3(31.5, 123.0, -4 + 17.5);
    /** Checkpoint reached where the third squad is triggered. */
    static final Vec3 CP_C = new Vec3(31.5, 123.0, -10.5);
    /**
     * Spawned on wing entry, facing yaw 90.
     */
    private static final Vec3[] SQUAD_A = {
        new Vec3(32.5, 123, -4 + 16.5), new Vec3(32.5, 123, -4 + 18.5), new Vec3(31.0, 123, -4 + 14.5)
    };
    /**
     * Spawned the first time a player reaches x 29 or beyond on leg A.
     */
    private static final Vec3[] SQUAD_B = {
        new Vec3(31.5, 123, -1.5), new Vec3(32.5, 123, -4.5), new Vec3(30.5, 123, -6.5)
    };
    /**
     * Spawned the first time a player is on leg B at z -5 or lower.
     */
    private static final Vec3[] SQUAD_C = {
        new Vec3(19.5, 123.0, -10.5),
        new Vec3(18.5, 123.0, -11.5),
        new Vec3(20.5, 123.0, -9.5)
    };

    /** The wing panel that blows out: x, its z span, and the z that triggers it. */
    private static final int PANEL_X = 34, PANEL_Z0 = 0, PANEL_Z1 = 2, PANEL_AT_Z = 9;
    /** Ticks of buckling before it blows, then ticks of decompression. */
    private static final int P_WARN = 40, P_GALE = 170;

    /** Engine jet sections along x, one firing per cycle in turn. */
    private static final int[][] SECTIONS = {{23, 24}, {25, 27}, {28, 29}};
    /**
     * A section's 90-tick cycle is 30 warning ticks, then 30 burning, then 30 quiet, before the
     * next section takes over.
     */
    private static final int JET_CYCLE = 90;
    /** Ticks of smoke before the flame lights. */
    private static final int JET_WARN = 30;
    /**
     * Ticks the flame burns after the smoke warning.
     */
    private static final int JET_BURN = 30;
    /** The gust runs on its own cycle, offset from the jets. */
    private static final int GUST_CYCLE = 150;
    /**
     * Warning ticks at the start of each 150-tick gust cycle; GUST_PUSH ticks of push follow,
     * leaving 95 calm ticks.
     */
    private static final int GUST_WARN = 25;
    private static final int GUST_PUSH = 30;

    static final class Wing implements Phase {
        @Override
        public void enter(StorySession s) {
            // Sets cp, both squad flags and panel to their start values here, because state() may
            // return the State that Hold left. SQUAD_A is spawned only after that reset.
            SkyFight.Run r = SkyFight.fresh(s);
            State st = BomberBoarding.state(s);
            BomberBoarding.buildRoute(s);
            BomberBoarding.hatch(s, false);
            SkyFight.setRespawn(s, WING_START, -90);
            st.cp = 0;
            st.squadC = st.squadB = false;
            st.panel = -1;
            squad(s, st, SQUAD_A, 90.0F);
            SkyFight.tell(s, M + "wing");
            LitCues.cue(s, 13);
            r.t = 0;
        }

        @Override
        public void tick(StorySession s) {
            SkyFight.Run r = SkyFight.fresh(s);
            State st = BomberBoarding.state(s);
            ServerLevel level = s.level();
            if (level == null) {
                return;
            }
            r.t++;
            BomberFight.ensure(s);
            BomberBoarding.ambience(s, st, 0.75F, true);
            BomberBoarding.catchFalls(s);
            // Two bays: ch 0 at positive z and ch 1 at negative z. The second runs 45 ticks ahead,
            // half a jet cycle, so their flames are out of step.
            for (int ch = 0; ch < 2; ch++) {
                engineBay(s, level, ch, r.t + ch * 45);
            }
            // Runs before panel(), so a panel triggered this tick starts buckling at once with t
            // 0.
            BomberBoarding.Wing.progress(s, st);
            if (st.panel >= 0) {
                BomberBoarding.Wing.panel(s, st, level);
            }
            SkyFight.hint(s, r, M + "to_cockpit");
            SkullActorEntity k = BomberFight.skull(s);
            // Advances to the scene once allPresent accepts inFor at the cockpit spot with the
            // skull k.
            if (s.allPresent(p -> SkyFight.inFor(s, p, HydraSpots.COCKPIT, k), null)) {
                s.advance(SessionStep.BOMBER_SCENE);
            }
        }

        @Override
        public void exit(StorySession s) {
            // Removes every tracked trooper, including any left from the hold, because both phases
            // share one list.
            BomberBoarding.clearTroopers(s, BomberBoarding.state(s));
        }

        /** The two trigger squads, the panel trigger and the checkpoints. One scan. */
        private static void progress(StorySession s, State st) {
            // Each trigger is latched by its flag, so it fires once, for the first player who
            // qualifies. Checkpoints only move forward: CP_B is not applied once cp is 2.
            for (ServerPlayer p : s.present()) {
                Vec3 l = s.local(p);
                int x = (int) Math.floor(l.x);
                int z = (int) Math.floor(l.z);
                if (!st.squadB && x >= 29 && BomberPlan.legA(x, z)) {
                    st.squadB = true;
                    BomberBoarding.squad(s, st, SQUAD_B, 0.0F);
                    if (st.cp < 1) {
                        st.cp = 1;
                        SkyFight.setRespawn(s, CP_B, 180);
                    }
                }
                // The panel starts when a player is on leg B, off leg A, at z 9 or lower.
                if (st.panel < 0 && BomberPlan.legB(x, z) && !BomberPlan.legA(x, z)
                    && z <= PANEL_AT_Z) {
                    st.panel = 0;
                    SkyFight.tell(s, M + "buckling");
                }
                if (!st.squadC && BomberPlan.legB(x, z) && z <= -5) {
                    st.squadC = true;
                    BomberBoarding.squad(s, st, SQUAD_C, -90.0F);
                    if (st.cp < 2) {
                        st.cp = 2;
                        SkyFight.setRespawn(s, CP_C, 90);
                    }
                }
            }
        }

        /**
         * Engine bay hazards on one side of the wing: a rolling jet burner, a
         * gust along z, and a catch for players who drop below the deck.
         */
        private static void engineBay(StorySession s, ServerLevel level, int ch, int t) {
            // ch 0 covers cells z 12..15 and ch 1 covers z -12..-9, both across x 23..29.
            int za = ch == 0 ? 12 : -12;
            int zb = ch == 0 ? 15 : -9;
            int x0 = 23, x1 = 29;
            // Only worked over when someone is nearby.
            List<ServerPlayer> near = new ArrayList<>();
            for (ServerPlayer p : s.present()) {
                Vec3 l = s.local(p);
                // The nearness box reaches 14 blocks past the bay on every side. With no one near,
                // the bay does nothing this tick, but its timing comes from t, so the cycle keeps
                // its place.
                if (l.x > x0 - 14 && l.x < x1 + 14 && l.z > za - 14 && l.z < zb + 14) {
                    near.add(p);
                }
            }
            if (near.isEmpty()) {
                return;
            }
            // --- the jet: smoke warning, then a burning flame over one section ---
            double y = 123.0;
            // The section is (t / 90) mod 3. Example: t 200 gives index 2, section x 28..29, and
            // phase 200 % 90 = 20, still warning.
            int[] sec = SECTIONS[t / JET_CYCLE % SECTIONS.length];
            int ph = t % JET_CYCLE;
            Vec3 a = SkyFight.at(s, new Vec3(sec[0], y, za));
            Vec3 b = SkyFight.at(s, new Vec3(sec[1] + 1, y, zb + 1));
            Vec3 mid = a.add(b).scale(0.5);
            // hx and hz are the section's half-extents in world space, used as the particle
            // spread.
            double hx = (b.x - a.x) / 2, hz = (b.z - a.z) / 2;
            if (ph < JET_WARN) {
                if (ph % 3 == 0) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, mid.x, y - 0.6, mid.z,
                        4, hx * 0.8, 0.1, hz * 0.8, 0.03);
                }
                if (ph == 0) {
                    level.playSound(null, mid.x, y, mid.z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.HOSTILE, 1.0F, 0.5F);
                }
            } else if (ph < JET_WARN + JET_BURN) {
                if (ph == JET_WARN) {
                    level.playSound(null, mid.x, y, mid.z, SoundEvents.BLAZE_SHOOT,
                        SoundSource.HOSTILE, 1.6F, 0.5F);
                }
                if (ph % 2 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, mid.x, y + 0.8, mid.z,
                        14, hx * 0.8, 0.9, hz * 0.8, 0.04);
                    level.sendParticles(ParticleTypes.LAVA, mid.x, y, mid.z,
                        1, hx * 0.6, 0.2, hz * 0.6, 0.0);
                }
                // Players standing in the burning section take fire damage.
                if (ph % 10 == 0) {
                    for (ServerPlayer p : near) {
                        Vec3 l = s.local(p);
                        // Burns a player inside local cells sec[0]..sec[1] and za..zb, above
                        // height 122.4. In a 30-tick burn this hits at phases 30, 40 and 50, three
                        // times.
                        if (l.x >= sec[0] && l.x < sec[1] + 1 && l.z >= za && l.z < zb + 1 && l.y > y - 0.6
                            && !p.isCreative() && !p.isSpectator()) {
                            // Zeroing invulnerableTime lets each hit land even if the player was
                            // hit moments earlier.
                            p.invulnerableTime = 0;
                            p.hurt(p.damageSources().onFire(), 4.0F);
                            p.igniteForSeconds(3);
                        }
                    }
                }
            }
            // --- the gust: a warning puff, then a push along +z; sneaking resists it ---
            int g = (t + 40) % GUST_CYCLE;
            // The gust cycle is offset 40 ticks from t. c is the bay's centre, at local x 26.5,
            // one block above the deck.
            Vec3 c = SkyFight.at(s, new Vec3(26.5, y + 1.0, (za + zb + 1) / 2.0));
            if (g < GUST_WARN && g % 4 == 0) {
                // With count 0, sendParticles emits one particle using the offsets as its
                // direction, here +z at speed 0.4, so the puff shows the gust's heading.
                level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z - 3, 0, 0, 0, 1, 0.4);
                if (g == 0) {
                    level.playSound(null, c.x, c.y, c.z, SoundEvents.ELYTRA_FLYING,
                        SoundSource.HOSTILE, 1.4F, 1.6F);
                }
            } else if (g >= GUST_WARN && g < GUST_WARN + GUST_PUSH) {
                if (g % 2 == 0) {
                    level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 6, 2.5, 0.8, 1.5, 0.05);
                }
                for (ServerPlayer p : near) {
                    Vec3 l = s.local(p);
                    if (l.x >= x0 && l.x < x1 + 1 && l.z >= za - 2 && l.z < zb + 3
                        && !p.isCreative() && !p.isSpectator()) {
                        // Pushes 0.07 per tick in +z, or 0.021 while sneaking, over the bay
                        // widened by two cells in z on each side.
                        double push = 0.07 * (p.isShiftKeyDown() ? 0.3 : 1.0);
                        p.setDeltaMovement(p.getDeltaMovement().add(0, 0, push));
                        p.hurtMarked = true;
                    }
                }
            }
            // --- a player who drops below the bay is put back on the deck, burned ---
            for (ServerPlayer p : near) {
                Vec3 l = s.local(p);
                // Uses the same box as the gust; dropping below height 121.2 there counts as
                // falling out of the bay.
                if (l.x >= x0 && l.x < x1 + 1 && l.z >= za - 2 && l.z < zb + 3
                    && l.y < 121.2 && !p.isSpectator()) {
                    // Put back at the same local x, at deck height 123, centred in z on the bay.
                    Vec3 back = SkyFight.at(s, new Vec3(l.x, 123.0,
                        (za + zb + 1) / 2.0));
                    p.teleportTo(back.x, back.y, back.z);
                    // A small upward hop of 0.3 is set as the only motion.
                    p.setDeltaMovement(0, 0.3, 0);
                    p.hurtMarked = true;
                    p.resetFallDistance();
                    if (!p.isCreative()) {
                        p.invulnerableTime = 0;
                        p.hurt(p.damageSources().onFire(), 5.0F);
                        p.igniteForSeconds(2);
                    }
                    ScreenFx.flash(p, 0xFF7020, 8);
                    level.sendParticles(ParticleTypes.FLAME, back.x, back.y, back.z,
                        12, 0.3, 0.6, 0.3, 0.05);
                }
            }
        }

        /**
         * The wing panel: it buckles, blows out, pulls nearby players toward the
         * hole for a while (a player in the opening is thrown back to the
         * respawn point), then is closed with iron bars.
         */
        private static void panel(StorySession s, State st, ServerLevel level) {
            // st.panel counts up on every call, and t is its value before the increment. Timeline:
            // t 0..39 buckling, t 40 blowout, pull until 209, bars at 210, and nothing after that.
            int t = st.panel++;
            // The hole's centre is at local x 34.5, height 124.5, z 1.5, midway across cells 0..2.
            Vec3 hole = SkyFight.at(s, new Vec3(PANEL_X + 0.5, 124.5, (PANEL_Z0 + PANEL_Z1 + 1) / 2.0));
            if (t < P_WARN) {
                // Every 8 ticks during buckling: a clang, sparks and the red buckling message for
                // each player.
                if (t % 8 == 0) {
                    level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 0.6F, 0.5F);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hole.x - 0.6, hole.y, hole.z,
                        8, 0.1, 0.8, 1.0, 0.15);
                    for (ServerPlayer p : s.present()) {
                        p.displayClientMessage(Component.translatable(M + "buckling")
                            .withStyle(ChatFormatting.RED), true);
                    }
                }
                return;
            }
            if (t == P_WARN) {
                // Opens cells at local x 34, heights 123..125, z 0..2.
                BomberBoarding.blocks(s, PANEL_X, 123, PANEL_Z0,
                    PANEL_X, 125, PANEL_Z1, Blocks.AIR.defaultBlockState());
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hole.x, hole.y, hole.z, 1, 0, 0, 0, 0);
                level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 3.0F, 0.7F);
                for (ServerPlayer p : s.present()) {
                    ScreenFx.shake(p, 30, 1.1F);
                    ScreenFx.flash(p, 0xFFFFFF, 8);
                }
                SkyFight.tell(s, M + "decompress");
            }
            if (t >= P_WARN + P_GALE) {
                if (t == P_WARN + P_GALE) {
                    // The north and south connections make the bars join along z across the
                    // three-wide opening.
                    BlockState bars = Blocks.IRON_BARS
                        .defaultBlockState()
                        .setValue(BlockStateProperties.NORTH, true)
                        .setValue(BlockStateProperties.SOUTH, true);
                    BomberBoarding.blocks(s, PANEL_X, 123, PANEL_Z0,
                        PANEL_X, 125, PANEL_Z1, bars);
                    level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
                    SkyFight.tell(s, M + "grille");
                }
                return;
            }
            // The pull ramps up after the blowout and eases off before the bars close it.
            double k = Math.min(1.0, (t - P_WARN) / 10.0) * Math.min(1.0, (P_WARN + P_GALE - t) / 30.0);
            if (t % 2 == 0) {
                Vec3 from = hole.add(-3, 0, 0);
                // Count 0 sends one particle moving along +x from three blocks inside, so the
                // cloud streams toward the hole.
                level.sendParticles(ParticleTypes.CLOUD, from.x, from.y, from.z, 0, 1.0, 0, 0, 0.8);
                level.sendParticles(ParticleTypes.CLOUD, hole.x + 0.8, hole.y, hole.z,
                    4, 0.3, 0.6, 0.6, 0.2);
            }
            if (t % 25 == 0) {
                level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.ELYTRA_FLYING,
                    SoundSource.HOSTILE, 2.0F, 0.7F);
            }
            for (ServerPlayer p : s.present()) {
                if (p.isCreative() || p.isSpectator()) {
                    continue;
                }
                Vec3 to = hole.subtract(p.position());
                double d = to.length();
                // Players more than 16 blocks from the hole's centre are unaffected.
                if (d > 16.0) {
                    continue;
                }
                Vec3 l = s.local(p);
                // Local x past 34.2, with z from -1 up to 2, puts the player in or beyond the
                // opening. They are sent to the respawn point with 8 fall damage, and
                // invulnerableTime is zeroed first so the damage lands.
                if (l.x > PANEL_X + 0.2 && l.z >= PANEL_Z0 - 1 && l.z < PANEL_Z1 + 2) {
                    // In the opening: thrown back to the respawn point.
                    Vec3 cp = s.respawnPoint();
                    p.teleportTo(cp.x, cp.y, cp.z);
                    p.setDeltaMovement(Vec3.ZERO);
                    p.resetFallDistance();
                    p.invulnerableTime = 0;
                    p.hurt(p.damageSources().fall(), 8.0F);
                    ScreenFx.flash(p, 0xFFFFFF, 12);
                    p.displayClientMessage(Component.translatable(M + "sucked_out")
                        .withStyle(ChatFormatting.RED), true);
                    continue;
                }
                // Horizontal pull toward the hole, weaker with distance past 8 blocks;
                // sneaking resists it.
                double pull = 0.065 * k * (p.isShiftKeyDown() ? 0.3 : 1.0) * Math.min(1.0, 8.0 / Math.max(3.0, d));
                // Example: k 1, not sneaking, at distance 12 gives 0.065 × 8/12, about 0.043 per
                // tick; within 8 blocks the full 0.065 applies. Only x and z are added, so the
                // pull never lifts the player.
                Vec3 v = to.normalize().scale(pull);
                p.setDeltaMovement(p.getDeltaMovement().add(v.x, 0, v.z));
                p.hurtMarked = true;
            }
        }
    }

    // -- the squads -----------------------------------------------------
    private static final Vec3[] WAVE1 = {
        new Vec3(-2.5, 120.0, -1.5 + 9), new Vec3(2.5, 120.0, -1.5 + 9.0),
        new Vec3(0.5, 120.0, -1.5 + 11.0)
    };
    /**
     * The second hold squad, spawned facing yaw 180 once half the fuses are cut.
     */
    private static final Vec3[] WAVE2 = {
        new Vec3(-3.5, 120.0, -1.5 + 31.0), new Vec3(3.5, 120.0, -1.5 + 31.0),
        new Vec3(0.5, 120.0, -1.5 + 30  )
    };
    /** Where the walker is released in the cargo hold. */
    private static final Vec3 WALKER_AT = new Vec3(0.5, 120.0, 11.5);

    // -- the fuses ------------------------------------------------------
    /** Fuse relays: {stand x, z, face x}. */
    private static final double[][] FUSES = {
        {5.5, 9.5, 6.0}, {-4.5, 16.5, -5.0}, {5.5, 23.5, 6.0},
        {5.5, 11.5, 6.0}, {-4.5, 18.5, -5.0}, {5.5, 25.5, 6.0}
    };
    /** Ticks of holding needed to cut one fuse. */
    private static final int CUT = 50;

    // -- cargo bay stages -----------------------------------------------
    private static final int S_INTRO = 0;
    private static final int S_FUSES = 1;
    private static final int S_CARGO = 2;
    private static final int S_WALKER = 3;
    private static final int S_HATCH = 4;
    /**
     * S_GO has no case of its own in the switch; the default branch handles it.
     */
    private static final int S_GO = 5;
}
