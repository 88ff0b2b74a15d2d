package com.melmelix.client;

import com.melmelix.earth10005.client.DoomEntranceCam;
import com.melmelix.ironman.story.IronManClientState;
import com.melmelix.network.CutsceneSkipInputPayload;
import com.melmelix.network.CutsceneSkipStatePayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client half of cutscene skip / fast-forward.
 *
 * <p>Mirrors the skip state sent by the server ({@code mode} 1 = hold to skip,
 * 2 = vote), suppresses the player's sneak input while a scene plays, sends
 * sneak-hold changes and vote presses (jump) to the server, and draws the
 * matching hint in the corner of the HUD. Key state is sampled directly so
 * mouse bindings count too.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CutsceneSkipClient {

    /**
     * Assuming 20 ticks a second, 50 ticks is 2.5 s; the server is expected to keep resending
     * state while a scene runs.
     */
    private static final int STALE = 50;        // ~2.5s without a packet → drop the panel

    /**
     * Mirrored server state; mode 0 means no scene, and age counts ticks since the last packet.
     */
    private static int mode, votes, needed, age;
    private static boolean voted, fast;
    private static boolean sentSneak, jumpWas;

    private CutsceneSkipClient() {}

    public static void receive(CutsceneSkipStatePayload p) {
        mode = p.mode();
        votes = p.votes();
        needed = p.needed();
        voted = p.voted();
        fast = p.fast();
        // Each packet resets the staleness counter.
        age = 0;
    }

    public static boolean voting() { return mode == 2; }

    /** Sneak is held and no vote is running. */
    public static boolean fastForwarding() { return !voting() && down(Minecraft.getInstance().options.keyShift); }

    /** A scene is playing — the server said so, or a client-side cinematic is active. */
    public static boolean anyScene() {
        // The extra checks below are wrapped so that an exception from those states only counts as
        // "no scene".
        if (mode != 0 || ClientCinematic.active()) return true;
        try {
            if (DoomEntranceCam.watching()) return true;
            return IronManClientState.closingStart > 0L
                    && IronManClientState.suitPieces >= 4
                    && !IronManClientState.has(4);
        } catch (RuntimeException e) { return false; }
    }

    /**
     * While a scene plays, the player's own sneak input is cleared. Runs at
     * lowest priority so it applies after other input handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player || !anyScene()) return;
        var input = event.getInput();
        // The sneak key still drives skipping through down(), which reads the key state directly
        // instead of this input.
        input.shiftKeyDown = false;
    }

    // --- skip hold / vote press ------------------------------------------------

    /** Raw physical key state, honouring mouse bindings. */
    public static boolean down(KeyMapping key) {
        // isDown can miss mouse bindings, so if it is false the key is resolved again and GLFW is
        // asked directly.
        if (key.isDown()) return true;
        Minecraft mc = Minecraft.getInstance();
        try {
            InputConstants.Key k = InputConstants.getKey(key.saveString());
            long window = mc.getWindow().getWindow();
            if (k.getType() == InputConstants.Type.MOUSE) {
                return GLFW.glfwGetMouseButton(window, k.getValue()) == GLFW.GLFW_PRESS;
            }
            return k.getType() == InputConstants.Type.KEYSYM
                    && k.getValue() != InputConstants.UNKNOWN.getValue()
                    && InputConstants.isKeyDown(window, k.getValue());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) { reset(); return; }
        // With no packets the panel is dropped, but anyScene may still report a client-side scene.
        if (mode != 0 && ++age > STALE) mode = 0;

        boolean inScene = anyScene();
        boolean sneak = down(mc.options.keyShift);
        boolean jump = down(mc.options.keyJump);
        // Only a fresh jump press counts, so holding jump sends a single vote per state.
        boolean vote = voting() && !voted && jump && !jumpWas;
        jumpWas = jump;

        // Report sneak changes during a scene (and the release once it ends),
        // plus a vote on a fresh jump press.
        if ((inScene || sentSneak) && sneak != sentSneak || vote) {
            sentSneak = sneak && inScene;
            send(sentSneak, vote);
            if (vote) voted = true;
        }
    }

    private static void send(boolean sneak, boolean vote) {
        // Send failures, such as while disconnecting, are ignored; the next change will try again.
        try { PacketDistributor.sendToServer(new CutsceneSkipInputPayload(sneak, vote)); }
        catch (RuntimeException ignored) {}
    }

    private static void reset() {
        mode = 0;
        votes = needed = 0;
        voted = fast = sentSneak = jumpWas = false;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    // --- panel line ----------------------------------------------------------

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (mode == 0) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        Component line;
        int colour;
        if (mode == 2) {
            line = Component.translatable("hud.melmelix.cutscene.skip_vote",
                    Math.min(votes, needed), needed);
            colour = voted ? 0xFF7FD67F : 0xFFB8B8B8;
        } else {
            boolean rider = fast || fastForwarding();   // server reports fast-forward, or sneak is held
            line = rider ? Component.translatable("hud.melmelix.cutscene.skip_fast")
                    : Component.translatable("hud.melmelix.cutscene.skip_hold");
            colour = rider ? 0xFFE8C468 : 0xFFB8B8B8;
        }
        int w = g.guiWidth(), h = g.guiHeight();
        // Right-aligned six pixels from the edge, 14 pixels above the bottom.
        int x = w - mc.font.width(line) - 6, y = h - 14;
        g.fill(x - 3, y - 3, x + mc.font.width(line) + 3, y + 10, 0x90000000);
        g.drawString(mc.font, line, x, y, colour, false);
    }
}
