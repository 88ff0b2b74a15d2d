package com.melmelix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A little pile of blocks baked into static vertex buffers, one per chunk
 * render layer, so it can be drawn anywhere with any modelview matrix.
 */
public final class BakedBlocks implements AutoCloseable {

    /** One pile to draw this frame, and where to put it. */
    public record Instance(BakedBlocks mesh, Matrix4f modelView, boolean mirrored) {}

    /** A tinted, see-through draw of a pile's non-translucent layers. */
    public record Ghost(BakedBlocks mesh, Matrix4f modelView, float r, float g, float b, float a) {}

    /**
     * Insertion order follows chunkBufferLayers order at bake time, and layers that produced no
     * vertices have no entry.
     */
    private final Map<RenderType, VertexBuffer> buffers = new LinkedHashMap<>();
    // bounding sphere, in the mesh's own block space, so it can be culled
    // against the camera frustum per instance rather than always drawn.
    private float cx, cy, cz, radius;

    private BakedBlocks() {}

    /** Distance from the camera to the mesh's center under the given
     * modelview — handy e.g. to order transparent things correctly. */
    public float distance(Matrix4f modelView) {
        // Camera-space distance, so it only makes sense when the modelview holds the camera
        // transform.
        return modelView.transformPosition(new Vector3f(cx, cy, cz)).length();
    }

    /**
     * Draws a whole list of piles for one frame, setting up each render type
     * only once for all of them.
     */
    public static void drawAll(List<Instance> list, Matrix4f projection, boolean translucent) {
        if (list.isEmpty()) return;
        for (RenderType rt : RenderType.chunkBufferLayers()) {
            // Translucent and non-translucent layers go in separate calls so the caller can draw
            // translucent ones after the rest.
            if ((rt == RenderType.translucent()) != translucent) continue;
            boolean any = false;
            // A layer's render state is only set up when at least one instance has geometry in it.
            for (Instance in : list) if (in.mesh.buffers.containsKey(rt)) { any = true; break; }
            if (!any) continue;
            rt.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                Uniform chunkOffset = shader.getUniform("ChunkOffset");
                // The baked vertices are already in mesh-local space, so the chunk offset is
                // zeroed to stop it from carrying over a leftover offset.
                if (chunkOffset != null) chunkOffset.set(0f, 0f, 0f);
                // one pass for the normal pieces, then a cull-off pass for
                // the mirrored ones, whose flipped faces would otherwise be
                // culled away
                for (int pass = 0; pass < 2; pass++) {
                    boolean mirrored = pass == 1;
                    // Culling is turned back on after each mirrored pass, so state stays balanced
                    // even when no instance is mirrored.
                    if (mirrored) RenderSystem.disableCull();
                    for (Instance in : list) {
                        VertexBuffer vb = in.mirrored == mirrored ? in.mesh.buffers.get(rt) : null;
                        if (vb == null) continue;
                        vb.bind();
                        vb.drawWithShader(in.modelView, projection, shader);
                    }
                    if (mirrored) RenderSystem.enableCull();
                }
                VertexBuffer.unbind();
            }
            rt.clearRenderState();
        }
    }

    /**
     * Draws each ghost's non-translucent layers with the translucent render state, tinted by the
     * shader colour.
     */
    public static void drawGhosts(List<Ghost> list, Matrix4f projection) {
        if (list.isEmpty()) return;
        RenderType ghost = RenderType.translucent();
        ghost.setupRenderState();
        // Depth writes are off so ghosts don't hide what is behind them, and culling is off so
        // back faces show through.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            Uniform chunkOffset = shader.getUniform("ChunkOffset");
            if (chunkOffset != null) chunkOffset.set(0f, 0f, 0f);
            for (Ghost g : list) {
                RenderSystem.setShaderColor(g.r, g.g, g.b, g.a);
                for (Map.Entry<RenderType, VertexBuffer> e : g.mesh.buffers.entrySet()) {
                    if (e.getKey() == RenderType.translucent()) continue; // only solid/cutout layers; ghost applies color
                    e.getValue().bind();
                    e.getValue().drawWithShader(g.modelView, projection, shader);
                }
            }
            VertexBuffer.unbind();
        }
        // The shader colour, cull and depth mask are restored because they are global render state
        // that later draws would otherwise inherit.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        ghost.clearRenderState();
    }

    /** A BlockAndTintGetter over a plain block map: just the handful of
     * answers the block models actually ask. Full bright everywhere, and the
     * tint comes from the real biome the player is in. */
    private record Getter(Map<BlockPos, BlockState> blocks) implements BlockAndTintGetter {
        public float getShade(Direction d, boolean shade) { ClientLevel l = Minecraft.getInstance().level; return l == null ? 1f : l.getShade(d, shade); }
        /**
         * Unlike getShade, this assumes a client level is loaded.
         */
        public LevelLightEngine getLightEngine() { return Minecraft.getInstance().level.getLightEngine(); }
        public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
        public int getRawBrightness(BlockPos pos, int d) { return 15; }
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            Minecraft mc = Minecraft.getInstance();
            // Every block is tinted with the biome at the player's position, not at the block's
            // own position.
            return mc.level == null || mc.player == null ? 0xFFFFFF : mc.level.getBlockTint(mc.player.blockPosition(), resolver);
        }
        public BlockEntity getBlockEntity(BlockPos pos) { return null; }
        /**
         * Positions outside the map read as air, so faces on the map's edge are not culled.
         */
        public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos); return s == null ? Blocks.AIR.defaultBlockState() : s; }
        public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
        /**
         * Height 2048 from -1024 gives a wide range, so block positions baked around the origin
         * stay inside the getter's bounds.
         */
        public int getHeight() { return 2048; }
        public int getMinBuildHeight() { return -1024; }
    }

    /** Does any of this fall inside the camera's view, for the given modelview
     * scale? */
    public boolean visible(Matrix4f modelView, float scale, FrustumIntersection frustum) {
        if (buffers.isEmpty()) return false;
        Vector3f c = modelView.transformPosition(new Vector3f(cx, cy, cz));
        // The radius is scaled by the modelview's scale and padded by one block so edge-on piles
        // are not culled early.
        return frustum.testSphere(c.x, c.y, c.z, radius * Math.abs(scale) + 1f);
    }

    public void draw(Matrix4f modelView, Matrix4f projection, boolean translucent, boolean mirrored) {
        for (Map.Entry<RenderType, VertexBuffer> e : buffers.entrySet()) {
            RenderType rt = e.getKey();
            if ((rt == RenderType.translucent()) != translucent) continue;
            rt.setupRenderState();
            // Mirrored geometry has reversed winding, so culling is off only for this layer's
            // draw.
            if (mirrored) RenderSystem.disableCull();
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                Uniform chunkOffset = shader.getUniform("ChunkOffset");
                if (chunkOffset != null) chunkOffset.set(0f, 0f, 0f);
                VertexBuffer vb = e.getValue();
                vb.bind();
                vb.drawWithShader(modelView, projection, shader);
                VertexBuffer.unbind();
            }
            if (mirrored) RenderSystem.enableCull();
            rt.clearRenderState();
        }
    }

    @Override public void close() {
        // Each buffer releases its GPU storage; the pile cannot be drawn after close.
        buffers.values().forEach(VertexBuffer::close);
        buffers.clear();
    }

    public static BakedBlocks bake(Map<BlockPos, BlockState> blocks) {
        return bake(blocks, blocks);
    }

    /**
     * Bakes the blocks of one map, with the getter answering from a possibly
     * different (bigger) one, so face culling can see neighbours that are
     * not themselves drawn.
     */
    public static BakedBlocks bake(Map<BlockPos, BlockState> blocks, Map<BlockPos, BlockState> neighborhood) {
        BakedBlocks out = new BakedBlocks();
        // bounds and bounding sphere over exactly what this mesh contains,
        // not over what the getter can see
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks.keySet()) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            // Max bounds are exclusive, one past the block, so one block at the origin gives a
            // center of 0.5 and a radius of sqrt(3)/2.
            maxX = Math.max(maxX, p.getX() + 1); maxY = Math.max(maxY, p.getY() + 1); maxZ = Math.max(maxZ, p.getZ() + 1);
        }
        // An empty map leaves center and radius at zero, and visible reports it hidden since it
        // has no buffers.
        if (!blocks.isEmpty()) {
            out.cx = (minX + maxX) / 2f; out.cy = (minY + maxY) / 2f; out.cz = (minZ + maxZ) / 2f;
            out.radius = (float) Math.sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ)) / 2f;
        }
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        Getter getter = new Getter(neighborhood);
        RandomSource random = RandomSource.create();
        PoseStack pose = new PoseStack();
        for (RenderType rt : RenderType.chunkBufferLayers()) {
            ByteBufferBuilder bytes = new ByteBufferBuilder(rt.bufferSize());
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
                BlockState state = e.getValue();
                // Only MODEL shapes have a baked block model; invisible and block-entity-drawn
                // blocks are skipped.
                if (state.getRenderShape() != RenderShape.MODEL) continue;
                BakedModel model = dispatcher.getBlockModel(state);
                // The random is reseeded per block so render-type choice and model variants come
                // out the same on every bake.
                random.setSeed(42L);
                if (!model.getRenderTypes(state, random, ModelData.EMPTY).contains(rt)) continue;
                BlockPos p = e.getKey();
                pose.pushPose();
                pose.translate(p.getX(), p.getY(), p.getZ());
                // The pose translation places each block at its map position, and the true flag
                // lets faces against solid neighbours in the neighbourhood be culled.
                try { dispatcher.renderBatched(state, p, getter, pose, b, true, random, ModelData.EMPTY, rt); }
                catch (RuntimeException ignored) { /* one weird model shouldn't cost the rest */ }
                pose.popPose();
            }
            MeshData mesh = b.build();
            // build returns null when the layer got no vertices, so that layer gets no buffer at
            // all.
            if (mesh != null) {
                VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vb.bind();
                vb.upload(mesh);
                VertexBuffer.unbind();
                out.buffers.put(rt, vb);
            }
            // The byte buffer is freed once uploaded; the vertex buffer holds its own copy.
            bytes.close();
        }
        return out;
    }
}
