/*
 * Coordinates five crafting minigames between server and client. open records what the server
 * expects from each player (game kind, block position, start tick) and sends an Open packet. The
 * client screen later reports the outcome with a Done packet. done accepts a report only if it
 * matches that record, is at most five minutes old, and comes from within eight blocks. It then
 * counts the play toward learning and triggers the effect on the block entity at that position.
 * Learning is tracked as up to three numbered chapter marks per game, and a learned game may be
 * skipped.
 */
package com.melmelix.ironman.cave;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.cave.client.CraftGameScreen;
import com.melmelix.ironman.workshop.BustedRadioBlock;
import com.melmelix.ironman.workshop.JerichoMissileBlockEntity;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlockEntity;
import com.melmelix.ironman.workshop.ScavengeBlockEntity;
import com.melmelix.story.ChapterProgress;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Crafting minihry — pět her. Server si pamatuje, kterou hru u kterého bloku
 * čeká; po dohrání (nebo přeskočení naučené hry) pustí efekt na blok.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class CraftGames {

    /**
     * Game kinds index NAMES, and index 0 is unused. A kind outside 1..5 would make mark throw.
     */
    public static final int PRY = 1;
    public static final int STRIP = 2;
    public static final int HOUSING = 3;
    public static final int WELD = 4;
    public static final int FIT = 5;
    private static final String[] NAMES = {"", "pry", "strip", "housing", "weld", "fit"};

    /**
     * 20 ticks × 60 × 5 = 6000 ticks, which is five minutes at the standard 20 ticks per second.
     */
    private static final long PENDING_MAX = 20 * 60 * 5;
    /**
     * Holds one pending game per player UUID. A later open overwrites the earlier record.
     */
    private static final java.util.Map<java.util.UUID, Pending> PENDING =
        new java.util.HashMap<>();

    /** kolik uhraných her znamená "naučen" (pak jde hra přeskočit). */
    public static final int TO_LEARN = 3;

    private CraftGames() {}

    static void clear() {
        PENDING.clear();
    }

    /**
     * For example, mark(PRY, 1) is "moi.craft.pry", and mark(PRY, 3) is "moi.craft.pry.3".
     */
    private static String mark(int k, int n) {
        return "moi.craft." + NAMES[k] + (n <= 1 ? "" : "." + n);
    }

    /** má hráč hru naučenou? */
    public static boolean learned(ServerPlayer p, int k) {
        // Only the TO_LEARN-th mark is checked. played sets marks in order, so that mark is
        // reached last.
        return ChapterProgress.hasMark(p, mark(k, TO_LEARN));
    }

    /** uhraná hra: nastaví první ještě nenastavenou značku. */
    private static void played(ServerPlayer p, int k) {
        // Marks 1..3 are tried in order, and the loop stops at the first setMark call that returns
        // true. Once no call returns true, further plays change nothing.
        for (int n = 1; n <= TO_LEARN; n++) {
            if (ChapterProgress.setMark(p, mark(k, n))) return;
        }
    }

    /** shift-klik s naučenou hrou ji přeskočí. */
    public static boolean quick(ServerPlayer p, int k) {
        // Skipping needs both a held shift key and a learned game.
        return p.isShiftKeyDown() && learned(p, k);
    }

    // ── otevření ──

    public static void open(ServerPlayer p, int kind, BlockPos pos, int variant) {
        // The immutable copy keeps the stored position fixed if the caller's position object is
        // mutable. The learned flag tells the client whether skipping is allowed.
        PENDING.put(p.getUUID(), new Pending(kind, pos.immutable(), p.server.getTickCount()));
        PacketDistributor.sendToPlayer(p, new Open(kind, pos, variant,
            learned(p, kind)), new CustomPacketPayload[0]);
    }

    // ── výsledek (server ověří a pustí efekt přes owner-blok) ──

    static void done(ServerPlayer p, int kind, BlockPos pos, boolean skipped) {
        // A report is rejected if there is no pending game, the kind or position differs, it is
        // older than PENDING_MAX, or the player is more than 8 blocks (64 squared) from the block
        // centre. A rejected report leaves the pending record in place.
        Pending pend = PENDING.get(p.getUUID());
        if (pend == null || pend.kind != kind || !pend.pos.equals(pos)
                || p.server.getTickCount() - pend.at > PENDING_MAX
                || p.distanceToSqr(Vec3.atCenterOf(pos)) > 64) return;
        // skip bez naučení neplatí.
        if (skipped && !learned(p, kind)) return;
        // The record is removed before the effect runs, so a repeated Done packet finds nothing
        // pending and is ignored.
        PENDING.remove(p.getUUID());
        // Skipped games do not count toward learning.
        if (!skipped) played(p, kind);
        var be = p.serverLevel().getBlockEntity(pos);
        switch (kind) {
            case PRY -> {
                if (be instanceof JerichoMissileBlockEntity m) m.pried(p);
            }
            case STRIP -> {
                // Stripping needs both a scavenge block entity and a BustedRadioBlock at the
                // position.
                if (be instanceof ScavengeBlockEntity s
                        && p.serverLevel().getBlockState(pos).getBlock()
                               instanceof BustedRadioBlock)
                    s.stripped(p);
            }
            // Any other kind falls through here, but only a kind that matched the pending record
            // reaches this point.
            default -> {   // housing/weld/fit
                if (be instanceof MakeshiftWorkbenchBlockEntity b)
                    b.gameDone(p, kind, skipped);
            }
        }
    }

    /** konec hry — klient hlásí výsledek (skipped = shift-klik přes naučené). */
    public static void sendDone(int kind, BlockPos pos, boolean skipped) {
        PacketDistributor.sendToServer(new Done(kind, pos, skipped), new CustomPacketPayload[0]);
    }

    // ── síť ──

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar takes "cave_craft_r107" as the version string for both payloads.
        PayloadRegistrar r = event.registrar("cave_craft_r107");
        r.playToClient(Open.TYPE, Open.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
            CraftGameScreen.open(m)));
        // Reports from a non-server player are ignored. Both handlers run their work on the main
        // thread through enqueueWork.
        r.playToServer(Done.TYPE, Done.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p)
                done(p, m.kind(), m.pos(), m.skipped());
        }));
    }

    /** server: kterou hru z jakého bloku čekáme. */
    private record Pending(int kind, BlockPos pos, long at) {}

    public record Open(int kind, BlockPos pos, int variant, boolean skippable)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("cave_craft_open"));
        /**
         * Writes kind, position, variant and skippable in this order, and the reader reads the
         * same order. The two sides must change together.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> CODEC =
            StreamCodec.of((b, m) -> {
                b.writeVarInt(m.kind); b.writeBlockPos(m.pos); b.writeVarInt(m.variant);
                b.writeBoolean(m.skippable);
            }, b -> new Open(b.readVarInt(), b.readBlockPos(), b.readVarInt(), b.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Done(int kind, BlockPos pos, boolean skipped) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Done> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("cave_craft_done"));
        /**
         * The wire order is kind, position, skipped, and both sides of the codec must stay in
         * sync.
         */
        public static final StreamCodec<FriendlyByteBuf, Done> CODEC =
            StreamCodec.of((b, m) -> {
                b.writeVarInt(m.kind); b.writeBlockPos(m.pos); b.writeBoolean(m.skipped);
            }, b -> new Done(b.readVarInt(), b.readBlockPos(), b.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
