/*
 * Registers the gantry blocks, items and block entity types under the melmelix namespace through
 * deferred registers, whose suppliers build each entry only when the registry fires.
 * register(modBus) has to be called on the mod event bus, or none of these holders resolve. Block
 * entity suppliers call .get() on block holders, which works because NeoForge fills blocks before
 * block entity types. The kit and blueprint are also added to the mod's main creative tab.
 */
package com.melmelix.ironman.lab.gantry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The suit-assembly gantry and its drafting blueprint. */
public final class GantryRegistry {
	private GantryRegistry() {}

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
		DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

	/**
	 * Hardness 0.5 but blast resistance 1200 and no loot table; pistons cannot push it, and it
	 * emits light level 4.
	 */
	public static final DeferredBlock<GantryBlueprintBlock> BLUEPRINT_BLOCK = BLOCKS.register("gantry_blueprint",
		() -> new GantryBlueprintBlock(BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.5f, 1200.0f)
			.sound(SoundType.WOOL).noOcclusion().noLootTable().lightLevel(s -> 4)
			.pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

	public static final DeferredBlock<SuitAssemblyGantryBlock> GANTRY = BLOCKS.register("suit_assembly_gantry",
		() -> new SuitAssemblyGantryBlock(gantryProperties()));

	/** Invisible structure member of {@link #GANTRY}. */
	public static final DeferredBlock<GantryPartBlock> GANTRY_PART = BLOCKS.register(
		"suit_assembly_gantry_part", () -> new GantryPartBlock(gantryProperties()));

	/**
	 * Shared by the core and its parts so both break alike; each call returns a fresh Properties.
	 * With no loot table, a broken gantry gives back its kit only through GantryPartBlock's kit
	 * drop.
	 */
	private static BlockBehaviour.Properties gantryProperties() {
		return BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_YELLOW).strength(5.0f, 1200.0f)
			.sound(SoundType.ANVIL).noOcclusion().noLootTable()
			.pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
	}

	/**
	 * Both items stack to one, so each kit keeps its own colour and stored blueprints.
	 */
	public static final DeferredItem<AssemblyBlueprintItem> ASSEMBLY_BLUEPRINT = ITEMS.register("assembly_blueprint",
		() -> new AssemblyBlueprintItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

	/** The placeable kit that builds the gantry. */
	public static final DeferredItem<GantryKitItem> GANTRY_KIT = ITEMS.register("suit_gantry_kit",
		() -> new GantryKitItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

	/**
	 * Each block entity type is bound to one block; build takes no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GantryBlueprintBlockEntity>> BLUEPRINT_BE =
		BLOCK_ENTITIES.register("gantry_blueprint",
			() -> BlockEntityType.Builder.of(GantryBlueprintBlockEntity::new, BLUEPRINT_BLOCK.get()).build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SuitAssemblyGantryBlockEntity>> GANTRY_BE =
		BLOCK_ENTITIES.register("suit_assembly_gantry",
			() -> BlockEntityType.Builder.of(
				com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity::new, GANTRY.get())
				.build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GantryPartBlockEntity>> PART_BE =
		BLOCK_ENTITIES.register("suit_assembly_gantry_part",
			() -> BlockEntityType.Builder.of(GantryPartBlockEntity::new, GANTRY_PART.get()).build(null));

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		// The tab listener goes on the same mod bus as the registers.
		modBus.addListener(GantryRegistry::fillTab);
	}

	private static void fillTab(BuildCreativeModeTabContentsEvent event) {
		// Only the mod's main tab gets entries: the blueprint first, then the kit.
		if (event.getTabKey() == com.melmelix.registry.ModTabs.MAIN.getKey()) {
			event.accept(ASSEMBLY_BLUEPRINT.get());
			event.accept(GANTRY_KIT.get());
		}
	}
}
