/*
 * Registers three unlisted bench sets (hammer, weld, solder) that each repair one damaged part of
 * a suit held in a gantry slot. begin checks the chosen part, clears away any conflicting bench
 * session, then starts the set matching the part's repair type. It stores the slot, index, type
 * and unit number in the session context. finish reads that context back, repairs the part through
 * GantryApi only if the same part still sits at that index, and always ends the session once the
 * gantry is found.
 */
package com.melmelix.ironman.fab;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** In-place repair bench sets for a suit at the gantry: hammer the dents out, weld the seams, solder
 *  the joints. They target one damaged part of a suit and patch its damage through {@link GantryApi}. */
public final class GantryRepairs {
    public static final String HAMMER = "ga:repair_hammer", WELD = "ga:repair_weld", SOLDER = "ga:repair_solder";
    /**
     * Guards init so the three sets register only once, however often init is called.
     */
    private static boolean registered;

    private GantryRepairs() {}

    static void init() {
        if (registered) return;
        registered = true;
        BenchSet.builder(HAMMER).title("bench.melmelix.set.ga.repair_hammer").benches(4).unlisted()
                .step(BenchStep.hammer("dents").mark(-2.4, 1.6).mark(2.2, -0.8).mark(-0.4, -2.6).hits(2))
                .finish(GantryRepairs::finish).register();
        BenchSet.builder(WELD).title("bench.melmelix.set.ga.repair_weld").benches(4).unlisted()
                .step(BenchStep.weld("seam").path(-3.4, -2.2, -1.4, 0.2, 0.8, -0.4, 3.2, 2.2).speed(6.0))
                .finish(GantryRepairs::finish).register();
        BenchSet.builder(SOLDER).title("bench.melmelix.set.ga.repair_solder").benches(4).unlisted()
                .step(BenchStep.solder("joints").path(-3.2, 1.4, -1.2, 1.4, -1.2, -1.2)
                        .path(0.8, 2.2, 0.8, -0.4, 3.0, -0.4))
                .finish(GantryRepairs::finish).register();
    }

    /**
     * Any value other than HAMMER or WELD falls through to the solder set; for example, repair 2
     * gives SOLDER.
     */
    private static String setFor(int repair) {
        return repair == SuitParts.HAMMER ? HAMMER : repair == SuitParts.WELD ? WELD : SOLDER;
    }

    /** Starts the repair of {@code part} on the suit in {@code slot}. */
    static void begin(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, int slot, int part) {
        List<ItemStack> suit = GantryApi.suit(gantry, slot);
        List<SuitState.Ref> parts = suit == null ? List.of() : SuitState.parts(suit);
        // An out-of-range index, or an empty list when the slot holds no suit, leaves p null, and
        // the check below rejects it.
        SuitPartsData.Part p = (part >= 0 && part < parts.size()) ? parts.get(part).part() : null;
        SuitParts.Type kind = p == null ? null : p.kind();
        // Parts with no damage, or at DESTROYED damage (1000), are refused, as are unknown types
        // and negative slots.
        if (kind == null || p.damage() <= 0 || p.destroyed() || slot < 0) {
            FabGantry.say(player, "message.melmelix.gantry.part_no_repair", ChatFormatting.YELLOW);
            return;
        }
        // A gantry with a build in progress refuses repairs.
        if (gantry.build() != null) {
            FabGantry.say(player, "message.melmelix.gantry.repair_busy", ChatFormatting.YELLOW);
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = gantry.getBlockPos();
        CraftSession old = gantry.craft();
        // A running session is cancelled only when it has no owner, belongs to this player, or has
        // no operator.
        if (!old.idle() && (old.owner() == null || old.owner().equals(player.getUUID()) || old.operator() == null))
            BenchCrafting.cancel(level, pos, player);
        gantry.setBay(slot);
        // Context read back by finish: slot and part locate the part, and type and n confirm it is
        // still the same unit.
        CompoundTag ctx = new CompoundTag();
        ctx.putInt("slot", slot);
        ctx.putInt("part", part);
        ctx.putString("type", p.type());        // checked again on finish, so the patch lands on the same part
        ctx.putInt("n", p.n());
        ctx.putInt("region", kind.region);
        BenchCrafting.begin(player, pos, setFor(kind.repair), ctx);
    }

    /** Bench finish: if the part is still the one the pass started on, repair it; then clear the session. */
    private static ItemStack finish(ServerPlayer player, ServerLevel level, BlockPos pos, CraftSession session) {
        SuitAssemblyGantryBlockEntity gantry = GantryApi.at(level, pos);
        // If the gantry is gone, nothing is repaired and its session is left untouched.
        if (gantry == null) return ItemStack.EMPTY;
        CompoundTag ctx = session.ctx();
        int slot = ctx.getInt("slot"), part = ctx.getInt("part");
        List<ItemStack> suit = GantryApi.suit(gantry, slot);
        List<SuitState.Ref> parts = suit == null ? List.of() : SuitState.parts(suit);
        // Guards against the list changing during the pass: if index 3 now holds a different type
        // or unit, the repair is skipped.
        boolean same = part >= 0 && part < parts.size()
                && parts.get(part).part().type().equals(ctx.getString("type"))
                && parts.get(part).part().n() == ctx.getInt("n");
        // Warns when the part changed or GantryApi.repair returned false; a null player gets no
        // message, but cleanup below still runs.
        if ((!same || !GantryApi.repair(gantry, slot, part, player, false)) && player != null)
            player.displayClientMessage(Component.translatable("message.melmelix.gantry.part_no_repair")
                    .withStyle(ChatFormatting.YELLOW), true);
        // Cleanup runs on every outcome once the gantry is found, and the empty stack means the
        // repair yields no item.
        BenchCrafting.kick(level, pos);
        gantry.craft().clear();
        gantry.benchChanged();
        return ItemStack.EMPTY;
    }

}
