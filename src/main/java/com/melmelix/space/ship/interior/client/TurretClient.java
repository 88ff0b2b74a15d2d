package com.melmelix.space.ship.interior.client;

import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.InteriorNetwork;
import com.melmelix.space.ship.interior.ShipStations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of ship gunnery: swallow the clicks while the player is manning a turret
 * (so left/right don't break or place blocks from the seat), send the trigger state, and draw
 * the gunsight.
 *
 * The sight is screen-space GUI drawn at {@link RenderGuiEvent}. It honors the station's arc
 * ({@link ShipStations#inArc}): it recolors and an off-arc bar appears when the look direction
 * leaves the gun's field of fire.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TurretClient {
    /** Trigger state last announced to the server (edges only -- steady state needs no traffic). */
    private static boolean sent;
    /** Eased 0..1 weights for the trigger and for the sight's visibility, with last tick's values. */
    private static float firing, firingO;
    private static float shown, shownO;

    /** Last-manned turret index, kept through the fade. */
    private static int turret = -1;

    private TurretClient() {
    }

    /** Index of the turret the local player mans, or -1. */
    public static int manned() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? -1 : ShipStations.turretOf(p);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        firingO = firing;
        shownO = shown;
        int t = manned();
        // While a screen is open the trigger counts as released.
        boolean down = t >= 0 && mc.screen == null && mc.options.keyAttack.isDown();
        // Only changes are sent; with no connection the state resets so the next connection begins
        // released.
        if (down != sent && mc.getConnection() != null) {
            sent = down;
            PacketDistributor.sendToServer(new InteriorNetwork.Trigger(down));
        } else if (mc.getConnection() == null) {
            sent = false; // a fresh connection starts unkeyed
        }
        // The index is not cleared when the player leaves the turret, so the sight can still name
        // it while fading out.
        if (t >= 0) turret = t;
        // Faster to wind up than to let go.
        firing = Mth.clamp(firing + (down ? 0.34F : -0.2F), 0, 1);
        shown = Mth.clamp(shown + (t >= 0 ? 0.14F : -0.2F), 0, 1);
    }

    /** LMB/RMB never reach the block world while gunning. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Runs at high priority so the click is canceled before normal handlers act on it.
        if (manned() >= 0 && (event.isAttack() || event.isUseItem())) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Players manning a turret are not drawn. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (event.getEntity() instanceof Player p && ShipStations.turretOf(p) >= 0) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (manned() >= 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float show = Mth.lerp(partial, shownO, shown);
        LocalPlayer p = mc.player;
        // The sight is drawn only in first person with the HUD visible and a visible fade amount.
        if (show <= 0.02F || p == null || mc.options.hideGui || !mc.options.getCameraType().isFirstPerson()) return;
        // Ease the fade's ends (smoothstep).
        show = show * show * (3F - 2F * show);
        int alpha = (int) (show * 235);
        // An alpha below 12 (show under about 0.05 after easing) is skipped as invisible.
        if (alpha < 12) return;

        GuiGraphics g = event.getGuiGraphics();
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        float fire = Mth.lerp(partial, firingO, firing);

        // Whether the look direction is outside the manned turret's arc.
        boolean blocked = false;
        ShipStations.Turret t = null;
        if (p.getVehicle() instanceof SpaceshipEntity ship && turret >= 0) {
            t = ShipStations.turret(ship.tier(), turret);
            Vec3 look = p.getViewVector(partial);
            blocked = t != null && !ShipStations.inArc(ship, turret, look);
        }
        int col = blocked ? 0xFFB040 : 0x6FE8FF;
        // ARGB: the eased alpha goes in the top byte over the 24-bit color.
        int c = alpha << 24 | col;
        // Secondary marks use 60% of the main alpha.
        int dim = (alpha * 3 / 5) << 24 | col;

        // The bracket radius shrinks from 13 to 9 pixels at full fire.
        int r = 13 - Math.round(fire * 4); // the corners tighten while firing
        int len = 5;
        // Four corner brackets plus ticks to the left and right.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int x = cx + sx * r, y = cy + sy * r;
                // fill's far edge is exclusive, so +1 makes each 1-pixel line include its end
                // pixel.
                g.fill(Math.min(x, x - sx * len), y, Math.max(x, x - sx * len) + 1, y + 1, c);
                g.fill(x, Math.min(y, y - sy * len), x + 1, Math.max(y, y - sy * len) + 1, c);
            }
            // Side ticks left/right.
            for (int i = 1; i <= 3; i++) g.fill(cx + sx * (r + 6 + i * 7), cy - (i == 3 ? 3 : 1), cx + sx * (r + 6 + i * 7) + 1, cy + (i == 3 ? 4 : 2), dim);
        }
        if (blocked && t != null) {
            // Off-arc bar: above the sight for ventral turrets, below it otherwise.
            int y = t.ventral() ? cy - r - 6 : cy + r + 5;
            g.fill(cx - 12, y, cx + 13, y + 2, c);
        }

        // Turret name and hint underneath.
        Font font = mc.font;
        if (t != null) {
            Component name = Component.translatable("gui.melmelix.ship_turret." + t.id());
            // Text is placed below the brackets using r, so it follows the brackets as they
            // tighten.
            g.drawString(font, name, cx - font.width(name) / 2, cy + r + 14, c, false);
            Component hint = Component.translatable(blocked ? "gui.melmelix.ship_turret.blocked" : "gui.melmelix.ship_turret.hint");
            g.drawString(font, hint, cx - font.width(hint) / 2, cy + r + 25, dim, false);
        }
    }
}
