/*
 * Declares the interior's sound events in a deferred register, which takes effect once
 * InteriorRegistry.register hands it to the mod bus; each constant is a holder whose event is
 * created at registration.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events for the ship interior, all registered under the "melmelix" namespace.
 */
public final class InteriorSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("ship.interior_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> KLAXON = sound("ship.interior_klaxon");
    public static final DeferredHolder<SoundEvent, SoundEvent> HULL_HIT = sound("ship.interior_hit");
    /** The arc crackle of a faulted module bay. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FAULT_ARC = sound("ship.fault_arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> REPAIR_TICK = sound("ship.repair_tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> REPAIR_DONE = sound("ship.repair_done");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRAP_IN = sound("ship.strap_in");

    /**
     * Each event is variable-range, so how far it carries grows with the volume it is played at.
     * Its id comes from MelmeLixMod.id with the same name used for the registry entry.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    private InteriorSounds() {}
}
