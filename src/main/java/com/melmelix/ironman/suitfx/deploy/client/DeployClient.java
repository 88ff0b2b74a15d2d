package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.ironman.suitfx.deploy.CaseTimeline;
import com.melmelix.ironman.suitfx.deploy.DeployRegistry;
import com.melmelix.ironman.suitfx.deploy.StoredSuit;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;
import com.melmelix.ironman.suitfx.deploy.SuitCaseItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side glue for the deployment cinematic: the camera (see {@link #shot}), the letterbox bars,
 * and suppressing the player's own movement input while a scene plays.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DeployClient {
    private DeployClient() {}

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(DeployRegistry.SUIT_CASE_ENTITY.get(), SuitCaseRenderer::new);
            event.registerEntityRenderer(DeployRegistry.SUIT_POD.get(), SuitPodRenderer::new);
        }

        /**
         * Tints the case item's first two layers with its stored suit's main and accent colours;
         * higher tint layers stay untinted.
         */
        @SubscribeEvent
        public static void itemColors(RegisterColorHandlersEvent.Item event) {
            event.register((stack, tintIndex) -> {
                // Only tint indexes 0 and 1 map to the [main, accent] pair; anything higher
                // returns -1, which leaves that layer untinted.
                if (tintIndex > 1) return -1;
                StoredSuit suit = SuitCaseItem.suit(stack);
                int[] c = DesignColours.of(suit.designId());
                // The sampled colours are plain RGB, so the alpha byte is forced to full here;
                // without it the tint would come out transparent.
                return 0xFF000000 | c[tintIndex];
            }, DeployRegistry.SUIT_CASE_ITEM.get());
        }
    }

    /** Every client tick: refreshes the scenes and holds each scene player's pose and facing. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player there is nothing to animate, and clearing drops any scenes left
        // from the previous world.
        if (mc.level == null || mc.player == null) {
            CaseScene.clear();
            return;
        }
        CaseScene.refresh(mc.level);
        for (var entry : CaseScene.scenes().entrySet()) {
            Entity e = mc.level.getEntity(entry.getKey());
            // Scenes whose player is not loaded on this client are skipped until the entity
            // appears.
            if (!(e instanceof Player p)) continue;
            // Hold the body at the case's facing; yBodyRotO too, so frame interpolation
            // doesn't carry a stale value.
            float yaw = entry.getValue().sceneYaw();
            p.yBodyRot = yaw;
            p.yBodyRotO = yaw;
            p.setPose(Pose.STANDING);
            // Zero the walk-animation amplitude so the limbs don't swing.
            p.walkAnimation.update(0.0f, 1.0f);
        }
    }

    private static SuitCaseEntity scene() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : CaseScene.sceneOf(mc.player);
    }

    /** Whether this client is currently under the case's control. */
    public static boolean playing() {
        return scene() != null;
    }

    /**
     * The cinematic camera for this frame, or {@code null} when no scene is playing or the player is
     * riding. Each beat eases the camera position and its look-at point, both offset from the player's
     * feet along the case's facing, and the rotation is derived from where the camera looks.
     */
    public static ForgeCamera.Shot shot(float partial) {
        SuitCaseEntity sceneEntity = scene();
        Minecraft mc = Minecraft.getInstance();
        if (sceneEntity == null || mc.player == null || mc.player.isPassenger()) return null;
        // Script time is measured in ticks, with the partial tick added so the camera moves
        // smoothly between ticks.
        float s = sceneEntity.scriptTime(partial);
        float[] v;
        // Four beats cover 0-46, 46-80, 80-110 and 110-140; past 140 the last beat holds its end
        // pose because span clamps.
        if (s < 46) {
            v = shotAt(s, 0, 46, 1.55f, 0.75f, 0.42f,  1.15f, 0.52f, 0.34f,  0f, 0f, 0.22f, 0.0f, 0f, 0.32f);
        } else if (s < 80) {
            v = shotAt(s, 46, 80, 2.3f, 0.35f, 1.15f,  1.95f, 0.15f, 1.1f,  0f, 0f, 0.8f, 0f, 0f, 1.15f);
        } else if (s < 110) {
            v = shotAt(s, 80, 110, 1.0f, 2.0f, 1.45f,  1.3f, 1.75f, 1.45f, 0f, 0f, 1.3f, 0f, 0f, 1.35f);
        } else {
            v = shotAt(s, 110, 140, 1.45f, 0.35f, 1.7f,  2.5f, 0.2f, 1.75f, 0f, 0f, 1.62f, 0f, 0f, 1.35f);
        }
        Vec3 feet = mc.player.getPosition(partial);
        float yaw = sceneEntity.sceneYaw() * Mth.DEG_TO_RAD;
        // Minecraft yaw 0 faces +Z, so forward is (-sin, 0, cos); at yaw 90 that gives (-1, 0, 0),
        // facing west.
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // Right is forward turned by a quarter turn; at yaw 0 it is (-1, 0, 0).
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 from = feet.add(fwd.scale(v[0])).add(right.scale(v[1])).add(0, v[2], 0);
        Vec3 at = feet.add(fwd.scale(v[3])).add(right.scale(v[4])).add(0, v[5], 0);
        Vec3 look = at.subtract(from);
        // This inverts the forward formula above, so a look along +Z gives yaw 0.
        float camYaw = (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
        // Pitch is negated because Minecraft's positive pitch looks down; a look-at point above
        // the camera gives a negative pitch.
        float camPitch = (float) (-Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        return new ForgeCamera.Shot(from, camYaw, camPitch);
    }

    /**
     * Eases from the {@code a} offsets to the {@code b} offsets over {@code [t0, t1]}; returns
     * {@code [fwd, right, up]} for the camera followed by the same for its look-at point.
     */
    private static float[] shotAt(float s, int t0, int t1,
                                  float af, float ar, float au, float bf, float br, float bu,
                                  float atAf, float atAr, float atAu, float atBf, float atBr, float atBu) {
        // Normalises s into [t0, t1] as k; the smootherstep below assumes k lies in 0..1.
        float k = CaseTimeline.span(s, t0, t1);
        // smootherstep
        k = k * k * k * (k * (k * 6 - 15) + 10);
        return new float[]{Mth.lerp(k, af, bf), Mth.lerp(k, ar, br), Mth.lerp(k, au, bu),
                Mth.lerp(k, atAf, atBf), Mth.lerp(k, atAr, atBr), Mth.lerp(k, atAu, atBu)};
    }

    /** Zeroes the local player's movement and jump input while a scene plays. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's input is cleared; input events for other entities pass through
        // untouched.
        if (!playing() || event.getEntity() != Minecraft.getInstance().player) return;
        var in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        // The key flags are cleared as well as the impulses, because other code may read either of
        // them.
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
    }

    /** Letterbox bars, each a ninth of the screen height, while a scene plays. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (!playing()) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Integer division; a 240-high GUI gives 26-pixel bars.
        int bar = h / 9;
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
    }
}
