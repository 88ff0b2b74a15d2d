package com.melmelix.ironman.fab;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.DesignRules;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitCosts;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Re-stamps a racked suit in place from another finished design its owner has, billing only
 * the difference:
 * <ul>
 *   <li>every target fit costs its surplus over the fit the suit already holds in that slot
 *       (the full cost when the slot was empty);</li>
 *   <li>a different design, a moved scale, tier, uru share or plate grade re-prices the
 *       plating at {@link #PLATING_SHARE};</li>
 *   <li>a moved scale re-prices the exoskeleton at {@link #FRAME_SHARE};</li>
 *   <li>a different design adds the target's dye items.</li>
 * </ul>
 * In creative it's free.
 */
public final class SuitRefit {

    /** Share of the target's plating bill charged when the plating is re-stamped. */
    public static final double PLATING_SHARE = 0.5;

    /** Share of the target's exoskeleton bill charged when the scale moved. */
    public static final double FRAME_SHARE = 0.5;

    /** Most options offered per rack entry. */
    public static final int MAX_OPTIONS = 12;

    private SuitRefit() {}

    /**
     * One offered refit.
     *
     * @param cost the full bill
     * @param upgrades how many target fits the suit doesn't already carry at an equal or
     *                 better tier
     */
    public record Option(UUID design, String name, List<ItemCost> cost, int upgrades) {
        static void write(FriendlyByteBuf buf, Option o) {
            buf.writeUUID(o.design);
            buf.writeUtf(o.name, 256);
            buf.writeVarInt(o.upgrades);
            buf.writeVarInt(o.cost.size());
            for (ItemCost c : o.cost) { buf.writeUtf(c.itemId(), 256); buf.writeVarInt(c.count()); }
        }

        static Option read(FriendlyByteBuf buf) {
            UUID design = buf.readUUID();
            String name = buf.readUtf(256);
            int upgrades = buf.readVarInt();
            // The initial capacity is capped at 64 entries so a bad count cannot drive a huge
            // allocation; every entry the writer sent is still read, keeping the stream aligned.
            int n = buf.readVarInt();
            List<ItemCost> cost = new ArrayList<>(Math.min(n, 64));
            for (int i = 0; i < n; i++) cost.add(new ItemCost(buf.readUtf(256), buf.readVarInt()));
            return new Option(design, name, cost, upgrades);
        }
    }

    private static final Map<UUID, Object[]> COSTS = new ConcurrentHashMap<>();

    /** Caches a design's costs for as long as the same design object is looked up. */
    private static SuitCosts costs(SuitDesignData d) {
        // The cache keys by design id but hits only when the stored design is the very same
        // object, so a reloaded or edited design object gets its costs recomputed.
        Object[] hit = COSTS.get(d.id());
        if (hit != null && hit[0] == d) return (SuitCosts) hit[1];
        SuitCosts c = d.costs();
        // Past 512 entries the whole cache is dropped rather than evicted one by one, which keeps
        // memory bounded at the price of a cold rebuild.
        if (COSTS.size() > 512) COSTS.clear();
        COSTS.put(d.id(), new Object[] {d, c});
        return c;
    }

    /** What remains of {@code now} after {@code was} is accounted for. */
    static List<ItemCost> minus(List<ItemCost> now, List<ItemCost> was) {
        Map<String, Integer> left = new LinkedHashMap<>();
        for (ItemCost c : now) left.merge(c.itemId(), c.count(), Integer::sum);
        // Items only in the old fit are ignored and never go negative credit; e.g. now 5 iron, was
        // 8 iron and 2 gold leaves iron at -3, which the next step drops.
        for (ItemCost c : was) left.computeIfPresent(c.itemId(), (k, n) -> n - c.count());
        List<ItemCost> out = new ArrayList<>();
        // Only positive remainders survive, so the result is empty when the old fit covers every
        // item of the new one; LinkedHashMap keeps the target's item order.
        left.forEach((id, n) -> { if (n > 0) out.add(new ItemCost(id, n)); });
        return out;
    }

    /**
     * Target fits the refit actually changes: a slot carries over only when the suit already
     * holds a fit there whose cost covers the target's at an equal or better tier.
     */
    public static int upgrades(CustomSuitData had, SuitDesignData target) {
        int n = 0;
        for (AttachmentFit f : target.fits()) {
            AttachmentFit old = had.fit(f.id());
            // A slot counts when it was empty, when the old fit leaves any item unpaid, or when
            // the old tier is lower, matching the surplus billing in cost.
            if (old == null || !minus(f.cost(), old.cost()).isEmpty() || old.tier() < f.tier()) n++;
        }
        return n;
    }

    /**
     * Cost to refit {@code had} into {@code target}: each target fit costs its surplus over the
     * matching stamped fit (the full cost when the slot was empty), then the plating, frame and
     * dye legs for whatever moved.
     */
    public static List<ItemCost> cost(CustomSuitData had, SuitDesignData target) {
        SuitCosts c = costs(target);
        List<List<ItemCost>> parts = new ArrayList<>();
        for (AttachmentFit f : target.fits()) {
            AttachmentFit old = had.fit(f.id());
            // An empty slot bills the fit in full; an occupied one bills only the surplus, so a
            // slot already covering the target adds nothing.
            parts.add(old == null ? f.cost() : minus(f.cost(), old.cost()));
        }
        boolean other = !target.id().equals(had.designId());
        // Scale and uru are floats, so small tolerances stop rounding noise from triggering a
        // re-price that the player never asked for.
        boolean scaled = Math.abs(target.scale() - had.scale()) > 1e-4f;
        boolean plating = other || scaled
                || Math.abs(target.tier() - had.tier()) > 1e-6
                || Math.abs((float) target.uruShare() - had.uru()) > 1e-4f
                || target.plateGrade() != had.plateGrade();
        // Plating is billed once at most, however many of design, scale, tier, uru or plate grade
        // moved.
        if (plating) parts.add(ItemCost.scaled(c.plating(), PLATING_SHARE));
        if (scaled) parts.add(ItemCost.scaled(c.exoskeleton(), FRAME_SHARE));
        if (other) parts.add(c.dyeItems());
        List<ItemCost>[] arr = parts.toArray(new List[0]);
        // Merging collapses the per-fit and per-leg lists into one bill, so the same item from
        // several legs appears once.
        return ItemCost.merge(arr);
    }

    /** The player's own finished design, complete and still legal. */
    static boolean target(ServerPlayer player, SuitDesignData d) {
        // Built-in designs, other players' designs, unfinished ones and those the player's
        // research no longer allows are all refused.
        return d != null && !d.builtin() && d.owner().equals(player.getUUID())
                && d.complete() && DesignRules.valid(d, SuitResearch.of(player));
    }

    /**
     * Options to refit {@code had} into: the suit's own design first when it qualifies, the
     * owner's other designs after, at most {@link #MAX_OPTIONS}, skipping picks that would
     * change nothing.
     */
    public static List<Option> options(ServerPlayer player, CustomSuitData had) {
        List<Option> out = new ArrayList<>();
        if (had == null) return out;
        List<SuitDesignData> candidates = new ArrayList<>();
        // The suit's own design goes first so a changed version of it leads the list; it is still
        // filtered by target like any other.
        SuitDesignData own = SuitDesigns.find(player.server, had.designId());
        if (own != null) candidates.add(own);
        for (SuitDesignData d : SuitDesigns.of(player.server, player.getUUID())) {
            // The own design is skipped here so it is not offered twice.
            if (!d.id().equals(had.designId())) candidates.add(d);
        }
        for (SuitDesignData d : candidates) {
            if (out.size() >= MAX_OPTIONS) break;
            // A design that would stamp data equal to the suit's is left out, since refitting to
            // it would change nothing.
            if (target(player, d) && !CustomSuitData.of(d).equals(had)) {
                out.add(new Option(d.id(), d.name(), cost(had, d), upgrades(had, d)));
            }
        }
        return out;
    }

    /** Re-stamp one rack slot into {@code designId}. */
    static void refit(ServerPlayer player, BlockPos computer, BlockPos gantryPos,
                      int slot, UUID designId) {
        ServerLevel level = player.serverLevel();
        if (!SuitRepair.atComputer(player, computer) || !level.isLoaded(gantryPos)) return;
        // 144 is 12 squared, the same reach entries uses to list gantries, so a request cannot
        // target a rack the menu never showed.
        if (computer.distSqr(gantryPos) > 144.0) return;
        if (!(level.getBlockEntity(gantryPos) instanceof SuitAssemblyGantryBlockEntity gantry)
                || Mirage.isMirageBlock(level, gantryPos)) return;
        // A gantry mid-build is left alone so the refit does not touch suits the assembly is
        // using.
        if (gantry.build() != null) {
            FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
            return;
        }

        // Re-resolve everything — the menu's snapshot may be stale.
        List<List<ItemStack>> suits = gantry.suits();
        List<ItemStack> suit = slot >= 0 && slot < suits.size() ? suits.get(slot) : null;
        // Suits with fewer than four pieces are treated as gone; the data is read from the piece
        // at index 1.
        CustomSuitData had = suit == null || suit.size() < 4 ? null
                : CustomSuitItem.data(suit.get(1));
        if (had == null) {
            FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
            return;
        }
        SuitDesignData target = SuitDesigns.find(player.server, designId);
        if (!target(player, target)) {
            FabGantry.say(player, "message.melmelix.fab.refit_invalid", ChatFormatting.RED);
            return;
        }
        CustomSuitData next = CustomSuitData.of(target);
        // Checked again here because the design may have changed since the menu listed it.
        if (next.equals(had)) {
            FabGantry.say(player, "message.melmelix.fab.refit_same", ChatFormatting.GRAY);
            return;
        }

        List<ItemCost> cost = cost(had, target);
        boolean free = player.getAbilities().instabuild;
        if (!free && !FabCosts.canPay(player.getInventory(), cost)) {
            FabGantry.say(player, "message.melmelix.fab.missing", ChatFormatting.RED);
            return;
        }

        // Charge before re-stamping the suit.
        if (!free) {
            FabCosts.pay(player.getInventory(), cost);
            player.containerMenu.broadcastChanges();
        }
        // Every piece is re-stamped with the same data so the suit stays consistent across its
        // parts.
        for (ItemStack s : suit) CustomSuitItem.restamp(s, next);
        // The gantry is told its suits changed so the re-stamped stacks are saved and synced.
        gantry.suitsChanged();

        BlockPos pos = gantry.getBlockPos();
        level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.7F, 1.0F);
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.5F, 1.3F);
        player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5F, 1.8F);
        FabGantry.say(player, "message.melmelix.fab.refitted", ChatFormatting.AQUA,
                had.name(), target.name());
    }
}
