/*
 * Registers the Fab's items and data components under the "melmelix" namespace and adds two armour
 * materials to UruGear's armour material register. Each static field queues its entry while the
 * class initialises, and register then attaches the item and component registers to the mod bus
 * and starts the gantry helpers. The exoItem and item methods map a hull piece to its registered
 * item, so they work only once registration has run.
 */
package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.SuitStats;
import com.melmelix.uru.UruGear;
import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Fab's data components — blueprint, built suit, broken flag, suit parts — plus the custom suit
 * and exoskeleton armour materials and items.
 */
public final class FabRegistry {
	private FabRegistry() {
	}

	/**
	 * Static fields initialise in textual order, so this register and COMPONENTS must stay above
	 * every field that registers into them, or those fields would see null.
	 */
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("melmelix");

	public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
			DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "melmelix");

	// The data components are persisted and synchronised to clients.
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlueprintData>> BLUEPRINT =
			COMPONENTS.register("suit_blueprint", () -> DataComponentType.<BlueprintData>builder()
					.persistent(BlueprintData.CODEC).networkSynchronized(BlueprintData.STREAM).build());

	/**
	 * Unlike the other components, this one caches the encoded form of each value, which saves
	 * encoding the same suit data again.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomSuitData>> CUSTOM_SUIT =
			COMPONENTS.register("custom_suit", () -> DataComponentType.<CustomSuitData>builder()
					.persistent(CustomSuitData.CODEC).networkSynchronized(CustomSuitData.STREAM)
					.cacheEncoding().build());

	/**
	 * A plain boolean needs no custom codec, so the built-in bool codecs cover both saving and
	 * network sync.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SUIT_BROKEN =
			COMPONENTS.register("suit_broken", () -> DataComponentType.<Boolean>builder()
					.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

	/** Which parts the build holds. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<SuitPartsData>> SUIT_PARTS =
			COMPONENTS.register("suit_parts", () -> DataComponentType.<SuitPartsData>builder()
					.persistent(SuitPartsData.CODEC).networkSynchronized(SuitPartsData.STREAM).build());

	/** The custom suit's armour material; every defence value is zero. */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
			UruGear.ARMOR_MATERIALS.register("custom_suit",
					() -> {
						// Defence is zero for every type, so the custom suit's item protection
						// comes from somewhere other than this material.
						EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
						for (ArmorItem.Type t : ArmorItem.Type.values()) {
							defense.put(t, 0);
						}
						// Enchantability is 12, and toughness and knockback resistance are both 0;
						// repairs take iron ingots.
						return new ArmorMaterial(defense, 12, SoundEvents.ARMOR_EQUIP_NETHERITE,
								() -> Ingredient.of(new ItemLike[]{Items.IRON_INGOT}),
								List.of(new ArmorMaterial.Layer(MelmeLixMod.id("custom_suit"))), 0, 0);
					});

	/**
	 * Stacks to one, so each blueprint keeps its own component data.
	 */
	public static final DeferredItem<SuitBlueprintItem> SUIT_BLUEPRINT =
			ITEMS.register("suit_blueprint", () -> new SuitBlueprintItem(
					new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

	/**
	 * Durability scales each type's vanilla base by 30; a chestplate, for example, gets 16 × 30 =
	 * 480.
	 */
	private static DeferredItem<CustomSuitItem> piece(String name, ArmorItem.Type type) {
		return ITEMS.register(name, () -> new CustomSuitItem(type,
				new Item.Properties().durability(type.getDurability(30)).rarity(Rarity.RARE)));
	}

	public static final DeferredItem<CustomSuitItem> HELMET = piece("custom_suit_helmet", ArmorItem.Type.HELMET);
	public static final DeferredItem<CustomSuitItem> CHESTPLATE = piece("custom_suit_chestplate", ArmorItem.Type.CHESTPLATE);
	public static final DeferredItem<CustomSuitItem> LEGGINGS = piece("custom_suit_leggings", ArmorItem.Type.LEGGINGS);
	public static final DeferredItem<CustomSuitItem> BOOTS = piece("custom_suit_boots", ArmorItem.Type.BOOTS);

	// ---- The exoskeleton ----

	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> EXO_MATERIAL =
			UruGear.ARMOR_MATERIALS.register("exoskeleton",
					() -> {
						// Defence for each hull piece comes from SuitStats, so balance changes
						// belong there and not here.
						EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
						defense.put(ArmorItem.Type.HELMET, SuitStats.exoArmour(ArmourPiece.HELMET));
						defense.put(ArmorItem.Type.CHESTPLATE, SuitStats.exoArmour(ArmourPiece.CHEST));
						defense.put(ArmorItem.Type.LEGGINGS, SuitStats.exoArmour(ArmourPiece.LEGS));
						defense.put(ArmorItem.Type.BOOTS, SuitStats.exoArmour(ArmourPiece.BOOTS));
						// ArmourPiece has no body piece, so the BODY type gets an explicit zero
						// and every armour type still has an entry.
						defense.put(ArmorItem.Type.BODY, 0);
						// Enchantability is 10, lower than the custom suit's 12; toughness and
						// knockback resistance are 0.
						return new ArmorMaterial(defense, 10, SoundEvents.ARMOR_EQUIP_IRON,
								() -> Ingredient.of(new ItemLike[]{Items.IRON_INGOT}),
								List.of(new ArmorMaterial.Layer(MelmeLixMod.id("exoskeleton"))), 0, 0);
					});

	/**
	 * Frames use a multiplier of 15, half the custom suit's, so an exoskeleton chestplate gets 16
	 * × 15 = 240.
	 */
	private static DeferredItem<ExoArmorItem> exo(String name, ArmorItem.Type type) {
		return ITEMS.register(name, () -> new ExoArmorItem(type,
				new Item.Properties().durability(type.getDurability(15)).rarity(Rarity.UNCOMMON)));
	}

	public static final DeferredItem<ExoArmorItem> EXO_HELMET = exo("exoskeleton_helmet", ArmorItem.Type.HELMET);
	public static final DeferredItem<ExoArmorItem> EXO_CHESTPLATE = exo("exoskeleton_chestplate", ArmorItem.Type.CHESTPLATE);
	public static final DeferredItem<ExoArmorItem> EXO_LEGGINGS = exo("exoskeleton_leggings", ArmorItem.Type.LEGGINGS);
	public static final DeferredItem<ExoArmorItem> EXO_BOOTS = exo("exoskeleton_boots", ArmorItem.Type.BOOTS);

	/** The exoskeleton frame item for one hull piece. */
	public static ExoArmorItem exoItem(ArmourPiece p) {
		// The switch has no default, so it must cover every ArmourPiece constant; adding a piece
		// will not compile until a case is added here and in item.
		return switch (p) {
			case HELMET -> EXO_HELMET.get();
			case CHEST -> EXO_CHESTPLATE.get();
			case LEGS -> EXO_LEGGINGS.get();
			case BOOTS -> EXO_BOOTS.get();
		};
	}

	/** The armor item for one hull piece. */
	public static CustomSuitItem item(ArmourPiece p) {
		// get() needs registration to be complete, so calling this during early mod setup fails.
		return switch (p) {
			case HELMET -> HELMET.get();
			case CHEST -> CHESTPLATE.get();
			case LEGS -> LEGGINGS.get();
			case BOOTS -> BOOTS.get();
		};
	}

	/**
	 * Call this once with the mod event bus before registry events fire; otherwise the deferred
	 * items and components are never registered.
	 */
	public static void register(IEventBus modBus) {
		ITEMS.register(modBus);
		COMPONENTS.register(modBus);
		// ExoWorn attaches its own registrations to the same bus.
		ExoWorn.register(modBus);
		// The two init calls come last, after both registers are attached to the bus.
		FabGantry.init();
		GantryRepairs.init();
	}
}
