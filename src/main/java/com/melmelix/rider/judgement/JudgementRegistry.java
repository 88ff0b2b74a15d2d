package com.melmelix.rider.judgement;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Judgement Stare's registrations: its five sounds, its payload, its server
 * config and its game-bus listeners.
 */
public final class JudgementRegistry {

    private JudgementRegistry() {}

    /**
     * Registered under the mod id as a literal string, so it must match the id MelmeLixMod.id
     * uses, or the sound names point elsewhere.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> SEIZE = sound("rider.judgement.seize");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUSH = sound("rider.judgement.hush");
    public static final DeferredHolder<SoundEvent, SoundEvent> IGNITE = sound("rider.judgement.ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> PULSE = sound("rider.judgement.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> RELEASE = sound("rider.judgement.release");
    /**
     * Variable-range events take their reach from the volume they are played at, not a fixed
     * distance.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    public static void register(IEventBus modBus, ModContainer container) {
        // Must be bound to the mod bus during construction, or the holders above never resolve.
        SOUNDS.register(modBus);
        modBus.addListener(JudgementNet::payloads);
        // Server config: values load per world, so JudgementConfig.get returns defaults until a
        // world is loaded.
        container.registerConfig(ModConfig.Type.SERVER, JudgementConfig.SPEC,
            "melmelix-rider-judgement-server.toml");

        // Game-bus listeners, not mod-bus ones: damage and server stopping fire on
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(JudgementStare::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(JudgementStare::onServerStopping);
    }
}
