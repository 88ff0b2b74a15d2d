package com.melmelix.space.fuel;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network for the space navigator and the fuel-gauge beacon. The client asks for the navigator state and
 * sends autopilot actions; the server answers with a fresh snapshot of what the pilot knows and where the
 * autopilot stands. The beacon is pushed to the client as its own payload.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class NavNetwork {

    /**
     * Action codes sent by the client; any other value is ignored on the server.
     */
    public static final int ORBIT = 0;
    public static final int LAND = 1;
    public static final int STATION = 2;
    public static final int DISENGAGE = 3;

    private NavNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_nav");
        // Handlers run through enqueueWork so player and level state are only touched on the main
        // thread.
        r.playToServer(Open.TYPE, Open.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) sendState(p);
        }));
        r.playToServer(Action.TYPE, Action.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) act(p, m.action(), m.arg());
        }));
        r.playToClient(State.TYPE, State.CODEC, (m, ctx) -> ctx.enqueueWork(() -> NavClientState.state(m)));
        r.playToClient(Beacon.TYPE, Beacon.CODEC, (m, ctx) -> ctx.enqueueWork(() -> NavClientState.beacon(m)));
    }

    /** The navigator snapshot: discovered and landable bodies, the autopilot's lock and the station list. */
    public record State(long discovered, long landable, int phase, int body, int station, boolean land,
                        List<StationRow> stations) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("space_nav_state"));
        // body and station are shifted by one so -1 ("none") survives the varint; decode caps the station list
        // so a bad count can't balloon the allocation
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeLong(m.discovered);
                    buf.writeLong(m.landable);
                    buf.writeVarInt(m.phase);
                    // A varint can't carry -1 cheaply, so the value is shifted: -1 goes out as 0
                    // and decodes back to -1.
                    buf.writeVarInt(m.body + 1);
                    buf.writeVarInt(m.station + 1);
                    buf.writeBoolean(m.land);
                    int n = Math.min(m.stations.size(), 512);
                    buf.writeVarInt(n);
                    for (StationRow r : m.stations.subList(0, n)) {
                        buf.writeVarInt(r.id);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, r.name);
                        buf.writeVarInt(r.body);
                        buf.writeVarInt(r.tier);
                        buf.writeBoolean(r.hangar);
                        buf.writeBoolean(r.mine);
                    }
                },
                buf -> {
                    long d = buf.readLong();
                    long l = buf.readLong();
                    int ph = buf.readVarInt();
                    int b = buf.readVarInt() - 1;
                    int st = buf.readVarInt() - 1;
                    boolean land = buf.readBoolean();
                    // The count comes from the wire, so it is capped before the list is sized; a
                    // count over 512 keeps only the first 512 rows, which is why the writer sends
                    // no more than that.
                    int n = Math.min(buf.readVarInt(), 512);
                    List<StationRow> rows = new ArrayList<>(n);
                    for (int i = 0; i < n; i++)
                        rows.add(new StationRow(buf.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));
                    return new State(d, l, ph, b, st, land, rows);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One station on the list - {@link NavStations.Entry} with the body as its ordinal, for the wire. */
    public record StationRow(int id, Component name, int body, int tier, boolean hangar, boolean mine) {
    }

    /** The fuel-gauge beacon - when {@code on} is false nothing else goes on the wire. */
    public record Beacon(boolean on, Component name, Vec3 pos, boolean known) implements CustomPacketPayload {
        public static final Type<Beacon> TYPE = new Type<>(MelmeLixMod.id("space_fuel_beacon"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Beacon> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBoolean(m.on);
                    // Name, position and known go out only when on, and the decoder reads them
                    // only after a true flag, so both sides must keep this order.
                    if (m.on) {
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.name);
                        buf.writeVec3(m.pos);
                        buf.writeBoolean(m.known);
                    }
                },
                buf -> {
                    // An off beacon decodes to empty defaults, matching what the client shows for
                    // a cleared gauge.
                    if (!buf.readBoolean()) return new Beacon(false, Component.empty(), Vec3.ZERO, false);
                    return new Beacon(true, ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                            buf.readVec3(), buf.readBoolean());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Open() implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(MelmeLixMod.id("space_nav_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC =
                StreamCodec.of((buf, m) -> {}, buf -> new Open());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Action(int action, int arg) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(MelmeLixMod.id("space_nav_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.action);
                    // Shifted by one for the same reason as State, so an arg of -1 (no station)
                    // survives the varint.
                    buf.writeVarInt(m.arg + 1);
                },
                buf -> new Action(buf.readVarInt(), buf.readVarInt() - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static SpaceshipEntity piloting(ServerPlayer p) {
        // Only the controlling passenger counts as pilot; other riders get null and can't send
        // autopilot actions.
        return p.getVehicle() instanceof SpaceshipEntity ship && ship.getControllingPassenger() == p ? ship : null;
    }

    /** Send the navigator a fresh snapshot of known bodies, landability, the autopilot's lock and stations. */
    public static void sendState(ServerPlayer p) {
        // Landability is checked server-side, where the levels are.
        long landable = 0;
        for (SpaceSystem.Body b : SpaceSystem.Body.values())
            if (SpaceTransfer.landable(b) && p.server.getLevel(b.dimension()) != null) landable |= 1L << b.ordinal();
        SpaceshipEntity ship = piloting(p);
        Autopilot.State s = ship != null ? ship.autopilot : null;
        List<StationRow> rows = new ArrayList<>();
        for (NavStations.Entry e : NavStations.list(p))
            rows.add(new StationRow(e.id(), e.name(), e.body().ordinal(), e.tier(), e.hangar(), e.mine()));
        PacketDistributor.sendToPlayer(p, new State(Discovery.mask(p), landable,
                s == null ? 0 : s.phase.ordinal(), s != null && s.body != null ? s.body.ordinal() : -1,
                s == null ? -1 : s.station, s != null && s.land, rows));
    }

    private static void act(ServerPlayer p, int action, int arg) {
        SpaceshipEntity ship = piloting(p);
        if (ship == null) return;             // only the ship's pilot may steer it
        SpaceSystem.Body[] all = SpaceSystem.Body.values();
        switch (action) {
            case ORBIT, LAND -> {
                // The body index comes from the client, so it is bounds-checked before it indexes
                // the enum array.
                if (arg >= 0 && arg < all.length) Autopilot.engage(p, ship, all[arg], action == LAND, -1);
            }
            // The station id is passed through unchecked here; a negative or unknown id resolves
            // to no station in NavStations.
            case STATION -> Autopilot.engage(p, ship, null, false, arg);
            case DISENGAGE -> {
                // A GUIDED phase can't be cancelled from the navigator.
                if (ship.autopilot.engaged() && ship.autopilot.phase != Autopilot.Phase.GUIDED) {
                    Autopilot.disengage(ship);
                    p.displayClientMessage(Component.translatable("message.melmelix.nav.off"), true);
                }
            }
            default -> {}
        }
        // Always answers, even for an ignored action, so the client display matches the server.
        sendState(p);   // the lock may have moved - show it
    }

    /** Drive the fuel gauge: point it at a target, or clear it ({@code on} false). */
    static void sendBeacon(ServerPlayer p, Component name, Vec3 pos, boolean on) {
        PacketDistributor.sendToPlayer(p, new Beacon(on, name == null ? Component.empty() : name,
                pos, on && !pos.equals(Vec3.ZERO)));
    }

    public static void requestState() {
        PacketDistributor.sendToServer(new Open());
    }

    public static void send(int action, int arg) {
        PacketDistributor.sendToServer(new Action(action, arg));
    }

    /** The body a ship is at: the space frame it flies in, or the body of the dimension it is in. */
    public static SpaceSystem.Body here(SpaceshipEntity ship, double t) {
        return ship.inSpace() ? SpaceSystem.frame(ship.position(), t) : SpaceSystem.bodyOf(ship.level().dimension());
    }
}
