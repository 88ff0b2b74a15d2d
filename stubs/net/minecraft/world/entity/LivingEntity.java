// Stand-in for the host's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private static final AttributeModifier SPEED_MODIFIER_SPRINTING = new AttributeModifier(
            ResourceLocation.withDefaultNamespace("sprinting"), 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim;
    public float oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    protected boolean jumping;
    protected int lastHurtByPlayerTime;
    protected Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected float lastHurt;

    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float speed;
    private int fallFlyTicks;
    private boolean fallFlying;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float lastScale = 1.0F;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.yRotO = getYRot();
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
        this.blocksBuilding = true;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }

    // ---- attributes and health ----
    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes == null ? null : attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return attributes == null ? 20.0F : (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount > 0.0F && getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public float getAbsorptionAmount() { return absorption; }
    /**
     * Here absorption is only kept at zero or above; the host also caps it at getMaxAbsorption,
     * which reads the MAX_ABSORPTION attribute rather than the current amount.
     */
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0F, amount); }
    public float getMaxAbsorption() { return (float) Math.max(absorption, 0.0); }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    /**
     * Fixed at 0.02 here; the host gives a body steered by a player a tenth of its speed.
     */
    protected float getFlyingSpeed() { return 0.02F; }

    public float getJumpPower() { return getJumpPower(1.0F); }

    protected float getJumpPower(float multiplier) {
        AttributeInstance jump = getAttribute(Attributes.JUMP_STRENGTH);
        return (float) (jump == null ? 0.42 : jump.getValue()) * multiplier * getBlockJumpFactor() + getJumpBoostPower();
    }

    /**
     * Always zero in this stub; the host adds 0.1 per Jump Boost level (amplifier + 1).
     */
    public float getJumpBoostPower() { return 0.0F; }

    @Override
    public float maxUpStep() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6F : (float) step.getValue();
    }

    @Override
    protected double getDefaultGravity() {
        AttributeInstance g = getAttribute(Attributes.GRAVITY);
        return g == null ? 0.08 : g.getValue();
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    // ---- rotation ----
    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean isAffectedByPotions() { return true; }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable check = NeoForge.EVENT_BUS.post(
                new MobEffectEvent.Applicable(this, effect, MobEffectEvent.Applicable.Result.DEFAULT));
        if (check.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        if (check.getResult() == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        MobEffectInstance had = activeEffects.get(effect.getEffect());
        if (had == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (had.update(effect)) {
            onEffectUpdated(had, true, source);
            return true;
        }
        return false;
    }

    /**
     * The host does nothing when canBeAffected turns the effect away; this stub puts it in
     * unchecked.
     */
    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance had = activeEffects.put(effect.getEffect(), effect);
        if (had == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance had = activeEffects.remove(effect);
        if (had == null) return false;
        onEffectRemoved(had);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) removeEffect(inst.getEffect());
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply) {
            effect.getEffect().value().removeAttributeModifiers(attributes);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    protected void tickEffects() {
        Iterator<Holder<MobEffect>> it = activeEffects.keySet().iterator();
        List<MobEffectInstance> ended = new ArrayList<>();
        while (it.hasNext()) {
            Holder<MobEffect> key = it.next();
            MobEffectInstance inst = activeEffects.get(key);
            if (!inst.tick(this, () -> { })) ended.add(inst);
        }
        for (MobEffectInstance inst : ended) {
            if (activeEffects.remove(inst.getEffect()) != null) onEffectRemoved(inst);
        }
    }

    // ---- equipment and items ----
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) out.add(getItemBySlot(slot));
        return out;
    }

    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack now = stack == null ? ItemStack.EMPTY : stack;
        ItemStack was = equipment.put(slot, now);
        equipmentChanged(slot, was == null ? ItemStack.EMPTY : was, now);
    }

    /** A slot took another stack: the server tells of it, and the old stack's modifiers give way to the new one's. */
    protected final void equipmentChanged(EquipmentSlot slot, ItemStack was, ItemStack now) {
        if (was == now) return;
        lastEquipment.put(slot, now.copy());
        if (level() != null && !level().isClientSide()) NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, now));
        was.forEachModifier(slot, (attribute, modifier) -> {
            AttributeInstance inst = getAttribute(attribute);
            if (inst != null) inst.removeModifier(modifier.id());
        });
        now.forEachModifier(slot, (attribute, modifier) -> {
            AttributeInstance inst = getAttribute(attribute);
            if (inst != null) inst.addOrUpdateTransientModifier(modifier);
        });
    }

    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        if (equipable != null) return equipable.getEquipmentSlot();
        if (stack.getItem() instanceof ElytraItem) return EquipmentSlot.CHEST;
        return stack.getItem() instanceof ShieldItem ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    /**
     * Always right here; in the host, LivingEntity leaves the main arm abstract for each subclass
     * to choose.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean canUseSlot(EquipmentSlot slot) { return true; }

    // ---- using items ----
    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack)).isCanceled()) return;
        useItem = stack;
        // The host lets the Start event change the duration; here only cancelling it counts, and
        // the stack's own duration is kept.
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** A shield blocks while it is held up. */
    public boolean isBlocking() { return isUsingItem() && getUseItem().getItem() instanceof ShieldItem; }

    /**
     * Never true here; the host reports a blocked hit when a raised shield faces where the damage
     * comes from.
     */
    public boolean isDamageSourceBlocked(DamageSource source) { return false; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The host also restarts a swing that is past half its length and, on a server, sends the
        // swing to watchers; updateSelf goes unused here.
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    public float getAttackAnim(float partial) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partial;
    }

    protected void updateSwingTime() {
        if (swinging) {
            // A swing always lasts 6 ticks in this stub; the host shortens it under Haste or
            // Conduit Power and lengthens it under Mining Fatigue.
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    // ---- states ----
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }
    public int getFallFlyingTicks() { return fallFlyTicks; }
    public boolean isAutoSpinAttack() { return false; }
    /** Not a spectator, with its feet in a ladder's or a vine's cell. */
    public boolean onClimbable() {
        // Only ladders and vines count here; the host reads the climbable block tag (scaffolding,
        // twisting and weeping vines and more) and an open trapdoor over a ladder.
        BlockState in = level().getBlockState(blockPosition());
        return !isSpectator() && (in.getBlock() instanceof LadderBlock || in.is(Blocks.VINE));
    }
    public boolean canStandOnFluid(FluidState fluid) { return false; }
    private BlockPos sleepingPos;
    public boolean isSleeping() { return sleepingPos != null; }
    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos.immutable();
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }
    public void stopSleeping() {
        if (sleepingPos == null) return;
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
    /**
     * Always 0 here; the host blends its tracked swim amount between ticks.
     */
    public float getSwimAmount(float partial) { return 0.0F; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** Sprinting adds the sprint speed modifier (+30% of the total movement speed); stopping takes it off. */
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPEED_MODIFIER_SPRINTING.id());
        if (sprinting) speed.addTransientModifier(SPEED_MODIFIER_SPRINTING);
    }

    public boolean isBaby() { return false; }
    public boolean canBreatheUnderwater() { return false; }
    protected int decreaseAirSupply(int air) { return air - 1; }
    protected boolean isImmobile() { return isDeadOrDying(); }
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    /**
     * Only a same-level test here; the host also needs the other within 128 blocks and a clear ray
     * from eye to eye.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public float getHurtDir() { return 0.0F; }
    /**
     * Fixed here; the host adds a random spread of up to ±0.2 to the 1.5 or 1.0.
     */
    public float getVoicePitch() { return isBaby() ? 1.5F : 1.0F; }
    protected float getSoundVolume() { return 1.0F; }
    /**
     * No sound in this stub; the host's defaults are the generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public boolean isAttackable() { return true; }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
        walkAnimation.update(Math.min(dist, 1.0F), 0.4F);
    }

    // ---- last hurt bookkeeping ----
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // ---- damage ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level() == null || level().isClientSide() || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        container.setNewDamage(amount);
        actuallyHurt(source, container);
        Entity by = source.getEntity();
        if (by instanceof LivingEntity living && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)) setLastHurtByMob(living);
        if (by instanceof Player p) setLastHurtByPlayer(p);
        if (by instanceof LivingEntity living) living.setLastHurtMob(this);
        if (fresh) markHurt();
        // A fresh hit from a place knocks the body back 0.4 away from it, unless its type is in no_knockback.
        Vec3 from = source.getSourcePosition();
        if (fresh && from != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) knockback(0.4, from.x - getX(), from.z - getZ());
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        float amount = getDamageAfterArmorAbsorb(source, container.getNewDamage());
        amount = getDamageAfterMagicAbsorb(source, amount);
        container.setNewDamage(amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount > 0.0F) setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        // The host also wears the armor down with this damage and lets enchantments change how
        // much armor counts; neither happens here.
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(armor - amount / f, armor * 0.2F);
        g = Math.min(g, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    /** Resistance cuts a fifth a level, all at V; what bypasses effects or resistance (starving, the void, a kill) goes through. */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null || source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        // Protection enchantments, which the host takes off after resistance, are not applied in
        // this stub.
        return Math.max(amount * (4 - resistance.getAmplifier()) / 5.0F, 0.0F);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        if (level() instanceof ServerLevel sl) {
            if (killer instanceof LivingEntity k) k.killedEntity(sl, this);
            else if (credit != null) credit.killedEntity(sl, this);
            dropAllDeathLoot(sl, source);
        }
        setPose(Pose.DYING);
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) { return true; }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops = drops;
        boolean recentlyHit = lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime < 100;
        // The host rolls the loot table and drops experience only while the doMobLoot game rule is
        // on; this stub checks no game rule.
        if (shouldDropLoot()) {
            dropFromLootTable(level, source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropExperience(level, source.getEntity());
        dropEquipment();
        captureDrops = null;
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops));
        if (!event.isCanceled()) for (ItemEntity item : event.getDrops()) level.addFreshEntity(item);
    }

    private List<ItemEntity> captureDrops;

    @Override
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (captureDrops == null) return super.spawnAtLocation(stack);
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        captureDrops.add(item);
        return item;
    }

    protected boolean shouldDropLoot() { return true; }

    /** The loot table rolled on death: its type's default one (minecraft:entities/<id> for the host's). */
    public ResourceKey<LootTable> getLootTable() { return getType().getDefaultLootTable(); }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean recentlyHit) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(getLootTable());
        // Only the entity and its position go in; the host also passes the damage source, the
        // attackers and a recent attacking player with its luck, so recentlyHit goes unused here.
        table.getRandomItems(new LootParams.Builder(level).withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position()).create(LootContextParamSets.ENTITY)).forEach(this::spawnAtLocation);
    }

    public int getExperienceReward(ServerLevel level, Entity killer) { return getBaseExperienceReward(); }
    protected int getBaseExperienceReward() { return 0; }

    protected void dropExperience(ServerLevel level, Entity killer) {
        if (!(lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime < 100)) return;
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, getExperienceReward(level, killer)));
        if (!event.isCanceled() && event.getDroppedExperience() > 0)
            ExperienceOrb.award(level, position(), event.getDroppedExperience());
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }
    protected void dropEquipment() {
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength));
        if (event.isCanceled()) return;
        strength = event.getStrength();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        // With no horizontal direction this stub skips the push; the host picks random directions
        // until one is long enough and pushes along that.
        if (len < 1.0E-5) return;
        double kx = x / len * strength, kz = z / len * strength;
        setDeltaMovement(v.x / 2.0 - kx, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - kz);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // The host gives no damage to types in the fall_damage_immune tag and plays the fall
        // sounds on a hit; this stub does neither.
        int dmg = (int) Math.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dmg <= 0) return false;
        hurt(source, dmg);
        return true;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Water it is in breaks the fall before the landing counts.
        if (isInWater()) resetFallDistance();
        super.checkFallDamage(y, onGround, state, pos);
        // Slow Falling builds no fall distance, nor does a climbable, nor water it is in, nor a glide while it sinks less than 0.5 a tick.
        if (hasEffect(MobEffects.SLOW_FALLING) || onClimbable() || isInWater() || fallFlying && y > -0.5) resetFallDistance();
    }

    // ---- movement and ticking ----
    public void travel(Vec3 input) {
        // Gliding (a player not flying by its abilities), it moves along its look instead.
        if (fallFlying && !(this instanceof Player player && player.getAbilities().flying)) {
            glide();
            return;
        }
        // On the ground it keeps the friction of the block below its feet × 0.91 of its motion, in the air 0.91.
        BlockPos below = getBlockPosBelowThatAffectsMyMovement();
        float block = onGround() ? level().getBlockState(below).getFriction(level(), below, this) : 1.0F;
        double friction = block * 0.91;
        Vec3 v = handleRelativeFrictionAndCalculateMovement(input, block);
        // Slow Falling sinks it: its gravity at most 0.01 while it goes down.
        double g = v.y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING) ? Math.min(getGravity(), 0.01) : getGravity();
        // The host's travel also handles water, lava and Levitation, and subtracts gravity even on
        // the ground; here every body takes this ground-and-air path.
        double dy = isNoGravity() || onGround() && v.y <= 0.0 ? v.y * 0.98 : (v.y - g) * 0.98;
        setDeltaMovement(v.x * friction, dy, v.z * friction);
    }

    /**
     * A glide, in the upright plane of its horizontal motion with the look's pitch laid along it: gravity pulls it; half its
     * motion across the look is lost each tick, a fifth of that pushing it on along the look (so looking level it sinks
     * slowly, a dive gains speed, a climb spends it); were that to send it back against its way (stalled looking up, its
     * speed spent) it goes as far forward instead, sinking forward. Its horizontal motion turns a tenth of the way toward
     * the look's heading each tick, keeping its speed; the air keeps 0.99 of it horizontally and 0.98 up or down; it moves.
     */
    private void glide() {
        Vec3 look = getLookAngle(), v = getDeltaMovement();
        double c = look.horizontalDistance(), h = v.horizontalDistance(), dy = v.y - getGravity(), heading = Math.toRadians(getYRot() + 90.0);
        double along = h * c + dy * look.y, ah = h - c * along, ay = dy - look.y * along, push = along + Math.hypot(ah, ay) * 0.1;
        double yaw = h > 1.0E-7 ? Math.atan2(v.z, v.x) : heading;
        yaw += Math.IEEEremainder(heading - yaw, 2.0 * Math.PI) * 0.1;
        h = Math.abs(c * push + ah * 0.5) * 0.99;
        setDeltaMovement(Math.cos(yaw) * h, (look.y * push + ay * 0.5) * 0.98, Math.sin(yaw) * h);
        move(MoverType.SELF, getDeltaMovement());
    }

    /**
     * Its input at its speed × 0.216 / friction³ (on the ground) or its flying speed; on a climbable it is held within 0.15 each way across and
     * falls no faster than 0.15 (a sneaking player not at all), its fall forgotten; it moves, and against a wall or jumping
     * on a climbable it rises at 0.2.
     */
    public Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 input, float friction) {
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed(), input);
        if (onClimbable()) {
            Vec3 v = getDeltaMovement();
            double dy = this instanceof Player && isShiftKeyDown() ? Math.max(v.y, 0.0) : Math.max(v.y, -0.15);
            setDeltaMovement(Mth.clamp(v.x, -0.15, 0.15), dy, Mth.clamp(v.z, -0.15, 0.15));
            resetFallDistance();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        // The host also lets a body rise this way in powder snow it can walk on; this stub only on
        // climbables.
        return (horizontalCollision || jumping) && onClimbable() ? new Vec3(v.x, 0.2, v.z) : v;
    }

    protected Vec3 getRiddenInput(Player rider, Vec3 input) { return input; }
    protected void tickRidden(Player rider, Vec3 input) {
    }
    protected float getRiddenSpeed(Player rider) { return getSpeed(); }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return super.getDismountLocationForPassenger(passenger); }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        // A living rider that lets go steps off where its vehicle puts it.
        if (vehicle != null && getVehicle() == null && !level().isClientSide) {
            Vec3 at = vehicle.getDismountLocationForPassenger(this);
            dismountTo(at.x, at.y, at.z);
        }
    }

    /**
     * Empty in this stub; the host pushes the entities touching its box and can hurt it when
     * crammed past the maxEntityCramming game rule.
     */
    protected void pushEntities() {
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    public void aiStep() {
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        }
        if (!level().isClientSide()) serverAiStep();
        if (jumping && onGround()) jumpFromGround();
        updateFallFlying();
        if (isControlledByLocalInstance()) {
            Vec3 input = new Vec3(xxa, yya, zza);
            // A player steering it: its input, as this vehicle reads it, at the vehicle's ridden speed.
            if (getControllingPassenger() instanceof Player rider) {
                input = getRiddenInput(rider, input);
                tickRidden(rider, input);
                setSpeed(getRiddenSpeed(rider));
            }
            travel(input);
        }
        pushEntities();
    }

    protected void serverAiStep() {
    }

    /** A glide goes on in the air, not riding and not levitating, while its chest stack can fly and keeps flying this tick; else it ends. */
    private void updateFallFlying() {
        if (!fallFlying) return;
        boolean glides = false;
        if (!onGround() && !isPassenger() && !hasEffect(MobEffects.LEVITATION)) {
            ItemStack stack = getItemBySlot(EquipmentSlot.CHEST);
            glides = stack.canElytraFly(this) && stack.elytraFlightTick(this, fallFlyTicks);
        }
        if (!glides) setFallFlying(false);
    }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(getJumpPower(), v.y), v.z);
        // A sprint jump carries it 0.2 further along its facing.
        if (isSprinting()) {
            float yaw = getYRot() * (float) (Math.PI / 180.0);
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        hasImpulse = true;
    }

    /** Moves to the spot (dropping to the ground below it) when that spot is free; true when moved. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcast) {
        Level level = level();
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.isLoaded(pos)) return false;
        while (pos.getY() > level.getMinBuildHeight() && !level.getBlockState(pos.below()).blocksMotion()) {
            pos = pos.below();
        }
        if (!level.getBlockState(pos.below()).blocksMotion()) return false;
        double oldX = getX(), oldY = getY(), oldZ = getZ();
        setPos(x, pos.getY(), z);
        // The host also refuses a spot with liquid in the box and, when broadcast is set, sends
        // the teleport effect; neither happens here.
        if (!level.noCollision(this, getBoundingBox())) {
            setPos(oldX, oldY, oldZ);
            return false;
        }
        resetFallDistance();
        return true;
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        // Breath: the breathe event says whether it breathes (eyes out of water, Water Breathing, an invulnerable
        // player), and carries the air used when it cannot (drowning 2 at -20) and won back when it can: 4 a tick,
        // none under water for a body that breathes there by itself.
        boolean eyeInWater = isEyeInFluid(FluidTags.WATER);
        boolean breathesInWater = canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(this)
                || this instanceof Player player && player.getAbilities().invulnerable;
        int air = getAirSupply();
        LivingBreatheEvent breathe = NeoForge.EVENT_BUS.post(new LivingBreatheEvent(this, !eyeInWater || breathesInWater,
                air - decreaseAirSupply(air), eyeInWater && breathesInWater ? 0 : 4));
        if (!breathe.canBreathe()) {
            setAirSupply(air - breathe.getConsumeAirAmount());
            if (getAirSupply() == -20) {
                setAirSupply(0);
                if (!level().isClientSide()) hurt(damageSources().drown(), 2.0F);
            }
        } else if (air < getMaxAirSupply()) {
            setAirSupply(Math.min(getMaxAirSupply(), air + breathe.getRefillAirAmount()));
        }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        if (lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime > 100) lastHurtByPlayer = null;
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        tickEffects();
    }

    @Override
    public void tick() {
        super.tick();
        // A worn stack changed in place (broken, enchanted, used up) counts as a new one, as on the host.
        if (!level().isClientSide()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
                if (!ItemStack.matches(last, now)) equipmentChanged(slot, last, now);
            }
        }
        // Unlike the host, this stub never checks that the hand still holds the stack in use, nor
        // posts the per-tick use event.
        if (isUsingItem()) useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (isUsingItem() && --useItemRemaining <= 0) {
            ItemStack before = useItem.copy();
            ItemStack done = useItem.getItem().finishUsingItem(useItem, level(), this);
            if (done != useItem) setItemInHand(usedHand, done);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before));
            stopUsingItem();
        }
        // A changed SCALE attribute resizes the body (box, eyes), as on the host.
        if (getScale() != lastScale) {
            lastScale = getScale();
            refreshDimensions();
        }
        if (!isRemoved()) aiStep();
        // The body turns 0.3 of the way toward where it moved this tick (more than 0.05), or toward its yaw while it
        // swings its arm, and never stays more than 50 degrees from its yaw.
        double dx = getX() - xo, dz = getZ() - zo;
        float toward = yBodyRot;
        if (dx * dx + dz * dz > 0.0025) toward = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        if (swinging) toward = getYRot();
        yBodyRot += Mth.wrapDegrees(toward - yBodyRot) * 0.3F;
        float off = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (Math.abs(off) > 50.0F) yBodyRot += off - Math.copySign(50.0F, off);
        updateSwingTime();
        if (fallFlying) fallFlyTicks++;
        else fallFlyTicks = 0;
    }
}
