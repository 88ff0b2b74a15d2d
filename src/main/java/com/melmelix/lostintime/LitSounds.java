/*
 * Declares the chapter's sound events in one deferred register under the melmelix namespace; music
 * cues and one-shot effects share it. Each constant is a holder that resolves only after register
 * has hooked the register into the mod event bus and the sound-event registry has fired.
 */
package com.melmelix.lostintime;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Chapter 3's sound events: music cues and effects.
 */
public final class LitSounds {
    private LitSounds() {}

    /**
     * Must stay above the holder fields: static initialisers run in textual order and sound() uses
     * SOUNDS, so moving it lower would leave it null when they run.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ALPS = sound("lostintime.alps");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_TRAIN = sound("lostintime.train");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_BOMBER = sound("lostintime.bomber");
    public static final DeferredHolder<SoundEvent, SoundEvent> REBIRTH = sound("lostintime.rebirth");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBUSH = sound("lostintime.ambush");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAPTURED = sound("lostintime.captured");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHASE = sound("lostintime.phase");
    public static final DeferredHolder<SoundEvent, SoundEvent> FAREWELL = sound("lostintime.farewell");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = sound("lostintime.wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISTLE = sound("lostintime.whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAKES = sound("lostintime.brakes");
    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN = sound("lostintime.siren");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAK = sound("lostintime.flak");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO = sound("lostintime.radio");

    /**
     * The supplier runs when the registry fires, not when the field is initialised. Each sound is
     * a variable-range event whose audible distance scales with the volume it is played at, and
     * whose location comes from MelmeLixMod.id applied to the same path it is registered under.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () ->
                SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Without this call none of the holders above ever resolve, and reading one fails.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
