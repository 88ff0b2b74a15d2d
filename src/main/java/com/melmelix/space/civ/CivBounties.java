package com.melmelix.space.civ;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModAttachments;
import com.melmelix.space.civ.gen.CivSite;
import com.melmelix.space.civ.gen.CivSites;
import com.melmelix.space.planet.gen.PBody;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The bounty board. A board keeper posts a job — hunt a monster, or bring in so many of something — to a player who asks for one. Each player
 * has at most one job per site at a time, kept in an attachment on the player, so jobs are per player rather than one shared board.
 *
 * <p>
 * A hunt job counts the player's own kills. A fetch job takes what it asks for out of the player's <b>own inventory</b> when it is handed in to a
 * keeper of the same site.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CivBounties {

    /** Ticks before a board offers a new job after one has been paid out. */
    public static final long COOLDOWN = 24000L;

    /**
     * The kind is stored as an int in the job tag, so these values are persisted and must not be
     * renumbered once jobs exist in saves.
     */
    static final int HUNT = 0, FETCH = 1;

    private CivBounties() {
    }

    /**
     * A job the board can post, and how much is paid per item (the reward scales with the haul). {@code kind} is {@link #HUNT} or {@link #FETCH},
     * and {@code what} is an entity id for a hunt or an item id for a fetch.
     */
    record Job(int kind, String what, int min, int max, double worth) {
    }

    /** The monsters a board asks to have hunted. */
    private static final List<Job> HUNTS = List.of(new Job(HUNT, "melmelix:vault_sentry", 3, 6, 2.5));

    /** Generic materials any board may ask to have gathered. */
    private static final List<Job> COMMON = List.of(new Job(FETCH, "melmelix:glimcap", 8, 16, 0.5),
            new Job(FETCH, "melmelix:puff_fluff", 3, 6, 1.5), new Job(FETCH, "minecraft:copper_ingot", 10, 20, 0.4),
            new Job(FETCH, "minecraft:iron_ingot", 8, 16, 0.6), new Job(FETCH, "minecraft:coal", 16, 32, 0.25),
            new Job(FETCH, "minecraft:bread", 8, 16, 0.4), new Job(FETCH, "melmelix:copper_wiring", 2, 4, 3.0));

    /**
     * What a board on <i>this</i> body asks for instead of the generic materials — things local to that world.
     */
    static List<Job> local(PBody body) {
        return switch (body) {
            case GANYMEDE -> List.of(new Job(FETCH, "minecraft:tuff", 24, 48, 0.2), new Job(FETCH, "minecraft:deepslate", 24, 48, 0.2));
            case IO -> List.of(new Job(FETCH, "minecraft:magma_block", 12, 24, 0.4), new Job(FETCH, "minecraft:basalt", 24, 48, 0.2));
            case EUROPA -> List.of(new Job(FETCH, "minecraft:packed_ice", 12, 24, 0.4), new Job(FETCH, "minecraft:prismarine", 12, 24, 0.5));
            case VENUS -> List.of(new Job(FETCH, "minecraft:basalt", 24, 48, 0.2), new Job(FETCH, "minecraft:calcite", 16, 32, 0.3));
            case MARS -> List.of(new Job(FETCH, "minecraft:red_sand", 24, 48, 0.2), new Job(FETCH, "minecraft:terracotta", 16, 32, 0.3));
            case MOON -> List.of(new Job(FETCH, "minecraft:calcite", 16, 32, 0.3), new Job(FETCH, "minecraft:gravel", 24, 48, 0.2));
            default -> List.of(new Job(FETCH, "minecraft:stone", 32, 64, 0.15));
        };
    }

    /** Which menu each player was last shown. The choice comes back as just an option number, so the menu is remembered per player. */
    private static final Map<UUID, String> MENU = new ConcurrentHashMap<>();

    /** The attachment copied and put back, so nothing is ever mutated in place and the change always sticks. */
    private static CompoundTag all(ServerPlayer p) {
        // Jobs live in one tag keyed by site id, with each site's cooldown under the id plus
        // ".cd".
        return p.getData(ModAttachments.CIV_JOBS.get()).copy();
    }

    private static void save(ServerPlayer p, CompoundTag all) {
        p.setData(ModAttachments.CIV_JOBS.get(), all);
    }

    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    private static Component translate(String key, Object... args) {
        return Component.translatable("civ.melmelix.board." + key, args);
    }

    /** What the job is for, as a name — what to bring or what to kill. */
    private static Component name(CompoundTag job) {
        var id = ResourceLocation.parse(job.getString("what"));
        return job.getInt("kind") == HUNT ? BuiltInRegistries.ENTITY_TYPE.get(id).getDescription()
                : BuiltInRegistries.ITEM.get(id).getDescription();
    }

    /** What it pays: emeralds, a little gold, and sometimes an uru. */
    private static Component pay(CompoundTag job) {
        int em = job.getInt("em");
        int gold = job.getInt("gold");
        int uru = job.getInt("uru");
        return uru > 0 ? translate("pay_uru", em, gold, uru) : translate("pay", em, gold);
    }

    /** The job as a line of text: how many of what, and what it pays. */
    private static Component line(CompoundTag job) {
        return translate(job.getInt("kind") == HUNT ? "hunt" : "fetch", job.getInt("need"), name(job), pay(job));
    }

    /**
     * How much has been done so far. A fetch counts what is in the player's inventory right now; a hunt counts the kills recorded on the job.
     */
    private static int have(ServerPlayer p, CompoundTag job) {
        if (job.getInt("kind") == HUNT) {
            return job.getInt("have");
        }
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(job.getString("what")));
        int n = 0;
        for (var s : p.getInventory().items) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * The board. Offers a job if there is none for this player here and the cooldown has run out; shows it if it has not been taken yet;
     * shows how it is going if it is being worked; or offers the payout if it is done.
     */
    public static void open(ServerPlayer p, CivFolkEntity keeper) {
        String site = keeper.site();
        var s = CivSites.byId(site);
        if (s == null) {
            Dialogue.say(p, keeper, translate("nothing"), 60);
            return;
        }

        var all = all(p);
        var job = all.getCompound(site);

        if (job.isEmpty()) {
            // The cooldown sits beside the job under the site id plus ".cd"; a missing key reads
            // as 0, so a player with no history gets a job at once.
            if (now(p) < all.getLong(site + ".cd")) {
                Dialogue.say(p, keeper, translate("nothing"), 80);
                return;
            }
            // The rolled job is saved before it is shown, so leaving the menu without answering
            // still keeps the same offer for next time.
            job = roll(p, s);
            all.put(site, job);
            save(p, all);
        }

        p.playSound(CivRegistry.BOARD.get(), 1f, 1f);

        if (!job.getBoolean("taken")) {
            MENU.put(p.getUUID(), "offer");
            Dialogue.show(p, keeper, translate("posted", line(job)), List.of(translate("take"), translate("leave")));
        } else if (have(p, job) >= job.getInt("need")) {
            MENU.put(p.getUUID(), "done");
            Dialogue.show(p, keeper, translate("done", line(job)), List.of(translate("claim")));
        } else {
            MENU.put(p.getUUID(), "taken");
            Dialogue.show(p, keeper, translate("progress", line(job), have(p, job), job.getInt("need")),
                    List.of(translate("keep"), translate("abandon")));
        }
    }

    /**
     * A choice on the board: take or leave an offered job, abandon a taken one, or hand in a finished one.
     */
    public static void choose(ServerPlayer p, CivFolkEntity keeper, int option) {
        String site = keeper.site();
        // The menu is removed, not read, so one shown menu answers exactly one choice; a repeated
        // or stale packet finds nothing and does nothing.
        var menu = MENU.remove(p.getUUID());
        var all = all(p);
        var job = all.getCompound(site);
        // No job for this site means it was already paid, abandoned or never posted, so the choice
        // is ignored.
        if (menu == null || job.isEmpty()) {
            return;
        }

        switch (menu) {
            case "offer" -> {
                if (option == 0) {
                    job.putBoolean("taken", true);
                    all.put(site, job);
                    Dialogue.say(p, keeper, translate("taken"), 80);
                } else {
                    all.remove(site);
                    // Leaving an offer costs a short wait of 6000 ticks, abandoning a taken job
                    // costs 12000, and a payout costs the full COOLDOWN.
                    all.putLong(site + ".cd", now(p) + 6000L);
                }
                save(p, all);
            }
            case "taken" -> {
                if (option == 1) {
                    all.remove(site);
                    all.putLong(site + ".cd", now(p) + 12000L);
                    save(p, all);
                    Dialogue.say(p, keeper, translate("abandoned"), 80);
                }
            }
            case "done" -> {
                // Checked again here because the inventory may have changed between opening the
                // board and choosing, and a fetch counts the live inventory.
                if (have(p, job) < job.getInt("need")) {
                    return; // claimed before the job was actually done
                }
                if (job.getInt("kind") == FETCH) {
                    var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(job.getString("what")));
                    int left = job.getInt("need");
                    // Takes across as many stacks as needed until need is met; the check above
                    // guarantees enough is there, so left reaches zero.
                    for (var st : p.getInventory().items) {
                        if (left > 0 && st.is(item)) {
                            int take = Math.min(left, st.getCount());
                            st.shrink(take);
                            left -= take;
                        }
                    }
                }
                // Rewards are given only after the items are taken, and the job is removed in the
                // same save, so one job cannot pay twice.
                give(p, new ItemStack(Items.EMERALD, job.getInt("em")));
                give(p, new ItemStack(Items.GOLD_INGOT, job.getInt("gold")));
                if (job.getInt("uru") > 0) {
                    give(p, new ItemStack(BuiltInRegistries.ITEM.get(MelmeLixMod.id("uru_ingot")), job.getInt("uru")));
                }
                all.remove(site);
                all.putLong(site + ".cd", now(p) + COOLDOWN);
                save(p, all);
                p.playSound(CivRegistry.TRADE.get(), 1f, 1f);
                Dialogue.say(p, keeper, translate("paid", pay(job)), 100);
            }
            default -> {
            }
        }
    }

    /** Give an item, or drop it at the player's feet if there is no room. */
    private static void give(ServerPlayer p, ItemStack stack) {
        if (!stack.isEmpty() && !p.getInventory().add(stack)) {
            p.drop(stack, false);
        }
    }

    static CompoundTag roll(ServerPlayer p, CivSite s) {
        var rnd = p.getRandom();
        // No hunts on the Moon; elsewhere one roll in three is a hunt.
        boolean hunt = s.body() != PBody.MOON && rnd.nextInt(3) == 0;
        // A local job is as common as a generic one.
        var pool = hunt ? HUNTS : rnd.nextBoolean() ? local(s.body()) : COMMON;
        var j = pool.get(rnd.nextInt(pool.size()));
        // Need is uniform over min to max inclusive, hence the +1; a Job with max below min would
        // make nextInt throw.
        int need = j.min() + rnd.nextInt(j.max() - j.min() + 1);
        // Worth is the per-item rate times the haul, e.g. 12 iron ingots at 0.6 give 7.2, paying 7
        // emeralds and 2 gold.
        double worth = need * j.worth();
        var job = new CompoundTag();
        job.putInt("kind", j.kind());
        job.putString("what", j.what());
        job.putInt("need", need);
        job.putInt("have", 0);
        // A floor of 2 emeralds and 1 gold keeps small jobs worth doing, e.g. 3 puff fluff at 1.5
        // is 4.5 worth, so 5 emeralds and 2 gold.
        job.putInt("em", Math.max(2, (int) Math.round(worth)));
        job.putInt("gold", Math.max(1, (int) Math.round(worth / 3.0)));
        // An uru only on bigger jobs, and then one time in three.
        job.putInt("uru", worth >= 9.0 && rnd.nextInt(3) == 0 ? 1 : 0);
        job.putBoolean("taken", false);
        return job;
    }

    /**
     * A kill counts toward the killer's <b>own</b> jobs, and only for a taken hunt of that exact entity type.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // Only a kill by a player counts, and killing another player never does.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p) || event.getEntity() instanceof Player) {
            return;
        }

        // Compared as the full registry id, so it must match the "what" string of a hunt job
        // exactly, namespace included.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
        var all = all(p);
        boolean changed = false;
        for (String key : all.getAllKeys()) {
            // Cooldown entries are longs, not job compounds, so they are skipped before being read
            // as jobs.
            if (key.endsWith(".cd")) {
                continue;
            }
            var job = all.getCompound(key);
            // Kills stop counting once need is reached, so have never goes past need.
            if (job.getBoolean("taken") && job.getInt("kind") == HUNT && id.equals(job.getString("what")) && job.getInt("have") < job.getInt("need")) {
                job.putInt("have", job.getInt("have") + 1);
                all.put(key, job);
                changed = true;
                if (job.getInt("have") >= job.getInt("need")) {
                    p.displayClientMessage(translate("hunt_done", name(job)), true);
                }
            }
        }
        if (changed) {
            save(p, all);
        }
    }
}
