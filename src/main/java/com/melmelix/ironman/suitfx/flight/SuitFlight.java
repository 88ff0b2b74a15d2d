package com.melmelix.ironman.suitfx.flight;

import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.flight.Flight;
import com.melmelix.flight.NoseDive;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.SuitUp;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.power.ModRules;
import com.melmelix.registry.ModSounds;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.transfer.SpaceTransfer;
import com.melmelix.world.StoryProtection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Powered suit flight: toggling, boosting (forward, compass headings or back thrusters), rolls,
 * air brakes, hero landings and nose dives.
 *
 * <p>Above the ice line the suit ices up; a full charge freezes it and a quick-time defrost
 * (or time on the ground) brings it back.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitFlight {
    /** Top of the boost curve. */
    public static final int MAX_TIER = 6;
    /** Steady cruise factor by tier. */
    public static final double[] CRUISE = {0.0, 0.66, 0.82, 0.88, 0.94, 1.0, 1.0};
    /** Geometric step: each tier's push is this many times the one below. */
    public static final double BOOST_STEP = 1.10;
    /** The reference push, at {@link #REF_TIER}. */
    public static final double REF_PUSH = 0.25;
    /**
     * Tier whose push equals REF_PUSH exactly; the other tiers scale from it by BOOST_STEP.
     */
    public static final int REF_TIER = 5;
    /** Boost push per tier. */
    public static final double[] BOOST_PUSH = new double[MAX_TIER + 1];
    /** Steady boost speed per tier derived from the push and the boost drag. */
    public static final double[] BOOSTED = new double[MAX_TIER + 1];
    /** Tier floors that gate forward boost, back boost and the sonic boost. */
    public static final int BOOST_TIER = 1;
    /**
     * Back-thruster boost needs a higher arc thruster tier than forward boost. Both setBoost and
     * the tick check this floor.
     */
    public static final int BACK_BOOST_TIER = 3;
    public static final int SONIC_TIER = 2;

    static {
        // BOOST_DRAG, BOOST_INERTIA and SOFT_PUSH are declared further down, but they are
        // compile-time constants, so their values are already set here. Index 0 of both arrays is
        // never written and stays 0.0.
        for (int t = 1; t <= MAX_TIER; t++) {
            // Geometric curve anchored at REF_TIER. For example, tier 5 gives 0.25, tier 6 gives
            // 0.25 × 1.1 = 0.275, and tier 4 gives 0.25 / 1.1 ≈ 0.227.
            BOOST_PUSH[t] = REF_PUSH * Math.pow(BOOST_STEP, t - REF_TIER);
            // Steady state of v = BOOST_DRAG × (BOOST_INERTIA × v + push), which solves to push ×
            // 0.99 / (1 − 0.96 × 0.99) ≈ push × 19.96. Tier 5 comes out near 4.99.
            BOOSTED[t] = BOOST_PUSH[t] * SuitFlight.BOOST_DRAG / (1 - SuitFlight.BOOST_INERTIA * SuitFlight.BOOST_DRAG);
        }
        // Tier 1's push is set by SOFT_PUSH, not the geometric curve.
        BOOST_PUSH[BOOST_TIER] = SuitFlight.SOFT_PUSH;
        // Must match the formula above so that BOOSTED stays consistent with BOOST_PUSH. Tier 1
        // gives 0.085 × 19.96 ≈ 1.70.
        BOOSTED[BOOST_TIER] = SuitFlight.SOFT_PUSH * SuitFlight.BOOST_DRAG
                / (1 - SuitFlight.BOOST_INERTIA * SuitFlight.BOOST_DRAG);
    }

    private SuitFlight() {}

    /** Tier 2 and up boost with a sonic boom. */
    public static boolean sonic(int tier) {
        return tier >= SONIC_TIER;
    }

    /** Tier 1 boost push. */
    public static final double SOFT_PUSH = 0.085;
    /** Battery drained per tick while flying on the suitcase without boost. */
    public static final float CASE_HOVER_DRAIN = 0.05F;
    /** Battery drained per tick while boosting on the suitcase. */
    public static final float CASE_BOOST_DRAIN = 0.12F;
    /** Minimum battery level needed to take off on the suitcase. */
    public static final float CASE_MIN_LIFT = 5F;

    /** Whether the worn suit flies on the suitcase battery. */
    public static boolean batteryFlight(Player p) {
        return SuitRuntime.worn(p)
                .map(s -> s.has(Passive.SUITCASE))
                .orElse(false);
    }

    /** Boost steps above the lowest tier. */
    public static int boostSteps(int tier) {
        // Clamps first, so out-of-range tiers stay within 0 to MAX_TIER − BOOST_TIER. For example,
        // tier 0 gives 0 and tier 6 gives 5.
        return Mth.clamp(tier, BOOST_TIER, MAX_TIER) - BOOST_TIER;
    }

    /**
     * Hover and boost motion constants. BOOST_INERTIA and BOOST_DRAG also feed the BOOSTED table
     * in the static block, so changing them changes every tier's top boost speed.
     */
    public static final double HOVER_ACCEL = 0.099;
    public static final double HOVER_DRAG  = 0.91;
    public static final double HOVER_DRAG_Y = 0.98;
    public static final double BOOST_INERTIA   = 0.96;
    public static final double BOOST_DRAG      = 0.99;
    public static final double BOOST_DRAG_Y    = 0.98;
    /** Base turn rate, scaled by handling. */
    public static final double TURN_RATE = 0.10;

    /** Ticks a dive or a pending hero landing stays live. */
    public static final int DIVE_TICKS = 100;

    /** Air brakes: how long a brake lasts and the cooldown between brakes. */
    public static final int BRAKE_TICKS = 24;
    public static final int BRAKE_COOLDOWN = 10;

    /** Ice line height above sea level (offset by the overworld sea level). */
    public static final int ICE_Y = 215;
    /** Lower ice line while boosting. */
    public static final int ICE_Y_BOOST = 185;
    /** Overworld sea level; the ice line is measured relative to it. */
    public static final int OVERWORLD_SEA = 63;
    /** Ticks of flight above the ice line to a full freeze. */
    public static final int ICE_TICKS = 100;
    /**
     * Ticks that spread out the QTE thaw feedback; this class itself never reads the value.
     */
    public static final int THAW_TICKS = 50;
    /** Ticks on the ground (or in water) that thaw a frozen suit. */
    public static final int GROUND_THAW_TICKS = 80;
    /** Fall damage after a freeze is capped at this fraction of max health. */
    public static final float ICE_FALL_CAP = 0.5F;
    /** Hits needed to de-ice. */
    public static final int QTE_HITS = 3;
    /** Minimum ticks between presses. */
    public static final int QTE_MIN_GAP = 4;
    /** Ice immunity after de-icing. */
    public static final int IMMUNE_TICKS = 100;
    /**
     * Half-width in degrees of the target arc that a claimed needle angle must fall within.
     */
    public static final float QTE_ARC = 22F;
    /** Starting needle speed (degrees per tick) and its gain per hit. */
    public static final float QTE_SPEED = 8.4F;
    public static final float QTE_GAIN = 1.4F;
    /** Presses this far behind the needle still count. */
    public static final float QTE_SLACK = 16F;
    /**
     * Ticks of client lag tolerated. The accepted lag in degrees is needle speed × this value plus
     * QTE_SLACK.
     */
    public static final int QTE_LAG_TICKS = 12;

    /**
     * Flaps count as out for this many ticks after a de-ice.
     */
    public static final int FLAP_TICKS = 40;
    /**
     * A hands-busy mark stays live for this many ticks after its last refresh, so callers must
     * keep refreshing it.
     */
    public static final int HANDS_TIMEOUT = 3;

    /**
     * Layout of the int sent to clients. Bits 0-9 are single flags, 10-12 hold the tier, 13-18 the
     * input, 20-26 more single flags, and 27-29 the heading. Any new flag must avoid these ranges.
     */
    public static final int FLAG_FLYING      = 1;
    public static final int FLAG_BOOST       = 1 << 1;
    public static final int FLAG_HANDS_BUSY  = 1 << 2;
    public static final int FLAG_FROZEN      = 1 << 3;
    public static final int FLAG_BRAKING     = 1 << 4;
    /** Back thrusters fitted. */
    public static final int FLAG_BACK        = 1 << 5;
    /** Air brakes fitted. */
    public static final int FLAG_BRAKES      = 1 << 6;
    /** Flaps out (after a de-ice). */
    public static final int FLAG_FLAPS       = 1 << 7;
    /** Ice immunity window after a de-ice. */
    public static final int FLAG_IMMUNE      = 1 << 8;
    /** The boost runs on the back thrusters. */
    public static final int FLAG_BOOST_BACK  = 1 << 9;
    /** Arc thruster tier lives at bits 10-12 (0 = no suit; up to 7). */
    public static final int FLAG_TIER_SHIFT = 10;
    /** The movement input lives at bits 13-18. */
    public static final int FLAG_INPUT_SHIFT = 13;
    /**
     * Only one roll side is ever set at a time, and rolling() reads the left side first.
     */
    public static final int FLAG_ROLL_LEFT       = 1 << 20;
    public static final int FLAG_ROLL_RIGHT      = 1 << 21;
    /** Arc thrusters on the left / right arm. */
    public static final int FLAG_PALM_L          = 1 << 22;
    public static final int FLAG_PALM_R          = 1 << 23;
    /** The roll is a flip. */
    public static final int FLAG_FLIP             = 1 << 24;
    /** Hero landing in progress. */
    public static final int FLAG_HERO             = 1 << 25;
    /** Nose dive in progress. */
    public static final int FLAG_DIVE             = 1 << 26;
    /** Boost heading (3 bits): 0 = where you look, 1-7 = 45-degree offsets. */
    public static final int FLAG_HEADING_SHIFT   = 27;
    /**
     * A flip stays live for this many ticks; a plain roll lasts ROLL_TICKS.
     */
    public static final int FLIP_TICKS = 10;
    /** Hero landing length, and how long it lingers after the slide ends. */
    public static final int HERO_MAX = 40;
    /**
     * Once the slide ends, the landing pose lasts at most this many more ticks, and never past the
     * original HERO_MAX end.
     */
    public static final int HERO_SETTLE = 8;
    /** Reach of the hero landing shockwave. */
    public static final double HERO_REACH = 4.0;
    /** Fall speed on touchdown that turns a boosting flight into a hero landing. */
    public static final double HERO_DIVE = -0.55;

    /**
     * A plain roll lasts this many ticks, and a new one waits for the tier-scaled cooldown. Flips
     * use a fixed 14-tick gap instead.
     */
    public static final int ROLL_TICKS = 10;
    public static final int ROLL_COOLDOWN = 30;
    public static final double ROLL_DASH = 0.62;

    /**
     * Keyed by player UUID. An entry is created only by state() (through input actions or start)
     * and removed on logout, so the tick and damage hooks ignore players that have no entry.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** Client view of the synced flags. */
    public static ToIntFunction<Player> clientFlags = p -> 0;
    /** Client view of the synced ice charge. */
    public static ToDoubleFunction<Player> clientIce = p -> 0;

    /**
     * Lift and handling factors for partial flight and the suitcase.
     */
    public static final double PART_LIFT = 0.88;
    public static final float PART_HANDLING = 0.75F;
    public static final float FLAPS_HANDLING = 0.06F;
    public static final float MAX_HANDLING = 1.65F;
    public static final double FLIP_BRAKE = 0.25;
    public static final float SUITCASE_HANDLING = 0.1F;
    public static final double BACK_BOOST = 0.85;

    /**
     * Per-player flight state, kept on the server. Tick fields start at −1000 so that every "now −
     * tick < window" check is false before the first event.
     */
    static final class State {
        boolean flying;
        boolean boost;
        /** The boost runs on the back thrusters. */
        boolean boostBack;
        boolean frozen;
        /** Boost heading (0-7). */
        int heading;
        /** Game time the current boost began. */
        long boostSince;
        /**
         * Server tick of the last hands-busy mark.
         */
        int handsBusyTick = -1000;
        int brakeTick = -1000;
        int flapsTick = -1000;
        /**
         * Server tick of the last stop or hero landing; fall damage is cancelled for 40 ticks
         * after it.
         */
        int stoppedTick = -1000;
        /** Movement input bits sent by the client. */
        int input;
        int rollTick = -1000;
        int rollSide;
        /** The current roll is a flip. */
        boolean rollFlip;
        /** Hero landing: when it started. */
        int heroTick = -1000;
        /** Tick of a stop that may still end in a hero landing. */
        int heroPendingTick = -1000;
        /**
         * Server tick at which the hero landing pose ends; FLAG_HERO is set while now is below it.
         */
        int heroUntil = -1000;
        /** Tick the current dive began. */
        int diveTick = -1000;
        /** The hero landing slide is running. */
        boolean heroSliding;
        /** Dive in progress: lands as a hero landing on touchdown. */
        boolean diving;
        /** Previous tick's Y change. */
        double lastDy;
        /** Y last tick. */
        double lastY;
        /**
         * Ice charge from 0 to 1; reaching 1 freezes the suit.
         */
        float ice;
        /** Ticks on the ground while frozen. */
        int groundTicks;
        /** Falling after a freeze: the landing damage gets capped. */
        boolean iceFall;
        /** Highest point of this fall. */
        double iceFallTop;
        int iceLandTick = -1000;
        /** Game time until which the suit does not ice. */
        long immuneUntil;
        /**
         * QTE hits so far. A miss takes one away, and the count never drops below 0.
         */
        int hits;
        /**
         * Server tick the needle's current sweep started from.
         */
        int qteStart;
        /** Tick of the last defrost press. */
        int lastPress = -1000;
        /**
         * Centre of the QTE target arc, in degrees from 0 to 360.
         */
        float arc;
        float speed = QTE_SPEED;
        /** Needle angle at qteStart. */
        float phase;
        /** Last sent flags, ice, hits and arc. */
        int[] sent;
    }

    /** Registers flight as a PlayerFx source and a frozen suit as offline. */
    static void init() {
        // Contributes bits to PlayerFx only while flying. A boost adds one more bit, and so does a
        // tier below BOOST_TIER.
        PlayerFx.addSource(p -> {
            State s = STATES.get(p.getUUID());
            if (s == null || !s.flying) return 0;
            int f = 0x4000 | (s.boost ? 32768 : 0);
            if (tier(p) < BOOST_TIER) f |= 0x40000;
            return f;
        });
        // Chains onto any existing offline predicate, so a frozen suit counts as offline without
        // replacing other sources.
        SuitFxHooks.offline = SuitFxHooks.offline.or(SuitFlight::frozen);
    }

    private static int flags(Player p) {
        // On the client there is no State, so the synced flags are read through the installed hook
        // instead.
        if (p.level().isClientSide) return clientFlags.applyAsInt(p);
        State s = STATES.get(p.getUUID());
        return s == null ? 0 : flags(p, s);
    }

    public static boolean flying(Player p) { return (flags(p) & FLAG_FLYING) != 0; }
    public static boolean boosting(Player p) { return (flags(p) & FLAG_BOOST) != 0; }
    public static boolean frozen(Player p) { return (flags(p) & FLAG_FROZEN) != 0; }
    public static boolean braking(Player p) { return (flags(p) & FLAG_BRAKING) != 0; }
    public static boolean flapsOut(Player p) { return (flags(p) & FLAG_FLAPS) != 0; }
    /** Whether the worn suit has back thrusters. */
    public static boolean backThrusters(Player p) { return (flags(p) & FLAG_BACK) != 0; }
    /** Ice build-up 0-1. */
    public static float icing(Player p) {
        if (p.level().isClientSide) return (float) clientIce.applyAsDouble(p);
        State s = STATES.get(p.getUUID());
        return s == null ? 0 : s.ice;
    }
    /** The movement input bits. */
    public static int input(Player p) { return (flags(p) >> FLAG_INPUT_SHIFT) & 63; }
    /** The worn arc thruster tier. */
    public static int tier(Player p) { return SuitRuntime.tier(p, Attachment.ARC_THRUSTERS.id()); }
    public static boolean handsBusy(Player p) { return (flags(p) & FLAG_HANDS_BUSY) != 0; }
    public static boolean canFireWhileFlying(Player p) { return !flying(p) || backThrusters(p); }

    /** Marks the hands as busy (or free) while flying. */
    public static void setHandsBusy(ServerPlayer player, boolean on) {
        State s = STATES.get(player.getUUID());
        if (s == null || !s.flying) return;
        s.handsBusyTick = on ? player.server.getTickCount() : -1000;
    }

    /** Target speed for plain cruise flight. */
    public static double cruise(Player p) {
        var suit = SuitRuntime.worn(p);
        int t = Mth.clamp(suit.map(s -> s.tier(Attachment.ARC_THRUSTERS)).orElse(1), 1, MAX_TIER);
        return CRUISE[t] * suit.map(SuitRuntime.WornSuit::flightSpeed).orElse(1F) * lift(suit);
    }

    /** Target speed while boosting. */
    public static double boosted(Player p) {
        var suit = SuitRuntime.worn(p);
        int t = Mth.clamp(suit.map(s -> s.tier(Attachment.ARC_THRUSTERS)).orElse(1), 1, MAX_TIER);
        return BOOSTED[t] * suit.map(SuitRuntime.WornSuit::flightSpeed).orElse(1F) * lift(suit);
    }
    /** Per-tick boost push along the heading. */
    public static double boostPush(Player p) {
        var suit = SuitRuntime.worn(p);
        int t = Mth.clamp(suit.map(s -> s.tier(Attachment.ARC_THRUSTERS)).orElse(1), 1, MAX_TIER);
        return BOOST_PUSH[t] * suit.map(SuitRuntime.WornSuit::flightSpeed).orElse(1F) * lift(suit);
    }

    private static double lift(Optional<SuitRuntime.WornSuit> suit) {
        return suit.map(SuitRuntime.WornSuit::fullFlight).orElse(true) ? 1 : PART_LIFT;
    }

    /** Arms with arc thrusters: -1 left only, 0 none, 1 right only, 2 both. */
    public static int palms(Player p) {
        int f = flags(p);
        boolean l = (f & FLAG_PALM_L) != 0;
        boolean r = (f & FLAG_PALM_R) != 0;
        return l && r ? 2 : l ? -1 : r ? 1 : 0;
    }
    public static boolean flipping(Player p) { return (flags(p) & FLAG_FLIP) != 0; }
    public static boolean heroLanding(Player p) { return (flags(p) & FLAG_HERO) != 0; }
    public static boolean diving(Player p) { return (flags(p) & FLAG_DIVE) != 0; }
    /** The roll: -1 left, 0 none, 1 right. */
    public static int rolling(Player p) {
        int f = flags(p);
        return (f & FLAG_ROLL_LEFT) != 0 ? -1 : (f & FLAG_ROLL_RIGHT) != 0 ? 1 : 0;
    }
    public static boolean boostingBack(Player p) { return (flags(p) & FLAG_BOOST_BACK) != 0; }
    /** Roll cooldown in ticks, scaled by the thruster tier. */
    public static int rollCooldown(Player p) { return Math.round(ROLL_COOLDOWN * Attachment.cooldownScale(Math.max(1, tier(p)))); }

    private static int flags(Player p, State s) {
        // On the client, now is 0, so the tick-based windows (hands busy, brake, flaps, roll,
        // hero) are computed against 0 there.
        int now = p instanceof ServerPlayer sp ? sp.server.getTickCount() : 0;
        int f = 0;
        if (s.flying) f |= FLAG_FLYING;
        // The heading is carried only for a forward boost; it stays zero otherwise.
        if (s.flying && s.boost) {
            f |= FLAG_BOOST;
            if (s.boostBack) f |= FLAG_BOOST_BACK; else f |= (s.heading & 7) << FLAG_HEADING_SHIFT;
        }
        if (s.frozen) f |= FLAG_FROZEN;
        var suit = SuitRuntime.worn(p);
        boolean back = suit.map(w -> w.has(Attachment.BACK_THRUSTERS)).orElse(false);
        if (back) f |= FLAG_BACK;
        boolean brakes = suit.map(SuitRuntime.WornSuit::airBrakes).orElse(false);
        if (brakes) f |= FLAG_BRAKES;
        // Back thrusters keep the hands free, so a back-thruster suit never reports hands busy.
        if (s.flying && !back && now - s.handsBusyTick <= HANDS_TIMEOUT) f |= FLAG_HANDS_BUSY;
        // Braking: a recent brake, or holding forward and back together with air brakes.
        if (now - s.brakeTick < BRAKE_TICKS
                || (s.flying && brakes && (s.input & 3) == 3)) f |= FLAG_BRAKING;
        if (now - s.flapsTick < FLAP_TICKS) f |= FLAG_FLAPS;
        if (p.level().getGameTime() < s.immuneUntil) f |= FLAG_IMMUNE;
        // Clamped to 0-7 so the tier fits its 3 bits and never spills into the input bits.
        f |= Mth.clamp(suit.map(w -> w.tier(Attachment.ARC_THRUSTERS)).orElse(0), 0, 7) << FLAG_TIER_SHIFT;
        if (suit.map(w -> w.hasLimb(Attachment.ARC_THRUSTERS.id(), Limb.ARM_L)).orElse(false)) f |= FLAG_PALM_L;
        if (suit.map(w -> w.hasLimb(Attachment.ARC_THRUSTERS.id(), Limb.ARM_R)).orElse(false)) f |= FLAG_PALM_R;
        if (s.flying) {
            // Input is masked to 6 bits so that it stays within bits 13-18.
            f |= (s.input & 63) << FLAG_INPUT_SHIFT;
            if (now - s.rollTick < (s.rollFlip ? FLIP_TICKS : ROLL_TICKS)) {
                f |= s.rollSide < 0 ? FLAG_ROLL_LEFT : FLAG_ROLL_RIGHT;
                if (s.rollFlip) f |= FLAG_FLIP;
            }
        }
        if (now < s.heroUntil) f |= FLAG_HERO;
        if (s.diving) f |= FLAG_DIVE;
        return f;
    }

    private static State state(ServerPlayer p) {
        // Creates the entry on first use; only server-side input paths reach here.
        return STATES.computeIfAbsent(p.getUUID(), id -> new State());
    }

    /**
     * Every condition must hold to take off or stay airborne. The tick calls this each flying tick
     * and hard-stops as soon as any condition fails.
     */
    private static boolean mayFly(ServerPlayer player, State s) {
        var suit = SuitRuntime.worn(player);
        return suit.isPresent()
                && suit.get().powered()
                && !suit.get().broken()
                && suit.get().canFly()
                && !s.frozen
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !Flight.isFlying(player)
                && !Flight.grounded(player)
                && !Mark1Abilities.hovering(player)
                && !SuitUp.inSuitUp(player);
    }

    // ==================== input actions ====================

    static void action(ServerPlayer player, int action, int value) {
        // Action 6 goes straight to NoseDive before any State is created. Actions 0-5 use the
        // per-player State, and unknown codes fall through and do nothing.
        if (action == 6) {
            NoseDive.request(player, value != 0);
            return;
        }
        State s = state(player);
        switch (action) {
            case 0 -> { if (s.flying) stop(player, s, true); else start(player, s); }
            // Low two bits: boost mode; the next three: heading.
            case 1 -> setBoost(player, Mth.clamp(value & 3, 0, 2), (value >> 2) & 7);
            case 2 -> brake(player);
            // The client sends the needle angle in tenths of a degree.
            case 3 -> qtePress(player, s, value / 10F);
            // Only the low 6 bits are kept, matching the width of the input field.
            case 4 -> { s.input = value & 63; sync(player, s, false); }
            case 5 -> roll(player, value < 0 ? -1 : 1);
        }
    }

    /**
     * Start flying. No-op while already flying. Returns whether the suit is now in the air.
     */
    public static boolean start(ServerPlayer player) {
        return start(player, state(player));
    }

    /**
     * The frozen message takes priority over the grounded one. Other refusals return false without
     * a message.
     */
    private static boolean start(ServerPlayer player, State s) {
        if (s.flying) return true;
        if (!mayFly(player, s)) {
            if (s.frozen) say(player, "message.melmelix.suit_flight.frozen", ChatFormatting.AQUA);
            else if (Flight.grounded(player)) say(player, "message.melmelix.flight.grounded", ChatFormatting.DARK_PURPLE);
            return false;
        }
        // A suitcase flight needs at least CASE_MIN_LIFT battery to take off. The per-tick drain
        // only ends the flight at 0.
        if (batteryFlight(player) && AbilityBattery.level(player) < CASE_MIN_LIFT) {
            AbilityBattery.low(player);
            say(player, "message.melmelix.suit_flight.no_power", ChatFormatting.RED);
            return false;
        }
        s.flying = true;
        s.boost = false;
        s.boostBack = false;
        s.diving = false;
        s.handsBusyTick = -1000;
        if (player.getAbilities().flying) {
            // Vanilla ability flight is turned off so that it cannot run alongside suit flight.
            player.getAbilities().flying = false; // suit flight replaces ability flight
            player.onUpdateAbilities();
        }
        // Lends mayfly for survival players; it is reverted in lendFly(false).
        lendFly(player, true);
        player.resetFallDistance();

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_FLIGHT_ENABLE.get(), SoundSource.PLAYERS, 0.85f, 1.05f - player.getRandom().nextFloat() * 0.1f);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.1, player.getZ(), 14, 0.5, 0.05, 0.5, 0.08);
        level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getY() + 0.1, player.getZ(), 10, 0.3, 0.05, 0.3, 0.04);
        sync(player, s, true);
        return true;
    }

    /** Stop flying. Safe when not flying. */
    public static void stop(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s != null) stop(player, s, true);
    }

    /**
     * soft is true for player and dimension stops, and false for forced cut-outs. Only a soft stop
     * may start a dive, and only a hard stop plays the clank.
     */
    private static void stop(ServerPlayer player, State s, boolean soft) {
        if (!s.flying) return;
        ServerLevel level = player.serverLevel();
        int now = player.server.getTickCount();
        // A soft stop while boosting in the air turns into a dive that may end in a hero landing.
        if (s.boost && soft && !player.onGround()) {
            s.diving = true;
            s.diveTick = now;
            s.heroPendingTick = now;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_DIVE.get(), SoundSource.PLAYERS, 0.8f, 0.85f + player.getRandom().nextFloat() * 0.3f);
        }
        s.flying = false;
        cutOut(player);
        s.boost = false;
        s.boostBack = false;
        s.heading = 0;
        s.input = 0;
        s.handsBusyTick = -1000;
        // Starts the 40-tick fall-damage grace in onDamage.
        s.stoppedTick = now;
        lendFly(player, false);
        player.resetFallDistance();

        if (soft && player.onGround()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_LANDING.get(), SoundSource.PLAYERS, 0.45f, 1.15f - player.getRandom().nextFloat() * 0.3f);
        } else if (!soft) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.6f, 0.7f);
        }
        sync(player, s, true);
    }

    /** The thrusters cutting out - shared by stops and the freeze. */
    private static void cutOut(ServerPlayer player) {
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_FLIGHT_DISABLE.get(), SoundSource.PLAYERS, 0.8f, 1.05f - player.getRandom().nextFloat() * 0.1f);
    }

    /** Grants or revokes mayfly for survival players. */
    private static void lendFly(ServerPlayer player, boolean on) {
        // Creative and spectator players already have their own flight abilities, so they are left
        // untouched.
        if (player.isCreative() || player.isSpectator()) return;
        if (on) {
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                player.onUpdateAbilities();
            }
        } else if (!Flight.isFlying(player) && !Mark1Abilities.hovering(player)) {
            // Leave mayfly alone while another flight source still needs it
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    public static void setBoost(ServerPlayer player, boolean on) { setBoost(player, on ? 1 : 0); }
    public static void setBoost(ServerPlayer player, int mode) { setBoost(player, mode, 0); }
    /**
     * Sets the boost: mode 0 off, 1 forward, 2 back thrusters. Without a mode change only the
     * heading is updated.
     */
    public static void setBoost(ServerPlayer player, int mode, int heading) {
        // Boosting only applies while flying; a call without state or while grounded is ignored.
        State s = STATES.get(player.getUUID());
        if (s == null || !s.flying) return;
        boolean on = mode != 0;
        boolean back = mode == 2;
        // Back boost and boost-off always carry heading 0.
        int h = on && !back ? heading & 7 : 0; // headings steer the forward boost only
        // Same mode: only a heading change is applied and synced. The tier and hands checks are
        // skipped, and the boost start effects do not repeat.
        if (s.boost == on && s.boostBack == back) {
            if (s.heading != h) {
                s.heading = h;
                sync(player, s, true);
            }
            return;
        }
        // The tier, hands-busy and back-thruster checks apply only when turning the boost on.
        // Turning it off always succeeds.
        if (on && (tier(player) < (back ? BACK_BOOST_TIER : BOOST_TIER)
                || handsBusyNow(player, s)
                || (back && !SuitRuntime.has(player, Attachment.BACK_THRUSTERS.id())))) return;
        s.heading = h;
        boolean was = s.boost;
        s.boost = on;
        s.boostBack = on && back;
        // Boost start time, sonic boom and burst play only when the boost goes from off to on.
        // Switching between forward and back while boosting skips them.
        if (on && !was) { // rising edge only
            s.boostSince = player.level().getGameTime();
            boolean sonic = sonic(tier(player));
            if (sonic) Flight.sonicBoom(player);
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_BOOST_START.get(), SoundSource.PLAYERS, sonic ? 1.0f : 0.45f, (sonic ? 1.1f : 1.25f) - player.getRandom().nextFloat() * 0.2f);
            if (sonic) rush(player, back, s.heading);
        }
        sync(player, s, true);
    }

    /**
     * A roll to one side, or a flip when |side| is 2 or more. Needs some speed and is on a cooldown.
     */
    public static boolean roll(ServerPlayer player, int side) {
        State s = STATES.get(player.getUUID());
        // Frozen or hands-busy players cannot roll.
        if (s == null || !s.flying || s.frozen || handsBusyNow(player, s)) return false;
        boolean flip = Math.abs(side) >= 2;
        int now = player.server.getTickCount();
        // A flip has a fixed 14-tick gap; a plain roll uses the tier-scaled cooldown.
        if (now - s.rollTick < (flip ? 14 : rollCooldown(player))) return false;
        Vec3 v = player.getDeltaMovement();
        // A squared speed of 0.04 is 0.2 blocks per tick. Horizontal motion is checked first, then
        // total motion, so a fast vertical climb or dive can still roll.
        if (v.horizontalDistanceSqr() < 0.04) {
            if (player.getDeltaMovement().lengthSqr() < 0.04) return false;
        }
        s.rollTick = now;
        // Any negative side rolls left; zero and positive sides roll right.
        s.rollSide = side < 0 ? -1 : 1;
        s.rollFlip = flip;
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.SUIT_ROLL.get(),
                SoundSource.PLAYERS, flip ? 0.8f : 1.0f, 0.8f + player.getRandom().nextFloat() * 0.3f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 0.9, player.getZ(),
                flip ? 6 : 10, 0.4, 0.4, 0.4, 0.08);
        sync(player, s, true);
        return true;
    }

    /**
     * A normal hero landing includes the shockwave push.
     */
    private static void heroLand(ServerPlayer player, State s) { heroLand(player, s, true); }

    /** A nose dive's touchdown: stop flying and land as a hero landing without the shockwave push. */
    public static void noseDiveLand(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s == null) return;
        // Boost is cleared before stop so that stop does not start a new dive. The pending and
        // dive marks are then cleared so that the tick does not land a second time.
        s.boost = false;
        s.boostBack = false;
        stop(player, s, true);
        s.heroPendingTick = -1000;
        s.diving = false;
        heroLand(player, s, false);
    }

    /**
     * The hero landing: sound, a ring of dust, a shockwave that throws nearby entities and, in
     * destructive worlds, a small crater.
     */
    private static void heroLand(ServerPlayer player, State s, boolean push) {
        int now = player.server.getTickCount();
        s.heroTick = now;
        // The pose lasts HERO_MAX ticks unless heroSlide cuts it short.
        s.heroUntil = now + HERO_MAX;
        s.heroSliding = true;
        s.diving = false;
        s.stoppedTick = now;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        level.playSound(null, at.x, at.y, at.z, ModSounds.SUIT_LANDING.get(),
                SoundSource.PLAYERS, 1.0f, 1.15f - player.getRandom().nextFloat() * 0.3f);
        BlockPos under = player.blockPosition().below();
        BlockState ground = level.getBlockState(under);
        // Looks one block lower when the block under the feet is air, so that the dust uses the
        // real ground texture.
        if (ground.isAir()) ground = level.getBlockState(under.below());
        for (int i = 0; i < 48; i++) {
            double ang = Math.PI * 2 * i / 48.0;
            // Radii cycle through 1.2, 1.7 and 2.2 to give a thick ring.
            double r = 1.2 + i % 3 * 0.5;
            double x = at.x + Math.cos(ang) * r, z = at.z + Math.sin(ang) * r;
            level.sendParticles(ParticleTypes.CLOUD, x, at.y + 0.1, z,
                    0, Math.cos(ang) * 0.25, 0.04, Math.sin(ang) * 0.25, 1.0);
            if (!ground.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, at.y + 0.15, z, 2, 0.1, 0.1, 0.1, 0.08);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        // Shockwave: pushes nearby entities away with a linear falloff; skipped for a nose dive.
        for (LivingEntity e : !push ? List.<LivingEntity>of() : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(HERO_REACH), e -> e != player && e.isAlive() && !e.isSpectator())) {
            Vec3 away = e.position().subtract(at);
            // Horizontal distance is floored at 0.3 to avoid dividing by near zero for entities
            // standing on the player.
            double d = Math.max(0.3, away.horizontalDistance());
            // The push falls off from about 1.03 at d = 0.3 to 0.2 at d = HERO_REACH (4). It never
            // goes below 0.2, even at the corners of the box.
            double k = 0.9 * (1 - Math.min(1, d / HERO_REACH)) + 0.2;
            e.setDeltaMovement(e.getDeltaMovement().add(away.x / d * k, 0.35, away.z / d * k));
            e.hurtMarked = true; // velocity-only pushes don't sync on their own
        }
        // Destructive worlds: break a ring of blocks around the feet.
        if (ModRules.destructiveFlight(level)) {
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                int d2 = dx * dx + dz * dz;
                // Keeps cells with squared distance 2 to 5. This skips the centre and its four
                // neighbours, and also the far corners (8), leaving a ring.
                if (d2 < 2 || d2 > 5) continue;
                BlockPos p = under.offset(dx, 0, dz);
                BlockState st = level.getBlockState(p);
                // Only solid, non-fluid, breakable blocks that StoryProtection allows are broken,
                // and each is logged in RestoreLog before it is destroyed.
                if (!st.isAir() && st.getFluidState().isEmpty() && st.getDestroySpeed(level, p) >= 0
                        && StoryProtection.canBreakByEffect(level, p, player)) {
                    RestoreLog.broken(level, p, st);
                    level.destroyBlock(p, false, player);
                }
            }
        }
        sync(player, s, true);
    }

    private static void heroSlide(ServerPlayer player, State s) {
        int now = player.server.getTickCount();
        ServerLevel level = player.serverLevel();
        // The speed is the displacement since the previous tick, not the delta movement.
        double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
        double speed = Math.sqrt(dx * dx + dz * dz);
        // A wall stop needs a horizontal collision with almost no speed, after a 2-tick grace so
        // that the touchdown tick itself does not count.
        boolean wall = player.horizontalCollision && speed < 0.08 && now - s.heroTick > 2;
        // The slide ends when time runs out, when the player has almost stopped after 3 ticks, or
        // when they hit a wall.
        if (now >= s.heroUntil || (speed < 0.05 && now - s.heroTick > 3) || wall) {
            s.heroSliding = false;
            // Shortens the remaining pose to HERO_SETTLE ticks but never extends it.
            s.heroUntil = Math.min(s.heroUntil, now + HERO_SETTLE);
            if (wall) level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.5f, 0.8f);
            sync(player, s, true);
            return;
        }
        Vec3 at = player.position();
        BlockPos under = player.blockPosition().below();
        BlockState ground = level.getBlockState(under);
        level.sendParticles(ParticleTypes.CLOUD, at.x - dx * 2, at.y + 0.1, at.z - dz * 2,
                2, 0.2, 0.05, 0.2, 0.02);
        if (!ground.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x - dx, at.y + 0.1, at.z - dz, 3, 0.15, 0.1, 0.15, 0.1);
        if ((now - s.heroTick) % 4 == 0)
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS,
                    0.35f, 0.6f + (float) Math.min(0.4, speed));
        // Blocks are broken every other tick only. The block underfoot must itself be breakable
        // before the block three steps back is tried.
        if (ModRules.destructiveFlight(level) && (now - s.heroTick) % 2 == 0) {
            // Destructive worlds: the slide breaks the block behind the player, logged for restoring.
            if (!ground.isAir() && ground.getFluidState().isEmpty() && ground.getDestroySpeed(level, under) >= 0
                    && StoryProtection.canBreakByEffect(level, under, player)) {
                BlockPos behind = BlockPos.containing(at.x - dx * 3, under.getY(), at.z - dz * 3);
                BlockState bs = level.getBlockState(behind);
                if (!bs.isAir() && bs.getFluidState().isEmpty() && bs.getDestroySpeed(level, behind) >= 0
                        && StoryProtection.canBreakByEffect(level, behind, player)) {
                    RestoreLog.broken(level, behind, bs);
                    level.destroyBlock(behind, false, player);
                }
            }
        }
    }

    /** Handling by tier: pairs of (tier, handling), interpolated linearly. */
    private static final float[][] HANDLING_CURVE = {
            {1, 0.55f},
            {2, 0.68f},
            {3, 0.85f},
            {3.32f, 1.0f},
            {3.79f, 1.08f},
            {4.6f, 1.16f},
            {6, 1.4f},
    };

    /** Base handling from the tier curve, air brakes, back thrusters and scale. */
    public static float handling(float tier, boolean airBrakes, boolean backThrusters, float scale) {
        // The tier is clamped to the curve's range, 1 to 6.
        float t = Mth.clamp(tier, 1, 6), h = 0;
        for (int i = 1; i < HANDLING_CURVE.length; i++) {
            // The last segment is forced as a fallback. For example, tier 2.5 interpolates between
            // (2, 0.68) and (3, 0.85) and gives 0.765.
            if (t <= HANDLING_CURVE[i][0] || i == HANDLING_CURVE.length - 1) {
                float[] a = HANDLING_CURVE[i - 1], b = HANDLING_CURVE[i];
                h = Mth.lerp((t - a[0]) / (b[0] - a[0]), a[1], b[1]);
                break;
            }
        }
        if (airBrakes) h += 0.06f;
        if (backThrusters) h += 0.03f;
        // Scale above 1 costs handling. For example, a scale of 1.4 takes off 0.2, while a scale
        // at or below 1 costs nothing.
        h -= 0.5f * Math.max(0, scale - 1);
        // The base handling is limited to 0.4-1.45; the flaps overload can raise the cap to 1.65.
        return Mth.clamp(h, 0.4f, 1.45f);
    }

    /** {@link #handling} plus the flaps bonus. */
    public static float handling(float tier, boolean airBrakes, boolean backThrusters, float scale, int flapsTier) {
        // Each flaps tier adds FLAPS_HANDLING; negative tiers count as 0.
        float h = handling(tier, airBrakes, backThrusters, scale) + FLAPS_HANDLING * Math.max(0, flapsTier);
        return Mth.clamp(h, 0.4f, MAX_HANDLING);
    }

    /** Turn rate for a handling value. */
    public static double turnRate(float handling) {
        // Handling below 0.5 still turns at half the base rate.
        return TURN_RATE * Mth.clamp(handling, 0.5f, MAX_HANDLING);
    }

    /** Handling of a worn suit; the suitcase and partial flight lower it. */
    public static float handling(SuitRuntime.WornSuit suit) {
        // The tier comes from the suit stats and may be fractional, which is why the curve
        // interpolates.
        float h = handling((float) suit.stats().tier(), suit.airBrakes(), suit.has(Attachment.BACK_THRUSTERS), suit.scale(), suit.tier(Passive.FLAPS));
        if (suit.has(Passive.SUITCASE)) h -= 0.1F;
        // Partial flight scales the result by PART_HANDLING after the suitcase penalty has been
        // applied.
        return suit.fullFlight() ? h : h * PART_HANDLING;
    }

    /** The same number computed from a design. */
    public static float handling(SuitDesignData design) {
        // This must stay in step with the worn-suit overload above, so that a design shows the
        // same handling it will have when worn.
        float h = handling((float) design.stats().tier(), design.hasAirBrakes(),
                design.active(Attachment.BACK_THRUSTERS) > 0, design.scale(), design.flapsTier());
        if (design.suitcaseTier() > 0) h -= 0.1F;
        return design.fullFlight() ? h : h * PART_HANDLING;
    }

    public static float handling(Player p) {
        return SuitRuntime.worn(p).map(SuitFlight::handling).orElse(1f);
    }

    /** Rotates the look direction by the heading octant (45 degrees each) around the vertical axis. */
    public static Vec3 headingDir(Vec3 look, int octant) {
        // floorMod maps any integer to 0-7, so −1 becomes 7.
        int o = Math.floorMod(octant, 8);
        if (o == 0) return look;
        double a = Math.toRadians(o * 45.0), c = Math.cos(a), sn = Math.sin(a);
        // Rotates about Y by o × 45 degrees and keeps the vertical component. For example, octant
        // 2 turns a look of (0, 0, 1) into (−1, 0, 0).
        return new Vec3(look.x * c - look.z * sn, look.y, look.z * c + look.x * sn);
    }

    /** The boost heading (0-7); nonzero only during a forward boost. */
    public static int heading(Player p) { return (flags(p) >> FLAG_HEADING_SHIFT) & 7; }

    /** Sonic boost effect: sparks and two expanding rings of cloud along the boost direction. */
    private static void rush(ServerPlayer player, boolean back, int heading) {
        ServerLevel level = player.serverLevel();
        // The direction is flipped for a forward boost, so the rings trail behind the heading. For
        // a back-thruster boost the look vector is used as is.
        Vec3 dir = headingDir(player.getLookAngle(), back ? 0 : heading).scale(back ? 1 : -1);
        Vec3 at = player.position().add(0, 0.9, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 24, 0.3, 0.3, 0.3, 0.12);
        // Ring basis built from the direction (guard the pole).
        Vec3 a = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(a).normalize(), v = dir.cross(u).normalize();
        for (int ring = 1; ring <= 2; ring++) {
            Vec3 c = at.add(dir.scale(0.8 * ring));
            for (int i = 0; i < 24; i++) {
                double ang = Math.PI * 2 * i / 24.0;
                Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                // count=0 -> the offset is the particle's velocity, so the ring expands.
                Vec3 p = c.add(out.scale(0.6 + 0.3 * ring));
                level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, out.x, out.y, out.z, 0.25 + 0.15 * ring);
            }
        }
    }

    /** Server-side hands-busy check; back thrusters keep the hands free. */
    private static boolean handsBusyNow(ServerPlayer player, State s) {
        // The same rule as the FLAG_HANDS_BUSY bit, evaluated against the live server tick.
        return player.server.getTickCount() - s.handsBusyTick <= HANDS_TIMEOUT
                && !SuitRuntime.has(player, Attachment.BACK_THRUSTERS.id());
    }

    /** Air brake: needs air brakes on the suit and is on a short cooldown. */
    public static boolean brake(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s == null || !s.flying) return false;
        Optional<SuitRuntime.WornSuit> suit = SuitRuntime.worn(player);
        if (suit.isEmpty() || !suit.get().airBrakes()) return false;
        int now = player.server.getTickCount();
        // The cooldown is measured from the start of the last brake. The brake effect itself lasts
        // BRAKE_TICKS, which is longer than the cooldown.
        if (now - s.brakeTick < BRAKE_COOLDOWN) return false;
        s.brakeTick = now;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 0.9, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 0.9f, 1.4f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.5f, 1.6f);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 16, 0.5, 0.4, 0.5, 0.12);
        sync(player, s, true);
        return true;
    }

    // ==================== ice + QTE defrost ====================

    static boolean aboveIceLine(Player p, boolean boosting) {
        var level = p.level();
        // Space never ices.
        if (level.dimension() == SpaceSystem.SPACE) return false;
        int sea = level.dimension() == Level.OVERWORLD ? OVERWORLD_SEA : level.getSeaLevel();
        // The ice line keeps its height above sea level in every dimension. In the overworld it is
        // y 215 (185 while boosting); with sea level 32 it would be y 184.
        return p.getY() > sea + (boosting ? ICE_Y_BOOST : ICE_Y) - OVERWORLD_SEA;
    }

    /**
     * Above the ice line the suit ices up; a full charge freezes it. A frozen suit thaws on the
     * ground or in water.
     */
    private static void tickIce(ServerPlayer player, State s, Optional<SuitRuntime.WornSuit> suit) {
        // Ice builds only for suits that ice, and not during the post-de-ice immunity window.
        boolean ices = suit.isPresent() && suit.get().ices()
                && player.level().getGameTime() >= s.immuneUntil;
        if (s.frozen) {
            if (player.onGround() || player.isInWater()) {
                s.groundTicks++;
                // The ice melts linearly over GROUND_THAW_TICKS. For example, after 40 of 80 ticks
                // it is 0.5.
                s.ice = Math.max(0, 1 - s.groundTicks / (float) GROUND_THAW_TICKS);
                if (s.groundTicks % 8 == 0) {
                    player.serverLevel().sendParticles(ParticleTypes.FALLING_WATER, player.getX(), player.getY() + 1.0,
                            player.getZ(), 4, 0.3, 0.5, 0.3, 0.0);
                }
                if (s.groundTicks >= GROUND_THAW_TICKS) thaw(player, s);
            }
            // A frozen suit neither gains nor loses ice in the air; only ground or water thaws it.
            return;
        }
        if (s.flying && ices && aboveIceLine(player, s.boost)) {
            // Full ice after ICE_TICKS (100) ticks above the line. It melts at 1/50 per tick
            // otherwise, so a full charge clears in 50 ticks.
            s.ice = Math.min(1, s.ice + 1f / ICE_TICKS);
            if (s.ice >= 1) freeze(player, s);
        } else if (s.ice > 0) {
            s.ice = Math.max(0, s.ice - 1f / 50);
        }
    }

    private static void freeze(ServerPlayer player, State s) {
        s.frozen = true;
        s.ice = 1;
        s.groundTicks = 0;
        // The capped ice fall is tracked only when the freeze happens in the air.
        if (!player.onGround() && !player.isInWater()) {
            s.iceFall = true;
            s.iceFallTop = player.getY();
        }
        s.hits = 0;
        s.speed = QTE_SPEED;
        s.phase = 0;
        s.qteStart = player.server.getTickCount();
        // The first target arc is random; the needle starts at phase 0.
        s.arc = player.getRandom().nextFloat() * 360;
        s.lastPress = -1000;
        // Flight is cut directly rather than through stop(), so a freeze never starts a dive or a
        // hero landing.
        if (s.flying) {
            s.flying = false;
            cutOut(player);
            s.boost = false;
            lendFly(player, false);
            player.resetFallDistance();
        }
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 0.9, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.8f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 0.7f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 30, 0.5, 0.6, 0.5, 0.05);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, at.x, at.y, at.z, 12, 0.4, 0.5, 0.4, 0.1);
        say(player, "message.melmelix.suit_flight.freeze", ChatFormatting.AQUA);
        sync(player, s, true);
    }

    /**
     * One press of the quick-time defrost. {@code claimed} is the needle angle the client saw.
     * A hit moves the arc and speeds the needle up; a miss takes a hit away.
     */
    private static void qtePress(ServerPlayer player, State s, float claimed) {
        if (!s.frozen) return;
        int now = player.server.getTickCount();
        // Presses closer together than QTE_MIN_GAP are dropped without counting as a miss.
        if (now - s.lastPress < QTE_MIN_GAP) return;
        s.lastPress = now;
        float needle = needleAngle(s, now);
        float behind = Mth.wrapDegrees(needle - claimed); // how far the claim lags the needle
        // Counts as a hit if the server-side needle is within 38 degrees of the arc. It also
        // counts if the client's claim is inside the arc and lags the needle by −16 up to speed ×
        // 12 + 16 degrees; at the starting speed that is up to 116.8 degrees.
        boolean hit = angleGap(needle, s.arc) <= 38F
                || (angleGap(claimed, s.arc) <= QTE_ARC && behind >= -QTE_SLACK && behind <= s.speed * QTE_LAG_TICKS + QTE_SLACK);
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1.2, 0);
        if (hit) {
            s.hits++;
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.45f, 1.4f + 0.15f * s.hits);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.6f, 0.9f);
            if (s.hits >= QTE_HITS) { deice(player, s); return; }
            float next;
            // The next arc is kept at least 70 degrees from the needle, so the next hit cannot
            // come instantly.
            do next = player.getRandom().nextFloat() * 360; while (angleGap(next, needle) < 70);
            s.arc = next;
            // The needle keeps its place and sweeps on from there.
            s.phase = needle;
            s.qteStart = now;
            // Each hit makes the needle faster. For example, after two hits it moves at 8.4 + 2 ×
            // 1.4 = 11.2 degrees per tick.
            s.speed += QTE_GAIN;
        } else {
            s.hits = Math.max(0, s.hits - 1);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.7f, 0.6f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.7f, 0.5f);
        }
        sync(player, s, true);
    }

    /** The needle angle: phase + ticks since qteStart times speed, wrapped to 0-360. */
    static float needleAngle(State s, int now) {
        // positiveModulo keeps the result in 0-360 even when the phase arithmetic goes negative.
        return Mth.positiveModulo(s.phase + (now - s.qteStart) * s.speed, 360f);
    }

    public static float angleGap(float a, float b) {
        // The smallest absolute angle between a and b, from 0 to 180.
        return Math.abs(Mth.wrapDegrees(a - b));
    }

    private static void thaw(ServerPlayer player, State s) {
        s.frozen = false;
        s.ice = 0;
        s.hits = 0;
        s.groundTicks = 0;
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.4f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.5f);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 12, 0.4, 0.5, 0.4, 0.04);
        level.sendParticles(ParticleTypes.FALLING_WATER, at.x, at.y, at.z, 16, 0.4, 0.6, 0.4, 0.0);
        say(player, "message.melmelix.suit_flight.thawed", ChatFormatting.AQUA);
        sync(player, s, true);
    }

    /** A frozen suit hitting the ground: sounds, dust and ice, louder for longer drops. */
    private static void crash(ServerPlayer player, double drop) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        // The loudness factor runs from 0.3 to 1, reaching the top at a 30-block drop. For
        // example, a 15-block drop gives 0.5.
        float k = (float) Mth.clamp(drop / 30.0, 0.3, 1.0); // the longer the fall, the louder it lands
        level.playSound(null, at.x, at.y, at.z, ModSounds.SUIT_LANDING.get(),
                SoundSource.PLAYERS, 1f, 0.6f + player.getRandom().nextFloat() * 0.1f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.9f, 0.55f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.4f * k + 0.2f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.6f, 0.8f);
        BlockPos under = player.blockPosition().below();
        BlockState ground = level.getBlockState(under);
        // The ring has 16 to 36 puffs, growing with the drop.
        int n = 16 + (int) (20 * k);
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n;
            double r = 0.6 + (i % 2) * 0.5;
            double x = at.x + Math.cos(ang) * r, z = at.z + Math.sin(ang) * r;
            level.sendParticles(ParticleTypes.POOF, x, at.y + 0.1, z,
                    0, Math.cos(ang) * 0.18 * k, 0.03, Math.sin(ang) * 0.18 * k, 1.0);
            if (!ground.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, at.y + 0.15, z, 2, 0.1, 0.1, 0.1, 0.1);
        }
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL, at.x, at.y + 0.8, at.z, 14, 0.4, 0.4, 0.4, 0.15);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.8, at.z, 18, 0.5, 0.5, 0.5, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 6, 0.4, 0.1, 0.4, 0.02);
    }

    private static void deice(ServerPlayer player, State s) {
        s.frozen = false;
        s.ice = 0;
        s.hits = 0;
        s.groundTicks = 0;
        // Immunity is measured in game time, while the flaps use the server tick count.
        s.immuneUntil = player.level().getGameTime() + IMMUNE_TICKS;
        s.flapsTick = player.server.getTickCount(); // de-icing opens the flaps
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 1f, 1.1f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 1.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.5f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 40, 0.6, 0.7, 0.6, 0.25);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 20, 0.5, 0.5, 0.5, 0.15);
        say(player, "message.melmelix.suit_flight.deiced", ChatFormatting.AQUA);
        sync(player, s, true);
        // Still airborne: resume flying.
        if (!player.onGround() && !player.isInWater()) start(player, s);
    }

    private static void say(ServerPlayer player, String key, ChatFormatting colour) {
        player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    private static void sync(ServerPlayer player, State s, boolean force) {
        int now = player.server.getTickCount();
        // Sends only on change (flags, ice in percent, hits, arc), when forced, or as a
        // once-a-second heartbeat while anything is nonzero.
        int[] key = {flags(player, s), (int) (s.ice * 100), s.hits, (int) (s.arc * 10)};
        boolean same = s.sent != null && Arrays.equals(s.sent, key);
        // Unchanged and unforced: sends only on whole-second ticks, as a heartbeat.
        if (same && !force && now % 20 != 0) return;
        // The heartbeat is skipped when both the flags and the ice are zero.
        if (same && !force && key[0] == 0 && key[1] == 0) return;
        s.sent = key;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new FlightPayloads.FlightState(player.getId(), key[0], s.ice, s.hits, s.arc,
                        s.speed, s.phase, s.frozen ? now - s.qteStart : 0));
    }

    // ==================== tick ====================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State s = STATES.get(player.getUUID());
        // Players that have never used suit flight have no entry and are skipped entirely.
        if (s == null) return;

        Optional<SuitRuntime.WornSuit> suit = SuitRuntime.worn(player);

        // Without a suit, or dead, a frozen state is dropped.
        if (s.frozen && (suit.isEmpty() || !player.isAlive())) {
            s.frozen = false;
            s.ice = 0;
            s.hits = 0;
            s.groundTicks = 0;
            sync(player, s, true);
        }

        // s.lastY is updated at the end of the tick, so this is the change since the last tick.
        double dy = player.getY() - s.lastY;
        int now = player.server.getTickCount();

        // Track the fall after a freeze; a real drop ends in a crash on landing.
        if (s.iceFall) {
            s.iceFallTop = Math.max(s.iceFallTop, player.getY());
            // Flying again or dying ends the capped fall without a crash.
            if (s.flying || !player.isAlive()) s.iceFall = false;
            else if (player.onGround() || player.isInWater()) {
                s.iceFall = false;
                s.iceLandTick = now;
                double drop = s.iceFallTop - player.getY();
                // Drops of 3 blocks or less land without the crash effect, but the damage cap
                // window still opens through iceLandTick.
                if (player.onGround() && drop > 3) crash(player, drop);
            }
        }

        // Touching ground mid-boost while falling faster than HERO_DIVE ends the flight in a hero
        // landing.
        if (s.flying && s.boost && player.onGround() && dy < HERO_DIVE) {
            stop(player, s, true);
            s.heroPendingTick = -1000;
            heroLand(player, s);
        }
        // A dive ends when flight resumes, in water, on death, or after DIVE_TICKS.
        if (s.diving && (s.flying || player.isInWater() || now - s.diveTick > DIVE_TICKS
                || !player.isAlive())) {
            s.diving = false;
        }
        if (!s.flying && now - s.heroPendingTick < DIVE_TICKS && player.onGround()) {
            s.heroPendingTick = -1000;
            // The previous tick's fall speed is used, because the touchdown tick's dy is already
            // near zero.
            if (s.lastDy < -0.6 || s.diving) heroLand(player, s);
            else s.diving = false;
        }
        if (s.heroSliding) heroSlide(player, s);
        s.lastDy = dy;
        s.lastY = player.getY();

        if (s.flying) {
            if (!mayFly(player, s)) {
                // A hard stop: no dive and no landing sound.
                stop(player, s, false);
            } else {
                player.resetFallDistance();
                lendFly(player, true);
                // Vanilla ability flight keeps being switched off in case another source turned it
                // on.
                if (player.getAbilities().flying) {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
                // Drop the boost when the tier no longer allows it or the hands are busy.
                if (s.boost && (tier(player) < (s.boostBack ? BACK_BOOST_TIER : BOOST_TIER) || handsBusyNow(player, s))) {
                    s.boost = false;
                    s.boostBack = false;
                }
                // Sonic boost: smashes blocks in destructive worlds and rams entities.
                if (s.boost && sonic(tier(player))) {
                    if (ModRules.destructiveFlight(player.level()))
                        Flight.smash(player, Flight.Source.STORMBREAKER);
                    Flight.ram(player);
                }
                // Suitcase flight drains the battery; an empty battery ends the flight.
                if (batteryFlight(player) && !player.isCreative()) {
                    // The reactor efficiency scales the drain. Creative players are never drained.
                    float drain = (s.boost ? CASE_BOOST_DRAIN : CASE_HOVER_DRAIN) * AbilityBattery.reactorEfficiency(player);
                    AbilityBattery.drain(player, drain);
                    if (AbilityBattery.level(player) <= 0) {
                        stop(player, s, false);
                        // Arms a pending hero landing so that the following fall can land
                        // heroically.
                        s.heroPendingTick = player.server.getTickCount();
                        say(player, "message.melmelix.suit_flight.no_power", ChatFormatting.RED);
                    }
                }
            }
        }

        // Ice runs every tick, whether or not the player is flying, so it can melt or thaw while
        // grounded.
        tickIce(player, s, suit);
        // An unforced sync only sends on a change or on the heartbeat.
        sync(player, s, false);
    }

    // ==================== lifecycle hooks ====================

    /**
     * Caps fall damage after a freeze at {@link #ICE_FALL_CAP} of max health (never lethal), and
     * cancels fall and wall damage while flying or shortly after landing.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        boolean fall = event.getSource().is(DamageTypes.FALL);
        int now = p.server.getTickCount();
        // Covers the whole ice fall and up to 2 ticks after landing, because the damage may arrive
        // after onGround is seen.
        if (fall && (s.iceFall || now - s.iceLandTick <= 2)) {
            float amount = Math.min(event.getAmount(), p.getMaxHealth() * ICE_FALL_CAP);
            // Leaves at least 1 health, counting absorption. For example, with 20 max health, 4
            // health and no absorption, the hit is capped at 3.
            amount = Math.min(amount, p.getHealth() + p.getAbsorptionAmount() - 1f);
            // If no damage can be dealt without being lethal, the event is cancelled.
            if (amount <= 0f) event.setCanceled(true);
            else event.setAmount(amount);
            return;
        }
        // A frozen suit gets no other fall or wall protection.
        if (s.frozen) return;
        boolean recent = now - s.stoppedTick <= 40
                || now - s.heroPendingTick < DIVE_TICKS
                || now < s.heroUntil || s.diving;
        // While flying, fall and wall damage are cancelled. After a recent stop, pending landing,
        // pose or dive, only fall damage is.
        if (s.flying && (fall || event.getSource().is(DamageTypes.FLY_INTO_WALL) || event.getSource().is(DamageTypes.IN_WALL))
                || (fall && recent)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The entry is dropped, so a rejoin starts from fresh state with no frozen or ice
        // carry-over.
        State s = STATES.remove(player.getUUID());
        // Mayfly is only returned when leaving mid-flight.
        if (s != null && s.flying) lendFly(player, false);
    }

    /** Changing dimension stops flight and clears the ice, unless a space transfer carries the player. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        // A space transfer keeps flight and ice, and only resends the state.
        if (SpaceTransfer.carrying(p)) {
            sync(p, s, true);
            return;
        }
        // A soft stop, so a boosting player may dive into the new dimension.
        if (s.flying) stop(p, s, true);
        s.ice = 0;
    }

    /** Respawn resets flight and ice state. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        // Clears the flight, freeze and fall state without calling lendFly. The remaining tick
        // fields expire by time.
        s.flying = false;
        s.boost = false;
        s.diving = false;
        s.frozen = false;
        s.ice = 0;
        s.groundTicks = 0;
        s.iceFall = false;
        sync(p, s, true);
    }
}
