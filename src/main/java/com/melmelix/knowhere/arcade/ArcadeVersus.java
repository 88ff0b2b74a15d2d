package com.melmelix.knowhere.arcade;

import com.melmelix.network.ArcadeVersusPayload;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Matchmaking and relay for the versus games (paddle ball, mob brawlers), with the
 * cabinet as hub: one guest at a time challenges whoever plays on that cabinet.
 * Matches never persist and end when a player leaves the cabinet.
 *
 * <p>Every packet is checked against the sender's session — game, cabinet and
 * dimension — before it is acted on: the server, never a client claim, decides
 * who shares a match.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ArcadeVersus {

    private ArcadeVersus() {
    }

    /** Games with a versus mode. A server decision: packets for anything else
     * are dropped. */
    public static final Set<String> GAMES = Set.of("paddle_ball", "mob_brawlers");

    /** Inbound frames tolerated per player per second — a brake on packet-spamming mods. */
    private static final int MAX_PER_SECOND = 100;

    /** Match states. */
    private static final int LOBBY = 0, PENDING = 1, PLAYING = 2, DONE = 3;

    /** Is {@code game} versus-capable — the server's own say-so. */
    public static boolean supports(String game) {
        // A null game is never versus-capable; membership in GAMES is the only other test.
        return game != null && GAMES.contains(game);
    }

    /** A cabinet: matches are keyed by the cabinet they were born on. */
    private record Cab(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * One match per cabinet; host is fixed, guest stays null while the match is an open lobby.
     */
    private static final class Match {
        final Cab cab;
        final String game;
        final UUID host;
        UUID guest;
        int state = LOBBY;
        final Set<UUID> rematch = new HashSet<>();

        Match(Cab cab, String game, UUID host) {
            this.cab = cab;
            this.game = game;
            this.host = host;
        }

        /**
         * For any id that is not the host this returns the host, so callers pass only ids for
         * which has() holds.
         */
        UUID other(UUID id) {
            return id.equals(host) ? guest : host;
        }

        /**
         * With a null guest only the host matches.
         */
        boolean has(UUID id) {
            return id.equals(host) || id.equals(guest);
        }
    }

    /**
     * Keyed by cabinet, so a second match on the same cabinet replaces the first in put().
     */
    private static final Map<Cab, Match> MATCHES = new ConcurrentHashMap<>();

    /** Per player: {windowStartTick, frames}. */
    private static final Map<UUID, long[]> RATE = new ConcurrentHashMap<>();

    /**
     * Linear scan; a player is expected to sit in at most one match, and the first hit wins.
     */
    private static Match matchOf(UUID id) {
        for (Match m : MATCHES.values()) if (m.has(id)) return m;
        return null;
    }

    /**
     * Offline or null recipients are skipped quietly, so relays never fail on a departed player.
     */
    private static void send(MinecraftServer server, UUID to, ArcadeVersusPayload msg) {
        ServerPlayer p = to == null ? null : server.getPlayerList().getPlayer(to);
        if (p != null) PacketDistributor.sendToPlayer(p, msg);
    }

    private static String name(MinecraftServer server, UUID id) {
        ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
        return p == null ? "?" : p.getGameProfile().getName();
    }

    /**
     * Also used for rematches, so the rematch votes are cleared here before the new round.
     */
    private static void begin(MinecraftServer server, Match m) {
        m.state = PLAYING;
        m.rematch.clear();
        // 22: match start; value 1 marks the host, 0 the guest.
        send(server, m.host, ArcadeVersusPayload.of(
                22, m.game, 1, name(server, m.guest)));
        send(server, m.guest, ArcadeVersusPayload.of(
                22, m.game, 0, name(server, m.host)));
    }

    /**
     * Two-argument remove only drops this exact match, leaving a newer match on the cabinet
     * untouched. The leaver gets no message; only the other side is told.
     */
    private static void end(MinecraftServer server, Match m, UUID leaver, int why) {
        MATCHES.remove(m.cab, m);
        UUID other = leaver == null ? null : m.other(leaver);
        if (other != null) {
            // 23: the match is gone, with the reason code.
            send(server, other, ArcadeVersusPayload.of(
                    23, m.game, why, ""));
        }
    }

    /** A player used the cabinet: join a waiting lobby there or challenge its player. */
    static void used(ServerPlayer player, BlockPos cabinet, String game) {
        if (!supports(game)) return;
        MinecraftServer server = player.getServer();
        Cab cab = new Cab(player.level().dimension(), cabinet.immutable());
        UUID me = player.getUUID();

        // One screen per player: stepping to another machine drops any old
        // match or pending challenge.
        Match mine = matchOf(me);
        // Reason 0 is sent to the other player of the abandoned match.
        if (mine != null && !mine.cab.equals(cab)) end(server, mine, me, 0);

        Match m = MATCHES.get(cab);
        // Already host or guest here: using the cabinet again changes nothing.
        if (m != null && m.has(me)) return;

        // A lobby on this cabinet whose host is still at the screen: join it.
        if (m != null && m.state == LOBBY && present(server, m.host, cab)) {
            // The host is checked present first, so a guest never joins a lobby whose host has
            // walked off.
            m.guest = me;
            begin(server, m);
            return;
        }

        // Mid-match here, though not the players: refuse politely.
        if (m != null && m.state != LOBBY) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.arcade.busy")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }

        // A free screen with a player at it: challenge them.
        ServerPlayer host = ArcadeServer.playerAt(server, cab.dimension(), cab.pos(), me);
        // No other player at the screen, so there is nothing to challenge and no lobby is opened.
        if (host == null) return;
        Match c = new Match(cab, game, host.getUUID());
        c.guest = me;
        c.state = PENDING;
        // Replaces any stale lobby on this cabinet whose host is gone.
        MATCHES.put(cab, c);
        // 20: invitation to the host; 21: challenge sent, to the challenger.
        PacketDistributor.sendToPlayer(host, ArcadeVersusPayload.of(
                20, game, 0, player.getGameProfile().getName()));
        PacketDistributor.sendToPlayer(player, ArcadeVersusPayload.of(
                21, game, 0, host.getGameProfile().getName()));
    }

    // --- Inbound -------------------------------------------------------------

    /** Serverbound entry point; every field is validated or bounded before use. */
    public static void handle(ServerPlayer player, ArcadeVersusPayload msg) {
        ArcadeServer.Session s = ArcadeServer.session(player);
        // No open session means no cabinet to tie the packet to, so it is dropped before anything
        // else.
        if (s == null) return;
        // The client claims which game the screen runs; only a claim that both
        // agrees with the live session and is versus-capable is believed.
        if (!s.game.equals(msg.game()) || !supports(s.game)) return;
        // Rate check comes after the game check, so packets for other games do not use up the
        // window.
        if (flooding(player)) return;
        MinecraftServer server = player.getServer();
        UUID me = player.getUUID();
        // Cabinet and dimension come from the server session, never from the packet.
        Cab cab = new Cab(s.dimension, s.cabinet);
        Match m = MATCHES.get(cab);
        boolean in = m != null && m.has(me);

        // Kinds 1-8 inbound; anything else falls to default and is ignored.
        switch (msg.kind()) {
            case 1 -> { // challenge
                // Join a lobby already at the screen; refuse when busy; else open a lobby.
                if (m != null && !in && m.state == LOBBY
                        && present(server, m.host, cab)) {
                    m.guest = me;
                    begin(server, m);
                } else if (m != null && !in && m.state != LOBBY) {
                    player.displayClientMessage(
                            Component.translatable("message.melmelix.arcade.busy")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
                } else {
                    // Opening a lobby here drops any older match elsewhere with reason 2, and a
                    // stale lobby here is replaced.
                    Match old = matchOf(me);
                    if (old != null) end(server, old, me, 2);
                    MATCHES.put(cab, new Match(cab, s.game, me));
                    PacketDistributor.sendToPlayer(player, ArcadeVersusPayload.of(
                            21, s.game, 1, ""));
                }
            }
            case 2 -> { // cancel
                // Reason 1 when the challenged host cancels, 2 when the challenger cancels a
                // pending invite, 0 otherwise.
                if (in) end(server, m, me, m.state == PENDING && me.equals(m.host) ? 1
                        : m.state == PENDING ? 2 : 0);
            }
            case 3 -> { // accept
                if (in && m.state == PENDING && me.equals(m.host)) {
                    // Nobody left at the cabinet: the challenge lapses.
                    if (ArcadeServer.playerAt(server, cab.dimension(), cab.pos(), me) == null) {
                        // end() does not notify the leaver, so the host is sent the 23 below
                        // directly.
                        end(server, m, me, 0);
                        PacketDistributor.sendToPlayer(player, ArcadeVersusPayload.of(
                                23, s.game, 0, ""));
                    } else {
                        begin(server, m);
                    }
                }
            }
            case 4 -> { // decline
                if (in && m.state == PENDING && me.equals(m.host)) {
                    end(server, m, me, 1);
                }
            }
            case 5 -> { // score
                if (in && m.state == PLAYING && me.equals(m.guest)) {
                    // The guest's score goes to the host, masked to 16 bits.
                    int score = msg.value() & 0xFFFF;
                    send(server, m.host, ArcadeVersusPayload.of(5, s.game, score, ""));
                }
            }
            case 6 -> { // state
                // Only the host drives state; blobs above 8192 bytes are dropped rather than
                // relayed.
                if (in && m.state == PLAYING && me.equals(m.host) && msg.data().length <= 8192) {
                    send(server, m.guest, new ArcadeVersusPayload(
                            6, s.game, msg.value(), "", msg.data()));
                }
            }
            case 7 -> { // finished
                if (in && m.state == PLAYING && me.equals(m.host)) {
                    m.state = DONE;
                    m.rematch.clear();
                    // Outcomes outside -1..1 collapse to -1; for example 5 becomes -1.
                    int outcome = msg.value() >= -1 && msg.value() <= 1 ? msg.value() : -1;
                    send(server, m.guest, ArcadeVersusPayload.of(7, s.game, outcome, ""));
                }
            }
            case 8 -> { // rematch
                // add() returns false on a repeat vote, so the other player is told at most once
                // per player.
                if (in && m.state == DONE && m.rematch.add(me)) {
                    if (m.rematch.contains(m.host) && m.rematch.contains(m.guest)) {
                        begin(server, m); // both in — restart here: same cabinet, roles kept
                    } else {
                        send(server, m.other(me), ArcadeVersusPayload.of(
                                24, s.game, 0,
                                player.getGameProfile().getName()));
                    }
                }
            }
            default -> {}
        }
    }

    /** Rate brake: true when this frame pushes the player past the per-second cap. */
    private static boolean flooding(ServerPlayer p) {
        long now = p.level().getGameTime();
        long[] w = RATE.computeIfAbsent(p.getUUID(), k -> new long[]{0, 0});
        // Opens a 20-tick window; a clock that went backwards also resets it.
        if (now - w[0] >= 20 || now < w[0]) { w[0] = now; w[1] = 0; }
        // Allows 100 frames per window; frame 101 and later are refused until the window rolls.
        return ++w[1] > MAX_PER_SECOND;
    }

    // --- Lifecycle -----------------------------------------------------------

    /** Presence sweep: a player who left the cabinet ends the match for the other.
     * Runs every half second. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every 10 ticks, about twice a second at 20 ticks per second.
        if (server.getTickCount() % 10 != 0 || MATCHES.isEmpty()) return;
        Iterator<Match> it = MATCHES.values().iterator();
        while (it.hasNext()) {
            Match m = it.next();
            boolean hostHere = present(server, m.host, m.cab);
            // A lobby only needs its host at the screen.
            boolean guestHere = m.guest == null || present(server, m.guest, m.cab);
            if (hostHere && guestHere) continue;
            // Removing through the iterator is allowed on a ConcurrentHashMap view while the loop
            // is still running.
            it.remove();
            // When both are gone the host counts as the leaver, so the guest is the one messaged.
            UUID left = !hostHere ? m.host : m.guest;
            UUID other = m.guest == null ? null : m.other(left);
            if (other != null) {
                send(server, other, ArcadeVersusPayload.of(
                        23, m.game, 0, ""));
            }
        }
    }

    private static boolean present(MinecraftServer server, UUID id, Cab cab) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        ArcadeServer.Session s = p == null ? null : ArcadeServer.session(p);
        // Dimension keys are compared by identity, cabinet positions by equals.
        return s != null && s.open() && s.dimension == cab.dimension() && s.cabinet.equals(cab.pos());
    }

    /** Drops the player's rate window on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The rate window is kept in memory only until the player logs out.
        RATE.remove(event.getEntity().getUUID());
    }
}
