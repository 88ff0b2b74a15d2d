/*
 * Holds the deferred registers for blocks, items, block-entity types and entity types under the
 * "melmelix" namespace. register attaches these four, plus the Hellfire registers, to the mod
 * event bus. Entries must be added to these registers before their registry events fire, since
 * DeferredRegister rejects later additions.
 */
package com.melmelix.flashback;

import com.melmelix.flashback.hellfire.HellfireRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The flashback realm's own content, registered on the mod's event bus.
 */
public final class FlashbackRegistry {

    private FlashbackRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Expects the mod's own event bus; the deferred entries are created only when that bus fires
     * its registry events.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // Hellfire content is registered on the same bus, alongside the flashback registers.
        HellfireRegistry.register(modBus);
    }
}
