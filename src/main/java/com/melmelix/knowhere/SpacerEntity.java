package com.melmelix.knowhere;

import com.melmelix.npc.Talker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import java.util.Optional;

/**
 * A spacer of Knowhere: a drifter from off-world who trades and talks. Kind picks the look and
 * the wares; a job above 0 makes it one of {@link KnowhereJobs#GIVERS} (contract givers, the
 * bounty board, the vendors), which keeps its post and runs that job's dialogue. Kind and job are
 * synced to the client.
 */
public class SpacerEntity extends AbstractVillager implements Talker {

    /** What sort of spacer it is; the saved ordinal picks it, so new kinds go at the end. */
    public enum Kind { MERCHANT, RAIDER, TRAVELER, HUNTER }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SpacerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> JOB =
            SynchedEntityData.defineId(SpacerEntity.class, EntityDataSerializers.INT);

    public SpacerEntity(EntityType<? extends SpacerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        // 0 is no job: a drifter who wanders and may be replaced when it dies.
        builder.define(JOB, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(2, new LookAtTradingPlayerGoal(this));
        // Only drifters stroll; a spacer with a job keeps its post.
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override
            public boolean canUse() {
                return job() == 0 && super.canUse();
            }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public Kind kind() {
        Kind[] kinds = Kind.values();
        return kinds[Math.floorMod(entityData.get(KIND), kinds.length)];
    }

    public void setKind(Kind kind) {
        entityData.set(KIND, kind.ordinal());
    }

    /** The job number: 0 none, else a 1-based index into {@link KnowhereJobs#GIVERS}. */
    public int job() {
        return entityData.get(JOB);
    }

    public void setJob(int job) {
        entityData.set(JOB, job);
        // Givers never despawn.
        if (job > 0) setPersistenceRequired();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // While trading, or once dead, vanilla handling takes over.
        if (!isAlive() || isTrading()) return super.mobInteract(player, hand);
        // Only the main hand acts, so one click doesn't fire twice.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            if (job() > 0) KnowhereJobs.open(sp, this);
            else openTrades(sp);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public void openTrades(Player player) {
        // A spacer with no offers never opens an empty trade screen.
        if (!isAlive() || isTrading() || getOffers().isEmpty()) return;
        setTradingPlayer(player);
        openTradingScreen(player, getDisplayName(), 1);
    }

    // --- Talker ------------------------------------------------------------------------------------------- //

    @Override
    public Component speakerName() {
        return getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        KnowhereJobs.choose(player, this, option);
    }

    // --- The wares ---------------------------------------------------------------------------------------- //

    private static MerchantOffer offer(ItemLike cost, int count, ItemStack result, int uses) {
        return new MerchantOffer(new ItemCost(cost, count), Optional.empty(), result, uses, 2, 0.05f);
    }

    /** Vendors sell their menu; everyone else carries a few wares of their kind. */
    @Override
    protected void updateTrades() {
        MerchantOffers offers = getOffers();
        if (KnowhereVendors.isVendor(job())) {
            KnowhereVendors.addTrades(this, offers);
            return;
        }
        switch (kind()) {
            case MERCHANT -> {
                offers.add(offer(Items.GOLD_INGOT, 3, new ItemStack(Items.EMERALD), 12));
                offers.add(offer(Items.EMERALD, 1, new ItemStack(Items.BREAD, 4), 16));
            }
            case RAIDER -> {
                offers.add(offer(Items.EMERALD, 2, new ItemStack(Items.ARROW, 16), 12));
                offers.add(offer(Items.EMERALD, 6, new ItemStack(Items.IRON_SWORD), 4));
            }
            case TRAVELER -> {
                offers.add(offer(Items.EMERALD, 3, new ItemStack(Items.COMPASS), 4));
                offers.add(offer(Items.EMERALD, 4, new ItemStack(Items.ENDER_PEARL), 8));
            }
            case HUNTER -> {
                offers.add(offer(Items.ROTTEN_FLESH, 24, new ItemStack(Items.EMERALD), 16));
                offers.add(offer(Items.EMERALD, 2, new ItemStack(Items.LEATHER, 4), 12));
            }
        }
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (offer.shouldRewardExp() && level() instanceof ServerLevel sl) {
            sl.addFreshEntity(new ExperienceOrb(sl, getX(), getY() + 0.5, getZ(), 1 + random.nextInt(3)));
        }
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    /** Spacers don't breed. */
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return job() == 0 && super.removeWhenFarAway(distance);
    }

    // --- Sounds --------------------------------------------------------------------------------------------- //
    // The wandering trader's sounds.

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.WANDERING_TRADER_AMBIENT;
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
        tag.putInt("Kind", entityData.get(KIND));
        tag.putInt("Job", job());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(KIND, tag.getInt("Kind"));
        setJob(tag.getInt("Job"));
    }
}
