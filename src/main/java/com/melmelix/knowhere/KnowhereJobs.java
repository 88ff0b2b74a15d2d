/*
 * Runs per-player kill contracts given out by fixed NPC posts on Knowhere. ensureGivers keeps one
 * live, non-mirage spacer at each post, tagged with a job number one above its index in GIVERS.
 * open and choose send the board job and the vendor jobs on to KnowhereBounties and
 * KnowhereVendors. For contract posts, open reads the player's KNOWHERE_JOBS attachment, shows an
 * offer, progress, completion or cooldown menu, and records that menu in MENU, and choose consumes
 * the entry to act on the picked option. onDeath counts matching kills toward taken contracts, and
 * collecting one pays uru and gold and starts a cooldown. Per-post state sits under the keys
 * "g<i>" and "cd<i>" and is edited on a copy, then written back with setData.
 */
package com.melmelix.knowhere;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.restaurant.JemiahSpots;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.worthy.Worthiness;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Broker contracts on Knowhere: Spacer givers hand out paid kill contracts.
 * Killing the named mob counts toward the contract; a collected contract pays
 * out and is recorded through {@link Worthiness}.
 *
 * <p>The bounty board ({@link KnowhereBounties}) and the vendors
 * ({@link KnowhereVendors}) share the giver list but run their own dialogue.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereJobs {
    private KnowhereJobs() {}

    /**
     * A post: where its spacer stands, what kind it is, and the targets roll draws contracts from;
     * the non-contract posts carry an empty array.
     */
    public record Giver(String key, double x, double y, double z,
                        SpacerEntity.Kind kind, Target[] targets) {}
    /**
     * mob is an entity registry id, min and max bound the kill count inclusively, and worth is
     * multiplied by that count to size the reward in roll.
     */
    public record Target(String mob, int min, int max, double worth) {}

    /**
     * Array position fixes the job number as index + 1, and the same index names the player's
     * "g<i>" and "cd<i>" keys. Reordering entries therefore remaps saved contracts and spawned
     * spacers, and breaks BOARD and the job 5/6 item choice in ensureGivers.
     */
    public static final Giver[] GIVERS = {
            new Giver("broker_market", 31.5, 125.0, 32.5,
                    SpacerEntity.Kind.MERCHANT, new Target[]{
                    new Target("minecraft:zombie", 8, 14, 1.0),
                    new Target("minecraft:skeleton", 6, 10, 1.5),
                    new Target("minecraft:spider", 6, 10, 1.5),
                    new Target("minecraft:drowned", 5, 9, 1.5),
                    new Target("minecraft:husk", 6, 10, 1.5)}),
            new Giver("broker_bar", JemiahSpots.BROKER[0], 125.0, JemiahSpots.BROKER[2],
                    SpacerEntity.Kind.RAIDER, new Target[]{
                    new Target("minecraft:creeper", 4, 7, 2.0),
                    new Target("minecraft:enderman", 3, 5, 3.0),
                    new Target("minecraft:witch", 2, 4, 3.0),
                    new Target("minecraft:pillager", 4, 7, 2.0),
                    new Target("minecraft:slime", 6, 10, 1.0)}),
            new Giver("broker_casino", -29.5, 125.0, 18.5,
                    SpacerEntity.Kind.TRAVELER, new Target[]{
                    new Target("minecraft:blaze", 4, 6, 3.0),
                    new Target("minecraft:wither_skeleton", 2, 4, 5.0),
                    new Target("minecraft:magma_cube", 5, 8, 1.5),
                    new Target("minecraft:ghast", 2, 3, 5.0),
                    new Target("minecraft:piglin_brute", 1, 2, 8.0)}),
            // ── Job 4: the Bounty Board, a Hunter.
            new Giver("bounty_board", -22.5, 125.0, 14.5,
                    SpacerEntity.Kind.HUNTER, new Target[0]),
            // ── Jobs 5-7: the vendors, no contracts.
            new Giver("noodle_cook", 19.5, 125.0, -23.5,
                    SpacerEntity.Kind.MERCHANT, new Target[0]),
            new Giver("bartender", JemiahSpots.PROVISIONER[0], 125.0, JemiahSpots.PROVISIONER[2],
                    SpacerEntity.Kind.TRAVELER, new Target[0]),
            new Giver("casino_dealer", CasinoSpots.CASHIER[0], 125.0, CasinoSpots.CASHIER[2],
                    SpacerEntity.Kind.MERCHANT, new Target[0]),
            };

    /** Job number of the bounty board. */
    public static final int BOARD = 4;
    /** Cooldown after a collected contract, in ticks. */
    public static final long COOLDOWN = 24000L;
    /** Cooldown after an abandoned contract, in ticks. */
    public static final long ABANDON_COOLDOWN = 12000L;

    private static final int F = 124;

    /** Is {@code job} the bounty board? */
    public static boolean isBoard(int job) { return job == BOARD; }

    /** Display name of a giver. */
    private static MutableComponent name(String key) {
        // Builds a translation key from the giver key, e.g. "entity.melmelix.spacer.broker_bar".
        return Component.translatable("entity.melmelix.spacer." + key);
    }

    /** Spawns missing givers, removes duplicates and brings strays back to their post. */
    public static void ensureGivers(ServerLevel level) {
        for (int i = 0; i < GIVERS.length; i++) {
            Giver g = GIVERS[i];
            Vec3 post = new Vec3(g.x, g.y, g.z);
            BlockPos at = BlockPos.containing(post);
            // Posts whose chunk has no loaded entities or isn't entity-ticking are skipped, so a
            // giver that exists but isn't loaded is never taken as missing and spawned twice.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at))
                    || !level.isPositionEntityTicking(at)) continue;
            int job = i + 1;
            // Count real givers only — a mirage carries the same job tag.
            java.util.List<SpacerEntity> found = new java.util.ArrayList<>();
            // Only living, non-mirage spacers with this job are gathered, across the whole level,
            // so a giver that wandered away is still found.
            for (SpacerEntity e : level.getEntities(ModEntities.SPACER.get(),
                    s -> s.job() == job && s.isAlive() && !Mirage.isMirage(s))) found.add(e);
            if (found.isEmpty()) {
                SpacerEntity s = ModEntities.SPACER.get().create(level);
                // If creation fails, this post is left empty until the next call.
                if (s == null) continue;
                s.setKind(g.kind);
                s.setJob(job);
                // Name colour marks the post type: red for the board, aqua for vendors, gold for
                // contract brokers.
                s.setCustomName(name(g.key).withStyle(isBoard(job) ? ChatFormatting.RED
                        : KnowhereVendors.isVendor(job) ? ChatFormatting.AQUA : ChatFormatting.GOLD));
                // Vendors hold a token item: job 5 a bowl, job 6 a honey bottle, any other vendor
                // a gold ingot.
                if (KnowhereVendors.isVendor(job)) s.setItemSlot(EquipmentSlot.MAINHAND,
                        new ItemStack(job == 5 ? Items.BOWL
                                : job == 6 ? Items.HONEY_BOTTLE : Items.GOLD_INGOT));
                s.setCustomNameVisible(true);
                // Yaw i * 113 % 360 gives each post its own facing, e.g. index 3 faces 339
                // degrees.
                s.moveTo(post.x, post.y, post.z, (float) (i * 113 % 360), 0);
                level.addFreshEntity(s);
            } else {
                // Keeps the first match and discards the rest, so only one giver per job survives.
                for (int k = 1; k < found.size(); k++) found.get(k).discard();
                SpacerEntity s = found.get(0);
                // 36 is the squared distance, so a giver more than 6 blocks from its post is
                // teleported back, unless it is trading.
                if (s.distanceToSqr(post) > 36 && !s.isTrading()) s.teleportTo(post.x, post.y, post.z);
            }
        }
    }

    // ── Dialogue ──────────────────────────────────────────────

    private static final Map<UUID, String> MENU = new ConcurrentHashMap<>();

    /** Right-click: a fresh contract on offer, or your live one. */
    public static void open(ServerPlayer player, SpacerEntity npc) {
        // A mirage of a broker or the board never hands out contracts; it only opens its trades,
        // or says it has no work. Vendor mirages fall through to the vendor dialogue.
        if (Mirage.isMirage(npc) && !KnowhereVendors.isVendor(npc.job())) {
            if (npc.getOffers().isEmpty()) {
                // A mirage without trades has no work to offer.
                Dialogue.say(player, npc,
                        Component.translatable("dialogue.melmelix.mirage.no_work"), 60);
            } else {
                npc.openTrades(player);
            }
            return;
        }
        if (isBoard(npc.job())) {
            KnowhereBounties.open(player, npc);
            return;
        }
        if (KnowhereVendors.isVendor(npc.job())) {
            KnowhereVendors.open(player, npc);
            return;
        }
        // Job numbers that match no GIVERS index are ignored.
        int i = npc.job() - 1;
        if (i < 0 || i >= GIVERS.length) return;
        // Works on a copy, so nothing is saved unless setData is called below.
        CompoundTag all = player.getData(ModAttachments.KNOWHERE_JOBS).copy();
        CompoundTag job = all.getCompound("g" + i);
        String p = "dialogue.melmelix.broker.";

        // A taken contract is shown before any cooldown check. Cooldowns are only written when the
        // contract is removed, so the two never overlap for one post.
        if (job.getBoolean("taken")) {
            Component mob = mobName(job.getString("mob"));
            if (job.getInt("have") >= job.getInt("need")) {
                // The menu name tells choose how to read the option index. There is one entry per
                // player, and the latest open overwrites it.
                MENU.put(player.getUUID(), "done");
                Dialogue.show(player, npc,
                        Component.translatable(p + "done", job.getInt("need"), mob),
                        java.util.List.of(Component.translatable(p + "collect",
                                job.getInt("uru"), job.getInt("gold"))));
            } else {
                MENU.put(player.getUUID(), "progress");
                Dialogue.show(player, npc,
                        Component.translatable(p + "progress",
                                job.getInt("have"), job.getInt("need"), mob),
                        java.util.List.of(Component.translatable(p + "on_it"),
                                Component.translatable(p + "abandon"),
                                Component.translatable(p + "wares")));   // with goods for sale: browse them
            }
            return;
        }

        // Time comes from the overworld clock, so cooldowns run in overworld ticks whichever level
        // the player is in.
        long now = player.server.overworld().getGameTime();
        long ready = all.getLong("cd" + i);
        if (ready > now) {
            MENU.put(player.getUUID(), "cool");
            // Remaining ticks round up to whole minutes of 1200 ticks, with at least 1: e.g. 1201
            // ticks left gives (1201 + 1199) / 1200 = 2.
            long minutes = Math.max(1, (ready - now + 1199) / 1200);
            Dialogue.show(player, npc,
                    Component.translatable(p + "cooldown", minutes),
                    java.util.List.of(
                            Component.translatable(p + "wares"),                      // with goods for sale: browse them
                            Component.translatable("dialogue.melmelix.farewell")));
            return;
        }

        // The rolled offer is saved untaken, so reopening shows the same offer until it is
        // accepted. Abandoning or collecting removes "g<i>", so the next visit rolls afresh.
        if (!job.contains("mob")) {                                  // no live offer — roll one
            job = roll(player, GIVERS[i]);
            all.put("g" + i, job);
            player.setData(ModAttachments.KNOWHERE_JOBS, all);
        }
        MENU.put(player.getUUID(), "offer");
        Dialogue.show(player, npc,
                Component.translatable(p + "offer." + GIVERS[i].key,
                        job.getInt("need"), mobName(job.getString("mob")),
                        job.getInt("uru"), job.getInt("gold")),
                java.util.List.of(Component.translatable(p + "accept"),
                        Component.translatable(p + "wares"),
                        Component.translatable("dialogue.melmelix.farewell")));
    }

    /**
     * Option indices follow the order of the lists built in open, e.g. in the offer menu 0 is
     * accept, 1 is wares and 2 is farewell.
     */
    public static void choose(ServerPlayer player, SpacerEntity npc, int option) {
        if (isBoard(npc.job())) {
            KnowhereBounties.choose(player, npc, option);
            return;
        }
        if (KnowhereVendors.isVendor(npc.job())) {
            KnowhereVendors.choose(player, npc, option);
            return;
        }
        int i = npc.job() - 1;
        // Removing the entry means each shown menu is answered once; a second choose without a new
        // open does nothing.
        String menu = MENU.remove(player.getUUID());
        if (menu == null || i < 0 || i >= GIVERS.length) return;
        CompoundTag all = player.getData(ModAttachments.KNOWHERE_JOBS).copy();
        CompoundTag job = all.getCompound("g" + i);
        String p = "dialogue.melmelix.broker.";
        long now = player.server.overworld().getGameTime();

        switch (menu) {
            case "offer" -> {
                // The offer and the cooldown are checked again because the attachment may have
                // changed since the menu was shown.
                if (option == 0 && job.contains("mob")
                        && all.getLong("cd" + i) <= now) {
                    job.putBoolean("taken", true);
                    job.putInt("have", 0);
                    all.put("g" + i, job);
                    player.setData(ModAttachments.KNOWHERE_JOBS, all);
                    Dialogue.say(player, npc, Component.translatable(p + "accepted",
                            job.getInt("need"), mobName(job.getString("mob"))), 100);
                } else if (option == 1) npc.openTrades(player);
            }
            case "progress" -> {
                // Option 1 abandons: the contract is dropped and the post is locked for
                // ABANDON_COOLDOWN, half the collect cooldown.
                if (option == 1 && job.getBoolean("taken")) {       // abandon
                    all.remove("g" + i);
                    all.putLong("cd" + i, now + ABANDON_COOLDOWN);
                    player.setData(ModAttachments.KNOWHERE_JOBS, all);
                    Dialogue.say(player, npc, Component.translatable(p + "abandoned"), 80);
                } else if (option == 2) npc.openTrades(player);
            }
            case "cool" -> {
                // Option 0 browses the wares; farewell (1) just closes.
                if (option == 0) npc.openTrades(player);
            }
            case "done" -> {
                // Completion is checked again so a stale "done" menu can't pay twice.
                if (option == 0 && job.getBoolean("taken")
                        && job.getInt("have") >= job.getInt("need")) {
                    // The contract is removed and the cooldown saved before any items are handed
                    // out.
                    all.remove("g" + i);
                    all.putLong("cd" + i, now + COOLDOWN);
                    player.setData(ModAttachments.KNOWHERE_JOBS, all);
                    give(player, new ItemStack(ModItems.URU_INGOT.get(), job.getInt("uru")));
                    give(player, new ItemStack(Items.GOLD_INGOT, job.getInt("gold")));
                    // Records the collected contract with Worthiness under the id "kj." plus the
                    // giver key, passing 50 and the giver's name.
                    Worthiness.job(player, "kj." + GIVERS[i].key, 50, name(GIVERS[i].key));
                    player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES,
                            SoundSource.NEUTRAL, 1.0F, 1.0F);
                    // One payout in three uses the arcade line.
                    Dialogue.say(player, npc, Component.translatable(p +
                            (player.getRandom().nextInt(3) == 0 ? "paid_arcade" : "paid")), 100);
                }
            }
        }
    }

    // ── Contracts ─────────────────────────────────────────────

    /** Roll a fresh contract from the giver's targets. */
    private static CompoundTag roll(ServerPlayer player, Giver g) {
        RandomSource r = player.getRandom();
        // The target is picked uniformly, then need is uniform in [min, max], e.g. zombie: 8 +
        // nextInt(7), so 8 to 14.
        Target t = g.targets[r.nextInt(g.targets.length)];
        int need = t.min + r.nextInt(t.max - t.min + 1);
        double points = need * t.worth;
        CompoundTag job = new CompoundTag();
        job.putString("mob", t.mob);
        job.putInt("need", need);
        job.putInt("have", 0);
        // points = need * worth. Uru is 2 at 14 points or more, else 1. Gold is round(points / 2),
        // clamped to 2..10. E.g. 3 wither skeletons give 15 points, 2 uru and 8 gold; 8 zombies
        // give 8 points, 1 uru and 4 gold.
        job.putInt("uru", points >= 14 ? 2 : 1);
        job.putInt("gold", (int) Math.max(2, Math.min(10, Math.round(points / 2))));
        return job;
    }

    private static Component mobName(String id) {
        // An id that doesn't parse or isn't registered is shown as the raw string.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        EntityType<?> type = rl == null ? null :
                BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        return type == null ? Component.literal(id) : type.getDescription();
    }

    /** Inventory first; whatever won't fit lands at your feet. */
    static void give(ServerPlayer player, ItemStack stack) {
        // Splits off at most one max-size stack per pass, so 70 gold goes out as 64 and then 6.
        // Inventory.add shrinks the part by whatever fit, and the rest is dropped at the player.
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(stack.getMaxStackSize());
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
    }

    // ── Scoring ───────────────────────────────────────────────

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Counts only on the server, where the attachment is authoritative.
        if (event.getEntity().level().isClientSide) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Kills of players and of Summoned mobs never count.
        if (event.getEntity() instanceof Player || Summoned.is(event.getEntity())) return;
        CompoundTag all = player.getData(ModAttachments.KNOWHERE_JOBS);
        // No contract data at all means nothing to update, and no copy is made.
        if (all.isEmpty()) return;
        // The registry key string, e.g. "minecraft:zombie", is compared with the stored "mob".
        String mob = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
        boolean changed = false;
        CompoundTag copy = all.copy();
        // Every post is checked, so one kill advances each taken contract naming this mob.
        for (int i = 0; i < GIVERS.length; i++) {
            CompoundTag job = copy.getCompound("g" + i);
            if (!job.getBoolean("taken") || !mob.equals(job.getString("mob"))) continue;
            int need = job.getInt("need"), have = job.getInt("have");
            if (have >= need) continue;                // kills past the target don't count
            job.putInt("have", ++have);
            copy.put("g" + i, job);
            changed = true;
            // Shown on the action bar; once have reaches need, the completion line replaces the
            // progress count.
            player.displayClientMessage(have >= need
                    ? Component.translatable("message.melmelix.job.complete", name(GIVERS[i].key))
                            .withStyle(ChatFormatting.GOLD)
                    : Component.translatable("message.melmelix.job.progress",
                                    have, need, event.getEntity().getType().getDescription())
                            .withStyle(ChatFormatting.YELLOW), true);
        }
        // The attachment is only written back when some contract moved.
        if (changed) player.setData(ModAttachments.KNOWHERE_JOBS, copy);
    }
}
