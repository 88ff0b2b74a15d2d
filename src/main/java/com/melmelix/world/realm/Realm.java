package com.melmelix.world.realm;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.BureauRealm;
import com.melmelix.earth10005.Earth10005Realm;
import com.melmelix.flashback.FlashbackRealm;
import com.melmelix.helicarrier.world.HelicarrierRealm;
import com.melmelix.knowhere.KnowhereRealm;
import com.melmelix.kolkata.KolkataRealm;
import com.melmelix.latveria.Earth828Realm;
import com.melmelix.quantum.realm.QuantumTerrain;
import com.melmelix.space.chitauri.PrimeRealm;
import com.melmelix.space.galaxy.JotunheimWorld;
import com.melmelix.space.planet.content.astral.AstralRealm;
import com.melmelix.westview.WestviewRealm;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base for a dimension whose terrain is defined block by block: {@link #at} gives the block at a
 * coordinate (or {@code null} to leave the world alone), and {@link #populate} adds entities per chunk.
 */
public abstract class Realm {

    /** Every realm by its dimension id. */
    private static final Map<String, Realm> REALMS = new HashMap<>();
    /**
     * Together with the synchronized bootstrap, this flag runs registration once. It is set before
     * the registrations, so a re-entrant call returns early with a partial map.
     */
    private static boolean done;

    public static void register(String id, Realm realm) {
        // A later registration with the same id replaces the earlier one. Calls made before
        // bootstrap may be overwritten by the built-ins.
        REALMS.put(id, realm);
    }

    /** A realm by its dimension id, or {@code null} if there is none. */
    public static Realm byId(String id) {
        bootstrap();
        return REALMS.get(id);
    }

    /** The realm behind this dimension, or {@code null} if we don't write its terrain. */
    public static Realm of(ResourceKey<Level> dimension) {
        bootstrap();
        // Only dimensions in the melmelix namespace are looked up, so a foreign dimension
        // with a matching path returns null.
        return dimension.location().getNamespace().equals("melmelix")
                ? REALMS.get(dimension.location().getPath()) : null;
    }

    /** Registers the built-in realms on first use. */
    private static synchronized void bootstrap() {
        if (done) return;
        done = true;
        register("nidavellir", new NidavellirRealm());
        register("morag", new MoragRealm());
        register("chambers", new ChambersRealm());
        register("vormir", new VormirRealm());
        register("svartalfheim", new SvartalfheimRealm());
        register("westview", new WestviewRealm());
        register("knowhere", new KnowhereRealm());
        register("earth_10005", new Earth10005Realm());
        register("helicarrier", new HelicarrierRealm());
        register("flashback", new FlashbackRealm());
        register("kolkata", new KolkataRealm());
        register("jotunheim", new JotunheimWorld());
        register("astral", new AstralRealm());
        register("temporal_bureau", new BureauRealm());
        register("quantum_realm", new QuantumTerrain());
        register("chitauri_prime", new PrimeRealm());
        register("earth_828", new Earth828Realm());
    }

    public static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(id));
    }

    /** The block at one coordinate, or {@code null} to leave whatever is already there. */
    public abstract BlockState at(int x, int y, int z);

    /** Where a player arrives. */
    public abstract BlockPos landing();

    /** Inclusive world-y bounds this realm writes. */
    public abstract int minY();
    /**
     * Inclusive upper bound, paired with minY.
     */
    public abstract int maxY();

    /** Does {@code at()} reach into this chunk at all? {@code true} is always right, just slower. */
    public abstract boolean touches(int cx, int cz);

    /** Default false. */
    public boolean alwaysLand() { return false; }

    /** Everything that is not {@link #at} -- entities -- placed per chunk. */
    public void populate(WorldGenLevel level, ChunkPos chunk) {}

    /**
     * Rewrites the given inclusive box from {@link #at}: cells where it returns {@code null} become air.
     * Then populates every chunk the box touches.
     */
    public void rebuild(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
        rebuild(level, x0, y0, z0, x1, y1, z1, true);
    }

    /**
     * Same, but {@code repopulate=false} only writes the blocks and adds no entities.
     */
    public void rebuild(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, boolean repopulate) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // Loads the column's chunk first, so the block reads and writes below reach it.
                level.getChunk(x >> 4, z >> 4); // load the chunk
                for (int y = y0; y <= y1; y++) {
                    BlockState s = at(x, y, z);
                    pos.set(x, y, z);
                    BlockState want = s == null ? air : s;
                    // Unchanged states are skipped to avoid needless updates. Comparing with !=
                    // works because block states are shared instances.
                    if (level.getBlockState(pos) != want) {
                        // Flags 18 are 2 (send to clients) and 16 (no neighbour shape updates), so
                        // rewritten blocks do not cascade changes to their neighbours.
                        level.setBlock(pos, want, 18);
                    }
                }
            }
        // populate runs once per chunk the box touches, even when no block changed. Calling it
        // again on the same area can duplicate entities.
        if (repopulate)
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
                for (int cz = z0 >> 4; cz <= z1 >> 4; cz++)
                    populate(level, new ChunkPos(cx, cz));
    }

    /** Whether a position lies in the given chunk, for {@link #populate(WorldGenLevel, ChunkPos)}. */
    protected static boolean inChunk(ChunkPos chunk, double x, double z) {
        // Floors before the shift, so a negative x such as -0.5 falls in chunk -1, not chunk 0.
        return ((int) Math.floor(x) >> 4) == chunk.x && ((int) Math.floor(z) >> 4) == chunk.z;
    }
}
