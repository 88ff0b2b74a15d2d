/*
 * Registers the blocks, items and entity types of Chitauri Prime under the "melmelix" namespace.
 * Each static field adds its entry to a deferred register when the class loads. register(modBus)
 * then attaches the three registers to the mod bus, subscribes the attribute and creative-tab
 * listeners, and adds two Chitauri loot drops. Calling get() on any holder works only after the
 * bus has run registration.
 */
package com.melmelix.space.chitauri;

import com.melmelix.registry.ModTabs;
import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.SpaceLoot;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PrimeRegistry {
	private PrimeRegistry() {
	}

	/**
	 * Blocks, items and entity types all share the same namespace string.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

	// Shared properties of the Hive's alloy blocks.
	private static BlockBehaviour.Properties alloy(MapColor colour) {
		// These are the shared settings for every alloy block: hardness 7, blast resistance 12,
		// and drops only with the correct tool. Callers can chain further setters, and a later
		// strength() call replaces these values, as CORE and LIFT do.
		return BlockBehaviour.Properties.of().mapColor(colour)
				.instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
				.strength(7.0f, 12.0f).sound(SoundType.NETHERITE_BLOCK);
	}

	public static final DeferredBlock<Block> PLATE = BLOCKS.register("hive_plate", () -> new Block(alloy(MapColor.COLOR_BLACK)));
	public static final DeferredBlock<Block> CONDUIT = BLOCKS.register("hive_conduit", () -> new Block(alloy(MapColor.COLOR_PURPLE)
			.lightLevel(state -> 13)));
	public static final DeferredBlock<Block> DATA = BLOCKS.register("hive_script", () -> new Block(alloy(MapColor.COLOR_CYAN)
			.lightLevel(state -> 9)));
	public static final DeferredBlock<Block> GRATE = BLOCKS.register("hive_grate", () -> new Block(alloy(MapColor.COLOR_GRAY)));
	/**
	 * SLAG does not use alloy(), so it is much softer, at 2.2 hardness and 6 resistance, with
	 * basalt sounds.
	 */
	public static final DeferredBlock<Block> SLAG = BLOCKS.register("war_slag", () -> new Block(BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_BLACK).instrument(NoteBlockInstrument.BASEDRUM)
			.requiresCorrectToolForDrops().strength(2.2f, 6.0f).sound(SoundType.BASALT)));
	// Alloy base, but tougher than the other alloy blocks.
	public static final DeferredBlock<Block> CORE = BLOCKS.register("hive_core", () -> new Block(alloy(MapColor.COLOR_MAGENTA)
			.strength(12.0f, 30.0f).lightLevel(s -> 15)));
	/**
	 * PrimeBlocks chooses the vat's bottom, middle or top state through GestationVatBlock.PART.
	 */
	public static final DeferredBlock<GestationVatBlock> VAT = BLOCKS.register("gestation_vat", () -> new GestationVatBlock(
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN).instrument(NoteBlockInstrument.HAT)
					.requiresCorrectToolForDrops().strength(3.0f, 6.0f).sound(SoundType.GLASS).lightLevel(s -> 10)));
	/**
	 * A hardness of -1 makes the lift unbreakable in survival, and the very large resistance lets
	 * it survive explosions. This class gives the lift no BlockItem and does not add it to the
	 * creative tab.
	 */
	public static final DeferredBlock<HiveLiftBlock> LIFT = BLOCKS.register("hive_lift", () -> new HiveLiftBlock(alloy(MapColor.COLOR_MAGENTA)
			.strength(-1.0f, 3600000.0f).lightLevel(s -> 12)));

	/**
	 * Each simple block item takes its block's registry name and places that block.
	 */
	public static final DeferredItem<BlockItem> PLATE_ITEM = ITEMS.registerSimpleBlockItem(PLATE);
	public static final DeferredItem<BlockItem> CONDUIT_ITEM = ITEMS.registerSimpleBlockItem(CONDUIT);
	public static final DeferredItem<BlockItem> DATA_ITEM = ITEMS.registerSimpleBlockItem(DATA);
	public static final DeferredItem<BlockItem> GRATE_ITEM = ITEMS.registerSimpleBlockItem(GRATE);
	public static final DeferredItem<BlockItem> SLAG_ITEM = ITEMS.registerSimpleBlockItem(SLAG);
	public static final DeferredItem<BlockItem> CORE_ITEM = ITEMS.registerSimpleBlockItem(CORE);
	public static final DeferredItem<BlockItem> VAT_ITEM = ITEMS.registerSimpleBlockItem(VAT);

	public static final DeferredItem<Item> POWER_CORE = ITEMS.registerSimpleItem("chitauri_power_core",
			new Item.Properties().rarity(Rarity.RARE));
	public static final DeferredItem<Item> DATA_SHARD = ITEMS.registerSimpleItem("chitauri_data_shard",
			new Item.Properties().rarity(Rarity.UNCOMMON));
	// Needed to ride the hive lift upward.
	public static final DeferredItem<Item> CIPHER = ITEMS.registerSimpleItem("hive_command_cipher",
			new Item.Properties().rarity(Rarity.RARE).stacksTo(1));
	/**
	 * fireResistant keeps a dropped WAR_CORE from burning up in fire or lava.
	 */
	public static final DeferredItem<Item> WAR_CORE = ITEMS.registerSimpleItem("regent_war_core",
			new Item.Properties().rarity(Rarity.EPIC).fireResistant());

	/**
	 * The legionary counts as a MONSTER, is tracked by clients within 10 chunks, and sends
	 * position updates every 2 ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WarSoldierEntity>> LEGIONARY =
			ENTITIES.register("chitauri_legionary",
					() -> EntityType.Builder.of(WarSoldierEntity::new, MobCategory.MONSTER)
							.sized(0.7f, 2.0f).eyeHeight(1.7f).clientTrackingRange(10).updateInterval(2)
							.build("chitauri_legionary"));
	// MISC keeps them out of natural spawning.
	public static final DeferredHolder<EntityType<?>, EntityType<WarSoldierEntity>> UNLINKED =
			ENTITIES.register("chitauri_unlinked",
					() -> EntityType.Builder.of(WarSoldierEntity::new, MobCategory.MISC)
							.sized(0.7f, 2.0f).eyeHeight(1.7f).clientTrackingRange(10).updateInterval(2)
							.build("chitauri_unlinked"));
	/**
	 * The regent sends updates every tick, is tracked farther out than the soldiers (12 chunks),
	 * and takes no fire damage.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RegentEntity>> REGENT =
			ENTITIES.register("hive_regent",
					() -> EntityType.Builder.of(RegentEntity::new, MobCategory.MONSTER)
							.sized(0.7f, 2.0f).eyeHeight(1.7f).clientTrackingRange(12).updateInterval(1)
							.fireImmune().build("hive_regent"));

	/**
	 * The registers must be attached to the bus before it fires its registration events. The two
	 * listeners added here fire later on the same bus.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		ENTITIES.register(modBus);
		modBus.addListener(PrimeRegistry::attributes);
		modBus.addListener(PrimeRegistry::fillTab);
		// Each supplier builds a new ItemStack on every call, so no stack object is shared between
		// drops.
		SpaceLoot.register(Faction.CHITAURI, () -> new ItemStack(DATA_SHARD.get()), 3, 2);
		SpaceLoot.register(Faction.CHITAURI, () -> new ItemStack(POWER_CORE.get()), 1, 3);
	}

	/**
	 * Every living entity type needs an attribute set. Both soldier types use
	 * WarSoldierEntity.attributes(), but each gets its own built copy.
	 */
	private static void attributes(EntityAttributeCreationEvent event) {
		event.put(LEGIONARY.get(), WarSoldierEntity.attributes().build());
		event.put(UNLINKED.get(), WarSoldierEntity.attributes().build());
		event.put(REGENT.get(), RegentEntity.attributes().build());
	}

	/**
	 * Items are added only to the main mod tab, in the order of these calls.
	 */
	private static void fillTab(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == ModTabs.MAIN.getKey()) {
			event.accept(POWER_CORE.get());
			event.accept(DATA_SHARD.get());
			event.accept(CIPHER.get());
			event.accept(WAR_CORE.get());
			event.accept(PLATE_ITEM.get());
			event.accept(CONDUIT_ITEM.get());
			event.accept(DATA_ITEM.get());
			event.accept(GRATE_ITEM.get());
			event.accept(SLAG_ITEM.get());
			event.accept(CORE_ITEM.get());
			event.accept(VAT_ITEM.get());
		}
	}
}
