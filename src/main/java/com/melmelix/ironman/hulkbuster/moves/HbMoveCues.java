package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.registry.ModSounds;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Layered sound cues for the Hulkbuster moves. Each cue plays a stack of mod and vanilla layers. Pitch is
 * randomised +/-5% and rises with the strength, so a strong hit sounds higher than a weak one. Volume is globally
 * scalable via {@code HulkbusterMovesConfig.volume()}.
 */
public final class HbMoveCues {

    /**
     * The move cues. Each value is its layer stack; {@link #play} adds variance.
     */
    public enum Cue {
        /**
         * Each layer gives a sound supplier, a base volume and a base pitch, in that order. Order
         * in the stack is play order within a single tick.
         */
        IGNITE(layer(ModSounds.SUIT_BOOST_START::get, 1.3f, 0.5f),
                layer(() -> SoundEvents.GHAST_SHOOT, 0.8f, 0.4f),
                layer(() -> SoundEvents.FIRECHARGE_USE, 0.8f, 0.5f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.6f, 0.55f)),
        ROAR(layer(ModSounds.SUIT_THRUSTER_WHINE::get, 1.0f, 0.42f),
                layer(ModSounds.SUIT_BOOST_LOOP::get, 0.8f, 0.5f)),
        CHARGE_STEP(layer(() -> SoundEvents.IRON_GOLEM_STEP, 1.4f, 0.4f),
                layer(() -> SoundEvents.ANVIL_LAND, 0.3f, 0.45f),
                layer(ModSounds.SUIT_WALK::get, 1.0f, 0.5f)),
        BODY_CHECK(layer(() -> SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.3f, 0.42f),
                layer(() -> SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.1f, 0.5f),
                layer(() -> SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.5f),
                layer(ModSounds.SUIT_LANDING::get, 1.2f, 0.38f)),
        SHOVE(layer(() -> SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.6f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.6f, 0.55f)),
        WALL(layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.5f),
                layer(() -> SoundEvents.ANVIL_LAND, 1.0f, 0.42f),
                layer(() -> SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f),
                layer(ModSounds.SUIT_PLATE_CLACK::get, 0.8f, 0.45f)),
        BRAKE(layer(() -> SoundEvents.GRINDSTONE_USE, 0.9f, 0.45f),
                layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 1.0f, 0.5f),
                layer(() -> SoundEvents.GRAVEL_BREAK, 1.0f, 0.5f),
                layer(ModSounds.SUIT_BOOST_START::get, 0.5f, 0.7f)),
        POD_OPEN(layer(ModSounds.SUIT_POD_OPEN::get, 1.0f, 0.7f),
                layer(() -> SoundEvents.IRON_TRAPDOOR_OPEN, 0.8f, 0.65f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.8f, 0.55f),
                layer(ModSounds.SUIT_HUD_BOOT::get, 0.5f, 0.9f)),
        /**
         * These two layers use high base pitches, so with full strength and jitter they can rise
         * above 1.9.
         */
        LOCK_ON(layer(() -> SoundEvents.NOTE_BLOCK_BIT.value(), 0.7f, 1.6f),
                layer(() -> SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.4f)),
        MISSILE_LAUNCH(layer(ModSounds.SUIT_MISSILE_LAUNCH::get, 0.9f, 0.85f),
                layer(() -> SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 0.75f)),
        MISSILE_BURST(layer(() -> SoundEvents.FIREWORK_ROCKET_BLAST, 1.2f, 0.6f),
                layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.1f)),
        PALM_CHARGE(layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 1.2f, 0.5f),
                layer(() -> SoundEvents.BEACON_ACTIVATE, 0.8f, 0.7f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.6f, 0.5f)),
        PALM_BLAST(layer(ModSounds.SUIT_REPULSOR_BLAST::get, 1.5f, 0.5f),
                layer(ModSounds.SUIT_UNIBEAM_FIRE::get, 1.0f, 0.7f),
                layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.55f),
                layer(() -> SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.0f, 0.5f)),
        DIVERT(layer(ModSounds.SUIT_BEAM_CHARGE::get, 1.1f, 0.45f),
                layer(() -> SoundEvents.BEACON_ACTIVATE, 1.0f, 0.5f),
                layer(ModSounds.SUIT_THRUSTER_WHINE::get, 0.6f, 0.35f),
                layer(() -> SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, 0.5f)),
        SURGE(layer(ModSounds.SUIT_REPULSOR_CHARGE::get, 0.8f, 0.6f),
                layer(() -> SoundEvents.CONDUIT_ACTIVATE, 0.6f, 0.8f)),
        RISE(layer(ModSounds.SUIT_BOOST_START::get, 1.4f, 0.45f),
                layer(() -> SoundEvents.GHAST_SHOOT, 1.0f, 0.35f),
                layer(ModSounds.SUIT_FLIGHT_ENABLE::get, 0.8f, 0.55f)),
        DIVE(layer(ModSounds.SUIT_DIVE::get, 1.2f, 0.5f),
                layer(ModSounds.SUIT_THRUSTER_WHINE::get, 1.0f, 0.4f)),
        WORLD_IMPACT(layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.4f),
                layer(() -> SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.5f, 0.45f),
                layer(() -> SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 0.45f),
                layer(ModSounds.SUIT_LANDING::get, 1.5f, 0.35f),
                layer(() -> SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 0.5f)),
        OVERLOAD(layer(ModSounds.SUIT_BEAM_CHARGE::get, 1.2f, 0.55f),
                layer(() -> SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.6f),
                layer(() -> SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 0.6f)),
        BEAM_FIRE(layer(ModSounds.SUIT_UNIBEAM_FIRE::get, 1.6f, 0.5f),
                layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.5f),
                layer(() -> SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 0.6f),
                layer(ModSounds.SUIT_BEAM_START::get, 1.0f, 0.6f)),
        BEAM_LOOP(layer(ModSounds.SUIT_UNIBEAM_LOOP::get, 1.3f, 0.5f),
                layer(ModSounds.SUIT_BEAM_LOOP::get, 0.8f, 0.55f)),
        BLAST(layer(() -> SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.42f),
                layer(() -> SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.2f, 0.5f),
                layer(() -> SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.6f),
                layer(ModSounds.SUIT_UNIBEAM_END::get, 1.2f, 0.5f)),
        VENT(layer(ModSounds.SUIT_HYDRAULIC_HISS::get, 1.1f, 0.5f),
                layer(() -> SoundEvents.LAVA_EXTINGUISH, 0.7f, 0.7f),
                layer(ModSounds.SUIT_SERVO_WHIR::get, 0.6f, 0.4f),
                layer(ModSounds.SUIT_REPULSOR_OFF::get, 0.7f, 0.5f));

        /**
         * The layers this cue is built from.
         */
        public final HulkbusterSounds.Layer[] layers;

        /**
         * @param layers the cue's full layer stack
         */
        Cue(HulkbusterSounds.Layer... layers) {
            // The array is kept as passed and is public, so writing into it changes the cue for
            // every later play.
            this.layers = layers;
        }
    }

    /**
     * Inline layer ctor, keeps the {@link Cue} stacks readable.
     */
    private static HulkbusterSounds.Layer layer(Supplier<SoundEvent> s, float v, float p) {
        // The supplier is stored, not called, so each sound is resolved only when the cue is
        // played.
        return new HulkbusterSounds.Layer(s, v, p);
    }

    private HbMoveCues() {
    }

    /**
     * Randomised pitch for a layer (+/-5%), raised with the strength.
     */
    private static float pitch(HulkbusterSounds.Layer l, float strength, RandomSource r) {
        // The strength raises pitch by up to 15% and the jitter spans 0.95..1.05, so a 0.5 layer
        // at strength 1 lands between about 0.546 and 0.604.
        return l.pitch() * (1f + 0.15f * strength) * (0.95f + r.nextFloat() * 0.1f);
    }

    /**
     * Plays a cue as its full layer stack at {@code at}, with {@code strength} fed into each layer's pitch and
     * volume, scaled by the configured volume.
     *
     * @param level    the server level to play in
     * @param at       where the sounds originate
     * @param cue      the {@link Cue} layer stack to play
     * @param strength 0..1 strength fed into the pitch and volume
     */
    public static void play(ServerLevel level, Vec3 at, Cue cue, float strength) {
        // Strength is clamped to 0..1 before use, so a NaN-free out-of-range value such as 2.5
        // plays like 1 and a negative one like 0.
        float s = Math.max(0f, Math.min(1f, strength));
        float mul = HulkbusterMovesConfig.volume();
        // A zero or negative configured volume mutes every layer of the cue, and no random draws
        // are spent on pitch.
        if (mul <= 0f) return;
        for (HulkbusterSounds.Layer l : cue.layers) {
            // The volume factor runs from 0.75 at strength 0 to about 1.08 at strength 1, so a
            // layer of volume 1.3 at full strength plays near 1.41 before the global multiplier.
            level.playSound(null, at.x, at.y, at.z, l.sound().get(), SoundSource.PLAYERS,
                    l.volume() * (0.75f + s / 3f) * mul, pitch(l, s, level.random));
        }
    }
}
