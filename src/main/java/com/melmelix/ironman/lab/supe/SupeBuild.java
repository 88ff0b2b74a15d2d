package com.melmelix.ironman.lab.supe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Building a machine by aiming a held block into a blueprint's site, one layer
 * at a time.
 */
public final class SupeBuild {

    /** the most blocks one sneaking right-click places */
    public static final int BATCH = 8;
    /** how far a sheet may be from the eye and still be aimed into */
    public static final double SHOW_RANGE = 24.0;

    /**
     * Only static helpers; it is never created.
     */
    private SupeBuild() {}

    private record Hit(SupeBlueprintBlockEntity sheet, SupeFormed site, BlockPos cell, double distance) {}

    /**
     * Places the held block into the aimed cell of a blueprint's current layer
     * (up to {@link #BATCH} cells while sneaking) and forms the machine once it
     * is complete. Returns whether the click was taken; on the client that only
     * means vanilla use is suppressed.
     */
    public static boolean tryBuild(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                                   net.minecraft.world.InteractionHand hand, double reach) {
        ItemStack stack = player.getItemInHand(hand);
        // Blueprint sheets are block items too, but they are left out so placing a sheet never
        // counts as building with one.
        if (!(stack.getItem() instanceof BlockItem blockItem) || stack.getItem() instanceof SupeBlueprintItem) return false;
        BlockState held = blockItem.getBlock().defaultBlockState();

        // Reach is limited both by the caller's limit, such as the clicked point, and by the
        // player's own interaction range.
        Hit hit = aim(level, player, Math.min(reach, player.blockInteractionRange()), held);
        if (hit == null) return false;

        // The client's aim is not sure to match the server's; it only stops vanilla placement so
        // the block does not go in twice.
        if (!(level instanceof ServerLevel server)) return true;   // the client only suppresses vanilla

        SupeFormed site = hit.site;
        // A site whose origin is a Mirage block is declined on the server, after the client has
        // already taken the click.
        if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(server, site.origin())) return false;

        // Only the current layer is built, so a machine goes up layer by layer and never takes
        // upper blocks early.
        int layer = SupeMachines.currentLayer(server, site, null);

        // the open cells of the current layer that still want the held block
        java.util.List<BlockPos> targets = new java.util.ArrayList<>();
        // runes is never filled or read.
        java.util.List<Block> runes = new java.util.ArrayList<>();
        for (var p : site.machine().solidParts()) {
            if (p.y() != layer || !p.matches(held)) continue;
            BlockPos at = site.at(p);
            BlockState s = server.getBlockState(at);
            // A cell counts only when its part is missing and what is there may be replaced, so
            // blocks already standing stay.
            if (!p.matches(s) && s.canBeReplaced()) targets.add(at);
        }

        // nearest the aimed cell first
        BlockPos hitCell = hit.cell;
        // Distance to the aimed cell sets the fill order, so a batch grows outward from the point
        // the player looked at.
        targets.sort(java.util.Comparator.comparingDouble(p -> p.distSqr(hitCell)));

        // Sneaking places up to BATCH blocks per click, otherwise one.
        int max = player.isSecondaryUseActive() ? BATCH : 1;
        int placed = 0;
        BlockPos last = null;
        for (BlockPos p : targets) {
            if (placed >= max || stack.isEmpty()) break;
            // place the part's own state when it is of the held block
            SupeMachine.Part part = SupeMachines.partAt(site, p);
            // The part's own state, such as a facing, is used only when it is of the held block;
            // otherwise the held block's default state goes in.
            BlockState ghost = part == null ? held : SupeMachines.ghost(site, part);
            BlockState place = ghost.is(held.getBlock()) ? ghost : held;
            // Cells with an entity in the way are skipped, not failed, so the rest of the batch
            // still goes in.
            if (!server.isUnobstructed(place, p, net.minecraft.world.phys.shapes.CollisionContext.empty())) continue;
            server.setBlock(p, place, Block.UPDATE_ALL);
            last = p;
            placed++;
            // Creative placement costs no items; otherwise an empty stack ends the loop above.
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        if (placed == 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.supe.none_needed")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            // true even with nothing placed, so vanilla does not place the block somewhere else as
            // well.
            return true;
        }

        var sound = held.getSoundType();
        server.playSound(null, hitCell, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
        player.swing(hand, true);

        ServerPlayer sp = player instanceof ServerPlayer s ? s : null;
        if (SupeMachines.complete(server, site)) {
            // every part is in — try to form the machine
            SupeMachines.tryForm(server, last, sp);
        } else {
            afterPlace(server, site, layer, sp);
        }
        return true;
    }

    /** a block went in — announce a finished layer, or report what is still
     *  missing. Shared by aimed building and ordinary block placement. */
    static void afterPlace(ServerLevel level, SupeFormed site, int layer, ServerPlayer player) {
        int next = SupeMachines.currentLayer(level, site, null);
        // Index 4 of bounds3() is taken as the top layer; going past it means every layer is done,
        // which is not announced here.
        if (next > layer && next <= site.machine().bounds3()[4]) {
            // The chime plays at the site's x/z origin, at the height of the new layer.
            BlockPos mid = site.at(0, next, 0);
            level.playSound(null, mid, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.3f);
            level.playSound(null, mid, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 1.6f);
            for (var p : site.machine().solidParts())
                if (p.y() == next) {
                    BlockPos at = site.at(p);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                            at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
                }
            // Layers are shown counted from 1: index 1 of bounds3() is the lowest layer, so that
            // layer shows as 1.
            if (player != null) player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("message.melmelix.supe.layer_done",
                            layer - site.machine().bounds3()[1] + 1, next - site.machine().bounds3()[1] + 1)
                            .withStyle(net.minecraft.ChatFormatting.AQUA), true);
        } else if (player != null) {
            // no layer finished — say what the machine still lacks
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.supe.missing", site.machine().name(),
                    SupeMachines.missing(level, site)).withStyle(net.minecraft.ChatFormatting.AQUA), true);
        }
    }

    /**
     * The nearest wanted cell an eye ray reaches: the ray is walked through
     * every loaded sheet's site that wants the held block, and the first open
     * cell of the current layer still missing its part is the answer.
     */
    private static Hit aim(net.minecraft.world.level.Level level, Player player, double reach, BlockState held) {
        // Loaded sheets in this level only; with none there is nothing to aim at.
        java.util.List<SupeBlueprintBlockEntity> sheets = SupeBlueprintBlockEntity.in(level);
        if (sheets.isEmpty()) return null;

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        Hit near = null;

        for (SupeBlueprintBlockEntity be : sheets) {
            SupeFormed site = be.site();
            // Compared squared: sheets more than SHOW_RANGE blocks from the eye are skipped.
            if (site == null || Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(eye) > SHOW_RANGE * SHOW_RANGE) continue;   // too far to aim into

            boolean wanted = false;
            // Sites that need none of the held block are skipped before any ray is walked.
            for (var p : site.machine().solidParts()) if (p.matches(held)) { wanted = true; break; }
            if (!wanted) continue;
            int layer = SupeMachines.currentLayer(level, site, null);

            // walk the ray in small steps, checking each new cell once; a solid
            // block stops it
            BlockPos last = null;
            // Steps of 0.05 are small enough to enter every cell the ray crosses; cells reached
            // twice in a row are checked only once.
            for (double t = 0; t <= reach; t += 0.05) {
                BlockPos cell = BlockPos.containing(eye.add(look.scale(t)));
                if (cell.equals(last)) continue;
                last = cell;
                BlockState s = level.getBlockState(cell);
                // A block that cannot be replaced is a wall: nothing behind it can be aimed at.
                if (!s.canBeReplaced()) break;
                SupeMachine.Part p = SupeMachines.partAt(site, cell);
                // Air parts, parts on other layers and parts already built let the ray go on
                // through.
                if (p == null || p.air() || p.y() != layer || p.matches(s)) continue;
                // Across all sheets the cell nearest the eye along the ray wins.
                if (near == null || t < near.distance) near = new Hit(be, site, cell.immutable(), t);
                break;
            }
        }
        return near;
    }
}
