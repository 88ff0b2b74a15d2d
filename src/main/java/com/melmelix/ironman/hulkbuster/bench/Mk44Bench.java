package com.melmelix.ironman.hulkbuster.bench;

import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.hulkbuster.HulkbusterBill;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.melmelix.ironman.workshop.WorkbenchUnlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registers one bench set per Mark 44 piece (helmet, torso, arms, legs). Finishing a set forges
 * the piece for its owner; if it is already stored, the materials are handed back.
 */
@EventBusSubscriber(modid = "melmelix",
        bus = EventBusSubscriber.Bus.MOD)
public final class Mk44Bench {
    private Mk44Bench() {}

    public static final String[] ID =
            {"mk44:helmet", "mk44:torso", "mk44:arms", "mk44:legs"};

    public static int piece(String setId) {
        // Returns the piece index used by every per-piece array; -1 when the id is unknown.
        for (int i = 0; i < ID.length; i++) if (ID[i].equals(setId)) return i;
        return -1;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred to the main thread; init is synchronized and guarded so a repeat call registers
        // nothing twice.
        event.enqueueWork(Mk44Bench::init);
    }

    private static boolean done;

    public static synchronized void init() {
        if (done) return;
        done = true;
        // one layout per piece
        set(0, Mk44Layouts::helmet);
        set(1, Mk44Layouts::torso);
        set(2, Mk44Layouts::arms);
        set(3, Mk44Layouts::legs);
    }

    public static final String GROUP = "mark44";

    /** Height of each piece on the bench, used for the finish effect position. */
    static final double[] PICK_TOP = {0.464, 0.403, 0.336, 0.453};
    /** Depth of each piece on the bench, used for the finish effect position. */
    static final double[] PICK_Z = {0.15, 0.037, 0.044, 0.062};

    private static void set(int piece, UnaryOperator<BenchSet.Builder> layout) {
        // Piece indexes 0-3 must match ID, PICK_TOP, PICK_Z, Mark44Pieces.NAMES and the bit used
        // in gate.
        layout.apply(BenchSet.builder(ID[piece]))
                .group(GROUP)
                .benches(2)
                .icon(() -> Mark44Pieces.sheet(piece))
                // available once the player has unlocked this piece
                .available((p, host) -> WorkbenchUnlocks.hasMk44(p, piece))
                // shown (locked) when the bill is printable or any Mark 44 piece is unlocked
                .showLocked((p, host) -> HulkbusterBill
                        .printable(p, true)
                        || WorkbenchUnlocks.mk44Mask(p) != 0)
                .lockHint("bench.melmelix.r269.locked.mk44")
                .cost((p, ctx) -> bill(piece))
                // refused when the piece is already held or forged
                .gate((p, lvl, pos) -> (((Mark44Pieces.held(p.server, p.getUUID()) | Mark44Pieces.forgedBits(p.server, p.getUUID())) & (1 << piece)) != 0)
                        ? Component.translatable("message.melmelix.r247eb.mark44.already_stored",
                        Component.translatable("message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[piece]))
                        .withStyle(ChatFormatting.YELLOW) : null)
                .finish((p, lvl, pos, s) -> finish(p, lvl, pos, s, piece))
                .register();
    }

    private static List<ItemStack> bill(int piece) {
        List<ItemStack> out = new ArrayList<>();
        for (HulkbusterBill.Line l
                : HulkbusterBill.piece(piece))
            out.add(new ItemStack(l.item(), l.count()));
        return out;
    }

    /** Forges the piece for the owner, plays the finish effect and yields nothing. If the piece
     *  cannot be forged, the materials are returned to the player or dropped above the bench. */
    private static ItemStack finish(ServerPlayer player, ServerLevel level, BlockPos pos,
                                    CraftSession session, int piece) {
        // A session owner wins over the acting player; the owner may be offline, leaving to null.
        UUID owner = session.owner() != null ? session.owner()
                : (player == null ? null : player.getUUID());
        ServerPlayer to = player != null ? player
                : (owner == null ? null : level.getServer().getPlayerList().getPlayer(owner));
        Component name = Component.translatable(
                "message.melmelix.r247eb.mark44.piece." + Mark44Pieces.NAMES[piece]);
        // When forging is refused the consumed materials are returned rather than lost.
        if (!Mark44Pieces.forge(level.getServer(), owner, piece)) {
            // already stored — hand the billed materials back.
            for (ItemStack back : session.materials()) {
                // Copied so the session's stacks stay unchanged; add can shrink the copy as it is
                // inserted.
                ItemStack copy = back.copy();
                // Drops above the bench when nobody can receive it, or when the inventory could
                // not take the whole stack.
                if (to != null) to.getInventory().add(copy);
                if (!copy.isEmpty())
                    Block.popResource(level, pos.above(), copy);
            }
            if (to != null) to.displayClientMessage(
                    Component.translatable("message.melmelix.r247eb.mark44.already_stored", name)
                            .withStyle(ChatFormatting.YELLOW), false);
            return ItemStack.EMPTY;
        }
        // effect at the piece's spot on the bench frame, or above the block centre without one
        var host = BenchHost.at(level, pos);
        var fr = host == null ? null : host.benchFrame();
        Vec3 m = fr != null
                ? fr.toWorld(-0.5, PICK_TOP[piece] * 0.5, PICK_Z[piece])
                : Vec3.atCenterOf(pos).add(0.0, 0.62, 0.0);
        level.sendParticles(ParticleTypes.CLOUD,
                m.x, m.y, m.z, 10, 0.3, 0.1, 0.3, 0.02);
        level.playSound(null, m.x, m.y, m.z,
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.BLOCKS, 1.0f, 0.7f);
        if (to != null) to.displayClientMessage(
                Component.translatable("message.melmelix.r269.mk44.forged", name)
                        .withStyle(ChatFormatting.GREEN), false);
        // The result is always empty; the piece is stored through Mark44Pieces.forge, not given as
        // an item.
        return ItemStack.EMPTY;
    }
}
