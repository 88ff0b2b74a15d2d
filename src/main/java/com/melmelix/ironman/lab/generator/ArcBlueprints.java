package com.melmelix.ironman.lab.generator;

import com.melmelix.ability.stone.reality.mirage.Mirage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Building a generator from its blueprint: placing pattern blocks into the aimed layer, reporting
 * finished layers, and refusing placements in layers above the current one.
 */
public final class ArcBlueprints {
    /** Blocks laid per use with the secondary use held. */
    public static final int BATCH = 8;

    /** How far a blueprint is still shown. */
    public static final double SHOW_RANGE = 24.0;

    private ArcBlueprints() {}

    /** A blueprint under the aim, the aimed cell, and its distance from the eye. */
    private record Hit(ArcBlueprintBlockEntity blueprint, BlockPos cell, double distance) {}

    // ------------------------------------------------------------------------------------
    // Placing
    // ------------------------------------------------------------------------------------

    /**
     * Places the held pattern block into the open cells of the current layer of the aimed
     * blueprint, nearest the aimed cell first. Returns true when the use is consumed.
     */
    public static boolean tryBuild(Level level, Player player, InteractionHand hand, double limit) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof BlockItem item)) return false;

        BlockState place = item.getBlock().defaultBlockState();
        // kindOf returns 0 for blocks that belong to no pattern cell; those uses are passed on
        // untouched.
        char kind = ArcPattern.kindOf(place);

        if (kind == 0) return false;

        // The ray is capped at the player's own block reach.
        Hit hit = aim(level, player, Math.min(limit, player.blockInteractionRange()));

        if (hit == null) return false;

        // The client only learns that a blueprint was aimed at; returning true consumes the use
        // there while the server places the blocks.
        if (!(level instanceof ServerLevel server)) return true;

        // A blueprint that is a mirage block cannot be built on.
        if (Mirage.isMirageBlock(server, hit.blueprint.getBlockPos())) return false;

        ArcPattern.Fit fit = hit.blueprint.fit();
        // The layer is read before placing, so a later higher layer means this use finished it.
        int layer = ArcPattern.currentLayer(server, fit, null);

        // Open, replaceable cells of this kind in the current layer, nearest the aimed cell first.
        List<BlockPos> targets = new java.util.ArrayList<>();

        for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
            if (e.kind() != kind || e.y() != layer) continue;
            BlockPos p = ArcPattern.at(fit.origin(), fit.rot(), e);
            BlockState s = server.getBlockState(p);
            // Only cells not yet holding their kind and replaceable, such as air, are filled;
            // other blocks are never overwritten.
            if (!ArcPattern.fits(s, kind) && s.canBeReplaced()) targets.add(p);
        }

        BlockPos at = hit.cell;
        // Sorting by squared distance to the aimed cell fills outward from the aim.
        targets.sort(java.util.Comparator.comparingDouble(p -> p.distSqr(at)));

        // Sneaking lays up to BATCH blocks, otherwise one.
        final int max = player.isSecondaryUseActive() ? BATCH : 1;
        int placed = 0;

        for (BlockPos p : targets) {
            // Stops once the stack runs out, so a short stack places fewer than max.
            if (placed >= max || stack.isEmpty()) break;

            // Skip cells where an entity is in the way.
            if (!server.isUnobstructed(place, p, net.minecraft.world.phys.shapes.CollisionContext.empty())) continue;

            server.setBlock(p, place, Block.UPDATE_ALL);
            placed++;
            // Creative players keep their stack.
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }

        if (placed == 0) {
            player.displayClientMessage(Component.translatable("message.melmelix.arc_generator.none_needed")
                    .withStyle(ChatFormatting.GRAY), true);
            // The use is still consumed so the item does not fall through to a normal placement.
            return true;
        }

        SoundType sound = place.getSoundType();
        server.playSound(null, at, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);

        player.swing(hand, true);

        // score counts cells already correct; left is how many are still missing.
        int left = ArcPattern.ENTRIES.size() - ArcPattern.score(server, fit);

        // complete is checked too, since zero missing cells alone is not taken as enough to form.
        if (left == 0 && ArcPattern.complete(server, fit)) {
            ArcGeneratorBlockEntity.form(server, fit, player instanceof ServerPlayer sp ? sp : null);
        } else if (ArcPattern.currentLayer(server, fit, null) > layer) {
            layerDone(server, fit, layer, player);
        } else {
            player.displayClientMessage(Component.translatable("message.melmelix.arc_generator.missing", left)
                    .withStyle(ChatFormatting.AQUA), true);
        }

        return true;
    }

    /**
     * A layer is finished: chimes and sparks over the next layer and a message to the player,
     * unless the pattern has no further layer.
     */
    public static void layerDone(ServerLevel level, ArcPattern.Fit fit, int layer, Player player) {
        int next = ArcPattern.currentLayer(level, fit, null);

        // Layer 7 or above means the pattern has no further layer to highlight.
        if (next >= 7) return;

        // Sound centres on the origin column at the height of the next layer.
        BlockPos mid = fit.origin().above(next);

        level.playSound(null, mid, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.3F);
        level.playSound(null, mid, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.4F, 1.6F);

        for (ArcPattern.Entry e : ArcPattern.ENTRIES) {
            if (e.y() != next) continue;
            BlockPos p = ArcPattern.at(fit.origin(), fit.rot(), e);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
        }

        if (player != null) {
            player.displayClientMessage(Component.translatable("message.melmelix.arc_generator.layer_done",
                layer + 1, next + 1).withStyle(ChatFormatting.AQUA), true);
        }
    }

    // ------------------------------------------------------------------------------------
    // Refusing placement
    // ------------------------------------------------------------------------------------

    /**
     * Checks a placement of a pattern block against the loaded blueprints. Returns the current
     * layer of the first blueprint whose pattern puts this cell above that layer, or -1 when the
     * placement passes.
     */
    public static int refusePlace(Level level, BlockPos pos, BlockState placed) {
        // Blocks that are not of any pattern kind are never refused.
        if (ArcPattern.kindOf(placed) == 0) return -1;

        for (ArcBlueprintBlockEntity be : ArcBlueprintBlockEntity.in(level)) {
            ArcPattern.Fit fit = be.fit();

            ArcPattern.Entry e = ArcPattern.entryAt(fit.origin(), fit.rot(), pos);
            if (e == null) continue;

            // pos is passed to currentLayer, likely so the cell being placed is treated
            // differently when finding the layer.
            int layer = ArcPattern.currentLayer(level, fit, pos);
            // Only cells above the current layer are refused; the current and lower layers are
            // free to build.
            if (e.y() > layer) return layer;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------
    // Aiming
    // ------------------------------------------------------------------------------------

    /**
     * Steps a ray from the eye through each nearby blueprint and returns the nearest open cell
     * of that blueprint's current layer, or null.
     */
    private static Hit aim(Level level, Player player, double limit) {
        List<ArcBlueprintBlockEntity> sheets = ArcBlueprintBlockEntity.in(level);
        if (sheets.isEmpty()) return null;

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);

        Hit best = null;

        for (ArcBlueprintBlockEntity be : sheets) {
            // Blueprints over SHOW_RANGE blocks from the eye are skipped.
            if (Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(eye) > SHOW_RANGE * SHOW_RANGE) continue;

            ArcPattern.Fit fit = be.fit();
            int layer = ArcPattern.currentLayer(level, fit, null);

            BlockPos last = null;

            // Steps of 0.05 blocks; consecutive samples in one cell are skipped through last.
            for (double t = 0; t <= limit; t += 0.05) {
                BlockPos cell = BlockPos.containing(eye.add(look.scale(t)));

                if (cell.equals(last)) continue;
                last = cell;

                BlockState s = level.getBlockState(cell);

                // A solid block ends the ray.
                if (!s.canBeReplaced()) break;

                ArcPattern.Entry e = ArcPattern.entryAt(fit.origin(), fit.rot(), cell);
                // Only cells of the current layer count; other cells and non-pattern air let the
                // ray continue.
                if (e == null || e.y() != layer) continue;

                // Cells already holding their block are passed through.
                if (ArcPattern.fits(s, e.kind())) continue;

                // Across blueprints the hit with the shortest ray distance wins; immutable guards
                // against a mutable position from containing.
                if (best == null || t < best.distance) best = new Hit(be, cell.immutable(), t);
                break;
            }
        }

        return best;
    }

}
