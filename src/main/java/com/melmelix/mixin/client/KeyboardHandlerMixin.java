package com.melmelix.mixin.client;

import com.melmelix.client.ModKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops the narrator toggle from taking {@code Ctrl+B} when {@code B} is bound to one of
 * our ability keys.
 *
 * <p>Only ours, and only in the world with no screen open.
 */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    /**
     * Set at the head of each keyPress and read by the Ctrl redirect later in the same call, so it
     * only describes the key currently being handled.
     */
    @Unique private boolean melmelix$blockNarrator;

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void melmelix$checkOurKeys(long window, int key, int scanCode, int action,
                                            int modifiers, CallbackInfo ci) {
        // Cleared first so a flag left by an earlier B press never blocks Ctrl for a different
        // key.
        melmelix$blockNarrator = false;
        if (key != GLFW.GLFW_KEY_B) return;
        Minecraft mc = Minecraft.getInstance();
        // No player or an open screen means not in the world, so the narrator shortcut is left
        // alone.
        if (mc.player == null || mc.screen != null) return;
        for (KeyMapping k : ModKeys.ABILITY) {
            if (k.matches(key, scanCode)) {
                melmelix$blockNarrator = true;
                return;
            }
        }
    }

    /**
     * Reports Ctrl as not held while one of our keys is being pressed, so the narrator
     * shortcut does not fire.
     */
    @Redirect(method = "keyPress",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/Screen;hasControlDown()Z"))
    private boolean melmelix$narratorCtrl() {
        // With the flag clear this returns exactly the real Ctrl state.
        return !melmelix$blockNarrator && Screen.hasControlDown();
    }
}
