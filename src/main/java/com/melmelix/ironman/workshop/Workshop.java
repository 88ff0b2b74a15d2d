/*
 * Builds the mod's registry content under the "melmelix" namespace as static deferred holders
 * whose suppliers run only when NeoForge fires the registry events, not when this class loads.
 * register() must be called once with the mod event bus, before those events fire, so the eight
 * registers and the blueprint register elsewhere can hook in. Block entity suppliers call get() on
 * block holders, which works because blocks are registered before block entity types. The same
 * method also adds two mod-bus listeners, one that supplies default attributes for the three
 * entity types and one that fills the main creative tab.
 */
package com.melmelix.ironman.workshop;

import com.melmelix.ironman.cave.IronCavePiece;
import com.melmelix.ironman.cave.IronCaveStructure;
import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.quantum.belt.QuantumBlueprintItem;
import com.melmelix.registry.ModTabs;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the workshop's blocks, their items, block entities, loose items, entities, the cave
 * structure, a data component and a recipe serializer, and fills the main creative tab.
 */
public final class Workshop {
    /**
     * Holds only static registrations and is never instantiated.
     */
    private Workshop() {}

    /**
     * Static fields initialise top to bottom, so these registers must stay above every field that
     * calls register on them, or that call hits a null register during class initialisation. Ids
     * must be unique within one register, but the same path may repeat across registers, as
     * "makeshift_workbench" and "iron_cave" do below.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "melmelix");
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melmelix");

    /**
     * The supplier builds a fresh serializer instance when the recipe serializer registry fires.
     * Recipes whose type is melmelix:story_off_shaped are read and synced through it.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StoryOffRecipe>> STORY_OFF_SHAPED =
            SERIALIZERS.register("story_off_shaped", StoryOffRecipe.Serializer::new);

    /** Integer item component, saved with the stack and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> JOURNAL_SPREAD =
            COMPONENTS.register("journal_spread",
                    () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    /**
     * Hardness 2.5, blast resistance 6. PushReaction.BLOCK stops pistons from moving it, and
     * noOcclusion keeps neighbouring faces drawn around its model. The light lambda reads LIT, so
     * the block's state definition must declare that property, or getValue throws when the light
     * level is computed.
     */
    public static final DeferredBlock<MakeshiftWorkbenchBlock> WORKBENCH = BLOCKS.register(
            "makeshift_workbench",
            () -> new MakeshiftWorkbenchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f, 6f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                    // Light 11 while lit, dark otherwise.
                    .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 11 : 0)));

    /**
     * The light lambda needs both LIT and PART in the state definition. For example, an unlit
     * MAIN_TOP state gives 7, an unlit state with any other part gives 0, and a lit state gives 11
     * whatever its part.
     */
    public static final DeferredBlock<AdvancedWorkbenchBlock> ADVANCED_WORKBENCH = BLOCKS.register(
            "advanced_workbench",
            () -> new AdvancedWorkbenchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5f, 6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                    // Light 11 while lit; unlit, only the MAIN_TOP part glows at 7.
                    .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 11
                            : s.getValue(AdvancedWorkbenchBlock.PART)
                                    == AdvancedWorkbenchBlock.Part.MAIN_TOP ? 7 : 0)));

    /**
     * Gives no light in any state and is immovable by pistons.
     */
    public static final DeferredBlock<CarBatteryBlock> CAR_BATTERY = BLOCKS.register(
            "car_battery",
            () -> new CarBatteryBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    /**
     * noLootTable makes breaking it drop nothing, even though a block item is registered for it
     * further down.
     */
    public static final DeferredBlock<JerichoMissileBlock> JERICHO_MISSILE = BLOCKS.register(
            "jericho_missile",
            () -> new JerichoMissileBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(3.0f, 6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));
    /**
     * Drops nothing when broken and shares the scavenge block entity type with the cave rubble.
     */
    public static final DeferredBlock<BustedRadioBlock> BUSTED_RADIO = BLOCKS.register(
            "busted_radio",
            () -> new BustedRadioBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()));
    /**
     * Stone counterpart of the radio: no drops when broken, and it uses the same scavenge block
     * entity type.
     */
    public static final DeferredBlock<CaveRubbleBlock> CAVE_RUBBLE = BLOCKS.register(
            "cave_rubble",
            () -> new CaveRubbleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(3.0f, 6f)
                    .sound(SoundType.STONE)
                    .noOcclusion()
                    .noLootTable()));
    /**
     * Hardness 4.0, the highest of the breakable blocks here, and pistons cannot move it.
     */
    public static final DeferredBlock<SuitGantryBlock> SUIT_GANTRY = BLOCKS.register(
            "suit_gantry",
            () -> new SuitGantryBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(4.0f, 6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));
    /**
     * The light lambda ignores the state, so every state shines at 4. Blast resistance is only
     * 3.0.
     */
    public static final DeferredBlock<OldLaptopBlock> OLD_LAPTOP = BLOCKS.register(
            "old_laptop",
            () -> new OldLaptopBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.0f, 3.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> 4)));
    /**
     * Gives light 9 in every state and uses the marker block entity type shared with the two
     * unbreakable marker blocks.
     */
    public static final DeferredBlock<LightTableBlock> LIGHT_TABLE = BLOCKS.register(
            "light_table",
            () -> new LightTableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f, 6f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .lightLevel(s -> 9)));
    /** Unbreakable, collisionless marker block without loot. */
    public static final DeferredBlock<BlueprintSheetBlock> BLUEPRINT_SHEET = BLOCKS.register(
            "blueprint_sheet",
            () -> new BlueprintSheetBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(-1.0f, 3_600_000.0f)
                    .noCollission()
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    /** Unbreakable, collisionless marker block without loot. */
    public static final DeferredBlock<RockfallBlock> ROCKFALL = BLOCKS.register(
            "rockfall",
            () -> new RockfallBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0f, 3_600_000.0f)
                    .noCollission()
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));
    /**
     * Each block item takes its block's id. Nine of the eleven blocks get one, and the blueprint
     * sheet and rockfall have none.
     */
    public static final DeferredItem<BlockItem> WORKBENCH_ITEM = ITEMS.registerSimpleBlockItem(WORKBENCH);

    public static final DeferredItem<BlockItem> ADVANCED_WORKBENCH_ITEM =
            ITEMS.registerSimpleBlockItem(ADVANCED_WORKBENCH);

    public static final DeferredItem<BlockItem> CAR_BATTERY_ITEM =
            ITEMS.registerSimpleBlockItem(CAR_BATTERY);

    public static final DeferredItem<BlockItem> JERICHO_MISSILE_ITEM =
            ITEMS.registerSimpleBlockItem(JERICHO_MISSILE);
    public static final DeferredItem<BlockItem> BUSTED_RADIO_ITEM =
            ITEMS.registerSimpleBlockItem(BUSTED_RADIO);
    public static final DeferredItem<BlockItem> CAVE_RUBBLE_ITEM =
            ITEMS.registerSimpleBlockItem(CAVE_RUBBLE);
    public static final DeferredItem<BlockItem> SUIT_GANTRY_ITEM =
            ITEMS.registerSimpleBlockItem(SUIT_GANTRY);
    public static final DeferredItem<BlockItem> OLD_LAPTOP_ITEM =
            ITEMS.registerSimpleBlockItem(OLD_LAPTOP);
    public static final DeferredItem<BlockItem> LIGHT_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem(LIGHT_TABLE);

    /**
     * One block entity type serves both workbench blocks, so both must create
     * MakeshiftWorkbenchBlockEntity. A block entity of this type is only valid at blocks in this
     * list. build(null) registers no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MakeshiftWorkbenchBlockEntity>> WORKBENCH_BE =
            BLOCK_ENTITIES.register("makeshift_workbench", () -> BlockEntityType.Builder
                    .of(MakeshiftWorkbenchBlockEntity::new, WORKBENCH.get(), ADVANCED_WORKBENCH.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CarBatteryBlockEntity>> CAR_BATTERY_BE =
            BLOCK_ENTITIES.register("car_battery", () -> BlockEntityType.Builder
                    .of(CarBatteryBlockEntity::new, CAR_BATTERY.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JerichoMissileBlockEntity>> MISSILE_BE =
            BLOCK_ENTITIES.register("jericho_missile", () -> BlockEntityType.Builder
                    .of(JerichoMissileBlockEntity::new, JERICHO_MISSILE.get())
                    .build(null));
    /**
     * Shared by the radio and the rubble, so the block entity has to handle either block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScavengeBlockEntity>> SCAVENGE_BE =
            BLOCK_ENTITIES.register("scavenge", () -> BlockEntityType.Builder
                    .of(ScavengeBlockEntity::new, BUSTED_RADIO.get(), CAVE_RUBBLE.get())
                    .build(null));
    /**
     * Its id "ironman_marker" differs from every block id, and it serves the sheet, the light
     * table and the rockfall.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MarkerBlockEntity>> MARKER_BE =
            BLOCK_ENTITIES.register("ironman_marker", () -> BlockEntityType.Builder
                    .of(MarkerBlockEntity::new, BLUEPRINT_SHEET.get(), LIGHT_TABLE.get(),
                            ROCKFALL.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaptopBlockEntity>> LAPTOP_BE =
            BLOCK_ENTITIES.register("old_laptop", () -> BlockEntityType.Builder
                    .of(LaptopBlockEntity::new, OLD_LAPTOP.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SuitGantryBlockEntity>> GANTRY_BE =
            BLOCK_ENTITIES.register("suit_gantry", () -> BlockEntityType.Builder
                    .of(SuitGantryBlockEntity::new, SUIT_GANTRY.get())
                    .build(null));

    /**
     * Plain crafting materials with default properties, which means stacks of 64.
     */
    public static final DeferredItem<Item> PALLADIUM_PIECE = ITEMS.registerSimpleItem(
            "palladium_piece", new Item.Properties());
    public static final DeferredItem<Item> COPPER_WIRING = ITEMS.registerSimpleItem(
            "copper_wiring", new Item.Properties());
    public static final DeferredItem<Item> ELECTRONIC_SCRAP = ITEMS.registerSimpleItem(
            "electronic_scrap", new Item.Properties());

    /**
     * The cyclotron, canister and converter stack to 16; the cyclotron and converter are also
     * marked uncommon.
     */
    public static final DeferredItem<Item> CYCLOTRON = ITEMS.registerSimpleItem(
            "cyclotron", new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> DEUTERIUM_CANISTER = ITEMS.registerSimpleItem(
            "deuterium_canister", new Item.Properties().stacksTo(16));
    public static final DeferredItem<Item> ENERGY_CONVERTER = ITEMS.registerSimpleItem(
            "advanced_energy_converter", new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    /**
     * Setting a durability also limits the stack size to one, so reactors never stack, and damage
     * counts up from 0 to 1728.
     */
    public static final DeferredItem<ArcReactorItem> ARC_REACTOR = ITEMS.register(
            "arc_reactor", () -> new ArcReactorItem(new Item.Properties()
                    // Damageable, fire-resistant and not repairable.
                    .durability(1_728).rarity(Rarity.RARE).fireResistant().setNoRepair()));

    /**
     * Stacks to one without taking damage; it is epic and fire-resistant.
     */
    public static final DeferredItem<AdvancedArcReactorItem> ADVANCED_ARC_REACTOR = ITEMS.register(
            "advanced_arc_reactor", () -> new AdvancedArcReactorItem(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * A quantum blueprint of kind GAMMA. It is registered here, while GammaUnitBlueprint.register
     * adds its own entries to the bus in register().
     */
    public static final DeferredItem<QuantumBlueprintItem> GAMMA_UNIT_BLUEPRINT = ITEMS.register(
            "gamma_unit_blueprint",
            () -> new QuantumBlueprintItem(QuantumBlueprintItem.Kind.GAMMA,
                    new Item.Properties().stacksTo(1)));
    /**
     * Single-stack item.
     */
    public static final DeferredItem<CaptiveJournalItem> CAPTIVE_JOURNAL = ITEMS.register(
            "captive_journal", () -> new CaptiveJournalItem(new Item.Properties().stacksTo(1)));

    /** The suit blueprints, one for each of the first four {@link SuitRecipe#NAMES} entries. */
    public static final List<DeferredItem<BlueprintItem>> BLUEPRINTS = List.of(
            blueprint(0), blueprint(1), blueprint(2), blueprint(3));

    /**
     * Registers "blueprint_" followed by SuitRecipe.NAMES[piece], so piece 2 gets the id
     * "blueprint_" + NAMES[2]. NAMES must hold at least four distinct entries. A shorter array
     * throws during class initialisation, and a repeated name is a duplicate registration.
     */
    private static DeferredItem<BlueprintItem> blueprint(int piece) {
        // The lambda captures piece, so each BlueprintItem keeps the index it was created for.
        return ITEMS.register("blueprint_" + SuitRecipe.NAMES[piece],
                () -> new BlueprintItem(piece, new Item.Properties().stacksTo(1)));
    }

    /**
     * A MISC-category entity, 0.8 wide and 1.3 tall, tracked by clients within 8 chunks and immune
     * to fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CaptiveTechnicianEntity>> TECHNICIAN =
            ENTITIES.register("captive_technician", () -> EntityType.Builder
                    .of(CaptiveTechnicianEntity::new, MobCategory.MISC)
                    .sized(0.8f, 1.3f)
                    .clientTrackingRange(8)
                    .fireImmune()
                    .build("captive_technician"));

    /**
     * Same size, category, tracking range and fire immunity as the technician.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CaveMentorEntity>> CAVE_MENTOR =
            ENTITIES.register("cave_mentor", () -> EntityType.Builder
                    .of(CaveMentorEntity::new, MobCategory.MISC)
                    .sized(0.8f, 1.3f)
                    .clientTrackingRange(8)
                    .fireImmune()
                    .build("cave_mentor"));

    /**
     * A MONSTER-category entity of player size, 0.6 by 1.95, tracked within 10 chunks and not
     * fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InsurgentEntity>> INSURGENT =
            ENTITIES.register("insurgent", () -> EntityType.Builder
                    .of(InsurgentEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build("insurgent"));

    /**
     * The outer lambda is the registry supplier. The inner lambda is the StructureType itself and
     * returns the codec that decodes structure definitions typed melmelix:iron_cave.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<IronCaveStructure>> CAVE_TYPE =
            STRUCTURE_TYPES.register("iron_cave", () -> () -> IronCaveStructure.CODEC);

    /**
     * The cast binds the constructor reference to the tag-only load form. Pieces read back from
     * saved chunks are then rebuilt through IronCavePiece's constructor that takes just the
     * CompoundTag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CAVE_PIECE =
            STRUCTURE_PIECES.register("iron_cave", () ->
                    (StructurePieceType.ContextlessType) IronCavePiece::new);

    /**
     * Call this once, from mod construction. Each DeferredRegister can be attached to only one
     * bus, so a second call fails. The order of the calls below does not decide creation order;
     * the registry events do.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PIECES.register(modBus);
        ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        SERIALIZERS.register(modBus);
        GammaUnitBlueprint.register(modBus);
        // Both listeners go on the mod bus, where NeoForge fires creative tab building and entity
        // attribute creation.
        modBus.addListener(Workshop::fillTab);
        modBus.addListener(Workshop::attributes);
    }

    /**
     * Every living entity type needs default attributes supplied here. Spawning one of these three
     * without them fails, so a new living entity type needs its own put.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(TECHNICIAN.get(), CaptiveTechnicianEntity.attributes().build());
        event.put(CAVE_MENTOR.get(), CaveMentorEntity.attributes().build());
        event.put(INSURGENT.get(), InsurgentEntity.attributes().build());
    }

    /**
     * The event fires once per creative tab. The identity check works because ResourceKeys are
     * interned, so only the main tab gets these entries. The accept order is the order the items
     * appear in the tab.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(ADVANCED_WORKBENCH_ITEM);
            event.accept(WORKBENCH_ITEM);
            event.accept(CAR_BATTERY_ITEM);
            event.accept(JERICHO_MISSILE_ITEM);
            event.accept(BUSTED_RADIO_ITEM);
            event.accept(CAVE_RUBBLE_ITEM);
            event.accept(SUIT_GANTRY_ITEM);
            event.accept(OLD_LAPTOP_ITEM);
            event.accept(CAPTIVE_JOURNAL);
            event.accept(GAMMA_UNIT_BLUEPRINT);
            event.accept(LIGHT_TABLE_ITEM);
            // The four suit blueprints follow the light table, in the index order of BLUEPRINTS.
            for (DeferredItem<BlueprintItem> b : BLUEPRINTS) event.accept(b);
            event.accept(PALLADIUM_PIECE);
            event.accept(COPPER_WIRING);
            event.accept(ELECTRONIC_SCRAP);
            event.accept(CYCLOTRON);
            event.accept(DEUTERIUM_CANISTER);
            event.accept(ENERGY_CONVERTER);
            event.accept(ARC_REACTOR);
            event.accept(ADVANCED_ARC_REACTOR);
        }
    }
}
