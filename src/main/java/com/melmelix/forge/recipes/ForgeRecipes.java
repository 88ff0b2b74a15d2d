package com.melmelix.forge.recipes;

import com.melmelix.asgardforge.ForgePlan;
import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.forge.EitriDialogue;
import com.melmelix.forge.ForgeMenu;
import com.melmelix.network.ForgeRecipeEditPayload;
import com.melmelix.network.ForgeRecipesPayload;
import com.melmelix.options.WorthinessOptions;
import com.melmelix.power.WorldRules;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every forge recipe in the world, under the admin's editor.
 *
 * <p>While nothing has been edited the book holds nothing and the shipped recipes in
 * {@link #defaults()} are shown in its place. The first edit copies the current list into the
 * book; from then on the book stores its own recipes and records the built-ins removed from it.</p>
 *
 * <p>Reads are safe before the book loads: without an overworld the defaults are returned.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class ForgeRecipes {

    private static final Logger LOGGER = LoggerFactory.getLogger("melmelix");

    /** Most recipes a forge can hold, built-in or custom. */
    public static final int MAX_PER_FORGE = 64;
    /** Most worthiness a lock can carry. */
    public static final int MAX_WORTHINESS = 1_000_000;

    /** The Asgard defaults taken from the orc smith's catalogue. */
    public static final List<String> ASGARD_BUILTIN =
            List.of("star_stick", "compass", "tracker", "cosmi_rod", "infinity_template");
    /** The Asgard thunder armour pieces, composed in stages. */
    public static final List<String> ASGARD_STOCK =
            List.of("thunder_chestplate", "thunder_leggings", "thunder_boots", "thunder_cape");
    /** The Nidavellir defaults. */
    public static final List<String> NIDAVELLIR_BUILTIN =
            List.of("mjolnir", "stormbreaker", "gauntlet");
    /** The id of the Mjolnir recipe. */
    public static final String MJOLNIR = "mjolnir";

    /** Built-ins that a player below their worthiness can still reach once unlocked and once Eitri
     *  has revealed the Gauntlet, as long as their lock is still the gate's default. */
    private static final Set<String> GAUNTLET_GATED = Set.of("infinity_template", "gauntlet");

    private static final String PREFIX = "gui.melmelix.forge_editor.";

    private ForgeRecipes() {}

    // ---- the defaults ----

    /** Is <var>id</var> one of the shipped recipes? Custom recipes get fresh ids, so they never
     *  answer here. */
    public static boolean builtin(String id) {
        return ASGARD_BUILTIN.contains(id)
                || ASGARD_STOCK.contains(id)
                || NIDAVELLIR_BUILTIN.contains(id);
    }

    /** Which forge a built-in belongs to, or null for anything else. */
    public static ForgeRecipe.Forge builtinForge(String id) {
        if (ASGARD_BUILTIN.contains(id) || ASGARD_STOCK.contains(id)) return ForgeRecipe.Forge.ASGARD;
        if (NIDAVELLIR_BUILTIN.contains(id)) return ForgeRecipe.Forge.NIDAVELLIR;
        return null;
    }

    /** The thunder armour entries: staged Asgard recipes with no plain costs, locked behind the
     *  bifrost gate's default worthiness. */
    private static List<ForgeRecipe> stock() {
        // Ticks use the non-Mjolnir defaults, the same as built stages in migrate.
        int forge = ForgePlan.defaultTicks(ForgeRecipe.Station.FURNACE, false);
        int anvil = ForgePlan.defaultTicks(ForgeRecipe.Station.ANVIL, false);
        String uru = ForgeRecipe.idOf(ModItems.URU_INGOT.get());
        String iron = "minecraft:iron_ingot";
        String leather = "minecraft:leather";
        String red = "minecraft:red_dye";
        int gate = Gate.BIFROST.def;
        List<ForgeRecipe> out = new java.util.ArrayList<>();
        out.add(new ForgeRecipe("thunder_chestplate", ForgeRecipe.Forge.ASGARD,
                ForgeRecipe.idOf(ThunderArmor.CHESTPLATE.get()), 1, List.of(), ForgeRecipe.Station.ANVIL, true, gate,
                List.of(stage(ForgeRecipe.Station.FURNACE, forge, cost(uru, 5), cost(iron, 3)),
                        stage(ForgeRecipe.Station.ANVIL, anvil, cost(leather, 4), cost(red, 2)))));
        out.add(new ForgeRecipe("thunder_leggings", ForgeRecipe.Forge.ASGARD,
                ForgeRecipe.idOf(ThunderArmor.LEGGINGS.get()), 1, List.of(), ForgeRecipe.Station.ANVIL, true, gate,
                List.of(stage(ForgeRecipe.Station.FURNACE, forge, cost(uru, 3), cost(iron, 2)),
                        stage(ForgeRecipe.Station.ANVIL, anvil, cost(leather, 5)))));
        out.add(new ForgeRecipe("thunder_boots", ForgeRecipe.Forge.ASGARD,
                ForgeRecipe.idOf(ThunderArmor.BOOTS.get()), 1, List.of(), ForgeRecipe.Station.ANVIL, true, gate,
                List.of(stage(ForgeRecipe.Station.FURNACE, forge, cost(uru, 2), cost(iron, 2)),
                        stage(ForgeRecipe.Station.ANVIL, anvil, cost(leather, 2), cost(red, 1)))));
        out.add(new ForgeRecipe("thunder_cape", ForgeRecipe.Forge.ASGARD,
                ForgeRecipe.idOf(ThunderArmor.CAPE.get()), 1, List.of(), ForgeRecipe.Station.ANVIL, true, gate,
                List.of(stage(ForgeRecipe.Station.ANVIL, anvil, cost("minecraft:red_wool", 4), cost(red, 2),
                        cost(leather, 2), cost(uru, 1)))));
        return out;
    }

    /** The recipes the forges shipped with. Built fresh on every call. */
    public static List<ForgeRecipe> defaults() {
        List<ForgeRecipe> out = new java.util.ArrayList<>();
        for (String id : ASGARD_BUILTIN) {
            OrcSmithEntity.Recipe r = OrcSmithEntity.Recipe.byId(id);
            // A skipped id simply leaves that recipe out of the defaults.
            if (r == null) continue; // no catalogue entry under this id
            ItemStack result = r.result();
            // Of the catalogue recipes, only the Infinity Template carries a worthiness lock by
            // default.
            boolean template = r == OrcSmithEntity.Recipe.INFINITY_TEMPLATE;
            out.add(new ForgeRecipe(id, ForgeRecipe.Forge.ASGARD,
                    ForgeRecipe.idOf(result.getItem()), result.getCount(), costs(r.price()),
                    ForgeRecipe.Station.ANVIL, template, template ? Gate.TEMPLATE.def : 0, stages(r)));
        }
        // The thunder armour pieces.
        out.addAll(stock());
        // Mjolnir, forged at Nidavellir.
        out.add(new ForgeRecipe(MJOLNIR, ForgeRecipe.Forge.NIDAVELLIR,
                ForgeRecipe.idOf(ModItems.MJOLNIR.get()), 1,
                List.of(cost(ForgeRecipe.idOf(ModItems.URU_BLOCK.get()), 1),
                        cost(ForgeRecipe.idOf(ModItems.URU_INGOT.get()), 2),
                        cost("minecraft:stick", 1)),
                ForgeRecipe.Station.FURNACE, true, Gate.BINDING.def));
        // Stormbreaker: three uru blocks plus the extras EitriDialogue asks for.
        List<ItemStack> storm = new java.util.ArrayList<>();
        storm.add(new ItemStack(ModItems.URU_BLOCK.get(), 3));
        // The extras come from EitriDialogue, so the shipped cost follows what Eitri asks for.
        storm.addAll(EitriDialogue.stormbreakerExtras());
        out.add(new ForgeRecipe("stormbreaker", ForgeRecipe.Forge.NIDAVELLIR,
                ForgeRecipe.idOf(ModItems.STORMBREAKER.get()), 1, costs(storm),
                ForgeRecipe.Station.FURNACE, true, Gate.STORMBREAKER.def));
        // The Gauntlet: forty uru blocks plus the extras EitriDialogue asks for.
        List<ItemStack> glove = new java.util.ArrayList<>();
        glove.add(new ItemStack(ModItems.URU_BLOCK.get(), 40));
        glove.addAll(EitriDialogue.gauntletExtras());
        out.add(new ForgeRecipe("gauntlet", ForgeRecipe.Forge.NIDAVELLIR,
                ForgeRecipe.idOf(ModItems.GAUNTLET.get()), 1, costs(glove),
                ForgeRecipe.Station.FURNACE, true, Gate.GAUNTLET.def));
        return out;
    }

    /** The default stages for a catalogue recipe, each with the items it consumes. */
    private static List<ForgeRecipe.Stage> stages(OrcSmithEntity.Recipe r) {
        boolean mj = r == OrcSmithEntity.Recipe.MJOLNIR;
        int forge = ForgePlan.defaultTicks(ForgeRecipe.Station.FURNACE, mj);
        int ench = ForgePlan.defaultTicks(ForgeRecipe.Station.ENCHANTING, mj);
        int anvil = ForgePlan.defaultTicks(ForgeRecipe.Station.ANVIL, mj);
        String uruIngot = ForgeRecipe.idOf(ModItems.URU_INGOT.get());
        String uruBlock = ForgeRecipe.idOf(ModItems.URU_BLOCK.get());
        String star = "minecraft:nether_star";
        return switch (r) {
            case STAR_STICK -> List.of(
                    stage(ForgeRecipe.Station.ENCHANTING, ench,
                            cost("minecraft:stick", 1), cost(star, 1), cost(uruIngot, 3)),
                    stage(ForgeRecipe.Station.ANVIL, anvil));
            case COMPASS -> List.of(
                    stage(ForgeRecipe.Station.FURNACE, forge,
                            cost(uruIngot, 8), cost("minecraft:clock", 1)),
                    stage(ForgeRecipe.Station.ENCHANTING, ench, cost(star, 1)),
                    stage(ForgeRecipe.Station.ANVIL, anvil));
            case TRACKER -> List.of(
                    stage(ForgeRecipe.Station.FURNACE, forge,
                            cost(uruBlock, 1), cost("minecraft:compass", 1)),
                    stage(ForgeRecipe.Station.ENCHANTING, ench,
                            cost(star, 1), cost("minecraft:dragon_egg", 1),
                            cost("minecraft:enchanted_book", 1)),
                    stage(ForgeRecipe.Station.ANVIL, anvil));
            case COSMI_ROD -> List.of(
                    stage(ForgeRecipe.Station.ENCHANTING, ench,
                            cost(ForgeRecipe.idOf(ModItems.COSMI_ROD.get()), 1),
                            cost(uruBlock, 1),
                            cost(star, 1),
                            cost(ForgeRecipe.idOf(ModItems.STAR_INFUSED_STICK.get()), 1)),
                    stage(ForgeRecipe.Station.ANVIL, anvil));
            case INFINITY_TEMPLATE -> List.of(
                    stage(ForgeRecipe.Station.ENCHANTING, ench,
                            cost(ForgeRecipe.idOf(ModItems.COSMI_ROD.get()), 1),
                            cost("minecraft:netherite_upgrade_smithing_template", 1),
                            cost(uruIngot, 8), cost(star, 1)),
                    stage(ForgeRecipe.Station.ANVIL, anvil));
            case MJOLNIR -> List.of(
                    stage(ForgeRecipe.Station.FURNACE, forge,
                            cost(uruBlock, 1), cost(uruIngot, 2)),
                    stage(ForgeRecipe.Station.ANVIL, anvil, cost("minecraft:stick", 1)));
            // Custom recipes have no default stages.
            case CUSTOM -> List.of();
        };
    }

    private static ForgeRecipe.Cost cost(String item, int n) {
        return new ForgeRecipe.Cost(item, n);
    }

    private static ForgeRecipe.Stage stage(ForgeRecipe.Station st, int ticks,
            ForgeRecipe.Cost... items) {
        return new ForgeRecipe.Stage(st, List.of(items), ticks);
    }

    /** Gives an Asgard recipe saved without stages a stage list. A recipe with an Asgard default
     *  takes the default's stages; anything else gets stages built from its station, ending at the
     *  anvil. Every other recipe is returned unchanged. */
    public static ForgeRecipe migrate(ForgeRecipe r) {
        // Only Asgard recipes with no stages are changed; Nidavellir recipes never carry stages,
        // and a staged recipe is left as saved.
        if (r.forge() != ForgeRecipe.Forge.ASGARD || !r.stages().isEmpty()) return r;
        ForgeRecipe d = defaultOf(r.id());
        // Covers custom Asgard recipes and a built-in moved here from Nidavellir, which get stages
        // built from their own station.
        if (d == null || d.forge() != ForgeRecipe.Forge.ASGARD) {
            int forge = ForgePlan.defaultTicks(ForgeRecipe.Station.FURNACE, false);
            int ench = ForgePlan.defaultTicks(ForgeRecipe.Station.ENCHANTING, false);
            int anvil = ForgePlan.defaultTicks(ForgeRecipe.Station.ANVIL, false);
            List<ForgeRecipe.Stage> st = switch (r.station()) {
                // Furnace and cooling bath recipes both start with a furnace stage.
                case FURNACE, COOLING_BATH -> List.of(
                        new ForgeRecipe.Stage(ForgeRecipe.Station.FURNACE, r.costs(), forge),
                        new ForgeRecipe.Stage(ForgeRecipe.Station.ANVIL, List.of(), anvil));
                case ENCHANTING -> List.of(
                        new ForgeRecipe.Stage(ForgeRecipe.Station.ENCHANTING, r.costs(), ench),
                        new ForgeRecipe.Stage(ForgeRecipe.Station.ANVIL, List.of(), anvil));
                case ANVIL -> List.of(
                        new ForgeRecipe.Stage(ForgeRecipe.Station.ANVIL, r.costs(), anvil));
            };
            // The station becomes ANVIL because every stage list built above ends at the anvil.
            return new ForgeRecipe(r.id(), r.forge(), r.output(), r.count(), r.costs(),
                    ForgeRecipe.Station.ANVIL, r.needsWorthiness(), r.worthiness(), st);
        }
        // Unchanged costs: take the default's stages as they are.
        if (sameItems(d.costs(), r.costs())) return new ForgeRecipe(r.id(), r.forge(), r.output(),
                r.count(), r.costs(), d.station(), r.needsWorthiness(), r.worthiness(), d.stages());
        List<ForgeRecipe.Stage> stages = new java.util.ArrayList<>();
        for (int i = 0; i < d.stages().size(); i++) {
            ForgeRecipe.Stage s = d.stages().get(i);
            // Edited costs all go into the first stage; the later stages keep no items.
            stages.add(new ForgeRecipe.Stage(s.station(), i == 0 ? r.costs() : List.of(), s.ticks()));
        }
        return new ForgeRecipe(r.id(), r.forge(), r.output(), r.count(), r.costs(),
                d.station(), r.needsWorthiness(), r.worthiness(), stages);
    }

    private static boolean sameItems(List<ForgeRecipe.Cost> a, List<ForgeRecipe.Cost> b) {
        // Compares as sets plus sizes: order does not matter, but [a, a, b] and [a, b, b] count as
        // the same items.
        return new java.util.HashSet<>(a).equals(new java.util.HashSet<>(b)) && a.size() == b.size();
    }

    private static List<ForgeRecipe.Cost> costs(List<ItemStack> stacks) {
        List<ForgeRecipe.Cost> out = new java.util.ArrayList<>();
        for (ItemStack s : stacks) out.add(new ForgeRecipe.Cost(ForgeRecipe.idOf(s.getItem()), s.getCount()));
        return out;
    }

    /** Whether <var>r</var> is a built-in whose costs are still the shipped ones. */
    public static boolean defaultCosts(ForgeRecipe r) {
        ForgeRecipe d = defaultOf(r.id());
        return d != null && sameItems(d.costs(), r.costs());
    }

    // ---- the book ----

    /** The book's recipes (without an Asgard Mjolnir), followed by every default the book neither
     *  holds nor has removed. Just the defaults while the book is empty or not loaded. */
    public static List<ForgeRecipe> all(MinecraftServer server) {
        Data d = Data.get(server);
        if (d == null || d.recipes == null) return defaults();
        List<ForgeRecipe> out = new java.util.ArrayList<>();
        for (ForgeRecipe r : d.recipes) {
            // An Mjolnir stored under Asgard is skipped, so the Nidavellir default fills the id
            // instead through the loop below.
            if (MJOLNIR.equals(r.id()) && r.forge() == ForgeRecipe.Forge.ASGARD) continue;
            out.add(r);
        }
        java.util.Set<String> have = new java.util.HashSet<>();
        for (ForgeRecipe r : out) have.add(r.id());
        for (ForgeRecipe def : defaults()) {
            // A built-in the book holds wins over its default; a removed built-in stays hidden
            // until its forge is reset.
            if (!have.contains(def.id()) && !d.removed.contains(def.id())) out.add(def);
        }
        return out;
    }

    /** Every recipe the <var>forge</var> holds, in display order. */
    public static List<ForgeRecipe> of(MinecraftServer server, ForgeRecipe.Forge forge) {
        List<ForgeRecipe> out = new java.util.ArrayList<>();
        for (ForgeRecipe r : all(server)) if (r.forge() == forge) out.add(r);
        return out;
    }

    /** The recipe <var>id</var> answers to at <var>forge</var>, or null. */
    public static ForgeRecipe get(MinecraftServer server, ForgeRecipe.Forge forge, String id) {
        for (ForgeRecipe r : all(server)) if (r.forge() == forge && r.id().equals(id)) return r;
        return null;
    }

    /**
     * What the forge hands over for <var>r</var>, or an empty stack when its output item is unknown.
     *
     * <p>An Asgard catalogue recipe uses the catalogue's own result stack; everything else uses the
     * recipe's output stack. The count is clamped to between one and a full stack.</p>
     */
    public static ItemStack result(ForgeRecipe r) {
        Item out = ForgeRecipe.item(r.output());
        if (out == null) return ItemStack.EMPTY;
        ItemStack base = null;
        // Only genuine Asgard catalogue entries borrow the catalogue's result.
        if (r.forge() == ForgeRecipe.Forge.ASGARD && ASGARD_BUILTIN.contains(r.id())) {
            OrcSmithEntity.Recipe b = OrcSmithEntity.Recipe.byId(r.id());
            base = (b == null ? null : b.result());
        }
        if (base == null || base.isEmpty()) base = r.outputStack();
        // The count is clamped to one through the item's stack size; a count of 0 still gives one
        // item.
        base.setCount(Math.max(1, Math.min(base.getMaxStackSize(), r.count())));
        return base;
    }

    /**
     * The stacks <var>r</var>'s costs ask for, with counts clamped to 1..64. Null when a cost names
     * an item the registry doesn't know, or when there are no costs.
     */
    public static List<ItemStack> cost(ForgeRecipe r) {
        List<ItemStack> out = new java.util.ArrayList<>();
        for (ForgeRecipe.Cost c : r.costs()) {
            Item item = ForgeRecipe.item(c.item());
            if (item == null) return null;
            ItemStack s = new ItemStack(item);
            // Counts are clamped here too, so a cost saved out of range still forms a usable
            // stack.
            s.setCount(Math.max(1, Math.min(64, c.count())));
            // The Infinity Template asks for a repaired Cosmi Rod.
            if ("infinity_template".equals(r.id()) && item instanceof CosmiRodItem) {
                s.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
            }
            out.add(s);
        }
        // Returns null for an empty cost list as well as for an unknown item, so callers treat
        // both as uncraftable.
        return out.isEmpty() ? null : out;
    }

    // ---- worthiness locks ----

    /** The quest gate a built-in's lock belongs to, or null. */
    private static Gate gateOf(String id) {
        return switch (id) {
            case "gauntlet" -> Gate.GAUNTLET;
            case "stormbreaker" -> Gate.STORMBREAKER;
            case "infinity_template" -> Gate.TEMPLATE;
            case "mjolnir" -> Gate.BINDING;
            // The three worn thunder pieces share one gate.
            case "thunder_chestplate", "thunder_leggings", "thunder_boots" -> Gate.BIFROST;
            default -> null; // the cape and custom recipes have no gate
        };
    }

    /**
     * Is the lock still the shipped default? Such a lock follows the gate's configured value; a
     * lock the admin changed keeps its own number.
     */
    private static boolean followsGate(ForgeRecipe r) {
        // Only gated built-ins can follow a gate; a lock stays the default only while it equals
        // the shipped number exactly.
        ForgeRecipe d = gateOf(r.id()) == null ? null : defaultOf(r.id());
        return d != null && r.worthiness() == d.worthiness();
    }

    /** Whether recipes are locked by worthiness at all. */
    private static boolean recipeWorthiness(MinecraftServer server) {
        return WorthinessOptions.RECIPE_WORTHINESS.get(server);
    }

    /** Whether quest locks are switched on. */
    public static boolean questLocks(MinecraftServer server) {
        return WorthinessOptions.QUEST_LOCKS.get(server);
    }

    /**
     * The worthiness a player needs for <var>r</var>. Zero means there is no lock: none was set or
     * recipe worthiness is switched off. A default lock tied to a gate uses the gate's value.
     */
    public static int worthiness(MinecraftServer server, ForgeRecipe r) {
        if (!r.needsWorthiness() || r.worthiness() <= 0) return 0;
        if (!recipeWorthiness(server)) return 0;
        Gate g = gateOf(r.id());
        // For example, a Gauntlet still on its shipped lock reads Worthiness.gate(GAUNTLET); the
        // same recipe set to 500 by the admin needs 500.
        return g != null && followsGate(r) ? Worthiness.gate(g, server) : r.worthiness();
    }

    /**
     * Is <var>r</var> open to <var>player</var> right now?
     */
    public static boolean worthy(ServerPlayer player, ForgeRecipe r) {
        int need = worthiness(player.server, r);
        // A zero need, a bypass, or enough worthiness each open the recipe before the Gauntlet
        // rule is checked.
        if (need <= 0 || Worthiness.bypass(player) || Worthiness.get(player) >= need) return true;
        // Below the threshold, the Gauntlet-gated built-ins still open once the player is unlocked
        // and Eitri has revealed the Gauntlet, as long as their lock is the default.
        return GAUNTLET_GATED.contains(r.id())
                && followsGate(r)
                && Worthiness.unlocked(player)
                && EitriDialogue.gauntletRevealed(player);
    }

    /** The recipe as sent to clients: a default gate lock shows the gate's current value. */
    private static ForgeRecipe shown(MinecraftServer server, ForgeRecipe r) {
        Gate g = gateOf(r.id());
        if (g == null || !r.needsWorthiness() || !followsGate(r)) return r;
        // Only the copy sent to clients changes; the stored lock keeps the shipped number, so it
        // goes on following the gate.
        return r.withWorthiness(true, Worthiness.gate(g, server));
    }

    /**
     * The most crafts the forge menu allows for <var>r</var>. Asgard catalogue recipes are utility
     * items when the catalogue says so; any other built-in is not, and custom recipes are.
     */
    public static int maxCrafts(ForgeRecipe r) {
        boolean utility;
        if (r.forge() == ForgeRecipe.Forge.ASGARD && ASGARD_BUILTIN.contains(r.id())) {
            OrcSmithEntity.Recipe b = OrcSmithEntity.Recipe.byId(r.id());
            // An unknown catalogue id counts as not utility.
            utility = b != null && b.utility();
        } else {
            // Custom recipes count as utility items; a built-in moved away from Asgard does not.
            utility = !builtin(r.id());
        }
        return ForgeMenu.maxCrafts(result(r), utility);
    }

    // ---- editing ----

    /**
     * Apply one editor request. Permission is checked on the server: only privileged players may
     * view or change the recipes. After a change every other player gets the new list too.
     */
    public static void handle(ServerPlayer player, ForgeRecipeEditPayload msg) {
        MinecraftServer server = player.server;
        boolean privileged = WorldRules.privileged(player);
        // Action 0 only requests the list; unprivileged players get no reply at all.
        if (msg.action() == 0) {
            if (privileged) send(player, all(server), "", "");
            return;
        }
        if (!privileged) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.options.denied")
                            .withStyle(ChatFormatting.RED), false);
            send(player, all(server), PREFIX + "status.denied", "");
            return;
        }
        // A malformed or stale request answers with a failed status instead of an error.
        String status; String focus = "";
        try {
            status = switch (msg.action()) {
                case 1 -> {
                    String[] out = save(server, msg.id(), msg.recipe());
                    focus = out[1];
                    yield out[0];
                }
                case 2 -> delete(server, msg.id());
                case 3 ->
                        reset(server, ForgeRecipe.Forge.of(msg.forge()));
                default -> PREFIX + "status.failed";
            };
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: forge recipe edit failed", e);
            status = PREFIX + "status.failed";
        }
        // The change is logged only for these three success statuses; errors and failures are not
        // logged.
        if (status.endsWith(".saved") || status.endsWith(".deleted") || status.endsWith(".reset")) {
            LOGGER.info("Infinity Bound: {} changed the forge recipes ({} {})",
                    player.getGameProfile().getName(),
                    status.substring(status.lastIndexOf('.') + 1), msg.id());
        }
        List<ForgeRecipe> now = all(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != player) send(p, now, "", "");
        }
        // The editing player is sent the list last, along with the status and the id to focus.
        send(player, now, status, focus);
    }

    /** Save <var>in</var> over <var>id</var>, or append it when <var>id</var> is empty.
     *  Returns the status key and the id to focus. */
    private static String[] save(MinecraftServer server, String id, ForgeRecipe in) {
        if (in == null) return new String[] {PREFIX + "status.failed", ""};
        Data d = Data.edit(server);
        if (d == null) return new String[] {PREFIX + "status.failed", ""};
        int at = -1;
        if (id != null && !id.isEmpty()) {
            for (int i = 0; i < d.recipes.size(); i++) {
                if (d.recipes.get(i).id().equals(id)) { at = i; break; }
            }
            // An id that is sent but missing is reported instead of being saved as a new recipe.
            if (at < 0) return new String[] {PREFIX + "error.not_found", ""};
        }
        ForgeRecipe old = at >= 0 ? d.recipes.get(at) : null;
        ForgeRecipe r = sanitize(server, in, old);
        String error = validate(r);
        // Validation errors keep the requested id as focus, so the editor can stay on the recipe.
        if (error != null) return new String[] {error, id == null ? "" : id};
        // A new recipe, or one moving to another forge, must fit under that forge's cap.
        boolean moved = old == null || old.forge() != r.forge();
        // Editing a recipe in place at its own forge is never refused for being full, even at the
        // cap.
        if (moved && count(d.recipes, r.forge()) >= MAX_PER_FORGE) {
            return new String[] {PREFIX + "error.full", id == null ? "" : id};
        }
        if (old == null) {
            // A new recipe is appended under a fresh id, so it never overwrites another.
            r = r.withId(freshId(d));
            d.recipes.add(r);
        } else {
            d.recipes.set(at, r);
        }
        d.setDirty();
        return new String[] {PREFIX + "status.saved", r.id()};
    }

    private static int count(List<ForgeRecipe> list, ForgeRecipe.Forge forge) {
        int n = 0;
        for (ForgeRecipe r : list) if (r.forge() == forge) n++;
        return n;
    }

    private static String freshId(Data d) {
        java.util.Set<String> used = new java.util.HashSet<>();
        for (ForgeRecipe r : d.recipes) used.add(r.id());
        while (true) {
            // Numbers are used up even when skipped, and next is saved, so ids are not handed out
            // twice after a restart.
            String id = "custom_" + d.next++;
            // Skips ids already in the book and any built-in id, so a custom recipe never shadows
            // a shipped one.
            if (!used.contains(id) && !builtin(id)) return id;
        }
    }

    /**
     * Cleans a recipe sent by a client. The id always comes from the recipe being replaced; a
     * built-in keeps its forge, output, station and stage stations, and an existing recipe keeps its
     * forge. Costs are merged, the count is capped at the output's stack size, and a lock matching
     * the gate's current value is stored as the default lock.
     */
    static ForgeRecipe sanitize(MinecraftServer server, ForgeRecipe in, ForgeRecipe old) {
        // A new recipe gets its id later from freshId; the client's id is never used.
        String id = old == null ? "" : old.id();
        ForgeRecipe.Forge forge = in.forge();
        String output = ForgeRecipe.normalize(in.output());
        ForgeRecipe.Station station = in.station();
        ForgeRecipe def = old == null ? null : defaultOf(old.id());
        // A built-in keeps its forge, output and station.
        if (def != null) {
            forge = def.forge();
            output = def.output();
            station = def.station();
        }
        // An existing recipe stays at its forge.
        if (old != null) forge = old.forge();

        List<ForgeRecipe.Cost> costs = tidy(in.costs());
        List<ForgeRecipe.Stage> stages = new java.util.ArrayList<>();
        if (forge == ForgeRecipe.Forge.ASGARD) {
            for (int i = 0; i < in.stages().size(); i++) {
                ForgeRecipe.Stage st = in.stages().get(i);
                ForgeRecipe.Station where = st.station();
                // Stage stations of a built-in follow its default by position; stages past the
                // default's count keep the client's station and are then refused by
                // validateStages.
                if (def != null && i < def.stages().size()) where = def.stages().get(i).station();
                stages.add(new ForgeRecipe.Stage(where, tidy(st.items()), st.ticks()));
            }
        }

        // Never more than one stack of the output.
        int count = in.count();
        Item out = ForgeRecipe.item(output);
        // Only an output item the registry knows caps the count; an unknown output is refused by
        // validate.
        if (out != null) count = Math.min(count, new ItemStack(out).getMaxStackSize());

        // A lock equal to the gate's current value stays the default lock, so it keeps following
        // the gate.
        int worth = in.needsWorthiness() ? in.worthiness() : 0;
        Gate g = def == null ? null : gateOf(def.id());
        // Only the exact current gate value is turned back into the default lock; any other number
        // is stored as the admin's own lock.
        if (g != null && in.needsWorthiness() && worth == Worthiness.gate(g, server)) {
            // For example, if the gate is set to 800 and the editor sends 800, the shipped default
            // is stored, so a later change of the gate to 900 moves this lock too.
            worth = def.worthiness();
        }

        return new ForgeRecipe(id, forge, output, count, costs,
                station, in.needsWorthiness(), worth, stages);
    }

    /** Normalizes the item ids, drops empty ones and merges duplicates, summing their counts. */
    private static List<ForgeRecipe.Cost> tidy(List<ForgeRecipe.Cost> in) {
        Map<String, Integer> merged = new java.util.LinkedHashMap<>();
        for (ForgeRecipe.Cost c : in) {
            String item = ForgeRecipe.normalize(c.item());
            if (item.isEmpty()) continue;
            // Negative counts become zero before summing; a merged zero is then refused by
            // validate.
            merged.merge(item, Math.max(0, c.count()), Integer::sum);
        }
        List<ForgeRecipe.Cost> costs = new java.util.ArrayList<>();
        merged.forEach((item, n) -> costs.add(new ForgeRecipe.Cost(item, n)));
        return costs;
    }

    static String validate(ForgeRecipe r) {
        Item out = ForgeRecipe.item(r.output());
        if (out == null) return PREFIX + "error.output_unknown";
        if (r.count() < 1 || r.count() > 64) return PREFIX + "error.count";
        String stageError = validateStages(r);
        if (stageError != null) return stageError;
        if (r.costs().isEmpty()) return PREFIX + "error.no_costs";
        if (r.costs().size() > 27) return PREFIX + "error.too_many";
        for (ForgeRecipe.Cost c : r.costs()) {
            // Zero marks a cost item the registry does not know.
            int id = ForgeRecipe.item(c.item()) == null ? 0 : 1;
            if (id == 0) return PREFIX + "error.cost_unknown";
            if (c.count() < 1 || c.count() > 64) return PREFIX + "error.cost_count";
        }
        if (r.needsWorthiness() && (r.worthiness() < 1 || r.worthiness() > MAX_WORTHINESS)) {
            return PREFIX + "error.worthiness_range";
        }
        return null;
    }

    private static String validateStages(ForgeRecipe r) {
        if (r.forge() != ForgeRecipe.Forge.ASGARD) return null;
        if (r.stages().isEmpty()) return PREFIX + "error.no_stages";
        if (r.stages().size() > 20) return PREFIX + "error.too_many_stages";
        boolean mj = MJOLNIR.equals(r.id());
        ForgeRecipe def = defaultOf(r.id());
        // A built-in Asgard recipe keeps the number of stages its default has.
        if (def != null && def.forge() == ForgeRecipe.Forge.ASGARD
                && def.stages().size() != r.stages().size()) return PREFIX + "error.structure";
        int rows = 0;
        for (ForgeRecipe.Stage st : r.stages()) {
            if (!st.station().stage()) return PREFIX + "error.stage_station";
            // Each stage needs at least the station's minimum time and at most 6000 ticks; Mjolnir
            // uses its own minimums.
            if (st.ticks() < ForgePlan.minTicks(st.station(), mj) || st.ticks() > 6000) {
                return PREFIX + "error.stage_time";
            }
            rows += st.items().size();
        }
        // The 27 item rows are counted over all stages together, on top of the same limit for the
        // plain costs.
        if (rows > 27) return PREFIX + "error.too_many";
        return null;
    }

    // The shipped recipe for <var>id</var>, whatever the book now says about it, or null when
    // <var>id</var> is not a built-in.
    public static ForgeRecipe defaultOf(String id) {
        if (!builtin(id)) return null;
        for (ForgeRecipe r : defaults()) if (r.id().equals(id)) return r;
        return null;
    }

    // Remove one recipe. A removed built-in is recorded so its default doesn't come back until a
    // reset.
    private static String delete(MinecraftServer server, String id) {
        Data d = Data.edit(server);
        if (d == null || id == null) return PREFIX + "status.failed";
        // Removes every entry under this id; read() keeps ids unique, so this is normally one
        // entry.
        boolean gone = d.recipes.removeIf(r -> r.id().equals(id));
        if (!gone) return PREFIX + "error.not_found";
        // Custom ids are not recorded, as nothing would bring them back anyway.
        if (builtin(id)) d.removed.add(id);
        d.setDirty();
        return PREFIX + "status.deleted";
    }

    // Put one forge's recipes back to the shipped defaults: its recipes, and built-ins that belong
    // to it, are replaced by fresh default copies.
    private static String reset(MinecraftServer server, ForgeRecipe.Forge forge) {
        Data d = Data.edit(server);
        if (d == null) return PREFIX + "status.failed";
        // Also drops built-ins of this forge that were saved under the other forge, so no stale
        // copy survives next to the fresh default added below.
        d.recipes.removeIf(r -> r.forge() == forge || builtinForge(r.id()) == forge);
        List<String> ids = forge == ForgeRecipe.Forge.ASGARD ? ASGARD_BUILTIN : NIDAVELLIR_BUILTIN;
        d.removed.removeAll(ids);
        // Resetting Asgard also brings back the thunder armour.
        if (forge == ForgeRecipe.Forge.ASGARD) for (String id : ASGARD_STOCK) d.removed.remove(id);
        for (ForgeRecipe r : defaults()) if (r.forge() == forge) d.recipes.add(r);
        // When the result is exactly the defaults, the book goes back to empty.
        if (d.removed.isEmpty() && d.recipes.equals(defaults())) d.recipes = null;
        d.setDirty();
        return PREFIX + "status.reset";
    }

    private static void send(ServerPlayer player, List<ForgeRecipe> list, String status, String focus) {
        try {
            List<ForgeRecipe> view = new java.util.ArrayList<>(list.size());
            for (ForgeRecipe r : list) view.add(shown(player.server, r));
            PacketDistributor.sendToPlayer(player,
                    new ForgeRecipesPayload(view, status, focus == null ? "" : focus));
        } catch (RuntimeException e) {
            LOGGER.debug("Infinity Bound: couldn't send forge recipes to {}",
                    player.getGameProfile().getName(), e);
        }
    }

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) send(p, all(p.server), "", "");
    }

    // ---- persistence ----

    /** The saved recipe book: the recipes written by the editor, the built-ins removed from it and
     *  the next custom id number. */
    static final class Data extends SavedData {

        private static final String NAME = "melmelix_forge_recipes";

        // null means the book is empty and the defaults are shown (all()).
        // A non-null list is the book itself.
        List<ForgeRecipe> recipes;
        final java.util.Set<String> removed = new java.util.HashSet<>();
        int next = 1;

        static Data get(MinecraftServer server) {
            // A null server or a missing overworld both make callers fall back to the defaults.
            if (server == null) return null;
            net.minecraft.server.level.ServerLevel overworld = server.overworld();
            // Before the overworld exists there is no book; callers fall back to the defaults.
            if (overworld == null) return null;
            return overworld.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::read, null), NAME);
        }

        /**
         * The book, filled with the current recipe list so it can be edited.
         */
        static Data edit(MinecraftServer server) {
            Data d = get(server);
            // Copies all() into the book, so the first edit freezes the defaults currently shown;
            // later changes to defaults() no longer reach recipes the book already holds.
            if (d != null) d.recipes = new java.util.ArrayList<>(all(server));
            return d;
        }

        private static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            if (tag.contains("Recipes", Tag.TAG_LIST)) {
                // A present list, even an empty one, is the book.
                d.recipes = new java.util.ArrayList<>();
                // Ids must be unique; only the first recipe under an id is kept.
                java.util.Set<String> seen = new java.util.HashSet<>();
                ListTag list = tag.getList("Recipes", Tag.TAG_COMPOUND);
                // A book saved without the flag has the old locks moved once; save() always writes
                // the flag, so the move runs only on that first load.
                boolean moveLocks = !tag.getBoolean("WorthR270");
                for (int i = 0; i < list.size(); i++) {
                    try {
                        ForgeRecipe r = ForgeRecipes.migrate(ForgeRecipe.load(list.getCompound(i)));
                        // Books written before the WorthR270 flag get their old default locks
                        // moved to the current ones, once.
                        if (moveLocks) {
                            ForgeRecipe moved = moveOldLock(r);
                            // Marks the book dirty, so the moved locks are written back together
                            // with the flag.
                            if (moved != r) { r = moved; d.setDirty(); }
                        }
                        // Entries with an empty id are dropped, as are later duplicates of an id.
                        if (!r.id().isEmpty() && seen.add(r.id())) d.recipes.add(r);
                    }
                    catch (RuntimeException e) {
                        // One corrupt entry must not take the rest of the book with it.
                        LOGGER.warn("Infinity Bound: skipped a broken forge recipe", e);
                    }
                }
            }
            ListTag removed = tag.getList("Removed", Tag.TAG_STRING);
            for (int i = 0; i < removed.size(); i++) d.removed.add(removed.getString(i));
            // Clamped to at least 1, so a missing or zero Next starts custom ids at custom_1.
            d.next = Math.max(1, tag.getInt("Next"));
            return d;
        }

        /** Marks a book whose old default locks have already been moved. */
        private static final String LOCKS_MOVED = "WorthR270";

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // An empty book writes no recipe list, so the defaults keep being shown.
            if (recipes != null) {
                ListTag list = new ListTag();
                for (ForgeRecipe r : recipes) list.add(r.save());
                tag.put("Recipes", list);
            }
            ListTag removedTag = new ListTag();
            for (String id : removed) removedTag.add(StringTag.valueOf(id));
            tag.put("Removed", removedTag);
            tag.putInt("Next", next);
            tag.putBoolean(LOCKS_MOVED, true);
            return tag;
        }

        /** Moves an old default lock (Gauntlet 2000, Stormbreaker 1500) to the gate's current
         *  default. Any other value is the admin's and stays. */
        private static ForgeRecipe moveOldLock(ForgeRecipe r) {
            int old = switch (r.id()) {
                case "gauntlet" -> 2000;
                case "stormbreaker" -> 1500;
                default -> -1;
            };
            Gate g = gateOf(r.id());
            // Only the exact old number is moved, and only when it still differs from the gate's
            // current default.
            if (old < 0 || g == null || r.worthiness() != old || g.def == old) return r;
            return new ForgeRecipe(r.id(), r.forge(), r.output(), r.count(), r.costs(),
                    r.station(), r.needsWorthiness(), g.def, r.stages());
        }
    }
}
