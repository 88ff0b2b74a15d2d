package com.melmelix.world;

import com.melmelix.bureau.Bureau;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.Sessions;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.latveria.Earth828;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Sealed worlds — the story's own levels, which survival players can't change.
 *
 * <p>Blocks can't be broken, placed or reshaped, fixtures can't be hit or used, and explosions, mobs, pistons, fluids
 * and fire leave the world as it is. Ordinary spawning is cancelled. Only the mod's own blocks and a few simple vanilla
 * fixtures may still be used.
 *
 * <p>Creative players with operator permission are exempt.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SealedWorlds {
    private SealedWorlds() {}

    /** Fire positions found in sealed worlds, per dimension, to be put out at the end of that level's tick. */
    private static final Map<ResourceKey<Level>, List<BlockPos>> FIRE = new HashMap<>();

    /** Is this one of the story's own worlds? A null level never is. */
    public static boolean sealed(Level level) {
        // Each story world is recognised by its own system; a level that matches none of them is
        // open to normal play.
        return level != null && (Flashback.isLevel(level) || Helicarrier.isLevel(level)
                || Kolkata.isLevel(level) || Bureau.isLevel(level)
                || Earth828.isLevel(level));
    }

    /** The administrator exemption: creative players with permission level 2. */
    public static boolean exempt(Player p) {
        // Both conditions are needed: an operator in survival, or a creative player without
        // permission level 2, is still refused.
        return p != null && p.isCreative() && p.hasPermissions(2);
    }

    private static boolean refuse(Level level, Player p) {
        return sealed(level) && !exempt(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level
                && refuse(level, event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level
                && sealed(level) && !(event.getEntity() instanceof Player p
                        && exempt(p))) {
            event.setCanceled(true);
        }
    }

    /** Survival players can't start mining in a sealed world. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (refuse(event.getLevel(), event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (!refuse(level, event.getEntity())) {
            return;
        }
        // The held item never acts on the block; the block itself may only be used if it is usable().
        event.setUseItem(TriState.FALSE);
        BlockState state = level.getBlockState(event.getPos());
        if (!usable(state)) {
            event.setUseBlock(TriState.FALSE);
        } else if (!level.isClientSide && Flashback.isLevel(level) && level.getServer() != null) {
            // In a flashback, using a vanilla block is reported to the session; the mod's own blocks are not.
            if (!mod(state.getBlock())) Sessions.touchedAt(level.getServer(), event.getPos());
        }
    }

    /** Blocks a player may still use in a sealed world: the mod's own blocks and simple vanilla fixtures. */
    public static boolean usable(BlockState state) {
        Block b = state.getBlock();
        return mod(b) || b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock
                || b instanceof ButtonBlock
                || b instanceof LeverBlock
                || b instanceof BellBlock
                || b.getClass() == CraftingTableBlock.class
                || b instanceof EnderChestBlock;
    }

    private static boolean mod(Block b) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        // Every block registered under this mod's namespace is usable, whatever its kind.
        return "melmelix".equals(id.getNamespace());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!refuse(event.getLevel(), event.getEntity())) {
            return;
        }
        Item item = event.getItemStack().getItem();
        // These items act through right-click in the air, which RightClickBlock does not cover, so
        // they are refused here.
        if (item instanceof BucketItem || item instanceof BoatItem
                || item instanceof SpawnEggItem
                || item instanceof EnderEyeItem
                || item instanceof MobBucketItem) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Tools reshaping blocks: flattening a path, tilling, stripping bark, waxing copper. These don't go through
     * {@link BlockEvent.BreakEvent}, so they are stopped here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToolModify(BlockEvent.BlockToolModificationEvent event) {
        // A simulated event only asks what the tool would do and changes nothing, so it is left alone.
        if (!event.isSimulated() && event.getLevel() instanceof Level level
                && sealed(level) && !exempt(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    /** Farmland is never trampled in a sealed world. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // No exemption applies here: even an exempt player's landing won't trample farmland.
        if (event.getLevel() instanceof Level level && sealed(level)) {
            event.setCanceled(true);
        }
    }

    /** Fixtures: hanging entities, armor stands, minecarts, boats and end crystals. */
    private static boolean fixture(Entity e) {
        return e instanceof HangingEntity
                || e instanceof ArmorStand
                || e instanceof AbstractMinecart
                || e instanceof Boat
                || e instanceof EndCrystal;
    }

    /** Players can't punch a fixture out of a sealed world. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (fixture(event.getTarget()) && refuse(event.getTarget().level(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (fixture(event.getTarget()) && refuse(event.getLevel(), event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (fixture(event.getTarget()) && refuse(event.getLevel(), event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Explosions in a sealed world break no blocks and leave fixtures alone. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (sealed(event.getLevel())) {
            // Clearing the block list keeps the blast itself, so non-fixture entities still take
            // damage and knockback.
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().removeIf(SealedWorlds::fixture);
        }
    }

    /** Mobs can't destroy blocks in a sealed world. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobBreak(LivingDestroyBlockEvent event) {
        if (sealed(event.getEntity().level())) {
            event.setCanceled(true);
        }
    }

    /** Mob griefing is off in sealed worlds. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGrief(EntityMobGriefingEvent event) {
        if (sealed(event.getEntity().level())) {
            event.setCanGrief(false);
        }
    }

    /** A piston is a proxy for a hand that isn't there. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (event.getLevel() instanceof Level level && sealed(level)) {
            event.setCanceled(true);
        }
    }

    /** Flowing fluids keep the block they would have replaced. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level level && sealed(level)) {
            // The replaced block keeps its original state, so the fluid spreads nowhere.
            event.setNewState(event.getOriginalState());
        }
    }

    /** Fire that shows up in a sealed world's neighbour updates is queued to be put out at the end of the level's tick. */
    @SubscribeEvent
    public static void onNeighbor(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && sealed(level)
                && event.getState().getBlock() instanceof BaseFireBlock) {
            // Fire is only queued here, not removed, so no blocks change while neighbours are
            // being notified; positions are copied since the event's may be mutable.
            FIRE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(event.getPos().immutable());
        }
    }

    /** Puts out the fire queued for this level (see {@link #onNeighbor}). */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The map is keyed by dimension, so each level's tick only drains its own list.
        if (FIRE.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        List<BlockPos> fires = FIRE.remove(level.dimension());
        if (fires == null) return;
        for (BlockPos pos : fires) {
            // Only if it is still fire.
            if (level.getBlockState(pos).getBlock() instanceof BaseFireBlock) {
                level.removeBlock(pos, false);
            }
        }
    }

    /** Natural, spawner, breeding and item-driven spawns are cancelled in sealed worlds. */
    @SubscribeEvent
    public static void onSpawn(FinalizeSpawnEvent event) {
        if (!sealed(event.getLevel().getLevel())) {
            return;
        }
        // Matched by name, so a spawn type the server doesn't have is simply never matched.
        switch (event.getSpawnType().name()) {
            case "NATURAL", "CHUNK_GENERATION", "SPAWNER", "TRIAL_SPAWNER", "STRUCTURE", "PATROL",
                    "REINFORCEMENT", "JOCKEY", "SPAWN_EGG", "DISPENSER", "BUCKET", "BREEDING" -> event.setSpawnCancelled(true);
            // Commands, events and the mod's own scripted spawns fall under this branch.
            default -> { }   // every other spawn reason goes through
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Positions from a stopped server would point into levels that are no longer loaded.
        FIRE.clear();
    }
}
