package com.melmelix.ironman.suitfx;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.suit.ArcReactorColour;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Each suited player's current arc-reactor colour.
 *
 * A colour is <em>reported</em> by the wearer's own client, stored by the
 * server with its alpha stripped, and <em>relayed</em> to every client.
 *
 * A client resolving a remote wearer either sees the relayed colour or falls
 * back to {@link #DEFAULT} — no caller has to care which.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitEnergy {

    /** Fallback colour when none is known. */
    public static final int DEFAULT = 0x59BFFF;

    /**
     * Keyed by player id and shared by the network, tick and render threads, hence the concurrent
     * map. On the server it holds reported colours; on a client it holds relayed ones.
     */
    private static final Map<UUID, Integer> COLOURS = new ConcurrentHashMap<>();

    /** The local player's id. Installed by the client. */
    private static Supplier<UUID> localId = () -> null;

    private SuitEnergy() {}

    public static int colour(Player player) {
        return player == null ? DEFAULT : colour(player.getUUID());
    }

    /**
     * The local wearer reads the live colour, everyone else reads the table,
     * an unknown player reads default.
     */
    public static int colour(UUID player) {
        if (player == null) return DEFAULT;
        // The local wearer never waits on a round trip, so a colour change shows on their own suit
        // at once, even before the server has echoed it.
        if (player.equals(localId.get())) return ArcReactorColour.colour();
        Integer colour = COLOURS.get(player);
        return colour == null ? DEFAULT : colour;
    }

    /** The same hue pushed toward white. */
    public static int core(int colour) {
        float[] c = rgb(colour);
        // Each channel is mapped into [0.78, 1], so even black comes out light grey. Pure blue
        // 0x0000FF gives 198, 198, 255, which is 0xC6C6FF.
        return pack(0.78F + 0.22F * c[0], 0.78F + 0.22F * c[1], 0.78F + 0.22F * c[2]);
    }

    /** @return the colour with its alpha stripped, for use as a light tint. */
    public static int glow(int colour) {
        return colour & 0xFFFFFF;
    }

    /** The colour darkened to 55 %. */
    public static int dim(int colour) {
        float[] c = rgb(colour);
        return pack(c[0] * 0.55F, c[1] * 0.55F, c[2] * 0.55F);
    }

    public static int core(Player player) { return core(colour(player)); }
    public static int glow(Player player) { return glow(colour(player)); }
    public static int dim(Player player) { return dim(colour(player)); }

    /** Unpacks an RGB colour to a normalised array. */
    public static float[] rgb(int colour) {
        return new float[] {
            ((colour >> 16) & 0xFF) / 255.0F,
            ((colour >> 8) & 0xFF) / 255.0F,
            (colour & 0xFF) / 255.0F
        };
    }

    /** Unpacks an RGB colour plus an alpha to a normalised array. */
    public static float[] rgba(int colour, float alpha) {
        float[] c = rgb(colour);
        return new float[] { c[0], c[1], c[2], alpha };
    }

    /**
     * An ARGB int — the alpha channel Minecraft's GUI and render types read —
     * from an RGB colour and a coverage in {@code [0, 1]}.
     */
    public static int argb(int colour, float coverage) {
        // The cast truncates, so a coverage of 0.5 gives alpha 127, not 128. Anything outside [0,
        // 1] is clamped rather than wrapping into the colour bits.
        int alpha = Mth.clamp((int) (coverage * 255.0F), 0, 255);
        return (alpha << 24) | (colour & 0xFFFFFF);
    }

    /** Linear blend between two colours, {@code t} in {@code [0, 1]}. */
    public static int mix(int from, int to, float t) {
        float[] a = rgb(from);
        float[] b = rgb(to);
        return pack(Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2]));
    }

    /**
     * Each channel truncates toward zero and clamps to 0..255, so lerp or scale results slightly
     * out of range cannot bleed into neighbouring bytes.
     */
    private static int pack(float r, float g, float b) {
        return (Mth.clamp((int) (r * 255.0F), 0, 255) << 16)
                | (Mth.clamp((int) (g * 255.0F), 0, 255) << 8)
                | Mth.clamp((int) (b * 255.0F), 0, 255);
    }

    /** Client -&gt; server: this is my wearer's colour. */
    public record Report(int rgb) implements CustomPacketPayload {
        public static final Type<Report> TYPE = new Type<>(MelmeLixMod.id("suit_energy_report"));
        public static final StreamCodec<FriendlyByteBuf, Report> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeInt(p.rgb),
            buf -> new Report(buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -&gt; client: this is that wearer's colour. */
    public record Sync(UUID player, int rgb) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("suit_energy_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.player);
                buf.writeInt(p.rgb);
            },
            buf -> new Sync(buf.readUUID(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Records a colour a client reported and relays it only when it changed.
     */
    private static void reported(ServerPlayer player, int colour) {
        // Only the RGB bytes are kept; any alpha the client sent is dropped.
        int trusted = colour & 0xFFFFFF;
        // Storing first and comparing afterwards means the table is always current, and only a
        // changed colour triggers a relay. Integer unboxing makes the comparison by value.
        Integer was = COLOURS.put(player.getUUID(), trusted);
        if (was == null || was != trusted) {
            // The relay also goes back to the sender. That is harmless, since a client reads its
            // own colour live and never from the table.
            PacketDistributor.sendToAllPlayers(new Sync(player.getUUID(), trusted));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A joining player gets a snapshot of every colour already known. Later changes reach them
        // through the relay in reported.
        for (Map.Entry<UUID, Integer> e : COLOURS.entrySet()) {
            PacketDistributor.sendToPlayer(player, new Sync(e.getKey(), e.getValue()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This keeps the server table limited to online players, so a later join does not
            // replay colours for players who have left.
            COLOURS.remove(player.getUUID());
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Network {
        private Network() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar r = event.registrar("suitenergy1");
            // Handlers run off the main thread. enqueueWork moves the table write and the relay
            // onto the server thread.
            r.playToServer(Report.TYPE, Report.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
                Player sender = ctx.player();
                if (sender instanceof ServerPlayer player) {
                    reported(player, p.rgb);
                }
            }));
            // The alpha is masked again on receipt, so client entries always hold RGB only, like
            // the server's.
            r.playToClient(Sync.TYPE, Sync.CODEC, (p, ctx) -> ctx.enqueueWork(() ->
                COLOURS.put(p.player, p.rgb & 0xFFFFFF)));
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Client {
        /** The last colour we told the server, so the wire sees changes only. */
        private static int sent = -1;

        private Client() {}

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Checked once a second while connected.
            if (mc.player == null || mc.getConnection() == null || mc.player.tickCount % 20 != 0) return;
            // Set here rather than once at startup because the local player only exists while
            // connected. The supplier reads mc.player lazily, so it returns null again after
            // disconnect.
            localId = () -> mc.player == null ? null : mc.player.getUUID();
            int now = ArcReactorColour.colour();
            // sent starts at -1, which no masked RGB value can equal, so the first check after
            // connecting always reports.
            if (now != sent) {
                sent = now;
                PacketDistributor.sendToServer(new Report(now));
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Resetting to -1 makes the next session send its first report, even if the colour is
            // unchanged.
            sent = -1;
            // Entries from this server must not leak into the next connection.
            COLOURS.clear();
        }
    }
}
