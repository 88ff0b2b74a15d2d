package com.melmelix.nanotech.client;

import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.workshop.cm.client.KitDraw;
import com.melmelix.nanotech.NanoSets;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Nano Bench looks: the kit parts of {@link NanoSets#KIT} are drawn as bench modules (plate, housing,
 * chip, coils and the core item), and two {@link BenchLooks} animate on craft state — the reactor's
 * chamber liquid fills from build step 3 and glows on the last step, and the finished microscope
 * grows up onto its fitted seat.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NanoBenchLook {

    private NanoBenchLook() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is deferred to the main thread, as the lookup tables it fills are not
        // guarded for the parallel setup phase.
        event.enqueueWork(NanoBenchLook::register);
    }

    // Geometry in model-local pixels about the station centre.
    private static final float CX = -8f;
    /**
     * Modules sit on this line, just above the plate's top.
     */
    private static final float Y = 0.5f;          // deck line
    /**
     * Chip and coils share this radius, so they land in the same ring of sockets.
     */
    private static final float R = 3.45f;         // socket radius

    private static void register() {
        // Part names must match the kit's keys; a name the kit lacks hands an unknown part to
        // register.
        com.melmelix.ironman.workshop.cm.BenchKit k = NanoSets.KIT;

        // Each kit part draws as the module it builds, on the deck.
        KitDraw.register(k, k.get("plate"), solid(NanoBenchLook::plate));
        KitDraw.register(k, k.get("housing"), solid(NanoBenchLook::housing));
        KitDraw.register(k, k.get("chip"), solid(NanoBenchLook::chip));
        // Coil angles 225, 315 and 90 degrees spread the three coils around the socket ring, with
        // the chip at -R on z.
        KitDraw.register(k, k.get("coil_l"), solid((vc, pose, light) -> coil(vc, pose, light, 225f)));
        KitDraw.register(k, k.get("coil_r"), solid((vc, pose, light) -> coil(vc, pose, light, 315f)));
        KitDraw.register(k, k.get("coil_far"), solid((vc, pose, light) -> coil(vc, pose, light, 90f)));
        KitDraw.register(k, k.get("core"), NanoBenchLook::core);

        // Reactor and microscope animate on craft state.
        BenchLooks.register("nano_reactor", NanoBenchLook::reactor);
        BenchLooks.register("nanite_microscope", NanoBenchLook::microscope);
    }

    /** A solid module drawn from the atlas in the bench's scaled space. */
    private static KitDraw.Body solid(Solid s) {
        // The buffer is fetched inside the scaled draw, when the body runs, not once at
        // registration.
        return (pose, buffers, light) -> scaled(pose, () ->
                s.draw(buffers.getBuffer(RenderType.entityCutoutNoCull(com.melmelix.ironman.workshop.cm
                        .client.CmDraw.ATLAS)), pose, light));
    }

    /** Bench model-pixel space → half-scale, about the station centre. */
    private static void scaled(PoseStack pose, Runnable draw) {
        pose.pushPose();
        try {
            // Translate, scale, translate back scales about x=CX, so the station centre stays put
            // and everything else halves toward it.
            pose.translate(CX, 0, 0);
            pose.scale(0.5f, 0.5f, 0.5f);
            pose.translate(-CX, 0, 0);
            draw.run();
        } finally {
            pose.popPose();
        }
    }

    // ---- the build progression, in the order represented ----

    /** The base plate: a block and a ring, with six small studs around the rim. */
    private static void plate(VertexConsumer vc, PoseStack pose, int light) {
        float[] n = com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE;
        com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 19, CX, 0f, 0f, 3.8f, 0.48f, 3.8f, n, light);
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 19, CX, 0f, 0f, 5.5f, 1.9f, 0.5f, 28, 28, n, light);
        for (int i = 0; i < 6; i++) {
            // Offsetting by 30 degrees places studs between the six axes; 5.28 sits inside the
            // ring's outer rim.
            double a = Math.toRadians(i * 60 + 30);
            com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 13, CX + (float) Math.cos(a) * 5.28f,
                    Y, (float) Math.sin(a) * 5.28f, 0.16f, 0.14f, 0.16f, n, light);
        }
    }

    /** The housing: chamber wall, collar, inner rings and four posts. It draws white, with a tinted floor. */
    private static void housing(VertexConsumer vc, PoseStack pose, int light) {
        float[] n = com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE;
        float top = 2.1f;                                                       // housing rim top
        // Wall height top - Y - 0.2 leaves room for the 0.2-high collar drawn above it, ending at
        // the rim top.
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 4, CX, Y, 0f, 5.1f, 0.8f, top - Y - 0.2f, 28, 28, n, light);
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 19, CX, top - 0.2f, 0f, 5.16f, 0.92f, 0.2f, 28, 28, n, light);
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 19, CX, Y, 0f, 4.36f, 0.16f, 0.3f, 24, 24, n, light);
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 2, CX, Y, 0f, 2.6f, 0.36f, 0.5f, 20, 20, n, light);
        com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 19, CX, Y, 0f, 1.7f, 0.06f, 1.7f, com.melmelix.ironman.workshop.cm.client.CmDraw.tint(0.55f, 1.0f), light);
        for (int i = 0; i < 4; i++) {
            // Posts at 45-degree offsets sit on the diagonals, clear of the chip and coil angles.
            double a = Math.toRadians(i * 90 + 45);
            com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 19, CX + (float) Math.cos(a) * 5.02f,
                    Y, (float) Math.sin(a) * 5.02f, 0.32f, top - Y - 0.3f, 0.32f, n, light);
        }
    }

    private static void chip(VertexConsumer vc, PoseStack pose, int light) {
        com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 14, CX, Y, -R, 0.9f, 0.2f, 0.55f,
                com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE, light);   // port bridge
        com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 0, CX, Y + 0.2f, -R, 0.45f, 0.3f, 0.3f,
                com.melmelix.ironman.workshop.cm.client.CmDraw.tint(0.4f, 1.0f), light);   // chip package
        for (int i = -1; i <= 1; i++)
            com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 13, CX + i * 0.6f, Y + 0.2f, -R + 0.42f,
                    0.08f, 0.06f, 0.08f, com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE, light);      // pins
    }

    private static void coil(VertexConsumer vc, PoseStack pose, int light, float angle) {
        for (int j = -2; j <= 2; j++) {                // five bars on the socket radius around the angle
            double a = Math.toRadians(angle + j * 7.5);
            com.melmelix.ironman.workshop.cm.client.CmDraw.block(vc, pose, 3, CX + (float) Math.cos(a) * R, Y,
                    (float) Math.sin(a) * R, 0.30f, j == 0 ? 0.45f : 0.36f, 0.30f,
                    com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE, light);      // middle bar is taller
        }
    }

    /**
     * The core draws through the item renderer rather than the atlas, so it is not wrapped by
     * solid.
     */
    private static void core(PoseStack pose, MultiBufferSource buffers, int light) {
        scaled(pose, () -> {   // the core item, sat in the chamber
            Minecraft mc = Minecraft.getInstance();
            pose.pushPose();
            try {
                // 0.705 plus 0.27 puts the item centre just above the deck inside the chamber.
                pose.translate(CX, 0.705f + 0.27f, 0f);          // chamber centre, just above the deck
                pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90f));   // lay the item flat
                // The 6x scale compensates for the halving from scaled and the small item model.
                pose.scale(6f, 6f, 6f);
                mc.getItemRenderer().renderStatic(new net.minecraft.world.item.ItemStack(
                        AcceleratorRegistry.CLEAN_CORE.get()),
                        net.minecraft.world.item.ItemDisplayContext.FIXED, light,
                        OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
            } finally {
                pose.popPose();
            }
        });
    }

    // ---- craft motion ----

    /** Build step from which the chamber liquid shows. */
    private static final int READING_STEP = 3;

    /** The chamber liquid fills during step 3 and stays full after; its glow lights up on step 5. */
    private static void reactor(BenchLooks.LookCtx c) {
        var s = c.session;
        if (s == null || c.set == null || s.idle()) return;
        // A finished session counts as past its last step, so the liquid stays full and lit after
        // crafting.
        int step = s.finished() ? c.set.steps.size() : s.step();
        if (step < READING_STEP) return;
        // Fill level: full after step 3, otherwise the average of step 3's two beats.
        float level = step > READING_STEP ? 1f : (c.beatProgress(READING_STEP, 0) + c.beatProgress(READING_STEP, 1)) * 0.5f;
        // A near-empty fill draws nothing, avoiding a zero-height slab.
        if (level <= 0.01f) return;
        float lit = s.finished() ? 1f : (step == 5 ? c.beatT(5, 0) : 0f);   // glow comes up on step 5, full when finished
        // The pulse period comes from c.time divided by 420; low-performance mode holds it at
        // full.
        float pulse = com.melmelix.client.LowPerf.on() ? 1f : (0.8f + 0.2f * Mth.sin((float) (c.time / 420.0)));
        c.pose.pushPose();
        try {
            // Scales pixel units to blocks, as this callback gets a pose in block space unlike kit
            // bodies.
            c.pose.scale(0.0625f, 0.0625f, 0.0625f);
            scaled(c.pose, () -> {
                // Solid liquid layer.
                liquid(c.buffers.getBuffer(RenderType.entityCutoutNoCull(
                        com.melmelix.ironman.workshop.cm.client.CmDraw.ATLAS)), c.pose, level,
                        com.melmelix.ironman.workshop.cm.client.CmDraw.WHITE, c.light);
                // Fullbright glow layer, brightening with the lit level and pulsing.
                liquid(c.buffers.getBuffer(RenderType.eyes(
                        com.melmelix.ironman.workshop.cm.client.CmDraw.ATLAS)), c.pose, level,
                        com.melmelix.ironman.workshop.cm.client.CmDraw.tint(0x8FC8FF, (0.12f + 0.30f * lit) * pulse, 1f),
                        15728880);
            });
        } finally {
            c.pose.popPose();
        }
    }

    /** A ring slab on the chamber floor, its height rising with the fill level. */
    private static void liquid(VertexConsumer vc, PoseStack pose, float level, float[] n, int light) {
        com.melmelix.ironman.workshop.cm.client.CmDraw.ring(vc, pose, 18, CX, Y + 0.02f, 0f,
                4.20f, 1.56f, 0.38f * level, 28, 28, n, light);
    }

    /** Height the finished microscope rises by at full scale. */
    private static final float RISE = 0.3f;

    private static void microscope(BenchLooks.LookCtx c) {
        var s = c.session;
        // The microscope only shows once the session is finished; before that it draws nothing.
        if (s == null || !s.finished()) return;
        Minecraft mc = Minecraft.getInstance();
        // Over the first 500 ms after finishing, the microscope grows from tiny to full size and rises
        // onto its seat, then holds there.
        float raw = Mth.clamp(s.finishedMillis() / 500f, 0f, 1f);
        // Smoothstep eases in and out: raw 0.5 gives t 0.5, raw 0.25 gives about 0.16.
        float t = raw * raw * (3f - 2f * raw);                    // smoothstep
        // Scale starts at 0.05 rather than 0 so the item is never collapsed to a point.
        float k = 0.05f + (1f - 0.05f) * t;                       // scale: starts tiny, grows as it rises
        c.fitted(new float[]{ -0.6875f, 0.06250f, -0.1875f,   // the microscope's fitted bounds
                              -0.3125f, 0.66250f,  0.1875f },
            () -> {
                c.pose.pushPose();
                try {
                    // Rise is tied to k, so the microscope reaches its seat exactly when it
                    // reaches full size.
                    c.pose.translate(-0.5f, 0.0625f + RISE * k, 0f);          // rises as it grows
                    c.pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));   // turn it around
                    c.pose.scale(k, k, k);
                    mc.getItemRenderer().renderStatic(new net.minecraft.world.item.ItemStack(
                            com.melmelix.nanotech.NanoRegistry.NANITE_MICROSCOPE_ITEM.get()),
                            net.minecraft.world.item.ItemDisplayContext.FIXED, c.light,
                            OverlayTexture.NO_OVERLAY, c.pose, c.buffers, mc.level, 0);
                } finally {
                    c.pose.popPose();
                }
            });
    }
    @FunctionalInterface private interface Solid {
        void draw(VertexConsumer vc, PoseStack pose, int light);
    }
}
