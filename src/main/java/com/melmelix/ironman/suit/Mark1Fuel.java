package com.melmelix.ironman.suit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Flight fuel for the full suit — a dedicated tank. Drains while hovering or boosting, charges only when
 * idle, grounded and powered, and syncs the fuel level to the client for the HUD.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mark1Fuel {
    /**
     * A full tank is 400 ticks of hovering or boosting at 2 per tick (about 20 seconds), and 400
     * ticks of charging at 1 per tick.
     */
    public static final int TANK       = 400;
    public static final int HOVER_DRAIN = 2;   // per tick while hovering
    public static final int FLAME_DRAIN = 2;   // per tick while boosting
    public static final int REFILL      = 1;   // per tick when charging
    public static final int REFILL_DELAY = 20; // ticks after the last use before regen begins

    // Armor-wearers only; cleaned on logout.
    private static final Map<UUID, Integer> FUEL = new HashMap<>();
    /**
     * Server tick of the last draw, used to hold off regen for REFILL_DELAY ticks after any use,
     * creative included.
     */
    private static final Map<UUID, Integer> LAST_USE = new HashMap<>();
    // Last fuel value sent to the client — resent on change at most every 5 ticks (or at once when empty or
    // full) so the client counts down smoothly during a drain while idle traffic stays negligible.
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    private Mark1Fuel() {}

    /**
     * A player with no entry reads as full, so a new wearer starts with TANK without an explicit
     * put.
     */
    public static int get(ServerPlayer player) { return FUEL.getOrDefault(player.getUUID(), TANK); }

    /** Record that the player used the suit this tick (blocks regen) and, in survival, draw
     *  {@code amount} fuel. Returns false (no draw) when out of fuel in survival; creative is never drained. */
    public static boolean draw(ServerPlayer player, int amount) {
        LAST_USE.put(player.getUUID(), player.server.getTickCount());
        if (player.isCreative()) return true;
        int left = get(player);
        if (left <= 0) return false;
        // Clamped at 0, so a draw larger than the remainder still succeeds once and leaves the
        // tank empty; the next draw then fails.
        FUEL.put(player.getUUID(), Math.max(0, left - amount));
        return true;
    }

    public static volatile int clientFuel = TANK;   // client mirror (for the HUD), set by the payload

    /**
     * Clamps first, so a stray out-of-range value from the payload still yields a fraction in
     * 0..1.
     */
    public static float clientFraction() { return Math.max(0, Math.min(TANK, clientFuel)) / (float) TANK; }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Non-wearers keep their entries untouched; only logout clears them.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !Mark1Armor.fullSet(sp)) return;
        UUID id = sp.getUUID();
        int now = sp.server.getTickCount();
        int fuel = get(sp);
        if (fuel < Mark1Fuel.TANK && sp.onGround() && Mark1Armor.powered(sp)
                && now - LAST_USE.getOrDefault(id, -REFILL_DELAY) >= REFILL_DELAY) {
            fuel = Math.min(TANK, fuel + REFILL);
            FUEL.put(id, fuel);
        }

        Integer prev = SENT.get(id);
        // A first tick always sends. After that, a change is sent only every 5th server tick, or
        // at once on reaching 0 or TANK, so the HUD never stalls short of empty or full.
        if (prev == null || (prev != fuel && (now % 5 == 0 || fuel == 0 || fuel == Mark1Fuel.TANK))) {
            SENT.put(id, fuel);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new Mark1FuelPayload(fuel));
        }
    }

    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // All three maps are keyed by UUID and would otherwise grow with every player who ever
        // wore the suit.
        FUEL.remove(id); LAST_USE.remove(id); SENT.remove(id);
    }

    /** Respawn makes a fresh player the client doesn't carry over — drop the cache so fuel re-sends + restores. */
    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only the send cache is cleared; the fuel level itself survives death.
        SENT.remove(event.getEntity().getUUID());
    }

    /** Dimension change re-creates the client player — drop the cache so fuel resends and the HUD restores. */
    @SubscribeEvent public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}
        @SubscribeEvent public static void register(net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
            // The handler runs on the network thread, so the write is queued onto the main thread;
            // clientFuel is volatile for any other reader.
            event.registrar("1").playToClient(Mark1FuelPayload.TYPE, Mark1FuelPayload.CODEC,
                    (payload, ctx) -> ctx.enqueueWork(() -> clientFuel = payload.fuel()));
        }
    }
}
