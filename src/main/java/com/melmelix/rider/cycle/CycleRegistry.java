/*
 * Registers the Hell Cycle's entity type and its eight sound events under the "melmelix" namespace
 * through two deferred registers. The holders below resolve only after register has attached those
 * registers to the mod bus and registration has run. register also supplies the entity's attribute
 * set when attributes are created, puts CycleSummon's event handlers on the game bus, and runs its
 * bootstrap.
 */
package com.melmelix.rider.cycle;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Hell Cycle: its entity type and its sound events.
 */
public final class CycleRegistry {
    private CycleRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The type is 1.1 wide and 1.25 tall, sends position updates every tick, ignores fire, cannot
     * be summoned by command and is never written to disk, so a cycle does not survive a reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellCycleEntity>> CYCLE = ENTITIES.register("hell_cycle",
            () -> EntityType.Builder.<HellCycleEntity>of(HellCycleEntity::new, MobCategory.MISC)
                    .sized(1.1F, 1.25F).clientTrackingRange(10).updateInterval(1).fireImmune().noSummon().noSave()
                    .build("hell_cycle"));

    public static final DeferredHolder<SoundEvent, SoundEvent> SUMMON = sound("rider.cycle.summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSFORM = sound("rider.cycle.transform");
    public static final DeferredHolder<SoundEvent, SoundEvent> COOL = sound("rider.cycle.cool");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISMISS = sound("rider.cycle.dismiss");
    /** The engine idle loop. */
    public static final DeferredHolder<SoundEvent, SoundEvent> IDLE = sound("rider.cycle.idle");
    /** The running engine loop. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RUN = sound("rider.cycle.run");
    /** The cycle's roar. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("rider.cycle.roar");
    /** The launch sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> LAUNCH = sound("rider.cycle.launch");

    /**
     * The registry name doubles as the sound id, so each name must match an entry in the mod's
     * sound definitions.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // A living entity type needs default attributes, so without this listener creating a cycle
        // would fail.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(CYCLE.get(), HellCycleEntity.attributes().build()));
        // The summon handlers listen for game events, so they go on the game bus.
        NeoForge.EVENT_BUS.register(CycleSummon.class);
        // Adds the flame listener that passes the rider's flame state to bikes and the cycle;
        // calling register twice would add it twice.
        CycleSummon.bootstrap();
    }
}
