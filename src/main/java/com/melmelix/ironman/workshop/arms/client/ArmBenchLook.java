/*
 * Registers client draw callbacks for the arm kit's parts once client setup runs. Housing groups
 * draw pre-baked textured quads through the kit's bench transform. Arm groups draw their model
 * meshes at matrices fixed when they are registered, in two passes: a lit metal pass and a
 * full-bright tinted band pass. All callbacks go through KitDraw, keyed by the kit part each group
 * is named after.
 */
package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.arms.ArmKit;
import com.melmelix.ironman.workshop.cm.BenchKit;
import com.melmelix.ironman.workshop.cm.client.KitDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Registers the draw callbacks for the {@link ArmKit} parts: the housing
 * quads and the arm meshes, in bench space.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArmBenchLook {
    private ArmBenchLook() {}

    private static final ResourceLocation HOUSING =
            MelmeLixMod.id("textures/block/workshop_arm.png");
    /** Tint for the emissive pass. */
    private static final int BANDS = 0xFF4A7899;

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued with enqueueWork so it runs after the setup event rather than on
        // the event's own thread.
        event.enqueueWork(ArmBenchLook::register);
    }

    private static void register() {
        BenchKit kit = ArmKit.KIT;
        // Housing.
        housing(kit, "base",   ArmHousingMesh.BASE);
        housing(kit, "walls",  ArmHousingMesh.WALLS);
        housing(kit, "shaft",  ArmHousingMesh.SHAFT);
        housing(kit, "posts",  ArmHousingMesh.POSTS);
        housing(kit, "deck",   ArmHousingMesh.DECK);
        housing(kit, "panel",  ArmHousingMesh.PANEL);
        housing(kit, "chute",  ArmHousingMesh.CHUTE);
        // Arm — each group draws its meshes at their own parts' transforms.
        arm(kit, "column", "column", WorkshopArmMesh.lift());
        arm(kit, "turret", "turret", WorkshopArmMesh.turret());
        arm(kit, "flap",   "flap",   WorkshopArmMesh.flap());
        // Groups can list several part/mesh pairs, and each mesh is drawn at its own part's
        // transform.
        arm(kit, "ram",    "ram.cyl", WorkshopArmMesh.ramCyl(), "ram.rod", WorkshopArmMesh.ramRod());
        arm(kit, "upper",   "upper",        WorkshopArmMesh.upper());
        arm(kit, "fore",    "fore.sleeve",  WorkshopArmMesh.fore(),
                            "fore.inner",   WorkshopArmMesh.inner());
        arm(kit, "wrist",   "wrist",        WorkshopArmMesh.wrist());
        arm(kit, "gripper", "gripper.palm",     WorkshopArmMesh.tGrip(),
                            "gripper.finger_l", WorkshopArmMesh.tFingerL(),
                            "gripper.finger_r", WorkshopArmMesh.tFingerR());
    }

    /**
     * One housing group — {@code faces} are pre-baked quads
     * (nx ny nz | 4×(x y z u v)), drawn through the bench transform.
     */
    private static void housing(BenchKit kit, String name, float[] faces) {
        KitDraw.register(kit, kit.get(name), (pose, buffers, light) -> {
            pose.pushPose();
            try {
                pose.mulPose(kit.toBench);
                // The faces array is read at draw time, so the mesh arrays are only referenced
                // here, not copied.
                quads(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(HOUSING)), faces, light);
            } finally {
                // Popping in finally keeps the pose stack balanced even if drawing throws.
                pose.popPose();
            }
        });
    }

    private static void quads(PoseStack.Pose last, VertexConsumer vc, float[] faces, int light) {
        // Each record is 23 floats: a normal, then four vertices of x y z u v. A short trailing
        // record fails the b + 23 check and is skipped.
        for (int b = 0; b + 23 <= faces.length; b += 23) {
            for (int v = 0; v < 4; v++) {
                // For v = 3, i is b + 18, so its u and v sit at b + 21 and b + 22, the record's
                // last two floats.
                int i = b + 3 + v * 5;
                vc.addVertex(last.pose(), faces[i], faces[i + 1], faces[i + 2])
                        .setColor(1f, 1f, 1f, 1f)
                        .setUv(faces[i + 3], faces[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(last, faces[b], faces[b + 1], faces[b + 2]);
            }
        }
    }

    /** {@code (part, mesh, part, mesh, ...)} — one draw callback covering them all, with a second emissive pass. */
    private static void arm(BenchKit kit, String name, Object... bonesAndMeshes) {
        // A trailing unpaired argument is dropped by the integer division.
        int n = bonesAndMeshes.length / 2;
        Matrix4f[] at = new Matrix4f[n];
        ModelPart[] mesh = new ModelPart[n];
        for (int i = 0; i < n; i++) {
            // The bench transform is copied before multiplying, so kit.toBench is left unchanged.
            // Each part's local matrix is read once, here, so later changes to it do not reach the
            // draw.
            at[i] = new Matrix4f(kit.toBench).mul(kit.get((String) bonesAndMeshes[i * 2]).local);
            mesh[i] = (ModelPart) bonesAndMeshes[i * 2 + 1];
        }
        KitDraw.register(kit, kit.get(name), (pose, buffers, light) -> {
            pass(pose, buffers, at, mesh, false, light); // metal
            // Running the band pass after the metal pass redraws the same meshes with the glow
            // texture.
            pass(pose, buffers, at, mesh, true, light);  // emissive bands
        });
    }

    private static void pass(PoseStack pose, MultiBufferSource buffers, Matrix4f[] at,
                             ModelPart[] mesh, boolean bands, int light) {
        VertexConsumer vc = buffers.getBuffer(bands
                ? RenderType.eyes(WorkshopArmRenderer.GLOW)
                : RenderType.entityCutoutNoCull(WorkshopArmRenderer.TEX));
        for (int i = 0; i < mesh.length; i++) {
            pose.pushPose();
            try {
                pose.mulPose(at[i]);
                pose.scale(16, 16, 16);
                // 0xF000F0 is full-bright packed light, so bands glow regardless of world light
                // and take the BANDS tint.
                if (bands) mesh[i].render(pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY, BANDS);
                else mesh[i].render(pose, vc, light, OverlayTexture.NO_OVERLAY);
            } finally {
                pose.popPose();
            }
        }
    }
}
