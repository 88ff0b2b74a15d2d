/*
 * Registers the blueprint and pod block entity renderers, and draws a per-frame preview while the
 * player holds a blueprint. Setup runs on the client mod bus. Held runs on every render stage but
 * acts only after translucent blocks. It resolves the site the held blueprint would form at the
 * targeted block, then draws ghosts of the solid parts not yet in place and a thin outline on the
 * placement block.
 */
package com.melmelix.ironman.lab.supe.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.lab.supe.SupeBlueprintBlock;
import com.melmelix.ironman.lab.supe.SupeBlueprintItem;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.lab.supe.SupeRegistry;
import com.melmelix.ironman.lab.supe.vita.client.VitaPodRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** SUPE's client wiring: the block entity renderers and the held-blueprint preview. */
public final class SupeClient {

    private SupeClient() {
    }

    /**
     * Listens on the mod bus on the client dist only, so renderer registration is never attempted
     * on a dedicated server.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(SupeRegistry.BLUEPRINT_BE.get(),
                    SupeBlueprintRenderer::new);
            event.registerBlockEntityRenderer(SupeRegistry.VITA_POD_BE.get(), VitaPodRenderer::new);
        }
    }

    /**
     * The preview seen while holding a blueprint — pulsing translucent ghosts of the solid parts
     * still missing at the targeted site, and a flat outline on the block it would be placed at.
     */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Held {

        private Held() {
        }

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            // Any other stage, or a pass that ShaderCompat reports as a shadow pass, draws
            // nothing, so the preview is drawn once per frame.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                    || ShaderCompat.shadowPass()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null || mc.screen != null) {
                return;
            }
            ItemStack held = mc.player.getMainHandItem();
            SupeMachine m = SupeBlueprintItem.machineOf(held);
            if (m == null || !(mc.hitResult instanceof BlockHitResult hit)
                    || hit.getType() != HitResult.Type.BLOCK) {
                return;
            }
            BlockPos at = hit.getBlockPos();
            // Aiming at a non-replaceable block moves the target one block out along the hit face;
            // a replaceable block is used as the target itself.
            if (!mc.level.getBlockState(at).canBeReplaced()) {
                at = at.relative(hit.getDirection());
            }
            // The site is solved with its front set opposite to the player's facing, so the
            // machine faces the player.
            Direction front = mc.player.getDirection().getOpposite();
            SupeFormed site = SupeBlueprintBlock.site(m, at, front);

            Vec3 cam = event.getCamera().getPosition();
            PoseStack pose = LateGlow.basePose(event);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            float time = mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
            // The alpha pulses between 0.21 and 0.31 on the same 0.15 rate as the placed
            // blueprint's wave.
            float alpha = 0.26F + 0.05F * Mth.sin(time * 0.15F);

            VertexConsumer vc = buffers.getBuffer(Sheets.translucentCullBlockSheet());
            for (SupeMachine.Part p : m.solidParts()) {
                BlockPos w = site.at(p);
                BlockState now = mc.level.getBlockState(w);
                // Parts already matching the world are left out, so the preview shrinks as the
                // machine is built.
                if (p.matches(now)) {
                    continue;
                }
                pose.pushPose();
                // Each world position is made relative to the camera before drawing, and a skip
                // mask of 0 draws every face.
                pose.translate(w.getX() - cam.x, w.getY() - cam.y, w.getZ() - cam.z);
                SupeGhosts.ghost(vc, pose, SupeMachines.ghost(site, p),
                        mc.level, w, 0, 0.75F, 0.88F, 1.0F, alpha);
                pose.popPose();
            }
            // Ending the ghost batch here, and the lines batch below, draws both during this stage
            // rather than waiting for a later flush of the shared buffer source.
            buffers.endBatch(Sheets.translucentCullBlockSheet());

            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            pose.pushPose();
            pose.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
            // The outline is a flat box 0.07 high on the floor of the placement block.
            LevelRenderer.renderLineBox(pose, lines, new AABB(0, 0, 0, 1, 0.07, 1),
                    0.45F, 0.85F, 1.0F, 1.0F);
            pose.popPose();
            buffers.endBatch(RenderType.lines());
        }
    }
}
