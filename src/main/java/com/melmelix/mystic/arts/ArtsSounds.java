/*
 * Declares the mystic arts' sound events as deferred registry entries in the "melmelix" namespace.
 * Each public constant is a holder returned by the sound helper, which gives its name the
 * "mystic_arts." prefix and builds a variable-range event. The events are created only when the
 * SOUNDS register fires, and the holders resolve only after that.
 */
package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Mystic Arts' sound events, each registered as {@code mystic_arts.<name>}.
 */
public final class ArtsSounds {

    private ArtsSounds() {}

    /**
     * This must stay declared above every holder field: static fields initialize in source order,
     * so the sound helper would otherwise find SOUNDS still null and throw during class
     * initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The same prefixed string is used as the registry path and as the event's location, so for
     * example "whip_crack" becomes "mystic_arts.whip_crack" in both places and the two always
     * match. The supplier runs lazily when the register fires, not at this call.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        String id = "mystic_arts." + name;
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Calling get() on these holders before registration has run fails, because the holder is not
     * yet bound to an event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GESTURE_ARC = sound("gesture_arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> GESTURE_SIGIL = sound("gesture_sigil");
    public static final DeferredHolder<SoundEvent, SoundEvent> GESTURE_SWEEP = sound("gesture_sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> STANCE = sound("stance");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANTICIPATE = sound("anticipate");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIZZLE = sound("fizzle");

    public static final DeferredHolder<SoundEvent, SoundEvent> SWORD_FORM = sound("sword_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWORD_SWING = sound("sword_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWORD_HIT = sound("sword_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWORD_DISMISS = sound("sword_dismiss");

    public static final DeferredHolder<SoundEvent, SoundEvent> WHIP_FORM = sound("whip_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHIP_CRACK = sound("whip_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHIP_HIT = sound("whip_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_FORM = sound("shield_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_HIT = sound("shield_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_BREAK = sound("shield_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_DISMISS = sound("shield_dismiss");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOLT_FORM = sound("bolt_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOLT_HIT = sound("bolt_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> BIND_FORM = sound("bind_form");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIND_LOCK = sound("bind_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIND_RELEASE = sound("bind_release");

    public static final DeferredHolder<SoundEvent, SoundEvent> PORTAL_TRACE = sound("portal_trace");
    public static final DeferredHolder<SoundEvent, SoundEvent> PORTAL_OPEN = sound("portal_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> PORTAL_HUM = sound("portal_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> PORTAL_CLOSE = sound("portal_close");
}
