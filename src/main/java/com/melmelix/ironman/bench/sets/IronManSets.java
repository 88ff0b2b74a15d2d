/*
 * Registers the Iron Man bench sets: an unlisted exoskeleton, two recipe-gated arc reactors,
 * eleven suit part sets with ids "part.<type>", and a catalog provider that offers design-bound
 * parts. The init method is guarded by a static flag, so registration happens once per class load.
 * Part sets take both their price and their result from a design UUID under the "design" key of
 * the context. designParts writes that same key into the context of each catalog entry it builds.
 * As a result, a catalog entry prices and produces the part for its own design.
 */
package com.melmelix.ironman.bench.sets;

import com.melmelix.ironman.bench.BenchCatalog;
import com.melmelix.ironman.bench.BenchCategories;
import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.part.PartCosts;
import com.melmelix.ironman.bench.part.SuitPartItem;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.fab.SuitParts;
import com.melmelix.ironman.workshop.BenchRecipes;
import com.melmelix.ironman.workshop.Workshop;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Bench sety Iron Mana: exoskeleton, arc reaktory, dily obleku a dily
 * z dostupnych designu v katalogu.
 */
public final class IronManSets {

    private IronManSets() {}

    public static final String EXOSKELETON = "exoskeleton";
    public static final String ARC_REACTOR = "arc_reactor";
    public static final String ADVANCED_ARC_REACTOR = "advanced_arc_reactor";
    /**
     * Prefix for part set ids, such as "part.laser". The catalog appends "/<design uuid>" to it,
     * giving each design and type its own entry id.
     */
    public static final String PART = "part.";

    private static boolean done;

    /**
     * The method is synchronized, so concurrent callers cannot both pass the flag check. Every
     * call after the first returns at once.
     */
    public static synchronized void init() {
        if (done) return;
        done = true;
        ExoSets.init();

        // Exoskeleton — neni v seznamu (unlisted).
        IronManLayouts.exoskeleton(BenchSet.builder(EXOSKELETON))
            .group("frame").unlisted()
            .icon(() -> SuitPartItem.stack("exoskeleton", null, 1))
            .cost((p, c) -> PartCosts.stacks(PartCosts.EXOSKELETON))
            .finish((p, level, origin, s) -> SuitPartItem.stack("exoskeleton", null, 1))
            .register();

        // Arcni reaktory — gated receptury; jen finisher meni stav hrace.
        IronManLayouts.arcReactor(BenchSet.builder(ARC_REACTOR)).group("reactors")
            .icon(() -> new ItemStack(Workshop.ARC_REACTOR.get()))
            .available((p, t) -> BenchRecipes.learned(p, BenchRecipes.Recipe.ARC_REACTOR))
            .showLocked((p, t) -> true).lockHint("bench.melmelix.r269.locked.arc_reactor")
            .cost((p, c) -> stacks(BenchRecipes.Recipe.ARC_REACTOR))
            .finish((p, level, origin, s) -> {
                BenchRecipes.made(p, BenchRecipes.Recipe.ARC_REACTOR);
                return new ItemStack(Workshop.ARC_REACTOR.get());
            }).register();
        // This set mirrors the basic reactor, but has its own recipe, lock hint and output item.
        IronManLayouts.advancedArcReactor(BenchSet.builder(ADVANCED_ARC_REACTOR)).group("reactors")
            .icon(() -> new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get()))
            .available((p, t) -> BenchRecipes.learned(p, BenchRecipes.Recipe.ADVANCED_ARC_REACTOR))
            .showLocked((p, t) -> true).lockHint("bench.melmelix.r269.locked.advanced_arc_reactor")
            .cost((p, c) -> stacks(BenchRecipes.Recipe.ADVANCED_ARC_REACTOR))
            .finish((p, level, origin, s) -> {
                BenchRecipes.made(p, BenchRecipes.Recipe.ADVANCED_ARC_REACTOR);
                return new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get());
            }).register();

        // Dily obleku — cena i vysledek podle designu v ctx.
        part("helmet_shell",  IronManLayouts::helmetShell);
        part("faceplate",     IronManLayouts::faceplate);
        part("chest_plate",   IronManLayouts::chestPlate);
        part("gauntlets",     IronManLayouts::gauntlets);
        part("leg_plating",   IronManLayouts::legPlating);
        part("boot_thrusters",IronManLayouts::bootThrusters);
        part("repulsor_module", IronManLayouts::repulsorModule);
        part("mini_turret",   IronManLayouts::miniTurret);
        part("laser",         IronManLayouts::laser);
        part("flare",         IronManLayouts::flare);
        part("unibeam",       IronManLayouts::unibeam);

        // dily z dostupnych designu do katalogu
        BenchCatalog.register(IronManSets::designParts);
    }

    /**
     * Makes one stack per recipe ingredient, in ingredient order, without merging duplicates. A
     * recipe with no ingredients gives an empty list.
     */
    private static java.util.List<ItemStack> stacks(BenchRecipes.Recipe recipe) {
        var out = new java.util.ArrayList<ItemStack>();
        for (var ing : recipe.ingredients()) out.add(ing.stack());
        return out;
    }

    /**
     * Returns null when there is no player or the context has no "design" UUID. When p is
     * non-null, ctx must be non-null. A null result is still passed on to PartCosts.of.
     */
    private static SuitDesignData design(ServerPlayer p, CompoundTag ctx) {
        return p != null && ctx.hasUUID("design")
            ? SuitDesigns.find(p.server, ctx.getUUID("design")) : null;
    }

    /** jeden dil obleku: cena podle designu z ctx, vysledek navazany na ten design. */
    private static void part(String type, java.util.function.UnaryOperator<BenchSet.Builder> layout) {
        // The type-specific layout is applied to a fresh builder first, and the shared title,
        // group, icon, cost, gate and finisher are added on top. The gate always returns null.
        layout.apply(BenchSet.builder(PART + type))
            .title("item.melmelix.suit_part_" + type)
            .group("parts").unlisted()
            .icon(() -> new ItemStack(BenchRegistry.part(type)))
            .cost((p, c) -> PartCosts.stacks(PartCosts.of(design(p, c), type)))
            .gate((p, level, origin) -> null)
            .finish((p, level, origin, s) -> {
                // bez designu se materialy vraci hraci, co se nevejde, padne na zem
                var ctx = s.ctx();
                // The finisher resolves the design again, through the level's server rather than
                // the player, so this lookup also works when p is null.
                var d = ctx.hasUUID("design")
                    ? SuitDesigns.find(level.getServer(), ctx.getUUID("design")) : null;
                if (d == null) {
                    for (var back : s.materials()) {
                        var copy = back.copy();
                        // Inventory.add can insert part of a stack and shrink the copy. Only the
                        // remainder, or the whole copy when there is no player, is dropped one
                        // block above the origin.
                        if (p != null && (p.getInventory().add(copy) || copy.isEmpty())) continue;
                        net.minecraft.world.level.block.Block.popResource(level, origin.above(), copy);
                    }
                    // The empty result means a craft with no design yields nothing beyond the
                    // refunded materials.
                    return ItemStack.EMPTY;
                }
                // A successful craft yields exactly one part bound to the resolved design.
                return SuitPartItem.stack(type, d, 1);
            })
            .register();
    }

    /** dily dostupnych designu jako zaznamy katalogu — jeden zaznam na typ dilu
     *  s poctem slotu toho typu; nenauceny design je zamceny. */
    private static void designParts(ServerPlayer p, com.melmelix.ironman.bench.BenchHost t,
                                    java.util.List<BenchCatalog.Entry> out) {
        // jen verstaty s bitem 2 v benchKind
        if ((t.benchKind() & 2) == 0) return;
        // The bitmask test passes for benchKind values such as 2 or 3, but not for 1. Each design
        // available to the player is then checked.
        for (var d : SuitDesigns.available(p)) {
            // jen vestavene nebo dokoncene designy
            if (!d.builtin() && !d.complete()) continue;
            // kolik slotu ktereho typu design ma
            var counts = new java.util.LinkedHashMap<String, Integer>();
            // Counts non-universal slots by type id, in first-seen order. For example, slots
            // gauntlets, helmet_shell, gauntlets give {gauntlets=2, helmet_shell=1}, and entries
            // follow that order.
            for (var slot : SuitParts.of(d)) {
                if (slot.type().universal()) continue;   // univerzalni sloty se nenabizi
                counts.merge(slot.type().id, 1, Integer::sum);
            }
            java.util.UUID id = d.id();
            // Math.round rounds halves up, so a tier of 2.5 is stored as 3.
            int tier = (int) Math.round(d.tier());
            boolean open = com.melmelix.ironman.workshop.WorkbenchUnlocks.hasDesign(p, id);
            int order = com.melmelix.ironman.workshop.WorkbenchUnlocks.order(d);
            for (var e : counts.entrySet()) {
                String type = e.getKey();
                // Types with no registered part item get no entry.
                if (BenchRegistry.part(type) == null) continue;
                CompoundTag ctx = new CompoundTag();
                ctx.putUUID("design", id);
                ctx.putString("name", d.name());
                ctx.putInt("tier", tier);
                // The slot count for the type is passed as the last argument, and the design's
                // name is shown. A null entry is skipped.
                var entry = BenchCatalog.entry(p,
                    PART + type, PART + type + "/" + id, ctx,
                    "design:" + id, d.name(), null, null, null,
                    SuitPartItem.stack(type, d, 1), e.getValue());
                if (entry == null) continue;
                // The entry is placed with an empty key and the design's order value before
                // categorisation.
                entry = BenchCategories.place(entry.placed("", order));
                // An entry is offered open only when the player has the design unlocked. Otherwise
                // it is shown locked with the design hint.
                out.add(open ? entry : entry.asLocked("bench.melmelix.r269.locked.design"));
            }
        }
    }
}
