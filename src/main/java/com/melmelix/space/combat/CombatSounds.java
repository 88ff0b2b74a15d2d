/*
 * Creates a deferred sound-event register in the "melmelix" namespace and one holder for each
 * combat sound. These cover the faction guns, explosions, warnings, warp, radar, alarms, salvage
 * and the shield-down sound. The holders resolve only after SOUNDS reaches the mod bus, which
 * CombatRegistry.register does.
 */
package com.melmelix.space.combat;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The combat layer's sounds — warp, weapons, explosions, warnings.
 */
public final class CombatSounds {

    private CombatSounds() {
    }

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** Hostile energy weapons by faction, then the shared ship sounds. */
    public static final DeferredHolder<SoundEvent, SoundEvent>
            CHITAURI_GUN = sound("ship.chitauri_gun"),
            KREE_GUN = sound("ship.kree_gun"),
            PIRATE_GUN = sound("ship.pirate_gun"),
            EXPLOSION = sound("ship.explosion"),
            EXPLOSION_BIG = sound("ship.explosion_big"),
            MISSILE_WARNING = sound("ship.missile_warning"),
            LOCK_WARNING = sound("ship.lock_warning"),
            FLARE = sound("ship.flare"),
            WARP_IN = sound("ship.warp_in"),
            CONTACT = sound("ship.radar_contact"),
            HULL_ALARM = sound("ship.hull_alarm"),
            DOCK_CLEARED = sound("ship.dock_cleared"),
            LEVIATHAN = sound("ship.leviathan_bellow"),
            SALVAGE = sound("ship.salvage"),
            SHIELD_DOWN = sound("ship.shield_down");

    /**
     * The same id string serves as the registry name and, through MelmeLixMod.id, as the event's
     * location, so "ship.explosion" names both. A variable-range event lets how far the sound is
     * heard scale with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }
}
