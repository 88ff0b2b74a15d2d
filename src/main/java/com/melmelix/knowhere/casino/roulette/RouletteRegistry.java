/*
 * Declares the deferred registers for the roulette table entity type and its four variable-range
 * sound events, all in the melmelix namespace. register must attach both to the mod bus. Only
 * after that are the holders bound, so calls such as RouletteTableEntity.make using TABLE.get()
 * depend on it.
 */
package com.melmelix.knowhere.casino.roulette;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Roulette registrars - the spinning table entity and the four sounds of
 * the minigame (spin/roll/drop/bell).
 */
public final class RouletteRegistry {

    private RouletteRegistry() {}

    /**
     * TABLE below is a misc-category entity, 1.0 wide and 0.3 tall, tracked within 8 chunks and
     * updated every 20 ticks, since it never moves by itself.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** The spinning centrepiece - never saved, not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<RouletteTableEntity>> TABLE =
            ENTITIES.register("roulette_table", () -> EntityType.Builder
                    .<RouletteTableEntity>of(RouletteTableEntity::new, MobCategory.MISC)
                    .sized(1.0f, 0.3f)
                    .noSave().noSummon()
                    .clientTrackingRange(8).updateInterval(20)
                    .build("roulette_table"));

    /**
     * Registers a variable-range event whose sound id is the registry name itself, built with
     * MelmeLixMod.id.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    // variable-range events
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIN = sound("roulette.spin");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROLL = sound("roulette.roll");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROP = sound("roulette.drop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL = sound("roulette.bell");

    /**
     * Must run on the mod event bus before registry events fire; holders that were never bound
     * throw when their get is called.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
    }
}
