/*
 * Declares the war set's deferred registers and the blocks and block entity type held in them. The
 * three blocks share an unbreakable profile: a destroy time of -1, a blast resistance of
 * 3,600,000, no loot table, and a push reaction of BLOCK so pistons cannot move them. The
 * chamber's block entity type is built lazily from the chamber block's holder. Nothing resolves
 * until register attaches all four registers to the mod event bus and the registry events that
 * follow have run.
 */
package com.melmelix.flashback.sets.war;

/** Block, item, block-entity and entity registers of the war set. */
public final class WarSetsRegistry {
    /**
     * Holds only static registers and holders, so it is never instantiated.
     */
    private WarSetsRegistry() {}

    /**
     * All four registers share the "melmelix" namespace, so ids here must not clash with
     * other sets in that namespace.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister.Blocks BLOCKS =
            net.neoforged.neoforge.registries.DeferredRegister.createBlocks("melmelix");
    /**
     * No entries are added to ITEMS or ENTITIES in this class, but register still attaches both
     * alongside the others.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister.Items ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.createItems("melmelix");
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>>
            BLOCK_ENTITIES = net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.entity.EntityType<?>>
            ENTITIES = net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.minecraft.core.registries.Registries.ENTITY_TYPE, "melmelix");

    /** The war panel surface block. */
    public static final net.neoforged.neoforge.registries.DeferredBlock<WarPanelBlock> WAR_PANEL =
            BLOCKS.register("war_panel", () -> new WarPanelBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.WOOD)
                            .strength(-1.0F, 3_600_000.0F).noLootTable().noCollission().noOcclusion()
                            .sound(net.minecraft.world.level.block.SoundType.WOOD)
                            .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    /** The dial wall. */
    public static final net.neoforged.neoforge.registries.DeferredBlock<DialWallBlock> DIAL_WALL =
            BLOCKS.register("dial_wall", () -> new DialWallBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GREEN)
                            .strength(-1.0F, 3_600_000.0F).noLootTable()
                            .sound(net.minecraft.world.level.block.SoundType.METAL)
                            .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                            // every kind but 3 gives off a faint glow
                            .lightLevel(state -> state.getValue(DialWallBlock.KIND) == 3 ? 0 : 3)));

    /** The vita-ray chamber. */
    public static final net.neoforged.neoforge.registries.DeferredBlock<VitaRayChamberBlock> VITA_RAY_CHAMBER =
            BLOCKS.register("vita_ray_chamber", () -> new VitaRayChamberBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GREEN)
                            .strength(-1.0F, 3_600_000.0F).noLootTable().noOcclusion()
                            .sound(net.minecraft.world.level.block.SoundType.METAL)
                            .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));
    /**
     * The supplier calls VITA_RAY_CHAMBER.get(), which needs the block registry to be filled
     * already. The type is therefore bound to that one block and can only be built after blocks
     * register. build(null) passes no data-fixer type.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<VitaRayChamberBlockEntity>> CHAMBER_BE =
            BLOCK_ENTITIES.register("vita_ray_chamber", () ->
                    net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            VitaRayChamberBlockEntity::new, VITA_RAY_CHAMBER.get()).build(null));

    /**
     * Must run once during mod construction, before the mod bus fires its registry events. Until
     * those events run, every DeferredBlock and DeferredHolder above has no bound value to return.
     */
    public static void register(net.neoforged.bus.api.IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
    }
}
