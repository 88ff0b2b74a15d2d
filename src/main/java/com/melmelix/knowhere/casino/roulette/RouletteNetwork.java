/*
 * Defines the roulette wire protocol between server and client. The mod bus registers three
 * payloads here: a full state snapshot and an open-screen signal sent to clients, and a seat
 * action sent to the server. Each handler defers its work through enqueueWork. Server code pushes
 * messages with send and open, and incoming actions go to RouletteTable.action only when the
 * sender is a server player. StateMsg has its own codec, which shifts -1 sentinels up by one,
 * writes negative seat amounts as zero and limits list lengths on read.
 */
package com.melmelix.knowhere.casino.roulette;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.roulette.client.RouletteClient;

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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Roulette networking - the payloads plus the phase and action kinds the
 * protocol speaks.<p>
 *
 * {@link StateMsg} carries the whole wheel at once: phase, the shared spin
 * clock, the result history, the seats and the pending bets.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class RouletteNetwork {

    private RouletteNetwork() {}

    /** Handlers run their work on the main thread. */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("roulette1");
        // A state snapshot is handed whole to RouletteClient.state, and the open payload just
        // calls RouletteClient.open.
        r.playToClient(StateMsg.TYPE, StateMsg.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> RouletteClient.state(msg)));
        r.playToClient(OpenMsg.TYPE, OpenMsg.CODEC, (msg, ctx) ->
                ctx.enqueueWork(RouletteClient::open));
        r.playToServer(ActionMsg.TYPE, ActionMsg.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    // Only a server-side player gets through; any other context drops the action
                    // silently.
                    if (ctx.player() instanceof ServerPlayer p) {
                        // Spot and chip arrive unchecked, and RouletteTable.action decides whether
                        // the sender's session is a roulette table at all.
                        RouletteTable.action(p, msg.action(), msg.spot(), msg.chip());
                    }
                }));
    }

    /**
     * Sends to one player, because each snapshot holds that viewer's own seat index;
     * RouletteTable.broadcast calls this once per nearby player.
     */
    public static void send(ServerPlayer p, StateMsg msg) {
        PacketDistributor.sendToPlayer(p, msg);
    }

    public static void open(ServerPlayer p) {
        // The table number is always written as 0.
        PacketDistributor.sendToPlayer(p, new OpenMsg(0));
    }

    // ---- roulette protocol vocabulary ----

    public static final int IDLE = 0;
    /**
     * Values of StateMsg.phase; IDLE is what RouletteTable.state sends when no game is running.
     */
    public static final int BETTING = 1;
    public static final int SPINNING = 2;
    public static final int RESULT = 3;

    /**
     * Values of ActionMsg.action; RouletteTable.action handles LEAVE itself and forwards every
     * other code to the running game.
     */
    public static final int PLACE = 0;
    public static final int UNDO = 1;
    public static final int CLEAR = 2;
    public static final int REBET = 3;
    public static final int READY = 4;
    public static final int LEAVE = 5;

    /** One seat as the client needs it. */
    public record SeatView(int kind, String name, long chips, boolean ready, long staked, long won) {}

    /**
     * Carries a single VarInt table number.
     */
    public record OpenMsg(int table) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenMsg> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("roulette_open"));
        public static final StreamCodec<FriendlyByteBuf, OpenMsg> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, OpenMsg::table, OpenMsg::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Three VarInts, in the order they are listed in the codec; that order is the wire order on
     * both sides.
     */
    public record ActionMsg(int action, int spot, int chip) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionMsg> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("roulette_action"));
        public static final StreamCodec<FriendlyByteBuf, ActionMsg> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ActionMsg::action,
                ByteBufCodecs.VAR_INT, ActionMsg::spot,
                ByteBufCodecs.VAR_INT, ActionMsg::chip,
                ActionMsg::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Everything the client renders, in one packet - phase, the shared
     * spin clock, the result history, the chip denominations, the seats
     * and the pending bets.
     */
    public record StateMsg(int phase, long phaseStart, int betTicks, int round,
                           int seed, int result, long spinStart, float offset,
                           List<Integer> history, List<Integer> values,
                           List<SeatView> seats, List<Integer> bets, int you) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StateMsg> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("roulette_state"));
        /**
         * The record has thirteen components, so it is written and read by hand, and write and
         * read must keep exactly the same field order.
         */
        public static final StreamCodec<FriendlyByteBuf, StateMsg> CODEC = StreamCodec.of(
                (buf, msg) -> write(buf, msg),
                buf -> read(buf));

        private static void write(FriendlyByteBuf b, StateMsg m) {
            b.writeVarInt(m.phase);
            b.writeVarLong(m.phaseStart);
            b.writeVarInt(m.betTicks);
            b.writeVarInt(m.round);
            b.writeVarInt(m.seed);
            // A negative VarInt takes five bytes, while the shifted sentinel fits in one.
            b.writeVarInt(m.result + 1);        // -1 = none -> 0
            // The same shift applied to the long spin start, so a parked clock of -1 goes out as
            // 0.
            b.writeVarLong(m.spinStart + 1L);
            b.writeFloat(m.offset);
            ints(b, m.history);
            ints(b, m.values);
            b.writeVarInt(m.seats.size());
            for (SeatView s : m.seats) {
                b.writeVarInt(s.kind());
                // writeUtf throws if the name is longer than 64 characters, which aborts the whole
                // packet.
                b.writeUtf(s.name(), 64);
                // Chips, stake and winnings are read back unchanged, so clamping here is what
                // keeps a negative amount from reaching the client.
                b.writeVarLong(Math.max(0, s.chips()));
                b.writeBoolean(s.ready());
                b.writeVarLong(Math.max(0, s.staked()));
                b.writeVarLong(Math.max(0, s.won()));
            }
            ints(b, m.bets);
            b.writeVarInt(m.you + 1);           // -1 -> 0
        }

        /**
         * Mirrors write field for field and undoes the +1 shifts on result, spinStart and you.
         */
        private static StateMsg read(FriendlyByteBuf b) {
            int phase = b.readVarInt();
            long phaseStart = b.readVarLong();
            int betTicks = b.readVarInt();
            int round = b.readVarInt();
            int seed = b.readVarInt();
            int result = b.readVarInt() - 1;
            long spinStart = b.readVarLong() - 1L;
            float offset = b.readFloat();
            // Each list has its own cap: 64 history entries, 16 chip values and 16384 bet ints; a
            // larger count throws before anything is allocated.
            List<Integer> history = ints(b, 64);
            List<Integer> values = ints(b, 16);
            // The seat count is clamped to 16 rather than rejected.
            int n = Math.min(16, b.readVarInt());
            List<SeatView> seats = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                seats.add(new SeatView(b.readVarInt(), b.readUtf(64), b.readVarLong(),
                        b.readBoolean(), b.readVarLong(), b.readVarLong()));
            }
            List<Integer> bets = ints(b, 16384);
            int you = b.readVarInt() - 1;
            return new StateMsg(phase, phaseStart, betTicks, round, seed, result, spinStart,
                    offset, history, values, seats, bets, you);
        }

        /**
         * Writer side of the list format: the count, then each value as a VarInt.
         */
        private static void ints(FriendlyByteBuf b, List<Integer> list) {
            b.writeVarInt(list.size());
            for (int v : list) b.writeVarInt(v);
        }

        private static List<Integer> ints(FriendlyByteBuf b, int max) {
            int n = b.readVarInt();
            // A negative count is rejected as well; for example, a values count of 20 exceeds the
            // cap of 16 and throws.
            if (n < 0 || n > max) throw new IllegalArgumentException("roulette: list too long");
            List<Integer> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(b.readVarInt());
            return out;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
