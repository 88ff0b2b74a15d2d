package com.melmelix.space.civ;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A settlement dweller. Its role decides what happens when you talk to it, and its species decides how it looks, sounds and gestures.
 *
 * <h3>Roles</h3>
 * <dl>
 * <dt>folk</dt>
 * <dd>Greeting gestures only, and free to roam near home.</dd>
 * <dt>farmer</dt>
 * <dd>Roams a little around home and walks back when pulled away.</dd>
 * <dt>merchant</dt>
 * <dd>A gesture, then a trade screen with the settlement's wares. Stays at its post.</dd>
 * <dt>board</dt>
 * <dd>The bounty board keeper; see {@link CivBounties}. Stays at its post.</dd>
 * <dt>guard</dt>
 * <dd>The only role that can be hurt and that fights: it attacks monsters and whoever strikes one of the settlement.</dd>
 * </dl>
 */
public class CivFolkEntity extends PathfinderMob implements Talker {

    private static final EntityDataAccessor<Integer> SPECIES = SynchedEntityData.defineId(CivFolkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(CivFolkEntity.class, EntityDataSerializers.INT);

    /** The id of the settlement this one belongs to. */
    private String site = "";

    /** The slot assigned to this one at setup, or -1 if none. */
    private int slot = -1;

    /** Where this one stands — what it returns to and how far it roams from it. */
    private BlockPos home;

    // ============================================================================================
    //  Construction
    // ============================================================================================

    public CivFolkEntity(EntityType<? extends CivFolkEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.ATTACK_DAMAGE, 7)
                .add(Attributes.ARMOR, 6)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPECIES, CivSpecies.VELLUMI.ordinal());
        builder.define(ROLE, CivRole.FOLK.ordinal());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Size depends on species, so the client recomputes its hitbox when that value arrives
        // after spawn.
        if (SPECIES.equals(key)) {
            refreshDimensions();
        }
    }

    // ============================================================================================
    //  Behaviour
    // ============================================================================================

    @Override
    protected void registerGoals() {
        // Float.
        goalSelector.addGoal(0, new FloatGoal(this));

        // Only guards take a swing.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true) {
            @Override
            public boolean canUse() {
                return role() == CivRole.GUARD && super.canUse();
            }
        });

        // Guards and farmers walk back home when pulled away from it.
        goalSelector.addGoal(3, new ReturnHome());

        // Only folk and farmers roam. The rest stay at their posts.
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override
            public boolean canUse() {
                return (role() == CivRole.FOLK || role() == CivRole.FARMER) && super.canUse();
            }
        });

        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Only a guard strikes back at whoever hurt it.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return role() == CivRole.GUARD && super.canUse();
            }
        });

        // Guards go after monsters, never other folk.
        targetSelector.addGoal(2,
                new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, e -> role() == CivRole.GUARD && !(e instanceof CivFolkEntity)));
    }

    // ============================================================================================
    //  Site
    // ============================================================================================

    public CivSpecies species() {
        return CivSpecies.of(entityData.get(SPECIES));
    }

    public CivRole role() {
        return CivRole.of(entityData.get(ROLE));
    }

    public String site() {
        return site;
    }

    public int slot() {
        return slot;
    }

    /** Place one in the settlement at {@code pos}. */
    public void setup(CivSpecies species, CivRole role, String site, int slot, BlockPos pos) {
        // The role is written before restrictTo and the name are set, and role() reads it back
        // from synced data.
        this.entityData.set(SPECIES, species.ordinal());
        this.entityData.set(ROLE, role.ordinal());
        // A null site becomes empty so that site() and the site lookups never meet null.
        this.site = site == null ? "" : site;
        this.slot = slot;
        // Stored immutable because the caller's position may be a mutable one that changes later.
        this.home = pos == null ? null : pos.immutable();
        if (pos != null) {
            // The roam radius follows the role: 10 for folk, 5 for farmers, 3 for all others.
            // readAdditionalSaveData repeats this, so the two must agree.
            restrictTo(pos, role == CivRole.FOLK ? 10 : role == CivRole.FARMER ? 5 : 3);
        }

        setCustomName(Component.translatable("civ.melmelix." + species.id() + "." + role.id()));
        refreshDimensions();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        var s = species();
        return EntityDimensions.scalable(s.width, s.height).withEyeHeight(s.eye);
    }

    // ============================================================================================
    //  Talking
    // ============================================================================================

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 30f, 30f);
            // Each species has its own voice. Played on the server so everyone nearby hears it.
            playSound(CivRegistry.ambient(species()), 1.0f, 0.95f + random.nextFloat() * 0.1f);
            switch (role()) {
                case MERCHANT -> {
                    Dialogue.say(sp, this, Component.translatable("civ.melmelix.gesture." + species().id() + ".merchant"), 60);
                    new CivMerchant(CivTrades.offers(this)).open(sp, getDisplayName());
                }
                case BOARD -> CivBounties.open(sp, this);
                default -> Dialogue.say(sp, this, Component.translatable("civ.melmelix.gesture." + species().id() + "." + random.nextInt(3)), 100);
            }
        }
        // Both sides report success on main-hand use so the client does not go on to another
        // interaction; the talking itself happens only on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ============================================================================================
    //  Talker
    // ============================================================================================

    @Override
    public Component speakerName() {
        return role() == CivRole.BOARD ? Component.translatable("civ.melmelix.board") : getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        if (role() == CivRole.BOARD) {
            CivBounties.choose(player, this, option);
        }
    }

    // ============================================================================================
    //  Tick
    // ============================================================================================

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || tickCount % 20 != 0) {
            return;
        }
        var r = role();
        // A merchant or a board keeper moved off its post is put straight back.
        if (r == CivRole.MERCHANT || r == CivRole.BOARD) {
            // Squared distance, so 2.5 is a little over 1.5 blocks from the centre of home;
            // checked once a second since the tick returns early otherwise.
            if (home != null && distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 2.5) {
                moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, getYRot(), 0);
                getNavigation().stop();
            }
        }
        // Counts down once per 20 ticks, so a guard alerted with 20 drops a player target after
        // about 400 ticks; monster targets are left alone.
        if (angry > 0 && --angry == 0 && getTarget() instanceof Player) {
            setTarget(null);
        }
    }

    // ============================================================================================
    //  Sound and violence
    // ============================================================================================

    @Override
    protected SoundEvent getAmbientSound() {
        return CivRegistry.ambient(species());
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CivRegistry.ambient(species());
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability always applies.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        // Strike one and the guards nearby turn on you.
        if (source.getEntity() instanceof Player p && !level().isClientSide) {
            alertGuards(p);
        }

        // Returning false means no damage, no knockback and no hurt animation for every role
        // except guard.
        if (role() != CivRole.GUARD) {
            // Only guards can be hurt; the rest just protest.
            playSound(CivRegistry.ambient(species()), 1.0f, 0.7f);
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Point the guards within 24 blocks at whoever laid hands on one of the settlement.
     */
    private void alertGuards(Player p) {
        // Includes this entity when it is a guard, so a struck guard also targets the player and
        // gets the same countdown.
        for (var g : level().getEntitiesOfClass(CivFolkEntity.class, getBoundingBox().inflate(24), e -> e.role() == CivRole.GUARD && e.isAlive())) {
            g.setTarget(p);
            g.angry = 20;
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit) {
            playSound(CivRegistry.ambient(species()), 1.0f, 0.6f);
        }
        return hit;
    }

    @Override
    public boolean isPushable() {
        // Only guards can be shoved about.
        return role() == CivRole.GUARD;
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (isSilent()) {
            return;
        }
        this.level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Countdown, in steps of 20 ticks, until a guard turned on a player drops that target. */
    private int angry;

    private final class ReturnHome extends Goal {
        ReturnHome() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            var r = role();
            // Thresholds are squared: a guard heads back past 2 blocks and a farmer past about
            // 5.5, and never while it has a target.
            return home != null && (r == CivRole.GUARD || r == CivRole.FARMER) && getTarget() == null && distanceToSqr(home.getX() + 0.5, home.getY(),
                    home.getZ() + 0.5) > (r == CivRole.GUARD ? 4.0 : 30.0);
        }

        @Override
        public boolean canContinueToUse() {
            // canUse is checked again each tick, so gaining a target or coming close enough stops
            // the walk home.
            return canUse() && !getNavigation().isDone();
        }

        @Override
        public void start() {
            getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0);
        }

        @Override
        public void tick() {
            // 2500 is 50 squared. Past that the mob is moved directly instead of pathed, because
            // navigation may not reach that far.
            if (tickCount % 40 == 0 && distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 2500) {
                // More than 50 blocks away: put it straight back home.
                moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, getYRot(), 0);
                getNavigation().stop();
            }
        }
    }

    // ============================================================================================
    //  Lookup
    // ============================================================================================

    public static List<CivFolkEntity> at(Level level, AABB box, String site) {
        return level.getEntitiesOfClass(CivFolkEntity.class, box, e -> site.equals(e.site));
    }

    // ============================================================================================
    //  Persistence
    // ============================================================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("CivSpecies", entityData.get(SPECIES));
        tag.putInt("CivRole", entityData.get(ROLE));
        tag.putString("CivSite", site);
        tag.putInt("CivSlot", slot);
        if (home != null) {
            tag.put("CivHome", NbtUtils.writeBlockPos(home));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Old tags without these keys read as 0, the first species and role ordinals.
        entityData.set(SPECIES, tag.getInt("CivSpecies"));
        entityData.set(ROLE, tag.getInt("CivRole"));
        site = tag.getString("CivSite");
        // Slot defaults to -1 when missing, because 0 is a real slot.
        slot = tag.contains("CivSlot") ? tag.getInt("CivSlot") : -1;
        // A missing home stays null, which turns off returning home, snapping back to the post and
        // the roam limit.
        home = NbtUtils.readBlockPos(tag, "CivHome").orElse(null);
        if (home != null) {
            var r = role();
            restrictTo(home, r == CivRole.FOLK ? 10 : r == CivRole.FARMER ? 5 : 3);
        }
        refreshDimensions();
    }

    /** Whether something counts as hostile to a settlement. */
    public static boolean hostile(LivingEntity e) {
        return e instanceof Monster;
    }
}
