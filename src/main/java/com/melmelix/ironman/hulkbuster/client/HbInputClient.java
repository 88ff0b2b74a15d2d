package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HbControlNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client input while piloting the Hulkbuster.
 *
 * Attack and use are sent to the server as press/release edges instead of acting on the world;
 * the vanilla interactions for those keys are cancelled. Sneaking frees both keys again.
 * Holding jump on the ground for {@link #LEAP_AFTER} ticks sends a leap; a short tap becomes
 * a plain hop, and the vanilla jump is otherwise suppressed on the ground.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbInputClient {

    private HbInputClient() {}

    /** Ticks jump must be held on the ground before a leap is sent. */
    public static final int LEAP_AFTER = 4;

    private static boolean attackWas, useWas;
    // jumpOurs: this jump press started on the ground with no flags set, so it belongs to the suit.
    private static boolean jumpWas, leapSent, jumpOurs;
    // leapSent: a leap start was sent; releasing jump then sends the leap end instead of hopping.
    private static int jumpHeld;
    /** Ticks left for a buffered hop after a short jump tap. */
    private static int hopTicks;

    private static boolean piloting(Minecraft mc) {
        return mc.player != null && HulkbusterPilotClient.own() != null && !mc.player.isSpectator();
    }

    private static void send(int kind, boolean down) {
        // Kinds in use are 0 for attack, 1 for use and 2 for leap; down marks press or release.
        PacketDistributor.sendToServer(new HbControlNet.InputPayload(kind, down));
    }

    /** Cancels vanilla attack/use interactions (and their swing) while piloting and not sneaking. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Sneaking leaves attack and use to vanilla.
        if (piloting(mc) && !mc.player.isShiftKeyDown()) {
            if (event.isAttack() || event.isUseItem()) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !piloting(mc)) {
            // Releases are not sent here, so the server must treat the end of piloting as
            // releasing any held key.
            if (attackWas || useWas || leapSent || jumpWas || jumpOurs) {
                jumpOurs = false; jumpWas = false; leapSent = false; useWas = false; attackWas = false;
            }
            jumpHeld = 0; hopTicks = 0;
            return;
        }
        // Attack and use: send each change of the held state.
        boolean free = mc.screen == null && !p.isShiftKeyDown();
        boolean attack = free && mc.options.keyAttack.isDown();
        if (attack != attackWas) { attackWas = attack; send(0, attack); }
        boolean use = free && mc.options.keyUse.isDown();
        if (use != useWas) { useWas = use; send(1, use); }

        // Jump: on the press, claim it if grounded with no flags set; after LEAP_AFTER held
        // ticks send a leap start, and on release either end the leap or buffer a hop.
        boolean jump = mc.screen == null && mc.options.keyJump.isDown();
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        boolean grounded = p.onGround() && !p.isInWater() && !p.isInLava()
                && !p.isPassenger() && st != null && !st.flying;
        // Ownership is decided only on the press edge; jumps started in the air or with flags set
        // stay vanilla.
        if (jump && !jumpWas) { jumpOurs = grounded && HulkbusterPilotClient.ownFlags() == 0; jumpHeld = 0; }
        if (jump && jumpOurs) {
            jumpHeld++;
            // The == check sends the leap once, on exactly the fourth held tick, not on every
            // later tick.
            if (jumpHeld == LEAP_AFTER && grounded && !leapSent) { leapSent = true; send(2, true); }
        }
        if (!jump && jumpWas) {
            if (leapSent) { leapSent = false; send(2, false); }  // end the leap, no hop
            else if (jumpOurs && grounded) hopTicks = 2;         // short tap → hop
            jumpOurs = false; jumpHeld = 0;
        }
        jumpWas = jump;
    }

    /** Applies a buffered hop, and otherwise suppresses the vanilla jump on the ground.
     *  Runs at low priority, after most other input handlers. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player || !piloting(mc)) return;
        Input input = event.getInput();
        if (hopTicks > 0) {
            hopTicks--;
            // Only jump while still on the ground with no flags set.
            if (mc.player.onGround() && HulkbusterPilotClient.ownFlags() == 0) input.jumping = true;
            return;
        }
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        boolean grounded = mc.player.onGround()
                && !mc.player.isInWater() && !mc.player.isInLava() && st != null && !st.flying;
        // Unclaimed held jumps pass through, so vanilla still handles a jump begun while airborne.
        if (input.jumping && grounded && (jumpOurs || !jumpWas)) {
            input.jumping = false;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        jumpOurs = false; leapSent = false; jumpWas = false; useWas = false; attackWas = false;
        hopTicks = 0; jumpHeld = 0;
    }
}
