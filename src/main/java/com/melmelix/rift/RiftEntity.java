package com.melmelix.rift;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A round gateway that carries players who walk through it to a destination, where a partner gate
 * leads back. Sneak-attacking a normal Rift closes both ends.
 */
public class RiftEntity extends Entity {

    /** How long a normal Rift stays open, in ticks. */
    public static final int OPEN_TIME = 400;
    public static final int LIFETIME = 420;
    /**
     * Rifts whose partner closed while they could not be found, with the game time after which the
     * entry may be dropped.
     */
    private static final java.util.Map<java.util.UUID, Long> CLOSE_PENDING =
        new java.util.concurrent.ConcurrentHashMap<>();

    /** Ticks taken to open and to close. */
    public static final int OPEN_TICKS = 20;
    public static final int CLOSE_TICKS = 20;
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> CLOSING =
        net.minecraft.network.syncher.SynchedEntityData.defineId(
            RiftEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);

    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> SCALE =
        net.minecraft.network.syncher.SynchedEntityData.defineId(
            RiftEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);

    /** A normal two-way Rift. */
    public static final int NORMAL = 0;
    /** The near end of a Tesseract gate; its far end is a {@link #TESSERACT_AWAY} gate. */
    public static final int TESSERACT_HOME = 1;
    /** The far end of a Tesseract gate. Sends travellers to the Tesseract exit and closes behind them. */
    public static final int TESSERACT_AWAY = 2;
    /** A gate that carries nobody and closes itself after {@link #SCENE_MAX} ticks. */
    public static final int SCENE = 3;

    /** How long a Scene gate stays before it closes itself. */
    private static final int SCENE_MAX = 900;

    private int mode = NORMAL;
    /** Ticks after creation before anyone can pass through. */
    private static final int WARMUP_TICKS = 10;
    /** How long a partner gate refuses travellers after someone has arrived through it. */
    private static final int ARRIVAL_GRACE_TICKS = 30;
    /** How far from the destination a traveller lands, so they are not stood in the gate's plane. */
    private static final double EXIT_DISTANCE = 2.4;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> destDimension =
        net.minecraft.world.level.Level.OVERWORLD;
    private double destX, destY, destZ;
    private boolean configured;
    /** The gate at the other end. */
    private java.util.UUID partner;
    /** The player who opened this Rift. */
    private java.util.UUID opener;

    public void setOpener(java.util.UUID who) { this.opener = who; }
    private int noEnterTicks;
    /** Age at which it began to close, or -1 while it is standing open. */
    private int closingStart = -1;
    private long expireAt = -1;
    /** Client age at which the close was first heard, or -1. */
    private int clientCloseStart = -1;
    public int age;
    /** Lifecycle stage, synced so the client knows whether the Rift is newly made. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> STAGE =
        net.minecraft.network.syncher.SynchedEntityData.defineId(
            RiftEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);
    private static final int OLD = 0;
    private static final int RECENT = 1;
    private static final int BORN = 2;
    /** How long an arrival gate stays {@link #RECENT}. */
    private static final int RECENT_TICKS = 160;
    private int sinceBorn;
    /** Whether this gate was made for someone arriving through its partner. */
    private boolean arrival;

    /** Client hook telling whether the player's view is covered; while it is, a new Rift is held shut. */
    public static java.util.function.BooleanSupplier clientCovered = () -> false;
    /** Whether the client has handled its first tick of this Rift. */
    private boolean clientSeen;
    /** Whether the client is holding this Rift shut until the view is uncovered. */
    private boolean clientHeld;
    /** Whether the client is holding this Rift shut. */
    public boolean heldShut() {
        return clientHeld;
    }

    private void clientOpening() {
        if (!clientSeen) {
            clientSeen = true;
            int stage = entityData.get(STAGE);
            // STAGE is read only on the first client tick. Held-shut wins over showing the Rift
            // already open, and a Rift already closing is not pushed forward to open.
            if (stage != OLD && clientCovered.getAsBoolean()) {
                // A new Rift seen while the view is covered waits to open.
                clientHeld = true;
            } else if (stage != BORN && clientCloseStart < 0) {
                // A Rift that was not just made is shown already open.
                age = Math.max(age, RiftEntity.OPEN_TICKS + 1);
            }
        }
        if (!clientHeld) return;
        // Once closing starts, a held Rift is released even while the view is covered, so its
        // shrink can play.
        if (clientCovered.getAsBoolean() && clientCloseStart < 0) {
            // Still covered and not closing: keep it shut.
            age = 0;
            return;
        }
        // Uncovered: play the opening from the start.
        clientHeld = false;
        // age is clamped, not reset, so the opening animation restarts from the beginning.
        age = Math.min(age, 1);
        level().playLocalSound(getX(), getY() + 1.5 * scale(), getZ(),
            net.minecraft.sounds.SoundEvents.END_PORTAL_SPAWN,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.7F, false);
    }

    public RiftEntity(
        net.minecraft.world.entity.EntityType<? extends RiftEntity> type,
        net.minecraft.world.level.Level level
    ) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        // Newly made on the server; a Rift loaded from save is set back to OLD when its data is read.
        if (!level.isClientSide) entityData.set(STAGE, BORN);
    }

    public void setDestination(
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
        double x, double y, double z
    ) {
        this.destDimension = dim;
        this.destX = x;
        this.destY = y;
        this.destZ = z;
        this.configured = true;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        builder.define(CLOSING, -1);
        builder.define(SCALE, 1.0F);
        builder.define(FRAME, 0);
        builder.define(FACING, 0f);
        builder.define(STAGE, OLD);
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Start the shrink from the tick the client first hears about it. Only the first notification counts.
        if (CLOSING.equals(key) && entityData.get(CLOSING) >= 0 && clientCloseStart < 0) {
            // The client may hear about the close many ticks after it began. Timing it from the
            // client's own age gives a full CLOSE_TICKS shrink either way.
            clientCloseStart = age;
        }
    }

    public float scale() { return entityData.get(SCALE); }

    public void setScale(float scale) { entityData.set(SCALE, scale); }

    public int mode() { return mode; }

    public void setMode(int mode) { this.mode = mode; }

    /** Wall-aligned frame: 0 = free vertical ring, 1 = wall normal along X, 2 = wall normal along Z. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> FRAME =
        net.minecraft.network.syncher.SynchedEntityData.defineId(
            RiftEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);

    public void setFrame(boolean normalAlongX) {
        entityData.set(FRAME, normalAlongX ? 1 : 2);
    }

    /** The yaw the ring faces, in degrees, used when it has no frame. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> FACING =
        net.minecraft.network.syncher.SynchedEntityData.defineId(
            RiftEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);

    /** Sets the facing yaw, wrapped to degrees in [-180, 180). */
    public void setFacing(float yaw) {
        entityData.set(FACING, Mth.wrapDegrees(yaw));
    }

    public float facing() { return entityData.get(FACING); }

    public boolean framed() { return entityData.get(FRAME) != 0; }

    public boolean normalX() { return entityData.get(FRAME) == 1; }

    public Vec3 centre() {
        return position().add(0, 1.5 * scale(), 0);
    }

    private final java.util.Map<java.util.UUID, double[]> sides = new java.util.HashMap<>();

    private Vec3 planeNormal() {
        // A framed Rift faces out of its wall; a free one is turned by its facing.
        double yaw = framed() ? (normalX() ? 90.0 : 0.0) : (180.0 - facing());
        double rad = Math.toRadians(yaw);
        return new Vec3(Math.sin(rad), 0, Math.cos(rad));
    }

    /** The region around the gateway in which players are tracked. */
    private AABB watchBox() {
        double r = 1.5 * scale();
        Vec3 c = centre();
        double reach = r * 0.8 + WATCH;
        return new AABB(c.x - reach, c.y - r - 2, c.z - reach,
                        c.x + reach, c.y + r + 1, c.z + reach);
    }

    /** Radii of the passable ellipse relative to the ring's radius, and the extra watch distance. */
    private static final double OPEN_A = 0.8;
    private static final double OPEN_B = 1.0;
    private static final double WATCH = 4.0;

    /**
     * Whether the player crossed the gate's plane since the last check, inside the ellipse with
     * horizontal radius {@code ra} and vertical radius {@code rb}.
     */
    private boolean crossed(ServerPlayer player, Vec3 c, Vec3 n, double ra, double rb) {
        // Signed distance from the plane, and position within it.
        double rx = n.z, rz = -n.x;
        double px = player.getX() - c.x, pz = player.getZ() - c.z;
        double d = px * n.x + pz * n.z;
        double u = px * rx + pz * rz;
        // The vertical coordinate is measured at the player's mid-height, not their feet.
        double v = player.getY() + player.getBbHeight() * 0.5 - c.y;

        double[] was = sides.put(player.getUUID(), new double[] { d, u, v });
        // The first sighting only records a side. A crossing means the sign of d flipped since the
        // last check, and d of exactly 0 counts as the negative side.
        if (was == null || (was[0] <= 0) == (d <= 0)) return false;
        // Too large a jump in one tick means the player was moved some other way.
        if (Math.abs(was[0] - d) > 8.0) return false;

        // Where the path met the plane.
        double f = was[0] / (was[0] - d);
        double cu = was[1] + (u - was[1]) * f;
        double cv = was[2] + (v - was[2]) * f;
        // This is the ellipse test at the crossing point. With scale 1 and the gate fully open, ra
        // = 1.2 and rb = 1.5, so a crossing 1.0 sideways and 0.5 up gives 0.69 + 0.11 = 0.80,
        // which passes.
        return cu * cu / (ra * ra) + cv * cv / (rb * rb) <= 1.0;
    }

    /** How open the gate is at this moment, from 0 to 1, eased out over the opening and closing. */
    public float openness(float partialTick) {
        float t = age + partialTick;
        float open = Math.min(1f, Math.max(0f, t / (float) OPEN_TICKS));
        int start = level().isClientSide ? clientCloseStart : closingStart;
        // The open and close curves are each clamped to 0..1. Their minimum is then eased with 1 -
        // (1 - k)^3, so k = 0.5 gives 0.875.
        float close = start < 0
            ? 1f
            : Math.min(1f, Math.max(0f, 1f - (t - start) / (float) CLOSE_TICKS));
        float k = Math.min(open, close);
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Large enough for everything drawn around the ring.
        double r = 1.5 * scale() * 2.1;
        Vec3 c = centre();
        return new net.minecraft.world.phys.AABB(c, c).inflate(r);
    }

    /** Rendered within 128 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 128 * 128;
    }

    @Override public boolean isPickable() { return true; }

    @Override
    public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) {
        // Only a normal Rift can be closed by a sneaking hit, and only on the server. Tesseract
        // and scene gates ignore it.
        if (!level().isClientSide && mode == NORMAL && attacker instanceof Player p && p.isShiftKeyDown()) {
            close(true);
        }
        return true; // never counts as a player hitting it as actual damage
    }

    @Override
    public void tick() {
        super.tick();
        age++;

        if (level().isClientSide) {
            clientOpening();
            // Particles only while not held shut and with a player nearby.
            if (!clientHeld && level().hasNearbyAlivePlayer(getX(), getY(), getZ(), 64)) {
                spawnParticles();
            }
            return;
        }

        // Advance the lifecycle stage.
        int frame = entityData.get(STAGE);
        // Stage ticks are counted separately from age because age can be copied from the partner.
        // BORN moves on after OPEN_TICKS, and an arrival gate stays RECENT until sinceBorn reaches
        // RECENT_TICKS.
        if (frame != OLD) {
            sinceBorn++;
            if (frame == BORN && sinceBorn >= OPEN_TICKS) {
                entityData.set(STAGE, arrival ? RECENT : OLD);
            } else if (frame == RECENT && sinceBorn >= RECENT_TICKS) {
                entityData.set(STAGE, OLD);
            }
        }

        // A Tesseract home gate never lives past its first server tick.
        if (mode == TESSERACT_HOME) { discard(); return; }

        // Closing: wait for the shrink to finish, then go.
        if (closingStart >= 0) {
            if (age - closingStart >= CLOSE_TICKS) discard();
            return;
        }

        // A scene gate carries nobody and closes itself after SCENE_MAX.
        if (mode == SCENE) {
            if (age % 40 == 1) level().playSound(null, getX(), getY(), getZ(),
                net.minecraft.sounds.SoundEvents.PORTAL_AMBIENT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 1.4f);
            if (age >= SCENE_MAX) startClosing(true);
            return;
        }

        // An unconfigured gate has no destination, so it is discarded before any player can cross
        // it.
        if (!configured) { discard(); return; }

        if (mode == NORMAL) {
            long now = here().getServer().overworld().getGameTime();
            // expireAt is fixed once, in overworld game time, so the deadline holds even when this
            // Rift's own age stops advancing while it is unloaded. A Rift loaded with age 100 gets
            // now + 300.
            if (expireAt < 0) expireAt = now + Math.max(0, OPEN_TIME - age);
            // The partner closed while this one could not be found.
            if (CLOSE_PENDING.remove(getUUID()) != null) {
                partner = null;
                startClosing(true);
                return;
            }
            // Either clock can end it. Age counts ticks this entity actually ran, and expireAt
            // counts world time, so whichever comes first wins.
            if (age >= OPEN_TIME || now >= expireAt) {
                close(false);
                return;
            }
        }

        if (noEnterTicks > 0) noEnterTicks--;

        if (age % 40 == 1) {
            level().playSound(null, getX(), getY(), getZ(),
                net.minecraft.sounds.SoundEvents.PORTAL_AMBIENT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.4f, 1.4f);
        }
        // Keep the far side's chunks warm so arrivals find it loaded.
        if (age % 100 == 1 && level() instanceof ServerLevel sl && destDimension != null) {
            com.melmelix.world.seamless.Seamless.warm(
                sl.getServer().getLevel(destDimension), destX, destY, destZ, 3);
        }

        ServerLevel here = (ServerLevel) level();

        Vec3 c = centre();
        Vec3 n = planeNormal();
        // The passable size follows how far the gate has opened.
        double r = 1.5 * scale() * Math.max(0.05f, openness(0f));
        double r2 = r * OPEN_A;

        net.minecraft.world.phys.AABB watch = watchBox();
        java.util.List<ServerPlayer> near = here.getEntitiesOfClass(ServerPlayer.class, watch);
        java.util.List<ServerPlayer> through = new java.util.ArrayList<>();
        var live = new java.util.HashSet<java.util.UUID>();
        for (ServerPlayer p : near) {
            live.add(p.getUUID());
            if (crossed(p, c, n, r2, r * OPEN_B)) through.add(p);
        }
        // The side cache is pruned to players still in the watch box. A player who leaves and
        // comes back starts fresh and cannot count as crossing on re-entry.
        sides.keySet().retainAll(live);

        // Crossings are tracked from the first tick, but passage is held back during warmup and
        // during the arrival grace.
        if (age >= WARMUP_TICKS && noEnterTicks <= 0) {
            ServerLevel target = here.getServer().getLevel(destDimension);
            // When the destination level is absent, the gate and its partner close.
            if (target == null) { close(false); return; }
            for (ServerPlayer p : through) {
                if (p.isSpectator()) continue;
                if (com.melmelix.world.TeleportLock.locked(p)) continue;
                if (com.melmelix.bossfight.Cutscenes.shielded(p, opener == null ? null
                        : here.getServer().getPlayerList().getPlayer(opener))) continue;

                // Crossed it. The gate stays for the next one.
                sides.remove(p.getUUID());
                travel(p, here, target);
            }
            return;
        }
    }

    private void travel(ServerPlayer p, ServerLevel here, ServerLevel target) {
        // Land clear of walls near the destination, preferring the way the player is looking.
        Vec3 look = p.getLookAngle();
        Vec3 ahead = new Vec3(look.x, 0, look.z);
        // A look that is nearly straight up or down has no usable horizontal part, so the exit
        // search defaults to +Z.
        ahead = ahead.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : ahead.normalize();
        Vec3 exit = mode == TESSERACT_AWAY
            ? com.melmelix.tesseract.TesseractPortal.exitFrom(target)
            : findExit(p, target, new Vec3(destX, destY, destZ), ahead);

        com.melmelix.world.seamless.Seamless.around(p, 4,
            () -> com.melmelix.power.SoulRealm.permitted(() -> p.teleportTo(
                target, exit.x, exit.y, exit.z, java.util.Set.of(), p.getYRot(), p.getXRot())));
        // The teleport did not happen.
        if (p.level() != target) return;
        p.resetFallDistance();

        if (mode == TESSERACT_AWAY) {
            // The far end of a Tesseract gate closes behind the traveller.
            partner = null;
            startClosing(true);
            com.melmelix.tesseract.TesseractPortal.returned(target, p);
            target.playSound(null, exit.x, exit.y, exit.z,
                net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
            return;
        }

        RiftEntity otherEnd = findPartner();
        // A new far end is only made when no partner is recorded. If a partner UUID exists but
        // cannot be found, no duplicate is spawned and the traveller arrives with no gate.
        if (otherEnd == null && (partner == null || mode == TESSERACT_HOME)) {
            otherEnd = new RiftEntity(
                com.melmelix.registry.ModEntities.RIFT.get(), target);
            otherEnd.setPos(destX, destY, destZ);
            // Face the other way from this gate.
            otherEnd.setFacing(facing() + 180f);
            if (mode == TESSERACT_HOME) {
                otherEnd.setDestination(here.dimension(), getX(), getY(), getZ());
                otherEnd.mode = TESSERACT_AWAY;
                otherEnd.setScale(1f);
            } else {
                otherEnd.setDestination(
                    here.dimension(), getX(), getY(), getZ());
                // Share this end's age and expiry so both ends close together.
                otherEnd.age = age;
                otherEnd.expireAt = expireAt;
            }
            // The links go both ways before the far end is added, so closing either end can reach
            // the other.
            otherEnd.partner = getUUID();
            partner = otherEnd.getUUID();
            otherEnd.arrival = true;
            target.addFreshEntity(otherEnd);
            target.playSound(p, destX, destY, destZ,
                net.minecraft.sounds.SoundEvents.END_PORTAL_SPAWN,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
        }
        // Keep the traveller from being sent straight back.
        if (otherEnd != null) otherEnd.noEnterTicks = ARRIVAL_GRACE_TICKS;
        target.playSound(null, exit.x, exit.y, exit.z,
            net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
            net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
    }

    /**
     * A free spot {@link #EXIT_DISTANCE} from the gate: ahead first, then either side, then behind.
     * Falls back to the gate position itself.
     */
    private static Vec3 findExit(
        ServerPlayer p, ServerLevel level, Vec3 gate, Vec3 ahead
    ) {
        // The exits tried are ahead, then the two right angles, then behind. Each one is
        // EXIT_DISTANCE from the destination.
        Vec3[] tries = { ahead, new Vec3(ahead.z, 0, -ahead.x),
            new Vec3(-ahead.z, 0, ahead.x), ahead.scale(-1) };
        for (Vec3 dir : tries) {
            Vec3 at = gate.add(dir.scale(EXIT_DISTANCE));
            // Load the chunk so its blocks count for the collision check.
            level.getChunkAt(net.minecraft.core.BlockPos.containing(at));
            net.minecraft.world.phys.AABB box =
                p.getDimensions(p.getPose()).makeBoundingBox(at.x, at.y, at.z);
            if (level.noCollision(box)) return at;
        }
        return gate;
    }

    private ServerLevel here() { return (ServerLevel) level(); }

    public void close(boolean withEffects) {
        closePartner(withEffects);
        startClosing(withEffects);
    }

    /**
     * Close the other half of the gate, wherever it is. If it cannot be found, a normal Rift
     * records it so the partner closes itself when it next ticks.
     */
    private void closePartner(boolean withEffects) {
        if (partner == null || level().isClientSide) return;

        RiftEntity far = findPartner();
        if (far != null) {
            far.partner = null;
            far.startClosing(withEffects);
        } else if (mode == NORMAL) {
            long now = here().getServer().overworld().getGameTime();
            CLOSE_PENDING.values().removeIf(t -> t < now);
            // The pending entry for the partner lasts until this Rift's own deadline, or OPEN_TIME
            // from now if it has none. Stale entries are swept on each insert so the map does not
            // grow without bound.
            CLOSE_PENDING.put(partner, expireAt < 0 ? now + OPEN_TIME : expireAt);
        }
        partner = null;
    }

    /** A normal Rift killed or discarded without closing first takes its partner with it. */
    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Only a Rift that was not already closing passes on the close. startClosing ends in
        // discard, and without this check that discard would close the partner a second time.
        if (!level().isClientSide && closingStart < 0 && mode == NORMAL
                && (reason == RemovalReason.KILLED
                    || reason == RemovalReason.DISCARDED)) {
            closePartner(true);
        }
        super.remove(reason);
    }

    /** Begin winding down. The gateway goes after {@link #CLOSE_TICKS}. */
    private void startClosing(boolean withEffects) {
        // Only the first call counts. Later calls must not restart the shrink or replay the
        // effects.
        if (closingStart >= 0) return;
        closingStart = age;
        // The synced value carries only the fact that closing has begun. The client times the
        // shrink from its own age when it first hears of it.
        entityData.set(CLOSING, age);
        if (withEffects) puff();
    }

    /** The partner gate, searched for in every level of the server. */
    private RiftEntity findPartner() {
        if (partner == null || !(level() instanceof ServerLevel here)) return null;
        for (ServerLevel l : here.getServer().getAllLevels()) {
            // Every level is searched because the partner usually lives in another dimension.
            if (l.getEntity(partner) instanceof RiftEntity r && !r.isRemoved()) return r;
        }
        return null;
    }

    private void puff() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                getX(), getY() + 1.2, getZ(), 30, 0.4, 0.8, 0.4, 0.05);
            sl.playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.6f);
        }
    }

    /** Blue dust swirling on a sphere around the gateway. */
    private void spawnParticles() {
        var random = level().getRandom();
        double radius = 1.5 * scale() * openness(0f);
        // Below a radius of 0.2, early in opening or late in closing, no particles are drawn.
        if (radius < 0.2) return;

        for (int i = 0; i < 4; i++) {
            // Uniform point on the unit sphere.
            double u = random.nextDouble() * 2 - 1, a = random.nextDouble() * Math.PI * 2;
            double s = Math.sqrt(1 - u * u);
            double sx = s * Math.cos(a), sy = u, sz = s * Math.sin(a);
            double px = getX() + sx * radius;
            double py = getY() + 1.5 * scale() + sy * radius;
            double pz = getZ() + sz * radius;
            // Drift outward with a swirl.
            double vx = (sx - sz * 0.6) * 0.03;
            double vy = sy * 0.03;
            double vz = (sz + sx * 0.6) * 0.03;
            float shade = 0.65f + random.nextFloat() * 0.35f;
            level().addParticle(
                new DustParticleOptions(new Vector3f(0.35f * shade, 0.75f * shade, 1.0f * shade),
                    0.9f + random.nextFloat() * 0.8f),
                px, py, pz, vx, vy, vz);
        }
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        age = tag.getInt("Age");
        // A loaded Rift is never newly made.
        entityData.set(STAGE, OLD);
        // A saved Closing of -1 and a missing key both mean the Rift stands open.
        closingStart = tag.contains("Closing") ? tag.getInt("Closing") : -1;
        if (closingStart >= 0) entityData.set(CLOSING, closingStart);
        configured = tag.getBoolean("Configured");
        mode = tag.getInt("Mode");
        if (tag.getBoolean("Framed")) setFrame(tag.getBoolean("NormalX"));
        if (tag.contains("Scale")) setScale(tag.getFloat("Scale"));
        if (tag.contains("Facing")) setFacing(tag.getFloat("Facing"));
        destX = tag.getDouble("DestX");
        destY = tag.getDouble("DestY");
        destZ = tag.getDouble("DestZ");
        partner = tag.hasUUID("Partner") ? tag.getUUID("Partner") : null;
        // An expireAt of -1 is saved as-is and loads back as unset. It is then fixed from the
        // current time on the next tick.
        expireAt = tag.contains("ExpireAt") ? tag.getLong("ExpireAt") : -1;
        // An unparsable dimension leaves the overworld default in place.
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString("DestDimension"));
        if (dim != null) destDimension = ResourceKey.create(Registries.DIMENSION, dim);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("Closing", closingStart);
        tag.putBoolean("Configured", configured);
        tag.putInt("Mode", mode);
        tag.putBoolean("Framed", framed());
        tag.putBoolean("NormalX", normalX());
        tag.putFloat("Scale", scale());
        tag.putDouble("DestX", destX);
        tag.putDouble("DestY", destY);
        tag.putDouble("DestZ", destZ);
        if (partner != null) tag.putUUID("Partner", partner);
        tag.putLong("ExpireAt", expireAt);
        tag.putFloat("Facing", facing());
        tag.putString("DestDimension", destDimension.location().toString());
    }
}
