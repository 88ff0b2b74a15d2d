package com.melmelix.valkyrie;

import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.world.asgard.gen.AeriePieces;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A valkyrie of the Aerie. Her slot decides captain (0), wingman (1..7)
 * or ferry (8 and up); she throws her spear, rides her pegasus on patrol
 * and avenges her sisters.
 */
public class ValkyrieEntity extends PathfinderMob implements Talker {

    private static final EntityDataAccessor<Integer> SLOT =
            SynchedEntityData.defineId(ValkyrieEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(ValkyrieEntity.class, EntityDataSerializers.INT);

    /** Synced action states. */
    public static final int ACT_NONE = 0, ACT_THROW = 1, ACT_GUARD = 2;

    public static final int CHAT_LINES = 10;

    /** At most this many patrols in the sky at once. */
    static final int MAX_ALOFT = 2;
    /** Last game time each patrolling pegasus was seen aloft. */
    static final Map<UUID, Long> ALOFT = new HashMap<>();

    private UUID pegasusId;
    int generation;

    /** Whether her spear is thrown and not yet back. */
    private boolean spearOut;
    private int spearOutTicks, throwCooldown, throwWindup;
    private int lostSight, chatCooldown;
    private int patrolCheck = 200;

    /** A summoned pegasus she is walking to in order to mount it. */
    private UUID mountGoal;

    public ValkyrieEntity(EntityType<? extends ValkyrieEntity> type, Level level) {
        super(type, level);
        // Valkyries are never despawned by distance; removeWhenFarAway agrees.
        this.setPersistenceRequired();
    }

    public static ValkyrieEntity create(Level level, int slot, Vec3 at, float yaw) {
        ValkyrieEntity e = new ValkyrieEntity(ModEntities.VALKYRIE.get(), level);
        // The slot must be set before equip, since equip reads it to arm the captain.
        e.entityData.set(SLOT, slot);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.equip();
        return e;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 120)
                .add(Attributes.ATTACK_DAMAGE, 4)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.ARMOR, 4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Slot 1 by default, so an entity made without create is a wingman, not a captain.
        builder.define(SLOT, 1);
        builder.define(ACTION, ACT_NONE);
    }

    /** Armor and weapons, with small drop chances. */
    private void equip() {
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.VALKYRIE_HELMET.get()));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.VALKYRIE_CHESTPLATE.get()));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.VALKYRIE_LEGGINGS.get()));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.VALKYRIE_BOOTS.get()));
        if (this.isCaptain()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.DRAGONFANG.get()));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
        } else {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
        }
        for (EquipmentSlot s : EquipmentSlot.values()) {
            setDropChance(s, s.isArmor() ? 0.04f : 0.06f);
        }
        // The captain's mainhand holds the Dragonfang, which drops at twice the usual weapon
        // chance.
        if (this.isCaptain()) setDropChance(EquipmentSlot.MAINHAND, 0.12f);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new ThrowGoal());
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true) {
            @Override public boolean canUse() {
                // She does not melee while riding; the mount's engage and the spear do the
                // fighting then.
                return !isPassenger() && super.canUse();
            }
            @Override public boolean canContinueToUse() {
                return !isPassenger() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(3, new PatrolGoal());
        this.goalSelector.addGoal(4, new ValkyrieRoutine(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override public boolean canUse() {
                return Summoned.is(ValkyrieEntity.this) && !isPassenger()
                        && getTarget() == null && mountGoal == null && super.canUse();
            }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    /* ----- identity ---------------------------------------------------- */

    public int slot() {
        return entityData.get(SLOT);
    }

    public boolean isCaptain() {
        return slot() == 0;
    }

    public int action() {
        return entityData.get(ACTION);
    }

    void setAction(int action) {
        // The synced value is written only when it changes, so calling this every tick costs no
        // network traffic.
        if (action() != action) entityData.set(ACTION, action);
    }

    /** Slots 8 and up are ferries. */
    public boolean isFerry() {
        return slot() >= 8;
    }

    /** Model key: {@code valkyrie_captain}, {@code valkyrie_1..7}, or a ferry's. */
    public String skinName() {
        // Ferries borrow an existing skin: slot 8 uses valkyrie_3, every higher slot valkyrie_5.
        if (isFerry()) return slot() == 8 ? "valkyrie_3" : "valkyrie_5";
        // Clamping keeps a stray slot from naming a model that does not exist; slot 12 would give
        // valkyrie_7 if it were not a ferry.
        return isCaptain() ? "valkyrie_captain" : "valkyrie_" + Mth.clamp(slot(), 1, 7);
    }

    /* ----- the spear --------------------------------------------------- */

    private EquipmentSlot spearHand() {
        // The captain keeps the spear in her offhand because her mainhand holds the Dragonfang;
        // throwing and catching must use the same hand.
        return isCaptain() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    public boolean hasSpear() {
        return !spearOut;
    }

    /** Throws her spear at a point; her hand stays empty until it comes back. */
    void throwSpear(Vec3 at, boolean practice) {
        if (spearOut) return;
        swing(isCaptain() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        ValkyrieSpearEntity.throwAt(this, at, practice);
        setItemSlot(spearHand(), ItemStack.EMPTY);
        spearOut = true;
        spearOutTicks = 0;
    }

    /** The spear is back in her hand. */
    public void catchSpear() {
        if (spearOut) {
            setItemSlot(spearHand(), new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
            spearOut = false;
            playSound(SoundEvents.TRIDENT_RETURN, 0.8f, 1.2f);
        }
    }

    /* ----- her mount --------------------------------------------------- */

    /** The pegasus of her slot: the one she rides, the remembered one, or one nearby. */
    public PegasusEntity pegasus() {
        if (!(level() instanceof ServerLevel level)) return null;
        if (getVehicle() instanceof PegasusEntity p) return p;
        if (pegasusId != null && level.getEntity(pegasusId) instanceof PegasusEntity p && p.isAlive()) {
            return p;
        }
        // The first living pegasus of her slot within 96 blocks is taken and remembered; which one
        // wins among several is not defined.
        for (PegasusEntity p : level.getEntitiesOfClass(PegasusEntity.class,
                getBoundingBox().inflate(96), p -> p.slot() == slot() && p.isAlive())) {
            pegasusId = p.getUUID();
            return p;
        }
        return null;
    }

    /** The valkyrie for a slot, near an entity: its rider first, then any within range. */
    static ValkyrieEntity ofSlot(ServerLevel level, int slot, Entity near) {
        if (near.getFirstPassenger() instanceof ValkyrieEntity v) return v;
        for (ValkyrieEntity v : level.getEntitiesOfClass(ValkyrieEntity.class,
                near.getBoundingBox().inflate(128), v -> v.slot() == slot && v.isAlive())) {
            return v;
        }
        return null;
    }

    /** Valkyries currently in the sky; stale entries are dropped. */
    static int aloft(long now) {
        // An entry older than 200 ticks counts as landed, and one stamped after now (after a time
        // change) is dropped too, so the count can never stick at MAX_ALOFT. The patrol goal
        // refreshes its entry every tick while it runs.
        ALOFT.values().removeIf(t -> now - t > 200 || t > now);
        return ALOFT.size();
    }

    /** Whoever hurt her becomes the target of nearby valkyries that have none. */
    void avenge(LivingEntity attacker) {
        boolean creativeTarget = attacker instanceof Player p
                && (p.isCreative() || p.isSpectator());
        // Creative and spectator players never draw the wing's anger, matching the target check in
        // customServerAiStep.
        if (creativeTarget) return;
        for (ValkyrieEntity ally : level().getEntitiesOfClass(ValkyrieEntity.class,
                getBoundingBox().inflate(96, 160, 96),
                v -> v.isAlive() && v.canAttack(attacker))) {
            // She always takes the attacker herself; sisters that already have a target keep it.
            if (ally.getTarget() == null || ally == this) {
                ally.setTarget(attacker);
                ally.lostSight = 0;
                // A sleeping sister is woken so she can act on the new target.
                if (ally.isSleeping()) ally.stopSleeping();
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity by = source.getEntity();
        // Valkyries and pegasi cannot hurt her at all, so their stray spears and blows never start
        // a fight among allies.
        if (by instanceof ValkyrieEntity) return false; // no friendly fire
        if (by instanceof PegasusEntity) return false;
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && by instanceof LivingEntity living && living != this) {
            this.avenge(living);
        }
        return hurt;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return entity instanceof ValkyrieEntity || entity instanceof PegasusEntity
                || super.isAlliedTo(entity);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /* ----- the living loop --------------------------------------------- */

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        boolean summoned = Summoned.is(this);

        // Every 100 ticks, an unsummoned valkyrie the roster no longer
        // accepts is removed.
        if (this.tickCount % 100 == 0 && !summoned
                && this.level() instanceof ServerLevel level
                && !ValkyrieRoster.get(level).seen(slot(), false, generation, level.getGameTime())) {
            this.discard();
            return;
        }

        if (throwCooldown > 0) throwCooldown--;
        // 200 ticks after a throw the spear returns to her hand whether or not it came back, so
        // she is never left unarmed for good.
        if (spearOut && ++spearOutTicks > 200) catchSpear();

        // Forget enemies that are gone, dead, fled far, or hidden a while.
        LivingEntity target = getTarget();
        if (target != null) {
            boolean gone = !target.isAlive() || target.isRemoved()
                    || target.level() != this.level()
                    || distanceToSqr(target) > 96 * 96
                    || target instanceof Player p && (p.isCreative() || p.isSpectator());
            lostSight = hasLineOfSight(target) ? 0 : lostSight + 1;
            // 600 ticks, half a minute, without line of sight drops the target even if it is still
            // close.
            if (gone || lostSight > 600) {
                setTarget(null);
                target = null;
            }
        }

        // Ferries skip riding, patrols and summoned behaviour; ValkyrieFerry drives the rest of
        // their tick.
        if (isFerry()) {
            if (chatCooldown > 0) chatCooldown--;
            ValkyrieFerry.tickValkyrie(this);
            return;
        }

        // --- riding: she steers the mount.
        PegasusEntity mount = getVehicle() instanceof PegasusEntity p ? p : null;
        if (mount != null) {
            // Her pegasus id follows whatever she actually rides, so pegasus() and the saved tag
            // stay right after she changes mount.
            pegasusId = mount.getUUID();
            if (target != null) {
                mount.engage(target);
            } else if (mount.plan() == PegasusEntity.Plan.ENGAGE) {
                mount.goHome();
            } else if (mount.landed()) {
                stopRiding();
                mount.stable();
            }
        }

        if (chatCooldown > 0) chatCooldown--;
        if (patrolCheck > 0) patrolCheck--;

        if (summoned) summonedTick(mount, target);
    }

    /**
     * A summoned valkyrie, idle and on foot, now and then picks a free
     * summoned pegasus nearby, walks to it and mounts it.
     */
    private void summonedTick(PegasusEntity mount, LivingEntity target) {
        if (mount != null || target != null || !(level() instanceof ServerLevel level)) {
            // Riding or fighting: no pegasus to go after.
            mountGoal = null;
            return;
        }

        if (mountGoal != null) {
            PegasusEntity beast = level.getEntity(mountGoal) instanceof PegasusEntity p ? p : null;
            // The chase is dropped if the pegasus is gone, taken, airborne or more than 24 blocks
            // off, so she never follows it across the world.
            if (beast == null || !beast.isAlive() || beast.isVehicle()
                    || beast.isFlying() || beast.distanceToSqr(this) > 24 * 24) {
                mountGoal = null; // gone, ridden, airborne, or too far to chase
                return;
            }
            // Walk until in reach, then mount up and lift off — the same
            // as the patrol goal does with her own pegasus.
            if (distanceToSqr(beast) < 2.8 * 2.8) {
                mountGoal = null;
                this.getNavigation().stop();
                if (startRiding(beast, true)) beast.takeOff();
            } else if (tickCount % 20 == 0) {
                this.getNavigation().moveTo(beast, 1.0);
            }
            return;
        }

        // Now and then pick a free summoned pegasus nearby.
        if (tickCount % 100 != 0 || random.nextInt(3) != 0) return;
        for (PegasusEntity beast : level.getEntitiesOfClass(PegasusEntity.class,
                getBoundingBox().inflate(14), b -> b.isAlive() && !b.isVehicle()
                        && !b.isFlying() && Summoned.is(b))) {
            this.mountGoal = beast.getUUID();
            return;
        }
    }

    /** Marks her as summoned. */
    public void markSummoned() {
        Summoned.mark(this, false);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Checking dead after super.die means the roster hears of the fall only when the death
        // really took effect; summoned valkyries are never reported.
        if (this.dead && !Summoned.is(this) && this.level() instanceof ServerLevel level) {
            ValkyrieRoster.get(level).fell(this.slot(), false, level.getGameTime());
        }
    }

    /* ----- speech ------------------------------------------------------ */

    /** Right-click: a ferry opens her menu, any other valkyrie says a random line. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // While she has a target, talk and the ferry menu are refused.
        if (hand != InteractionHand.MAIN_HAND || getTarget() != null) {
            return InteractionResult.PASS;
        }
        if (isFerry()) {
            if (!level().isClientSide && player instanceof ServerPlayer serverPlayer && !isPassenger()) {
                getLookControl().setLookAt(player);
                ValkyrieFerry.open(this, serverPlayer);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer && chatCooldown <= 0) {
            // 40 ticks between lines stops a player from flooding chat by clicking.
            chatCooldown = 40;
            String key = isCaptain()
                    ? "chat.melmelix.valkyrie.captain." + (1 + random.nextInt(4))
                    : "chat.melmelix.valkyrie." + (1 + random.nextInt(CHAT_LINES));
            Component said = Component.literal("<").append(getDisplayName()).append("> ")
                    .append(Component.translatable(key));
            serverPlayer.sendSystemMessage(said);
            getLookControl().setLookAt(player);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component speakerName() {
        return getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        if (isFerry()) ValkyrieFerry.choose(this, player, option);
    }

    /* ----- shared config ----------------------------------------------- */

    @Override
    protected Component getTypeName() {
        return isCaptain() ? Component.translatable("entity.melmelix.valkyrie.captain")
                : super.getTypeName();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToNearestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Slot", slot());
        tag.putInt("Generation", this.generation);
        tag.putBoolean("SpearOut", spearOut);
        if (pegasusId != null) tag.putUUID("Pegasus", pegasusId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(SLOT, tag.getInt("Slot"));
        this.generation = tag.getInt("Generation");
        if (tag.hasUUID("Pegasus")) pegasusId = tag.getUUID("Pegasus");
        spearOut = tag.getBoolean("SpearOut");
        // After loading, a spear that was out is put straight back in her hand; the spear entity
        // itself is not waited for.
        if (spearOut) catchSpear(); // a thrown spear is back in hand on load
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    /** A point in the Aerie at grid cell (u, w). */
    static Vec3 at(int u, int w) {
        return new Vec3(AeriePieces.x(u), 115.0, AeriePieces.z(w));
    }

    /** Her bed's position, chosen by slot. */
    BlockPos bed() {
        // Slots beyond the bed table share its last bed; a negative slot takes the first.
        int[] b = AeriePieces.BEDS[Mth.clamp(slot(), 0, AeriePieces.BEDS.length - 1)];
        return BlockPos.containing(AeriePieces.x(b[0]), 115.0, AeriePieces.z(b[1]));
    }

    /* ----- throwing ---------------------------------------------------- */

    /** Winds up and throws her spear at the target. */
    final class ThrowGoal extends Goal {

        ThrowGoal() {
            this.setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // While the spear is out she cannot throw again, so this goal and catchSpear keep at
            // most one spear in flight per valkyrie.
            if (t == null || spearOut || throwCooldown > 0 || !hasLineOfSight(t)) return false;
            double d = distanceToSqr(t);
            // Mounted she throws within 40 blocks; on foot only between
            // 6 and 28 blocks, and only some of the time.
            return isPassenger() ? d < 40 * 40
                    : d > 6 * 6 && d < 28 * 28 && random.nextInt(3) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends once the windup has reached zero and the throw has happened, or when
            // the target is lost mid-windup; stop then clears the action.
            return throwWindup > 0 && getTarget() != null;
        }

        @Override
        public void start() {
            // 12 ticks of windup is how long the synced ACT_THROW action shows before the spear
            // leaves her hand.
            throwWindup = 12;
            setAction(ACT_THROW);
            if (!isPassenger()) getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 60, 60);
            if (--throwWindup <= 0) {
                // Lead the target: aim where it will be as the spear lands.
                double flight = Math.sqrt(distanceToSqr(t)) / 2.4;
                // Vertical motion is left out of the lead so a jumping or falling target does not
                // pull the aim off.
                Vec3 lead = t.getDeltaMovement().multiply(1, 0, 1).scale(Math.min(flight, 12));
                // She aims at 0.6 of the target's height, about chest level.
                throwSpear(t.position().add(0, t.getBbHeight() * 0.6, 0).add(lead), false);
                // Mounted throws come back faster, after 30 to 49 ticks; on foot the wait is 50 to
                // 79 ticks.
                throwCooldown = isPassenger() ? 30 + random.nextInt(20) : 50 + random.nextInt(30);
            }
        }

        @Override
        public void stop() {
            throwWindup = 0;
            setAction(ACT_NONE);
        }
    }

    /* ----- patrol ------------------------------------------------------ */

    /** By day, now and then calls her pegasus to the pad, walks to it and flies off on it. */
    final class PatrolGoal extends Goal {

        private PegasusEntity mount;
        private int timer;

        PatrolGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (isFerry() || isPassenger() || getTarget() != null || patrolCheck > 0
                    || Summoned.is(ValkyrieEntity.this)) return false;
            // Checked every 200 ticks, with a 1 in 14 chance by day.
            patrolCheck = 200;
            if (random.nextInt(14) != 0 || !level().isDay()
                    || !(level() instanceof ServerLevel level)) return false;
            // No launch while enough are aloft or when she is far from the pad.
            if (aloft(level.getGameTime()) >= MAX_ALOFT
                    || distanceToSqr(PegasusEntity.pad()) > 70 * 70) return false;
            mount = pegasus();
            return mount != null && !mount.isFlying() && !mount.isVehicle();
        }

        @Override
        public boolean canContinueToUse() {
            // 900 ticks is the longest she will try to reach and mount her pegasus before giving
            // up.
            return mount != null && mount.isAlive() && getTarget() == null
                    && !isPassenger() && timer < 900;
        }

        @Override
        public void start() {
            timer = 0;
            mount.call();
            // Count this pegasus as aloft.
            ALOFT.put(mount.getUUID(), level().getGameTime());
            Vec3 pad = PegasusEntity.pad();
            getNavigation().moveTo(pad.x + 2, pad.y, pad.z, 1.0);
            // Any rider on the called pegasus is thrown off so that canContinueToUse and
            // startRiding can succeed.
            if (mount.isVehicle()) mount.ejectPassengers();
        }

        @Override
        public void tick() {
            timer++;
            Vec3 pad = PegasusEntity.pad();
            getLookControl().setLookAt(mount);
            ALOFT.put(mount.getUUID(), level().getGameTime()); // still in the sky
            // 36 is 6 squared: the pegasus counts as at the pad within 6 blocks of it.
            boolean mountThere = mount.position().distanceToSqr(pad) < 36; // pegasus is at the pad
            if (distanceToSqr(mount) < 3.5 * 3.5 && mountThere) {
                if (startRiding(mount, true)) mount.takeOff();
                return;
            }
            // Head for the pegasus once it is at the pad or she is there;
            // otherwise keep walking to the pad.
            if (timer % 20 == 0) {
                // She walks to the pegasus itself once it has reached the pad or she stands within
                // 4.5 blocks of the pad; otherwise she holds for the pad, 2 blocks east of its
                // centre, so she does not stand where the pegasus lands.
                if (mountThere || distanceToSqr(pad) < 4.5 * 4.5) getNavigation().moveTo(mount, 1.0);
                else getNavigation().moveTo(pad.x + 2, pad.y, pad.z, 1.0);
            }
        }

        @Override
        public void stop() {
            // If she never got on, the called pegasus is sent back to its stable rather than left
            // waiting at the pad.
            if (mount != null && !isPassenger()) mount.stable();
            mount = null;
        }
    }
}
