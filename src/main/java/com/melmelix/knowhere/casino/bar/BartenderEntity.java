package com.melmelix.knowhere.casino.bar;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.knowhere.casino.props.BarSinkBlock;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bartender behind the casino bar. While there are orders he mixes or draws them one drink at a
 * time and slides each glass to the player; when there are none he stands at his post, wipes, and
 * now and then walks to the sink to rinse.
 * <p>
 * He is a talker too, and cannot be pushed, leashed or hurt except by damage that bypasses
 * invulnerability.
 */
public class BartenderEntity extends PathfinderMob implements Talker {
    // --- data ---------------------------------------------------------------------------------
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACT =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACT_T0 =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACT_LEN =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    /**
     * What is in his hands, as one number: 0 nothing, 1 shaker, 2..4 a bottle, 10+ a glass of the
     * drink with that index.
     */
    private static final EntityDataAccessor<Integer> PROP_MAIN =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PROP_OFF =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);
    /** Which flourish a trick or toss gets. */
    private static final EntityDataAccessor<Integer> TRICK =
            SynchedEntityData.defineId(BartenderEntity.class, EntityDataSerializers.INT);

    // --- actions (what the model does) --------------------------------------------------------
    public static final int ACT_IDLE = 0;
    public static final int ACT_WALK = 1;
    public static final int ACT_REACH = 2;
    public static final int ACT_FLIP = 3;
    public static final int ACT_POUR = 4;
    public static final int ACT_SHAKE = 5;
    public static final int ACT_TOSS = 6;
    public static final int ACT_STRAIN = 7;
    public static final int ACT_SLIDE = 8;
    public static final int ACT_WIPE = 9;
    public static final int ACT_TAP = 10;
    /** Rinsing at the sink. */
    public static final int ACT_RINSE = 11;
    /** Pouring into the well. */
    public static final int ACT_WELL = 12;

    /** How many looks the bartenders wear. */
    public static final int LOOKS = 9;

    public static final int PROP_NONE = 0;
    public static final int PROP_SHAKER = 1;
    public static final int PROP_BOTTLE = 1;
    public static final int PROP_DRINK = 10;

    // --- the script ---------------------------------------------------------------------------
    /** Per step: the act it plays and its length in ticks. */
    private static final int[][] STEPS = {
            {ACT_WALK, 50},  {ACT_REACH, 14},  {ACT_WALK, 50},    {ACT_FLIP, 22},
            {ACT_WELL, 28},  {ACT_SHAKE, 30},  {ACT_TOSS, 22},    {ACT_STRAIN, 22},
            {ACT_SLIDE, 14}, {ACT_WALK, 60},   {ACT_TAP, 40}
    };
    private static final int S_TO_SHELF = 0, S_REACH = 1, S_BACK = 2;
    private static final int S_TRICK = 3, S_POUR = 4, S_SHAKE = 5, S_TOSS = 6, S_STRAIN = 7, S_SLIDE = 8;
    private static final int S_TO_TAP = 9, S_TAP = 10;

    /** Cocktail glass: go to the shelf, reach, walk back, flourish, pour, shake, toss, strain, slide. */
    private static final int[] COCKTAIL = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /** Draught: walk to the tap, pull, walk back, slide. */
    private static final int[] DRAUGHT = {9, 10, 2, 8};

    /** Chores he does while waiting for someone to order. */
    private static final int C_NONE = 0, C_TO_SINK = 1, C_RINSE = 2, C_BACK = 3;

    /**
     * A player's order: the drinks are made in list order, and one glass is slid per drink.
     */
    public record Order(UUID player, List<BarDrink> drinks) {}

    // --- state --------------------------------------------------------------------------------
    /** Which of the bar's stations he works; -1 for none. */
    private int station = -1;

    private final Deque<Order> queue = new ArrayDeque<>();
    private Order current;
    private int drinkIndex;
    /** The step the current drink is on, and how long it has run -- across ticks, not frames. */
    private int step = -1;
    private int stepTick;
    /** The action list the current drink is running -- see {@link #COCKTAIL} and {@link #DRAUGHT}. */
    private int[] plan = COCKTAIL;
    private int planAt;
    /** The chore he is between, and how long it has run. */
    private int chore = C_NONE;
    private int choreTick;
    /** Idle rounds so far; every third one sends him to rinse. */
    private int idleCount;
    /** Who he is looking at between orders, and until when. */
    private int attendId = -1;
    private long attendUntil;
    private int idleWait = 200;

    public BartenderEntity(EntityType<? extends BartenderEntity> type, Level level) {
        super(type, level);
        // Never despawns.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(ACT, ACT_IDLE);
        builder.define(ACT_T0, 0);
        builder.define(ACT_LEN, 20);
        builder.define(PROP_MAIN, PROP_NONE);
        builder.define(PROP_OFF, PROP_NONE);
        builder.define(TRICK, 0);
    }

    /** His only goal is looking at players, and only while he is not busy. */
    @Override
    protected void registerGoals() {
        // Priority 8 puts this goal below anything else the base mob adds.
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F) {
            @Override
            public boolean canUse() {
                return !BartenderEntity.this.busy() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !BartenderEntity.this.busy() && super.canContinueToUse();
            }
        });
    }

    private boolean busy() {
        // Busy means making an order or attending to someone. This blocks the look goal so it
        // can't fight face() and setLookAt.
        return current != null || level().getGameTime() < attendUntil;
    }

    // --- appearance ---------------------------------------------------------------------------
    public int variant() {
        return entityData.get(VARIANT);
    }

    public void setVariant(int v) {
        // floorMod keeps the look in 0..8 even for negative input, e.g. -1 becomes 8.
        entityData.set(VARIANT, Math.floorMod(v, LOOKS));
        // Named after his look.
        setCustomName(Component.translatable("entity.melmelix.bartender." + Math.floorMod(v, LOOKS)));
    }

    public int station() {
        return station;
    }

    public void setStation(int s) {
        this.station = s;
    }

    // --- the model's reads --------------------------------------------------------------------
    public int act() {
        return entityData.get(ACT);
    }

    /** Ticks into the current act, interpolated -- this is what the pose functions sweep over. */
    public float actTime(float partial) {
        // Game time is cast to int here just as when ACT_T0 was stored, so the difference stays
        // consistent even after the long wraps.
        return ((int) level().getGameTime() - entityData.get(ACT_T0)) + partial;
    }

    /** 0..1 through the current act. */
    public float actProgress(float partial) {
        // Math.max guards against a zero length, which setAct already prevents.
        return Mth.clamp(actTime(partial) / Math.max(1, entityData.get(ACT_LEN)), 0.0F, 1.0F);
    }

    public int propMain() {
        return entityData.get(PROP_MAIN);
    }

    public int propOff() {
        return entityData.get(PROP_OFF);
    }

    public int trick() {
        return entityData.get(TRICK);
    }

    /**
     * A prop id as the item it means. A {@code >= PROP_DRINK} id is a glass of the drink with that
     * index.
     */
    public static ItemStack propStack(int prop) {
        if (prop >= PROP_DRINK) {
            // An index with no drink gives an empty stack, so the model draws nothing.
            BarDrink d = BarDrink.byIndex(prop - PROP_DRINK);
            return d == null ? ItemStack.EMPTY : BarRegistry.drinkStack(d);
        }
        return switch (prop) {
            case PROP_SHAKER -> new ItemStack((ItemLike) BarRegistry.SHAKER.get());
            case 2 -> new ItemStack((ItemLike) BarRegistry.BOTTLE_AMBER.get());
            case 3 -> new ItemStack((ItemLike) BarRegistry.BOTTLE_GREEN.get());
            case 4 -> new ItemStack((ItemLike) BarRegistry.BOTTLE_VIOLET.get());
            default -> ItemStack.EMPTY;
        };
    }

    private void setAct(int act, int len) {
        entityData.set(ACT, act);
        entityData.set(ACT_T0, (int) level().getGameTime());
        entityData.set(ACT_LEN, Math.max(1, len));
    }

    private void props(int main, int off) {
        entityData.set(PROP_MAIN, main);
        entityData.set(PROP_OFF, off);
    }

    // --- orders -------------------------------------------------------------------------------
    /** Is this player already party to an order here? */
    public boolean serving(UUID player) {
        if (current != null && current.player().equals(player)) {
            return true;
        }
        for (Order o : queue) {
            if (o.player().equals(player)) {
                return true;
            }
        }
        return false;
    }

    /** How many orders he has in hand, the one being made included. */
    public int ahead() {
        return queue.size() + (current == null ? 0 : 1);
    }

    /**
     * How many orders come before this player's. Zero means the drinks are coming now.
     */
    public int aheadOf(UUID player) {
        // If the player has no order here, this returns the total number of orders, as if theirs
        // were last.
        if (current != null && current.player().equals(player)) {
            return 0;
        }
        int n = current == null ? 0 : 1;
        for (Order o : queue) {
            if (o.player().equals(player)) {
                return n;
            }
            n++;
        }
        return n;
    }

    /** Queue an order behind the others. */
    public void enqueue(Order order) {
        queue.add(order);
    }

    // --- the routine --------------------------------------------------------------------------
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && level() instanceof ServerLevel server) {
            serverTick(server);
        }
    }

    private void serverTick(ServerLevel server) {
        // Look up his station every tick; without one he does nothing.
        BarSpots.Station st = MirageMode.station(this, BarSpots.station(station));
        // With no station, nothing runs at all: no queue, no idle, no step timers. Orders simply
        // wait.
        if (st == null) {
            return;
        }
        long now = server.getGameTime();

        // He takes a new order only once the last one is finished. A waiting order also cancels
        // any chore he is in the middle of, and he starts on it at once.
        if (current == null && !queue.isEmpty()) {
            current = queue.poll();
            drinkIndex = 0;
            chore = C_NONE;
            startDrink(server, st);
        }

        if (current == null) {
            idle(server, st, now);
            return;
        }
        // stepTick is reset to 0 by begin() and raised here before run(), so run() sees 1..len.
        // That makes checks like stepTick == len / 2 fire exactly once per step.
        stepTick++;
        run(server, st);
    }

    /**
     * Nobody to serve: keep to his post, wipe now and then, and every so often go rinse at the sink.
     */
    private void idle(ServerLevel server, BarSpots.Station st, long now) {
        if (chore != C_NONE) {
            chore(server, st);
            return;
        }

        // Stay behind the counter; if he is far off, snap straight back.
        double d = distanceToSqr(st.post());
        // 24 * 24 is 576, meaning more than 24 blocks away: he teleports instead of pathing. 0.09
        // is 0.3 blocks squared, the tolerance for being at his post.
        if (d > 24 * 24) {
            moveTo(st.post().x, st.post().y, st.post().z, st.yaw(), 0);
        } else if (d > 0.09) {
            // Only re-path once the last path is done; when close, just step into place.
            if (getNavigation().isDone()) {
                // Within 1.5 blocks he just snaps into place, since a path that short tends to
                // overshoot or jitter.
                if (d < 1.5 * 1.5) {
                    moveTo(st.post().x, st.post().y, st.post().z, st.yaw(), 0);
                } else {
                    getNavigation().moveTo(st.post().x, st.post().y, st.post().z, 0.7);
                }
            }
            if (distanceToSqr(st.post()) > 0.09) {
                if (act() != ACT_WALK) {
                    setAct(ACT_WALK, 20);
                }
                return;
            }
        }

        if (now < attendUntil) {
            Entity t = server.getEntity(attendId);
            if (t != null) {
                getLookControl().setLookAt(t, 30.0F, 30.0F);
            }
        } else if (getNavigation().isDone()) {
            face(st.yaw());
        }

        // Let a wipe run to its end.
        if (act() == ACT_WIPE && actProgress(0) < 1) {
            return;
        }
        // Back to idle with empty hands.
        if (act() != ACT_IDLE) {
            setAct(ACT_IDLE, 20);
            props(PROP_NONE, PROP_NONE);
        }

        // The wait only counts down while he stands at his post and isn't wiping. It also holds
        // while he is attending to someone.
        if (--idleWait > 0 || now < attendUntil) {
            return;
        }
        // The next wait is 160 to 399 ticks.
        idleWait = 160 + random.nextInt(240);
        // Every third idle round is a rinse and the rest are wipes. idleCount is never reset, so
        // the count carries across orders.
        if (++idleCount % 3 == 0) {
            beginChore(C_TO_SINK, st);
        } else {
            setAct(ACT_WIPE, 60);
        }
    }

    private void beginChore(int c, BarSpots.Station st) {
        chore = c;
        choreTick = 0;
        switch (c) {
            case C_TO_SINK -> {
                props(PROP_NONE, PROP_NONE);
                setAct(ACT_WALK, 60);
                getNavigation().moveTo(st.sink().x, st.sink().y, st.sink().z, 0.7);
            }
            case C_RINSE -> {
                face(st.sinkYaw());
                setAct(ACT_RINSE, 60);
                if (level() instanceof ServerLevel server) {
                    // The sink runs for 56 ticks, just inside the 60-tick rinse.
                    BarSinkBlock.run(server, st.sinkBlock(), 56);
                    sound(server, BarRegistry.CLINK.get(), 0.4F, 1.25F);
                }
            }
            case C_BACK -> {
                setAct(ACT_WALK, 60);
                getNavigation().moveTo(st.post().x, st.post().y, st.post().z, 0.7);
            }
            default -> setAct(ACT_IDLE, 20);
        }
    }

    /** Runs the current chore: walking to the sink, rinsing, and walking back to his post. */
    private void chore(ServerLevel server, BarSpots.Station st) {
        choreTick++;
        switch (chore) {
            case C_TO_SINK, C_BACK -> {
                Vec3 to = chore == C_TO_SINK ? st.sink() : st.post();
                double dx = to.x - getX(), dz = to.z - getZ();
                // Arrival is tested on x and z only. He counts as there within 0.3 blocks, or
                // within 1 block once the navigator has given up. Otherwise he gives up after 60
                // ticks.
                boolean there = dx * dx + dz * dz < 0.09
                        || (getNavigation().isDone() && dx * dx + dz * dz < 1.0);
                if (!there && choreTick < 60) {
                    return;
                }
                getNavigation().stop();
                // He snaps to the target's x and z but keeps his own y, so uneven pathing can't
                // lift him or sink him into the floor.
                moveTo(to.x, getY(), to.z, getYRot(), 0);
                if (chore == C_TO_SINK) {
                    beginChore(C_RINSE, st);
                } else {
                    chore = C_NONE;
                    face(st.yaw());
                    setAct(ACT_IDLE, 20);
                }
            }
            case C_RINSE -> {
                face(st.sinkYaw());
                // A clink of glass now and again while rinsing.
                if (choreTick % 12 == 6) {
                    sound(server, BarRegistry.CLINK.get(), 0.25F, 1.4F);
                }
                if (choreTick >= 60) {
                    beginChore(C_BACK, st);
                }
            }
            default -> chore = C_NONE;
        }
    }

    /** Does this drink come off the tap? Keyed on the id. */
    static boolean draught(BarDrink d) {
        String id = d.id();
        return id.endsWith("_lager") || id.endsWith("_ale") || id.endsWith("_stout");
    }

    /** Begin a drink: choose its action list, then open on the first step. */
    private void startDrink(ServerLevel server, BarSpots.Station st) {
        // A drink counts as a draught only by its id suffix. Anything else runs the full cocktail
        // plan.
        plan = draught(current.drinks().get(drinkIndex)) ? DRAUGHT : COCKTAIL;
        planAt = 0;
        begin(server, st, plan[0]);
    }

    /** Enter one step: set the act, the props and the sound of the step -- once. */
    private void begin(ServerLevel server, BarSpots.Station st, int s) {
        step = s;
        stepTick = 0;
        int act = STEPS[s][0];
        setAct(act, STEPS[s][1]);

        BarDrink drink = current.drinks().get(drinkIndex);
        switch (s) {
            case S_TO_SHELF -> {
                props(PROP_NONE, PROP_NONE);
                getNavigation().moveTo(st.shelf().x, st.shelf().y, st.shelf().z, 0.75);
            }
            case S_REACH -> {
                face(st.shelfYaw());
            }
            case S_BACK -> {
                getNavigation().moveTo(st.post().x, st.post().y, st.post().z, 0.75);
            }
            case S_TRICK -> {
                // Alternate the flourish from one drink to the next.
                entityData.set(TRICK, drinkIndex % 2);
                props(PROP_BOTTLE + drink.bottle(), PROP_SHAKER);
                sound(server, BarRegistry.TOSS.get(), 0.7F, 1.0F);
            }
            case S_POUR -> {
                props(PROP_BOTTLE + drink.bottle(), PROP_NONE);
                sound(server, BarRegistry.POUR.get(), 0.8F, 1.0F);
            }
            case S_STRAIN -> {
                // Shaker in the main hand, the glass in the off hand.
                props(PROP_BOTTLE, PROP_DRINK + drink.ordinal());
                sound(server, BarRegistry.POUR.get(), 0.6F, 1.35F);
            }
            case S_SHAKE -> {
                props(PROP_SHAKER, PROP_NONE);
                sound(server, BarRegistry.SHAKE.get(), 0.9F, 1.0F);
            }
            case S_TOSS -> {
                // A random flourish for the toss.
                entityData.set(TRICK, random.nextInt(2));
                sound(server, BarRegistry.TOSS.get(), 0.7F, 1.15F);
            }
            case S_SLIDE -> {
                // Only the glass, in the off hand.
                props(PROP_NONE, PROP_DRINK + drink.ordinal());
            }
            case S_TO_TAP -> {
                props(PROP_NONE, PROP_NONE);
                getNavigation().moveTo(st.tap().x, st.tap().y, st.tap().z, 0.75);
            }
            case S_TAP -> {
                face(st.tapYaw());
                // The glass in the off hand, held under the tap.
                props(PROP_NONE, PROP_DRINK + drink.ordinal());
                sound(server, BarRegistry.POUR.get(), 0.8F, 0.8F);
            }
            default -> {
                // nothing to enter with; run() will turn him toward the counter
            }
        }
    }

    private void run(ServerLevel server, BarSpots.Station st) {
        BarDrink drink = current.drinks().get(drinkIndex);
        int len = STEPS[step][1];

        switch (step) {
            case S_TO_SHELF, S_BACK, S_TO_TAP -> {
                Vec3 to = step == S_TO_SHELF ? st.shelf() : step == S_TO_TAP ? st.tap() : st.post();
                double dx = to.x - getX(), dz = to.z - getZ();
                boolean there = dx * dx + dz * dz < 0.09
                        || (getNavigation().isDone() && dx * dx + dz * dz < 1.0);
                // A walk that can't reach its spot still ends when the step's length runs out,
                // e.g. after 50 ticks for S_TO_SHELF. He is then teleported onto the spot, so the
                // script never stalls on pathing.
                if (there || stepTick >= len) {
                    // Arrived or out of time: stop and snap onto the spot.
                    getNavigation().stop();
                    moveTo(to.x, getY(), to.z, getYRot(), 0);
                    next(server, st);
                }
                return;
            }

            case S_REACH -> {
                face(st.shelfYaw());
                // The bottle comes into his hand halfway through the reach.
                if (stepTick == len / 2) {
                    props(PROP_BOTTLE + drink.bottle(), PROP_NONE);
                }
            }

            case S_POUR -> {
                face(st.yaw());
                // Pour from the bottle in his hand into the well.
                if (stepTick > 4 && stepTick < len - 4) {
                    float yaw = getYRot() * Mth.DEG_TO_RAD;
                    // The hand is 0.5 blocks ahead of him, 0.12 blocks to the side and 1.32 up,
                    // measured from his current yaw.
                    Vec3 hand = new Vec3(getX() - Mth.sin(yaw) * 0.5 - Mth.cos(yaw) * 0.12,
                            getY() + 1.32, getZ() + Mth.cos(yaw) * 0.5 - Mth.sin(yaw) * 0.12);
                    streamTo(server, drink.color(), hand, st.well());
                }
            }

            case S_SHAKE -> {
                face(st.yaw());
            }

            case S_TOSS -> {
                face(st.yaw());
            }

            case S_STRAIN -> {
                // Strain from the shaker down into the glass.
                face(st.yaw());
                if (stepTick > 4 && stepTick < len - 3) {
                    stream(server, drink.color(), -0.12, 1.50, 0.16, 1.08);
                }
            }

            case S_SLIDE -> {
                face(st.yaw());
                // Halfway through, send the glass sliding across the counter to the player.
                if (stepTick == len / 2) {
                    props(PROP_NONE, PROP_NONE);
                    ServerPlayer p = server.getServer().getPlayerList().getPlayer(current.player());
                    Vec3 from = BarSpots.counterFront(server, st);
                    Vec3 to = MirageMode.slideTarget(this, server, st, p);
                    server.addFreshEntity(BarGlassEntity.slide(server, BarRegistry.drinkStack(drink), from, to, current.player()));
                    sound(server, BarRegistry.SLIDE.get(), 0.8F, 1.0F);
                }
            }

            case S_TAP -> {
                face(st.tapYaw());
                // The stream runs from the spout straight down into the glass.
                if (stepTick > 6 && stepTick < len - 6) {
                    float yaw = st.tapYaw() * Mth.DEG_TO_RAD;
                    // The spout sits 1.04 blocks out from the tap along the tap's yaw and 1.32 up.
                    // The stream falls 0.32 blocks.
                    Vec3 spout = st.tap().add(-Mth.sin(yaw) * 1.04, 1.32, Mth.cos(yaw) * 1.04);
                    streamTo(server, drink.color(), spout, spout.add(0, -0.32, 0));
                }
                if (stepTick == len - 8) {
                    sound(server, BarRegistry.CLINK.get(), 0.4F, 1.1F);
                }
            }

            default -> face(st.yaw());
        }

        if (stepTick >= len) {
            next(server, st);
        }
    }

    /** Advance the drink's action list; when it runs out, this drink is in the glass. */
    private void next(ServerLevel server, BarSpots.Station st) {
        // A plan is a list of indexes into STEPS. DRAUGHT reuses S_BACK and S_SLIDE, so the tap
        // walk, the walk back and the slide share code with cocktails.
        if (planAt + 1 < plan.length) {
            begin(server, st, plan[++planAt]);
        } else if (++drinkIndex < current.drinks().size()) {
            startDrink(server, st);
        } else {
            finish(server);
            // Order done; off to rinse at the sink.
            beginChore(C_TO_SINK, st);
        }
    }

    private void finish(ServerLevel server) {
        ServerPlayer p = server.getServer().getPlayerList().getPlayer(current.player());
        // This is called while current is still set, because it needs the player id before current
        // is cleared below.
        Bar.done(current.player(), this);

        // Thank the player if they are still nearby.
        if (p != null && p.level() == server && p.distanceToSqr(this) < 24 * 24) {
            Dialogue.say(p, this, Component.translatable("dialogue.melmelix.bar.thanks"), 60);
            // And look at them for a moment.
            attend(p, 60);
        }

        current = null;
        step = -1;
        setAct(ACT_IDLE, 20);
        props(PROP_NONE, PROP_NONE);
        // After an order he waits 100 ticks before the next wipe or rinse, shorter than the usual
        // idle wait.
        idleWait = 100;
    }

    /** A thin stream of the drink, dropping from {@code from} onto {@code to}. */
    private void streamTo(ServerLevel server, int color, Vec3 from, Vec3 to) {
        // color is read as 0xRRGGBB, and each channel is scaled to 0..1.
        Vector3f c = new Vector3f(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F,
                (color & 0xFF) / 255F);
        var dust = new DustParticleOptions(c, 0.5F);
        for (int i = 0; i < 4; i++) {
            // Four particles are spaced a quarter apart along the line, and the offset shifts by
            // 1/16 each tick, so the stream seems to fall. For example, at stepTick 5 they sit at
            // 1/16, 5/16, 9/16 and 13/16.
            double t = ((stepTick % 4) + i * 4) / 16.0;
            server.sendParticles(dust, from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t,
                    from.z + (to.z - from.z) * t, 1, 0, 0, 0, 0);
        }
        if (stepTick % 3 == 0) {
            // a splash at the base where it lands
            server.sendParticles(ParticleTypes.SPLASH,
                    to.x, to.y, to.z, 1, 0.04, 0, 0.04, 0);
        }
    }

    /** A thin stream of the drink falling from his hand into the glass. */
    private void stream(ServerLevel server, int color, double side0, double y0, double side1, double y1) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double lx = Mth.cos(yaw), lz = Mth.sin(yaw);
        Vector3f c = new Vector3f(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F,
                (color & 0xFF) / 255F);
        var dust = new DustParticleOptions(c, 0.55F);
        // Drop from (side0, y0) to (side1, y1), sideways and up relative to where he faces.
        for (int i = 0; i < 3; i++) {
            // This is the same trick with three particles spaced a third apart, shifting by 1/9
            // each tick.
            double t = ((stepTick % 3) + i * 3) / 9.0;
            double side = side0 + (side1 - side0) * t;
            double y = y0 + (y1 - y0) * t;
            server.sendParticles(dust, getX() + fx * 0.55 + lx * side, getY() + y,
                    getZ() + fz * 0.55 + lz * side, 1, 0, 0, 0, 0);
        }
    }

    private void sound(ServerLevel server, SoundEvent s, float volume, float pitch) {
        server.playSound(null, getX(), getY() + 1.2, getZ(), s, SoundSource.NEUTRAL, volume,
                pitch * (0.95F + random.nextFloat() * 0.1F));
    }

    private void face(float yaw) {
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
        setXRot(0);
    }

    /** Look at someone for a little while. */
    public void attend(Entity who, int ticks) {
        attendId = who.getId();
        // Taking the max means a shorter request never cuts a longer attention short.
        attendUntil = Math.max(attendUntil, level().getGameTime() + ticks);
    }

    // --- interaction --------------------------------------------------------------------------
    @Override
    public Component speakerName() {
        Component n = getCustomName();
        return n != null ? n : Component.translatable("entity.melmelix.bartender." + variant());
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        Bar.choose(player, this, option);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interaction fires once per hand; all the conversation happens on the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            Bar.talk(sp, this);
        }
        // This succeeds on both sides, so the client swings the arm while the server opens the
        // talk.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // --- immovable ----------------------------------------------------------------------------
    // He stays behind the bar: not pushed, not leashed, not despawned, no loot.

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only damage tagged to bypass invulnerability can hurt him, e.g. the void or commands.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) {
        // nothing pushes the bartender
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Hand the unserved drinks over instead of losing them with him.
        if (!level().isClientSide && level() instanceof ServerLevel server) {
            List<Order> left = new ArrayList<>(queue);
            if (current != null) {
                // Past the halfway point of a slide, this drink's glass is already on its way.
                boolean out = step == S_SLIDE && stepTick >= STEPS[S_SLIDE][1] / 2;
                // The clamp keeps subList in range. With 3 drinks, if drinkIndex is 2 and the
                // slide is out, from is 3, and the handed-over order has an empty drink list.
                int from = Math.min(drinkIndex + (out ? 1 : 0), current.drinks().size());
                List<BarDrink> rest = current.drinks().subList(from, current.drinks().size());
                // The order in progress goes to the front of the list, so it is handed over before
                // the queued ones, in the same order they would have been served.
                left.add(0, new Order(current.player(), new ArrayList<>(rest)));
            }
            // A mirage's orders are only released, not handed over.
            boolean mirage = Mirage.isMirage(this);
            // Bar.done runs for every order, mirage or not, so no player stays marked as waiting
            // on a removed bartender.
            for (Order o : left) {
                if (!mirage) {
                    Bar.handOver(server, o);
                }
                Bar.done(o.player(), this);
            }
            queue.clear();
            current = null;
        }
        super.remove(reason);
    }

    // --- persistence --------------------------------------------------------------------------
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("bar_variant", variant());
        tag.putInt("bar_station", station);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(VARIANT, tag.getInt("bar_variant"));
        // An old save without a station reads as -1, so he stays inactive until a station is set.
        station = tag.contains("bar_station") ? tag.getInt("bar_station") : -1;
    }
}
