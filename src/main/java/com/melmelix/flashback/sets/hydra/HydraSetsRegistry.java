package com.melmelix.flashback.sets.hydra;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Deferred registers for the structure sets' blocks, items, block entities and entities. */
public final class HydraSetsRegistry {
    private HydraSetsRegistry() {
    }

    /**
     * Every register uses the "melmelix" namespace. Changing it renames every id and breaks
     * existing worlds.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Must be called during mod construction with the mod event bus, before registration runs. A
     * register attached later never receives its entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
    }
}
