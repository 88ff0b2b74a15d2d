/*
 * Declares the ship sound events in a deferred register, each created by sound() under the same
 * string used for its event id. engine() maps a tier and an engine state onto one of eight engine
 * loops, splitting ships into light and heavy classes. The holders resolve only after SOUNDS has
 * gone through the registration pass.
 */
package com.melmelix.space.ship;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events for ships.
 */
public final class ShipSounds {
    /**
     * Entries are registered under the "melmelix" namespace with the ids passed to sound().
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> LASER = sound("ship.laser");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_HEAVY = sound("ship.laser_heavy");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRACTOR_HUM = sound("ship.tractor_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOCK_ENGAGE = sound("ship.dock_engage");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOCK_CLAMP = sound("ship.dock_clamp");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOCK_RELEASE = sound("ship.dock_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> GEAR = sound("ship.gear");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOUCHDOWN = sound("ship.touchdown");

    /**
     * The engine loops come in light and heavy sets with four states each, chosen by engine().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_LIGHT = sound("ship.laser_light");
    public static final DeferredHolder<SoundEvent, SoundEvent> RETRO_BURST = sound("ship.retro_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_LIGHT_IDLE = sound("ship.engine_light_idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_LIGHT_CRUISE = sound("ship.engine_light_cruise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_LIGHT_BOOST = sound("ship.engine_light_boost");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_LIGHT_RETRO = sound("ship.engine_light_retro");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_HEAVY_IDLE = sound("ship.engine_heavy_idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_HEAVY_CRUISE = sound("ship.engine_heavy_cruise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_HEAVY_BOOST = sound("ship.engine_heavy_boost");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_HEAVY_RETRO = sound("ship.engine_heavy_retro");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOOST_SURGE = sound("ship.boost_surge");

    /** Engine states for {@link #engine}. */
    public static final int IDLE = 0, CRUISE = 1, BOOST = 2, RETRO = 3;

    /** The engine loop for a tier's class and what the engines are doing. */
    public static SoundEvent engine(ShipTier tier, int state) {
        // Tiers at level 3 and above use the heavy set, so a level 2 tier gets the light loops.
        boolean heavy = tier.level() >= 3;
        DeferredHolder<SoundEvent, SoundEvent> h = switch (state) {
            case RETRO -> heavy ? ENGINE_HEAVY_RETRO : ENGINE_LIGHT_RETRO;
            case BOOST -> heavy ? ENGINE_HEAVY_BOOST : ENGINE_LIGHT_BOOST;
            case IDLE -> heavy ? ENGINE_HEAVY_IDLE : ENGINE_LIGHT_IDLE;
            // CRUISE and any code other than IDLE, BOOST or RETRO fall through to the cruise loop.
            default -> heavy ? ENGINE_HEAVY_CRUISE : ENGINE_LIGHT_CRUISE;
        };
        // Resolves the registered event, so this may only be called after registration has run.
        return h.get();
    }

    private ShipSounds() {
    }

    /**
     * A variable-range event's audible distance grows with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }
}
