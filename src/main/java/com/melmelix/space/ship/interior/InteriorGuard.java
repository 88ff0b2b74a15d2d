package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.interior.gen.IMat;
import com.melmelix.space.ship.interior.gen.InteriorPlan;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

@EventBusSubscriber(modid = "melmelix")
public final class InteriorGuard {

    private InteriorGuard() {}

    /** Overload for call-sites that have no proposed new state. Returns {@code false} unless {@code pos} is
     *  loaded in the interior dimension; otherwise checks the block currently there. */
    public static boolean guarded(Level level, BlockPos pos) {
        // The position is checked for loading first, because reading the block state of an
        // unloaded chunk would load or generate it just to answer a protection query.
        if (!(level instanceof ServerLevel server) || pos == null
                || server.dimension() != ShipInteriors.LEVEL || !server.hasChunkAt(pos)) return false;
        return guarded(server, pos, server.getBlockState(pos));
    }
    public static boolean guarded(Level level, BlockPos pos, BlockState now) {
        if (!(level instanceof ServerLevel server) || pos == null || now == null
                || server.dimension() != ShipInteriors.LEVEL || now.isAir()) return false;
        // Any block from the hull registries is protected anywhere in this dimension, even outside
        // every interior's grid or on an unbuilt interior. The plan lookup below applies only to
        // other blocks.
        if (isHull(now)) return true;
        // The lookup uses the block's horizontal centre (x + 0.5, z + 0.5) so a position on an
        // interior's edge resolves the same way as the blocks around it.
        ShipInteriors.Interior in = ShipInteriors.get(server.getServer())
                .atPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // An interior with a negative builtVersion protects nothing beyond hull blocks.
        if (in == null || in.builtVersion < 0) return false;
        InteriorPlan.Grid g = in.plan().grid();
        BlockPos o = in.origin();
        // Grid coordinates are relative to the interior origin. For example, origin (100, 64, 200)
        // and pos (103, 65, 198) give (3, 1, -2), which g.in rejects if the grid starts at 0.
        int x = pos.getX() - o.getX(), y = pos.getY() - o.getY(), z = pos.getZ() - o.getZ();
        if (!g.in(x, y, z)) return false;
        int v = g.get(x, y, z);
        IMat m = InteriorPlan.mat(v);
        // Cells planned as NONE or AIR never protect whatever a player has since put there.
        if (m == IMat.NONE || m == IMat.AIR) return false;
        // A planned cell is protected only while the block there still matches the plan, so
        // player-placed replacements stay editable.
        return same(InteriorBlocks.state(in.tier(), v).getBlock(), now.getBlock());
    }

    /** Compares by role so cauldron variants, flower-pot contents and anvil damage count as the
     *  planned block. */
    private static boolean same(Block plan, Block now) {
        if (plan == now) return true;
        if (plan instanceof AbstractCauldronBlock && now instanceof AbstractCauldronBlock) return true;
        if (plan instanceof FlowerPotBlock && now instanceof FlowerPotBlock) return true;
        return plan.defaultBlockState().is(BlockTags.ANVIL) && now.defaultBlockState().is(BlockTags.ANVIL);
    }

    /** Blocks registered by the interior and Milano registries, built lazily on first use. */
    private static volatile Set<Block> hull;
    /** True for any block registered by the interior or Milano block registries. */
    public static boolean isHull(BlockState s) {
        // The set is built once from both registries and published only after it is complete, so
        // readers never see a partial set. Two threads racing here may each build an identical
        // copy.
        Set<Block> h = hull;
        if (h == null) {
            // Identity comparison matches how Block instances are shared as registry singletons.
            Set<Block> active = Collections.newSetFromMap(new IdentityHashMap<>());
            for (DeferredHolder<Block, ? extends Block> b : InteriorRegistry.BLOCKS.getEntries()) active.add(b.get());
            for (DeferredHolder<Block, ? extends Block> b : MilanoBlocks.BLOCKS.getEntries()) active.add(b.get());
            h = active;
            hull = active;
        }
        return h.contains(s.getBlock());
    }

    /**
     * Admin means both creative instabuild and permission level 2; either one alone is not enough.
     */
    static boolean admin(Player p) { return p != null && p.getAbilities().instabuild && p.hasPermissions(2); }

    /** Whether {@code pos} lies inside the room bounds of the interior covering it. */
    private static boolean inInterior(ServerLevel level, BlockPos pos) {
        ShipInteriors.Interior in = ShipInteriors.get(level.getServer())
                .atPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (in == null) return false;
        BlockPos o = in.origin();
        // Uses the same centre offset as guarded, but tests room bounds rather than grid cells, so
        // it also covers empty space inside rooms.
        return in.plan().inside(pos.getX() + 0.5 - o.getX(), pos.getY() - o.getY(), pos.getZ() + 0.5 - o.getZ());
    }

    private static boolean ships(Level level) {
        return level instanceof ServerLevel && level.dimension() == ShipInteriors.LEVEL;
    }

    // ---- Mass-destruction sources: strip anything guarded from what they would break. ----

    /** Strips {@code guarded} blocks from the explosion's affected block list. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!ships(event.getLevel())) return;
        Level level = event.getLevel();
        // Removing positions from the affected list keeps the explosion's entity damage while
        // sparing the blocks.
        event.getAffectedBlocks().removeIf(p -> guarded(level, p));
    }

    /** Cancels a mob destroying a block at a guarded position. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMobBreak(LivingDestroyBlockEvent event) {
        if (guarded(event.getEntity().level(), event.getPos(), event.getState())) event.setCanceled(true);
    }

    /** Denies mob griefing to entities standing inside an interior's bounds. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGrief(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        if (e == null || !(e.level() instanceof ServerLevel level)) return;
        if (!ships(level) || !inInterior(level, e.blockPosition())) return;
        event.setCanGrief(false);
    }

    /** Cancels a piston move that would extend into, push, push into or destroy a guarded block. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ships(level)) return;
        // An extending piston head occupies the face-offset position, so a guarded block there
        // stops the move before the structure is resolved.
        if (event.getPistonMoveType().isExtend && guarded(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver r = event.getStructureHelper();
        // If resolve fails, the piston will not move anything, so there is nothing to protect.
        if (r == null || !r.resolve()) return;
        Direction move = r.getPushDirection();
        for (BlockPos p : r.getToPush()) {
            // Both the source and the destination of every pushed block are checked, so a move can
            // neither carry a guarded block away nor crush one by moving into its cell.
            if (guarded(level, p) || guarded(level, p.relative(move))) { event.setCanceled(true); return; }
        }
        for (BlockPos p : r.getToDestroy()) if (guarded(level, p)) { event.setCanceled(true); return; }
    }

    // ---- Liquid sources. ----

    /** Keeps a guarded block unchanged when a fluid would replace it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (guarded(event.getLevel() instanceof Level l ? l : null, event.getPos())) {
            // Restoring the original state leaves the fluid event in place but makes it a no-op on
            // this block.
            event.setNewState(event.getOriginalState());
        }
    }

    // ---- Player actions: prevent mutation of guarded blocks in the interior dimension. ----

    /** Prevents shovel paths, hoe tilling, axe strips/waxing, fire extinguishing, etc. on any guarded block,
     *  unless the player is an admin. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToolModify(BlockEvent.BlockToolModificationEvent event) {
        // Simulated queries are left alone so that tool previews and checks do not report a
        // refusal. Only real modifications are cancelled.
        if (event.isSimulated() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!ships(level) || admin(event.getPlayer())) return;
        if (guarded(level, event.getPos(), event.getState())) event.setCanceled(true);
    }

    /** Items that place fluids or start fires. */
    private static boolean risky(Item item) {
        return item instanceof BucketItem || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem;
    }

    /** Cancels bucket/flint-and-steel/fire-charge use on, or against the face of, a guarded block. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!ships(level) || admin(event.getEntity()) || !risky(event.getItemStack().getItem())) return;
        BlockPos pos = event.getPos();
        Direction face = event.getFace();
        // The face neighbour is checked as well, because buckets and fire place into the adjacent
        // cell rather than the clicked block.
        if (guarded(level, pos) || (face != null && guarded(level, pos.relative(face)))) {
            // Only the item use is denied. The block's own interaction still runs, so guarded
            // doors and buttons keep working.
            event.setUseItem(TriState.FALSE);
            refuse(event.getEntity());
        }
    }

    /** Cancels bucket use whose ray-trace hits a guarded block or the position in front of its face. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        Player p = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!ships(level) || admin(p) || !(event.getItemStack().getItem() instanceof BucketItem)) return;
        // The pick includes fluids so that an empty bucket aimed at a source block targets it,
        // matching how the bucket itself ray-traces.
        HitResult hit = p.pick(p.blockInteractionRange(), 1.0F, true);
        if (!(hit instanceof BlockHitResult b) || b.getType() != HitResult.Type.BLOCK) return;
        // The adjacent cell is where a filled bucket would place its fluid.
        if (guarded(level, b.getBlockPos()) || guarded(level, b.getBlockPos().relative(b.getDirection()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            refuse(p);
        }
    }

    static void refuse(Player p) {
        if (p instanceof ServerPlayer sp) InteriorTransfer.tell(sp, "message.melmelix.ship_interior.fixed");
    }
}
