package com.melmelix.ironman.suitfx.hud;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.Oxygen;
import com.melmelix.ironman.lab.computer.OxygenTankItem;
import com.melmelix.knowhere.KnowhereRealm;
import com.melmelix.knowhere.KnowhereShape;
import com.melmelix.space.SpaceSurvival;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.world.realm.Realm;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The oxygen gauge for vacuum dimensions. The server tracks each player's
 * supply: it drains in vacuum, refills outside it or while supplied with air,
 * and once empty in vacuum the player takes drowning damage. Changes to the
 * level or the vacuum flag are synced to the client for display.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SpaceOxygen {

    /** Dimension types in this tag have no breathable air. */
    public static final TagKey<DimensionType> NEEDS_OXYGEN =
            TagKey.create(Registries.DIMENSION_TYPE, MelmeLixMod.id("needs_oxygen"));

    /** A full supply. */
    public static final int MAX = 300;

    /** Regained per tick while out of any vacuum. */
    public static final int REFILL = 5;

    /** Regained per tick while in vacuum but supplied with air. */
    public static final int SUPPLY = 4;

    /** Drowning damage dealt every {@link #CHOKE_EVERY} ticks once the supply is empty in vacuum. */
    public static final float CHOKE_DAMAGE = 2.0F;
    public static final int CHOKE_EVERY = 20;

    // Per player: {level, last synced level, last synced vacuum flag}.
    private static final Map<UUID, int[]> SERVER = new ConcurrentHashMap<>();

    // Client-side mirror, set by Sync.
    private static volatile int clientLevel = MAX;
    private static volatile boolean clientVacuum;

    private SpaceOxygen() {
    }

    // -- extension points ----------------------------------------------------

    /**
     * Conditions that put a player in vacuum regardless of where they are.
     * A matching predicate also means they don't breathe in space.
     */
    public static final List<Predicate<Player>> AIRLESS = new CopyOnWriteArrayList<>();

    /**
     * Ticks per lost unit of supply while draining; the largest value wins.
     */
    public static final List<ToIntFunction<Player>> DRAIN_TICKS = new CopyOnWriteArrayList<>();

    /** The largest drain interval from {@link #DRAIN_TICKS}, at least 1. */
    public static int drainTicks(Player player) {
        // Starts at 1, so an empty list or providers returning 0 or negatives still give a
        // one-tick interval.
        int n = 1;
        for (ToIntFunction<Player> f : DRAIN_TICKS) {
            n = Math.max(n, f.applyAsInt(player));
        }
        return n;
    }

    /** Adds [units] to a player's supply, clamped to 0..MAX. */
    public static void restore(ServerPlayer player, int units) {
        // A first call for an unseen player starts from a full supply, with the synced slots set
        // to -1 so the next tick always sends a sync.
        int[] s = SERVER.computeIfAbsent(player.getUUID(), id -> new int[]{MAX, -1, -1});
        // Clamps after adding, so a large negative units empties the supply rather than going
        // below 0.
        s[0] = Math.min(MAX, Math.max(0, s[0] + units));
    }

    // -- vacuum and supply -----------------------------------------------------

    /** Is the player in vacuum: an {@link #AIRLESS} condition, or vacuum at eye level? */
    public static boolean isVacuum(Player player) {
        if (player == null) {
            return false;
        }
        // Any AIRLESS condition puts the player in vacuum even in a dimension that has air.
        for (Predicate<Player> t : AIRLESS) {
            if (t.test(player)) {
                return true;
            }
        }
        return isVacuum(player.level(), player.getX(), player.getEyeY(), player.getZ());
    }

    /** Is the centre of this block in vacuum? */
    public static boolean isVacuum(Level level, BlockPos pos) {
        return isVacuum(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Whether a point is in vacuum: any point in a dimension tagged
     * {@link #NEEDS_OXYGEN} but in Asgard, which has air; in the Knowhere
     * realm, only points outside its breathable shape are.
     */
    public static boolean isVacuum(Level level, double x, double y, double z) {
        // Untagged dimensions always have air, even for the Knowhere check below.
        if (level == null || !level.dimensionTypeRegistration().is(NEEDS_OXYGEN)) {
            return false;
        }
        if (Realm.of(level.dimension()) instanceof KnowhereRealm) {
            return !KnowhereShape.breathable(x, y, z);
        }
        return !SpaceSites.inAsgard(level, x, y, z);
    }

    /** A player's current supply: live on the server, last-synced on the client. */
    public static int level(Player player) {
        if (player == null) {
            // A null player reads as full, so callers never see an empty gauge for a missing
            // player.
            return MAX;
        }
        if (player.level().isClientSide) {
            return clientLevel;
        }
        int[] s = SERVER.get(player.getUUID());
        // Players not yet tracked on the server read as full.
        return s == null ? MAX : s[0];
    }

    /**
     * Whether the gauge should be drawn: in a vacuum, or the supply isn't
     * full yet.
     */
    public static boolean shown(Player player) {
        // Reads only the client mirror whatever the player passed; the argument is used just for
        // the null check.
        return player != null && (clientVacuum || clientLevel < MAX);
    }

    /**
     * Does the player breathe in space: immune to space and not under any
     * {@link #AIRLESS} condition?
     */
    public static boolean breathesInSpace(Player player) {
        // Immunity alone isn't enough: an AIRLESS condition cancels it, so the same predicates
        // that force vacuum also stop space breathing.
        if (!SpaceSurvival.immune(player)) {
            return false;
        }
        for (Predicate<Player> t : AIRLESS) {
            if (t.test(player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is the player supplied with air: by a source other than a tank, or by
     * a tank that still holds air?
     */
    public static boolean supplied(Player player) {
        return Oxygen.suppliedWithoutTank(player)
                || OxygenTankItem.air(Oxygen.tank(player)) > 0;
    }

    // -- the tick -------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        int[] s = SERVER.computeIfAbsent(player.getUUID(), id -> new int[]{MAX, -1, -1});
        // Dead players are never in vacuum, which also stops choke damage after death.
        boolean vac = player.isAlive() && isVacuum(player) && !breathesInSpace(player);
        int level = s[0];
        if (!player.isAlive()) {
            // A dead player's supply resets to full at once.
            level = MAX;
        } else if (!vac) {
            level = Math.min(MAX, level + REFILL);
        } else if (supplied(player)) {
            level = Math.min(MAX, level + SUPPLY);
        } else {
            // Lose one unit every [every] ticks; life support doubles the interval.
            int every = drainTicks(player) * (LifeSupport.active(player) ? 2 : 1);
            // An interval of 1 drains every tick without the modulo test.
            if (every <= 1 || player.tickCount % every == 0) {
                level = Math.max(0, level - 1);
            }
        }
        // Empty in vacuum: drowning damage at a fixed interval.
        if (vac && level <= 0 && player.tickCount % CHOKE_EVERY == 0) {
            player.hurt(player.damageSources().drown(), CHOKE_DAMAGE);
        }
        s[0] = level;
        int v = vac ? 1 : 0;
        // Sends only when the level or the vacuum flag changed since the last send, so a steady
        // state costs no packets.
        if (level != s[1] || v != s[2]) {
            s[1] = level;
            s[2] = v;
            PacketDistributor.sendToPlayer(player, new Sync(level, vac));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        int[] s = SERVER.get(event.getEntity().getUUID());
        if (s != null) {
            // Only refills an existing entry; the synced slots stay as they were, so the next tick
            // resends if the level differs.
            s[0] = MAX;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means the next login starts from a full supply.
        SERVER.remove(event.getEntity().getUUID());
    }

    // -- sync -----------------------------------------------------------------

    public record Sync(int level, boolean vacuum) implements CustomPacketPayload {

        public static final Type<Sync> TYPE =
                new Type<>(MelmeLixMod.id("space_oxygen"));

        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC =
                StreamCodec.of(
                        (buf, s) -> {
                            buf.writeVarInt(s.level);
                            buf.writeBoolean(s.vacuum);
                        },
                        buf -> new Sync(buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Network {

        private Network() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Sync payloads are registered under the "spaceoxygen1" version; both sides must
            // register the same one.
            PayloadRegistrar registrar = event.registrar("spaceoxygen1");
            registrar.playToClient(Sync.TYPE, Sync.CODEC, (Sync payload, IPayloadContext context) ->
                    context.enqueueWork(() -> {
                        // The client clamps the received level to 0..MAX whatever the server sent.
                        clientLevel = Math.max(0, Math.min(MAX, payload.level()));
                        clientVacuum = payload.vacuum();
                    }));
        }
    }
}
