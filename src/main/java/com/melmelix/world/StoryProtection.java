package com.melmelix.world;

import com.melmelix.ironman.cave.IronCaveSites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Story protection for the blocks that powers and moves break as a side
 * effect (beams, blasts, stomps, flight). The story's own worlds
 * ({@link SealedWorlds}) and the Iron grottos ({@link IronCaveSites}) are
 * protected; only an exempt administrator's effects may still break them.
 *
 * <p>Explosions set off inside {@link #effectOf} are checked against the
 * entity behind them, so a blast breaks only what that entity may break.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoryProtection {

    private StoryProtection() {}

    /** The causes of the effects running right now, innermost last (null for none); one list per thread. */
    private static final ThreadLocal<List<Entity>> CAUSES = ThreadLocal.withInitial(ArrayList::new);

    /** Whether the block at {@code pos} is protected story ground: a story world, or inside an Iron grotto. */
    public static boolean protectedAt(Level level, BlockPos pos) {
        return SealedWorlds.sealed(level) || IronCaveSites.protectedAt(level, pos);
    }

    /** Whether an effect caused by {@code by} (may be null) may break the block at {@code pos}. */
    public static boolean canBreakByEffect(Level level, BlockPos pos, Entity by) {
        if (!protectedAt(level, pos)) return true;
        return by instanceof Player p && SealedWorlds.exempt(p);
    }

    /** Open a scope in which explosions count as caused by {@code cause}; close it when done. */
    public static EffectScope effectOf(Entity cause) {
        CAUSES.get().add(cause);
        return new EffectScope();
    }

    /** The scope opened by {@link #effectOf}; closing it ends the attribution. */
    public static final class EffectScope implements AutoCloseable {
        private boolean closed;

        private EffectScope() {}

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            List<Entity> stack = CAUSES.get();
            if (!stack.isEmpty()) stack.remove(stack.size() - 1);
        }
    }

    /** A blast inside an effect scope only breaks what its cause may break. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        List<Entity> stack = CAUSES.get();
        if (stack.isEmpty()) return;
        Entity cause = stack.get(stack.size() - 1);
        Level level = event.getLevel();
        event.getAffectedBlocks().removeIf(pos -> !canBreakByEffect(level, pos, cause));
    }
}
