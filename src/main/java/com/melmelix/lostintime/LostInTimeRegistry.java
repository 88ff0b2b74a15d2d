/*
 * Collects the Lost in Time deferred registers for blocks, items, block entities and entities, and
 * declares the story prop and training target entity types and the address note item.
 * register(modBus) attaches every register, and LitSounds, to the mod event bus, so the entries
 * are created when the registry events fire. Until then the holders are unbound.
 */
package com.melmelix.lostintime;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The blocks, items, block entities and entities of Lost in Time. */
public final class LostInTimeRegistry {
	private LostInTimeRegistry() {
	}

	/**
	 * Every register uses the "melmelix" namespace so ids match those built with
	 * MelmeLixMod.id.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

	/**
	 * Small 0.5 by 0.5 box. The client tracks it within 10 chunks and receives position updates
	 * every 2 ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<StoryPropEntity>> STORY_PROP =
			ENTITIES.register("story_prop", () -> EntityType.Builder
					.of(StoryPropEntity::new, MobCategory.MISC)
					.sized(0.5F, 0.5F)
					.clientTrackingRange(10)
					.updateInterval(2)
					.build("story_prop"));

	/**
	 * Person-sized box, 0.8 wide and 1.8 tall. It keeps the builder's default update interval.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TrainingTargetEntity>> TRAINING_TARGET =
			ENTITIES.register("training_target", () -> EntityType.Builder
					.of(TrainingTargetEntity::new, MobCategory.MISC)
					.sized(0.8F, 1.8F)
					.clientTrackingRange(10)
					.build("training_target"));

	/**
	 * Stacks to one per slot.
	 */
	public static final DeferredItem<Item> ADDRESS_NOTE = ITEMS.register("address_note",
			() -> new AddressNoteItem(new Item.Properties().stacksTo(1)));

	/**
	 * Must run with the mod bus before its registry events fire. Otherwise these holders never
	 * bind.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		ENTITIES.register(modBus);
		LitSounds.register(modBus);
	}
}
