package com.melmelix.mystic.arts.client.portal;

import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.arts.ArtsNet;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;

/**
 * The interior of the portal: block entities and entities of the scene
 * snapshot, drawn with the view INTO the portal.
 *
 * <p>Block entities are built from cell data (local cell, palette index)
 * of the snapshot. Entities are drawn through client-side stand-ins of
 * their type (or a remote player for players), posed from the snapshot and
 * interpolated between the last two entity snapshots.
 *
 * <p>Failures are memoized per type and per block, so a broken model is
 * tried once, not every frame.
 */
final class SceneActors {

    /** Types that threw at create or render time — never tried again. */
    private static final Set<EntityType<?>> BAD_TYPES = new HashSet<>();
    /** Block-entity blocks that threw at creation or render — skipped afterwards. */
    private static final Set<Object> BAD_BLOCKS = new HashSet<>();
    /** The vanilla lightmap — swapped to the place's light while the
     *  interior draws. */
    private static final ResourceLocation VANILLA_LIGHT =
            ResourceLocation.withDefaultNamespace("dynamic/light_map_1");
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Stand-in entities by scene entity id. */
    private final Map<Integer, Entity> standIns = new HashMap<>();
    private final Set<Integer> failed = new HashSet<>();

    private List<BlockEntity> blockEntities = List.of();
    private int beHash;

    /**
     * Whether interior actors may be drawn at all: not while a shader pack
     * or the shader-transparency pipeline is active.
     */
    static boolean usable() { return !ShaderCompat.shaderPackOn() && !Minecraft.useShaderTransparency(); }

    void clear() {
        standIns.clear();
        failed.clear();
        blockEntities = List.of();
        beHash = 0;
    }

    // === stand-in entities ===

    private Entity standIn(ArtsNet.SceneEnt en, Minecraft mc) {
        Entity have = standIns.get(en.id());
        // A cached failure returns null, so a failed id isn't retried until clear().
        if (have != null || failed.contains(en.id())) return have;
        Entity made = null;
        try {
            if (en.kind() == 0) {
                UUID uuid = new UUID(en.uuidMost(), en.uuidLeast());
                PlayerInfo info = mc.getConnection() == null ? null
                        : mc.getConnection().getPlayerInfo(uuid);
                if (info != null) made = new RemotePlayer(mc.level, info.getProfile());
            } else if (en.type() >= 0) {
                EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.byId(en.type());
                if (!BAD_TYPES.contains(t) && t != EntityType.PLAYER
                        && BuiltInRegistries.ENTITY_TYPE.getId(t) == en.type()) {
                    try {
                        made = t.create(mc.level);
                    } catch (RuntimeException | LinkageError ex) {
                        BAD_TYPES.add(t);
                        LOGGER.debug("Infinity Bound: no portal stand-in for {}", t, ex);
                    }
                }
            }
        } catch (RuntimeException | LinkageError ex) {
            made = null; // uuid lookup or player construction failed
        }
        if (made == null) { failed.add(en.id()); return null; }
        if (standIns.size() > 96) standIns.clear(); // keeps the cache bounded
        standIns.put(en.id(), made);
        return made;
    }

    // === block entities ===

    void blockEntities(SceneSnapshot s, int[] cells, int hash) {
        // The list is rebuilt only when the hash changes; an empty result is retried on every
        // call.
        if (hash == beHash && !blockEntities.isEmpty()) return;
        if (cells == null) return;
        beHash = hash;
        Minecraft mc = Minecraft.getInstance();
        List<BlockEntity> out = new ArrayList<>();
        // Cells are packed as (x, y, z, palette index) quads, and a trailing partial quad is
        // ignored.
        for (int i = 0; i + 3 < cells.length && mc.level != null; i += 4) {
            BlockState st = s.palette[cells[i + 3]];
            if (!(st.getBlock() instanceof EntityBlock eb)
                    || BAD_BLOCKS.contains(st.getBlock())) continue;
            try {
                BlockEntity be = eb.newBlockEntity(new BlockPos(
                        s.ox + cells[i], s.oy + cells[i + 1], s.oz + cells[i + 2]), st);
                if (be == null || mc.getBlockEntityRenderDispatcher()
                        .getRenderer(be) == null) continue;
                be.setLevel(mc.level); // renderers may read the level
                out.add(be);
            } catch (RuntimeException | LinkageError ex) {
                BAD_BLOCKS.add(st.getBlock());
            }
        }
        blockEntities = out;
    }

    // === drawing ===

    /**
     * Draws the stand-in entities, then the block entities, with the model
     * view set to {@code view} and positions relative to the eye.
     *
     * @param placeLight the place's lightmap, swapped in for vanilla's while
     *     drawing, or null to keep vanilla's
     * @return the entities whose stand-in couldn't be built or drawn, for the
     *     caller to draw another way
     */
    List<ArtsNet.SceneEnt> draw(SceneClient.Entry e, Matrix4f view,
                                double ex, double ey, double ez,
                                float partial, float maxDist,
                                DynamicTexture placeLight) {
        Minecraft mc = Minecraft.getInstance();
        List<ArtsNet.SceneEnt> plain = new ArrayList<>();
        SceneSnapshot s = e.snap;
        if (mc.level == null || s == null) return plain;
        // interpolation between the previous and current entity snapshot
        float t = Mth.clamp((mc.level.getGameTime() - e.entsAt + partial) / 20f, 0f, 1f);

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // Identity before view replaces the outer model-view for the interior; the pop in finally
        // restores it.
        stack.identity();
        stack.mul(view);
        RenderSystem.applyModelViewMatrix();
        // constant-ambient dimensions get the nether's lighting
        if (e.env.constantAmbient()) Lighting.setupNetherLevel();
        else Lighting.setupLevel();

        int[] savedLight = swapLight(mc, placeLight);
        dispatcher.setRenderShadow(false);
        PoseStack pose = new PoseStack();
        try {
            // flush what is already buffered before drawing the interior
            buffers.endBatch();
            for (ArtsNet.SceneEnt en : e.ents) {
                float x = en.x(), y = en.y(), z = en.z(), yaw = en.yaw(), head = en.headYaw();
                // Entities missing from the previous snapshot are drawn at their current pose,
                // without interpolation.
                for (ArtsNet.SceneEnt was : e.entsBefore) {
                    if (was.id() != en.id()) continue;
                    x = Mth.lerp(t, was.x(), x);
                    y = Mth.lerp(t, was.y(), y);
                    z = Mth.lerp(t, was.z(), z);
                    yaw = Mth.rotLerp(t, was.yaw(), yaw);
                    head = Mth.rotLerp(t, was.headYaw(), head);
                    break;
                }
                // place coordinates → world → relative to the eye
                double wx = s.ox + x, wy = s.oy + y, wz = s.oz + z;
                double rx = wx - ex, ry = wy - ey, rz = wz - ez;
                // Culled by straight-line distance, compared squared to avoid a square root.
                if (rx * rx + ry * ry + rz * rz > maxDist * maxDist) continue;

                Entity ent = standIn(en, mc);
                if (ent == null) { plain.add(en); continue; }
                try {
                    // pose the stand-in with no motion between old and new values
                    ent.setPos(wx, wy, wz);
                    // Old and new positions and rotations are set equal so the renderer's
                    // partial-tick interpolation adds no motion.
                    ent.xOld = wx; ent.xo = wx; ent.yOld = wy; ent.yo = wy;
                    ent.zOld = wz; ent.zo = wz;
                    ent.setYRot(yaw); ent.yRotO = yaw;
                    ent.setXRot(en.pitch()); ent.xRotO = en.pitch();
                    // Masked to 20 bits so the tick count stays non-negative when cast to int.
                    ent.tickCount = (int) (mc.level.getGameTime() & 0xFFFFF);
                    if (ent instanceof LivingEntity livingEntity) {
                        livingEntity.yBodyRotO = yaw; livingEntity.yBodyRot = yaw;
                        livingEntity.yHeadRotO = head; livingEntity.yHeadRot = head;
                    }
                    int cell = lightAt(s, Mth.floor(x), Mth.floor(y + en.h() * 0.5f), Mth.floor(z));
                    dispatcher.render(ent, rx, ry, rz, yaw, partial, pose, buffers,
                            LightTexture.pack(cell & 0xF, cell >> 4));
                } catch (RuntimeException | LinkageError err) {
                    // quarantine the type and hand this entity back as plain
                    BAD_TYPES.add(ent.getType());
                    standIns.remove(en.id());
                    failed.add(en.id());
                    plain.add(en);
                    while (!pose.clear()) pose.popPose(); // the failed render may have left pushes
                    LOGGER.debug("Infinity Bound: a portal stand-in couldn't be drawn ({})", ent.getType(), err);
                }
            }

            for (BlockEntity be : blockEntities) {
                BlockPos p = be.getBlockPos();
                double rx = p.getX() - ex, ry = p.getY() - ey, rz = p.getZ() - ez;
                if (rx * rx + ry * ry + rz * rz > maxDist * maxDist) continue;
                // A block whose renderer threw earlier in this same loop is skipped for the rest
                // of the frame.
                if (BAD_BLOCKS.contains(be.getBlockState().getBlock())) continue;
                try {
                    BlockEntityRenderer<BlockEntity> r =
                            mc.getBlockEntityRenderDispatcher().getRenderer(be);
                    if (r == null) continue;
                    // the block's own cell, or the cell above when that reads dark
                    int cell = lightAt(s, p.getX() - s.ox, p.getY() - s.oy, p.getZ() - s.oz);
                    // A block-entity cell is often solid and so reads 0 light; the cell above
                    // gives a usable value.
                    if (cell == 0) cell = lightAt(s, p.getX() - s.ox, p.getY() - s.oy + 1, p.getZ() - s.oz);
                    pose.pushPose();
                    pose.translate(rx, ry, rz);
                    r.render(be, partial, pose, buffers,
                            LightTexture.pack(cell & 0xF, cell >> 4), OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                } catch (RuntimeException | LinkageError err) {
                    BAD_BLOCKS.add(be.getBlockState().getBlock());
                    while (!pose.clear()) pose.popPose();
                }
            }
            // Flushed before finally swaps the lightmap back, so queued geometry renders with the
            // place's light.
            buffers.endBatch();
        } finally {
            dispatcher.setRenderShadow(true);
            // Runs even if drawing throws, so vanilla's lightmap and shadow setting are always
            // restored.
            restoreLight(mc, savedLight);
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
        return plain;
    }

    /** A place cell's light (clamped to its grid). */
    private static int lightAt(SceneSnapshot s, int x, int y, int z) {
        // Clamped to the grid so positions at or past the snapshot's edge still read a valid cell.
        x = Mth.clamp(x, 0, s.sx - 1);
        y = Mth.clamp(y, 0, s.sy - 1);
        z = Mth.clamp(z, 0, s.sz - 1);
        return s.light(x, y, z);
    }

    /**
     * Replaces vanilla's lightmap pixels with the place's, saving the
     * originals. Returns the saved colors, or null when nothing was swapped
     * (no place light, or the lightmap isn't the expected 16x16). The caller
     * restores via {@link #restoreLight}.
     */
    private static int[] swapLight(Minecraft mc, DynamicTexture placeLight) {
        try {
            AbstractTexture tex = mc.getTextureManager().getTexture(VANILLA_LIGHT, null);
            NativeImage from = placeLight == null ? null : placeLight.getPixels();
            // The swap needs both images at exactly 16×16, since 256 pixels are indexed by i & 15
            // and i >> 4.
            if (!(tex instanceof DynamicTexture dyn) || dyn.getPixels() == null || from == null
                    || dyn.getPixels().getWidth() != 16 || dyn.getPixels().getHeight() != 16) return null;
            NativeImage img = dyn.getPixels();
            int[] saved = new int[256];
            for (int i = 0; i < 256; i++) {
                saved[i] = img.getPixelRGBA(i & 15, i >> 4);
                img.setPixelRGBA(i & 15, i >> 4, from.getPixelRGBA(i & 15, i >> 4));
            }
            // Uploading is what makes the change visible to the GPU; editing the image alone is
            // not enough.
            dyn.upload();
            return saved;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Writes the saved pixels back into vanilla's lightmap, if any were saved. */
    private static void restoreLight(Minecraft mc, int[] saved) {
        if (saved == null) return;
        try {
            AbstractTexture tex = mc.getTextureManager().getTexture(VANILLA_LIGHT, null);
            if (tex instanceof DynamicTexture dyn && dyn.getPixels() != null) {
                NativeImage img = dyn.getPixels();
                for (int i = 0; i < 256; i++) img.setPixelRGBA(i & 15, i >> 4, saved[i]);
                dyn.upload();
            }
        } catch (RuntimeException e) {}
    }
}
