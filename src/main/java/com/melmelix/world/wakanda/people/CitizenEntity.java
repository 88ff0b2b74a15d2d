/*
 * Defines a pathfinding townsfolk mob whose kind, variant, hand gesture, seating and spoken line
 * are held in synced entity data, so every client shows the same state. On the server, one
 * LifeGoal picks among going home at night, working at a nearby job block, chatting with another
 * idle citizen, sitting on a bottom stair or slab, and, for children, playing. Alongside it,
 * customServerAiStep clears leftover sitting and gestures and drives occasional speech and dusk
 * drum calls. Merchants open a trade session on right-click and others wave. Kind, variant, the
 * natural flag and home are saved to NBT, and setLook runs before setHome so the roaming radius
 * follows the restored kind.
 */
package com.melmelix.world.wakanda.people;

import com.melmelix.siege.SiegeRegistry;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

public class CitizenEntity extends PathfinderMob {

    /**
     * Holds the CitizenKind ordinal; kind() turns it back into a kind through CitizenKind.of.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(CitizenEntity.class, EntityDataSerializers.INT);
    /**
     * Raw variant number; variant() reduces it modulo the kind's variant count each time it is
     * read.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(CitizenEntity.class, EntityDataSerializers.INT);
    /** What the citizen is doing with their hands right now: one of the G_ constants. */
    private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.defineId(CitizenEntity.class, EntityDataSerializers.INT);
    /** Whether/how this citizen is seated: one of the SIT_ constants. */
    private static final EntityDataAccessor<Integer> SIT = SynchedEntityData.defineId(CitizenEntity.class, EntityDataSerializers.INT);
    /**
     * The line this citizen is "saying": a value from {@link CitizenChatter}, or 0 when they're
     * quiet. Synced so nearby players see the same line.
     */
    private static final EntityDataAccessor<Integer> SAY = SynchedEntityData.defineId(CitizenEntity.class, EntityDataSerializers.INT);

    /**
     * SIT_GROUND is set during a chat when the rural ground roll succeeded; SIT_BENCH is set once
     * the citizen settles onto a sampled stair or slab.
     */
    public static final int SIT_NONE = 0, SIT_GROUND = 1, SIT_BENCH = 2;

    /**
     * G_WORK also steers CitizenChatter.pick, G_REVEAL only arises for BORDER citizens while
     * listening, and G_CHEER comes from drum calls and children's play.
     */
    public static final int G_NONE = 0, G_TALK = 1, G_WAVE = 2, G_WORK = 3, G_REVEAL = 4, G_ATTENTION = 5, G_CHEER = 6, G_THROW = 7, G_LISTEN = 8;
    /** Where they live — the night-time target and the day's anchor. */
    protected BlockPos home;
    /** A nearby job block — crafting table, barrel, smoker, furnace, lectern and the like — found on demand. */
    private BlockPos work;
    /**
     * Game time from which workSpot may rescan; a found spot is kept until 6000 ticks past this
     * mark.
     */
    private long nextWorkScan;
    /** True once looks are fixed (so a reload never re-rolls a citizen into someone else). */
    private boolean looksSet;
    /** Natural residents: may despawn when far away unless named. */
    private boolean natural;

    /** Conversation state. */
    CitizenEntity chatWith;
    /**
     * Game time when the conversation recorded in chatWith ends; LifeGoal ignores chatWith once
     * this has passed.
     */
    long chatUntil;

    /**
     * Created in registerGoals; idle() and customServerAiStep treat a null goal the same as one
     * doing NONE.
     */
    private LifeGoal life;
    /** The trade session, reused until it goes stale. */
    private CitizenTrades.Session trade;
    /** Ticks to keep a reactive gesture (a wave at a greeting) before settling back to none. */
    int gestureHold;
    /** How long a spoken line is shown; SAY goes back to 0 when this runs out. */
    private int sayTicks;
    /** Ticks until the dialogue sampler may pick a line again. */
    private int nextSay = 200;
    /** Drum checks to skip before these hands may take up the drums again after a performance. */
    private int drumRest;

    /**
     * Loot pickup is off and every slot's drop chance is zero, so equipment handed out by dressFor
     * never drops on death.
     */
    public CitizenEntity(EntityType<? extends CitizenEntity> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        for (EquipmentSlot s : EquipmentSlot.values()) this.setDropChance(s, 0f);
    }

    /**
     * Base stats: 20 health, speed 0.5 (setLook raises it to 0.62 for children) and a 32-block
     * follow range.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    /**
     * Defaults describe a plain CITIZEN of variant 0 with no gesture, no seat and no line until
     * setLook or synced updates change them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, CitizenKind.CITIZEN.ordinal());
        builder.define(VARIANT, 0);
        builder.define(GESTURE, G_NONE);
        builder.define(SIT, SIT_NONE);
        builder.define(SAY, 0);
    }

    public CitizenKind kind() {
        return CitizenKind.of(this.entityData.get(KIND));
    }

    /**
     * floorMod keeps the result in range even for negative stored values: with 8 variants, a
     * stored -3 reads as 5 and a stored 11 reads as 3.
     */
    public int variant() {
        return Math.floorMod(this.entityData.get(VARIANT), kind().variants());
    }

    /** Fixes the citizen's kind and variant, and with them size, speed and gear. */
    public void setLook(CitizenKind kind, int variant) {
        // The variant is normalised before storing, so saved data and the client always see an
        // in-range value.
        this.entityData.set(KIND, kind.ordinal());
        this.entityData.set(VARIANT, Math.floorMod(variant, kind.variants()));
        this.looksSet = true;
        // The dimensions depend on the kind (children are smaller), so refresh them now.
        this.refreshDimensions();
        // Royal guards keep whatever base speed they already have; every other child gets 0.62 and
        // every other adult 0.5.
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && !(this instanceof RoyalGuardEntity)) {
            speed.setBaseValue(kind == CitizenKind.CHILD ? 0.62D : 0.5D);
        }
        dressFor(kind);
    }

    /** Some miners carry a pickaxe; everyone else keeps empty hands here. */
    protected void dressFor(CitizenKind kind) {
        // The id parity splits miners roughly in half: an even entity id with an empty main hand
        // receives an iron pickaxe, an odd id stays empty-handed.
        if (kind == CitizenKind.MINER && getMainHandItem().isEmpty() && (getId() & 1) == 0) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
        }
    }

    public int gesture() { return this.entityData.get(GESTURE); }

    /**
     * Writes only when the value differs from the current synced gesture.
     */
    public void setGesture(int g) {
        if (this.entityData.get(GESTURE) != g) this.entityData.set(GESTURE, g);
    }

    /** The spoken line (a value from {@link CitizenChatter}), or 0. */
    public int say() { return this.entityData.get(SAY); }

    public int sitting() { return this.entityData.get(SIT); }

    /**
     * Writes only when the seating state differs from the current synced value.
     */
    public void setSitting(int s) {
        if (this.entityData.get(SIT) != s) this.entityData.set(SIT, s);
    }

    /**
     * Runs on both sides whenever synced data arrives, so a client that learns the kind later
     * still resizes the hitbox.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (KIND.equals(key)) {
            // The size follows the synced kind on the client too.
            this.refreshDimensions();
        }
    }

    /**
     * Children count as babies here, which also blocks merchant trading and drum calls for them.
     */
    @Override
    public boolean isBaby() {
        return kind() == CitizenKind.CHILD;
    }

    // --- identity & home ---------------------------------------------------------------------

    @Override
    protected Component getTypeName() {
        // The translation key ends in the kind's id, so each kind shows its own type name.
        return Component.translatable("entity.melmelix.wakandan_citizen." + kind().id);
    }

    public BlockPos home() { return home; }

    /**
     * Reads kind() at call time, so the looks must already be set for a merchant to get the
     * tighter 10-block restriction instead of 22.
     */
    public void setHome(BlockPos pos) {
        this.home = pos.immutable();
        // Merchants stay close to their stall; everyone else roams a little wider.
        this.restrictTo(home, kind() == CitizenKind.MERCHANT ? 10 : 22);
    }

    public void setNatural(boolean n) { this.natural = n; }

    public boolean natural() { return natural; }

    // --- brain -------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // Goals run in priority order: floating, panic and fleeing monsters come before daily
        // life, which in turn comes before drifting back inside the restriction, strolling and
        // looking around.
        life = new LifeGoal();
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.25D));
        this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Monster.class, 10f, 1.0D, 1.25D));
        this.goalSelector.addGoal(4, life);
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.8D));
        // The stroll is wrapped so that it never starts while riding or at night, which leaves the
        // night to the HOME activity.
        this.goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.55D) {
            @Override
            public boolean canUse() {
                // No aimless wandering at night.
                return !CitizenEntity.this.isPassenger() && !CitizenEntity.this.night() && super.canUse();
            }
        });
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Night runs from day-time 12800 up to but not including 23300 of each 24000-tick day; for
     * example, a day time of 36000 reduces to 12000, which is still day.
     */
    boolean night() {
        long t = this.level().getDayTime() % 24000L;
        return t >= 12800L && t < 23300L;
    }

    /** True when nothing is compelling this citizen, so another may draw them into a conversation. */
    boolean idle() {
        // A citizen is free only when alive, not riding, doing no life activity, not recently hurt
        // by a mob and not a royal guard; findPartner relies on this.
        return this.isAlive() && !this.isPassenger()
                && (life == null || life.act == LifeGoal.NONE)
                && this.getLastHurtByMob() == null
                && kind() != CitizenKind.ROYAL_GUARD;
    }

    @Override
    public void tick() {
        // From the second tick on, a server-side citizen without a home takes its current block as
        // home, which also applies the restriction radius.
        super.tick();
        // Citizens without a home adopt the first place they stand.
        if (!this.level().isClientSide && home == null && this.tickCount > 1) {
            setHome(this.blockPosition());
        }
    }

    @Override
    protected void customServerAiStep() {
        // Once the life goal is doing nothing, leftover sitting is cleared and a reactive gesture
        // counts down gestureHold before resetting; royal guards keep their gestures.
        super.customServerAiStep();
        boolean free = (life == null || life.act == LifeGoal.NONE);
        if (sitting() != SIT_NONE && free) setSitting(SIT_NONE);
        if (free && !(this instanceof RoyalGuardEntity) && gesture() != G_NONE) {
            if (--gestureHold <= 0) setGesture(G_NONE);
        }
        // Speech and drum calls run every server AI step, whatever the life goal is doing.
        chatter();
    }

    /**
     * Occasionally say a line when a player is near, and around dusk, next to a note block or
     * campfire, now and then sound the drum call.
     */
    private void chatter() {
        // Clears the line once its 90-tick display time runs out.
        if (sayTicks > 0 && --sayTicks == 0) this.entityData.set(SAY, 0);
        if (--nextSay <= 0) {
            // The next attempt comes 360 to 1059 AI steps later, whether or not a player is near.
            nextSay = 360 + this.random.nextInt(700);

            Player near = this.level().getNearestPlayer(this, 9.0D);
            if (near != null && !near.isSpectator() && this.getLastHurtByMob() == null
                    && this.getTarget() == null && this.isAlive()) {
                // The kind and whether the citizen is currently working both feed the choice of
                // line.
                int line = CitizenChatter.pick(kind(), gesture() == G_WORK, this.random);
                this.entityData.set(SAY, line);
                sayTicks = 90;
                // Glance at who they are talking to, so the line reads as addressed rather than at a wall.
                this.getLookControl().setLookAt(near, 20f, 20f);
            }
        }
        // The check runs once every 100 ticks, at tick 37 of each cycle; drumRest only counts down
        // on those checks, so a rest of 6 to 11 means about 600 to 1100 ticks before the same
        // citizen may drum again.
        if (this.tickCount % 100 == 37 && --drumRest <= 0 && !isBaby() && !kind().warrior()
                && kind() != CitizenKind.ROYAL_GUARD) {
            // The window from day-time 11800 to 13600 covers dusk; each eligible check then has a
            // 1-in-4 chance, provided a drum block is near.
            long t = this.level().getDayTime() % 24000L;
            if (t > 11800L && t < 13600L && this.random.nextInt(4) == 0 && nearDrum()) {
                drumRest = 6 + this.random.nextInt(6);
                this.level().playSound(null, getX(), getY(), getZ(), SiegeRegistry.DRUM_CALL.get(),
                        SoundSource.NEUTRAL, 1.4f, 0.9f + this.random.nextFloat() * 0.2f);
                setGesture(G_CHEER);
                // Fifty ticks of cheering, counted down only while the life goal is idle.
                gestureHold = 50;
            }
        }
    }

    /** A note block or campfire within a few blocks counts as a drum. */
    private boolean nearDrum() {
        // Scans a 9×3×9 box centred on the citizen, stopping at the first note block or campfire.
        BlockPos o = this.blockPosition();
        for (BlockPos q : BlockPos.betweenClosed(o.offset(-4, -1, -4), o.offset(4, 1, 4))) {
            BlockState s = this.level().getBlockState(q);
            if (s.is(Blocks.NOTE_BLOCK) || s.is(Blocks.CAMPFIRE)) return true;
        }
        return false;
    }

    /**
     * Rural citizens may sit on the ground during a chat: river, border, Jabari and child kinds,
     * plus plain citizens whose variant is 8 or higher.
     */
    private boolean rural() {
        CitizenKind k = kind();
        return k == CitizenKind.RIVER || k == CitizenKind.BORDER || k == CitizenKind.JABARI
                || k == CitizenKind.CHILD
                || (k == CitizenKind.CITIZEN && variant() >= 8);
    }

    /** The nearest job block around home (with some jitter), rescanned every so often. */
    private BlockPos workSpot() {
        // Merchants always work at home, without any scan.
        if (kind() == CitizenKind.MERCHANT) return home; // merchants mind their own stall
        // A cached spot is kept until 6000 ticks after the scan mark; after that, a rescan happens
        // as soon as game time has reached nextWorkScan.
        if (work != null && this.level().getGameTime() < nextWorkScan + 6000L) return work;
        if (home != null && this.level().getGameTime() >= nextWorkScan) {
            // Sets the next scan mark 1200 to 2399 ticks ahead before scanning, so a failed scan
            // is not retried on every call.
            nextWorkScan = this.level().getGameTime() + 1200L + this.random.nextInt(1200);
            BlockPos best = null;
            double bd = Double.MAX_VALUE;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Covers a 25×7×25 box around home, skipping unloaded chunks.
            for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) for (int dy = -3; dy <= 3; dy++) {
                p.set(home.getX() + dx, home.getY() + dy, home.getZ() + dz);
                if (!this.level().hasChunkAt(p)) continue;
                if (!jobBlock(this.level().getBlockState(p))) continue;
                // Vertical offset counts double, and 0 to 29 of noise lets nearly equal blocks win
                // in turn; for example, a bench 3 east and 1 up scores 9+2 plus noise, about the
                // same as one 3 away on the level.
                double d = dx * dx + dz * dz + dy * dy * 2 + this.random.nextInt(30);
                if (d < bd) { bd = d; best = p.immutable(); }
            }
            work = best;
            return work;
        }
        return work;
    }

    /**
     * Membership test used by workSpot to decide which blocks are places to work.
     */
    static boolean jobBlock(BlockState s) {
        // Workstations and household blocks that count as a place to work.
        return s.is(Blocks.CRAFTING_TABLE) || s.is(Blocks.BARREL) || s.is(Blocks.COMPOSTER)
                || s.is(Blocks.SMOKER) || s.is(Blocks.BLAST_FURNACE) || s.is(Blocks.LECTERN)
                || s.is(Blocks.CARTOGRAPHY_TABLE) || s.is(Blocks.FLETCHING_TABLE)
                || s.is(Blocks.SMITHING_TABLE) || s.is(Blocks.LOOM) || s.is(Blocks.GRINDSTONE)
                || s.is(Blocks.STONECUTTER) || s.is(Blocks.CAULDRON) || s.is(Blocks.ANVIL)
                || s.is(Blocks.BREWING_STAND) || s.is(Blocks.FURNACE) || s.is(Blocks.CHEST)
                || s.is(Blocks.BELL) || s.is(Blocks.FARMLAND) || s.is(Blocks.HAY_BLOCK)
                || s.is(Blocks.DECORATED_POT);
    }

    private BlockPos seat() {
        // Random samples around the citizen for a bottom stair or slab with two blocks of headroom.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos o = this.blockPosition();
        // Up to 48 tries in a 17×5×17 box centred on the citizen; null means no seat turned up
        // this time, and LifeGoal simply moves on to other choices.
        for (int i = 0; i < 48; i++) {
            p.set(o.getX() + this.random.nextInt(17) - 8,
                    o.getY() + this.random.nextInt(5) - 2,
                    o.getZ() + this.random.nextInt(17) - 8);
            if (!this.level().hasChunkAt(p)) continue;
            BlockState s = this.level().getBlockState(p);
            boolean bench = (s.getBlock() instanceof net.minecraft.world.level.block.StairBlock
                    && s.getValue(net.minecraft.world.level.block.StairBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.Half.BOTTOM)
                    || (s.getBlock() instanceof net.minecraft.world.level.block.SlabBlock
                            && s.getValue(net.minecraft.world.level.block.SlabBlock.TYPE)
                                    == net.minecraft.world.level.block.state.properties.SlabType.BOTTOM);
            if (bench && this.level().getBlockState(p.above()).isAir()
                    && this.level().getBlockState(p.above(2)).isAir()) return p.immutable();
        }
        return null;
    }

    /**
     * A candidate must be idle, already talking to this citizen, or this citizen's current
     * chatWith, and must match this citizen's child-or-adult status; one is then picked at random.
     */
    private CitizenEntity findPartner() {
        // Children talk with children, adults with adults; busy ones are left alone.
        java.util.List<CitizenEntity> near = this.level().getEntitiesOfClass(CitizenEntity.class,
                this.getBoundingBox().inflate(10, 3, 10), c -> c != this
                        && (c.idle() || c.chatWith == this || (chatWith != null && c == chatWith))
                        && (c.kind() == CitizenKind.CHILD) == (kind() == CitizenKind.CHILD));
        // Returns null when no candidate is in the 10-block horizontal, 3-block vertical range.
        return near.isEmpty() ? null : near.get(this.random.nextInt(near.size()));
    }

    /**
     * Single goal holding the daily routine; act records the activity, and idle() and
     * customServerAiStep read it to tell whether the citizen is free.
     */
    final class LifeGoal extends Goal {
        static final int NONE = 0, HOME = 1, WORK = 2, CHAT = 3, SIT = 4, PLAY = 5;

        /**
         * ticks is the time left in the activity, repath the steps until the next path request,
         * and swingIn the steps until the next work swing.
         */
        int act = NONE, ticks, repath, swingIn;
        /**
         * Game time before which canUse will not pick a fresh activity.
         */
        long nextTry;
        BlockPos dest;
        CitizenEntity partner;
        /**
         * Whether this chat may end with the citizen sitting on the ground.
         */
        boolean ground;

        /**
         * Claims movement and looking, so lower goals that need them, such as stroll and
         * look-around, cannot run alongside it.
         */
        LifeGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            // Riding, having no home, having a target or having been hurt by a mob all rule out
            // daily life, leaving room for panic and avoidance.
            if (isPassenger() || home == null || getTarget() != null || getLastHurtByMob() != null) return false;
            long now = level().getGameTime();

            if (night()) {
                // Natural residents (merchants aside) take no part at night; settled ones go home.
                if (natural && kind() != CitizenKind.MERCHANT) return false;
                // The HOME tick count is never decremented, so the activity lasts until dawn or an
                // interruption.
                act = HOME;
                dest = home;
                ticks = 400;
                return true;
            }

            // A conversation in progress outranks fresh ideas.
            if (chatWith != null && chatWith.isAlive() && now < chatUntil
                    && distanceToSqr(chatWith) < 14 * 14) {
                // This branch is how a citizen chosen by another's findPartner joins in: the
                // initiator wrote chatWith and chatUntil on it.
                act = CHAT;
                partner = chatWith;
                ticks = (int) (chatUntil - now);
                // Sitting on the ground is re-rolled each time the chat is resumed: a rural
                // citizen has a 1-in-3 chance.
                ground = rural() && random.nextInt(3) == 0;
                return true;
            }
            // Reached only when the recorded conversation is over, its partner is dead or it is
            // more than 14 blocks away, so the stale link is dropped.
            chatWith = null;

            if (now < nextTry) return false;
            // Fresh ideas are rolled at most every 60 to 199 ticks.
            nextTry = now + 60L + random.nextInt(140);

            float f = random.nextFloat();
            CitizenKind k = kind();
            if (k == CitizenKind.CHILD) {
                // Children never stand to work; they play.
                if (f < 0.55f) { act = PLAY; ticks = 300 + random.nextInt(400); dest = null; return true; }
            } else {
                // Merchants try to work on 85% of rolls, others on 40%; a null work spot falls
                // through to the second roll.
                BlockPos w = f < (k == CitizenKind.MERCHANT ? 0.85f : 0.4f) ? workSpot() : null;
                if (w != null) { act = WORK; dest = w; ticks = 300 + random.nextInt(500); return true; }
            }

            // Second roll: below 0.45 look for a partner, from 0.45 up to 0.7 look for a seat,
            // otherwise do nothing this time.
            f = random.nextFloat();
            if (f < 0.45f) {
                CitizenEntity p = findPartner();
                if (p != null) {
                    act = CHAT;
                    partner = p;
                    ticks = 200 + random.nextInt(300);
                    ground = rural() && random.nextInt(3) == 0;
                    // Both sides know they're talking, so they turn toward each other.
                    if (p.chatWith == null) { p.chatWith = CitizenEntity.this; p.chatUntil = now + ticks + 20; }
                    return true;
                }
            } else if (f < 0.7f) {
                BlockPos s = seat();
                if (s != null) { act = SIT; dest = s; ticks = 300 + random.nextInt(500); return true; }
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Any activity ends when its time is used up or the citizen starts riding, targeting
            // or being hurt.
            if (ticks <= 0 || isPassenger() || getTarget() != null || getLastHurtByMob() != null) return false;
            if (act == HOME) return night(); // wake up at dawn
            if (night()) return false;       // everything else ends at nightfall
            // Chatting continues up to 16 blocks, a looser limit than the 14 needed to resume a
            // recorded chat.
            if (act == CHAT) return partner != null && partner.isAlive() && distanceToSqr(partner) < 16 * 16;
            return true;
        }

        @Override
        public void start() {
            // A zero repath makes the first walkTo request a path at once, and the first work
            // swing comes 20 steps after arrival.
            repath = 0;
            swingIn = 20;
        }

        @Override
        public void stop() {
            // Resets gesture and seat at once and waits 80 to 279 ticks before the next try, so
            // citizens pause between activities.
            act = NONE;
            partner = null;
            dest = null;
            setGesture(G_NONE);
            setSitting(SIT_NONE);
            getNavigation().stop();
            nextTry = level().getGameTime() + 80 + random.nextInt(200);
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        /**
         * Returns true once within the given distance, stopping navigation; otherwise it
         * re-requests a path every 30 to 49 steps, or sooner if the current path has finished.
         */
        private boolean walkTo(Vec3 to, double near, double speed) {
            double d = position().distanceToSqr(to);
            if (d <= near * near) {
                getNavigation().stop();
                return true;
            }
            if (--repath <= 0 || getNavigation().isDone()) {
                repath = 30 + random.nextInt(20);
                getNavigation().moveTo(to.x, to.y, to.z, speed);
            }
            return false;
        }

        @Override
        public void tick() {
            // Every activity except HOME uses up its time; HOME ends only through
            // canContinueToUse.
            if (act != HOME) ticks--;
            switch (act) {
                case HOME -> {
                    // Arrival counts within 1.6 blocks of the centre of the home block's floor;
                    // after that the citizen only glances about, about once per 200 ticks.
                    if (walkTo(Vec3.atBottomCenterOf(home), 1.6D, 0.65D)) {
                        setGesture(G_NONE);
                        // Now and then glance around.
                        if (random.nextInt(200) == 0) {
                            getLookControl().setLookAt(getX() + random.nextGaussian() * 4, getEyeY(),
                                    getZ() + random.nextGaussian() * 4);
                        }
                    }
                }
                case WORK -> {
                    // Merchants stand closer to their stall (1.5 blocks) than other workers to
                    // their bench (2.2 blocks).
                    double stand = kind() == CitizenKind.MERCHANT ? 1.5D : 2.2D;
                    if (walkTo(Vec3.atBottomCenterOf(dest), stand, 0.6D)) {
                        getLookControl().setLookAt(dest.getX() + 0.5D, dest.getY() + 0.8D, dest.getZ() + 0.5D);
                        // Merchants turn to a visitor, waving now and then and listening the rest of the time.
                        Player p = kind() == CitizenKind.MERCHANT ? level().getNearestPlayer(CitizenEntity.this, 6.0D) : null;
                        if (p != null && !p.isSpectator()) {
                            getLookControl().setLookAt(p, 30f, 30f);
                            // The wave fills 30 of every 160 ticks of the countdown, and the
                            // merchant listens the rest of the time.
                            setGesture(ticks % 160 < 30 ? G_WAVE : G_LISTEN);
                        } else {
                            setGesture(G_WORK);
                            // The hands keep working at the bench on their own.
                            if (--swingIn <= 0) {
                                swingIn = 18 + random.nextInt(24);
                                swing(InteractionHand.MAIN_HAND);
                            }
                        }
                    } else {
                        // Still walking to the spot, so no work gesture yet.
                        setGesture(G_NONE);
                    }
                }
                case CHAT -> {
                    // A missing partner ends the chat by zeroing the time, which canContinueToUse
                    // then sees.
                    if (partner == null) { ticks = 0; return; }
                    double d = distanceTo(partner);
                    // Beyond 2.6 blocks a standing citizen walks closer, re-pathing every 20
                    // steps; a seated one stays put even if the partner drifts off.
                    if (d > 2.6D && sitting() == SIT_NONE) {
                        // Close in until they are side by side.
                        if (--repath <= 0 || getNavigation().isDone()) {
                            repath = 20;
                            getNavigation().moveTo(partner, 0.6D);
                        }
                        setGesture(G_NONE);
                    } else {
                        getNavigation().stop();
                        // Square up to the other one.
                        getLookControl().setLookAt(partner, 30f, 30f);
                        // Sits on the ground only when the roll allowed it and the two are within
                        // 3.2 blocks.
                        if (ground && sitting() == SIT_NONE && d < 3.2D) setSitting(SIT_GROUND);
                        // Speaking and listening swap every 50 ticks, with the entity id shifting
                        // the phase.
                        boolean talking = (tickCount / 50 + getId()) % 2 == 0;
                        // A border citizen who is listening may start a reveal with a 1-in-900
                        // chance per tick, and keeps revealing until a 1-in-30 roll ends it.
                        setGesture(talking ? G_TALK
                                : (kind() == CitizenKind.BORDER && random.nextInt(900) == 0) ? G_REVEAL
                                : gesture() == G_REVEAL && random.nextInt(30) != 0 ? G_REVEAL
                                : G_LISTEN);
                    }
                }
                case SIT -> {
                    if (sitting() == SIT_NONE) {
                        // Aims at the centre of the seat block, half a block up, which is where
                        // the bottom slab or stair surface sits.
                        Vec3 to = new Vec3(dest.getX() + 0.5D, dest.getY() + 0.5D, dest.getZ() + 0.5D);
                        if (walkTo(to, 1.1D, 0.6D)) {
                            // If the seat was broken while the citizen walked there, the activity
                            // ends.
                            if (level().getBlockState(dest).isAir()) { ticks = 0; return; }
                            // Settle exactly onto the seat.
                            moveTo(dest.getX() + 0.5D, dest.getY() + 0.5D, dest.getZ() + 0.5D,
                                    getYRot(), getXRot());
                            setSitting(SIT_BENCH);
                        }
                    } else {
                        getNavigation().stop();
                        // Keeps only vertical motion, so a seated citizen does not slide while
                        // gravity still applies.
                        setDeltaMovement(getDeltaMovement().multiply(0.0D, 1.0D, 0.0D));
                        // About once per 160 ticks, a seated citizen toggles between no gesture
                        // and listening.
                        if (random.nextInt(160) == 0) setGesture(gesture() == G_NONE ? G_LISTEN : G_NONE);
                    }
                }
                case PLAY -> {
                    // Picks a new run target when there is none, when within √2 blocks of the old
                    // one, or when the path has ended.
                    if (dest == null || position().distanceToSqr(Vec3.atBottomCenterOf(dest)) < 2.0D
                            || getNavigation().isDone()) {
                        // A wander point near home, or another child to run to.
                        java.util.List<CitizenEntity> kids = level().getEntitiesOfClass(CitizenEntity.class,
                                getBoundingBox().inflate(12, 3, 12),
                                c -> c != CitizenEntity.this && c.kind() == CitizenKind.CHILD);
                        // With another child within 12 blocks, half the time the target is that
                        // child's current block; otherwise it is a point up to 7 blocks from home
                        // on each horizontal axis.
                        if (!kids.isEmpty() && random.nextBoolean()) {
                            CitizenEntity k = kids.get(random.nextInt(kids.size()));
                            dest = k.blockPosition();
                        } else {
                            dest = home.offset(random.nextInt(15) - 7, 0, random.nextInt(15) - 7);
                        }
                        // One run in three starts with a cheer.
                        setGesture(random.nextInt(3) == 0 ? G_CHEER : G_NONE);
                        getNavigation().moveTo(dest.getX() + 0.5D, dest.getY(), dest.getZ() + 0.5D, 0.9D);
                    }
                }
                // An unknown activity ends at once.
                default -> ticks = 0;
            }
        }
    }

    // --- barter ------------------------------------------------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand or dead interactions fall back to the default handling.
        if (hand != InteractionHand.MAIN_HAND || !this.isAlive()) return super.mobInteract(player, hand);
        // Only adult merchants trade; the menu opens only for a server player, while both sides
        // report success.
        if (kind() == CitizenKind.MERCHANT && !isBaby()) {
            if (player instanceof ServerPlayer sp) {
                getNavigation().stop();
                getLookControl().setLookAt(player, 30f, 30f);
                // The session is kept between clicks and rebuilt only when missing or reported
                // stale.
                if (trade == null || trade.stale(level())) {
                    trade = CitizenTrades.session(this);
                }
                trade.open(sp, getDisplayName());
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Anyone else simply pauses to say hello.
        if (!level().isClientSide) {
            // Other citizens wave for 40 ticks; gestureHold is counted down in customServerAiStep
            // only while the life goal is idle.
            getLookControl().setLookAt(player, 30f, 30f);
            setGesture(G_WAVE);
            gestureHold = 40;
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // --- defence & lifecycle -----------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Alerts go out only for hits that landed, and only for living attackers that are not
        // citizens, so blows between citizens raise no alarm.
        boolean hit = super.hurt(source, amount);
        if (hit && !level().isClientSide) {
            Entity e = source.getEntity();
            if (e instanceof LivingEntity attacker && !(attacker instanceof CitizenEntity)) {
                PeopleEvents.alert(this, attacker);
            }
        }
        return hit;
    }

    /**
     * The two overrides together let unnamed natural residents despawn when no player is near,
     * while placed citizens keep the default persistence.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // Natural residents may despawn, unless they have been named.
        return natural && !this.hasCustomName();
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Natural residents never ask to persist on their own.
        return !natural && super.requiresCustomPersistence();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // When a natural resident is discarded, take the mount it was given along with it.
        if (reason == Entity.RemovalReason.DISCARDED && natural
                && this.getVehicle() != null
                && this.getVehicle().getTags().contains("melmelix_wakanda_mount")) {
            Entity horse = this.getVehicle();
            this.stopRiding();
            horse.discard();
        }
        // Runs for every removal reason, after any mount handling.
        super.remove(reason);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType type, SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, type, data);
        // Skipped when looks were already fixed, for example by setLook before spawning or by
        // loading saved data.
        if (!looksSet) {
            CitizenPick.Pick p = CitizenSpawns.pickAt(level.getLevel(), this.blockPosition(), null, this.random.nextLong());
            // A royal guard pick is turned into a plain citizen with a random variant from 0 to 7;
            // any other pick keeps both its kind and its variant.
            CitizenKind k = p.kind() == CitizenKind.ROYAL_GUARD ? CitizenKind.CITIZEN : p.kind();
            setLook(k, k == p.kind() ? p.variant() : this.random.nextInt(8));
        }
        return out;
    }

    @Override
    protected SoundEvent getAmbientSound() { return null; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PLAYER_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The kind is stored by id and the variant already normalised; the home is written only
        // when set.
        tag.putString("Kind", kind().id);
        tag.putInt("Variant", variant());
        tag.putBoolean("Natural", natural);
        if (home != null) tag.putIntArray("Home", new int[] { home.getX(), home.getY(), home.getZ() });
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        CitizenKind k = CitizenKind.byId(tag.getString("Kind"));
        // An unknown or missing kind id leaves the default look and leaves looksSet false, so
        // finalizeSpawn may still roll one.
        if (k != null) setLook(k, tag.getInt("Variant"));
        natural = tag.getBoolean("Natural");
        int[] h = tag.getIntArray("Home");
        // Home is restored only from a three-element array; without one, tick adopts the current
        // block later.
        if (h.length == 3) setHome(new BlockPos(h[0], h[1], h[2]));
    }
}
