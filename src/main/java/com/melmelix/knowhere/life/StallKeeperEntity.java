/*
 * A villager-like stall merchant whose role, appearance variant and stall index sit in synced
 * entity data and are also saved to and loaded from NBT. A main-hand click on the server hands the
 * conversation to KnowhereStalls.talk, and dialogue answers come back through choose to
 * KnowhereStalls.choose. KnowhereStalls.trades fills its offers, and tick restocks them on a
 * timer. It cannot be pushed, does not despawn, and is hurt only by damage that bypasses
 * invulnerability.
 */
package com.melmelix.knowhere.life;

import com.melmelix.npc.Talker;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * A stall keeper: trades, talks through KnowhereStalls, and is only hurt by damage that bypasses
 * invulnerability. Role, look and stall are synced to the client.
 */
public class StallKeeperEntity extends AbstractVillager implements Talker {

    /**
     * The role is stored as its enum ordinal; role() maps it back.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(StallKeeperEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(StallKeeperEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means the keeper is not bound to any stall.
     */
    private static final EntityDataAccessor<Integer> STALL =
            SynchedEntityData.defineId(StallKeeperEntity.class, EntityDataSerializers.INT);

    public StallKeeperEntity(EntityType<? extends StallKeeperEntity> type, Level level) {
        super(type, level);
        // Keeps the keeper from despawning, together with removeWhenFarAway.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // A knockback resistance of 1.0 means hits do not knock the keeper back at all.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, 0);
        builder.define(LOOK, 0);
        // The -1 default matches the fallback used in readAdditionalSaveData.
        builder.define(STALL, -1);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: trading and facing the trader come before idle looking.
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(2, new LookAtTradingPlayerGoal(this));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 7.0f, 0.08f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public KnowhereStalls.Role role() {
        KnowhereStalls.Role[] roles = KnowhereStalls.Role.values();
        // floorMod keeps any stored int inside the enum, so a value equal to roles.length maps
        // back to the first role instead of throwing.
        return roles[Math.floorMod(entityData.get(ROLE), roles.length)];
    }

    public void setRole(KnowhereStalls.Role role) {
        entityData.set(ROLE, role.ordinal());
    }

    /** Appearance variant. */
    public int look() {
        return entityData.get(LOOK);
    }

    public void setLook(int look) {
        entityData.set(LOOK, look);
    }

    public int stall() {
        return entityData.get(STALL);
    }

    public void setStall(int stall) {
        entityData.set(STALL, stall);
    }

    @Override
    protected Component getTypeName() {
        // The key comes from the lowercased role name, so each role gets its own entity name.
        return Component.translatable(
                "entity.melmelix.knowhere_stall_keeper." + role().name().toLowerCase(Locale.ROOT));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A dead or already trading keeper falls back to the vanilla villager handling.
        if (!isAlive() || isTrading()) return super.mobInteract(player, hand);
        // The interaction runs once per hand, so limiting it to the main hand talks only once per
        // click; client calls never reach the dialogue.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            KnowhereStalls.talk(sp, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public void openTrades(Player player) {
        // Does nothing when there are no offers, so an empty trade screen never opens.
        if (!isAlive() || isTrading() || getOffers().isEmpty()) return;
        setTradingPlayer(player);
        // The level passed to the screen is fixed at 1.
        openTradingScreen(player, getDisplayName(), 1);
    }

    // --- Talker ------------------------------------------------------------------------------------------- //

    @Override
    public Component speakerName() {
        return getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        KnowhereStalls.choose(player, this, option);
    }

    // --- The stock ---------------------------------------------------------------------------------------- //

    @Override
    protected void updateTrades() {
        KnowhereStalls.trades(this, getOffers());
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (offer.shouldRewardExp() && level() instanceof ServerLevel sl) {
            // Each trade that rewards experience drops an orb worth 2 to 4 points.
            sl.addFreshEntity(new ExperienceOrb(sl, getX(), getY() + 0.5, getZ(), 2 + random.nextInt(3)));
        }
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    /** Keepers don't breed. */
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Returns null, so no offspring can be produced.
        return null;
    }

    // --- Presence ------------------------------------------------------------------------------------------ //

    @Override
    public void tick() {
        super.tick();
        // Restock every 6000 ticks while nobody is trading.
        if (!level().isClientSide && tickCount % 6000 == 0 && !isTrading()) {
            for (MerchantOffer offer : getOffers()) offer.resetUses();
        }
        // Green sparks over the job board keeper.
        if (level().isClientSide && role() == KnowhereStalls.Role.JOBS && random.nextInt(25) == 0) {
            level().addParticle(ParticleTypes.HAPPY_VILLAGER,
                    getX() + (random.nextDouble() - 0.5) * 0.4, getY() + getBbHeight() + 0.45,
                    getZ() + (random.nextDouble() - 0.5) * 0.4, 0, 0.03, 0);
        }
    }

    // --- Immortality ---------------------------------------------------------------------------------------- //

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage that bypasses invulnerability can reach a keeper.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns, however far away the players are.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Cannot be pushed, and doPush below does nothing, so it pushes nothing either.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {}

    // --- Sounds --------------------------------------------------------------------------------------------- //
    // The wandering trader's sounds.

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds are spaced by 400 ticks.
        return 400;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WANDERING_TRADER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WANDERING_TRADER_DEATH;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.WANDERING_TRADER_YES;
    }

    // --- Persistence ------------------------------------------------------------------------------------------- //

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes the raw synced value, not role(), so an out-of-range number is kept as stored.
        tag.putInt("Role", entityData.get(ROLE));
        tag.putInt("Look", look());
        tag.putInt("Stall", stall());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(ROLE, tag.getInt("Role"));
        setLook(tag.getInt("Look"));
        // A missing key gives -1 because getInt would return 0, which is a real stall index.
        setStall(tag.contains("Stall") ? tag.getInt("Stall") : -1);
    }
}
