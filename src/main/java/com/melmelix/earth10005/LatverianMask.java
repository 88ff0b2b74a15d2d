package com.melmelix.earth10005;

import com.melmelix.MelmeLixMod;
import com.melmelix.uru.UruGear;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The Latverian mask and its armour material. */
public final class LatverianMask {
	private LatverianMask() {}

	/** The Latverian armour material. */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = UruGear.ARMOR_MATERIALS.register(
			"latverian", () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
				map.put(ArmorItem.Type.BOOTS, 3);
				map.put(ArmorItem.Type.LEGGINGS, 6);
				map.put(ArmorItem.Type.CHESTPLATE, 8);
				map.put(ArmorItem.Type.HELMET, 3);
				// BODY is the slot for animal body armour; the mask itself only uses HELMET.
				map.put(ArmorItem.Type.BODY, 11);
			}), 15, SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.EMPTY,
					List.of(new ArmorMaterial.Layer(MelmeLixMod.id("latverian"))), 2.0F, 0.0F));

	/**
	 * Kept as its own constant because ArmorMaterial has no durability value.
	 */
	public static final int DURABILITY = 25;

	/** The mask as a helmet; its worn texture is chosen at runtime. */
	public static final class MaskItem extends ArmorItem {
		public MaskItem(Item.Properties props) {
			super(MATERIAL, ArmorItem.Type.HELMET, props);
		}

		@Override
		public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
												ArmorMaterial.Layer layer, boolean inner) {
			// a DoomEntity wears the Doom variant when one is set; everyone else the plain texture
			return ((entity instanceof DoomEntity) && (wornTextureDoom != null)) ? wornTextureDoom : wornTexture;
		}
	}

	// Worn textures, set from outside this class.
	public static volatile ResourceLocation wornTexture;
	public static volatile ResourceLocation wornTextureDoom;

	public static void init() {}
}
