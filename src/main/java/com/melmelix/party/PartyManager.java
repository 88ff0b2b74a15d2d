/*
 * Runs the server side of parties: each client PartyActionPayload and each /party command goes
 * through handle, which checks the player's role, changes PartyData, sends translated chat
 * messages and then calls refresh. Pending invites live only in memory, keyed by invited player
 * and party id with an expiry tick, and are dropped when they lapse and at points such as
 * acceptance, decline, disband and logout. refresh first hands leadership to an online member
 * where needed, then broadcasts every online player's party id and colour. It then sends each
 * player a personal PartyStatePayload, skipping one identical to the last sent. Departures run
 * PartyVote.exit and the registered Exit hooks at once for online players, or are stored and
 * replayed at the player's next login.
 */
package com.melmelix.party;

import com.melmelix.network.PartyActionPayload;
import com.melmelix.network.PartyStatePayload;
import com.melmelix.network.PartySyncPayload;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Party rules. Validates an action, changes the server's {@link PartyData},
 * tells the affected players in chat, and syncs party state to clients.
 *
 * <p>Other systems learn about departures through {@link #onExit} hooks,
 * so party code doesn't need to know who listens.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class PartyManager {

    /** A minute to answer an invite. */
    private static final int INVITE_TICKS = 20 * 60;

    /** playerUuid → (partyId → expiry tick). */
    private static final Map<UUID, Map<Integer, Integer>> INVITES = new HashMap<>();

    private PartyManager() {}

    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** A hook run when a player leaves a party. */
    @FunctionalInterface
    public interface Exit {
        /**
         * Receives the online player and the id of the party they left; handle calls it only after
         * PartyData has been changed, and on login it may run for a player who has since joined a
         * different party.
         */
        void exit(net.minecraft.server.level.ServerPlayer player, int party);
    }

    /**
     * Copy-on-write, so a hook may register another hook while runExit iterates without a
     * ConcurrentModificationException; the running loop keeps the list as it was when it started.
     */
    private static final List<Exit> EXITS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The last state each player was sent — unchanged states aren't sent again. */
    private static final Map<UUID, PartyStatePayload> SENT = new HashMap<>();

    /**
     * Registers something that cares when someone leaves a party; party code
     * stays ignorant of what listens.
     */
    public static void onExit(Exit exit) {
        // Null hooks are dropped here so runExit never has to check; the same hook added twice
        // runs twice.
        if (exit != null) EXITS.add(exit);
    }

    /**
     * A departure, told to everything that cares. Offline, the exit is kept
     * for the player's next login — see {@link PartyData#exitLater}.
     */
    private static void exited(net.minecraft.server.MinecraftServer server, UUID player, int party) {
        // Per-player hooks need an online ServerPlayer, so an offline player's exit, such as a
        // kicked absentee or an offline member of a disbanded party, is stored and onLogin replays
        // it.
        var p = server.getPlayerList().getPlayer(player);
        if (p == null) {
            PartyData.get(server).exitLater(player, party);
            return;
        }
        runExit(p, party);
    }

    private static void runExit(net.minecraft.server.level.ServerPlayer p, int party) {
        // PartyVote.exit runs first, then the hooks in registration order, each in its own try so
        // one RuntimeException is logged and the rest still run.
        try { PartyVote.exit(p, party); }
        catch (RuntimeException e) { LOGGER.error("Infinity Bound: a party exit failed", e); }
        for (Exit x : EXITS) {
            try { x.exit(p, party); }
            catch (RuntimeException e) { LOGGER.error("Infinity Bound: a party exit failed", e); }
        }
    }

    /**
     * Succession: when a party's leader is offline, the first online member
     * takes over and the party is told.
     */
    static void ensureLeaders(net.minecraft.server.MinecraftServer server) {
        PartyData d = PartyData.get(server);
        for (var party : d.snapshot()) {
            // A party with an online leader is left alone; otherwise members are tried in list
            // order and the first online one takes over. If no member is online the offline leader
            // stays until a later call.
            if (server.getPlayerList().getPlayer(party.leader) != null) continue;
            for (UUID m : party.members) {
                if (server.getPlayerList().getPlayer(m) == null) continue;
                // Read before setLeader so the message names the previous leader.
                String was = d.name(party.leader);
                d.setLeader(party, m);
                tellParty(server, party, "leader_away", was, d.name(m));
                break;
            }
        }
    }

    // ---------------- messaging ----------------

    private static void tell(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        // Every key gets the message.melmelix.party. prefix, so "full" looks up
        // message.melmelix.party.full, and args fill the translation's placeholders.
        p.sendSystemMessage(Component.translatable(
                "message.melmelix.party." + key, args).withStyle(colour));
    }

    private static void tellParty(net.minecraft.server.MinecraftServer server,
                                  PartyData.Party party, String key, Object... args) {
        // Offline members are skipped; nothing is queued for them.
        for (UUID m : party.members) {
            ServerPlayer p = server.getPlayerList().getPlayer(m);
            if (p != null) tell(p, key, ChatFormatting.AQUA, args);
        }
    }

    // ---------------- actions (only ever from PartyActionPayload) ----------------

    public static void handle(ServerPlayer p, PartyActionPayload a) {
        var server = p.server;
        PartyData d = PartyData.get(server);
        // The sender's name is recorded on every action, so the stored name tracks their current
        // profile name.
        d.remember(p.getUUID(), p.getGameProfile().getName());
        // Looked up once before the switch; the leave, kick and disband cases keep using this same
        // object after changing PartyData.
        PartyData.Party mine = d.partyOf(p.getUUID());

        // Codes match the commands below: 1 create, 2 invite, 3 accept, 4 decline, 5 leave, 8
        // disband, 11 vote; 6 removes a member, 7 passes leadership, 9 sets colour and 10 friendly
        // fire. An unknown code does nothing but still reaches refresh.
        switch (a.action()) {
            case 1 -> {
                // break leaves the switch only; refresh below still runs.
                if (mine != null) { tell(p, "already", ChatFormatting.RED); break; }
                d.create(p.getUUID());
                INVITES.remove(p.getUUID()); // a new leader's pending invites are dropped
                tell(p, "created", ChatFormatting.AQUA);
            }
            // The target UUID becomes an online player here; an offline or unknown UUID gives
            // null, which invite reports as offline.
            case 2 ->
                invite(p, mine, server.getPlayerList().getPlayer(a.target()));
            case 3 -> accept(p, a.value());
            case 4 -> decline(p, a.value());
            case 5 -> {
                if (mine == null) { tell(p, "none", ChatFormatting.RED); break; }
                // The leader is saved first; if d.leave changes mine.leader, the comparison below
                // tells the rest of the party who leads now.
                UUID was = mine.leader;
                d.leave(p.getUUID());
                tell(p, "you_left", ChatFormatting.AQUA);
                // With no members left there is nobody to tell.
                if (!mine.members.isEmpty()) {
                    tellParty(server, mine, "left", p.getGameProfile().getName());
                    if (!was.equals(mine.leader))
                        tellParty(server, mine, "leader", d.name(mine.leader));
                }
                // Runs after the messages and after d.leave, so hooks see PartyData already
                // updated.
                exited(server, p.getUUID(), mine.id);
            }
            case 6 -> {
                // A leader cannot remove themselves this way and the target must belong to this
                // party; leads reports its own failures, while the other two checks fail silently.
                if (leads(p, mine) && !p.getUUID().equals(a.target())
                        && mine.members.contains(a.target())) {
                    String name = d.name(a.target());
                    d.leave(a.target());
                    tellParty(server, mine, "kicked", name);
                    ServerPlayer k = server.getPlayerList().getPlayer(a.target());
                    if (k != null) tell(k, "you_kicked", ChatFormatting.RED);
                    exited(server, a.target(), mine.id);
                }
            }
            case 7 -> {
                // Same checks as removal, so leadership can only pass to another member of the
                // same party.
                if (leads(p, mine) && mine.members.contains(a.target())
                        && !p.getUUID().equals(a.target())) {
                    d.setLeader(mine, a.target());
                    tellParty(server, mine, "leader", d.name(a.target()));
                }
            }
            case 8 -> {
                if (leads(p, mine)) {
                    tellParty(server, mine, "disbanded");
                    // Copied before disband so each former member still gets an exit, whatever
                    // disband does to mine.members.
                    List<UUID> was = new ArrayList<>(mine.members);
                    d.disband(mine);
                    for (UUID m : was) exited(server, m, mine.id);
                    // Pending invites to this id are dropped from every invited player at once
                    // rather than lingering until expiry.
                    clearInvitesOf(mine.id);
                }
            }
            case 9 -> {
                if (leads(p, mine)) {
                    // The raw value goes to PartyData; the message then shows mine.colour, so it
                    // names whatever setColour stored.
                    d.setColour(mine, a.value());
                    tell(p, "colour", ChatFormatting.AQUA, colourName(mine.colour));
                }
            }
            case 10 -> {
                if (leads(p, mine)) {
                    // Any non-zero value turns friendly fire on; only zero turns it off.
                    d.setFriendlyFire(mine, a.value() != 0);
                    tellParty(server, mine, a.value() != 0 ? "ff_on" : "ff_off");
                }
            }
            // No party or leader checks here; the commands send 1 for party and 0 for alone.
            case 11 -> PartyVote.vote(p, a.value() != 0);
            default -> { }
        }
        // Runs after every action, even rejected ones; the sync broadcast always goes out, while
        // SENT keeps unchanged personal states from being resent.
        refresh(server);
    }

    private static boolean leads(ServerPlayer p, PartyData.Party mine) {
        // Null is checked first so isLeader is never called on null; the reason goes to the
        // player, so callers just return on false.
        if (mine == null) { tell(p, "none", ChatFormatting.RED); return false; }
        if (!mine.isLeader(p.getUUID())) { tell(p, "not_leader", ChatFormatting.RED); return false; }
        return true;
    }

    private static void invite(ServerPlayer p, PartyData.Party mine, ServerPlayer target) {
        var server = p.server;
        PartyData d = PartyData.get(server);
        if (!leads(p, mine)) return;
        // An offline target and self-invitation get the same offline message.
        if (target == null || target == p) { tell(p, "offline", ChatFormatting.RED); return; }
        if (d.partyOf(target.getUUID()) != null) {
            tell(p, "busy", ChatFormatting.RED, target.getGameProfile().getName()); return;
        }
        // Eight members at most; accept checks again, since the party may fill between invite and
        // answer.
        if (mine.members.size() >= 8) { tell(p, "full", ChatFormatting.RED); return; }

        d.remember(target.getUUID(), target.getGameProfile().getName());
        // A repeat invite from the same party overwrites the expiry and restarts the minute, while
        // invites from other parties coexist. Sent at tick 6000, it is valid through tick 7200.
        INVITES.computeIfAbsent(target.getUUID(), k -> new HashMap<>())
                .put(mine.id, p.server.getTickCount() + INVITE_TICKS);
        tell(p, "invited", ChatFormatting.AQUA, target.getGameProfile().getName());

        MutableComponent msg = Component.translatable(
                "message.melmelix.party.invite", p.getGameProfile().getName())
                .withStyle(ChatFormatting.AQUA);
        // The buttons run the accept and decline commands registered below with this party id.
        msg.append(" ").append(button("accept", "/party accept " + mine.id, ChatFormatting.GREEN))
           .append(" ").append(button("decline", "/party decline " + mine.id, ChatFormatting.RED));
        target.sendSystemMessage(msg);
    }

    /** A clickable chat button that runs the given command. */
    static MutableComponent button(String key, String command, ChatFormatting colour) {
        Component label = Component.translatable("message.melmelix.party." + key);
        // Shown bold as [label]; hovering reveals the raw command and clicking runs it as the
        // reader.
        return Component.literal("[").append(label).append("]")
                .withStyle(s -> s.withColor(colour).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal(command))));
    }

    private static boolean invited(ServerPlayer p, int party) {
        Map<Integer, Integer> m = INVITES.get(p.getUUID());
        Integer until = m == null ? null : m.get(party);
        // Valid up to and including the expiry tick; a missing player map or party entry counts as
        // not invited.
        return until != null && until >= p.server.getTickCount();
    }

    private static void accept(ServerPlayer p, int partyId) {
        PartyData d = PartyData.get(p.server);
        PartyData.Party party = d.byId(partyId);
        // An expired entry the sweep hasn't removed yet fails here as well, since invited compares
        // against the current tick.
        if (!invited(p, partyId) || party == null) {
            tell(p, "invite_gone", ChatFormatting.RED); return;
        }
        if (d.partyOf(p.getUUID()) != null) { tell(p, "already", ChatFormatting.RED); return; }
        if (party.members.size() >= 8) { tell(p, "full", ChatFormatting.RED); return; }

        // All of the player's invites go, not only this party's, since partyOf now finds them in a
        // party.
        INVITES.remove(p.getUUID());
        d.join(party, p.getUUID());
        tellParty(p.server, party, "joined", p.getGameProfile().getName());
    }

    private static void decline(ServerPlayer p, int partyId) {
        Map<Integer, Integer> m = INVITES.get(p.getUUID());
        // Expiry isn't checked, so an expired entry not yet swept still counts as declined and
        // notifies the leader.
        if (m == null || m.remove(partyId) == null) {
            tell(p, "invite_gone", ChatFormatting.RED); return;
        }
        tell(p, "you_declined", ChatFormatting.GRAY);
        PartyData.Party party = PartyData.get(p.server).byId(partyId);
        // The leader hears of it only while the party still exists and the leader is online.
        ServerPlayer leader = party == null ? null
                : p.server.getPlayerList().getPlayer(party.leader);
        if (leader != null) tell(leader, "declined", ChatFormatting.GRAY, p.getGameProfile().getName());
    }

    private static void clearInvitesOf(int partyId) {
        // Inner maps left empty stay until the tick sweep removes them.
        for (Map<Integer, Integer> m : INVITES.values()) m.remove(partyId);
    }

    // ---------------- state out ----------------

    /** Send fresh colours and fresh lists to everybody, now. */
    public static void refresh(net.minecraft.server.MinecraftServer server) {
        // Leadership is settled first so both payloads carry the new leader.
        ensureLeaders(server);
        PartyData d = PartyData.get(server);
        List<PartySyncPayload.Entry> entries = new ArrayList<>();
        // Only online players in a party are listed, and the whole list goes to everyone on each
        // call, whatever changed.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PartyData.Party party = d.partyOf(p.getUUID());
            if (party != null) entries.add(
                    new PartySyncPayload.Entry(p.getUUID(), party.id, party.colour));
        }
        PacketDistributor.sendToAllPlayers(new PartySyncPayload(entries));
        // false: every online player's state is rebuilt and compared, not only party members'.
        states(server, false);
    }

    /**
     * Sends each player their own state, skipping states unchanged since the
     * last send.
     */
    private static void states(net.minecraft.server.MinecraftServer server, boolean onlyInParties) {
        // Each player's quest view is fetched at most once per fan-out.
        Map<UUID, com.melmelix.quest.QuestProgress.View> views = new HashMap<>();
        PartyData d = PartyData.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only the tick path passes true, skipping partyless players, whose state cannot
            // change through party membership.
            if (onlyInParties && d.partyOf(p.getUUID()) == null) continue;
            PartyStatePayload now = state(server, p, views);
            // SENT is cleared on login and logout, so a returning player always gets their state
            // on the next call.
            if (now.equals(SENT.get(p.getUUID()))) continue;
            SENT.put(p.getUUID(), now);
            PacketDistributor.sendToPlayer(p, now);
        }
    }

    /** What to show this player. */
    private static PartyStatePayload state(net.minecraft.server.MinecraftServer server,
                                           ServerPlayer p,
                                           Map<UUID, com.melmelix.quest.QuestProgress.View> views) {
        PartyData d = PartyData.get(server);
        PartyData.Party party = d.partyOf(p.getUUID());
        List<PartyStatePayload.Member> members = new ArrayList<>();
        List<PartyStatePayload.Invite> invites = new ArrayList<>();
        List<PartyStatePayload.Member> candidates = new ArrayList<>();
        String quest = null;
        if (party != null) {
            // The quest is looked up only in story mode with the leader online; otherwise quest
            // stays null and no member gets a needs text.
            boolean story = com.melmelix.quest.StoryMode.on(server);
            var leader = server.getPlayerList().getPlayer(party.leader);
            if (story && leader != null)
                quest = PartyGate.current(view(leader, views));
            // The leader is always first, followed by the others in list order, with the leader's
            // own entry skipped.
            members.add(member(server, d, party.leader, true, quest, views));
            for (UUID m : party.members)
                if (!m.equals(party.leader))
                    members.add(member(server, d, m, false, quest, views));
            // Only the leader receives invite candidates.
            if (party.isLeader(p.getUUID())) {
                // Online players without a party who aren't already invited.
                for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                    if (o == p || d.partyOf(o.getUUID()) != null) continue;
                    // At most 128 candidates; past that the loop keeps running but adds nothing.
                    if (invited(o, party.id) || candidates.size() >= 128) continue;
                    candidates.add(new PartyStatePayload.Member(
                            o.getUUID(), o.getGameProfile().getName(), true, false));
                }
            }
        } else {
            // Invites are shown only to partyless players; entries for parties that are gone or
            // past expiry are skipped.
            Map<Integer, Integer> m = INVITES.get(p.getUUID());
            if (m != null) for (var e : m.entrySet()) {
                PartyData.Party inv = d.byId(e.getKey());
                // At most 16 invites, and with more pending the HashMap's iteration order decides
                // which appear.
                if (inv == null || e.getValue() < server.getTickCount() || invites.size() >= 16) continue;
                invites.add(new PartyStatePayload.Invite(inv.id, d.name(inv.leader)));
            }
        }
        // No party is sent as id -1, colour 0, friendly fire off and an empty quest string.
        return new PartyStatePayload(party == null ? -1 : party.id,
                party == null ? 0 : party.colour,
                party != null && party.friendlyFire,
                members, invites, candidates,
                quest == null ? "" : quest);
    }

    /** Fetched at most once per player per fan-out. */
    private static com.melmelix.quest.QuestProgress.View view(ServerPlayer p,
            Map<UUID, com.melmelix.quest.QuestProgress.View> views) {
        // The map lives for one states call, so the leader's view, used both for the quest and for
        // their own member entry, and any repeated member are fetched once.
        return views.computeIfAbsent(p.getUUID(),
                k -> com.melmelix.quest.QuestProgress.view(p));
    }

    private static PartyStatePayload.Member member(net.minecraft.server.MinecraftServer server,
                                                   PartyData d, UUID id, boolean leader, String quest,
                                                   Map<UUID, com.melmelix.quest.QuestProgress.View> views) {
        ServerPlayer o = server.getPlayerList().getPlayer(id);
        // An online member shows the live profile name, an offline one the name stored in
        // PartyData.
        String name = o != null ? o.getGameProfile().getName() : d.name(id);
        String needs = "";
        if (o != null && quest != null) {
            // A null from missing becomes an empty string.
            String m = PartyGate.missing(o, view(o, views), quest);
            needs = m == null ? "" : m;
        }
        // For offline members only: minutes since last seen, or -1 if never
        // seen. Clamped to the int range.
        int seen = 0;
        // Online members send 0. Last seen 150000 ms ago gives 150000 / 60000 = 2 minutes, a
        // future timestamp gives 0 through the max, and a stored value of 0 or less gives -1.
        if (o == null) {
            long at = d.lastSeen(id);
            seen = at <= 0 ? -1
                    : (int) Math.min(Integer.MAX_VALUE,
                                     Math.max(0, (System.currentTimeMillis() - at) / 60_000));
        }
        return new PartyStatePayload.Member(id, name, o != null, leader, needs, seen);
    }

    /** Reuses vanilla's dye colour names. */
    public static Component colourName(int colour) {
        // floorMod keeps any int within 0..15, so -1 maps to 15 and 17 to 1.
        return Component.translatable("color.minecraft."
                + DyeColor.byId(Math.floorMod(colour, 16)).getName());
    }

    // ---------------- bookkeeping ----------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        PartyData d = PartyData.get(p.server);
        d.remember(p.getUUID(), p.getGameProfile().getName());
        // The login time is recorded as last seen as well as the logout time.
        d.seen(p.getUUID(), System.currentTimeMillis());
        // Forgetting the last sent state forces the next states call to send this player a
        // payload.
        SENT.remove(p.getUUID());
        // An exit recorded while they were offline runs now, unless they are
        // back in that same party.
        Integer was = d.takeExit(p.getUUID());
        if (was != null) {
            var now = d.partyOf(p.getUUID());
            if (now == null || now.id != (int) was) {
                tell(p, "out_while_away", ChatFormatting.GRAY);
                // runExit directly, since the player is online now.
                runExit(p, was);
            }
        }
        refresh(p.server);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Invites addressed to the leaving player are dropped, so they can't accept after
            // reconnecting.
            INVITES.remove(p.getUUID());
            SENT.remove(p.getUUID());
            net.minecraft.server.MinecraftServer server = p.server;
            PartyData d = PartyData.get(server);
            // Last seen is stored only for party members, for the minutes shown on offline member
            // entries.
            if (d.partyOf(p.getUUID()) != null) d.seen(p.getUUID(), System.currentTimeMillis());
            // Refresh once the player is gone from the player list.
            server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> {
                refresh(server);
            }));
        }
    }

    /** Every 100 ticks: party states, and separately, expired invites. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Offset by 50 so the state push and the invite sweep never share a tick.
        if (server.getTickCount() % 100 == 50)
            states(server, true);
        // The sweep also runs when INVITES holds only empty maps, which is how it clears them.
        if (server.getTickCount() % 100 != 0 || INVITES.isEmpty()) return;
        boolean changed = false;
        int now = server.getTickCount();
        Iterator<Map<Integer, Integer>> it = INVITES.values().iterator();
        while (it.hasNext()) {
            Map<Integer, Integer> m = it.next();
            // removeIf on the values view deletes expired entries from the inner map, and |= keeps
            // changed true once any map lost one.
            changed |= m.values().removeIf(until -> until < now);
            if (m.isEmpty()) it.remove();
        }
        // Refreshes only when something expired, so invite lists and candidates update.
        if (changed) refresh(server);
    }

    // ---------------- commands ----------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Kick, leadership, colour and friendly fire have no command and come only through the
        // payload; accept and decline ids must be at least 0, and invite takes one word.
        event.getDispatcher().register(Commands.literal("party")
                .then(Commands.literal("create")
                        .executes(c -> act(c, 1, null, 0)))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> invite(c, StringArgumentType.getString(c, "player")))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("id", IntegerArgumentType.integer(0))
                                .executes(c -> act(c, 3, null,
                                        IntegerArgumentType.getInteger(c, "id")))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("id", IntegerArgumentType.integer(0))
                                .executes(c -> act(c, 4, null,
                                        IntegerArgumentType.getInteger(c, "id")))))
                .then(Commands.literal("leave")
                        .executes(c -> act(c, 5, null, 0)))
                .then(Commands.literal("disband")
                        .executes(c -> act(c, 8, null, 0)))
                .then(Commands.literal("vote")
                        .then(Commands.literal("party")
                                .executes(c -> act(c, 11, null, 1)))
                        .then(Commands.literal("alone")
                                .executes(c -> act(c, 11, null, 0)))));
    }

    private static int act(CommandContext<CommandSourceStack> ctx, int action, UUID target, int value) {
        // Non-player sources such as the console get 0 and nothing happens; a null target is
        // replaced by PartyActionPayload.NONE.
        if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
            handle(p, new PartyActionPayload(action,
                    target == null ? PartyActionPayload.NONE : target, value));
            return 1;
        }
        return 0;
    }

    private static int invite(CommandContext<CommandSourceStack> ctx, String name) {
        // Looks up online players by name; an unknown name passes NONE rather than failing the
        // command, so the reply comes from the usual invite checks.
        ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        return act(ctx, 2,
                target == null ? PartyActionPayload.NONE : target.getUUID(), 0);
    }
}
