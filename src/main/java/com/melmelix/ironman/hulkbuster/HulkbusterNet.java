/*
 * Defines the suit's custom network payloads and registers their handlers on the mod bus. Five
 * server-to-client payloads are decoded, moved onto the main thread and passed to the public
 * static Consumer fields, which do nothing until client code replaces them. The two
 * client-to-server payloads are acted on only when the sender is a ServerPlayer: controls go
 * straight to HulkbusterFlight, and app actions go through handleApp, which checks range and the
 * lab computer, does the research, print or hangar work, then replies with an AppState. The send
 * helpers choose the audience: trackers plus self, players near a point, or one player.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabDesktop;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Networking for Mark 44. Server → client carries pilot state, action events, FX,
 * grip state and app-state. Client → server carries the Tony armory app's requests
 * and pilot controls.
 */
public final class HulkbusterNet {

    /** Pilot data for {@code entityId}. */
    public record PilotPayload(int entityId, boolean piloting, float durability, float max,
                               int flags) implements CustomPacketPayload {
        /**
         * Bit within the flags field; the server fills flags from HulkbusterFlight.flags.
         */
        public static final int FLAG_FLYING = 1;

        public static final Type<PilotPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_pilot"));
        /**
         * Fields are written and read in this order (VarInt id, bool, two floats, VarInt flags),
         * so a new record component must go into the composite at the matching position.
         */
        public static final StreamCodec<FriendlyByteBuf, PilotPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PilotPayload::entityId,
                ByteBufCodecs.BOOL, PilotPayload::piloting,
                ByteBufCodecs.FLOAT, PilotPayload::durability,
                ByteBufCodecs.FLOAT, PilotPayload::max,
                ByteBufCodecs.VAR_INT, PilotPayload::flags,
                PilotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A weapon/bracing event for {@code entityId}'s suit (drives the client effects). */
    public record ActionPayload(int entityId, int action, float strength) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_action"));
        /**
         * The action value is the HulkbusterAction ordinal set by sendAction, so reordering that
         * enum changes what each number means to clients.
         */
        public static final StreamCodec<FriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ActionPayload::entityId,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.FLOAT, ActionPayload::strength,
                ActionPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A server-spawned effect between two points, sent to players nearby. */
    public record FxPayload(int kind, double ax, double ay, double az, double bx,
                            double by, double bz, float size) implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_fx"));
        /**
         * Encoded by hand: the writer and reader must keep the same order (kind, a's x/y/z, b's
         * x/y/z, size), or every later field is read from the wrong bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeVarInt(p.kind); buf.writeDouble(p.ax); buf.writeDouble(p.ay);
                            buf.writeDouble(p.az); buf.writeDouble(p.bx); buf.writeDouble(p.by);
                            buf.writeDouble(p.bz); buf.writeFloat(p.size); },
                        buf -> new FxPayload(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                buf.readFloat()));
        /**
         * a() and b() build a new Vec3 on every call from the stored coordinates.
         */
        public Vec3 a() { return new Vec3(ax, ay, az); }
        public Vec3 b() { return new Vec3(bx, by, bz); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // FX kinds.
    public static final int FX_REPULSOR = 0, FX_UNIBEAM = 1, FX_THRUST = 2, FX_SLAM = 3, FX_SPARKS = 4;
    /**
     * Passed as the kind in sendFx; clients tell effects apart only by this integer, so each kind
     * needs its own value.
     */
    public static final int FX_STEAM = 5, FX_CHARGE = 6;
    public static final int FX_CRATER = 7;
    public static final int FX_TAKEOFF = 8;

    // Hold modes.
    public static final int HOLD_NONE = 0, HOLD_GRIP = 1, HOLD_RIGHT = 2, HOLD_LEFT = 3,
            HOLD_TOP = 4, HOLD_PIN = 5;

    /** App state: flags, whether the lab computer is printing, whether it has power,
     * the hangar status, and a short "where" label. */
    public record AppState(BlockPos pos, int flags, boolean printing, boolean powered, int hangar,
                           String where) implements CustomPacketPayload {
        public static final Type<AppState> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_app_state"));
        /**
         * The where label is capped at 256 characters by stringUtf8(256), so a longer
         * HulkbusterHangar.detail cannot be encoded.
         */
        public static final StreamCodec<FriendlyByteBuf, AppState> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, AppState::pos,
                ByteBufCodecs.VAR_INT, AppState::flags,
                ByteBufCodecs.BOOL, AppState::printing,
                ByteBufCodecs.BOOL, AppState::powered,
                ByteBufCodecs.VAR_INT, AppState::hangar,
                ByteBufCodecs.stringUtf8(256), AppState::where,
                AppState::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** App request: an action at a lab computer (ask state, print, research, recall, deploy). */
    public record AppAction(BlockPos pos, int action) implements CustomPacketPayload {
        /**
         * handleApp has no branch for ASK, PRINT_GANTRY, PRINT_SUIT or RESEARCH_GANTRY; any action
         * it does not match only gets the AppState reply.
         */
        public static final int ASK = 0, PRINT_GANTRY = 1, PRINT_SUIT = 2,
                RESEARCH_GANTRY = 3, RESEARCH_SUIT = 4, RECALL = 5, DEPLOY = 6;
        /** Base for printing a suit piece: the piece index is {@code action - PRINT_PIECE}. */
        public static final int PRINT_PIECE = 10;
        public static final Type<AppAction> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_app_action"));
        public static final StreamCodec<FriendlyByteBuf, AppAction> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, AppAction::pos, ByteBufCodecs.VAR_INT, AppAction::action,
                AppAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Pilot control: toggle flight, or land. */
    public record ControlPayload(int action) implements CustomPacketPayload {
        /**
         * The action number is handed to HulkbusterFlight.control without any range check here.
         */
        public static final int TOGGLE_FLIGHT = 0, LAND = 1;
        public static final Type<ControlPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_control"));
        public static final StreamCodec<FriendlyByteBuf, ControlPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ControlPayload::action, ControlPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The Tony grip: tells the client how the pilot holds the grabbed entity. */
    public record HoldPayload(int pilotId, int entityId, int mode) implements CustomPacketPayload {
        /**
         * Both ids are entity network ids, so they resolve on the client only while it has those
         * entities loaded.
         */
        public static final Type<HoldPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_hold"));
        public static final StreamCodec<FriendlyByteBuf, HoldPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, HoldPayload::pilotId,
                ByteBufCodecs.VAR_INT, HoldPayload::entityId,
                ByteBufCodecs.VAR_INT, HoldPayload::mode,
                HoldPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client sinks; no-ops until real handlers are set. */
    public static java.util.function.Consumer<PilotPayload> pilot = p -> {};
    /**
     * These fields are read when each queued task runs on the client main thread, so a handler
     * swapped in later applies to every packet handled after that.
     */
    public static java.util.function.Consumer<ActionPayload> action = p -> {};
    public static java.util.function.Consumer<FxPayload> fx = p -> {};
    public static java.util.function.Consumer<AppState> appState = p -> {};
    public static java.util.function.Consumer<HoldPayload> hold = p -> {};

    private HulkbusterNet() {
    }

    /** Tells clients about the grip: who the pilot and grabbed entity are and the mode. */
    public static void sendHold(ServerPlayer pilot, Entity entity, int mode) {
        // The same payload goes to the pilot and its trackers, then to the grabbed entity's
        // trackers; a player tracking both receives it twice.
        HoldPayload p = new HoldPayload(pilot.getId(), entity.getId(), mode);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(pilot, p);
        if (!(entity instanceof ServerPlayer)) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, p);
        } else {
            // A grabbed player also gets the payload itself, as "AndSelf" includes that player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, p);
        }
    }

    /**
     * Adds the listener only; the payloads exist once the bus fires RegisterPayloadHandlersEvent,
     * so this must be called before that happens.
     */
    static void register(final IEventBus modBus) {
        modBus.addListener(HulkbusterNet::payloads);
    }

    private static void payloads(final RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string between client and server, so changing it keeps
        // mismatched builds from talking.
        PayloadRegistrar r = event.registrar("hulkbuster1");
        // Handlers run on the network thread; enqueueWork moves each sink call onto the main
        // thread, where game state can be touched.
        r.playToClient(PilotPayload.TYPE, PilotPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> pilot.accept(p)));
        r.playToClient(ActionPayload.TYPE, ActionPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> action.accept(p)));
        r.playToClient(FxPayload.TYPE, FxPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> fx.accept(p)));
        r.playToClient(AppState.TYPE, AppState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> appState.accept(p)));
        r.playToClient(HoldPayload.TYPE, HoldPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> hold.accept(p)));
        // ctx.player() is the sender; anything that is not a ServerPlayer is dropped without a
        // reply.
        r.playToServer(AppAction.TYPE, AppAction.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var player = ctx.player();
            if (player instanceof ServerPlayer sp) handleApp(sp, p);
        }));
        r.playToServer(ControlPayload.TYPE, ControlPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var player = ctx.player();
            if (player instanceof ServerPlayer sp) HulkbusterFlight.control(sp, p.action());
        }));
    }

    public static void sendAction(ServerPlayer player, HulkbusterAction a, float strength) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ActionPayload(player.getId(), a.ordinal(), strength));
    }

    public static void sendFx(ServerLevel level, int kind, Vec3 a, Vec3 b, float size) {
        // Only players within 80 blocks of point a receive it, with none excluded; a far end b
        // does not widen the audience.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, 80,
                new FxPayload(kind, a.x, a.y, a.z, b.x, b.y, b.z, size));
    }

    public static void sendPilot(ServerPlayer player, HulkbusterPilot.Data d) {
        // max is always sent as 6000, so a durability of 3000 reads as half on the client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PilotPayload(player.getId(), d.piloting(), d.durability(), 6000f,
                        HulkbusterFlight.flags(player)));
    }

    /** Syncs a pilot's suit to one watcher. */
    public static void sendPilotTo(ServerPlayer watcher, net.minecraft.world.entity.Entity player,
            HulkbusterPilot.Data d) {
        // Used for a single watcher; a suit wearer that is not a ServerPlayer gets flags 0 instead
        // of flight state.
        PacketDistributor.sendToPlayer(watcher,
                new PilotPayload(player.getId(), d.piloting(), d.durability(), 6000f,
                        player instanceof ServerPlayer sp ? HulkbusterFlight.flags(sp) : 0));
    }

    /** Handles the Tony armory app: ask for state or request a research/print/recall/deploy.
     * Validates the player and lab computer server-side; nothing here trusts the client. */
    private static void handleApp(ServerPlayer player, AppAction p) {
        BlockPos pos = p.pos();
        ServerLevel level = player.serverLevel();
        // The squared limit of 64 means 8 blocks from the block's centre: a player 9 blocks away
        // (81 > 64) is ignored and gets no AppState at all.
        if (player.isSpectator() || !level.isLoaded(pos) || player.distanceToSqr(pos.getCenter()) > 64
                || !(level.getBlockEntity(pos) instanceof LabComputerBlockEntity be)) return;

        // Migration and piece promotion run before every action, ASK included, so the reply
        // reflects the updated data.
        HulkbusterMigration.check(player);
        Mark44Pieces.promote(player);
        // Actions 10 to 13 map to pieces 0 to 3: action 12 gives piece 2 and prints sheet(2);
        // action 14 gives piece 4, fails the range test and, matching no other branch, only gets
        // the reply.
        int piece = p.action() - AppAction.PRINT_PIECE;
        if (piece >= 0 && piece < 4) {
            // If the player cannot print or the computer is unpowered, nothing is printed and no
            // message is shown, but the state reply is still sent.
            if (HulkbusterBill.printable(player, true) && LabComputers.powered(level, pos))
                print(player, be, Mark44Pieces.sheet(piece));
        } else if (p.action() == AppAction.RESEARCH_SUIT) {
            // had is read before research runs, so the success message shows only the first time
            // research completes.
            boolean had = HulkbusterBill.researched(player, true);
            String why = HulkbusterBill.research(player, true);
            // The reason string from research becomes the suffix of the translation key, as in
            // research_ followed by that reason.
            if (why != null) say(player, "message.melmelix.hulkbuster.research_" + why);
            else if (!had) say(player, "message.melmelix.hulkbuster.researched_suit");
        } else if (p.action() == AppAction.RECALL || p.action() == AppAction.DEPLOY) {
            // Without this flag the request is ignored and no state is sent back.
            if ((HulkbusterBill.flags(player) & 0x10) == 0) return;
            // The power check comes after the flag check, so a player without the flag never sees
            // the no-power message.
            if (!LabComputers.powered(level, pos)) {
                say(player, "message.melmelix.hulkbuster.hangar.no_power");
            } else if (p.action() == AppAction.RECALL) HulkbusterHangar.recall(player);
            else HulkbusterHangar.deploy(player);
        }

        // Built after the action ran, so printing, hangar state and flags show its result,
        // including a print that just started.
        PacketDistributor.sendToPlayer(player, new AppState(pos, HulkbusterBill.flags(player),
                be.printing(), LabComputers.powered(level, pos), HulkbusterHangar.state(player),
                HulkbusterHangar.detail(player)));
    }

    private static void print(ServerPlayer player, LabComputerBlockEntity be, ItemStack sheet) {
        // A busy printer stops the request before any paper check, so nothing is used.
        if (be.printing()) {
            say(player, "message.melmelix.lab_desktop.printer_busy");
            return;
        }
        var inv = player.getInventory();
        // Players with instabuild, as in creative mode, skip both the paper check and its removal.
        boolean free = player.getAbilities().instabuild;
        if (!free && LabDesktop.have(inv, Items.PAPER) < 1) {
            say(player, "message.melmelix.lab_desktop.needs_paper");
            return;
        }
        // Paper is taken only after startPrint succeeds, so a refused start costs nothing.
        if (!be.startPrint(player, sheet)) return;
        if (!free) {
            // Takes one sheet from the first slot holding paper, scanning slots in index order.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(Items.PAPER)) { inv.getItem(i).shrink(1); break; }
            }
            // Marks the inventory changed after the shrink.
            inv.setChanged();
        }
        // Sent with overlay false, so it appears in chat, unlike say, which uses the action bar.
        player.displayClientMessage(Component.translatable(
                "message.melmelix.hulkbuster.printing", sheet.getHoverName())
                .withStyle(ChatFormatting.GRAY), false);
    }

    private static void say(ServerPlayer player, String key) {
        // overlay true shows the gray message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }
}
