/*
 * Runs server-side blackjack matches, keeping one match per player in a shared concurrent map
 * keyed by UUID. handle sorts each client action payload into start, hit, stand, doubleDown, next
 * or forfeit. Most state changes go back to the client through send as a full snapshot of the
 * match. A match begins in start, which checks and removes the stake, then deal. hit, stand and
 * doubleDown lead into dealerPlays and settle, which score the hand and either wait for next or
 * end the match and pay out. The logout, death and server-stop handlers refund any match still in
 * the map.
 */
package com.melmelix.knowhere.casino;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.network.BlackjackActionPayload;
import com.melmelix.network.BlackjackPayload;
import com.melmelix.registry.ModItems;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Blackjack against a card-dealer cast member over a 6-deck shoe. A match takes
 * the full stake from the player up front and keeps it on the server; winning
 * the match pays the stake plus the type's bonus, losing keeps it. Forfeiting
 * gives up the stake, while logging out, dying or the server stopping refunds it.
 * Stakes at a mirage dealer are neither taken nor paid out.
 *
 * <p>Uru and Vibranium stakes play in hard mode: the dealer hits soft 17 and low
 * dealer cards may be swapped for another card further down the shoe.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Blackjack {
    private Blackjack() {}

    /** Stake material ids */
    public static final int MATERIALS = 6;
    /**
     * Indexes accepted by material and hard; start rejects any id outside 0 to MATERIALS - 1.
     */
    public static final int GOLD = 0, DIAMOND = 1, EMERALD = 2, TITANIUM = 3, URU = 4, VIBRANIUM = 5;

    /** Wins (or losses) that end the match, per type */
    public static final int[] TARGET = {2, 3, 5};
    /** Match length per type */
    public static final int[] BEST_OF = {3, 5, 8};
    /** Match win bonus in tenths of the stake, per type */
    public static final int[] PAY_TENTHS = {13, 15, 18};

    /**
     * Upper bound checked in start; with PAY_TENTHS at most 18 the largest payout is 64 + 1152 /
     * 10 = 179 items, which give splits into stacks.
     */
    public static final int MAX_STAKE = 64;
    /** In hard mode: chance a dealer card worth 2–6 is swapped for a later card in the shoe */
    public static final double HARD_REDEAL = 0.40;
    /** Shoe size in decks; reshuffle before a hand when fewer than {@link #CUT} cards remain */
    public static final int DECKS = 6;
    /**
     * deal reshuffles when fewer than this many cards remain, so a hand starts with at least 52
     * cards; draw still reshuffles on an empty shoe as a backstop.
     */
    public static final int CUT = 52;
    /** Client-side sentinel: face-down hole card */
    public static final int HIDDEN = 52;
    /**
     * Maximum dealer distance in blocks; dealer compares it squared (64) with distanceToSqr.
     */
    private static final double REACH = 8d;
    /**
     * Prefix for every translation key built by translate.
     */
    private static final String P = "gui.melmelix.blackjack.";

    /** Stake item for a material id; unknown ids fall back to gold */
    public static Item material(int m) {
        return switch (m) {
            case DIAMOND -> Items.DIAMOND;
            case EMERALD -> Items.EMERALD;
            case TITANIUM -> LabComputerRegistry.TITANIUM_INGOT.get();
            case URU -> ModItems.URU_INGOT.get();
            case VIBRANIUM -> LabComputerRegistry.VIBRANIUM_INGOT.get();
            default -> Items.GOLD_INGOT;
        };
    }

    /** Uru and Vibranium stakes play in hard mode */
    public static boolean hard(int m) { return m == URU || m == VIBRANIUM; }
    /** Minimum stake; the same for every type */
    public static int minStake(int type) { return 1; }

    /** Total returned on a match win: stake back plus the type's bonus */
    public static int payout(int stake, int type) {
        // floorMod keeps any type index inside the table, and integer division rounds the bonus
        // down. Example: stake 10, type 1 gives 10 + 150 / 10 = 25; stake 1, type 0 gives 1 + 13 /
        // 10 = 2.
        return stake + (stake * PAY_TENTHS[Math.floorMod(type, PAY_TENTHS.length)]) / 10;
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    public static int value(int card) {
        // Cards are 0–51 and the rank is card % 13, with 0 as the ace. Example: card 11 has r =
        // 11, so min(10, 12) = 10, a face card; card 14 has r = 1, so it is worth 2.
        int r = card % 13;
        return r == 0 ? 1 : Math.min(10, r + 1);
    }

    /**
     * Counts each ace as 1, then promotes a single ace to 11 when that stays at or under 21.
     */
    public static int total(List<Integer> hand) {
        int t = 0, aces = 0;
        // Skips HIDDEN and any other out-of-range value, so a hand holding the face-down sentinel
        // still totals its visible cards.
        for (int c : hand) if (c >= 0 && c < HIDDEN) { t += value(c); if (Math.floorMod(c, 13) == 0) aces++; }
        // Example: ace + 6 gives t = 7, which becomes 17; ace + 6 + 10 gives t = 17, and 27 would
        // bust, so it stays 17.
        return aces > 0 && t + 10 <= 21 ? t + 10 : t;
    }

    /** Soft = an ace still counts 11 without busting (hard-mode dealers hit soft 17) */
    public static boolean isSoft(List<Integer> hand) {
        // Same scan as total; the hand is soft exactly when total added 10 for an ace. Ace + 6 is
        // soft 17, while ace + 6 + 10 is a hard 17.
        int t = 0, aces = 0;
        for (int c : hand) if (c >= 0 && c < HIDDEN) { t += value(c); if (Math.floorMod(c, 13) == 0) aces++; }
        return aces > 0 && t + 10 <= 21;
    }

    /**
     * Only a two-card 21 counts, so 21 reached by hitting is never a natural.
     */
    private static boolean natural(List<Integer> hand) { return hand.size() == 2 && total(hand) == 21; }

    // ── The shoe ─────────────────────────────────────────────────────────────

    static final class Shoe {
        /**
         * 312 slots; shuffle fills slot i with i % 52, so each of the 52 cards appears DECKS
         * times.
         */
        final int[] cards = new int[13 * 4 * DECKS];
        /**
         * Index of the next card to deal; cards before it are already used.
         */
        int next;
        final RandomSource rand;

        Shoe(RandomSource rand) { this.rand = rand; shuffle(); }

        void shuffle() {
            for (int i = 0; i < cards.length; i++) cards[i] = i % 52;
            // Fisher–Yates shuffle: each slot from the end swaps with a random slot at or before
            // it.
            for (int i = cards.length - 1; i > 0; i--) {
                int j = rand.nextInt(i + 1);
                int t = cards[i]; cards[i] = cards[j]; cards[j] = t;
            }
            next = 0;
        }

        int remaining() { return cards.length - next; }

        int draw() {
            // Reshuffles a fully used shoe rather than reading past the array end.
            if (remaining() <= 0) shuffle();
            return cards[next++];
        }

        /** Dealer draw: with chance {@code w}, a card worth 2–6 is swapped for a random card still in the shoe */
        int drawForDealer(double w) {
            int c = draw();
            int v = value(c);
            // Runs only in hard mode, and only when cards remain after the draw, so the swap
            // target j is always an undealt slot.
            if (w > 0 && v >= 2 && v <= 6 && remaining() > 0 && rand.nextDouble() < w) {
                int j = next + rand.nextInt(remaining());
                // Puts the later card in the slot just dealt and the low card back into the
                // undealt part, keeping the shoe's card counts unchanged.
                cards[next - 1] = cards[j];
                cards[j] = c;
                c = cards[next - 1];
            }
            return c;
        }
    }

    // ── Match state ──────────────────────────────────────────────────────────

    static final class Match {
        /**
         * Updated on every action so the reply names the dealer the player is using now.
         */
        int dealerId;
        final int material, stake, type;
        final boolean hardMode;
        final Shoe shoe;
        final List<Integer> player = new ArrayList<>();
        final List<Integer> dealer = new ArrayList<>();
        /**
         * wins and losses are capped at target() by settle; hands counts every deal, pushes
         * included.
         */
        int wins, losses, hands;
        /** 0 player acts, 1 hand settled (next), 2 match over */
        int phase, result;
        /**
         * reshuffled marks a hand dealt from a fresh shoe, holeShown lets send reveal the dealer's
         * second card, and mirage turns off taking and paying the stake.
         */
        boolean doubled, reshuffled, holeShown, mirage;

        Match(int dealerId, int material, int stake, int type, RandomSource rand) {
            this.dealerId = dealerId;
            this.material = material;
            this.stake = stake;
            this.type = type;
            this.hardMode = hard(material);
            // Each match builds its own shoe, so players at the same dealer never share card
            // order.
            this.shoe = new Shoe(rand);
        }

        /**
         * Reads TARGET without a range check; start is where type is limited to a valid index.
         */
        int target() { return TARGET[type]; }
        boolean over() { return wins >= target() || losses >= target(); }
    }

    /**
     * A player is in a match exactly while their UUID is here. Removing the entry is what stops
     * later refunds, so each exit path removes it once.
     */
    private static final Map<UUID, Match> MATCHES = new ConcurrentHashMap<>();

    private static MutableComponent translate(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    /**
     * Lets callers tell whether a player has a stake held by an open match.
     */
    public static boolean playing(ServerPlayer player) { return MATCHES.containsKey(player.getUUID()); }

    // ── Screen flow ──────────────────────────────────────────────────────────

    /** Opens the screen on a live match, or points a fresh player at the dealer */
    public static void open(ServerPlayer player, CastEntity dealer) {
        // A match resumes at any card dealer: the stored dealerId is replaced by the new dealer's
        // id.
        Match m = MATCHES.get(player.getUUID());
        if (m != null) {
            m.dealerId = dealer.getId();
            send(player, m, 1, 16, translate("resumed"), 0);
        } else {
            // With no match, sends a simple payload with action 0 and an empty message for the new
            // dealer.
            PacketDistributor.sendToPlayer(player, BlackjackPayload.simple(dealer.getId(), 0, Component.empty()));
        }
    }

    public static void handle(ServerPlayer player, BlackjackActionPayload payload) {
        // Action codes: 0 start, 1 hit, 2 stand, 3 double, 4 next, 5 forfeit.
        CastEntity dealer = dealer(player, payload.entityId());
        Match m = MATCHES.get(player.getUUID());
        // Forfeit is checked before the dealer reach test, so it works even when no dealer is in
        // range; the chips gesture and sound play only if one is.
        if (payload.action() == 5) { // forfeit: the stake is not returned
            if (m != null) {
                MATCHES.remove(player.getUUID());
                player.displayClientMessage(translate("forfeit", m.stake, material(m.material).getDescription())
                        .withStyle(ChatFormatting.RED), true);
                if (dealer != null) {
                    BlackjackDealers.gesture(dealer, "bj_pay", 24);
                    sound(player, dealer, ModSounds.BLACKJACK_CHIPS.get(), 0.8f);
                }
            }
            return;
        }
        if (dealer == null) {
            refuse(player, payload.entityId(), translate("too_far"));
            return;
        }
        // Start needs no existing match, so it comes before the no_match refusal that guards the
        // in-hand actions.
        if (payload.action() == 0) { start(player, dealer, payload.a(), payload.b(), payload.c()); return; }

        if (m == null) { refuse(player, payload.entityId(), translate("no_match")); return; }
        m.dealerId = dealer.getId();
        switch (payload.action()) {
            case 1 -> hit(player, dealer, m);
            case 2 -> stand(player, dealer, m);
            case 3 -> doubleDown(player, dealer, m);
            case 4 -> next(player, dealer, m);
            default -> {}
        }
    }

    private static CastEntity dealer(ServerPlayer player, int id) {
        Entity e = player.level().getEntity(id);
        // Returns null unless the entity is a living card dealer within REACH of a living player.
        return e instanceof CastEntity c && c.role() == CastRole.CARD_DEALER && c.isAlive()
                && player.isAlive() && c.distanceToSqr(player) <= REACH * REACH ? c : null;
    }

    private static void start(ServerPlayer player, CastEntity dealer, int material, int amount, int type) {
        // A repeated start resumes the running match instead of taking a second stake.
        if (MATCHES.containsKey(player.getUUID())) { Match m = MATCHES.get(player.getUUID()); m.dealerId = dealer.getId(); send(player, m, 1, 16, translate("resumed"), 0); return; }
        // Checks run in order: material and type, then stake range, then the player's item count,
        // so nothing is removed until all three pass.
        if (material < 0 || material >= MATERIALS || type < 0 || type >= TARGET.length) {
            refuse(player, dealer.getId(), translate("bad_wager"));
            return;
        }
        if (amount < minStake(type) || amount > MAX_STAKE) {
            refuse(player, dealer.getId(), translate("stake_range", minStake(type), MAX_STAKE));
            return;
        }
        Item held = material(material);
        if (player.getInventory().countItem(held) < amount) {
            refuse(player, dealer.getId(), translate("short", amount, held.getDescription()));
            return;
        }
        boolean mirage = Mirage.isMirage(dealer);
        if (!mirage) {
            // Removes exactly amount matching items, crafting grid slots included, after countItem
            // showed there are enough.
            player.getInventory().clearOrCountMatchingItems(s -> s.is(held), amount, player.inventoryMenu.getCraftSlots());
            player.inventoryMenu.broadcastChanges();
        }
        Match m = new Match(dealer.getId(), material, amount, type, RandomSource.create());
        m.mirage = mirage;
        MATCHES.put(player.getUUID(), m);
        sound(player, dealer, ModSounds.BLACKJACK_SHUFFLE.get(), 0.9f);
        deal(player, dealer, m, true);
    }

    private static void deal(ServerPlayer player, CastEntity dealer, Match m, boolean first) {
        // This flag is reset each hand and set again if the shoe runs low, so send's reshuffle bit
        // covers only the hand just dealt.
        m.reshuffled = first; // the first hand of a match always shows the shuffle cue
        if (m.shoe.remaining() < CUT) { m.shoe.shuffle(); m.reshuffled = true; }
        m.player.clear();
        m.dealer.clear();
        m.doubled = false;
        m.holeShown = false;
        m.result = 0;
        m.phase = 0;
        // Cards go player, dealer, player, dealer; the dealer's two cards pass through
        // drawForDealer, so hard mode can swap either of them.
        m.hands++;
        double w = m.hardMode ? HARD_REDEAL : 0;
        m.player.add(m.shoe.draw());
        m.dealer.add(m.shoe.drawForDealer(w));
        m.player.add(m.shoe.draw());
        m.dealer.add(m.shoe.drawForDealer(w));
        BlackjackDealers.gesture(dealer,"bj_deal", 30);

        // Naturals settle at once: a player natural, or a dealer natural showing an ace or ten
        int up = value(m.dealer.get(0));
        boolean dealerBJ = natural(m.dealer);
        boolean playerBJ = natural(m.player);
        // A player natural settles at once even without a dealer natural. Both naturals give
        // result 3, a push; a dealer natural alone gives 5, and a player natural alone gives 4.
        if ((up == 1 || up == 10) && dealerBJ || playerBJ) {
            m.holeShown = true;
            settle(player, dealer, m, playerBJ && dealerBJ ? 3 : dealerBJ ? 5 : 4);
            return;
        }
        send(player, m, 1, m.reshuffled ? 8 : 0, Component.empty(), 0);
    }

    private static void hit(ServerPlayer player, CastEntity dealer, Match m) {
        // Any action outside phase 0 is ignored, so a repeated hit after settlement changes
        // nothing.
        if (m.phase != 0) return;
        m.player.add(m.shoe.draw());
        BlackjackDealers.gesture(dealer,"bj_deal", 14);
        int pt = total(m.player);
        // On a bust the dealer never draws; the hole card is shown only for display.
        if (pt > 21) { m.holeShown = true; settle(player, dealer, m, 6); }
        else if (pt == 21) dealerPlays(player, dealer, m); // 21 stands automatically
        else send(player, m, 1, 0, Component.empty(), 0);
    }

    private static void stand(ServerPlayer player, CastEntity dealer, Match m) {
        if (m.phase == 0) dealerPlays(player, dealer, m);
    }

    private static void doubleDown(ServerPlayer player, CastEntity dealer, Match m) {
        // Allowed only on the first two cards. Doubling takes no more items; it makes settle count
        // the hand twice toward wins or losses.
        if (m.phase != 0 || m.player.size() != 2) return;
        m.doubled = true;
        m.player.add(m.shoe.draw());
        if (total(m.player) > 21) { m.holeShown = true; settle(player, dealer, m, 6); }
        else dealerPlays(player, dealer, m);
    }

    /** Dealer draws to 17 (hitting soft 17 in hard mode), then settles the hand */
    private static void dealerPlays(ServerPlayer player, CastEntity dealer, Match m) {
        m.holeShown = true;
        while (true) {
            int dt = total(m.dealer);
            // Stands on 18 or more and on hard 17; keeps hitting below 17, and on soft 17 in hard
            // mode.
            if (dt > 17 || dt == 17 && (!m.hardMode || !isSoft(m.dealer))) break;
            m.dealer.add(m.shoe.draw());
        }
        // Cards beyond the first two lengthen the flip gesture by 10 each. Example: two hits give
        // 20 + 2 * 10 = 40.
        int hits = Math.max(0, m.dealer.size() - 2);
        BlackjackDealers.gesture(dealer,"bj_flip", 20 + hits * 10);
        int pt = total(m.player), dt = total(m.dealer);
        // A dealer bust beats any non-bust player hand; otherwise the totals decide, and equal
        // totals push.
        settle(player, dealer, m, dt > 21 ? 7 : pt > dt ? 1 : pt < dt ? 2 : 3);
    }

    private static void settle(ServerPlayer player, CastEntity dealer, Match m, int result) {
        m.result = result;
        // Example: target 2, wins 1, a doubled win gives min(2, 1 + 2) = 2 and ends the match.
        int n = m.doubled ? 2 : 1;
        switch (result) {
            case 1, 4, 7 -> m.wins = Math.min(m.target(), m.wins + n); // player higher / player natural / dealer bust
            case 2, 5, 6 -> m.losses = Math.min(m.target(), m.losses + n); // dealer higher / dealer natural / player bust
            default -> {} // push
        }
        int flags = m.reshuffled ? 8 : 0;
        if (!m.over()) {
            m.phase = 1;
            send(player, m, 1, flags, Component.empty(), 0);
            return;
        }
        // The match is removed before the payout, so a later logout, death or stop refund finds no
        // entry and cannot return the stake again.
        m.phase = 2;
        MATCHES.remove(player.getUUID());
        Item held = material(m.material);
        if (m.wins >= m.target()) {
            int pay = payout(m.stake, m.type);
            if (!m.mirage) {
                give(player, new ItemStack(held, pay));
                player.inventoryMenu.broadcastChanges();
            }
            send(player, m, 1, flags, translate("match_won", pay, held.getDescription()), pay);
            BlackjackDealers.gesture(dealer,"bj_pay", 30);
            if (player.level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, (dealer.getX() + player.getX()) / 2, dealer.getY() + 1.2,
                        (dealer.getZ() + player.getZ()) / 2, 12, 0.4, 0.2, 0.4, 0.02);
            sound(player, dealer, ModSounds.BLACKJACK_WIN.get(), 0.8f);
        } else {
            // The stake was already taken when the match began
            send(player, m, 1, flags, translate("match_lost", m.stake, held.getDescription()), 0);
            BlackjackDealers.gesture(dealer,"bj_pay", 30);
            sound(player, dealer, ModSounds.BLACKJACK_CHIPS.get(), 0.8f);
        }
    }

    private static void next(ServerPlayer player, CastEntity dealer, Match m) {
        // Deals again only once a hand is settled and the match is still running; phase 2 matches
        // are already gone from the map.
        if (m.phase == 1) deal(player, dealer, m, false);
    }

    // ── Wire helpers ─────────────────────────────────────────────────────────

    private static void send(ServerPlayer player, Match m, int action, int flags, Component message, int payout) {
        // 1 doubled, 2 can double, 4 hard mode; callers pass 8 for a reshuffle
        flags |= (m.doubled ? 1 : 0)
                | (m.hardMode ? 4 : 0)
                | (m.phase == 0 && m.player.size() == 2 ? 2 : 0);
        // Index 1 is the hole card; it is sent as HIDDEN until holeShown, and hit cards after it
        // are always visible.
        int[] dealerCards = new int[m.dealer.size()];
        for (int i = 0; i < dealerCards.length; i++) dealerCards[i] = (i == 1 && !m.holeShown) ? HIDDEN : m.dealer.get(i);
        int[] playerCards = m.player.stream().mapToInt(Integer::intValue).toArray();
        PacketDistributor.sendToPlayer(player, new BlackjackPayload(m.dealerId, action, m.material, m.stake, m.type,
                m.wins, m.losses, m.hands, m.phase, m.result, flags, playerCards, dealerCards, payout, message));
    }

    private static void refuse(ServerPlayer player, int dealerId, Component why) {
        // Action 2 carries the refusal reason to the client without any match state.
        PacketDistributor.sendToPlayer(player, BlackjackPayload.simple(dealerId, 2, why));
    }

    private static void sound(ServerPlayer player, CastEntity dealer, SoundEvent sound, float vol) {
        // Pitch is randomized between 0.95 and 1.05, and the sound is placed one block above the
        // dealer's feet.
        dealer.level().playSound(player, dealer.getX(), dealer.getY() + 1, dealer.getZ(), sound, SoundSource.NEUTRAL,
                vol, 0.95f + dealer.getRandom().nextFloat() * 0.1f);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Splits the reward into stacks no larger than the item's limit; whatever Inventory.add
        // leaves in a part is dropped at the player's feet.
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(stack.getMaxStackSize());
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
    }

    private static void refund(ServerPlayer player) {
        // remove returns the match only the first time, so repeated refunds for one player give
        // items once at most.
        Match m = MATCHES.remove(player.getUUID());
        if (m != null && !m.mirage) {
            give(player, new ItemStack(material(m.material), m.stake));
            player.inventoryMenu.broadcastChanges();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out mid-match returns the full stake instead of counting as a forfeit.
        if (event.getEntity() instanceof ServerPlayer sp) refund(sp);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A cancelled death leaves the match running. Otherwise the stake is refunded and action 3
        // with dealer id 0 is sent to the client.
        if (event.getEntity() instanceof ServerPlayer sp && !event.isCanceled() && MATCHES.containsKey(sp.getUUID())) {
            refund(sp);
            PacketDistributor.sendToPlayer(sp, BlackjackPayload.simple(0, 3, Component.empty()));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Refunds online players first, then clears any entries left behind.
        for (ServerPlayer sp : event.getServer().getPlayerList().getPlayers()) refund(sp);
        MATCHES.clear();
    }
}
