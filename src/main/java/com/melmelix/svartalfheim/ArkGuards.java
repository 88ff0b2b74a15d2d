package com.melmelix.svartalfheim;

import com.melmelix.world.realm.SvartalfheimRealm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The dark elves that guard the lectern's dungeon.
 *
 * Once the dungeon has stood empty of living guards for a full day, with
 * no player close enough to watch and the difficulty above peaceful, every
 * guard is spawned again at its post.
 */
@EventBusSubscriber(modid = "melmelix")
public class ArkGuards extends SavedData {

    /**
     * Kept in Svartalfheim's own data storage, since get is only called with that level.
     */
    private static final String NAME = "melmelix_ark_guards";
    /** The long vigil: a full day unattended before the guards stand. */
    private static final long RETURN = 24_000L;

    /** Game time at which the dungeon last stood empty — 0 while it holds guards. */
    private long fallenAt;

    static ArkGuards get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(ArkGuards::new, ArkGuards::load, null), NAME);
    }

    // ── The vigil ──────────────────────────────────────────────────────

    /**
     * A dark elf living anywhere in the dungeon means the guards stand;
     * after a quiet stretch with no one watching, they return.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!AetherQuest.isSvartalfheim(level)) return;
        // Runs once every 200 ticks, so the vigil's start and return are judged to within 10
        // seconds.
        if (level.getGameTime() % 200L != 0L) return;
        // Skips while the guard post or lectern is not entity-ticking, so an unloaded dungeon
        // never reads as empty nor gets spawned into.
        if (!level.isPositionEntityTicking(BlockPos.containing(SvartalfheimRealm.GUARDS[0])))
            return;
        if (!level.isPositionEntityTicking(SvartalfheimRealm.LECTERN))
            return;

        ArkGuards data = get(level);
        boolean any = !level.getEntitiesOfClass(DarkElfEntity.class,
                SvartalfheimRealm.DUNGEON, LivingEntity::isAlive).isEmpty();
        long now = level.getGameTime();

        if (any) {
            // 0 is the marker for 'guards stand', so any living elf clears a running vigil.
            if (data.fallenAt != 0L) {
                data.fallenAt = 0L;
                data.setDirty();
            }
            return;
        }
        // The first empty check only starts the clock; nothing spawns on this pass.
        if (data.fallenAt == 0L) {
            data.fallenAt = now;
            data.setDirty();
            return;
        }

        boolean watched = !level
                .getPlayers(p -> SvartalfheimRealm.DUNGEON.inflate(8.0).contains(p.position()))
                .isEmpty();
        // E.g. emptied at time 10 000: guards return at the first unwatched check from 34 000 on,
        // and not at all on peaceful.
        if (now - data.fallenAt >= RETURN && !watched
                && level.getDifficulty() != Difficulty.PEACEFUL) {
            // GUARDS and GUARD_YAWS are read by the same index, so both arrays must be the same
            // length.
            for (int i = 0; i < SvartalfheimRealm.GUARDS.length; i++)
                level.addFreshEntity(DarkElfEntity.create(level,
                        SvartalfheimRealm.GUARDS[i], SvartalfheimRealm.GUARD_YAWS[i]));
            // A watched or peaceful wait leaves fallenAt set, so the guards return the moment
            // those clear.
            data.fallenAt = 0L;   // the full quiet stretch starts again
            data.setDirty();
        }
    }

    // ── Persistence ────────────────────────────────────────────────────

    private static ArkGuards load(CompoundTag tag, HolderLookup.Provider registries) {
        ArkGuards g = new ArkGuards();
        g.fallenAt = tag.getLong("FallenAt");
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("FallenAt", fallenAt);
        return tag;
    }
}
