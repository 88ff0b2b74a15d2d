package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.ShopMarker;
import com.melmelix.story.ChapterProgress;
import com.melmelix.waypoint.Waypoints;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Blacklight hints in Kolkata: a one-time message per trip when a visitor
 *  without a blacklight closes the key panel, the shop marker on the
 *  client, and the "og_blacklight" waypoint - to the shop until they hold
 *  a blacklight, to the bunker door once they do. */
public final class CityHints {
    private CityHints() {}

    /** Who has been told, keyed by the current trip's tag. */
    private static final Map<String, Set<UUID>> TOLD = new HashMap<>();

    /** The waypoint's id. */
    static final String WP = "og_blacklight";

    /** A visitor closed Kolkata's key panel. Without a blacklight they get
     *  the hint once per trip, and everyone present is shown the shop marker. */
    static synchronized void keypadClosed(ServerPlayer p) {
        // A visitor who already holds a blacklight gets neither the hint nor the marker broadcast.
        if (KolkataTrip.hasBlacklight(p)) return;
        String trip = KolkataTrip.tag();
        // An empty tag means no trip is running, so nothing is recorded or sent.
        if (trip.isEmpty()) return;
        // Only the current trip's set is kept: a new tag drops every earlier trip's record, so
        // each trip starts with nobody told.
        if (!TOLD.containsKey(trip)) { TOLD.clear(); TOLD.put(trip, new HashSet<>()); }
        // Set.add returns false for a player already told this trip, which keeps the two hint
        // lines to once per player per trip.
        if (TOLD.get(trip).add(p.getUUID())) {
            p.sendSystemMessage(Component.translatable("message.melmelix.kolkata.blacklight_hint1")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            p.sendSystemMessage(Component.translatable("message.melmelix.kolkata.blacklight_hint2")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // The marker goes to everyone present, not only the player who closed the panel, and is
        // resent on every such close.
        for (ServerPlayer q : KolkataTrip.present()) {
            PacketDistributor.sendToPlayer(q, new Marker(true));
        }
    }

    /** The shop, where the waypoint points before they have a blacklight. */
    private static final Vec3 SHOP = new Vec3(13.5, 66.4, -11.5);

    /** Sets or clears each player's waypoint from their chapter progress
     *  and whether they hold a blacklight. */
    static synchronized void waypoints(List<ServerPlayer> here, boolean unlocked) {
        // Null when no one has been told this trip; the shop waypoint then stays off for everyone.
        Set<UUID> told = TOLD.get(KolkataTrip.tag());
        for (ServerPlayer p : here) {
            // The errand is active while the city is still locked, the first chapter flag is set
            // and the second is not yet.
            boolean errand = !unlocked
                    && ChapterProgress.has(p, 18014398509481984L)
                    && !ChapterProgress.has(p, 36028797018963968L);
            boolean lamp = KolkataTrip.hasBlacklight(p);
            // Holding a blacklight wins over the shop: the waypoint moves to just above the door
            // stand.
            if (errand && lamp) {
                Waypoints.set(p, WP, KolkataTrip.DOOR_STAND.add(0, 1.2, 0),
                        "waypoint.melmelix.og.bunker");
            } else if (errand && told != null && told.contains(p.getUUID())) {
                Waypoints.set(p, WP, SHOP, "waypoint.melmelix.og.shop");
            } else {
                Waypoints.clear(p, WP);
            }
        }
    }

    /** The bunker door came open: hide the shop marker and clear the
     *  waypoint for everyone present. */
    static void doorOpened() {
        // Not synchronized and leaves TOLD untouched, so a later keypadClosed can send the marker
        // again.
        for (ServerPlayer q : KolkataTrip.present()) {
            PacketDistributor.sendToPlayer(q, new Marker(false));
            Waypoints.clear(q, WP);
        }
    }

    /** Turns the client's shop marker on or off. */
    public record Marker(boolean on) implements CustomPacketPayload {
        public static final Type<Marker> TYPE = new Type<>(MelmeLixMod.id("kolkata_shop_marker"));
        public static final StreamCodec<FriendlyByteBuf, Marker> CODEC =
                StreamCodec.of((b, m) -> b.writeBoolean(m.on), b -> new Marker(b.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar name groups this payload; the client handler runs ShopMarker.set on
            // the main thread via enqueueWork.
            PayloadRegistrar r = event.registrar("kolkata_city1");
            r.playToClient(Marker.TYPE, Marker.CODEC,
                    (m, ctx) -> ctx.enqueueWork(() -> ShopMarker.set(m.on())));
        }
    }
}
