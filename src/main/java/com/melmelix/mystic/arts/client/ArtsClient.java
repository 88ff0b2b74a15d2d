package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticRegistry;
import com.melmelix.mystic.arts.ArtsNet;
import com.melmelix.mystic.client.GestureInputHandler;
import com.melmelix.mystic.client.MysticClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side event handlers for the arts: cast effects, sword and whip input, and the whip HUD.
 *
 * <p>The effects themselves live in {@link ArtsFx}; the arm animation lives in {@link CastAnim}.
 */
public final class ArtsClient {

    // Attack swings the sword while it is out, otherwise lashes the whip.
    private static final int SWING_GAP = 10;
    /**
     * Starting 100 ticks in the past lets the first swing and lash pass their gap checks at once.
     */
    private static long lastSwing = -100L;
    private static int swingCount;
    private static long lastLash = -100L;
    /** Consecutive ticks the use key has been held; reset once it is released. */
    private static int useTicks;
    /** Whether the current use press already sent its whip lash; re-armed on every key-up. */
    private static boolean whipPressed;
    /** Use-ticks to wait in stance before a tug is sent. */
    private static final int TUG_HOLD = 6;

    private ArtsClient() {}

    /** MOD bus: cast-effect hooks, the portal renderer and the player layer. */

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Mod {
        private Mod() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            MysticClientHooks.add(new MysticClientHooks.Listener() {
                @Override public void stance(Player p, boolean on)        { ArtsFx.stance(p, on); }
                @Override public void gesture(Player p, int g, int i)      { ArtsFx.gesture(p, g, i); }
                @Override public void fizzle(Player p)                    { ArtsFx.fizzle(p); }
                @Override public void complete(Player p, String spell)     { ArtsFx.complete(p, spell); }
                // The seed is received but not passed on to ArtsFx.released.
                @Override public void released(Player p, String spell, long seed) {
                    ArtsFx.released(p, spell);
                }
                @Override
                public void portalTrace(Player caster, Vec3 centre, float yaw, int castTicks, long seed) {
                    ArtsFx.portalTrace(caster, centre, yaw, castTicks, seed);
                }
            });
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(
                    MysticRegistry.SLING_PORTAL.get(), com.melmelix.mystic.arts.client.portal.SlingPortalRenderer::new);
        }

        /** Adds the arts layer to every player renderer. */
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (var skin : event.getSkins())
                if (event.getSkin(skin) instanceof PlayerRenderer renderer)
                    renderer.addLayer(new ArtsLayer(renderer));
        }
    }

    /** GAME bus: ticking, input, render hooks and the whip HUD. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            ArtsFx.tick();
            ShieldFx.holdLocal();
            com.melmelix.mystic.arts.client.portal.SlingPortalRenderer.tick();
            com.melmelix.mystic.arts.client.portal.VistaClient.tick();
            com.melmelix.mystic.arts.client.portal.SceneClient.tick();
            Minecraft mc = Minecraft.getInstance();
            // Holding attack keeps swinging or lashing, but only with no screen open.
            if (mc.player != null && mc.screen == null && mc.options.keyAttack.isDown()) {
                trySwing(mc.player);
                tryLash(mc.player);
            }
            useHeld(mc);
        }

        /**
         * Freezes the local player's movement while {@link ShieldFx} holds the input. The event
         * fires after the input is built but before it is used, so zeroing it here stops the move.
         */
        @SubscribeEvent
        public static void input(MovementInputUpdateEvent event) {
            // Only the local player's input is cleared, and only while ShieldFx holds it.
            if (event.getEntity() != Minecraft.getInstance().player || !ShieldFx.inputHeld()) return;
            Input in = event.getInput();
            in.forwardImpulse = 0.0F;
            in.leftImpulse = 0.0F;
            in.up = false;
            in.down = false;
            in.left = false;
            in.right = false;
            in.jumping = false;
        }

        /**
         * Holding use while the bands hold (and the whip is not ready) sends a repeated tug; in
         * stance the tug waits {@link #TUG_HOLD} ticks and only fires if the gesture input gives way.
         */
        private static void useHeld(Minecraft mc) {
            LocalPlayer p = mc.player;
            boolean held = p != null && mc.screen == null && mc.options.keyUse.isDown() && !p.isSpectator();
            // useTicks counts only uninterrupted holds; opening a screen or releasing the key
            // starts it over at zero.
            useTicks = held ? useTicks + 1 : 0;
            // whipPressed re-arms on any key-up, even with a screen open, so the next press can
            // lash again.
            if (!mc.options.keyUse.isDown()) whipPressed = false;

            boolean whip = held && whipReady(p) && !p.isShiftKeyDown();
            // The tug is for the bands only; a ready whip takes the use key instead, unless shift
            // is held.
            if (!held || whip || !CrimsonFx.holding(p.getId())) return;
            boolean stance = Mystic.stance(p);
            // In stance the use key belongs to gesture input, so the tug waits TUG_HOLD ticks and
            // then only fires if the gesture handler agrees to give way.
            if (stance && (useTicks < TUG_HOLD || !GestureInputHandler.abandonForTug())) return;
            // re-sent every few ticks while held
            if (useTicks % 3 != 0 && useTicks != (stance ? TUG_HOLD : 1)) return;
            PacketDistributor.sendToServer(new ArtsNet.Lash(4));
        }

        @SubscribeEvent
        public static void frame(RenderFrameEvent.Pre event) {
            com.melmelix.world.seamless.client.SeamlessClient.frameStart(
                    event.getPartialTick().getGameTimeDeltaPartialTick(true));
            com.melmelix.mystic.arts.client.portal.SceneClient.onFrame(
                    event.getPartialTick().getGameTimeDeltaPartialTick(true));
        }

        @SubscribeEvent
        public static void stage(RenderLevelStageEvent event) {
            ArtsFx.onStage(event);
        }

        /**
         * Captures each pass's final FOV: the configured-FOV pass is the world, the other the hand.
         * LOWEST so every modifier has settled before we read it.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void fov(ViewportEvent.ComputeFov event) {
            // The configured-FOV pass is the world view; any other pass is taken as the hand.
            if (event.usedConfiguredFov()) HandAnchors.worldFov = event.getFOV();
            else HandAnchors.handFov = event.getFOV();
        }

        @SubscribeEvent
        public static void hand(RenderHandEvent event) {
            FirstPersonArms.onHand(event);
        }

        /**
         * The attack key is a sword stroke while the sword is ready, and a lash while the whip is
         * ready; the vanilla attack and hand swing are cancelled in both cases.
         */
        @SubscribeEvent
        public static void click(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            if (!event.isAttack() || p == null) return;
            // The sword is checked first, so with both out the attack is always a sword stroke.
            if (swordReady(p)) {
                event.setCanceled(true);
                event.setSwingHand(false); // the sword's own move replaces the vanilla swing
                trySwing(p);
            } else if (ArtsClient.whipReady(p)) {
                event.setCanceled(true);
                event.setSwingHand(false);
                ArtsClient.tryLash(p);
            }
        }

        /**
         * The use key: swallowed while the bands hold outside stance, and turned into one whip
         * lash per press while the whip is ready.
         */
        @SubscribeEvent
        public static void use(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // Outside stance the bands swallow the use key so no item is used while they hold;
            // shift lets the vanilla use through.
            if (event.isUseItem() && !event.isCanceled() && p != null && !p.isShiftKeyDown() && !whipReady(p)
                    && !Mystic.stance(p) && CrimsonFx.holding(p.getId())) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            if (event.isUseItem() && !event.isCanceled() && p != null) {
                if (whipReady(p) && !p.isShiftKeyDown()) {
                    event.setCanceled(true);
                    event.setSwingHand(false);
                    // The key-triggered event repeats while held, so this flag keeps it to one
                    // Lash(1) per press.
                    if (!whipPressed) { // one lash per press, however long the button is held
                        whipPressed = true;
                        PacketDistributor.sendToServer(new ArtsNet.Lash(1));
                    }
                }
            }
        }

        /**
         * Whip durability bar under the crosshair; below about a third it flickers.
         */
        @SubscribeEvent
        public static void gui(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            if (p == null || mc.options.hideGui || p.isSpectator()) return;
            float d = ArtsFx.whipDurability(p);
            if (d < 0) return; // no durability to show
            float now = CastAnim.now();
            // Below 0.34 the bar is drawn only while the flicker value is at least 0.9, so it
            // blinks out.
            if (d < 0.34f && WhipHeldFx.flicker(d, now, 0) < 0.9f) return;
            GuiGraphics g = event.getGuiGraphics();
            int w = 26, cx = g.guiWidth() / 2, y = g.guiHeight() / 2 + 12, x = cx - w / 2;
            // The fill is at least one pixel, so a nearly empty whip still shows a sliver; with d
            // = 0.5 it is 13 of 26.
            int fill = Math.max(1, Math.round(w * d));
            // The colour ramp runs from 0.35 when empty to 0.80 when full.
            float[] rgb = ArtsDraw.ramp(0.35f + d * 0.45f);
            // Alpha 0xE0 is fixed; each channel is scaled from 0-1 to 0-255 and packed as ARGB.
            int col = 0xE0000000
                    | ((int) (rgb[0] * 255) << 16)
                    | ((int) (rgb[1] * 255) << 8)
                    | (int) (rgb[2] * 255);
            // The backing strip is one pixel larger on each side and one taller than the two-pixel
            // bar.
            g.fill(x - 1, y - 1, x + w + 1, y + 3, 0x70000000);
            g.fill(x, y, x + fill, y + 2, col);
        }
    }

    /** True while this player's bands are out. */
    public static boolean bandsHolding(Player p) {
        return p != null && CrimsonFx.holding(p.getId());
    }

    /** True when a left-click strikes with the sword instead of the vanilla attack. */
    private static boolean swordReady(LocalPlayer p) {
        return ArtsFx.swordOut(p)
                && !Mystic.stance(p)
                && !p.isSpectator()
                && Mystic.ring(p);
    }

    private static void trySwing(LocalPlayer p) {
        if (!swordReady(p)) return;
        long now = p.level().getGameTime();
        // A negative index means no move is available at this tick, so nothing is sent or
        // animated.
        int index = SwordMoves.next(now);
        if (index < 0) return;
        // lastSwing drives ownSwingShown, which treats the swing as visible for 8 ticks after
        // this.
        lastSwing = now;
        swingCount++;
        CastAnim.swing(p, index);
        com.melmelix.mystic.arts.client.SwordFx s = ArtsFx.SWORDS.get(p.getId());
        if (s != null) s.swing(CastAnim.now(), index);
        PacketDistributor.sendToServer(new ArtsNet.Swing(index));
    }

    /** True when the whip is out and takes the attack and use keys. */
    private static boolean whipReady(LocalPlayer p) {
        return ArtsFx.whipOut(p)
                && !ArtsFx.swordOut(p) // the sword takes precedence
                && !Mystic.stance(p)
                && !p.isSpectator()
                && Mystic.ring(p);
    }

    private static void tryLash(LocalPlayer p) {
        if (!whipReady(p)) return;
        long now = p.level().getGameTime();
        // Lashes are throttled to one every 3 game ticks, since holding attack calls this every
        // tick.
        if (now >= lastLash && now - lastLash < 3L) return;
        lastLash = now;
        PacketDistributor.sendToServer(new ArtsNet.Lash(0));
    }

    /** True while the local player's own sword swing is still showing. */
    static boolean ownSwingShown(Player p) {
        return p == net.minecraft.client.Minecraft.getInstance().player
                && p.level().getGameTime() - lastSwing < 8L;
    }
}
