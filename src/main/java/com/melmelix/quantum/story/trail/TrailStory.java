/*
 * Runs the trail's quest triggers, its standing residents and its three scripted fights on the
 * server, all driven by events. The server tick handler has three cadences. Every 10 ticks it
 * advances each running fight. Every 20 ticks it checks each player's position against the sites
 * to start fights or finish steps. Every 40 ticks it respawns missing posted residents near each
 * player. Fights live in one static map keyed by "raid", "duel" or "ambush", so at most one of
 * each runs at a time across all players. Tagged fight mobs reloaded from disk are cancelled
 * unless a running fight owns them, and the map is cleared when the server stops.
 */
package com.melmelix.quantum.story.trail;

import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.realm.CityRetro;
import com.melmelix.quantum.realm.QuantumLayout.Faction;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.StoryGate;
import com.melmelix.quantum.story.StoryNet;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The trail's quest steps, its posted residents, and its fights.
 *
 * <ul>
 *   <li><b>qt.glow_raid</b> — kill the scrapjaws in the raid.</li>
 *   <li><b>qt.facet_duel</b> — make both duelists yield.</li>
 *   <li><b>qt.cinder_chief</b> — beat the Cinder Chief, free the captive.</li>
 * </ul>
 *
 * A fight nobody stays near is dropped along with its mobs, so it starts
 * fresh on the next approach.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TrailStory {

    private TrailStory() {
    }

    /** The trail's quest step ids. */
    public static final String RAID_WON = "qt.glow_raid";
    public static final String DUEL_WON = "qt.facet_duel";
    public static final String CHIEF_DOWN = "qt.cinder_chief";

    /** Banner lines are numbered keys, so the counts live next to each caller. */
    static final String COMMS_PREFIX = "comms.melmelix.trail.";

    // ---- shared helpers ----

    static void finish(ServerPlayer p, String step) {
        // The level-up sound plays only when QuantumQuest.mark returns true; the banner and the
        // gate sync run either way.
        if (QuantumQuest.mark(p, step)) {
            p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.4F);
        }
        // Drops everything up to the first dot, so "qt.glow_raid" becomes "glow_raid". A step with
        // no dot gives indexOf -1, and substring(0) keeps the whole string.
        String id = step.substring(step.indexOf('.') + 1);
        // Finishing a step always asks for two banner lines, for example keys
        // comms.melmelix.trail.glow_raid.0 and .1.
        banner(p, id, 2);
        StoryGate.sync(p, false);
    }

    static void banner(ServerPlayer p, String id, int lines) {
        // No banner is shown when story mode is off or the player is stranded.
        if (StoryMode.off(p.server) || QuantumQuest.stranded(p)) return;
        String[] keys = new String[lines];
        // With id "raid" and one line this builds the single key "comms.melmelix.trail.raid.0".
        for (int i = 0; i < lines; i++) keys[i] = COMMS_PREFIX + id + "." + i;
        // The once-key is "trail_" plus the id, so each distinct id gets its own banner slot.
        Comms.callOnce(p, "trail_" + id, "banner", 1, keys);
    }

    /** A step is current when its mark is not yet held but its gate is. */
    static boolean on(ServerPlayer p, String step) {
        return !QuantumQuest.has(p, step) && QuantumQuest.current(p, step);
    }

    /** Admin reset: hold exactly the trail marks the done-count implies. */
    public static void adminReset(ServerPlayer p, int done) {
        set(p, RAID_WON, done > 5);
        set(p, DUEL_WON, done > 6);
        set(p, CHIEF_DOWN, done > 7);
    }

    /**
     * true sets the mark through ChapterProgress; false clears it for this player's UUID.
     */
    private static void set(ServerPlayer p, String mark, boolean on) {
        if (on) ChapterProgress.setMark(p, mark);
        else ChapterProgress.clearMarks(p.server, p.getUUID(), mark);
    }

    // ==== the posted residents ====

    /** Where a trail resident of a role stands, and how many of them. */
    private record Post(int[] site, int[] spot, int role, Faction faction, int count, boolean exact) {
    }

    /**
     * Site arrays are x,y,z triples and spots are x,z pairs. The second post therefore builds its
     * spot from LANTERNREST's x and z (indices 0 and 2) and stands five role-0 residents around
     * it. Exact posts stand at the site's stored y plus one instead of searching for open ground.
     */
    private static final Post[] POSTS = {
            new Post(TrailSites.LANTERNREST, TrailSites.WARDEN, 1, Faction.LUMARI, 1, true),
            new Post(TrailSites.LANTERNREST, new int[]{TrailSites.LANTERNREST[0], TrailSites.LANTERNREST[2]},
                    0, Faction.LUMARI, 5, true),
            new Post(TrailSites.GLOWMERE, TrailSites.ARCHIVIST, 2, Faction.LUMARI, 1, false),
            new Post(TrailSites.FACETSPIRE, TrailSites.LOREKEEPER, 3, Faction.SPINDLE, 1, false),
            new Post(TrailSites.CINDERHOOK, TrailSites.CAGE, 4, Faction.LUMARI, 1, true)
    };

    /** Keeps posted and patrolling residents standing where they belong. */
    static void keepPosts(ServerLevel level, ServerPlayer p) {
        for (Post post : POSTS) {
            int x = post.spot[0], z = post.spot[1];
            // Posts more than 72 blocks from this player horizontally are skipped, so residents
            // are only topped up near where players walk.
            if (Math.hypot(p.getX() - x, p.getZ() - z) > 72) continue;
            // Skips posts whose chunk is not loaded; x >> 4 turns the block coordinate into a
            // chunk coordinate.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            // Wait until the built site and the spot itself are ready.
            boolean built = post.site == TrailSites.LANTERNREST
                    || post.site == TrailSites.CINDERHOOK;
            // This compares arrays by reference, so only posts built from those exact site arrays
            // wait on TrailGen.
            if (built && !TrailGen.ready(level, post.site[0], post.site[2])) continue;
            if (!CityRetro.ready(level, x, z)) continue;
            // Counts every TrailFolkEntity of the post's role in a 60-by-60 column over the full
            // world height, whatever its faction or origin. Only the shortfall is spawned.
            int have = 0;
            for (TrailFolkEntity e : level.getEntitiesOfClass(TrailFolkEntity.class,
                    new AABB(x - 30, -64.0, z - 30,
                            x + 30, 320.0, z + 30))) {
                if (e.role() == post.role) have++;
            }
            // Starts at the count already present. If two role-0 residents stand, indices 2, 3 and
            // 4 are spawned.
            for (int i = have; i < post.count; i++) {
                int sx = x, sz = z;
                // Role 0 residents spread out toward the huts.
                if (post.role == 0) {
                    // HUTS holds angles in degrees, cycled by index, placed 13 blocks out. For 90
                    // degrees, cos rounds to 0 and sin to 1, giving (x, z+13).
                    double a = Math.toRadians(TrailPlan.HUTS[i % TrailPlan.HUTS.length]);
                    sx = x + (int) Math.round(Math.cos(a) * 13);
                    sz = z + (int) Math.round(Math.sin(a) * 13);
                }
                BlockPos at = post.exact ? new BlockPos(sx, post.site[1] + 1, sz) : open(level, sx, sz);
                // A failed spot or create just skips this one resident; the next keepPosts pass,
                // 40 ticks later, tries again.
                if (at == null) continue;
                TrailFolkEntity e = TrailRegistry.type(post.faction).create(level);
                if (e == null) continue;
                // Centred on the block with a random yaw.
                e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360F, 0F);
                e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
                e.setRole(post.role);
                e.home(at);
                // Added to the level only after role and home are set.
                level.addFreshEntity(e);
            }
        }
    }

    /** The nearest open standing spot within six blocks of a column, for server-placed bodies. */
    static BlockPos open(ServerLevel level, int x, int z) {
        // Searches square rings of growing radius 0 to 6 around the column, so the first hit is
        // the nearest by Chebyshev distance. If nothing qualifies within the 13-by-13 square, it
        // returns null.
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the cells on the ring's edge. Radius 1 visits 8 cells and radius
                    // 6 visits 48.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // The MOTION_BLOCKING_NO_LEAVES height is the first y above the surface, so
                    // leaf canopies are ignored.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                    BlockPos at = new BlockPos(x + dx, y, z + dz);
                    // A spot needs solid ground below and two air blocks for the body.
                    if (level.getBlockState(at.below()).isSolid()
                            && level.getBlockState(at).isAir()
                            && level.getBlockState(at.above()).isAir()) return at;
                }
            }
        }
        return null;
    }

    // ==== fights ====

    /** A running fight: its mobs, its boss bar, and the players who are in it. */
    final static class Fight {
        final String id;
        final int[] site;
        final ServerLevel level;
        /**
         * Mob UUIDs are resolved through the level on every pulse rather than held as entities.
         */
        final List<UUID> mobs = new ArrayList<>();
        /**
         * Players who joined the fight. Entries are only added in this class; players(margin)
         * filters them by distance each time.
         */
        final Set<UUID> who = new HashSet<>();
        final ServerBossEvent bar;
        UUID chief;        // the Cinder Chief's entity, while the fight runs
        /**
         * Counts mobs that actually spawned through add, and is the denominator for bar progress.
         */
        int total;
        int idle;          // pulses with nobody in reach
        int age;

        Fight(String id, int[] site, ServerLevel level, BossEvent.BossBarColor color) {
            this.id = id;
            this.site = site;
            this.level = level;
            // One bar per fight, titled with the translation key "bar.melmelix.trail." plus the
            // id.
            this.bar = new ServerBossEvent(
                    Component.translatable("bar.melmelix.trail." + id),
                    color, BossEvent.BossBarOverlay.NOTCHED_6);
        }

        /**
         * A mob whose entity cannot be found in the level, for example an unloaded or discarded
         * one, is left out and so counts as gone.
         */
        List<Mob> alive() {
            List<Mob> out = new ArrayList<>();
            for (UUID u : mobs) {
                if (level.getEntity(u) instanceof Mob m && m.isAlive()) out.add(m);
            }
            return out;
        }

        /**
         * Keeps members who are in this level, alive, not spectating and within margin of the
         * site.
         */
        List<ServerPlayer> players(double margin) {
            List<ServerPlayer> out = new ArrayList<>();
            for (UUID u : who) {
                if (level.getPlayerByUUID(u) instanceof ServerPlayer p && p.isAlive()
                        && !p.isSpectator() && TrailSites.near(site, p.getX(), p.getZ(), margin)) {
                    out.add(p);
                }
            }
            return out;
        }

        void end() {
            for (Mob m : alive()) {
                // Every mob except a yielded TrailFolkEntity gets a poof of smoke; all remaining
                // mobs are then discarded and the bar is cleared.
                if (!(m instanceof TrailFolkEntity t) || !t.yielded()) {
                    level.sendParticles(ParticleTypes.POOF, m.getX(), m.getY() + 1.0,
                            m.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
                }
                m.discard();
            }
            bar.removeAllPlayers();
        }
    }

    /**
     * Keyed by fight id. A second raid, duel or ambush cannot start while one is running, whoever
     * started it.
     */
    private static final Map<String, Fight> FIGHTS = new HashMap<>();

    static void add(Fight f, Mob m, ServerPlayer target) {
        m.addTag("ib_trail_encounter"); // lets stale encounter mobs be dropped on reload
        // Keeps the mob from despawning naturally while the fight runs.
        m.setPersistenceRequired();
        m.setTarget(target);
        f.mobs.add(m.getUUID());
        // Only successfully created mobs reach add, so total counts real spawns.
        f.total++;
        f.level.addFreshEntity(m);
    }

    /**
     * Returns a positioned but not yet added scrapjaw, or null when there is no open spot or
     * creation fails. Callers pass it to add.
     */
    static Mob scrapjaw(ServerLevel level, int x, int z) {
        BlockPos at = open(level, x, z);
        if (at == null) return null;
        RealmFolkEntity e = CreatureRegistry.SCRAPJAW.get().create(level);
        if (e == null) return null;
        e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360F, 0F);
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        return e;
    }

    // ---- the raid ----

    static void startRaid(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Does nothing if a raid is already running or this player has already won it.
        if (FIGHTS.containsKey("raid") || QuantumQuest.has(p, RAID_WON)) return;
        Fight f = new Fight("raid", TrailSites.GLOWMERE, level, BossEvent.BossBarColor.RED);
        // Seven jaws in a loose arc.
        int[] g = TrailSites.GLOWMERE;
        for (int i = 0; i < 7; i++) {
            // Angles fan around pi/2 in 0.32-radian steps, from pi/2-0.96 to pi/2+0.96. Even
            // indices sit 34 blocks out and odd ones 46. For example, i=3 gives angle pi/2 and
            // radius 46, so the jaw lands at (g[0], g[2]+46).
            double a = Math.PI / 2 + (i - 3) * 0.32;
            double r = (i % 2 == 0) ? 34.0 : 46.0;
            Mob m = scrapjaw(level, g[0] + (int) Math.round(Math.cos(a) * r),
                    g[2] + (int) Math.round(Math.sin(a) * r));
            // Failed spawns lower total. If none spawn, alive is empty on the first pulse with a
            // player in reach, and the raid counts as won.
            if (m != null) add(f, m, p);
        }
        // The starter joins who so players() and the bar include them at once.
        f.who.add(p.getUUID());
        FIGHTS.put(f.id, f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 1.2F);
        Dialogue.line(p, Component.translatable("entity.melmelix.trail.archivist"),
                Component.translatable("dialogue.melmelix.trail.raid.start"));
        banner(p, "raid", 1);
    }

    // ---- the duel ----

    /** Whether this player is in the running duel. */
    static boolean duelOn(ServerPlayer p) {
        // Membership is checked against the running duel's who set.
        Fight f = FIGHTS.get("duel");
        return f != null && f.who.contains(p.getUUID());
    }

    static void startDuel(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Only a duel already running blocks a new start.
        if (FIGHTS.containsKey("duel")) return;
        Fight f = new Fight("duel", TrailSites.FACETSPIRE, level, BossEvent.BossBarColor.BLUE);
        int[] d = TrailSites.DUEL;
        for (int i = 0; i < 2; i++) {
            // DUEL is an x,z pair. The two duelists stand 3 blocks either side in x and 2 blocks
            // further in z.
            BlockPos at = open(level, d[0] + (i == 0 ? -3 : 3), d[1] + 2);
            if (at == null) continue;
            TrailFolkEntity e = TrailRegistry.TRAIL_SPINDLE.get().create(level);
            if (e == null) continue;
            e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
            e.setRole(5);
            // The duel is the player's fight: each duelist only targets this player.
            e.foe = p.getUUID();
            // add sets the player as each duelist's target and counts it toward total.
            add(f, e, p);
            level.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5, at.getY() + 1,
                    at.getZ() + 0.5, 20, 0.3, 1.0, 0.3, 0.05);
        }
        f.who.add(p.getUUID());
        FIGHTS.put(f.id, f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    /** A duelist yielded: it tells the player so. */
    static void duelistYielded(ServerPlayer p, TrailFolkEntity e) {
        Dialogue.line(p, e.speakerName(),
                Component.translatable("dialogue.melmelix.trail.duelist.yield"), 60);
    }

    // ---- the ambush ----

    static void startAmbush(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (FIGHTS.containsKey("ambush") || QuantumQuest.has(p, CHIEF_DOWN)) return;
        Fight f = new Fight("ambush", TrailSites.CINDERHOOK, level, BossEvent.BossBarColor.YELLOW);
        int[] c = TrailSites.CINDERHOOK;
        // Four scrapjaws around the hook, the chief at the throne.
        double[] from = {100, 170, 250, 310};
        for (double deg : from) {
            // Shifts each angle by 90 degrees before placing at radius 9. For example, 100 becomes
            // 190 degrees, giving roughly (c[0]-9, c[2]-2).
            double a = Math.toRadians(deg) + Math.PI / 2;
            Mob m = scrapjaw(level, c[0] + (int) Math.round(Math.cos(a) * 9),
                    c[2] + (int) Math.round(Math.sin(a) * 9));
            if (m != null) add(f, m, p);
        }
        // THRONE is an x,z pair.
        BlockPos at = open(level, TrailSites.THRONE[0], TrailSites.THRONE[1]);
        // If no open spot exists the chief is never created, f.chief stays null, and tickFight
        // scores the ambush like the raid, by all mobs gone.
        TrailFolkEntity chief = at == null ? null
                : TrailRegistry.TRAIL_SCRAPJAW.get().create(level);
        if (chief != null) {
            chief.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
            chief.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
            chief.setRole(6);
            chief.setCustomName(Component.translatable("entity.melmelix.trail.chief"));
            add(f, chief, p);
            // Stored so the fight loop can read the chief's health for the bar and the win.
            f.chief = chief.getUUID();
            Dialogue.line(p, chief.speakerName(),
                    Component.translatable("dialogue.melmelix.trail.chief.start"), 80);
        }
        f.who.add(p.getUUID());
        FIGHTS.put(f.id, f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.7F);
    }

    // ---- the fight loop ----

    /** Runs on the 10-tick pulse: targets, the boss bar, wipes, and wins. */
    static void tickFight(Fight f) {
        // age is counted on each pulse.
        f.age++;
        List<Mob> alive = f.alive();
        // Crowd in anyone who stands in the fight's reach, for the bar.
        for (ServerPlayer p : f.level.players()) {
            if (p.isSpectator()) continue;
            if (TrailSites.near(f.site, p.getX(), p.getZ(), 40)) f.who.add(p.getUUID());
        }
        List<ServerPlayer> inReach = f.players(60);
        // The bar shows while a player is in range.
        for (ServerPlayer p : f.level.players()) {
            // Adds or removes each player in the fight's level so the bar's audience matches the
            // in-reach list.
            boolean show = inReach.contains(p);
            if (show && !f.bar.getPlayers().contains(p)) f.bar.addPlayer(p);
            else if (!show && f.bar.getPlayers().contains(p)) f.bar.removePlayer(p);
        }
        if (inReach.isEmpty()) {
            // idle counts consecutive empty pulses and is reset below when anyone is in reach. The
            // fight is dropped on the 31st empty pulse, 310 ticks.
            if (++f.idle > 30) { // about fifteen idle seconds and the fight is dropped
                f.end();
                FIGHTS.remove(f.id);
            }
            return;
        }
        f.idle = 0;
        // Keep every mob pointed at the nearest engager; yielded duelists and talkers are left alone.
        for (Mob m : alive) {
            if (m instanceof TrailFolkEntity t && (t.yielded() || t.talker())) continue;
            // A mob already chasing a living player keeps that target.
            if (m.getTarget() != null && m.getTarget().isAlive()
                    && m.getTarget() instanceof ServerPlayer) continue;
            ServerPlayer best = null;
            for (ServerPlayer p : inReach) {
                // A mob with a set foe only targets that player.
                if (m instanceof TrailFolkEntity t && t.foe != null && !t.foe.equals(p.getUUID())) {
                    continue;
                }
                // Picks the nearest allowed player by squared distance.
                if (best == null || p.distanceToSqr(m) < best.distanceToSqr(m)) best = p;
            }
            if (best != null) m.setTarget(best);
        }
        // The fight's own progress number.
        boolean won;
        float progress;
        // The duel's bar is the share of duelists not yet yielded. With total 2 and one yielded,
        // progress is 0.5. It is won when none remain up, and only if at least one duelist ever
        // spawned.
        if (f.id.equals("duel")) {
            int up = 0;
            for (Mob m : alive) {
                if (m instanceof TrailFolkEntity t && t.yielded()) continue;
                up++;
            }
            won = up == 0 && f.total > 0;
            progress = f.total == 0 ? 0 : (float) up / f.total;
        } else if (f.chief != null) {
            Entity c = f.level.getEntity(f.chief);
            // Chief health is a fraction of its max, or 0 once it is dead or cannot be found.
            float hp = c instanceof Mob m && m.isAlive() ? m.getHealth() / m.getMaxHealth() : 0F;
            // The chief is also in mobs, so the win needs it down and every scrapjaw gone.
            won = hp <= 0 && alive.isEmpty();
            // While any mob lives the bar stays at least 0.05. With the chief dead and two jaws
            // left it shows 0.05.
            progress = Math.max(hp, alive.isEmpty() ? 0F : 0.05F);
        } else {
            // Progress is the fraction of spawned mobs still alive.
            won = alive.isEmpty();
            progress = f.total == 0 ? 0 : (float) alive.size() / f.total;
        }
        // Clamped to the 0 to 1 range that the boss bar takes.
        f.bar.setProgress(Math.max(0F, Math.min(1F, progress)));
        if (won) win(f, inReach);
    }

    /** A won fight: marks the players in reach, then opens the cage or sends the duelists off. */
    static void win(Fight f, List<ServerPlayer> in) {
        // Removed first, so the next pulse does not tick it again and a new fight with this id can
        // start.
        FIGHTS.remove(f.id);
        f.bar.removeAllPlayers();
        String mark = switch (f.id) {
            case "raid" -> RAID_WON;
            case "duel" -> DUEL_WON;
            default -> CHIEF_DOWN;
        };
        // Marks go to members within 80 blocks, wider than the 60-block reach that drove the
        // fight.
        for (ServerPlayer p : f.players(80)) {
            // The toast sound plays only when setMark returns true.
            if (ChapterProgress.setMark(p, mark)) {
                p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 0.6F, 1.2F);
            }
            String speaker = switch (f.id) {
                case "raid" -> "archivist";
                case "duel" -> "lorekeeper";
                // Any id other than raid or duel gets the captive's line.
                default -> "captive";
            };
            Dialogue.line(p, Component.translatable("entity.melmelix.trail." + speaker),
                    Component.translatable("dialogue.melmelix.trail." + f.id + ".won"));
        }
        if (f.id.equals("ambush")) {
            // The captive is free: the cage door opens.
            int[] c = TrailSites.CAGE;
            int g = TrailSites.CINDERHOOK[1];
            // Opens the cage side facing the hook, on whichever axis the hook is farther away.
            // With the hook at x=100, z=50 and the cage at (90, 55), |10| is greater than |-5|, so
            // the door is (91, g+1, 55).
            int dx = Integer.signum(TrailSites.CINDERHOOK[0] - c[0]);
            int dz = Integer.signum(TrailSites.CINDERHOOK[2] - c[1]);
            BlockPos door = Math.abs(TrailSites.CINDERHOOK[0] - c[0])
                    > Math.abs(TrailSites.CINDERHOOK[2] - c[1])
                    ? new BlockPos(c[0] + dx, g + 1, c[1])
                    : new BlockPos(c[0], g + 1, c[1] + dz);
            for (int y = 0; y < 2; y++) {
                // Clears up to two iron-bar blocks at and above the door without drops; any other
                // block is left in place.
                if (f.level.getBlockState(door.above(y)).is(Blocks.IRON_BARS)) {
                    f.level.destroyBlock(door.above(y), false);
                }
            }
        }
        // The raid and ambush are only won with no mobs alive. The duel's yielded duelists are
        // still standing, so they are removed here.
        if (f.id.equals("duel")) {
            // The yielded duelists leave in a burst of light.
            for (Mob m : f.alive()) {
                f.level.sendParticles(ParticleTypes.END_ROD, m.getX(), m.getY() + 1.0,
                        m.getZ(), 12, 0.3, 0.8, 0.3, 0.03);
            }
            f.end(); // end() skips the poof for yielded mobs
        }
    }

    // ==== events ====

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only the quantum realm level is handled; without it nothing runs.
        ServerLevel level = QuantumRealm.level(event.getServer());
        if (level == null) return;
        int now = event.getServer().getTickCount();

        // Fight pulse every 10 ticks. The values are copied because tickFight can remove fights
        // from the map while iterating.
        if (now % 10 == 4) {
            for (Fight f : new ArrayList<>(FIGHTS.values())) tickFight(f);
        }

        // Player checks run once a second, at tick remainder 11.
        if (now % 20 != 11) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // Re-standing the posts: every two seconds, and only near where
            // the player walks.
            if (now % 40 == 11) keepPosts(level, p);

            // Triggers need qm.contact unless story mode is off.
            if (!QuantumQuest.has(p, "qm.contact") && !StoryMode.off(p.server)) continue;
            double x = p.getX(), z = p.getZ();

            // The raid starts within 6 blocks of Glowmere. The ambush needs 4 blocks of Cinderhook
            // and a generated site.
            if (on(p, "qm.glowmere") && !QuantumQuest.has(p, RAID_WON)
                    && TrailSites.near(TrailSites.GLOWMERE, x, z, 6)) {
                startRaid(p);
            }
            if (on(p, "qm.cinderhook") && !QuantumQuest.has(p, CHIEF_DOWN)
                    && TrailSites.near(TrailSites.CINDERHOOK, x, z, 4)
                    && TrailGen.ready(level, TrailSites.CINDERHOOK[0], TrailSites.CINDERHOOK[2])) {
                startAmbush(p);
            }
            // Walking into the cave also finishes the wreck step, as reading the log does.
            if (on(p, "qm.wreck") && TrailSites.inCave(x, p.getY(), z)) {
                finish(p, "qm.wreck");
            }
            // Lanternrest comes into view.
            if (on(p, "qm.lanternrest") && TrailSites.near(TrailSites.LANTERNREST, x, z, 30)) {
                // The banner is re-requested each second in range; Comms.callOnce receives the
                // same once-key every time.
                banner(p, "see_lanternrest", 1);
            }

        }
    }

    // ---- wreck: the log lectern ----

    @SubscribeEvent
    public static void onUseBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // Handles only the main hand of a server player in the realm level.
        if (!(event.getEntity() instanceof ServerPlayer p) || !QuantumRealm.isLevel(p.level())
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        int[] l = TrailSites.LOG;
        BlockPos pos = event.getPos();
        // Matches only the exact log position, and only while a lectern stands there.
        if (pos.getX() == l[0] && pos.getY() == l[1] && pos.getZ() == l[2]
                && p.level().getBlockState(pos).is(Blocks.LECTERN)) {
            // Cancelled so the vanilla lectern interaction does not also run.
            event.setCanceled(true);
            // Reading the log finishes the wreck step if it is current.
            if (!QuantumQuest.has(p, "qm.wreck") && QuantumQuest.current(p, "qm.wreck")) {
                finish(p, "qm.wreck");
            }
            // Hand out one copy of the log.
            if (!p.getInventory().contains(s -> s.is(TrailRegistry.PYM_LOG.get()))) {
                ItemStack st = new ItemStack(TrailRegistry.PYM_LOG.get());
                // A full inventory drops the log at the player's feet.
                if (!p.getInventory().add(st)) p.drop(st, false);
                p.displayClientMessage(Component.translatable("message.melmelix.trail.log_taken")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            p.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
            StoryNet.openLog(p);
            // Reading at the lectern also tries the pym log step.
            logRead(p);
            return;
        }
    }

    /** The player read the log: finishes the pym log step once the wreck is done or story mode is off. */
    public static void logRead(ServerPlayer p) {
        // Needs the wreck done unless story mode is off.
        if (!QuantumQuest.has(p, "qm.wreck") && !StoryMode.off(p.server)) return;
        // Finishes at most once; a held mark returns early.
        if (QuantumQuest.has(p, "qm.pymlog")) return;
        finish(p, "qm.pymlog");
    }

    // ---- per-city flavor: a rotating line per talk ----

    @SubscribeEvent
    public static void onTalk(PlayerInteractEvent.EntityInteract event) {
        // Ignores trail folk, scrapjaw-faction folk and any resident that currently has a target.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof RealmFolkEntity f)
                || f instanceof TrailFolkEntity
                || f.faction() == Faction.SCRAPJAW || f.getTarget() != null) return;
        // Glowmere is tested first, so a resident within 20 blocks of both counts as Glowmere.
        String city = TrailSites.near(TrailSites.GLOWMERE, f.getX(), f.getZ(), 20) ? "glowmere"
                : TrailSites.near(TrailSites.FACETSPIRE, f.getX(), f.getZ(), 20) ? "facetspire" : null;
        if (city == null) return;
        // The line rotates every 60 player ticks, offset per entity. For entity id 3 at tickCount
        // 200, 21 + 3 = 24, and 24 mod 5 gives key ".4". floorMod keeps it in 0 to 4 even if the
        // sum is negative.
        int n = Math.floorMod(f.getId() * 7 + p.tickCount / 60, 5);
        Dialogue.line(p, f.getType().getDescription(),
                Component.translatable("dialogue.melmelix.trail." + city + "." + n), 90);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Only entities loaded from disk on the server side are checked, so freshly spawned fight
        // mobs pass through.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (!e.getTags().contains("ib_trail_encounter")) return;
        boolean ours = false;
        // A tagged mob is kept only if some running fight lists its UUID.
        for (Fight f : FIGHTS.values()) ours |= f.mobs.contains(e.getUUID());
        // After a restart the map is empty, so every tagged mob loaded back is cancelled.
        if (!ours) event.setCanceled(true); // a leftover from a fight no longer running
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TrailTalk.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Fight state is static and would otherwise outlive a stopped server in the same process.
        // Any tagged mobs still saved are cancelled by onJoin on their next load.
        FIGHTS.clear();
    }
}
