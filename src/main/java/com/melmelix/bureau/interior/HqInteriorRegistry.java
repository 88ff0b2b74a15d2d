/*
 * Sets up the HQ interior content under the "melmelix" namespace: fitting blocks, the block items
 * that go with them, and the lift cabin entity type. The cube and lit helpers each register a
 * block and a same-named item, and append that item to TAB. Static initializers run in textual
 * order, so TAB fills as the class loads, and the creative tab later shows the items in the order
 * they are declared. register must attach all three deferred registers to the mod bus before the
 * registry events fire, and it also hooks up the tab filling, lift payloads and common setup.
 */
package com.melmelix.bureau.interior;

import com.melmelix.registry.ModTabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the HQ interior fitting blocks, their items, the lift cabin entity,
 * and adds the fitting items to the main creative tab.
 */
public final class HqInteriorRegistry {
    /**
     * Holds only static registrations and is never instantiated.
     */
    private HqInteriorRegistry() { }

    /**
     * Both registers use the "melmelix" namespace. Blocks and items share ids, so each block
     * item resolves to its block by name.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /**
     * Each call builds a new Properties object, so a caller can chain extra settings such as
     * lightLevel or noOcclusion without affecting any other block. A hardness of -1 makes the
     * block unbreakable, and a resistance of 3,600,000 means no explosion can remove it.
     */
    private static BlockBehaviour.Properties fitting(MapColor colour, SoundType sound) {
        // Bedrock hardness: unbreakable in survival, and no loot table.
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(-1f, 3_600_000f)
                .sound(sound)
                .noLootTable();
    }

    /**
     * This must stay declared above the first cube or lit field. Static fields initialize top to
     * bottom, so moving it below them would leave it null when cube runs and throw during class
     * loading.
     */
    private static final List<DeferredItem<BlockItem>> TAB = new ArrayList<>();

    /**
     * The block is registered first. The item supplier reads b.get() lazily, so the block is only
     * looked up when the item registry fires, and by then blocks are already registered. The
     * method returns the block holder for the public constant.
     */
    private static DeferredBlock<Block> cube(String id, MapColor colour, SoundType sound) {
        DeferredBlock<Block> b = BLOCKS.register(id, () -> new Block(fitting(colour, sound)));
        TAB.add(ITEMS.register(id, () -> new BlockItem(b.get(), new Item.Properties())));
        return b;
    }

    /**
     * The light value is captured per block and returned for every state: 15 for hq_ceiling_light
     * and 14 for hq_dome_light. Emissive rendering is forced true, so these faces draw at full
     * brightness regardless of surrounding light.
     */
    private static DeferredBlock<Block> lit(String id, MapColor colour, int light) {
        DeferredBlock<Block> b = BLOCKS.register(id, () -> new Block(fitting(colour, SoundType.GLASS)
                .lightLevel(s -> light).emissiveRendering((s, g, p) -> true)));
        TAB.add(ITEMS.register(id, () -> new BlockItem(b.get(), new Item.Properties())));
        return b;
    }

    // ── Structure / finish ──
    public static final DeferredBlock<Block> TERRAZZO_CREAM = cube("hq_terrazzo_cream", MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<Block> TERRAZZO_BROWN = cube("hq_terrazzo_brown", MapColor.COLOR_BROWN, SoundType.STONE);
    public static final DeferredBlock<Block> TERRAZZO_RUST = cube("hq_terrazzo_rust", MapColor.TERRACOTTA_ORANGE, SoundType.STONE);
    public static final DeferredBlock<Block> WALL = cube("hq_wall", MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<Block> WALL_PANEL = cube("hq_wall_panel", MapColor.SAND, SoundType.STONE);
    public static final DeferredBlock<Block> VENEER = cube("hq_veneer", MapColor.COLOR_BROWN, SoundType.WOOD);
    public static final DeferredBlock<Block> VENEER_LIGHT = cube("hq_veneer_light", MapColor.WOOD, SoundType.WOOD);
    public static final DeferredBlock<Block> VENEER_DARK = cube("hq_veneer_dark", MapColor.TERRACOTTA_BLACK, SoundType.WOOD);
    public static final DeferredBlock<Block> CEILING_LIGHT = lit("hq_ceiling_light", MapColor.SNOW, 15);
    public static final DeferredBlock<Block> DOME_LIGHT = lit("hq_dome_light", MapColor.COLOR_ORANGE, 14);

    // ── Dressing ──────────────────────────────────────────────────────────
    public static final DeferredBlock<Block> SHELL = cube("hq_shell", MapColor.COLOR_ORANGE, SoundType.STONE);
    public static final DeferredBlock<Block> BRASS = cube("hq_brass", MapColor.GOLD, SoundType.METAL);
    public static final DeferredBlock<Block> RECORDS = cube("hq_records", MapColor.SAND, SoundType.WOOD);
    public static final DeferredBlock<Block> LIFT = cube("hq_lift", MapColor.GOLD, SoundType.METAL);
    /**
     * This block has its own class, so it bypasses cube. The static block on the following line
     * adds its item, placing it in the tab right after hq_lift. Its light level is a fixed 4.
     */
    public static final DeferredBlock<HqLiftPanelBlock> LIFT_PANEL = BLOCKS.register("hq_lift_panel",
            () -> new HqLiftPanelBlock(fitting(MapColor.SAND, SoundType.METAL).lightLevel(s -> 4)));
    static { TAB.add(ITEMS.register("hq_lift_panel", () -> new BlockItem(LIFT_PANEL.get(), new Item.Properties()))); }

    // ── HQ decor ─
    public static final DeferredBlock<HqEmblemBlock> EMBLEM = BLOCKS.register("hq_emblem",
            () -> new HqEmblemBlock(fitting(MapColor.COLOR_BROWN, SoundType.STONE)));
    // One prop block; its kind lives in block state and sets the light level.
    public static final DeferredBlock<HqPropBlock> PROP = BLOCKS.register("hq_prop",
            () -> new HqPropBlock(fitting(MapColor.WOOD, SoundType.WOOD).noOcclusion()
                    .lightLevel(s -> HqProps.light(s.getValue(HqPropBlock.KIND)))));

    // ── The lift door and floor: no occlusion, never view-blocking or suffocating.
    public static final DeferredBlock<HqLiftDoorBlock> LIFT_DOOR = BLOCKS.register("hq_lift_door",
            () -> new HqLiftDoorBlock(fitting(MapColor.GOLD, SoundType.METAL).noOcclusion()
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)));
    public static final DeferredBlock<HqLiftFloorBlock> LIFT_FLOOR = BLOCKS.register("hq_lift_floor",
            () -> new HqLiftFloorBlock(fitting(MapColor.COLOR_BLACK, SoundType.METAL).noOcclusion()
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)));

    // ── The lift cabin entity ─
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    /**
     * The cabin has a 4 by 4 block hitbox, is tracked by clients within 8 chunks, and sends
     * updates every 5 ticks. noSummon keeps it out of the summon command, and fireImmune stops it
     * from taking fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HqLiftCabin>> LIFT_CABIN =
            ENTITIES.register("hq_lift_cabin", () -> EntityType.Builder.of(HqLiftCabin::new, MobCategory.MISC)
                    .sized(4.0F, 4.0F)
                    .clientTrackingRange(8)
                    .updateInterval(5)
                    .noSummon()
                    .fireImmune()
                    .build("hq_lift_cabin"));

    /**
     * Call this once with the mod bus during mod construction. A deferred register that isn't
     * attached here never registers its entries, and any later holder.get() on those entries would
     * fail.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(HqLifts::payloads);
        modBus.addListener(HqInteriorRegistry::fillTab);
        modBus.addListener(HqInteriorRegistry::setup);
    }

    /**
     * Common setup handlers can run in parallel across mods, so the install work is queued rather
     * than called directly.
     */
    private static void setup(FMLCommonSetupEvent event) {
        // Runs HqInterior.install on the main thread.
        event.enqueueWork(HqInterior::install);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent e) {
        // Every other tab is ignored. For the main tab, each item is resolved from its holder and
        // added in TAB order.
        if (e.getTabKey() == ModTabs.MAIN.getKey()) TAB.forEach(i -> e.accept(i.get()));
    }
}
