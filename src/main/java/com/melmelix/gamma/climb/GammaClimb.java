package com.melmelix.gamma.climb;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaMove;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Gamma wall and ceiling climbing. The client reports its grip mode and face; the server checks
 * capability and that a real surface is within reach, keeps the grip state per player, and
 * syncs mode changes to tracking clients. A grip lets go after {@link #GRACE} unbacked ticks;
 * scripted grips (mantle, corner) are backed for {@link #SCRIPT_MAX} ticks after latching.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaClimb {
    public static final int NONE = 0;
    public static final int WALL = 1;
    public static final int CEILING = 2;
    public static final int MANTLE = 3;
    public static final int CORNER = 4;
    public static final int LEAP = 5;

    /** Surface probe reach, scaled by {@link #size}. */
    public static final double CHECK_REACH = 0.75;
    /** Unbacked ticks before the grip lets go. */
    public static final int GRACE = 12;
    /** Ticks a scripted (mantle/corner) grip stays backed after latching. */
    public static final int SCRIPT_MAX = 50;

    /** Client-side sink for the server's sync broadcast. */
    public static Consumer<SyncPayload> client = p -> {};
    /** Client-side query: the local player's networked mode. */
    public static ToIntFunction<Player> clientMode = p -> NONE;

    /**
     * Server-side grip per player; present only while a grip is held.
     */
    private static final class State {
        int mode = NONE;
        Direction face = Direction.UP;
        long since;        // last (re)latch game time — anchors the script window
        int unbacked;      // consecutive unbacked ticks
    }

    /**
     * Keyed by UUID and cleared on logout, dimension change and respawn so grips never outlive the
     * entity.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private GammaClimb() {}

    public static int mode(Player player) {
        if (player == null) return NONE;
        if (player.level().isClientSide) return clientMode.applyAsInt(player);
        State s = STATES.get(player.getUUID());
        return s == null ? NONE : s.mode;
    }

    public static boolean climbing(Player player) {
        int m = mode(player);
        return m != NONE && m != LEAP;
    }

    /** Capability gate: form phase 2 and no other movement mode in effect. */
    public static boolean able(Player player, int phase) {
        return phase == 2
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().flying
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isSleeping();
    }

    /** Scale relative to a 4.32-block-tall body. */
    public static double size(Entity e) {
        // A body exactly 4.32 blocks tall gives size 1.0; a null entity also counts as 1.0.
        return e == null ? 1.0 : e.getBbHeight() / 4.320000171661377;
    }

    /**
     * Whether a solid block lies within `reach` beyond the player's box against `face`.
     * For horizontal faces the box starts a quarter of the way up the body and extends
     * 0.35 × size above the head.
     */
    public static boolean surface(Player player, Direction face, double reach) {
        AABB box = player.getBoundingBox();
        if (face.getAxis().isHorizontal()) {
            // Lifting the box's bottom by a quarter of its height keeps low steps and floor edges
            // from backing a wall grip.
            box = new AABB(box.minX, box.minY + 0.25 * box.getYsize(), box.minZ,
                    box.maxX, box.maxY + 0.35 * size(player), box.maxZ);
        }
        // The box grows opposite to the face's step, toward the surface the player holds; for face
        // DOWN it grows upward to the ceiling.
        AABB probe = box.expandTowards(-face.getStepX() * reach,
                -face.getStepY() * reach, -face.getStepZ() * reach);
        return !player.level().noBlockCollision(player, probe);
    }

    // ---------------- server-side state machine ----------------

    /** Serverside inbound handler (registered by {@link Net}). */
    static void handle(ServerPlayer p, int mode, int faceIdx, int arg) {
        State s = STATES.get(p.getUUID());
        Direction face = Direction.from3DDataValue(faceIdx);
        // Release and leap drop the grip and reset fall distance; with no existing grip nothing is
        // sent.
        if (mode == NONE || mode == LEAP) {
            if (s != null) {
                STATES.remove(p.getUUID());
                p.resetFallDistance();
                broadcast(p, mode, face, false);
            }
            return;
        }
        // Scripted grips need an existing grip; wall/ceiling grips need a matching face and a
        // real surface in reach.
        boolean scripted = mode == MANTLE || mode == CORNER;
        // Wall grips need a horizontal face and ceiling grips face DOWN; the reach has 0.5 of
        // slack beyond the scaled probe reach.
        boolean ok = able(p, GammaForm.phase(p))
                && (scripted ? s != null
                        : (mode == WALL ? face.getAxis().isHorizontal() : mode == CEILING && face == Direction.DOWN)
                                && surface(p, face, CHECK_REACH * size(p) + 0.5));
        if (!ok) {
            if (s != null) {
                STATES.remove(p.getUUID());
                broadcast(p, NONE, face, false);
            }
            // Confirm the release so a client grip that only predicted the grab drops.
            PacketDistributor.sendToPlayer(p, new SyncPayload(p.getId(), NONE, face.get3DDataValue()));
            return;
        }
        if (s == null) {
            s = new State();
            STATES.put(p.getUUID(), s);
            GammaMove.caught(p);   // only a confirmed grab reaches this
        }
        boolean changed = s.mode != mode || s.face != face;
        // Wall and ceiling renewals reset the window; a scripted grip keeps its latch time while it
        // stays scripted, so renewals cannot extend SCRIPT_MAX.
        if (!scripted || (s.mode != MANTLE && s.mode != CORNER)) s.since = p.level().getGameTime();
        s.mode = mode;
        s.face = face;
        s.unbacked = 0;
        p.resetFallDistance();
        // A new grip only goes to trackers here; the grabbing client already predicted it.
        if (changed) broadcast(p, mode, face, false);
        // Renewals are silent: only changes are broadcast.
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s == null) return;

        boolean backed;
        if (!able(p, GammaForm.phase(p))) {
            backed = false;   // lost capability: release now
            // Jumping straight to GRACE makes the check below release on this same tick.
            s.unbacked = GRACE;
        } else if (s.mode == MANTLE || s.mode == CORNER) {
            // Scripted grips are backed for a fixed, server-timed window.
            backed = p.level().getGameTime() - s.since <= SCRIPT_MAX;
        } else {
            backed = surface(p, s.face, CHECK_REACH * size(p) + 0.5);
        }
        s.unbacked = backed ? 0 : s.unbacked + 1;
        if (s.unbacked >= GRACE) {
            STATES.remove(p.getUUID());
            // An expiry is decided by the server alone, so the owning client is told as well.
            broadcast(p, NONE, s.face, true);
            return;
        }
        p.resetFallDistance();   // no fall damage builds up while gripping
    }

    private static void broadcast(ServerPlayer p, int mode, Direction face, boolean self) {
        SyncPayload msg = new SyncPayload(p.getId(), mode, face.get3DDataValue());
        if (self) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, msg);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(p, msg);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Late viewers of a gripping player get the current mode, since changes are only broadcast
        // when they happen.
        if (!(event.getTarget() instanceof Player target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        State s = STATES.get(target.getUUID());
        if (s != null) {
            PacketDistributor.sendToPlayer(viewer,
                    new SyncPayload(target.getId(), s.mode, s.face.get3DDataValue()));
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    // ---------------- packets ----------------

    /** Client → server: grip changed. */
    public record MovePayload(int mode, int face, int arg) implements CustomPacketPayload {
        public static final Type<MovePayload> TYPE =
                new Type<>(MelmeLixMod.id("gamma_climb"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MovePayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, MovePayload::mode,
                        ByteBufCodecs.VAR_INT, MovePayload::face,
                        ByteBufCodecs.VAR_INT, MovePayload::arg,
                        MovePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → clients: an entity's climb mode and face. */
    public record SyncPayload(int entityId, int mode, int face) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE =
                new Type<>(MelmeLixMod.id("gamma_climb_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, SyncPayload::entityId,
                        ByteBufCodecs.VAR_INT, SyncPayload::mode,
                        ByteBufCodecs.VAR_INT, SyncPayload::face,
                        SyncPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            var r = event.registrar("gammaclimb1");
            r.playToServer(MovePayload.TYPE, MovePayload.CODEC, (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer p) {
                        // floorMod keeps any sent face index within 0..5 before it is turned into
                        // a Direction.
                        GammaClimb.handle(p, payload.mode(), Math.floorMod(payload.face(), 6), payload.arg());
                    }
                });
            });
            r.playToClient(SyncPayload.TYPE, SyncPayload.CODEC, (payload, ctx) -> {
                ctx.enqueueWork(() -> GammaClimb.client.accept(payload));
            });
        }
    }
}
