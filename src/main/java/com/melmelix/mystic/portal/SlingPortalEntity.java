/*
 * A gate entity whose state lives in synchronised entity data, so clients can render it through
 * PortalView while only the server drives its life. Each server tick compares age with life to
 * start closing, discards the gate CLOSE_TICKS after closing began, and otherwise passes it to
 * PortalManager.tickPortal, closing it when that returns false. setup fills the data; until it
 * runs, the defaults apply (a 3 by 4 aperture, a 400-tick life and an overworld far side).
 * Geometry helpers convert between world space and a gate-local frame of right, up and normal for
 * insideRing, catchment and nearby.
 */
package com.melmelix.mystic.portal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The live gate itself: aperture, lifetime, the far side, facing, closure. How gates
 * interact with entities is handled by {@link PortalManager}.
 */
public class SlingPortalEntity extends Entity implements PortalView {

    /**
     * Owner's entity id for clients, -1 until setup; the owner's UUID is kept apart in ownerUuid.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.INT);
    /**
     * Yaw in degrees; normal, right and the entity's own Y rotation all derive from it.
     */
    private static final EntityDataAccessor<Float> FACING =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time at setup; age is computed from it on each call, so nothing is counted per tick.
     */
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which closing began, or -1 while open; a non-negative value is the only closing
     * flag.
     */
    private static final EntityDataAccessor<Long> CLOSE_AT =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SEED =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.LONG);

    // The far side, replicated to clients.
    private static final EntityDataAccessor<String> DEST_DIM =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.STRING);
    /**
     * Stored as floats, so far-side coordinates are rounded to float precision.
     */
    private static final EntityDataAccessor<Vector3f> DEST_POS =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DEST_YAW =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> EXIT =
            SynchedEntityData.defineId(SlingPortalEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set only by setup and held in neither entity data nor saved data, so it is null on clients.
     */
    UUID ownerUuid;

    /** Which side of the plane each entity stood on, last tick: a portal fires on a <em>crossing</em>. */
    final Map<UUID, Double> lastSide = new HashMap<>();

    /**
     * No physics and no gravity keep the gate where it was spawned.
     */
    public SlingPortalEntity(EntityType<? extends SlingPortalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults in force until setup runs.
        builder.define(OWNER, -1);
        builder.define(FACING, 0f);
        builder.define(WIDTH, 3f);
        builder.define(HEIGHT, 4f);
        builder.define(BORN, 0L);
        builder.define(LIFE, 400);
        builder.define(CLOSE_AT, -1L);
        builder.define(SEED, 0L);
        builder.define(DEST_DIM, Level.OVERWORLD.location().toString());
        builder.define(DEST_POS, new Vector3f());
        builder.define(DEST_YAW, 0f);
        builder.define(EXIT, false);
    }

    /**
     * BORN takes the current game time, so opening starts from this call; setYRot mirrors FACING
     * onto the entity's rotation.
     */
    void setup(UUID owner, int ownerId, float facingYaw, float width, float height,
               int life, long seed, ResourceKey<Level> destDim, Vec3 destPos, float destYaw,
               boolean exit) {
        this.ownerUuid = owner;
        this.entityData.set(OWNER, ownerId);
        this.entityData.set(FACING, facingYaw);
        this.entityData.set(WIDTH, width);
        this.entityData.set(HEIGHT, height);
        this.entityData.set(BORN, level().getGameTime());
        this.entityData.set(LIFE, life);
        this.entityData.set(SEED, seed);
        this.entityData.set(DEST_DIM, destDim.location().toString());
        this.entityData.set(DEST_POS,
                new Vector3f((float) destPos.x, (float) destPos.y, (float) destPos.z));
        this.entityData.set(DEST_YAW, destYaw);
        this.entityData.set(EXIT, exit);
        this.setYRot(facingYaw);
    }

    /** Begin closing; the gate is discarded {@link #CLOSE_TICKS} ticks later. */
    public void close() {
        // The guard keeps the first start time on repeated calls, so the CLOSE_TICKS countdown is
        // never restarted.
        if (this.entityData.get(CLOSE_AT) < 0) {
            this.entityData.set(CLOSE_AT, level().getGameTime());
        }
    }

    public boolean isOpen() {
        // With OPEN_TICKS 16 the gate is usable from age 8 until closing begins, while the opening
        // animation runs on to 16.
        return portalClosing() < 0 && portalAge() >= PortalView.OPEN_TICKS / 2;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    // -- orientation ----------------------------------------------------------

    /** Unit normal of the plane the gate is drawn on -- the direction of travel through it. */
    public Vec3 normal() {
        // Yaw 0 gives normal (0,0,1) and yaw 90 gives (-1,0,0); both vectors are unit length and
        // horizontal.
        double r = Math.toRadians(portalYaw());
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Unit vector along the gate's width. */
    public Vec3 right() {
        double r = Math.toRadians(portalYaw());
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }

    /** A point in gate-local space: x along {@link #right}, y up, z along {@link #normal}. */
    public Vec3 local(Vec3 worldPoint) {
        // Because right and normal are orthonormal, the dot products project onto them; y stays
        // unrotated as height relative to the centre.
        Vec3 rel = worldPoint.subtract(portalCentre());
        return new Vec3(rel.dot(right()), rel.y, rel.dot(normal()));
    }

    public Vec3 world(Vec3 localPoint) {
        // Rebuilds a point from the centre plus the scaled axes, so world(local(p)) returns p up
        // to rounding.
        return portalCentre()
                .add(right().scale(localPoint.x))
                .add(0, localPoint.y, 0)
                .add(normal().scale(localPoint.z));
    }

    /** A DIRECTION in gate-local space: x along {@link #right}, y up, z along {@link #normal}. */
    public Vec3 localDir(Vec3 worldDir) {
        // Same projection as local but without subtracting the centre, since a direction has no
        // position.
        return new Vec3(worldDir.dot(right()), worldDir.y, worldDir.dot(normal()));
    }

    /** The inverse of {@link #localDir}. */
    public Vec3 worldDir(Vec3 localDir) {
        return right().scale(localDir.x).add(0, localDir.y, 0).add(normal().scale(localDir.z));
    }

    /** Whether a gate-local point lies inside the oval aperture. */
    public boolean insideRing(Vec3 local) {
        // The semi-axes shrink by 0.15 and 0.1. A 3 by 4 gate gives a=1.35 and b=1.9, so local
        // (1.35,0) lies exactly on the edge and counts as inside. z is ignored here.
        double a = portalWidth() * 0.5 - 0.15;
        double b = portalHeight() * 0.5 - 0.1;
        return (local.x * local.x) / (a * a) + (local.y * local.y) / (b * b) <= 1.0;
    }

    /** A cube around the gate, larger than the aperture, in which entities are considered. */
    public AABB catchment() {
        // Half the larger side plus 2.5: a 3 by 4 gate gives r=4.5, a 9-block cube centred on the
        // aperture centre rather than on the entity's feet.
        double r = Math.max(portalWidth(), portalHeight()) * 0.5 + 2.5;
        Vec3 c = portalCentre();
        return new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
    }

    // -- lifecycle ------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Lifecycle runs on the server only; clients just read the synchronised data.
        if (level().isClientSide) return;

        int snip = portalClosing();
        // Expiry only starts closing. The else branch discards once closing has lasted
        // CLOSE_TICKS: closed at time 1000, the gate is discarded on the tick when game time
        // reaches 1014. Until then, a closing gate still reaches tickPortal.
        if (snip < 0 && portalAge() >= portalLife()) close();
        else if (snip >= PortalView.CLOSE_TICKS) {
            this.discard();
            return;
        }

        // Closing a gate that is already closing changes nothing.
        if (!PortalManager.tickPortal(this)) close();
    }

    /** Living, non-spectator entities in the catchment, other than portals. */
    List<Entity> nearby() {
        // Leaves out this gate, every other gate, dead entities and spectators.
        return level().getEntities(this, catchment(),
                e -> !(e instanceof SlingPortalEntity) && e.isAlive() && !e.isSpectator());
    }

    ServerLevel serverLevel() {
        // The cast only holds for a server level.
        return (ServerLevel) level();
    }

    // -- the view the renderer reads -------------------------------------------

    /** The aperture's centre sits half the height above the entity's position. */
    @Override
    public Vec3 portalCentre() {
        // The entity's position is the bottom of the aperture.
        return position().add(0, portalHeight() * 0.5, 0);
    }

    @Override
    public float portalYaw() {
        return entityData.get(FACING);
    }

    @Override
    public float portalWidth() {
        return entityData.get(WIDTH);
    }

    @Override
    public float portalHeight() {
        return entityData.get(HEIGHT);
    }

    @Override
    public int portalAge() {
        // Clamped at 0 so a game time behind BORN never gives a negative age.
        return (int) Math.max(0, level().getGameTime() - entityData.get(BORN));
    }

    @Override
    public int portalLife() {
        return entityData.get(LIFE);
    }

    @Override
    public int portalOpening() {
        // Rises from 0 to 16 and then stays at OPEN_TICKS.
        return Math.min(PortalView.OPEN_TICKS, portalAge());
    }

    @Override
    public int portalClosing() {
        long at = entityData.get(CLOSE_AT);
        // CLOSE_AT 1000 at game time 1005 gives 5.
        return at < 0 ? -1 : (int) Math.max(0, level().getGameTime() - at);
    }

    @Override
    public long portalSeed() {
        return entityData.get(SEED);
    }

    @Override
    public ResourceKey<Level> portalDestDim() {
        // An id that does not parse falls back to the overworld instead of throwing.
        ResourceLocation id = ResourceLocation.tryParse(entityData.get(DEST_DIM));
        return ResourceKey.create(Registries.DIMENSION,
                id == null ? ResourceLocation.withDefaultNamespace("overworld") : id);
    }

    @Override
    public Vec3 portalDestPos() {
        Vector3f v = entityData.get(DEST_POS);
        // Widened back to double; rounding from setup remains.
        return new Vec3(v.x(), v.y(), v.z());
    }

    @Override
    public float portalDestYaw() {
        return entityData.get(DEST_YAW);
    }

    @Override
    public boolean portalIsExit() {
        return entityData.get(EXIT);
    }

    @Override
    public int portalOwnerId() {
        return entityData.get(OWNER);
    }

    // -- persistence / world rules --------------------------------------------

    // A portal is never written to disk.
    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the gate out of saved chunks, so the save-data hooks below have
        // nothing to do.
        return false;
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        // Not targetable by the crosshair.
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
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        // Blocks that react to entities standing or moving on them do not react to the gate.
        return true;
    }

    /**
     * d is a squared distance, hence the comparison with 128 * 128.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // A gate spans several blocks; render it from up to 128 blocks away.
        return d < 128 * 128;
    }
}
