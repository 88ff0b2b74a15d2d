package com.melmelix.bureau.loom.client;

import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.loom.LoomFx;
import com.melmelix.bureau.loom.LoomPlan;
import com.melmelix.bureau.loom.LoomSpace;
import com.melmelix.cinema.client.SceneCamClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The Loom's client-side ambience: a looping hum and choir, the flare sound, and the title card
 * shown while the player stands on the platform. Loops are {@link AbstractTickableSoundInstance}s
 * so their volume can follow the player every tick.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LoomAmbience {

    private static Loop hum;
    private static Loop choir;
    private static float title;

    private LoomAmbience() {}

    /**
     * Starts at Long.MIN_VALUE so the first flare always plays.
     */
    private static long lastFlareTick = Long.MIN_VALUE;

    /** Is the player in the Bureau level at all? */
    static boolean here(Minecraft mc) {
        return mc.level != null && mc.player != null && Bureau.isLevel(mc.level);
    }

    /** 0..1 closeness to the Loom, 1 within `near` blocks, 0 at `far` blocks. */
    static float nearness(Minecraft mc, double near, double far) {
        double d = LoomPlan.distanceToLoom(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // Linear falloff, e.g. near 80, far 1000, distance 540 gives 0.5. Assumes far is greater
        // than near.
        return (float) Mth.clamp(1.0 - (d - near) / (far - near), 0, 1);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc)) { title = 0; return; }

        // hum and choir start within range of the Loom or inside its space
        if (nearness(mc, 0, 1100) > 0f
                || LoomSpace.at(mc.player.getX(),
                    mc.player.getY(), mc.player.getZ()) > 0.05f) {
            // A loop is recreated when missing, stopped, or dropped by the sound manager, so a
            // restart resumes within one tick.
            if (hum == null || hum.isStopped() || !mc.getSoundManager().isActive(hum)) {
                hum = new Loop(LoomPlan.HUM.get(), 0);
                mc.getSoundManager().play(hum);
            }
            if (choir == null || choir.isStopped() || !mc.getSoundManager().isActive(choir)) {
                choir = new Loop(LoomPlan.CHOIR.get(), 1);
                mc.getSoundManager().play(choir);
            }
        }

        // the flare sound plays once per flare start, within range
        long t = mc.level.getGameTime();
        // lastFlareTick keeps the flare from playing twice if its start tick is seen again.
        if (LoomFx.flareStarts(t) && t != lastFlareTick && nearness(mc, 0, 1500) > 0f) {
            lastFlareTick = t;
            mc.level.playLocalSound(0.5, 76.5, -82619.5,
                    LoomPlan.FLARE.get(), SoundSource.AMBIENT, 1f, 1f, false);
        }

        // the title card fades in while on the platform with no screen open
        boolean on = LoomPlan.onPlatform(mc.player) && mc.screen == null;
        // Fade in over 40 ticks, out over 20.
        title = Mth.clamp(title + (on ? 0.025f : -0.05f), 0, 1);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (hum != null) hum.kill();
        if (choir != null) choir.kill();
        // Nulling the loops makes the next tick in range create fresh instances.
        hum = choir = null;
        title = 0;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (title <= 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        float a = title * title * (3f - 2f * title); // smooth-step the fade
        // Alpha is kept at 4 or more; text drawn with very low alpha may render fully opaque.
        int alpha = Math.max(4, (int) (a * 200));
        int w = g.guiWidth(), h = g.guiHeight();

        Component name = Component.translatable("title.melmelix.temporal_loom");
        Component line = Component.translatable("title.melmelix.temporal_loom.line");
        // The title rises 6 pixels as it fades in.
        int y = (int) (h * 0.70f) + (int) ((1f - a) * 6);
        g.pose().pushPose();
        g.pose().translate(w / 2f, y, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawCenteredString(mc.font, name, 0, 0, (alpha << 24) | 0xF2D9A0);
        g.pose().popPose();
        int lw = Math.min(w / 3, 120);
        g.fill(w / 2 - lw, y + 16, w / 2 + lw, y + 17, (Math.max(4, alpha / 2) << 24) | 0xC9A86A);
        g.drawCenteredString(mc.font, line, w / 2, y + 21,
                (Math.max(4, alpha * 3 / 4) << 24) | 0xD8CFC0);
    }

    /** A fading ambient loop — kind 0 is the hum, 1 the choir. */
    static final class Loop extends AbstractTickableSoundInstance {
        private final int kind;
        private float level;
        private boolean dead;

        Loop(SoundEvent event, int kind) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.kind = kind;
            this.looping = true;
            this.delay = 0;
            this.relative = true; // plays at the listener
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts near silent and ramps up in tick, avoiding a pop.
            this.volume = 0.001f;
        }

        void kill() { dead = true; }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            float want = 0f;
            if (!dead && here(mc)) {
                float flare = LoomFx.flare(mc.level.getGameTime(), 0f);
                float space = LoomSpace.at(mc.player.getX(), mc.player.getY(), mc.player.getZ());
                if (kind == 0) {
                    // the hum: near the Loom or inside its space, swelling with the flare
                    want = Math.max(0.55f * nearness(mc, 80, 1000), 0.20f * space);
                    want *= 1f + 0.3f * flare;
                } else {
                    // the choir: closer range, louder on the platform
                    want = 0.5f * nearness(mc, 100, 520)
                            + (LoomPlan.onPlatform(mc.player) ? 0.2f : 0f);
                    want *= 1f + 0.5f * flare;
                }
                // duck under a playing cinematic
                if (SceneCamClient.playing()) want *= 0.7f;
            }
            // Eases 4% of the gap per tick, so volume settles over about a hundred ticks rather
            // than jumping.
            level += (want - level) * 0.04f;
            volume = Math.max(0.001f, level);
            // Stops only once faded below 0.01 after it was killed or is no longer wanted; the
            // onTick handler then recreates it if needed.
            if ((dead || want <= 0f) && level < 0.01f) stop();
        }
    }
}
