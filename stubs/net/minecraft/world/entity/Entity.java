// Stand-in for the host's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

public class Entity extends AttachmentHolder implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;

    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean blocksBuilding;
    public float fallDistance;
    public int invulnerableTime;
    protected boolean onGround;

    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity, silent, invisible, invulnerable, glowingTag;
    private boolean shiftKeyDown, sprinting, swimming;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private int portalCooldown;
    private DamageSources damageSources;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.deltaMovement = Vec3.ZERO;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return getStringUUID(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel sl ? sl.getServer() : null;
    }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(level == null ? null : level.registryAccess());
        return damageSources;
    }

    public RandomSource getRandom() { return random; }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- names ----
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public boolean shouldShowName() { return customNameVisible && hasCustomName(); }
    /**
     * Always null here; Minecraft looks the team up on the scoreboard.
     */
    public PlayerTeam getTeam() { return null; }

    /**
     * Always false here; Minecraft compares the two teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    // ---- position ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return x + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public double getRandomY() { return y + getBbHeight() * random.nextDouble(); }
    public double getRandomZ(double scale) { return z + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(x, y - 0.5, z); }
    public BlockState getBlockStateOn() { return level.getBlockState(getOnPos()); }

    public Vec3 getPosition(float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /**
     * Ignored here; Minecraft stores the position for encoding later movement packets.
     */
    public void syncPacketPositionCodec(double x, double y, double z) {
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Minecraft moves only on a server level and takes the passengers along; here it moves on
     * either side and the riders are not repositioned.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        onGroundFromBelow();
    }

    /** Into another level as changeDimension moves it (the entity arriving there is a copy); else in place. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (this.level instanceof ServerLevel from && from != level) {
            return changeDimension(new DimensionTransition(level, new Vec3(x, y, z), getDeltaMovement(), yRot, xRot, Entity::onGroundFromBelow)) != null;
        }
        this.level = level;
        moveTo(x, y, z, yRot, xRot);
        onGroundFromBelow();
        return true;
    }

    /** On the ground when a block that blocks motion is just under the feet anywhere under the box (after a teleport; else move() sets it). */
    protected final void onGroundFromBelow() {
        if (level == null) return;
        AABB box = getBoundingBox();
        onGround = blocked(new AABB(box.minX, y - 1.0E-3, box.minZ, box.maxX, y, box.maxZ).deflate(1.0E-7, 0.0, 1.0E-7), List.of());
    }

    /** A move its client reports (a player's, or the vehicle it steers) ends in the fall check, with its ground flag and the block below. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        BlockPos on = getOnPos();
        checkFallDamage(dy, onGround, level.getBlockState(on), on);
    }

    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double k = 1.0 / steps;
        setPos(this.x + (x - this.x) * k, this.y + (y - this.y) * k, this.z + (z - this.z) * k);
        setYRot(this.yRot + (float) ((yRot - this.yRot) * k));
        setXRot(this.xRot + (float) ((xRot - this.xRot) * k));
    }

    public void lerpHeadTo(float yaw, int steps) { setYHeadRot(yaw); }
    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public double lerpTargetX() { return x; }
    public double lerpTargetY() { return y; }
    public double lerpTargetZ() { return z; }
    public float lerpTargetXRot() { return xRot; }
    public float lerpTargetYRot() { return yRot; }

    /**
     * Empty here; Minecraft sets the id, UUID, position and rotation from the packet.
     */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Any value is stored here, including a value that is not finite, which Minecraft ignores;
     * setXRot below is the same.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot % 360.0F;
        this.xRot = xRot % 360.0F;
    }
    public float getYHeadRot() { return 0.0F; }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Direction getMotionDirection() { return getDirection(); }
    public void setYHeadRot(float yHeadRot) {
    }
    public void setYBodyRot(float yBodyRot) {
    }
    public Vec2 getRotationVector() { return new Vec2(getXRot(), getYRot()); }
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : yRotO + (yRot - yRotO) * partial; }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : xRotO + (xRot - xRotO) * partial; }
    /**
     * Minecraft also shifts the old rotations by the same amounts and tells the vehicle; here only
     * the current rotations change.
     */
    public void turn(double dy, double dx) {
        setXRot(Math.max(-90.0F, Math.min(90.0F, xRot + (float) dx * 0.15F)));
        setYRot(yRot + (float) dy * 0.15F);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float g = -yRot * ((float) Math.PI / 180F);
        float h = (float) Math.cos(g);
        float i = (float) Math.sin(g);
        float j = (float) Math.cos(f);
        float k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getForward() { return getLookAngle(); }
    public Vec3 getUpVector(float partial) { return calculateViewVector(getViewXRot(partial) - 90.0F, getViewYRot(partial)); }

    /**
     * The anchor is ignored and the look always starts at the eyes; the angles are also not
     * wrapped into -180 to 180 as in Minecraft.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - x, dy = target.y - getEyeY(), dz = target.z - z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) (-(Math.atan2(dy, h) * 180.0 / Math.PI)));
        setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        setYHeadRot(yRot);
        xRotO = xRot;
        yRotO = yRot;
    }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial + getEyeHeight(), zo + (z - zo) * partial);
    }
    public AABB getBoundingBox() { return bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(x, y, z);
    }
    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }
    public float getPickRadius() { return 0.0F; }
    public static double getViewScale() { return 1.0; }
    /**
     * A fixed limit of 128 blocks here; Minecraft scales the limit with the box size and the view
     * scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0 * 4.0; }
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = x - camX, dy = y - camY, dz = z - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }
    public boolean is(Entity entity) { return this == entity; }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0.0, dims.height(), 0.0);
    }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(getDeltaMovement().add(v)); }
    public Vec3 getKnownMovement() { return getDeltaMovement(); }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    /**
     * Empty here; Minecraft pushes the two entities apart.
     */
    public void push(Entity other) {
    }

    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        resetFallDistance();
        this.stuckSpeedMultiplier = multiplier;
    }

    /** How high a move steps up onto a block. */
    public float maxUpStep() { return 0.5F; }

    /** Moves by v: up first, then the larger horizontal axis, then the other, each stopped flush at a block that blocks motion or a body it collides with (above the step height on the ground, else above the feet); then it lands or steps up onto the highest top under the whole box, a step kept only if the box fits there. */
    public void move(MoverType type, Vec3 v) {
        // The mover type is not used here. Unlike Minecraft, no block speed factor is applied
        // afterwards and no step sounds play.
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            v = new Vec3(v.x * stuckSpeedMultiplier.x, v.y * stuckSpeedMultiplier.y, v.z * stuckSpeedMultiplier.z);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics || level == null) {
            setPos(x + v.x, y + v.y, z + v.z);
            return;
        }
        // The boxes of the bodies in the way that it collides with, found among the entities there (a multipart one's parts with it): not spectators, not of its own root vehicle.
        List<AABB> bodies = new ArrayList<>();
        AABB way = getBoundingBox().expandTowards(v.x, v.y, v.z).inflate(1.0E-4);
        for (Entity e : level.getEntities(this, way, null)) {
            List<Entity> all = new ArrayList<>(List.of(e));
            if (e.isMultipartEntity()) all.addAll(List.of(e.getParts()));
            for (Entity b : all) if (b != this && b.getBoundingBox().intersects(way) && !b.isSpectator() && canCollideWith(b)) bodies.add(b.getBoundingBox());
        }
        // A rise stopped flush under what is above the box; then each horizontal axis from the box the last move left, the larger first, up to the face of what blocks it.
        double dy = v.y > 0.0 ? clip(getBoundingBox(), 0.0, v.y, 0.0, 0.0, bodies) : v.y;
        AABB box = getBoundingBox().move(0.0, Math.max(dy, 0.0), 0.0);
        double step = v.y > 0.0 || !onGround ? 0.0 : maxUpStep();
        boolean xFirst = Math.abs(v.x) >= Math.abs(v.z);
        double dx = xFirst ? clip(box, v.x, 0.0, 0.0, step, bodies) : 0.0, dz = clip(box.move(dx, 0.0, 0.0), 0.0, 0.0, v.z, step, bodies);
        if (!xFirst) dx = clip(box.move(0.0, 0.0, dz), v.x, 0.0, 0.0, step, bodies);
        double nx = x + dx, ny = y + dy, nz = z + dz;
        boolean ground = false;
        if (v.y <= 0.0) {
            // The highest top of a block's collision shape or a body's box under the whole box, from below the feet up to the step height.
            AABB under = new AABB(box.minX + dx, ny - 1.0E-4, box.minZ + dz, box.maxX + dx, y + maxUpStep(), box.maxZ + dz).deflate(1.0E-7, 0.0, 1.0E-7);
            for (AABB s : boxes(under, bodies)) {
                if (!s.intersects(under) || s.maxY > under.maxY) continue;
                ny = Math.max(ny, s.maxY);
                ground = true;
            }
        }
        // Lifted onto a block its box does not fit on: moved again as off the ground, so it stops at the block's face.
        if (ny > y && step > 0.0 && blocked(getBoundingBox().move(dx, ny - y, dz).deflate(1.0E-7), bodies)) {
            onGround = false;
            move(type, v);
            return;
        }
        verticalCollision = ground && v.y < 0.0 || dy < v.y;
        verticalCollisionBelow = ground && v.y < 0.0;
        boolean bx = dx != v.x, bz = dz != v.z;
        horizontalCollision = bx || bz;
        if (horizontalCollision) setDeltaMovement(bx ? 0.0 : getDeltaMovement().x, getDeltaMovement().y, bz ? 0.0 : getDeltaMovement().z);
        setPos(nx, ny, nz);
        // The block below takes the landing, ends a vertical stop, and is stepped on when the move ends on the ground.
        BlockPos on = getOnPos();
        BlockState below = level.getBlockState(on);
        checkFallDamage(v.y, ground, below, on);
        onGround = ground;
        if (verticalCollision) below.getBlock().updateEntityAfterFallOn(level, this);
        if (ground) below.getBlock().stepOn(level, on, below, this);
        checkInsideBlocks();
    }

    /** How far box b goes by dx, dy or dz (the others 0): up to the face ahead of a block that blocks motion or a body's box that tops out above step. */
    private double clip(AABB b, double dx, double dy, double dz, double step, List<AABB> bodies) {
        AABB to = b.expandTowards(dx, dy, dz).deflate(1.0E-7);
        double d = dx + dy + dz;
        for (AABB s : boxes(to, bodies)) {
            if (!s.intersects(to) || s.maxY <= b.minY + step) continue;
            double ahead = dx != 0.0 ? s.minX - b.maxX : dy != 0.0 ? s.minY - b.maxY : s.minZ - b.maxZ, behind = dx != 0.0 ? s.maxX - b.minX : s.maxZ - b.minZ;
            if (d > 0.0 && ahead >= -1.0E-7) d = Math.min(d, ahead);
            if (d < 0.0 && behind <= 1.0E-7) d = Math.max(d, behind);
        }
        return d;
    }

    /** Whether box b meets a block that blocks motion or one of the bodies' boxes. */
    private boolean blocked(AABB b, List<AABB> bodies) {
        return boxes(b, bodies).stream().anyMatch(s -> s.intersects(b));
    }

    /** The collision boxes, in place, of the blocks that block motion in area b, then the bodies' boxes. */
    private List<AABB> boxes(AABB b, List<AABB> bodies) {
        List<AABB> all = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY, b.minZ), BlockPos.containing(b.maxX, b.maxY, b.maxZ))) {
            for (AABB s : collision(level.getBlockState(p), p)) all.add(s.move(p));
        }
        all.addAll(bodies);
        return all;
    }

    /** What the block at p holds this entity off with: the collision shape of a block that blocks motion, or a liquid's for this entity (the surface under one that stands on it). */
    private List<AABB> collision(BlockState state, BlockPos p) {
        if (state == null || !state.blocksMotion() && !state.liquid()) return List.of();
        return state.getCollisionShape(level, p, state.liquid() ? new EntityCollisionContext(this) : CollisionContext.empty()).toAabbs();
    }

    /** The blocks the entity now stands inside learn of it, as portals and fluids need. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(p);
            if (state != null) state.entityInside(level, p.immutable(), this);
        }
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(speed);
        double s = Math.sin(yRot * Math.PI / 180.0), c = Math.cos(yRot * Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(in.x * c - in.z * s, in.y, in.z * c + in.x * s));
    }

    /**
     * Returns the movement unchanged; Minecraft's version shortens it at the shapes in the way.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        return movement;
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    public void resetFallDistance() { fallDistance = 0.0F; }
    /**
     * Minecraft also passes the fall on to the passengers; here nothing happens.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0F) state.getBlock().fallOn(level, state, pos, this, fallDistance);
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }
    /**
     * Both factors are fixed at 1 here; Minecraft reads them from the block the entity is on.
     */
    protected float getBlockJumpFactor() { return 1.0F; }
    protected float getBlockSpeedFactor() { return 1.0F; }
    public boolean isInWater() { return inFluid(FluidTags.WATER); }
    public boolean isInLava() { return inFluid(FluidTags.LAVA); }

    /** Whether a fluid of the tag is in the box, up above its bottom. */
    private boolean inFluid(TagKey<Fluid> tag) {
        if (level == null) return false;
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level.getFluidState(p);
            if (fluid.is(tag) && p.getY() + fluid.getHeight(level, p) >= box.minY) return true;
        }
        return false;
    }

    /**
     * Always false here; Minecraft checks for solid blocks at the eyes.
     */
    public boolean isInWall() { return false; }
    /**
     * Bubble columns and rain are not counted here, unlike Minecraft.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isUnderWater() { return isEyeInFluid(FluidTags.WATER); }
    /** Whether the eyes are below the top of a fluid of the tag. */
    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        if (level == null) return false;
        BlockPos at = BlockPos.containing(x, getEyeY(), z);
        FluidState fluid = level.getFluidState(at);
        return fluid.is(tag) && getEyeY() < at.getY() + fluid.getHeight(level, at);
    }
    /** The type of the fluid whose top is above the eyes; EMPTY (air) out of any. */
    public FluidType getEyeInFluidType() {
        if (level == null) return FluidType.EMPTY;
        BlockPos at = BlockPos.containing(x, getEyeY(), z);
        FluidState fluid = level.getFluidState(at);
        return getEyeY() < at.getY() + fluid.getHeight(level, at) ? fluid.getFluidType() : FluidType.EMPTY;
    }
    public boolean isInPowderSnow;
    public boolean isPushedByFluid() { return true; }
    /**
     * Does nothing here; Minecraft updates the in-water state and applies fluid pushes.
     */
    protected boolean updateInWaterStateAndDoFluidPushing() { return false; }
    /** Fallen out of the world: gone (a living entity is hurt instead). */
    protected void onBelowWorld() { discard(); }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(x, getBoundingBox().maxY, z); }

    // ---- state flags ----
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Minecraft lets a spectator player, or a teammate allowed to see invisible allies, see the
     * entity; here only the flag counts.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Minecraft also turns away fall damage for types tagged as immune to it; this stub does not.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.isCreativePlayer();
        boolean fire = source.is(DamageTypeTags.IS_FIRE);
        return isRemoved() || invulnerable && !bypass || fire && fireImmune();
    }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public int getTeamColor() { return 0xFFFFFF; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSteppingCarefully() { return shiftKeyDown; }
    public boolean isSuppressingBounce() { return shiftKeyDown; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isAttackable() { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean isControlledByLocalInstance() {
        LivingEntity controller = getControllingPassenger();
        return controller instanceof Player p ? p.isLocalPlayer() : isEffectiveAi();
    }
    public boolean isEffectiveAi() { return !level.isClientSide(); }
    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    public boolean isMultipartEntity() { return false; }
    public int getMaxFallDistance() { return 3; }
    public PartEntity<?>[] getParts() { return null; }
    /**
     * Minecraft also refuses to save a passenger, or a vehicle carrying exactly one player; here
     * only the removal reason counts.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }
    public void startSeenByPlayer(ServerPlayer player) {
    }
    public void stopSeenByPlayer(ServerPlayer player) {
    }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public ItemStack getPickResult() { return null; }
    public void handleEntityEvent(byte id) {
    }
    protected void playStepSound(BlockPos pos, BlockState state) {
    }
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) {
    }

    // ---- fire, freezing, air ----
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    /** In lava: set alight for 15 seconds and hurt by 4. */
    public void lavaHurt() {
        if (fireImmune()) return;
        igniteForSeconds(15.0F);
        hurt(damageSources().lava(), 4.0F);
    }
    public void clearFire() { setRemainingFireTicks(0); }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public boolean isFullyFrozen() { return ticksFrozen >= getTicksRequiredToFreeze(); }
    public float getPercentFrozen() { return Math.min((float) ticksFrozen, 140.0F) / 140.0F; }
    /**
     * Always true here; Minecraft excludes types tagged as freeze immune.
     */
    public boolean canFreeze() { return true; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        if (NeoForge.EVENT_BUS.post(new EntityStruckByLightningEvent(this, bolt)).isCanceled()) return;
        igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), 5.0F);
    }

    // ---- damage and removal ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) ejectPassengers();
        if (vehicle != null) stopRiding();
    }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }
    public void onClientRemoval() {
    }
    public void onAddedToLevel() {
    }
    public void onRemovedFromLevel() {
    }
    public boolean isAddedToLevel() { return level != null; }

    // ---- distances ----
    public float distanceTo(Entity e) {
        double dx = x - e.x, dy = y - e.y, dz = z - e.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ---- riding ----
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /**
     * Minecraft also refuses a vehicle that is itself riding this entity at any depth; this stub
     * does not.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, this, vehicle, level, false)).isCanceled()) return;
            Entity v = vehicle;
            vehicle = null;
            v.removePassenger(this);
        }
    }

    public void removeVehicle() { stopRiding(); }

    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }
    public boolean shouldRiderSit() { return true; }
    public void onPassengerTurned(Entity passenger) {
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            for (Entity q : p.getIndirectPassengers()) all.add(q);
        }
        return all;
    }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        // Minecraft subtracts the passenger's own vehicle attachment point from this position;
        // here that point is not used.
        Vec3 at = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
        move.accept(passenger, x + at.x, y + at.y, z + at.z);
    }

    // ---- dimensions ----
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    public boolean canUsePortal(boolean allowPassengers) { return (allowPassengers || !isPassenger()) && isAlive(); }
    /** Moves to the transition's level: within the same level in place, else as a copy added there. */
    public Entity changeDimension(DimensionTransition transition) {
        ServerLevel to = transition.newLevel();
        if (!(level instanceof ServerLevel from) || isRemoved() || to == null) return null;
        if (to != from && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, to.dimension())).isCanceled()) return null;
        Vec3 at = transition.pos();
        if (to == from) {
            moveTo(at.x, at.y, at.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        Entity copy = type.create(to);
        if (copy == null) return null;
        // The riders go along and are seated again on the arrived vehicle.
        List<Entity> riders = getPassengers();
        ejectPassengers();
        stopRiding();
        List<Entity> carried = new ArrayList<>();
        for (Entity rider : riders) {
            Entity moved = rider.changeDimension(transition);
            if (moved != null) carried.add(moved);
        }
        copy.restoreFrom(this);
        copy.moveTo(at.x, at.y, at.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        for (Entity rider : carried) rider.startRiding(copy, true);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    public void restoreFrom(Entity from) {
        CompoundTag tag = from.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
        copyAttachmentsFrom(from, false);
    }
    public int getPortalCooldown() { return portalCooldown; }
    public void setPortalCooldown(int cooldown) { this.portalCooldown = cooldown; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    // ---- interaction ----
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** A player touches this entity. */
    public void playerTouch(Player player) {
    }

    /**
     * Both overloads play nothing here; Minecraft plays the sound unless the entity is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(SoundEvent sound) {
    }

    public ItemEntity spawnAtLocation(ItemLike item) {
        return spawnAtLocation(new ItemStack(item));
    }

    public SlotAccess getSlot(int slot) {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean set(ItemStack stack) {
                return false;
            }
        };
    }

    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        Vec3 to = from.add(getViewVector(partial).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /**
     * Neither this overload nor the one below sets the default pickup delay or captures drops,
     * unlike Minecraft.
     */
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    // ---- ticking ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        xRotO = xRot;
        yRotO = yRot;
        if (portalCooldown > 0) portalCooldown--;
        // Water puts fire out, lava sets alight; a burning entity is hurt once a second.
        if (isInWater()) clearFire();
        else if (isInLava()) lavaHurt();
        // Minecraft burns a fire-immune entity's fire off 4 ticks at a time and skips this damage
        // while in lava. Here those ticks stay, and lava adds the burning damage.
        if (remainingFireTicks > 0 && !fireImmune()) {
            if (remainingFireTicks % 20 == 0 && level != null && !level.isClientSide()) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        if (level != null && y < level.getMinBuildHeight() - 64) onBelowWorld();
        tickCount++;
    }

    // ---- saving ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // CustomNameVisible, the portal cooldown and data attachments are neither saved nor loaded
        // here, though the game's class saves them.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, null));
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag t = new CompoundTag();
                if (p.saveAsPassenger(t)) list.add(t);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public String getEncodeId() {
        if (type == null || !type.canSerialize()) return null;
        var key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger()) return false;
        return saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        // Minecraft clamps the loaded position, rejects values that are not finite and zeroes any
        // motion component above 10; here the values are used as saved.
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            setOldPosAndRot();
        }
        ListTag motion = tag.getList("Motion", 6);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = yRot;
            xRotO = xRot;
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.Serializer.fromJson(tag.getString("CustomName"), null);
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        // No cap of 1024 tags on load here, unlike Minecraft.
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }
}
