package com.melmelix.quantum.realm;

import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * The Quantum Realm's terrain: a {@link Realm} whose blocks come from
 * {@link QuantumShape}, with settlements and registered hooks
 * {@linkplain #populate populated} per chunk.
 */
public final class QuantumTerrain extends Realm {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override public int minY() { return 1; }
    @Override public int maxY() { return 250; }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Every chunk carries terrain.
        return true;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        return QuantumRealmBlocks.state(QuantumShape.at(x, y, z));
    }

    /** Lay the fixed settlements near this chunk: NPCs homed on their anchor, and the
     *  chests set to this faction's loot table. Chunk-filtered so each emits once. */
    static void settle(net.minecraft.world.level.WorldGenLevel level,
                       net.minecraft.world.level.ChunkPos chunk) {
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        // Only sites within 30 blocks of the chunk centre (min corner + 8) are scanned; the
        // per-item chunk checks below then keep each chest and NPC to the one chunk that holds it.
        for (QuantumSettlements.Site s : QuantumSettlements.sitesNear(x0 + 8, z0 + 8, 30.0)) {
            String loot = switch (s.faction) {
                case LUMARI -> "lumari"; case SPINDLE -> "spindle"; case SCRAPJAW -> "scrapjaw";
            };
            for (int[] c : s.chests) {
                // A chest is touched only while its own chunk populates, so its loot table is set
                // once even though neighbouring chunks see the same site. An arithmetic shift
                // floors negative coordinates, so -1 maps to chunk -1.
                if ((c[0] >> 4) == chunk.x && (c[2] >> 4) == chunk.z) {
                    net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(c[0], c[1], c[2]);
                    // The loot table is set only where a chest block already stands; any other
                    // block at that spot is left alone.
                    if (level.getBlockState(at).is(net.minecraft.world.level.block.Blocks.CHEST)) {
                        // The seed is derived from the packed position, so a given chest always
                        // gets the same loot roll. c[3] == 1 marks a vault chest, which overrides
                        // the faction table.
                        net.minecraft.world.RandomizableContainer.setBlockEntityLootTable(level,
                                net.minecraft.util.RandomSource.create(at.asLong() * 0x9E3779B97F4A7C15L ^ 0x5E771EL), at,
                                net.minecraft.resources.ResourceKey.create(
                                        net.minecraft.core.registries.Registries.LOOT_TABLE,
                                        com.melmelix.MelmeLixMod.id(
                                                "chests/quantum/" + (c[3] == 1 ? "vault" : loot))));
                    }
                }
            }
            net.minecraft.world.entity.EntityType<? extends com.melmelix.quantum.realm.creature.RealmFolkEntity> folkType =
                    switch (s.faction) {
                        case LUMARI -> com.melmelix.quantum.realm.creature.CreatureRegistry.LUMARI.get();
                        case SPINDLE -> com.melmelix.quantum.realm.creature.CreatureRegistry.SPINDLEFOLK.get();
                        case SCRAPJAW -> com.melmelix.quantum.realm.creature.CreatureRegistry.SCRAPJAW.get();
                    };
            for (int[] f : s.folk) {
                if ((f[0] >> 4) != chunk.x || (f[2] >> 4) != chunk.z) {
                    continue;
                }
                // A null entity is skipped silently, so the other folk at the site still spawn.
                com.melmelix.quantum.realm.creature.RealmFolkEntity e = folkType.create(level.getLevel());
                if (e == null) {
                    continue;
                }
                net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(f[0], f[1], f[2]);
                // The NPC is centred on the block, and its yaw is a hash of x and z scaled to
                // 0–360, so the same NPC faces the same way on every regeneration.
                e.moveTo(f[0] + 0.5, f[1], f[2] + 0.5,
                        (float) (360.0 * com.melmelix.world.realm.RealmNoise.hash(f[0], f[2], 7741L)), 0.0F);
                e.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                        net.minecraft.world.entity.MobSpawnType.STRUCTURE, null);
                // The anchor is the folk entry's own block position, which the NPC keeps as its
                // home.
                e.home(at);
                level.addFreshEntity(e);
            }
        }
    }

    @Override
    public net.minecraft.core.BlockPos landing() {
        // Land on the ground at the origin.
        return new net.minecraft.core.BlockPos(0, QuantumShape.groundY(0, 0) + 1, 0);
    }

    @Override
    public void populate(net.minecraft.world.level.WorldGenLevel level,
                         net.minecraft.world.level.ChunkPos chunk) {
        // The fixed settlements come from the registry, not from scattered ruins:
        // settle() lays each fortified place, homes its NPCs at their anchors, and
        // points its chests at this faction's loot — every visit is the same place.
        try {
            settle(level, chunk);
        } catch (RuntimeException e) {
            LOGGER.warn("Quantum Realm settlement populate failed at {}", chunk, e);
        }
        // Then every registered chunk hook, each isolated from the others' failures.
        for (var hook : QuantumRealm.populateHooks) {
            // Each hook gets its own try, so one failing hook never stops the later ones.
            try {
                hook.accept(level, chunk);
            } catch (RuntimeException e) {
                LOGGER.warn("Quantum Realm chunk hook failed at {}", chunk, e);
            }
        }
    }
}
