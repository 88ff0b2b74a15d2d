/*
 * Registers the mod's items in the "melmelix" namespace through one NeoForge DeferredRegister and
 * keeps a DeferredItem handle per item for the rest of the mod to use. Static field initializers
 * run top to bottom when the class loads, so every later field relies on ITEMS already being set.
 * Each register call records only a name and a supplier. The item object is built later, once
 * ITEMS has been attached to the mod event bus and the item registry event runs. Block items point
 * at holders in ModBlocks, and two private helpers build armor pieces whose durability depends on
 * the slot.
 */
package com.melmelix.registry;

import com.melmelix.asgardforge.CognitiveTrackerItem;
import com.melmelix.asgardforge.InfinitySmithingTemplateItem;
import com.melmelix.asgardforge.TemporalCompassItem;
import com.melmelix.container.ContainerItem;
import com.melmelix.container.ContainerKind;
import com.melmelix.courier.NewspaperItem;
import com.melmelix.earth10005.LatverianMask;
import com.melmelix.eye.EyeItem;
import com.melmelix.eye.VishantiBookItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.guns.GunItem;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.knowhere.KnowhereFoods;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.uru.UruBowItem;
import com.melmelix.uru.UruGear;
import com.melmelix.valkyrie.ValkyrieGear;
import com.melmelix.valkyrie.ValkyrieSpearItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
  /**
   * The namespace string becomes the first half of every registry id below, so "uru_ingot" ends up
   * as melmelix:uru_ingot, and model, texture and lang entries must use those ids. Registering the
   * same name twice is rejected by DeferredRegister, so each name below must be unique. This field
   * must stay above all others, because a field that reads ITEMS before it is assigned would see
   * null during class initialization.
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

  // =====================================================================
  // Uru metallurgy
  // =====================================================================
  public static final DeferredItem<Item> URU_INGOT = ITEMS.registerSimpleItem("uru_ingot", new Item.Properties());
  /**
   * The Properties object is built eagerly at class load, but registerSimpleItem wraps it in a
   * supplier, so the plain Item is constructed only during registration. fireResistant keeps the
   * dropped item entity from burning in fire or lava, and EPIC rarity changes the colour of the
   * item name.
   */
  public static final DeferredItem<Item> STAR_INFUSED_STICK = ITEMS.registerSimpleItem(
      "star_infused_stick", new Item.Properties().rarity(Rarity.EPIC).fireResistant());
  /**
   * registerSimpleBlockItem takes its name from the block holder's registry id, so this item
   * shares the id of ModBlocks.URU_BLOCK. No Properties are passed, so the item uses the default
   * stack size and rarity.
   */
  public static final DeferredItem<BlockItem> URU_BLOCK = ITEMS.registerSimpleBlockItem(ModBlocks.URU_BLOCK);
  /**
   * Blocks register before items in the game's registry order, so the ore block already exists
   * when this supplier runs.
   */
  public static final DeferredItem<BlockItem> URU_ORE = ITEMS.registerSimpleBlockItem(ModBlocks.URU_ORE);

  // =====================================================================
  // Asgardian construction palette
  // =====================================================================
  public static final DeferredItem<BlockItem> ASGARDIAN_STONE =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_STONE);
  /**
   * Each palette entry is a default-property BlockItem tied to its ModBlocks holder, and its id
   * follows the block's name.
   */
  public static final DeferredItem<BlockItem> ASGARDIAN_GOLD =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_GOLD);
  public static final DeferredItem<BlockItem> ASGARDIAN_GOLD_FLUTED =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_GOLD_FLUTED);
  public static final DeferredItem<BlockItem> ASGARDIAN_TILES =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_TILES);
  public static final DeferredItem<BlockItem> ASGARDIAN_LAMP =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_LAMP);
  public static final DeferredItem<BlockItem> ASGARDIAN_WINDOW =
      ITEMS.registerSimpleBlockItem(ModBlocks.ASGARDIAN_WINDOW);
  public static final DeferredItem<BlockItem> RADIANT_GOLD =
      ITEMS.registerSimpleBlockItem(ModBlocks.RADIANT_GOLD);
  /**
   * Renaming a block in ModBlocks also renames this item's id, because the name is not written out
   * here.
   */
  public static final DeferredItem<BlockItem> BIFROST =
      ITEMS.registerSimpleBlockItem(ModBlocks.BIFROST);
  public static final DeferredItem<BlockItem> HIMINBJORG_KEYSTONE =
      ITEMS.registerSimpleBlockItem(ModBlocks.HIMINBJORG_KEYSTONE);

  // =====================================================================
  // Clothing
  // =====================================================================
  public static final DeferredItem<com.melmelix.item.CapeItem> CAPE = ITEMS.register(
      "cape", () -> new com.melmelix.item.CapeItem(new Item.Properties().stacksTo(1)));
  /**
   * Wearables are capped at one per stack and have no rarity or fire resistance. Their classes are
   * referenced by fully qualified name rather than imported.
   */
  public static final DeferredItem<com.melmelix.item.CloakItem> CLOAK = ITEMS.register(
      "cloak", () -> new com.melmelix.item.CloakItem(new Item.Properties().stacksTo(1)));
  public static final DeferredItem<com.melmelix.item.HoodedCapeItem> HOODED_CAPE = ITEMS.register(
      "hooded_cape", () -> new com.melmelix.item.HoodedCapeItem(new Item.Properties().stacksTo(1)));

  // =====================================================================
  // Gauntlet + gems
  // =====================================================================
  public static final DeferredItem<GauntletItem> GAUNTLET = ITEMS.register(
      "infinity_gauntlet",
      () -> new GauntletItem(new Item.Properties()
          .stacksTo(1)
          .rarity(Rarity.EPIC)
          .fireResistant()
          .attributes(GauntletItem.createAttributes())));

  /**
   * The regular gauntlet above is registered as "infinity_gauntlet", which differs from its field
   * name, and this one as "creative_infinity_gauntlet". Both call GauntletItem.createAttributes()
   * inside their suppliers, so they get the same attribute modifiers. The factory runs at
   * registration time, not at class load.
   */
  public static final DeferredItem<com.melmelix.gauntlet.CreativeGauntletItem> CREATIVE_GAUNTLET =
      ITEMS.register(
          "creative_infinity_gauntlet",
          () -> new com.melmelix.gauntlet.CreativeGauntletItem(new Item.Properties()
              .stacksTo(1)
              .rarity(Rarity.EPIC)
              .fireResistant()
              .attributes(GauntletItem.createAttributes())));

  /**
   * The six stones differ only in their GemType constant and registry name. Each is a
   * single-stack, RARE, fire-resistant GemItem.
   */
  public static final DeferredItem<GemItem> SPACE_STONE = ITEMS.register(
      "space_stone", () -> new GemItem(GemType.SPACE, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
  public static final DeferredItem<GemItem> TIME_STONE = ITEMS.register(
      "time_stone", () -> new GemItem(GemType.TIME, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
  public static final DeferredItem<GemItem> MIND_STONE = ITEMS.register(
      "mind_stone", () -> new GemItem(GemType.MIND, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
  public static final DeferredItem<GemItem> REALITY_STONE = ITEMS.register(
      "reality_stone", () -> new GemItem(GemType.REALITY, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
  public static final DeferredItem<GemItem> POWER_STONE = ITEMS.register(
      "power_stone", () -> new GemItem(GemType.POWER, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
  public static final DeferredItem<GemItem> SOUL_STONE = ITEMS.register(
      "soul_stone", () -> new GemItem(GemType.SOUL, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));

  // =====================================================================
  // Storm — Mjolnir, Stormbreaker, reserved slot
  // =====================================================================
  public static final DeferredItem<StormbreakerItem> STORMBREAKER = ITEMS.register(
      "stormbreaker",
      () -> new StormbreakerItem(new Item.Properties()
          .stacksTo(1)
          .rarity(Rarity.EPIC)
          .fireResistant()
          .attributes(StormbreakerItem.createAttributes())));

  /**
   * Mjolnir uses its own createMjolnirAttributes factory, while Stormbreaker above uses
   * StormbreakerItem.createAttributes. Changing one weapon's stats therefore does not affect the
   * other.
   */
  public static final DeferredItem<MjolnirItem> MJOLNIR = ITEMS.register(
      "mjolnir",
      () -> new MjolnirItem(new Item.Properties()
          .stacksTo(1)
          .rarity(Rarity.EPIC)
          .fireResistant()
          .attributes(MjolnirItem.createMjolnirAttributes())));

  /**
   * This is a bare single-stack item with no rarity or fire resistance, so it can burn when
   * dropped into lava.
   */
  public static final DeferredItem<ReservedSlotItem> RESERVED_SLOT = ITEMS.register(
      "reserved_slot",
      () -> new ReservedSlotItem(new Item.Properties().stacksTo(1)));

  // =====================================================================
  // Hofund, containers (Tesseract / Aether), Eye, Book of Vishanti, Cosmi-Rod
  // =====================================================================
  public static final DeferredItem<SwordItem> HOFUND = ITEMS.register(
      "hofund",
      () -> new SwordItem(Tiers.NETHERITE, new Item.Properties()
          .rarity(Rarity.EPIC)
          .fireResistant()
          .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.4f))));

  /**
   * The Tesseract, Aether and Orb share the ContainerItem class and are told apart only by the
   * ContainerKind passed in. Behaviour that differs between them has to branch on that kind.
   */
  public static final DeferredItem<ContainerItem> TESSERACT = ITEMS.register(
      "tesseract",
      () -> new ContainerItem(ContainerKind.TESSERACT,
          new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  /**
   * This entry has the same properties as the Tesseract and a different ContainerKind.
   */
  public static final DeferredItem<ContainerItem> AETHER = ITEMS.register(
      "aether",
      () -> new ContainerItem(ContainerKind.AETHER,
          new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  /**
   * The Eye is a single-stack, EPIC, fire-resistant item. Its behaviour lives in EyeItem.
   */
  public static final DeferredItem<EyeItem> EYE_OF_AGAMOTTO = ITEMS.register(
      "eye_of_agamotto",
      () -> new EyeItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  /**
   * The book has the same property set as the Eye.
   */
  public static final DeferredItem<VishantiBookItem> BOOK_OF_VISHANTI = ITEMS.register(
      "book_of_vishanti",
      () -> new VishantiBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  /**
   * The Cosmi-Rod's attribute modifiers come from CosmiRodItem.createAttributes, which is called
   * when the supplier runs.
   */
  public static final DeferredItem<CosmiRodItem> COSMI_ROD = ITEMS.register(
      "cosmi_rod",
      () -> new CosmiRodItem(new Item.Properties()
          .stacksTo(1)
          .rarity(Rarity.EPIC)
          .fireResistant()
          .attributes(CosmiRodItem.createAttributes())));

  // =====================================================================
  // Guns. The Mauser is a plain item; the rifles use GunItem.
  // =====================================================================
  public static final DeferredItem<Item> MAUSER = ITEMS.register(
      "mauser", () -> new Item(new Item.Properties().stacksTo(1)));
  /**
   * The field is typed as DeferredItem<Item> although the supplier builds a GunItem, so callers of
   * HYDRA_RIFLE.get() see only Item and need a cast to use GunItem methods. Max durability is read
   * from the HYDRA profile, so changing that value changes this item. Vanilla
   * Properties.durability also caps the stack at one, which is why no stacksTo call appears.
   */
  public static final DeferredItem<Item> HYDRA_RIFLE = ITEMS.register(
      "hydra_rifle",
      () -> new GunItem(GunItem.HYDRA, new Item.Properties().durability(
          GunItem.HYDRA.durability())));

  /**
   * This follows the same pattern as the Hydra rifle, with the INSURGENT profile supplying the
   * durability.
   */
  public static final DeferredItem<Item> INSURGENT_RIFLE = ITEMS.register(
      "insurgent_rifle",
      () -> new GunItem(GunItem.INSURGENT, new Item.Properties().durability(
          GunItem.INSURGENT.durability())));

  // =====================================================================
  // Tesseract cannon + shield rifle (plain items) and the orb container.
  // =====================================================================
  public static final DeferredItem<Item> TESSERACT_CANNON = ITEMS.register(
      "tesseract_cannon", () -> new Item(new Item.Properties().stacksTo(1)));
  /**
   * The shield rifle and the cannon above are plain Items. Any use behaviour has to come from
   * event handlers elsewhere, since the base Item class adds none.
   */
  public static final DeferredItem<Item> SHIELD_RIFLE = ITEMS.register(
      "shield_rifle", () -> new Item(new Item.Properties().stacksTo(1)));
  /**
   * The Orb is a third ContainerItem kind with the same properties as the Tesseract and Aether.
   */
  public static final DeferredItem<ContainerItem> ORB = ITEMS.register(
      "orb",
      () -> new ContainerItem(ContainerKind.ORB,
          new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

  // =====================================================================
  // Uru weapons + tools
  // =====================================================================
  public static final DeferredItem<SwordItem> URU_SWORD = ITEMS.register(
      "uru_sword",
      () -> new SwordItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(SwordItem.createAttributes(UruGear.URU, 3, -2.4f))));
  /**
   * The spear is built on SwordItem with the URU tier, but its attributes come from
   * UruGear.spearAttributes instead of SwordItem.createAttributes. Its damage and speed are
   * therefore set in that method, not derived from the numbers passed to the sword above.
   */
  public static final DeferredItem<SwordItem> URU_SPEAR = ITEMS.register(
      "uru_spear",
      () -> new SwordItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(UruGear.spearAttributes())));
  /**
   * The bow's durability is a fixed 1200 rather than taken from the URU tier. The durability call
   * also limits it to one per stack.
   */
  public static final DeferredItem<UruBowItem> URU_BOW = ITEMS.register(
      "uru_bow",
      () -> new UruBowItem(new Item.Properties().durability(1200).fireResistant()));
  /**
   * createAttributes adds the tier's attack damage bonus to the damage given, and applies the
   * speed as an offset from the player's base of 4.0. Here that gives 4.0 - 2.8 = 1.2 swings per
   * second.
   */
  public static final DeferredItem<PickaxeItem> URU_PICKAXE = ITEMS.register(
      "uru_pickaxe",
      () -> new PickaxeItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(PickaxeItem.createAttributes(UruGear.URU, 1.0f, -2.8f))));
  /**
   * The axe takes 5.0 plus the tier bonus for damage. A -3.0 speed offset leaves 1.0 swing per
   * second.
   */
  public static final DeferredItem<AxeItem> URU_AXE = ITEMS.register(
      "uru_axe",
      () -> new AxeItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(AxeItem.createAttributes(UruGear.URU, 5.0f, -3.0f))));
  /**
   * The shovel deals 1.5 plus the tier bonus and, like the axe, swings 1.0 time per second.
   */
  public static final DeferredItem<ShovelItem> URU_SHOVEL = ITEMS.register(
      "uru_shovel",
      () -> new ShovelItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(ShovelItem.createAttributes(UruGear.URU, 1.5f, -3.0f))));
  /**
   * The -5.0 damage subtracts from the tier bonus, which keeps the hoe weak as a weapon. A speed
   * offset of 0.0 leaves the full 4.0 swings per second.
   */
  public static final DeferredItem<HoeItem> URU_HOE = ITEMS.register(
      "uru_hoe",
      () -> new HoeItem(UruGear.URU, new Item.Properties().fireResistant()
          .attributes(HoeItem.createAttributes(UruGear.URU, -5.0f, 0.0f))));

  /** Uru armor set — head / chest / legs / feet. */
  public static final DeferredItem<ArmorItem> URU_HELMET =
      uruArmor("uru_helmet", ArmorItem.Type.HELMET);
  /**
   * uruArmor is declared further down but is a static method, so it can be called during field
   * initialization. Only ITEMS must already be set. Vanilla slot bases of 11, 16, 15 and 13 times
   * 45 give 495, 720, 675 and 585 durability for helmet, chestplate, leggings and boots.
   */
  public static final DeferredItem<ArmorItem> URU_CHESTPLATE =
      uruArmor("uru_chestplate", ArmorItem.Type.CHESTPLATE);
  public static final DeferredItem<ArmorItem> URU_LEGGINGS =
      uruArmor("uru_leggings", ArmorItem.Type.LEGGINGS);
  public static final DeferredItem<ArmorItem> URU_BOOTS =
      uruArmor("uru_boots", ArmorItem.Type.BOOTS);

  // =====================================================================
  // Dark elves — weapons
  // =====================================================================
  public static final DeferredItem<SwordItem> DARK_ELF_BLADE = ITEMS.register(
      "dark_elf_blade",
      () -> new SwordItem(Tiers.NETHERITE, new Item.Properties()
          .fireResistant().rarity(Rarity.UNCOMMON)
          .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.3f))));

  // =====================================================================
  // Valkyries — spear, Dragonfang and armor
  // =====================================================================
  public static final DeferredItem<ValkyrieSpearItem> VALKYRIE_SPEAR = ITEMS.register(
      "valkyrie_spear",
      () -> new ValkyrieSpearItem(new Item.Properties()
          .durability(1800).fireResistant().rarity(Rarity.RARE)
          .attributes(ValkyrieGear.spearAttributes())));
  /**
   * Dragonfang uses ValkyrieGear.TIER for tool behaviour, while its damage and speed come entirely
   * from dragonfangAttributes.
   */
  public static final DeferredItem<SwordItem> DRAGONFANG = ITEMS.register(
      "dragonfang",
      () -> new SwordItem(ValkyrieGear.TIER, new Item.Properties()
          .fireResistant().rarity(Rarity.EPIC)
          .attributes(ValkyrieGear.dragonfangAttributes())));
  /**
   * With a multiplier of 42, the Valkyrie pieces get 462, 672, 630 and 546 durability for helmet,
   * chestplate, leggings and boots.
   */
  public static final DeferredItem<ArmorItem> VALKYRIE_HELMET =
      valkyrieArmor("valkyrie_helmet", ArmorItem.Type.HELMET);
  public static final DeferredItem<ArmorItem> VALKYRIE_CHESTPLATE =
      valkyrieArmor("valkyrie_chestplate", ArmorItem.Type.CHESTPLATE);
  public static final DeferredItem<ArmorItem> VALKYRIE_LEGGINGS =
      valkyrieArmor("valkyrie_leggings", ArmorItem.Type.LEGGINGS);
  public static final DeferredItem<ArmorItem> VALKYRIE_BOOTS =
      valkyrieArmor("valkyrie_boots", ArmorItem.Type.BOOTS);

  /** The Latverian Mask, with helmet-slot durability. */
  public static final DeferredItem<ArmorItem> LATVERIAN_MASK = ITEMS.register(
      "latverian_mask",
      () -> new LatverianMask.MaskItem(new Item.Properties()
          .fireResistant().rarity(Rarity.EPIC)
          .durability(ArmorItem.Type.HELMET.getDurability(25))));

  /** Valkyrie armor piece with slot-based durability and ValkyrieGear attributes. */
  private static DeferredItem<ArmorItem> valkyrieArmor(String name, ArmorItem.Type type) {
    // The slot type drives two things here: durability through getDurability(42) and attribute
    // modifiers through ValkyrieGear.armorAttributes(type). Both calls happen inside the supplier,
    // so they run at registration time and once per piece. Defense values come from the
    // ValkyrieGear.ARMOR material.
    return ITEMS.register(name, () -> new ArmorItem(ValkyrieGear.ARMOR, type,
        new Item.Properties()
            .fireResistant().rarity(Rarity.RARE)
            .durability(type.getDurability(42))
            .attributes(ValkyrieGear.armorAttributes(type))));
  }

  /** Uru armor piece; slot-appropriate durability comes from the type. */
  private static DeferredItem<ArmorItem> uruArmor(String name, ArmorItem.Type type) {
    // Unlike the Valkyrie helper, this one sets no rarity and no attribute override, so Uru armor
    // keeps the attributes ArmorItem derives from UruGear.URU_ARMOR. Only the durability
    // multiplier of 45 is chosen here.
    return ITEMS.register(name, () -> new ArmorItem(UruGear.URU_ARMOR, type,
        new Item.Properties()
            .fireResistant()
            .durability(type.getDurability(45))));
  }

  // =====================================================================
  // Uru structure blocks
  // =====================================================================
  public static final DeferredItem<BlockItem> URU_BRICKS = ITEMS.registerSimpleBlockItem(ModBlocks.URU_BRICKS);
  /**
   * The anvil's block item follows the same block-holder naming as the other simple block items.
   */
  public static final DeferredItem<BlockItem> URU_ANVIL = ITEMS.registerSimpleBlockItem(ModBlocks.URU_ANVIL);

  // =====================================================================
  // Temporal Compass
  // =====================================================================
  public static final DeferredItem<TemporalCompassItem> TEMPORAL_COMPASS = ITEMS.register(
      "temporal_compass",
      () -> new TemporalCompassItem(new Item.Properties()
          .stacksTo(1)
          .fireResistant()
          .rarity(Rarity.EPIC)));

  // =====================================================================
  // Uru casts and casings — plain items.
  // =====================================================================
  public static final DeferredItem<Item> URU_CAST = ITEMS.registerSimpleItem(
      "uru_cast",
      new Item.Properties().stacksTo(1).fireResistant());

  /**
   * Casts and casings are plain fire-resistant items held one per stack.
   */
  public static final DeferredItem<Item> URU_COMPASS_CASING = ITEMS.registerSimpleItem(
      "uru_compass_casing",
      new Item.Properties().stacksTo(1).fireResistant());

  /**
   * This cast is a plain item with no behaviour of its own.
   */
  public static final DeferredItem<Item> MJOLNIR_HEAD_CAST = ITEMS.registerSimpleItem(
      "mjolnir_head_cast",
      new Item.Properties().stacksTo(1).fireResistant());

  // ---- Cognitive Energy ------------------------------------------------------
  public static final DeferredItem<CognitiveTrackerItem> COGNITIVE_TRACKER = ITEMS.register(
      "cognitive_energy_tracker",
      () -> new CognitiveTrackerItem(new Item.Properties()
          .stacksTo(1).fireResistant().rarity(Rarity.EPIC)));

  /**
   * The template sets no stack limit, so it stacks to the default size, unlike most special items
   * in this class.
   */
  public static final DeferredItem<InfinitySmithingTemplateItem> INFINITY_SMITHING_TEMPLATE = ITEMS.register(
      "infinity_smithing_template",
      () -> new InfinitySmithingTemplateItem(new Item.Properties()
          .fireResistant().rarity(Rarity.EPIC)));

  // =====================================================================
  // Knowhere & Xandarian foods; food properties come from KnowhereFoods.
  // =====================================================================
  public static final DeferredItem<Item> KREE_STEW = ITEMS.register(
      "kree_stew",
      () -> new Item(new Item.Properties().stacksTo(1).food(KnowhereFoods.kreeStew())));
  /**
   * The FoodProperties come from KnowhereFoods, called inside the supplier. With no stacksTo call,
   * this food stacks to the default size, while the stew above is limited to one.
   */
  public static final DeferredItem<Item> MARTIAN_MEAT = ITEMS.register(
      "martian_meat",
      () -> new Item(new Item.Properties().food(KnowhereFoods.martianMeat())));
  /**
   * The cooked meat is a separate registry entry with its own food values. Any smelting link
   * between the two lives outside this class.
   */
  public static final DeferredItem<Item> COOKED_MARTIAN_MEAT = ITEMS.register(
      "cooked_martian_meat",
      () -> new Item(new Item.Properties().food(KnowhereFoods.cookedMartianMeat())));
  /**
   * The noodles are limited to one per stack, like the stew.
   */
  public static final DeferredItem<Item> XANDARIAN_NOODLES = ITEMS.register(
      "xandarian_noodles",
      () -> new Item(new Item.Properties().stacksTo(1).food(KnowhereFoods.xandarianNoodles())));
  /**
   * The skewer uses the default stack size.
   */
  public static final DeferredItem<Item> KNOWHERE_SKEWER = ITEMS.register(
      "knowhere_skewer",
      () -> new Item(new Item.Properties().food(KnowhereFoods.knowhereSkewer())));

  /**
   * The broth adds UNCOMMON rarity on top of a single-stack limit.
   */
  public static final DeferredItem<Item> CELESTIAL_MARROW_BROTH = ITEMS.register(
      "celestial_marrow_broth",
      () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
          .food(KnowhereFoods.celestialMarrowBroth())));
  /**
   * The salad is single-stack with default rarity.
   */
  public static final DeferredItem<Item> GROOT_SPROUT_SALAD = ITEMS.register(
      "groot_sprout_salad",
      () -> new Item(new Item.Properties().stacksTo(1)
          .food(KnowhereFoods.grootSproutSalad())));

  // =====================================================================
  // The Daily Bugle newspaper.
  // =====================================================================
  public static final DeferredItem<NewspaperItem> NEWSPAPER = ITEMS.register(
      "daily_bugle",
      () -> new NewspaperItem(new Item.Properties().stacksTo(1)));

  // =====================================================================
  // Iron Man suits. Mark I comes from Mark1Armor; Mark II–VII from MarkSuit.
  // =====================================================================
  public static final DeferredItem<ArmorItem> MARK1_HELMET = ITEMS.register(
      "mark1_helmet", () -> Mark1Armor.create(ArmorItem.Type.HELMET));
  /**
   * All properties come from Mark1Armor.create, since nothing is set in this class. The supplier
   * is called once per slot, so each piece is its own ArmorItem.
   */
  public static final DeferredItem<ArmorItem> MARK1_CHESTPLATE = ITEMS.register(
      "mark1_chestplate", () -> Mark1Armor.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK1_LEGGINGS = ITEMS.register(
      "mark1_leggings", () -> Mark1Armor.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK1_BOOTS = ITEMS.register(
      "mark1_boots", () -> Mark1Armor.create(ArmorItem.Type.BOOTS));

  /**
   * Each MarkSuit constant builds its four pieces by slot. Ids follow the pattern markN_slot,
   * which resource files must match.
   */
  public static final DeferredItem<ArmorItem> MARK2_HELMET = ITEMS.register(
      "mark2_helmet", () -> MarkSuit.MARK2.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK2_CHESTPLATE = ITEMS.register(
      "mark2_chestplate", () -> MarkSuit.MARK2.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK2_LEGGINGS = ITEMS.register(
      "mark2_leggings", () -> MarkSuit.MARK2.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK2_BOOTS = ITEMS.register(
      "mark2_boots", () -> MarkSuit.MARK2.create(ArmorItem.Type.BOOTS));

  public static final DeferredItem<ArmorItem> MARK3_HELMET = ITEMS.register(
      "mark3_helmet", () -> MarkSuit.MARK3.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK3_CHESTPLATE = ITEMS.register(
      "mark3_chestplate", () -> MarkSuit.MARK3.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK3_LEGGINGS = ITEMS.register(
      "mark3_leggings", () -> MarkSuit.MARK3.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK3_BOOTS = ITEMS.register(
      "mark3_boots", () -> MarkSuit.MARK3.create(ArmorItem.Type.BOOTS));

  public static final DeferredItem<ArmorItem> MARK4_HELMET = ITEMS.register(
      "mark4_helmet", () -> MarkSuit.MARK4.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK4_CHESTPLATE = ITEMS.register(
      "mark4_chestplate", () -> MarkSuit.MARK4.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK4_LEGGINGS = ITEMS.register(
      "mark4_leggings", () -> MarkSuit.MARK4.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK4_BOOTS = ITEMS.register(
      "mark4_boots", () -> MarkSuit.MARK4.create(ArmorItem.Type.BOOTS));

  public static final DeferredItem<ArmorItem> MARK5_HELMET = ITEMS.register(
      "mark5_helmet", () -> MarkSuit.MARK5.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK5_CHESTPLATE = ITEMS.register(
      "mark5_chestplate", () -> MarkSuit.MARK5.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK5_LEGGINGS = ITEMS.register(
      "mark5_leggings", () -> MarkSuit.MARK5.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK5_BOOTS = ITEMS.register(
      "mark5_boots", () -> MarkSuit.MARK5.create(ArmorItem.Type.BOOTS));

  public static final DeferredItem<ArmorItem> MARK6_HELMET = ITEMS.register(
      "mark6_helmet", () -> MarkSuit.MARK6.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK6_CHESTPLATE = ITEMS.register(
      "mark6_chestplate", () -> MarkSuit.MARK6.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK6_LEGGINGS = ITEMS.register(
      "mark6_leggings", () -> MarkSuit.MARK6.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK6_BOOTS = ITEMS.register(
      "mark6_boots", () -> MarkSuit.MARK6.create(ArmorItem.Type.BOOTS));

  public static final DeferredItem<ArmorItem> MARK7_HELMET = ITEMS.register(
      "mark7_helmet", () -> MarkSuit.MARK7.create(ArmorItem.Type.HELMET));
  public static final DeferredItem<ArmorItem> MARK7_CHESTPLATE = ITEMS.register(
      "mark7_chestplate", () -> MarkSuit.MARK7.create(ArmorItem.Type.CHESTPLATE));
  public static final DeferredItem<ArmorItem> MARK7_LEGGINGS = ITEMS.register(
      "mark7_leggings", () -> MarkSuit.MARK7.create(ArmorItem.Type.LEGGINGS));
  public static final DeferredItem<ArmorItem> MARK7_BOOTS = ITEMS.register(
      "mark7_boots", () -> MarkSuit.MARK7.create(ArmorItem.Type.BOOTS));

  /**
   * The private constructor blocks instantiation, because every member of this class is static.
   */
  private ModItems() {}
}
