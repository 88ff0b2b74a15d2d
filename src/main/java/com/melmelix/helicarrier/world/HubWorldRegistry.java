/*
 * Holds the deferred registers for the "melmelix" namespace, plus the hub rotor block and its
 * block entity type. Entries are only suppliers; they are built when NeoForge fires its registry
 * events, which reach these registers only after register attaches each one to the mod bus.
 */
package com.melmelix.helicarrier.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HubWorldRegistry {
    private HubWorldRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** The hub's rotor block: unbreakable, drops nothing. */
    public static final DeferredBlock<HubRotorBlock> ROTOR = BLOCKS.register("hub_rotor",
            () -> new HubRotorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .sound(SoundType.METAL)
                    .strength(-1.0f, 3_600_000.0f)
                    .noLootTable()
                    .noOcclusion()));

    /**
     * The supplier can call ROTOR.get() because blocks are registered before block entity types.
     * The type accepts only hub_rotor blocks, and build(null) attaches no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HubRotorBlockEntity>> ROTOR_BE =
            BLOCK_ENTITIES.register("hub_rotor",
                    () -> BlockEntityType.Builder.of(HubRotorBlockEntity::new, ROTOR.get()).build(null));

    /**
     * Call once with the mod bus during mod construction; without it none of these holders are
     * ever bound.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
    }
}
