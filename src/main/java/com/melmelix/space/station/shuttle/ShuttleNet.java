package com.melmelix.space.station.shuttle;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The sync channel for the shuttle: the player's access, beam and shuttle state pushed to the
 * client, and panel actions sent to the server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ShuttleNet {

    /**
     * Action codes sent by the client panel; the numbers travel over the wire, so changing them
     * breaks older clients.
     */
    public static final int REFRESH = 0;
    public static final int PRINT = 1;
    public static final int RECALL = 2;
    public static final int BEAM = 3;
    public static final int BEAM_UNLOCK = 4;
    public static final int HOME = 5;

    /**
     * Whether the client player has station access, as last pushed by the server.
     */
    public static volatile boolean clientAccess;
    /**
     * Whether the transport beam was granted.
     */
    public static volatile boolean clientBeam;
    /**
     * The client's current {@link ShuttleHangar} state code.
     */
    public static volatile int clientShuttle;
    /**
     * "x, y, z (dimension)" where the player's shuttle last parked - pushed alongside the state
     * (empty when none).
     */
    public static volatile String clientDetail = "";

    private ShuttleNet() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel version string; clients and servers with different versions will not
        // exchange these payloads.
        PayloadRegistrar r = event.registrar("shuttle1");
        r.playToClient(State.TYPE, State.CODEC, (State payload, IPayloadContext context) ->
                context.enqueueWork(() -> {
                    clientAccess = payload.access();
                    clientBeam = payload.beam();
                    clientShuttle = payload.shuttle();
                    clientDetail = payload.detail();
                }));
        r.playToServer(Action.TYPE, Action.CODEC, (Action payload, IPayloadContext context) ->
                context.enqueueWork(() -> {
                    // Only a server player can act, which keeps the handler off any other sender.
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player) {
                        ShuttleActions.handle(player, payload);
                    }
                }));
    }

    /**
     * Server -> client: the full state, always sent whole.
     */
    public record State(boolean access, boolean beam, int shuttle, String detail) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("shuttle_state"));
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, State::access,
                ByteBufCodecs.BOOL, State::beam,
                ByteBufCodecs.VAR_INT, State::shuttle,
                ByteBufCodecs.stringUtf8(128), State::detail,
                State::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server: a panel action at this block.
     *
     * @param pos    the block the player was using
     * @param source which panel sent it
     * @param action the action code: refresh, print, recall, beam...
     */
    public record Action(BlockPos pos, int source, int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(MelmeLixMod.id("shuttle_action"));
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.VAR_INT, Action::source,
                ByteBufCodecs.VAR_INT, Action::action,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Push a player their current state.
     */
    public static void send(ServerPlayer p) {
        // A player not yet connected, e.g. during early login, gets no packet.
        if (p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new State(StationAccess.has(p), StationAccess.beam(p),
                ShuttleHangar.state(p), ShuttleHangar.detail(p)));
    }
}
