/*
 * Defines the two poker payloads and wires their handlers. The server sends ToClient messages
 * through open, hand and close, and the client passes each one to PokerClient.receive on its main
 * thread. The client sends ToServer actions, and the server passes them, again on its main thread,
 * to PokerTables.act for the player who sent them. The kind field picks one of OPEN, HAND or
 * CLOSE, and fields a kind does not use are sent as -1, an empty list or 0.
 */
package com.melmelix.knowhere.casino.poker;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.poker.client.PokerClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Poker packets between the server's tables and the seated players' clients. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class PokerNetwork {
    private PokerNetwork() {}

    /**
     * These are the kind values that open, hand and close write into ToClient.
     */
    public static final int OPEN = 0, HAND = 1, CLOSE = 2;

    /** Server to client: open (seat a player), hand (refresh their cards), close (let them go). */
    public record ToClient(int kind, int table, int entity, int seat, List<Integer> cards, int hand)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ToClient> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("poker_to_client"));
        /**
         * The order of fields in the codec is the wire order. ByteBufCodecs.list(8) caps the card
         * list at eight entries, so the codec rejects a longer list.
         */
        public static final StreamCodec<FriendlyByteBuf, ToClient> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ToClient::kind,
                ByteBufCodecs.VAR_INT, ToClient::table,
                ByteBufCodecs.VAR_INT, ToClient::entity,
                ByteBufCodecs.VAR_INT, ToClient::seat,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), ToClient::cards,
                ByteBufCodecs.VAR_INT, ToClient::hand,
                ToClient::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: an action with its amount, and the redraw mask for a discard. */
    public record ToServer(int table, int action, long amount, int mask) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ToServer> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("poker_to_server"));
        /**
         * The amount is sent as a VAR_LONG. PokerTables.act reads the mask only for action 4, the
         * discard.
         */
        public static final StreamCodec<FriendlyByteBuf, ToServer> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ToServer::table,
                ByteBufCodecs.VAR_INT, ToServer::action,
                ByteBufCodecs.VAR_LONG, ToServer::amount,
                ByteBufCodecs.VAR_INT, ToServer::mask,
                ToServer::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under the network version string "poker1".
        PayloadRegistrar r = event.registrar("poker1");
        // enqueueWork runs the handler on the game thread rather than the network thread, so
        // client-side poker state is only touched from that thread.
        r.playToClient(ToClient.TYPE, ToClient.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> PokerClient.receive(msg)));
        r.playToServer(ToServer.TYPE, ToServer.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            // Only a server player can act. The table, action, amount and mask all come from the
            // client, and PokerTables.act looks up the session and seat before using them.
            if (ctx.player() instanceof ServerPlayer p) {
                PokerTables.act(p, msg.table(), msg.action(), msg.amount(), msg.mask());
            }
        }));
    }

    public static void open(ServerPlayer p, int table, int entity, int seat) {
        PacketDistributor.sendToPlayer(p, new ToClient(OPEN, table, entity, seat, List.of(), 0));
    }

    public static void hand(ServerPlayer p, int table, int[] cards, int hand) {
        // The card ints are boxed into a list to fit the codec. The entity and seat fields are -1
        // because only OPEN fills them.
        List<Integer> c = new ArrayList<>();
        for (int x : cards) c.add(x);
        PacketDistributor.sendToPlayer(p, new ToClient(HAND, table, -1, -1, c, hand));
    }

    public static void close(ServerPlayer p, int table) {
        PacketDistributor.sendToPlayer(p, new ToClient(CLOSE, table, -1, -1, List.of(), 0));
    }
}
