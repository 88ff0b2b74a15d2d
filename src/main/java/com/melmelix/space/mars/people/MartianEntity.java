/*
 * Defines a settlement villager for Mars whose role, appearance index, pose flags and speech
 * bubble are held in synced entity data, so clients can render them while all decisions run on the
 * server. A LifeGoal drives a small plan state machine: choose() picks a target point from the
 * MarsSettlement lists by role, clock and dice; go() and walk() travel there; arrive() switches to
 * the follow-up plan; stay(), sit() and work() run until their tick budget ends and the cycle
 * repeats. Combat goals apply only to sentinels, and hurt() rallies nearby idle sentinels onto the
 * attacker. Right-clicks lead to quests, trading or a dialogue line depending on role. Role, look
 * and the settlement indices are saved, and applyRole() rebuilds the attributes from the role
 * after loading.
 */
package com.melmelix.space.mars.people;

import com.melmelix.npc.Talker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Native Mars. Lives in the settlement on a simple role- and clock-driven cycle: home at night,
 * stalls, mine faces and gardens by day, patrols for the sentinels, and breaks in the plaza.
 */
public class MartianEntity extends AbstractVillager implements Talker {
    /**
     * Role is stored as a MartianRole ordinal and read back through MartianRole.of, so the saved
     * and synced value is an index, not a name.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(MartianEntity.class, EntityDataSerializers.INT);
    /**
     * Appearance variant; readers normalise it with floorMod 4, so any stored int maps to 0..3.
     */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(MartianEntity.class, EntityDataSerializers.INT);
    // Bit flags: CARRY, SIT, TALK, WORK.
    private static final EntityDataAccessor<Integer> FLAGS = SynchedEntityData.defineId(MartianEntity.class, EntityDataSerializers.INT);
    // Speech bubble: -1 is quiet; otherwise packed as Bubble ordinal * 64 + variant number.
    private static final EntityDataAccessor<Integer> BUBBLE = SynchedEntityData.defineId(MartianEntity.class, EntityDataSerializers.INT);
    /**
     * Each pose constant is a distinct bit, so several can be combined in one mask, as in flag(SIT
     * | TALK | WORK, false).
     */
    private static final int CARRY = 1;
    private static final int SIT = 2;
    private static final int TALK = 4;
    private static final int WORK = 8;

    /**
     * Kinds of speech bubble; count is how many numbered translation variants exist for each kind,
     * so valid variants run from 0 to count - 1.
     */
    public enum Bubble {
        GREET(10), CHAT(16), HAWK(8), GUARD(8), CHILD(8), NIGHT(5), HURT(5), REPLY(10), WORK(6);

        public final int count;

        Bubble(int count) {
            this.count = count;
        }

        /**
         * Builds a key such as "chat.melmelix.martian.greet.3" from the lower-case constant name
         * and the variant number.
         */
        public String key(int variant) {
            return "chat.melmelix.martian." + name().toLowerCase(java.util.Locale.ROOT) + "." + variant;
        }
    }

    private int slot = -1;        // settlement slot
    private int home = -1;        // index into the settlement's homes
    private int post = -1;        // index into guard posts or market stalls
    private int bubbleTicks;      // server-side expiry for the synced speech bubble
    // Last time each player was greeted, so repeated approaches don't re-greet every time.
    private final java.util.Map<java.util.UUID, Long> greeted = new java.util.HashMap<>();

    /**
     * Marked persistent at construction, which together with removeWhenFarAway returning false
     * keeps settlers from despawning.
     */
    public MartianEntity(EntityType<? extends MartianEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    /**
     * These defaults match a plain adult; applyRole() overwrites health, damage, armour, speed and
     * scale once a role is set.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0D).add(Attributes.MOVEMENT_SPEED, 0.32D)
            .add(Attributes.ATTACK_DAMAGE, 3.0D).add(Attributes.ARMOR, 1.0D)
            .add(Attributes.STEP_HEIGHT, 1.0D).add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, 0);
        builder.define(LOOK, 0);
        builder.define(FLAGS, 0);
        // -1 means quiet, so a freshly spawned entity shows no bubble until bubble() is called.
        builder.define(BUBBLE, -1);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; priorities 0 to 3 come before LifeGoal at 4, and LifeGoal uses the
        // MOVE flag, so swimming, fighting, panicking or fleeing take over movement from the daily
        // routine.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Sentinel-only melee; the role check is in both canUse and canContinueToUse, so a fight
        // also stops if the role changes mid-attack.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 0.9D, true) {
            @Override
            public boolean canUse() {
                return sentinel() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return sentinel() && super.canContinueToUse();
            }
        });
        // Non-sentinels panic when hurt instead of fighting back.
        goalSelector.addGoal(1, new PanicGoal(this, 1.0D) {
            @Override
            public boolean canUse() {
                return !sentinel() && super.canUse();
            }
        });
        // Non-sentinels keep 10 blocks away from monsters.
        goalSelector.addGoal(2, new AvoidEntityGoal<Monster>(this, Monster.class, 10.0F, 0.8D, 1.0D) {
            @Override
            public boolean canUse() {
                return !sentinel() && super.canUse();
            }
        });
        goalSelector.addGoal(2, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(3, new LookAtTradingPlayerGoal(this));
        // The routine sits below trading and above idle looking, so players' trading interrupts it
        // and idle look goals fill the gaps.
        goalSelector.addGoal(4, new LifeGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 9.0F));
        // Martians glance at each other within 6 blocks, with a low 0.04 start chance so it
        // happens only now and then.
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, MartianEntity.class, 6.0F, 0.04F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Targeting is sentinel-only.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, MartianEntity.class) {
            @Override
            public boolean canUse() {
                return sentinel() && super.canUse();
            }
        });
        // Sentinels pick up the nearest visible monster; the true argument requires line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<Monster>(this, Monster.class, true) {
            @Override
            public boolean canUse() {
                return sentinel() && super.canUse();
            }
        });
    }

    /**
     * Looks up the role from the synced ordinal, so it gives the same answer on client and server.
     */
    public MartianRole role() {
        return MartianRole.of(entityData.get(ROLE));
    }

    public boolean sentinel() {
        return role() == MartianRole.SENTINEL;
    }

    /**
     * floorMod keeps the result in 0..3 even for negative stored values, for example -1 gives 3.
     */
    public int look() {
        return Math.floorMod(entityData.get(LOOK), 4);
    }

    /**
     * Writes both synced values, reapplies role attributes and then refills health, so a role
     * change always leaves the entity at full health for its new maximum.
     */
    public void setRole(MartianRole role, int look) {
        entityData.set(ROLE, role.ordinal());
        entityData.set(LOOK, Math.floorMod(look, 4));
        applyRole();
        setHealth(getMaxHealth());
    }

    /**
     * Each role sets base attributes: children are scaled to 0.55 with 16 health and speed 0.36,
     * sentinels get 60 health, 8 attack and 8 armour, everyone else 30 health, 3 attack, 1 armour.
     */
    private void applyRole() {
        MartianRole r = role();
        base(Attributes.SCALE, r == MartianRole.CHILD ? CHILD_SCALE : 1.0D);
        base(Attributes.MAX_HEALTH, r == MartianRole.SENTINEL ? 60.0D : r == MartianRole.CHILD ? 16.0D : 30.0D);
        base(Attributes.ATTACK_DAMAGE, r == MartianRole.SENTINEL ? 8.0D : 3.0D);
        base(Attributes.ARMOR, r == MartianRole.SENTINEL ? 8.0D : 1.0D);
        base(Attributes.MOVEMENT_SPEED, r == MartianRole.CHILD ? 0.36D : 0.32D);
        // Lowering max health, such as a sentinel turned child going from 60 to 16, would
        // otherwise leave current health above the cap.
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
        // SCALE changes the hitbox size, so dimensions must be recomputed after it changes.
        refreshDimensions();
    }

    // Only writes a base value when it differs from the current one.
    private void base(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, double value) {
        // An attribute the entity lacks yields null and is skipped.
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = getAttribute(attr);
        if (instance != null && instance.getBaseValue() != value) {
            instance.setBaseValue(value);
        }
    }

    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
                                                                   net.minecraft.world.entity.MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData data) {
        net.minecraft.world.entity.SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Picks a uniformly random role index and one of four looks on natural or spawner spawn;
        // settlement placement, if any, comes from setPlace.
        setRole(MartianRole.of(random.nextInt(MartianRole.values().length)), random.nextInt(4));
        return out;
    }

    /**
     * Stores raw indices without bounds checks; callers may pass -1 for none, and later code
     * reduces home and post modulo the current list sizes.
     */
    public void setPlace(int slot, int home, int post) {
        this.slot = slot;
        this.home = home;
        this.post = post;
    }

    public int slot() {
        return slot;
    }

    public boolean carrying() {
        return (entityData.get(FLAGS) & CARRY) != 0;
    }

    public boolean sitting() {
        return (entityData.get(FLAGS) & SIT) != 0;
    }

    public boolean talking() {
        return (entityData.get(FLAGS) & TALK) != 0;
    }

    public boolean working() {
        return (entityData.get(FLAGS) & WORK) != 0;
    }

    /**
     * Sets or clears the given bits and writes only when the mask really changes, which avoids
     * needless sync updates.
     */
    private void flag(int bit, boolean on) {
        int current = entityData.get(FLAGS);
        int next = on ? current | bit : current & ~bit;
        if (next != current) {
            entityData.set(FLAGS, next);
        }
    }

    // Nameplate carries the role.
    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        // The nameplate key ends in the role id, for example "entity.melmelix.martian." followed
        // by the sentinel role's id.
        return net.minecraft.network.chat.Component.translatable("entity.melmelix.martian." + role().id());
    }

    // Bubble text is synced as a variant index into translation keys.
    public static final int TALK_LINES = 8;

    public static final float ADULT_HEIGHT = 2.4F;
    static final float CHILD_SCALE = 0.55F;

    /**
     * Returns null while quiet; otherwise unpacks kind and variant from the synced int.
     */
    public String bubbleKey() {
        int packed = entityData.get(BUBBLE);
        if (packed < 0) {
            return null;
        }
        Bubble[] all = Bubble.values();
        // Example: packed 197 gives 197 / 64 = 3, which is GUARD; floorMod wraps any kind index
        // past the enum length back into range.
        Bubble kind = all[Math.floorMod(packed / 64, all.length)]; // wrap out-of-range kinds
        // Continuing the example, 197 % 64 = 5 and 5 % 8 = 5, giving
        // "chat.melmelix.martian.guard.5"; the second modulo keeps the variant below that kind's
        // count.
        return kind.key(packed % 64 % kind.count);
    }

    /**
     * Server-only; clients just read the synced value.
     */
    public void bubble(Bubble kind) {
        if (level().isClientSide) {
            return;
        }
        // Packs kind and a random variant in 0..count-1; variants stay below 64 because every
        // count is at most 16.
        entityData.set(BUBBLE, kind.ordinal() * 64 + random.nextInt(kind.count));
        // Bubble lasts 70 to 99 ticks; tick() counts this down and clears BUBBLE back to -1 at
        // zero.
        bubbleTicks = 70 + random.nextInt(30);
        // The chime plays 2 blocks above the feet at the role's voice pitch, so children sound
        // higher.
        level().playSound(null, getX(), getY() + 2.0D, getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.7F, getVoicePitch());
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Dead, already-trading or currently-targeted-player cases fall back to the inherited
        // behaviour.
        if (!isAlive() || isTrading() || getTarget() == player) {
            return super.mobInteract(player, hand);
        }
        // Only main-hand clicks on the server act, so each click is handled once; the navigation
        // stop and look-at make the Martian face the player.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            getNavigation().stop();
            getLookControl().setLookAt(player, 30.0F, 30.0F);
            if (role() == MartianRole.ELDER) {
                // Elders open the Mars quest flow instead of trading or chatting.
                com.melmelix.space.planet.content.PlanetQuests.open(sp, this, "mars");
            } else if (role() == MartianRole.MERCHANT && !getOffers().isEmpty()) {
                bubble(Bubble.GREET);
                setTradingPlayer(player);
                openTradingScreen(player, getDisplayName(), 1);
            } else {
                // Sends a role-specific line such as "dialogue.melmelix.martian.<role id>.4"
                // through the shared dialogue helper.
                com.melmelix.npc.Dialogue.say(sp, this,
                    net.minecraft.network.chat.Component.translatable("dialogue.melmelix.martian." + role().id() + "."
                        + random.nextInt(TALK_LINES)), 100);
            }
        }
        // Reports success on both sides and both hands once past the fallback, so the click is
        // consumed even when the off hand did nothing.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public net.minecraft.network.chat.Component speakerName() {
        return getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        com.melmelix.space.planet.content.PlanetQuests.choose(player, this, option);
    }

    @Override
    protected void updateTrades() {
        // Offers are filled by the shared MartianTrades helper when the inherited trading logic
        // asks for them.
        MartianTrades.fill(this, getOffers());
    }

    @Override
    protected void rewardTradeXp(net.minecraft.world.item.trading.MerchantOffer offer) {
        // Trades that grant experience drop an orb worth 2 to 5 points half a block up, instead of
        // levelling the merchant.
        if (offer.shouldRewardExp() && level() instanceof ServerLevel server) {
            server.addFreshEntity(new net.minecraft.world.entity.ExperienceOrb(
                server, getX(), getY() + 0.5D, getZ(), 2 + random.nextInt(4)));
        }
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public net.minecraft.world.entity.AgeableMob getBreedOffspring(ServerLevel level, net.minecraft.world.entity.AgeableMob partner) {
        // Returning null gives no offspring, so these villagers cannot breed.
        return null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Reactions run only when damage actually landed, on the server, from a living attacker
        // that is not a Martian and is still alive.
        boolean hit = super.hurt(source, amount);
        if (hit && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker
            && !(attacker instanceof MartianEntity) && attacker.isAlive()) {
            alarm(attacker);
            // Sentinels fight silently; others show a hurt bubble half the time.
            if (!sentinel() && random.nextInt(2) == 0) {
                bubble(Bubble.HURT);
            }
        }
        return hit;
    }

    // Calls idle sentinels within 40 blocks onto the attacker.
    private void alarm(LivingEntity attacker) {
        // Creative and spectator players never rouse the guards.
        if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
        }
        // The search box reaches 40 blocks along each axis and includes this entity itself, so a
        // hurt sentinel can target its own attacker here.
        java.util.List<MartianEntity> near = level().getEntitiesOfClass(MartianEntity.class,
                getBoundingBox().inflate(40.0D), t -> t.sentinel() && t.isAlive());
        boolean shouted = false;
        // Guards with a live target keep it; every other sentinel in range is pointed at the
        // attacker.
        for (MartianEntity g : near) {
            if (g.getTarget() != null && g.getTarget().isAlive()) {
                continue; // never steal a target from a guard already on the fight
            }
            g.setTarget(attacker);
            // Only the first recruited guard shouts, so a group alarm produces a single GUARD
            // bubble.
            if (!shouted) {
                g.bubble(Bubble.GUARD);
                shouted = true;
            }
        }
    }

    // Martians never attack each other.
    @Override
    public boolean canAttack(LivingEntity target) {
        // Blocks Martian-on-Martian attacks regardless of what the targeting goals would pick.
        return !(target instanceof MartianEntity) && super.canAttack(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }
        // Counts down only while positive, so the clear happens exactly once per bubble; a new
        // bubble() call resets the timer.
        if (bubbleTicks > 0 && --bubbleTicks == 0) {
            entityData.set(BUBBLE, -1);
        }
        // Combat and trading clear the idle poses.
        if (getTarget() != null || isTrading()) {
            // Dropping these poses on combat or trade keeps the synced flags from showing sitting
            // or working during a fight or a trade.
            flag(SIT | TALK | WORK, false);
        }
        // Greeting runs once a second at phase 7 of each 20-tick cycle rather than every tick.
        if (tickCount % 20 == 7) {
            greetPlayers();
        }
        // Restocking is skipped mid-trade so open offers are not reset under the player.
        if (tickCount % 6000 == 0 && !isTrading()) {
            // Restock every 6000 ticks.
            for (net.minecraft.world.item.trading.MerchantOffer o : getOffers()) {
                o.resetUses();
            }
        }
    }

    private void greetPlayers() {
        // No greeting while fighting or while another bubble is still showing.
        if (getTarget() != null || bubbleTicks > 0) {
            return;
        }
        long now = level().getGameTime();
        // Only the single nearest player within 6 blocks, not a spectator and in line of sight,
        // can be greeted.
        Player p = level().getNearestPlayer(this, 6.0D);
        if (p == null || p.isSpectator() || !hasLineOfSight(p)) {
            return;
        }
        // Per-player cooldown of 3600 ticks; for example, greeted at game time 1000, the same
        // player is skipped until 4600.
        Long last = greeted.get(p.getUUID());
        if (last != null && now - last < 3600L) {
            return; // greeted recently
        }
        greeted.put(p.getUUID(), now);
        // Once more than 32 players are tracked the whole map is dropped, so those players lose
        // their cooldowns and can be greeted again.
        if (greeted.size() > 32) {
            greeted.clear();
        }
        getLookControl().setLookAt(p, 30.0F, 30.0F);
        // Night overrides everything, then role picks the bubble; merchants choose between a sales
        // pitch and a plain greeting on a coin flip.
        bubble(night() ? Bubble.NIGHT
            : role() == MartianRole.CHILD ? Bubble.CHILD
            : role() == MartianRole.SENTINEL ? Bubble.GUARD
            : role() == MartianRole.MERCHANT && random.nextBoolean() ? Bubble.HAWK
            : Bubble.GREET);
    }

    /**
     * Night is day-cycle time 12800 to 23299 out of each 24000-tick day.
     */
    boolean night() {
        long t = level().getDayTime() % 24000L;
        return t >= 12800L && t < 23300L;
    }

    // ── The life cycle ─────────────────────────────────────────────────
    // One short-lived plan at a time, re-derived from role and clock.
    private enum Plan { NONE, GO, STAY, SIT, HOME, WORK }

    /**
     * Current step of the routine; NONE makes the next live() call choose a new one.
     */
    private Plan plan = Plan.NONE;
    /**
     * Target block of the current walk or activity; null after go(null), which makes sit() and
     * work() end at once.
     */
    private net.minecraft.core.BlockPos goal;
    /**
     * Ticks left in the current plan, decremented by live() every tick whatever the plan is.
     */
    private int planTicks;
    /**
     * Count of re-path checks with no progress; walk() gives up once it exceeds 8.
     */
    private int stuck;
    private double lastDist = Double.MAX_VALUE;
    /**
     * Plan and tick budget that arrive() installs when the walk reaches its goal.
     */
    private Plan then = Plan.STAY;
    private int thenTicks;
    /**
     * Decided on arriving at work: true three times in four, making work() start a delivery when
     * the spell ends.
     */
    private boolean deliverAfter;
    /**
     * Ticks until this Martian answers a chat partner; counted down only in stay().
     */
    private int replyLater;

    // Runs only on Mars, while not fighting or trading.
    final class LifeGoal extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * Claims only MOVE, so look goals can keep running alongside it.
         */
        LifeGoal() {
            setFlags(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Also ends the routine on any target or trade, since canContinueToUse repeats this
            // check.
            return getTarget() == null && !isTrading() && com.melmelix.space.mars.MarsSettlement.isMars(level());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every tick, so live() runs each server tick and planTicks counts real ticks.
            return true;
        }

        @Override
        public void stop() {
            // Clears movement and poses and resets the plan, so after combat or trading the
            // routine restarts from choose().
            getNavigation().stop();
            flag(TALK | SIT | WORK, false);
            plan = Plan.NONE;
        }

        @Override
        public void tick() {
            MartianEntity.this.live();
        }
    }

    /**
     * Runs one routine step; at most one plan handler runs per tick.
     */
    private void live() {
        planTicks--;
        boolean night = night();
        // Daylight ends the night at home; sentinels keep their plans.
        if (plan == Plan.HOME && !night && !sentinel()) {
            plan = Plan.NONE;
        }
        if ((plan == Plan.STAY || plan == Plan.SIT || plan == Plan.WORK) && night && !sentinel()) {
            plan = Plan.NONE; // dusk: stop loitering, head home
        }
        // NONE chooses, GO walks, STAY and HOME share stay(), SIT and WORK have their own
        // handlers.
        switch (plan) {
            case NONE -> choose(night);
            case GO -> walk();
            case STAY, HOME -> stay();
            case SIT -> sit();
            case WORK -> work();
        }
    }

    /**
     * Picks the next destination and follow-up plan; every branch ends in go(), gather() or
     * seat(), each of which sets a new plan.
     */
    private void choose(boolean night) {
        // Starts clean so no pose survives into the new plan.
        flag(CARRY | SIT | TALK | WORK, false);
        MartianRole r = role();
        net.minecraft.core.BlockPos at = blockPosition();
        if (r == MartianRole.SENTINEL) {
            java.util.List<net.minecraft.core.BlockPos> posts = com.melmelix.space.mars.MarsSettlement.guardPosts();
            // Sentinels with a post return to it two times in three by day and always at night,
            // standing guard for 600 to 1499 ticks; without posts or an assigned post they roam to
            // a waypoint within 40 blocks for 100 to 299 ticks.
            if (!posts.isEmpty() && post >= 0 && (random.nextInt(3) != 0 || night)) {
                go(posts.get(post % posts.size()), Plan.STAY, 600 + random.nextInt(900));
            } else {
                // Otherwise roam the path network.
                go(near(com.melmelix.space.mars.MarsSettlement.pathWaypoints(), at, 40),
                    Plan.STAY, 100 + random.nextInt(200));
            }
            return;
        }
        // Sentinels already returned, so only other roles head home at night; with no homes listed
        // they fall through to daytime choices.
        if (night) {
            java.util.List<net.minecraft.core.BlockPos> homes = com.melmelix.space.mars.MarsSettlement.homes();
            if (!homes.isEmpty()) {
                // A Martian without an assigned home uses its entity id instead; for example id
                // 1234 with 5 homes goes to index 4.
                go(homes.get(Math.floorMod(home < 0 ? getId() : home, homes.size())), Plan.HOME, 2_400);
                return;
            }
        }
        // One roll in 0..99 decides between the role's usual work and a plaza visit.
        int roll = random.nextInt(100);
        switch (r) {
            case MERCHANT -> {
                java.util.List<net.minecraft.core.BlockPos> stalls = com.melmelix.space.mars.MarsSettlement.marketStalls();
                // Merchants with a stall go there 80% of the time and stay 1800 to 4199 ticks.
                if (!stalls.isEmpty() && post >= 0 && roll < 80) {
                    go(stalls.get(post % stalls.size()), Plan.STAY, 1_800 + random.nextInt(2_400));
                } else {
                    gather(at);
                }
            }
            case WORKER -> {
                java.util.List<net.minecraft.core.BlockPos> faces = com.melmelix.space.mars.MarsSettlement.mineFaces();
                // Workers go to a mine face within 90 blocks 70% of the time and work 500 to 1199
                // ticks; gardeners below do the same at garden points for 600 to 1499 ticks.
                if (!faces.isEmpty() && roll < 70) {
                    go(near(faces, at, 90), Plan.WORK, 500 + random.nextInt(700));
                } else {
                    gather(at);
                }
            }
            case TENDER -> {
                java.util.List<net.minecraft.core.BlockPos> beds = com.melmelix.space.mars.MarsSettlement.gardenPoints();
                if (!beds.isEmpty() && roll < 70) {
                    go(near(beds, at, 90), Plan.WORK, 600 + random.nextInt(900));
                } else {
                    gather(at);
                }
            }
            case ELDER -> {
                // break leaves the switch after a successful seat; if no free seat is found the
                // elder gathers instead.
                if (roll < 60 && seat(at)) { break; }
                gather(at);
            }
            case CHILD -> {
                // Children sit only a quarter of the time, otherwise dart to a plaza or garden
                // point for short 60 to 219 tick stops.
                if (roll < 25 && seat(at)) { break; }
                java.util.List<net.minecraft.core.BlockPos> to = random.nextBoolean()
                    ? com.melmelix.space.mars.MarsSettlement.plazaWaypoints()
                    : com.melmelix.space.mars.MarsSettlement.gardenPoints();
                go(near(to, at, 60), Plan.STAY, 60 + random.nextInt(160));
            }
            default -> gather(at);
        }
    }

    // Carries the haul to a depot or a market stall.
    private void deliver() {
        // Workers take a third of their hauls to depots; everything else goes to market stalls.
        net.minecraft.core.BlockPos at = blockPosition();
        java.util.List<net.minecraft.core.BlockPos> to = role() == MartianRole.WORKER && random.nextInt(3) == 0
            ? com.melmelix.space.mars.MarsSettlement.depotPoints()
            : com.melmelix.space.mars.MarsSettlement.marketStalls();
        // Range 200 is wide, and near() falls back to the closest point anyway, so a null here
        // means the chosen list is empty.
        net.minecraft.core.BlockPos g = near(to, at, 200);
        if (g == null) {
            plan = Plan.NONE;
            return;
        }
        // CARRY stays set during the walk, which slows movement, and arrive() clears it on
        // reaching the STAY goal.
        flag(CARRY, true);
        go(g, Plan.STAY, 100 + random.nextInt(140));
    }

    // Heads for a plaza point (or a path point), offset a little so crowds spread out.
    private void gather(net.minecraft.core.BlockPos at) {
        // Falls back to a path waypoint within 40 blocks when no plaza points exist.
        net.minecraft.core.BlockPos p = near(com.melmelix.space.mars.MarsSettlement.plazaWaypoints(), at, 80);
        if (p == null) {
            p = near(com.melmelix.space.mars.MarsSettlement.pathWaypoints(), at, 40);
        }
        // After go(), goal is null only if both lists were empty, in which case the Martian just
        // idles where it stands.
        go(p, Plan.STAY, 500 + random.nextInt(900));
        if (goal != null) { // scatter around the point
            // Offset by a random angle and 1.5 to 4 blocks, rounded to whole blocks; the shifted
            // target is used only if standable, else the point itself stays the goal.
            double a = random.nextDouble() * Math.PI * 2.0D;
            double d = 1.5D + random.nextDouble() * 2.5D;
            net.minecraft.core.BlockPos off = goal.offset((int) Math.round(Math.cos(a) * d), 0, (int) Math.round(Math.sin(a) * d));
            if (standable(off)) {
                goal = off;
            }
        }
    }

    /**
     * Succeeds only if a seat exists and no other sitting Martian is within 0.4 blocks of its
     * cell, so two never share a seat.
     */
    private boolean seat(net.minecraft.core.BlockPos at) {
        net.minecraft.core.BlockPos s = near(com.melmelix.space.mars.MarsSettlement.seats(), at, 60);
        if (s != null && level().getEntitiesOfClass(MartianEntity.class, new net.minecraft.world.phys.AABB(s).inflate(0.4D),
            t -> t != this && t.sitting()).isEmpty()) {
            go(s, Plan.SIT, 1_200 + random.nextInt(2_400));
            return true;
        }
        return false;
    }

    /**
     * Returns a uniformly random point within range, or the nearest point overall when none
     * qualify; null only for an empty list.
     */
    private net.minecraft.core.BlockPos near(java.util.List<net.minecraft.core.BlockPos> points, net.minecraft.core.BlockPos at, int range) {
        if (points.isEmpty()) {
            return null;
        }
        net.minecraft.core.BlockPos best = null;
        int seen = 0;
        double bestD = Double.MAX_VALUE;
        net.minecraft.core.BlockPos nearest = null;
        for (net.minecraft.core.BlockPos p : points) {
            double d = p.distSqr(at);
            if (d < bestD) {
                bestD = d;
                nearest = p;
            }
            // Points within range but more than 2 blocks away qualify; replacing the pick with
            // chance 1/seen gives each one equal odds, for example with three qualifiers the picks
            // go 1, then 1/2, then 1/3, each ending at 1/3.
            if (d <= (double) range * range && d > 4.0D && random.nextInt(++seen) == 0) {
                best = p;
            }
        }
        // The nearest point may lie beyond range or under 2 blocks away; it is used only when no
        // qualifier was found.
        return best != null ? best : nearest;
    }

    // Two open cells stacked on a solid floor.
    private boolean standable(net.minecraft.core.BlockPos p) {
        Level world = level();
        return world.getBlockState(p).getCollisionShape(world, p).isEmpty()
            && world.getBlockState(p.above()).getCollisionShape(world, p.above()).isEmpty()
            && !world.getBlockState(p.below()).getCollisionShape(world, p.below()).isEmpty();
    }

    /**
     * Sets up a walk whose follow-up plan and duration are applied on arrival.
     */
    private void go(net.minecraft.core.BlockPos to, Plan then, int ticks) {
        // With no destination the Martian idles in place for 200 to 399 ticks.
        if (to == null) {
            plan = Plan.STAY;
            planTicks = 200 + random.nextInt(200);
            goal = null;
            return;
        }
        goal = to;
        this.then = then;
        this.thenTicks = ticks;
        plan = Plan.GO;
        // The walk budget is separate from the follow-up budget, which is held in thenTicks until
        // arrival.
        planTicks = 2_400; // 2 minutes to reach the goal; else give up and re-choose
        stuck = 0;
        lastDist = Double.MAX_VALUE;
    }

    /**
     * Distance is measured to the centre of the goal block at its base height, in squared blocks.
     */
    private void walk() {
        double d = position().distanceToSqr(goal.getX() + 0.5D, goal.getY(), goal.getZ() + 0.5D);
        // Arrival radius depends on what follows: 1.1 blocks for seats, 1.6 for home and work, 2.2
        // otherwise; for example a seat needs d below 1.21.
        double reach = then == Plan.SIT ? 1.1D : (then == Plan.HOME || then == Plan.WORK) ? 1.6D : 2.2D;
        if (d < reach * reach) {
            arrive();
            return;
        }
        // Out of walk time or too many failed re-paths: drop the plan and any haul, then choose
        // afresh.
        if (planTicks <= 0 || stuck > 8) {
            plan = Plan.NONE; // blocked or lost: re-choose somewhere else entirely
            flag(CARRY, false);
            return;
        }
        // Re-paths every 30 ticks or whenever navigation has finished, which keeps long walks
        // moving after each partial path.
        if (tickCount % 30 == 0 || getNavigation().isDone()) {
            // Counts as stuck only when navigation has stopped and the squared distance shrank by
            // less than 1 since the last check.
            if (d > lastDist - 1.0D && getNavigation().isDone()) {
                stuck++;
            }
            lastDist = d;
            net.minecraft.core.BlockPos step = goal;
            // Goals beyond 44 blocks are reached through intermediate hops, since a direct path
            // that long may not be found.
            if (d > 44.0D * 44.0D) {
                step = hop(goal);
            }
            // Children dash, carriers and elders amble, the rest stroll.
            double speed = role() == MartianRole.CHILD ? 0.85D
                : carrying() ? 0.55D : role() == MartianRole.ELDER ? 0.45D : 0.62D;
            // A refused path request also counts toward giving up.
            if (!getNavigation().moveTo(step.getX() + 0.5D, step.getY(), step.getZ() + 0.5D, speed)) {
                stuck++;
            }
        }
    }

    // A path waypoint within 40 blocks that brings the goal clearly closer; failing that, a
    // 32-block straight step toward the goal at standing height.
    private net.minecraft.core.BlockPos hop(net.minecraft.core.BlockPos to) {
        // Searches for a waypoint within 40 blocks whose squared distance to the target beats the
        // current best by more than 64.
        net.minecraft.core.BlockPos at = blockPosition();
        net.minecraft.core.BlockPos best = null;
        double bestD = at.distSqr(to);
        for (net.minecraft.core.BlockPos p : com.melmelix.space.mars.MarsSettlement.pathWaypoints()) {
            if (p.distSqr(at) <= 40.0D * 40.0D) {
                double d = p.distSqr(to);
                // The 64 margin rejects waypoints that bring the target only slightly closer.
                if (d < bestD - 64.0D) {
                    bestD = d;
                    best = p;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // Flattens the direction to the horizontal plane so the fallback step is 32 blocks across,
        // with height taken from the settlement's standing height.
        net.minecraft.world.phys.Vec3 dir = net.minecraft.world.phys.Vec3.atBottomCenterOf(to).subtract(position())
            .multiply(1.0D, 0.0D, 1.0D).normalize().scale(32.0D);
        int x = net.minecraft.util.Mth.floor(getX() + dir.x);
        int z = net.minecraft.util.Mth.floor(getZ() + dir.z);
        return new net.minecraft.core.BlockPos(x, com.melmelix.space.mars.MarsSettlement.standY(x, z), z);
    }

    /**
     * Installs the follow-up plan, then sets the poses and side effects that belong to it.
     */
    private void arrive() {
        getNavigation().stop();
        plan = then;
        planTicks = thenTicks;
        if (plan == Plan.SIT) {
            // Place on top of whatever the seat's block below is.
            net.minecraft.core.BlockPos s = goal;
            net.minecraft.core.BlockPos below = s.below();
            net.minecraft.world.phys.shapes.VoxelShape shape = level().getBlockState(below).getCollisionShape(level(), below);
            // Example: a slab under the seat has collision top 0.5, so y = below.getY() + 0.5; an
            // empty block below places the Martian at the seat's own Y.
            double y = shape.isEmpty() ? s.getY() : below.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
            // Snaps to the seat centre with a random facing.
            moveTo(s.getX() + 0.5D, y, s.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            flag(SIT, true);
        }
        if (plan == Plan.WORK) {
            flag(WORK, true);
            // Most work spells end in a delivery.
            deliverAfter = random.nextInt(4) != 0;
        }
        // A delivery ends here: the CARRY set in deliver() is dropped at the STAY goal with a pot
        // sound.
        if (carrying() && plan == Plan.STAY) {
            flag(CARRY, false);
            level().playSound(null, blockPosition(), SoundEvents.DECORATED_POT_INSERT, SoundSource.NEUTRAL, 0.6F, 0.9F);
        }
    }

    /**
     * Ends the spell when time runs out or no goal exists, then starts a delivery if arrive()
     * decided on one.
     */
    private void work() {
        if (planTicks <= 0 || goal == null) {
            flag(WORK, false);
            plan = Plan.NONE;
            if (deliverAfter) {
                deliver();
            }
            return;
        }
        // Keeps the Martian standing at the work spot.
        getNavigation().stop();
        // Every 25 ticks a swing and a tool sound: stone hits for workers, planting sounds for
        // other roles that work.
        if (tickCount % 25 == 0) {
            swing(InteractionHand.MAIN_HAND);
            boolean dig = role() == MartianRole.WORKER;
            level().playSound(null, blockPosition(),
                dig ? SoundEvents.STONE_HIT : SoundEvents.CROP_PLANTED, SoundSource.NEUTRAL,
                dig ? 0.55F : 0.4F, 0.8F + random.nextFloat() * 0.3F);
            // Sandstone dust from the face, sent from the server so every watcher sees it.
            if (dig && level() instanceof net.minecraft.server.level.ServerLevel server && random.nextInt(3) == 0) {
                // The dust spawns 0.9 blocks ahead along the facing and 1.4 blocks up, about hand
                // height; six block particles per burst on a third of the swings.
                net.minecraft.world.phys.Vec3 f = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, getYRot()).scale(0.9D);
                server.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.RED_SANDSTONE.defaultBlockState()),
                    getX() + f.x, getY() + 1.4D, getZ() + f.z, 6, 0.15D, 0.2D, 0.15D, 0.05D);
            }
        }
        // About one chance in 900 per tick of a work remark, only while quiet and with a player
        // within 28 blocks.
        if (bubbleTicks <= 0 && random.nextInt(900) == 0 && seen()) {
            bubble(Bubble.WORK);
        }
    }

    // A player within 28 blocks.
    private boolean seen() {
        return level().getNearestPlayer(this, 28.0D) != null;
    }

    /**
     * Shared by STAY, HOME and SIT; ends the plan when its budget runs out.
     */
    private void stay() {
        if (planTicks <= 0) {
            plan = Plan.NONE;
            flag(TALK, false);
            return;
        }
        // Returning early here also skips the replyLater countdown, so a pending reply waits while
        // at home.
        if (plan == Plan.HOME) {
            flag(TALK, false); // no chatter at home
            return;
        }
        // Every 40 ticks looks for the nearest Martian within 5 blocks to chat with.
        if (tickCount % 40 == 0) {
            MartianEntity other = level().getNearestEntity(MartianEntity.class, net.minecraft.world.entity.ai.targeting.TargetingConditions.forNonCombat().range(5.0D),
                this, getX(), getY(), getZ(), getBoundingBox().inflate(5.0D));
            boolean talk = other != null && random.nextInt(3) != 0; // two-thirds chat; the rest idle
            flag(TALK, talk);
            if (talk) {
                getLookControl().setLookAt(other, 30.0F, 30.0F);
                // One time in six both speakers must be quiet and a player near; the partner is
                // then set to reply 50 to 79 ticks later from its own stay().
                if (bubbleTicks <= 0 && other.bubbleTicks <= 0 && random.nextInt(6) == 0 && seen()) {
                    bubble(role() == MartianRole.CHILD ? Bubble.CHILD : Bubble.CHAT);
                    other.replyLater = 50 + random.nextInt(30); // they answer a beat later
                }
            } else if (role() == MartianRole.MERCHANT && bubbleTicks <= 0 && random.nextInt(8) == 0 && seen()) {
                bubble(Bubble.HAWK); // only when a player is near
            }
        }
        // The reply is dropped if another bubble is already showing when the countdown hits zero.
        if (replyLater > 0 && --replyLater == 0 && bubbleTicks <= 0) {
            bubble(Bubble.REPLY);
        }
    }

    /**
     * Ends the seat plan on timeout or missing goal, clearing SIT so the pose does not linger.
     */
    private void sit() {
        if (planTicks <= 0 || goal == null) {
            flag(SIT, false);
            plan = Plan.NONE;
            return;
        }
        getNavigation().stop();
        // Horizontal check only: a squared offset above 0.6, about 0.77 blocks, means the Martian
        // was moved off the seat.
        if (position().distanceToSqr(goal.getX() + 0.5D, getY(), goal.getZ() + 0.5D) > 0.6D) { // bumped off the seat
            flag(SIT, false);
            plan = Plan.NONE;
            return; // re-chooses on the next tick
        }
        // stay() may end the plan on timeout, so SIT is cleared below in that case.
        stay(); // chats from the seat
        if (plan == Plan.NONE) {
            flag(SIT, false);
        }
    }

    // Seated martians can't be pushed.
    @Override
    public boolean isPushable() {
        // Sitting makes them unpushable, which keeps them on the seat that sit() checks.
        return !sitting() && super.isPushable();
    }

    public float getVoicePitch() {
        // Children speak at 1.7 to 1.9, others at 1.15 to 1.5, with a fresh random pick per call.
        return role() == MartianRole.CHILD ? 1.7F + random.nextFloat() * 0.2F
            : 1.15F + random.nextFloat() * 0.35F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
    }

    @Override
    public int getAmbientSoundInterval() {
        // An ambient sound roughly every 600 ticks rather than the default rate.
        return 600;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ALLAY_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ALLAY_DEATH;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    // Quieter, higher-pitched footsteps.
    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        var s = state.getSoundType();
        // Footsteps use the block's own step sound at 18% volume and 125% pitch.
        playSound(s.getStepSound(), s.getVolume() * 0.18F, s.getPitch() * 1.25F);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Role is saved as the raw synced int; Look is saved normalised to 0..3.
        tag.putInt("Role", entityData.get(ROLE));
        tag.putInt("Look", look());
        tag.putInt("Slot", slot);
        tag.putInt("Home", home);
        tag.putInt("Post", post);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing Role or Look keys read as 0, while the placement indices below default to -1
        // when absent.
        entityData.set(ROLE, tag.getInt("Role"));
        entityData.set(LOOK, tag.getInt("Look"));
        slot = tag.contains("Slot") ? tag.getInt("Slot") : -1;
        home = tag.contains("Home") ? tag.getInt("Home") : -1;
        post = tag.contains("Post") ? tag.getInt("Post") : -1;
        // Rebuilds attributes from the loaded role, since base values for scale and health depend
        // on it.
        applyRole();
    }

    public static float sitDrop() {
        return 0.95F;
    }
}
