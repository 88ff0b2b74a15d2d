package com.melmelix.quantum.realm.outskirts;

import com.melmelix.npc.Talker;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Outskirts' inhabitants. Story kinds are persistent, invulnerable to ordinary damage, unpushable
 * and stay where they were placed; outlaws are ordinary melee mobs restricted to an area around their
 * home. All of them face the player, talk through the installed {@link Script}, and gesture when
 * addressed or when they land a hit.
 */
public class OutskirtsFolkEntity extends PathfinderMob implements Talker {

    public enum Kind {
        BARKEEPER,     // story, invulnerable, stationary
        HOODED,        // story, invulnerable, stationary, no ambient sound
        PIT_BOSS,      // story, invulnerable, stationary
        GULCH_WARDEN,  // story, invulnerable, stationary
        PYRE_KEEPER,   // story, invulnerable, stationary
        OUTLAW;        // hostile when hurt, roams within its home radius

        public String id() {
            return name().toLowerCase();
        }

        public boolean story() {
            return this != OUTLAW;
        }
    }

    /** Dialogue hooks; {@link #choose} is forwarded straight to it. */
    public interface Script {
        void talk(OutskirtsFolkEntity self, ServerPlayer player);

        void choose(OutskirtsFolkEntity self, ServerPlayer player, int branchId);
    }

    /** Null until installed — the folk stay silent rather than crash. */
    public static volatile Script script;

    public static final int HOME_R = 18;

    public OutskirtsFolkEntity(EntityType<? extends OutskirtsFolkEntity> type, Level level) {
        super(type, level);
        // Folk are never despawned; home() sets this again because loading from save goes through
        // it.
        setPersistenceRequired();
        xpReward = 0;
    }

    public Kind kind() {
        return OutskirtsRegistry.kindOf(getType());
    }

    public static AttributeSupplier.Builder attributes(Kind kind) {
        return kind.story()
                // Story folk: sturdy, immobile, unshovable.
                ? Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 80.0).add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                // Outlaws: a light melee fighter.
                : Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 26.0).add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 5.0).add(Attributes.ARMOR, 3.0).add(Attributes.FOLLOW_RANGE, 20.0);
    }

    @Override
    protected void registerGoals() {
        // Everyone floats and looks at players; outlaws also fight back, stay near home and wander.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The combat and roaming goals go to outlaws only; story folk keep just FloatGoal and
        // LookAtPlayerGoal.
        if (kind() == Kind.OUTLAW) {
            goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, false));
            // setAlertOthers makes other outlaws near the one that was hurt target the same
            // attacker.
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.8));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.55));
        }
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10F));
        if (kind() == Kind.OUTLAW) {
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        }
    }

    /** Restricts the entity to `at` (outlaws get {@link #HOME_R} blocks, story folk one). */
    public void home(BlockPos at) {
        // Story folk get radius 1 and also have zero speed, so the restriction mainly records the
        // spot that is saved as "Home".
        restrictTo(at, kind() == Kind.OUTLAW ? HOME_R : 1);
        setPersistenceRequired();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The home is saved only when a restriction exists; a folk that never had home() called
        // reloads with no restriction.
        if (hasRestriction()) tag.put("Home", NbtUtils.writeBlockPos(getRestrictCenter()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading calls home(), so the radius is worked out again from the current kind and not
        // stored.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(this::home);
    }

    // --- dialogue -----------------------------------------------------------------------------

    @Override
    public Component speakerName() {
        return getDisplayName();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Clicks with the off hand are ignored so one click starts only one conversation, and an
        // outlaw that has a target will not talk mid-fight.
        if (hand != InteractionHand.MAIN_HAND || (!kind().story() && getTarget() != null)) return InteractionResult.PASS;
        // Only the server-side player gets the look, gesture and script call; the client still
        // gets a success result so the hand swings.
        if (player instanceof ServerPlayer sp) {
            getLookControl().setLookAt(sp);
            gesture();
            // The volatile field is read once into a local, so a script swapped or cleared between
            // the check and the call cannot cause a null call.
            Script s = script;
            if (s != null) s.talk(this, sp);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** A dialogue option picked by the player; forwarded to the script. */
    @Override
    public void choose(ServerPlayer player, int id) {
        Script s = script;
        if (s != null) s.choose(this, player, id);
    }

    // --- gesture ------------------------------------------------------------------------------

    /** Broadcasts entity event 4 so clients play the swing. */
    public void gesture() {
        // Event 4 is caught in handleEntityEvent below and never reaches the superclass handler,
        // so clients only record swingAt.
        level().broadcastEntityEvent(this, (byte) 4);
    }

    /** Client side: tick at which the last swing started. */
    public int swingAt = -100;

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit) gesture();
        return hit;
    }

    @Override
    public void handleEntityEvent(byte event) {
        // Other event bytes go to the superclass, so vanilla effects such as death or hurt
        // handling still work.
        if (event == 4) {
            swingAt = tickCount;
        } else {
            super.handleEntityEvent(event);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Story folk are hurt only by damage types tagged to bypass invulnerability, such as the
        // void or kill commands; all other damage is blocked.
        return kind().story() ? !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) : super.isInvulnerableTo(source);
    }

    @Override
    public boolean isPushable() {
        return kind().story() ? false : super.isPushable();
    }

    @Override
    public void knockback(double strength, double x, double z) {
        if (!kind().story()) super.knockback(strength, x, z);
    }

    // --- movement and persistence ---------------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void travel(Vec3 input) {
        // Zero input also stops movement the AI drives, on top of the zero movement speed
        // attribute.
        super.travel(kind().story() ? Vec3.ZERO : input); // story folk never move
    }

    // --- sound --------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        // HOODED never has an ambient sound; the others pick the villager sound about one time in
        // four and stay silent otherwise.
        return kind() == Kind.HOODED ? null : random.nextInt(4) == 0 ? SoundEvents.VILLAGER_AMBIENT : null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PILLAGER_DEATH;
    }

    public float getVoicePitch() {
        return switch (kind()) {
            case BARKEEPER -> 0.7F;
            case HOODED -> 0.5F;
            case PIT_BOSS, GULCH_WARDEN -> 0.6F;
            // PYRE_KEEPER and outlaws each get a random pitch between 0.8 and 1.0.
            case PYRE_KEEPER -> 0.8F + random.nextFloat() * 0.2F;
            default -> 0.8F + random.nextFloat() * 0.2F;
        };
    }

}
