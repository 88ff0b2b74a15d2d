package com.melmelix.space.titan.people;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.space.planet.content.PlanetQuests;
import com.melmelix.space.titan.TitanCity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Titanians — the inhabitants of the Titan city. Merchants trade, guards
 * watch their posts, workers carry loads, scholars study in the hall, elders
 * hold court and children run the square. They greet players, trade with
 * anyone, and only the guards fight back when something attacks them. Which
 * role they take is randomised per spawn.
 *
 * Beyond standing in place they live a loose city day (see LifeGoal): they
 * walk the paths and plaza, set up at their stalls, study in the hall, rest
 * on the benches and chat with each other — and at night everyone but the
 * guard heads home.
 */
public class TitanianEntity extends AbstractVillager implements Talker {

    /**
     * Role ordinal, read back through TitanianRole.of.
     */
    private static final EntityDataAccessor<Integer> ROLE =
        SynchedEntityData.defineId(TitanianEntity.class, EntityDataSerializers.INT);
    /** Look variant 0..3. */
    private static final EntityDataAccessor<Integer> LOOK =
        SynchedEntityData.defineId(TitanianEntity.class, EntityDataSerializers.INT);
    /** Status bits (CARRY, SIT, TALK) — replicated for the client renderer. */
    private static final EntityDataAccessor<Integer> FLAGS =
        SynchedEntityData.defineId(TitanianEntity.class, EntityDataSerializers.INT);
    /** Current speech bubble as kind*64 + variant, or -1. */
    private static final EntityDataAccessor<Integer> BUBBLE =
        SynchedEntityData.defineId(TitanianEntity.class, EntityDataSerializers.INT);

    /**
     * Bits of FLAGS; each needs a distinct power of two.
     */
    private static final int CARRY = 1;
    private static final int SIT = 2;
    private static final int TALK = 4;

    /** Number of translatable dialogue lines per role. */
    public static final int TALK_LINES = 8;

    /** An adult Titanian's height in blocks. */
    public static final float ADULT_HEIGHT = 2.8f;
    /** Scale applied to a Child. */
    static final float CHILD_SCALE = 0.55f;

    /**
     * What a Titanian says in a speech bubble — each kind draws its lines from
     * its own pool of translation keys. GREET is what they call to a newcomer;
     * the HURT barks are what the still-peaceful say when you strike them.
     * REPLY is the line that answers a CHAT, heard a moment later from the NPC
     * that was chatted with. Order is the synced ordinal — append, never reorder.
     */
    public enum Bubble {
        /** What a merchant says on opening trade — and what greets a player. */
        GREET(12),
        /** Idle chatter between Titanians standing face to face. */
        CHAT(18),
        /** A merchant's call for custom. */
        HAWK(8),
        /** What a guard calls out when raising the alarm or greeting. */
        GUARD(8),
        /** What the young say in the street. */
        CHILD(8),
        /** Night's drowsy good-nights. */
        NIGHT(5),
        /** What the still-peaceful cry out when you strike them. */
        HURT(5),
        /** The second speaker's reply to a CHAT. */
        REPLY(10);

        public final int count;

        Bubble(int count) { this.count = count; }

        /** The translation key for one variant of this kind. */
        public String key(int variant) {
            return "chat.melmelix.titanian." + name().toLowerCase(Locale.ROOT) + "." + variant;
        }
    }

    private int slot = -1;                 // this Titanian's slot in the city census (server)
    private int home = -1;                 // index of the assigned home
    private int post = -1;                 // guard post / market stall index
    private int bubbleTicks;               // ticks a bubble stays up
    private final Map<UUID, Long> greeted = new HashMap<>();

    public TitanianEntity(EntityType<? extends TitanianEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    // ── Mob setup ──────────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                  .add(Attributes.MAX_HEALTH, 40.0)
                  .add(Attributes.MOVEMENT_SPEED, 0.30)
                  .add(Attributes.ATTACK_DAMAGE, 3.0)
                  .add(Attributes.ARMOR, 2.0)
                  .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                  .add(Attributes.STEP_HEIGHT, 1.0)
                  .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, 0);
        builder.define(LOOK, 0);
        builder.define(FLAGS, 0);
        builder.define(BUBBLE, -1);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Melee and the two target goals are gated on guard(), so only guards ever fight.
        // Non-guards panic or flee instead through the goals below.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 0.85, true) {
            @Override
            public boolean canUse() { return guard() && super.canUse(); }
            @Override
            public boolean canContinueToUse() { return guard() && super.canContinueToUse(); }
        });
        goalSelector.addGoal(1, new PanicGoal(this, 0.95) {
            @Override
            public boolean canUse() { return !guard() && super.canUse(); }
        });
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Monster.class, 10.0f, 0.75, 0.95) {
            @Override
            public boolean canUse() { return !guard() && super.canUse(); }
        });
        goalSelector.addGoal(2, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(3, new LookAtTradingPlayerGoal(this));
        goalSelector.addGoal(4, new LifeGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 9.0f));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, TitanianEntity.class, 6.0f, 0.04f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Guards never retaliate against other Titanians, and canAttack also forbids it.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, TitanianEntity.class) {
            @Override
            public boolean canUse() { return guard() && super.canUse(); }
        });
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Monster.class, true) {
            @Override
            public boolean canUse() { return guard() && super.canUse(); }
        });
    }

    // ── Role ───────────────────────────────────────────────────────────────────

    public TitanianRole role() { return TitanianRole.of(entityData.get(ROLE)); }

    public boolean guard() { return role() == TitanianRole.GUARD; }

    /** The Titanian's look variant, 0..3. */
    public int look() { return Math.floorMod(entityData.get(LOOK), 4); }

    /** Server-side: assign a role and look, and apply it to the body. */
    public void setRole(TitanianRole role, int look) {
        entityData.set(ROLE, role.ordinal());
        entityData.set(LOOK, Math.floorMod(look, 4));
        applyRole();
        setHealth(getMaxHealth());
    }

    private void applyRole() {
        TitanianRole r = role();
        // The Child is scaled down to CHILD_SCALE; adults are unscaled.
        base(Attributes.SCALE, r == TitanianRole.CHILD ? CHILD_SCALE : 1.0);
        // Guards get 70 health, 9 damage and 10 armour; children get 20 health and run faster.
        base(Attributes.MAX_HEALTH, r == TitanianRole.GUARD ? 70 : r == TitanianRole.CHILD ? 20 : 40);
        base(Attributes.ATTACK_DAMAGE, r == TitanianRole.GUARD ? 9 : 3);
        base(Attributes.ARMOR, r == TitanianRole.GUARD ? 10 : 2);
        base(Attributes.MOVEMENT_SPEED, r == TitanianRole.CHILD ? 0.34 : 0.30);
        // Lowering max health can leave current health above it, so it is clamped here; setRole
        // then refills to full.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        // The body size follows the SCALE attribute, so dimensions are refreshed after changing
        // it.
        refreshDimensions();
    }

    private void base(Holder<Attribute> attr, double v) {
        AttributeInstance a = getAttribute(attr);
        // The value is written only when it changes, which avoids needless attribute updates on
        // every load.
        if (a != null && a.getBaseValue() != v) a.setBaseValue(v);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, reason, data);
        // Random role, random look — the whole city mixes.
        setRole(TitanianRole.of(random.nextInt(TitanianRole.values().length)), random.nextInt(4));
        return data;
    }

    // ── Life: homes, posts, stalls ─────────────────────────────────────────────

    /** Give this Titanian its place in the city census: a slot, an optional
     *  home, and a guard post / market stall. Server-side. */
    public void setPlace(int slot, int home, int post) {
        this.slot = slot;
        this.home = home;
        this.post = post;
    }

    public int slot() { return slot; }

    public boolean carrying() { return (entityData.get(FLAGS) & CARRY) != 0; }

    public boolean sitting() { return (entityData.get(FLAGS) & SIT) != 0; }

    public boolean talking() { return (entityData.get(FLAGS) & TALK) != 0; }

    private void flag(int bit, boolean on) {
        int f = entityData.get(FLAGS);
        int n = on ? (f | bit) : (f & ~bit);
        if (n != f) entityData.set(FLAGS, n);
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable("entity.melmelix.titanian." + role().id());
    }

    // ── Speech bubbles ─────────────────────────────────────────────────────────

    /** The translation key of the bubble this Titanian is showing (any kind),
     *  or null when quiet. */
    public String bubbleKey() {
        int b = entityData.get(BUBBLE);
        if (b < 0) return null;
        Bubble[] all = Bubble.values();
        Bubble kind = all[Math.floorMod(b / 64, all.length)];
        // b is at least 0 here, so b % 64 needs no floorMod; taking % kind.count again keeps a
        // stale or out-of-range variant inside the kind's pool. Example: b = 1*64 + 20 gives CHAT
        // with variant 20 % 18 = 2.
        return kind.key(b % 64 % kind.count);
    }

    /** Server-side: start a bubble (random variant of its kind), with its
     *  voice. */
    public void bubble(Bubble kind) {
        if (level().isClientSide) return;
        // The packed value is ordinal*64 + variant, so every count must stay below 64 or the
        // variant spills into the next kind. Example: HAWK variant 3 is stored as 2*64 + 3 = 131.
        entityData.set(BUBBLE, kind.ordinal() * 64 + random.nextInt(kind.count));
        bubbleTicks = 70 + random.nextInt(30);
        level().playSound(null, getX(), getY() + 2.0, getZ(),
            SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, 0.45f, getVoicePitch());
    }

    // ── Interaction ────────────────────────────────────────────────────────────

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // While trading, when dead, or when the player is this mob's target, the default villager
        // handling takes over.
        if (!isAlive() || isTrading() || getTarget() == player) return super.mobInteract(player, hand);
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            // Stop and face the guest.
            getNavigation().stop();
            getLookControl().setLookAt(player, 30.0f, 30.0f);
            if (role() == TitanianRole.ELDER) {
                PlanetQuests.open(sp, this, "titan");
            } else if (role() == TitanianRole.MERCHANT && !getOffers().isEmpty()) {
                bubble(Bubble.GREET);
                setTradingPlayer(player);
                openTradingScreen(player, this.getDisplayName(), 1);
            } else {
                Dialogue.say(sp, this,
                    Component.translatable("dialogue.melmelix.titanian."
                        + role().id() + "." + random.nextInt(TALK_LINES)), 100);
            }
        }
        // Success is returned on both sides even when nothing was opened, such as off-hand use,
        // which consumes the click.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component speakerName() {
        return getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        PlanetQuests.choose(player, this, option);
    }

    // ── Trades ─────────────────────────────────────────────────────────────────

    @Override
    protected void updateTrades() {
        TitanianTrades.fill(this, getOffers());
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (offer.shouldRewardExp() && level() instanceof ServerLevel server) {
            server.addFreshEntity(new ExperienceOrb(
                server, getX(), getY() + 0.5, getZ(), 2 + random.nextInt(4)));
        }
    }

    @Override
    public boolean showProgressBar() { return false; } // no trade level bar

    // ── Behaviour ──────────────────────────────────────────────────────────────

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null; // no procreation
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // Blows from other Titanians and from dead sources raise no alarm, so stray hits between
        // guards can't start a feud.
        if (hit && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker
                && !(attacker instanceof TitanianEntity) && attacker.isAlive()) {
            alarm(attacker);
            // Peaceful Titanians cry out at the blow — guards go quiet and fight.
            if (!guard() && random.nextInt(2) == 0) bubble(Bubble.HURT);
        }
        return hit;
    }

    /** Set idle guards within 40 blocks on the attacker; the first one calls out.
     *  A creative/spectator player is ignored. */
    private void alarm(LivingEntity attacker) {
        // Creative and spectator players never set off the alarm, though the struck Titanian may
        // still cry out.
        if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        List<TitanianEntity> near = level().getEntitiesOfClass(TitanianEntity.class,
            getBoundingBox().inflate(40.0), t -> t.guard() && t.isAlive());
        boolean shouted = false;
        for (TitanianEntity g : near) {
            // Guards already on a live target keep it; only idle guards are assigned the attacker.
            if (g.getTarget() != null && g.getTarget().isAlive()) continue;
            g.setTarget(attacker);
            // Just the first guard assigned in the loop shouts, so an alarm gives one bubble and
            // not a chorus.
            if (!shouted) { g.bubble(Bubble.GUARD); shouted = true; }
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !(target instanceof TitanianEntity) && super.canAttack(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        // Bubble timeout
        if (bubbleTicks > 0 && --bubbleTicks == 0) entityData.set(BUBBLE, -1);
        // Put the conversation away when there's business to get on with.
        if (getTarget() != null || isTrading()) flag(TALK | SIT, false);
        // Greetings for nearby players, checked once a second.
        if (tickCount % 20 == 7) greetPlayers();
        // Offers restock every 6000 ticks.
        if (tickCount % 6000 == 0 && !isTrading()) {
            for (MerchantOffer o : getOffers()) o.resetUses();
        }
    }

    /** Greet a nearby player with a bubble of this role's kind. */
    private void greetPlayers() {
        // No greeting while fighting or while a bubble is showing, so one never overwrites
        // another.
        if (getTarget() != null || bubbleTicks > 0) return;
        long now = level().getGameTime();
        Player p = level().getNearestPlayer(this, 6.0);
        if (p == null || p.isSpectator() || !hasLineOfSight(p)) return;
        Long last = greeted.get(p.getUUID());
        // 3600 ticks is three minutes at 20 ticks a second.
        if (last != null && now - last < 3600) return; // three minutes between calls at the same player
        greeted.put(p.getUUID(), now);
        // The map is cleared wholesale once it tops 32 players, which caps its size at the cost of
        // forgetting recent greetings.
        if (greeted.size() > 32) greeted.clear();
        getLookControl().setLookAt(p, 30.0f, 30.0f);
        // At night they wish you good evening. Otherwise the varied calling:
        // guards call out, children chatter, merchants hawk for custom now and
        // then, and the rest call out the gentle GREET.
        bubble(night() ? Bubble.NIGHT
             : role() == TitanianRole.CHILD ? Bubble.CHILD
             : role() == TitanianRole.GUARD ? Bubble.GUARD
             : (role() == TitanianRole.MERCHANT && random.nextBoolean()) ? Bubble.HAWK : Bubble.GREET);
    }

    // ── Daily routine (server-side AI) ─────────────────────────────────────────

    /** Night runs from day time 12800 to 23300. */
    boolean night() {
        // Day time is taken modulo 24000 so it works across many days.
        long t = level().getDayTime() % 24000L;
        return t >= 12800 && t < 23300;
    }

    private enum Plan { NONE, GO, STAY, SIT, HOME }

    private Plan plan = Plan.NONE;
    private BlockPos goal;
    private int planTicks;            // ticks left to spend in the current state
    private int stuck;                // failed-progress counter while walking
    private double lastDist = Double.MAX_VALUE;
    private Plan then = Plan.STAY;    // what to do on arrival
    private int thenTicks;
    private int replyLater;           // ticks until a conversation's answer

    /** The life loop — build a plan (walk, stand, or sit) and carry it out. */
    final class LifeGoal extends Goal {
        /**
         * MOVE alone leaves looking free, so the look goals can still run while they walk.
         */
        LifeGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // The routine runs only in the Titan city level; elsewhere they just stand, look and
            // trade.
            return getTarget() == null && !isTrading() && TitanCity.isTitan(level());
        }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void stop() {
            getNavigation().stop();
            flag(TALK | SIT, false);
            plan = Plan.NONE;
        }

        @Override
        public void tick() { live(); }
    }

    private void live() {
        // planTicks drops every tick whatever the plan, and each state reads it as its deadline.
        planTicks--;
        boolean night = night();
        // Home at night, out again at dawn — unless they're guarding
        // (the watch never sleeps).
        if (plan == Plan.HOME && !night && role() != TitanianRole.GUARD) plan = Plan.NONE;
        // Standing and sitting plans break off at nightfall so choose() can send them home. Guards
        // are exempt and keep their post through the night.
        if ((plan == Plan.STAY || plan == Plan.SIT) && night && role() != TitanianRole.GUARD) {
            plan = Plan.NONE;
        }
        switch (plan) {
            case NONE -> choose(night);
            case GO -> walk();
            case STAY, HOME -> stay();
            case SIT -> sit();
        }
    }

    /** Pick the next part of their day. */
    private void choose(boolean night) {
        // Every status bit is reset before a new plan, so no stale carry, sit or talk carries
        // over.
        flag(CARRY | SIT | TALK, false);
        TitanianRole r = role();
        BlockPos at = blockPosition();

        if (r == TitanianRole.GUARD) {
            // Mostly hold post, always at night.
            List<BlockPos> posts = TitanCity.guardPosts();
            // Guards take their post two times in three, and always at night. The post index wraps
            // by the list size, so a stale index still lands on a real post.
            if (!posts.isEmpty() && post >= 0 && (random.nextInt(3) != 0 || night)) {
                go(posts.get(post % posts.size()), Plan.STAY, 600 + random.nextInt(900));
            } else {
                // Rounds: walk the street loop.
                go(near(TitanCity.pathWaypoints(), at, 40), Plan.STAY, 100 + random.nextInt(200));
            }
            return;
        }

        // Sundown takes them home.
        if (night) {
            List<BlockPos> homes = TitanCity.homes();
            if (!homes.isEmpty()) {
                // With no assigned home, the entity id spreads Titanians across homes. floorMod
                // keeps the index inside the list.
                go(homes.get(Math.floorMod(home < 0 ? getId() : home, homes.size())), Plan.HOME, 2400);
                return;
            }
        }
        int roll = random.nextInt(100);
        switch (r) {
            case MERCHANT -> {
                // Watch the stall.
                List<BlockPos> stalls = TitanCity.marketStalls();
                if (!stalls.isEmpty() && post >= 0 && roll < 80) {
                    go(stalls.get(post % stalls.size()), Plan.STAY, 1800 + random.nextInt(2400));
                } else {
                    gather(at); // off-shift: out in the square
                }
            }
            case WORKER -> {
                // Carry a load to a market stall or a waypoint and set it down.
                if (roll < 60) {
                    List<BlockPos> to = random.nextBoolean() ? TitanCity.marketStalls() : TitanCity.pathWaypoints();
                    BlockPos g = near(to, at, 56);
                    if (g != null) {
                        flag(CARRY, true);
                        go(g, Plan.STAY, 100 + random.nextInt(140));
                        return;
                    }
                }
                gather(at);
            }
            case SCHOLAR -> {
                // Read a while in the hall, or wander the square.
                List<BlockPos> halls = TitanCity.hallPoints();
                if (!halls.isEmpty() && roll < 55) {
                    go(near(halls, at, 64), Plan.STAY, 900 + random.nextInt(1200));
                } else gather(at);
            }
            case ELDER -> {
                // Take a bench, or join the square.
                if (roll < 60 && seat(at)) return;
                gather(at);
            }
            case CHILD -> {
                // Run the squares, but breathe a while on a bench.
                if (roll < 25 && seat(at)) return;
                go(near(TitanCity.plazaWaypoints(), at, 48), Plan.STAY, 60 + random.nextInt(160));
            }
            default -> gather(at);
        }
    }

    /** Head for a plaza point (or a path point if there is none) and stand a
     *  little off it. */
    private void gather(BlockPos at) {
        BlockPos p = near(TitanCity.plazaWaypoints(), at, 56);
        if (p == null) p = near(TitanCity.pathWaypoints(), at, 40);
        go(p, Plan.STAY, 500 + random.nextInt(900));
        // Shift the goal a couple of blocks off the point so gatherers spread
        // out rather than all standing on the same spot.
        if (goal != null) {
            double a = random.nextDouble() * Math.PI * 2, d = 1.5 + random.nextDouble() * 2.5;
            BlockPos off = goal.offset((int) Math.round(Math.cos(a) * d), 0, (int) Math.round(Math.sin(a) * d));
            // The offset goal is kept only if it is open ground on a solid floor; otherwise they
            // go to the point itself.
            if (standable(off)) goal = off;
        }
    }

    /** Head for a nearby unoccupied seat, if there is one. */
    private boolean seat(BlockPos at) {
        BlockPos s = near(TitanCity.seats(), at, 40);
        // A seat counts as taken when another sitter is within 0.4 blocks of its block.
        if (s != null && level().getEntitiesOfClass(TitanianEntity.class,
                new AABB(s).inflate(0.4),
                t -> t != this && t.sitting()).isEmpty()) {
            go(s, Plan.SIT, 1200 + random.nextInt(2400));
            return true;
        }
        return false;
    }

    /** A random point of {@code points} within {@code range}, else the nearest
     *  one (none when empty). */
    private BlockPos near(List<BlockPos> points, BlockPos at, int range) {
        if (points.isEmpty()) return null;
        BlockPos best = null, nearest = null;
        int seen = 0;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : points) {
            double d = p.distSqr(at);
            if (d < bestD) { bestD = d; nearest = p; }
            // Reservoir-sample a point within range, but never one under
            // their own feet.
            if (d <= (double) range * range && d > 4 && random.nextInt(++seen) == 0) best = p;
        }
        // When nothing lies in range, the nearest point is returned even if it is far off; null
        // comes back only for an empty list.
        return best != null ? best : nearest;
    }

    /** Standable ground for an offset goal: a solid floor block and open space
     *  in the two cells above it. */
    private boolean standable(BlockPos p) {
        Level l = level();
        return l.getBlockState(p).getCollisionShape(l, p).isEmpty()
            && l.getBlockState(p.above()).getCollisionShape(l, p.above()).isEmpty()
            && !l.getBlockState(p.below()).getCollisionShape(l, p.below()).isEmpty();
    }

    /** Set off for a waypoint, then carry on to {@code then} for {@code ticks}. */
    private void go(BlockPos to, Plan then, int ticks) {
        if (to == null) {
            // No point to go to: just stand a while.
            plan = Plan.STAY;
            planTicks = 200 + random.nextInt(200);
            goal = null;
            return;
        }
        this.goal = to;
        this.then = then;
        this.thenTicks = ticks;
        this.plan = Plan.GO;
        // The walk gets 2400 ticks before it is abandoned, and arrival replaces this with
        // thenTicks.
        this.planTicks = 2400; // generous budget to get there
        this.stuck = 0;
        this.lastDist = Double.MAX_VALUE;
    }

    private void walk() {
        double d = position().distanceToSqr(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5);
        // Arrival radius depends on what comes next. A seat needs to be close because arrive()
        // snaps onto it; home and standing allow more slack.
        double reach = then == Plan.SIT ? 1.1 : then == Plan.HOME ? 1.6 : 2.2;
        if (d < reach * reach) { arrive(); return; }
        // If the walk is abandoned, any load is dropped, so CARRY never outlives the trip it was
        // set for.
        if (planTicks <= 0 || stuck > 8) { plan = Plan.NONE; flag(CARRY, false); return; }

        // The path is re-issued every 30 ticks or whenever navigation goes idle, rather than every
        // tick.
        if (tickCount % 30 == 0 || getNavigation().isDone()) {
            // A check counts as stuck only when navigation has finished and the squared distance
            // hasn't dropped by at least 1 since the last check. Nine such checks (stuck > 8)
            // abandon the walk.
            if (d > lastDist - 1.0 && getNavigation().isDone()) stuck++;
            lastDist = d;
            // Far off, walk toward an intermediate waypoint rather than
            // trying to path all the way at once.
            BlockPos step = goal;
            // Beyond 44 blocks the walk routes through hop() rather than pathing straight to the
            // goal.
            if (d > 44 * 44) step = hop(goal);
            double speed = role() == TitanianRole.CHILD ? 0.80 : carrying() ? 0.50
                : role() == TitanianRole.ELDER ? 0.45 : 0.58;
            if (!getNavigation().moveTo(step.getX() + 0.5, step.getY(), step.getZ() + 0.5, speed)) {
                stuck++;
            }
        }
    }

    /** The handoff point toward a far goal: the path waypoint within 40 blocks
     *  that gets closest to it, clearly closer than we are. */
    private BlockPos hop(BlockPos to) {
        BlockPos at = blockPosition();
        BlockPos best = null;
        double bestD = at.distSqr(to);
        for (BlockPos p : TitanCity.pathWaypoints()) {
            // The 64 margin (8 blocks squared) means a waypoint must cut the squared distance
            // clearly. This stops hops to points barely nearer than where the Titanian already
            // stands.
            if (p.distSqr(at) <= 40 * 40 && p.distSqr(to) < bestD - 64) {
                bestD = p.distSqr(to);
                best = p;
            }
        }
        if (best != null) return best;
        // Otherwise step toward the goal in a 32-block stride.
        Vec3 dir = Vec3.atBottomCenterOf(to).subtract(position()).multiply(1, 0, 1).normalize().scale(32);
        int x = Mth.floor(getX() + dir.x), z = Mth.floor(getZ() + dir.z);
        return new BlockPos(x, TitanCity.standY(x, z), z);
    }

    private void arrive() {
        getNavigation().stop();
        plan = then;
        planTicks = thenTicks;
        if (plan == Plan.SIT) {
            BlockPos s = goal;
            // Honour slabs: sit on top of the seat's collision shape, not inside it.
            VoxelShape shape =
                level().getBlockState(s.below()).getCollisionShape(level(), s.below());
            // The top of the seat block's collision shape is used so a slab seat puts them at half
            // height and not inside the block. With an empty shape they sit at the block's own y.
            double y = shape.isEmpty() ? s.getY()
                : s.below().getY() + shape.max(Direction.Axis.Y);
            // The yaw is random so a row of sitters doesn't all face one way.
            moveTo(s.getX() + 0.5, y, s.getZ() + 0.5, random.nextFloat() * 360f, 0);
            flag(SIT, true);
        }
        // A worker carrying a load sets it down on arriving at a STAY plan. Arriving at a seat or
        // home never triggers this.
        if (carrying() && plan == Plan.STAY) {
            // Set the load down with a soft thump.
            flag(CARRY, false);
            level().playSound(null, blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.NEUTRAL, 0.6f, 0.8f);
        }
    }

    private void stay() {
        if (planTicks <= 0) { plan = Plan.NONE; flag(TALK, false); return; }
        if (plan == Plan.HOME) { flag(TALK, false); return; } // resting at home
        if (tickCount % 40 == 0) {
            // Talk with the nearest Titanian within 5 blocks, if any.
            TitanianEntity other = level().getNearestEntity(
                TitanianEntity.class,
                TargetingConditions.forNonCombat().range(5.0),
                this, getX(), getY(), getZ(), getBoundingBox().inflate(5.0));
            boolean talk = other != null && random.nextInt(3) != 0;
            flag(TALK, talk);
            if (talk) {
                getLookControl().setLookAt(other, 30.0f, 30.0f);
                // Now and then they speak aloud — but not while either is
                // showing a bubble, and only when a player is near to see it;
                // the other answers a little later.
                if (bubbleTicks <= 0 && other.bubbleTicks <= 0
                        && random.nextInt(6) == 0 && seen()) {
                    bubble(role() == TitanianRole.CHILD ? Bubble.CHILD : Bubble.CHAT);
                    // replyLater is written straight onto the other entity; its own stay() or
                    // sit() ticks it down and speaks. If the other isn't in either state, the
                    // countdown never runs.
                    other.replyLater = 50 + random.nextInt(30);
                }
            } else if (role() == TitanianRole.MERCHANT && bubbleTicks <= 0
                    && random.nextInt(8) == 0 && seen()) {
                // A merchant with no one to talk to calls for custom.
                bubble(Bubble.HAWK);
            }
        }
        // The reply waits until this Titanian's own bubble has expired. If one is still up when
        // the countdown hits zero, the reply is skipped rather than postponed.
        if (replyLater > 0 && --replyLater == 0 && bubbleTicks <= 0) {
            bubble(Bubble.REPLY);
        }
    }

    /** Is a player near enough that a bubble is worth spending on? */
    private boolean seen() {
        return level().getNearestPlayer(this, 28.0) != null;
    }

    /** Settled on their seat — sit out the spell. Drop back to wandering the
     *  moment they're nudged or shoved off the seat. */
    private void sit() {
        if (planTicks <= 0 || goal == null) { flag(SIT, false); plan = Plan.NONE; return; }
        getNavigation().stop();
        // The 0.6 here is a squared horizontal distance, about 0.77 blocks. Being pushed further
        // than that ends the sit.
        if (position().distanceToSqr(goal.getX() + 0.5, getY(), goal.getZ() + 0.5) > 0.6) {
            flag(SIT, false); plan = Plan.NONE; return;
        }
        // stay() may clear the plan when its time runs out, so SIT is dropped straight after to
        // keep the flag in step.
        stay(); // conversations happen from the bench too
        if (plan == Plan.NONE) flag(SIT, false);
    }

    @Override
    public boolean isPushable() {
        return !sitting() && super.isPushable();
    }

    // ── Voice ──────────────────────────────────────────────────────────────────

    /** Children speak high; adults low. */
    public float getVoicePitch() {
        return role() == TitanianRole.CHILD
            ? 1.15f + random.nextFloat() * 0.15f
            : 0.62f + random.nextFloat() * 0.08f;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.VILLAGER_TRADE : SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 500;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // The Child steps normally; adult footfalls are quieter (0.32×) and
        // lower (0.62×).
        if (role() == TitanianRole.CHILD) {
            super.playStepSound(pos, state);
            return;
        }
        SoundType s = state.getSoundType();
        playSound(s.getStepSound(), s.getVolume() * 0.32f, s.getPitch() * 0.62f);
    }

    // ── Persistence ────────────────────────────────────────────────────────────

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Role", entityData.get(ROLE));
        tag.putInt("Look", look());
        tag.putInt("Slot", slot);
        tag.putInt("Home", home);
        tag.putInt("Post", post);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The raw role ordinal is restored and role() maps it. applyRole() then rebuilds the
        // attributes, since they follow the role.
        entityData.set(ROLE, tag.getInt("Role"));
        entityData.set(LOOK, tag.getInt("Look"));
        // Older saves lacking these keys fall back to -1, meaning unassigned.
        slot = tag.contains("Slot") ? tag.getInt("Slot") : -1;
        home = tag.contains("Home") ? tag.getInt("Home") : -1;
        post = tag.contains("Post") ? tag.getInt("Post") : -1;
        applyRole();
    }

    // ── Sizing ─────────────────────────────────────────────────────────────────

    /** The Titanian body sits a touch lower on its chair. */
    public static float sitDrop() { return 0.82f; }
}
