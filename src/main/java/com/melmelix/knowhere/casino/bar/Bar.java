package com.melmelix.knowhere.casino.bar;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.reality.mirage.MirageMode;
import com.melmelix.npc.Dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * <h1>Knowhere's Bar — server side</h1>
 *
 * <p>Keeps one bartender at each station from {@link BarSpots}, runs the
 * talk / menu / order flow, and seats players on bar stools.</p>
 *
 * <p><b>One open order per player.</b> An order holds at most
 * {@link BarDrink#MAX_PER_ORDER} drinks and is paid in emeralds up front
 * (free in creative and for {@link Mirage} bartenders).</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Bar {

    private Bar() {}

    /** Translation key prefix for the bar's dialogue lines. */
    private static final String P = "dialogue.melmelix.bar.";

    private static Component t(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    /**
     * player UUID → entity id of the bartender holding their active order.
     * {@link #done} only clears the entry when that same bartender finishes.
     */
    private static final Map<UUID, Integer> ORDERS = new ConcurrentHashMap<>();

    /** player → bartender id whose menu they're holding (order payloads must come from the offered bartender). */
    private static final Map<UUID, Integer> MENUS = new ConcurrentHashMap<>();

    public static boolean isKnowhere(Level level) {
        return level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    // ── roster ──────────────────────────────────────────────────────────────

    /** Roughly every 5 seconds per player in Knowhere. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs once every 100 ticks, offset to tick 37 of each cycle so the roster check doesn't
        // land on the same tick as other work on round multiples.
        if (p.tickCount % 100 != 37) return;
        if (!isKnowhere(p.level())) return;
        ensure(p.serverLevel());
    }

    /**
     * For every loaded station: spawn a missing bartender, discard duplicates,
     * pull a strayed one back, and switch to the current shift's look when it
     * has no queue and no player is near. Then discard bartenders whose
     * station no longer exists.
     */
    public static void ensure(ServerLevel level) {
        List<BarSpots.Station> stations = BarSpots.stations();
        for (int i = 0; i < stations.size(); i++) {
            BarSpots.Station st = stations.get(i);
            BlockPos at = BlockPos.containing(st.post());
            // Only touch stations whose chunk has loaded entities and is ticking; spawning or
            // discarding in an unloaded chunk would miss the real bartender and create duplicates.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at)) || !level.isPositionEntityTicking(at)) continue;
            final int index = i;
            // Bar 2 stations search 24 blocks around their post, all other stations share the
            // fixed hall box, so a bartender that wandered inside the hall is still found. Mirage
            // copies are excluded so they never count as the station's real bartender.
            List<BartenderEntity> found = level.getEntitiesOfClass(BartenderEntity.class,
                    st.bar() == 2 ? new AABB(at).inflate(24) : hall(),
                    b -> b.station() == index && b.isAlive() && !Mirage.isMirage(b));
            if (found.isEmpty()) {
                BartenderEntity b = BarRegistry.BARTENDER.get().create(level);
                if (b == null) continue;
                b.setStation(index);
                b.setVariant(shift(level, index));
                b.setCustomNameVisible(true);
                b.moveTo(st.post().x, st.post().y, st.post().z, st.yaw(), 0);
                b.setYHeadRot(st.yaw());
                b.yBodyRot = st.yaw();
                level.addFreshEntity(b);
            } else {
                // Keeps the first match and discards the rest, so each station ends with exactly
                // one bartender.
                for (int k = 1; k < found.size(); k++) found.get(k).discard();
                BartenderEntity b = found.get(0);
                // A bartender more than 24 blocks from its post is teleported back; the squared
                // distance is compared against 24 * 24 = 576.
                if (b.distanceToSqr(st.post()) > 24 * 24) {
                    b.moveTo(st.post().x, st.post().y, st.post().z, st.yaw(), 0);
                }
                int want = shift(level, i);
                // The look only changes with an empty queue and no player within 16 blocks, so
                // nobody sees a bartender swap appearance mid-conversation or mid-order.
                if (b.variant() != want && b.ahead() == 0
                        && level.getNearestPlayer(b.getX(), b.getY(), b.getZ(), 16, false) == null) {
                    b.setVariant(want);
                }
            }
        }
        // Any bartender whose station index falls outside the current station list is discarded,
        // including those with a negative index.
        for (BartenderEntity b : level.getEntities(
                BarRegistry.BARTENDER.get(), e -> e.isAlive() && (e.station() < 0 || e.station() >= stations.size()))) {
            b.discard();
        }
    }

    /** Look for a station: three variants per bar, rotating once per in-game day. */
    private static int shift(ServerLevel level, int station) {
        // floorDiv and floorMod keep the result non-negative even if the day time is negative.
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        BarSpots.Station st = BarSpots.station(station);
        int bar = st == null ? 0 : st.bar();
        // Example: bar 1, station 4, day 7 gives 1 * 3 + (4 + 7) mod 3 = 3 + 2 = 5. Neighbouring
        // stations of the same bar show different variants on the same day.
        return bar * 3 + (int) Math.floorMod(station + day, 3L);
    }

    /** Search box for bartenders of stations outside bar 2. */
    private static AABB hall() {
        return new AABB(-51.0, 122.0, -2.0, -24.0, 146.0, 47.0);
    }

    // ── talk ────────────────────────────────────────────────────────────────

    /** A customer with an open order gets a status update, not a fresh menu. */
    public static void talk(ServerPlayer p, BartenderEntity who) {
        Integer at = ORDERS.get(p.getUUID());
        if (at != null) {
            // The open order is at this bartender; ahead is the number of orders before the
            // player's, so 0 means theirs is next and in_line shows a 1-based place.
            if (at == who.getId()) {
                int ahead = who.aheadOf(p.getUUID());
                Dialogue.say(p, who, ahead == 0 ? t("coming") : t("in_line", ahead + 1), 50);
            } else {
                Dialogue.say(p, who, t("other_bartender"), 60);
            }
            // Shorter attention than the 200 given for a fresh menu, since this is only a status
            // update.
            who.attend(p, 50);
            return;
        }
        who.attend(p, 200);
        Dialogue.show(p, who, t("hello"), List.of(t("buy"), t("leave")));
    }

    /** option 0 = "buy" → order menu; anything else says goodbye */
    public static void choose(ServerPlayer p, BartenderEntity who, int option) {
        if (option == 0) {
            if (ORDERS.containsKey(p.getUUID())) {
                // the player already has an open order
                Dialogue.say(p, who, t("one_round"), 60);
                return;
            }
            // Records which bartender offered the menu so that order() can reject a payload naming
            // any other entity.
            MENUS.put(p.getUUID(), who.getId());
            BarNetwork.menu(p, who, who.ahead());
        } else {
            Dialogue.say(p, who, t("bye"), 40);
        }
    }

    // ── order ───────────────────────────────────────────────────────────────

    /** Checks an order sent from the menu, takes the emeralds and queues it at the bartender. */
    public static void order(ServerPlayer p, int entityId, List<Integer> counts) {
        // The menu entry is removed before any check, so each menu allows one submission attempt;
        // a rejected or failed order needs a fresh talk.
        Integer menu = MENUS.remove(p.getUUID());
        if (menu == null || menu != entityId) return;
        if (!(p.level().getEntity(entityId) instanceof BartenderEntity who)
                || !who.isAlive() || who.distanceToSqr(p) > 10 * 10) return;
        if (ORDERS.containsKey(p.getUUID())) {
            // already has an open order
            Dialogue.say(p, who, t("one_round"), 60);
            return;
        }

        List<BarDrink> drinks = new ArrayList<>();
        int cost = 0;
        BarDrink[] all = BarDrink.values();
        // Counts are matched to drinks by ordinal. Extra entries beyond the enum are ignored and
        // negative counts are treated as zero.
        for (int i = 0; i < Math.min(counts.size(), all.length); i++) {
            int n = Math.max(0, counts.get(i));
            // The loop stops once the list passes the limit, allowing exactly one extra drink.
            // That stops huge counts from growing the list and lets the size check below detect an
            // over-limit order.
            for (int k = 0; k < n && drinks.size() <= BarDrink.MAX_PER_ORDER; k++) {
                drinks.add(all[i]);
                cost += all[i].price();
            }
        }
        if (drinks.isEmpty()) return;
        // Reaching this point with MAX_PER_ORDER + 1 drinks means the request was over the limit.
        // The order is refused as a whole and nothing is charged.
        if (drinks.size() > BarDrink.MAX_PER_ORDER) {
            Dialogue.say(p, who, t("too_many", BarDrink.MAX_PER_ORDER), 60);
            return;
        }

        boolean free = p.getAbilities().instabuild || Mirage.isMirage(who);
        // The balance is checked before anything is removed, so a short player loses no emeralds.
        if (!free && p.getInventory().countItem(Items.EMERALD) < cost) {
            Dialogue.say(p, who, t("short", cost), 70);
            return;
        }
        if (!free) {
            // Removes exactly cost emeralds from the inventory, including the crafting grid slots.
            // broadcastChanges then sends the new counts to the client.
            p.getInventory().clearOrCountMatchingItems(
                    s -> s.is(Items.EMERALD), cost, p.inventoryMenu.getCraftSlots());
            p.inventoryMenu.broadcastChanges();
        }

        // The queue length is read before enqueuing, so it equals the number of orders ahead of
        // this one.
        int ahead = who.ahead();
        who.enqueue(new BartenderEntity.Order(p.getUUID(), drinks));
        ORDERS.put(p.getUUID(), who.getId());
        who.attend(p, 40);
        Dialogue.say(p, who, ahead == 0 ? t("coming") : t("in_line", ahead + 1), 60);
    }

    /** clears the player's open order if it belongs to this bartender */
    static void done(UUID player, BartenderEntity who) {
        // Two-argument remove clears the entry only while it still points at this bartender, so an
        // order placed elsewhere is not lost.
        ORDERS.remove(player, who.getId());
    }

    // ── delivery ────────────────────────────────────────────────────────────

    /** gives an order's drinks straight to the player */
    static void handOver(ServerLevel level, BartenderEntity.Order o) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(o.player());
        for (BarDrink d : o.drinks()) {
            ItemStack s = BarRegistry.drinkStack(d);
            // The drink is given to the inventory if it fits. A full inventory spawns it at the
            // player's feet with no pickup delay.
            if (p != null && p.getInventory().add(s)) continue;
            // offline customers get nothing; a full inventory drops the drink at their feet
            if (p == null) continue;
            ItemEntity e = new ItemEntity(p.level(), p.getX(), p.getY() + 0.3, p.getZ(), s);
            e.setPickUpDelay(0);
            p.level().addFreshEntity(e);
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ORDERS.clear();
        MENUS.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the pending menu is dropped on logout. An open order survives so the queue can
        // still complete it.
        MENUS.remove(event.getEntity().getUUID());
    }

    // ── the chair ───────────────────────────────────────────────────────────

    /**
     * Right-click a bar stool in Knowhere, or a {@link Mirage} copy of one, with
     * the main hand to sit on it ({@link BarSeatEntity}); sneaking or riding
     * players are ignored. A stool already occupied shows "taken".
     */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // A Mirage stool counts outside Knowhere too; real stools are only looked up inside
        // Knowhere.
        BarSpots.Stool real = MirageMode.stoolAt(event.getLevel(), event.getPos());
        if (event.getHand() != InteractionHand.MAIN_HAND || player.isShiftKeyDown()
                || player.isPassenger()) return;
        if (!isKnowhere(event.getLevel()) && real == null) return;

        BarSpots.Stool stool = real != null ? real : BarSpots.stoolAt(event.getLevel(), event.getPos());
        if (stool == null) return;

        // Cancelled on both sides once a stool matches, so the block's own use action never runs,
        // even if sitting is then refused.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // The occupancy box is the seat's block grown 0.1 sideways and 0.6 vertically. It catches
        // an existing seat entity or any other living entity standing there.
        AABB spot = new AABB(BlockPos.containing(stool.seat().add(0, 0.3, 0)))
                .inflate(0.1, 0.6, 0.1);
        if (!level.getEntitiesOfClass(BarSeatEntity.class, spot).isEmpty()
                || !level.getEntitiesOfClass(LivingEntity.class, spot,
                        e -> e != player && e.isAlive()).isEmpty()) {
            player.displayClientMessage(t("taken"), true);
            return;
        }
        BarSeatEntity seat = BarSeatEntity.at(level, stool.seat(), stool.yaw(), stool.standAt());
        level.addFreshEntity(seat);
        // Forced riding, so the mount happens even where a normal startRiding would refuse.
        player.startRiding(seat, true);
        player.setYRot(stool.yaw());
        player.setYHeadRot(stool.yaw());
    }
}
