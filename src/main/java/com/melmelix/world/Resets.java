/*
 * Maps reset names to functions that put a place in the world back to how it was generated, and
 * each function returns the translatable line to report. The static block fills the map in
 * insertion order. Site resets first clear quest, tracker and claim state through other classes,
 * then load chunks, discard matching entities and rewrite blocks. Dimension resets rewrite regions
 * column by column through rebuildColumns, which compares each block with what the realm generates
 * there. A reset returns a not_generated or not_loaded line when its dimension, record or arena is
 * missing, and some resets call others: tesseract runs soul, and aether may run svartalfheim.
 */
package com.melmelix.world;

import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.ChamberEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.eye.EyeItem;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.gauntlet.GemType;
import com.melmelix.helicarrier.interior.VaultTesseract;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.knowhere.KnowhereRealm;
import com.melmelix.knowhere.KnowhereSpecimens;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModEntities;
import com.melmelix.ronan.RonanFight;
import com.melmelix.sanctum.SanctumArena;
import com.melmelix.sanctum.SanctumLayout;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.stones.StoneClaims;
import com.melmelix.svartalfheim.AetherLore;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.svartalfheim.ConvergenceRiftEntity;
import com.melmelix.tonsberg.TonsbergVillage;
import com.melmelix.vormir.SacrificeRitual;
import com.melmelix.westview.WestviewArena;
import com.melmelix.world.asgard.GateEntity;
import com.melmelix.world.asgard.HallProps;
import com.melmelix.world.asgard.OdinsVault;
import com.melmelix.world.asgard.PalaceKnights;
import com.melmelix.world.realm.MoragVault;
import com.melmelix.world.realm.NidavellirRealm;
import com.melmelix.world.realm.NidavellirShape;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.SvartalfheimRealm;
import com.melmelix.world.realm.VormirRealm;
import com.melmelix.world.structure.IceCave;
import com.melmelix.worthy.Worthiness;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Named resets that put a place back to its generated state, each returning the line to report.
 */
public final class Resets {
    /** name -> how to do it, returning the line that will be said. */
    public static final Map<String, Function<MinecraftServer, Component>> ALL = new LinkedHashMap<>();

    /**
     * Names that also appear as resets in ALL. Set.of makes this set immutable, and a repeated
     * element here would throw while the class initialises.
     */
    public static final Set<String> REBUILDS = Set.of("nidavellir", "knowhere", "vault", "quarters", "halls", "gate");

    /**
     * The class holds only static members, so no instance is ever made.
     */
    private Resets() {}

    /** A new resettable place is one line here. */
    public static void add(String name, Function<MinecraftServer, Component> reset) { ALL.put(name, reset); }

    static {
        // Sites
        add("tesseract", Resets::tesseract);
        // Putting into ALL directly does the same as add. Because ALL is a LinkedHashMap, putting
        // an existing name again replaces its function but keeps the name's original place in the
        // order.
        ALL.put("orb", Resets::orb);
        ALL.put("aether", Resets::aether);
        add("soul", Resets::soul);
        add("mind", Resets::mind);
        add("time", Resets::time);

        // Dimensions, laid back down.
        add("nidavellir", Resets::nidavellir);
        add("svartalfheim", Resets::svartalfheim);
        add("knowhere", Resets::knowhere);

        // Asgard
        add("vault", OdinsVault::reset);
        add("quarters", PalaceKnights::rebuild);
        add("halls", HallProps::rebuild);
        add("gate", GateEntity::rebuild);
        add("crater", PointbreakStory::resetCrater);
    }

    /** Remove every entity in the box that the predicate points at. */
    private static void clear(ServerLevel level, AABB box, Predicate<Entity> which) {
        // A null excluded entity means no entity is skipped. discard removes each match outright
        // instead of killing it.
        for (Entity e : level.getEntities((Entity) null, box, which)) e.discard();
    }

    /** Put the Tesseract back in its cave, or back in the water pocket it was generated in. */
    static Component tesseract(MinecraftServer server) {
        // The entry is read before the other resets run. The check on found further down decides
        // whether any blocks get rebuilt.
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        ArtifactRegistry.Entry found = registry.all().get("tesseract");
        StoneTracker.reset(server.overworld(), GemType.SPACE);
        Worthiness.forgetWatching(server);
        VaultTesseract.reset(server);
        TonsbergVillage.reset(server);
        // This also resets the Soul Stone and reseals Vormir; the line soul returns is dropped.
        soul(server);

        // Clear the Red Skull from around his post on Vormir
        ServerLevel vormir = server.getLevel(Realm.key("vormir"));
        if (vormir != null) {
            // Loads chunk (0, 0) of Vormir before the box around the Red Skull's post is searched.
            // The box reaches 64 blocks in every direction from that point.
            vormir.getChunk(0, 0);
            Vec3 altar = VormirRealm.RED_SKULL;
            clear(vormir, new AABB(altar, altar).inflate(64),
                    e -> e.getType() == ModEntities.RED_SKULL.get());
        }
        // Long.MIN_VALUE marks a chunk that was never claimed. Returning here still leaves every
        // reset above done.
        if (found == null || found.claimedChunk == Long.MIN_VALUE) {
            return Component.translatable("commands.melmelix.reset.not_generated", "Tesseract");
        }

        // If the cave exists, reset it and report its seal
        BlockPos cave = TesseractCave.centre(server.overworld());
        // A cave takes precedence over the water pocket. The reported point is the cave centre
        // moved by the IceCave.SEAL offset.
        if (cave != null) {
            TesseractCave.reset(server.overworld());
            BlockPos seal = cave.offset(IceCave.SEAL);
            return Component.translatable("commands.melmelix.reset.done",
                    "Tesseract", seal.getX(), seal.getY(), seal.getZ());
        }

        // Otherwise rebuild the water pocket: at the recorded home if there is one
        ServerLevel level = server.overworld();
        // A recorded home with a position wins over searching the claimed chunk.
        ArtifactRegistry.Entry live = registry.all().get("tesseract_home");
        BlockPos post;
        if (live != null && live.pos != null) {
            post = live.pos;
        } else {
            // No recorded home: look down from the surface of the claimed chunk for water.
            ChunkPos pot = new ChunkPos(found.claimedChunk);
            // getMiddleBlockX is the chunk's x times 16 plus 8, so chunk x = 3 gives block x = 56.
            int x = pot.getMiddleBlockX(), z = pot.getMiddleBlockZ();
            level.getChunk(pot.x, pot.z); // load it so the heightmap is real
            // WORLD_SURFACE is one above the highest non-air block, so the downward scan starts at
            // the first air above the ground. The scan stops before the minimum build height.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            post = new BlockPos(x, top - 10, z); // fallback when no water is found
            for (int y = top; y > level.getMinBuildHeight(); y--) {
                if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.WATER)) {
                    // If water is first met at y = 62, the pocket centre becomes y = 59.
                    post = new BlockPos(x, y - 3, z); // just under the first water from the top
                    break;
                }
            }
        }

        // Shifting right by 4 floors the coordinate to its chunk, so -1 gives chunk -1 and 31
        // gives chunk 1.
        level.getChunk(post.getX() >> 4, post.getZ() >> 4);
        // Only Tesseract containers within 16 blocks of the pocket centre are removed, so other
        // containers nearby stay.
        clear(level, new AABB(post).inflate(16),
                e -> e instanceof ContainerEntity c && c.kind() == ContainerKind.TESSERACT);
        // refill the pocket with water and give it a shell of blue ice where there is air
        for (BlockPos hole : BlockPos.betweenClosed(post.offset(-4, -4, -4), post.offset(4, 4, 4))) {
            double d = Math.sqrt(hole.distSqr(post));
            if (d <= 3.2) {
                // UPDATE_CLIENTS sends the change to players without neighbour updates.
                level.setBlock(hole, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else if (d <= 4.4 && level.getBlockState(hole).isAir()) {
                level.setBlock(hole, Blocks.BLUE_ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        return Component.translatable("commands.melmelix.reset.done",
                "Tesseract", post.getX(), post.getY(), post.getZ());
    }

    /** Restart the orb quest and rebuild the Temple of Morag. */
    public static Component orb(MinecraftServer server) {
        // The quest restarts even when the Morag dimension does not exist.
        StoneQuests.restart(server, "orb");
        ServerLevel level = server.getLevel(Realm.key("morag"));
        if (level == null) {
            return Component.translatable("commands.melmelix.reset.not_generated", "Temple of Morag");
        }
        StoneTracker.reset(server.overworld(), GemType.POWER);
        StoneClaims.forget(server, Milestones.Artifact.ORB);
        rebuildMorag(server, level);
        StoneQuests.syncAll(server);
        // The reported position is fixed, not read from the world.
        return Component.translatable("commands.melmelix.reset.done", "Temple of Morag", 0, 70, 48);
    }

    /**
     * Unlike orb, this marks the orb boss as defeated and leaves the quest, tracker and claims
     * alone. It returns false only when the Morag level is absent.
     */
    public static boolean regenMorag(MinecraftServer server) {
        ServerLevel level = server.getLevel(Realm.key("morag"));
        if (level == null) {
            return false;
        }
        Milestones.bossDefeated(server, Milestones.Artifact.ORB);
        rebuildMorag(server, level);
        return true;
    }

    /**
     * Drops both registry records, resets the vault and Ronan's fight, and bumps the realm's
     * generation. It then rebuilds x -63..63 and z -28..102, from the realm floor up to y 108 or
     * the realm top, whichever is lower.
     */
    private static void rebuildMorag(MinecraftServer server, ServerLevel level) {
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        registry.forget("orb");
        registry.forget("morag_collapse");
        MoragVault.reset(level);
        RonanFight.reset(level);
        RealmGenerations.bump(level, "morag");
        Realm dim = Realm.byId("morag");
        dim.rebuild(level, -63, dim.minY(), -28, 63, Math.min(dim.maxY(), 108), 102);
    }

    /** Restart the Aether quest and rebuild the Chambers (and Svartalfheim, if it exists). */
    static Component aether(MinecraftServer server) {
        // Everything below, including the Svartalfheim reset, is skipped when the Chambers level
        // is absent.
        ServerLevel level = server.getLevel(Realm.key("chambers"));
        if (level == null) {
            return Component.translatable("commands.melmelix.reset.not_generated", "Chambers");
        }
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        registry.forget("aether");
        registry.forget("malekith_defeated");
        AetherLore.get(server).restart(server);
        // Svartalfheim is reset only when its level exists, and the line it returns is dropped.
        if (server.getLevel(AetherQuest.svartalfheim()) != null) {
            svartalfheim(server);
        }
        StoneTracker.reset(server.overworld(), GemType.REALITY);
        StoneClaims.forget(server, Milestones.Artifact.AETHER);
        rebuildChambers(level);
        return Component.translatable("commands.melmelix.reset.done", "Chambers", 0, 64, 0);
    }

    public static boolean regenChambers(MinecraftServer server) {
        ServerLevel level = server.getLevel(Realm.key("chambers"));
        if (level == null) {
            return false;
        }
        rebuildChambers(level);
        return true;
    }

    /**
     * With r = 34, entities are cleared in x and z -74..74, from 20 below the realm floor to 80
     * above its top. Blocks are rebuilt only in -34..34. Falling blocks are removed along with the
     * Chambers' own entities.
     */
    private static void rebuildChambers(ServerLevel level) {
        RealmGenerations.bump(level, "chambers");
        Realm dim = Realm.byId("chambers");
        int r = (int) Math.ceil(34.0);
        level.getChunk(0, 0);
        clear(level, new AABB(-r - 40, dim.minY() - 20, -r - 40, r + 40, dim.maxY() + 80, r + 40),
                e -> e instanceof ChamberEntity || e instanceof MalekithEntity || e instanceof AetherCrystalEntity
                        || e instanceof ConvergenceRiftEntity || e instanceof FallingBlockEntity);
        dim.rebuild(level, -r, dim.minY(), -r, r, dim.maxY(), r);
    }

    /** Reopen the Mind Stone and reset the Westview arena. */
    static Component mind(MinecraftServer server) {
        // Tracker, claim and milestone are reset before the Westview check, so they change even
        // when the dimension is absent.
        StoneTracker.reset(server.overworld(), GemType.MIND);
        StoneClaims.forget(server, Milestones.Artifact.MIND);
        Milestones.reopen(server, Milestones.Artifact.MIND);
        ServerLevel wv = server.getLevel(Realm.key("westview"));
        if (wv == null) {
            return Component.translatable("commands.melmelix.reset.not_generated", "Westview");
        }
        // Chunk (0, 0) is loaded before the arena is looked up; when find still returns null the
        // reset reports not_loaded.
        wv.getChunk(0, 0);
        WestviewArena arena = WestviewArena.find(wv);
        if (arena == null) {
            return Component.translatable("commands.melmelix.reset.not_loaded", "Westview");
        }
        // The stone state was reset above, so only the arena itself is restored here.
        arena.reset(false);
        return Component.translatable("commands.melmelix.reset.done", "Westview", 0, 81, 0);
    }

    /** Reopen the Eye and restore the Sanctum arena. */
    static Component time(MinecraftServer server) {
        StoneQuests.restart(server, "eye");
        Milestones.reopen(server, Milestones.Artifact.EYE);
        StoneTracker.reset(server.overworld(), GemType.TIME);
        StoneClaims.forget(server, Milestones.Artifact.EYE);
        var registry = ArtifactRegistry.get(server.overworld());
        registry.forget("eye");
        // entry is dereferenced directly, so only a null pos marks the Sanctum as not generated.
        var sanctum = registry.entry("sanctum");
        if (sanctum.pos == null) {
            return Component.translatable("commands.melmelix.reset.not_generated", "Sanctum");
        }
        net.minecraft.server.level.ServerLevel level = server.overworld();
        BlockPos origin = sanctum.pos;
        Vec3 arenaCenter = SanctumLayout.arena(origin);
        // Loads the chunk holding the arena centre before the arena is looked up.
        level.getChunk(BlockPos.containing(arenaCenter));
        SanctumArena arena = SanctumArena.find(level, arenaCenter);
        if (arena == null) {
            return Component.translatable("commands.melmelix.reset.not_loaded", "Sanctum");
        }

        // Removes Eye containers and loose dropped Eye items within 72 blocks of the arena centre
        // before the arena is restored.
        clear(level, new AABB(arenaCenter, arenaCenter).inflate(72), entity ->
                (entity instanceof ContainerEntity c && c.kind() == ContainerKind.EYE)
                        || (entity instanceof ItemEntity item && item.getItem().getItem() instanceof EyeItem));
        arena.restore();
        // The reported point is one block above the Sanctum origin and moved along z by the arena
        // offset.
        return Component.translatable("commands.melmelix.reset.done",
                "Sanctum", origin.getX(), origin.getY() + 1, origin.getZ() + SanctumLayout.ARENA.getZ());
    }

    /** Call off the Soul Stone fight and reseal the ritual on Vormir. */
    static Component soul(MinecraftServer server) {
        SoulStoneFight.callOff(server);
        StoneTracker.reset(server.overworld(), GemType.SOUL);
        StoneClaims.forget(server, Milestones.Artifact.SOUL);
        ServerLevel vormir = server.getLevel(Realm.key("vormir"));
        if (vormir != null) {
            // Chunk (0, -1) of Vormir is loaded before the ritual is sealed. The fight is called
            // off first, whether or not Vormir exists.
            vormir.getChunk(0, -1);
            SacrificeRitual.seal(vormir, false);
        }
        // This line carries no position, unlike the other resets.
        return Component.translatable("commands.melmelix.reset.soul");
    }

    /**
     * Rewrites the ring city around the dwarf star in overlapping bands: older layouts, roads, the
     * star ball, the cavity shell and the current ring. It then repopulates the chunks that hold
     * the fixtures.
     */
    static Component nidavellir(MinecraftServer server) {
        ServerLevel level = server.getLevel(Realm.key("nidavellir"));
        if (level == null) return Component.translatable("commands.melmelix.reset.not_generated", "Nidavellir");
        var dim = Realm.byId("nidavellir");
        // lip is the height the ring bands are measured from.
        int lip = 158;
        // current ring radii
        double ri = 300.0, ro = 346.0;
        // extents of older layouts that may still be in the world
        int oldRadius = (int) Math.ceil(110.0) + 2;
        int oldG = (int) Math.ceil(132.0) + 3;
        int old2G = (int) Math.ceil(141.0) + 8;
        double old2Ri = 200.0, old2Ro = 236.0;
        // far = 348. The chunk loop runs cx -22..21, since -348 >> 4 floors to -22, and cz -4..3,
        // which covers z -64..63.
        int far = (int) Math.ceil(ro) + 2;
        for (int cx = -far >> 4; cx <= far >> 4; cx++) for (int cz = -4; cz <= 3; cz++) level.getChunk(cx, cz);
        // Forges and Eitri are cleared in x -348..348, y 150..206, z -60..60.
        clear(level, new AABB(-far, lip - 8, -60, far, lip + 48, 60),
                e -> e instanceof ForgeEntity || e.getType() == ModEntities.EITRI.get());
        // Columns whose block centre is more than 88 from the axis. Combined with the ±112 square,
        // this rewrites the old layout's outer ring and corners and leaves the middle alone.
        BiPredicate<Integer, Integer> hole =
                (x, z) -> Math.hypot(x + 0.5, z + 0.5) > 88.0;
        rebuildColumns(level, dim, -oldRadius, -oldRadius, oldRadius, oldRadius, lip - 6, lip + 20, hole);
        int o2 = (int) Math.ceil(old2Ro) + 2;
        // The second old ring covers radii 198..238 from y 150 to 194.
        rebuildColumns(level, dim, -o2, -o2, o2, o2, lip - 8, lip + 36, (x, z) -> {
            double r = Math.hypot(x + 0.5, z + 0.5);
            return r >= old2Ri - 2.0 && r <= old2Ro + 2.0;
        });
        // the straight roads and the diagonals, full height
        int g = Math.max(oldG, old2G);
        rebuildColumns(level, dim, -6, -g, 6, g, dim.minY(), dim.maxY(), (a, b) -> true);
        rebuildColumns(level, dim, -g, -6, g, 6, dim.minY(), dim.maxY(), (a, b) -> true);
        // Keeps columns within 8 of either diagonal. For a = 10, b = 0 the distance is about 7.07,
        // so the column is kept; for a = 12 it is about 8.49, so it is skipped.
        rebuildColumns(level, dim, -g, -g, g, g, dim.minY(), dim.maxY(),
                (a, b) -> Math.min(Math.abs(a - b), Math.abs(a + b)) * Math.sqrt(0.5) <= 8.0);
        // the solid ball around the star, then the shell of the star cavity above and below it
        double sy = NidavellirRealm.STAR.y;
        // os = 91. Columns within 91 horizontally are rewritten from 91 below the star to 91 above
        // it.
        int os = (int) Math.ceil(90.0) + 1;
        rebuildColumns(level, dim, -os, -os, os, os, (int) Math.floor(sy - os), (int) Math.ceil(sy + os),
                (a, b) -> Math.hypot(a, b) <= os);
        double sr = 150.0;
        int ss = (int) Math.ceil(sr);
        for (int ax = -ss; ax <= ss; ax++) for (int az = -ss; az <= ss; az++) {
            double d = (double) ax * ax + (double) az * az;
            // Only columns inside the outer radius of 149 take part.
            if (d > (sr - 1.0) * (sr - 1.0)) continue;
            // hi is the outer half-height at this column and lo the inner one at radius 146.8. At
            // the axis hi = 149 and lo = 146.8, so each band is about four blocks thick; past the
            // inner radius lo is 0 and the two bands meet at the star's height.
            double hi = Math.sqrt((sr - 1.0) * (sr - 1.0) - d);
            double lo = d < (sr - 3.2) * (sr - 3.2) ? Math.sqrt((sr - 3.2) * (sr - 3.2) - d) : 0;
            // Each band widens by one block on both ends and is clamped to the realm's height. A
            // band clamped away entirely is skipped.
            int a0 = Math.max(dim.minY(), (int) Math.floor(sy + lo) - 1); int a1 = Math.min(dim.maxY(), (int) Math.ceil(sy + hi) + 1);
            int b0 = Math.max(dim.minY(), (int) Math.floor(sy - hi) - 1); int b1 = Math.min(dim.maxY(), (int) Math.ceil(sy - lo) + 1);
            if (a0 <= a1) rebuildColumns(level, dim, ax, az, ax, az, a0, a1, (x, z) -> true);
            if (b0 <= b1) rebuildColumns(level, dim, ax, az, ax, az, b0, b1, (x, z) -> true);
        }
        // the current ring
        rebuildColumns(level, dim, -far, -far, far, far, lip - 10, lip + 41, (x, z) -> {
            double r = Math.hypot(x + 0.5, z + 0.5);
            return r >= ri - 2.0 && r <= ro + 2.0;
        });
        // repopulate the chunks holding the mould, Eitri and the fixtures
        Set<ChunkPos> city = new LinkedHashSet<>();
        city.add(new ChunkPos(BlockPos.containing(NidavellirRealm.MOLD)));
        city.add(new ChunkPos(BlockPos.containing(NidavellirRealm.EITRI)));
        for (NidavellirShape.Fixture f : NidavellirShape.FIXTURES) city.add(new ChunkPos(f.x() >> 4, f.z() >> 4));
        for (ChunkPos chunk : city) {
            level.getChunk(chunk.x, chunk.z);
            dim.populate(level, chunk);
        }
        BlockPos p = dim.landing();
        return Component.translatable("commands.melmelix.reset.done", "Nidavellir", p.getX(), p.getY(), p.getZ());
    }

    static Component svartalfheim(MinecraftServer server) {
        ServerLevel level = server.getLevel(Realm.key("svartalfheim"));
        if (level == null) return Component.translatable("commands.melmelix.reset.not_generated", "Svartalfheim");
        // The generation is bumped before the dungeon is rebuilt.
        RealmGenerations.bump(level, "svartalfheim");
        // only the dungeon box is rebuilt
        var dim = Realm.byId("svartalfheim");
        AABB hall = SvartalfheimRealm.DUNGEON;
        // The dungeon box becomes inclusive block bounds: min is floored, and max is ceiled minus
        // one, so maxX 20.0 gives 19 and maxX 20.5 gives 20. Heights are clamped to the realm.
        dim.rebuild(level, (int) Math.floor(hall.minX), Math.max(dim.minY(), (int) Math.floor(hall.minY)), (int) Math.floor(hall.minZ),
                (int) Math.ceil(hall.maxX) - 1, Math.min(dim.maxY(), (int) Math.ceil(hall.maxY) - 1), (int) Math.ceil(hall.maxZ) - 1);
        BlockPos p = dim.landing();
        return Component.translatable("commands.melmelix.reset.done", "Svartalfheim", p.getX(), p.getY(), p.getZ());
    }

    static Component knowhere(MinecraftServer server) {
        ServerLevel level = server.getLevel(Realm.key("knowhere"));
        if (level == null) return Component.translatable("commands.melmelix.reset.not_generated", "Knowhere");
        var dim = Realm.byId("knowhere");
        // A chunk is rebuilt at full height if the realm touches it or it lies in cx -10..9 and cz
        // -11..10, which is blocks x -160..159 and z -176..175.
        for (int cx = -11; cx <= 10; cx++) for (int cz = -13; cz <= 12; cz++) {
            if (dim.touches(cx, cz) || (cx >= -10 && cx <= 9 && cz >= -11 && cz <= 10)) { // chunks the realm touches, plus the central block
                rebuildColumns(level, dim, cx * 16, cz * 16, cx * 16 + 15, cz * 16 + 15, dim.minY(), dim.maxY(), (x, z) -> true);
            }
        }
        // Migration and specimen reset run only after every column has been rewritten.
        KnowhereRealm.migrate(level);
        KnowhereSpecimens.reset(level);
        BlockPos p = dim.landing();
        return Component.translatable("commands.melmelix.reset.done", "Knowhere", p.getX(), p.getY(), p.getZ());
    }

    /**
     * Rewrite every block in the rectangle's columns that {@code band} accepts, from {@code y0} to
     * {@code y1}, with what the realm generates there (air where it generates nothing). Blocks that
     * already match are left alone.
     */
    static void rebuildColumns(ServerLevel level, Realm dim, int x0, int z0, int x1, int z1, int y0, int y1,
                               BiPredicate<Integer, Integer> band) {
        // One mutable position is reused for every block.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Bounds are inclusive on both ends. band is tested once per column, before that column's
        // chunk is loaded.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (!band.test(x, z)) continue;
            level.getChunk(x >> 4, z >> 4);
            for (int y = y0; y <= y1; y++) {
                BlockState want = dim.at(x, y, z);
                at.set(x, y, z);
                if (want == null) want = air;
                // Block states are shared instances, so reference inequality finds blocks that
                // differ. Matching blocks are not written at all. Leaving out UPDATE_NEIGHBORS
                // means no neighbour updates follow the writes.
                if (level.getBlockState(at) != want) level.setBlock(at, want, Block.UPDATE_INVISIBLE | Block.UPDATE_CLIENTS);
            }
        }
    }
}
