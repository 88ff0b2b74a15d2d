/*
 * Builds the mod's creative tabs: a base MAIN tab holds the full catalogue, and six themed tabs
 * re-show its stacks sorted by kind. When MAIN's contents event fires, the lowest-priority collect
 * listener copies MAIN's parent and search entries into the shared static snapshot and then
 * empties MAIN. Each themed tab's display callback first rebuilds MAIN, which refreshes that
 * snapshot, then accepts copies of the stacks whose classify result equals the tab's Kind.
 * register must be called on the mod bus so that the tabs exist and the listener is in place.
 */
package com.melmelix.registry;

import com.melmelix.MelmeLixMod;
import com.melmelix.courier.NewspaperItem;
import com.melmelix.guns.GunItem;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.ultron.UltronRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Infinity Bound's creative tabs.
 *
 * <p>The items are filled into the MAIN tab, then sorted into six themed tabs
 * (abilities / armor / items / blocks / spawn eggs / story). MAIN's entries are
 * removed from it and each themed tab shows copies of the stacks of its kind,
 * including other mods' items placed in MAIN.</p>
 */
public final class ModTabs {

    /**
     * Every tab in this class is registered through this register, so it must be initialised
     * before MAIN and the visible(...) fields; its place as the first static field guarantees
     * that.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "melmelix");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One constant per themed tab; classify returns these, and show keeps only stacks whose
     * classify result equals its tab's constant.
     */
    public enum Kind {
        ABILITIES("abilities"),
        ARMOR("armor"),
        ITEMS("items"),
        BLOCKS("blocks"),
        SPAWN_EGGS("spawn_eggs"),
        STORY("story");

        /**
         * Serves as the registry path in visible and as the suffix of the tab title key; key(...)
         * rebuilds a tab's ResourceKey from it, so both must stay in step.
         */
        public final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    // ---------------------------------------------------------------- classification
    // Explicit id sets, checked before the class-based tests.
    static final Set<String> STORY_IDS = Set.of(
            "daily_bugle", "raid_newspaper", "stark_package",
            "signal_remote", "signal_locator",
            "captive_journal", "light_table", "jericho_missile",
            "busted_radio", "cave_rubble",
            "hub_light_panel", "hub_light_strip", "hub_monitor", "hub_display",
            "holotable", "cryostasis_chamber", "vault_pedestal");

    /**
     * Reached only after the story and spawn-egg tests, so an id in both this set and STORY_IDS
     * lands in STORY.
     */
    static final Set<String> ABILITY_IDS = Set.of(
            "infinity_gauntlet", "creative_infinity_gauntlet",
            "space_stone", "time_stone", "mind_stone", "reality_stone", "power_stone", "soul_stone",
            "tesseract", "aether", "orb", "eye_of_agamotto", "book_of_vishanti",
            "mjolnir", "stormbreaker", "cosmi_rod",
            "gamma_containment_unit", "gamma_containment_unit_empty", "arc_reactor", "advanced_arc_reactor", "nano_reactor", "super_soldier_serum", "heart_shaped_herb",
            "chitauri_rifle", "sling_ring", "book_of_spells", "cloak_of_levitation",
            "devils_contract", "optic_visor", "quantum_belt", "subatomic_disc",
            "shrink_disc", "grow_disc",
            "vibranium_shield", "grav_harness"
    );
    /** Id prefixes that mark an ability item. */
    static final List<String> ABILITY_PREFIXES = List.of("x_gene_");
    /**
     * Matched alongside any ArmorItem instance, so these ids go to ARMOR whatever their item
     * class.
     */
    static final Set<String> ARMOR_IDS = Set.of("cape", "cloak", "hooded_cape", "thunder_cape");
    static final Set<String> ITEM_IDS = Set.of(
            "arc_generator_blueprint", "supe_blueprint");

    /**
     * Empty, so BLOCKS is reached only through the BlockItem test, and only by stacks that no
     * earlier rule claimed.
     */
    static final Set<String> BLOCK_IDS = Set.of();

    /**
     * First match wins, in this order: story ids, spawn eggs, abilities, armor, item ids or "_ore"
     * suffix, blocks, then ITEMS. For example, an "uru_ore" block item goes to ITEMS because the
     * "_ore" test comes before the BlockItem test, and "daily_bugle" goes to STORY whatever its
     * class.
     */
    public static Kind classify(ItemStack stack) {
        Item item = stack.getItem();
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        // Items from other namespaces get an empty id, which no id set contains and no suffix test
        // matches, so only the instanceof tests can place them.
        String id = "melmelix".equals(key.getNamespace()) ? key.getPath() : "";

        if (STORY_IDS.contains(id)) return Kind.STORY;
        if (item instanceof SpawnEggItem || id.endsWith("_spawn_egg")) return Kind.SPAWN_EGGS;
        if (ABILITY_IDS.contains(id) || startsWithAny(id, ABILITY_PREFIXES) || item instanceof GunItem) return Kind.ABILITIES;
        if (ARMOR_IDS.contains(id) || item instanceof ArmorItem) return Kind.ARMOR;
        if (ITEM_IDS.contains(id) || id.endsWith("_ore")) return Kind.ITEMS;
        if (BLOCK_IDS.contains(id) || item instanceof BlockItem) return Kind.BLOCKS;

        return Kind.ITEMS; // fallback for anything not matched above
    }

    /**
     * Returns true if the id begins with any listed prefix, e.g. "x_gene_healing" matches
     * "x_gene_". The isEmpty check keeps an empty id from matching, even against an empty prefix.
     */
    private static boolean startsWithAny(String id, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (!id.isEmpty() && id.startsWith(prefix)) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------- tabs

    /** The base tab: owns the full catalogue, hosts nothing. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.melmelix"))
                    .icon(() -> new ItemStack(ModItems.GAUNTLET.get()))
                    .displayItems((params, output) -> {
            // The Infinity Gauntlet and its variant
            output.accept(ModItems.GAUNTLET.get());
            output.accept(ModItems.CREATIVE_GAUNTLET.get());

            // Weapons
            output.accept(ModItems.STORMBREAKER.get());
            output.accept(ModItems.COSMI_ROD.get());
            // A second Cosmi Rod stack with COSMI_ROD_REPAIRED set; the collector's
            // type-and-components sets keep it apart from the plain rod, so both reach the themed
            // tab.
            ItemStack mendedRod = new ItemStack(ModItems.COSMI_ROD.get());
            mendedRod.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
            output.accept(mendedRod);
            output.accept(ModItems.MJOLNIR.get());

            // The Thunder set
            for (Item piece : ThunderArmor.tabItems()) output.accept(piece);
            // Hofund and the capes
            output.accept(ModItems.HOFUND.get());
            output.accept(ModItems.CAPE.get());
            output.accept(ModItems.CLOAK.get());
            output.accept(ModItems.HOODED_CAPE.get());

            // The Infinity Stones and their artifacts
            output.accept(ModItems.SPACE_STONE.get());
            output.accept(ModItems.TIME_STONE.get());
            output.accept(ModItems.MIND_STONE.get());
            output.accept(ModItems.REALITY_STONE.get());
            output.accept(ModItems.POWER_STONE.get());
            output.accept(ModItems.SOUL_STONE.get());
            output.accept(ModItems.TESSERACT.get());
            output.accept(ModItems.AETHER.get());
            output.accept(ModItems.ORB.get());
            output.accept(ModItems.EYE_OF_AGAMOTTO.get());
            output.accept(ModItems.BOOK_OF_VISHANTI.get());

            // Uru and Asgardian materials, Bifrost
            output.accept(ModItems.URU_INGOT.get());
            output.accept(ModItems.STAR_INFUSED_STICK.get());
            output.accept(ModItems.URU_BLOCK.get());
            output.accept(ModItems.URU_ORE.get());
            output.accept(ModItems.ASGARDIAN_STONE.get());
            output.accept(ModItems.ASGARDIAN_GOLD.get());
            output.accept(ModItems.ASGARDIAN_GOLD_FLUTED.get());
            output.accept(ModItems.ASGARDIAN_TILES.get());
            output.accept(ModItems.ASGARDIAN_LAMP.get());
            output.accept(ModItems.ASGARDIAN_WINDOW.get());
            output.accept(ModItems.RADIANT_GOLD.get());
            output.accept(ModItems.BIFROST.get());
            output.accept(ModItems.HIMINBJORG_KEYSTONE.get());
            output.accept(ModItems.URU_BRICKS.get());
            output.accept(ModItems.URU_ANVIL.get());

            // Trackers and tools
            output.accept(ModItems.TEMPORAL_COMPASS.get());
            output.accept(ModItems.COGNITIVE_TRACKER.get());
            output.accept(ModItems.INFINITY_SMITHING_TEMPLATE.get());

            // The newspaper and its iron variant
            output.accept(ModItems.NEWSPAPER.get());
            // Unlike the entries around it, this passes the result of NewspaperItem.iron() rather
            // than a registry entry's item.
            output.accept(NewspaperItem.iron());

            // Uru weapons, rifles and Uru tools
            output.accept(ModItems.URU_SWORD.get());
            output.accept(ModItems.URU_SPEAR.get());
            output.accept(ModItems.URU_BOW.get());
            output.accept(ModItems.INSURGENT_RIFLE.get());
            output.accept(ModItems.HYDRA_RIFLE.get());
            output.accept(ModItems.URU_PICKAXE.get());
            output.accept(ModItems.URU_AXE.get());
            output.accept(ModItems.URU_SHOVEL.get());
            output.accept(ModItems.URU_HOE.get());

            // Uru armor and the Valkyrie set
            output.accept(ModItems.URU_HELMET.get());
            output.accept(ModItems.URU_CHESTPLATE.get());
            output.accept(ModItems.URU_LEGGINGS.get());
            output.accept(ModItems.URU_BOOTS.get());
            output.accept(ModItems.VALKYRIE_SPEAR.get());
            output.accept(ModItems.DRAGONFANG.get());
            output.accept(ModItems.DARK_ELF_BLADE.get());
            output.accept(ModItems.VALKYRIE_HELMET.get());
            output.accept(ModItems.VALKYRIE_CHESTPLATE.get());
            output.accept(ModItems.VALKYRIE_LEGGINGS.get());
            output.accept(ModItems.VALKYRIE_BOOTS.get());

            // The Mark I suit
            output.accept(ModItems.MARK1_HELMET.get());
            output.accept(ModItems.MARK1_CHESTPLATE.get());
            output.accept(ModItems.MARK1_LEGGINGS.get());
            output.accept(ModItems.MARK1_BOOTS.get());

            // EXO armor
            output.accept(FabRegistry.EXO_HELMET.get());
            output.accept(FabRegistry.EXO_CHESTPLATE.get());
            output.accept(FabRegistry.EXO_LEGGINGS.get());
            output.accept(FabRegistry.EXO_BOOTS.get());

            // Mark II-VII suits, built from the default designs
            for (int mark = 2; mark <= 7; mark++) {
                // Marks 2 to 7 each add every stack in their default design's set, so the
                // catalogue holds six full suits built at tab-build time.
                for (ItemStack piece : CustomSuitItem.set(DefaultDesigns.of(mark))) {
                    output.accept(piece);
                }
            }

            // Cosmic food
            output.accept(ModItems.KREE_STEW.get());
            output.accept(ModItems.MARTIAN_MEAT.get());
            output.accept(ModItems.COOKED_MARTIAN_MEAT.get());
            output.accept(ModItems.XANDARIAN_NOODLES.get());
            output.accept(ModItems.KNOWHERE_SKEWER.get());
            output.accept(ModItems.CELESTIAL_MARROW_BROTH.get());
            output.accept(ModItems.GROOT_SPROUT_SALAD.get());
        }).build());

    // -------------------------------------------------------------- visible tabs
    // Each names the tab that sits before it, so the row reads
    // Abilities · Armor · Items · Blocks · Spawn Eggs · Story.

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ABILITIES =
            visible(Kind.ABILITIES, CreativeModeTabs.SPAWN_EGGS, () -> new ItemStack(ModItems.GAUNTLET.get()));

    /**
     * Each themed tab names the one before it as its predecessor, and ABILITIES names the vanilla
     * spawn-egg tab, so the chain fixes their order in the tab row. The armor icon is a method
     * reference, so the suit stack is built only when the icon is asked for.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ARMOR =
            visible(Kind.ARMOR, key(Kind.ABILITIES), ModTabs::armorIcon);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ITEMS =
            visible(Kind.ITEMS, key(Kind.ARMOR), () -> new ItemStack(ModItems.URU_INGOT.get()));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCKS =
            visible(Kind.BLOCKS, key(Kind.ITEMS), () -> new ItemStack(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get()));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SPAWN_EGGS =
            visible(Kind.SPAWN_EGGS, key(Kind.BLOCKS), () -> new ItemStack(UltronRegistry.BOT_EGG.get()));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> STORY =
            visible(Kind.STORY, key(Kind.SPAWN_EGGS), () -> new ItemStack(ModItems.NEWSPAPER.get()));

    /**
     * Rebuilds the ResourceKey for a themed tab from its Kind id, for use in withTabsBefore before
     * that tab's holder exists.
     */
    private static ResourceKey<CreativeModeTab> key(Kind kind) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, MelmeLixMod.id(kind.id));
    }

    /**
     * Registers a themed tab under kind.id with title key "itemGroup.melmelix." plus the id. Its
     * contents come only from show, so this tab lists nothing of its own.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> visible(
            Kind kind, ResourceKey<CreativeModeTab> after, Supplier<ItemStack> icon) {
        return TABS.register(kind.id, () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.melmelix." + kind.id))
                .icon(icon)
                .withTabsBefore(after)
                .displayItems((params, output) -> show(kind, params, output))
                .build());
    }

    private static ItemStack armorIcon() {
        try {
            return CustomSuitItem.set(DefaultDesigns.of(3)).get(0);
        } catch (RuntimeException e) {
            return new ItemStack(ModItems.MARK1_HELMET.get());
        }
    }

    // ----------------------------------------------------------------- collection

    /**
     * Everything MAIN was filled with for this tab build. Snapshotted before the
     * MAIN entries are stripped of their tab affiliation — keeping the exact
     * stacks MAIN holds, components and all.
     */
    private record Collected(List<ItemStack> parent, Set<ItemStack> parentSet, Set<ItemStack> search) {
    }

    /**
     * Starts empty and is replaced as a whole on each collect; show reads it right after
     * rebuilding MAIN, so it always sees the newest snapshot.
     */
    private static Collected collected = new Collected(List.of(), Set.of(), Set.of());

    /**
     * Registers the tabs and installs the collector at lowest priority, so
     * {@link #collect} sees MAIN after the other listeners have filled it.
     */
    public static void register(IEventBus modBus) {
        // The listener is added to the same bus the register is attached to, so the contents
        // events for these tabs reach collect.
        TABS.register(modBus);
        // LOWEST priority makes collect run after the other listeners on this bus, so entries they
        // add to MAIN are snapshotted and removed too.
        modBus.addListener(EventPriority.LOWEST, ModTabs::collect);
    }

    private static void collect(BuildCreativeModeTabContentsEvent event) {
        // Events for the themed tabs and for any other tab return here unchanged.
        if (event.getTabKey() != MAIN.getKey()) return;

        // The entries are copied into a new list because the removals below change the event's own
        // entries. The two sets compare stacks by item type and components, so equal stacks
        // collapse into one entry while differing ones, such as the plain and repaired Cosmi Rod,
        // stay separate.
        List<ItemStack> parent = new ArrayList<>(event.getParentEntries());
        Set<ItemStack> parentSet = ItemStackLinkedSet.createTypeAndComponentsSet();
        parentSet.addAll(parent);
        Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
        search.addAll(event.getSearchEntries());

        // Empty MAIN; each stack then shows up only in its themed tab.
        for (ItemStack s : parent) {
            // Removing with PARENT_AND_SEARCH_TABS takes each stack out of both MAIN's tab and its
            // search list.
            event.remove(s, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        // A second pass removes entries that were only in search; the list is copied first so that
        // removing does not disturb the iteration.
        for (ItemStack s : new ArrayList<>(event.getSearchEntries())) {
            event.remove(s, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
        }

        // Stored only after the snapshot lists and sets are complete.
        collected = new Collected(parent, parentSet, search);

        // Counts are built only when debug logging is on, since the loop runs classify over every
        // entry. With 120 entries, 40 of them ARMOR, the line reads "120 entries" followed by a
        // map such as {ARMOR=40, …}.
        if (LOGGER.isDebugEnabled()) {
            Map<Kind, Integer> counts = new EnumMap<>(Kind.class);
            for (ItemStack s : parent) counts.merge(classify(s), 1, Integer::sum);
            LOGGER.debug("Infinity Bound creative tabs: {} entries, {}", parent.size(), counts);
        }
    }

    /**
     * Each themed tab shows up to two groups, in this order. First come MAIN's parent entries of
     * this kind, in MAIN's order, each also put in search if MAIN's search set held it. Then come
     * search-only entries of this kind that were never in MAIN's tab.
     */
    private static void show(Kind kind, CreativeModeTab.ItemDisplayParameters params, CreativeModeTab.Output output) {
        // buildContents builds MAIN's own entries (and fires the collector above);
        // the snapshot it leaves is what every themed tab then reads.
        MAIN.get().buildContents(params);

        // Read once into a local so that both loops use the same snapshot.
        Collected snapshot = collected;
        for (ItemStack s : snapshot.parent()) {
            if (classify(s) == kind) {
                // Each accepted stack is a copy, so themed tabs never hand out the instances held
                // in the snapshot.
                output.accept(s.copy(), snapshot.search().contains(s)
                        ? CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
                        : CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
            }
        }
        // The parentSet check skips stacks that the first loop already added, comparing by type
        // and components.
        for (ItemStack s : snapshot.search()) {
            if (!snapshot.parentSet().contains(s) && classify(s) == kind) {
                output.accept(s.copy(), CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
            }
        }
    }

    private ModTabs() {
    }
}
