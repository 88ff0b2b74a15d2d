/*
 * Declares the foundry content through deferred registers: structural and decorative blocks with
 * their block items, a lift-car entity type, and a set of sound events. Block properties come from
 * two builders, metal for minable structural blocks and prop for unbreakable interactive fixtures.
 * Each builder returns a fresh Properties, so per-block tweaks stay local. register must be called
 * with the mod event bus so the four registers attach before the registry events fire; it also
 * subscribes the creative-tab filler and the FoundryNet payload setup.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every foundry block, the grate, their item forms, the lift-car entity, the
 * ambience sounds, and the creative tab filler.
 */
public final class FoundryRegistry {

    /**
     * All four registers use the "melmelix" namespace, and nothing they hold can be resolved until
     * register has attached them to the mod bus and the registry events have run.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * A 3-wide, 1-tall entity that clients track from up to 8 chunks away and that sends position
     * updates every 20 ticks; noSummon keeps it out of the summon command and fireImmune blocks
     * fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FoundryLiftCar>> LIFT_CAR =
            ENTITIES.register("foundry_lift_car", () -> EntityType.Builder
                    .of(FoundryLiftCar::new, MobCategory.MISC)
                    .sized(3.0F, 1.0F)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSummon()
                    .fireImmune()
                    .build("foundry_lift_car"));

    /** Structural blocks built from the shared metal properties. */
    public static final DeferredBlock<Block> STEEL = simple("foundry_steel", metal());

    public static final DeferredBlock<Block> HULL = simple("foundry_hull", metal());

    /**
     * The colour is chained onto a fresh metal() result, so the brown map colour does not reach
     * the other blocks.
     */
    public static final DeferredBlock<Block> RUST = simple("foundry_rust",
            metal().mapColor(MapColor.TERRACOTTA_BROWN));

    public static final DeferredBlock<Block> DECK = simple("foundry_deck", metal());

    public static final DeferredBlock<Block> BEAM = simple("foundry_beam",
            metal().mapColor(MapColor.COLOR_BLACK));

    public static final DeferredBlock<Block> HAZARD = simple("foundry_hazard",
            metal().mapColor(MapColor.COLOR_YELLOW));

    public static final DeferredBlock<Block> PIPE = simple("foundry_pipe", metal());

    public static final DeferredBlock<Block> BELT = simple("foundry_belt",
            metal().mapColor(MapColor.COLOR_BLACK));

    /**
     * Destroy time -1 makes the block unbreakable outside creative, 3,600,000 resistance
     * withstands explosions, noLootTable drops nothing and PushReaction.BLOCK stops pistons from
     * moving it; it still gets an item through simple.
     */
    public static final DeferredBlock<Block> BLAST_DOOR = simple("foundry_blast_door",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.NETHERITE_BLOCK).noLootTable().pushReaction(PushReaction.BLOCK));

    /** See-through grate that neither suffocates nor blocks view. */
    public static final DeferredBlock<TransparentBlock> GRATE =
            BLOCKS.registerBlock("foundry_grate", TransparentBlock::new,
                    metal().noOcclusion()
                            .isValidSpawn((s, l, p, e) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false));

    /**
     * The light function reads FoundryBlocks.LIT, so every state of the Lamp block must carry that
     * property; a lit lamp gives level 14 and an unlit one 0.
     */
    public static final DeferredBlock<FoundryBlocks.Lamp> LAMP =
            BLOCKS.registerBlock("foundry_lamp", FoundryBlocks.Lamp::new,
                    metal().mapColor(MapColor.COLOR_ORANGE)
                            .lightLevel(s -> s.getValue(FoundryBlocks.LIT) ? 14 : 0));

    /**
     * Same block class as LAMP, but it lights only to level 9.
     */
    public static final DeferredBlock<FoundryBlocks.Lamp> WARNING =
            BLOCKS.registerBlock("foundry_warning", FoundryBlocks.Lamp::new,
                    metal().mapColor(MapColor.COLOR_RED)
                            .lightLevel(s -> s.getValue(FoundryBlocks.LIT) ? 9 : 0));

    /**
     * strength(2, 6) comes after metal() and replaces its 4 and 12, so parts break faster and
     * resist explosions less than the other metal blocks.
     */
    public static final DeferredBlock<FoundryBlocks.Part> PART =
            BLOCKS.registerBlock("foundry_part", FoundryBlocks.Part::new,
                    metal().strength(2.0F, 6.0F).noOcclusion()
                            .isValidSpawn((s, l, p, e) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false));

    /**
     * Built on prop(), so it is unbreakable and drops nothing; Console states must carry LIT,
     * which gives level 7 when lit.
     */
    public static final DeferredBlock<FoundryBlocks.Console> TERMINAL =
            BLOCKS.registerBlock("foundry_terminal", FoundryBlocks.Console::new,
                    prop().lightLevel(s -> s.getValue(FoundryBlocks.LIT) ? 7 : 0));

    public static final DeferredBlock<FoundryBlocks.Console> SWITCH =
            BLOCKS.registerBlock("foundry_switch", FoundryBlocks.Console::new, prop());

    public static final DeferredBlock<FoundryBlocks.Valve> VALVE =
            BLOCKS.registerBlock("foundry_valve", FoundryBlocks.Valve::new, prop());

    /**
     * noCollission lets entities pass through the note, on top of prop()'s settings.
     */
    public static final DeferredBlock<FoundryBlocks.Note> NOTE =
            BLOCKS.registerBlock("foundry_note", FoundryBlocks.Note::new, prop().noCollission());

    static {
        // Blocks registered directly with registerBlock get no item on their own, unlike those
        // made by simple. This block must stay below the NOTE field, because static initialisers
        // run in textual order and an earlier placement would pass null holders.
        ITEMS.registerSimpleBlockItem(GRATE);
        ITEMS.registerSimpleBlockItem(LAMP);
        ITEMS.registerSimpleBlockItem(WARNING);
        ITEMS.registerSimpleBlockItem(PART);
        ITEMS.registerSimpleBlockItem(TERMINAL);
        ITEMS.registerSimpleBlockItem(SWITCH);
        ITEMS.registerSimpleBlockItem(VALVE);
        ITEMS.registerSimpleBlockItem(NOTE);
    }

    /** Variable-range ambience and music sounds. */
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("foundry.hum");
    /**
     * Each id is both the registry path and, through MelmeLixMod.id, the sound's location;
     * variable range means the audible distance scales with the volume the sound is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CLANK = sound("foundry.clank");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM = sound("foundry.alarm");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESS = sound("foundry.press");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAM = sound("foundry.steam");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARC = sound("foundry.arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR = sound("foundry.door");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANNOUNCE = sound("foundry.announce");
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_DOWN = sound("foundry.power_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_UP = sound("foundry.power_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCRAPE = sound("foundry.scrape");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR = sound("foundry.reactor");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIFT = sound("foundry.lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> TERMINAL_KEY = sound("foundry.terminal");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC = sound("music.foundry");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_LOCKDOWN = sound("music.foundry_lockdown");

    private FoundryRegistry() {}

    /**
     * Calling of() on every call gives each caller its own Properties; requiresCorrectToolForDrops
     * means the block drops nothing unless mined with a suitable tool.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY).strength(4.0F, 12.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK);
    }

    /**
     * Settings shared by the interactive fixtures: unbreakable, not movable by pistons, no loot,
     * no mob spawns, no redstone conduction, and neither suffocating nor view-blocking.
     */
    private static BlockBehaviour.Properties prop() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY).strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.METAL).noOcclusion().noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    /**
     * Registers the block and its plain item in one step; used for the eight structural blocks and
     * the blast door.
     */
    private static DeferredBlock<Block> simple(String id, BlockBehaviour.Properties p) {
        DeferredBlock<Block> b = BLOCKS.registerBlock(id, Block::new, p);
        ITEMS.registerSimpleBlockItem(b);
        return b;
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * These calls must happen during mod construction, before the registry events are posted, or
     * the deferred entries never get registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(FoundryRegistry::fillTab);
        modBus.addListener(FoundryNet::register);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKeys are interned, so the identity comparison matches the main tab, and every
        // other tab is left untouched.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // The eight structural blocks go in first, in this order, followed by the grate, the
            // two lamps and the part; the blast door and the prop fixtures keep their items but
            // are not offered in this tab.
            for (DeferredBlock<Block> b : List.of(STEEL, HULL, RUST, DECK, BEAM, HAZARD, PIPE, BELT)) {
                event.accept(b.get());
            }
            event.accept(GRATE.get());
            event.accept(LAMP.get());
            event.accept(WARNING.get());
            event.accept(PART.get());
        }
    }
}
