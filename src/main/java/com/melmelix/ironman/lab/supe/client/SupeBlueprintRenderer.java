/*
 * Draws, around a blueprint block, a build guide for the lowest layer of its machine that still
 * lacks a solid part. render draws nothing unless there is a level, no screen is open, there is no
 * shadow pass, the block type is right, a site exists and the camera is within 24 blocks. It then
 * reads a Cache for this block entity, which refresh rebuilds at most every RECHECK ticks, or
 * sooner when the machine id or site rotation changes. refresh sorts every part against the world
 * into three lists of offsets from the block: ghosts, wrong occupants and blocked air slots.
 * render only turns those lists into translucent quads and line boxes.
 */
package com.melmelix.ironman.lab.supe.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.lab.supe.SupeBlueprintBlock;
import com.melmelix.ironman.lab.supe.SupeBlueprintBlockEntity;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The world teaching view — lines and a faint ghost that say what goes in each slot of the
 * lowest unfinished layer. What is solved against the world is what is drawn: the same
 * {@link SupeFormed} geometry, ghosts of the missing solid parts, a red line box where the
 * wrong thing is standing, an orange one where air is required but something is in the way.
 */
public class SupeBlueprintRenderer implements BlockEntityRenderer<SupeBlueprintBlockEntity> {

    private static final int RECHECK = 10;
    private static final Direction[] DIRS = Direction.values();

    /**
     * rel is the offset used for drawing and at is the world position used for tint lookup. skip
     * is a face mask indexed by Direction ordinal, which is the order SupeGhosts tests it in.
     */
    private record Ghost(BlockPos rel, BlockPos at, BlockState state, int skip) {
    }

    private static final class Cache {

        /**
         * Set far below any game time so the first render always refreshes, but not so far that
         * now - checkedAt overflows.
         */
        long checkedAt = -4611686018427387904L;
        String machine = "";
        int rot = -1;
        /**
         * An empty array never equals the scan of a machine that has parts, so the first refresh
         * rebuilds the lists.
         */
        byte[] state = new byte[0];
        final List<Ghost> ghosts = new ArrayList<>();
        final List<BlockPos> wrong = new ArrayList<>();
        final List<BlockPos> blocked = new ArrayList<>();

    }

    private static final Map<SupeBlueprintBlockEntity, Cache> CACHE = new WeakHashMap<>();

    public SupeBlueprintRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** The ghosts reach well beyond the block itself, so keep rendering when it is off screen. */
    @Override
    public boolean shouldRenderOffScreen(SupeBlueprintBlockEntity be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(SupeBlueprintBlockEntity be) {
        // Inflated 16 blocks each way so culling keeps the block while guide geometry up to that
        // reach is on screen.
        return new AABB(be.getBlockPos()).inflate(16);
    }

    @Override
    public void render(SupeBlueprintBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || be.isRemoved() || mc.screen != null || ShaderCompat.shadowPass()
                || !(be.getBlockState().getBlock() instanceof SupeBlueprintBlock)) {
            return;
        }
        SupeFormed site = be.site();
        if (site == null) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Compared squared against 576 to avoid a square root; beyond 24 blocks the cache is
        // neither refreshed nor drawn.
        if (cam.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) > 24 * 24) {
            return;
        }
        Cache cache = CACHE.computeIfAbsent(be, b -> new Cache());
        long now = level.getGameTime();
        // now < checkedAt catches game time moving backwards, which would otherwise hold off
        // refreshes until the old time came round again.
        if (now - cache.checkedAt >= RECHECK || now < cache.checkedAt
                || !cache.machine.equals(be.machineId()) || cache.rot != site.rot()) {
            cache.checkedAt = now;
            refresh(level, be, site, cache);
        }
        // The sine has a period of 2π/0.15, about 42 ticks; the ghost alpha below swings between
        // 0.38 and 0.52.
        float wave = Mth.sin((now + partialTick) * 0.15F);

        if (!cache.ghosts.isEmpty()) {
            float alpha = 0.45F + 0.07F * wave;
            float r = 0.80F + 0.05F * wave;
            float g = 0.90F + 0.03F * wave;
            float b = 1.0F;
            VertexConsumer vc = buffers.getBuffer(Sheets.translucentCullBlockSheet());
            for (Ghost gh : cache.ghosts) {
                pose.pushPose();
                pose.translate(gh.rel().getX(), gh.rel().getY(), gh.rel().getZ());
                SupeGhosts.ghost(vc, pose, gh.state(), level, gh.at(), gh.skip(), r, g, b, alpha);
                pose.popPose();
            }
        }
        if (!cache.wrong.isEmpty() || !cache.blocked.isEmpty()) {
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (BlockPos rel : cache.wrong) {
                // Inflating by 0.01 keeps the lines just outside the block faces so the faces do
                // not hide them; red marks a wrong block and orange marks blocked air.
                LevelRenderer.renderLineBox(pose, lines, new AABB(rel).inflate(0.01),
                        1.0F, 0.15F, 0.15F, 1.0F);
            }
            for (BlockPos rel : cache.blocked) {
                LevelRenderer.renderLineBox(pose, lines, new AABB(rel).inflate(0.01),
                        1.0F, 0.6F, 0.1F, 1.0F);
            }
        }
    }

    private static void refresh(Level level, SupeBlueprintBlockEntity be, SupeFormed site, Cache cache) {
        List<SupeMachine.Part> parts = site.machine().parts();
        int n = parts.size();
        // 0 = in place, 1 = free to place, 2 = something else is standing there
        byte[] now = new byte[n];
        for (int i = 0; i < n; i++) {
            SupeMachine.Part p = parts.get(i);
            BlockState s = level.getBlockState(site.at(p));
            // A matching state counts as placed first; otherwise a replaceable block is a free
            // slot and anything else is in the way.
            now[i] = (byte) (p.matches(s) ? 0 : s.canBeReplaced() ? 1 : 2);
        }
        // If the scan, machine and rotation are unchanged, the previous lists stay, so a timed
        // recheck costs only the scan.
        if (Arrays.equals(now, cache.state) && cache.machine.equals(be.machineId())
                && cache.rot == site.rot()) {
            return;
        }
        cache.state = now;
        cache.machine = be.machineId();
        cache.rot = site.rot();
        cache.ghosts.clear();
        cache.wrong.clear();
        cache.blocked.clear();
        // The layer is the y of the first solid part, in list order, that is not in place; when
        // every solid part is placed it stays Integer.MAX_VALUE.
        int layer = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (now[i] != 0 && !parts.get(i).air()) {
                layer = parts.get(i).y();
                break;
            }
        }
        BlockPos origin = be.getBlockPos();
        for (int i = 0; i < n; i++) {
            SupeMachine.Part p = parts.get(i);
            if (now[i] == 0 || p.y() > layer) {
                continue;
            }
            BlockPos at = site.at(p);
            BlockPos rel = at.subtract(origin);
            if (p.air()) {
                // Blocked air is marked only on the current layer, or on every layer once all
                // solid parts are placed; blocked air below the layer is left unmarked.
                if (p.y() == layer || layer == Integer.MAX_VALUE) {
                    cache.blocked.add(rel);
                }
            } else if (p.y() == layer) {
                if (now[i] == 2) {
                    cache.wrong.add(rel);
                } else {
                    BlockState ghost = SupeMachines.ghost(site, p);
                    int skip = 0;
                    // A face is left out when the neighbour across it is a free slot for the same
                    // block on this layer and this ghost renders as solid, so adjoining ghosts
                    // hide their shared faces. For example, such a neighbour to the EAST sets 1 <<
                    // 5 = 32.
                    for (Direction d : DIRS) {
                        SupeMachine.Part o = SupeMachines.partAt(site, at.relative(d));
                        if (o != null && !o.air() && o.y() == layer
                                && o.ghost().getBlock() == p.ghost().getBlock()
                                && ghost.isSolidRender(level, at)
                                && now[parts.indexOf(o)] == 1) {
                            skip |= 1 << d.ordinal();
                        }
                    }
                    cache.ghosts.add(new Ghost(rel, at.immutable(), ghost, skip));
                }
            }
        }
    }

}
