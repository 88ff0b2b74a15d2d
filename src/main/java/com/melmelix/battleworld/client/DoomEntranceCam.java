/*
 * Drives a client-side cinematic while a living Doom near Battleworld.DOOM_AT holds pose 5, 6 or
 * 7. Each client tick, onTick scans for such an entity, stores it in the shared static doom field
 * and latches skipped when the sneak key is down. playing() then gates the camera shot, the
 * movement freeze, the HUD cancel and the letterbox overlay together. shot builds a position and
 * aim per pose from Doom's pose age, and look turns that into yaw and pitch. Leaving the
 * Battleworld level clears both fields.
 */
package com.melmelix.battleworld.client;

import com.melmelix.battleworld.Battleworld;
import com.melmelix.battleworld.DoomEntity;
import com.melmelix.client.ForgeCamera;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/**
 * Cinematic camera for Doom's entrance poses (5, 6 and 7). While it plays, the player's
 * movement is frozen, the HUD is hidden and letterbox bars are drawn; SHIFT skips it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DoomEntranceCam {

    /**
     * The Doom currently in an entrance pose, refreshed every client tick; null when none is found
     * within 64 blocks of DOOM_AT or when the client is outside the Battleworld level.
     */
    private static DoomEntity doom;
    /** Latched while Doom is posing — SHIFT skips the scene until he stops. */
    private static boolean skipped;

    private DoomEntranceCam() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Battleworld.isLevel(mc.level)) {
            doom = null;
            skipped = false;
            return;
        }
        DoomEntity found = null;
        // The query box is the single point DOOM_AT grown by 64 on every axis, so only Doom
        // entities near his home spot count, and the predicate drops dead ones.
        List<DoomEntity> near = mc.level.getEntitiesOfClass(DoomEntity.class,
                new AABB(Battleworld.DOOM_AT, Battleworld.DOOM_AT).inflate(64),
                LivingEntity::isAlive);
        // The first entity in an entrance pose wins, and any others in the list are ignored.
        for (DoomEntity d : near) {
            int p = d.poseId();
            // Only the entrance poses drive the camera.
            if (p == 5 || p == 6 || p == 7) { found = d; break; }
        }
        if (found == null) {
            skipped = false;          // no posing Doom nearby re-arms the skip
        } else if (mc.options.keyShift.isDown()) {
            skipped = true;
        }
        doom = found;
    }

    /**
     * Stays true after a skip, unlike playing(), which also requires the scene not to be skipped.
     */
    public static boolean watching() {
        return doom != null && doom.isAlive();
    }

    public static boolean playing() {
        return doom != null && !skipped && doom.isAlive();
    }

    /** Position + aim, or null when there is nothing to show. */
    public static ForgeCamera.Shot shot(float partial) {
        if (!playing()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        DoomEntity d = doom;
        Vec3 home = Battleworld.DOOM_AT;

        // The horizontal way to the player, so the camera stands on the player's side.
        Vec3 toMe = mc.player.position().subtract(home).multiply(1, 0, 1);
        // If the player stands within 0.01 blocks of DOOM_AT horizontally, normalizing would
        // divide by nearly zero, so a fixed +Z direction is used instead.
        toMe = toMe.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : toMe.normalize();
        // side is toMe turned 90 degrees about the vertical axis, and the negative scales below
        // shift the camera off the line between Doom and the player.
        Vec3 side = new Vec3(-toMe.z, 0, toMe.x);

        float t = d.poseAge(partial);
        Vec3 doomAt = d.getPosition(partial);

        switch (d.poseId()) {
            case 5 -> {     // slow push in, aimed at Doom himself
                // Example: at t = 22 the clamp gives 0.5 and smooth keeps 0.5, so the camera sits
                // 6.75 blocks toward the player, 2.8 to the side and 0.6 up. A shake amount of 0
                // leaves it steady.
                float k = smooth(Mth.clamp(t / 44f, 0f, 1f));
                Vec3 from = home.add(toMe.scale(Mth.lerp(k, 8.5, 5.0)))
                        .add(side.scale(Mth.lerp(k, -3.4, -2.2)))
                        .add(0, Mth.lerp(k, 0.5, 0.7), 0);
                Vec3 at = doomAt.add(0, 0.9f, 0);
                return look(shake(from, t, 0f), at);
            }
            case 6 -> {     // close shot with a short jolt at the start
                float k = smooth(Mth.clamp(t / 34f, 0f, 1f));
                Vec3 from = home.add(toMe.scale(Mth.lerp(k, 3.0, 2.4)))
                        .add(side.scale(Mth.lerp(k, -1.5, -1.2)))
                        .add(0, 0.55, 0);
                Vec3 at = home.add(0, 0.85, 0);
                // The jolt fades linearly from 0.18 at t = 0 to 0 at t = 8 (0.09 at t = 4), and
                // after that shake returns the position unchanged.
                float jolt = t < 8f ? 0.18f * (1f - t / 8f) : 0f;
                return look(shake(from, t, jolt), at);
            }
            // Reached for pose 7, and for any id other than 5 or 6 the entity reports by the time
            // the shot is built.
            default -> {    // eases from the close shot back into the player's own view
                float k = smooth(Mth.clamp(t / 16f, 0f, 1f));
                Vec3 close = home.add(toMe.scale(2.4)).add(side.scale(-1.2)).add(0, 0.55, 0);
                Vec3 closeAt = home.add(0, Mth.lerp(k, 0.85, 1.6), 0);
                Vec3 eye = mc.player.getEyePosition(partial);
                Vec3 eyeAt = eye.add(mc.player.getViewVector(partial).scale(4));
                // At k = 1 the camera sits at the player's eyes and aims 4 blocks along their
                // view, so the end of the blend lines up with the player's own view.
                return look(close.lerp(eye, k), closeAt.lerp(eyeAt, k));
            }
        }
    }

    /**
     * Three sines of different frequencies give an offset of up to amount blocks on each axis.
     */
    private static Vec3 shake(Vec3 p, float t, float amount) {
        if (amount <= 0f) return p;
        return p.add(Mth.sin(t * 3.1f) * amount, Mth.sin(t * 2.3f + 1f) * amount, Mth.sin(t * 2.7f + 2f) * amount);
    }

    private static float smooth(float k) {
        // Smoothstep maps 0..1 onto 0..1 with zero slope at both ends, so 0.25 becomes 0.15625.
        return k * k * (3 - 2 * k);
    }

    private static ForgeCamera.Shot look(Vec3 from, Vec3 at) {
        Vec3 d = at.subtract(from);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // atan2(-x, z) gives 0 when looking along +Z and -90 along +X. Pitch comes out negative
        // when the target is above the camera.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * (180f / (float) Math.PI));
        float pitch = (float) (-Mth.atan2(d.y, h) * (180f / (float) Math.PI));
        return new ForgeCamera.Shot(from, yaw, pitch);
    }

    // ---- freeze the player's movement -----------------------------------

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!playing()) return;
        // Only the local player's input is zeroed, and both the analog impulses and the key flags
        // are cleared so that neither can move the player.
        if (event.getEntity() != Minecraft.getInstance().player) return;

        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
    }

    // ---- HUD -------------------------------------------------------------

    /** Hides every HUD layer while the scene plays. */
    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (playing()) event.setCanceled(true);
    }

    /** Letterbox bars and the skip hint. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (!playing()) return;

        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Each bar is a ninth of the GUI height, so 40 pixels on a 360-high GUI. The hint is
        // right-aligned 6 pixels from the edge and centred in the bottom bar, assuming the font is
        // 8 pixels tall.
        int bar = h / 9;

        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
        Component hint = Component.translatable(
                "hud.melmelix.doom_entrance.skip");
        g.drawString(mc.font, hint, w - mc.font.width(hint) - 6,
                h - bar + (bar - 8) / 2, 0xFF7A7A7A, false);
    }
}
