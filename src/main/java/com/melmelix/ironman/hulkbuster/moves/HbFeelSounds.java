/*
 * Builds one variable-range sound event per name when the class loads and registers each under the
 * mod id with the "hulkbuster.ha." prefix during the mod-bus RegisterEvent. Callers fetch events
 * by their position in NAMES.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Combat, Overdrive and physics sound events, registered as "hulkbuster.ha." + name.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HbFeelSounds {
    private HbFeelSounds() {}

    public static final String[] NAMES = {"hit_light", "hit_heavy", "hit_crush", "piston", "clamp", "clash",
            "clash_win", "drag", "kick", "wave", "guard_up", "guard_hit", "parry", "overdrive_on",
            "overdrive_off", "pressure_ready", "finisher", "sonic_block", "strain", "foot_rumble",
            "thrust_kick", "deflect", "slide", "throw", "body_slam"};

    /**
     * The static block fills this in NAMES order, so EVENTS[i], NAMES[i] and id(i) always describe
     * the same sound.
     */
    private static final SoundEvent[] EVENTS = new SoundEvent[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) EVENTS[i] = SoundEvent.createVariableRangeEvent(id(i));
    }

    private static ResourceLocation id(int i) { return MelmeLixMod.id("hulkbuster.ha." + NAMES[i]); }

    /**
     * An out-of-range index is clamped rather than thrown: -3 gives the first event ("hit_light")
     * and 99 gives the last ("body_slam").
     */
    public static SoundEvent get(int i) { return EVENTS[Math.max(0, Math.min(EVENTS.length - 1, i))]; }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            // Registers the instances built in the static block, so events fetched through get are
            // the registered ones.
            for (int i = 0; i < NAMES.length; i++) helper.register(id(i), EVENTS[i]);
        });
    }
}
