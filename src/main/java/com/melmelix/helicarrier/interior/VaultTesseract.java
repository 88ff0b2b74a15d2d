package com.melmelix.helicarrier.interior;

import com.melmelix.MelmeLixMod;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HelicarrierLayout;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModItems;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.ModAdvancements;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The Tesseract in the helicarrier vault's case. The case position comes from the layout's vault
 * pedestal and is never taken from a packet: take() computes it, so a client cannot skip the reach check.
 *
 * Taking it is only possible in free-play; in story mode the player is told why the case stays shut.
 */
public final class VaultTesseract {
    /** Registry key for the taken Tesseract. */
    public static final String KEY = "vault_tesseract_taken";

    /** The case volume, above the vault pedestal. */
    public static final AABB CASE;

    static {
        int[] p = HelicarrierLayout.VAULT_PEDESTAL;
        // Spans the pedestal's x/z cell inset by 0.05 on each side, from one block above it up to
        // 3.2 above; a pedestal at (10, 64, 20) gives x 10.05 to 10.95 and y 65.0 to 67.2.
        CASE = new AABB(p[0] + 0.05, p[1] + 1.0, p[2] + 0.05, p[0] + 0.95, p[1] + 3.2, p[2] + 0.95);
    }

    /** Reach slack past block interaction range, so the whole case can be reached. */
    private static final double REACH_SLACK = 2.0;

    /** Client mirror of {@link #taken(MinecraftServer)}. */
    public static volatile boolean clientTaken;

    private VaultTesseract() {
    }

    /** The pedestal block, one under the case. */
    public static BlockPos pedestal() {
        int[] p = HelicarrierLayout.VAULT_PEDESTAL;
        return new BlockPos(p[0], p[1], p[2]);
    }

    /** Has it left the vault? */
    public static boolean taken(MinecraftServer server) {
        if (server == null) return false;
        // Either record counts as taken, so a Tesseract obtained through the milestone keeps the
        // case empty even with no registry entry.
        return ArtifactRegistry.get(server.overworld()).isPlaced(KEY)
                || Milestones.obtained(server, Milestones.Artifact.TESSERACT);
    }

    /** Who holds it - may be ""; falls back to the milestone's obtainer when the registry has no name. */
    public static String taker(MinecraftServer server) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(server.overworld()).find(KEY);
        String fromCase = e == null || e.holder == null ? "" : e.holder;
        // The registry name wins; the milestone's obtainer is used only when the registry has no
        // entry, no holder, or an empty holder.
        return fromCase.isEmpty() ? Milestones.obtainer(server, Milestones.Artifact.TESSERACT) : fromCase;
    }

    /** May this player take the Tesseract from the case at all? */
    public static boolean eligible(ServerPlayer player) {
        // Depends only on the server's story mode, not on the player; the chapter and flag checks
        // in take() only pick the message shown.
        return StoryMode.off(player.server);  // never eligible in story mode
    }

    private static Component goneLine(MinecraftServer server) {
        String who = taker(server);
        return who.isEmpty()
                ? Component.translatable("message.melmelix.vault_tesseract.gone")
                : Component.translatable("message.melmelix.vault_tesseract.gone_by", who);
    }

    /** Server-authoritative take. The position is ours; the reach check is vanilla's; the rest is the registry. */
    public static void take(ServerPlayer player) {
        // Spectators, players in other dimensions and null players are ignored without any
        // message.
        if (player == null || player.isSpectator() || !Helicarrier.isLevel(player.level())) return;
        // Measured from the eye to the case centre, so with a range of 4.5 the limit is 6.5 blocks
        // and the top of the 2.2-tall case stays in reach.
        if (player.getEyePosition().distanceTo(CASE.getCenter())
                > player.blockInteractionRange() + REACH_SLACK) return;

        MinecraftServer server = player.server;
        // Checked first, so a player reaching an empty case is told who has it rather than why it is sealed.
        if (taken(server)) {
            player.sendSystemMessage(goneLine(server).copy().withStyle(ChatFormatting.GRAY));
            return;
        }
        // Not eligible: explain why - chapter 3 not done, Tesseract stolen, in Asgard, or still sealed.
        if (!eligible(player)) {
            boolean ch3 = ChapterProgress.ch3Done(player);
            // Order matters: an unfinished chapter 3 hides every other reason, and stolen is
            // reported ahead of Asgard.
            String why = !ch3 ? "sealed"
                    : stolen(player) ? "stolen"
                    : inAsgard(player) ? "asgard" : "sealed_order";
            player.displayClientMessage(Component.translatable("message.melmelix.vault_tesseract." + why)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Check before granting, so a full inventory leaves the registry untouched.
        if (player.getInventory().getFreeSlot() < 0) {
            player.displayClientMessage(Component.translatable("message.melmelix.vault_tesseract.full"), true);
            return;
        }

        ItemStack shape = new ItemStack(ModItems.TESSERACT.get());
        // add() may shrink the stack it is given, so keep a copy of what was handed over.
        ItemStack gift = shape.copy();
        if (!player.getInventory().add(shape)) {
            player.displayClientMessage(Component.translatable("message.melmelix.vault_tesseract.full"), true);
            return;
        }

        // Records the pedestal and the player's current dimension, never a client-supplied
        // position.
        grant(player, gift, player.level().dimension(), pedestal());

        player.sendSystemMessage(Component.translatable("message.melmelix.vault_tesseract.taken")
                .withStyle(ChatFormatting.AQUA));
        // Played at the case centre with no excluded player, so the taker hears it too.
        player.serverLevel().playSound(null, CASE.getCenter().x, CASE.getCenter().y, CASE.getCenter().z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.7f, 1.4f);
    }

    /**
     * Grant, for callers that ran their own reach + inventory gate. Writes the registry entry, the
     * boss mark and the advancement for {@link #KEY}.
     */
    public static void grant(ServerPlayer player, ItemStack stone, ResourceKey<Level> level, BlockPos pos) {
        MinecraftServer server = player.server;
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        registry.placed(KEY, level, pos);
        registry.heldBy(KEY, player.getGameProfile().getName());

        // Mark the Tesseract boss as defeated if it is not already.
        if (!Milestones.bossDown(server, Milestones.Artifact.TESSERACT)) {
            Milestones.bossDefeated(server, Milestones.Artifact.TESSERACT);
        }
        Milestones.pickedUp(player, stone);
        ModAdvancements.award(player, "stone_space");

        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 0.8f);
        syncAll(server);
    }

    /** Tells the player whether the Tesseract is still waiting in the case or already taken. */
    public static void chapterDone(MinecraftServer server, UUID playerId) {
        // Returns quietly when the server is null or the player is offline.
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        Component line = taken(server) ? goneLine(server)
                : Component.translatable("message.melmelix.vault_tesseract.waiting");
        player.sendSystemMessage(line.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Admin reset: forgets the registry entry and reopens the Tesseract milestone. */
    public static void reset(MinecraftServer server) {
        // Clears both records that taken() reads, so the case counts as full again afterwards.
        ArtifactRegistry.get(server.overworld()).forget(KEY);
        Milestones.reopen(server, Milestones.Artifact.TESSERACT);
        syncAll(server);
    }

    /** Story mode, the stolen flag set and the recovery flag not yet set. */
    public static boolean stolen(ServerPlayer player) {
        long f2 = ChapterProgress.flags2(player);
        // Only true in story mode, and only while the first bit is set and the second is clear.
        return StoryMode.on(player.server)
                && (f2 & 0x100000000L) != 0L && (f2 & 0x40000000000L) == 0L;
    }

    public static boolean inAsgard(ServerPlayer player) {
        // Only true in story mode, and only once chapter 4 is done.
        return StoryMode.on(player.server) && ChapterProgress.ch4Done(player);
    }

    // -- networking -------------------------------------------------------------------------------------

    public record State(boolean taken) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("vault_tesseract_state"));
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, m) -> b.writeBoolean(m.taken),
                b -> new State(b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A take request; the server decides everything from its own state. */
    public record Take(int n) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Take> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("vault_tesseract_take"));
        public static final StreamCodec<FriendlyByteBuf, Take> CODEC = StreamCodec.of(
                (b, m) -> b.writeVarInt(m.n),
                b -> new Take(b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar version string must match on both sides, or the payloads will not be
            // accepted.
            PayloadRegistrar r = event.registrar("vault_tesseract1");
            r.playToClient(State.TYPE, State.CODEC,
                    (m, ctx) -> ctx.enqueueWork(() -> clientTaken = m.taken()));
            r.playToServer(Take.TYPE, Take.CODEC,
                    (m, ctx) -> ctx.enqueueWork(() -> {
                        // Ignores the payload contents and uses only the sending player.
                        if (ctx.player() instanceof ServerPlayer player) take(player);
                    }));
        }
    }

    @EventBusSubscriber(modid = "melmelix")
    public static final class Login {
        private Login() {
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) sync(player);
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            // Synced only on entering the helicarrier level, the only place take() is allowed.
            if (event.getEntity() instanceof ServerPlayer player && Helicarrier.isLevel(player.level())) sync(player);
        }
    }

    public static void sync(ServerPlayer player) {
        // Skips players without a connection, such as ones still logging in.
        if (player != null && player.connection != null) {
            PacketDistributor.sendToPlayer(player, new State(taken(player.server)));
        }
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }

    /** Client side: asks the server to take the Tesseract. */
    public static void sendTake() {
        PacketDistributor.sendToServer(new Take(1));
    }
}
