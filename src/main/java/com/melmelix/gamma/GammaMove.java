package com.melmelix.gamma;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.ModRules;
import com.melmelix.power.PowerBlast;
import com.melmelix.world.StoryProtection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Gamma's movement: the sprint and Super Sprint speed boost, and the charged
 * leap with its landing shockwave.
 *
 * The speed is applied as a transient movement-speed modifier that ramps toward
 * a target speed each tick.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaMove {
    /**
     * Converts the movement-speed attribute into ground speed in blocks per tick.
     */
    public static final double GROUND = 2.1585903083700444;
    /** Run speeds in blocks per tick. */
    public static final double SPRINT_BPT   = 0.85;
    public static final double SUPER_MIN_BPT = 1.0;
    /** Multiplier on every run speed while in Apex form. */
    public static final double APEX_SPEED = 1.2;
    /** Walking speed in blocks per tick. */
    public static final double WALK_BPT   = 0.32;
    /** How far the boost may move toward its target each tick, up and down. */
    public static final double RAMP_UP    = 0.14;
    public static final double RAMP_DOWN  = 0.60;
    /** Scale applied to the boost in lava. */
    public static final double WATER      = 0.25;

    /**
     * Vanilla's sprinting ground speed in blocks per tick. The exhaustion refund
     * covers only ground covered beyond it.
     */
    public static final double VANILLA_SPRINT_BPT = 0.2806167400881058;

    /**
     * Super Sprint pace, in percent of the way from SUPER_MIN_BPT to the mastery
     * cap, changed in ten-point steps.
     */
    public static final int PACE_STEP = 10;
    public static final int PACE_MAX = 100;

    /** Ticks for a leap charge to fill. */
    public static final int CHARGE_TICKS = 30;

    /** Leap actions sent by the client. */
    public static final int LEAP_START = 0;
    public static final int LEAP_RELEASE = 1;
    public static final int LEAP_CANCEL  = 2;
    /** Release while clinging to a wall. */
    public static final int LEAP_RELEASE_WALL = 3;

    /** Leap launch tuning. */
    public static final double JUMP_BONUS = 0.88;
    public static final double LEAP_FWD      = 1.0;
    public static final double LEAP_FWD_GAIN = 1.7;
    public static final double LEAP_UP       = 1.3;
    public static final double LEAP_UP_GAIN  = 1.6;

    /** Ceiling on horizontal leap speed. */
    public static final double LEAP_MAX_SPEED = 7.0;
    /** Landing shockwave radius and damage: base plus the gain at full charge. */
    public static final double LAND_RADIUS = 3.0;
    public static final double LAND_RADIUS_GAIN = 5.0;
    public static final float  LAND_DAMAGE      = 8f;
    public static final float  LAND_DAMAGE_GAIN = 40f;

    /** Landing damage multiplier in Apex form. */
    public static final float  APEX_DAMAGE      = 3f;
    /** Charge above which the landing leaves a crater. */
    public static final float  CRATER_CHARGE = 0.75f;

    /** Our modifier, kept separate from every other source. */
    public static final ResourceLocation SPEED_ID = MelmeLixMod.id("gamma_run");

    private static final Set<UUID> SUPER = new HashSet<>();
    /** The live boost, so we can ramp toward a target instead of snapping to it. */
    private static final Map<UUID, Double> BOOST = new HashMap<>();
    /** Last tick's position, so the distance covered can be measured. */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    /**
     * Server-side leap records: charging, airborne, and landed until the landing
     * clip has played.
     */
    private static final class Leap {
        /** Game time the charge began. */
        long chargeStart;
        boolean airborne;
        float charge;
        long landedAt = -1;
        double startY;
        /** Where the leap left from; the landing measures distance travelled with this. */
        net.minecraft.world.phys.Vec3 from;
        /** Ticks spent airborne. */
        int airTicks;
        boolean wall;
    }
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();

    private GammaMove() {
    }

    static void register() {
        ServerAbilities.register(GemAbility.GAMMA_SPRINT, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return toggle(player);
            }

            @Override
            public void action(ServerPlayer player, int action) {
                // 1 raises the pace, 2 lowers it; anything else is ignored.
                if (action == 1 || action == 2) {
                    // Each press moves one step. setPace clamps the result to 0..100.
                    setPace(player, pace(player) + (action == 1 ? PACE_STEP : -PACE_STEP));
                }
            }

            /** 1 while Super Sprint is on, else 0. */
            @Override
            public int state(ServerPlayer player) {
                return SUPER.contains(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /**
     * Super Sprint pace, 0-100 percent of the way to the running cap, stored on
     * the player.
     */
    public static int pace(Player p) {
        Integer v = p.getData(GammaMastery.SPRINT_PACE);
        // A player with no stored pace runs at full pace.
        return v == null ? PACE_MAX : clampPace(v);
    }

    public static int clampPace(int pct) {
        // Rounds to the nearest step, then clamps. 47 becomes 50, 44 becomes 40, -5 becomes 0 and
        // 135 becomes 100.
        return Math.max(0, Math.min(PACE_MAX, Math.round(pct / (float) PACE_STEP) * PACE_STEP));
    }

    /**
     * Set the pace: clamps, stores, plays a click when it changed, and pushes
     * the status overlay.
     */
    static void setPace(ServerPlayer p, int pct) {
        int v = clampPace(pct);
        // Compares with the clamped stored pace, so pressing past either end is silent. The status
        // is still pushed either way.
        if (v != pace(p)) {
            p.setData(GammaMastery.SPRINT_PACE, v);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS,
                    0.25f, 0.6f + v / 200f);
        }
        GammaForm.sendStatus(p);
    }

    private static boolean toggle(ServerPlayer p) {
        // Ability keys are only valid in Gamma form.
        if (!GammaForm.active(p)) return false;

        // Set.add returns false when the player is already present, which makes the same key
        // switch Super Sprint off.
        boolean on = SUPER.add(p.getUUID());
        if (!on) {
            SUPER.remove(p.getUUID());
        }
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                on ? SoundEvents.RAVAGER_ROAR : SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS,
                on ? 0.7f : 0.8f, on ? 1.2f : 0.6f);
        p.displayClientMessage(Component.translatable(on
                        ? "message.melmelix.gamma.sprint_on" : "message.melmelix.gamma.sprint_off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
        GammaForm.sendStatus(p);
        return true;
    }

    /**
     * Gamma's running speed this tick, in blocks per tick, before terrain and
     * medium are applied.
     */
    public static double runSpeed(ServerPlayer p) {
        double bpt;
        if (p.isSprinting() && SUPER.contains(p.getUUID())) {
            // Super Sprint: the pace picks a speed between the floor and the mastery cap.
            double mastered = GammaMastery.sprintCap(p);
            // The pace picks a point between the floor and the cap. Example: pace 50 with a cap of
            // 2.0 gives 1.5 blocks per tick.
            bpt = Mth.lerp(pace(p) / (double) PACE_MAX, SUPER_MIN_BPT, mastered);
        } else {
            bpt = p.isSprinting() ? SPRINT_BPT : WALK_BPT;

            // Mastery scales the plain sprint.
            if (p.isSprinting()) bpt *= GammaMastery.speedMul(p);
        }

        // Apex applies after mastery, to both Super Sprint and plain running.
        if (GammaForm.isApex(p)) bpt *= APEX_SPEED;
        return bpt;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        UUID id = p.getUUID();
        boolean active = GammaForm.active(p) && p.isAlive() && !p.isSpectator();

        if (!active) {
            SUPER.remove(id);
            // The clip is stopped only when a leap record actually existed.
            if (LEAPS.remove(id) != null) GammaActions.stop(p);
        } else {
            leapTick(p);
        }

        // An inactive player is still processed while a boost remains, so it can ramp down and the
        // modifier is removed. Once the boost is gone, nothing is tracked.
        if (!active && !BOOST.containsKey(id)) {
            LAST.remove(id);
            return;
        }

        // Measure actual horizontal displacement since last tick.
        Vec3 pos = p.position();
        Vec3 last = LAST.put(id, pos);
        double dist = last == null ? 0 : Math.sqrt(
                (pos.x - last.x) * (pos.x - last.x) + (pos.z - last.z) * (pos.z - last.z));
        // Horizontal jumps over 8 blocks count as zero, so the boost falls instead of being fed a
        // huge distance.
        if (dist > 8) dist = 0; // a teleport or respawn, not running

        double target = 0;
        // Nothing grants speed while standing still, crouching, riding, gliding
        // with elytra or flying.
        if (active && dist > 0.01 && !p.isCrouching() && !p.isPassenger()
                && !p.isFallFlying() && !p.getAbilities().flying) {
            // The speed without our own modifier, by dividing it back out.
            AttributeInstance inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
            AttributeModifier ours = inst == null ? null : inst.getModifier(SPEED_ID);
            // Our modifier is ADD_MULTIPLIED_TOTAL, so it scales the final value by (1 + amount).
            // Dividing by that recovers the speed from every other source: 0.3 with our amount at
            // 2.0 gives 0.1. Without the attribute, 0.1 is assumed.
            double without = inst == null ? 0.1
                    : inst.getValue() / (1.0 + (ours == null ? 0 : ours.amount()));

            // Guards the division on the next line against a base speed near zero.
            if (without > 1e-4) {
                // Converts blocks per tick into a multiplier on the base speed. With a base of
                // 0.1, one unit of movement speed covers 0.1 * GROUND ≈ 0.216 blocks per tick, so
                // a plain sprint of 0.85 needs 0.85 / 0.216 - 1 ≈ 2.94. A negative result means
                // vanilla is already faster, so the boost stays at zero.
                target = runSpeed(p) / (GROUND * without) - 1.0;
                target = Math.max(0, target);
            }
            if (p.isInWater() && without > 1e-4) target = swimTarget(p, without);
            else if (p.isInLava()) target *= WATER;
        }

        double cur = BOOST.getOrDefault(id, 0.0);
        // Ramp toward the target: gradually up, quickly down.
        cur = target > cur ? Math.min(target, cur + RAMP_UP) : Math.max(target, cur - RAMP_DOWN);

        // Snap to twentieths so the attribute is only rewritten when the step changes.
        double stepped = Math.round(cur * 20.0) / 20.0;
        modifier(p, stepped);

        // Refund the exhaustion for ground covered beyond vanilla sprint speed.
        if (cur > 0 && p.isSprinting() && p.onGround() && dist > VANILLA_SPRINT_BPT) {
            var food = p.getFoodData();
            // Example: 1.0 blocks in a tick refunds 0.1 * (1.0 - 0.2806) ≈ 0.072 exhaustion. The
            // level is floored at zero.
            float refund = (float) (0.10 * (dist - VANILLA_SPRINT_BPT));
            food.setExhaustion(Math.max(0f, food.getExhaustionLevel() - refund));
        }

        // Tracking is dropped only when both the boost has reached zero and the form is off.
        // Otherwise the boost is kept for the next tick's ramp.
        if (cur <= 0 && !active) {
            BOOST.remove(id);
            LAST.remove(id);
        } else {
            BOOST.put(id, cur);
        }
    }

    /**
     * Target boost in water, derived from the swim drag and the water movement
     * efficiency so that swimming approaches the run speed.
     */
    static double swimTarget(ServerPlayer p, double without) {
        var eff = p.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        // Efficiency counts half when not on the ground.
        double h = eff == null ? 0.0 : eff.getValue() * (p.onGround() ? 1.0 : 0.5);
        // Too little efficiency for the boost to matter.
        if (h < 0.05) return 0.0;

        double drag = p.isSprinting() ? 0.9 : 0.8;
        drag += (0.546 - drag) * h;
        double accel = runSpeed(p) * (1.0 - drag) / 0.98;
        // This divides by h, which is why efficiencies under 0.05 returned early. The result is
        // turned into a multiplier on the base speed, the same way as on land.
        double speed = 0.02 + (accel - 0.02) / h;
        return Math.max(0, speed / without - 1.0);
    }

    /**
     * Set our modifier to the given amount. Zero removes it rather than holding a
     * zero, so an idle player has no modifier at all.
     */
    private static void modifier(Player p, double amount) {
        AttributeInstance inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;

        AttributeModifier current = inst.getModifier(SPEED_ID);
        if (amount == 0) {
            if (current != null) inst.removeModifier(SPEED_ID);
            return;
        }
        // Exact comparison works because amounts arrive already snapped to twentieths, so an
        // unchanged step skips the attribute update.
        if (current != null && current.amount() == amount) return;

        // Transient, so it is never saved with the player.
        inst.addOrUpdateTransientModifier(
                new AttributeModifier(SPEED_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // Leap
    /**
     * Whether the player has a leap charging, in flight or landing.
     */
    public static boolean leaping(Player p) {
        return p != null && LEAPS.containsKey(p.getUUID());
    }

    /**
     * Leap charge, 0..1: the launch charge once airborne, otherwise what has
     * accrued since the charge began.
     */
    public static float charge(ServerPlayer p) {
        Leap l = LEAPS.get(p.getUUID());
        if (l == null) return 0f;
        // Before release, the charge is computed live from the game time; the stored value is not
        // used.
        return l.airborne ? l.charge : chargeAt(p.level().getGameTime() - l.chargeStart);
    }

    /**
     * Ends an airborne leap, stopping its air or landing clip.
     */
    public static void caught(ServerPlayer p) {
        Leap l = LEAPS.get(p.getUUID());
        // Only an airborne leap can be caught. A charge still being held is left alone.
        if (l == null || !l.airborne) return;
        LEAPS.remove(p.getUUID());

        BruteAction a = GammaActions.current(p);
        if (a == BruteAction.LEAP_AIR || a == BruteAction.LEAP_LAND) GammaActions.stop(p);
    }

    /** Drops any leap record. */
    public static void caught(Player p) {
        if (p != null) LEAPS.remove(p.getUUID());
    }

    /**
     * Charge after holding for the given number of ticks, 0..1.
     */
    public static float chargeAt(long ticks) {
        return Mth.clamp(ticks / (float) CHARGE_TICKS, 0f, 1f);
    }

    static void leap(ServerPlayer p, int state, float charge) {
        if (!GammaForm.active(p) || !p.isAlive()) return;
        UUID id = p.getUUID();
        long now = p.level().getGameTime();

        switch (state) {
            case LEAP_START -> {
                Leap l = LEAPS.get(id);
                // No new charge while airborne and not yet landed.
                if (l != null && l.airborne && l.landedAt < 0) return;
                l = new Leap();
                l.chargeStart = now;
                LEAPS.put(id, l);
                GammaActions.play(p, BruteAction.LEAP_CHARGE, 0f);

                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS, 1.0f, 0.5f);
            }
            case LEAP_RELEASE, LEAP_RELEASE_WALL -> {
                Leap l = LEAPS.get(id);
                // A release with no charge in progress re-sends the animation state instead of
                // launching.
                if (l == null || l.airborne) { GammaActions.resync(p); return; }

                // The claimed charge may only slightly exceed what the server has
                // seen accrue.
                float max = chargeAt(now - l.chargeStart) + 0.15f;
                l.charge = Mth.clamp(Float.isNaN(charge) ? 0f : charge, 0f, Math.min(1f, max));
                l.airborne = true;
                l.startY = p.getY();
                l.from = p.position();
                l.airTicks = 0;
                l.wall = state == LEAP_RELEASE_WALL;

                GammaActions.play(p, l.wall ? BruteAction.WALL_LEAP_OFF : BruteAction.LEAP_AIR, l.charge);

                ServerLevel level = p.serverLevel();
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS,
                        0.5f + l.charge * 0.6f, 0.9f - l.charge * 0.2f);
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                        0.3f + l.charge * 0.5f, 0.6f);

                // Kick up. Charge decides how far the ground reaches.
                kickUp(level, p, 10 + (int) (30 * l.charge), 1.0 + 1.5 * l.charge);

                GammaForm.shakeNear(p, 8, 0.25f + 0.4f * l.charge, 12.0 + 12.0 * l.charge);
            }
            case LEAP_CANCEL -> {
                // Only a charge that has not been released can be cancelled.
                Leap l = LEAPS.get(id);
                if (l == null || l.airborne) { GammaActions.resync(p); return; }
                LEAPS.remove(id);
                GammaActions.stop(p);
            }
            default -> {}
        }
    }

    /** A charge that is never released is dropped after this many ticks. */
    private static final long LEAP_CHARGE_LIMIT = 40L * 10L;

    private static void leapTick(ServerPlayer p) {
        Leap l = LEAPS.get(p.getUUID());
        if (l == null) {
            // A leap clip left playing without a record is stopped.
            if (leapClip(GammaActions.current(p))) GammaActions.stop(p);
            return;
        }
        long now = p.level().getGameTime();

        if (l.landedAt >= 0) {
            // Hold the leap until the landing clip has played, then end it.
            if (now - l.landedAt >= GammaActions.length(BruteAction.LEAP_LAND)) {
                LEAPS.remove(p.getUUID());
                if (GammaActions.current(p) == BruteAction.LEAP_LAND) GammaActions.stop(p);
            }
            return;
        }

        if (!l.airborne) {
            // A release that never came.
            if (now - l.chargeStart > LEAP_CHARGE_LIMIT) {
                LEAPS.remove(p.getUUID());
                GammaActions.stop(p);
                return;
            }
            // Drive the charge animation's intensity.
            GammaActions.intensity(p, chargeAt(now - l.chargeStart));
            return;
        }
        l.airTicks++;
        // No fall damage during the leap.
        p.resetFallDistance();

        // The wall push-off hands over to the air clip once it is done.
        if (l.wall && GammaActions.current(p) == BruteAction.WALL_LEAP_OFF && GammaActions.done(p))
            GammaActions.play(p, BruteAction.LEAP_AIR, l.charge);

        // Water, flight or a very long time in the air ends the leap.
        if (p.isInWater() || p.getAbilities().flying || l.airTicks > 200) {
            LEAPS.remove(p.getUUID());
            GammaActions.stop(p);
        } else if (l.airTicks > 3 && p.onGround())
            // Fallback for a landing that fired no fall event.
            land(p, l);
    }

    /**
     * Actions whose clip belongs to a leap, and so must end with it.
     */
    private static boolean leapClip(BruteAction a) {
        return a == BruteAction.LEAP_CHARGE || a == BruteAction.LEAP_AIR
            || a == BruteAction.LEAP_LAND || a == BruteAction.WALL_LEAP_OFF;
    }

    /**
     * Cancel the fall of an airborne leap and land it instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        Leap l = LEAPS.get(p.getUUID());
        if (l == null || !l.airborne || l.landedAt >= 0) return;
        // The fall is cancelled even on the first airborne tick. That early landing is then left
        // to the onGround check in leapTick.
        event.setCanceled(true);
        if (l.airTicks > 1) land(p, l);
    }

    /**
     * The landing: shockwave, sounds, particles, screen shake and, at high
     * charge, a crater. All of it scales with the charge and with how far the
     * leap dropped and travelled.
     */
    private static void land(ServerPlayer p, Leap l) {
        ServerLevel level = p.serverLevel();
        l.landedAt = level.getGameTime();
        p.resetFallDistance();

        float c = l.charge;
        double drop = Math.max(0, l.startY - p.getY());
        double travelled = l.from == null ? 0 : l.from.distanceTo(p.position());
        boolean apex = GammaForm.isApex(p);
        // Apex widens the radius by half and multiplies the damage.
        double radius = (LAND_RADIUS + LAND_RADIUS_GAIN * c + Math.min(3.0, drop / 6.0))
                * (apex ? 1.5 : 1.0);
        // Example: full charge with a 12-block drop gives 8 + 40 + 12 = 60, times 3 in Apex, then
        // the mastery multiplier. The drop adds at most 20.
        float damage = (LAND_DAMAGE + LAND_DAMAGE_GAIN * c + (float) Math.min(20, drop))
                * (apex ? APEX_DAMAGE : 1f) * GammaMastery.damageMul(p);

        GammaActions.play(p, BruteAction.LEAP_LAND, c);

        shockwave(p, p.position(), radius, damage, 0.8 + 1.8 * c, 0.35 + 0.5 * c);

        // How heavy the landing reads: charge, drop and distance travelled.
        float heavy = Mth.clamp(c + (float) (drop / 40.0) + (float) (travelled / 80.0), 0f, 1.5f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.6f + 0.8f * heavy, 0.75f - 0.2f * Math.min(1f, heavy));
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.WARDEN_STEP, SoundSource.PLAYERS, 1.5f + heavy, 0.4f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.3f, 0.45f);

        // Crack the ground where we landed.
        cracks(level, p, radius);
        kickUp(level, p, 20 + (int) (40 * heavy), radius * 0.6);
        if (heavy > 0.5f)
            level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 0.3, p.getZ(),
                    1 + (int) (2 * heavy), radius * 0.2, 0.1, radius * 0.2, 0);

        GammaForm.shakeNear(p, 12 + (int) (14 * heavy), 0.35f + 0.9f * heavy, 16 + 20 * (double) heavy);

        // Only a near-full charge leaves a crater, sized by charge, Apex and ruin mastery.
        if (c > CRATER_CHARGE)
            crater(level, p, (1.6 + 2.2 * (c - CRATER_CHARGE) / (1f - CRATER_CHARGE)
                + (apex ? 1.5 : 0.0)) * (0.55 + 0.45 * GammaMastery.ruin(p)));
    }

    // Impact effects
    /**
     * Damage and shove everything living in a radius.
     *
     * Damage and knockback fall off with distance, down to half at the edge.
     *
     * Returns how many things were struck.
     */
    public static int shockwave(ServerPlayer p, Vec3 at, double radius, float damage, double push, double lift) {
        ServerLevel level = p.serverLevel();
        int struck = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius, 3, radius),
                e -> e != p && e.isAlive() && !e.isSpectator())) {
            if (PowerBlast.spared(e, p)) continue;
            Vec3 d = e.position().subtract(at).multiply(1, 0, 1);
            double dist = d.length();
            if (dist > radius + e.getBbWidth() * 0.5) continue;

            // Full share at the centre, falling linearly to half at the radius. Entities caught
            // only by their width stay at half.
            float share = Mth.clamp(1f - (float) (dist / radius) * 0.5f, 0.5f, 1f);
            e.hurt(p.damageSources().playerAttack(p), damage * share);
            // An entity directly on the impact point is pushed along +x, avoiding a division by
            // zero.
            Vec3 n = dist < 0.001 ? new Vec3(1, 0, 0) : d.scale(1 / dist);
            // Knockback pushes opposite to the direction given, so passing -n sends entities away
            // from the impact.
            e.knockback(push * share, -n.x, -n.z);
            e.setDeltaMovement(e.getDeltaMovement().add(0, lift * share, 0));
            // Flags the changed velocity to be sent to clients.
            e.hurtMarked = true;
            struck++;
        }
        return struck;
    }

    /**
     * May Gamma's impact break this block?
     *
     * Requires destructive rules and mob griefing, and a block that is not air,
     * not unbreakable, has no block entity, holds no fluid and is not protected.
     */
    public static boolean mayBreak(ServerLevel level, BlockPos pos, ServerPlayer p) {
        // Both rules are checked before the block itself is read.
        if (!ModRules.destructive(level) || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
            return false;
        BlockState s = level.getBlockState(pos);
        if (s.isAir() || s.getDestroySpeed(level, pos) < 0) return false;
        if (s.hasBlockEntity()) return false;
        if (!s.getFluidState().isEmpty()) return false;
        return StoryProtection.canBreakByEffect(level, pos, p);
    }

    /**
     * Dig a shallow bowl under the landing point, up to three layers deep,
     * deeper at the centre and with a ragged rim.
     */
    private static void crater(ServerLevel level, ServerPlayer p, double r) {
        // Checked once up front; mayBreak repeats the check for each block.
        if (!ModRules.destructive(level) || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;

        // Start from the block under the feet.
        BlockPos c = BlockPos.containing(p.getX(), p.getY() - 0.5, p.getZ());
        int ir = (int) Math.ceil(r);
        int broken = 0;

        // Three layers: the block under the feet and the two below it.
        for (int dy = 0; dy >= -2; dy--) {
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    double depth = 1.0 - (dx * dx + dz * dz) / (r * r);
                    if (depth <= 0) continue;
                    // At the centre, depth 1 allows all three layers. A depth of 0.3 allows only
                    // the top one.
                    if (-dy > depth * 2.2 + 0.2) continue;     // deeper at the centre

                    // Ragged rim: some edge blocks are left standing.
                    if (level.random.nextFloat() < 0.15f && dx * dx + dz * dz > (r - 1) * (r - 1)) continue;

                    BlockPos at = c.offset(dx, dy, dz);
                    // Unloaded positions are skipped, so chunks are never loaded to dig a crater.
                    if (!level.isLoaded(at) || !mayBreak(level, at, p)) continue;
                    BlockState was = level.getBlockState(at);

                    // Block debris for a few of the first broken blocks only.
                    if (broken < 10 && level.random.nextFloat() < 0.4f)
                        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                        ParticleTypes.BLOCK, was),
                                at.getX() + 0.5, at.getY() + 0.8, at.getZ() + 0.5,
                                12, 0.3, 0.4, 0.3, 0.3);

                    // Removes rather than destroys, so nothing drops.
                    level.removeBlock(at, false);
                    broken++;
                }
            }
        }
        if (broken > 0)
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.DRIPSTONE_BLOCK_BREAK, SoundSource.BLOCKS, 1.5f, 0.5f);
    }

    /**
     * Radiate cracks out across the ground as block particles. Does not touch
     * blocks.
     */
    private static void cracks(ServerLevel level, ServerPlayer p, double radius) {
        // One ring per block of radius, five particles per block of ring radius.
        for (double r = 1.0; r <= radius; r += 1.0) {
            int n = (int) (r * 5);
            for (int i = 0; i < n; i++) {
                // Offsetting by r rotates each ring, so particles on neighbouring rings do not
                // line up into spokes.
                double a = Math.PI * 2 * (i + r * 0.37) / n;
                double x = p.getX() + Math.cos(a) * r;
                double z = p.getZ() + Math.sin(a) * r;
                // The particle takes the look of the ground block under it.
                BlockState ground = level.getBlockState(BlockPos.containing(x, p.getY() - 0.2, z));
                // Over air, no particle is sent.
                if (!ground.isAir()) {
                    level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, ground),
                            x, p.getY() + 0.05, z, 2, 0.15, 0.02, 0.15, 0.12);
                }
            }
        }
    }

    /**
     * Throw block debris, smoke and dust up from under the feet. Dirt stands in
     * when there is nothing underfoot.
     */
    private static void kickUp(ServerLevel level, ServerPlayer p, int n, double spread) {
        BlockState ground = level.getBlockState(BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ()));
        if (ground.isAir()) ground = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, ground),
                p.getX(), p.getY() + 0.1, p.getZ(), n, spread * 0.5, 0.1, spread * 0.5, 0.25);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                p.getX(), p.getY() + 0.2, p.getZ(), n / 6, spread * 0.4, 0.05, spread * 0.4, 0.02);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.50f, 0.42f), 2.5f),
                p.getX(), p.getY() + 0.3, p.getZ(), n / 2, spread * 0.6, 0.2, spread * 0.6, 0.05);
    }

    static void clear(Player p) {
        UUID id = p.getUUID();
        SUPER.remove(id);
        BOOST.remove(id);
        LAST.remove(id);
        LEAPS.remove(id);
        // Zero removes the modifier outright, so a leaving player carries no extra speed.
        modifier(p, 0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player record so the static maps do not keep departed players.
        clear(event.getEntity());
    }
}
