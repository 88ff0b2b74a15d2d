package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.client.SuitArmClient;
import com.melmelix.ironman.suitfx.weapons.HipFlares;
import com.melmelix.ironman.suitfx.weapons.MiniTurrets;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.ironman.suitfx.weapons.ShoulderLasers;
import com.melmelix.ironman.suitfx.weapons.ShoulderMissiles;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.melmelix.ironman.suitfx.weapons.Unibeam;
import com.melmelix.ironman.suitfx.weapons.WeaponsNetwork;
import com.melmelix.ironman.suitfx.weapons.WeaponsRegistry;
import com.melmelix.ironman.suitfx.weapons.WristFlechettes;
import com.melmelix.ironman.suitfx.weapons.WristLasers;
import com.melmelix.power.BeamCut;
import com.melmelix.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the suit weapons: tracks the held effect state per player, poses the arms, deploys the weapon mounts and draws
 * the beams, tracers and flashes.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WeaponsClient {

    /** Held effect bits, the aux payload, the tick each bit turned on and the tick of the last update. */
    private record Fx(int flags, int aux, long[] since, long updated) {

        // Ticks since the given bit turned on, plus the partial tick.
        float age(int flag, long now, float pt) {
            // Each held bit keeps its own start tick, indexed by the bit's position, so the flag
            // passed in must be a single bit; a multi-bit mask reads only its lowest bit's slot.
            return (now - since[Integer.numberOfTrailingZeros(flag)]) + pt;
        }
    }

    /** Last held state per player, with the game tick it was last seen. */
    private static final Map<Integer, Fx> FX = new HashMap<>();

    /** The tick each held bit last cleared, so a release animates instead of snapping out. Pruned with the entry. */
    private static final Map<Integer, long[]> ENDED = new HashMap<>();

    /** The state held just before each bit cleared, so the exit animation plays from where the weapon actually was. */
    private static final Map<Integer, Fx[]> LAST = new HashMap<>();

    /** The arm the wrist pod last opened on (1 right, -1 left). */
    private static final Map<Integer, Integer> LAST_POD_ARM = new HashMap<>();

    /** The side the shoulder lasers were last drawn on, reused while they ride out. Pruned like the rest. */
    private static final Map<Integer, Side> LAST_LASER_SIDE = new HashMap<>();

    /** Pose blend per arm: slots 0..1 the previous tick's values, 2..3 the current ones. Ticked, so pose changes ease over a few ticks. */
    private static final Map<Integer, float[]> BLEND = new HashMap<>();

    /**
     * The game tick each entity's blend and deploy arrays were last stepped at; step() runs one
     * easing step per elapsed tick since this value.
     */
    private static final Map<Integer, long[]> BLEND_TIME = new HashMap<>();

    /** The beam loop sound per player. */
    private static final Map<Integer, BeamLoopSound> LOOPS = new HashMap<>();

    /**
     * The number of ticks a closing mount or flap takes to fold away.
     */
    private static final float CLOSE_TICKS = 4f;

    private static final float BEAM_IN = 4f;      // repulsor hitscan: brief snap open

    /**
     * The repulsor beam eases out over 5 ticks after release.
     */
    private static final float BEAM_OUT = 5f;

    private static final float UNI_IN = 6f;       // unibeam: opens over ~0.3s

    /**
     * The unibeam eases out over 7 ticks, one tick longer than it takes to open.
     */
    private static final float UNI_OUT = 7f;

    private static final float LASER_IN = 3f;

    /**
     * Shared by the shoulder and wrist lasers, both for the ease out and for the window shown()
     * keeps them drawn.
     */
    private static final float LASER_OUT = 4f;

    /** How long the charge orb fades out after the hold ends. */
    private static final float CHARGE_OUT = 4f;

    /**
     * The arm pose rises by this much per tick, so a full raise from 0 to 1 takes 4 ticks.
     */
    private static final float RAISE_STEP = 0.25f;

    /**
     * The arm lowers more slowly than it rises: from 1 back to 0 takes 5 ticks.
     */
    private static final float LOWER_STEP = 0.20f;

    /** A bullet in flight: drawn as a short procedural streak from where the shot left the muzzle to where it lands. */
    private record Tracer(int player, Vec3 from, Vec3 to, long born, int seed) {}

    /**
     * Bullets in flight for all players. Entries are dropped 14 ticks after they are born, and no
     * new ones are added once the list holds more than 256.
     */
    private static final List<Tracer> TRACERS = new ArrayList<>();

    /** Last shot tick per player per side (right / left), plus the last tick the shots were processed. */
    private static final Map<Integer, long[]> SHOTS = new HashMap<>();

    /** Bullet speed in blocks per tick: fast, so the streak stays a crisp straight line. */
    private static final float TRACER_SPEED = 9f;

    /** Streak length in blocks: long enough to read as a fast bullet. */
    private static final float TRACER_LEN = 0.55f;

    /** Rounds drawn per tracer. */
    private static final int TRACER_ROUNDS = 3;

    /** Ticks between the rounds of a burst, so it arrives as a few quick rounds. */
    private static final float TRACER_STAGGER = 0.30f;

    /** Cone in degrees the rounds can fan over. */
    private static final float TRACER_SPREAD = 1.2f;

    /**
     * A running counter that gives each tracer a different seed for hash(), so its rounds fan out
     * differently. Overflow only wraps the seed, which is harmless.
     */
    private static int tracerSeed;

    // The streak is a white-hot core with an orange glow.
    private static final float[] TRACER_CORE = {1.0f, 0.95f, 0.8f};

    /**
     * The orange glow around the white-hot core of the streak.
     */
    private static final float[] TRACER_GLOW = {1.0f, 0.55f, 0.12f};

    /** Shoulder laser core and glow widths. */
    private static final float LASER_CORE = 0.016f;

    /**
     * The glow is about ten times the core width: 0.15 / 0.016 ≈ 9.4.
     */
    private static final float LASER_GLOW = 0.15f;

    /** Forearm mount indices. */
    static final int M_JERICHO = 0;

    /**
     * The mount indices index MOUNT_FLAG and MOUNT_OPEN, and give the pair of slots each mount
     * uses in DEPLOY.
     */
    static final int M_FLECH = 1;

    /**
     * The wrist mount is also the default branch in mountArm and drawForearm, so any index past 1
     * is treated as the wrist laser.
     */
    static final int M_WRIST = 2;

    /**
     * The constructor is private because this class only holds static state and methods.
     */
    private WeaponsClient() {}

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(WeaponsRegistry.ARC_BLAST.get(), ArcBlastRenderer::new);
            event.registerEntityRenderer(WeaponsRegistry.FLECHETTE.get(), FlechetteRenderer::new);
            event.registerEntityRenderer(WeaponsRegistry.MINI_JERICHO.get(), MiniJerichoRenderer::new);
            event.registerEntityRenderer(WeaponsRegistry.FLARE.get(), FlareRenderer::new);
            event.registerEntityRenderer(WeaponsRegistry.SMOKE_CLOUD.get(), SmokeCloudRenderer::new);
        }
    }

    /**
     * Applies one held-state update for an entity from the server. Updates are ignored until a
     * level exists, since every tick stamp comes from the level clock.
     */
    public static void handle(WeaponsNetwork.WeaponFx msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();

        // Record what dropped, and when, before the new state lands: the exit animation reads this to know both how long to play
        // and what to show. Keyed per bit so each effect winds down independently.
        Fx prev = FX.get(msg.entity());
        // These are the bits that were on and are now off. With no previous state, nothing counts
        // as dropped.
        int dropped = (prev == null ? 0 : prev.flags()) & ~msg.flags();
        if (dropped != 0) {
            // Each array has 32 slots, one for every bit position of the int flags.
            long[] done = ENDED.computeIfAbsent(msg.entity(), k -> new long[32]);
            Fx[] last = LAST.computeIfAbsent(msg.entity(), k -> new Fx[32]);
            for (int b = 0; b < 32; b++) {
                if ((dropped & (1 << b)) != 0) {
                    done[b] = now;
                    // Keeps the whole previous state rather than just the bit, so the exit
                    // animation can still read that state's aux tier and arm.
                    last[b] = prev;
                }
            }
        }
        // Remember which arm the pod last opened on.
        if ((msg.flags() & 0x20) != 0)
            LAST_POD_ARM.put(msg.entity(), (msg.flags() & 0x40) != 0 ? 1 : -1);

        // An all-clear update removes the live entry. ENDED and LAST are kept, so the exit
        // animations can still play out.
        if (msg.flags() == 0) { FX.remove(msg.entity()); return; }

        // Advance each bit's lifecycle: carry it while still on, (re)start it when it newly turns on.
        long[] since = new long[32];
        // A bit that stays on keeps its original start tick; only a bit that has just turned on
        // gets the current tick. Without this, every update would restart each effect's open
        // animation.
        for (int b = 0; b < 32; b++) {
            int bit = 1 << b;
            since[b] = (prev != null && (prev.flags() & bit) != 0) ? prev.since()[b] : now;
        }
        FX.put(msg.entity(), new Fx(msg.flags(), msg.aux(), since, now));
    }

    /**
     * True only while the live state holds any of the given bits.
     */
    public static boolean has(Entity e, int flag) {
        Fx fx = FX.get(e.getId());
        return fx != null && (fx.flags() & flag) != 0;
    }

    /** Ticks since the bit last cleared for an entity, huge if it never did. */
    private static float ended(int entity, int flag, long now, float pt) {
        long[] done = ENDED.get(entity);
        // 1e6 stands for "long ago", so every close window compares as already finished.
        if (done == null) return 1e6f;
        long at = done[Integer.numberOfTrailingZeros(flag)];
        // A slot of 0 means the bit never cleared. Tick 0 itself reads the same way, which only
        // matters on the very first tick of a level.
        return at == 0L ? 1e6f : now - at + pt;
    }

    /** The live state holding the bit, else the state held just before it cleared. */
    private static Fx lastOf(int id, int flag) {
        Fx fx = FX.get(id);
        if (fx != null && (fx.flags() & flag) != 0) return fx;
        Fx[] before = LAST.get(id);
        return before == null ? null : before[Integer.numberOfTrailingZeros(flag)];
    }

    /**
     * The weapon tier comes from the low byte of aux and is clamped to 1..3, so 0 or any
     * out-of-range value still maps to a valid index into the tier tables.
     */
    private static int tierOf(Fx fx) {
        return Mth.clamp(fx.aux() & 0xff, 1, 3);
    }

    /**
     * Returns the side the attachment is fitted on, or the fallback when SuitRuntime reports none.
     */
    private static Side sideOf(Player p, Attachment a, Side fallback) {
        Side s = SuitRuntime.side(p, a.id());
        return s == null ? fallback : s;
    }

    public static void holdReleased(GemAbility a) {
        if (a != GemAbility.SUIT_REPULSORS && a != GemAbility.SUIT_UNIBEAM && a != GemAbility.SUIT_TURRETS && a != GemAbility.SUIT_LASERS
                && a != GemAbility.HB_REPULSOR) return;
        // Only the held abilities listed above tell the server that the hold ended; every other
        // ability returns before sending.
        PacketDistributor.sendToServer(new WeaponsNetwork.HoldReleased(a.ordinal()));
    }

    /**
     * Each client tick this prunes stale state, keeps the beam loop sounds running, emits turret
     * tracers and turns firing players toward their look.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        WeaponFlashes.tick(now);

        // A state is dropped when its entity is gone or is no longer a Player, when it hasn't been
        // updated for more than 100 ticks, or when the clock has gone backwards, for example after
        // a world change.
        if (!FX.isEmpty()) FX.entrySet().removeIf(en ->
                !(mc.level.getEntity(en.getKey()) instanceof Player)
                        || now - en.getValue().updated() > 100 || now < en.getValue().updated()); // >5s = missed stop

        // Prune the loops first: a dead entry still counts as present, which would block a fresh loop on the next one.
        LOOPS.entrySet().removeIf(en -> {
            Entity ent = mc.level.getEntity(en.getKey());
            // A loop is also dropped when its entity id now belongs to a different Player
            // instance, such as after a respawn.
            return !(ent instanceof Player pl) || !BeamLoopSound.wanted(pl) || en.getValue().player() != pl;
        });

        // Start a beam loop for each player holding the repulsor beam or the unibeam, restarting one that dropped.
        for (Map.Entry<Integer, Fx> en : FX.entrySet()) {
            // Bits 1 and 4 are the repulsor beam and the unibeam, the same bits drawPlayer hands
            // to repulsorBeam and unibeam.
            if ((en.getValue().flags() & (1 | 4)) == 0) continue;
            if (!(mc.level.getEntity(en.getKey()) instanceof Player pl)) continue;
            BeamLoopSound old = LOOPS.get(en.getKey());
            // An existing loop that is still playing is left alone. Only a missing or dropped loop
            // is started again, and the old one is passed in so the new loop can follow on from
            // it.
            if (old != null && !BeamLoopSound.dropped(old)) continue;
            LOOPS.put(en.getKey(), BeamLoopSound.start(pl, old));
        }
        // Turret shots run after the loops are pruned, and every tick, because shotDue() is driven
        // by the tick age.
        LaserLoopSound.manage(mc);
        turretShots(mc, now);

        for (Map.Entry<Integer, Fx> en : FX.entrySet()) {
            // Face the look while the unibeam charges or fires, so you actually aim the beam.
            if ((en.getValue().flags() & (2 | 4)) != 0
                    && mc.level.getEntity(en.getKey()) instanceof Player pl)
                pl.yBodyRot = pl.yHeadRot;
        }

        // Exit records are kept for 40 ticks after the newest clear, which is longer than every
        // close window here (the longest is 7 ticks). The maps tied to them are cleared along with
        // the entry.
        if (!ENDED.isEmpty()) ENDED.entrySet().removeIf(en -> {
            long newest = 0;
            for (long d : en.getValue()) newest = Math.max(newest, d);
            // A newest value of 0 means the bit never cleared. Through now - 0 > 40 such an entry
            // is dropped once the level is past tick 40.
            boolean gone = now - newest > 40 || now < newest;
            if (gone) { LAST.remove(en.getKey()); LAST_POD_ARM.remove(en.getKey()); LAST_LASER_SIDE.remove(en.getKey()); }
            return gone;
        });
    }

    /**
     * Clears all per-entity state when disconnecting, because entity ids from one session mean
     * nothing in the next.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Every map in this class is cleared here. A new map added later must be cleared here too,
        // or its entries will leak across sessions.
        FX.clear();
        LOOPS.clear();
        LaserLoopSound.clear(Minecraft.getInstance());
        ENDED.clear();
        LAST.clear();
        LAST_POD_ARM.clear();
        LAST_LASER_SIDE.clear();
        BLEND.clear();
        BLEND_TIME.clear();
        DEPLOY.clear();
        WeaponFlashes.clear();
        TRACERS.clear();
        SHOTS.clear();
    }

    /** True once a player's mini turrets have been held long enough to fire. */
    static boolean turretsFiring(Player p) {
        // Bits 0x100 and 256 are the same turret bit. Firing begins 6 ticks into the hold,
        // matching the -6 offset in turretShots.
        Fx fx = FX.get(p.getId());
        Minecraft mc = Minecraft.getInstance();
        return fx != null && (fx.flags() & 0x100) != 0 && mc.level != null
                && fx.age(256, mc.level.getGameTime(), 0f) >= 6f;
    }

    static int turretTier(Player p) {
        Fx fx = FX.get(p.getId());
        // With no live state the tier falls back to 1. Out-of-range tiers are clamped to 1..3.
        return fx == null ? 1 : Mth.clamp(WeaponsNetwork.turretTier(fx.aux()), 1, 3);
    }

    private static Vec3 turretAim(Player p, float pt, int tier) {
        // The 0.12 is the lock radius passed to aimHit for turret aiming.
        return SuitWeapons.aimHit(p, pt, MiniTurrets.RANGE[tier], 0.12).point();
    }

    /**
     * Emits tracers for the turret shots as they become due and ages the tracers in flight, using the same shot timing as
     * {@link MiniTurrets}.
     */
    private static void turretShots(Minecraft mc, long now) {
        // A tracer lives for at most 14 ticks. At 9 blocks per tick plus the staggered rounds,
        // that covers shots of roughly 100 blocks or more.
        TRACERS.removeIf(t -> now - t.born() > 14 || now < t.born());

        for (Map.Entry<Integer, Fx> en : FX.entrySet()) {
            Fx fx = en.getValue();
            if ((fx.flags() & 0x100) == 0) continue;
            if (!(mc.level.getEntity(en.getKey()) instanceof Player p)) continue;
            // Slots 0 and 1 hold the last shot tick for the right and left sides, starting at -100
            // so neither side reads as having just fired. Slot 2 is the last tick processed.
            long[] last = SHOTS.computeIfAbsent(en.getKey(), k -> new long[]{-100, -100, -1});
            // A tick is handled at most once per player, so a second call in the same tick cannot
            // add duplicate tracers.
            if (last[2] == now) continue;
            last[2] = now;

            int tier = Mth.clamp(WeaponsNetwork.turretTier(fx.aux()), 1, 3);
            // The age counts from the moment firing begins: 6 ticks after the hold starts, as in
            // turretsFiring. Before that it is negative.
            int age = (int) (now - fx.since()[Integer.numberOfTrailingZeros(256)]) - 6;
            Side fitted = sideOf(p, Attachment.MINI_TURRETS, Side.BOTH);
            Vec3 hit = null;
            // Side goes 1 (right) and then -1 (left). The aim point is worked out lazily, once per
            // player, and only when a side actually fires.
            for (int side = 1; side >= -1; side -= 2) {
                // New shots are skipped once more than 256 tracers are in flight. This caps
                // drawing cost during long holds.
                if (!MiniTurrets.shotDue(age, tier, fitted, side) || TRACERS.size() > 256) continue;
                if (hit == null) hit = turretAim(p, 1.0f, tier);
                // The rounds leave from the turret's mount point.
                Vec3 muzzle = WeaponMounts.point(p, WeaponMounts.key(8, side, 0), MiniTurrets.muzzle(p, 1.0f, side, hit));
                Vec3 d = hit.subtract(muzzle);
                double dist = d.length();
                // A muzzle that almost touches the target gives a zero-length line, so no tracer
                // is made for it.
                if (dist < 0.05) continue;
                // The scatter grows with distance. At spread 1° and 20 blocks, tan(1°)·20 ≈ 0.35,
                // so each axis moves by up to ±0.17 blocks.
                double scatter = Math.tan(Math.toRadians(MiniTurrets.SPREAD[tier])) * dist;
                Vec3 to = hit.add((p.getRandom().nextDouble() - 0.5) * scatter,
                        (p.getRandom().nextDouble() - 0.5) * scatter,
                        (p.getRandom().nextDouble() - 0.5) * scatter);
                // The landing point is clipped against the world from the muzzle, so a round
                // cannot end inside a wall.
                TRACERS.add(new Tracer(p.getId(), muzzle, SuitWeapons.clip(p, muzzle, to), now, ++tracerSeed));
                last[side > 0 ? 0 : 1] = now;
                // The pitch rises with tier, 0.98 at tier 1 and 1.06 at tier 3, plus up to 0.10 of
                // random variation.
                mc.level.playLocalSound(muzzle.x, muzzle.y, muzzle.z, ModSounds.SUIT_MINI_TURRET_FIRE.get(),
                        SoundSource.PLAYERS, 0.5f, 0.94f + 0.04f * tier + p.getRandom().nextFloat() * 0.10f, false);
            }
        }
        // Shot records are kept 40 ticks past the last shot of a player who is no longer live, so
        // the recoil kick can finish.
        if (!SHOTS.isEmpty()) SHOTS.entrySet().removeIf(en -> !FX.containsKey(en.getKey())
                && now - Math.max(en.getValue()[0], en.getValue()[1]) > 40);
    }

    /** Ticks a side has gone without firing (huge if it never did), for the per shot recoil kick. */
    private static float sinceShot(int player, int side, long now, float pt) {
        // Side > 0 reads the right slot and anything else the left, matching the slots used in
        // turretShots.
        long[] last = SHOTS.get(player);
        return last == null ? 1e6f : now - last[side > 0 ? 0 : 1] + pt;
    }

    /** Draws every bullet in flight: a muzzle burst, a few staggered streaks and an impact spark with shards for each round. */
    private static void drawTracers(VertexConsumer matBuf, Matrix4f pose, Vec3 cam, long now, float pt) {
        // In low performance mode one fewer round is drawn per tracer, and fewer blades and
        // shards.
        boolean low = LowPerf.on();
        int rounds = low ? TRACER_ROUNDS - 1 : TRACER_ROUNDS;
        for (Tracer t : TRACERS) {
            float age0 = (now - t.born()) + pt;
            Vec3 d = t.to().subtract(t.from());
            float flown = (float) d.length();
            // A zero-length tracer has no direction, and dividing by its length would give NaN.
            if (flown < 0.001f) continue;
            Vec3 dir = d.scale(1.0 / flown);

            // A frame across the shot line, for fanning the rounds and the muzzle blades.
            Vec3 ref = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 u = dir.cross(ref).normalize();
            Vec3 w = dir.cross(u);

            // The shot leaves the muzzle as a small burst that is gone almost at once: a spark plus crossed blades.
            if (age0 < 1.5f) {
                // s falls linearly from 1 to 0 over the first 1.5 ticks.
                float s = 1f - age0 / 1.5f;
                WeaponDraw.spark(matBuf, pose, WeaponDraw.rel(t.from(), cam), 0.24f * s, TRACER_CORE, TRACER_GLOW, s);
                double roll = hash(t.seed(), 1) * Math.PI * 2;
                for (int k = 0; k < (low ? 2 : 4); k++) {
                    double spin = roll + k * Math.PI / 2;
                    Vec3 tip = t.from().add(dir.scale(0.22f * s))
                            .add(u.scale(Math.cos(spin) * 0.14f * s))
                            .add(w.scale(Math.sin(spin) * 0.14f * s));
                    WeaponDraw.bloom(matBuf, pose, WeaponDraw.rel(t.from(), cam),
                            WeaponDraw.rel(tip, cam), 0.008f, 0.030f, 2.6f, 1.3f, TRACER_CORE, TRACER_GLOW, 0.8f * s, 1f, 1f);
                }
            }
            // Each round gets its own line of fire, fanned across the cone, staggered in time.
            double fan = Math.tan(Math.toRadians(TRACER_SPREAD)) * flown;
            for (int round = 0; round < rounds; round++) {
                // Round n leaves 0.3·n ticks after the first, so with 3 rounds the burst is spread
                // over 0.6 ticks.
                float age = age0 - round * TRACER_STAGGER;
                if (age < 0f) continue;
                int salt = t.seed() * 31 + round * 7;
                // Round 0 always aims straight at the target. The square root spreads the other
                // rounds evenly over the area of the disc rather than bunching them at its center.
                double shift = round == 0 ? 0 : Math.sqrt(hash(salt, 3)) * fan;
                double aim = hash(salt, 5) * Math.PI * 2;
                Vec3 target = t.to().add(u.scale(Math.cos(aim) * shift)).add(w.scale(Math.sin(aim) * shift));
                Vec3 rd = target.subtract(t.from());
                float len = (float) rd.length();
                // Len can't be zero here: the target lies on the plane through t.to()
                // perpendicular to dir, so it is at least the tracer's length from the muzzle.
                rd = rd.scale(1.0 / len);
                // The tail trails the head: the bright forward end leaves the muzzle while the streak grows out behind it.
                float head = Math.min(len, age * TRACER_SPEED);
                float tailEnd = Math.max(0f, head - TRACER_LEN);
                if (tailEnd < len && head > tailEnd) {
                    Vector3f a = WeaponDraw.rel(t.from().add(rd.scale(tailEnd)), cam);
                    Vector3f b = WeaponDraw.rel(t.from().add(rd.scale(head)), cam);
                    WeaponDraw.bloom(matBuf, pose, a, b, 0.009f, low ? 0.03f : 0.05f, 2.6f, 1.3f, TRACER_CORE, TRACER_GLOW, 0.95f, 1f, 1f);
                }
                // Once this round lands, a bright hot impact blooms at the target and fades, so you see it hit.
                float impactAge = age - len / TRACER_SPEED;
                if (impactAge >= 0f && impactAge < 2.0f) {
                    float s = 1f - impactAge / 2.0f;
                    WeaponDraw.spark(matBuf, pose, WeaponDraw.rel(target, cam), 0.13f * s, TRACER_CORE, TRACER_GLOW, s);
                    // A few shards leap off the impact, flung back against the shot, so the hit reads like sparks, not a puff.
                    for (int k = 0; k < (low ? 1 : 2); k++) {
                        double yaw = hash(salt + k, 11) * Math.PI * 2;
                        // Pitch is biased upward: hash - 0.35 lies in -0.35..0.65, so about
                        // -0.63..1.17 radians after scaling.
                        double pitch = (hash(salt + k, 13) - 0.35) * 1.8;
                        Vec3 shard = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch))
                                .subtract(rd.scale(0.8)).normalize();
                        float jump = 0.12f + 0.14f * hash(salt + k, 17);
                        Vec3 s0 = target.add(shard.scale(jump * (1f - s) * 1.2f));
                        Vec3 s1 = s0.add(shard.scale(jump * (0.4f + 0.6f * s)));
                        WeaponDraw.bloom(matBuf, pose, WeaponDraw.rel(s0, cam), WeaponDraw.rel(s1, cam), 0.006f, 0.020f, 2.6f, 1.3f, TRACER_CORE, TRACER_GLOW, s, 1f, 1f);
                    }
                }
            }
        }
    }

    /** Deterministic 0..1 hash, so per round spread stays varied but stable frame to frame (avoids flicker). */
    private static float hash(int seed, int salt) {
        // Multiplying by odd constants with xor-shift steps scrambles the bits. The same seed and
        // salt always give the same value, so the rounds don't jump between frames.
        int h = seed * 0x9E3779B1 ^ salt * 0x85EBCA6B;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        // Only the low 16 bits are used, so the result lies in 0..1 inclusive.
        return (h & 0xffff) / 65535f;
    }

    /** Whether the arm of a slot is raised to fire: the right palm for slot 0, the left for slot 1. */
    private static boolean poseOn(Entity e, int slot) {
        // Slot 0 is the right arm, for bit 64 (0x40); slot 1 is the left arm, for bit 128 (0x80).
        // These are the same bits repulsorBeam reads as rightOn and leftOn.
        return has(e, slot == 0 ? 64 : 128);
    }

    /** Effect bit and opening ticks per forearm mount: Jericho pod, flechettes, wrist laser. */
    private static final int[] MOUNT_FLAG = {32, 2048, 16};

    /**
     * Ticks each mount takes to open fully. Closing always steps down by 0.25, so a mount folds
     * away in 4 ticks.
     */
    private static final float[] MOUNT_OPEN = {4f, 4f, 3f};

    /** Per arm, per mount deploy 0..1: slots 0..5 the previous tick's values, 6..11 the current ones. */
    private static final Map<Integer, float[]> DEPLOY = new HashMap<>();

    /** The current frame's camera, for the exact first person beam axis (set in {@link #drawLate}). */
    private static Camera camera;

    /** The arm a live mount deploys on: 1 right, -1 left. */
    private static int mountArm(Fx fx, int mount) {
        // Returns 1 for the right arm and -1 for the left.
        return switch (mount) {
            // The Jericho pod goes on the right arm when bit 0x40 is set, the same rule handle()
            // uses for LAST_POD_ARM.
            case M_JERICHO -> (fx.flags() & 0x40) != 0 ? 1 : -1;
            case M_FLECH -> WeaponsNetwork.flechetteArm(fx.aux()) > 0 ? 1 : -1;
            // The wrist laser goes left only when aux bit 0x20000000 is set, the same test
            // wristLasers uses.
            default -> (fx.aux() & 0x20000000) != 0 ? -1 : 1;
        };
    }

    /** Eases the arm poses and the mount deploys toward their targets, one step per elapsed tick. */
    private static void step(LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        // With no level the clock reads 0. A change in the clock counts as elapsed time, so
        // stepping still moves forward.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        float[] b = BLEND.computeIfAbsent(entity.getId(), k -> new float[4]);
        float[] d = DEPLOY.computeIfAbsent(entity.getId(), k -> new float[12]);
        // A new entry starts at the current tick, so the early return below skips stepping on the
        // first call.
        long[] last = BLEND_TIME.computeIfAbsent(entity.getId(), k -> new long[]{now});
        if (now == last[0]) return;
        // A clock that went backwards takes a single step. Long gaps are capped at 10 steps,
        // because 10 steps is enough to reach any target from anywhere.
        int steps = now < last[0] ? 1 : (int) Math.min(10, now - last[0]);
        Fx fx = FX.get(entity.getId());
        for (int s = 0; s < steps; s++) {
            for (int slot = 0; slot < 2; slot++) {
                // Shifts the current value into the previous slot first, so rendering can lerp
                // between the two with the partial tick.
                b[slot] = b[slot + 2];
                // An arm stays raised while any of its forearm mounts is still out.
                boolean panel = false;
                // Reads the current values from before this step's mount update, so an arm lowers
                // only after its mounts have fully folded.
                for (int m = 0; m < 3; m++) panel |= d[6 + m * 2 + slot] > 0f;
                float tgt = (poseOn(entity, slot) || panel) ? 1f : 0f;
                b[slot + 2] = tgt > b[slot + 2] ? Math.min(tgt, b[slot + 2] + RAISE_STEP) : Math.max(tgt, b[slot + 2] - LOWER_STEP);
            }
            // A live mount opens on its arm once that arm is fully raised; otherwise it folds away.
            for (int m = 0; m < 3; m++) {
                boolean on = fx != null && (fx.flags() & MOUNT_FLAG[m]) != 0;
                int arm = on ? (mountArm(fx, m) > 0 ? 0 : 1) : -1;
                for (int slot = 0; slot < 2; slot++) {
                    int k = m * 2 + slot;
                    d[k] = d[6 + k];
                    // A mount opens only after its arm reaches at least 0.999. Together with the
                    // rule above, this orders the motions as: raise the arm, open the mount, fold
                    // the mount, lower the arm.
                    boolean want = slot == arm && b[slot + 2] >= 0.999f;
                    d[6 + k] = want ? Math.min(1f, d[6 + k] + 1f / MOUNT_OPEN[m])
                            : Math.max(0f, d[6 + k] - 0.25f);
                }
            }
        }
        last[0] = now;
        // Everything is dropped at once past 256 entries, so blends that were mid-animation
        // restart from rest.
        if (BLEND.size() > 256) { BLEND.clear(); BLEND_TIME.clear(); DEPLOY.clear(); } // soft bound against unclean disconnects
    }

    /**
     * The eased raise fraction for slot 0 (right) or slot 1 (left), lerped with the clamped
     * partial tick.
     */
    private static float blend(LivingEntity entity, int slot, float pt) {
        step(entity);
        float[] b = BLEND.get(entity.getId());
        return b == null ? 0f : WeaponDraw.smooth(Mth.lerp(Mth.clamp(pt, 0f, 1f), b[slot], b[slot + 2]));
    }

    /** A mount's eased deploy fraction on a side, 0 when folded away. */
    static float deploy(LivingEntity entity, int mount, int side, float pt) {
        // The early return avoids creating blend and deploy arrays for players who have never used
        // a weapon.
        if (!FX.containsKey(entity.getId()) && !DEPLOY.containsKey(entity.getId())) return 0f;
        step(entity);
        float[] d = DEPLOY.get(entity.getId());
        // Slot k is mount*2 plus 0 for the right side or 1 for the left; the current value sits at
        // 6 + k.
        int k = mount * 2 + (side > 0 ? 0 : 1);
        return d == null ? 0f : WeaponDraw.smooth(Mth.lerp(Mth.clamp(pt, 0f, 1f), d[k], d[6 + k]));
    }

    /** The arm a mount is more deployed on: 1 right (also when tied or unknown), -1 left. */
    static int deployArm(LivingEntity e, int mount) {
        float[] d = DEPLOY.get(e.getId());
        // The negated comparison also sends a NaN back to the right arm.
        if (d != null && !(d[6 + mount * 2] >= d[6 + mount * 2 + 1])) return -1;
        return 1;
    }

    /** Raises the arms toward the look direction while a weapon pose holds. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // The early return skips players that have no weapon state and no blend still easing out.
        if (!(entity instanceof Player)) return;
        if (!FX.containsKey(entity.getId()) && !BLEND.containsKey(entity.getId())) return;
        // The partial tick is worked out from ageInTicks, because this hook receives no partial
        // tick directly.
        float pt = ageInTicks - entity.tickCount;
        float rightK = blend(entity, 0, pt);
        float leftK = blend(entity, 1, pt);
        // A slight jitter on the raised arms.
        float idle = Mth.sin(ageInTicks * 2.3f) * 0.008f;
        // Subtracting π/2 from the head pitch points the arm along the look. Each arm is turned
        // 0.08 radians outward in yaw.
        if (rightK > 0.001f) set(model.rightArm, rightK, model.head.xRot - Mth.HALF_PI + idle, model.head.yRot - 0.08f, 0f);
        if (leftK > 0.001f) set(model.leftArm, leftK, model.head.xRot - Mth.HALF_PI - idle, model.head.yRot + 0.08f, 0f);
        // Once both arms are down and no live state remains, the easing state is dropped, so the
        // next use starts again from rest.
        if (rightK < 0.001f && leftK < 0.001f && !FX.containsKey(entity.getId())) {
            BLEND.remove(entity.getId());
            BLEND_TIME.remove(entity.getId());
            DEPLOY.remove(entity.getId());
        }
    }

    private static void set(ModelPart arm, float k, float x, float y, float z) {
        arm.xRot = Mth.lerp(k, arm.xRot, x);
        arm.yRot = Mth.lerp(k, arm.yRot, y);
        arm.zRot = Mth.lerp(k, arm.zRot, z);
    }

    /** On our own screen draw the raised hand out front and swallow vanilla's arm. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Only first-person views are handled, and shader shadow passes are skipped.
        if (p == null || !mc.options.getCameraType().isFirstPerson()) return;
        if (ShaderCompat.shadowPass()) return;
        if (!FX.containsKey(p.getId()) && !BLEND.containsKey(p.getId())) return;

        boolean mainHand = e.getHand() == InteractionHand.MAIN_HAND;
        // Picks the right arm when the hand being rendered is the main hand and the main arm is
        // right, or the off hand and the main arm is left.
        boolean right = mainHand == (p.getMainArm() == HumanoidArm.RIGHT);
        float k = blend(p, right ? 0 : 1, e.getPartialTick());
        // Below a raise of 0.01 the normal vanilla hand draws instead.
        if (k < 0.01f) return;
        e.setCanceled(true);

        int side = right ? 1 : -1;
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // At k = 0 the arm sits 0.7 lower and is tilted back 35°. Both offsets shrink to zero as k
        // reaches 1.
        pose.translate(0, -0.7f * (1f - k), 0.12f * (1f - k));
        pose.mulPose(Axis.XP.rotationDegrees(-35f * (1f - k)));
        // Orient the arm from a shoulder pivot toward the palm position out front.
        Vector3f palm = new Vector3f(side * 0.36f, -0.38f, -0.72f);
        Vector3f wrist = new Vector3f(side * 0.62f, -0.66f, -0.02f);
        Vector3f aim = new Vector3f(palm).sub(wrist).normalize();
        float t = p.tickCount + e.getPartialTick();
        // idle sway applied to the pivot
        wrist.add(0f, Mth.sin(t * 2.3f) * 0.003f * k, 0f);
        pose.translate(wrist.x, wrist.y, wrist.z);
        // The model arm points along +Y, so this rotates +Y onto the direction from the wrist to
        // the palm.
        pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, aim.x, aim.y, aim.z));
        pose.mulPose(Axis.YP.rotationDegrees(side * 90f));

        // Cancels the arm part's pivot offset from the model, so the pivot lands on the wrist
        // point.
        float px = -side * 5f / 16f, py = 0.125f;
        pose.translate(-px, -py, 0f);

        MultiBufferSource buffers = e.getMultiBufferSource();
        int light = e.getPackedLight();
        // The suit's arm mesh when it draws one, the player renderer's hand otherwise.
        if (!SuitArmClient.drawSuited(pose, buffers, light, p, right)) {
            if (mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr) {
                if (right) pr.renderRightHand(pose, buffers, light, p);
                else pr.renderLeftHand(pose, buffers, light, p);
            }
        }
        // The forearm mounts ride the rendered arm.
        if (mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer armPr) {
            pose.pushPose();
            PlayerModel<?> armModel = armPr.getModel();
            (right ? armModel.rightArm : armModel.leftArm).translateAndRotate(pose);
            WeaponMounts.Ctx fpCtx = new WeaponMounts.Ctx(p, true);
            WeaponMounts.markPalm(pose, fpCtx, side);
            VertexConsumer fp = WeaponDraw.solid(buffers);
            drawForearm(fp, pose, fpCtx, p, side, e.getPartialTick(), light);
            pose.popPose();
        }
        pose.popPose();
    }

    /** `aging` true while the hold is live; `age` the ticks the hold ran; `ran` the ticks since it ended (-1 while live). */
    private record Shown(Fx fx, boolean aging, float age, float ran) {}

    /** The held fx to draw: the live hold while it runs, or the last known one for up to closeTicks after it ended, else null. */
    private static Shown shown(int entity, int bit, float closeTicks, long now, float pt) {
        Fx fxNow = FX.get(entity);
        if (fxNow != null && (fxNow.flags() & bit) != 0)
            return new Shown(fxNow, true, fxNow.age(bit, now, pt), -1f);
        Fx[] last = LAST.get(entity);
        Fx prev = last == null ? null : last[Integer.numberOfTrailingZeros(bit)];
        float since = ended(entity, bit, now, pt);
        if (prev == null || (prev.flags() & bit) == 0 || since >= closeTicks) return null;
        // The age is the hold time reached at release: the age now minus the ticks since it ended,
        // and never below zero.
        float ran = Math.max(0f, prev.age(bit, now, pt) - since);
        return new Shown(prev, false, ran, since);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        // Frame bookkeeping for the mounts runs every frame, even when there is nothing to draw.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) WeaponMounts.frameStart(e.getProjectionMatrix());
        else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) WeaponMounts.levelEnd();

        // AFTER_ENTITIES only requests the late glow pass; the drawing happens on LateGlow's stage.
        boolean opaque = e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        // Each frame this handler does work on two stages: the opaque stage, which only requests a
        // pass, and LateGlow's stage, where the drawing happens.
        boolean late = e.getStage() == LateGlow.stage();
        if (!opaque && !late) return;
        if (ShaderCompat.shadowPass()) return; // keep weapon glow out of depth / shadow passes
        // The frame is skipped entirely when there is nothing live, nothing easing out and no
        // flashes, tracers or beams.
        if (FX.isEmpty() && ENDED.isEmpty() && !WeaponFlashes.any() && TRACERS.isEmpty() && !M1BeamFx.any()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        float t = now + pt;
        Vec3 cam = e.getCamera().getPosition();
        Matrix4f pose = LateGlow.basePose(e).last().pose();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        // Include players whose hold just ended, so they draw the exit animation rather than freezing the moment the bit clears.
        Set<Integer> ids = new HashSet<>(FX.keySet());
        ids.addAll(ENDED.keySet());

        if (opaque) {
            LateGlow.request();
            return;
        }
        // Pending batches are drawn first, so they aren't mixed with the glow pass's render state.
        buf.endBatch(); // flush pending batches before the late glow pass
        boolean cutout = LateGlow.begin();
        try {
            drawLate(e, mc, buf, pose, ids, cam, now, pt, t);
        } finally {
            // The finally block always restores the glow pass state, even when drawing throws.
            LateGlow.end(cutout);
        }
    }

    private static void drawLate(RenderLevelStageEvent e, Minecraft mc, MultiBufferSource.BufferSource buf,
            Matrix4f pose, Set<Integer> ids, Vec3 cam, long now, float pt, float t) {
        // Gun smoke (translucent) before the additive glow pass.
        if (WeaponFlashes.any()) {
            // Smoke is flushed on its own batch first, so the glow drawn afterwards blends over
            // it.
            WeaponFlashes.drawSmoke(buf.getBuffer(WeaponDraw.smokeType()), pose, cam, now, pt);
            buf.endBatch(WeaponDraw.smokeType());
        }
        WeaponDraw.begin();
        VertexConsumer vc = WeaponDraw.glow(buf);
        WeaponFlashes.drawGlow(vc, pose, cam, now, pt);
        // The camera is saved for the first-person unibeam and charge, which read it during the
        // player draws below.
        camera = e.getCamera();
        if (!TRACERS.isEmpty()) drawTracers(vc, pose, cam, now, pt);
        if (M1BeamFx.any()) {
            // A failing effect must not abort the weapons pass.
            try {
                M1BeamFx.draw(vc, pose, cam, now, pt, t);
            } catch (RuntimeException | LinkageError ex) {
                LateGlow.drawFailed("suit M1 beam", ex);
            }
        }
        // One player's failing effects must not abort the frame or the other players' effects.
        for (int id : ids) {
            // Players who are gone, dead or invisible draw nothing. That also keeps exit
            // animations from showing on them.
            if (!(mc.level.getEntity(id) instanceof Player p) || !p.isAlive() || p.isInvisible()) continue;
            try {
                drawPlayer(vc, pose, mc, p, id, cam, now, pt, t);
            } catch (RuntimeException | LinkageError ex) {
                // Reset the near fade a failed draw may have left set.
                WeaponDraw.nearFade = 0f;
                LateGlow.drawFailed("suit weapons", ex);
            }
        }
        buf.endBatch(WeaponDraw.glowType());
    }

    /** True when the player is the camera entity seen in first person. */
    private static boolean firstPersonSelf(Player p) {
        Minecraft mc = Minecraft.getInstance();
        return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Bits: 1 repulsor beam, 2 unibeam charge, 4 unibeam, 8 shoulder lasers, 16 wrist laser. The
     * glows below draw only while their bit is live.
     */
    private static void drawPlayer(VertexConsumer vc, Matrix4f pose, Minecraft mc, Player p, int id, Vec3 cam, long now, float pt, float t) {
        // Each effect draws only while its window is open: shown() covers the live hold and then its ease out.
        Shown beam = shown(id, 1, BEAM_OUT, now, pt);
        if (beam != null) repulsorBeam(vc, pose, p, pt, t, cam, beam);
        Shown charge = shown(id, 2, CHARGE_OUT, now, pt);
        if (charge != null) unibeamCharge(vc, pose, p, pt, t, cam, charge);
        Shown uni = shown(id, 4, UNI_OUT, now, pt);
        if (uni != null) unibeam(vc, pose, p, pt, t, cam, uni);
        Shown lasers = shown(id, 8, LASER_OUT, now, pt);
        if (lasers != null) {
            // While live, the fitted side; while riding out, the last side drawn.
            Side sides = lasers.aging() ? sideOf(p, Attachment.SHOULDER_LASERS, Side.RIGHT)
                    : LAST_LASER_SIDE.getOrDefault(id, Side.RIGHT);
            // Saved every frame, so that after release the lasers ride out on the sides they were
            // last drawn on.
            LAST_LASER_SIDE.put(id, sides);
            shoulderLasers(vc, pose, p, pt, t, cam, sides, lasers);
        }
        Shown wrist = shown(id, 16, LASER_OUT, now, pt);
        if (wrist != null) wristLasers(vc, pose, p, pt, t, cam, wrist);
        Fx fx = FX.get(id);
        if (fx != null && (fx.flags() & 0x800) != 0) flechetteGlow(vc, pose, p, pt, cam, fx, now);
        if (fx != null && (fx.flags() & 0x200) != 0) flareGlow(vc, pose, p, pt, cam, fx, now);
        if (fx != null && (fx.flags() & 0x20) != 0) {
            // A pulsing glow on the deployed wrist pod.
            int podArm = deployArm(p, M_JERICHO);
            float open = deploy(p, M_JERICHO, podArm, pt);
            // The squared opening keeps the glow dim until the pod is mostly open. The glow then
            // pulses between 0.3 and 1.0.
            float duty = open * open * (0.65f + 0.35f * Mth.sin(t * 1.5f));
            Vector3f wristAt = WeaponDraw.rel(WeaponMounts.point(p, WeaponMounts.key(1, podArm, 0),
                    SuitWeapons.wristPod(p, pt, podArm)), cam);
            WeaponDraw.spark(vc, pose, wristAt, 0.16f, WeaponDraw.WHITE, WeaponDraw.arc(p), 0.6f * duty);
        }
    }

    /** Flap opening 0..1: opens over openTicks while the bit holds, then closes over 4 ticks after it clears. */
    private static float flapAmount(int entity, Fx fx, int bit, int openTicks, long now, float pt) {
        // A live bit opens linearly over openTicks. For example, at 5 ticks it reads 0.4 after 2
        // ticks.
        if (fx != null && (fx.flags() & bit) != 0)
            return Mth.clamp(fx.age(bit, now, pt) / openTicks, 0f, 1f);
        float since = ended(entity, bit, now, pt);
        // After the clear it closes linearly over 4 ticks. It doesn't begin from the partial
        // opening it reached, so a very short tap jumps to fully open before closing.
        return since >= 4f ? 0f : 1f - since / 4f;
    }

    /**
     * Weapon mount geometry, drawn inside the player model's part matrices so it follows the animated arms, torso and legs.
     */
    static void drawModelMounts(PoseStack pose, MultiBufferSource buf, int light, Player p, PlayerModel<?> model, float pt) {
        Minecraft mc = Minecraft.getInstance();
        int id = p.getId();
        if (mc.level == null) return;
        // Nothing draws unless a live state, an exit record or deploy state exists for this
        // player.
        if (FX.containsKey(id) || ENDED.containsKey(id) || DEPLOY.containsKey(id)) {
            long now = mc.level.getGameTime();
            Fx fx = FX.get(id);
            WeaponMounts.Ctx ctx = new WeaponMounts.Ctx(p, false);
            VertexConsumer vc = WeaponDraw.solid(buf);
            for (int s = -1; s <= 1; s += 2) {
                boolean open = false;
                for (int m = 0; m < 3; m++) open |= deploy(p, m, s, pt) > 0.001f;
                if (!open) continue;
                pose.pushPose();
                (s > 0 ? model.rightArm : model.leftArm).translateAndRotate(pose);
                drawForearm(vc, pose, ctx, p, s, pt, light);
                pose.popPose();
            }
            // Torso, bay and hip flaps open with their bit and close after it clears.
            float lasers = flapAmount(id, fx, 8, 5, now, pt);
            float bays = flapAmount(id, fx, 1024, 5, now, pt);
            float hips = flapAmount(id, fx, 512, 4, now, pt);
            float guns = flapAmount(id, fx, 256, 6, now, pt);
            // The missile tier comes from the live or last held missile state.
            Fx mf = lastOf(id, 1024);
            // Uses the live state, or the one held before clearing, so the missile count doesn't
            // change while the bays fold away.
            int mt = mf == null ? 1 : Mth.clamp(WeaponsNetwork.missileTier(mf.aux()), 1, 3);
            Side mside = sideOf(p, Attachment.SHOULDER_MISSILES, Side.BOTH);

            if (lasers > 0f || bays > 0f || hips > 0f || guns > 0f) {
                pose.pushPose();
                model.body.translateAndRotate(pose); // torso mounts follow the body
                Side lsides = fx != null && (fx.flags() & 8) != 0
                        ? sideOf(p, Attachment.SHOULDER_LASERS, Side.RIGHT)
                        : LAST_LASER_SIDE.getOrDefault(id, Side.RIGHT);
                // The turret tier falls back to 1 once the live state is gone. The turret draw
                // also skips aiming once the guns are almost closed (0.05 or less).
                int mtier = fx != null ? Mth.clamp(WeaponsNetwork.turretTier(fx.aux()), 1, 3) : 1;
                Side tside = sideOf(p, Attachment.MINI_TURRETS, Side.BOTH);
                Vec3 mAim = guns > 0.05f ? turretAim(p, pt, mtier) : null;
                for (int s = -1; s <= 1; s += 2) {
                    Side here = s < 0 ? Side.LEFT : Side.RIGHT;
                    if (lasers > 0f && lsides.has(here))
                        WeaponMounts.shoulderLaser(vc, pose, ctx, s, WeaponDraw.smooth(lasers), light);
                    if (bays > 0f && mside.has(here))
                        WeaponMounts.missiles(vc, pose, ctx, s, WeaponDraw.smooth(bays), ShoulderMissiles.PER_SHOULDER[mt], light);
                    if (hips > 0f)
                        WeaponMounts.hip(vc, pose, ctx, s, WeaponDraw.smooth(hips), light);
                    if (guns > 0f && tside.has(here)) {
                        // The recoil kick is 0.6 right after a shot and eases to zero over 2
                        // ticks.
                        float kick = Math.max(0f, 1f - sinceShot(id, s, now, pt) / 2f) * 0.6f;
                        WeaponMounts.turret(vc, pose, ctx, s, WeaponDraw.smooth(guns), mAim, kick, light);
                    }
                }
                pose.popPose();
            }

            // Thigh bays draw only at tiers whose per-thigh missile count is above zero.
            if (bays > 0f && ShoulderMissiles.PER_THIGH[mt] > 0) for (int s = -1; s <= 1; s += 2) {
                if (!mside.has(s < 0 ? Side.LEFT : Side.RIGHT)) continue;
                pose.pushPose();
                (s > 0 ? model.rightLeg : model.leftLeg).translateAndRotate(pose); // thigh bays follow the legs
                WeaponMounts.thigh(vc, pose, ctx, s, WeaponDraw.smooth(bays), ShoulderMissiles.PER_THIGH[mt], light);
                pose.popPose();
            }
        }
    }

    /** The forearm mounts of a side, each at its own deploy fraction, drawn in the arm's matrix. */
    private static void drawForearm(VertexConsumer vc, PoseStack pose, WeaponMounts.Ctx ctx, Player p, int side, float pt, int light) {
        for (int m = 0; m < 3; m++) {
            float k = deploy(p, m, side, pt);
            if (k <= 0.001f) continue;
            switch (m) {
                case M_JERICHO -> WeaponMounts.jericho(vc, pose, ctx, side, k, light);
                case M_FLECH -> WeaponMounts.flechettes(vc, pose, ctx, side, k, light);
                default -> WeaponMounts.wristLaser(vc, pose, ctx, side, k, light);
            }
        }
    }

    /**
     * Converts a double vector to a float vector. This loses precision, so it is only used for
     * directions and not for world positions.
     */
    private static Vector3f v(Vec3 vec) {
        return new Vector3f((float) vec.x, (float) vec.y, (float) vec.z);
    }

    /**
     * Where a beam from the muzzle ends: the aim point clipped to first contact, cut short where {@link BeamCut} intercepts it.
     * The cut, if any, is written to {@code out[0]}.
     */
    private static Vec3 beamEnd(Player p, float pt, double range, double lockRadius, Vec3 muzzle, BeamCut.Cut[] out) {
        // The aim point is clipped first, so the beam cut check only tests the part of the beam
        // that is visible.
        Vec3 hit = SuitWeapons.aimHit(p, pt, range, lockRadius).point();
        Vec3 end = SuitWeapons.clip(p, muzzle, hit);
        BeamCut.Cut cut = BeamCut.intercept(p.level(), muzzle, end, p);
        if (out != null) out[0] = cut;
        return cut != null ? cut.point() : end;
    }

    /**
     * The repulsor beams: a plasma stream from each firing palm to the shared end point, with sparks at the palms and a flare,
     * clash orb or halt flare at the end.
     */
    private static void repulsorBeam(VertexConsumer vc, Matrix4f pose, Player p, float pt, float t, Vec3 cam, Shown s) {
        int flags = s.fx().flags();
        int tier = tierOf(s.fx());
        // The ramp is the beam's opening factor, from 0 to 1. Below 0.002 nothing would show, so
        // drawing stops.
        float ramp = WeaponDraw.ramp(s.age(), BEAM_IN, s.aging(), s.ran(), BEAM_OUT);
        if (ramp <= 0.002f) return;
        boolean low = LowPerf.on();
        boolean rightOn = (flags & 0x40) != 0;
        boolean leftOn = (flags & 0x80) != 0;
        // The beam starts at the left palm only when only the left is firing. Every other case
        // uses the right palm.
        Vec3 muzzle = SuitWeapons.palm(p, pt, !rightOn && leftOn ? -1 : 1);
        BeamCut.Cut[] cut = new BeamCut.Cut[1];
        float over = overBoost(s.fx());
        // A boosted beam also widens its lock radius fourfold: 0.3 becomes 1.2.
        Vec3 end = beamEnd(p, pt, Repulsors.BEAM_RANGE[tier], 0.3 * over, muzzle, cut);
        Vector3f to = WeaponDraw.rel(end, cam);
        // Width scales with tier: 1.0, 1.2 and 1.4 for tiers 1 to 3, then times 4 when boosted.
        float k = (0.8f + 0.2f * tier) * over;
        float breathe = low ? 1f : 1f + 0.05f * Mth.sin(t * 0.9f) + 0.03f * Mth.sin(t * 2.3f);
        float[] core = WeaponDraw.arcCore(p);
        float[] arc = WeaponDraw.arc(p);
        for (int side = -1; side <= 1; side += 2) {
            // The right palm also fires when neither side is flagged.
            boolean firing = side < 0 ? leftOn : rightOn || !leftOn;
            if (!firing) continue;
            Vec3 drawn = WeaponMounts.drawnPalm(p, side);
            // Uses the palm position where the arm was actually drawn this frame, when there is
            // one, so the beam meets the drawn hand. Otherwise it falls back to the computed palm.
            Vector3f from = WeaponDraw.rel(drawn != null ? drawn : SuitWeapons.palm(p, pt, side), cam);
            WeaponDraw.plasma(vc, pose, from, to, 0.07f * k * ramp, 0.62f * k * ramp * breathe, 2.8f, 1.6f, core, arc,
                    ramp, 0.9f, 0.85f, 1.0f, 0.0f,
                    new WeaponDraw.Plasma(t + side * 3.7f, 1.5f * over, 1.3f, 0.32f, 0.55f * side, 1.7f * over));
            WeaponDraw.spark(vc, pose, from, 0.42f * k * (0.6f + 0.4f * ramp), WeaponDraw.WHITE, arc, ramp);
        }
        if (cut[0] != null && cut[0].kind() == BeamCut.Kind.CLASH) {
            clashOrb(vc, pose, to, p, t, ramp, 1f);
            return;
        }
        if (cut[0] != null && cut[0].kind() == BeamCut.Kind.HALT) {
            WeaponDraw.flare(vc, pose, to, 0.5f * ramp, new float[]{0.6f, 1.0f, 0.7f}, 0.6f);
            return;
        }
        float pulse = low ? 1f : 1f + 0.12f * Mth.sin(t * 1.7f);
        WeaponDraw.spark(vc, pose, to, 0.9f * k * pulse * ramp, WeaponDraw.WHITE, arc, ramp);
    }

    /** Beam scale: four times while the 0x1000 bit is set, else one. */
    private static float overBoost(Fx fx) {
        // Beam scale is four times while bit 0x1000 is set, otherwise 1.
        return fx != null && (fx.flags() & 0x1000) != 0 ? 4f : 1f;
    }

    /** The wielder's arc reactor shape, circle without a custom chest. */
    private static CoreShape coreOf(Player p) {
        CustomSuitData data = SuitRuntime.chest(p);
        return data == null ? CoreShape.CIRCLE : data.core();
    }

    /**
     * The unibeam charge: a glow that swells over the charge. In first person it sits below the view center; for others it rides
     * the chest core with the core's outline framed around it.
     */
    private static void unibeamCharge(VertexConsumer vc, Matrix4f pose, Player p, float pt, float t, Vec3 cam, Shown s) {
        // k rises over the first 20 ticks of the charge, from 0 to 1 at the 20th tick. Past that
        // the inputs exceed 1, so how k behaves depends on WeaponDraw.easeIn and smooth.
        float k = WeaponDraw.easeIn(s.age() / 20f) * 0.8f + 0.2f * WeaponDraw.smooth(s.age() / 20f);
        // While riding out, fade with the time since release.
        float fade = s.aging() ? 1f : 1f - WeaponDraw.smooth(s.ran() / CHARGE_OUT);
        if (fade <= 0.002f) return;
        boolean low = LowPerf.on();
        if (firstPersonSelf(p) && camera != null) {
            // An orb ahead of and below the camera.
            Vector3f up = new Vector3f(camera.getUpVector());
            Vector3f look = new Vector3f(camera.getLookVector());
            // The orb sits 1 unit ahead of the camera and 0.66 below it, in camera-relative
            // coordinates. This matches the stream start used in unibeam.
            Vector3f orb = look.mul(1.0f).add(up.mul(-0.66f));
            float flicker = low ? 1f : 1f + 0.05f * Mth.sin(t * 3.1f);
            WeaponDraw.flare(vc, pose, orb, (0.16f + 0.30f * k) * flicker, WeaponDraw.arc(p), (0.06f + 0.22f * k) * fade);
            WeaponDraw.flare(vc, pose, orb, (0.05f + 0.10f * k) * flicker, WeaponDraw.arcCore(p), (0.05f + 0.20f * k) * fade);
            return;
        }
        // The unibeam tier is clamped to 1..2, so only two tiers index the unibeam tables.
        int tier = Mth.clamp(tierOf(s.fx()), 1, 2);
        Vec3 coreAt = SuitWeapons.unibeamCore(p, pt);
        // The lock radius is half the beam width.
        Vec3 aim = SuitWeapons.aimHit(p, pt, Unibeam.RANGE[tier], Unibeam.WIDTH[tier] * 0.5).point();
        Vector3f core = WeaponDraw.rel(coreAt, cam);
        Vector3f dir = aimDir(coreAt, aim, p, pt);
        float flicker = low ? 1f : 1f + 0.05f * Mth.sin(t * 3.1f);
        WeaponDraw.flare(vc, pose, core, (0.30f + 0.90f * k) * flicker, WeaponDraw.arc(p), (0.20f + 0.45f * k) * fade);  // arc halo
        WeaponDraw.spark(vc, pose, new Vector3f(core).add(new Vector3f(dir).mul(0.03f)), (0.15f + 0.40f * k) * flicker,
                WeaponDraw.WHITE, WeaponDraw.arc(p), (0.35f + 0.65f * k) * fade);
        // The core's outline closes in as the charge builds.
        if (!low) {
            float[] face = coreOf(p).outline();
            WeaponDraw.frame(vc, pose, new Vector3f(core).add(new Vector3f(dir).mul(0.05f)), dir, face,
                    0.45f * (1f - 0.6f * k) + 0.12f, 0.012f + 0.016f * k, WeaponDraw.arcCore(p), (0.4f + 0.5f * k) * fade);
        }
    }

    /**
     * The unibeam: a wide plasma stream from the chest core to where the beam ends. In first person it starts below the view
     * center instead of at the core.
     */
    private static void unibeam(VertexConsumer vc, Matrix4f pose, Player p, float pt, float t, Vec3 cam, Shown s) {
        int tier = Mth.clamp(tierOf(s.fx()), 1, 2);
        float k = WeaponDraw.ramp(s.age(), UNI_IN, s.aging(), s.ran(), UNI_OUT);
        if (k <= 0.002f) return;
        boolean low = LowPerf.on();
        Vec3 coreAt = SuitWeapons.unibeamCore(p, pt);
        double range = Unibeam.RANGE[tier];
        float over = overBoost(s.fx());
        SuitWeapons.AimHit firstContact = SuitWeapons.aimHit(p, pt, range, Unibeam.WIDTH[tier] * 0.5 * over);
        // The beam stops where it meets matter or is cut.
        BeamCut.Cut[] halt = new BeamCut.Cut[1];
        Vec3 aim = beamEnd(p, pt, range, Unibeam.WIDTH[tier] * 0.5 * over, coreAt, halt);
        // A beam that hit nothing and ran its full range draws no head.
        boolean spent = firstContact.target() == null
                && aim.distanceToSqr(firstContact.point()) < 0.36
                && firstContact.point().distanceToSqr(p.getEyePosition(pt))
                >= (range - 0.5) * (range - 0.5);
        boolean firstPerson = firstPersonSelf(p);
        Vector3f from = WeaponDraw.rel(coreAt, cam);
        Vector3f to = WeaponDraw.rel(aim, cam);
        if (firstPerson && camera != null) {
            // On your own screen the stream starts ahead of and below the camera.
            Vector3f up = new Vector3f(camera.getUpVector());
            Vector3f look = new Vector3f(camera.getLookVector());
            // The first-person start point is camera-relative, unlike the world-relative positions
            // from rel().
            from = look.mul(0.3f).add(up.mul(-0.6f));
        }
        float width = (float) Unibeam.WIDTH[tier] * over;
        // A slow surge, so the beam breathes.
        float surge = low ? 1f : 1f + 0.04f * Mth.sin(t * 1.1f) + 0.025f * Mth.sin(t * 3.7f);
        // The radius opens with the ramp.
        float r = width * WeaponDraw.easeOut(k) * k;
        float[] arc = WeaponDraw.arc(p);
        float[] arcCore = WeaponDraw.arcCore(p);
        // Fade the near part of the beam on your own screen.
        WeaponDraw.nearFade = firstPerson ? 1f : 0f;
        try {
            WeaponDraw.plasma(vc, pose, from, to, r * 0.22f, r * 1.25f * surge, 2.2f, 1.5f, WeaponDraw.WHITE, arc,
                    k, spent ? 0.05f : 0.9f, 0.9f, 0.35f, 2.5f,
                    new WeaponDraw.Plasma(t, 2.4f * over, 1.6f, 0.30f, 0.42f, 3.0f * over));
        } finally {
            WeaponDraw.nearFade = 0f;
        }
        if (!firstPerson) WeaponDraw.spark(vc, pose, from, width * 0.7f * (0.5f + 0.5f * k), WeaponDraw.WHITE, arc, k);
        if (!low && !firstPerson) {
            Vector3f axis = new Vector3f(to).sub(from);
            // The outline frame is skipped when the beam has almost no length, since a zero axis
            // has no direction.
            if (axis.lengthSquared() > 1.0E-6f) { // the core's outline framed at the beam's near end
                WeaponDraw.frame(vc, pose, new Vector3f(from).add(new Vector3f(axis).normalize().mul(0.05f)), axis,
                        coreOf(p).outline(), 0.16f + 0.04f * k, 0.02f, arcCore, 0.8f * k);
            }
        }
        // A clash draws the clash orb at the meeting point.
        if (halt[0] != null && halt[0].kind() == BeamCut.Kind.CLASH) {
            clashOrb(vc, pose, to, p, t, k, 1f + 0.3f * tier);
            return;
        }
        if (spent) return; // nothing hit: no impact flare

        float flicker = low ? 1f : 1f + 0.1f * Mth.sin(t * 2.0f);
        WeaponDraw.spark(vc, pose, to, width * 1.3f * flicker * k, WeaponDraw.WHITE, arc, k);
    }

    /**
     * The clash burst where two beams meet: layered throbbing halo, hot core, and random shards flung outward.
     */
    private static void clashOrb(VertexConsumer vc, Matrix4f pose, Vector3f at, Player p, float t, float k, float size) {
        boolean low = LowPerf.on();
        float flicker = low ? 1f : 1f + 0.18f * Mth.sin(t * 2.1f) + 0.08f * Mth.sin(t * 5.3f);
        float[] arc = WeaponDraw.arc(p);
        float[] core = WeaponDraw.arcCore(p);
        WeaponDraw.flare(vc, pose, at, 1.9f * size * flicker * k, WeaponDraw.arcHalo(p), 0.35f);
        WeaponDraw.flare(vc, pose, at, 1.2f * size * flicker * k, arc, 0.6f);
        WeaponDraw.spark(vc, pose, at, 0.75f * size * flicker * k, WeaponDraw.WHITE, core, k);
        if (low) return;
        // Seeded from the player and half the tick, so the shards hold steady for about 2 ticks
        // and then reshuffle.
        RandomSource rng = RandomSource.create(p.getId() * 31L + (long) (t / 2f));
        for (int i = 0; i < 6; i++) {
            Vector3f dir = new Vector3f(rng.nextFloat() - 0.5f, rng.nextFloat() - 0.5f, rng.nextFloat() - 0.5f);
            // Near-zero random directions can't be normalized, so they are skipped.
            if (dir.lengthSquared() < 1.0E-4f) continue;
            dir.normalize();
            float len = (1.2f + rng.nextFloat() * 1.6f) * size;
            Vector3f mid = new Vector3f(at).add(new Vector3f(dir).mul(len * 0.5f))
                    .add(rng.nextFloat() * 0.5f - 0.25f, rng.nextFloat() * 0.5f - 0.25f, rng.nextFloat() * 0.5f - 0.25f);
            Vector3f tip = new Vector3f(at).add(new Vector3f(dir).mul(len));
            WeaponDraw.strip(vc, pose, at, mid, 0.060f, 0.040f, WeaponDraw.WHITE, core, 0.9f * k, 0.85f * k);
            WeaponDraw.strip(vc, pose, mid, tip, 0.040f, 0.012f, core, arc, 0.85f * k, 0.5f * k);
        }
    }

    /**
     * The shoulder lasers: three red beams from each fitted shoulder's nozzles converging on the aim point, with a spark at each
     * nozzle and at the point. While the barrels rise only a glow at the nozzle shows.
     */
    private static void shoulderLasers(VertexConsumer vc, Matrix4f pose, Player p, float pt, float t, Vec3 cam, Side sides,
            Shown st) {
        int tier = Mth.clamp(tierOf(st.fx()), 1, 3);
        // The barrel rises over the first 5 ticks; the beams ramp in after that.
        float slide = st.aging() ? WeaponDraw.smooth(st.age() / 5f) : 1f;
        // The beam ramp starts at tick 5, once the barrel is up.
        float k = WeaponDraw.ramp(st.age() - 5f, LASER_IN, st.aging(), st.ran(), LASER_OUT);
        Vec3 converge = SuitWeapons.aimHit(p, pt, ShoulderLasers.RANGE[tier], 0.2).point();
        Vector3f to = WeaponDraw.rel(converge, cam);
        boolean low = LowPerf.on();
        for (int s = -1; s <= 1; s += 2) {
            // Only the fitted sides draw.
            if (!sides.has(s < 0 ? Side.LEFT : Side.RIGHT)) continue;
            if (st.aging() && st.age() <= 5f) {
                // The rising barrel: a red glow at the center nozzle.
                Vector3f nozzle = WeaponDraw.rel(WeaponMounts.point(p, WeaponMounts.key(
                        4, s, 1), SuitWeapons.shoulderNozzle(p, pt, s, 0).add(0, -0.17578125 * (1f - slide), 0)), cam);
                WeaponDraw.spark(vc, pose, nozzle, 0.06f + 0.06f * slide, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, 0.8f * slide);
                continue;
            }
            for (int b = -1; b <= 1; b++) { // each nozzle fires its own beam, all converging on your point
                Vector3f from = WeaponDraw.rel(WeaponMounts.point(p, WeaponMounts.key(4, s, b + 1),
                        SuitWeapons.shoulderNozzle(p, pt, s, b)), cam);
                WeaponDraw.bloom(vc, pose, from, to, LASER_CORE * k, LASER_GLOW * k, 2.4f, 1.4f, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k, 0.95f, 1.0f);
                WeaponDraw.spark(vc, pose, from, 0.07f * k, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k);
            }
        }
        // The convergence point blooms at your aim.
        if (k > 0.002f) {
            float flicker = low ? 1f : 1f + 0.15f * Mth.sin(t * 2.6f);
            WeaponDraw.spark(vc, pose, to, 0.32f * flicker * k, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k);
        }
    }

    /**
     * The wrist laser: a red beam from the forearm emitter to the aim point clipped to first contact, with sparks at both ends.
     * It starts 7 ticks into the hold.
     */
    private static void wristLasers(VertexConsumer vc, Matrix4f pose, Player p, float pt, float t, Vec3 cam, Shown st) {
        int tier = Mth.clamp(tierOf(st.fx()), 1, 2);
        // The beam waits 7 ticks into the hold, then opens over 2 ticks.
        float k = WeaponDraw.ramp(Math.max(0f, st.age() - 7f), 2f, st.aging(), st.ran(), LASER_OUT);
        if (k <= 0.002f) return;
        if (st.aging() && st.age() < 7f) return;
        // The wrist laser fires from the left arm only when aux bit 0x20000000 is set, the same
        // test mountArm uses.
        int side = (st.fx().aux() & 0x20000000) != 0 ? -1 : 1;
        Vec3 aim = SuitWeapons.aimHit(p, pt, WristLasers.RANGE[tier], 0.15).point();
        float flicker = LowPerf.on() ? 1f : 1f + 0.05f * Mth.sin(t * 5.3f);
        // The beam leaves the wrist emitter and ends at first contact.
        Vec3 from = WeaponMounts.point(p, WeaponMounts.key(2, side, 0),
                SuitWeapons.wristEmitter(p, pt, side));
        // The beam ends at the first contact from the emitter, not at the raw aim point.
        Vec3 muzzle = SuitWeapons.clip(p, from, aim);
        Vector3f a = WeaponDraw.rel(from, cam);
        Vector3f b = WeaponDraw.rel(muzzle, cam);
        WeaponDraw.bloom(vc, pose, a, b, 0.034f * k, 0.32f * k * flicker, 2.4f, 1.6f, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k, 0.95f, 1.0f);
        WeaponDraw.spark(vc, pose, a, 0.20f * k * flicker, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k);
        WeaponDraw.spark(vc, pose, b, 0.38f * k * flicker, WeaponDraw.RED_CORE, WeaponDraw.RED_GLOW, k);
    }

    /**
     * The wrist flechettes: a dim glow at each of the 8 muzzles while the mount is open, flashing bright as each one fires.
     */
    private static void flechetteGlow(VertexConsumer vc, Matrix4f pose, Player p, float pt, Vec3 cam, Fx fx, long now) {
        float t = fx.age(2048, now, pt);
        int arm = WeaponsNetwork.flechetteArm(fx.aux());
        float open = deploy(p, M_FLECH, arm, pt);
        // A closed mount shows no muzzle glow.
        if (open <= 0.001f) return;
        int tier = Mth.clamp(WeaponsNetwork.flechetteTier(fx.aux()), 1, 2);
        float[] warm = WeaponDraw.arc(p);
        float[] hot = WeaponDraw.arcCore(p);
        for (int ch = 0; ch < 8; ch++) {
            // Each muzzle flashes for 3 ticks after its scheduled shot time, fading linearly.
            float since = t - WristFlechettes.shotAt(ch, tier);
            float flash = since >= 0f && since < 3f ? 1f - since / 3f : 0f;
            Vector3f base = WeaponDraw.rel(WeaponMounts.point(p, WeaponMounts.key(
                    3, arm, ch), WristFlechettes.muzzle(p, pt, arm, ch)), cam);
            // Every muzzle holds a dim glow of its own and flashes bright when it fires.
            WeaponDraw.spark(vc, pose, base, 0.05f + 0.17f * flash, hot, warm, Math.max(0.45f * open, flash));
        }
    }

    /**
     * The hip flares: a glow at each hip that ignites over 4 ticks, bursts over the next 4 and then fades over 14.
     */
    private static void flareGlow(VertexConsumer vc, Matrix4f pose, Player p, float pt, Vec3 cam, Fx fx, long now) {
        float age = fx.age(512, now, pt);
        // k ignites over the first 4 ticks, the burst fades over the next 4, and b dims the steady
        // glow over 14 ticks after ignition.
        float k = WeaponDraw.smooth(age / 4f);
        float since = age - 4f;
        float boom = since >= 0f && since < 4f ? 1f - since / 4f : 0f;
        float b = Math.min(1f, Math.max(0f, since) / 14f);
        Vec3 right = SuitWeapons.bodyRight(p, pt);
        for (int s = -1; s <= 1; s += 2) {
            // Pushed slightly outward from the hip.
            Vector3f at = WeaponDraw.rel(WeaponMounts.point(p, WeaponMounts.key(
                    7, s, 0), HipFlares.hip(p, pt, s)).add(right.scale(s * 0.02)), cam);
            WeaponDraw.spark(vc, pose, at, 0.08f + 0.30f * boom,
                    WeaponDraw.FLARE_HOT, WeaponDraw.FLARE_RED, Math.max(0.35f * k * (1f - b), boom));
        }
    }

    /** Unit aim direction from the projector out toward your point, the view vector when they coincide. */
    private static Vector3f aimDir(Vec3 from, Vec3 to, Player p, float pt) {
        Vec3 d = to.subtract(from);
        // When the two points almost coincide (within 0.01), the view vector is used instead, so
        // normalize never sees a zero vector.
        if (d.lengthSqr() < 1.0E-4) d = p.getViewVector(pt);
        return v(d.normalize());
    }

}
