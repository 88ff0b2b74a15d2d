package com.melmelix;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;

/**
 * The host, started once per test JVM through the stand-in's launcher, as a player's game would start
 * it; what the player is sent while a test drives it is captured from standard output.
 */
public final class Host {
    private static Launcher launcher;
    private static RuntimeException failed;

    private Host() {
    }

    public static synchronized Launcher get() {
        // A host that failed to start is not started again: its half-made state stays behind.
        if (failed != null) throw failed;
        if (launcher == null) {
            try {
                launcher = Launcher.start(Dist.DEDICATED_SERVER);
            } catch (Exception | LinkageError e) {
                failed = new IllegalStateException("the host did not start", e);
                throw failed;
            }
        }
        return launcher;
    }

    public static ServerPlayer player() {
        return get().player;
    }

    public static MinecraftServer server() {
        return get().server;
    }

    public static ServerLevel overworld() {
        return server().overworld();
    }

    /** Runs a typed command as the player; returns what was printed (the player's and source's lines). */
    public static String run(String command) {
        Launcher l = get();
        return capture(() -> l.run(command));
    }

    /** Ticks the server n times; returns what was printed meanwhile. */
    public static String tick(int n) {
        Launcher l = get();
        return capture(() -> l.tick(n));
    }

    /** Runs the action with standard output captured (and still shown). */
    public static synchronized String capture(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        OutputStream tee = new OutputStream() {
            @Override
            public void write(int b) {
                buf.write(b);
                old.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buf.write(b, off, len);
                old.write(b, off, len);
            }
        };
        System.setOut(new PrintStream(tee, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.out.flush();
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Lays a stone floor of the given radius under the player's feet, in the player's level. */
    public static void floor(int radius) {
        ServerPlayer p = player();
        BlockPos under = p.blockPosition().below();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                p.serverLevel().setBlock(under.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Moves the player to a spot of its own in the overworld (y 100), facing south, on a stone floor of the given
     * radius, so tests that build or spawn things do not meet each other. As a respawn it posts no travel
     * event: a level that holds the player (a fight's seal, Knowhere before the Collector) holds it into no next test.
     */
    public static BlockPos standAt(int x, int z, int radius) {
        ServerPlayer p = player();
        p.respawnIn(overworld(), x + 0.5, 100, z + 0.5, 0f, 0f);
        p.setYBodyRot(0f);
        floor(radius);
        return p.blockPosition();
    }

    /** The player uses the item in the main hand, as the host does on a right click in the air. */
    public static ItemStack use(ItemStack stack) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        if (p.getCooldowns().isOnCooldown(stack.getItem())
                || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)).isCanceled()) {
            return p.getMainHandItem();
        }
        InteractionResultHolder<ItemStack> r = stack.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, r.getObject());
        return r.getObject();
    }

    /** The player uses the main-hand item on the top face of the block at pos. */
    public static InteractionResult useOn(ItemStack stack, BlockPos pos) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit)).isCanceled()) {
            return InteractionResult.FAIL;
        }
        return stack.getItem().useOn(new UseOnContext(p.level(), p, InteractionHand.MAIN_HAND, stack, hit));
    }

    /**
     * The player uses the main-hand item on the block at pos, as the host does: the block's own
     * useItemOn first, then its useWithoutItem when it passes to the default interaction.
     */
    public static Object useBlock(ItemStack stack, BlockPos pos) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit)).isCanceled()) {
            return InteractionResult.FAIL;
        }
        BlockState state = p.level().getBlockState(pos);
        try {
            Method on = BlockBehaviour.class.getDeclaredMethod("useItemOn", ItemStack.class, BlockState.class,
                    Level.class, BlockPos.class, Player.class, InteractionHand.class, BlockHitResult.class);
            on.setAccessible(true);
            ItemInteractionResult r = (ItemInteractionResult) on.invoke(state.getBlock(), stack, state, p.level(), pos, p,
                    InteractionHand.MAIN_HAND, hit);
            if (r != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return r;
            Method without = BlockBehaviour.class.getDeclaredMethod("useWithoutItem", BlockState.class, Level.class,
                    BlockPos.class, Player.class, BlockHitResult.class);
            without.setAccessible(true);
            return without.invoke(state.getBlock(), state, p.level(), pos, p, hit);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The player breaks the block at pos, as the host does when mining ends (its game mode's destroyBlock: the
     * break event, playerWillDestroy, the block removed, then, out of creative, the held tool mines it and the block
     * drops for it where it is right for drops). Returns whether it broke.
     */
    public static boolean breakBlock(BlockPos pos) {
        return player().gameMode.destroyBlock(pos);
    }

    /** The player right-clicks an entity with the main hand: the entity takes it, else (a living one) the held item. */
    public static InteractionResult interact(Entity target) {
        ServerPlayer p = player();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target)).isCanceled()) {
            return InteractionResult.FAIL;
        }
        InteractionResult r = target.interact(p, InteractionHand.MAIN_HAND);
        if (r == InteractionResult.SUCCESS || r == InteractionResult.CONSUME || !(target instanceof LivingEntity living)) return r;
        return p.getMainHandItem().getItem().interactLivingEntity(p.getMainHandItem(), p, living, InteractionHand.MAIN_HAND);
    }

    /** Runs the command with the player not an operator, then gives op back. */
    public static String runAsNonOp(String command) {
        ServerPlayer p = player();
        server().getPlayerList().deop(p.getGameProfile());
        try {
            return run(command);
        } finally {
            server().getPlayerList().op(p.getGameProfile());
        }
    }
}
