/*
 * Defines the packets exchanged for ship interiors and registers their handlers. Four payloads go
 * from server to client: the hop phase, the cockpit view, an alert and a list of contacts. Each is
 * decoded, moved onto the main thread and handed to a static consumer that the client side
 * replaces. One payload, the turret trigger, goes from client to server and is forwarded to
 * InteriorTransfer.trigger for the sending player.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class InteriorNetwork {
    /** Hop phases and view kinds. */
    public static final int SPACE = 0, SKY = 1, NONE = 2;
    public static final int HATCH = 0, SEAT = 1, EJECT = 2;

    private InteriorNetwork() {}

    /** Server to client: interior hop phase. */
    public record Hop(int phase) implements CustomPacketPayload {
        public static final Type<Hop> TYPE = new Type<>(MelmeLixMod.id("ship_interior_hop"));
        /**
         * The phase travels as a variable-length int, so the small constants above take one byte
         * each.
         */
        public static final StreamCodec<ByteBuf, Hop> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Hop::phase, Hop::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- View flags and the client-held view state. ----

    /** Cockpit view state, 67 bytes. */
    public static final int F_ALERT = 1, F_COMBAT = 2, F_BOOST = 4, F_POWER = 8, F_PARKED = 16;
    public record View(int kind, double x, double y, double z, float yaw, float pitch,
                       int sky, int fog, float light, float vx, float vy, float vz,
                       float hull, float shield, int faults, int flags)
            implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(MelmeLixMod.id("ship_interior_view"));
        /**
         * Hand-written codec: decode must read fields in exactly the order encode writes them, so
         * a field added to the record needs the same position in both methods. Kind, faults and
         * flags are each written as a single byte.
         */
        public static final StreamCodec<ByteBuf, View> CODEC = new StreamCodec<>() {
            @Override public View decode(ByteBuf b) {
                // Kind is read as a signed byte while faults and flags are masked to 0..255.
                // Because writeByte keeps only the low eight bits, a faults value of 300 arrives
                // as 44.
                return new View(b.readByte(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readFloat(), b.readFloat(), b.readInt(), b.readInt(), b.readFloat(),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readByte() & 0xFF, b.readByte() & 0xFF);
            }
            @Override public void encode(ByteBuf b, View v) {
                b.writeByte(v.kind); b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
                b.writeFloat(v.yaw); b.writeFloat(v.pitch); b.writeInt(v.sky); b.writeInt(v.fog);
                b.writeFloat(v.light); b.writeFloat(v.vx); b.writeFloat(v.vy); b.writeFloat(v.vz);
                b.writeFloat(v.hull); b.writeFloat(v.shield); b.writeByte(v.faults); b.writeByte(v.flags);
            }
        };
        /** An empty view of kind {@code NONE}. */
        public static View none() {
            // All fields are zero except hull at 1 and shield at -1, and kind NONE goes over the
            // wire as the byte 2.
            return new View(NONE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1f, -1f, 0, 0);
        }
        /**
         * True when any bit of f is set in flags. For example, flags 12 with F_POWER gives true,
         * and with F_ALERT gives false.
         */
        public boolean flag(int f) { return (flags & f) != 0; }
        /**
         * Magnitude of the velocity components, e.g. (3, 4, 0) gives 5.
         */
        public double speed() { return Math.sqrt(vx * vx + vy * vy + vz * vz); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Alert(float strength, boolean shield) implements CustomPacketPayload {
        public static final Type<Alert> TYPE = new Type<>(MelmeLixMod.id("ship_interior_alert"));
        public static final StreamCodec<ByteBuf, Alert> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, Alert::strength, ByteBufCodecs.BOOL, Alert::shield, Alert::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final int C_SHIP = 0, C_HOSTILE = 1, C_HOSTILE_BIG = 2;
    /** Max contacts in one packet. */
    public static final int MAX_CONTACTS = 12;

    /**
     * Each contact is seven floats stored back to back in data starting at i*7, plus one kind
     * byte. So data must hold at least seven floats for every entry in kinds.
     */
    public record Contacts(float[] data, byte[] kinds) implements CustomPacketPayload {
        public static final Type<Contacts> TYPE = new Type<>(MelmeLixMod.id("ship_interior_contacts"));
        public static final StreamCodec<ByteBuf, Contacts> CODEC = new StreamCodec<>() {
            @Override public Contacts decode(ByteBuf b) {
                // The count byte is read unsigned and clamped to MAX_CONTACTS, so a decoded
                // payload never holds more than twelve contacts. Three contacts make 1 + 3*(1 +
                // 28) = 88 bytes.
                int n = Math.min(MAX_CONTACTS, b.readByte() & 0xFF);
                float[] d = new float[n * 7];
                byte[] k = new byte[n];
                for (int i = 0; i < n; i++) {
                    k[i] = b.readByte();
                    for (int j = 0; j < 7; j++) d[i * 7 + j] = b.readFloat();
                }
                return new Contacts(d, k);
            }
            @Override public void encode(ByteBuf b, Contacts c) {
                // Only the first MAX_CONTACTS contacts are written and extras are dropped, while
                // count() on the sending side still reports the full kinds length.
                int n = Math.min(MAX_CONTACTS, c.kinds.length);
                b.writeByte(n);
                for (int i = 0; i < n; i++) {
                    b.writeByte(c.kinds[i]);
                    for (int j = 0; j < 7; j++) b.writeFloat(c.data[i * 7 + j]);
                }
            }
        };
        public int count() { return kinds.length; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: turret trigger state. */
    public record Trigger(boolean down) implements CustomPacketPayload {
        public static final Type<Trigger> TYPE = new Type<>(MelmeLixMod.id("ship_turret_trigger"));
        public static final StreamCodec<ByteBuf, Trigger> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Trigger::down, Trigger::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- Client sinks, replaced from the client side. ----

    public static volatile java.util.function.Consumer<Hop> clientHop = p -> {};
    /**
     * The sinks are volatile so a replacement installed from the client side is seen by the queued
     * main-thread tasks below. Until then each is a no-op and incoming packets are ignored.
     */
    public static volatile java.util.function.Consumer<View> clientView = p -> {};
    public static volatile java.util.function.Consumer<Alert> clientAlert = p -> {};
    public static volatile java.util.function.Consumer<Contacts> clientContacts = p -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Both sides register their payloads under this version string and must agree on it.
            PayloadRegistrar r = event.registrar("ship_interiors2");
            // Payload handlers run off the main thread, so each payload is queued with
            // enqueueWork. The sink is read only when the task runs, which picks up its current
            // value.
            r.playToClient(Hop.TYPE, Hop.CODEC, (msg, ctx) ->
                    ctx.enqueueWork(() -> clientHop.accept(msg)));
            r.playToClient(View.TYPE, View.CODEC, (msg, ctx) ->
                    ctx.enqueueWork(() -> clientView.accept(msg)));
            r.playToClient(Alert.TYPE, Alert.CODEC, (msg, ctx) ->
                    ctx.enqueueWork(() -> clientAlert.accept(msg)));
            r.playToClient(Contacts.TYPE, Contacts.CODEC, (msg, ctx) ->
                    ctx.enqueueWork(() -> clientContacts.accept(msg)));
            r.playToServer(Trigger.TYPE, Trigger.CODEC, (msg, ctx) ->
                    ctx.enqueueWork(() -> {
                        // Only a server player is forwarded, and the pressed or released state is
                        // passed on unchanged for InteriorTransfer to act on.
                        if (ctx.player() instanceof ServerPlayer sp) InteriorTransfer.trigger(sp, msg.down());
                    }));
        }
    }
}
