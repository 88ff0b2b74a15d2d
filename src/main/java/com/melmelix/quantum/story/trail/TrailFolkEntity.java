/*
 * Plays every trail character with one mob class, whose behaviour follows a role number and a
 * yielded flag, both kept in synced entity data. setRole adjusts stats and the visible name, and
 * talker(), derived from the role, gates the melee goal, damage immunity, pushing and right-click
 * conversation handed to TrailTalk. A duelist is clamped at a quarter of her health instead of
 * dropping below it, marked yielded and reported to TrailStory. The faction comes from the entity
 * type, and role and yielded flag round-trip through save data.
 */
package com.melmelix.quantum.story.trail;

import com.melmelix.npc.Talker;
import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * One of the trail's people. A single entity for the whole cast; the role decides whether it talks,
 * fights, or (the duelist) yields once badly hurt.
 */
public class TrailFolkEntity extends RealmFolkEntity implements Talker {
    /**
     * The role codes index NAMES, so they must stay 0 through 6 in the same order as that array.
     */
    public static final int CITIZEN = 0, WARDEN = 1, ARCHIVIST = 2, LOREKEEPER = 3, CAPTIVE = 4,
        DUELIST = 5, CHIEF = 6;
    /**
     * Suffixes for translation keys of the form entity.melmelix.trail.<name>; only the roles that
     * get a visible name read them.
     */
    private static final String[] NAMES = { "citizen", "warden", "archivist", "lorekeeper", "captive",
        "duelist", "chief" };

    /**
     * Registered in defineSynchedData with defaults citizen and false, so a fresh entity is an
     * unyielded citizen until setRole is called.
     */
    private static final EntityDataAccessor<Integer> ROLE =
        SynchedEntityData.defineId(TrailFolkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> YIELDED =
        SynchedEntityData.defineId(TrailFolkEntity.class, EntityDataSerializers.BOOLEAN);
    UUID foe;
    /**
     * Drawn from 0 to 999 in the constructor; it is not among the values written to save data
     * below.
     */
    int lineSeed;

    public static final String ENCOUNTER = "ib_trail_encounter";

    public TrailFolkEntity(EntityType<? extends RealmFolkEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps trail folk from despawning.
        this.setPersistenceRequired();
        this.lineSeed = random.nextInt(1000);
    }

    /** The faction follows the entity type. */
    @Override
    public QuantumLayout.Faction faction() {
        EntityType<?> t = getType();
        // Any type other than the spindle and scrapjaw types falls through to the Lumari faction.
        return t == TrailRegistry.TRAIL_SPINDLE.get() ? QuantumLayout.Faction.SPINDLE
            : t == TrailRegistry.TRAIL_SCRAPJAW.get() ? QuantumLayout.Faction.SCRAPJAW
            : QuantumLayout.Faction.LUMARI;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, CITIZEN);
        builder.define(YIELDED, false);
    }

    public int role() { return entityData.get(ROLE); }

    /**
     * Only chief and duelist change attributes, and other roles keep their type's values; the null
     * checks cover a type that lacks an attribute. Citizens, the duelist and the chief stay
     * unnamed, so they show their type's name, while every other role gets a visible translated
     * name.
     */
    public void setRole(int role) {
        entityData.set(ROLE, role);
        if (role == CHIEF) {
            // Tougher, harder-hitting and larger.
            AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(140.0);
            AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
            if (dmg != null) dmg.setBaseValue(11.0);
            AttributeInstance scale = getAttribute(Attributes.SCALE);
            if (scale != null) scale.setBaseValue(1.4);
            // Health is reset after raising the maximum; otherwise a chief could keep, say, 20
            // health out of 140.
            setHealth(getMaxHealth());
        } else if (role == DUELIST) {
            AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(44.0);
            setHealth(getMaxHealth());
        }
        if (role != CITIZEN && role != DUELIST && role != CHIEF) {
            setCustomName(Component.translatable("entity.melmelix.trail." + NAMES[role]));
            setCustomNameVisible(true);
        }
    }

    public boolean yielded() { return entityData.get(YIELDED); }

    /**
     * Citizens, wardens, archivists, lorekeepers and captives are talkers; only the duelist and
     * the chief fight.
     */
    public boolean talker() { int r = role(); return r != DUELIST && r != CHIEF; }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // People stand and talk. Yes, even when threatened.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, false) {
            // Besides the role and yielded checks, the base melee goal still needs a living
            // target, so a fighter attacks only once something has set one.
            @Override public boolean canUse() { return !talker() && !yielded() && super.canUse(); }
        });
        // Only citizens wander; every other role stays where it was placed unless pushed.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override public boolean canUse() {
                return role() == CITIZEN && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        // Non-citizen talkers have their path cancelled every server tick, so no goal can walk
        // them away from their post.
        if (talker() && role() != CITIZEN) getNavigation().stop();
        // Every 10 seconds, anyone but citizens, wardens and archivists who stands near an old site
        // is removed from the world.
        if (tickCount % 200 == 37 && role() != CITIZEN && role() != WARDEN && role() != ARCHIVIST) {
            for (int[] site : TrailSites.OLD) {
                // Distance is horizontal only, with site[0] and site[1] as the centre and site[2]
                // as a radius; a site of radius 30 removes such folk within 70 blocks.
                if (Math.hypot(getX() - site[0], getZ() - site[1]) < site[2] + 40) {
                    discard();
                    return;
                }
            }
        }
        // While yielded the entity drops its target and stops every tick, and once a second (20
        // ticks) shows one end-rod particle above its head.
        if (yielded()) {
            setTarget(null);
            getNavigation().stop();
            if (tickCount % 20 == 0 && level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.END_ROD,
                    getX(), getY() + getBbHeight() + 0.2, getZ(), 1, 0.1, 0.1, 0.1, 0);
        }
        // Drop targets that are dead or in creative or spectator mode.
        LivingEntity t = getTarget();
        if (t != null && (!t.isAlive() || (t instanceof Player p && (p.isCreative() || p.isSpectator()))))
            setTarget(null);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Talkers and yielded folk only take damage that bypasses invulnerability.
        if ((talker() || yielded()) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // The duelist stops at a quarter of her health and yields instead of dying.
        if (role() == DUELIST && getHealth() - amount < getMaxHealth() * 0.25f) {
            setHealth(getMaxHealth() * 0.25f);
            entityData.set(YIELDED, true);
            setTarget(null);
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.6f);
            // The story is told of the yield only when the damage comes from a server player;
            // other sources make her yield silently.
            if (source.getEntity() instanceof ServerPlayer p) TrailStory.duelistYielded(p, this);
            return true;
        }
        return super.hurt(source, amount);
    }

    /** Fighters and citizens can be pushed; other talkers hold their place. */
    @Override public boolean isPushable() { return !talker() || role() == CITIZEN; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand call opens the conversation, since interaction can be run once for
        // each hand.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp && isAlive() && talker()) {
            getLookControl().setLookAt(player, 30, 30);
            TrailTalk.open(sp, this);
        }
        // Talkers report success on both sides even when nothing opened, such as off-hand or
        // client calls, so the click never falls through to the default mob handling.
        return talker() ? InteractionResult.sidedSuccess(level().isClientSide) : super.mobInteract(player, hand);
    }

    @Override
    public Component speakerName() {
        // Unnamed roles (citizen, duelist, chief) fall back to the entity type's display name.
        return hasCustomName() ? getCustomName() : getType().getDescription();
    }

    @Override public void choose(ServerPlayer player, int index) { TrailTalk.choose(player, this, index); }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TrailRole", role());
        tag.putBoolean("Yielded", yielded());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The role goes straight into synced data rather than through setRole, so names and chief
        // or duelist attributes are not reapplied here; those come back through the base entity's
        // own saved custom name and attributes. A missing key reads as 0 and false, an unyielded
        // citizen.
        entityData.set(ROLE, tag.getInt("TrailRole"));
        entityData.set(YIELDED, tag.getBoolean("Yielded"));
    }
}
