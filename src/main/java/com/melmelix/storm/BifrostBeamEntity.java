package com.melmelix.storm;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.network.BifrostTravelPayload;
import com.melmelix.npc.StoryAnchor;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.RonanFight;
import com.melmelix.westview.MindGate;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.seamless.Seamless;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Bifröst pillar of light.
 *
 * Departure: the column leans in from a sky origin relative to the beam. The client shows
 * the effect from the synced age. At {@link #STRIKE_TICKS} the server carries the caster and
 * everyone eligible under the beam to the destination and spawns an arrival beam there.
 *
 * Arrival: outside realms and Asgard, riders land on the surface of their column; the
 * arrival beam leaves a {@link BifrostMarkEntity} behind when it strikes.
 */
public class BifrostBeamEntity extends Entity {

    /** Age at which the beam strikes. */
    public static final int STRIKE_TICKS = 14;
    /** Horizontal radius of the column that carries riders. */
    public static final float RADIUS = 3.6F;
    /**
     * Departure beams live 54 ticks, so 40 ticks remain after the strike at 14; arrival beams live
     * 140.
     */
    public static final int LIFETIME = 54;
    public static final int ARRIVAL_LIFETIME = 140;

    /**
     * The leaning column's top, relative to the beam, is synced so the client can draw the descent
     * without the server's setup values.
     */
    private static final EntityDataAccessor<Vector3f> ORIGIN = SynchedEntityData.defineId(BifrostBeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> ARRIVAL = SynchedEntityData.defineId(BifrostBeamEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The server's age is mirrored here each tick, because the client sets its own age from this
     * value instead of counting.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(BifrostBeamEntity.class, EntityDataSerializers.INT);

    public int age;
    /**
     * burst is used only on the client, so the impact ring plays once; struck is used only on the
     * server, so the strike fires once.
     */
    private boolean burst, struck;
    /** Beams that only strike: no one is carried. */
    private boolean strikeOnly;
    private UUID owner;
    private ResourceKey<Level> destDimension = Level.OVERWORLD;
    private double destX, destY, destZ;

    public BifrostBeamEntity(EntityType<? extends BifrostBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Offset of the column's top: 34 blocks ahead along {@code yaw}, 72 blocks up. */
    public static Vec3 skyOrigin(float yaw) {
        // At yaw 0 the forward vector is (0, 0, 1), so the offset is (0, 72, 34), which matches
        // the default origin defined below.
        double rad = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        return forward.scale(34).add(0, 72, 0);
    }

    /** Configures the beam: visual origin offset, departure or arrival, owner, and destination {@code dim} at (x,y,z). */
    public void setup(Vec3 origin, boolean arrival, UUID owner,
                      ResourceKey<Level> dim, double x, double y, double z) {
        entityData.set(ORIGIN, new Vector3f((float) origin.x, (float) origin.y, (float) origin.z));
        entityData.set(ARRIVAL, arrival);
        this.owner = owner;
        this.destDimension = dim;
        this.destX = x;
        this.destY = y;
        this.destZ = z;
        // Warm the destination now so the strike's teleport lands in loaded chunks.
        if (!arrival && dim != null && level() instanceof ServerLevel here && here.getServer().getLevel(dim) != null) {
            Seamless.warm(here.getServer().getLevel(dim), x, y, z, 3);
        }
        if (arrival) {
            // Arrival beams start part-way through the descent.
            this.age = 10;
            entityData.set(AGE, this.age);
        }
    }

    /** The beam strikes with sound and light only; no one is carried. */
    public void strikeOnly() {
        this.strikeOnly = true;
    }

    /** True once the strike has fired for this pillar. */
    public boolean hasStruck() {
        return struck;
    }

    public int lifetime() {
        return isArrival() ? ARRIVAL_LIFETIME : LIFETIME;
    }

    public int fadeStart() {
        // The fade starts 50 ticks before the end on arrival, at 90 of 140, and 32 ticks before
        // the end on departure, at 22 of 54.
        return isArrival() ? ARRIVAL_LIFETIME - 50 : LIFETIME - 32;
    }

    public Vector3f origin() {
        return entityData.get(ORIGIN);
    }

    public boolean isArrival() {
        return entityData.get(ARRIVAL);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ORIGIN, new Vector3f(0, 72, 34));
        builder.define(ARRIVAL, false);
        builder.define(AGE, 0);
    }

    @Override
    public boolean shouldBeSaved() {
        // Beams are never saved. A beam loaded from old data discards itself in
        // readAdditionalSaveData.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client takes its age from the server and never counts it up. Effects stop once
            // the synced age reaches the lifetime.
            age = entityData.get(AGE);
            if (age < lifetime()) {
                clientEffects();
            }
            return;
        }
        // The server checks the lifetime before the strike. With these constants the strike at 14
        // always comes before discard.
        age++;
        entityData.set(AGE, age);
        if (age >= lifetime()) {
            discard();
            return;
        }
        // Age 14 is the only strike check. For an arrival beam, which starts at age 10, the first
        // tick reaches it after 4 more ticks.
        if (!struck && age >= STRIKE_TICKS) {
            struck = true;
            ServerLevel here = (ServerLevel) level();
            here.playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2F, 1.4F);
            here.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.7F);
            if (!isArrival()) {
                if (!strikeOnly) carryOwner(here);
            } else {
                // The arrival leaves a mark where the beam stood.
                BifrostMarkEntity mark = new BifrostMarkEntity(ModEntities.BIFROST_MARK.get(), here);
                mark.moveTo(getX(), getY(), getZ(), getYRot(), 0);
                here.addFreshEntity(mark);
            }
        }
    }

    private void clientEffects() {
        RandomSource r = level().getRandom();
        Vector3f o = origin();
        // The descent: particles slide down the leaning column, reaching lower as the strike nears.
        float ext = Math.min(1, age / (float) STRIKE_TICKS);
        ext *= ext; // commits late, lands fast
        for (int i = 0; i < 3; i++) {
            float s = 1 - r.nextFloat() * ext; // 1 = top of the column, 0 = base (on the beam's spot)
            double x = getX() + o.x * s + r.nextGaussian() * 0.8;
            double y = getY() + o.y * s + r.nextGaussian() * 0.8;
            double z = getZ() + o.z * s + r.nextGaussian() * 0.8;
            level().addParticle(ParticleTypes.END_ROD, x, y, z, 0, -0.05, 0);
        }
        // Impact: one rainbow ring of dust, then white sparks rising.
        if (age >= STRIKE_TICKS && !burst) {
            burst = true;
            for (int i = 0; i < 70; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double sp = 0.25 + r.nextDouble() * 0.35;
                // The hue is random, with saturation fixed at 0.45, which gives pastel colours.
                // The packed RGB is then split into 0–1 channels for the dust colour.
                int rgb = Mth.hsvToRgb(r.nextFloat(), 0.45F, 1.0F);
                DustParticleOptions dust = new DustParticleOptions(
                        new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), 1.4F);
                level().addParticle(dust, getX(), getY() + 0.2, getZ(), Math.cos(a) * sp, 0.05, Math.sin(a) * sp);
            }
            for (int i = 0; i < 30; i++) {
                level().addParticle(ParticleTypes.END_ROD, getX() + r.nextGaussian() * 0.6,
                        getY() + r.nextDouble() * 2, getZ() + r.nextGaussian() * 0.6,
                        0, 0.15 + r.nextDouble() * 0.2, 0);
            }
        }
    }

    /** Teleports the caster plus every eligible entity standing under the beam. */
    private void carryOwner(ServerLevel here) {
        // If the destination level is missing, no one travels and no arrival beam spawns.
        ServerLevel target = here.getServer().getLevel(destDimension);
        if (target == null) {
            return;
        }
        double r2 = RADIUS * RADIUS;
        // The box is only a coarse filter, 2 blocks below to 6 blocks above. The predicate trims
        // it to a true circle of radius 3.6 on the horizontal plane.
        AABB area = new AABB(getX() - RADIUS, getY() - 2, getZ() - RADIUS, getX() + RADIUS, getY() + 6, getZ() + RADIUS);
        List<LivingEntity> riders = here.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && !e.isSpectator() && !e.isPassenger() && StoryAnchor.carryable(e, here, target)
                        && (e.getX() - getX()) * (e.getX() - getX()) + (e.getZ() - getZ()) * (e.getZ() - getZ()) <= r2);

        if (owner != null && here.getPlayerByUUID(owner) instanceof ServerPlayer summoner) {
            // A summoner held by a fight is turned away, and no one travels.
            if (BossFights.blocksTravel(summoner, destDimension) || RonanFight.sealsTravel(summoner, destDimension)) {
                if (!BossFights.denyTravel(summoner, destDimension)) RonanFight.denyTravel(summoner, destDimension);
                return;
            }
        }
        // Any other blocked player is dropped on their own, and the rest of the party still
        // travels.
        riders.removeIf(r -> r instanceof ServerPlayer sp && (BossFights.blocksTravel(sp, destDimension) || RonanFight.sealsTravel(sp, destDimension)));
        // Worthiness gate: the summoner rides regardless; other players need the Bifröst gate.
        riders.removeIf(r -> r instanceof ServerPlayer sp && (owner == null || !owner.equals(sp.getUUID()))
                && !Worthiness.atLeast(sp, Gate.BIFROST));
        Entity summonedBy = owner == null ? null : here.getPlayerByUUID(owner);
        riders.removeIf(r -> Cutscenes.shielded(r, summonedBy));
        if (riders.isEmpty()) {
            return;
        }
        float facing = getYRot();
        // The arrival beam faces the way the summoner is looking, but only if the summoner is
        // actually riding. Otherwise it uses the departure beam's facing.
        if (owner != null && here.getPlayerByUUID(owner) instanceof ServerPlayer summoner && riders.contains(summoner)) {
            facing = summoner.getYRot();
        }
        // Loading the destination chunk before any teleport lets landingY read the real terrain
        // there.
        target.getChunkAt(BlockPos.containing(destX, destY, destZ));
        for (LivingEntity rider : riders) {
            // Everyone keeps their offset from the beam, so a party steps out as a party.
            double x = destX + (rider.getX() - getX());
            double z = destZ + (rider.getZ() - getZ());
            // The landing height is worked out for each rider, so riders spread across uneven
            // ground each land on their own surface.
            double y = landingY(target, x, z, destY);
            if (rider instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, BifrostTravelPayload.INSTANCE);
            }
            if (rider instanceof ServerPlayer traveller) Seamless.around(traveller, 2,
                    () -> traveller.teleportTo(target, x, y, z, Set.of(), traveller.getYRot(), traveller.getXRot()));
            else rider.teleportTo(target, x, y, z, Set.of(), rider.getYRot(), rider.getXRot());
            // The advancement is given only if the teleport really put the player into the target
            // level.
            if (rider instanceof ServerPlayer player && player.level() == target) {
                ModAdvancements.award(player, "the_bifrost");
            }
            rider.resetFallDistance();
        }
        BifrostBeamEntity arrival = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), target);
        arrival.moveTo(destX, destY, destZ, facing, 0);
        // Arrival beams have no owner. This keeps them from carrying anyone, because carryOwner
        // runs only for departure beams.
        arrival.setup(skyOrigin(facing), true, null, destDimension, destX, destY, destZ);
        target.addFreshEntity(arrival);
    }

    /**
     * Where something lands in the target dimension: realms and Asgard keep the planned Y,
     * anywhere else lands on the surface of the column.
     */
    private static double landingY(ServerLevel target, double x, double z, double planned) {
        if (Realm.of(target.dimension()) != null
                || target.dimension().equals(BifrostAbility.ASGARD)) {
            return planned;
        }
        // The surface is used even when it lies far from the planned Y. The planned Y still places
        // the arrival beam.
        return BifrostAbility.surfaceY(target, x, z);
    }

    /** Sends a player straight to the given spot by Bifröst, with an arrival beam there. */
    public static void deliver(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z) {
        ServerLevel target = player.server.getLevel(dimension);
        if (target == null) {
            return;
        }
        // Locked destinations turn the travel away.
        if (BossFights.denyTravel(player, dimension) || RonanFight.denyTravel(player, dimension)
                || MindGate.denyWestview(player, dimension)) {
            return;
        }
        target.getChunkAt(BlockPos.containing(x, y, z));
        double landY = landingY(target, x, z, y);
        PacketDistributor.sendToPlayer(player, BifrostTravelPayload.INSTANCE);
        ModAdvancements.award(player, "the_bifrost");
        Seamless.around(player, 2,
                () -> player.teleportTo(target, x, landY, z, Set.of(), player.getYRot(), player.getXRot()));
        player.resetFallDistance();
        BifrostBeamEntity arrival = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), target);
        arrival.moveTo(x, landY, z, player.getYRot(), 0);
        arrival.setup(skyOrigin(player.getYRot()), true, null, dimension, x, landY, z);
        target.addFreshEntity(arrival);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The beam is rendered out to 512 blocks, far past the usual entity range, so the pillar
        // stays visible across long distances.
        return distance < 512 * 512D;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
