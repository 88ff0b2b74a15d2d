/*
 * Builds four variable-range sound events from mod-namespaced ids when the class loads, then hands
 * each to the sound event registry when the mod event bus fires the registry event.
 */
package com.melmelix.quantum.realm.skyrift;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Sky Rift's sound events.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SkyRiftSounds {
    private SkyRiftSounds() {}

    /** The rift's hum. */
    public static final SoundEvent HUM = make("sky_rift.hum");
    /** The rift's thunder. */
    public static final SoundEvent THUNDER = make("sky_rift.thunder");
    /** Entering the rift. */
    public static final SoundEvent ENTER = make("sky_rift.enter");
    /** Arriving through the rift. */
    public static final SoundEvent ARRIVE = make("sky_rift.arrive");

    /**
     * Variable range means the hearing distance follows the volume a sound is played at, rather
     * than a fixed range.
     */
    private static SoundEvent make(String id) {
        return SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, reg -> {
            for (SoundEvent s : new SoundEvent[]{HUM, THUNDER, ENTER, ARRIVE}) {
                // Each event is registered under the same location it was created with, so the
                // registry key and the sound's id always agree.
                reg.register(s.getLocation(), s);
            }
        });
    }
}
