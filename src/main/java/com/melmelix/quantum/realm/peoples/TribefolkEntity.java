/*
 * Runs a tribe villager that trades, talks, keeps a daily routine and defends its camp, built on
 * the vanilla merchant mob. Role, variant, mood and pose reach clients through four synced bytes,
 * while camp, workstation, bedroll, roam radius, stock and lore progress stay on the server and
 * round-trip through save data. A server AI step gated to every ten ticks drives challenges,
 * greetings and mood. The goal selectors and an inner routine goal drive movement and pose.
 * Interaction, trade and damage handlers raise or lower the player's standing through TribeRep.
 */
package com.melmelix.quantum.realm.peoples;

import com.melmelix.quantum.realm.creature.RealmFolkEntity;
import com.melmelix.quantum.realm.fauna.RealmClock;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * A member of one of the Realm's tribes (see {@link Tribe}). Each has a role, rooted places (camp,
 * workstation, bedroll) kept in save data, a daily routine, trades, lore for the Elders, standing with
 * the player per tribe, a per-tribe voice, and defence: fighters challenge intruders near their camp
 * and answer tribe-mates and allies under attack.
 */
public class TribefolkEntity extends AbstractVillager {

    /**
     * Role travels in saves and over the wire as its ordinal byte, so reordering these constants
     * changes what stored roles mean.
     */
    public enum Role {
        ELDER, TRADER, GUARD, WORKER;

        /**
         * Cached copy of values(), so role() indexes it without cloning a new array on every call.
         */
        public static final Role[] ALL = values();
    }

    // how leery the folk is, synced to the client
    public static final int CALM = 0, WARNING = 1, ANGRY = 2;

    // what the body is doing, synced to the client so the renderer can pose it
    public static final int IDLE = 0, WORK = 1, SIT = 2, GREET = 3;

    /**
     * Each of the four synced bytes holds a small index: role ordinal, variant 0 to 2, mood, and
     * act.
     */
    private static final EntityDataAccessor<Byte> ROLE = SynchedEntityData.defineId(
        TribefolkEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.defineId(
        TribefolkEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> MOOD = SynchedEntityData.defineId(
        TribefolkEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> ACT = SynchedEntityData.defineId(
        TribefolkEntity.class, EntityDataSerializers.BYTE);

    /**
     * Filled lazily by tribe() from the entity type and never saved.
     */
    private Tribe tribe;
    /**
     * Workstation, bedroll and camp, each possibly null; the routine then falls back (bedroll to
     * camp) or skips, and camp-range checks treat a null camp as no camp.
     */
    private BlockPos work;
    private BlockPos rest;
    private BlockPos camp;
    /**
     * While true, navigation is stopped every server tick, the folk is not pushable and the
     * combat, panic, stroll and routine goals refuse to start; within this class only hurt()
     * clears it once set.
     */
    private boolean seated;
    /**
     * Saved and exposed through stock() and setStock(); nothing else in this class reads it.
     */
    private int stock;
    /**
     * Leash radius handed to restrictTo; 20 when never set or missing from save data, 0 once
     * seated.
     */
    private int roam = 20;
    /**
     * Counts ten-tick checks a challenged player has lingered; it decays by 2 per check otherwise
     * and drops to 0 on attack or on a gift.
     */
    private int challenge;
    /**
     * Tick cooldowns counted down in customServerAiStep: giftCd blocks gifts for 100 ticks, blowCd
     * limits standing loss from blows to once per 20 ticks.
     */
    private int giftCd;
    private int blowCd;
    /**
     * Running index into the tribe's lore lines; saved, so an Elder continues where it stopped
     * after a reload, and shared by every player who talks to it.
     */
    private int lore;
    // ticks until a nearby player can be greeted again
    private int greetCd;
    // checks left before GREET falls back to IDLE
    private int spell;

    /** Tick of the last melee swing, set on the client from entity event 4. */
    public int swingAt = -100;

    /**
     * Experience dropped on death through the vanilla mob reward.
     */
    public TribefolkEntity(EntityType<? extends TribefolkEntity> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    /**
     * Looks the tribe up from the entity type on first use and caches it; a null lookup is simply
     * retried on the next call.
     */
    public Tribe tribe() {
        if (tribe == null) {
            tribe = PeopleRegistry.tribe(getType());
        }
        return tribe;
    }

    /**
     * Static builder fed by the tribe's health, speed, damage and armor, with a fixed 20-block
     * follow range and a one-block step height.
     */
    public static AttributeSupplier.Builder attributes(Tribe t) {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, t.health)
            .add(Attributes.MOVEMENT_SPEED, t.speed)
            .add(Attributes.ATTACK_DAMAGE, t.damage)
            .add(Attributes.ARMOR, t.armor)
            .add(Attributes.FOLLOW_RANGE, 20.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * A fresh folk is a calm, idle Worker of variant 0 until setRole, setVariant or loaded save
     * data change it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ROLE, (byte) Role.WORKER.ordinal());
        b.define(VARIANT, (byte) 0);
        b.define(MOOD, (byte) CALM);
        b.define(ACT, (byte) IDLE);
    }

    public Role role() {
        // Clamping keeps a corrupt saved byte in range: 7 reads as WORKER (index 3), -2 as ELDER.
        return Role.ALL[Mth.clamp(entityData.get(ROLE), 0, Role.ALL.length - 1)];
    }

    public void setRole(Role r) {
        entityData.set(ROLE, (byte) r.ordinal());
    }

    public int variant() {
        // Clamped read; only variants 0, 1 and 2 exist.
        return Mth.clamp(entityData.get(VARIANT), 0, 2);
    }

    public void setVariant(int v) {
        // floorMod wraps any int into 0 to 2, so -1 stores 2 and 5 stores 2.
        entityData.set(VARIANT, (byte) Math.floorMod(v, 3));
    }

    public int mood() {
        return entityData.get(MOOD);
    }

    public int act() {
        return entityData.get(ACT);
    }

    /**
     * Writes the synced byte only when the value differs from the current one.
     */
    private void mood(int m) {
        if (entityData.get(MOOD) != (byte) m) {
            entityData.set(MOOD, (byte) m);
        }
    }

    /**
     * Same write-on-change rule, for the pose byte.
     */
    private void act(int a) {
        if (entityData.get(ACT) != (byte) a) {
            entityData.set(ACT, (byte) a);
        }
    }

    /** guards fight, and so does every Duskveil except the Elders. */
    public boolean fighter() {
        // The && binds tighter than ||, which keeps the Elder exclusion tied to Duskveil; adding
        // another condition needs parentheses to keep that grouping.
        return role() == Role.GUARD || tribe() == Tribe.DUSKVEIL && role() != Role.ELDER;
    }

    public boolean seated() {
        return seated;
    }

    public int stock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    /** roams within this many blocks of the given spot; the first spot given also becomes its camp. */
    public void home(BlockPos at, int roam) {
        // roam is stored as given while restrictTo gets at least 1, so roam 0 still leaves a
        // one-block leash; camp is only filled if still null.
        this.roam = roam;
        this.camp = camp == null ? at : camp;
        restrictTo(at, Math.max(1, roam));
        // Marks the folk as persistent; removeWhenFarAway below also returns false.
        setPersistenceRequired();
    }

    /** rooted: the camp it belongs to, its workstation, and its bedroll. */
    public void places(BlockPos camp, BlockPos work, BlockPos rest) {
        // Overwrites all three, including a camp set earlier by home(), and leaves the leash
        // restriction untouched.
        this.camp = camp;
        this.work = work;
        this.rest = rest;
    }

    public void seat(boolean sitting) {
        // seated becomes true whatever the argument; the argument only picks SIT or IDLE, and roam
        // 0 is what gets saved as the radius.
        this.seated = true;
        this.roam = 0;
        act(sitting ? SIT : IDLE);
    }

    @Override
    protected Component getTypeName() {
        // Builds a key like entity.melmelix.<tribe id>.guard, so every tribe and role pair needs
        // its own translation.
        return Component.translatable("entity.melmelix." + tribe().id + "."
            + role().name().toLowerCase(Locale.ROOT));
    }

    // ---- persistence ------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Role, variant and pose are written as the raw synced bytes; the pose goes out as SeatAct
        // and is only read back for seated folk.
        super.addAdditionalSaveData(tag);
        tag.putByte("Role", entityData.get(ROLE));
        tag.putByte("Variant", entityData.get(VARIANT));
        tag.putInt("Stock", stock);
        tag.putInt("Roam", roam);
        tag.putBoolean("Seated", seated);
        tag.putByte("SeatAct", entityData.get(ACT));
        tag.putInt("Lore", lore);
        // The leash center is saved as Home only when a restriction exists; it can differ from
        // Camp after a later home() call or after the folk is knocked from its seat.
        if (hasRestriction()) {
            tag.put("Home", NbtUtils.writeBlockPos(getRestrictCenter()));
        }
        if (camp != null) {
            tag.put("Camp", NbtUtils.writeBlockPos(camp));
        }
        if (work != null) {
            tag.put("Work", NbtUtils.writeBlockPos(work));
        }
        if (rest != null) {
            tag.put("Rest", NbtUtils.writeBlockPos(rest));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(ROLE, tag.getByte("Role"));
        entityData.set(VARIANT, tag.getByte("Variant"));
        stock = tag.getInt("Stock");
        // A save without Roam gets the field default of 20.
        roam = tag.contains("Roam") ? tag.getInt("Roam") : 20;
        seated = tag.getBoolean("Seated");
        lore = tag.getInt("Lore");
        // readBlockPos yields an empty Optional for a missing key, which leaves the position null.
        camp = NbtUtils.readBlockPos(tag, "Camp").orElse(null);
        work = NbtUtils.readBlockPos(tag, "Work").orElse(null);
        rest = NbtUtils.readBlockPos(tag, "Rest").orElse(null);
        // Must come after Roam is read, because the leash radius comes from it; max(1, …) turns a
        // seated folk's radius 0 into 1.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> restrictTo(p, Math.max(1, roam)));
        // a seated folk sits again only if it was sitting when saved
        if (seated) {
            // SeatAct can hold any act, but only SIT is restored; anything else, such as WORK
            // saved mid-stint, loads as IDLE.
            act(tag.getByte("SeatAct") == SIT ? SIT : IDLE);
        }
    }

    // ---- AI ---------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // Float at 0 keeps it swimming; the two trading goals at 1 outrank combat and the routine.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        // Melee and panic share priority 2, but their fighter() checks exclude each other, so a
        // folk gets at most one of them, and neither runs while seated.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true) {
            @Override
            public boolean canUse() {
                return fighter() && !seated && super.canUse();
            }
        });
        goalSelector.addGoal(2, new PanicGoal(this, 1.5) {
            @Override
            public boolean canUse() {
                return !fighter() && !seated && super.canUse();
            }
        });
        // The routine sits above the leash return and strolling, so heading for the workstation or
        // bedroll wins over wandering.
        goalSelector.addGoal(3, new HabitGoal());
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.8));
        // Strolling needs the IDLE pose, so a folk posed by the routine (WORK or SIT) or greeting
        // stays put.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override
            public boolean canUse() {
                return !seated && act() == IDLE && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // only fighters retaliate against whoever hurt them
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                // Non-fighters never take their attacker as a target; the panic goal handles them
                // instead.
                return fighter() && super.canUse();
            }
        });
        // fighters go after players who are enemies of their tribe
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            e -> fighter() && e instanceof Player p && TribeRep.enemy(p, tribe())));
        // and after hostile creatures and rival tribesfolk
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true,
            false, this::foe));
    }

    /**
     * Fight it? Only while a standing fighter: hostile realm folk always, hostile fauna near the camp
     * (or anywhere if there is no camp), and folk of a rival tribe.
     */
    private boolean foe(LivingEntity e) {
        // A seated folk or a non-fighter never picks a target through this predicate, whatever the
        // entity.
        if (!fighter() || seated) {
            return false;
        }
        if (e instanceof RealmFolkEntity.Hostile) {
            return true;
        }
        if (e instanceof RealmFaunaEntity f) {
            // Hostile fauna counts only strictly within 26 blocks of the camp; with no camp the
            // range check is skipped.
            return f.species().hostile()
                && (camp == null || f.blockPosition().closerThan(camp, 26.0));
        }
        // Any other entity, players included, returns false and is left to the other target goals.
        return e instanceof TribefolkEntity o && tribe().rival(o.tribe());
    }

    /** city tribes never rest; Duskveil keep night hours, the others day hours. */
    public boolean resting() {
        // City tribes return before the clock is consulted.
        if (tribe().city) {
            return false;
        }
        // RealmClock.awake gets 'N' for Duskveil and 'D' for every other tribe; resting is its
        // negation.
        return !RealmClock.awake(tribe() == Tribe.DUSKVEIL ? 'N' : 'D', level());
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The cooldowns tick down on every server tick, before the ten-tick gate, so their counts
        // are in ticks: 100 ticks is five seconds.
        if (giftCd > 0) {
            giftCd--;
        }
        if (blowCd > 0) {
            blowCd--;
        }
        if (greetCd > 0) {
            greetCd--;
        }
        if (seated) {
            // Stopping navigation every tick pins a seated folk even if some goal started a path.
            getNavigation().stop();
        }
        // staggered per mob, every ten ticks
        if ((tickCount + getId()) % 10 != 0) {
            return;
        }
        Player near = level().getNearestPlayer(this, 48.0);
        // With no player within 48 blocks everything below is skipped, so mood, challenge count
        // and the greet pose freeze until one comes near.
        if (near == null) {
            return;
        }
        // drop targets that died, turned creative or spectator, or left the camp's reach
        LivingEntity target = getTarget();
        if (target != null) {
            // While it has a target, mood stays ANGRY and nothing below runs, so no challenge or
            // greeting happens mid-fight.
            mood(ANGRY);
            // The 48-block camp leash applies only when a camp is set; a folk without a camp
            // chases until the target dies or turns creative or spectator.
            if (!target.isAlive() || target instanceof Player p && (p.isCreative() || p.isSpectator())
                || camp != null && !target.blockPosition().closerThan(camp, 48.0)) {
                setTarget(null);
            }
            return;
        }
        // Squared distance: 100 is 10 blocks and 25 is 5 blocks in the tests below.
        double d = distanceToSqr(near);
        // Creative and spectator players are never challenged or greeted on approach.
        boolean real = !near.isCreative() && !near.isSpectator();
        // fighters challenge a player without passage near their camp, and attack if it stays and comes closer
        if (real && fighter() && camp != null && !TribeRep.passage(near, tribe())
            && near.blockPosition().closerThan(camp, 15.0)) {
            mood(WARNING);
            getLookControl().setLookAt(near, 30.0F, 30.0F);
            // The warning bark and tribute message go out only while the count is still 0, on the
            // first check of a challenge.
            if (challenge == 0) {
                PeopleBarks.say(this, "warn", near);
                near.displayClientMessage(Component.translatable("people.melmelix.tribute"), false);
            }
            challenge++;
            // With one check per ten ticks, the count passes 20 on the 21st check, about 210
            // ticks; after that the attack fires as soon as the player comes within 10 blocks
            // while still inside 15.
            if (challenge > 20 && near.blockPosition().closerThan(camp, 10.0)) {
                PeopleBarks.say(this, "hostile", near);
                setTarget(near);
                challenge = 0;
            }
            return;
        }
        // Outside a challenge the count drops by 2 per check, so 21 takes 11 checks to clear, and
        // a player who steps out briefly resumes near the threshold.
        challenge = Math.max(0, challenge - 2);
        mood(CALM);
        // a player walking up gets greeted without clicking; otherwise the folk mutters now and then
        if (d < 100.0) {
            // greetCd 1200 ticks is one minute; friend beats seated, which beats the plain
            // greeting.
            if (d < 25.0 && greetCd == 0 && real) {
                greetCd = 1200;
                PeopleBarks.say(this, TribeRep.friend(near, tribe()) ? "friend" : seated ? "bar" : "greet", near);
                if (!seated && act() == IDLE) {
                    // GREET only replaces IDLE, so WORK or SIT poses are not interrupted.
                    act(GREET);
                    spell = 4;
                }
            } else if (random.nextInt(48) == 0) {
                PeopleBarks.say(this, mutter(), null);
            }
        }
        // spell drops on this same check, so GREET lasts three more checks, about 30 ticks: 4
        // becomes 3 at once, then 2, 1, 0.
        if (act() == GREET && --spell <= 0) {
            act(IDLE);
        }
    }

    /** Idle chatter key, picked from what is around. */
    private String mutter() {
        // Tests run in order: seated, then resting, then one chance in three to look around.
        if (seated) {
            return "bar";
        }
        if (resting()) {
            return "rest";
        }
        if (random.nextInt(3) == 0) {
            // Scans 12 blocks out and 4 up or down; the first entity in list order that settles a
            // key decides the result.
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12.0, 4.0, 12.0), e ->
                    e != this && (e instanceof TribefolkEntity || e instanceof RealmFaunaEntity
                        || e instanceof RealmFolkEntity.Hostile))) {
                // Folk of its own tribe fail this test and move on; a different tribe that is
                // neither rival nor ally yields "idle" and ends the scan.
                if (e instanceof TribefolkEntity o && o.tribe() != tribe()) {
                    return tribe().rival(o.tribe()) ? "rival" : tribe().ally(o.tribe()) ? "ally" : "idle";
                }
                if (e instanceof RealmFolkEntity.Hostile) {
                    return "rival";
                }
                if (e instanceof RealmFaunaEntity) {
                    return "fauna";
                }
            }
        }
        return "idle";
    }

    // ---- interaction: trade, gifts, lore --------------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks, dead folk and a folk already trading go to the vanilla handler.
        if (!isAlive() || isTrading() || hand != InteractionHand.MAIN_HAND) {
            return super.mobInteract(player, hand);
        }
        // The client reports success at once; every decision below is made on the server.
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        Tribe t = tribe();
        // the folk's target and enemies of the tribe are turned away
        if (getTarget() == player || TribeRep.enemy(player, t)) {
            PeopleBarks.say(this, "hostile", player);
            player.displayClientMessage(Component.translatable("people.melmelix.shunned"), true);
            return InteractionResult.CONSUME;
        }
        ItemStack held = player.getItemInHand(hand);
        // With passage, a plain click on a Trader or Elder goes to trade or lore and sneaking
        // hands over the offering; other roles, and players without passage, take the gift path
        // whenever the cooldown is clear.
        boolean offering = TribeTrades.offering(held);
        // an offering is taken as a gift unless it is meant for a trader's or elder's usual talk
        if (offering && giftCd == 0
            && (player.isShiftKeyDown() || !TribeRep.passage(player, t)
                || role() != Role.TRADER && role() != Role.ELDER)) {
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            // During this 100-tick cooldown an offering falls through to the role handling below.
            giftCd = 100;
            // A challenged player who gifts starts the 21-check count from zero.
            challenge = 0;
            TribeRep.add(player, t, 3);
            PeopleBarks.say(this, "gift", player);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.3,
                    getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            }
            playSound(SoundEvents.VILLAGER_YES, 0.6F, getVoicePitch());
            return InteractionResult.CONSUME;
        }
        if (role() == Role.TRADER) {
            // Standing of -4 or lower blocks trade, the same amount one blow costs in hurt().
            if (TribeRep.get(player, t) <= -4) {
                player.displayClientMessage(Component.translatable("people.melmelix.shunned"), true);
                PeopleBarks.say(this, "warn", player);
                return InteractionResult.CONSUME;
            }
            // With no offers, no screen opens and the click is still consumed.
            if (!getOffers().isEmpty()) {
                // friends of the tribe pay one less on offers that cost more than one
                boolean friend = TribeRep.friend(player, t);
                for (MerchantOffer o : getOffers()) {
                    // Each opening starts from list price, so the discount never stacks: a cost of
                    // 5 shows 4 for a friend, a cost of 1 stays 1.
                    o.resetSpecialPriceDiff();
                    if (friend && o.getBaseCostA().getCount() > 1) {
                        o.addToSpecialPriceDiff(-1);
                    }
                }
                PeopleBarks.say(this, "trade", player);
                setTradingPlayer(player);
                // The 1 is the merchant level passed to the trade screen.
                openTradingScreen(player, getDisplayName(), 1);
            }
            return InteractionResult.CONSUME;
        }
        // Elders of a tribe with no lore lines fall through to the plain bark below.
        if (role() == Role.ELDER && PeopleData.lines(t.id, "lore") > 0) {
            // elders tell the tribe's lore lines in turn
            int n = PeopleData.lines(t.id, "lore");
            // lore++ % n cycles and persists: with 3 lines, successive clicks from any player show
            // 0, 1, 2, 0.
            player.displayClientMessage(Component.translatable("bark.melmelix.say", getDisplayName(),
                Component.translatable("bark.melmelix." + t.id + ".lore." + (lore++ % n))), false);
            playAmbientSound();
            // friends of the tribe may get a gift from the Elder
            if (TribeRep.friend(player, t) && TribeTrades.elderGift(this, player)) {
                // Short-circuit && means elderGift is only called for friends.
                player.displayClientMessage(Component.translatable("people.melmelix.elder_gift"), true);
            }
            return InteractionResult.CONSUME;
        }
        // Everyone else gets friend, then resting, then seated, then the plain greeting.
        PeopleBarks.say(this,
            TribeRep.friend(player, t) ? "friend" : resting() ? "rest" : seated ? "bar" : "greet", player);
        getLookControl().setLookAt(player, 30.0F, 30.0F);
        playAmbientSound();
        return InteractionResult.CONSUME;
    }

    // ---- the trade screen ledger --------------------------------------------------------------------

    @Override
    protected void updateTrades() {
        // AbstractVillager calls this to fill its offers list when it is first requested; the
        // content comes from TribeTrades.fill.
        TribeTrades.fill(this, getOffers());
    }

    /** Trading raises standing with the tribe while it is below 6, and may drop experience. */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Each completed trade adds 1 standing until 6: a player at 5 reaches 6 and gains no more
        // this way.
        Player p = getTradingPlayer();
        if (p != null && TribeRep.get(p, tribe()) < 6) {
            TribeRep.add(p, tribe(), 1);
        }
        if (offer.shouldRewardExp() && level() instanceof ServerLevel server) {
            // An orb worth 2 to 4 experience spawns half a block up.
            server.addFreshEntity(new ExperienceOrb(server, getX(),
                getY() + 0.5, getZ(), 2 + random.nextInt(3)));
        }
    }

    @Override
    protected void stopTrading() {
        super.stopTrading();
        // super runs on both sides; the price reset happens only on the server.
        if (level().isClientSide) {
            return;
        }
        // back to list price once the trade screen closes
        for (MerchantOffer o : getOffers()) {
            o.resetSpecialPriceDiff();
        }
    }

    @Override
    public boolean showProgressBar() {
        // Hides the merchant level bar on the trade screen.
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // No offspring is ever produced.
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Every 6000 ticks of this entity's own age (five minutes) uses are restocked; if it is
        // trading on that exact tick, the restock waits another 6000.
        if (!level().isClientSide && tickCount % 6000 == 0 && !isTrading()) {
            for (MerchantOffer o : getOffers()) {
                o.resetUses();
            }
        }
    }

    // ---- defence and pull ---------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Nothing below runs unless the damage landed, and only on the server.
        boolean hurt = super.hurt(source, amount);
        if (!hurt || level().isClientSide) {
            return hurt;
        }
        // a seated folk struck by something gets up and roams a little
        if (seated && source.getEntity() != null) {
            // getEntity() is the responsible entity, so an arrow's shooter also unseats it, while
            // environmental damage does not.
            seated = false;
            roam = 12;
            act(IDLE);
            // The new leash is centered where it was hit with radius 12 and is what gets saved as
            // Home; camp is unchanged.
            restrictTo(blockPosition(), roam);
        }
        if (source.getEntity() instanceof LivingEntity foe && foe != this) {
            // striking the folk costs the player standing with the tribe
            if (foe instanceof Player p && blowCd == 0) {
                // Rapid hits within 20 ticks cost standing only once.
                blowCd = 20;
                // A killing blow runs die() inside super.hurt, so a kill with blowCd at 0 costs 4
                // here plus 12 in die, 16 in all.
                TribeRep.add(p, tribe(), -4);
                PeopleBarks.say(this, "hurt", p);
            }
            // nearby fighters of the tribe and its allies join in, unless the attacker is a creative or spectator player
            boolean exempt = foe instanceof Player p && (p.isCreative() || p.isSpectator());
            if (!exempt) {
                // Fighters in an 18 by 6 block box that have no target take the attacker; folk
                // already fighting keep their target, and this folk matches the filter itself when
                // it is a standing fighter without one.
                List<TribefolkEntity> nearby = level().getEntitiesOfClass(TribefolkEntity.class,
                    getBoundingBox().inflate(18.0, 6.0, 18.0), o -> o.isAlive()
                        && o.fighter() && !o.seated && o.getTarget() == null
                        && (o.tribe() == tribe() || tribe().ally(o.tribe())));
                for (TribefolkEntity o : nearby) {
                    o.setTarget(foe);
                }
            }
        }
        return hurt;
    }

    /** A player who kills one of the folk loses much standing with the tribe. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        // getEntity() credits the player behind a projectile too.
        if (source.getEntity() instanceof Player p) {
            TribeRep.add(p, tribe(), -12);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Only landed hits broadcast the swing, so misses show no animation.
        boolean hit = super.doHurtTarget(target);
        if (hit) {
            // event 4 tells clients to play the swing
            level().broadcastEntityEvent(this, (byte) 4);
        }
        return hit;
    }

    /** Event 4 marks the start of a swing for the renderer. */
    @Override
    public void handleEntityEvent(byte id) {
        // Event 4 is consumed here and never reaches the vanilla handler.
        if (id == 4) {
            swingAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Never despawns by distance, matching setPersistenceRequired in home().
        return false;
    }

    @Override
    public boolean isPushable() {
        // Seated folk cannot be shoved off their spot.
        return !seated && super.isPushable();
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // ---- voice: per-tribe sounds ---------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        // no ambient voice while trading
        if (isTrading()) {
            return null;
        }
        // The switch has no default, so it must name every Tribe constant; a new tribe needs a
        // case here and in the two sound methods below, and a null tribe would throw.
        return switch (tribe()) {
            case FACETBORN -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case WICKWRIGHT -> SoundEvents.COPPER_BULB_TURN_ON;
            case BROTHLING, GELFOLK -> SoundEvents.BUBBLE_COLUMN_BUBBLE_POP;
            case DUSKVEIL -> SoundEvents.ILLUSIONER_AMBIENT;
            case MYCEL_SEER -> SoundEvents.SNIFFER_IDLE;
            case QUILLORB -> SoundEvents.PUFFER_FISH_BLOW_UP;
            case HORNVEIL -> SoundEvents.WANDERING_TRADER_AMBIENT;
            case THATCHLING -> SoundEvents.GRASS_STEP;
        };
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return switch (tribe()) {
            case FACETBORN -> SoundEvents.AMETHYST_BLOCK_HIT;
            case WICKWRIGHT -> SoundEvents.IRON_GOLEM_HURT;
            case BROTHLING, GELFOLK -> SoundEvents.SLIME_HURT;
            case DUSKVEIL -> SoundEvents.PILLAGER_HURT;
            case MYCEL_SEER -> SoundEvents.FROG_HURT;
            case QUILLORB -> SoundEvents.PUFFER_FISH_HURT;
            case HORNVEIL -> SoundEvents.WANDERING_TRADER_HURT;
            case THATCHLING -> SoundEvents.GRASS_BREAK;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        return switch (tribe()) {
            case FACETBORN -> SoundEvents.AMETHYST_CLUSTER_BREAK;
            case WICKWRIGHT -> SoundEvents.IRON_GOLEM_DEATH;
            case BROTHLING, GELFOLK -> SoundEvents.SLIME_DEATH;
            case DUSKVEIL -> SoundEvents.PILLAGER_DEATH;
            case MYCEL_SEER -> SoundEvents.FROG_DEATH;
            case QUILLORB -> SoundEvents.PUFFER_FISH_DEATH;
            case HORNVEIL -> SoundEvents.WANDERING_TRADER_DEATH;
            case THATCHLING -> SoundEvents.GRASS_BREAK;
        };
    }

    /** Pitch per tribe, jittered per call. */
    public float getVoicePitch() {
        // The default covers Facetborn, Gelfolk and Thatchling.
        float base = switch (tribe()) {
            case WICKWRIGHT, HORNVEIL -> 0.8F;
            case BROTHLING, MYCEL_SEER -> 0.7F;
            case DUSKVEIL -> 0.6F;
            case QUILLORB -> 1.4F;
            default -> 1.0F;
        };
        // Jitter is plus or minus 8 percent: Duskveil's 0.6 lands between 0.552 and 0.648.
        return base * (0.92F + random.nextFloat() * 0.16F);
    }

    @Override
    public int getAmbientSoundInterval() {
        // The interval is in ticks; 320 is sixteen seconds.
        return 320;
    }

    // ---- the daily round ----------------------------------------------------------------------------

    /**
     * The daily routine: go to the workstation, or to the bedroll (else the camp) while resting, then
     * work, stand or sit there. Workers pause between work stints.
     */
    final class HabitGoal extends Goal {
        /**
         * In phase 0 it counts ticks of a work stint; in phase 1 it counts the remaining 20-tick
         * checks of the pause.
         */
        private int timer;
        /**
         * 0 means ready or working; 1 means a worker is pausing after a stint.
         */
        private int phase;

        HabitGoal() {
            // Only MOVE is claimed, so look and trade-look goals still run beside the routine.
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        private BlockPos where() {
            // Guards keep their post while the tribe rests.
            if (resting() && role() != Role.GUARD) {
                // Without a bedroll a resting folk heads to its camp, which may also be null.
                return rest != null ? rest : camp;
            }
            return work != null ? work : null;
        }

        @Override
        public boolean canUse() {
            // GREET blocks the routine so the greeting pose holds until it lapses.
            if (seated || getTarget() != null || isTrading() || act() == GREET) {
                return false;
            }
            // checked once every 20 ticks, staggered per mob
            if ((tickCount + getId()) % 20 != 0) {
                return false;
            }
            BlockPos w = where();
            if (w == null) {
                return false;
            }
            boolean rests = resting() && role() != Role.GUARD;
            // a worker between stints waits out its pause first
            if (!rests && role() == Role.WORKER && phase == 1) {
                // The pause drops by one per 20-tick check, so a timer of 8 to 19 means roughly
                // 160 to 380 idle ticks; resting folk skip this and start() clears it.
                if (--timer <= 0) {
                    phase = 0;
                }
                return false;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // A hurt-by record ends the routine, and phase 1 ends it as soon as a stint completes.
            return !seated && getTarget() == null && !isTrading() && where() != null
                && phase == 0 && getLastHurtByMob() == null;
        }

        @Override
        public void start() {
            // Also clears a leftover pause when a resting worker starts the goal.
            timer = 0;
            phase = 0;
        }

        @Override
        public void stop() {
            act(IDLE);
            getNavigation().stop();
            // Workers pause only when stopping outside rest hours.
            if (role() == Role.WORKER && !resting()) {
                // pause for a bit before the next work round
                phase = 1;
                timer = 8 + random.nextInt(12);
            }
        }

        @Override
        public void tick() {
            BlockPos w = where();
            if (w == null) {
                return;
            }
            boolean rests = resting() && role() != Role.GUARD;
            // Squared distance to the block's center.
            double d = distanceToSqr(w.getX() + 0.5, w.getY(), w.getZ() + 0.5);
            // a working trader stops farther from its stall
            double reach = role() == Role.TRADER && !rests ? 9.0 : 3.5;
            // reach is squared: 9.0 stops within 3 blocks, 3.5 within about 1.87.
            if (d > reach) {
                act(IDLE);
                // Re-paths once per 20 ticks or when the last path finished, at 0.75 speed.
                if (tickCount % 20 == 0 || getNavigation().isDone()) {
                    getNavigation().moveTo(w.getX() + 0.5, w.getY(), w.getZ() + 0.5, 0.75);
                }
                return;
            }
            getNavigation().stop();
            // Resting folk sit at the bedroll, and Elders also sit at their workstation.
            if (rests || role() == Role.ELDER) {
                act(SIT);
            } else if (role() == Role.WORKER) {
                // the stint length varies per worker, keyed off the entity id
                act(WORK);
                // Parsed as (id % 7) * 30, so stints last 240 to 420 ticks; id 10 gives 240 + 3 *
                // 30 = 330. Passing it sets phase 1, which ends the goal and starts the pause in
                // stop().
                if (++timer > 240 + getId() % 7 * 30) {
                    phase = 1;
                }
                // Effects fire every 30 stint ticks: at 30, 60, 90 and so on.
                if (timer % 30 == 0 && level() instanceof ServerLevel sl) {
                    workEffect(sl);
                }
            } else {
                // Traders and guards at their spot just stand.
                act(IDLE);
                // sentries turn outward from their camp
                if (role() == Role.GUARD && camp != null) {
                    // Looks at the point mirrored through itself from the camp: at x 10 with camp
                    // x 4 it faces toward x 16.
                    getLookControl().setLookAt(getX() * 2.0 - camp.getX(), getEyeY(),
                        getZ() * 2.0 - camp.getZ());
                }
            }
        }
    }

    /** Particles, and for some tribes a sound, while a worker works. */
    private void workEffect(ServerLevel sl) {
        // The effect spawns 0.7 blocks ahead along the look direction, about chest height.
        double x = getX() + getLookAngle().x * 0.7;
        double y = getY() + 0.9;
        double z = getZ() + getLookAngle().z * 0.7;
        switch (tribe()) {
            case FACETBORN -> {
                sl.sendParticles(ParticleTypes.END_ROD, x, y + 0.6, z,
                    2, 0.2, 0.3, 0.2, 0.01);
                playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 0.8F + random.nextFloat() * 0.8F);
            }
            case WICKWRIGHT -> {
                sl.sendParticles(ParticleTypes.CRIT, x, y, z, 5, 0.2, 0.2, 0.2, 0.2);
                playSound(SoundEvents.IRON_GOLEM_REPAIR, 0.35F, 1.2F + random.nextFloat() * 0.3F);
            }
            case BROTHLING -> sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                x, y + 0.4, z, 1, 0.1, 0.1, 0.1, 0.01);
            case DUSKVEIL -> sl.sendParticles(ParticleTypes.SMOKE, x, y - 0.5, z,
                3, 0.2, 0.1, 0.2, 0.01);
            case MYCEL_SEER -> {
                sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 6, 0.4, 0.3, 0.4, 0.0);
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y - 0.5, z, 2, 0.3, 0.2, 0.3, 0.0);
            }
            // Gelfolk, Quillorb, Hornveil and Thatchling workers show nothing.
            default -> { }
        }
    }
}
