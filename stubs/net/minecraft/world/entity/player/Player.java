// Stand-in for the host's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.stats.Stat;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public float oBob;
    public float bob;
    public float walkDist;
    public float walkDistO;
    private Component displayName;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Player(Level level, GameProfile profile) {
        this(level, BlockPos.ZERO, 0.0F, profile);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.FLYING_SPEED, 0.05);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }

    public void onUpdateAbilities() {
    }

    /**
     * Always false here, while Minecraft's Player leaves the creative and spectator checks to its
     * client and server subclasses, which read the game mode.
     */
    public boolean isCreative() { return false; }

    @Override
    public boolean isSpectator() { return false; }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isLocalPlayer() { return false; }

    @Override
    public boolean isControlledByLocalInstance() { return isLocalPlayer(); }
    public boolean hasPermissions(int level) { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Always true here; Minecraft's refuses when both players share a team that has friendly fire
     * off.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public boolean skipDropExperience() { return false; }
    /**
     * Both fixed in this stub: Minecraft's luck is the luck attribute, and its attack strength
     * grows with the ticks since the last swing.
     */
    public float getLuck() { return 0.0F; }
    public float getAttackStrengthScale(float partial) { return 1.0F; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().getItem().isCorrectToolForDrops(inventory.getSelected(), state);
    }

    /**
     * The held item's destroy speed for the block: a fifth more for each level of Haste, Mining Fatigue's 0.3, 0.09,
     * 0.0027 and then 0.00081 of it, times the block_break_speed attribute, and a fifth of it off the ground.
     */
    public float getDestroySpeed(BlockState state) {
        float speed = inventory.getSelected().getDestroySpeed(state);
        if (hasEffect(MobEffects.DIG_SPEED)) speed *= 1.0F + (getEffect(MobEffects.DIG_SPEED).getAmplifier() + 1) * 0.2F;
        if (hasEffect(MobEffects.DIG_SLOWDOWN)) speed *= switch (getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier()) {
            case 0 -> 0.3F;
            case 1 -> 0.09F;
            case 2 -> 0.0027F;
            default -> 8.1E-4F;
        };
        // Unlike Minecraft's, no mining_efficiency bonus, underwater slow-down or NeoForge
        // break-speed event applies here.
        speed *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (!onGround()) speed /= 5.0F;
        return speed;
    }

    public boolean canDrownInFluidType(FluidType type) { return true; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public Component getDisplayName() {
        // Only the bare profile name here; Minecraft's adds the team's formatting and hover and
        // click text.
        if (displayName == null) displayName = getName();
        return displayName;
    }

    public void refreshDisplayName() { displayName = null; }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public void sendSystemMessage(Component message) {
        // Printed to standard output here, where Minecraft's server player sends it to its client.
        System.out.println("[" + gameProfile.getName() + "] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[" + gameProfile.getName() + (actionBar ? " actionbar] " : "] ") + message.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }

    public void awardStat(Stat<?> stat) {
    }

    public ItemCooldowns getCooldowns() { return cooldowns; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }

    /** Closes the open menu: the menu is told first, so it can give back what it holds. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- items ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack was = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
                return;
            }
        }
        equipmentChanged(slot, was, getItemBySlot(slot));
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }

    /** The stack is tossed as an item entity: ItemTossEvent first, and a cancelled toss adds none. */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // The randomly flag is ignored and the entity gets no speed here, while Minecraft's throws
        // it along the player's look or in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        if (level() != null && !level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    /** Unless the keepInventory rule is on, the whole inventory goes into the death's drops and is emptied. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        // Unlike Minecraft's, stacks with the curse of vanishing are dropped too instead of being
        // destroyed first.
        for (int i = 0; i < inventory.getContainerSize(); i++) spawnAtLocation(inventory.removeItemNoUpdate(i));
    }

    // ---- experience and food ----
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        // Unlike Minecraft's, the points are not added to the player's score.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Landing exactly on level 0 clears the progress and total here, where Minecraft's clears
        // them only when the level would go below 0.
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && level() != null && !level().isClientSide()) foodData.addExhaustion(amount);
    }

    /** A move of the player tires it: 0.01 a block in water (across, or every way under it), 0.1 a block sprinted on the ground. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (isInWater()) causeFoodExhaustion(0.01F * (float) (isUnderWater() ? Math.sqrt(flat * flat + dy * dy) : flat));
        else if (onGround() && isSprinting()) causeFoodExhaustion(0.1F * (float) flat);
    }

    /** A jump tires it: 0.05, or 0.2 for a sprint jump. */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        causeFoodExhaustion(isSprinting() ? 0.2F : 0.05F);
    }

    // ---- states ----
    /** Whether a stop of its glide is yet to reach its client (the host sends every stop). */
    public boolean glideStopUnsent;
    public void stopFallFlying() { setFallFlying(false); glideStopUnsent = true; }
    public void startFallFlying() { setFallFlying(true); }

    /** In the air, not gliding yet, out of water and not levitating, it starts a glide if its chest stack can fly; whether it did. */
    public boolean tryToStartFallFlying() {
        if (onGround() || isFallFlying() || isInWater() || hasEffect(MobEffects.LEVITATION)) return false;
        ItemStack stack = getItemBySlot(EquipmentSlot.CHEST);
        if (!stack.canElytraFly(this)) return false;
        startFallFlying();
        return true;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Only the attack_damage attribute counts here; Minecraft's also scales by the attack
        // cooldown and adds enchantment bonuses, critical hits and sweeps.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // A hit that lands knocks back along the facing: half the attack knockback, one more for a sprinting attack.
        double kb = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() ? 1.0 : 0.0);
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            causeFoodExhaustion(0.1F);
            if (kb > 0.0 && target instanceof LivingEntity living)
                living.knockback(kb * 0.5, Math.sin(getYRot() * Math.PI / 180.0), -Math.cos(getYRot() * Math.PI / 180.0));
            setLastHurtMob(target);
        }
    }

    /**
     * The player's head yaw is its yaw; it steps at its movement speed; living, it touches the entities around it (an
     * item entity is picked up).
     */
    @Override
    public void aiStep() {
        yHeadRot = getYRot();
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (getHealth() <= 0.0F || isSpectator() || level() == null) return;
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            if (!e.isRemoved()) e.playerTouch(this);
        }
    }

    @Override
    public void tick() {
        // On the server a rider holding the sneak key gets off (a cancelled dismount keeps it seated);
        // once off, the key is let go.
        if (level() != null && !level().isClientSide() && isPassenger() && isShiftKeyDown()) {
            stopRiding();
            if (!isPassenger()) setShiftKeyDown(false);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        // The player takes the pose it would have (asleep, sneaking and not flying, else standing); where that box
        // does not fit among the blocks, crouching if that fits, else swimming. A rider keeps its pose.
        if (level() != null && !isPassenger()) {
            // Gliding, swimming and spin-attack poses are never chosen here, unlike Minecraft's,
            // which checks them first.
            Pose pose = isSleeping() ? Pose.SLEEPING : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
            if (!fits(pose)) pose = fits(Pose.CROUCHING) ? Pose.CROUCHING : Pose.SWIMMING;
            if (pose != getPose()) setPose(pose);
        }
        if (level() != null && !level().isClientSide()) foodData.tick(this);
        inventory.tick();
        cooldowns.tick();
        walkDistO = walkDist;
        oBob = bob;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    private boolean fits(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()));
    }

    /** The player's box follows its pose: crouching 1.5 high, swimming, fall-flying and spin attack 0.6, asleep or dying 0.2. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING, DYING -> EntityDimensions.scalable(0.2F, 0.2F);
            default -> super.getDefaultDimensions(pose);
        };
    }

    @Override
    protected void tickDeath() {
        // Only counts here; Minecraft's living entity is removed once deathTime reaches 20.
        ++deathTime;
    }

    @Override
    public boolean shouldBeSaved() { return false; }
}
