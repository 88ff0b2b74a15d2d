/*
 * Client-side seating behaviour for the table. While the local player rides a table seat, use-key
 * clicks become table action messages, the camera glides toward the seat's look point, and a key
 * hint is drawn on the HUD. seat() is the shared check each handler uses. The easing state is
 * keyed on the seat's entity id, so switching seats restarts the glide and leaving resets it. A
 * nested mod-bus subscriber registers the renderers for the seat, bot and poker table entities.
 */
package com.melmelix.knowhere.casino.table.client;

import com.melmelix.knowhere.casino.poker.client.PokerTableRenderer;
import com.melmelix.knowhere.casino.table.TableNetwork;
import com.melmelix.knowhere.casino.table.TableRegistry;
import com.melmelix.knowhere.casino.table.TableSeatEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class TableClient {
    private TableClient() {}

    public static TableSeatEntity seat() {
        var p = Minecraft.getInstance().player;
        // Null means no player or a vehicle that is not a table seat; callers treat null as not
        // seated.
        return p != null && p.getVehicle() instanceof TableSeatEntity s ? s : null;
    }

    // While seated with no screen open, use-key clicks are consumed on Pre and sent
    // to the table as action 9.
    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        var mc = Minecraft.getInstance();
        var s = seat();
        if (s != null && mc.screen == null) {
            // The loop drains every queued click this tick and sends one message per click, so the
            // vanilla use action never receives them.
            while (mc.options.keyUse.consumeClick())
                PacketDistributor.sendToServer(new TableNetwork.ActionMsg(s.table(), 9, List.of()));
        }
    }

    // Camera easing: once seated the view glides toward the seat's look point over EASE ticks
    // and then stays free-look.
    private static int easing = -1, easeTick;
    private static float fromYaw, fromPitch;
    private static int clock;

    private static final int EASE = 30;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        clock++;
        var p = Minecraft.getInstance().player;
        var s = seat();
        if (p == null || s == null) { easing = -1; return; }
        // A new seat id, including the first seat after -1, records the current view as the start
        // of the glide.
        if (easing != s.getId()) {
            easing = s.getId();
            easeTick = clock;
            fromYaw = p.getYRot();
            fromPitch = p.getXRot();
        }
        // k grows by 1/30 per tick: it is 0 on the first tick, 1 after 30 ticks, and about 1.03 on
        // the next tick, which ends easing.
        float k = (clock - easeTick) / (float) EASE;
        if (k > 1) return; // done; you own the camera again
        // Smoothstep makes k=0.25 become about 0.16 while 0.5 stays 0.5, so the turn starts and
        // ends slowly.
        k = k * k * (3 - 2 * k); // smoothstep
        var eye = p.getEyePosition();
        var look = s.look();
        double dx = look.x - eye.x, dy = look.y - eye.y, dz = look.z - eye.z;
        // atan2 measures from +X, and subtracting 90 gives Minecraft yaw: a target straight along
        // +Z gives 90-90=0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        // Negated because Minecraft pitch is positive when looking down.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Keep the eased pitch within a mostly downward range.
        pitch = Mth.clamp(pitch, -10, 60);
        // wrapDegrees takes the short way round: going from 170 to -170 turns 20 degrees, not 340.
        float y = fromYaw + Mth.wrapDegrees(yaw - fromYaw) * k;
        p.setYRot(y);
        p.setYHeadRot(y);
        p.setXRot(fromPitch + (pitch - fromPitch) * k);
    }

    // When set, the seated hint is not drawn.
    public static boolean holdView;

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.screen != null || seat() == null || mc.options.hideGui || holdView) return;
        Component line = Component.translatable("gui.melmelix.table.hint",
                mc.options.keyUse.getTranslatedKeyMessage(),
                mc.options.keyShift.getTranslatedKeyMessage());
        var g = event.getGuiGraphics();
        int w = mc.font.width(line);
        int x = (g.guiWidth() - w) / 2, y = g.guiHeight() - 62;
        g.fill(x - 4, y - 3, x + w + 4, y + 11, 0x90000000);
        g.drawString(mc.font, line, x, y, 0xFFE8C860, false);
    }

    /** Renderers for the table entities: the seat draws nothing. */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Renderers {
        private Renderers() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(TableRegistry.SEAT.get(), NoopRenderer::new);
            event.registerEntityRenderer(TableRegistry.BOT.get(), TableBotRenderer::new);
            event.registerEntityRenderer(TableRegistry.POKER_TABLE.get(), PokerTableRenderer::new);
        }
    }
}
