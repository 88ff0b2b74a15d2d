/*
 * Registers the quantum payloads and serves the lab computer's quantum app. Two packets go to the
 * client: bench contents are passed to BeltBench, and app state is passed to the replaceable
 * clientState hook. The only packet the server accepts, AppAction, is handled on the main thread.
 * It is dropped unless its position is a loaded lab computer within reach. Otherwise it may print
 * a blueprint or record the brief, and it is then answered with a fresh AppState. Printing needs
 * the blueprints unlocked, power, an idle printer and, for players without instabuild, one sheet
 * of paper.
 */
package com.melmelix.quantum.belt;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.quantum.QuantumStory;
import com.melmelix.quantum.story.AntManStory;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Packets for the quantum bench and the quantum app on the lab computer.
 *
 * Every app button is only a request; the server checks the computer's
 * position, range and power before acting, and replies with the app state.
 */
public final class BeltNetwork {

    private BeltNetwork() {}

    /** Client hook that receives the app state; does nothing until the client sets it. */
    public static Consumer<AppState> clientState = s -> {};

    /**
     * Called with the mod event bus; it also sets up BeltBench.
     */
    static void register(IEventBus modBus) {
        modBus.addListener(BeltNetwork::payloads);
        BeltBench.register();
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The client and the server must use the same version string for these payloads to be
        // accepted.
        PayloadRegistrar r = event.registrar("quantumbelt1");

        // Each handler hands its work to the main thread with enqueueWork rather than touching
        // game state on the network thread.
        r.playToClient(BenchSync.TYPE, BenchSync.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> BeltBench.receive(payload.pos(), payload.tag())));

        r.playToClient(AppState.TYPE, AppState.CODEC, (state, ctx) ->
                ctx.enqueueWork(() -> clientState.accept(state)));

        r.playToServer(AppAction.TYPE, AppAction.CODEC, (act, ctx) ->
                ctx.enqueueWork(() -> {
                    // Packets from anything other than a server player are ignored.
                    if (ctx.player() instanceof ServerPlayer sp) handle(sp, act);
                }));
    }

    // ── the gate ───────────────────────────────────────────────────────────

    /** Whether the quantum blueprints are open to this player. */
    public static boolean unlocked(ServerPlayer player) {
        return AntManStory.blueprintsOpen(player);
    }

    // ── the server side ────────────────────────────────────────────────────

    private static void handle(ServerPlayer player, AppAction p) {
        // Spectators and requests that fail these checks get no reply at all.
        BlockPos pos = p.pos();
        ServerLevel level = player.serverLevel();

        // The packet's position must be loaded, within reach, and actually a lab computer.
        if (player.isSpectator() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > 64
                || !(level.getBlockEntity(pos) instanceof LabComputerBlockEntity be))
            return;

        // 64 is a squared distance, so the computer must be within 8 blocks of the block's centre.
        switch (p.action()) {
            case AppAction.PRINT_DISC -> {
                // Unlock and power are checked again for each print, so a locked or unpowered
                // request still gets a reply but prints nothing.
                if (unlocked(player) && LabComputers.powered(level, pos))
                    print(player, be, new ItemStack(BeltRegistry.DISC_BLUEPRINT.get()));
            }
            case AppAction.PRINT_BELT -> {
                if (unlocked(player) && LabComputers.powered(level, pos))
                    print(player, be, new ItemStack(BeltRegistry.BELT_BLUEPRINT.get()));
            }
            // Remembered server-side that the brief has been heard.
            case AppAction.BRIEF_DONE -> QuantumStory.briefHeard(player);
            // ASK and unknown ids change nothing and only get the state reply.
            default -> {}
        }

        // The reply reflects the state after the action, so a print that started successfully
        // comes back with printing true.
        PacketDistributor.sendToPlayer(player, new AppState(pos, unlocked(player),
                be.printing(), LabComputers.powered(level, pos), QuantumStory.briefState(player)));
    }

    /**
     * The checks run in order: busy printer, then paper, then startPrint. Paper is taken only
     * after startPrint accepts, so a refused print costs nothing. Players with instabuild skip
     * both the paper check and the cost.
     */
    private static void print(ServerPlayer player, LabComputerBlockEntity be, ItemStack sheet) {
        if (be.printing()) {
            say(player, "message.melmelix.lab_desktop.printer_busy");
            return;
        }
        Inventory inv = player.getInventory();
        boolean free = player.getAbilities().instabuild;
        if (!free && LabDesktop.have(inv, Items.PAPER) < 1) {
            say(player, "message.melmelix.lab_desktop.needs_paper");
            return;
        }
        if (!be.startPrint(player, sheet)) return;
        if (!free) {
            // Takes a single sheet from the first inventory slot, counting from index 0, that
            // holds paper.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(Items.PAPER)) { inv.getItem(i).shrink(1); break; }
            }
            inv.setChanged();
        }
        // Passing false puts this message in chat, while say() passes true for the action bar.
        player.displayClientMessage(Component.translatable(
                "message.melmelix.quantum_app.printing", sheet.getHoverName())
                .withStyle(ChatFormatting.GRAY), false);
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }

    /** The bench's contents for the block at {@code pos}. */
    public record BenchSync(BlockPos pos, CompoundTag tag) implements CustomPacketPayload {

        public static final Type<BenchSync> TYPE =
                new Type<>(MelmeLixMod.id("quantum_bench_sync"));

        /**
         * Fields are written in the order position, then compound tag.
         */
        public static final StreamCodec<FriendlyByteBuf, BenchSync> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, BenchSync::pos,
                        ByteBufCodecs.COMPOUND_TAG, BenchSync::tag,
                        BenchSync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Everything the app renders, for the one computer it was opened from.
     * Sent in reply to every app action.
     */
    public record AppState(BlockPos pos, boolean unlocked, boolean printing, boolean powered, int brief)
            implements CustomPacketPayload {

        public static final Type<AppState> TYPE =
                new Type<>(MelmeLixMod.id("quantum_app_state"));

        /**
         * Field order must match the record's components; brief goes as a variable-length int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AppState> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, AppState::pos,
                        ByteBufCodecs.BOOL, AppState::unlocked,
                        ByteBufCodecs.BOOL, AppState::printing,
                        ByteBufCodecs.BOOL, AppState::powered,
                        ByteBufCodecs.VAR_INT, AppState::brief,
                        AppState::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A button press in the app, sent with the computer's position. */
    public record AppAction(BlockPos pos, int action) implements CustomPacketPayload {

        /** The app was opened — send the state, print nothing. */
        public static final int ASK = 0;
        /**
         * Prints the disc blueprint.
         */
        public static final int PRINT_DISC = 1;
        /**
         * Prints the belt blueprint.
         */
        public static final int PRINT_BELT = 2;
        /** The brief has been heard. */
        public static final int BRIEF_DONE = 3;

        public static final Type<AppAction> TYPE =
                new Type<>(MelmeLixMod.id("quantum_app_action"));

        /**
         * The position comes first, then the action id as a variable-length int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AppAction> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, AppAction::pos,
                        ByteBufCodecs.VAR_INT, AppAction::action,
                        AppAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
