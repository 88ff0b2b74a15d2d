package com.melmelix.mischief.chitauri;

import com.melmelix.bossfight.Slayable;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.GammaForm;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.mischief.nyc.plan.NycGrid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The Chitauri Leviathan: a flying multipart serpent boss. It flies laps and
 * dives along the city streets, ploughing through buildings, firing from its
 * maw and flanks and dropping Chitauri warriors from its hull. Players can grip
 * it and drag it down onto the street. When killed or severed it crashes, lies
 * burning for a while, and is then removed.
 *
 * The body is laid out along the head's recent path, so every
 * {@link LeviathanPart} follows the head like a snake; the part boxes are
 * moved with it each tick.
 */
public class LeviathanEntity extends Mob implements Slayable {

    // === body =========================================================
    /** Body segment count, head end first. */
    public static final int SEGMENTS = 16;

    /** Distance between segment centres along the trail. */
    public static final double SPACING = 3.1;

    /** Distance from the head to the first segment. */
    public static final double NECK = 4.6;

    /** Head pivot height above the creature's feet position. */
    public static final double HALF = 2.0;

    /** Hull radius per segment, tapering towards the tail. */
    public static final float[] RADIUS = {
            2.9f, 3.2f, 3.35f, 3.4f, 3.35f, 3.25f, 3.1f, 2.9f,
            2.7f, 2.45f, 2.2f, 1.95f, 1.7f, 1.45f, 1.2f, 1.0f
    };

    /** Vent segments: the weak points. */
    public static final int[] VENTS = {2, 6, 10};

    public static final int[] FINS = {3, 7, 11};

    /** Damage multipliers: vents, armoured segments, head, open maw. */
    public static final float WEAK = 3.0f, ARMOUR = 0.5f, HEAD = 1.5f, MAW = 2.2f;

    /** No single hit takes more than this share of max health. */
    public static final float HIT_CAP = 0.06f;

    // === ploughing and crushing =====================================
    /** Carve radius of the flight plough and of the crash crater. */
    public static final double PLOUGH = 4.6, CRATER = 8.5;

    /** Block budgets: flight plough, each bore while falling, the whole fall, the crater. */
    public static final int PLOUGH_MAX = 140, FALL_MAX = 200, FALL_TOTAL = 3600,
            CRATER_MAX = 720;

    /** How far below its first touch-down a settling segment still crushes. */
    public static final int CRUSH_DEPTH = 32;

    /** Peak sideways swing of the tail lash. */
    public static final double LASH_AMP = 5.5;

    /** Block budget of each lash carve. */
    public static final int LASH_MAX = 24;

    /** Wait before the next dive after a dive or a skim dive, plus random spread. */
    public static final int DIVE_WAIT = 240, DIVE_SPREAD = 180;
    public static final int SKIM_WAIT = 140, SKIM_SPREAD = 100;

    /** Lying time after a grip drag and after being reeled down, ticks. */
    public static final int GROUND_TICKS = 200, KNOCK_TICKS = 120;

    /** Skim leg length and speed. */
    public static final double SKIM_RUN = 34.0, SPEED_SKIM = 0.4;
    /** Strike height above a target on foot. */
    public static final double SKIM_HEIGHT = 3.6;

    /** Gamma-formed attackers: higher per-hit cap, the heavy-hit threshold that
     *  starts reeling it down, and the reel needed to knock it down. */
    public static final float GAMMA_CAP = 0.12f, GAMMA_HEAVY = 150f, REEL_DOWN = 2f;

    /** The boss bar shows within this range. */
    public static final double BAR_RANGE = 120;

    // === flight =======================================================
    public static final double BASE_HEALTH = 900;
    /** Speeds in blocks/tick: cruise, low leg, deploying, diving. */
    public static final double SPEED_HIGH = 0.85, SPEED_LOW = 0.72, SPEED_DEPLOY = 0.36,
            SPEED_DIVE = 1.15;
    /** Max turn per tick, radians. */
    public static final double TURN = 0.062;

    // === combat =======================================================
    /** Maw volley and flank gun shot damage. */
    public static final float LASER_DAMAGE = 10f, FLANK_DAMAGE = 6f;
    /** Head bite and body contact damage. */
    public static final float BITE_DAMAGE = 16f, BODY_DAMAGE = 6f;

    // === sync states ==================================================
    public static final int FLYING = 0, FALLING = 1, DOWN = 2;
    public static final int LIE_TICKS = 300;

    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.INT);
    /** 0..1; opens wide for a volley. */
    private static final EntityDataAccessor<Float> MAW_OPEN =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.FLOAT);
    /** Drop ports open under the hull. */
    private static final EntityDataAccessor<Boolean> PORTS =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.INT);
    /** The tail lash is active. */
    private static final EntityDataAccessor<Boolean> LASH =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.BOOLEAN);
    /** Slammed down and lying on the street. */
    private static final EntityDataAccessor<Boolean> GROUNDED =
            SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Index i is the segment i trail steps behind the head; index 0 is nearest the head.
     */
    private final LeviathanPart[] parts = new LeviathanPart[SEGMENTS];

    /** Head position trail, newest first; segments are laid out along it. */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    /** Current and previous segment centres (body-animation lerp for the model). */
    public final Vec3[] seg = new Vec3[SEGMENTS], segO = new Vec3[SEGMENTS];

    /** Client-side maw-open lerp for the mouth animation. */
    public float mawO, maw;
    public float portsO, ports;

    public int stateTicks;

    private float lash;

    /** Grounded/crashed: how far each segment has slumped down, its fall speed,
     *  and the height where it first touched down. */
    private final double[] slump = new double[SEGMENTS];
    private final double[] slumpV = new double[SEGMENTS];
    private final double[] touchY = new double[SEGMENTS];

    /** The part a swing was last aimed at, used for the hit that follows. */
    private int aimPart = -2, aimTick = -100;
    private AABB reach = new AABB(0, 0, 0, 0, 0, 0);
    private int fallCarved;

    // === flight state =================================================
    /** Heading and current speed. */
    private Vec3 dir = new Vec3(0, 0, 1);
    private double speed = SPEED_HIGH;
    private final ArrayDeque<Vec3> route = new ArrayDeque<>();
    private int lowLeg = -1;
    private int routeLeft, laps;
    private double avoid;
    @Nullable
    private Vec3 away;
    /**
     * Ticks until the drop ends, the tick of the next drop run, and the pairs still to drop.
     */
    private int deployUntil, nextDeploy = 200, deployDrops;
    private int nextVolley = 50, volleyLeft, volleyAt, nextFlank = 30, nextRoar = 100;

    // === dive =========================================================
    /** Next dive attempt, and whether a dive route is being flown. */
    private int nextDive = 160, routeUntil;
    private boolean diving;
    /** Recently struck entities: contact damage has a cooldown. */
    private final Map<UUID, Integer> struck = new HashMap<>();

    // === death ========================================================
    private float harm = 1f;
    /**
     * severed marks a crash from sever rather than from death; impacted is set when the falling
     * body strikes.
     */
    private boolean severed, impacted;
    @Nullable
    private ServerPlayer killer;
    /** Boss bar for the players nearby. */
    @Nullable
    private ServerBossEvent bar;

    /** Where it circles when no player is hunted. */
    @Nullable
    public Vec3 focus;

    /** Hunt target: preferred over the nearest player. */
    @Nullable
    private UUID prey;

    /** Route sizes at which the dive strike and the skim leg are flown. */
    private int strikeLeft = 2, skimLeft = -1;
    private boolean skimming;
    private int groundedUntil;
    /** Gripped by a player: dragged down toward the street. */
    private int dragUntil, dragTicks, dragLie = GROUND_TICKS;
    @Nullable
    private UUID dragger;
    private float reel;

    public LeviathanEntity(EntityType<? extends LeviathanEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
        this.xpReward = 200;
        for (int i = 0; i < SEGMENTS; i++) parts[i] = new LeviathanPart(this, i, RADIUS[i] * 1.7f);
        // Part ids depend on the entity id, so the id is set again once the parts exist. The null
        // check in setId covers the super constructor, which sets the id before the parts array is
        // filled.
        setId(getId());
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 128.0);
    }

    /**
     * Call after spawning: scales health and damage for the number of fighters
     * and sets the initial heading.
     */
    public LeviathanEntity setup(int fighters, Vec3 heading) {
        int extra = Math.max(0, fighters - 1);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(BASE_HEALTH * (1.0 + 0.5 * extra));
        setHealth(getMaxHealth());
        this.harm = 1f + 0.15f * extra;
        if (heading.lengthSqr() > 1e-4) {
            this.dir = heading.normalize();
            face(dir);
        }
        this.entityData.set(SEED, this.random.nextInt(1 << 20));
        return this;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, FLYING);
        builder.define(MAW_OPEN, 0f);
        builder.define(PORTS, false);
        builder.define(SEED, 0);
        builder.define(LASH, false);
        builder.define(GROUNDED, false);
    }

    public boolean grounded() {
        return entityData.get(GROUNDED);
    }

    public int state() {
        return entityData.get(STATE);
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public boolean solid() {
        return state() == FLYING && !isDeadOrDying();
    }

    /** Head centre, HALF above the entity position. */
    public Vec3 centre() {
        return position().add(0, HALF, 0);
    }

    public Vec3 centre(float partial) {
        return getPosition(partial).add(0, HALF, 0);
    }

    public static boolean vent(int i) {
        for (int v : VENTS) if (v == i) return true;
        return false;
    }

    // === multipart plumbing ===========================================

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts != null) for (int i = 0; i < parts.length; i++) {
            // Parts take the ids directly after the entity's own, id + 1 to id + SEGMENTS, so the
            // ids stay the same on both sides.
            if (parts[i] != null) parts[i].setId(id + i + 1);
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        LeviathanReach.added(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        LeviathanReach.removed(this);
    }

    /** Records the part a swing aimed at, for the damage that follows. */
    void aim(int part) {
        this.aimPart = part;
        this.aimTick = tickCount;
    }

    AABB reach() {
        return reach;
    }

    AABB box(int part) {
        return part < 0 ? getBoundingBox() : parts[part].getBoundingBox();
    }

    /** Contact test for a box: -1 = head, a segment index, or -2 = miss. */
    int touching(AABB box) {
        if (!reach.intersects(box)) return -2;
        if (getBoundingBox().intersects(box)) return -1;
        for (int i = 0; i < SEGMENTS; i++) {
            if (parts[i].getBoundingBox().intersects(box)) return i;
        }
        return -2;
    }

    // === frame ========================================================

    @Override
    public void tick() {
        super.tick();
        stateTicks++;
        if (!level().isClientSide) {
            if (state() == FLYING && !isDeadOrDying()) {
                fly();
                if (tickCount >= groundedUntil && state() == FLYING) {
                    weapons();
                    contact();
                }
                bar();
            } else {
                crashTick();
            }
        } else {
            mawO = maw;
            maw += (entityData.get(MAW_OPEN) - maw) * 0.3f;
            portsO = ports;
            ports += ((entityData.get(PORTS) ? 1f : 0f) - ports) * 0.15f;
            if (state() != FLYING && stateTicks % 2 == 0) {
                smokeTrail();
            } else if (state() == FLYING && getHealth() < getMaxHealth() * 0.5f && tickCount % 3 == 0) {
                // Below half health the vents smoke and burn.
                Vec3 ring = seg[VENTS[random.nextInt(VENTS.length)]];
                if (ring != null) {
                    level().addParticle(ParticleTypes.LARGE_SMOKE,
                            ring.x, ring.y - 1, ring.z, 0, 0.04, 0);
                    if (random.nextInt(3) == 0) {
                        level().addParticle(ParticleTypes.FLAME,
                                ring.x, ring.y - 1.2, ring.z, 0, -0.02, 0);
                    }
                }
            }
        }
        bodyTick();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (STATE.equals(accessor)) this.stateTicks = 0;
    }

    /** Lay the segments along the head history; move the part boxes. */
    private void bodyTick() {
        Vec3 head = centre();
        Vec3 newest = trail.peekFirst();
        // A jump of more than 60 blocks counts as a teleport, and the trail is rebuilt rather than
        // stretched across the gap.
        if (newest == null || newest.distanceToSqr(head) > 60 * 60) {
            // First tick or a big jump: rebuild a straight trail behind the head.
            trail.clear();
            Vec3 tail = Vec3.directionFromRotation(getXRot(), getYRot()).scale(-1);
            // Forty points 2 apart give 80 blocks of straight path, more than the 70.2 the body
            // needs.
            for (int k = 40; k >= 1; k--) trail.addFirst(head.add(tail.scale(k * 2.0)));
            trail.addFirst(head);
            // Clearing seg makes segO equal seg this tick, so the model does not lerp across the
            // jump.
            for (int i = 0; i < SEGMENTS; i++) seg[i] = null;
        } else if (newest.distanceToSqr(head) > 1e-4) {
            // Points less than 0.01 apart are not added, so the trail does not fill up while the
            // head is still.
            trail.addFirst(head);
        }
        trim();

        for (int i = 0; i < SEGMENTS; i++) segO[i] = seg[i];
        // Place each segment centre a spacing farther along the history.
        double want = NECK;
        int next = 0;
        Vec3 last = null;
        double run = 0;
        for (Vec3 p : trail) {
            if (last != null) {
                double step = last.distanceTo(p);
                // One trail step can place several segments when the points are far apart. Segment
                // k sits at NECK + k × SPACING along the path, so the last one is at 4.6 + 15 ×
                // 3.1 = 51.1.
                while (next < SEGMENTS && run + step >= want) {
                    // The max guards against a zero-length step; the while condition keeps the
                    // fraction within 0..1.
                    seg[next++] = last.lerp(p, (want - run) / Math.max(1e-6, step));
                    want += SPACING;
                }
                run += step;
            }
            last = p;
        }
        // Not enough path yet: trail straight back along the heading.
        Vec3 back = trail.size() > 1 ? last.subtract(head).normalize() : new Vec3(0, 0, -1);
        while (next < SEGMENTS) {
            Vec3 base = last == null ? head : last;
            seg[next++] = base.add(back.scale(want - run));
            want += SPACING;
        }
        // The sag is eased out only while flying and not grounded. The FALLING state sags only
        // after impact.
        if (state() == FLYING && !entityData.get(GROUNDED)) {
            // Airborne again: ease the sag out so the stand-up is smooth.
            for (int i = 0; i < SEGMENTS; i++) {
                if (slump[i] == 0) continue;
                slump[i] = slump[i] < 0.05 ? 0 : slump[i] * 0.9;
                slumpV[i] = 0;
                seg[i] = seg[i].subtract(0, slump[i], 0);
            }
        } else {
            // Grounded or crashed: each segment sinks until it rests on the
            // floor, and once crashed the settling weight crushes what it lands on.
            for (int i = 0; i < SEGMENTS; i++) {
                // While falling before impact, segments keep their sag and do not settle.
                if (impacted || state() != FALLING) {
                    // A segment rests when its centre is 0.8 of its radius above the heightmap
                    // surface.
                    double floor = floorUnder(seg[i]) + RADIUS[i] * 0.8;
                    double drop = seg[i].y - slump[i];
                    if (drop > floor) {
                        // Sag speed gains 0.06 per tick, capped at 1.6, and never sinks a segment
                        // past its floor.
                        slumpV[i] = Math.min(1.6, slumpV[i] + 0.06); // gravity
                        double gain = Math.min(slumpV[i], drop - floor);
                        slump[i] += gain;
                    } else {
                        double hit = slumpV[i];
                        slumpV[i] = 0;
                        // A landing faster than 0.2 always crushes; slower contact crushes only
                        // one tick in three per segment, and the (tickCount + i) term staggers the
                        // segments.
                        if (state() != FLYING && (hit > 0.2 || (tickCount + i) % 3 == 0)) {
                            crush(i, new Vec3(seg[i].x, drop, seg[i].z), hit);
                        }
                    }
                }
                seg[i] = seg[i].subtract(0, slump[i], 0);
            }
        }
        // Tail lash: the aft segments swing side to side in a travelling wave.
        lash += ((entityData.get(LASH) && state() == FLYING ? 1f : 0f) - lash) * 0.08f;
        if (lash > 0.01f) {
            double phase = level().getGameTime() * 0.22;
            // Offsets are worked out before any are applied, so each side direction comes from
            // segments that have not moved yet.
            Vec3[] out = new Vec3[SEGMENTS];
            // Only segments 8 to 14 swing, since each needs a neighbour on both sides. The swing
            // grows from (1/8)^1.5 ≈ 0.04 of LASH_AMP at segment 8 to (7/8)^1.5 ≈ 0.82 at segment
            // 14.
            for (int i = 8; i < SEGMENTS - 1; i++) {
                Vec3 fwd = seg[i - 1].subtract(seg[i + 1]);
                Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
                double s = Math.pow((i - 7) / 8.0, 1.5) * LASH_AMP * lash
                        * Math.sin(phase - i * 0.35);
                out[i] = side.lengthSqr() < 1e-6 ? Vec3.ZERO : side.normalize().scale(s);
            }
            for (int i = 8; i < SEGMENTS - 1; i++) seg[i] = seg[i].add(out[i]);
            // The tail hangs along the bent last gap.
            Vec3 tail = seg[14].subtract(seg[13]);
            // Segment 15 is placed SPACING past 14, along the bent 13–14 gap, instead of swinging
            // on its own.
            seg[15] = seg[14].add(tail.lengthSqr() < 1e-6 ? Vec3.ZERO : tail.normalize().scale(SPACING));
        }
        AABB box = getBoundingBox();
        for (int i = 0; i < SEGMENTS; i++) {
            if (segO[i] == null) segO[i] = seg[i];
            parts[i].place(seg[i]);
            box = box.minmax(parts[i].getBoundingBox());
        }
        // reach bounds the head and every part; touching uses it as a cheap first check before
        // testing the boxes.
        this.reach = box;
    }

    /**
     * A settling segment crushes the blocks under it, within a depth limit
     * below where it first touched down.
     */
    private void crush(int i, Vec3 p, double hitSpeed) {
        if (!(level() instanceof ServerLevel server)) return;
        // Past 260 ticks in a state the wreck still settles but breaks no more blocks.
        if (stateTicks > 260) return; // final settle: no further wreckage
        // The first touch-down height is kept for the rest of the entity's life; since it is never
        // reset, a touch-down at exactly y = 0 is taken again.
        if (touchY[i] == 0) touchY[i] = p.y;
        // Crushing stops once the segment is more than CRUSH_DEPTH below its first touch-down, so
        // a wreck on a tall building cannot bore endlessly.
        if (touchY[i] - p.y > CRUSH_DEPTH) return;
        // Down at street level: the body only rests.
        if (p.y - RADIUS[i] <= 64.5) return;
        // Carve downward; only hard landings throw debris.
        double radius = RADIUS[i] * 1.05;
        int budget = hitSpeed > 0.5 ? 40 : 14;
        int broke = CityDamage.carve(server, p.subtract(0, RADIUS[i] * 0.5, 0), radius,
                new Vec3(0, -1, 0), budget, hitSpeed > 0.5 ? 2 : 0, Vec3.ZERO);
        if (broke > 0 && hitSpeed > 0.6 && random.nextInt(3) == 0) {
            server.sendParticles(ParticleTypes.EXPLOSION,
                    p.x, p.y - RADIUS[i], p.z, 1, 1.0, 0.5, 1.0, 0);
        }
    }

    /** Surface of the terrain column under a point; 64 when not loaded. */
    private double floorUnder(Vec3 p) {
        BlockPos at = BlockPos.containing(p);
        if (!level().isLoaded(at)) return 64;
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
    }

    private void trim() {
        // Keep just enough path to lay the last segment out.
        double need = 70.2;
        double run = 0;
        Vec3 last = null;
        int keepTo = 0;
        for (Vec3 p : trail) {
            if (last != null) run += last.distanceTo(p);
            last = p;
            keepTo++;
            if (run > need) break;
        }
        while (trail.size() > keepTo && trail.size() > 2) trail.pollLast();
    }

    /** Interpolated world point for one segment, for rendering. */
    public Vec3 segment(int i, float partial) {
        Vec3 a = segO[i];
        Vec3 b = seg[i];
        if (b == null) return centre(partial);
        return a == null ? b : a.lerp(b, partial);
    }

    // === movement =====================================================

    private void face(Vec3 d) {
        setYRot((float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        // The pitch comes from the y part of the heading; clamping to −1..1 keeps asin defined
        // when rounding goes past 1.
        setXRot((float) (-Math.asin(Mth.clamp(d.y, -1, 1)) * Mth.RAD_TO_DEG));
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    /** One tick of flight: steer along the waypoint route, dodging terrain. */
    private void fly() {
        Vec3 head = centre();

        // While grounded, flight, weapons and contact are all skipped.
        if (tickCount < groundedUntil) {
            groundedTick(head);
            return;
        }
        if (entityData.get(GROUNDED)) {
            // Up and flying again: new route, next dive and volley soon.
            entityData.set(GROUNDED, false);
            route.clear();
            diving = false;
            nextDive = tickCount + 200;
            nextVolley = tickCount + 60;
            level().playSound(null, head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 8f, 0.5f);
        }

        // While gripped or reeled down it is pulled toward the street.
        boolean towed = tickCount < dragUntil;
        if (!towed) dragTicks = 0;
        // Reel build-up decays by 0.1 every 40 ticks, so heavy blows must come close together to
        // knock it down.
        if (tickCount % 40 == 0 && reel > 0) reel = Math.max(0, reel - 0.1f);

        // `routeUntil` guards a wedged waypoint: re-plan, never spin in place.
        if (!route.isEmpty() && tickCount > routeUntil) route.clear();
        if (route.isEmpty()) {
            if (diving) {
                // Dive over: back to laps, the next dive after a wait.
                diving = false;
                nextDive = Math.min(nextDive, tickCount + DIVE_WAIT + random.nextInt(DIVE_SPREAD));
            }
            planLap(head);
            routeUntil = tickCount + 900;
        }
        // The nextDive check is cleared again by planDive whether or not a dive is found, so a
        // failed attempt retries in 40 ticks.
        if (!diving && !towed && tickCount >= nextDive && tickCount >= deployUntil) planDive(head);
        Vec3 goal = route.peekFirst();

        // A slow sine bob of ±2.5 blocks, offset by the seed, keeps the flight from looking flat.
        Vec3 want = goal.add(0, Math.sin(tickCount * 0.045 + seed() * 0.01) * 2.5, 0).subtract(head);
        if (want.lengthSqr() < 1e-6) want = dir;
        want = want.normalize();
        if (tickCount % 2 == 0) avoid = obstacle(head);
        if (towed) {
            // Dragged: nose down toward the street.
            want = new Vec3(dir.x * 0.5, -1, dir.z * 0.5).normalize();
            // When towed, the heading is steered mostly downward, but it still veers from
            // obstacles.
            if (avoid > 0 && away != null) want = want.add(away.scale(avoid * 2.0)).normalize();
        } else if (avoid > 0) {
            // Climb steeply and veer for the direction with clear air.
            want = new Vec3(want.x * (1 - avoid * 0.7), want.y + avoid * 1.8,
                    want.z * (1 - avoid * 0.7)).normalize();
            if (away != null) want = want.add(away.scale(avoid * 2.0)).normalize();
        }

        double turn = TURN * (towed ? 2.2 : avoid > 0.5 ? 1.8 : diving ? 1.3 : 1.0);
        dir = turnToward(dir, want, turn);
        // Limit the pitch so it never climbs or dives too steeply.
        if (Math.abs(dir.y) > 0.72) {
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A straight-up or straight-down heading has no flat part; +x is used in its place.
            if (flat.lengthSqr() < 1e-4) flat = new Vec3(1, 0, 0);
            dir = flat.normalize().scale(Math.sqrt(1 - 0.72 * 0.72)).add(0, Math.signum(dir.y) * 0.72, 0);
        }

        // Target speed for the current phase of the route.
        boolean deploying = tickCount < deployUntil;
        // The route size picks the leg: with strikeLeft 2 the strike leg is flown while two
        // waypoints remain.
        boolean striking = diving && route.size() == strikeLeft;
        skimming = diving && !towed && skimLeft > 0 && route.size() == skimLeft;
        // A grip drag speeds up from 0.5 by 0.004 per tick held, up to 0.95. A reel knock-down,
        // which has no dragger, uses 1.0.
        double target = towed ? (dragger == null ? 1.0 : Math.min(0.95, 0.5 + dragTicks * 0.004))
                : deploying ? SPEED_DEPLOY
                : striking ? SPEED_DIVE
                : skimming ? SPEED_SKIM
                : routeLeft == lowLeg ? SPEED_LOW : SPEED_HIGH;
        // Speed moves toward its target by 5% per tick, or 8% on strike and skim legs.
        speed += (target - speed) * (striking || skimming ? 0.08 : 0.05);

        Vec3 next = head.add(dir.scale(speed));
        setPos(next.x, next.y - HALF, next.z);
        setDeltaMovement(Vec3.ZERO);
        face(dir);

        if (level() instanceof ServerLevel server) {
            CityDamage.carve(server, next.add(dir.scale(1.0)), PLOUGH, dir,
                    PLOUGH_MAX, 5, dir.scale(speed * 0.6));
            // The tail lashes on the low leg and on dives, but not while skimming.
            lashTick(server, (routeLeft == lowLeg || diving) && !skimming && !towed);
            // Dragged down to the street: it slams down and lies there.
            if (towed && next.y <= streetFloor(next) + RADIUS[0] + 0.8) {
                slamDown(server, dragLie);
                return;
            }
        }

        // Waypoint reached (or passed close by): advance the route.
        double reached = striking ? 4.0 : 8.0;
        // A waypoint also counts as reached when the head has passed it and is within 20 blocks,
        // so a wide turn does not circle back to it.
        if (head.distanceToSqr(goal) < reached * reached
                || (head.subtract(goal).dot(dir) > 0 && head.distanceToSqr(goal) < 20 * 20)) {
            route.pollFirst();
            routeLeft = route.size();
            // The next dive is scheduled when the last leg of a dive begins, replacing the far-off
            // time set in planDive.
            if (diving && route.size() == 1) nextDive =
                    tickCount + (skimLeft > 0 ? SKIM_WAIT + random.nextInt(SKIM_SPREAD)
                            : DIVE_WAIT + random.nextInt(DIVE_SPREAD));
        }

        // Drop warriors in pairs on the low leg.
        entityData.set(PORTS, deploying);
        if (deploying) {
            // 64 ticks and a drop every 12 ticks leave room for the four pairs.
            if ((deployUntil - tickCount) % 12 == 0 && deployDrops > 0) {
                dropPair();
                deployDrops--;
            }
        } else if (routeLeft == lowLeg && !towed && tickCount >= nextDeploy
                && level() instanceof ServerLevel ready && ChitauriInvasion.mayDrop(ready, this)) {
            deployUntil = tickCount + 64;
            deployDrops = 4;
            nextDeploy = tickCount + 300 + random.nextInt(160);
            level().playSound(null, head.x, head.y, head.z, SoundEvents.ELDER_GUARDIAN_CURSE,
                    SoundSource.HOSTILE, 5f, 0.5f);
        }
        if (tickCount >= nextRoar) {
            nextRoar = tickCount + 160 + random.nextInt(160);
            level().playSound(null, head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 7f, 0.5f + random.nextFloat() * 0.1f);
            level().playSound(null, head.x, head.y, head.z, SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 5f, 0.45f);
        }
        if (tickCount % 30 == 0) {
            // Wing-beat sound from the middle of the body.
            Vec3 body = seg[6] == null ? head : seg[6];
            level().playSound(null, body.x, body.y, body.z, SoundEvents.ENDER_DRAGON_FLAP,
                    SoundSource.HOSTILE, 3f, 0.45f);
        }
    }

    // === hunting ======================================================

    /** Sets the player it hunts first. */
    public void hunt(@Nullable UUID player) {
        this.prey = player;
    }

    @Nullable
    public UUID prey() {
        return prey;
    }

    /** The prey when set and valid (null if out of range), else the nearest
     *  non-creative player. */
    @Nullable
    private Player hunted(Vec3 from, double rangeSq) {
        if (prey != null) {
            Player p = level().getPlayerByUUID(prey);
            // A prey that is valid but out of range gives null, not the nearest player, so the
            // hunt stays fixed on it.
            if (p != null && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                return p.distanceToSqr(from) < rangeSq ? p : null;
            }
        }
        return nearestPlayer(from, rangeSq);
    }

    /** Street level inside the city, else the terrain surface. */
    private double streetFloor(Vec3 at) {
        return NycCity.inSet(at.x, at.z)
                && NycCity.here(level(), at.x, at.z)
                ? 64 : floorUnder(at);
    }

    // === the struggle =================================================

    /**
     * A player holds on to the Leviathan. While the hold is renewed every few
     * ticks it is dragged down toward the street, where it slams down and lies
     * grounded.
     */
    public boolean grip(ServerPlayer puller) {
        // Refused while grounded or not flying; a true return means the hold took hold.
        if (!solid() || level().isClientSide || tickCount < groundedUntil) return false;
        if (tickCount >= dragUntil) {
            // Fresh grip: it cries out.
            Vec3 at = centre();
            level().playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_HURT,
                    SoundSource.HOSTILE, 6f, 0.45f);
        }
        // Each call keeps the tow alive for 3 ticks only, so the holder must call grip again each
        // tick or so.
        dragUntil = tickCount + 3; // the hold must be renewed every few ticks
        dragger = puller.getUUID();
        dragLie = GROUND_TICKS;
        dragTicks++;
        return true;
    }

    /**
     * Builds up knock-down. Once it reaches {@link #REEL_DOWN} the Leviathan is
     * forced down toward the street for a while and lies grounded where it lands.
     */
    public void reel(float pull) {
        // A reel cannot build while a grip tow or an earlier knock-down is under way.
        if (!solid() || level().isClientSide || tickCount < groundedUntil || tickCount < dragUntil) return;
        reel += pull;
        if (reel >= REEL_DOWN) {
            reel = 0;
            // A knock-down tows for up to 260 ticks; it ends sooner by a slam at the street.
            dragUntil = tickCount + 260;
            dragger = null;
            dragLie = KNOCK_TICKS;
            dragTicks = 0;
            route.clear();
            diving = false;
            deployUntil = 0;
            Vec3 at = centre();
            level().playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_HURT,
                    SoundSource.HOSTILE, 9f, 0.4f);
            level().playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_STUNNED,
                    SoundSource.HOSTILE, 7f, 0.5f);
        }
    }

    // === attacker-side cross-package accessors ===

    /** The segment nearest a point, or -1 for the head. */
    public int nearestPart(Vec3 from) {
        int best = -1;
        double bd = from.distanceToSqr(centre());
        for (int i = 0; i < SEGMENTS; i++) {
            if (seg[i] == null) continue;
            double d = from.distanceToSqr(seg[i]);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /** A segment's current position, or the head centre if unknown. */
    public Vec3 partPoint(int index) {
        return index < 0 || index >= SEGMENTS || seg[index] == null ? centre() : seg[index];
    }

    public static float partRadius(int index) {
        return RADIUS[Mth.clamp(index, 0, SEGMENTS - 1)];
    }

    /**
     * Put the beast down flat on the street for a while, with a crash, a
     * shockwave and a share of damage.
     */
    private void slamDown(ServerLevel server, int lieTicks) {
        groundedUntil = tickCount + lieTicks;
        dragUntil = 0;
        dragger = null;
        reel = 0;
        entityData.set(GROUNDED, true);
        entityData.set(LASH, false);
        entityData.set(PORTS, false);
        entityData.set(MAW_OPEN, 0.5f);
        route.clear();
        diving = false;
        skimming = false;
        volleyLeft = 0;
        deployUntil = 0;
        Vec3 at = centre();
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y, at.z, 1, 0, 0, 0, 0);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.GRAY_CONCRETE.defaultBlockState()),
                at.x, at.y - 1, at.z, 140, 4, 1, 4, 0.5);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.x, at.y, at.z, 20, 4, 1, 4, 0.03);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 8f, 0.55f);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 5f, 0.4f);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 7f, 0.45f);
        CityDamage.carve(server, at.subtract(0, 1, 0), 5.0, null, 160, 8, new Vec3(0, 0.4, 0));
        for (ServerPlayer near : server.players()) {
            double d = near.position().distanceTo(at);
            if (d < 48) ScreenFx.shake(near, 16, (float) (1 - d / 60));
        }
        // Each slam costs 5% of max health.
        this.invulnerableTime = 0;
        // This goes past hurtFromPart, which would drop fly-into-wall damage and apply the cap.
        super.hurt(damageSources().flyIntoWall(), getMaxHealth() * 0.05f);
    }

    // === grounded regime ===

    /**
     * Grounded: the head levels out and settles onto the street while the body
     * slides slowly to a stop; no lash, no drops.
     */
    private void groundedTick(Vec3 head) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        dir = turnToward(dir, flat, 0.06);
        speed += (0.05 - speed) * 0.15;

        // Ease the head down onto the street.
        double floor = streetFloor(head) + RADIUS[0] * 0.75;
        // The head drops at most 0.6 and rises at most 0.3 per tick toward the rest height.
        double wantY = head.y + Mth.clamp(floor - head.y, -0.6, 0.3);
        Vec3 next = head.add(flat.scale(speed));
        setPos(next.x, wantY - HALF, next.z);
        setDeltaMovement(Vec3.ZERO);
        face(dir);
        skimming = false;
        entityData.set(LASH, false);
        entityData.set(PORTS, false);

        if (level() instanceof ServerLevel server) {
            // Smoke rising from the downed body.
            if (tickCount % 6 == 0) {
                Vec3 body = seg[random.nextInt(SEGMENTS)];
                if (body != null) server.sendParticles(
                        ParticleTypes.LARGE_SMOKE,
                        body.x, body.y + 1, body.z, 3, 1.0, 0.5, 1.0, 0.02);
            }
            // Two seconds before rising: close the maw and roar.
            if (groundedUntil - tickCount == 40) {
                entityData.set(MAW_OPEN, 0f);
                server.playSound(null, head.x, head.y, head.z, SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 7f, 0.5f);
            }
        }
    }

    /**
     * Rotate toward a unit target by at most {@code maxAngle} radians, on the
     * great circle between them.
     */
    static Vec3 turnToward(Vec3 from, Vec3 to, double maxAngle) {
        double dot = Mth.clamp(from.dot(to), -1, 1);
        double angle = Math.acos(dot);
        // An angle under 1e-6 returns the target itself, which avoids a zero-length axis.
        if (angle <= maxAngle || angle < 1e-6) return to;
        Vec3 axis = from.cross(to);
        // Opposite headings give a zero cross product; turning about a horizontal axis, or x when
        // the heading is vertical, picks a side.
        if (axis.lengthSqr() < 1e-8) {
            axis = from.cross(new Vec3(0, 1, 0));
            if (axis.lengthSqr() < 1e-8) axis = new Vec3(1, 0, 0);
        }
        axis = axis.normalize();
        double c = Math.cos(maxAngle), s = Math.sin(maxAngle);
        // Rodrigues' rotation of from about the axis by maxAngle; the final normalize limits
        // rounding drift.
        return from.scale(c).add(axis.cross(from).scale(s))
                .add(axis.scale(axis.dot(from) * (1 - c))).normalize();
    }

    /** How much terrain is in the flight lane: 0 clear to 1 dead ahead. Also
     *  remembers the clearer side for the lateral part of the dodge. */
    private double obstacle(Vec3 head) {
        double look = 26;
        // Probe ahead plus port, starboard and below: the hull is wide.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(RADIUS[2]);
        double worst = 0;
        away = null;
        // Probes run from the centre, both flanks at the vent hull radius, and below, each 26
        // blocks ahead.
        Vec3[] probes = {head, head.add(side), head.subtract(side), head.add(0, -RADIUS[2], 0)};
        for (Vec3 from : probes) {
            Vec3 to = from.add(dir.scale(look));
            BlockPos at = BlockPos.containing(to);
            // Rays whose end point is in an unloaded chunk are skipped, not counted as blocked.
            if (!level().isLoaded(at)) continue;
            BlockHitResult hit = level().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            // Wreckable blocks are ploughed through, not avoided.
            if (CityDamage.wreckable(level(), hit.getBlockPos())) continue;
            // A wall 6.5 blocks ahead on a 26-block probe scores 0.75.
            double w = 1 - hit.getLocation().distanceTo(from) / look;
            // The dodge side is only kept for the worst probe inside the city; a hit on the centre
            // probe turns to the heading's left.
            if (w > worst && NycCity.here(level(), from.x, from.z)) {
                Vec3 hmm = from.subtract(head);
                away = hmm.lengthSqr() < 0.01 ? new Vec3(-dir.z, 0, dir.x) : hmm.scale(-1).normalize();
            }
            worst = Math.max(worst, w);
        }
        // Ground clearance: the belly must stay above the street.
        double floor = NycCity.inSet(head.x, head.z)
                && NycCity.here(level(), head.x, head.z)
                ? 64 : floorUnder(head.add(dir.scale(10)));
        // A skim hugs the street on purpose; everything else keeps its head up.
        double margin = skimming ? 2.2 : diving ? 5 : 7;
        if (head.y < floor + margin) {
            // Flying below the margin counts as at least 0.3 of an obstacle. At 3.5 blocks over
            // the street with margin 7, that scores 0.5.
            worst = Math.max(worst, Mth.clamp((floor + margin - head.y) / margin, 0.3, 1.0));
        }
        return worst;
    }

    /** Next lap: a low run down an avenue near the focus, then a climb out. */
    private void planLap(Vec3 head) {
        Vec3 region = focus;
        Player near = hunted(head, 320 * 320);
        if (near != null) {
            region = near.position();
            // An airborne target brings the next dive forward.
            if (airborne(near)) nextDive = Math.min(nextDive, tickCount + 60 + random.nextInt(60));
        }
        if (region == null) region = NycCity.spawnPoint();

        // Avenues wide and long enough for the hull.
        List<int[]> runs = new ArrayList<>();
        for (int[] a : NycGrid.AVENUES) {
            // a[1] seems to act as the street half-width (it is also the lane offset below), and
            // a[3]..a[4] the run's length along z.
            if (a[1] >= 8 && a[4] - a[3] > 120) runs.add(a);
        }
        double floor = 64;
        route.clear();
        if (!runs.isEmpty() && NycCity.here(
                level(), region.x, region.z)) {
            // The avenue tables are in city-local coordinates; the city's origin is subtracted
            // here and added back below.
            double lx = region.x - 600000.0, lz = region.z - -632768.0;
            // The avenue nearest the focus, sometimes the next one over.
            runs.sort(java.util.Comparator.comparingDouble(a -> Math.abs(a[0] - lx)));
            // One lap in four takes the second-nearest avenue, for variety.
            int[] pick = runs.get(runs.size() > 1 && random.nextInt(4) == 0 ? 1 : 0);
            laps++;
            // The run goes along z, away from the side the head is on, so it crosses the focus.
            double side = head.z < region.z ? 1 : -1;
            // The low run spans the focus, kept within the avenue's ends.
            double zin = lz - side * 85;
            zin = Mth.clamp(zin, pick[3] + 12, pick[4] - 12);
            double zout = lz + side * 85;
            zout = Mth.clamp(zout, pick[3] + 12, pick[4] - 12);
            // A run kept shorter than 60 by the avenue ends is stretched to 120 past the start,
            // then clamped again.
            if (Math.abs(zout - zin) < 60) zout = Mth.clamp(zin + side * 120, pick[3] + 12, pick[4] - 12);
            double feet = floor + 20 + random.nextInt(12); // low-pass height
            double cx = 600000 + pick[0] + 0.5;
            // Three laps in four fly a street-width off the avenue centre,
            // unless that lane is near a guarded area.
            if (laps % 4 != 0) {
                int off = random.nextBoolean() ? 1 : -1;
                // The chosen side is tried first, then the other; if both lanes are guarded, the
                // lap keeps to the centre.
                for (int t = 0; t < 2; t++) {
                    double ox = cx + off * pick[1];
                    var air = new AABB(
                            ox - PLOUGH - 3, floor, -632768 + Math.min(zin, zout) - 70,
                            ox + PLOUGH + 3, floor + 170, -632768 + Math.max(zin, zout) + 70);
                    if (!CityDamage.guardedNear(air)) {
                        cx = ox;
                        break;
                    }
                    off = -off;
                }
            }
            // Cruise height clears the tallest roof along the run, capped.
            double roof = roofs(cx, -632768 + Math.min(zin, zout) - 40,
                    cx, -632768 + Math.max(zin, zout) + 40);
            double apex = Math.min(roof + 16, floor + 150);
            // The descent covers 1.15× the height drop along z, held to 20..140, so the glide is
            // no steeper than about 41°.
            double drop = Mth.clamp((apex - feet) * 1.15, 20, 140);
            double sin = zin + side * drop;
            // The plough point can move past the planned exit, so the exit is pushed on to leave a
            // low leg of at least 40.
            if ((zout - sin) * side < 40) zout = sin + side * 40; // keep a low leg of at least 40
            Vec3 top0 = new Vec3(cx, apex, -632768 + zin - side * 20);
            Vec3 plough = new Vec3(cx, feet, -632768 + sin);
            Vec3 out = new Vec3(cx, feet + 4, -632768 + zout);
            Vec3 climbIn = new Vec3(cx, apex, -632768 + zout + side * drop);
            // The next avenue is one of the two nearest after the chosen one, or the same avenue
            // when it is the only run.
            int[] next = runs.size() > 1 ? runs.get(1 + random.nextInt(Math.min(2, runs.size() - 1))) : pick;
            Vec3 top1 = new Vec3(600000 + next[0] + 0.5, apex, climbIn.z);

            route.add(top0);
            route.add(plough);
            route.add(out);
            // Ram leg: cut across to the next avenue through a block, at a
            // point clear of the cross streets.
            double tzAxis = out.z + side * 30;
            int bx = (pick[0] + next[0]) / 2;
            // Steps up to 40 more blocks along the leg for a crossing with no street 8 blocks
            // either side.
            for (int n = 0; n <= 40; n += 2) {
                int iz = Mth.floor(out.z + side * (30 + n)) - -632768;
                if (!NycGrid.isStreet(bx, iz - 8) && !NycGrid.isStreet(bx, iz) && !NycGrid.isStreet(bx, iz + 8)) {
                    tzAxis = out.z + side * (30 + n);
                    break;
                }
            }
            Vec3 tailPt = new Vec3(600000 + next[0] + 0.5, floor + 22 + random.nextInt(18), tzAxis);
            // The ram leg only runs on odd laps, only to a different avenue, and never near a
            // guarded area. Otherwise it climbs out and crosses at height.
            if (laps % 2 == 1 && next != pick && !CityDamage.guardedNear(
                    new AABB(out, tailPt).inflate(16.6)
                            .expandTowards(0, 40, 0))) {
                route.add(tailPt);
                route.add(new Vec3(tailPt.x, apex, tailPt.z + side * drop));
            } else {
                route.add(climbIn);
                route.add(top1);
            }
            // The lap has five waypoints, so lowLeg 3 is the leg flown after the plough point is
            // reached: the plough-to-exit run.
            lowLeg = 3;
            routeLeft = route.size();
            return;
        }
        // Outside the city: circle the focus on six waypoints.
        double base = Math.atan2(head.z - region.z, head.x - region.x);
        for (int i = 1; i <= 6; i++) {
            // Six points π/3 apart make a full circle, starting a sixth of a turn past the head's
            // bearing.
            double a = base + i * Math.PI / 3;
            double ring = 40;
            route.add(new Vec3(region.x + Math.cos(a) * ring,
                    Math.max(region.y + 18, floorUnder(region) + 18) + (i % 2) * 6,
                    region.z + Math.sin(a) * ring));
        }
        lowLeg = -1;
        routeLeft = route.size();
    }

    /** Flying with elytra or creative flight, or off the ground high up. */
    static boolean airborne(Player p) {
        // The 94 cutoff is 30 blocks above the 64 street level used here.
        return p.isFallFlying() || p.getAbilities().flying || (!p.onGround() && p.getY() > 94);
    }

    /**
     * Try to plan a diving strike at the hunted player: straight in when
     * already lined up, otherwise along the cardinal direction closest to it,
     * skipping any path near a guarded area.
     */
    private void planDive(Vec3 head) {
        // nextDive is pushed back 40 ticks first, so each return with no dive leaves a retry
        // scheduled.
        nextDive = tickCount + 40; // the next attempt, not the next dive
        Player near = hunted(head, 140 * 140);
        if (near == null) return;
        // The target is led by 12 ticks of its own motion sideways, and 4 ticks vertically.
        Vec3 player = near.position().add(near.getDeltaMovement().multiply(12, 4, 12));
        Vec3 to = player.subtract(head);
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        boolean at = airborne(near);
        // Strike just above a flyer, at skimming height over a target on foot.
        double ground = 64;
        double laySky = at ? Math.max(player.y + 1, ground + 9) : Math.max(player.y + SKIM_HEIGHT, ground + SKIM_HEIGHT);

        // Candidate dive directions: straight at the target when it lies ahead,
        // and for a target on foot the four cardinals, best aligned first.
        List<Vec3> pressd = new ArrayList<>();
        // A straight-in line is only taken when the target is at least 24 blocks away and not much
        // behind the heading.
        boolean heading = flat >= 24 && to.normalize().dot(dir) >= -0.25;
        Vec3 pointAt = flat < 1e-3 ? new Vec3(1, 0, 0) : new Vec3(to.x / flat, 0, to.z / flat);
        if (heading) pressd.add(pointAt);
        if (!at) {
            List<Vec3> presses = new ArrayList<>(List.of(
                    new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)));
            // Sorts the cardinals by alignment with the target, best first.
            presses.sort((a, b) -> Double.compare(b.dot(pointAt), a.dot(pointAt)));
            pressd.addAll(presses);
        }
        for (int k = 0; k < pressd.size(); k++) {
            Vec3 pressIn = pressd.get(k);
            boolean line = heading && k == 0;

            // Strike spot just past the target; a target on foot also gets a
            // skim leg along the ground before the climb out.
            Vec3 strike = new Vec3(player.x, laySky, player.z).add(pressIn.scale(5));
            // Without a direct line, the dive enters 72 blocks back and 46 up from the target,
            // along the chosen direction.
            Vec3 enter = line ? head : new Vec3(player.x, laySky + 46, player.z).subtract(pressIn.scale(72));
            double skimAt = at ? Double.NaN : SKIM_RUN;
            Vec3 skim = Double.isNaN(skimAt) ? null : strike.add(pressIn.scale(skimAt));
            Vec3 end = (skim == null ? strike : skim).add(pressIn.scale(50)).add(0, at ? 14 : 34, 0);
            if (CityDamage.guardedNear(new AABB(enter, strike).inflate(10.6))
                    || CityDamage.guardedNear(new AABB(strike, end).inflate(10.6))) {
                continue;
            }

            route.clear();
            if (!line) route.add(enter);
            route.add(strike);
            if (skim != null) route.add(skim);
            route.add(end);
            // With a skim, the route before the strike is enter, strike, skim, end, so the strike
            // is flown while three remain. Without one, it is two.
            strikeLeft = skim != null ? 3 : 2;
            skimLeft = skim != null ? 2 : -1;
            lowLeg = -1;
            routeLeft = route.size();
            routeUntil = tickCount + (line ? 320 : 520);
            diving = true;
            // A far-off time keeps planDive from firing mid-dive; the route advance or its end
            // sets the real next dive.
            nextDive = tickCount + 1_000_000; // rescheduled when this dive ends
            level().playSound(null, head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 9f, 0.75f);
            level().playSound(null, head.x, head.y, head.z, SoundEvents.PHANTOM_SWOOP,
                    SoundSource.HOSTILE, 6f, 0.4f);
            return;
        }
    }

    /**
     * The tail lash: while it is swinging, the tail segments carve through the
     * blocks they sweep.
     */
    private void lashTick(ServerLevel server, boolean on) {
        entityData.set(LASH, on);
        // Carving runs only once the lash is swinging at 0.4 or more, and on every other tick.
        if (lash < 0.4f || tickCount % 2 != 0) return;
        // Every other segment from 11 back to the tail tip.
        for (int i = 11; i < SEGMENTS; i += 2) {
            Vec3 c = seg[i];
            if (c == null) continue;
            Vec3 prev = segO[i] == null ? c : segO[i];
            Vec3 swept = new Vec3(c.x - prev.x, 0, c.z - prev.z);
            CityDamage.carve(server, c, RADIUS[i] + 1.3, null, LASH_MAX, 2, swept.scale(0.5));
        }
        if (tickCount % 24 == 0) {
            Vec3 strikeAt = seg[15];
            if (strikeAt != null) {
                server.playSound(null, strikeAt.x, strikeAt.y, strikeAt.z,
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 4f, 0.4f);
            }
        }
    }

    /** Top of the built surface along a street segment (rooftop clearance). */
    private double roofs(double ax, double az, double bx, double bz) {
        // The roof height starts at 124, so cruise is never lower than 140.
        double top = 124;
        int steps = (int) Math.max(4, Math.abs(bz - az) / 10);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double w = 24; // sample across the line on both sides
            for (int s2 = (int) -w; s2 <= (int) w; s2 += 12) {
                BlockPos at = BlockPos.containing(Mth.lerp(t, ax, bx) + s2, 0,
                        Mth.lerp(t, az, bz));
                if (!level().isLoaded(at)) {
                    // An unloaded column counts as a 174-block roof, so it climbs over what it
                    // cannot see.
                    top = Math.max(top, 174);
                } else {
                    top = Math.max(top, level().getHeight(
                            Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()));
                }
            }
        }
        // 12 blocks are kept below the build limit, so the apex always stays inside the world.
        return Math.min(top, level().getMaxBuildHeight() - 12);
    }

    @Nullable
    private Player nearestPlayer(Vec3 from, double rangeSq) {
        Player best = null;
        double bd = rangeSq;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(from);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** Drops a pair of warriors from both flanks of a random body segment,
     *  rappelling from it. */
    private void dropPair() {
        if (!(level() instanceof ServerLevel server)) return;
        // Segments 3 to 8 are used so that i − 1 and i + 1 always exist.
        int i = 3 + random.nextInt(6);
        Vec3 c = seg[i];
        Vec3 fwd = seg[i - 1].subtract(seg[i + 1]).normalize();
        Vec3 out = new Vec3(-fwd.z, 0, fwd.x);
        if (out.lengthSqr() < 1e-4) out = new Vec3(1, 0, 0);
        out = out.normalize();
        for (int s = -1; s <= 1; s += 2) {
            // Just outside the hull on this flank, a little below the centre line.
            Vec3 at = c.add(out.scale(s * (RADIUS[i] + 1.0))).subtract(0, 1.2, 0);
            ChitauriEntity one = ChitauriInvasion.drop(server, at,
                    out.scale(s * 0.3).add(fwd.scale(speed * 0.3)));
            if (one != null) one.rappel(this, i, s);
            server.sendParticles(new DustParticleOptions(
                    new Vector3f(0.6f, 0.45f, 1f), 1.6f), at.x, at.y, at.z, 10, 0.4, 0.4, 0.4, 0);
        }
        server.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 3f, 0.5f);
    }

    private void weapons() {
        Vec3 head = centre();
        Vec3 fwd = this.dir;

        // Maw volley: the maw opens wide and fires a short burst at the hunted player.
        if (volleyLeft > 0) {
            if (tickCount >= volleyAt) {
                Player near = hunted(head, 90 * 90);
                if (near != null) {
                    Vec3 mouth = head.add(fwd.scale(3.2)).subtract(0, 0.6, 0);
                    Vec3 aim = near.position().add(0, near.getBbHeight() * 0.5, 0)
                            .add(near.getDeltaMovement().scale(8)); // a little lead
                    // Each maw shot goes through ChitauriShotEntity.fire with damage scaled by
                    // harm, which grows by 0.15 per extra fighter.
                    ChitauriShotEntity.fire(this, mouth, aim, 1, LASER_DAMAGE * harm, 2.2, 1.6);
                }
                volleyLeft--;
                volleyAt = tickCount + 4;
                if (volleyLeft == 0) {
                    entityData.set(MAW_OPEN, 0f);
                    nextVolley = tickCount + 40 + random.nextInt(30);
                }
            }
        } else if (tickCount >= nextVolley) {
            Player near = hunted(head, 80 * 80);
            if (near != null) {
                Vec3 to = near.getEyePosition().subtract(head);
                // It fires only when the target is within about 78° of the heading and in clear
                // sight from in front of the maw.
                if (to.normalize().dot(fwd) > 0.2
                        && sees(head.add(fwd.scale(4)), near.getEyePosition())) {
                    entityData.set(MAW_OPEN, 1f);
                    volleyLeft = 4 + random.nextInt(3);
                    volleyAt = tickCount + 14; // short wind-up
                    level().playSound(null, head.x, head.y, head.z, SoundEvents.WARDEN_SONIC_BOOM,
                            SoundSource.HOSTILE, 3f, 0.6f);
                } else {
                    nextVolley = tickCount + 10; // nothing in the lane: look again soon
                }
            } else {
                nextVolley = tickCount + 20;
            }
        }

        // Flank guns: shots from random body segments at players in sight.
        if (tickCount >= nextFlank) {
            nextFlank = tickCount + 8 + random.nextInt(10);
            int burst = random.nextInt(3) == 0 ? 2 : 1;
            for (int b = 0; b < burst; b++) {
                // Flank shots come from segments 2 to 10.
                int i = 2 + random.nextInt(9);
                Vec3 c = seg[i];
                if (c == null) continue;
                Player near = hunted(c, 56 * 56);
                if (near == null || !sees(c, near.getEyePosition())) continue;
                Vec3 out = near.getEyePosition().subtract(c).normalize().scale(RADIUS[i] + 0.6);
                ChitauriShotEntity.fire(this, c.add(out), near.position()
                        .add(0, near.getBbHeight() * 0.6, 0), 0, FLANK_DAMAGE * harm, 2.4, 1.4);
            }
        }
    }

    private boolean sees(Vec3 from, Vec3 to) {
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Contact damage: the head bites, the body batters; each target at most
     *  once per 20 ticks. */
    private void contact() {
        if (!(level() instanceof ServerLevel server)) return;
        if (tickCount % 2 != 0) return;
        Vec3 head = centre();
        AABB scan = new AABB(head, head).inflate(8);
        for (Vec3 s : seg) if (s != null) scan = scan.minmax(new AABB(s, s).inflate(4));
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, scan,
                e -> !ChitauriShotEntity.friendly(e) && e.isAlive()
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())))) {
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Integer last = struck.get(e.getUUID());
            // The 20-tick cooldown is per entity and counts bites and body hits alike.
            if (last != null && tickCount - last < 20) continue;
            // The player holding on is not hit.
            if (tickCount < dragUntil && e.getUUID().equals(dragger)) continue;
            // The bite reach grows by one block during a dive.
            if (c.distanceTo(head) < RADIUS[0] + (diving ? 3 : 2)) {
                struck.put(e.getUUID(), tickCount);
                e.hurt(damageSources().mobAttack(this), BITE_DAMAGE * harm);
                Vec3 throwt = dir.scale(1.4).add(0, 0.6, 0);
                e.push(throwt.x, throwt.y, throwt.z);
                e.hurtMarked = true;
                level().playSound(null, c.x, c.y, c.z, SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 2f, 0.7f);
            } else if (!(skimming && e instanceof Player)) { // a skim spares players' body contact
                for (int i = 0; i < SEGMENTS; i++) {
                    if (seg[i] == null) continue;
                    if (c.distanceTo(seg[i]) < RADIUS[i] + 0.9) {
                        struck.put(e.getUUID(), tickCount);
                        e.hurt(damageSources().mobAttack(this), BODY_DAMAGE * harm);
                        Vec3 away = c.subtract(seg[i]).normalize().scale(1.1);
                        e.push(away.x, Math.max(0.3, away.y), away.z);
                        e.hurtMarked = true;
                        break;
                    }
                }
            }
        }
        // Entries older than 40 ticks are dropped every 200 ticks so the map does not grow
        // unbounded.
        if (tickCount % 200 == 0) struck.values().removeIf(t -> tickCount - t > 40);
    }

    // === health bar ===

    private void bar() {
        if (!(level() instanceof ServerLevel server)) return;
        if (tickCount % 10 != 0) return;
        // The bar is built lazily and dropped on crash and removal.
        if (bar == null) {
            bar = new ServerBossEvent(Component.translatable("entity.melmelix.chitauri_leviathan"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        }
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        Vec3 head = centre();
        for (ServerPlayer p : server.players()) {
            boolean near = p.position().distanceToSqr(head) < BAR_RANGE * BAR_RANGE;
            if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
            else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
        }
        // A copy is iterated, since removePlayer changes the set.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (p.level() != level() || p.isRemoved()) bar.removePlayer(p);
        }
    }

    // === damage ===

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return hurtFromPart(null, source, amount);
    }

    /**
     * The damage entry: whole-body hits arrive with a null part and are
     * attributed to a recently aimed part or the nearest part to the source.
     * Vents take extra damage, armoured segments half, the head more and the
     * open maw most. Every hit is capped to a share of max health.
     */
    boolean hurtFromPart(@Nullable LeviathanPart part, DamageSource source, float amount) {
        // Once it is falling or down it takes no damage at all, so a second crash cannot be
        // started by damage.
        if (level().isClientSide || amount <= 0 || !solid()) return false;
        Entity attacker = source.getEntity();
        if (attacker != null && ChitauriShotEntity.friendly(attacker)) {
            return false; // no friendly fire
        }
        // Environmental damage does nothing.
        if (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.FLY_INTO_WALL)
                || source.is(DamageTypes.FALLING_BLOCK)) return false;
        // Void and kill damage skip the multipliers and the cap, so these can always finish it.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.is(DamageTypes.GENERIC_KILL)) {
            return super.hurt(source, amount);
        }

        // A hit with no part is credited to the part aimed at during this tick or the one before,
        // else to the part nearest the source; -1 is the head and -2 means no part, which takes
        // the plain multiplier of 1.
        int part2 = part != null ? part.index
                : (tickCount - aimTick <= 1 ? aimPart : guessPart(source));
        // The aim is cleared on every hit, so one swing can steer the attribution of only one hit.
        aimPart = -2; // the aim is spent; a stale swing must not credit the next hit

        float mult = part2 == -1 ? ((entityData.get(MAW_OPEN) > 0.5f) ? MAW : HEAD)
                : part2 >= 0 ? (vent(part2) ? WEAK : ARMOUR) : 1f;
        // Gamma-formed attackers never deal less than full damage, and heavy
        // blows build up toward knocking it down.
        boolean gamma = attacker instanceof Player gp && GammaForm.formed(gp);
        if (gamma) {
            mult = Math.max(1f, mult);
            // Only blows of at least GAMMA_HEAVY count toward the reel, and each adds at most 1. A
            // 150 blow adds about 0.54, so one 280 blow and one more heavy blow reach REEL_DOWN.
            if (amount >= GAMMA_HEAVY) reel(Math.min(1f, amount / 280f));
        }
        // The cap applies after the multiplier. With base health 900 and one fighter, a hit is
        // capped at 54, or 108 for a gamma-formed attacker.
        float capped = Math.min(amount * mult, getMaxHealth() * (gamma ? GAMMA_CAP : HIT_CAP));

        if (level() instanceof ServerLevel server) {
            Vec3 at = part2 >= 0 && seg[part2] != null ? seg[part2] : centre();
            if (part2 >= 0 && vent(part2)) {
                server.sendParticles(new DustParticleOptions(
                        new Vector3f(0.75f, 0.55f, 1f), 2f), at.x, at.y - 1, at.z, 14, 0.8, 0.5, 0.8, 0);
                server.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.HOSTILE, 2f, 0.6f);
            } else if (part2 == -1) {
                server.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        at.x, at.y + 1, at.z, 4, 0.8, 0.5, 0.8, 0.1);
            } else if (part2 >= 0) {
                server.sendParticles(ParticleTypes.CRIT,
                        at.x, at.y, at.z, 6, 0.6, 0.6, 0.6, 0.1);
                if (random.nextInt(3) == 0) {
                    server.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 0.6f, 1.6f);
                }
            }
        }
        return super.hurt(source, capped);
    }

    /** Fallback for damage with no hitscan attribution: nearest part to the
     *  source (-1 for the head), if it is close at all. */
    private int guessPart(DamageSource source) {
        Entity cause = source.getDirectEntity();
        Vec3 from = cause != null && cause != source.getEntity() ? cause.position()
                : source.getSourcePosition();
        if (from == null) return -2;
        int best = -1;
        double bd = from.distanceToSqr(centre());
        for (int i = 0; i < SEGMENTS; i++) {
            if (seg[i] == null) continue;
            double d = from.distanceToSqr(seg[i]);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        // A source more than 12 blocks from every part gets no part and no multiplier.
        return bd < 12 * 12 ? best : -2;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Nothing knocks it back.
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    /** Movement is set directly each tick; vanilla physics must not argue. */
    @Override
    public void travel(Vec3 input) {
    }

    @Override
    public boolean isPickable() {
        return solid();
    }

    @Override
    public boolean causeFallDamage(float distance, float mult, DamageSource source) {
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // die can be reached more than once; crash and beastDown run only on the first, live call.
        boolean fresh = !isRemoved() && !this.dead;
        Entity attacker = source.getEntity();
        super.die(source);
        if (!fresh || level().isClientSide) return;
        // The killer is taken from the damage source first, then from the kill credit.
        this.killer = attacker instanceof ServerPlayer sp ? sp : getKillCredit() instanceof ServerPlayer sp2 ? sp2 : null;
        crash();
        if (level() instanceof ServerLevel server) {
            ChitauriInvasion.beastDown(server, this, killer);
        }
    }

    @Override
    protected void tickDeath() {
        // deathTime is held at 10, below the value at which the vanilla death removes the entity,
        // so the wreck stays until crashTick removes it.
        this.deathTime = Math.min(this.deathTime + 1, 10);
    }

    @Override
    public boolean slay() {
        if (!solid() || level().isClientSide) return false;
        this.invulnerableTime = 0;
        // This goes to the vanilla hurt, skipping the cap and the attribution in hurtFromPart.
        super.hurt(damageSources().genericKill(), Float.MAX_VALUE);
        return true;
    }

    public void sever() {
        // Severing only works from flight; a crash already under way is not started again.
        if (state() != FLYING || level().isClientSide) return;
        this.severed = true;
        crash();
    }

    public boolean severed() {
        return severed;
    }

    // === crash ========================================================

    /**
     * Start the crash: it stops fighting and falls; the fall, impact and
     * burning wreck run in {@link #crashTick}.
     */
    private void crash() {
        // Clear any grounded or dragged state before falling.
        entityData.set(GROUNDED, false);
        groundedUntil = 0;
        dragUntil = 0;
        entityData.set(STATE, FALLING);
        entityData.set(MAW_OPEN, 0.6f);
        entityData.set(PORTS, false);
        stateTicks = 0;
        if (bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
        Vec3 at = centre();
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 8f, 0.35f);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_BREAK_BLOCK,
                SoundSource.HOSTILE, 4f, 0.5f);
    }

    private void crashTick() {
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 head = centre();

        if (state() == FALLING) {
            dir = turnToward(dir, new Vec3(dir.x, -0.85, dir.z).normalize(), 0.03);
            // Falling speed builds by 0.03 per tick, up to 1.25.
            speed = Math.min(1.25, speed + 0.03);
            Vec3 next = head.add(dir.scale(speed));
            // Look ahead a head's radius for whatever it is about to hit.
            Vec3 probe = next.add(dir.scale(RADIUS[0]));
            BlockHitResult hit = level().clip(new ClipContext(head, probe,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            boolean inCity = NycCity.inSet(next.x, next.z)
                    && NycCity.here(level(), next.x, next.z);
            // In the city it bores through wreckable blocks, up to a total budget.
            boolean bore = inCity && hit.getType() == HitResult.Type.BLOCK && fallCarved < FALL_TOTAL
                    && CityDamage.wreckable(level(), hit.getBlockPos());
            boolean blocked = hit.getType() == HitResult.Type.BLOCK && !bore;
            // It lands on a solid block, at street level in the city, or near
            // the bottom of the world.
            boolean grounded = blocked
                    || (inCity && next.y - RADIUS[0] * 0.7 <= 64.5)
                    || next.y <= server.getMinBuildHeight() + 2;

            if (bore && !grounded) {
                int mined = CityDamage.carve(server, next.add(dir.scale(1.2)),
                        RADIUS[0] + 1.1, dir, FALL_MAX, 4, dir.scale(speed * 0.4).add(0, 0.2, 0));
                fallCarved += mined;
                // Deep bores start fires and throw explosions.
                if (mined > 20 && stateTicks % 6 == 0) CityDamage.burn(server, next, 900 + random.nextInt(600));
                if (mined > 8 && stateTicks % 2 == 0) {
                    server.sendParticles(ParticleTypes.EXPLOSION,
                            next.x, next.y, next.z, 2, 2.0, 1.0, 2.0, 0);
                    server.playSound(null, next.x, next.y, next.z, SoundEvents.WITHER_BREAK_BLOCK,
                            SoundSource.HOSTILE, 2.5f, 0.5f);
                }
                speed = Math.max(0.6, speed - 0.04); // digging in slows it
            }
            // After 400 ticks of falling it impacts wherever it is, so a fall cannot go on
            // forever.
            if (grounded || stateTicks > 400) {
                // Impact: blast, crater and fire, then it lies down.
                Vec3 rest = blocked ? hit.getLocation() : next;
                impact(server, rest);
                CityDamage.carve(server, rest.add(0, 1, 0), CRATER, null, CRATER_MAX, 18,
                        new Vec3(0, 0.55, 0));
                CityDamage.burn(server, rest.add(0, 1, 0), 1800);
                entityData.set(STATE, DOWN);
                stateTicks = 0;
                impacted = true;
                // Back the head off the impact point and rest it on the crater.
                setPos(rest.x - dir.x * RADIUS[0],
                        rest.y - HALF + RADIUS[0] * 0.6,
                        rest.z - dir.z * RADIUS[0]);
            } else {
                setPos(next.x, next.y - HALF, next.z);
                face(dir);
            }

            if (stateTicks % 3 == 0) {
                // Sparks come from segments 2 to 13, away from the head and tail tips.
                Vec3 spark = seg[2 + random.nextInt(SEGMENTS - 4)];
                if (spark != null) {
                    server.sendParticles(ParticleTypes.EXPLOSION,
                            spark.x, spark.y, spark.z, 1, 1.0, 1.0, 1.0, 0);
                    server.playSound(null, spark.x, spark.y, spark.z,
                            SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 3f, 0.7f);
                }
            }
            return;
        }

        // DOWN: fires along the body, a short slide, then the wreck goes.
        if (stateTicks == 30) {
            for (int i = 3; i < SEGMENTS; i += 4) {
                if (seg[i] != null) CityDamage.burn(server, seg[i], 900);
            }
        }
        if (stateTicks < 24) {
            // Still sliding out of the impact to a standstill.
            double glide = speed * (1 - stateTicks / 24.0) * 0.6;
            Vec3 level = new Vec3(dir.x, 0, dir.z);
            if (level.lengthSqr() > 1e-4) {
                Vec3 next = position().add(level.normalize().scale(glide));
                if (glide > 0.15) CityDamage.carve(server, next.add(0, HALF, 0).add(level.normalize().scale(RADIUS[0])),
                        RADIUS[0] + 1, level.normalize(), 48, 2, level.normalize().scale(0.3));
                BlockPos under = BlockPos.containing(next.add(0, HALF, 0));
                // The slide only moves into loaded air, so the wreck never enters solid blocks.
                if (level().isLoaded(under) && level().getBlockState(under).isAir()) {
                    setPos(next.x, next.y, next.z);
                }
            }
            if (stateTicks % 4 == 0) {
                Vec3 at = centre();
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.GRAY_CONCRETE.defaultBlockState()), at.x, at.y - 1, at.z, 30, 2, 0.5, 2, 0.3);
            }
        }
        // The wreck lies for LIE_TICKS after impact, then is removed.
        if (stateTicks > LIE_TICKS) {
            // A last burst of smoke, then the wreck is removed.
            for (Vec3 s : seg) if (s != null) {
                server.sendParticles(ParticleTypes.LARGE_SMOKE,
                        s.x, s.y, s.z, 8, 1.2, 0.8, 1.2, 0.02);
                server.sendParticles(new DustParticleOptions(
                        new Vector3f(0.35f, 0.3f, 0.3f), 3f), s.x, s.y, s.z, 6, 1.2, 0.8, 1.2, 0);
            }
            level().playSound(null, head.x, head.y, head.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 3f, 0.4f);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** The crash impact: blast effects and damage around the point. */
    private void impact(ServerLevel server, Vec3 at) {
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.EXPLOSION,
                at.x, at.y + 1, at.z, 12, 4, 2, 4, 0);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.GRAY_CONCRETE.defaultBlockState()),
                at.x, at.y + 0.5, at.z, 160, 4, 1.5, 4, 0.5);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.IRON_BLOCK.defaultBlockState()),
                at.x, at.y + 1, at.z, 80, 3, 2, 3, 0.6);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.x, at.y + 1, at.z, 30, 4, 1, 4, 0.04);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 10f, 0.5f);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 6f, 0.4f);
        server.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 6f, 0.6f);
        // Damage and fling everything within 11 blocks, less with distance.
        for (LivingEntity e : server.<LivingEntity>getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(11), e -> !ChitauriShotEntity.friendly(e) && e.isAlive())) {
            double d = e.position().distanceTo(at);
            if (d < 11) {
                // Falls off linearly: 12 damage at the centre, 6 at 5.5 blocks, none at 11.
                float k = (float) (1 - d / 11);
                e.hurt(damageSources().mobAttack(this), 12f * k);
                Vec3 throwt = e.position().subtract(at).normalize().scale(1.2 * k);
                e.push(throwt.x, 0.5 * k, throwt.z);
                e.hurtMarked = true;
            }
        }
    }

    private void smokeTrail() {
        // Three smoke puffs per client tick while falling, one once down.
        int n = state() == FALLING ? 3 : 1;
        for (int i = 0; i < n; i++) {
            Vec3 s = seg[random.nextInt(SEGMENTS)];
            if (s == null) continue;
            double r = RADIUS[0];
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    s.x + (random.nextDouble() - 0.5) * r, s.y + random.nextDouble() * r,
                    s.z + (random.nextDouble() - 0.5) * r, 0, 0.06, 0);
            if (state() == FALLING || stateTicks < 120) { // flames while falling and shortly after
                level().addParticle(ParticleTypes.FLAME,
                        s.x + (random.nextDouble() - 0.5) * r, s.y,
                        s.z + (random.nextDouble() - 0.5) * r, 0, 0.03, 0);
            }
        }
    }

    // === lifecycle ====================================================

    @Override
    public void remove(RemovalReason reason) {
        if (bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
        super.remove(reason);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (bar != null) bar.removePlayer(player);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // 400 blocks, well past the usual entity render range, since the body is over 50 blocks
        // long.
        return distSq < 400.0 * 400.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = getBoundingBox();
        // Each segment adds 4.5 blocks in every direction, which covers the largest hull radius.
        for (Vec3 s : seg) if (s != null) box = box.minmax(new AABB(s, s).inflate(4.5));
        return box;
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved with the world.
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
