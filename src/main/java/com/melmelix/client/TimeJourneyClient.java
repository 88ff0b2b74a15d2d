package com.melmelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/// client state for the Journey through Time: whether it runs and how
/// far into it the player is. the overlay, the camera, the fov, the
/// sounds and the input lock are all derived from these few numbers.
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TimeJourneyClient {

    private TimeJourneyClient() {
    }

    private static boolean active;
    private static int ticks;
    private static int length;
    private static float yaw0;

    /// run length in ticks for l > 0, stop otherwise
    public static void set(int l) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (l > 0 && p != null) {
            active = true;
            ticks = 0;
            length = l;
            yaw0 = p.getYRot();
            /// opening cue: a sonic boom, then the portal
            cue(SoundEvents.WARDEN_SONIC_BOOM, 0.6F, 0.8F);
            cue(SoundEvents.PORTAL_TRAVEL, 1.6F, 0.25F);
        } else {
            /// closing cue, only if a run was actually going
            if (active) cue(SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.8F);
            active = false;
        }
    }

    public static boolean active() {
        return active && Minecraft.getInstance().player != null;
    }

    /// fractional tick, monotone across frames for schedules, smooth
    /// within a frame for motion; never past the run length
    public static float time(float partial) {
        // Clamping to length keeps every schedule on its final frame while the run lingers past
        // its end.
        return Math.min(ticks + partial, length);
    }

    public static float yaw0() {
        return yaw0;
    }

    /// piece layout: nine pieces alternating tunnel and world. even
    /// pieces are tunnels, odd pieces are worlds, one per era in order
    public static final int PIECES = 9;
    public static final int END = 0;
    public static final int NUKE = 1;
    public static final int DINO = 2;
    public static final int HOLE = 3;

    private static final int TUN = 36;

    /// piece boundaries, starting at 0 and growing by tunnel plus world
    /// each step; world and tunnel counts come from the piece index
    public static int start(int i) {
        // Tunnels sit at even indices, so piece i is preceded by (i+1)/2 tunnels and i/2 worlds;
        // for example start(3) = 2*36 + 1*110 = 182 and start(8) = 4*36 + 4*110 = 584.
        int tunnels = (i + 1) / 2;

        int worlds = i / 2;
        return tunnels * TUN + worlds * 110;
    }

    /**
     * A t before 0 returns piece 0 and any t at or past start(8) returns the last piece, so every
     * time maps to a valid piece.
     */
    public static int piece(float t) {
        for (int i = 0; i < PIECES - 1; i++)
            if (t < start(i + 1)) return i;
        return PIECES - 1;
    }

    public static boolean tunnel(int piece) {
        return piece % 2 == 0;
    }

    /// era that world piece p is running
    public static int era(int p) {
        // Only meaningful for odd pieces: 1, 3, 5, 7 map to eras 0 to 3, which match END, NUKE,
        // DINO and HOLE.
        return (p - 1) / 2;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!active) {
            return;
        }
        /// stop once the player or level is gone, or the run has gone
        /// three seconds past its length
        if (mc.player == null || mc.level == null || ticks > length + 60) {
            active = false;
            return;
        }
        ticks++;
        // Sounds are keyed to whole ticks, so each cue fires once per matching tick and never from
        // a frame's fractional time.
        sounds(ticks);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        active = false;
    }

    /// plays a sound as a non-positional UI sound
    private static void cue(SoundEvent s, float pitch, float vol) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
    }

    private static void sounds(int t) {
        int p = piece(t);
        // lt is the tick within the current piece, which counts from 0 at the piece's start.
        int lt = t - start(p);
        if (tunnel(p)) {
            if (lt == 0) {
                cue(SoundEvents.PORTAL_TRAVEL, 1.5F + p * 0.05F, 0.22F);
                cue(SoundEvents.BEACON_POWER_SELECT, 0.6F, 0.7F);
            }
            // lt / 40 is integer division, so the resonance pitch rises in steps of 1 every 40
            // ticks rather than smoothly.
            if (lt % 6 == 0) cue(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F + lt / 40.0F, 0.6F);
            /// the last tunnel ends on a mirror cue
            if (p == 8 && lt == 30) cue(SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.6F, 1.0F);
            return;
        }
        int era = era(p);
        if (lt == 0)
            /// arrival cue for every world
            cue(SoundEvents.ZOMBIE_VILLAGER_CURE, 0.5F, 0.35F);
        switch (era) {
            case END -> {
                if (lt % 18 == 4) cue(SoundEvents.GENERIC_EXPLODE.value(), 0.5F + (lt % 3) * 0.1F, 0.7F);
                if (lt % 9 == 0) cue(SoundEvents.BEACON_ACTIVATE, 1.6F + (lt % 4) * 0.1F, 0.35F);
                if (lt == 2 || lt == 60) cue(SoundEvents.WITHER_SPAWN, 0.5F, 0.5F);
                if (lt % 24 == 10) cue(SoundEvents.LAVA_AMBIENT, 0.6F, 1.0F);
            }
            case NUKE -> {
                /// each strike: a launch at its start, the blast 22
                /// ticks later
                for (float[] s : TimeJourneyRenderer.STRIKES) {
                    // STRIKES entries hold the launch tick in element 0; a strike starting later
                    // than 88 ticks before the world ends would never reach its blast.
                    int rise = (int) s[0];

                    if (lt == rise) cue(SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.5F, 0.6F);
                    if (lt == rise + 22) {
                        cue(SoundEvents.GENERIC_EXPLODE.value(), 0.4F, 1.0F);
                        cue(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.8F);
                    }
                }
            }
            case DINO -> {
                if (lt == 4 || lt == 50) cue(SoundEvents.RAVAGER_ROAR, 0.55F, 0.6F);
                if (lt == 24) cue(SoundEvents.ENDER_DRAGON_GROWL, 0.5F, 0.35F);
                // With step 8, the rumble fires from tick 8 up to tick 72, so volume grows from
                // 0.4 up to about 0.98 and never reaches 1.0.
                if (lt >= 8 && lt < 10 + 64 && lt % 8 == 0)
                    /// rumble that grows louder towards the impact
                    cue(SoundEvents.FIRECHARGE_USE, 0.5F, 0.4F + 0.6F * (lt - 8) / 66);
                if (lt == 74) {
                    cue(SoundEvents.GENERIC_EXPLODE.value(), 0.3F, 1.0F);
                    cue(SoundEvents.WARDEN_SONIC_BOOM, 0.5F, 1.0F);
                }
                if (lt == 84) cue(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4F, 1.0F);
            }
            case HOLE -> {
                if (lt % 20 == 0) cue(SoundEvents.WARDEN_HEARTBEAT, 0.5F, 1.0F);
                if (lt % 30 == 6) cue(SoundEvents.PORTAL_AMBIENT, 0.5F, 0.6F);
                if (lt % 40 == 12) cue(SoundEvents.BEACON_AMBIENT, 0.5F, 1.0F);
                // This fires at lt 90, which is 20 ticks before the 110-tick world ends.
                if (lt == 300 - 210) cue(SoundEvents.WARDEN_SONIC_CHARGE, 0.5F, 1.0F);
            }
        }
    }

    /// no attacking, using or picking while the journey runs
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        if (active()) {
            e.setSwingHand(false);
            e.setCanceled(true);
        }
    }

    /// the player cannot move while the journey runs: every input axis
    /// is zeroed here
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        if (!active()) return;
        Input in = e.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /// while the journey runs only its own overlay and the chat are
    /// drawn; every other gui layer is cancelled
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre e) {
        // Only the journey overlay and chat survive; adding another permitted layer needs another
        // name check here.
        if (active() && !e.getName().equals(TimeJourneyOverlay.ID) && !e.getName().equals(VanillaGuiLayers.CHAT))
            e.setCanceled(true);
    }

    /// roll and pitch keyed to the pieces: a swinging lean through the
    /// tunnels, a handheld drift on the worlds. runs at lowest priority
    /// so it applies after other camera modifiers
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        if (!active()) return;
        // In low performance mode the camera is left untouched entirely, while the fov below is
        // only halved.
        if (LowPerf.on()) return;
        float t = time((float) e.getPartialTick());
        int p = piece(t);
        float lt = t - start(p);
        float roll = 0, pitch = 0;
        if (tunnel(p)) {
            /// smoothstep across the tunnel so the lean eases in and out
            float u = lt / TUN;
            // For example, u = 0.5 gives d = 0.5 and the peak lean of 38 degrees, while u = 0 and
            // u = 1 give no lean.
            float d = u * u * (3 - 2 * u);
            /// the lean alternates direction from tunnel to tunnel
            roll = ((p % 4 == 0) ? 1 : -1) * Mth.sin(d * (float) Math.PI) * 38;
            pitch = Mth.sin(lt * 0.4F) * 1.2F;
        } else {
            /// slow drift, stronger as the hole pulls
            float burst = TimeJourneyRenderer.hole(t);
            roll = Mth.sin(t * 0.055F) * 6 + Mth.sin(t * 0.13F) * 1.5F + burst * Mth.sin(t * 0.035F) * 14;
            pitch = Mth.sin(t * 0.047F) * 2 * (1 + burst);
            float[] f = TimeJourneyRenderer.flash(t);
            /// flashes shake the camera with a fast jitter scaled by
            /// their strength
            float jolt = f[3];
            roll += jolt * 4 * Mth.sin(t * 2.3F);
            pitch += jolt * 2 * Mth.sin(t * 3.1F);
        }
        e.setRoll(roll);
        // Roll replaces any earlier value but pitch is added to it, so the pitch offset sits on
        // top of the player's own look.
        e.setPitch(e.getPitch() + pitch);
    }

    /// widens the fov: a swell through each tunnel, and on the worlds a
    /// drifting reach as the hole pulls; halved in low performance mode
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov e) {
        if (!active()) return;
        float t = time((float) e.getPartialTick());
        int p = piece(t);
        float lt = t - start(p);
        double f = 1;
        if (tunnel(p)) {
            // At mid-tunnel (lt = 18) the fov is 1.4 times wider, easing back to 1 at both ends.
            f = 1 + 0.4 * Mth.sin((float) Math.PI * lt / TUN);
        } else {
            float burst = TimeJourneyRenderer.hole(t);
            f = 1 + burst * (0.22 + 0.18 * Mth.sin(t * 0.09F));
        }
        if (LowPerf.on()) f = 1 + (f - 1) * 0.5;
        // The cap of 160 degrees keeps stacked modifiers from widening the view without bound.
        e.setFOV(Math.min(160, e.getFOV() * f));
    }
}
