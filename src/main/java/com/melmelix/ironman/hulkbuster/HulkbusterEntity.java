/*
 * Models a parked Hulkbuster suit as a stationary living entity whose health doubles as hull
 * durability: at or below 1 health it is offline, smokes, and can be brought back with ingots. Two
 * synced values, the transit kind and the transit tick, drive launch and landing. The server
 * advances them in transitTick, while clients run a local clock that follows the synced one to
 * place exhaust particles and compute height through lift. Outside transit, the server tick boards
 * players who keep walking into the hull. Most state changes end with a call to
 * HulkbusterHangar.note(this).
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.compat.GunCompat;
import com.melmelix.ironman.hulkbuster.moves.HbDefence;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A parked Hulkbuster suit: a stationary entity that players board by walking into it
 * or by using it, and that can be repaired with ingots.
 */
public class HulkbusterEntity extends LivingEntity {

    public static final float WIDTH = 2.6f;
    public static final float HEIGHT = 4.45f;
    public static final float EYE = 4.05f;
    /** Contact score needed to climb aboard. */
    public static final int CONTACT_TICKS = 6;

    // Health restored per repair material.
    public static final float REPAIR_TITANIUM = 250f;
    /**
     * Each value is added to current health through setDurability, which caps at max health: with
     * 5500 health, vibranium gives 6250, clamped to 6000.
     */
    public static final float REPAIR_VIBRANIUM = 750f;
    public static final float REPAIR_NETHERITE = 1500f;

    /**
     * Synced to clients and kept equal to health above 1 by the setHealth override, so code that
     * changes health also changes this flag.
     */
    private static final EntityDataAccessor<Boolean> ONLINE =
            SynchedEntityData.defineId(HulkbusterEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Advanced only on clients by tick(), reset to 0 whenever no transit is running, and used
     * instead of the synced tick so particles can use fractional time.
     */
    private float clock; // client-side transit clock
    /** Contact progress per nearby player (server only). */
    private final Map<UUID, Integer> contact = new HashMap<>();
    /** Who last piloted this suit. */
    private UUID lastPilot;

    /**
     * Gravity is switched back on here and after landing or loading, because begin() turns it off
     * for the length of a transit.
     */
    public HulkbusterEntity(EntityType<? extends HulkbusterEntity> type, Level level) {
        super(type, level);
        setNoGravity(false);
    }

    /**
     * Zero movement speed and full knockback resistance keep the body in place; the 6000 max
     * health is also the ceiling that repairs clamp to.
     */
    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 6000.0)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.GRAVITY, 0.08);
    }

    /**
     * Defaults are online, no transit and tick 0, so a fresh suit spawns parked and working.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ONLINE, true);
        builder.define(TRANSIT, T_NONE);
        builder.define(TRANSIT_T, 0);
    }

    // ======================================================================
    // Launch / landing transit, synced to clients. The body is intangible
    // and weightless for its duration.
    // ======================================================================

    /** {@link #transit} values. */
    public static final byte T_NONE = 0, T_LAUNCH = 1, T_LAND = 2;
    /** Ignition delay before lift-off. */
    public static final int IGNITE = 20;
    /** Ticks from launch until the body is removed. */
    public static final int LAUNCH_TICKS = 80;
    /** Descent ticks until touchdown. */
    public static final int LAND_TICKS = 50;
    /** Tick at which landing ends and the body is parked again. */
    public static final int LAND_END = 62;
    /** Climb acceleration after ignition. */
    public static final float CLIMB_ACCEL = 0.06f;
    /** Metres of rise from ground to apex. */
    public static final float LAUNCH_TOP = 108f;
    /** Metres the final drop covers, from above the suit to the ground. */
    public static final float DROP_HEIGHT = 90f;

    /**
     * Holds T_NONE, T_LAUNCH or T_LAND; while it is anything else, physics, collision, picking and
     * damage are all switched off.
     */
    private static final EntityDataAccessor<Byte> TRANSIT =
            SynchedEntityData.defineId(HulkbusterEntity.class, EntityDataSerializers.BYTE);
    /**
     * Transit tick counted by the server from 0, set by begin() and raised by one in each
     * transitTick.
     */
    private static final EntityDataAccessor<Integer> TRANSIT_T =
            SynchedEntityData.defineId(HulkbusterEntity.class, EntityDataSerializers.INT);

    public byte transit() {
        return entityData.get(TRANSIT);
    }

    public boolean inTransit() {
        return transit() != T_NONE;
    }

    /** Transit clock; clients run their own clock kept close to the synced value. */
    public float transitTime(float partial) {
        // The client clock plus the partial tick gives smooth rendering between ticks; the server
        // returns the whole synced tick and ignores partial.
        return level().isClientSide() ? clock + partial : entityData.get(TRANSIT_T);
    }

    /**
     * Height above the ground for a transit kind at transit time t: a quadratic climb
     * after ignition, or a cubic ease-out descent from DROP_HEIGHT.
     */
    public static float lift(byte kind, float t) {
        // Launch: nothing happens until IGNITE, then height grows with the square of elapsed
        // ticks. At t=30, s=10 gives 3 blocks, and at LAUNCH_TICKS (s=60) it gives 108, which
        // equals LAUNCH_TOP.
        if (kind == T_LAUNCH) {
            float s = java.lang.Math.max(0f, t - IGNITE);
            return 0.03f * s * s;
        }
        if (kind == T_LAND) {
            // Landing: u runs 0 to 1 over LAND_TICKS and height is DROP_HEIGHT times (1-u) cubed.
            // At t=25, u=0.5 gives 90*0.125 = 11.25 blocks; from t=50 on it is 0.
            float u = java.lang.Math.min(1f, java.lang.Math.max(0f, t / LAND_TICKS));
            float k = 1f - u;
            return DROP_HEIGHT * k * k * k;
        }
        return 0f;
    }

    /** Rise at the given time (clients pass fractional ticks). */
    public float lift(float partial) {
        return lift(transit(), transitTime(partial));
    }

    /** Instantaneous vertical speed (blocks/tick), used to scale the exhaust. */
    public float liftRate(float partial) {
        float t = transitTime(partial);
        // Central difference over one tick. For a launch at t=30 this is 0.03*(10.5² − 9.5²) = 0.6
        // blocks per tick. During landing the value is negative, which is why the particle code
        // takes its absolute value.
        return lift(transit(), t + 0.5f) - lift(transit(), t - 0.5f);
    }

    /** Starts the launch transit. */
    void launch() {
        // begin() runs first so the transit state and tick are already set before the charge
        // sounds play on the server.
        begin(T_LAUNCH);
        if (level() instanceof ServerLevel server) {
            HulkbusterSounds.play(server,
                    position().add(0, 2, 0), HulkbusterSounds.Cue.LEAP_CHARGE, 1f);
            HulkbusterSounds.play(server,
                    position().add(0, 2, 0), HulkbusterSounds.Cue.BEAM_CHARGE, 0.4f);
        }
    }

    /** Starts the landing transit. */
    void land() {
        begin(T_LAND);
    }

    private void begin(byte kind) {
        // Resetting the tick to 0 lets transitTick count from 1 on its first call, so the IGNITE,
        // LAND_TICKS and LAND_END checks fire at fixed times after the start.
        entityData.set(TRANSIT, kind);
        entityData.set(TRANSIT_T, 0);
        // Intangible and weightless for the whole transit.
        noPhysics = true;
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // Boarding progress is dropped; tick() returns early during transit, so none builds up
        // again until the suit is parked.
        contact.clear(); // nobody boards mid-flight
    }

    /**
     * Server-only per-tick step for transits: it raises the synced tick, emits timed effects and
     * ends the transit. A launch removes the entity at tick 80. A landing touches down at tick 50
     * and parks again at tick 62.
     */
    private void transitTick(ServerLevel server) {
        int t = entityData.get(TRANSIT_T) + 1;
        entityData.set(TRANSIT_T, t);
        Vec3 at = position();
        if (transit() == T_LAUNCH) {
            // Pre-ignition glow at ticks 5, 10 and 15, scaled 0.3 + t/20, so tick 15 sends 1.05.
            if (t < IGNITE && t % 5 == 0) {
                HulkbusterNet.sendFx(server, 6,
                        at.add(0, 2.6, 0), Vec3.ZERO, 0.3f + t / (float) IGNITE);
            }
            if (t == IGNITE) {
                HulkbusterNet.sendFx(server, 8, at, Vec3.ZERO, 1.6f);
                HulkbusterSounds.play(server, at.add(0, 1, 0),
                        HulkbusterSounds.Cue.LEAP, 1f);
                HulkbusterSounds.play(server, at.add(0, 1, 0),
                        HulkbusterSounds.Cue.FLY_TAKEOFF, 1f);
                server.sendParticles(ParticleTypes.CLOUD,
                        at.x, at.y + 0.3, at.z, 30, 1.6, 0.2, 1.6, 0.12);
            } else if (t > IGNITE && (t - IGNITE) % 6 == 0) {
                // The roar climbs with the hull.
                Vec3 up = at.add(0, lift(T_LAUNCH, t) + 1, 0);
                HulkbusterSounds.play(server, up,
                        HulkbusterSounds.Cue.FLY_LOOP, 1f);
                if (t - IGNITE == 18) {
                    HulkbusterSounds.play(server, up,
                            HulkbusterSounds.Cue.DASH, 1f);
                }
            }
            // From LAUNCH_TICKS on, the hangar is told with false and the body is discarded. The
            // return below keeps the landing steps from running for a launch.
            if (t >= LAUNCH_TICKS) {
                HulkbusterHangar
                        .flying(lastPilot, getUUID(), false);
                discard();
            }
            return;
        }
        // Landing.
        if (t < LAND_TICKS && t % 6 == 0) {
            Vec3 up = at.add(0, lift(T_LAND, t) + 1, 0);
            HulkbusterSounds.play(server, up,
                    t >= LAND_TICKS - 20
                            ? HulkbusterSounds.Cue.FLY_TAKEOFF
                            : HulkbusterSounds.Cue.FLY_LOOP, 1f);
        }
        // Braking burst before touchdown.
        if (t == LAND_TICKS - 12) {
            HulkbusterSounds.play(server,
                    at.add(0, lift(T_LAND, t), 0),
                    HulkbusterSounds.Cue.DASH, 1f);
        }
        // Touchdown comes when lift reaches 0; the remaining twelve ticks up to LAND_END keep the
        // body intangible while the effects play.
        if (t == LAND_TICKS) {
            // Touchdown: clear the spot and show the impact effect.
            HulkbusterHangar.clearSpot(server, this);
            HulkbusterNet.sendFx(server, 7, at, Vec3.ZERO, 3f);
            HulkbusterSounds.play(server, at.add(0, 1, 0),
                    HulkbusterSounds.Cue.LEAP_LAND, 1f);
            HulkbusterSounds.play(server, at.add(0, 1, 0),
                    HulkbusterSounds.Cue.FLY_LAND, 0.8f);
        }
        // Restores physics and gravity, which begin() had switched off, then reports to the
        // hangar; TRANSIT back at T_NONE makes collision, picking and damage work again.
        if (t >= LAND_END) {
            entityData.set(TRANSIT, T_NONE);
            noPhysics = false;
            setNoGravity(false);
            HulkbusterSounds.play(server, at.add(0, 2, 0),
                    HulkbusterSounds.Cue.STEP_SERVO, 0.6f);
            HulkbusterHangar.flying(lastPilot, getUUID(), false);
            HulkbusterHangar.note(this);
        }
    }

    /** Client-side exhaust particles while the thrusters burn. */
    private void transitParticles() {
        float t = clock;
        // Launch burns from tick 18, two ticks before ignition. Landing burns only between 22.5
        // and 50, the last part of the descent, so the first half of the drop shows no flame.
        boolean burning = transit() == T_LAUNCH ? t >= IGNITE - 2 : t > LAND_TICKS - 27.5f && t < LAND_TICKS;
        if (!burning) {
            return;
        }
        // Particles start at the hull's rendered height, its ground position plus lift, rather
        // than at getY, which stays at ground level during transit.
        double y = getY() + lift(transit(), t);
        double rad = java.lang.Math.toRadians(getYRot());
        // Two exhaust points 0.55 blocks either side of the centre along (cos yaw, sin yaw); the
        // loop below uses side -1 and +1 to place one at each.
        double sx = java.lang.Math.cos(rad) * 0.55, sz = java.lang.Math.sin(rad) * 0.55;
        // Exhaust scales with vertical speed.
        float rate = java.lang.Math.abs(liftRate(0));
        for (int side = -1; side <= 1; side += 2) {
            double x = getX() + sx * side, z = getZ() + sz * side;
            for (int i = 0; i < 3; i++) {
                level().addParticle(ParticleTypes.FLAME,
                        x + (random.nextDouble() - 0.5) * 0.3,
                        y - 0.2,
                        z + (random.nextDouble() - 0.5) * 0.3,
                        (random.nextDouble() - 0.5) * 0.08,
                        -0.35 - rate * 0.4 - random.nextDouble() * 0.2,
                        (random.nextDouble() - 0.5) * 0.08);
            }
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    x, y - 0.6, z,
                    (random.nextDouble() - 0.5) * 0.1, -0.15 - rate * 0.2, (random.nextDouble() - 0.5) * 0.1);
        }
        // Ground wash once the hull is close.
        if (y - getY() < 6) {
            for (int i = 0; i < 4; i++) {
                double a = random.nextDouble() * java.lang.Math.PI * 2;
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        getX() + java.lang.Math.cos(a) * 1.2, getY() + 0.2, getZ() + java.lang.Math.sin(a) * 1.2,
                        java.lang.Math.cos(a) * 0.18, 0.02, java.lang.Math.sin(a) * 0.18);
            }
        }
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        // Extend the culling box over the flight column.
        return inTransit() ? box.expandTowards(0, transit() == T_LAUNCH ? LAUNCH_TOP + 8 : DROP_HEIGHT + 8, 0) : box;
    }

    /** A launching body is not saved. */
    @Override
    public boolean shouldBeSaved() {
        // A suit saved mid-launch would load sitting at its start point, and launchTick discards
        // it anyway. A landing suit is still saved.
        return transit() != T_LAUNCH && super.shouldBeSaved();
    }

    public boolean online() {
        return entityData.get(ONLINE);
    }

    public void setOnline(boolean on) {
        entityData.set(ONLINE, on);
    }

    /** Hull durability is health; a wrecked suit stays at 1 health. */
    public float durability() {
        return getHealth();
    }

    public void setDurability(float d) {
        // Clamped to [1, max health] so repairs never overfill and no value kills the entity; 1 is
        // the wrecked floor that setHealth maps to offline.
        setHealth(java.lang.Math.max(1.0f, java.lang.Math.min(getMaxHealth(), d)));
    }

    /** The suit goes offline at or below 1 health. */
    @Override
    public void setHealth(float health) {
        super.setHealth(health);
        // Reads back getHealth() rather than the argument, so the flag follows whatever value the
        // superclass actually stored.
        setOnline(getHealth() > 1.0f);
    }

    public UUID lastPilot() {
        return lastPilot;
    }

    public void setLastPilot(UUID id) {
        this.lastPilot = id;
    }

    // ---- entity guards --------------------------------------------------

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        // The suit has no equipment: every slot reads empty and writes are dropped.
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        // No collision during flight.
        return !inTransit();
    }

    @Override
    public boolean isPickable() {
        return !inTransit();
    }

    @Override
    protected boolean isImmobile() {
        return true;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowVehicles) {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier,
            DamageSource source) {
        // Landing effects only for falls over 1.5 blocks. A 3-block fall plays at volume 0.5 with
        // effect size 1.5; volume caps at 6 blocks and size at 1 block... effect size caps at 3.0,
        // reached from 6 blocks.
        if (distance > 1.5f && level() instanceof ServerLevel server) {
            HulkbusterSounds.play(server, position(),
                    HulkbusterSounds.Cue.PARKED_LAND,
                    java.lang.Math.min(1f, distance / 6f));
            HulkbusterNet.sendFx(server, 3, position(),
                    Vec3.ZERO, java.lang.Math.min(3f, distance * 0.5f));
        }
        // Returning false means a fall never causes damage, so falls never lower durability.
        return false; // no fall damage
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is refused on clients, for nonpositive amounts and during transit, so only a
        // parked suit on the server loses durability.
        if (level().isClientSide() || isInvulnerableTo(source) || amount <= 0.0f || inTransit()) {
            return false;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Players who are piloting cannot damage a parked suit.
        if (source.getEntity() instanceof Player p && HulkbusterPilot.piloting(p)) {
            return false;
        }
        // HbDefence may lower the amount; armour is applied only to what is left, and the gunfire
        // cut comes after armour. For example, 50 damage left after armour becomes 5.
        amount = HbDefence.apply(this, source, amount);
        if (amount <= 0) {
            return false; // fully blocked by the defence
        }
        float d = getDamageAfterArmorAbsorb(source, amount);
        // Gunfire does a tenth of its damage.
        if (GunCompat.gunShot(source)) {
            d *= 0.1f;
        }
        float before = getHealth();
        boolean wasOnline = online();
        // Health never drops below 1, so the entity is never killed; reaching 1 only takes it
        // offline through the setHealth override.
        setHealth(java.lang.Math.max(1.0f, before - d));
        this.hurtDuration = 10;
        this.hurtTime = 10;
        // wasOnline was taken before setHealth, so the shutdown sound plays once, on the hit that
        // knocks it offline; later hits on a wreck play the normal hit sound.
        if (getHealth() <= 1.0f && wasOnline) {
            if (level() instanceof ServerLevel server) {
                HulkbusterSounds.play(server, position().add(0, 2, 0),
                        HulkbusterSounds.Cue.PARKED_DOWN, 0.5f);
            }
        } else if (level() instanceof ServerLevel server) {
            HulkbusterSounds.play(server, position().add(0, 2, 0),
                    HulkbusterSounds.Cue.PARKED_HIT,
                    java.lang.Math.min(1f, d / 30f));
        }
        HulkbusterHangar.note(this);
        return true;
    }

    // ---- interaction: repair or mount -----------------------------------

    /** Repair value for a material item, or 0 if it is not a repair material. */
    public static float repairs(ItemStack stack) {
        if (stack.is(LabComputerRegistry.TITANIUM_INGOT.get())) {
            return REPAIR_TITANIUM;
        }
        if (stack.is(LabComputerRegistry.VIBRANIUM_INGOT.get())) {
            return REPAIR_VIBRANIUM;
        }
        if (stack.is(Items.NETHERITE_INGOT)) {
            return REPAIR_NETHERITE;
        }
        return 0.0f;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only main-hand use of a parked suit counts; the off hand and transits pass, so one click
        // is never handled twice.
        if (hand != InteractionHand.MAIN_HAND || inTransit()) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        float r = repairs(held);
        if (r > 0.0f) {
            // Within half a point of max counts as full, so 5999.6 health refuses more material
            // and no ingot is spent.
            if (getHealth() >= getMaxHealth() - 0.5f) {
                // Fully repaired but offline: bring it back online.
                if (!online() && level() instanceof ServerLevel server) {
                    setOnline(true);
                    HulkbusterSounds.play(server, position().add(0, 2, 0),
                            HulkbusterSounds.Cue.REPAIR, 0.5f);
                    if (player instanceof ServerPlayer sp) {
                        sp.displayClientMessage(Component.translatable(
                                "message.melmelix.hulkbuster.repaired",
                                (int) getHealth(), (int) getMaxHealth()).withStyle(ChatFormatting.GREEN), true);
                    }
                    return InteractionResult.sidedSuccess(level().isClientSide());
                }
                if (player instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.full")
                            .withStyle(ChatFormatting.GRAY), true);
                }
                return InteractionResult.sidedSuccess(level().isClientSide());
            }
            // Healing, using up the item and messages happen only on the server; the client still
            // gets sidedSuccess below so the hand swing shows.
            if (level() instanceof ServerLevel server) {
                setDurability(getHealth() + r);
                HulkbusterHangar.note(this);
                // Creative players repair without using up the ingot.
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                HulkbusterSounds.play(server, position().add(0, 2, 0),
                        HulkbusterSounds.Cue.REPAIR, 0.5f);
                server.sendParticles(ParticleTypes.CRIT,
                        getX(), getY() + 2, getZ(), 12, 0.8, 1.0, 0.8, 0.1);
                if (player instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable("message.melmelix.hulkbuster.repaired",
                            (int) getHealth(), (int) getMaxHealth()).withStyle(ChatFormatting.GREEN), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // Any item that is not a repair material boards the suit instead of being used.
        if (player instanceof ServerPlayer sp) {
            HulkbusterPilot.enter(sp, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    // ---- tick: transit + auto-mount -------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Body and head yaw are held to the entity yaw every tick, and their previous values to
        // the previous yaw, so the model never turns on its own.
        this.yBodyRot = this.yHeadRot = getYRot();
        this.yBodyRotO = this.yHeadRotO = this.yRotO;

        if (inTransit()) {
            if (level() instanceof ServerLevel server) {
                transitTick(server);
            } else {
                // Follow the synced clock, snapping to it only when the local clock
                // has drifted more than 4 ticks away.
                int synced = entityData.get(TRANSIT_T);
                // Example: clock 10 with synced 12 gives |11−12| = 1, so the clock becomes max(11,
                // 12) = 12. With synced 20 the gap is 9, so it jumps straight to 20. The local
                // clock never runs behind the synced value.
                clock = java.lang.Math.abs(clock + 1 - synced) > 4 ? synced
                        : java.lang.Math.max(clock + 1, synced);
                transitParticles();
            }
            return;
        }
        // Parked suits reset the client clock so the next transit starts at 0.
        clock = 0f;
        if (level() instanceof ServerLevel server) {
            // Contact is checked every second tick against the hull grown by 0.35 blocks sideways,
            // so a player pressing against it counts even before touching the real box.
            if (this.tickCount % 2 == 0) {
                AABB box = getBoundingBox().inflate(0.35, 0.1, 0.35);
                for (Player p : server.players()) {
                    if (p.isAlive() && !p.isSpectator() && !p.isShiftKeyDown()
                            && p.getBoundingBox().intersects(box) && !HulkbusterPilot.piloting(p)
                            && p.getVehicle() == null) {
                        Vec3 v = p.getDeltaMovement();
                        // Moving or sprinting adds 2 per check; standing still resets to 0. With
                        // CONTACT_TICKS 6 the third moving check in a row (2, 4, 6), about 6
                        // ticks, boards the player.
                        boolean pushing = v.horizontalDistanceSqr() > 0.0001 || p.isSprinting();
                        int n = pushing ? contact.getOrDefault(p.getUUID(), 0) + 2 : 0;
                        if (n >= CONTACT_TICKS) {
                            contact.remove(p.getUUID());
                            if (p instanceof ServerPlayer sp) {
                                HulkbusterPilot.enter(sp, this);
                            }
                        } else {
                            contact.put(p.getUUID(), n);
                        }
                    } else {
                        // Players who fail any condition, such as sneaking, mounted, already
                        // piloting or out of reach, lose their progress at once.
                        contact.remove(p.getUUID());
                    }
                }
            }
            // A wrecked suit keeps smoking.
            if (!online() && this.tickCount % 15 == 0) {
                server.sendParticles(ParticleTypes.SMOKE,
                        getX(), getY() + 2.6, getZ() - 0.4, 2, 0.4, 0.3, 0.4, 0.01);
            }
        }
    }

    // ---- persistence ----------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("online", online());
        // lastPilot may be null for a suit nobody has piloted yet; the key is then left out and
        // read back as null.
        if (lastPilot != null) {
            tag.putUUID("lastPilot", lastPilot);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Online state is taken from the loaded health (above 1 means online), so it agrees with
        // the durability rule whatever the tag holds.
        setOnline(getHealth() > 1.0f);
        this.lastPilot = tag.hasUUID("lastPilot") ? tag.getUUID("lastPilot") : null;
        // Gravity is forced back on after load; shouldBeSaved keeps launching suits out of saves,
        // so only parked or landing suits come back here.
        setNoGravity(false); // always load grounded
    }
}
