package com.melmelix.space.adventure;

import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriRegistry;
import com.melmelix.space.adventure.gen.Plans;
import com.melmelix.space.adventure.gen.SitePlan;
import com.melmelix.space.site.SpaceChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Writes the adventure sites into space as its chunks are decorated: each chunk takes its part of
 * the site plan of the cell it lies in (blocks, loot crates, and the crews that guard them).
 */
public final class AdWorldgen {

    private AdWorldgen() {}

    private static boolean booted;

    /** Hooks the sites into space generation: their gravity boxes and the chunk decorator. */
    static synchronized void bootstrap() {
        // Runs once, however often the registry is set up.
        if (booted) return;
        booted = true;
        AdGravity.bootstrap();
        SpaceChunkGenerator.DECORATORS.add(AdWorldgen::decorate);
    }

    /** One chunk's part of the site of its cell. */
    static void decorate(WorldGenLevel level, ChunkAccess chunk) {
        int cx = chunk.getPos().x, cz = chunk.getPos().z;
        // Plans only reach chunks in their own cell, so the cell's site is the only candidate.
        AdSites.Site site = AdSites.cellSite(cx * 16.0 + 8, cz * 16.0 + 8);
        if (site == null || !Plans.touches(site, cx, cz)) return;
        SitePlan.Part part = Plans.of(site).part(cx, cz);
        if (part == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < part.pos.length; i++) {
            BlockState s = part.state[i];
            pos.set(part.pos[i]);
            // Air placeholders only matter over something already there.
            if (s.isAir() && level.isEmptyBlock(pos)) continue;
            level.setBlock(pos, s, Block.UPDATE_CLIENTS);
        }
        for (SitePlan.Crate c : part.crates) {
            // Seeded from the position, so a crate always rolls the same loot.
            RandomizableContainer.setBlockEntityLootTable(level,
                    RandomSource.create(c.pos().asLong() ^ site.seed()), c.pos(), c.table());
        }
        for (SitePlan.Spawn sp : part.spawns) spawn(level, level.getLevel(), sp, site);
    }

    /** Puts one of a site's guards into {@code into}: a derelict sentry, or a Chitauri trooper. */
    public static void spawn(ServerLevelAccessor into, ServerLevel level, SitePlan.Spawn sp, AdSites.Site s) {
        Mob m;
        if (sp.kind() == SitePlan.TROOPER) {
            ChitauriEntity c = ChitauriRegistry.CHITAURI.get().create(level);
            if (c == null) return;
            c.setup(ChitauriEntity.Kind.TROOPER, into.getRandom().nextInt(2), 1);
            m = c;
        } else {
            DerelictSentryEntity e = AdRegistry.SENTRY.get().create(level);
            if (e == null) return;
            // Sentries of the ancient wrecks are the tougher kind.
            e.setTier(s.tier(), s.kind() == AdSites.Kind.DERELICT && s.variant() == AdSites.ANCIENT);
            m = e;
        }
        m.moveTo(sp.x(), sp.y(), sp.z(), sp.yaw(), 0);
        // The guards belong to the site and stay until killed.
        m.setPersistenceRequired();
        into.addFreshEntity(m);
    }
}
