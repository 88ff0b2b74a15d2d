/*
 * Defines the custom network payloads for the hunt and connects them. When the mod bus fires
 * RegisterPayloadHandlersEvent, register binds each record's type and codec to a handler: five
 * payloads go from server to client and one goes from client to server. Server code calls the
 * package-private senders, which silently skip the send when the player or its connection is null.
 * Each receiving handler defers its work through enqueueWork instead of acting inside the handler
 * callback.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.CordsClient;
import com.melmelix.kolkata.client.HuntHud;
import com.melmelix.kolkata.client.HuntMarkers;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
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

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HuntNetwork {
    private HuntNetwork() {}

    /**
     * Three varints are written and read in the order mode, a, b. The decoder must mirror the
     * encoder exactly, or every later field is read from the wrong bytes.
     */
    public record Hud(int mode, int a, int b) implements CustomPacketPayload {
        public static final Type<Hud> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_hud"));
        public static final StreamCodec<FriendlyByteBuf, Hud> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.mode); buf.writeVarInt(m.a); buf.writeVarInt(m.b); },
                buf -> new Hud(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final int HUD_OFF = 0, HUD_HIDE = 1, HUD_HUNT = 2, HUD_LAB = 3, HUD_CHASE = 4, HUD_CORRIDOR = 5;
    public static final int HUNT_GLOVES_OPEN = 1, HUNT_GLOVES_TAKEN = 2;

    public record Qte(boolean on, boolean mine, float bar, float arcs, int left, String who) implements CustomPacketPayload {
        public static final Type<Qte> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_qte"));
        public static final StreamCodec<FriendlyByteBuf, Qte> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeBoolean(m.on); buf.writeBoolean(m.mine); buf.writeFloat(m.bar); buf.writeFloat(m.arcs);
                              // A null who is sent as an empty string, so the client never
                              // receives null. The 64-character limit is applied on both the write
                              // and the read side.
                              buf.writeVarInt(m.left); buf.writeUtf(m.who == null ? "" : m.who, 64); },
                buf -> new Qte(buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readUtf(64)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries a single count, but the server handler never reads n.
     */
    public record QtePress(int n) implements CustomPacketPayload {
        public static final Type<QtePress> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_press"));
        public static final StreamCodec<FriendlyByteBuf, QtePress> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.n), buf -> new QtePress(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Blackout(int mode, int ticks) implements CustomPacketPayload {
        public static final Type<Blackout> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_blackout"));
        public static final StreamCodec<FriendlyByteBuf, Blackout> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.mode); buf.writeVarInt(m.ticks); },
                buf -> new Blackout(buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public static final int BLACK_OFF = 0, BLACK_FALL = 1, BLACK_HOLD = 2;

    // flat array, four floats per mark, at most 64 marks
    public record Marks(float[] data) implements CustomPacketPayload {
        public static final Type<Marks> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_marks"));
        public static final StreamCodec<FriendlyByteBuf, Marks> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Only whole marks are sent, capped at 64. A 10-float array gives n = 2 and
                    // sends 8 floats, dropping the last two. A 300-float array gives n = 64 and
                    // sends 256.
                    int n = Math.min(64, m.data.length / 4);
                    buf.writeVarInt(n);
                    for (int i = 0; i < n * 4; i++) buf.writeFloat(m.data[i]);
                },
                buf -> {
                    // The reader applies the same 64 cap, so it allocates at most 256 floats
                    // whatever count arrives.
                    int n = Math.min(64, buf.readVarInt());
                    float[] d = new float[n * 4];
                    for (int i = 0; i < d.length; i++) d[i] = buf.readFloat();
                    return new Marks(d);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // beast id, up to 8 fired cord values, then stuck and broke counts
    public record Cords(int beast, int[] fired, int stuck, int broke) implements CustomPacketPayload {
        public static final Type<Cords> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_cords"));
        public static final StreamCodec<FriendlyByteBuf, Cords> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.beast);
                    // Only the first 8 fired values are sent. The length prefix is a varint, while
                    // each value and the stuck and broke counts are fixed 4-byte ints; the reader
                    // must follow the same layout.
                    int n = Math.min(8, m.fired.length);
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) buf.writeInt(m.fired[i]);
                    buf.writeInt(m.stuck);
                    buf.writeInt(m.broke);
                },
                buf -> {
                    int id = buf.readVarInt();
                    int n = Math.min(8, buf.readVarInt());
                    int[] f = new int[n];
                    for (int i = 0; i < n; i++) f[i] = buf.readInt();
                    return new Cords(id, f, buf.readInt(), buf.readInt());
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads, so it is the marker
        // to change whenever any codec layout here changes.
        PayloadRegistrar r = event.registrar("kolkata_hunt1");
        r.playToClient(Hud.TYPE, Hud.CODEC, (m, ctx) -> ctx.enqueueWork(() -> HuntHud.hud(m.mode, m.a, m.b)));
        r.playToClient(Qte.TYPE, Qte.CODEC, (m, ctx) -> ctx.enqueueWork(() -> HuntHud.qte(m.on, m.mine, m.bar, m.arcs, m.left, m.who)));
        r.playToClient(Marks.TYPE, Marks.CODEC,  (m, ctx) -> ctx.enqueueWork(() -> HuntMarkers.set(m.data)));
        r.playToClient(Blackout.TYPE, Blackout.CODEC, (m, ctx) -> ctx.enqueueWork(() -> HuntHud.blackout(m.mode, m.ticks)));
        r.playToClient(Cords.TYPE, Cords.CODEC, (m, ctx) -> ctx.enqueueWork(() -> CordsClient.set(m.beast, m.fired, m.stuck, m.broke)));
        // Presses arrive here. The instanceof check means a context without a server player does
        // nothing, and the press is handed to BeastHunt on the queued work, not in the callback
        // itself.
        r.playToServer(QtePress.TYPE, QtePress.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) BeastHunt.qtePress(p);
        }));
    }

    static void hud(ServerPlayer p, int mode, int extraA, int extraB) {
        if (p != null && p.connection != null)
            PacketDistributor.sendToPlayer(p, new Hud(mode, extraA, extraB));
    }

    static void qte(ServerPlayer p, boolean on, boolean mine, float bar, float arcs, int left, String who) {
        if (p != null && p.connection != null)
            PacketDistributor.sendToPlayer(p, new Qte(on, mine, bar, arcs, left, who));
    }

    static void marks(ServerPlayer p, java.util.List<float[]> marks) {
        if (p != null && p.connection != null) {
            // Copies the first four floats of each of at most 64 marks, so each array must hold at
            // least four floats or arraycopy throws. With 70 marks, d gets 256 floats and the last
            // six marks are dropped. With none, an empty payload is still sent.
            float[] d = new float[Math.min(64, marks.size()) * 4];
            for (int i = 0; i < d.length / 4; i++) System.arraycopy(marks.get(i), 0, d, i * 4, 4);
            PacketDistributor.sendToPlayer(p, new Marks(d));
        }
    }

    /**
     * fired is cloned so the payload keeps its own copy even if the caller changes its array
     * before the packet is encoded. A null fired array throws here.
     */
    static void cords(ServerPlayer p, int beast, int[] fired, int stuck, int broke) {
        if (p != null && p.connection != null)
            PacketDistributor.sendToPlayer(p, new Cords(beast, fired.clone(), stuck, broke));
    }

    static void blackout(ServerPlayer p, int mode, int ticks) {
        if (p != null && p.connection != null)
            PacketDistributor.sendToPlayer(p, new Blackout(mode, ticks));
    }

    /** client: key pressed */
    public static void sendPress() { PacketDistributor.sendToServer(new QtePress(1)); }
}
