/*
 * Declares a DeferredRegister of sound events and eleven holders, all created through one helper.
 * Each holder resolves only after register(bus) has attached SOUNDS to the mod event bus and
 * registration has run, so register must be called before any holder is read.
 */
package com.melmelix.pointbreak;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events of the Pointbreak episode.
 */
public final class PointbreakSounds {

    private PointbreakSounds() {}

    /**
     * Entries are keyed by this namespace plus the path passed to sound. The SoundEvent inside
     * takes its location from MelmeLixMod.id with the same path.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> STORM = sound("pointbreak.storm");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM = sound("pointbreak.alarm");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRAIN = sound("pointbreak.strain");
    public static final DeferredHolder<SoundEvent, SoundEvent> RECOIL = sound("pointbreak.recoil");
    public static final DeferredHolder<SoundEvent, SoundEvent> FANFARE = sound("pointbreak.fanfare");

    public static final DeferredHolder<SoundEvent, SoundEvent> HORN = sound("pointbreak.horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUDGEMENT = sound("pointbreak.judgement");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER = sound("pointbreak.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALL = sound("pointbreak.fall");

    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = sound("pointbreak.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> OMEN = sound("pointbreak.omen");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // createVariableRangeEvent gives the sound a hearing range that scales with playback
        // volume rather than a fixed range.
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    public static void register(IEventBus bus) {
        // Must run once on the mod event bus; until registration completes, the holders above are
        // unbound and reading one throws.
        SOUNDS.register(bus);
    }
}
