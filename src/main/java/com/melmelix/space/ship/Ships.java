/*
 * Declares the mod's spaceship content on deferred registers: one entity type and one item per
 * ShipTier, a bolt and a missile projectile, and the shears-cut recipe serializer. Each entity
 * type gets its hitbox from the tier's Size. type() and itemOf() map a tier to its registered
 * object, and ShipTier.of uses type() to find a tier from an entity type. register() has to be
 * given the mod event bus before registration runs, because every holder here resolves only after
 * that.
 */
package com.melmelix.space.ship;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every spaceship in the mod: one entity type and one item per tier,
 * the ships' projectiles, and the shears-cut recipe serializer.
 */
public final class Ships {

	/**
	 * The three registers must stay declared above every holder field, since static initializers
	 * run in textual order and ship(), item() and SHEARS_CUT write into them.
	 */
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("melmelix");
	public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
			DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melmelix");

	/** T1 {@code starfighter}: length 5.6, span 4.5, height 2.0. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> STARFIGHTER = ship(ShipTier.T1);

	/** T2 {@code shuttle}: length 14.5, span 11.0, height 5.6. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> SHUTTLE = ship(ShipTier.T2);

	/** T3 {@code gunship}: length 20.5, span 16.0, height 6.5. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> GUNSHIP = ship(ShipTier.T3);

	/** T4 {@code vanguard}: length 32.5, span 22.0, height 10.0. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> VANGUARD = ship(ShipTier.T4);

	/** T5 {@code zenith}: length 45.3, span 32.0, height 13.0. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> ZENITH = ship(ShipTier.T5);

	/** T6 {@code milano}: length 26, span 32, height 8. */
	public static final DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> MILANO = ship(ShipTier.T6);

	/**
	 * Items reuse each tier's id in the item registry, so "starfighter" names both an entity type
	 * and an item without clashing.
	 */
	public static final DeferredItem<SpaceshipItem> STARFIGHTER_ITEM = item(ShipTier.T1);
	public static final DeferredItem<SpaceshipItem> SHUTTLE_ITEM = item(ShipTier.T2);
	public static final DeferredItem<SpaceshipItem> GUNSHIP_ITEM = item(ShipTier.T3);
	public static final DeferredItem<SpaceshipItem> VANGUARD_ITEM = item(ShipTier.T4);
	public static final DeferredItem<SpaceshipItem> ZENITH_ITEM = item(ShipTier.T5);
	public static final DeferredItem<SpaceshipItem> MILANO_ITEM = item(ShipTier.T6);

	/** Bolts fired by the ships' guns. */
	public static final DeferredHolder<EntityType<?>, EntityType<ShipBoltEntity>> SHIP_BOLT =
			ENTITIES.register("ship_bolt", () -> EntityType.Builder.of(
							ShipBoltEntity::new, MobCategory.MISC).sized(0.3F, 0.3F)
					.clientTrackingRange(16).updateInterval(1).fireImmune().noSave()
					.build("ship_bolt"));

	/** Missiles fired by the ships' launchers. */
	public static final DeferredHolder<EntityType<?>, EntityType<ShipMissileEntity>> SHIP_MISSILE =
			ENTITIES.register("ship_missile", () -> EntityType.Builder.of(
							ShipMissileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F)
					.clientTrackingRange(16).updateInterval(1).fireImmune().noSave()
					.build("ship_missile"));

	/**
	 * Only the supplier runs at registration time; size and t are captured now. The starfighter
	 * gets a tracking range of 16, every larger hull 20.
	 */
	private static DeferredHolder<EntityType<?>, EntityType<SpaceshipEntity>> ship(ShipTier t) {
		var size = t.size();
		return ENTITIES.register(t.id(), () -> EntityType.Builder.<SpaceshipEntity>of(
						SpaceshipEntity::new, MobCategory.MISC)
				.sized(size.hitWidth(), size.hitHeight())
				.clientTrackingRange(t == ShipTier.T1 ? 16 : 20)
				.updateInterval(1)
				.fireImmune()
				.setShouldReceiveVelocityUpdates(false)
				.build(t.id()));
	}

	/** The item carries its tier. */
	private static DeferredItem<SpaceshipItem> item(ShipTier t) {
		// Tiers with level 4 or higher (vanguard, zenith, milano) are EPIC and T1 to T3 are RARE;
		// a ship item never stacks.
		return ITEMS.register(t.id(), () -> new SpaceshipItem(t, new Item.Properties()
				.stacksTo(1)
				.rarity(t.level() >= 4 ? Rarity.EPIC : Rarity.RARE)
				.fireResistant()));
	}

	/**
	 * get() only works once the registry has fired, so neither this nor ShipTier.of may run during
	 * class loading. The switch lists all six tiers with no default, so a new tier needs a case
	 * here and in itemOf before it compiles.
	 */
	public static EntityType<SpaceshipEntity> type(ShipTier t) { return switch (t) {
		case T1 -> STARFIGHTER.get();
		case T2 -> SHUTTLE.get();
		case T3 -> GUNSHIP.get();
		case T4 -> VANGUARD.get();
		case T5 -> ZENITH.get();
		case T6 -> MILANO.get();
	}; }

	public static SpaceshipItem itemOf(ShipTier t) { return switch (t) {
		case T1 -> STARFIGHTER_ITEM.get();
		case T2 -> SHUTTLE_ITEM.get();
		case T3 -> GUNSHIP_ITEM.get();
		case T4 -> VANGUARD_ITEM.get();
		case T5 -> ZENITH_ITEM.get();
		case T6 -> MILANO_ITEM.get();
	}; }

	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ShearsCutRecipe>> SHEARS_CUT =
			SERIALIZERS.register("shears_cut", ShearsCutRecipe.Serializer::new);

	private Ships() {}

	/**
	 * Call once while the mod is being built; ShipSounds' register rides along so ship sounds
	 * exist whenever ships do.
	 */
	public static void register(IEventBus modBus) {
		ENTITIES.register(modBus);
		ITEMS.register(modBus);
		SERIALIZERS.register(modBus);
		ShipSounds.SOUNDS.register(modBus);

		modBus.addListener(Ships::fillTab);
	}

	private static void fillTab(BuildCreativeModeTabContentsEvent event) {
		// Only the main tab receives ships, added in tier order, starfighter first.
		if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
		for (var t : ShipTier.values()) event.accept(itemOf(t));
	}
}
