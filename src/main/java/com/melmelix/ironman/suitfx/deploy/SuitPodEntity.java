package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.client.LowPerf;
import com.melmelix.flight.Flight;
import com.melmelix.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A suit pod that flies in to the player, deploys the suit onto them, can collect
 * it again, and then departs.
 *
 * <p>One life in four stages: ARRIVE, OPEN, COLLECT, DEPART. The server drives the
 * position each tick; clients only add particles, timed by a local clock kept in
 * step with the synced timer.
 */
public class SuitPodEntity extends Entity {

    public static final int DEPART_TICKS = 50;
    public static final int COLLECT_TICKS = 24;

    // Start distance and height of the approach, relative to the point behind the player.
    public static final double AIR_RANGE = 24.0;
    public static final double AIR_HEIGHT = 5.0;
    public static final double GROUND_RANGE = 46.0;
    public static final double GROUND_HEIGHT = 24.0;
    /** Distance behind the player where the pod settles. */
    public static final double BEHIND = 0.5;

    public enum State { ARRIVE, OPEN, COLLECT, DEPART }

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<String> DESIGN =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> TIER =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> TIMER =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AIR =
            SynchedEntityData.defineId(SuitPodEntity.class, EntityDataSerializers.BOOLEAN);

    /** One pod per player. */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

    private UUID target;
    private Vec3 start;
    private Vec3 control;
    private Vec3 lastSeen;
    private Vec3 seenVel = Vec3.ZERO;
    private float clock;

    public SuitPodEntity(EntityType<? extends SuitPodEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // --- timing in ticks: shorter for higher tiers and for airborne players ---

    public static int approach(int tier, boolean air) {
        if (air) return tier >= 3 ? 4 : tier == 2 ? 5 : 6;
        return tier >= 3 ? 22 : tier == 2 ? 26 : 30;
    }

    public static int deploy(int tier, boolean air) {
        if (air) return tier >= 3 ? 16 : tier == 2 ? 17 : 18;
        return tier >= 3 ? 26 : tier == 2 ? 30 : 34;
    }

    public static boolean airborne(Player p) {
        // Deliberately not plain free-fall: walking off a ledge does not count.
        // Only committed falls (and flight, in every variant) are airborne.
        return !p.onGround() && !p.isInWater() && !p.isPassenger() && !p.onClimbable()
                && (p.fallDistance > 1.0f || p.getDeltaMovement().y < -0.30
                    || p.getAbilities().flying || p.isFallFlying()
                    || Flight.isFlying(p));
    }

    static SuitPodEntity create(ServerLevel level, ServerPlayer player, UUID design, int tier,
                                State state) {
        SuitPodEntity pod = new SuitPodEntity(DeployRegistry.SUIT_POD.get(), level);
        pod.target = player.getUUID();
        pod.entityData.set(TARGET, player.getId());
        pod.entityData.set(DESIGN, design == null ? "" : design.toString());
        pod.entityData.set(TIER, (byte) Mth.clamp(tier, 1, 3));
        boolean air = airborne(player);
        pod.entityData.set(AIR, air);

        // Arrive at the point behind the player (see BEHIND above).
        Vec3 back = backPoint(player.position(), player.yBodyRot);
        pod.lastSeen = player.position();
        pod.seenVel = player.getDeltaMovement();
        if (state == State.ARRIVE) {
            // Start anywhere on a ring around them, then sweep round.
            float bearing;
            if (air) {
                bearing = player.getRandom().nextFloat() * Mth.TWO_PI;
                pod.start = back.add(Mth.cos(bearing) * AIR_RANGE, AIR_HEIGHT,
                        Mth.sin(bearing) * AIR_RANGE);
            } else {
                // Come from behind them, with a jitter of about 100 degrees
                // so it reads as a scatter, not a fixed line.
                float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
                // Bearing in the x/z plane pointing behind the body yaw, in the same angle
                // convention as the ring offsets below, which use cos for x and sin for z.
                float behind = (float) Math.atan2(-Mth.cos(yaw), Mth.sin(yaw));
                // The jitter spans +/- 0.875 rad, about 100 degrees in all.
                bearing = behind + (player.getRandom().nextFloat() - 0.5f) * 1.75f;
                pod.start = back.add(Mth.cos(bearing) * GROUND_RANGE, GROUND_HEIGHT,
                        Mth.sin(bearing) * GROUND_RANGE);
            }
            // A wide arc for ground arrivals, a tight one for air arrivals.
            float side = player.getRandom().nextBoolean() ? 1 : -1;
            double swing = air ? 5.0 : 18.0;
            double lift = air ? 2.0 : 9.0;
            // Control point: the midpoint of start and target, pushed sideways (perpendicular to
            // the bearing, left or right at random) and raised. This makes the Bezier curve
            // instead of a straight dive.
            pod.control = pod.start.add(back).scale(0.5)
                    .add(-Mth.sin(bearing) * swing * side, lift, Mth.cos(bearing) * swing * side);
            pod.moveTo(pod.start.x, pod.start.y, pod.start.z, 0, 0);
        } else {
            // Otherwise start right on the player's back.
            pod.moveTo(back.x, back.y, back.z, player.yBodyRot, -90);
        }
        pod.setState(state);
        ACTIVE.put(player.getUUID(), pod.getId());
        return pod;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The default is DEPART, so a pod without a set state flies off and discards itself.
        builder.define(STATE, (byte) State.DEPART.ordinal());
        builder.define(DESIGN, "");
        builder.define(TARGET, -1);
        builder.define(TIER, (byte) 1);
        builder.define(TIMER, 0);
        builder.define(AIR, false);
    }

    public State state() {
        byte b = entityData.get(STATE);
        // Out-of-range bytes read as DEPART, so a bad sync value makes the pod leave rather than
        // throw.
        return b >= 0 && b < State.values().length ? State.values()[b] : State.DEPART;
    }

    private void setState(State state) {
        entityData.set(STATE, (byte) state.ordinal());
        entityData.set(TIMER, 0);
        clock = 0;
    }

    public int tier() {
        return entityData.get(TIER);
    }

    public boolean air() {
        return entityData.get(AIR);
    }

    public UUID designId() {
        String s = entityData.get(DESIGN);
        try {
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public Player targetPlayer() {
        int id = entityData.get(TARGET);
        return id < 0 ? null : level().getEntity(id) instanceof Player p ? p : null;
    }

    /** Stage clock, partial-tick aware. */
    public float time(float partial) {
        // Clients count their own clock for smooth per-frame timing; the server reads the synced
        // timer.
        return level().isClientSide ? clock + partial : entityData.get(TIMER) + partial;
    }

    public int length() {
        return switch (state()) {
            case ARRIVE -> approach(tier(), air());
            case OPEN -> deploy(tier(), air());
            case COLLECT -> COLLECT_TICKS;
            case DEPART -> DEPART_TICKS;
        };
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Snap the client clock to the server timer once they drift more than three ticks apart.
        if (level().isClientSide && TIMER.equals(key)) {
            // The clock and the timer are both counted from the start of the current state.
            int t = entityData.get(TIMER);
            // Small gaps are tolerated, so every timer packet does not jerk client animation back;
            // setState resets both to 0 together.
            if (Math.abs(t - clock) > 3) clock = t;
        }
    }

    // --- geometry ---

    /** Where a pod waits relative to the player: a short way behind them. */
    public static Vec3 backPoint(Vec3 feet, float bodyYaw) {
        float yaw = bodyYaw * Mth.DEG_TO_RAD;
        return feet.add(Mth.sin(yaw) * BEHIND, 0.0, -Mth.cos(yaw) * BEHIND);
    }

    /** Prediction of the player's feet position after {@code ticks}. */
    Vec3 predict(Vec3 feet, Vec3 vel, boolean falling, int ticks) {
        if (ticks <= 0) return feet;
        if (!falling) {
            // Linear extrapolation, capped shorter for ground arrivals.
            boolean ground = !air();
            // Only 4 ticks of lead for ground arrivals keeps a walking player's turn from flinging
            // the end point far ahead; air arrivals take up to 12.
            return feet.add(vel.scale(ground ? Math.min(ticks, 4) : Math.min(ticks, 12)));
        }
        // Fall with vanilla gravity and drag until a solid block is hit.
        double x = feet.x, y = feet.y, z = feet.z;
        double vx = vel.x, vy = vel.y, vz = vel.z;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // At most 40 simulated ticks, so a long approach or a bottomless fall costs a bounded
        // number of block lookups.
        for (int i = 0; i < Math.min(ticks, 40); i++) {
            double ny = y + vy;
            // The probe cell is the one the next step lands in, so a landing is found one tick
            // early and the returned point is lifted to the top of that block.
            at.set(Mth.floor(x + vx), Mth.floor(ny), Mth.floor(z + vz));
            if (!level().getBlockState(at).getCollisionShape(level(), at).isEmpty()) {
                return new Vec3(x, Math.max(ny, at.getY() + 1.0), z);
            }
            x += vx; y = ny; z += vz;
            // Vanilla entity gravity is applied before drag: subtract 0.08, then keep 98 percent.
            // From rest this gives -0.0784 after one tick and about -0.155 after two.
            vy = (vy - 0.08) * 0.98;
            vx *= 0.91; vz *= 0.91;
        }
        return new Vec3(x, y, z);
    }

    /** Quadratic Bezier from start through control to end. */
    private Vec3 path(Vec3 end, double k) {
        double u = 1.0 - k;
        return start.scale(u * u).add(control.scale(2 * u * k)).add(end.scale(k * k));
    }

    /** Cubic ease: fast start, gentle finish. */
    public static float easeIn(float k) {
        k = Mth.clamp(k, 0, 1);
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Air arrival progress: mostly linear with a quadratic term, so it speeds up toward the end. */
    public static float strike(float k) {
        k = Mth.clamp(k, 0, 1);
        return 0.6f * k + 0.4f * k * k;
    }

    /** True on the tick where t / len first reaches f. */
    private static boolean crossed(int t, int len, float f) {
        // Comparing the previous and current fractions fires exactly once per threshold even when
        // len is short and no tick lands on f exactly. With len 20 and f 0.45, t = 9 fires (0.40 <
        // 0.45, 0.45 >= 0.45).
        return (float) (t - 1) / len < f && (float) t / len >= f;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clock++;
            clientFx();
            return;
        }
        // The timer counts from 1 on the first tick of each state; the checks against t == 1 and t
        // >= length depend on this.
        int t = entityData.get(TIMER) + 1;
        entityData.set(TIMER, t);
        ServerPlayer player = targetServer();

        switch (state()) {
            case ARRIVE -> {
                if (player == null || !player.isAlive() || player.level() != level()
                        || player.isSpectator()) {
                    // With no player to tell, the pod just flies off.
                    leave(null); // fly off rather than hang in the air
                    return;
                }
                Vec3 now = player.position();
                if (lastSeen != null) {
                    // Smoothed velocity: 65 percent of the latest step plus 35 percent of the old
                    // estimate. A step of 1.0 after an estimate of 0 gives 0.65.
                    seenVel = seenVel.scale(0.35).add(now.subtract(lastSeen).scale(0.65));
                }
                lastSeen = now;
                // Pods made in ARRIVE always get a plan in create; this covers a pod that reaches
                // ARRIVE without one.
                if (start == null) {
                    // No flight plan yet: start from the current position.
                    start = position();
                    control = start.add(backPoint(now, player.yBodyRot)).scale(0.5).add(0, 6, 0);
                }
                boolean air = air();
                int length = approach(tier(), air);
                // The falling test is re-read live so a mid-flight fall or landing
                // changes the predicted end point.
                boolean falling = !player.onGround() && !player.isInWater()
                        && !player.getAbilities().flying && !player.isFallFlying()
                        && !Flight.isFlying(player);
                // Aim at where the player will be when the approach runs out (length - t ticks
                // away), so the path bends toward a moving target each tick.
                Vec3 end = backPoint(predict(now, seenVel, falling, length - t), player.yBodyRot);
                float f = (float) t / length;
                Vec3 at = path(end, air ? strike(f) : easeIn(f));
                Vec3 step = at.subtract(position());
                // Attitude follows the velocity, except near the end, where the
                // pod turns to the player's body yaw and a vertical pitch.
                if (f > (air ? 0.7f : 0.75f)) {
                    settle(player.yBodyRot, air ? 0.6f : 0.3f);
                } else {
                    face(step);
                }
                setPos(at);
                if (t == 1) {
                    sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1f, air ? 0.7f : 0.5f);
                    if (air) sound(ModSounds.SUIT_BOOST_START.get(), 1f, 1.1f);
                }
                // Grounded ride: a periodic thruster sound, rising in pitch.
                if (!air && t % 8 == 0) {
                    sound(SoundEvents.FIRECHARGE_USE, 0.35f, 0.7f + 0.3f * f);
                }
                // Latching at t >= length pins the pod to the player, whatever the path reached.
                if (t >= length) {
                    latch(player);
                }
            }
            case OPEN -> {
                if (player == null || !player.isAlive() || player.level() != level()
                        || player.isSpectator()) {
                    leave(player);
                    return;
                }
                // Hang on the player while the suit deploys.
                Vec3 back = backPoint(player.position(), player.yBodyRot);
                setPos(back);
                yRotO = getYRot();
                xRotO = getXRot();
                setYRot(player.yBodyRot);
                setXRot(-90);
                int len = deploy(tier(), air());
                wrapSounds(t, len);
                if (t >= len) {
                    // finish decides whether the suit went on. Only on success is the pod removed
                    // at once; otherwise it flies off visibly.
                    boolean on = PodDeploy.finish(player, this);
                    if (on) {
                        PodDeploy.caught(player, air());
                        discard();
                    } else {
                        // Nothing was put on: fly off.
                        setState(State.DEPART);
                    }
                }
            }
            case COLLECT -> {
                // Hang on the player's back, then depart.
                if (player != null && player.level() == level()) {
                    setPos(backPoint(player.position(), player.yBodyRot));
                    yRotO = getYRot();
                    setYRot(player.yBodyRot);
                    setXRot(-90);
                }
                if (t == 4 || t == 8) {
                    sound(ModSounds.SUIT_SERVO_WHIR.get(), 0.45f, 1.15f);
                }
                if (t == 12 || t == 18) {
                    sound(ModSounds.SUIT_PLATE_CLACK.get(), 0.8f, 0.9f);
                }
                if (t >= COLLECT_TICKS) {
                    setState(State.DEPART);
                    sound(ModSounds.SUIT_PLATE_CLACK.get(), 0.8f, 0.8f);
                    sound(ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.5f, 1.0f);
                }
            }
            case DEPART -> {
                if (t == 1) {
                    sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1f, 0.7f);
                    // Release the lock before the climb so a new pod can be summoned
                    // while this one is still visible.
                    if (target != null) ACTIVE.remove(target, getId());
                    // Turn around once, before the climb starts.
                    setYRot(getYRot() + 180);
                    yRotO = getYRot();
                }
                float yaw = getYRot() * Mth.DEG_TO_RAD;
                Vec3 away = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                // Accelerating climb: the speed grows with the square of the time.
                double speed = 0.10 + t * t * 0.0026;
                setPos(position().add(away.scale(speed)).add(0, speed * 0.9, 0));
                xRotO = getXRot();
                // Lean from vertical toward the flight direction.
                setXRot(Mth.lerp(0.25f, getXRot(), -35f));
                if (t >= DEPART_TICKS) discard();
            }
        }
    }

    private void latch(ServerPlayer player) {
        // Re-check whether the player is in the air at lock-in.
        boolean air = airborne(player) || (!player.onGround() && !player.isInWater());
        entityData.set(AIR, air);
        setState(State.OPEN);
        Vec3 back = backPoint(player.position(), player.yBodyRot);
        setPos(back);
        setYRot(player.yBodyRot);
        setXRot(-90);
        // Lock-in.
        sound(ModSounds.SUIT_PLATE_CLACK.get(), 1f, 0.8f);
        sound(ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.7f, 0.9f);
        sound(ModSounds.SUIT_SERVO_WHIR.get(), 0.5f, 1.2f);
        if (air) {
            sound(SoundEvents.FIRECHARGE_USE, 0.5f, 0.6f);
        }
        // The fall is cleared at lock-in, so the distance fallen during the approach does not
        // count toward later fall damage.
        player.resetFallDistance();
    }

    /** Per piece: the fractions of the deploy at which it starts moving and at which it locks. */
    public static final float[][] WRAP = {
            {0.36f, 0.58f}, {0.38f, 0.60f},
            {0.26f, 0.50f}, {0.28f, 0.52f},
            {0.20f, 0.40f}, {0.14f, 0.40f}, {0.03f, 0.22f},
            {0.34f, 0.58f}, {0.36f, 0.60f},
            {0.48f, 0.70f}, {0.50f, 0.72f},
            {0.62f, 0.86f},
            {0.84f, 1.00f},
    };
    /**
     * Clamp fractions are public, and only readers outside this class use them.
     */
    public static final float CLAMP_IN = 0.10f;
    public static final float CLAMP_FREE = 0.45f;
    public static final float CLAMP_GONE = 0.62f;

    /**
     * Deploy sounds: servo whirs as selected pieces start moving, a clack (or the
     * boot lock) plus a drill as selected pieces lock, and a hydraulic hiss midway.
     */
    private void wrapSounds(int t, int len) {
        // Whirs come from the start fractions of pieces 5, 2, 7, 9 and 11; other pieces start
        // silently.
        for (float f : new float[]{WRAP[5][0], WRAP[2][0], WRAP[7][0], WRAP[9][0], WRAP[11][0]}) {
            if (crossed(t, len, f)) {
                sound(ModSounds.SUIT_SERVO_WHIR.get(), 0.45f, 1f + random.nextFloat() * 0.15f);
            }
        }
        // Index 3 in this list is WRAP[0], which plays the boot lock instead of a clack.
        // Reordering the list changes which piece gets that sound and shifts the rising pitch
        // steps.
        float[] locks = {WRAP[6][1],
                WRAP[5][1], WRAP[2][1], WRAP[0][1],
                WRAP[7][1], WRAP[9][1], WRAP[11][1]};
        for (int i = 0; i < locks.length; i++) {
            if (crossed(t, len, locks[i])) {
                if (i == 3) sound(ModSounds.SUIT_BOOT_LOCK.get(), 0.8f, 1.1f);
                else sound(ModSounds.SUIT_PLATE_CLACK.get(), 0.8f, 0.95f + i * 0.04f);
                sound(ModSounds.SUIT_DRILL.get(), 0.4f, 1f + i * 0.03f);
            }
        }
        if (crossed(t, len, 0.45f)) sound(ModSounds.SUIT_HYDRAULIC_HISS.get(), 0.6f, 1.1f);
    }

    /** Ease toward the player's body yaw and a vertical pitch. */
    private void settle(float bodyYaw, float k) {
        yRotO = getYRot();
        xRotO = getXRot();
        setYRot(Mth.rotLerp(k, getYRot(), bodyYaw));
        setXRot(Mth.lerp(k, getXRot(), -90));
    }

    private void leave(ServerPlayer player) {
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.melmelix.pod.stays")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        setState(State.DEPART);
    }

    private ServerPlayer targetServer() {
        return target != null && level() instanceof ServerLevel sl
                ? sl.getServer().getPlayerList().getPlayer(target) : null;
    }

    private void face(Vec3 v) {
        // Near-zero movement has no usable direction; the current attitude is kept.
        if (v.lengthSqr() < 1.0e-6) return;
        // Yaw follows the convention atan2(-x, z), matching the forward vector built from yaw in
        // clientFx.
        float yaw = (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(v.y, v.horizontalDistance()) * Mth.RAD_TO_DEG);
        yRotO = getYRot();
        xRotO = getXRot();
        setYRot(Mth.rotLerp(0.5f, getYRot(), yaw));
        setXRot(Mth.lerp(0.5f, getXRot(), pitch));
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY() + 1, getZ(), sound, SoundSource.PLAYERS,
                volume, pitch);
    }

    /** Client-only particles, driven by the local clock. */
    private void clientFx() {
        State s = state();
        boolean low = LowPerf.on();
        if (s == State.OPEN) {
            Player p = targetPlayer();
            if (p == null) return;
            // At least 1, so crossed never divides by zero.
            int len = Math.max(1, length());
            int t = Math.round(clock);
            // Air deploys: a nozzle flame and smoke pointing down.
            if (air() && (!low || tickCount % 4 == 0)) {
                Vec3 nozzle = position().add(0, -0.05, 0);
                level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, nozzle.x, nozzle.y, nozzle.z,
                        0, -0.25, 0);
                level().addParticle(ParticleTypes.CLOUD, nozzle.x, nozzle.y - 0.3, nozzle.z,
                        0, -0.05, 0);
            }
            // Lock-in sparks at every piece that just snapped home.
            float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
            for (int i = 0; i < WRAP.length; i++) {
                if (crossed(t, len, WRAP[i][1]) && (!low || i % 3 == 0)) {
                    float[] c = PIECE_AT[i];
                    // Model units are sixteenths of a block, scaled by 0.9375. The x origin is
                    // negated and laid along the player's sideways axis; y is measured down from
                    // 24 units.
                    double side = -c[0] / 16.0 * 0.9375;
                    double y = (24 / 16.0 - c[1] / 16.0) * 0.9375;
                    Vec3 at = p.position().add(
                            Mth.cos(yaw) * side, y, Mth.sin(yaw) * side);
                    for (int k = 0; k < 3; k++) {
                        level().addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                                (random.nextDouble() - 0.5) * 0.3, random.nextDouble() * 0.2,
                                (random.nextDouble() - 0.5) * 0.3);
                    }
                }
            }
            return;
        }
        if (s == State.COLLECT) return;
        // Exhaust trailing the craft while it flies.
        if (low && tickCount % 4 != 0) return;
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        float pitch = getXRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch),
                Mth.cos(yaw) * Mth.cos(pitch));
        Vec3 back = position().add(0, 1.0, 0).subtract(fwd.scale(1.0));
        level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, back.x, back.y, back.z,
                -fwd.x * 0.05, -fwd.y * 0.05, -fwd.z * 0.05);
        level().addParticle(ParticleTypes.CLOUD, back.x, back.y, back.z, 0, 0.01, 0);
        if (s == State.ARRIVE && air()) {
            // Fill the gap along the last tick's movement.
            Vec3 d = position().subtract(xo, yo, zo);
            // Three extra flames at quarter steps back along the last movement keep the fast air
            // approach trail continuous.
            for (int k = 1; k <= 3; k++) {
                Vec3 q = back.subtract(d.scale(k / 4.0));
                level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, q.x, q.y, q.z, 0, 0, 0);
            }
        }
    }

    /** (x, y) model-space origin of each piece, in WRAP order, for the lock-in sparks. */
    private static final float[][] PIECE_AT = {
            {-1.9f, 21.5f}, {1.9f, 21.5f}, {-1.9f, 16f}, {1.9f, 16f},
            {0f, 11f}, {0f, 6f}, {0f, 6f},
            {-6f, 5f}, {6f, 5f},
            {-6f, 10f}, {6f, 10f},
            {0f, -4f}, {0f, -4f},
    };

    // --- one pod per player ---

    public static boolean busy(Player player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide && target != null) {
            // Runs on every removal path, including discard, so the per-player lock never outlives
            // the pod.
            ACTIVE.remove(target, getId());
        }
        super.remove(reason);
    }

    // --- inert physics shell ---

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Pods are never restored from saves; shouldBeSaved is false, and anything loaded anyway
        // discards itself.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {
        }

        /** A player who logs out frees their pod and catch window. */
        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            ACTIVE.remove(event.getEntity().getUUID());
            PodDeploy.SAVED.remove(event.getEntity().getUUID());
        }

        /** Clear all pod state when the server stops. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            ACTIVE.clear();
            PodDeploy.SAVED.clear();
        }

        /** Cancel fall damage inside a saved catch window; the window is used up either way. */
        @SubscribeEvent
        public static void onDamage(LivingIncomingDamageEvent event) {
            // Cheap exit while no player has a catch window.
            if (PodDeploy.SAVED.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            if (!event.getSource().is(DamageTypes.FALL)) return;
            // The window is removed before the expiry check, so one fall hit consumes it even when
            // it has expired.
            Long until = PodDeploy.SAVED.remove(p.getUUID());
            if (until != null && p.server.getTickCount() <= until) {
                event.setCanceled(true);
            }
        }

        /** Drop the catch window once it expires or the player is back on the ground. */
        @SubscribeEvent
        public static void onPlayerTick(PlayerTickEvent.Post event) {
            if (PodDeploy.SAVED.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            Long until = PodDeploy.SAVED.get(p.getUUID());
            // The window also closes on landing with no fall distance, so a landing that took no
            // damage cannot keep it for a later fall.
            if (until != null && (p.server.getTickCount() > until
                    || (p.onGround() && p.fallDistance == 0))) {
                PodDeploy.SAVED.remove(p.getUUID());
            }
        }
    }
}
