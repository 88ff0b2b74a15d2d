package com.melmelix.mystic;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The spellbook: which players hold one out, the folio each last reported,
 * and the payloads that sync both to the holder and to tracking players.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Spellbook {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private Spellbook() {}

    /** Who holds a book out. */
    private static final Set<UUID> OUT = ConcurrentHashMap.newKeySet();
    /** Last reported folio per player, replayed to late trackers. */
    private static final Map<UUID, Integer> FOLIO = new ConcurrentHashMap<>();
    /** Per-player page-turn window: its start tick and the turns relayed in it.
     *  A turn beyond the cap is simply not relayed. */
    private static final Map<UUID, int[]> TURNS = new ConcurrentHashMap<>();
    /**
     * This is the cap per 20-tick window, which is one second at the normal tick rate.
     */
    private static final int TURNS_PER_SECOND = 12;

    public static void payloads(RegisterPayloadHandlersEvent event) {
        // Every payload below registers under this one network version string.
        PayloadRegistrar r = event.registrar("mystic_book1");
        // Page flips: the client flipped already; this relays to trackers.
        r.playToServer(Page.TYPE, Page.CODEC,
                (page, ctx) -> ctx.enqueueWork(() -> {
                    // Only a server player's turn is relayed.
                    if (ctx.player() instanceof ServerPlayer sp)
                        turned(sp, page.folio(), page.dir());
                }));
        // Another player's book, as seen by this client.
        r.playToClient(Seen.TYPE, Seen.CODEC,
                (seen, ctx) -> ctx.enqueueWork(() -> MysticSide.spellbookSeen.accept(seen)));
        // Out-state, both ways: the server only acts on a close; the client
        // applies whatever state it is sent.
        r.playBidirectional(Book.TYPE, Book.CODEC,
                (book, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The server ignores a client's open request here; opening goes through
                        // toggle, which checks canManifest.
                        if (book.state() == Book.CLOSED) set(sp, false);
                    } else {
                        MysticSide.spellbook.accept(book.state() == Book.OPEN);
                    }
                }));
    }

    // --- open / close ----------------------------------------------------

    /** The book can open only while the ring is worn, and then only with a
     *  Book of Spells somewhere in the inventory or at least one known spell. */
    public static boolean canManifest(Player player) {
        // Without the ring nothing else is checked.
        if (!Mystic.ring(player)) return false;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).getItem() instanceof BookOfSpellsItem) return true;
        for (SpellDef d : SpellRegistry.all())
            if (Mystic.knows(player, d.id())) return true;
        return false;
    }

    public static boolean out(Player player) {
        return OUT.contains(player.getUUID());
    }

    /** Toggle authority: stow always; open only when manifestable. */
    public static boolean toggle(ServerPlayer player) {
        // Stowing never needs the manifest check, so a book can always be put away.
        if (out(player)) { set(player, false); return true; }
        if (!canManifest(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.mystic.no_spellbook").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        set(player, true);
        return true;
    }

    /** Relay a flip to watchers, at most {@link #TURNS_PER_SECOND} per
     *  20-tick window. */
    static void turned(ServerPlayer player, int folio, int dir) {
        // Turns from a player without a book out are dropped before they count toward the cap.
        if (!out(player)) return;
        int tick = player.server.getTickCount();
        int[] r = TURNS.computeIfAbsent(player.getUUID(), k -> new int[]{tick, 0});
        // Once 20 ticks have passed since the window start, a new window begins at this tick with
        // a zero count.
        if (tick - r[0] >= 20) { r[0] = tick; r[1] = 0; }
        // The 13th and later turns in a window are dropped, and the stored folio is left
        // unchanged.
        if (++r[1] > TURNS_PER_SECOND) return;
        // The folio is clamped to 0 through 100000; the direction is reduced to -1, 0 or 1.
        folio = Math.max(0, Math.min(100000, folio));
        FOLIO.put(player.getUUID(), folio);
        PacketDistributor.sendToPlayersTrackingEntity(player,
                new Seen(player.getId(), true, folio, Integer.signum(dir)));
    }

    private static Seen seen(ServerPlayer player) {
        // A player without a stored folio is shown at folio 2, and a direction of 0 means no turn
        // animation.
        return new Seen(player.getId(), out(player),
                FOLIO.getOrDefault(player.getUUID(), 2), 0);
    }

    /** Authoritative set + toggle sound + tracking pair (holder, in-range
     *  viewers). */
    public static void set(ServerPlayer player, boolean on) {
        // The add and remove results show whether the state actually changed, so a repeated open
        // or close sends no packets and plays no sound.
        boolean changed = on ? OUT.add(player.getUUID()) : OUT.remove(player.getUUID());
        if (!changed) return;
        // A fresh open starts on folio 2, whatever the last reader left.
        if (on) FOLIO.put(player.getUUID(), 2);
        PacketDistributor.sendToPlayersTrackingEntity(player, seen(player));
        player.level().playSound(player, player.getX(), player.getY(), player.getZ(),
                on ? SoundEvents.BOOK_PAGE_TURN : SoundEvents.BOOK_PUT,
                SoundSource.PLAYERS, 0.7F, on ? 0.75F : 0.9F);
        // Tell the holder's own client too.
        PacketDistributor.sendToPlayer(player, new Book(on ? Book.OPEN : Book.CLOSED));
    }

    // --- stow without the ring, in spectator, or when dead ----------------

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Checks once a second, on the tick where tickCount modulo 20 is 7, and only for players
        // with a book out.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.tickCount % 20 != 7 || !out(p)) return;
        if (!Mystic.ring(p) || p.isSpectator() || !p.isAlive()) set(p, false);
    }

    // --- lifecycle -------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears all three maps, so a returning player starts closed with a fresh rate window.
        OUT.remove(event.getEntity().getUUID());
        FOLIO.remove(event.getEntity().getUUID());
        TURNS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a holder whose book is out is sent to the new watcher; a closed book needs no
        // packet.
        if (event.getTarget() instanceof ServerPlayer holder && out(holder)
                && event.getEntity() instanceof ServerPlayer watcher)
            PacketDistributor.sendToPlayer(watcher, seen(holder));
    }

    /** Resend an open book to its holder and to trackers after a dimension
     *  change. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && out(p)) {
            // The holder's client is told again that the book is open, and trackers in the new
            // dimension get its state.
            PacketDistributor.sendToPlayer(p, new Book(Book.OPEN));
            PacketDistributor.sendToPlayersTrackingEntity(p, seen(p));
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Clearing on server stop keeps state from carrying over into the next server started in
        // the same process.
        OUT.clear();
        FOLIO.clear();
        TURNS.clear();
    }

    // --- wire ------------------------------------------------------------

    /** The holder's own book state. */
    public record Book(int state) implements CustomPacketPayload {
        public static final int CLOSED = 0, OPEN = 1;
        public static final Type<Book> TYPE =
                new Type<>(MelmeLixMod.id("mystic_spellbook"));
        /**
         * The state is written as one byte, so only small values such as CLOSED and OPEN survive
         * the round trip.
         */
        public static final StreamCodec<FriendlyByteBuf, Book> CODEC = StreamCodec.of(
                (buf, b) -> buf.writeByte(b.state), buf -> new Book(buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Somebody's book, in a viewer's view: open or closed, and to which page. */
    public record Seen(int entity, boolean out, int folio, int dir) implements CustomPacketPayload {
        public static final Type<Seen> TYPE =
                new Type<>(MelmeLixMod.id("mystic_spellbook_seen"));
        public static final StreamCodec<FriendlyByteBuf, Seen> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entity);
                    buf.writeBoolean(p.out);
                    // Negative folios are written as 0; the direction is written as one byte.
                    buf.writeVarInt(Math.max(0, p.folio));
                    buf.writeByte(p.dir);
                },
                buf -> new Seen(buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A page turn from the holder: the folio reached and the turn's direction. */
    public record Page(int folio, int dir) implements CustomPacketPayload {
        public static final Type<Page> TYPE =
                new Type<>(MelmeLixMod.id("mystic_spellbook_page"));
        public static final StreamCodec<FriendlyByteBuf, Page> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Negative folios are sent as 0; the server clamps the folio again on receipt.
                    buf.writeVarInt(Math.max(0, p.folio));
                    buf.writeByte(p.dir);
                },
                buf -> new Page(buf.readVarInt(), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
