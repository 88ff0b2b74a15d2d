/*
 * Declares and registers the ship interior's blocks in one deferred block register. These are the
 * plain shell blocks in four palettes, the shared deck blocks, the viewport and station blocks
 * built from their own classes, and one module bay for each bay kind. Every block takes its
 * properties from hull, so all of them share the same unbreakable, unpushable, lootless metal
 * base. plain and make differ only in whether they build a bare Block or a given subclass. Nothing
 * takes effect until register hands this register, the sounds register and the second block pack
 * to the mod bus.
 */
package com.melmelix.space.ship.interior;

import java.util.EnumMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The interior's blocks: plain shell blocks, the viewport, the stations and one module bay per bay kind. */
public final class InteriorRegistry {
    /**
     * Every block here is registered under the "melmelix" namespace; the register does
     * nothing until register(IEventBus) hands it to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

    /** A bare shell block with a wanted map color; light > 0 makes it an emitter. Unbreakable, like the walls around it. */
    private static DeferredBlock<Block> plain(String name, MapColor color, int light) {
        // The lambda captures light, so every state of the block gives the same level, and 0 gives
        // a block that emits nothing. Only a supplier is stored, so the Block object itself is
        // built later, when the register fires on the mod bus.
        return BLOCKS.register(name, () -> new Block(hull(color).lightLevel(s -> light)));
    }

    /**
     * Destroy time -1 makes the block unbreakable, the huge resistance keeps explosions from
     * removing it, noLootTable means it drops nothing, and PushReaction.BLOCK stops pistons from
     * moving it. Callers chain more settings onto the result, so each call returns a fresh
     * builder.
     */
    private static BlockBehaviour.Properties hull(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1.0F, 3_600_000.0F).sound(SoundType.METAL)
                .noLootTable().pushReaction(PushReaction.BLOCK);
    }

    /* The Vanguard shell palette (panel, kick, stripe, rib, an emissive core and its frame). */

    public static final DeferredBlock<Block> VANGUARD_PANEL = plain("vanguard_panel", MapColor.SNOW, 0);
    /**
     * These fields must stay below BLOCKS because static fields initialize in textual order, and
     * plain registers into BLOCKS as each field is set.
     */
    public static final DeferredBlock<Block> VANGUARD_KICK = plain("vanguard_kick", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> VANGUARD_STRIPE = plain("vanguard_stripe", MapColor.COLOR_CYAN, 0);
    public static final DeferredBlock<Block> VANGUARD_RIB = plain("vanguard_rib", MapColor.COLOR_PURPLE, 0);
    /**
     * Each palette's core, like LIGHT, emits 15, the highest block light level; the other palette
     * blocks pass 0.
     */
    public static final DeferredBlock<Block> VANGUARD_CORE = plain("vanguard_core", MapColor.COLOR_PURPLE, 15);
    public static final DeferredBlock<Block> VANGUARD_CORE_FRAME = plain("vanguard_core_frame", MapColor.COLOR_GRAY, 0);

    /* Zenith shell palette. */
    public static final DeferredBlock<Block> ZENITH_PANEL = plain("zenith_panel", MapColor.QUARTZ, 0);
    public static final DeferredBlock<Block> ZENITH_KICK = plain("zenith_kick", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> ZENITH_STRIPE = plain("zenith_stripe", MapColor.COLOR_ORANGE, 0);
    public static final DeferredBlock<Block> ZENITH_RIB = plain("zenith_rib", MapColor.COLOR_BLUE, 0);
    public static final DeferredBlock<Block> ZENITH_CORE = plain("zenith_core", MapColor.COLOR_LIGHT_BLUE, 15);
    public static final DeferredBlock<Block> ZENITH_CORE_FRAME = plain("zenith_core_frame", MapColor.COLOR_GRAY, 0);

    /* Skylark shell palette. */
    public static final DeferredBlock<Block> SKYLARK_PANEL = plain("skylark_panel", MapColor.SNOW, 0);
    public static final DeferredBlock<Block> SKYLARK_KICK = plain("skylark_kick", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> SKYLARK_STRIPE = plain("skylark_stripe", MapColor.COLOR_BLUE, 0);
    public static final DeferredBlock<Block> SKYLARK_RIB = plain("skylark_rib", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> SKYLARK_CORE = plain("skylark_core", MapColor.COLOR_ORANGE, 15);
    public static final DeferredBlock<Block> SKYLARK_CORE_FRAME = plain("skylark_core_frame", MapColor.COLOR_GRAY, 0);

    /* Kestrel shell palette, followed by the shared deck blocks. */
    public static final DeferredBlock<Block> KESTREL_PANEL = plain("kestrel_panel", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> KESTREL_KICK = plain("kestrel_kick", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> KESTREL_STRIPE = plain("kestrel_stripe", MapColor.COLOR_RED, 0);
    public static final DeferredBlock<Block> KESTREL_RIB = plain("kestrel_rib", MapColor.COLOR_BLACK, 0);
    public static final DeferredBlock<Block> KESTREL_CORE = plain("kestrel_core", MapColor.COLOR_ORANGE, 15);
    public static final DeferredBlock<Block> KESTREL_CORE_FRAME = plain("kestrel_core_frame", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> DECK = plain("ship_deck", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> GRATE = plain("ship_grate", MapColor.COLOR_GRAY, 0);
    public static final DeferredBlock<Block> HAZARD = plain("ship_hazard", MapColor.COLOR_YELLOW, 0);
    public static final DeferredBlock<Block> CEILING = plain("ship_ceiling", MapColor.COLOR_LIGHT_GRAY, 0);
    public static final DeferredBlock<Block> LIGHT = plain("ship_light", MapColor.SNOW, 15);

    /**
     * The viewport keeps hull's strength but sounds like glass. noOcclusion lets neighbouring
     * faces render through it, and the four false predicates stop mobs spawning on it, redstone
     * passing through it, players suffocating in it and it blocking the view.
     */
    public static final DeferredBlock<ViewportBlock> VIEWPORT = make("ship_viewport", () -> hull(MapColor.NONE)
            .sound(SoundType.GLASS).noOcclusion().isValidSpawn((s, l, p, e) -> false)
            .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p) -> false), ViewportBlock::new);
    /**
     * The hatch also drops occlusion and glows faintly at 4. The console, helm and turret station
     * below are black and emit 6, 7 and 8, and of those only the helm drops occlusion.
     */
    public static final DeferredBlock<HatchFieldBlock> HATCH = make("ship_hatch",
            () -> hull(MapColor.COLOR_GRAY).noOcclusion().lightLevel(s -> 4), HatchFieldBlock::new);
    public static final DeferredBlock<ConsoleBlock> CONSOLE = make("ship_console",
            () -> hull(MapColor.COLOR_BLACK).lightLevel(s -> 6), ConsoleBlock::new);
    public static final DeferredBlock<ShipHelmBlock> HELM = make("ship_helm",
            () -> hull(MapColor.COLOR_BLACK).noOcclusion().lightLevel(s -> 7), ShipHelmBlock::new);
    public static final DeferredBlock<TurretStationBlock> TURRET_STATION = make("ship_turret_station",
            () -> hull(MapColor.COLOR_BLACK).lightLevel(s -> 8), TurretStationBlock::new);
    /** One module bay block per bay kind; lit brighter while faulted, dimly once upgraded. */
    private static final EnumMap<ShipStations.Bay, DeferredBlock<ModuleBayBlock>> BAYS = new EnumMap<>(ShipStations.Bay.class);
    static {
        // Runs after BAYS and BLOCKS are set, because static initializers run in textual order.
        // Each pass has its own loop variable, so each lambda builds the block for its own bay,
        // named ship_bay_ plus that bay's id.
        for (ShipStations.Bay bay : ShipStations.Bay.values()) {
            // FAULT wins over LEVEL: a faulted bay emits 9 at any level, a healthy bay at level 3
            // emits 5, and one at level 0 emits nothing.
            BAYS.put(bay, make("ship_bay_" + bay.id(),
                    () -> hull(MapColor.COLOR_GRAY).lightLevel(s -> s.getValue(ModuleBayBlock.FAULT) ? 9
                            : s.getValue(ModuleBayBlock.LEVEL) > 0 ? 5 : 0),
                    p -> new ModuleBayBlock(bay, p)));
        }
    }

    /**
     * Takes a supplier of properties rather than a finished builder, so the properties and the
     * block are both created inside the registry supplier at registration time. f is a constructor
     * reference that takes those properties.
     */
    private static <B extends Block> DeferredBlock<B> make(String name, Supplier<BlockBehaviour.Properties> props,
            Function<BlockBehaviour.Properties, B> f) {
        return BLOCKS.register(name, () -> f.apply(props.get()));
    }

    /**
     * BAYS is filled for every Bay value during class initialization, so any bay passed in finds
     * its holder here.
     */
    public static DeferredBlock<ModuleBayBlock> bay(ShipStations.Bay bay) {
        return BAYS.get(bay);
    }

    private InteriorRegistry() {}

    /**
     * Hands the blocks, the interior sound events and the second block pack to the bus.
     * MilanoBlocks.register also records that pack's plan and turret layout, so this one call sets
     * up all of them.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        InteriorSounds.SOUNDS.register(modBus);
        MilanoBlocks.register(modBus); // the T6 pack — its own block register and its own plan
    }
}
