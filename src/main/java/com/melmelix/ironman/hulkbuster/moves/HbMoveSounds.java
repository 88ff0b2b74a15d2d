/*
 * Registers fifteen melmelix:hulkbuster.r242.* sound events through a deferred register and groups
 * them into layered cues with the mod's suit sounds and vanilla sounds. Each cue layer carries a
 * supplier, so registered events are looked up only when a cue plays. play clamps a strength
 * value, scales every layer's volume and pitch by it and by the configured moves volume, and
 * broadcasts each layer at one position. register(bus) must run before any cue is played, or the
 * holders' get calls have nothing to return.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The shared sound palette for the Hulkbuster special moves: the
 * {@code melmelix:hulkbuster.r242.*} sound events plus the layered
 * cues built from them, the mod's suit sounds and vanilla sounds.
 */
public final class HbMoveSounds {

    /**
     * All sounds in this class register under the melmelix namespace; register(IEventBus)
     * must run during mod construction, before the registry event fires, or none of the holders
     * below resolve.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Prefixes the name, so reg("hammer") yields the id melmelix:hulkbuster.r242.hammer. Each
     * id must be unique; a second registration of the same name is rejected by the deferred
     * register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> reg(String name) {
        String id = "hulkbuster.r242." + name;
        // The same id string names both the registry entry and the SoundEvent's own location, so
        // the two always match; the event object itself is built only when the deferred register
        // fires.
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * These static initialisers run the first time the class is touched, so all fifteen names are
     * queued on SOUNDS before register(bus) attaches it to the bus.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RUSH_IGNITE = reg("rush_ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> WALL_CRUNCH = reg("wall_crunch");
    public static final DeferredHolder<SoundEvent, SoundEvent> UPPERCUT = reg("uppercut");
    public static final DeferredHolder<SoundEvent, SoundEvent> PILE_CHARGE = reg("pile_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> PILE_DIVE = reg("pile_dive");
    public static final DeferredHolder<SoundEvent, SoundEvent> PILE_IMPACT = reg("pile_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAMMER = reg("hammer");
    public static final DeferredHolder<SoundEvent, SoundEvent> POD_DEPLOY = reg("pod_deploy");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHELL = reg("shell");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERONICA_INBOUND = reg("veronica_inbound");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAMP_LOCK = reg("clamp_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> EJECT = reg("eject");
    public static final DeferredHolder<SoundEvent, SoundEvent> OVERDRIVE = reg("overdrive");
    public static final DeferredHolder<SoundEvent, SoundEvent> POUND = reg("pound");
    public static final DeferredHolder<SoundEvent, SoundEvent> POINT_BLANK = reg("point_blank");

    public static void register(IEventBus bus) {
        // Attaches the deferred register to the mod event bus; every holder above stays unbound
        // until that bus fires the sound registry event.
        SOUNDS.register(bus);
    }

    /**
     * Wraps a sound supplier with the base volume and pitch that play later scales per call.
     */
    private static HulkbusterSounds.Layer layerOf(java.util.function.Supplier<SoundEvent> sound,
                                 float volume, float pitch) {
        return new HulkbusterSounds.Layer(sound, volume, pitch);
    }

    /**
     * Gives an already-built vanilla SoundEvent the same Supplier shape as a deferred holder's
     * get, so both kinds of layer are read the same way in play.
     */
    private static java.util.function.Supplier<SoundEvent> constantSupplier(SoundEvent event) {
        return () -> event;
    }

    /** Layered cues: every layer of a cue is played at once. */
    public enum Cue {
        /**
         * Layer volumes above 1.0 on a variable-range event mainly stretch how far it is heard;
         * pitches below 1.0 deepen the vanilla and suit sounds underneath the r242 sound, which
         * plays at pitch 1.0.
         */
        RUSH_IGNITE(layerOf(HbMoveSounds.RUSH_IGNITE::get, 1.4f, 1.0f),
                layerOf(ModSounds.SUIT_BOOST_START::get, 0.9f, 0.5f),
                layerOf(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.5f, 0.55f)),
        WALL_CRUNCH(layerOf(HbMoveSounds.WALL_CRUNCH::get, 1.6f, 1.0f),
                layerOf(constantSupplier(SoundEvents.ANVIL_LAND), 0.9f, 0.42f),
                layerOf(constantSupplier(SoundEvents.DEEPSLATE_BREAK), 1.2f, 0.5f),
                layerOf(constantSupplier(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR), 1.0f, 0.45f)),
        UPPERCUT(layerOf(HbMoveSounds.UPPERCUT::get, 1.4f, 1.0f),
                layerOf(constantSupplier(SoundEvents.PLAYER_ATTACK_KNOCKBACK), 1.0f, 0.5f),
                layerOf(ModSounds.SUIT_PLATE_CLACK::get, 0.8f, 0.5f)),
        PILE_CHARGE(layerOf(HbMoveSounds.PILE_CHARGE::get, 1.0f, 0.85f),
                layerOf(ModSounds.SUIT_THRUSTER_WHINE::get, 0.5f, 0.4f)),
        /**
         * PILE_LAUNCH, STAMP, SHELL_BURST, POD_STOW, UPLINK and ONLINE use no r242 event of their
         * own; they are built only from suit and vanilla sounds.
         */
        PILE_LAUNCH(layerOf(ModSounds.SUIT_BOOST_START::get, 1.5f, 0.42f),
                layerOf(constantSupplier(SoundEvents.GHAST_SHOOT), 1.0f, 0.35f),
                layerOf(constantSupplier(SoundEvents.GENERIC_EXPLODE.value()), 0.6f, 0.8f)),
        PILE_DIVE(layerOf(HbMoveSounds.PILE_DIVE::get, 1.5f, 1.0f),
                layerOf(ModSounds.SUIT_DIVE::get, 0.8f, 0.5f)),
        PILE_IMPACT(layerOf(HbMoveSounds.PILE_IMPACT::get, 2.2f, 1.0f),
                layerOf(constantSupplier(SoundEvents.MACE_SMASH_GROUND_HEAVY), 1.5f, 0.45f),
                layerOf(constantSupplier(SoundEvents.GENERIC_EXPLODE.value()), 1.4f, 0.45f),
                layerOf(ModSounds.SUIT_LANDING::get, 1.4f, 0.35f)),
        HAMMER(layerOf(HbMoveSounds.HAMMER::get, 2.0f, 1.0f),
                layerOf(constantSupplier(SoundEvents.MACE_SMASH_GROUND_HEAVY), 1.3f, 0.5f),
                layerOf(ModSounds.SUIT_LANDING::get, 1.2f, 0.4f)),
        STAMP(layerOf(constantSupplier(SoundEvents.IRON_GOLEM_STEP), 1.5f, 0.4f),
                layerOf(constantSupplier(SoundEvents.ANVIL_LAND), 0.35f, 0.45f),
                layerOf(ModSounds.SUIT_WALK::get, 1.0f, 0.5f)),
        POD_DEPLOY(layerOf(HbMoveSounds.POD_DEPLOY::get, 1.4f, 1.0f),
                layerOf(ModSounds.SUIT_POD_OPEN::get, 0.8f, 0.6f),
                layerOf(constantSupplier(SoundEvents.IRON_TRAPDOOR_OPEN), 0.9f, 0.5f)),
        SHELL(layerOf(HbMoveSounds.SHELL::get, 1.6f, 1.0f),
                layerOf(ModSounds.SUIT_REPULSOR_BLAST::get, 1.2f, 0.45f),
                layerOf(constantSupplier(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 0.8f, 0.45f)),
        SHELL_BURST(layerOf(constantSupplier(SoundEvents.GENERIC_EXPLODE.value()), 1.5f, 0.55f),
                layerOf(ModSounds.SUIT_UNIBEAM_END::get, 1.0f, 0.6f),
                layerOf(constantSupplier(SoundEvents.FIREWORK_ROCKET_BLAST), 1.0f, 0.5f)),
        POD_STOW(layerOf(ModSounds.SUIT_SERVO_WHIR::get, 0.9f, 0.5f),
                layerOf(constantSupplier(SoundEvents.IRON_TRAPDOOR_CLOSE), 0.9f, 0.5f),
                layerOf(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.8f, 0.55f)),
        UPLINK(layerOf(constantSupplier(SoundEvents.NOTE_BLOCK_BIT.value()), 0.7f, 1.5f),
                layerOf(constantSupplier(SoundEvents.BEACON_ACTIVATE), 0.8f, 1.3f),
                layerOf(ModSounds.SUIT_HUD_BOOT::get, 0.6f, 0.8f)),
        INBOUND(layerOf(HbMoveSounds.VERONICA_INBOUND::get, 1.8f, 1.0f),
                layerOf(ModSounds.SUIT_THRUSTER_WHINE::get, 0.8f, 1.1f)),
        EJECT(layerOf(HbMoveSounds.EJECT::get, 1.4f, 1.0f),
                layerOf(constantSupplier(SoundEvents.FIREWORK_ROCKET_BLAST), 0.8f, 0.6f)),
        CLAMP(layerOf(HbMoveSounds.CLAMP_LOCK::get, 1.3f, 1.0f),
                layerOf(constantSupplier(SoundEvents.IRON_DOOR_CLOSE), 0.6f, 0.55f)),
        ONLINE(layerOf(ModSounds.SUIT_SERVO_WHIR::get, 1.0f, 0.6f),
                layerOf(constantSupplier(SoundEvents.BEACON_POWER_SELECT), 0.7f, 0.8f),
                layerOf(ModSounds.SUIT_HYDRAULIC_HISS::get, 0.9f, 0.6f)),
        OVERDRIVE(layerOf(HbMoveSounds.OVERDRIVE::get, 1.6f, 1.0f),
                layerOf(ModSounds.SUIT_BEAM_CHARGE::get, 0.8f, 0.5f),
                layerOf(ModSounds.SUIT_HYDRAULIC_HISS::get, 1.0f, 0.5f)),
        POUND(layerOf(HbMoveSounds.POUND::get, 1.5f, 1.0f),
                layerOf(constantSupplier(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR), 0.8f, 0.5f)),
        POINT_BLANK(layerOf(HbMoveSounds.POINT_BLANK::get, 2.2f, 1.0f),
                layerOf(constantSupplier(SoundEvents.GENERIC_EXPLODE.value()), 1.6f, 0.42f),
                layerOf(constantSupplier(SoundEvents.WARDEN_SONIC_BOOM), 0.7f, 0.5f),
                layerOf(ModSounds.SUIT_UNIBEAM_END::get, 1.0f, 0.5f));

        /**
         * Layers are played in declaration order within one call, so they all start on the same
         * tick.
         */
        public final HulkbusterSounds.Layer[] layers;

        Cue(HulkbusterSounds.Layer... layers) {
            this.layers = layers;
        }
    }

    private HbMoveSounds() {
    }

    /**
     * Base pitch rises up to 12% with strength, then gets ±5% random jitter; e.g. a 0.5 layer at
     * strength 1 gives 0.5*1.12 = 0.56, jittered to 0.532..0.588, and at strength 0 gives
     * 0.475..0.525.
     */
    private static float pitch(HulkbusterSounds.Layer layer, float strength, net.minecraft.util.RandomSource random) {
        return layer.pitch() * (1.0f + 0.12f * strength) * (0.95f + random.nextFloat() * 0.10f);
    }

    public static void play(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 at,
                            Cue cue, float strength) {
        // Strength is clamped to 0..1, so a caller passing 3 gets the same result as 1 and a
        // negative value acts as 0.
        strength = Math.max(0f, Math.min(1f, strength));
        float vol = HulkbusterMovesConfig.volume();
        // A configured volume of zero or below mutes every cue without any sound being sent.
        if (vol <= 0f) {
            return;
        }
        for (HulkbusterSounds.Layer layer : cue.layers) {
            // A null player sends the sound to every nearby listener, the acting pilot included;
            // volume is base × (0.75 + strength/3) × config, e.g. PILE_IMPACT's 2.2 layer at
            // strength 1 becomes about 2.38 × config, and at strength 0 becomes 1.65 × config.
            level.playSound(null, at.x, at.y, at.z, layer.sound().get(), SoundSource.PLAYERS,
                    layer.volume() * (0.75f + strength / 3f) * vol, pitch(layer, strength, level.random));
        }
    }
}
