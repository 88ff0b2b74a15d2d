/*
 * Client-side handlers that prune image effects, draw them, hide name tags while they are drawn,
 * and turn attack clicks on another caster's images into a server packet. The tick handler drops
 * entries marked dead from the shared IkonnFx.ALL table, or empties the table when no level is
 * loaded. After entities are rendered, each entry re-renders its caster's player model once per
 * slot, through that slot's matrix and a buffer wrapper that fades entity vertices. The static
 * drawing flag is raised only around those renders; the name tag handler reads it. The attack
 * handler picks the nearest image in front of the crosshair target, sends its caster and pick
 * index to the server, and cancels the click.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.arts.SbNet;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Only static handlers and the static flag live here; the private constructor keeps it from being
 * instantiated.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class IkonnClient {

    /** True while the images' bodies are being drawn; name tags are suppressed meanwhile. */
    private static boolean drawing;

    private IkonnClient() {}

    /**
     * Lets code outside this class tell whether a render is happening inside the image loop in
     * bodies.
     */
    public static boolean drawing() {
        return drawing;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (IkonnFx.ALL.isEmpty()) {
            return;
        }
        // With no level loaded, the whole table is emptied instead of filtered.
        if (Minecraft.getInstance().level == null) {
            IkonnFx.ALL.clear();
            return;
        }
        // Removing through the values view deletes the map entries themselves, including fragments
        // that stage marked dead after a failed draw.
        IkonnFx.ALL.values().removeIf(f -> f.dead);
    }

    /** Images of the caster carry no nameplate. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nameTag(RenderNameTagEvent event) {
        // Runs at highest priority; the veto applies only while bodies is inside its slot loop, so
        // the caster's own model keeps its tag.
        if (drawing) {
            event.setCanRender(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (IkonnFx.ALL.isEmpty()) return;
        // Skip the shader shadow pass.
        if (ShaderCompat.shadowPass()) return;
        // Not re-entrant.
        if (drawing) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The same partial tick drives the fragment's centre, its fade clock and the player's
        // interpolated pose, so all of them agree within one frame.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        float now = CastAnim.now(partial);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = LateGlow.basePose(event);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Draw from a copy of the table.
        for (IkonnFx fx : IkonnFx.ALL.values().toArray(new IkonnFx[0])) {
            // A failure marks only that fragment dead, so tick prunes it while the others keep
            // drawing. The finally clears both flags even when bodies threw after setting them;
            // otherwise name tags would stay hidden.
            try {
                bodies(mc, fx, pose, buffers, cam, partial, now);
            } catch (RuntimeException ex) {
                fx.dead = true;
                LateGlow.drawFailed("images of ikonn", ex);
            } finally {
                drawing = false;
                HandAnchors.frozen = false;
            }
        }
    }

    private static void bodies(Minecraft mc, IkonnFx fx, PoseStack pose,
                               MultiBufferSource.BufferSource buffers, Vec3 cam,
                               float partial, float now) {
        Player p = ArtsFx.player(fx.caster);
        Vec3 centre = fx.centre(partial);
        float alpha = fx.alpha(now);
        // Any of these skips the frame: caster missing or not a client player, no centre, fade at
        // or below 0.02, caster invisible or spectating, or centre beyond 128 blocks (compared
        // squared, 16384).
        if (!(p instanceof AbstractClientPlayer player) || centre == null || alpha <= 0.02F
                || p.isInvisible() || p.isSpectator()
                || centre.distanceToSqr(cam) > 128 * 128) {
            // Nothing to draw this frame; the fragment stays alive.
            return;
        }

        EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        Vec3 pos = p.getPosition(partial);
        float yaw = Mth.lerp(partial, p.yRotO, p.getYRot());
        // The renderer's own offset is added in the translate below, as normal entity rendering
        // applies it.
        Vec3 off = renderer.getRenderOffset(player, partial);
        Spectral spectral = new Spectral(buffers);

        // Must be set before renderer.render so the name tag handler sees it during each slot's
        // draw.
        drawing = true;
        // Freeze hand anchors while the images are drawn.
        HandAnchors.frozen = true;

        Vec3 eye = p.getEyePosition(partial);
        // The eye is kept relative to the camera so the slot matrix, which acts in camera-relative
        // space, can move it.
        Vector3f eyeRel = new Vector3f((float) (eye.x - cam.x), (float) (eye.y - cam.y),
                (float) (eye.z - cam.z));
        // Each slot applies its matrix before translating to the player's camera-relative
        // position. With a fragment alpha of 0.5 and a slot alpha of 0.03 the product is 0.015, so
        // that slot is skipped.
        for (int slot : fx.slots()) {
            Matrix4f m = fx.matrix(p, centre, slot, partial, now, cam);
            // The fragment's fade times the slot's own.
            spectral.alpha = alpha * fx.slotAlpha(slot, now);
            if (spectral.alpha <= 0.02F) {
                continue;
            }
            // Light is sampled at the transformed eye position.
            Vector3f e = m.transformPosition(new Vector3f(eyeRel));
            // The transformed eye is shifted back to world coordinates so light is sampled where
            // the image appears, not where the caster stands.
            int light = light(mc, p, new Vec3(e.x + cam.x, e.y + cam.y, e.z + cam.z));
            pose.pushPose();
            pose.mulPose(m);
            pose.translate(pos.x - cam.x + off.x, pos.y - cam.y + off.y, pos.z - cam.z + off.z);
            renderer.render(player, yaw, partial, pose, spectral, light);
            pose.popPose();
        }
        // Cleared here on the normal path; the finally in stage covers a thrown exception.
        drawing = false;
        HandAnchors.frozen = false;

        // Flush each render type the images used.
        for (RenderType t : spectral.used) {
            buffers.endBatch(t);
        }
    }

    /** Packed light at the image's eye; full block light if the caster is burning. */
    private static int light(Minecraft mc, Player p, Vec3 eyeAt) {
        BlockPos bp = BlockPos.containing(eyeAt);
        // A burning caster's images get full block light, while sky light still comes from the
        // sampled block.
        int block = p.isOnFire() ? 15 : mc.level.getBrightness(LightLayer.BLOCK, bp);
        int sky = mc.level.getBrightness(LightLayer.SKY, bp);
        return LightTexture.pack(block, sky);
    }

    /** Wraps a buffer source, fading entity-format geometry by the current alpha and recording
     *  each render type used. */
    private static final class Spectral implements MultiBufferSource {
        private final MultiBufferSource inner;
        float alpha = 1.0F;
        final Set<RenderType> used = new LinkedHashSet<>();

        Spectral(MultiBufferSource inner) {
            this.inner = inner;
        }

        /**
         * Geometry is wrapped only below 0.995 alpha and only for the entity vertex format; other
         * formats and near-opaque slots pass straight through. Alpha is read when the buffer is
         * fetched, so each slot's fetch uses that slot's value.
         */
        public VertexConsumer getBuffer(RenderType type) {
            used.add(type);
            VertexConsumer vc = inner.getBuffer(type);
            return alpha < 0.995F && type.format() == DefaultVertexFormat.NEW_ENTITY
                ? new Fade(vc, alpha) : vc;
        }
    }

    /** Scales each vertex's alpha by a fixed factor. */
    private record Fade(VertexConsumer inner, float alpha) implements VertexConsumer {

        /**
         * Every method except setColor forwards unchanged and returns the wrapper, so chained
         * vertex calls stay faded.
         */
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }
        public VertexConsumer setColor(int red, int green, int blue, int a) {
            // For example, a = 255 with alpha 0.4 gives 102; the clamp holds the result within 0
            // to 255.
            inner.setColor(red, green, blue, Mth.clamp(Math.round(a * alpha), 0, 255));
            return this;
        }
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            inner.setNormal(nx, ny, nz);
            return this;
        }
    }

    // Attacking an image of another caster reports the hit to the server instead of the world.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        if (event.isCanceled()) return;   // someone else already spent this click
        if (IkonnFx.ALL.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null || me.isSpectator() || mc.level == null) return;

        // Uses the same partial-tick source as stage, so picking matches where the images were
        // drawn.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 eye = me.getEyePosition(partial);
        double reach = me.entityInteractionRange();
        // An image behind whatever the crosshair already hits can't be struck.
        double limit = reach;
        // If the crosshair hits a block 2.0 away, limit becomes 2.05; the small margin keeps an
        // image standing right at the hit point pickable.
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS) {
            limit = Math.min(limit, mc.hitResult.getLocation().distanceTo(eye) + 0.05);
        }

        // The ray runs the full reach. hit[1] is compared as a fraction of that length, so with
        // reach 3 a hit[1] of 0.5 lies 1.5 away.
        Vec3 end = eye.add(me.getViewVector(partial).scale(reach));
        IkonnFx bestFx = null;
        double[] best = null;
        for (IkonnFx fx : IkonnFx.ALL.values()) {
            // The player's own images and fragments already marked dead are never picked.
            if (fx.caster == me.getId() || fx.dead) continue;
            double[] hit = fx.pick(eye, end, partial);
            if (hit != null && hit[1] * reach <= limit && (best == null || hit[1] < best[1])) {
                best = hit;
                bestFx = fx;
            }
        }
        if (bestFx == null) return;

        // The click was spent on the image; the world never takes it.
        PacketDistributor.sendToServer(new SbNet.HitImage(bestFx.caster, (int) best[0]));
        // Cancelling keeps the world from taking the attack, while the swing still plays the arm
        // animation.
        event.setCanceled(true);
        event.setSwingHand(true);
    }
}
