package com.melmelix.storm.m1.client;

import com.melmelix.combat.m1.M1Options;
import com.melmelix.combat.m1.M1Tools;
import com.melmelix.flight.Flight;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.charge.client.StormChargeClient;
import com.melmelix.storm.m1.WeaponM1Anim;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/** Preference lookup and local input capture for weapon M1s. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WeaponM1Client {

    /** Input action code of a press. */
    private static final int PRESS = 1;

    /**
     * Count of attack presses seen since the last tick end; each M1 consumes at most one, and the
     * tick-end handler zeroes it so no more than one tick's presses are ever spent.
     */
    private static int pending;
    private static Field missTime;
    /**
     * Set once the field lookup has been tried, so a failed lookup is never retried and missTime
     * stays null for the session.
     */
    private static boolean missTimeLooked;

    private WeaponM1Client() {}

    /**
     * {@code 0} for Mjolnir, {@code 1} for Stormbreaker, or {@code -1} when
     * weapon M1s don't apply to the player right now.
     */
    static int weapon(LocalPlayer p) {
        ItemStack main = p.getMainHandItem();
        // Any one of these rules out weapon M1s; Mjolnir counts only when it is a Stormbreaker
        // subclass and not plain.
        if (!M1Options.enabled() || !(main.getItem() instanceof StormbreakerItem) || MjolnirItem.plain(main)
            || !p.isAlive() || p.isSpectator() || p.isPassenger() || p.isUsingItem() || M1Tools.isTool(main)
            || Flight.clientFlying.test(p) || StormChargeClient.posed(p))
            return -1;
        return main.getItem() instanceof MjolnirItem ? 0 : 1;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Presses from the old connection must not start an M1 in the next world.
        pending = 0;
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only presses count; releases and repeats, and any press while a screen is open, are
        // ignored.
        if (event.getAction() != PRESS || mc.screen != null)
            return;
        if (mc.options.keyAttack.matchesMouse(event.getButton()))
            pending++;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() != PRESS || mc.screen != null)
            return;
        if (mc.options.keyAttack.matches(event.getKey(), event.getScanCode()))
            pending++;
    }

    /** Short-circuits vanilla's attack cooldown for weapon M1s. */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Vanilla's cooldown is left alone whenever weapon M1s don't apply.
        if (mc.player == null || weapon(mc.player) < 0)
            return;
        clearMissTime(mc);
    }

    /** Drop presses not consumed this tick so they can't bank up. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        pending = 0;
    }

    /** Zeroes vanilla's attack miss cooldown by reflection, looking the field up once. */
    private static void clearMissTime(Minecraft mc) {
        // The flag is set before the attempt so a throwing lookup is not repeated every tick.
        if (!missTimeLooked) {
            missTimeLooked = true;
            try {
                missTime = Minecraft.class.getDeclaredField("missTime");
                missTime.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                missTime = null;
            }
        }
        if (missTime != null)
            try {
                missTime.setInt(mc, 0);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // After one failed write the field is dropped and never written again.
                missTime = null;
            }
    }

    /**
     * Makes each fresh attack press one weapon-M1 step. While a sequence is
     * playing, every attack is swallowed and at most one next step is
     * buffered once its input window opens.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack())
            return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null)
            return;
        WeaponM1Poses.Play cur = WeaponM1Poses.local(p);
        int w = weapon(p);
        if (w < 0) {
            // A weapon switch mid-sequence still swallows attacks until the playing sequence ends.
            if (cur != null)
                swallow(event);
            return;
        }
        // A held attack key retriggers without new presses; only a counted press starts or buffers
        // a step.
        boolean fresh = pending > 0;
        if (fresh)
            pending--;
        long now = mc.level.getGameTime();

        if (cur != null) {
            swallow(event);
            // during a leap, input opens only once landed
            WeaponM1Anim.Step s = cur.stepDef;
            float since = cur.since(now - WeaponM1Poses.base);
            // A leap reports 0 while airborne and 99 once landed, so its window opens only on
            // landing whatever inputOpen is; other steps use elapsed ticks.
            float at = s.leaps() ? (cur.landAt >= 0 ? 99f : 0f) : since;
            // Step 3 is last and cannot buffer a next one; buffered keeps it to one send per step.
            if (fresh && s.index < 3 && at >= s.inputOpen && !cur.buffered) {
                cur.buffered = true;
                WeaponM1Poses.send(s.index + 1);
            }
            return;
        }
        // A chain continues when the previous step ended at most 10 ticks ago.
        boolean inChain = WeaponM1Poses.lastStep >= 0 && now - WeaponM1Poses.lastEnd <= 10L;
        // Sneaking outside a chain leaves attacks to vanilla.
        if (p.isShiftKeyDown() && !inChain)
            return;
        if (now < WeaponM1Poses.restUntil) {
            if (fresh)
                swallow(event);
            return;
        }
        if (!fresh) {
            // Inside a chain a held key is swallowed so vanilla swings don't interleave with
            // steps.
            if (inChain)
                swallow(event);
            return;
        }
        // outside a chain, a press aimed at a block is left to vanilla
        if (!inChain && mc.hitResult != null
            && mc.hitResult.getType() == HitResult.Type.BLOCK)
            return;
        int step = inChain ? WeaponM1Poses.lastStep + 1 : 0;
        // After step 3 the chain wraps to step 0.
        if (step > 3)
            step = 0;
        swallow(event);
        // The server is told before the local pose starts so both agree on the step.
        WeaponM1Poses.send(step);
        WeaponM1Poses.playLocal(p, w, step);
    }

    private static void swallow(InputEvent.InteractionKeyMappingTriggered event) {
        event.setSwingHand(false);
        event.setCanceled(true);
    }
}
