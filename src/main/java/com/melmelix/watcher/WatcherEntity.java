package com.melmelix.watcher;

import com.melmelix.npc.Talker;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** The Watcher's body: synced kind, pose and levels, staged movement and turning.
 *
 * <p>It has no goals and no AI; it cannot be hurt, pushed, knocked back or leashed, and it
 * never despawns or changes dimension.
 */
public class WatcherEntity extends PathfinderMob implements Talker {

    // ---- kinds ----
    /** The full character. */
    public static final int FULL = 0;
    /** The hand alone. */
    public static final int HAND = 1;

    // ---- poses ----
    public static final int P_IDLE = 0;
    public static final int P_OBSERVE = 1;
    public static final int P_REACH = 2;
    public static final int P_GRAB = 3;
    public static final int P_STRIKE = 4;
    public static final int P_BLAST = 5;
    public static final int P_HURL = 6;
    public static final int P_BLOCK = 7;
    public static final int P_SPEAK = 8;
    public static final int P_BLESS = 9;
    public static final int P_POINT = 10;
    public static final int P_FAREWELL = 11;
    public static final int P_SWEEP = 12;
    public static final int P_LIFT = 13;

    private static final EntityDataAccessor<Integer> KIND =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> POSE_ID =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> POSE_AT =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> PREV_POSE =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);
    // presence and flare, in percent, clamped to 0..100 (presence starts at 100, flare at 0)
    private static final EntityDataAccessor<Integer> PRESENCE =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLARE =
        SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.INT);

    /** Players this entity is sent to; empty means everyone. */
    public final java.util.Set<java.util.UUID> viewers = new java.util.HashSet<>();

    // staging movement: the body glides between points and turns gradually instead of
    // snapping
    private net.minecraft.world.phys.Vec3 glideTo;
    private double glideSpeed;
    private net.minecraft.world.phys.Vec3 look;

    public WatcherEntity(EntityType<? extends WatcherEntity> type, Level level) {
        super(type, level);
        setInvulnerable(true);
        setNoGravity(true);
        setNoAi(true);
        // With noPhysics set, setPos in tick moves the body through blocks, with no collision.
        noPhysics = true;
        noCulling = true;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 1000.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, FULL);
        builder.define(POSE_ID, P_IDLE);
        builder.define(POSE_AT, 0L);
        builder.define(PREV_POSE, P_IDLE);
        builder.define(PRESENCE, 100);
        builder.define(FLARE, 0);
    }

    public WatcherEntity kind(int kind) {
        this.entityData.set(KIND, kind);
        return this;
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int pose() {
        return this.entityData.get(POSE_ID);
    }

    public int prevPose() {
        return this.entityData.get(PREV_POSE);
    }

    /** Ticks (fractional) since the current pose began. */
    public float poseAge(float partial) {
        // The partial tick is added so the value stays smooth between ticks. For example, a pose
        // set at time 1000 gives 4.5 at time 1004 with partial 0.5.
        return (level().getGameTime() - this.entityData.get(POSE_AT)) + partial;
    }

    /** Drop into a pose. Re-sending the current pose is a no-op once a pose has been
     * started. */
    public void pose(int pose) {
        // POSE_AT is 0 only before any pose has been set, so the first call always runs, even when
        // the pose asked for equals the default P_IDLE.
        if (pose() == pose && this.entityData.get(POSE_AT) != 0L) return;
        // PREV_POSE has to be written before POSE_ID is overwritten, otherwise it would record the
        // new pose instead of the one being left.
        this.entityData.set(PREV_POSE, pose());
        this.entityData.set(POSE_ID, pose);
        // The game time is stored as the pose's start, and poseAge measures from it; a pose set at
        // game time 0 would look unstarted to the check above.
        this.entityData.set(POSE_AT, level().getGameTime());
    }

    /** Force a pose even when it equals the current one, restarting it. */
    public void repose(int pose) {
        // Unlike pose, this restarts the clock even for the same pose, and PREV_POSE then equals
        // the pose being replayed.
        this.entityData.set(PREV_POSE, pose());
        this.entityData.set(POSE_ID, pose);
        this.entityData.set(POSE_AT, level().getGameTime());
    }

    /** Presence in percent, 0..100. */
    public int presence() {
        return this.entityData.get(PRESENCE);
    }

    public void presence(int p) {
        // Out-of-range values are clamped rather than rejected: -5 is stored as 0 and 250 as 100.
        this.entityData.set(PRESENCE, Math.max(0, Math.min(100, p)));
    }

    /** Flare in percent, 0..100. */
    public int flare() {
        return this.entityData.get(FLARE);
    }

    public void flare(int f) {
        this.entityData.set(FLARE, Math.max(0, Math.min(100, f)));
    }

    /** Move and turn the body at once, including last tick's rotation, and stop any glide. */
    public void place(net.minecraft.world.phys.Vec3 at, float yaw) {
        // The pitch is fixed at 0, since only yaw is staged.
        moveTo(at.x, at.y, at.z, yaw, 0f);
        setYRot(yaw);
        // The previous-tick head and body rotations are set too, so the renderer does not sweep
        // from the old angle on the next frame.
        this.yHeadRotO = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;
        // Clearing glideTo stops tick from pulling the body back toward an old glide target after
        // a teleport.
        this.glideTo = null;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Ease toward {@code to} at up to {@code speed} blocks/tick; advanced in {@link #tick}. */
    public void glide(net.minecraft.world.phys.Vec3 to, double speed) {
        this.glideTo = to;
        this.glideSpeed = speed;
    }

    public boolean gliding() {
        return this.glideTo != null;
    }

    /** Turn toward {@code at} by at most 14° per tick, keeping on it every tick after. */
    public void face(net.minecraft.world.phys.Vec3 at) {
        this.look = at;
        turnTo(at);
    }

    private void turnTo(net.minecraft.world.phys.Vec3 at) {
        if (at == null) return;
        // atan2 of the z and x offsets gives the angle from the +x axis, and the 90° shift turns
        // it into entity yaw, where 0 faces +z. A target straight along +z gives 90 - 90 = 0.
        final float yaw = (float) (
            Math.toDegrees(Math.atan2(at.z - getZ(), at.x - getX())) - 90.0);
        final float cur = getYRot();
        // The difference is wrapped into -180..180 so the turn takes the short way round. Going
        // from 170 to -170 is a 20° step, not a 340° one.
        final float d = net.minecraft.util.Mth.wrapDegrees(yaw - cur);
        // Each call moves at most 14°, so a 90° turn takes 7 ticks.
        final float next = cur + net.minecraft.util.Mth.clamp(d, -14f, 14f);
        setYRot(next);
        this.yHeadRot = next;
        this.yBodyRot = next;
    }

    @Override
    public void tick() {
        super.tick();
        // Motion is cleared every tick, on both sides, so nothing outside the glide can drift the
        // body.
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // The client only spawns particles and returns; gliding and turning run on the server
        // alone and reach clients through position sync.
        if (level().isClientSide) {
            if (kind() == FULL && presence() > 20 && random.nextInt(4) == 0) {
                // end-rod motes drifting up around the full body
                final double a = random.nextDouble() * Math.PI * 2;
                level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    getX() + Math.cos(a) * 0.8, getY() + 0.3 + random.nextDouble() * 2.4,
                    getZ() + Math.sin(a) * 0.8, 0, 0.012, 0);
            }
            return;
        }
        // advance the glide each tick, snapping onto the target once close enough
        if (this.glideTo != null) {
            final net.minecraft.world.phys.Vec3 d = this.glideTo.subtract(position());
            final double len = d.length();
            // Within 0.05 blocks the body snaps onto the target and the glide ends, because the
            // shrinking step would otherwise keep creeping toward it.
            if (len < 0.05) {
                setPos(this.glideTo.x, this.glideTo.y, this.glideTo.z);
                this.glideTo = null;
            } else {
                // the step shrinks with the distance remaining, capped by the glide speed
                final double step = Math.min(this.glideSpeed, Math.max(0.02, len * 0.18));
                final net.minecraft.world.phys.Vec3 n = position().add(d.scale(step / len));
                setPos(n.x, n.y, n.z);
            }
        }
        // look stays set after face(), so the body keeps turning toward that point each tick until
        // it is reached.
        if (this.look != null) turnTo(this.look);
    }

    /** Only listed viewers are sent this entity; an empty list means everyone. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // The check compares UUIDs, so a listed player still matches after reconnecting.
        return this.viewers.isEmpty() || this.viewers.contains(player.getUUID());
    }

    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        return net.minecraft.network.chat.Component.translatable("entity.melmelix.watcher");
    }

    @Override
    public net.minecraft.network.chat.Component speakerName() {
        return getTypeName();
    }

    @Override
    public void choose(ServerPlayer p, int choice) {
        WatcherTalk.chose(p, this, choice);
    }

    @Override
    public void skipDialogue(ServerPlayer p) {
        WatcherTalk.skipped(p, this);
    }

    @Override
    protected void registerGoals() {
        // intentionally empty
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(net.minecraft.world.entity.Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(net.minecraft.world.level.Level from, net.minecraft.world.level.Level to) {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }
}
