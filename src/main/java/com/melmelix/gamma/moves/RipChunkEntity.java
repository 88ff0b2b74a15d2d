/*
 * Drives a thrown chunk made of block cells, each offset from the entity's position, through the
 * synced states LIFT/HELD, FLYING and SHATTER. On the server, owner code calls hold every tick
 * while the chunk is carried. If those calls stop, the chunk drops itself with a weak launch;
 * launch otherwise starts flight. Each flight tick checks for a living victim, then a block ray
 * hit, then box overlap and timeout, and bursts into Rip.impact on the first that applies. Clients
 * get the cells once through spawn data and replay flight with the same step integration.
 */
package com.melmelix.gamma.moves;

import com.melmelix.gamma.beast.BeastRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public class RipChunkEntity extends Entity implements IEntityWithComplexSpawn {

    /**
     * Stored in the synced STATE value; inHand treats LIFT and HELD alike.
     */
    public static final int LIFT = 0;
    public static final int HELD = 1;
    public static final int FLYING = 2;
    public static final int SHATTER = 3;
    /**
     * The server discards the entity once more than 34 ticks have passed since burst.
     */
    public static final int SHATTER_TICKS = 34;
    public static final int MAX_FLIGHT = 110;
    /**
     * Applied in step: with vy 0, the next vy is (0 - 0.035) * 0.992 = -0.03472.
     */
    public static final double GRAVITY = 0.035;
    public static final double DRAG = 0.992;
    /**
     * Half-size of the chunk: the victim sweep inflates by this on every axis, and the block
     * overlap box uses 0.8 of it vertically.
     */
    public static final double HALF = 1.05;

    public record Cell(BlockState state, float dx, float dy, float dz) {}

    private static final EntityDataAccessor<Integer> STATE =
        SynchedEntityData.defineId(RipChunkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER =
        SynchedEntityData.defineId(RipChunkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> YAW0 =
        SynchedEntityData.defineId(RipChunkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> YAW_THROWN =
        SynchedEntityData.defineId(RipChunkEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Filled by create on the server and by readSpawnData on clients.
     */
    private final List<Cell> cells = new ArrayList<>();
    private boolean visual;
    private UUID owner;
    private float power = 1f;

    /**
     * -1 means no deadline; hold pushes it 3 ticks ahead.
     */
    private int heldUntil = -1;
    private int flightStart;
    private int shatterStart = -1;

    /**
     * Client tick at which SHATTER was first seen, or -1 before that.
     */
    private int clientShatterAt = -1;
    private Vec3 clientVel = Vec3.ZERO;

    /**
     * Maps owner entity id to the game time of the last client tick in which any of that owner's
     * chunks was LIFT or HELD; static, so every chunk shares it until clearClient.
     */
    public static final Map<Integer, Long> CLIENT_HELD = new HashMap<>();

    public RipChunkEntity(EntityType<? extends RipChunkEntity> type, Level level) {
        super(type, level);
        // Engine physics and gravity are off because motion comes only from hold and step.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * Returns null if the entity type yields no entity; both yaws start equal, so yawThrown
     * matches yaw0 until launch.
     */
    static RipChunkEntity create(ServerLevel level, ServerPlayer p, List<Cell> cells,
                                 Vec3 at, boolean visual, float yaw) {
        RipChunkEntity e = BeastRegistry.RIP_CHUNK.get().create(level);
        if (e == null) return null;
        e.cells.addAll(cells);
        e.visual = visual;
        e.owner = p.getUUID();
        e.entityData.set(OWNER, p.getId());
        e.entityData.set(YAW0, yaw);
        e.entityData.set(YAW_THROWN, yaw);
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, LIFT);
        builder.define(OWNER, -1);
        builder.define(YAW0, 0f);
        builder.define(YAW_THROWN, 0f);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // Field order must match readSpawnData exactly: visual flag, count, then per cell a block
        // state id and three offset floats.
        buf.writeBoolean(visual);
        buf.writeVarInt(cells.size());
        for (Cell c : cells) {
            buf.writeVarInt(Block.getId(c.state()));
            buf.writeFloat(c.dx());
            buf.writeFloat(c.dy());
            buf.writeFloat(c.dz());
        }
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        visual = buf.readBoolean();
        // The count is clamped to 0..64, and cells whose state is null or air are dropped.
        int n = Math.min(64, Math.max(0, buf.readVarInt()));
        cells.clear();
        for (int i = 0; i < n; i++) {
            BlockState s = Block.stateById(buf.readVarInt());
            float dx = buf.readFloat();
            float dy = buf.readFloat();
            float dz = buf.readFloat();
            if (s != null && !s.isAir()) cells.add(new Cell(s, dx, dy, dz));
        }
    }

    public List<Cell> cells() { return cells; }
    public int state() { return entityData.get(STATE); }
    public int ownerId() { return entityData.get(OWNER); }
    public float yaw0() { return entityData.get(YAW0); }
    public float yawThrown() { return entityData.get(YAW_THROWN); }

    /**
     * Gives -1 before shatter; otherwise ticks since shatter plus partial, e.g. seen at 100,
     * tickCount 105, partial 0.5 gives 5.5.
     */
    public float shatterAge(float partial) {
        return clientShatterAt < 0 ? -1f : tickCount - clientShatterAt + partial;
    }
    public Vec3 clientVel() { return clientVel; }

    boolean inHand() {
        int s = state();
        return s == LIFT || s == HELD;
    }
    boolean visual() { return visual; }

    void hold(Vec3 at, boolean atRest) {
        // Velocity is set to the displacement, so it reflects how far the chunk was carried this
        // tick; the state only becomes HELD when atRest is true.
        heldUntil = tickCount + 3;
        if (atRest && state() != HELD) entityData.set(STATE, HELD);
        setDeltaMovement(at.subtract(position()));
        setPos(at);
    }

    void launch(Vec3 velocity, float bodyYaw, float power) {
        this.power = power;
        heldUntil = -1;
        // flightStart anchors both the overlap delay and the MAX_FLIGHT timeout.
        flightStart = tickCount;
        entityData.set(YAW_THROWN, bodyYaw);
        entityData.set(STATE, FLYING);
        setDeltaMovement(velocity);
    }

    float power() { return power; }

    ServerPlayer owner() {
        // Null on clients and when the owner is not online.
        if (owner == null || !(level() instanceof ServerLevel sl)) return null;
        return sl.getServer().getPlayerList().getPlayer(owner);
    }

    @Override
    public void tick() {
        super.tick();
        int s = state();

        // Clients do no collision; they record timing and predict flight only.
        if (level().isClientSide) {
            if (s == LIFT || s == HELD) CLIENT_HELD.put(ownerId(), level().getGameTime());
            if (s == SHATTER && clientShatterAt < 0) clientShatterAt = tickCount;
            if (s == FLYING) {
                clientVel = getDeltaMovement();
                step();
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();

        if (s == LIFT || s == HELD) {
            // Drops the chunk once hold is not renewed: a hold at tick 10 sets 13, so the launch
            // happens at tick 14 with power 0.4.
            if (heldUntil >= 0 && tickCount > heldUntil)
                launch(new Vec3(0, -0.1, 0), yaw0(), 0.4f);
            return;
        }
        if (s == SHATTER) {
            if (tickCount - shatterStart > SHATTER_TICKS) discard();
            return;
        }

        // The checks run in a fixed order, entity, ray, overlap, then timeout, and each burst
        // returns before step, so a hit chunk does not move further.
        Vec3 from = position();
        Vec3 v = getDeltaMovement();
        Vec3 to = from.add(v);

        LivingEntity hit = victim(level, from, v);
        if (hit != null) {
            Vec3 at = hit.position().add(0, hit.getBbHeight() * 0.5, 0);
            burst(level, at, hit);
            return;
        }
        BlockHitResult bh = level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (bh.getType() == HitResult.Type.BLOCK) {
            burst(level, bh.getLocation(), null);
            return;
        }
        AABB box = new AABB(to, to).inflate(HALF, HALF * 0.8, HALF);
        // The overlap test only starts once more than one tick of flight has passed.
        if (tickCount - flightStart > 1 && !level.noBlockCollision(this, box)) {
            burst(level, to, null);
            return;
        }
        // Bursts after 110 ticks of flight or once the chunk is 8 blocks below the minimum build
        // height.
        if (tickCount - flightStart > MAX_FLIGHT || to.y < level.getMinBuildHeight() - 8) {
            burst(level, to, null);
            return;
        }

        step();
        // Every even tick, 3 particles of a randomly chosen cell's block.
        if (tickCount % 2 == 0 && !cells.isEmpty()) {
            BlockState crumb = cells.get(level.random.nextInt(cells.size())).state();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crumb),
                getX(), getY(), getZ(), 3, 0.6, 0.6, 0.6, 0.05);
        }
    }

    /**
     * Moves first, then decays velocity; client and server share this, so client motion follows
     * the same curve.
     */
    private void step() {
        Vec3 v = getDeltaMovement();
        setPos(position().add(v));
        setDeltaMovement(new Vec3(v.x * DRAG, (v.y - GRAVITY) * DRAG, v.z * DRAG));
    }

    /**
     * Sweeps a box of half-size HALF from the start along v and returns the living entity nearest
     * to from, by squared distance. It skips the owner and anything GammaMoves.hittable rejects,
     * and returns null if there is none.
     */
    private LivingEntity victim(ServerLevel level, Vec3 from, Vec3 v) {
        ServerPlayer p = owner();
        AABB sweep = new AABB(from, from).inflate(HALF).expandTowards(v);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                living -> living.isAlive() && !living.isSpectator()
                    && (p == null || living != p))) {
            if (p != null && !GammaMoves.hittable(p, e)) continue;
            double d = e.position().distanceToSqr(from);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private void burst(ServerLevel level, Vec3 at, LivingEntity direct) {
        // The position is set before Rip.impact runs so impact works at the hit point, and
        // velocity is zeroed so the shattering chunk stays put.
        setPos(at);
        entityData.set(STATE, SHATTER);
        shatterStart = tickCount;
        Rip.impact(level, this, at, direct);
        setDeltaMovement(Vec3.ZERO);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 160 * 160D; }

    /**
     * A loaded chunk is discarded at once and nothing is written, so chunks never persist across
     * saves.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public static void clearClient() { CLIENT_HELD.clear(); }
}
