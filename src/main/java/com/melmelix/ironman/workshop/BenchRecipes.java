package com.melmelix.ironman.workshop;

import com.melmelix.quantum.belt.BeltBench;

/** The recipes the workbench knows, and how a player learns them. */
public final class BenchRecipes {
    private BenchRecipes() {}

    public static final int INPUTS = 9;

    /** An ingredient: item and count. */
    public record Ing(net.minecraft.world.item.Item item, int count) {
        public net.minecraft.world.item.ItemStack stack() { return new net.minecraft.world.item.ItemStack(item, count); }
    }

    /** The learned bitmask keys on the ordinal. */
    public enum Recipe {
        ARC_REACTOR("arc_reactor"),
        ADVANCED_ARC_REACTOR("advanced_arc_reactor"),
        SUBATOMIC_DISC("subatomic_disc"),
        QUANTUM_BELT("quantum_belt"),
        GAMMA_UNIT("gamma_unit");
        public final String id;
        Recipe(String id) { this.id = id; }

        public boolean reactor() { return this == ARC_REACTOR || this == ADVANCED_ARC_REACTOR; }

        /** The blueprint kind behind this recipe; null for the two reactors. */
        public com.melmelix.quantum.belt.QuantumBlueprintItem.Kind job() {
            return switch (this) {
                case SUBATOMIC_DISC -> com.melmelix.quantum.belt.QuantumBlueprintItem.Kind.DISC;
                case QUANTUM_BELT -> com.melmelix.quantum.belt.QuantumBlueprintItem.Kind.BELT;
                case GAMMA_UNIT -> com.melmelix.quantum.belt.QuantumBlueprintItem.Kind.GAMMA;
                default -> null;
            };
        }

        /** The belt bench kind that builds this unit. Only meaningful for the
         *  blueprint recipes; everything else falls through to GAMMA. */
        private BeltBench.Kind beltKind() {
            return switch (this) {
                case SUBATOMIC_DISC -> BeltBench.Kind.DISC;
                case QUANTUM_BELT -> BeltBench.Kind.BELT;
                default -> BeltBench.Kind.GAMMA;
            };
        }

        public net.minecraft.world.item.ItemStack result() {
            return switch (this) {
                case ARC_REACTOR -> new net.minecraft.world.item.ItemStack(Workshop.ARC_REACTOR.get());
                case ADVANCED_ARC_REACTOR -> new net.minecraft.world.item.ItemStack(Workshop.ADVANCED_ARC_REACTOR.get());
                // A disc craft yields four units; belt and gamma yield one.
                case SUBATOMIC_DISC -> new net.minecraft.world.item.ItemStack(beltKind().product(), 4);
                // Reactors never reach here, so GAMMA from beltKind only serves gamma itself.
                default -> new net.minecraft.world.item.ItemStack(beltKind().product()); //quantum_belt, gamma_unit
            };
        }

        /** Translatable title of the recipe. */
        public net.minecraft.network.chat.Component title() {
            return net.minecraft.network.chat.Component.translatable("gui.melmelix.bench.recipe." + id);
        }

        /** The ingredients one craft consumes. */
        public java.util.List<Ing> ingredients() {
            java.util.List<Ing> out = new java.util.ArrayList<>(7);
            switch (this) {
                case ARC_REACTOR -> {
                    out.add(new Ing(net.minecraft.world.item.Items.IRON_INGOT, 10));
                    out.add(new Ing(Workshop.PALLADIUM_PIECE.get(), 8));
                    out.add(new Ing(Workshop.COPPER_WIRING.get(), 10));
                    out.add(new Ing(Workshop.ELECTRONIC_SCRAP.get(), 10));
                    out.add(new Ing(Workshop.CYCLOTRON.get(), 1));
                    out.add(new Ing(Workshop.DEUTERIUM_CANISTER.get(), 3));
                    out.add(new Ing(Workshop.ENERGY_CONVERTER.get(), 1));
                }
                case ADVANCED_ARC_REACTOR -> {
                    out.add(new Ing(titanium(), 10));
                    out.add(new Ing(Workshop.COPPER_WIRING.get(), 10));
                    out.add(new Ing(chip(), 10));
                    out.add(new Ing(Workshop.CYCLOTRON.get(), 1));
                    out.add(new Ing(Workshop.DEUTERIUM_CANISTER.get(), 3));
                    out.add(new Ing(cleanCore(), 1));
                }
                default -> {
                    // Per-unit kit, as the belt bench kind lists it.
                    BeltBench.Kind k = beltKind();
                    net.minecraft.world.item.Item[] need = k.need();
                    int[] c = k.counts();
                    for (int i = 0; i < need.length; i++) out.add(new Ing(need[i], c[i]));
                }
            }
            return out;
        }

        /** The progress mark ({@code "bench.recipe.<id>"}) set once the recipe is learned. */
        public String mark() { return "bench.recipe." + id; }

        public static Recipe byIndex(int i) { Recipe[] v = values(); return i >= 0 && i < v.length ? v[i] : null; }
    }

    static net.minecraft.world.item.Item titanium() { return com.melmelix.ironman.lab.computer.LabComputerRegistry.TITANIUM_INGOT.get(); }
    static net.minecraft.world.item.Item chip() { return com.melmelix.ironman.lab.computer.LabComputerRegistry.ELECTRONIC_CHIP.get(); }
    static net.minecraft.world.item.Item cleanCore() { return com.melmelix.ironman.accelerator.AcceleratorRegistry.CLEAN_CORE.get(); }

    /** Which recipe this item teaches, or null. */
    public static Recipe teaches(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.getItem() instanceof com.melmelix.quantum.belt.QuantumBlueprintItem bp) {
            return switch (bp.kind()) {
                case DISC -> Recipe.SUBATOMIC_DISC;
                case BELT -> Recipe.QUANTUM_BELT;
                case GAMMA -> Recipe.GAMMA_UNIT;
            };
        }
        //the captive journal or a palladium reactor teaches the arc reactor
        if (stack.is(Workshop.CAPTIVE_JOURNAL.get()) || stack.is(Workshop.ARC_REACTOR.get())) return Recipe.ARC_REACTOR;
        //a clean core or an advanced reactor teaches the advanced one
        if (stack.is(cleanCore()) || stack.is(Workshop.ADVANCED_ARC_REACTOR.get())) return Recipe.ADVANCED_ARC_REACTOR;
        return null;
    }

    /** True when learning from {@code stack} consumes it (quantum blueprints only). */
    public static boolean usedUp(net.minecraft.world.item.ItemStack stack) {
        return stack.getItem() instanceof com.melmelix.quantum.belt.QuantumBlueprintItem;
    }

    /** Creative players, and everyone when story mode is off, know every recipe. */
    private static boolean free(net.minecraft.server.level.ServerPlayer p) {
        return p.getAbilities().instabuild
                || com.melmelix.quest.StoryMode.off(p.server);
    }

    /** Whether the player knows the recipe; a recipe implied by progress is marked
     *  learned on the spot. */
    public static boolean learned(net.minecraft.server.level.ServerPlayer p, Recipe r) {
        // A player without a server is treated as knowing nothing.
        if (p == null || p.server == null || r == null) return false;
        if (free(p) || com.melmelix.story.ChapterProgress.hasMark(p, r.mark())) return true;
        // Implied knowledge is stored as a mark, so it stays learned after the progress or carried
        // item is gone.
        if (implied(p, r)) {
            com.melmelix.story.ChapterProgress.setMark(p, r.mark());
            return true;
        }
        return false;
    }

    /** Progress that counts as already knowing the recipe. */
    private static boolean implied(net.minecraft.server.level.ServerPlayer p, Recipe r) {
        return switch (r) {
            // Any slot of the inventory counts, armour and offhand included.
            case ADVANCED_ARC_REACTOR -> carries(p, Workshop.ADVANCED_ARC_REACTOR.get());
            case ARC_REACTOR -> {
                var rec = com.melmelix.ironman.story.IronManProgress.of(p);
                yield rec.has(0b10) || rec.has(0b1);
            }
            case SUBATOMIC_DISC -> com.melmelix.quantum.QuantumStory.has(p, "qr.loaded");
            case QUANTUM_BELT -> com.melmelix.quantum.QuantumStory.has(p, "qr.belt");
            // The gamma unit is only learned from its blueprint, by building it, or when free.
            case GAMMA_UNIT -> false;
        };
    }

    private static boolean carries(net.minecraft.server.level.ServerPlayer p, net.minecraft.world.item.Item item) {
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return true;
        return false;
    }

    /** Bitmask of the recipes this player knows, by ordinal. */
    public static int mask(net.minecraft.server.level.ServerPlayer p) {
        int m = 0;
        // Calling learned here may write marks as a side effect.
        for (Recipe r : Recipe.values()) if (learned(p, r)) m |= 1 << r.ordinal();
        return m;
    }

    /** Marks the recipe learned; true when it was not known before. */
    public static boolean learn(net.minecraft.server.level.ServerPlayer p, Recipe r) {
        // Already known, including through creative or story mode off, so nothing is consumed and
        // no sound plays.
        if (learned(p, r)) return false;
        com.melmelix.story.ChapterProgress.setMark(p, r.mark());
        return true;
    }

    /** Learns the recipe the held item teaches, consuming a used-up item outside
     *  creative. Returns the taught recipe, or null if the item teaches nothing. */
    public static Recipe learnFromHand(net.minecraft.server.level.ServerPlayer sp,
            net.minecraft.world.item.ItemStack held) {
        Recipe r = teaches(held);
        if (r == null) return null;
        if (learn(sp, r)) {
            // Blueprints are consumed only when the recipe was new; reactors and journals are
            // never taken.
            if (usedUp(held) && !sp.getAbilities().instabuild) held.shrink(1);
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
            sp.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.bench.learned", r.title())
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
        // The recipe is returned even when already known, so callers can tell a teaching item from
        // a useless one.
        return r;
    }

    /** Having built a recipe marks it learned. */
    public static void made(net.minecraft.server.level.ServerPlayer p, Recipe r) {
        if (p == null || r == null) return;
        com.melmelix.story.ChapterProgress.setMark(p, r.mark());
    }
    public static void made(net.minecraft.server.level.ServerPlayer p, com.melmelix.quantum.belt.QuantumBlueprintItem.Kind k) {
        made(p, switch (k) {
            case DISC -> Recipe.SUBATOMIC_DISC;
            case BELT -> Recipe.QUANTUM_BELT;
            case GAMMA -> Recipe.GAMMA_UNIT;
        });
    }
}
