/*
 * Keeps each player's stall jobs in a CompoundTag attachment on the player. The key "st<stall>"
 * holds that stall's job and "stcd<stall>" holds the overworld game time before which the stall
 * offers nothing new. open reads this state, shows a dialogue and records which menu it showed in
 * MENU. choose consumes that record and accepts, turns in, abandons or reissues a parcel. Kill
 * progress arrives through onDeath and parcels are handed in through tryDeliver at the destination
 * keeper, and every change edits a copy of the attachment and writes it back with save.
 */
package com.melmelix.knowhere.life;

import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModAttachments;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stall jobs: fetch items, kill mobs, or carry a parcel to another stall. Each stall keeps one job per
 * player at a time, with a cooldown after it is finished or abandoned.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StallJobs {
    private StallJobs() {}

    /** Ticks before a stall offers a new job after one is finished. */
    public static final long COOLDOWN = 3600;
    /** Ticks before a stall offers a new job after one is abandoned. */
    public static final long ABANDON_COOLDOWN = 1200;

    /**
     * id is an item id for fetch jobs or an entity type id for kill jobs; min..max is the
     * inclusive range of the amount asked; worth is emeralds per unit before rounding and
     * clamping.
     */
    private record Want(String id, int min, int max, double worth) {}

    /**
     * Pool drawn from when roll picks kind 0; the ids are resolved through item(), which falls
     * back to air when an id cannot be parsed.
     */
    private static final Want[] FETCH = {
            new Want("minecraft:copper_ingot",   16, 28, 0.15),
            new Want("minecraft:leather",          8, 14, 0.30),
            new Want("minecraft:string",         12, 24, 0.15),
            new Want("minecraft:glowstone_dust",   8, 16, 0.25),
            new Want("minecraft:coal",           16, 32, 0.10),
            new Want("minecraft:iron_ingot",       6, 12, 0.35),
            new Want("minecraft:redstone",        12, 24, 0.15),
            new Want("minecraft:amethyst_shard",   6, 12, 0.30),
            new Want("minecraft:bone",            10, 20, 0.15),
            new Want("minecraft:gunpowder",        6, 12, 0.30),
            new Want("minecraft:honeycomb",        3,  6, 0.60),
            new Want("minecraft:dried_kelp",      16, 32, 0.08)
    };
    /**
     * Pool for kill jobs; onDeath compares these ids as plain strings with the killed entity's
     * registry key, so they must be written in full namespaced form.
     */
    private static final Want[] KILL = {
            new Want("minecraft:zombie",    6, 10, 0.60),
            new Want("minecraft:skeleton",  5,  8, 0.80),
            new Want("minecraft:spider",    5,  8, 0.80),
            new Want("minecraft:creeper",   3,  5, 1.20),
            new Want("minecraft:slime",     4,  8, 0.60),
            new Want("minecraft:enderman",  2,  3, 2.00),
            new Want("minecraft:drowned",   4,  6, 0.80),
            new Want("minecraft:phantom",   2,  4, 1.50),
            new Want("minecraft:witch",     1,  2, 3.00)
    };

    /** player -> "entityId:menu" of the last dialogue a keeper showed them. */
    private static final Map<UUID, String> MENU = new ConcurrentHashMap<>();

    /**
     * Prefixes "jobs." before handing the key to KnowhereStalls.t, so "offer.fetch.1" becomes
     * "jobs.offer.fetch.1".
     */
    private static Component t(String key, Object... args) {
        return KnowhereStalls.t("jobs." + key, args);
    }

    private static Component farewell() {
        return Component.translatable("dialogue.melmelix.farewell");
    }

    // --- Persistence --------------------------------------------------------------------------------- //

    private static CompoundTag all(ServerPlayer player) {
        // Returns a copy, so callers may edit it freely, but nothing they change is kept until
        // they pass it to save.
        return player.getData(ModAttachments.KNOWHERE_JOBS.get()).copy();
    }

    private static void save(ServerPlayer player, CompoundTag all) {
        player.setData(ModAttachments.KNOWHERE_JOBS.get(), all);
    }

    private static long now(ServerPlayer player) {
        // Always reads overworld time, so cooldown deadlines compare the same way whichever
        // dimension the player is in.
        return player.server.overworld().getGameTime();
    }

    // --- Rolling ---------------------------------------------------------------------------------------- //

    private static Item item(String id) {
        // An id that does not parse gives air instead of a lookup.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
    }

    /**
     * Kill jobs are named after the entity type, falling back to the raw id text; every other kind
     * is named after the item.
     */
    private static Component whatName(CompoundTag job) {
        String id = job.getString("what");
        if ("kill".equals(job.getString("kind"))) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            EntityType<?> type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.get(rl);
            return type == null ? Component.literal(id) : type.getDescription();
        }
        return item(id).getDescription();
    }

    /**
     * Shows "?" when the stall index is not known to KnowhereStalls.
     */
    private static Component stallName(int id) {
        KnowhereStalls.Stall s = KnowhereStalls.stall(id);
        return s == null ? Component.literal("?") : KnowhereStalls.title(id, s.role());
    }

    /**
     * Picks fetch (0), kill (1) or deliver (2) with equal chance and builds a fresh, not yet taken
     * job tag.
     */
    private static CompoundTag roll(RandomSource r, int stall) {
        CompoundTag job = new CompoundTag();
        int kind = r.nextInt(3);

        if (kind == 2) {
            // Deliver to any other stall that isn't a job board.
            List<Integer> to = new ArrayList<>();
            for (int i = 0; i < KnowhereStalls.STALLS.size(); i++) {
                if (i != stall && KnowhereStalls.STALLS.get(i).role() != KnowhereStalls.Role.JOBS) to.add(i);
            }
            job.putString("kind", "deliver");
            // The destination is drawn uniformly from the collected indices, which excludes this
            // stall and every job board.
            job.putInt("to", to.get(r.nextInt(to.size())));
            job.putInt("need", 1);
            // Delivery pay is 4 to 7 emeralds.
            job.putInt("pay", 4 + r.nextInt(4));
            return job;
        }

        Want[] pool = kind == 0 ? FETCH : KILL;
        Want want = pool[r.nextInt(pool.length)];
        // Inclusive draw: leather (8..14) uses nextInt(7), giving 8 to 14.
        int need = want.min() + r.nextInt(want.max() - want.min() + 1);
        job.putString("kind", kind == 0 ? "fetch" : "kill");
        job.putString("what", want.id());
        job.putInt("need", need);
        // Pay scales with the amount asked for, clamped to 2..16 emeralds.
        job.putInt("pay", Math.max(2, Math.min(16, (int) Math.round(need * want.worth()))));
        return job;
    }

    // --- The parcel --------------------------------------------------------------------------------------- //

    private static ItemStack parcel(ServerPlayer player, int from, int to) {
        // The parcel records its origin, destination and owner in custom data, and its lore names
        // the destination stall.
        ItemStack stack = new ItemStack(LifeRegistry.PARCEL.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt("kwFrom", from);
        tag.putInt("kwTo", to);
        // Only the player who took the job can deliver or hand back this parcel.
        tag.putUUID("kwOwner", player.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.melmelix.knowhere_parcel.to", stallName(to))
                        .withStyle(ChatFormatting.GRAY))));
        return stack;
    }

    /**
     * Gives null for anything that is not a parcel or has no custom data; otherwise it gives a
     * copy of the tag to read.
     */
    private static CompoundTag parcelTag(ItemStack stack) {
        if (!stack.is(LifeRegistry.PARCEL.get())) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /** Pulls this player's parcels out of the bag; a negative {@code to} matches any destination. Returns whether any were taken. */
    private static boolean takeParcels(ServerPlayer player, int from, int to) {
        boolean any = false;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CompoundTag t = parcelTag(inv.getItem(i));
            if (t == null || t.getInt("kwFrom") != from) continue;
            if (to >= 0 && t.getInt("kwTo") != to) continue;
            if (!t.hasUUID("kwOwner") || !t.getUUID("kwOwner").equals(player.getUUID())) continue;
            inv.setItem(i, ItemStack.EMPTY);
            any = true;
        }
        if (any) player.inventoryMenu.broadcastChanges();
        return any;
    }

    /**
     * Needs origin, destination and owner all to match, unlike takeParcels, which can ignore the
     * destination.
     */
    private static boolean hasParcel(ServerPlayer player, int from, int to) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CompoundTag t = parcelTag(inv.getItem(i));
            if (t != null && t.getInt("kwFrom") == from && t.getInt("kwTo") == to
                    && t.hasUUID("kwOwner") && t.getUUID("kwOwner").equals(player.getUUID())) return true;
        }
        return false;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack by what it placed, so whatever did not fit is dropped
        // just above the player with no pickup delay.
        if (!player.getInventory().add(stack)) {
            ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY() + 0.3, player.getZ(), stack);
            drop.setPickUpDelay(0);
            player.level().addFreshEntity(drop);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /** Emeralds go into the inventory, or drop at the player's feet if it is full. */
    private static void pay(ServerPlayer player, int emeralds) {
        give(player, new ItemStack(Items.EMERALD, emeralds));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.6f, 1.2f);
    }

    /** Worthiness for a job done at this stall. */
    private static void firstJob(ServerPlayer player, int stall) {
        // The key is per stall, so each stall's jobs are reported to Worthiness under their own
        // key.
        Worthiness.job(player, "sj." + stall, 50,
                Component.translatable("worthy.melmelix.reason.stall_job"));
    }

    /**
     * Clears the job and sets the deadline: a turn-in at game time 10000 with COOLDOWN makes stcd
     * 13600.
     */
    private static void finish(ServerPlayer player, CompoundTag all, int stall, long cooldown) {
        all.remove("st" + stall);
        all.putLong("stcd" + stall, now(player) + cooldown);
        save(player, all);
    }

    // --- Talking ------------------------------------------------------------------------------------------- //

    public static void open(ServerPlayer player, StallKeeperEntity keeper) {
        int stall = keeper.stall();
        CompoundTag all = all(player);
        CompoundTag job = all.getCompound("st" + stall);

        // A taken job shows its status even while a cooldown deadline is stored for this stall.
        if (job.getBoolean("taken")) {
            String kind = job.getString("kind");
            int need = job.getInt("need");
            int pay = job.getInt("pay");

            switch (kind) {
                case "fetch" -> {
                    // Counts the whole inventory each time the keeper is opened, so progress
                    // follows what the player currently carries.
                    int have = player.getInventory().countItem(item(job.getString("what")));
                    if (have >= need) {
                        // Option order matters: choose reads 0 as hand over and 1 as abandon for
                        // the "turn_in" menu.
                        ask(player, keeper, "turn_in",
                                t("done.fetch", need, whatName(job)),
                                List.of(t("hand_over", pay), t("abandon"), farewell()));
                    } else {
                        ask(player, keeper, "progress",
                                t("progress.fetch", have, need, whatName(job)),
                                List.of(t("on_it"), t("abandon")));
                    }
                }
                case "kill" -> {
                    // Kill progress is the stored count that onDeath raises, not anything in the
                    // inventory.
                    int have = job.getInt("have");
                    if (have >= need) {
                        // Only one option here, so choose can only reach turnIn for a finished
                        // kill job.
                        ask(player, keeper, "turn_in", t("done.kill", need, whatName(job)),
                                List.of(t("collect", pay)));
                    } else {
                        ask(player, keeper, "progress",
                                t("progress.kill", have, need, whatName(job)),
                                List.of(t("on_it"), t("abandon")));
                    }
                }
                default -> {
                    // Deliver: if the parcel is gone, offer another one.
                    if (!hasParcel(player, stall, job.getInt("to"))) {
                        ask(player, keeper, "lost", t("lost", stallName(job.getInt("to"))),
                                List.of(t("another"), t("abandon")));
                    } else {
                        ask(player, keeper, "progress", t("progress.deliver", stallName(job.getInt("to"))),
                                List.of(t("on_it"), t("abandon")));
                    }
                }
            }
            return;
        }

        long ready = all.getLong("stcd" + stall);
        if (ready > now(player)) {
            // Rounds up to whole minutes of 1200 ticks: 1500 ticks left gives (1500 + 1199) / 1200
            // = 2 minutes, and the floor of 1 covers the last tick.
            long minutes = Math.max(1, (ready - now(player) + 1199) / 1200);
            Dialogue.say(player, keeper, t("cooldown", minutes), 80);
            return;
        }

        // Rolling happens only after the cooldown check, so no offer is created while a stall is
        // cooling down.
        if (!job.contains("kind")) {
            // Roll once and save it, so the same offer stands until it is taken.
            job = roll(player.getRandom(), stall);
            all.put("st" + stall, job);
            save(player, all);
        }

        String kind = job.getString("kind");
        Component line = switch (kind) {
            // stall % 3 picks one of three wordings for the same kind of offer.
            case "fetch" -> t("offer.fetch." + stall % 3, job.getInt("need"), whatName(job), job.getInt("pay"));
            case "kill" -> t("offer.kill." + stall % 3, job.getInt("need"), whatName(job), job.getInt("pay"));
            default -> t("offer.deliver." + stall % 3, stallName(job.getInt("to")), job.getInt("pay"));
        };
        ask(player, keeper, "offer", line, List.of(t("accept"), t("not_now")));
    }

    /**
     * Records "entityId:menu" before showing the dialogue so that choose can tell which keeper and
     * menu an answer belongs to.
     */
    private static void ask(ServerPlayer player, StallKeeperEntity keeper, String menu, Component line,
                            List<Component> options) {
        MENU.put(player.getUUID(), keeper.getId() + ":" + menu);
        Dialogue.show(player, keeper, line, options);
    }

    /** Handles the player's answer to the last dialogue this keeper showed them. */
    public static void choose(ServerPlayer player, StallKeeperEntity keeper, int option) {
        // Removing the record first means each shown dialogue is answered at most once; an answer
        // to another keeper is dropped.
        String pending = MENU.remove(player.getUUID());
        if (pending == null || !pending.startsWith(keeper.getId() + ":")) return;
        // The part before the first colon is the entity id, an int that never contains a colon, so
        // the rest is the menu name.
        String menu = pending.substring(pending.indexOf(':') + 1);
        int stall = keeper.stall();
        CompoundTag all = all(player);
        CompoundTag job = all.getCompound("st" + stall);

        switch (menu) {
            case "offer" -> {
                // The contains check skips acceptance if the job vanished between the offer and
                // the answer, for example after finish.
                if (option == 0 && job.contains("kind")) {
                    job.putBoolean("taken", true);
                    // Starting at 0 gives kill jobs a count for onDeath; deliver jobs also end up
                    // with have 0 against need 1.
                    job.putInt("have", 0);
                    all.put("st" + stall, job);
                    save(player, all);
                    if ("deliver".equals(job.getString("kind"))) {
                        give(player, parcel(player, stall, job.getInt("to")));
                    }
                    Dialogue.say(player, keeper, t("taken." + job.getString("kind")), 70);
                } else {
                    Dialogue.say(player, keeper, t("maybe_later"), 40);
                }
            }
            case "turn_in" -> {
                // Option 2, the farewell, falls through and does nothing.
                if (option == 0) {
                    turnIn(player, keeper, all, job);
                } else if (option == 1) {
                    abandon(player, keeper, all);
                }
            }
            case "progress" -> {
                // Option 0 ("on it") just closes the dialogue and leaves the job as it is.
                if (option == 1) abandon(player, keeper, all);
            }
            case "lost" -> {
                // Option 0 gives a replacement parcel without touching the job; any other answer
                // abandons.
                if (option == 0) {
                    give(player, parcel(player, stall, job.getInt("to")));
                    Dialogue.say(player, keeper, t("another_given"), 60);
                } else {
                    abandon(player, keeper, all);
                }
            }
        }
    }

    /**
     * Checks again at answer time because the inventory or count may have changed since the
     * dialogue opened.
     */
    private static void turnIn(ServerPlayer player, StallKeeperEntity keeper, CompoundTag all, CompoundTag job) {
        int stall = keeper.stall();
        int need = job.getInt("need");

        if ("fetch".equals(job.getString("kind"))) {
            Item wanted = item(job.getString("what"));
            if (player.getInventory().countItem(wanted) < need) {
                // Not enough any more: keep the job open and take nothing.
                Dialogue.say(player, keeper, t("short"), 50);
                return;
            }
            // Removes exactly need matching items, also searching the crafting grid of the
            // player's inventory menu.
            player.getInventory().clearOrCountMatchingItems(s -> s.is(wanted), need,
                    player.inventoryMenu.getCraftSlots());
        } else if (job.getInt("have") < need) {
            return;
        }

        pay(player, job.getInt("pay"));
        firstJob(player, stall);
        finish(player, all, stall, COOLDOWN);
        // One of three thank-you lines, chosen at random.
        Dialogue.say(player, keeper, t("thanks." + player.getRandom().nextInt(3)), 60);
    }

    private static void abandon(ServerPlayer player, StallKeeperEntity keeper, CompoundTag all) {
        // A negative destination clears every parcel this player owns from this stall, whatever
        // its address.
        takeParcels(player, keeper.stall(), -1);
        finish(player, all, keeper.stall(), ABANDON_COOLDOWN);
        Dialogue.say(player, keeper, t("abandoned"), 50);
    }

    // --- Deliveries ----------------------------------------------------------------------------------------- //

    /**
     * Hands in a parcel addressed to this keeper's stall, if the player carries one. Returns true if a
     * delivery was made.
     */
    public static boolean tryDeliver(ServerPlayer player, StallKeeperEntity keeper) {
        // Scans every origin stall for a taken delivery addressed to this keeper's stall and
        // settles only the first match, so one call completes at most one delivery. Pay,
        // worthiness and the cooldown all go to the origin stall, not the receiving one.
        CompoundTag all = all(player);
        for (int from = 0; from < KnowhereStalls.STALLS.size(); from++) {
            CompoundTag job = all.getCompound("st" + from);
            if (!job.getBoolean("taken") || !"deliver".equals(job.getString("kind"))) continue;
            if (job.getInt("to") != keeper.stall() || !hasParcel(player, from, keeper.stall())) continue;

            takeParcels(player, from, keeper.stall());
            pay(player, job.getInt("pay"));
            firstJob(player, from);
            finish(player, all, from, COOLDOWN);
            Dialogue.say(player, keeper,
                    t("received." + player.getRandom().nextInt(3), job.getInt("pay")), 70);
            return true;
        }
        return false;
    }

    // --- Killing ----------------------------------------------------------------------------------------------- //

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Counts only server-side deaths that were not cancelled and whose damage source names a
        // server player as the responsible entity.
        if (event.isCanceled() || event.getEntity().level().isClientSide) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Gives the full key, such as "minecraft:zombie", matching the ids stored by roll.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();

        // The attachment is copied lazily, only once a job board stall is found.
        CompoundTag all = null;
        for (int stall = 0; stall < KnowhereStalls.STALLS.size(); stall++) {
            // Only stalls whose role is JOBS are checked for kill progress.
            if (KnowhereStalls.STALLS.get(stall).role() != KnowhereStalls.Role.JOBS) continue;
            if (all == null) all = all(player);
            CompoundTag job = all.getCompound("st" + stall);
            if (!job.getBoolean("taken") || !"kill".equals(job.getString("kind"))) continue;
            // Stops counting once the target is met, so extra kills do not raise have past need.
            if (!id.equals(job.getString("what")) || job.getInt("have") >= job.getInt("need")) continue;

            // One kill can advance jobs at several boards if they ask for the same mob.
            job.putInt("have", job.getInt("have") + 1);
            all.put("st" + stall, job);
            save(player, all);
            // Tell the player once the count is reached.
            if (job.getInt("have") >= job.getInt("need")) {
                // Sent as an action-bar message, once, on the kill that reaches the count.
                player.displayClientMessage(t("kill_done"), true);
            }
        }
    }

    // --- Housekeeping -------------------------------------------------------------------------------------------- //

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the pending menu so that a stale answer cannot be applied after reconnecting.
        MENU.remove(event.getEntity().getUUID());
        KnowhereStalls.forget(event.getEntity().getUUID());
    }
}
