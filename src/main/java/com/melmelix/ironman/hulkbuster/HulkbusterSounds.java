package com.melmelix.ironman.hulkbuster;

import com.melmelix.registry.ModSounds;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Hulkbuster's sound bank. Most cues are LAYERED — a gesture plays several
 * clips at once so it reads as a machine and not a single pitched effect.
 *
 * <p>Layers mix the mod's own {@link ModSounds} with vanilla {@link SoundEvents}
 * clips. A cue's {@code strength} raises every layer's volume and pitch, so the
 * same gesture reads heavier or lighter by context.
 */
public final class HulkbusterSounds {

    /** One sound in a layered effect: the clip plus its volume and pitch. */
    public record Layer(Supplier<SoundEvent> sound, float volume, float pitch) {}

    /** A layer for a fixed vanilla {@link SoundEvent}. */
    private static Layer layer(SoundEvent sound, float volume, float pitch) {
        // Wrapping the fixed vanilla event in a supplier gives vanilla and registered sounds the
        // same Layer shape. That lets play resolve every layer the same way.
        return new Layer(() -> sound, volume, pitch);
    }

    /** A layer that resolves a registered {@link SoundEvent} supplier lazily. */
    private static Layer layer(Supplier<SoundEvent> sound, float volume, float pitch) {
        // The supplier is only called from play and local, at the moment the sound plays.
        // Registered events are looked up when the cue sounds, not when the enum constants are
        // built.
        return new Layer(sound, volume, pitch);
    }

    /** A gesture's identity; {@link Layer}s give it its voice. */
    public enum Cue {
        // ── LOCOMOTION ────────────────────────────────────────────────────
        /** One foot-fall: the suit's tread + a heavy golem step + a faint anvil clank. */
        STEP(layer(ModSounds.SUIT_WALK::get, 1.0f, 0.62f),
                layer(SoundEvents.IRON_GOLEM_STEP, 1.2f, 0.45f),
                layer(SoundEvents.ANVIL_LAND, 0.18f, 0.5f)),
        /** A short servo whirr + piston click accompanying a step. */
        STEP_SERVO(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.4f, 0.58f),
                layer(SoundEvents.PISTON_CONTRACT, 0.25f, 0.85f)),
        /** A body rotation: the slow servo whirr + a plate clack. */
        TURN(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.45f, 0.52f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.2f, 0.6f)),
        /** Lifting off: hydraulic hiss + piston extend + servo whirr. */
        TAKEOFF(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 0.7f, 0.5f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.5f, 0.55f)),
        /** A landing thud: the deep {@link ModSounds#SUIT_LANDING} + anvil + golem
         * step + the hydraulic hiss of the legs absorbing it. */
        LAND(layer(ModSounds.SUIT_LANDING::get, 1.1f, 0.58f),
                layer(SoundEvents.ANVIL_LAND, 0.7f, 0.5f),
                layer(SoundEvents.IRON_GOLEM_STEP, 1.0f, 0.4f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.45f, 0.65f)),

        // ── STRIKES, REPULSORS AND BEAM ───────────────────────────────────
        /** A punch winds up and launches: servo swing + piston extend + golem attack. */
        PUNCH(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.55f),
                layer(SoundEvents.PISTON_EXTEND, 1.0f, 0.55f),
                layer(SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.6f)),
        /** The punch connects — heavy and metallic. */
        PUNCH_HIT(layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.9f, 0.55f),
                layer(SoundEvents.ANVIL_PLACE, 0.6f, 0.7f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.7f, 0.55f)),
        /** The hammer spinning up: servo wind-up + piston + drill. */
        HAMMER_START(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 0.8f, 0.85f),
                layer(ModSounds.SUIT_DRILL::get, 0.5f, 0.55f)),
        /** The hammer running in melee. */
        HAMMER(layer(SoundEvents.PISTON_CONTRACT, 0.7f, 1.3f),
                layer(ModSounds.SUIT_DRILL::get, 0.45f, 0.6f)),
        /** A hammer blow landing. */
        HAMMER_HIT(layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.5f, 0.7f),
                layer(SoundEvents.ANVIL_PLACE, 0.35f, 1.0f)),
        /** The hammer powering down. */
        HAMMER_END(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.8f, 0.65f),
                layer(SoundEvents.LAVA_EXTINGUISH, 0.4f, 1.2f)),
        /** The overhead slam winds up: servo whirr + piston extend. */
        SLAM_RAISE(layer(ModSounds.SUIT_SERVO_WHIR::get, 1.0f, 0.5f),
                layer(SoundEvents.PISTON_EXTEND, 1.0f, 0.5f)),
        /** The overhead slam landing. */
        SLAM(layer(SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.5f),
                layer(SoundEvents.ANVIL_LAND, 1.0f, 0.5f),
                layer(ModSounds.SUIT_LANDING::get, 1.3f, 0.5f)),
        /** A single repulsor blast. */
        REPULSOR(layer(ModSounds.SUIT_REPULSOR_BLAST::get, 1.2f, 0.62f),
                layer(SoundEvents.FIRECHARGE_USE, 0.6f, 0.6f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.4f, 0.6f)),
        /** The beam's charge-up whine. */
        BEAM_CHARGE(layer(ModSounds.SUIT_BEAM_CHARGE::get, 1.1f, 0.6f),
                layer(SoundEvents.BEACON_ACTIVATE, 0.8f, 0.6f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.5f, 0.5f)),
        /** The beam's held pulse — built from charge + ambient hum. */
        BEAM_PULSE(layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 0.5f, 0.5f),
                layer(SoundEvents.BEACON_AMBIENT, 0.7f, 0.6f)),
        /** The beam firing: the discharge, an explosion, a beacon beat and the
         * beam's tail. */
        BEAM_FIRE(layer(ModSounds.SUIT_UNIBEAM_FIRE::get, 1.4f, 0.6f),
                layer(SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f),
                layer(SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.5f),
                layer(ModSounds.SUIT_UNIBEAM_END::get, 0.9f, 0.6f)),
        /** The beam failing to fire: a repulsor power-down and a dying hum. */
        BEAM_FIZZLE(layer(ModSounds.SUIT_REPULSOR_OFF::get, 0.8f, 0.55f),
                layer(SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.8f)),
        /** The dash: a boost burst + ghast shot + fire charge. */
        DASH(layer(ModSounds.SUIT_BOOST_START::get, 1.2f, 0.6f),
                layer(SoundEvents.GHAST_SHOOT, 0.8f, 0.5f),
                layer(SoundEvents.FIRECHARGE_USE, 0.7f, 0.6f)),
        /** Continuous thrust — a held thruster whine. */
        THRUST(layer(ModSounds.SUIT_THRUSTER_WHINE::get, 0.5f, 0.55f)),
        /** Hitting the ground at dash speed: landing + anvil + hydraulic brace. */
        DASH_LAND(layer(ModSounds.SUIT_LANDING::get, 1.2f, 0.55f),
                layer(SoundEvents.ANVIL_LAND, 1.0f, 0.6f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.5f, 0.6f)),

        // ── GESTURES ──────────────────────────────────────────────────────
        /** Closing the hands on something: servo swing + piston + iron clank. */
        GRAB(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.55f),
                layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.5f),
                layer(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 0.6f)),
        /** Carrying something held — a quiet servo + piston. */
        CARRY(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.3f, 0.5f),
                layer(SoundEvents.PISTON_CONTRACT, 0.3f, 0.6f)),
        /** Hurling something held: the arm swing + the hydraulic release. */
        THROW(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.9f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 1.0f, 0.6f),
                layer(SoundEvents.IRON_GOLEM_ATTACK, 0.8f, 0.6f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.5f, 0.65f)),
        /** Lowering something held: a hydraulic sigh + a piston settling. */
        SET_DOWN(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.6f),
                layer(SoundEvents.PISTON_CONTRACT, 0.8f, 0.7f)),
        /** Locking something in: a plate clack + piston + anvil thud. */
        CONTAIN(layer(ModSounds.SUIT_PLATE_CLACK::get, 1.0f, 0.5f),
                layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.5f),
                layer(SoundEvents.ANVIL_LAND, 0.8f, 0.7f)),
        /** A close squeeze — anvil press + servo. */
        SQUEEZE(layer(SoundEvents.ANVIL_PLACE, 0.5f, 0.6f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.4f, 0.5f)),
        /** GENTLY releasing something held: a soft hydraulic sigh, not a throw.
         * The counterpart to {@link #GRAB}. */
        RELEASE(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.7f, 0.65f),
                layer(SoundEvents.PISTON_EXTEND, 0.8f, 0.6f)),
        /** Taking an impact: a plate clack + anvil knock + golem hurt. */
        IMPACT(layer(ModSounds.SUIT_PLATE_CLACK::get, 1.0f, 0.5f),
                layer(SoundEvents.ANVIL_PLACE, 0.4f, 0.5f),
                layer(SoundEvents.IRON_GOLEM_HURT, 0.6f, 0.55f)),
        /** Entering the suit: the mask closing, door, piston, hiss and HUD boot. */
        ENTER(layer(ModSounds.SUIT_MASK_CLOSE::get, 1.0f, 0.6f),
                layer(SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.6f),
                layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.5f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.7f, 0.6f),
                layer(ModSounds.SUIT_HUD_BOOT::get, 0.6f, 0.75f)),
        /** Stepping back out: the mask opening, piston, door and hiss. */
        EXIT(layer(ModSounds.SUIT_MASK_OPEN::get, 1.0f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 1.0f, 0.5f),
                layer(SoundEvents.IRON_DOOR_OPEN, 1.0f, 0.6f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.7f, 0.6f)),
        /** A parked suit settling to the ground — the shell, not the pilot. */
        PARKED_LAND(layer(ModSounds.SUIT_LANDING::get, 0.9f, 0.55f),
                layer(SoundEvents.ANVIL_LAND, 0.8f, 0.6f)),
        /** A parked suit taking a hit — the shell rings instead of a pilot grunting. */
        PARKED_HIT(layer(ModSounds.SUIT_PLATE_CLACK::get, 0.9f, 0.5f),
                layer(SoundEvents.IRON_GOLEM_HURT, 1.0f, 0.6f)),
        /** A parked suit destroyed — the shell dies. */
        PARKED_DOWN(layer(SoundEvents.IRON_GOLEM_DEATH, 1.0f, 0.5f),
                layer(ModSounds.SUIT_FLIGHT_DISABLE::get, 0.8f, 0.55f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.8f, 0.55f)),
        /** The armour knitting itself back together — quiet clacks + servos. */
        REPAIR(layer(SoundEvents.ANVIL_USE, 0.7f, 0.9f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.6f, 0.7f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.4f, 0.6f)),

        // ── FLIGHT ────────────────────────────────────────────────────────
        /** Lifting off into flight. */
        FLY_TAKEOFF(layer(ModSounds.SUIT_FLIGHT_ENABLE::get, 1.0f, 0.6f),
                layer(ModSounds.SUIT_BOOST_START::get, 1.2f, 0.5f),
                layer(SoundEvents.GHAST_SHOOT, 0.7f, 0.45f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.55f)),
        /** The hover loop — hum + thruster whine. */
        FLY_LOOP(layer(ModSounds.SUIT_HOVER_LOOP::get, 0.9f, 0.55f),
                layer(ModSounds.SUIT_THRUSTER_WHINE::get, 0.45f, 0.5f)),
        /** Cutting flight. */
        FLY_CUT(layer(ModSounds.SUIT_FLIGHT_DISABLE::get, 0.9f, 0.6f),
                layer(SoundEvents.LAVA_EXTINGUISH, 0.4f, 0.9f)),
        /** Touching down out of flight: landing, anvil, a muffled explosion and
         * a hydraulic hiss. */
        FLY_LAND(layer(ModSounds.SUIT_LANDING::get, 1.3f, 0.5f),
                layer(SoundEvents.ANVIL_LAND, 1.0f, 0.5f),
                layer(SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.6f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.6f)),

        // ── LEAP, HEAVY STRIKES AND HANDLING ──────────────────────────────
        /** Crouching to jump: the hydraulic legs coil. */
        LEAP_CHARGE(layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.45f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.9f, 0.45f),
                layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 0.6f, 0.5f)),
        /** The leap is set — a soft locking beat. */
        LEAP_READY(layer(ModSounds.SUIT_PLATE_CLACK::get, 0.6f, 0.7f),
                layer(SoundEvents.BEACON_POWER_SELECT, 0.4f, 0.9f)),
        /** The spring uncoils into the sky — hydraulic + repulsor burst. */
        LEAP(layer(SoundEvents.PISTON_EXTEND, 1.2f, 0.45f),
                layer(ModSounds.SUIT_BOOST_START::get, 1.2f, 0.55f),
                layer(SoundEvents.GHAST_SHOOT, 0.8f, 0.5f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.7f, 0.6f)),
        /** Slamming down from the leap. */
        LEAP_LAND(layer(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.45f),
                layer(ModSounds.SUIT_LANDING::get, 1.4f, 0.45f),
                layer(SoundEvents.ANVIL_LAND, 1.0f, 0.45f),
                layer(SoundEvents.IRON_GOLEM_STEP, 1.0f, 0.35f)),
        /** The hand closing hard on something — anvil press, servo, iron bang
         * and piston. */
        CRUSH(layer(SoundEvents.ANVIL_PLACE, 0.8f, 0.5f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.9f, 0.45f),
                layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.6f, 0.5f),
                layer(SoundEvents.PISTON_CONTRACT, 0.8f, 0.45f)),
        /** Dragging something along the ground — gravel scrape + plate clack. */
        DRAG(layer(SoundEvents.GRAVEL_STEP, 1.2f, 0.5f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.4f, 0.5f)),
        /** A sprint footfall — heavier than {@link #STEP}. */
        SPRINT_STEP(layer(ModSounds.SUIT_WALK::get, 1.2f, 0.55f),
                layer(SoundEvents.IRON_GOLEM_STEP, 1.4f, 0.4f),
                layer(SoundEvents.ANVIL_LAND, 0.3f, 0.45f),
                layer(SoundEvents.GENERIC_EXPLODE.value(), 0.15f, 0.7f)),
        /** Hydraulic pressure BUILDING before a strike. */
        HYD_COMPRESS(layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.45f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.5f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.35f, 0.55f)),
        /** A hydraulic blow firing outward — the release of what
         * {@link #HYD_COMPRESS} built. */
        HYD_EXTEND(layer(SoundEvents.PISTON_EXTEND, 1.2f, 0.5f),
                layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.45f),
                layer(SoundEvents.IRON_GOLEM_ATTACK, 0.9f, 0.55f)),
        /** A heavy blow connecting — a metallic, meaty thud. */
        METAL_IMPACT(layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.1f, 0.5f),
                layer(SoundEvents.ANVIL_LAND, 0.6f, 0.55f),
                layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.5f),
                layer(ModSounds.SUIT_LANDING::get, 0.8f, 0.45f)),
        /** Heavy plating driven hard into the ground. */
        HEAVY_IMPACT(layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.3f, 0.42f),
                layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2f, 0.6f),
                layer(SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.55f),
                layer(ModSounds.SUIT_LANDING::get, 1.2f, 0.4f)),
        /** The recoil after a heavy swing — compression without a release. */
        RECOIL(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.7f, 0.6f),
                layer(SoundEvents.PISTON_CONTRACT, 0.5f, 0.7f)),
        /** A short palm-repulsor burst — a sharp directional kick. */
        PALM_BURST(layer(ModSounds.SUIT_REPULSOR_BLAST::get, 1.1f, 0.75f),
                layer(SoundEvents.FIRECHARGE_USE, 0.5f, 0.8f),
                layer(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.6f, 0.6f)),
        /** A repulsor-actuator charge. */
        ACTUATOR_CHARGE(layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 0.9f, 0.55f),
                layer(SoundEvents.BEACON_POWER_SELECT, 0.5f, 0.7f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.7f, 0.45f)),
        /** A lock engaging: plate clack + trapdoor + piston. */
        LOCK(layer(ModSounds.SUIT_PLATE_CLACK::get, 1.0f, 0.55f),
                layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.9f, 0.55f),
                layer(SoundEvents.PISTON_CONTRACT, 0.6f, 0.6f)),

        /** A ground shockwave. */
        SHOCKWAVE(layer(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.45f),
                layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4f, 0.5f),
                layer(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 0.55f),
                layer(ModSounds.SUIT_LANDING::get, 1.4f, 0.4f)),

        /** Stone breaking up. */
        DEBRIS(layer(SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.6f),
                layer(SoundEvents.GRAVEL_BREAK, 1.0f, 0.6f),
                layer(SoundEvents.BASALT_BREAK, 0.8f, 0.5f)),

        /** A thruster burst. */
        THRUST_BURST(layer(ModSounds.SUIT_BOOST_START::get, 1.2f, 0.55f),
                layer(SoundEvents.GHAST_SHOOT, 0.6f, 0.45f),
                layer(ModSounds.SUIT_THRUSTER_WHINE::get, 0.6f, 0.5f)),

        /** A thrust-driven plunge — whine + rushing air. */
        PLUNGE(layer(ModSounds.SUIT_THRUSTER_WHINE::get, 1.0f, 0.45f),
                layer(SoundEvents.ELYTRA_FLYING, 0.6f, 0.7f)),

        /** A hydraulic fist strike. */
        PISTON_STRIKE(layer(SoundEvents.PISTON_EXTEND, 1.1f, 0.7f),
                layer(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.9f, 0.6f),
                layer(SoundEvents.ANVIL_PLACE, 0.5f, 0.8f),
                layer(ModSounds.SUIT_DRILL::get, 0.4f, 0.6f)),

        /** A decompressing hiss. */
        DECOMPRESS(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.75f),
                layer(SoundEvents.PISTON_CONTRACT, 0.6f, 0.9f)),

        /** A mechanical shift: trapdoor, chain, servo and piston. */
        MECH_SHIFT(layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 1.0f, 0.6f),
                layer(SoundEvents.CHAIN_PLACE, 0.8f, 0.6f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 0.6f, 0.7f)),

        /** A locking grip. */
        GRIP(layer(ModSounds.SUIT_SERVO_WHIR::get, 1.0f, 0.5f),
                layer(SoundEvents.PISTON_CONTRACT, 1.0f, 0.5f),
                layer(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 0.55f),
                layer(SoundEvents.CHAIN_PLACE, 0.8f, 0.5f)),
        /** Servos straining under load. */
        STRAIN(layer(ModSounds.SUIT_SERVO_WHIR::get, 0.9f, 0.4f),
                layer(SoundEvents.IRON_GOLEM_DAMAGE, 0.5f, 0.5f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.5f, 0.45f)),
        /** A power surge. */
        SURGE(layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 0.8f, 0.7f),
                layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, 0.8f)),

        /** A mechanical release: hydraulic hiss + piston + door opening. */
        MECH_RELEASE(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.9f, 0.6f),
                layer(SoundEvents.PISTON_EXTEND, 0.8f, 0.6f),
                layer(SoundEvents.IRON_DOOR_OPEN, 0.7f, 0.6f)),

        /** A forward lunge: piston, boost and sweep. */
        LUNGE(layer(SoundEvents.PISTON_EXTEND, 1.0f, 0.45f),
                layer(ModSounds.SUIT_BOOST_START::get, 0.7f, 0.65f),
                layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.5f));

        /**
         * Layers are listed in the order they are issued, but all of them sound together. Every
         * cue declares at least one layer, so a loop over them always plays something.
         */
        public final Layer[] layers;

        Cue(Layer... layers) {
            // The varargs array is kept as passed. Each constant's listed layers are exactly what
            // play iterates.
            this.layers = layers;
        }
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private HulkbusterSounds() {}

    /** Pitch for one layer: its base pitch lifted by strength and jittered. */
    private static float pitch(Layer layer, float strength, RandomSource random) {
        // Strength lifts pitch by up to 15%, and the random factor lies in [0.95, 1.05) because
        // nextFloat is in [0, 1). Worked example for STEP's tread, base 0.62, at strength 1: 0.62
        // × 1.15 = 0.713, then jitter gives roughly 0.677 to 0.749. The jitter is drawn fresh per
        // layer, so the layers of one cue never share the exact same pitch shift.
        return layer.pitch() * (1.0f + strength * 0.15f) * (0.95f + random.nextFloat() * 0.1f);
    }

    /**
     * Plays a cue at a world position for everyone nearby, each layer's pitch
     * jittered. {@code strength} (clamped to 0..1) raises volume and pitch.
     */
    public static void play(ServerLevel level, Vec3 at, Cue cue, float strength) {
        // Clamping keeps both the volume factor and the pitch lift inside their intended ranges,
        // whatever the caller passes.
        float s = Math.max(0f, Math.min(1f, strength));
        for (Layer layer : cue.layers) {
            // A null player in playSound sends the sound to every nearby listener, the source
            // player included; with a player given, that player would be left out. Each layer is
            // its own playSound call in the same tick, so the layers start together and mix as one
            // cue.
            level.playSound(null, at.x, at.y, at.z, layer.sound().get(), SoundSource.PLAYERS,
                    layer.volume() * (0.75f + s / 3f), pitch(layer, s, level.random));
        }
    }

    /**
     * As {@link #play(ServerLevel, Vec3, Cue, float)} but with every layer's
     * volume scaled by {@code volume}. A volume of 0 or less plays nothing.
     */
    public static void play(ServerLevel level, Vec3 at, Cue cue, float strength, float volume) {
        // Returns before any sound is sent, so a zero or negative volume costs no packets at all.
        // It is not played at an inaudible level.
        if (volume <= 0.0f) {
            return;
        }
        // Same clamp and scaling as the three-argument play. The extra volume multiplies after the
        // strength factor, so 0.5 halves each layer's already strength-scaled volume.
        float s = Math.max(0f, Math.min(1f, strength));
        for (Layer layer : cue.layers) {
            level.playSound(null, at.x, at.y, at.z, layer.sound().get(), SoundSource.PLAYERS,
                    layer.volume() * (0.75f + s / 3f) * volume, pitch(layer, s, level.random));
        }
    }

    /**
     * Plays a cue locally at the given position via
     * {@link Level#playLocalSound}, without broadcasting it.
     */
    public static void local(Level level, double x, double y, double z, Cue cue, float strength) {
        // The clamp and the volume and pitch formulas match play, so a cue sounds the same whether
        // it is broadcast or played locally.
        float s = Math.max(0f, Math.min(1f, strength));
        for (Layer layer : cue.layers) {
            // playLocalSound only sounds on the side that has a listener, the client level, and
            // nothing is sent to other players. The final false plays it at once, without the
            // delay a distant sound would otherwise get.
            level.playLocalSound(x, y, z, layer.sound().get(), SoundSource.PLAYERS,
                    layer.volume() * (0.75f + s / 3f), pitch(layer, s, level.random), false);
        }
    }
}
