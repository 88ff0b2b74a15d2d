/*
 * Draws a drift island entity as one static mesh built from the vanilla block models of its shape.
 * The first render for a home cell bakes the shape into flat per-quad arrays and stores them in a
 * shared cache. Later frames replay those arrays straight into a cutout buffer on the block atlas.
 * Baking culls faces between full blocks, and quads from light-emitting blocks are drawn at full
 * brightness.
 */
package com.melmelix.quantum.realm.islands.client;

import com.melmelix.quantum.realm.QuantumIslands;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.islands.DriftIslandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client entity renderer for drift islands. It bakes a shape into one list of
 * quads the first time it is drawn and caches it by home cell. Each quad keeps
 * the four corner positions and uv values from the vanilla block models, plus
 * the face direction used for its normal.
 */
public class DriftIslandRenderer extends EntityRenderer<DriftIslandEntity>
{
    /**
     * Packed quads: data holds 20 floats per quad, four corners of shape-local x, y, z, u, v.
     * normal holds each quad's Direction 3D data value, and glow says whether the quad came from a
     * light-emitting block. Only the first quads entries are valid, because the arrays may be
     * longer.
     */
    static final class Mesh
    {
        float[] data;
        byte[] normal;
        boolean[] glow;
        int quads;
    }

    /** Baked meshes by home cell; cleared when the renderer is created or the cache grows past 256. */
    private static final Map<Long, Mesh> MESHES = new HashMap<>();

    public DriftIslandRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        this.shadowRadius = 0f;
        // Each new renderer starts with an empty cache, so meshes baked from earlier block models
        // are not reused.
        MESHES.clear();
    }

    /**
     * Codes 0, 119 and 15 count as not full; every other code is treated as a full cube whose
     * shared faces may be culled.
     */
    private static boolean full(int c)
    {
        return c != 0 && c != 119 && c != 15;
    }

    /**
     * Walks every cell of the shape and copies each model quad's corner positions, shifted by the
     * shape's per-axis offsets, together with its uvs. Initial sizes allow two quads per block (40
     * floats, 2 bytes) with small minimums, and the arrays double whenever a quad would not fit.
     */
    private static Mesh bake(QuantumIslands.Shape sh)
    {
        BlockRenderDispatcher disp = Minecraft.getInstance().getBlockRenderer();
        RandomSource rand = RandomSource.create(42L);
        float[] data = new float[Math.max(64, sh.blocks * 40)];
        byte[] normal = new byte[Math.max(4, sh.blocks * 2)];
        boolean[] glow = new boolean[normal.length];
        int quads = 0;
        // Six faces plus a null slot for the unculled quads.
        Direction[] dirs = new Direction[7];
        System.arraycopy(Direction.values(), 0, dirs, 0, 6);
        for (int x = 0; x < sh.sx; x++)
        {
            for (int y = 0; y < sh.sy; y++)
            {
                for (int z = 0; z < sh.sz; z++)
                {
                    int code = sh.code(x, y, z);
                    BlockState state = code == 0 ? null : QuantumRealmBlocks.state(code);
                    if (state == null) continue;
                    BakedModel model = disp.getBlockModel(state);
                    boolean lit = state.getLightEmission() > 0;
                    long seed = Mth.getSeed(x, y, z);
                    for (Direction dir : dirs)
                    {
                        // Cull faces between two full blocks.
                        if (dir != null && full(code) && full(sh.code(x + dir.getStepX(),
                                y + dir.getStepY(), z + dir.getStepZ())))
                        {
                            continue;
                        }
                        // Reseeding with the position seed before every face gives all seven
                        // getQuads calls of one block the same random state, so random model
                        // choices agree across its faces and repeat between bakes.
                        rand.setSeed(seed);
                        List<BakedQuad> list = model.getQuads(state, dir, rand);
                        for (BakedQuad q : list)
                        {
                            int[] v = q.getVertices();
                            // The reads below reach offset 5 of the fourth vertex, so quads
                            // shorter than 32 ints (8 per vertex) are skipped.
                            if (v.length < 32) continue;
                            // Both growth checks run before writing, so the next quad's 20 floats
                            // and one byte always fit.
                            if ((quads + 1) * 20 > data.length)
                            {
                                data = Arrays.copyOf(data, data.length * 2);
                            }
                            if (quads + 1 > normal.length)
                            {
                                normal = Arrays.copyOf(normal, normal.length * 2);
                                glow = Arrays.copyOf(glow, glow.length * 2);
                            }
                            // With 8 ints per vertex the stride is 8: position sits at ints 0 to 2
                            // and uv at 4 and 5, all stored as float bits.
                            int stride = v.length / 4;
                            for (int i = 0; i < 4; i++)
                            {
                                int o = quads * 20 + i * 5;
                                int b = i * stride;
                                data[o] = (float) (Float.intBitsToFloat(v[b]) + sh.ox(x));
                                data[o + 1] = (float) (Float.intBitsToFloat(v[b + 1]) + sh.oy(y));
                                data[o + 2] = (float) (Float.intBitsToFloat(v[b + 2]) + sh.oz(z));
                                data[o + 3] = Float.intBitsToFloat(v[b + 4]);
                                data[o + 4] = Float.intBitsToFloat(v[b + 5]);
                            }
                            // The quad's own direction is stored rather than the loop's dir, so
                            // quads fetched with the null slot still get a normal.
                            normal[quads] = (byte) q.getDirection().get3DDataValue();
                            glow[quads] = lit;
                            quads++;
                        }
                    }
                }
            }
        }
        Mesh m = new Mesh();
        m.data = data;
        m.normal = normal;
        m.glow = glow;
        m.quads = quads;
        return m;
    }

    @Override
    public void render(DriftIslandEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light)
    {
        QuantumIslands.Shape sh = entity.shape();
        if (sh == null) return;
        // Cell X fills the high 32 bits and cell Z, masked to unsigned, the low 32; & binds before
        // ^. For cellX 1 and cellZ -1 the key is 0x00000001FFFFFFFF.
        long key = (long) entity.cellX() << 32 ^ entity.cellZ() & 0xFFFFFFFFL;
        Mesh m = MESHES.get(key);
        if (m == null)
        {
            // Clears only when more than 256 meshes are held, so the cache can reach 257 entries
            // before emptying.
            if (MESHES.size() > 256) MESHES.clear();
            m = bake(sh);
            MESHES.put(key, m);
        }
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose last = pose.last();
        Direction[] dirs = Direction.values();
        float[] d = m.data;
        for (int q = 0; q < m.quads; q++)
        {
            // Stored bytes index Direction.values(), the reverse of get3DDataValue used when
            // baking.
            Direction dir = dirs[m.normal[q]];
            // 0xF000F0 packs full block and sky light, so glowing quads ignore the entity's light.
            int l = m.glow[q] ? 0xF000F0 : light;
            for (int i = 0; i < 4; i++)
            {
                int o = q * 20 + i * 5;
                vc.addVertex(last, d[o], d[o + 1], d[o + 2])
                        .setColor(1f, 1f, 1f, 1f)
                        .setUv(d[o + 3], d[o + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(l)
                        .setNormal(last, dir.getStepX(), dir.getStepY(), dir.getStepZ());
            }
        }
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DriftIslandEntity entity)
    {
        // The block atlas, matching the buffer the mesh is drawn into.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
