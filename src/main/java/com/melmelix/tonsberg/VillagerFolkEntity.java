/*
 * Defines a permanent townsperson mob whose synced kind, 0 to 5, picks its skin, its name key and
 * its chat pool, and at creation its adult or child entity type. create() clamps the kind and sets
 * a home, which limits roaming to 10 blocks and snaps the mob back when it strays past 24. Chat
 * starts on a main-hand click or on a one-in-four roll every two seconds while a player is within
 * 4 blocks, and reaches players within 10 blocks. Kind and home are saved, and only damage that
 * bypasses invulnerability hurts it.
 */
package com.melmelix.tonsberg;

import com.melmelix.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Tønsberg townsfolk. Six skins: adults (farmer, wife, farmer, wife)
 * and children (boy, girl), who use their own chat lines. They stay near
 * their home position and chat with nearby players.
 */
public class VillagerFolkEntity extends PathfinderMob {

    /**
     * Kind indices, each also the position in SKINS and NAMES; BOY and GIRL are the only children.
     */
    public static final int FARMER = 0;
    public static final int WIFE = 1;
    public static final int FARMER_2 = 2;
    public static final int WIFE_2 = 3;
    public static final int BOY = 4;
    public static final int GIRL = 5;

    private static final String[] SKINS = {
            "tonsberg_farmer_1", "tonsberg_wife_1",
            "tonsberg_farmer_2", "tonsberg_wife_2",
            "tonsberg_boy", "tonsberg_girl",
    };

    /** Name key suffixes, indexed like {@link #SKINS}. */
    private static final String[] NAMES = {
            "farmer", "wife", "farmer", "wife", "boy", "girl",
    };

    /** Chat line counts: adults share one pool, children another. */
    public static final int ADULT_LINES = 12;
    public static final int CHILD_LINES = 6;

    /**
     * Radius passed to restrictTo around home.
     */
    private static final int ROAM = 10;

    /**
     * Synced so the client sees the same kind, for example for skinName() and the type name.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(
            VillagerFolkEntity.class, EntityDataSerializers.INT);

    private BlockPos home;
    /**
     * Ticks until the next audience check; not saved, so a loaded villager waits 200 ticks, ten
     * seconds, before it can first speak on its own.
     */
    private int chatCooldown = 200;

    public VillagerFolkEntity(EntityType<? extends VillagerFolkEntity> type, Level level) {
        super(type, level);
        // Marked persistent on every construction, including when loaded from disk.
        setPersistenceRequired();
    }

    public static VillagerFolkEntity create(ServerLevel level, int kind, Vec3 at, float yaw) {
        boolean child = kind == BOY || kind == GIRL;
        VillagerFolkEntity villager = new VillagerFolkEntity(
                child ? ModEntities.TONSBERG_CHILD.get() : ModEntities.TONSBERG_FOLK.get(),
                level);
        // Out-of-range kinds are clamped: 7 becomes 5 and -1 becomes 0.
        villager.entityData.set(KIND, Math.max(0, Math.min(SKINS.length - 1, kind)));
        villager.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        villager.setYHeadRot(yaw);
        villager.setYBodyRot(yaw);
        // Home is the block containing the spawn point, so the roam limit centres there.
        villager.setHome(BlockPos.containing(at));
        return villager;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default kind until create() or loading sets one.
        builder.define(KIND, FARMER);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    /** Boys and girls. */
    public boolean child() {
        int kind = kind();
        return kind == BOY || kind == GIRL;
    }

    public String skinName() {
        int index = kind();
        // Falls back to the farmer skin if the synced value is ever out of range.
        return SKINS[index >= 0 && index < SKINS.length ? index : FARMER];
    }

    private void setHome(BlockPos at) {
        home = at;
        // restrictTo gives MoveTowardsRestrictionGoal its centre and radius.
        restrictTo(at, ROAM);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        // Lets paths run through doors, which OpenDoorGoal then opens.
        nav.setCanOpenDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: staying afloat, then doors, then returning inside the roam radius,
        // before strolling and looking around.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        goalSelector.addGoal(3, new MoveTowardsRestrictionGoal(this, 0.5));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.4));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** The type name follows the kind. */
    @Override
    public Component getTypeName() {
        int index = kind();
        return Component.translatable("entity.melmelix.tonsberg_folk."
                + NAMES[index >= 0 && index < NAMES.length ? index : FARMER]);
    }

    /** Right-click: the villager turns to you and speaks. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand calls are ignored, so one click speaks once.
        if (hand != InteractionHand.MAIN_HAND || !isAlive()) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide) {
            // The client answers SUCCESS without chatting; the server side does the work.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            getLookControl().setLookAt(player, 30.0f, 30.0f);
            getNavigation().stop();
            // Only the clicking player hears this line, and the cooldown restarts.
            chat(List.of(sp));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Counts down each server AI tick; at zero it re-arms at 40 ticks even when no one speaks.
        if (--chatCooldown <= 0) {
            chatCooldown = 40; // re-check the audience in two seconds
            ServerLevel level = (ServerLevel) level();
            List<ServerPlayer> near = level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(4), p -> !p.isSpectator());
            // A player within 4 blocks allows a one-in-four roll; the line then goes to everyone
            // within 10 blocks, so bystanders hear it too.
            if (!near.isEmpty() && random.nextInt(4) == 0) {
                chat(level.getEntitiesOfClass(ServerPlayer.class,
                        getBoundingBox().inflate(10), p -> !p.isSpectator()));
            }
        }
        // Compares squared distances against 24*24 = 576: home (0,64,0) and position (20,64,15)
        // give 400+225 = 625, so the villager is put at (0.5,64,0.5).
        if (home != null && blockPosition().distSqr(home) > 24 * 24) {
            // Strayed more than 24 blocks: put back at home.
            moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, getYRot(), 0.0f);
        }
    }

    private void chat(List<ServerPlayer> to) {
        // 600 + nextInt(800) gives 600 to 1399 ticks.
        chatCooldown = 600 + random.nextInt(800); // 30s-70s between their words
        // Line numbers start at 1: 1 to 6 for children, 1 to 12 for adults.
        Component line = child()
                ? Component.translatable("chat.melmelix.tonsberg.child."
                        + (1 + random.nextInt(CHILD_LINES)))
                : Component.translatable("chat.melmelix.tonsberg."
                        + (1 + random.nextInt(ADULT_LINES)));
        // Shown as '<Name> line', in the form of player chat.
        Component said = Component.literal("<").append(getDisplayName()).append("> ").append(line);
        for (ServerPlayer p : to) {
            p.sendSystemMessage(said);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage that bypasses invulnerability can hurt them.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage it is invulnerable to is rejected before the base logic runs.
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    // Permanent: no despawn, no leads, no changing dimensions.

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Kind is always written; home only when it is set.
        tag.putInt("Kind", kind());
        if (home != null) {
            tag.putInt("HomeX", home.getX());
            tag.putInt("HomeY", home.getY());
            tag.putInt("HomeZ", home.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded kinds are clamped as in create().
        entityData.set(KIND, Math.max(0, Math.min(SKINS.length - 1, tag.getInt("Kind"))));
        if (tag.contains("HomeX")) {
            // setHome also applies the roam restriction again, rebuilt from these three ints.
            setHome(new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ")));
        }
    }
}
