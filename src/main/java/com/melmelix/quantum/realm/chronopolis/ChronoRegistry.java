/*
 * Declares, through NeoForge deferred registers under the "melmelix" namespace, the Chronopolis
 * blocks, block items, standalone items, three entity types and twelve sound events. Each static
 * field initializer queues its entry into a register, and the helpers metal, simple and sound
 * build most entries. Nothing is created until register hands the four registers to the mod event
 * bus. That call also adds the attribute and creative-tab listeners and appends
 * ChronopolisGen::populate to QuantumRealm.populateHooks. Static initializers run top to bottom,
 * so the registers must stay above every entry and the static block must stay below the fields it
 * reads.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoRegistry {

    private ChronoRegistry() {}

    /**
     * The four registers are declared first because every later field initializer calls into one
     * of them. Moved below an entry, a register would still be null when that entry's initializer
     * runs.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Blocks made through simple get a plain block item as well. metal gives them hardness 3.5,
     * resistance 9, correct-tool drops and the netherite sound. Later chained calls replace those
     * defaults for that block only: SCORCHED becomes 2.5/6, and AZURE keeps metal strength values
     * but plays the wool sound.
     */
    public static final DeferredBlock<Block> PLATE = simple("chrono_plate", metal(MapColor.METAL));

    public static final DeferredBlock<Block> PLATE_DARK =
            simple("chrono_plate_dark", metal(MapColor.COLOR_GRAY));

    public static final DeferredBlock<Block> TRIM =
            simple("chrono_trim", metal(MapColor.COLOR_PURPLE));

    public static final DeferredBlock<Block> SCORCHED =
            simple("chrono_scorched", metal(MapColor.COLOR_BLACK).strength(2.5f, 6f));

    public static final DeferredBlock<Block> GOLD = simple("chrono_gold", metal(MapColor.GOLD));

    public static final DeferredBlock<Block> AZURE =
            simple("chrono_azure", metal(MapColor.COLOR_BLUE).strength(2f, 6f)
                    .sound(SoundType.WOOL));

    /**
     * Glyph, lamp, window, rim and channel emit a constant light (9, 13, 9, 5, 8) whatever their
     * state, while the dark window and the other plain metals emit none.
     */
    public static final DeferredBlock<Block> GLYPH =
            simple("chrono_glyph", metal(MapColor.COLOR_CYAN).lightLevel(s -> 9));

    public static final DeferredBlock<Block> LAMP =
            simple("chrono_lamp", metal(MapColor.COLOR_ORANGE).strength(1.5f, 6f)
                    .sound(SoundType.GLASS).lightLevel(s -> 13));

    public static final DeferredBlock<Block> HULL =
            simple("chrono_hull", metal(MapColor.TERRACOTTA_GRAY));

    public static final DeferredBlock<Block> STEEL =
            simple("chrono_steel", metal(MapColor.METAL));

    public static final DeferredBlock<Block> SEAM =
            simple("chrono_seam", metal(MapColor.COLOR_GRAY));

    public static final DeferredBlock<Block> GRILLE =
            simple("chrono_grille", metal(MapColor.COLOR_GRAY));

    public static final DeferredBlock<Block> WINDOW =
            simple("chrono_window",
                    metal(MapColor.TERRACOTTA_GRAY).lightLevel(s -> 9));

    public static final DeferredBlock<Block> WINDOW_DARK =
            simple("chrono_window_dark", metal(MapColor.TERRACOTTA_GRAY));

    public static final DeferredBlock<Block> RIM =
            simple("chrono_rim", metal(MapColor.METAL).lightLevel(s -> 5));

    public static final DeferredBlock<Block> DECK =
            simple("chrono_deck", metal(MapColor.COLOR_GRAY));

    public static final DeferredBlock<Block> DECK_TREAD =
            simple("chrono_deck_tread", metal(MapColor.COLOR_GRAY));

    public static final DeferredBlock<Block> CHANNEL =
            simple("chrono_channel",
                    metal(MapColor.COLOR_GRAY).lightLevel(s -> 8));

    public static final DeferredBlock<Block> BRONZE =
            simple("chrono_bronze", metal(MapColor.COLOR_BROWN));

    /**
     * Registered directly rather than through simple, so its block item comes from the static
     * block below. Hardness 30 and resistance 1200 make it far tougher than the metal blocks. The
     * four false predicates stop mob spawns on it and stop it conducting redstone, suffocating
     * entities or blocking view, which fits its noOcclusion see-through model.
     */
    public static final DeferredBlock<TransparentBlock> CELL_FIELD =
            BLOCKS.registerBlock("chrono_cell_field", TransparentBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.SNOW)
                            .strength(30f, 1200f).sound(SoundType.GLASS).noOcclusion()
                            .lightLevel(s -> 9)
                            .isValidSpawn((s, l, p, e) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false));

    /**
     * RotatedPillarBlock takes its axis from the face it is placed against, so the frame can run
     * along any axis.
     */
    public static final DeferredBlock<RotatedPillarBlock>
            CELL_FRAME = BLOCKS.registerBlock("chrono_cell_frame",
                    RotatedPillarBlock::new,
                    metal(MapColor.COLOR_GRAY).lightLevel(s -> 10));

    /**
     * PushReaction.BLOCK makes pistons treat the sentinel as immovable, and noOcclusion lets
     * neighbouring faces render behind its model.
     */
    public static final DeferredBlock<ChronoBlocks.Soldier> SENTINEL =
            BLOCKS.registerBlock("chrono_sentinel", ChronoBlocks.Soldier::new,
                    metal(MapColor.COLOR_GRAY).noOcclusion().lightLevel(s -> 1)
                            .pushReaction(PushReaction.BLOCK));

    /**
     * Light is read per state: 14 when LIT is true and 0 when false. The lambda calls getValue, so
     * ChronoBlocks.Light must declare LIT on its state definition.
     */
    public static final DeferredBlock<ChronoBlocks.Light> LIGHT =
            BLOCKS.registerBlock("chrono_light", ChronoBlocks.Light::new,
                    metal(MapColor.COLOR_LIGHT_BLUE).strength(1.5f, 6f).sound(SoundType.GLASS)
                            .lightLevel(s -> s.getValue(ChronoBlocks.Light.LIT) ? 14 : 0));

    public static final DeferredBlock<TransparentBlock> GLASS =
            BLOCKS.registerBlock("chrono_glass", TransparentBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(1f, 6f).sound(SoundType.GLASS).noOcclusion()
                            .isValidSpawn((s, l, p, e) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false));

    /**
     * Both decals have no collision and no loot table, so breaking them drops nothing, and
     * PushReaction.DESTROY makes a piston break them. The blood stain is also replaceable, so
     * placing a block into its space overwrites it.
     */
    public static final DeferredBlock<ChronoBlocks.Decal> LAB_COAT =
            BLOCKS.registerBlock("pym_lab_coat", ChronoBlocks.Decal::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.3f)
                            .sound(SoundType.WOOL).noCollission().noOcclusion().noLootTable()
                            .pushReaction(PushReaction.DESTROY));

    public static final DeferredBlock<ChronoBlocks.Decal> BLOOD =
            BLOCKS.registerBlock("blood_stain", ChronoBlocks.Decal::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2f)
                            .sound(SoundType.HONEY_BLOCK).noCollission().noOcclusion()
                            .noLootTable().replaceable().pushReaction(PushReaction.DESTROY));

    /**
     * The ruined helmet and the signal device get no item through registerSimpleBlockItem. Items
     * under the same two names are registered separately below as HELMET_ITEM and DEVICE_ITEM.
     */
    public static final DeferredBlock<ChronoBlocks.Prop> HELMET =
            BLOCKS.registerBlock("ruined_helmet", p -> new ChronoBlocks.Prop(p, 0),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1f, 6f)
                            .sound(SoundType.NETHERITE_BLOCK).noOcclusion().lightLevel(s -> 4)
                            .pushReaction(PushReaction.DESTROY));

    /**
     * Hardness -1 means the device cannot be mined in survival. Its 3,600,000 resistance keeps
     * explosions from removing it, and PushReaction.BLOCK keeps pistons from moving it.
     */
    public static final DeferredBlock<ChronoBlocks.Prop> DEVICE =
            BLOCKS.registerBlock("pym_signal_device", p -> new ChronoBlocks.Prop(p, 1),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                            .strength(-1f, 3_600_000f).sound(SoundType.METAL).noOcclusion()
                            .noLootTable().lightLevel(s -> 7).pushReaction(PushReaction.BLOCK));

    static {
        // These seven blocks were registered with registerBlock instead of simple, so they need
        // their items added here. This block must stay after their declarations, or the fields
        // would still be null.
        ITEMS.registerSimpleBlockItem(SENTINEL);
        ITEMS.registerSimpleBlockItem(LIGHT);
        ITEMS.registerSimpleBlockItem(GLASS);
        ITEMS.registerSimpleBlockItem(CELL_FIELD);
        ITEMS.registerSimpleBlockItem(CELL_FRAME);
        ITEMS.registerSimpleBlockItem(LAB_COAT);
        ITEMS.registerSimpleBlockItem(BLOOD);
    }

    public static final DeferredItem<RuinedHelmet.HelmetItem> HELMET_ITEM =
            ITEMS.register("ruined_helmet", () -> new RuinedHelmet.HelmetItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredItem<Item> DEVICE_ITEM =
            ITEMS.register("pym_signal_device", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * Cores stack to 16 and alloy uses the default stack size. Every item in this group is fire
     * resistant, so dropped stacks survive lava and fire.
     */
    public static final DeferredItem<Item> GUARDIAN_CORE =
            ITEMS.register("guardian_core", () -> new Item(new Item.Properties()
                    .stacksTo(16).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredItem<Item> CHRONO_ALLOY =
            ITEMS.register("chrono_alloy", () -> new Item(new Item.Properties()
                    .rarity(Rarity.RARE).fireResistant()));

    /**
     * The guardian hitbox is 1.3 wide and 2.65 tall, with eyes at 2.35. It is tracked up to 12
     * chunks away, and updateInterval 1 sends its position to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChronoGuardianEntity>> GUARDIAN =
            ENTITIES.register("chrono_guardian",
                    () -> EntityType.Builder.of(ChronoGuardianEntity::new, MobCategory.MONSTER)
                            .sized(1.3f, 2.65f).eyeHeight(2.35f).fireImmune()
                            .clientTrackingRange(12).updateInterval(1)
                            .build("chrono_guardian"));

    /**
     * The bolt is a misc-category 0.6 cube that is sent every tick, like the guardian.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuardianBolt>> BOLT =
            ENTITIES.register("guardian_bolt",
                    () -> EntityType.Builder.<GuardianBolt>of(GuardianBolt::new, MobCategory.MISC)
                            .sized(0.6f, 0.6f).fireImmune().clientTrackingRange(8)
                            .updateInterval(1).build("guardian_bolt"));

    /**
     * The straggler has player dimensions (0.6 × 1.8, eyes at 1.62) but is in MobCategory.MISC,
     * not MONSTER. Its position is synced only every third tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StragglerEntity>> STRAGGLER =
            ENTITIES.register("chrono_straggler",
                    () -> EntityType.Builder.of(StragglerEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(8)
                            .updateInterval(3).build("chrono_straggler"));

    /**
     * DeferredSpawnEggItem takes the holder instead of a resolved type, so the egg can be built
     * before the entity type exists. The two int literals are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GUARDIAN_EGG =
            ITEMS.register("chrono_guardian_spawn_egg",
                    () -> new DeferredSpawnEggItem(GUARDIAN, 0x8A8C94, 0xFF7A1A,
                            new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> STRAGGLER_EGG =
            ITEMS.register("chrono_straggler_spawn_egg",
                    () -> new DeferredSpawnEggItem(STRAGGLER, 0x3A3D48, 0x6B46B8,
                            new Item.Properties()));

    /**
     * Each sound id is the given name under the mod namespace. Variable-range events let the
     * audible distance scale with the volume passed when the sound is played.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("chrono.guardian_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = sound("chrono.guardian_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM = sound("chrono.guardian_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = sound("chrono.guardian_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST_UP = sound("chrono.guardian_blast_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST = sound("chrono.guardian_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = sound("chrono.guardian_wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = sound("chrono.guardian_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("chrono.guardian_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLANG = sound("chrono.clang");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT = sound("chrono.distant_clang");
    public static final DeferredHolder<SoundEvent, SoundEvent> MURMUR = sound("chrono.straggler_murmur");

    /**
     * Properties.of() makes a fresh builder on every call, so chained overrides on one block never
     * carry over to another block built from metal.
     */
    private static BlockBehaviour.Properties metal(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(3.5f, 9f)
                .requiresCorrectToolForDrops().sound(SoundType.NETHERITE_BLOCK);
    }

    /**
     * Registers the block and its BlockItem under the same name, which is why callers of simple
     * need no separate item line.
     */
    private static DeferredBlock<Block> simple(String name, BlockBehaviour.Properties props) {
        DeferredBlock<Block> block = BLOCKS.registerBlock(name, Block::new, props);
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(name)));
    }

    /**
     * Must be called once, during mod construction, with the mod bus. RuinedHelmet.init runs
     * before any register is attached.
     */
    public static void register(IEventBus modBus) {
        RuinedHelmet.init();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(ChronoRegistry::attributes);
        modBus.addListener(ChronoRegistry::fillTab);
        QuantumRealm.populateHooks.add(ChronopolisGen::populate);
    }

    /**
     * Supplies the attribute sets for the guardian and the straggler. get() resolves here because
     * entity types are registered before this event fires. The bolt is given none.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(GUARDIAN.get(), ChronoGuardianEntity.attributes().build());
        event.put(STRAGGLER.get(), StragglerEntity.attributes().build());
    }

    /**
     * Only the main mod tab is filled, and the tab lists items in the order of these accept calls.
     * The lab coat and blood stain have items but are never added here.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        event.accept(PLATE.get());
        event.accept(PLATE_DARK.get());
        event.accept(TRIM.get());
        event.accept(SCORCHED.get());
        event.accept(LIGHT.get());
        event.accept(GLASS.get());
        event.accept(CELL_FIELD.get());
        event.accept(CELL_FRAME.get());
        event.accept(GOLD.get());
        event.accept(AZURE.get());
        event.accept(GLYPH.get());
        event.accept(LAMP.get());
        event.accept(SENTINEL.get());
        // The eleven hull-family blocks from simple are appended in list order after the sentinel.
        for (DeferredBlock<Block> b : List.of(HULL, STEEL, SEAM, GRILLE, WINDOW, WINDOW_DARK,
                RIM, DECK, DECK_TREAD, CHANNEL, BRONZE)) {
            event.accept(b.get());
        }
        event.accept(HELMET_ITEM.get());
        event.accept(DEVICE_ITEM.get());
        event.accept(GUARDIAN_CORE.get());
        event.accept(CHRONO_ALLOY.get());
        event.accept(GUARDIAN_EGG.get());
        event.accept(STRAGGLER_EGG.get());
    }
}
