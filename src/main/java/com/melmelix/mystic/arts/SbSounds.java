/*
 * Registers the strongblade's sound events in a DeferredRegister under the melmelix namespace.
 * Each event's registry path and sound id is "mystic_arts." plus the given name, so seraph_smack
 * becomes mystic_arts.seraph_smack, and each is a variable-range event. SOUNDS must be attached to
 * the mod event bus for the holders to resolve.
 */
package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SbSounds {
    private SbSounds() {}

    /**
     * This field must stay above the holder fields. Static fields initialise top to bottom, and
     * sound() would otherwise register against a null SOUNDS.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        String id = "mystic_arts." + name;
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> SERAPH_SMACK = sound("seraph_smack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERAPH_DOME = sound("seraph_dome");
    public static final DeferredHolder<SoundEvent, SoundEvent> IKONN_FORM = sound("ikonn_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> IKONN_DISPERSE = sound("ikonn_disperse");
    public static final DeferredHolder<SoundEvent, SoundEvent> IKONN_ECHO = sound("ikonn_echo");
}
