/*
 * Registers the beam sparring NPC's entity type and its spawn egg under the "melmelix" namespace
 * through two deferred registers. It then hooks attribute creation and creative-tab filling onto
 * the mod event bus. Nothing takes effect until register is handed that bus. The egg is built from
 * the BEAM_NPC holder rather than the resolved type, so it can be declared before registration
 * runs.
 */
package com.melmelix.npc.beam;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the beam sparring dummy, a practice NPC that duels the beam clash like a player,
 * together with its spawn egg.
 */
public final class BeamNpcs {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * The hitbox is player-sized, 0.6 by 1.8 blocks with eyes at 1.62. fireImmune keeps it from
     * burning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BeamNpcEntity>> BEAM_NPC =
            ENTITIES.register("beam_npc", () -> EntityType.Builder.of(BeamNpcEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build("beam_npc"));

    public static final DeferredItem<DeferredSpawnEggItem> BEAM_NPC_EGG =
            ITEMS.register("beam_npc_spawn_egg", () -> new DeferredSpawnEggItem(
                    BEAM_NPC, 0x8A8D91, 0xC0392B, new Item.Properties()));

    private BeamNpcs() {}

    /**
     * Without this call the type, egg, attribute map and tab entry are all missing.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BeamNpcs::attributes);
        modBus.addListener(BeamNpcs::fillTab);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // A living entity type needs an attribute map before it can spawn; this supplies the one
        // built by BeamNpcEntity.attributes.
        event.put(BEAM_NPC.get(), BeamNpcEntity.attributes().build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The egg is listed in both the mod's main tab and the vanilla spawn-egg tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()
                || event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(BEAM_NPC_EGG.get());
        }
    }
}
