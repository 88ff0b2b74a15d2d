/*
 * Decides whether a player may use the Gamma Unit blueprint app on a lab computer, and carries the
 * app's two network messages. Access is open to creative players or when story mode is off;
 * otherwise it needs the quest complete and a research tier of at least one under SCHEMATICS,
 * which sent() writes once. The client sends an AppAction with a computer position. The server
 * handles it on the main thread, checks the player and block, may start a print, and then replies
 * with an AppState. Client-side, AppState goes to the appState consumer, which does nothing until
 * something replaces it.
 */
package com.melmelix.ironman.workshop;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The Gamma Unit blueprint app on the lab computer.
 *
 *   - UNLOCKED: in creative or with story mode off always; otherwise once the quest
 *     the_suns_going_down is complete AND the schematics beat has been told.
 *   - PRINT: prints the blueprint sheet on a powered lab computer, using one paper
 *     unless the player can instabuild.
 */
public final class GammaUnitBlueprint {

    /**
     * Holds only static members, so it cannot be created.
     */
    private GammaUnitBlueprint() {}

    // == server logic ===============================================================

    private static boolean free(ServerPlayer p) { return p.isCreative() || StoryMode.off(p.server); }

    /**
     * Checked on its own, even for players who are free, so flags() can report quest progress
     * separately from access.
     */
    public static boolean questDone(ServerPlayer p) {
        return QuestProgress.complete(p, "the_suns_going_down");
    }

    /**
     * The schematics beat counts as told once its research tier is above zero; sent() sets it to
     * 1.
     */
    public static boolean talked(ServerPlayer p) {
        return SuitResearch.of(p).tier(SCHEMATICS) > 0;
    }

    /**
     * A null player or server gives false before free() reads p.server; creative or story-off
     * skips the quest and research checks entirely.
     */
    public static boolean unlocked(ServerPlayer p) {
        return p != null && p.server != null && (free(p) || (questDone(p) && talked(p)));
    }

    // ---- flags ----------------------------------------------------------------

    public static final int F_SHOWN  = 1;
    /**
     * Bit values are 1, 2 and 4, so a player with the quest done but neither told nor free gets
     * flags 2.
     */
    public static final int F_QUEST  = 1 << 1;
    public static final int F_TALKED = 1 << 2;

    /**
     * F_SHOWN follows unlocked(), not the other two bits: a creative player who has done neither
     * step still gets 1.
     */
    public static int flags(ServerPlayer p) {
        return (unlocked(p)  ? F_SHOWN  : 0)
             | (questDone(p) ? F_QUEST  : 0)
             | (talked(p)    ? F_TALKED : 0);
    }

    // ---- the beat -------------------------------------------------------------

    public static final String SCHEMATICS = "gamma_unit_schematics";

    /** The schematics cast lines, or null once they have been told. */
    public static String[] bannerBeat(ServerPlayer p) {
        // Builds a new array on each call; null means there is nothing left to play.
        if (talked(p)) return null;
        return new String[] {
            "cast.melmelix.kolkata_banner.schematics.1",
            "cast.melmelix.kolkata_banner.schematics.2",
            "cast.melmelix.kolkata_banner.schematics.3"
        };
    }

    /** Marks the schematics as told and announces the unlock. Idempotent. */
    public static void sent(ServerPlayer p) {
        // The guard makes repeat calls harmless: a player who has left or was already told gets no
        // second sound or message.
        if (p.hasDisconnected() || talked(p)) return;
        var level = p.level();
        // Writing tier 1 makes talked() true from now on, which also makes bannerBeat() return
        // null.
        SuitResearch.set(p.server, p.getUUID(), SuitResearch.of(p).withTier(SCHEMATICS, 1));
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.6F);
        p.sendSystemMessage(Component.translatable("message.melmelix.gamma_blueprint.unlocked")
            .withStyle(ChatFormatting.GREEN));
    }

    // == networking ==================================================================

    /** Server -> client: the app's current view. */
    public record AppState(BlockPos pos, int flags, boolean printing, boolean powered) implements CustomPacketPayload {
        public static final Type<AppState> TYPE =
            new Type<>(MelmeLixMod.id("gamma_unit_app_state"));
        /**
         * Fields go on the wire in this order (position, flags as a var-int, then the two
         * booleans), and the client decodes them in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, AppState> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AppState::pos,
            ByteBufCodecs.VAR_INT, AppState::flags,
            ByteBufCodecs.BOOL, AppState::printing,
            ByteBufCodecs.BOOL, AppState::powered,
            AppState::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: ASK or PRINT at a lab computer. */
    public record AppAction(BlockPos pos, int action) implements CustomPacketPayload {
        /**
         * Only PRINT has a server effect; ASK, or any other value, just gets the current state
         * sent back.
         */
        public static final int ASK = 0, PRINT = 1;
        public static final Type<AppAction> TYPE =
            new Type<>(MelmeLixMod.id("gamma_unit_app_action"));
        public static final StreamCodec<FriendlyByteBuf, AppAction> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AppAction::pos,
            ByteBufCodecs.VAR_INT, AppAction::action,
            AppAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client sinks ---------------------------------------------------------

    public static Consumer<AppState> appState = p -> {};

    // ---- registrar ------------------------------------------------------------

    static void register(IEventBus modBus) {
        modBus.addListener(GammaUnitBlueprint::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The string is the network version for this registrar's payloads.
        var r = event.registrar("gamma_unit1");
        // The handler is queued onto the client's main thread before the sink sees the state.
        r.playToClient(AppState.TYPE, AppState.CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> appState.accept(p)));
        r.playToServer(AppAction.TYPE, AppAction.CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> {
                var player = ctx.player();
                // Actions whose sender is not a server player are ignored.
                if (player instanceof ServerPlayer sp) handle(sp, p);
            }));
    }

    private static void handle(ServerPlayer player, AppAction p) {
        var pos = p.pos();
        ServerLevel level = player.serverLevel();
        // Spectators, unloaded positions, distances over 8 blocks (64 squared) and blocks without
        // a lab computer entity all return with no reply.
        if (player.isSpectator() || !level.isLoaded(pos) || player.distanceToSqr(pos.getCenter()) > 64
                || !(level.getBlockEntity(pos) instanceof LabComputerBlockEntity be)) return;
        // A locked player who sends PRINT gets no print and no message, but still receives the
        // state reply below.
        if (p.action() == AppAction.PRINT && unlocked(player)) {
            if (!LabComputers.powered(level, pos)) {
                say(player, "gui.melmelix.gamma_app.no_power");
            } else {
                print(player, be);
            }
        }
        // Printing and power are read after any print attempt, so the reply already shows a print
        // that has just started.
        PacketDistributor.sendToPlayer(player,
            new AppState(pos, flags(player), be.printing(), LabComputers.powered(level, pos)));
    }

    /** Prints the blueprint sheet, taking one paper unless the player can instabuild. */
    private static void print(ServerPlayer player, LabComputerBlockEntity be) {
        // Only one print runs at a time per computer.
        if (be.printing()) { say(player, "message.melmelix.lab_desktop.printer_busy"); return; }
        var inv = player.getInventory();
        // Players who can build instantly print for free and never need paper.
        boolean free = player.getAbilities().instabuild;
        // Paper is checked before printing starts, so a refused print takes nothing.
        if (!free && LabDesktop.have(inv, Items.PAPER) < 1) {
            say(player, "message.melmelix.factory.needs_paper"); return;
        }
        var sheet = new ItemStack(Workshop.GAMMA_UNIT_BLUEPRINT.get());
        // If the computer turns the print down, the method returns before any paper is taken or
        // message sent.
        if (!be.startPrint(player, sheet)) return;
        if (!free) {
            // Takes a single sheet from the first inventory slot that holds paper, in slot order.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(Items.PAPER)) {
                    inv.getItem(i).shrink(1); break;
                }
            }
            inv.setChanged();
        }
        // The false flag sends this to chat; say() instead uses the action bar.
        player.displayClientMessage(Component.translatable(
            "message.melmelix.hulkbuster.printing", sheet.getHoverName())
            .withStyle(ChatFormatting.GRAY), false);
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }
}
