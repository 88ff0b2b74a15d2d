/*
 * Declares the Conqueror's deferred registrations: its mob and display entity types, its spawn egg
 * and its sound events, plus keys for a damage type and a damage-type tag. The three deferred
 * registers only fill in once register is called with the mod event bus, and the holders below can
 * only be resolved after that. The same call hooks up the mob's attribute set and adds the spawn
 * egg to the main creative tab.
 */
package com.melmelix.quantum.conqueror;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The Conqueror's entity types, spawn egg, sound events and damage keys. */
public final class ConquerorRegistry {
    private ConquerorRegistry() {
    }

    /**
     * All three registers use the "melmelix" namespace, so each entry's id is that namespace plus
     * the name given to register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * The mob is 0.7 by 2.2 blocks with eyes at 1.95, is tracked within 10 chunks and is immune to
     * fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConquerorEntity>> CONQUEROR =
            ENTITIES.register("conqueror", () -> EntityType.Builder.of(ConquerorEntity::new, MobCategory.MISC)
                    .sized(0.7f, 2.2f).eyeHeight(1.95f).clientTrackingRange(10).fireImmune()
                    .build("conqueror"));

    /** View-only display entity; see {@link ConquerorHologramEntity#place}. */
    public static final DeferredHolder<EntityType<?>, EntityType<ConquerorHologramEntity>> CONQUEROR_HOLOGRAM =
            ENTITIES.register("conqueror_hologram", () ->
                    EntityType.Builder.of(ConquerorHologramEntity::new, MobCategory.MISC)
                            .sized(1.0f, 2.0f).clientTrackingRange(16).updateInterval(40)
                            .fireImmune().build("conqueror_hologram"));

    /** Spawn egg, listed in the main creative tab. */
    public static final DeferredItem<DeferredSpawnEggItem> CONQUEROR_EGG =
            ITEMS.register("conqueror_spawn_egg", () -> new DeferredSpawnEggItem(
                    CONQUEROR, 0x5C2C92, 0x2C7A3C, new Item.Properties()));

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("conqueror.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = sound("conqueror.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAM = sound("conqueror.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST = sound("conqueror.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABSORB = sound("conqueror.absorb");
    public static final DeferredHolder<SoundEvent, SoundEvent> REDIRECT = sound("conqueror.redirect");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC = sound("conqueror.disc");
    public static final DeferredHolder<SoundEvent, SoundEvent> STOP = sound("conqueror.stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAVE = sound("conqueror.wave");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_BURST = sound("conqueror.time_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISC_SHOT = sound("conqueror.disc_shot");

    /** Damage type of the Conqueror's plasma. */
    public static final ResourceKey<DamageType> PLASMA =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    MelmeLixMod.id("conqueror_plasma"));

    /** Tag of damage types the Conqueror absorbs. */
    public static final TagKey<DamageType> ABSORBS =
            TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("conqueror_absorbs"));

    /**
     * The same id is used as the registry name and as the sound event's location, so each sound's
     * name must match its entry in the sound definitions.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * This must run during mod construction; if it is skipped, none of the holders above resolve
     * and get() fails.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ConquerorRegistry::attributes);
        modBus.addListener(ConquerorRegistry::fillTab);
    }

    /**
     * The Conqueror's type needs its attribute set registered here; without it, the mob's
     * attributes are never set up.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CONQUEROR.get(), ConquerorEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets the egg; every other tab's build event is ignored.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(CONQUEROR_EGG.get());
        }
    }
}
