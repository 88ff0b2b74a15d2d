/*
 * Gathers the steed's registrations and connects them to the mod event bus in a single register
 * call. The static deferred registers hold the entity type and every sound. register attaches both
 * registers to the bus and adds listeners for the steed's attribute defaults and for the SteedNet
 * packets. It also registers SteedConfig.SPEC as a server config file, subscribes SteedSummon on
 * the game event bus, and finally passes the same mod bus to CycleRegistry. The holders resolve
 * only after registration has fired, which is why STEED is read inside the attribute listener.
 */
package com.melmelix.rider.steed;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.cycle.CycleRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The steed's registry glue: the entity, its sounds, its attribute defaults,
 * the network packets and the config file.
 */
public final class SteedRegistry {
    private SteedRegistry() {}

    /**
     * Registered under the literal namespace, which must match the one MelmeLixMod.id uses
     * for the sound ids.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Uses the same literal namespace as ENTITIES, so sound registry names and the ids built by
     * MelmeLixMod.id line up.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The hitbox is 1.4 wide and 1.9 tall, and the seat sits at 1.68, just below the 1.8 eye
     * height. The tracking range is 10 chunks, updateInterval 1 sends position updates every tick,
     * fireImmune keeps fire and lava from harming it, and noSummon stops the summon command from
     * creating it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellfireSteedEntity>> STEED =
            ENTITIES.register("hellfire_steed", () -> EntityType.Builder
                    .of(HellfireSteedEntity::new, MobCategory.MISC)
                    .sized(1.4f, 1.9f)
                    .eyeHeight(1.8f)
                    // The rider's seat height.
                    .passengerAttachments(1.68f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("hellfire_steed"));

    // Steed sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISTLE = sound("rider.steed.whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHINNY = sound("rider.steed.whinny");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNORT = sound("rider.steed.snort");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = sound("rider.steed.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOOF = sound("rider.steed.hoof");
    public static final DeferredHolder<SoundEvent, SoundEvent> GALLOP = sound("rider.steed.gallop");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUMP = sound("rider.steed.jump");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUMMON = sound("rider.steed.summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISMISS = sound("rider.steed.dismiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> STOMP = sound("rider.steed.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("rider.steed.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("rider.steed.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE_PUFF = sound("rider.steed.fire_puff");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE_ROAR = sound("rider.steed.fire_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRACKLE = sound("rider.steed.crackle");

    /**
     * Uses one dotted name as both the registry path and, through MelmeLixMod.id, the sound id; a
     * variable-range event is heard farther the louder it plays.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    /**
     * Must run while the mod is being constructed, before the registry events fire, or the
     * deferred registers would miss them.
     */
    public static void register(IEventBus modBus, ModContainer container) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);

        // STEED.get() is read inside the listener because the holder is bound only after entity
        // registration has run.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(STEED.get(), HellfireSteedEntity.attributes().build()));

        modBus.addListener(SteedNet::payloads);

        // Until this server file loads, the SteedConfig.get overloads return their fallbacks.
        container.registerConfig(ModConfig.Type.SERVER, SteedConfig.SPEC,
                "melmelix-steed-server.toml");
        // Registering the class, not an instance, subscribes its static handlers, and on the game
        // bus rather than the mod bus.
        NeoForge.EVENT_BUS.register(SteedSummon.class);

        // The Hell Cycle registers alongside the steed.
        CycleRegistry.register(modBus);
    }
}
