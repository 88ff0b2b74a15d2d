package com.melmelix.gamma.moves.client;

import com.melmelix.combat.m1.M1Tools;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.moves.GammaM1Config;
import com.melmelix.gamma.moves.MovesNet;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the Gamma form's M1 chain: counts fresh attack presses, gates them
 * against the running action, rest and spam windows, and sends the chosen chain step
 * to the server. Slam and uppercut are played locally as soon as they are sent.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GammaM1Client {
    private GammaM1Client() {}

    private static final int PRESS = 1;
    /**
     * Starts far enough in the past that the first press can never fall inside a window or spam
     * gate.
     */
    private static long lastAt = -1000;
    /** Game time before which a new press starts no chain step. */
    private static long restUntil;
    /** Last sent chain step, -1 when no chain is running. */
    private static int lastStep = -1;
    /** Attack presses seen this tick and not yet consumed by an interaction. */
    private static int pending;
    /** Reflective handle to Minecraft's private missTime field. */
    private static Field missTime;
    /**
     * Set once the lookup has been tried, so a failed lookup is never repeated.
     */
    private static boolean missTimeLooked;

    /** Reset the chain state when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lastAt = -1000;
        lastStep = -1;
        restUntil = 0;
        pending = 0;
    }

    /** Record every attack press before vanilla processes it. */
    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only presses with no screen open count, so clicks inside menus never feed the chain.
        if (event.getAction() == PRESS
                && mc.screen == null
                && mc.options.keyAttack.matchesMouse(event.getButton())) {
            // Counted before vanilla turns the press into an interaction, which then consumes one
            // via onInteraction.
            pending++;
        }
    }
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() == PRESS
                && mc.screen == null
                && mc.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
            pending++;
        }
    }
    /** While the form is active and no tool is held, keep the miss cooldown cleared. */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null
                && GammaForm.active(player)
                && GammaM1Config.b(GammaM1Config.ENABLED)
                && !M1Tools.toolInHand(player)) {
            // Keeps vanilla from blocking further attacks after a swing that hit nothing.
            clearMissTime(mc);
        }
    }
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Presses left over after this tick's processing are dropped.
        pending = 0;
    }

    /** Zero Minecraft's private miss-click cooldown, looking the field up once. */
    private static void clearMissTime(Minecraft mc) {
        if (!missTimeLooked) {
            missTimeLooked = true;
            try {
                missTime = Minecraft.class.getDeclaredField("missTime");
                missTime.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                missTime = null;
            }
        }
        if (missTime != null) {
            try {
                missTime.setInt(mc, 0);
            } catch (ReflectiveOperationException | RuntimeException e) {
                missTime = null; // field not usable: stop trying, never crash
            }
        }
    }

    /**
     * Resolves an attack key press into an M1 chain step. Does nothing while a chunk is
     * held or a tool is in hand, so those keep their own behaviour.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !GammaForm.active(p) || !p.isAlive()
                || p.isSpectator() || !GammaM1Config.b(GammaM1Config.ENABLED)) return;
        if (GammaGrabClient.holdingChunk(p)) return;
        if (M1Tools.toolInHand(p)) return;
        // Held-key repeats trigger the interaction with no pending press; they may be swallowed
        // but never advance the chain.
        boolean fresh = pending > 0;
        if (fresh) pending--;
        long now = mc.level.getGameTime();
        BruteAction cur = GammaActions.current(p);
        // While slam or uppercut plays, every press is swallowed.
        if ((cur == BruteAction.CHAIN_SLAM || cur == BruteAction.CHAIN_UPPERCUT)
                && !GammaActions.done(p)) {
            swallow(event);
            // A fresh press during the step-2 slam sends the uppercut finisher.
            if (fresh && cur == BruteAction.CHAIN_SLAM && lastStep == 2) {
                PacketDistributor.sendToServer(new MovesNet.M1Msg(3));
                lastStep = -1;
                // Before the slam reaches tick 10.4 the remaining slam time is added to
                // the rest; after it the uppercut plays at once.
                float pre = GammaActions.ticks(p, 0f);
                float tell = 10.4f;
                // Example: slam at 6.0 ticks waits ceil(4.4) = 5 ticks, then the uppercut length,
                // then the rest; past 10.4 the wait is 0.
                restUntil = now + Math.max(0, (long) Math.ceil(tell - pre))
                        + GammaActions.length(BruteAction.CHAIN_UPPERCUT)
                        + GammaM1Config.i(GammaM1Config.REST);
                if (pre >= tell) {
                    GammaActions.playLocal(p, BruteAction.CHAIN_UPPERCUT, 1f);
                }
            }
            return;
        }
        // Any other unfinished action leaves the event to vanilla.
        if (cur != BruteAction.NONE && !GammaActions.done(p)) return;
        if (!fresh || now < restUntil) return;
        int gap = GammaM1Config.i(GammaM1Config.MIN_GAP);
        // The now >= lastAt check skips the gate while lastAt points past a slam still playing.
        if (gap > 0 && lastStep >= 0 && now - lastAt < gap && now >= lastAt) return; // spam gate
        int window = GammaM1Config.i(GammaM1Config.WINDOW);
        // A press within the window after the last step continues the chain; a later one restarts
        // at step 0.
        int step = lastStep >= 0 && now - lastAt <= window ? lastStep + 1 : 0;
        // Keeps the step in 0..3 so the server only ever receives a chain step it knows.
        if (step > 3) step = 0;
        PacketDistributor.sendToServer(new MovesNet.M1Msg(step));
        if (step == 2) {
            swallow(event);
            GammaActions.playLocal(p, BruteAction.CHAIN_SLAM, 1f);
            // Measured from the slam's end, so the window and gap for the next press start once it
            // finishes.
            lastAt = now + GammaActions.length(BruteAction.CHAIN_SLAM);
            lastStep = 2;
        } else if (step == 3) {
            swallow(event);
            GammaActions.playLocal(p, BruteAction.CHAIN_UPPERCUT, 1f);
            // After the finisher the chain rests for its length plus the configured rest.
            restUntil = now + GammaActions.length(BruteAction.CHAIN_UPPERCUT)
                    + GammaM1Config.i(GammaM1Config.REST);
            lastStep = -1;
        } else {
            // Plain hits keep the vanilla swing.
            lastAt = now;
            lastStep = step;
        }
    }
    /** Cancel the interaction without swinging the hand. */
    private static void swallow(InputEvent.InteractionKeyMappingTriggered event) {
        event.setSwingHand(false);
        event.setCanceled(true);
    }
}
