/*
 * Carries the space-station screens' traffic between client and server: the server pushes a full
 * station catalog (Sync) and a per-screen state packet (State), and the client sends back numbered
 * Action requests. handle() first checks where an action came from: lab-terminal actions must pass
 * labOk and act on the station Mega.get returns, while station-computer actions act on the station
 * StationComputers.validate returns. Actions on a shared station go to shared(); all others go
 * through the switch in handle. Actions that pass these checks end with a fresh State packet for
 * the sender, and any change to station data is followed by syncAll so every player's catalog
 * matches the server.
 */
package com.melmelix.space.station;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.shuttle.ShuttleFlights;
import com.melmelix.space.station.shuttle.StationAccess;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Listens on the game event bus so onLogin receives login events; the nested Registration class
 * listens on the mod bus instead.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StationNetwork {
    /**
     * Source ids carried in Action and State. A lab request is checked by labOk; a computer
     * request is checked by StationComputers.validate.
     */
    public static final int SOURCE_LAB = 0, SOURCE_COMPUTER = 1;

    // Action ids.
    public static final int REFRESH = 0, CREATE = 1, UPGRADE = 2, SHUTTLE = 3, RENAME = 4;
    /**
     * Action ids are matched in handle and shared. REFRESH has a case in neither, so it only
     * triggers the closing state resend.
     */
    public static final int MEMBER_ADD = 5, MEMBER_REMOVE = 6;
    /** Upgrade or shuttle applied to another station; the text holds the target id. */
    public static final int REMOTE_UPGRADE = 7, REMOTE_SHUTTLE = 8;
    /** Repair deposit and repair credit. */
    public static final int REPAIR_DEPOSIT = 9, REPAIR_CREDIT = 10;
    /** Sleep quarters. Text on guest actions = the guest's name. */
    public static final int QUARTERS_CLAIM = 11, QUARTERS_RELEASE = 12, GUEST_ADD = 13, GUEST_REMOVE = 14;
    /** Withdraw from the salvage stash. */
    public static final int SALVAGE_WITHDRAW = 15;

    /** Maximum station name length. */
    public static final int NAME_MAX = 32;

    private StationNetwork() {}

    /** Full catalog — sent on login and after any change. */
    public record Sync(List<Station> stations) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("station_sync"));
        /**
         * The catalog list is capped at 1024 stations on the wire, each written with
         * Station.CODEC.
         */
        public static final StreamCodec<ByteBuf, Sync> CODEC =
                StreamCodec.composite(Station.CODEC.apply(ByteBufCodecs.list(1024)), Sync::stations, Sync::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Per-open dynamic state.
     * {@code credit}/{@code stash} come from the player's salvage record.
     * {@code busy} lists the station ids that are building right now.
     */
    public record State(BlockPos pos, int source, boolean open, long found, boolean building,
                        List<Integer> busy, int credit, int stash, int storedShips, int buildPct)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("station_state"));
        /** Busy station ids, at most 256. */
        private static final StreamCodec<ByteBuf, List<Integer>> BUSY =
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256));
        /**
         * Hand-written codec: the decoder reads fields in the order the encoder writes them,
         * relying on Java evaluating constructor arguments left to right, so a new field must go
         * in at the same position on both sides.
         */
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.of((buf, s) -> {
            BlockPos.STREAM_CODEC.encode(buf, s.pos());
            ByteBufCodecs.VAR_INT.encode(buf, s.source());
            ByteBufCodecs.BOOL.encode(buf, s.open());
            ByteBufCodecs.VAR_LONG.encode(buf, s.found());
            ByteBufCodecs.BOOL.encode(buf, s.building());
            BUSY.encode(buf, s.busy());
            ByteBufCodecs.VAR_INT.encode(buf, s.credit());
            ByteBufCodecs.VAR_INT.encode(buf, s.stash());
            ByteBufCodecs.VAR_INT.encode(buf, s.storedShips());
            ByteBufCodecs.VAR_INT.encode(buf, s.buildPct());
        }, buf -> new State(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                ByteBufCodecs.BOOL.decode(buf), BUSY.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
        /**
         * Linear search of the busy list, which the codec caps at 256 entries.
         */
        public boolean busy(int id) { return busy.contains(id); }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(BlockPos pos, int source, int action, int arg, String text)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("station_action"));
        /**
         * Text is capped at 64 characters. Depending on the action it holds a new name, a station
         * id, a player name or a member UUID string.
         */
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.VAR_INT, Action::source,
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.VAR_INT, Action::arg,
                ByteBufCodecs.stringUtf8(64), Action::text,
                Action::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar string is the network version shared by all three payloads below.
            PayloadRegistrar r = event.registrar("stations1");
            // enqueueWork runs each handler on the main thread rather than the network thread.
            r.playToClient(Sync.TYPE, Sync.CODEC, (payload, context) ->
                    context.enqueueWork(() -> Stations.setClient(payload.stations())));
            r.playToClient(State.TYPE, State.CODEC, (payload, context) ->
                    context.enqueueWork(() -> clientState.accept(payload)));
            r.playToServer(Action.TYPE, Action.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        // Actions are handled only when the sender is a server player; anything
                        // else is dropped.
                        if (context.player() instanceof ServerPlayer player) handle(player, payload);
                    }));
        }
    }

    // ---- server side ----

    /** Client hook that receives each incoming state. */
    public static volatile java.util.function.Consumer<State> clientState = s -> {};

    public static void syncAll(MinecraftServer server) {
        // Sends every connected player a fresh copy of the whole catalog; callers use it after
        // renames, membership changes, founding and upgrades.
        PacketDistributor.sendToAllPlayers(new Sync(new ArrayList<>(Stations.get(server).all())));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Stations data = Stations.get(p.server);
            // Refreshes the stored owner name on each station this player owns with their current
            // profile name before sending the catalog, so a renamed account shows correctly.
            for (Station own : data.ownedBy(p.getUUID())) data.ownerName(own, p.getGameProfile().getName());
            PacketDistributor.sendToPlayer(p, new Sync(new ArrayList<>(data.all())));
        }
    }

    /**
     * Bitmask indexed by SpaceSystem.Body ordinal: create tests the body's bit, and the State
     * packet carries it as found.
     */
    public static long foundable(ServerPlayer p) { return 0L; }

    public static void sendState(ServerPlayer p, BlockPos pos, int source, boolean open) {
        Stations data = Stations.get(p.server);
        Station own = data.sharedOrNull();
        // A station computer shows the station at its position; the lab terminal shows the shared
        // station.
        Station here = source == SOURCE_COMPUTER ? data.atPos(pos) : own;
        boolean building = here != null && StationBuilder.building(here.id());
        List<Integer> busy = new ArrayList<>();
        // Collects the ids of this player's own stations that are currently under construction.
        for (Station s : data.ownedBy(p.getUUID())) {
            if (StationBuilder.building(s.id())) busy.add(s.id());
        }
        // Also adds the viewed station and, below, the shared station, even when others own them.
        // The contains checks keep each id listed once.
        if (here != null && building && !busy.contains(here.id())) busy.add(here.id());
        StationSalvage salvage = StationSalvage.get(p.server);
        Station mega = data.sharedOrNull();
        if (mega != null && StationBuilder.building(mega.id()) && !busy.contains(mega.id())) busy.add(mega.id());
        // storedShips sums both salvage ship lists, and buildPct scales megaProgress to a rounded
        // percentage, e.g. 0.456 gives 45.6, which rounds to 46.
        PacketDistributor.sendToPlayer(p, new State(pos, source, open, foundable(p), building, busy,
                salvage.credit(p.getUUID()), salvage.stacks(p.getUUID()),
                salvage.ships.size() + salvage.blueprintShips.size(),
                Math.round(StationBuilder.megaProgress() * 100f)));
    }

    /** Resolve an action's text to a station the player may manage, or null. */
    static Station target(ServerPlayer p, String text) {
        // Blank or non-numeric text yields null, as do an unknown id and a station the player may
        // not manage. For example, " 42 " is stripped and parsed to 42.
        if (text == null || text.isBlank()) return null;
        int id;
        try { id = Integer.parseInt(text.strip()); } catch (NumberFormatException e) { return null; }
        Station s = Stations.get(p.server).byId(id);
        return s != null && StationComputers.mayManage(p, s) ? s : null;
    }

    public static void openComputer(ServerPlayer p, BlockPos pos) {
        // Opening does nothing unless validate returns a station for this player and position; on
        // success the player gets the catalog first, then a state packet with open set to true.
        Station s = StationComputers.validate(p, pos);
        if (s == null) return;
        PacketDistributor.sendToPlayer(p, new Sync(new ArrayList<>(Stations.get(p.server).all())));
        sendState(p, pos, SOURCE_COMPUTER, true);
        p.playNotifySound(SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.6f, 1.6f);
    }

    /**
     * Passing false shows the message in chat rather than the action bar.
     */
    private static void say(ServerPlayer p, Component c) { p.displayClientMessage(c, false); }

    /** The lab terminal must be loaded, in reach, powered and not a Mirage illusion. */
    private static boolean labOk(ServerPlayer p, BlockPos pos) {
        // Reach is measured to the block centre: a squared distance of 64 means within 8 blocks.
        ServerLevel level = p.serverLevel();
        return level.isLoaded(pos) && p.distanceToSqr(pos.getCenter()) <= 64.0
                && com.melmelix.ironman.lab.computer.LabComputers.powered(level, pos)
                && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, pos);
    }

    /**
     * Spectators are ignored. A failed lab check or a failed computer validation returns without
     * any reply to the client.
     */
    static void handle(ServerPlayer p, Action a) {
        if (p.isSpectator()) return;
        Stations data = Stations.get(p.server);
        Station station;
        if (a.source() == SOURCE_LAB) {
            // Anything beyond a refresh needs station access.
            if (!labOk(p, a.pos())) return;
            if (a.action() != REFRESH && !StationAccess.has(p)) {
                say(p, Component.translatable("message.melmelix.shuttle.no_access")
                        .withStyle(ChatFormatting.GRAY));
                sendState(p, a.pos(), a.source(), false);
                return;
            }
            // From the lab the acted-on station is whatever Mega.get returns, which may be null;
            // the cases below check for null before using it.
            station = Mega.get(p.server);
        } else {
            // For a computer, the action applies to the station validate ties to this position and
            // player; null ends the request silently.
            station = StationComputers.validate(p, a.pos());
            if (station == null) return;
        }

        // Shared stations handle their actions separately.
        if (station != null && station.shared() && shared(p, station, a)) {
            if (!p.isRemoved()) sendState(p, a.pos(), a.source(), false);
            return;
        }

        // shared() returns true for every action, so a shared station never reaches this switch.
        // Actions that shared() has no case for, such as CREATE, UPGRADE or MEMBER_ADD, therefore
        // do nothing on a shared station.
        switch (a.action()) {
            case CREATE -> {
                if (a.source() == SOURCE_LAB) {
                    var bodies = SpaceSystem.Body.values();
                    // arg is a Body ordinal; out-of-range values are ignored, e.g. arg 2 selects
                    // bodies[2] only if at least three bodies exist.
                    if (a.arg() >= 0 && a.arg() < bodies.length) create(p, bodies[a.arg()]);
                }
            }
            case UPGRADE -> {
                // An unknown ordinal makes byOrdinal return null, which skips the case. From the
                // lab, atStationComputer is false, so only remote-capable upgrades can pass.
                Upgrade u = Upgrade.byOrdinal(a.arg());
                if (u != null && station != null) upgrade(p, station, u, a.source() == SOURCE_COMPUTER);
            }
            case SHUTTLE -> {
                if (a.source() == SOURCE_LAB) {
                    say(p, Component.translatable("message.melmelix.shuttle.use_shuttle")
                            .withStyle(ChatFormatting.GRAY));
                } else ShuttleFlights.departStation(p);
            }
            case RENAME -> {
                if (station != null && StationComputers.mayManage(p, station)) {
                    // Stripping happens before truncation, so surrounding spaces don't count; a
                    // 40-character name keeps its first 32 characters.
                    String name = a.text().strip();
                    if (name.length() > NAME_MAX) name = name.substring(0, NAME_MAX);
                    data.rename(station, name);
                    syncAll(p.server);
                }
            }
            case MEMBER_ADD, MEMBER_REMOVE -> {
                // Membership is never granted from the lab terminal.
                if (a.source() == SOURCE_COMPUTER && station != null) {
                    member(p, station, a.action() == MEMBER_ADD, a.text().strip());
                }
            }
            case REMOTE_UPGRADE -> {
                // Only a station computer can target another station, by id in the text.
                Station other = a.source() == SOURCE_COMPUTER ? target(p, a.text()) : null;
                Upgrade u = Upgrade.byOrdinal(a.arg());
                // Counts as at the station computer only when the target is this computer's station.
                if (other != null && u != null) upgrade(p, other, u, other == station);
            }
            case REMOTE_SHUTTLE -> {
                Station other = a.source() == SOURCE_COMPUTER ? target(p, a.text()) : null;
                // Targeting the station whose computer is in use is ignored.
                if (other != null && other != station) {
                    // A negative builtMask is treated as still under construction, so the transfer
                    // is refused.
                    if (other.builtMask < 0) {
                        say(p, Component.translatable("message.melmelix.station.still_building")
                                .withStyle(ChatFormatting.GRAY));
                    } else StationTransfer.shuttle(p, other);
                }
            }
            default -> {}
        }
        // Skips the closing resend when the action left the player removed or without a level.
        if (!p.isRemoved() && p.serverLevel() != null) {
            sendState(p, a.pos(), a.source(), false);
        }
    }

    /** Actions on a shared station; always reports them as handled. */
    static boolean shared(ServerPlayer p, Station s, Action a) {
        // Several actions are allowed only at a station computer; from the lab they get a hint
        // message or are ignored.
        boolean atComputer = a.source() == SOURCE_COMPUTER;
        switch (a.action()) {
            case SHUTTLE -> {
                if (atComputer) ShuttleFlights.departStation(p);
                else say(p, Component.translatable("message.melmelix.shuttle.use_shuttle")
                        .withStyle(ChatFormatting.GRAY));
            }
            case RENAME -> {
                if (atComputer && StationComputers.mayManage(p, s)) {
                    String name = a.text().strip();
                    Stations.get(p.server).rename(s, name.length() > NAME_MAX ? name.substring(0, NAME_MAX) : name);
                    syncAll(p.server);
                }
            }
            case REPAIR_DEPOSIT -> {
                if (atComputer) Repairs.deposit(p, s, a.arg());
                else say(p, Component.translatable("message.melmelix.station.repair.at_station")
                        .withStyle(ChatFormatting.GRAY));
            }
            case REPAIR_CREDIT -> {
                if (atComputer) Repairs.applyCredit(p, s, a.arg());
                else say(p, Component.translatable("message.melmelix.station.repair.at_station")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Quarters and guest actions have no source check, so they also run from the lab
            // terminal.
            case QUARTERS_CLAIM -> Quarters.claim(p, s, a.arg());
            case QUARTERS_RELEASE -> Quarters.release(p, s);
            case GUEST_ADD -> Quarters.guest(p, s, true, a.text().strip());
            case GUEST_REMOVE -> Quarters.guest(p, s, false, a.text().strip());
            case SALVAGE_WITHDRAW -> {
                // Withdrawing from salvage outside a station computer is ignored without a
                // message.
                if (atComputer) Quarters.withdraw(p);
            }
            default -> {}
        }
        // Always true, so handle never falls through to its general switch for a shared station.
        return true;
    }

    /** Add or drop a member of a station the player may manage. */
    static void member(ServerPlayer p, Station s, boolean add, String text) {
        // Both adding and removing need management rights; this is the only failure that tells the
        // player why.
        if (!StationComputers.mayManage(p, s)) {
            say(p, Component.translatable("message.melmelix.station.not_owner")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        Stations data = Stations.get(p.server);
        if (add) {
            // Added by the name of an online player.
            net.minecraft.server.level.ServerPlayer who =
                    text.isEmpty() ? null : p.server.getPlayerList().getPlayerByName(text);
            // Only online players can be added: the lookup is by name among connected players, and
            // an empty name skips it.
            if (who == null) {
                say(p, Component.translatable("message.melmelix.station.member_unknown", text)
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
            String name = who.getGameProfile().getName();
            // An existing member is ignored silently, with no sync or sound.
            if (s.isMember(who.getUUID())) return;
            // A false result from addMember is reported as a full member list.
            if (!data.addMember(s, who.getUUID(), name)) {
                say(p, Component.translatable("message.melmelix.station.members_full",
                        16).withStyle(ChatFormatting.GRAY));
                return;
            }
            data.log(s, p.serverLevel().getGameTime(), "gui.melmelix.station.log.member_added", name);
            say(p, Component.translatable("message.melmelix.station.member_added", name)
                    .withStyle(ChatFormatting.AQUA));
            // The added player is told too, unless they added themselves.
            if (who != p) say(who, Component.translatable("message.melmelix.station.member_you",
                    StationNames.name(s)).withStyle(ChatFormatting.AQUA));
        } else {
            java.util.UUID id;
            // Removal takes a UUID string; malformed text returns silently.
            try { id = java.util.UUID.fromString(text); } catch (IllegalArgumentException e) { return; }
            String name = text;
            // Uses the stored member name for the log and message, falling back to the raw UUID
            // text if no member matches.
            for (Station.Member m : s.members()) if (m.id().equals(id)) name = m.name();
            if (!data.removeMember(s, id)) return;
            data.log(s, p.serverLevel().getGameTime(), "gui.melmelix.station.log.member_removed", name);
            say(p, Component.translatable("message.melmelix.station.member_removed", name)
                    .withStyle(ChatFormatting.AQUA));
        }
        // Reached only when membership actually changed.
        syncAll(p.server);
        p.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.2f);
    }

    /** Material costs re-use {@code LabDesktop.have}; creative players pay nothing. */
    public static boolean afford(ServerPlayer p, List<LabDesktop.Cost> cost) {
        // Creative players always pass. Otherwise each cost entry is compared with the inventory
        // count LabDesktop.have reports for its item.
        if (p.getAbilities().instabuild) return true;
        var inv = p.getInventory();
        for (var c : cost) {
            if (LabDesktop.have(inv, c.item().get()) < c.count()) return false;
        }
        return true;
    }

    /**
     * take does not check availability itself; callers run afford first.
     */
    public static void take(ServerPlayer p, List<LabDesktop.Cost> cost) {
        if (p.getAbilities().instabuild) return;
        var inv = p.getInventory();
        for (var c : cost) {
            int left = c.count();
            // Slots are drained in order until the entry is paid. For example, needing 10 with
            // stacks of 4 and 8 empties the first and leaves 2 in the second.
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(c.item().get())) {
                    int n = Math.min(left, s.getCount());
                    s.shrink(n);
                    left -= n;
                }
            }
        }
        // Marks the inventory changed once after all entries are taken.
        inv.setChanged();
    }

    /**
     * Checks run in order: one station per owner per body, the founding bit, then materials; each
     * failure sends its own message and returns.
     */
    static void create(ServerPlayer p, SpaceSystem.Body body) {
        Stations data = Stations.get(p.server);
        if (data.byOwner(p.getUUID(), body) != null) {
            say(p, Component.translatable("message.melmelix.station.have_one_here",
                    Component.translatable(body.langKey())).withStyle(ChatFormatting.GRAY));
            return;
        }
        // The body's ordinal picks the bit, e.g. ordinal 3 tests 1L << 3 = 8.
        if ((foundable(p) & (1L << body.ordinal())) == 0L) {
            say(p, Component.translatable("message.melmelix.station.cannot_found",
                    Component.translatable(body.langKey())).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!afford(p, Upgrade.BASE_COST)) {
            say(p, Component.translatable("message.melmelix.station.materials")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Materials are taken only after create returns a station, so a null result costs the
        // player nothing.
        Station s = data.create(p.getUUID(), p.getGameProfile().getName(), body, p.serverLevel().getGameTime());
        if (s == null) return;
        take(p, Upgrade.BASE_COST);
        // The new station is queued for construction, so it shows as busy until StationBuilder
        // finishes it.
        StationBuilder.queue(p.server, s);
        syncAll(p.server);
        say(p, Component.translatable("message.melmelix.station.founded",
                Component.translatable(body.langKey())).withStyle(ChatFormatting.AQUA));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /**
     * Checks run in order: management rights, remote capability, availability given current
     * upgrades, no build in progress, then materials.
     */
    static void upgrade(ServerPlayer p, Station s, Upgrade u, boolean atStationComputer) {
        if (!StationComputers.mayManage(p, s)) {
            say(p, Component.translatable("message.melmelix.station.not_owner")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Away from the station's own computer only remote-capable upgrades are allowed.
        if (!atStationComputer && !u.remote()) {
            say(p, Component.translatable("message.melmelix.station.needs_station_computer")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // An upgrade that isn't available returns without any message.
        if (!u.available(s.upgrades())) return;
        if (StationBuilder.building(s.id())) {
            say(p, Component.translatable("message.melmelix.station.still_building")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!afford(p, u.cost())) {
            say(p, Component.translatable("message.melmelix.station.materials")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Materials are taken before the upgrade is recorded and the station is queued to rebuild,
        // which marks it busy for further upgrades until the build ends.
        take(p, u.cost());
        Stations.get(p.server).addUpgrade(s, u, p.serverLevel().getGameTime());
        StationBuilder.queue(p.server, s);
        syncAll(p.server);
        say(p, Component.translatable("message.melmelix.station.upgrading",
                Component.translatable(u.langKey())).withStyle(ChatFormatting.AQUA));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }
}
