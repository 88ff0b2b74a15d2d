/*
 * Defines a flying mob whose motion comes from the single Glide goal when no player steers it, and
 * from travel() when a saddled player rides in front. Saddle, tame, stay and hire states live in
 * one synced flag byte beside a variant byte, while owner, anchor, ring radius and altitude are
 * server-side fields kept in save data. mobInteract moves a manta between states: treats may tame
 * a free one, a saddle enables riding, sneaking toggles stay, and otherwise the player mounts.
 * dock and patrol set the anchor that Glide then hovers at or circles. Gravity is off, and
 * velocity is eased towards a wanted vector each tick.
 */
package com.melmelix.quantum.realm.fauna;

import com.melmelix.quantum.realm.peoples.PeopleRegistry;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A tameable flying mount that glides on its own.
 *
 * <p>Wild mantas wander and can be lured and tamed with treats. Tamed mantas
 * follow or stay with their owner and can be saddled and ridden by up to two
 * players. Anchored mantas either wait at a post as a mount for hire or
 * circle a patrol centre.
 */
public class SkyMantaEntity extends PathfinderMob {
    /**
     * Synced to clients and read back through variant(), which clamps it to 0..2.
     */
    private static final EntityDataAccessor<Byte> VARIANT =
            SynchedEntityData.defineId(SkyMantaEntity.class, EntityDataSerializers.BYTE);
    /**
     * The four bit masks below share this one synced byte.
     */
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(SkyMantaEntity.class, EntityDataSerializers.BYTE);

    /**
     * Each mask must be a distinct power of two so that flag(f, on) can set or clear one bit
     * without touching the others.
     */
    private static final int SADDLED = 1;
    private static final int TAMED = 1 << 1;
    private static final int STAY = 1 << 2;
    private static final int FOR_HIRE = 1 << 3;

    public static final float WIDTH = 2.3f;
    public static final float HEIGHT = 0.8f;
    public static final float SCALE = 1.6f;

    /**
     * Set only when a treat tames the manta, so it stays null for wild, docked and patrolling
     * mantas.
     */
    private UUID owner;
    /** Patrol or docking centre; null for a free-roaming manta. */
    private BlockPos anchor;
    /**
     * Ring radius that pickAim uses around the anchor; dock sets 0 and patrol at least 8, so the
     * default 40 lasts only until one of them runs or save data is read.
     */
    private int anchorR = 40;
    /**
     * Blocks above the anchor's Y that patrol points aim for.
     */
    private int anchorAlt = 18;
    /** Runtime-only wander target and low-flight timer. */
    private net.minecraft.world.phys.Vec3 aim;
    /**
     * While above zero, Glide counts it down and stops the manta once it is within about 3.5
     * blocks (square root of 12) of aim.
     */
    private int low;

    public SkyMantaEntity(EntityType<? extends SkyMantaEntity> type, Level level) {
        super(type, level);
        // With gravity off, all vertical motion comes from Glide's target or the rider's look
        // pitch.
        setNoGravity(true);
        xpReward = 5;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VARIANT, (byte) 0);
        b.define(FLAGS, (byte) 0);
    }

    // --- state ------------------------------------------------------------

    private boolean flag(int f) {
        // True when any bit of f is set in the synced byte.
        return (entityData.get(FLAGS) & f) != 0;
    }

    private void flag(int f, boolean on) {
        // Read, modify, write: with v = 0b0101 (saddled, stay), clearing STAY (4) stores 0b0001
        // and leaves SADDLED set.
        int v = entityData.get(FLAGS);
        entityData.set(FLAGS, (byte) (on ? (v | f) : (v & ~f)));
    }

    /** Variant index, 0 to 2. */
    public int variant() {
        // The clamp keeps an out-of-range byte from save data inside 0..2; for example 5 reads as
        // 2.
        return Mth.clamp(entityData.get(VARIANT), 0, 2);
    }

    public boolean saddled() {
        return flag(SADDLED);
    }

    public boolean tamed() {
        return flag(TAMED);
    }

    public boolean staying() {
        return flag(STAY);
    }

    public boolean forHire() {
        return flag(FOR_HIRE);
    }

    public UUID owner() {
        return owner;
    }

    /** Parks the manta at a post as a saddled mount for hire that stays there. */
    public void dock(BlockPos at) {
        // STAY plus FOR_HIRE makes Glide hover at this point, and with no owner set, mobInteract
        // lets any player saddle-check and ride it.
        anchor = at;
        anchorR = 0;
        flag(SADDLED, true);
        flag(FOR_HIRE, true);
        flag(STAY, true);
        setPersistenceRequired();
    }

    /** Circles the centre at the given radius (at least 8) and altitude above the centre. */
    public void patrol(BlockPos centre, int radius, int altitude) {
        anchor = centre;
        // A radius of 3 becomes 8. STAY is not set, so Glide's wander branch runs and pickAim
        // walks the ring.
        anchorR = Math.max(8, radius);
        anchorAlt = altitude;
        flag(SADDLED, true);
        // Together with the non-null anchor, this keeps removeWhenFarAway from despawning the
        // manta.
        setPersistenceRequired();
    }

    // --- spawn ------------------------------------------------------------

    public static SkyMantaEntity spawn(ServerLevelAccessor level, BlockPos at, float yaw) {
        // create can return null, so callers of spawn must handle a null result.
        SkyMantaEntity m = PeopleRegistry.SKY_MANTA.get().create(level.getLevel());
        if (m == null) {
            return null;
        }
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        // The variant follows from the position: (1, 64, 2) gives 31 + 34 + 64 = 129, and 129 mod
        // 3 = 0; floorMod keeps negative sums in range, so (-1, 0, 0) gives -31 mod 3 = 2.
        m.entityData.set(VARIANT, (byte) Math.floorMod(at.getX() * 31 + at.getZ() * 17 + at.getY(), 3));
        // This method does not call finalizeSpawn itself, so the positional variant is what gets
        // added.
        level.addFreshEntity(m);
        return m;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        // Naturally spawned mantas instead get a random variant of 0, 1 or 2.
        entityData.set(VARIANT, (byte) random.nextInt(3));
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // --- save -------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Variant", entityData.get(VARIANT));
        tag.putByte("MantaFlags", entityData.get(FLAGS));
        if (owner != null) {
            tag.putUUID("MantaOwner", owner);
        }
        // The ring fields are written only with an anchor, so a free manta's save carries no ring
        // data.
        if (anchor != null) {
            tag.put("Anchor", net.minecraft.nbt.NbtUtils.writeBlockPos(anchor));
            tag.putInt("AnchorR", anchorR);
            tag.putInt("AnchorAlt", anchorAlt);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(VARIANT, tag.getByte("Variant"));
        entityData.set(FLAGS, tag.getByte("MantaFlags"));
        owner = tag.hasUUID("MantaOwner") ? tag.getUUID("MantaOwner") : null;
        // A missing Anchor tag yields null, and anchorR and anchorAlt then keep their current
        // values.
        anchor = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Anchor").orElse(null);
        if (anchor != null) {
            anchorR = tag.getInt("AnchorR");
            anchorAlt = tag.getInt("AnchorAlt");
        }
    }

    // --- interaction ------------------------------------------------------

    private static boolean treat(ItemStack s) {
        // Either of the two items counts as a treat, both for taming and healing here and for
        // luring in Glide.
        return s.is(PeopleRegistry.MANTA_TREAT.get()) || s.is(FaunaRegistry.DRIFT_PLUME.get());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so a single click is handled only once, with the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing state; the server makes every decision
        // below.
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = player.getItemInHand(hand);
        // True when the front seat holds a non-player entity; such a manta refuses taming and
        // further riders.
        boolean npcRider = !getPassengers().isEmpty() && !(getPassengers().get(0) instanceof Player);

        // Untamed and not for hire: a free manta can be won over with treats.
        if (!tamed() && !forHire()) {
            // A wild manta with an NPC rider or an anchor (a patrol) cannot be tamed.
            if (npcRider || anchor != null) {
                player.displayClientMessage(Component.translatable("manta.melmelix.not_yours"), true);
            } else if (treat(held)) {
                // Creative players keep the treat.
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                heal(4);
                // Each treat has a 1 in 3 chance. Taming also sets STAY, so the new pet settles
                // near the ground until its owner toggles follow.
                if (random.nextInt(3) == 0) {
                    owner = player.getUUID();
                    flag(TAMED, true);
                    flag(STAY, true);
                    setPersistenceRequired();
                    level().broadcastEntityEvent(this, (byte) 7); // hearts
                    player.displayClientMessage(Component.translatable("manta.melmelix.tamed"), true);
                } else {
                    level().broadcastEntityEvent(this, (byte) 6); // smoke: not tamed this time
                }
            } else {
                player.displayClientMessage(Component.translatable("manta.melmelix.wary"), true);
            }
            return InteractionResult.CONSUME;
        }

        // For-hire mantas accept any player; all others accept only the stored owner.
        boolean mine = forHire() || player.getUUID().equals(owner);
        if (!mine) {
            player.displayClientMessage(Component.translatable("manta.melmelix.not_yours"), true);
            return InteractionResult.CONSUME;
        }
        // Treats heal a hurt manta; riding needs a saddle first.
        if (treat(held) && getHealth() < getMaxHealth()) {
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            heal(8);
            level().broadcastEntityEvent(this, (byte) 7);
            return InteractionResult.CONSUME;
        }
        // Until saddled, the only accepted action is applying a saddle.
        if (!saddled()) {
            if (held.is(Items.SADDLE)) {
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                flag(SADDLED, true);
                playSound(SoundEvents.HORSE_SADDLE, 0.8f, 0.8f);
            } else {
                player.displayClientMessage(Component.translatable("manta.melmelix.need_saddle"), true);
            }
            return InteractionResult.CONSUME;
        }
        // Sneaking toggles stay only for owned mantas; a sneaking player on a for-hire manta falls
        // through to mounting, so it cannot be taken off its post.
        if (player.isShiftKeyDown() && !forHire()) {
            flag(STAY, !staying());
            player.displayClientMessage(Component.translatable(
                    staying() ? "manta.melmelix.stay" : "manta.melmelix.follow"), true);
            return InteractionResult.CONSUME;
        }
        // At most two riders, none if an NPC holds the front seat; only the first rider sees the
        // controls hint.
        if (getPassengers().size() < 2 && !npcRider) {
            if (getPassengers().isEmpty()) {
                player.displayClientMessage(Component.translatable("manta.melmelix.controls"), true);
            }
            player.startRiding(this);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Event 7 (sent on taming and healing) spawns hearts, event 6 (a failed taming) smoke,
        // each as seven particles with a small random drift.
        if (id == 7 || id == 6) {
            for (int i = 0; i < 7; i++) {
                level().addParticle(id == 7 ? net.minecraft.core.particles.ParticleTypes.HEART
                        : net.minecraft.core.particles.ParticleTypes.SMOKE,
                        getRandomX(1.0), getRandomY() + 0.5, getRandomZ(1.0),
                        random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
            }
        } else {
            super.handleEntityEvent(id);
        }
    }

    // --- riding -----------------------------------------------------------

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Any two entities may ride, but only a saddled player in front steers.
        return getPassengers().size() < 2;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // A second rider, or a player on an unsaddled manta, is only carried.
        return saddled() && getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity passenger,
            EntityDimensions dims, float scale) {
        int i = getPassengers().indexOf(passenger);
        // Index -1 (not yet seated) counts as the front. With body yaw 0 (facing +Z) the front
        // rider sits at z = +0.15 and the second at z = -0.75.
        float back = i <= 0 ? -0.15f : 0.75f; // first rider in front, second behind
        float yaw = -yBodyRot * Mth.DEG_TO_RAD;
        return new net.minecraft.world.phys.Vec3(Mth.sin(yaw) * -back,
                dims.height() + 0.3, Mth.cos(yaw) * -back);
    }

    @Override
    protected void tickRidden(Player rider, net.minecraft.world.phys.Vec3 input) {
        super.tickRidden(rider, input);
        // The pitch is scaled by 0.4 so the body tilts less than the rider looks; setting yRotO
        // too means the turn is not interpolated across the tick.
        setRot(rider.getYRot(), rider.getXRot() * 0.4f);
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        yRotO = getYRot();
    }

    /** A riding player steers along the look direction; otherwise the manta drifts and slows. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        LivingEntity rider = getControllingPassenger();
        // Runs only on the side that simulates the ridden manta; otherwise it falls back to the
        // drift below.
        if (rider instanceof Player p && isControlledByLocalInstance()) {
            float fwd = p.zza;
            float strafe = p.xxa;
            net.minecraft.world.phys.Vec3 look = p.getLookAngle();
            // With base speed 0.35 the target is 0.665 blocks per tick.
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.9;
            net.minecraft.world.phys.Vec3 want = net.minecraft.world.phys.Vec3.ZERO;
            // Forward follows the full look vector, so looking up climbs and looking down dives;
            // backward is horizontal only, at 35%, which is about 0.233.
            if (fwd > 0) {
                want = look.scale(speed);
            } else if (fwd < 0) {
                want = new net.minecraft.world.phys.Vec3(-look.x, 0, -look.z).scale(speed * 0.35);
            }
            // Strafing adds 40% of the speed along the axis perpendicular to the rider's yaw.
            if (strafe != 0) {
                float yaw = p.getYRot() * Mth.DEG_TO_RAD;
                want = want.add(Mth.cos(yaw) * strafe * speed * 0.4, 0, Mth.sin(yaw) * strafe * speed * 0.4);
            }
            // Easing 8% towards the target per tick: from rest, the first forward tick reaches
            // about 0.053.
            setDeltaMovement(getDeltaMovement().lerp(want, 0.08));
            move(MoverType.SELF, getDeltaMovement());
            calculateEntityAnimation(false);
            return;
        }
        // Unridden, Glide has already set the velocity; it is applied and then damped by 0.94 per
        // tick, so 0.2 becomes 0.188.
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.94));
        calculateEntityAnimation(false);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state,
            BlockPos pos) {
        // Fliers take no fall damage.
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Any saddled manta drops a saddle, including docked and patrol mantas that were saddled
        // by dock or patrol.
        if (saddled()) {
            spawnAtLocation(net.minecraft.world.item.Items.SADDLE);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        // Only a wild, unanchored, unnamed manta with no riders may despawn.
        return !tamed() && anchor == null && !hasCustomName() && getPassengers().isEmpty();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return SoundEvents.PHANTOM_AMBIENT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PHANTOM_HURT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return SoundEvents.PHANTOM_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Pitch between 0.45 and 0.55, lowering the borrowed phantom sounds.
        return 0.45f + random.nextFloat() * 0.1f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 400;
    }

    // --- brain ------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // This one goal handles every unridden movement case.
        goalSelector.addGoal(1, new Glide());
    }

    /** Wander / follow the owner / be lured by treats / hold station, with a constant gentle glide. */
    final class Glide extends Goal {
        Glide() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal stops only while a player steers; an unsaddled manta or one with an NPC
            // rider keeps gliding.
            return !(getControllingPassenger() instanceof Player);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Updating every tick keeps the velocity easing smooth.
            return true;
        }

        @Override
        public void tick() {
            // Base glide speed is 0.28 blocks per tick.
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.8;
            net.minecraft.world.phys.Vec3 to;
            // Patrol mantas are neither tamed nor for hire, so they never take this branch.
            boolean stayPut = (tamed() || forHire()) && staying();
            if (stayPut) {
                // Hold station: a manta for hire hovers at its anchor; any
                // other staying manta settles near the ground below it.
                net.minecraft.world.phys.Vec3 at = anchor != null && forHire() ? new net.minecraft.world.phys.Vec3(
                        anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5) : null;
                if (at == null) {
                    int floor = level().getHeight(Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
                    // Sink to just above the ground when within 12 blocks of it; otherwise keep height.
                    double want = floor > level().getMinBuildHeight() + 1 && getY() - floor < 12
                            ? floor + 1.0 : getY();
                    // A purely vertical vector, so horizontal drift is damped away.
                    to = new net.minecraft.world.phys.Vec3(0, want - getY(), 0);
                } else {
                    to = at.subtract(position());
                }
                // Stops within about 0.55 blocks; otherwise the speed is 0.15 per block of
                // distance, capped at 0.28, so it slows on arrival.
                speed = to.lengthSqr() < 0.3 ? 0 : Math.min(speed, to.length() * 0.15);
            } else if (tamed() && owner != null && level().getPlayerByUUID(owner) instanceof Player p
                    && p.distanceToSqr(SkyMantaEntity.this) < 96 * 96) {
                to = p.position().add(0, 2.5, 0).subtract(position());
                // Heads for a point 2.5 blocks above the owner, stops within about 5.5 blocks, and
                // otherwise flies at 1.5 times speed (0.42).
                speed = to.lengthSqr() < 30 ? 0 : speed * 1.5;
            } else {
                // Untamed and unanchored: a nearby player holding a treat in either hand lures it.
                Player lure = anchor == null && !tamed() && tickCount % 20 == 0
                        ? level().getNearestPlayer(SkyMantaEntity.this, 24) : null;
                if (lure != null && (treat(lure.getMainHandItem()) || treat(lure.getOffhandItem()))) {
                    aim = lure.position().add(0, 2, 0);
                    low = 200;
                }
                // A new target is picked when there is none, within 3 blocks of the old one, every
                // 300 ticks, or after hitting a wall.
                if (aim == null || position().distanceToSqr(aim) < 9 || tickCount % 300 == 0
                        || horizontalCollision) {
                    aim = pickAim();
                }
                to = aim.subtract(position());
                // While lured or dipping, stop once close to the target.
                if (low > 0) {
                    low--;
                    speed = to.lengthSqr() < 12 ? 0 : speed;
                }
            }
            // The floor of 0.001 prevents division by zero when the manta is already on its
            // target.
            double len = Math.max(0.001, to.length());
            // The wanted velocity has magnitude speed towards the target, plus a ±0.01 vertical
            // sine bob offset by entity id so mantas do not bob in step.
            net.minecraft.world.phys.Vec3 want = to.scale(speed / len).add(0,
                    Math.sin((tickCount + getId() * 13) * 0.05) * 0.01, 0);
            net.minecraft.world.phys.Vec3 v = getDeltaMovement().lerp(want, 0.06);
            setDeltaMovement(v);
            // Turns only when moving faster than 0.01 blocks per tick horizontally, by at most 5
            // degrees per tick; atan2(-x, z) matches the game's yaw convention.
            if (v.horizontalDistanceSqr() > 1.0e-4) {
                float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
                setYRot(Mth.approachDegrees(getYRot(), yaw, 5f));
                yBodyRot = getYRot();
                yHeadRot = getYRot();
            }
        }

        private net.minecraft.world.phys.Vec3 pickAim() {
            // Anchored: the next point further along the ring around the anchor.
            // Free: a random point nearby.
            double cx = anchor != null ? anchor.getX() + 0.5 : getX();
            double cz = anchor != null ? anchor.getZ() + 0.5 : getZ();
            double r = anchor != null ? anchorR : 28;
            // Anchored mantas advance 0.7 to 1.2 radians around the ring from their current angle,
            // so successive points keep going the same way.
            double a = anchor != null
                    ? Math.atan2(getZ() - cz, getX() - cx) + 0.7 + random.nextDouble() * 0.5
                    : random.nextDouble() * Math.PI * 2;
            int x = Mth.floor(cx + Math.cos(a) * r);
            int z = Mth.floor(cz + Math.sin(a) * r);
            int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // One in five free picks is a dip.
            boolean dip = anchor == null && random.nextInt(5) == 0;
            // Patrols fly at the anchor's altitude but at least 6 above the ground;
            // free mantas fly above the ground, lower on a dip.
            double y;
            if (anchor != null) {
                // Anchor Y 70 with altitude 18 gives 86 to 90, raised to ground + 6 when the
                // terrain is higher.
                y = Math.max(ground + 6, anchor.getY() + anchorAlt + random.nextInt(5) - 2);
            } else if (ground <= level().getMinBuildHeight() + 1) {
                y = getY(); // open void below: stay level
            } else {
                // Free mantas cruise 14 to 25 blocks above the ground, or 3 to 5 on a dip.
                y = ground + (dip ? 3 : 14) + random.nextInt(dip ? 3 : 12);
            }
            if (dip) {
                low = 160; // brief low flight
            }
            // Caps the target 8 blocks below the maximum build height.
            return new net.minecraft.world.phys.Vec3(x + 0.5, Math.min(level().getMaxBuildHeight() - 8, y), z + 0.5);
        }
    }
}
