/*
 * Keeps a second sound-event register for lab effects, in the same melmelix namespace as
 * KolkataRegistry.SOUNDS. Each handle is built by a helper that uses its id as both the key and
 * the sound location. The register stays inert until KolkataRegistry.register attaches it to the
 * mod bus, and only after that does each handle's get() return its sound. The ids here carry a
 * lab_ prefix and must never repeat one used in KolkataRegistry.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Lab sound effects, in their own register. */
public final class LabSounds {
    private LabSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // The event is variable-range, so the distance it carries follows the volume it is played
        // at.
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /** Static noise. */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC = sound("kolkata.lab_static");
    /** Hum. */
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("kolkata.lab_hum");
    /** Alarm. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM = sound("kolkata.lab_alarm");
    /** Blast. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST = sound("kolkata.lab_blast");
    /** Roar. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("kolkata.lab_roar");
    /** Rumble. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = sound("kolkata.lab_rumble");
    /** Crumble. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUMBLE = sound("kolkata.lab_crumble");
    /** Ringing. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RING = sound("kolkata.lab_ring");
    /** Terminal. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMINAL = sound("kolkata.lab_terminal");
}
