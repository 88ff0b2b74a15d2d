/*
 * Maps each named containment cue to a fixed set of sound layers, each with its own base volume
 * and pitch, and plays every layer of a cue at once at a world position. The layer sounds are
 * suppliers, so each sound event is fetched only when a cue plays. play() clamps the caller's
 * intensity, scales each layer by the moves volume setting and bends its pitch with a small random
 * jitter.
 */
package com.melmelix.ironman.hulkbuster.containment;

import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.registry.ModSounds;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Layered, pitch-shifted one-shot cues for Veronica's containment. Played server-side on
 * SoundSource.PLAYERS at a given point, scaled by the Hulkbuster moves volume setting.
 */
public final class ContainmentSounds {

    /** A cue made of one-shot layers played together. */
    public enum Cue {
        /** Uplink: bit tone + beacon + HUD boot. */
        UPLINK(layer(NB, 0.8F, 1.5F), layer(BEACON, 0.9F, 1.4F), layer(HUD_BOOT, 0.6F, 0.8F)),

        /** Incoming: thruster whine + whoosh + air rush. */
        INCOMING(layer(THRUSTER, 1.6F, 1.3F), layer(WHOOSH, 1.0F, 0.45F), layer(AIR, 0.7F, 1.6F)),

        /** Landing impact: blast + heavy smash + anvil + landing cue. */
        IMPACT(layer(BLAST, 1.4F, 0.55F), layer(ANVIL_HEAVY, 1.4F, 0.5F),
               layer(ANVIL_LAND, 1.0F, 0.45F), layer(TOUCHDOWN, 1.3F, 0.42F)),

        /** Arc: lightning crack + sizzle. */
        ARC(layer(CRACK, 0.55F, 1.5F), layer(TORCH_BURNOUT, 0.6F, 0.6F)),

        /** Unfold: servo run + piston + cover slide. */
        UNFOLD(layer(SERVO, 1.1F, 0.5F), layer(PISTON, 1.0F, 0.5F), layer(TRAPDOOR, 0.9F, 0.55F)),

        /** Seal: door + plate + beacon + hydraulic hiss. */
        SEAL(layer(DOOR_CLOSE, 1.3F, 0.45F), layer(ANVIL_PLACE, 0.8F, 0.5F),
             layer(BEACON_SELECT, 0.8F, 0.7F), layer(HYDRAULIC, 0.8F, 0.55F)),

        /** A hit on the containment. */
        HIT(layer(DOOR_HIT, 1.0F, 0.6F), layer(ANVIL_PLACE, 0.5F, 0.75F), layer(PLATE_CLACK, 0.7F, 0.5F)),

        /** Strain on the containment. */
        STRAIN(layer(ANVIL_LAND, 0.9F, 0.35F), layer(GOLEM_HURT, 1.0F, 0.45F), layer(DOOR_HIT, 0.8F, 0.4F)),

        /** Breach. */
        BREACH(layer(BLAST, 1.6F, 0.6F), layer(ANVIL_BREAK, 1.2F, 0.5F),
               layer(DOOR_BROKEN, 1.2F, 0.5F), layer(GOLEM_DEATH, 0.8F, 0.6F)),

        /** Retract. */
        RETRACT(layer(PISTON_CLOSE, 1.0F, 0.5F), layer(HYDRAULIC, 1.0F, 0.5F), layer(SERVO, 0.8F, 0.45F)),

        /** Launch. */
        LAUNCH(layer(BOOST, 1.2F, 0.6F), layer(FIREWORK, 1.0F, 0.5F), layer(SHOOT, 0.5F, 0.5F));

        /**
         * Layers in declaration order; play() sends all of them in the same call, so order does
         * not create a delay between them.
         */
        public final HulkbusterSounds.Layer[] layers;

        /**
         * Layer arguments refer to the supplier constants declared further down in the outer
         * class, which are initialised before any cue can be read.
         */
        Cue(HulkbusterSounds.Layer... layers) {
            this.layers = layers;
        }
    }

    // ---- sound sources for the cue layers ----

    private static final Supplier<SoundEvent> THRUSTER = ModSounds.SUIT_THRUSTER_WHINE::get;
    /**
     * Mod sounds are method references whose get() runs inside play(), not when this class loads.
     */
    private static final Supplier<SoundEvent> BOOST = ModSounds.SUIT_BOOST_START::get;
    private static final Supplier<SoundEvent> HUD_BOOT = ModSounds.SUIT_HUD_BOOT::get;
    private static final Supplier<SoundEvent> BEACON = () -> SoundEvents.BEACON_ACTIVATE;
    private static final Supplier<SoundEvent> BEACON_SELECT = () -> SoundEvents.BEACON_POWER_SELECT;
    /**
     * Some vanilla events are held as holders, so .value() unwraps them to the SoundEvent that
     * playSound expects.
     */
    private static final Supplier<SoundEvent> NB = () -> SoundEvents.NOTE_BLOCK_BIT.value();
    private static final Supplier<SoundEvent> SERVO = ModSounds.SUIT_SERVO_WHIR::get;
    private static final Supplier<SoundEvent> AIR = () -> SoundEvents.ELYTRA_FLYING;
    private static final Supplier<SoundEvent> WHOOSH = () -> SoundEvents.FIRECHARGE_USE;
    private static final Supplier<SoundEvent> BLAST = () -> SoundEvents.GENERIC_EXPLODE.value();
    private static final Supplier<SoundEvent> ANVIL_HEAVY = () -> SoundEvents.MACE_SMASH_GROUND_HEAVY;
    private static final Supplier<SoundEvent> ANVIL_LAND = () -> SoundEvents.ANVIL_LAND;
    private static final Supplier<SoundEvent> ANVIL_PLACE = () -> SoundEvents.ANVIL_PLACE;
    private static final Supplier<SoundEvent> ANVIL_BREAK = () -> SoundEvents.ANVIL_BREAK;
    private static final Supplier<SoundEvent> TOUCHDOWN = ModSounds.SUIT_LANDING::get;
    private static final Supplier<SoundEvent> CRACK = () -> SoundEvents.LIGHTNING_BOLT_IMPACT;
    private static final Supplier<SoundEvent> TORCH_BURNOUT = () -> SoundEvents.REDSTONE_TORCH_BURNOUT;
    private static final Supplier<SoundEvent> PISTON = () -> SoundEvents.PISTON_EXTEND;
    private static final Supplier<SoundEvent> PISTON_CLOSE = () -> SoundEvents.PISTON_CONTRACT;
    private static final Supplier<SoundEvent> TRAPDOOR = () -> SoundEvents.IRON_TRAPDOOR_CLOSE;
    private static final Supplier<SoundEvent> DOOR_CLOSE = () -> SoundEvents.IRON_DOOR_CLOSE;
    private static final Supplier<SoundEvent> PLATE_CLACK = ModSounds.SUIT_PLATE_CLACK::get;
    private static final Supplier<SoundEvent> HYDRAULIC = ModSounds.SUIT_HYDRAULIC_HISS::get;
    private static final Supplier<SoundEvent> DOOR_HIT = () -> SoundEvents.ZOMBIE_ATTACK_IRON_DOOR;
    private static final Supplier<SoundEvent> DOOR_BROKEN = () -> SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR;
    private static final Supplier<SoundEvent> GOLEM_HURT = () -> SoundEvents.IRON_GOLEM_DAMAGE;
    private static final Supplier<SoundEvent> GOLEM_DEATH = () -> SoundEvents.IRON_GOLEM_DEATH;
    private static final Supplier<SoundEvent> FIREWORK = () -> SoundEvents.FIREWORK_ROCKET_LAUNCH;
    private static final Supplier<SoundEvent> SHOOT = () -> SoundEvents.GHAST_SHOOT;

    /**
     * Shorthand that keeps the enum table compact; volume and pitch here are base values that
     * play() scales further.
     */
    private static HulkbusterSounds.Layer layer(Supplier<SoundEvent> sound, float volume, float pitch) {
        return new HulkbusterSounds.Layer(sound, volume, pitch);
    }

    private ContainmentSounds() {
    }

    /**
     * Pitch rises linearly with intensity, by up to 15% at full intensity. It also gets a random
     * factor between 0.95 and 1.05. Example: a layer with base pitch 1.5 at intensity 1 gives 1.5
     * × 1.15 = 1.725, then lands between about 1.64 and 1.81 after the jitter.
     */
    private static float pitch(HulkbusterSounds.Layer layer, float intensity, RandomSource random) {
        return layer.pitch() * (1.0F + 0.15F * intensity) * (0.95F + random.nextFloat() * 0.1F);
    }

    /**
     * Plays a cue at a point. {@code intensity} 0..1 scales volume and bends pitch up
     * slightly — harder = higher.
     */
    public static void play(ServerLevel level, Vec3 at, Cue cue, float intensity) {
        // Clamp so out-of-range callers cannot push volume or pitch past the 0..1 design range.
        float i = Math.max(0F, Math.min(1F, intensity));
        float vol = HulkbusterMovesConfig.volume();
        // A zero or negative setting mutes the whole cue and skips every layer.
        if (vol <= 0F) return;
        // Volume factor runs from 0.75 at intensity 0 to about 1.083 at intensity 1. Example: the
        // UPLINK bit tone (0.8) at full intensity with setting 1 plays at 0.8 × 1.083 ≈ 0.87.
        for (HulkbusterSounds.Layer layer : cue.layers) {
            // Passing null as the player means no one is left out, so every listener in range
            // hears it, including any player who triggered the cue.
            level.playSound(null, at.x, at.y, at.z, layer.sound().get(), SoundSource.PLAYERS,
                    layer.volume() * (0.75F + i / 3F) * vol, pitch(layer, i, level.random));
        }
    }
}
