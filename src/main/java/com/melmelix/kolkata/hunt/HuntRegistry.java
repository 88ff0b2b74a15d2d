package com.melmelix.kolkata.hunt;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocks, items and the thrown baton for The Hunt. */
public final class HuntRegistry {

    private HuntRegistry() {}

    /**
     * The block ids must match the {@code melmelix:hunt_*} names in KolkataCodes, since the plan
     * resolves its cells through the block registry by those names.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** Shared block properties: unbreakable, no loot, cannot be pushed. */
    private static BlockBehaviour.Properties set(MapColor color, SoundType sound) {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(sound)
                .pushReaction(PushReaction.BLOCK)
                .noOcclusion();
    }

    /* Hide spots: one block class, the int selects the kind (see HideSpotBlock). */
    public static final DeferredBlock<HideSpotBlock> GRATE = BLOCKS.register("hunt_grate",
            () -> new HideSpotBlock(HideSpotBlock.GRATE, set(MapColor.METAL, SoundType.METAL)));
    public static final DeferredBlock<HideSpotBlock> VENT = BLOCKS.register("hunt_vent",
            () -> new HideSpotBlock(HideSpotBlock.VENT, set(MapColor.METAL, SoundType.METAL)));
    public static final DeferredBlock<HideSpotBlock> LOCKER = BLOCKS.register("hunt_locker",
            () -> new HideSpotBlock(HideSpotBlock.LOCKER, set(MapColor.COLOR_GRAY, SoundType.METAL)));
    public static final DeferredBlock<HideSpotBlock> CABINET = BLOCKS.register("hunt_cabinet",
            () -> new HideSpotBlock(HideSpotBlock.CABINET, set(MapColor.WOOD, SoundType.WOOD)));

    /** The wall a C4 charge is set on. */
    public static final DeferredBlock<C4WallBlock> C4_WALL = BLOCKS.register("hunt_c4_wall",
            () -> new C4WallBlock(set(MapColor.DEEPSLATE, SoundType.DEEPSLATE_TILES)));

    /* Fixtures: one block class, the int selects the verb (see HuntControlBlock). */
    public static final DeferredBlock<HuntControlBlock> BREAKER = BLOCKS.register("hunt_breaker",
            () -> new HuntControlBlock(HuntControlBlock.BREAKER, set(MapColor.COLOR_YELLOW, SoundType.METAL)));
    public static final DeferredBlock<HuntControlBlock> VAULT_WHEEL = BLOCKS.register("hunt_vault_wheel",
            () -> new HuntControlBlock(HuntControlBlock.WHEEL, set(MapColor.METAL, SoundType.METAL)));
    public static final DeferredBlock<HuntControlBlock> GLOVE_BENCH = BLOCKS.register("hunt_glove_bench",
            () -> new HuntControlBlock(HuntControlBlock.BENCH, set(MapColor.METAL, SoundType.METAL)));

    /** Batons are handed out two at a time (HuntLinks), so they stack. */
    public static final DeferredItem<Item> BATON = ITEMS.register("baton",
            () -> new BatonItem(new Item.Properties().stacksTo(16)));

    public static final DeferredItem<Item> C4_CHARGE = ITEMS.register("c4_charge",
            () -> new C4ChargeItem(new Item.Properties().stacksTo(4)));

    /** One canister is carried at a time (MazeGame). */
    public static final DeferredItem<Item> GAS_CANISTER = ITEMS.register("gas_canister",
            () -> new Item(new Item.Properties().stacksTo(1)));

    /** Only one pair per player (GlovesRoom). */
    public static final DeferredItem<Item> ELECTRIC_GAUNTLETS = ITEMS.register("electric_gauntlets",
            () -> new ElectricGauntletsItem(new Item.Properties().stacksTo(1)));

    /** Not saved: a baton still in flight when the world unloads is gone. */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownBaton>> THROWN_BATON =
            ENTITIES.register("thrown_baton", () -> EntityType.Builder
                    .<ThrownBaton>of(ThrownBaton::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(4)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .build("thrown_baton"));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
    }
}
