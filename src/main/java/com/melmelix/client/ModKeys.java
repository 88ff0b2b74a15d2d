/*
 * Declares the mod's key mappings as static constants, each with a translation key, the keyboard
 * keysym input type, a default GLFW key and one shared category. The five numbered ability
 * mappings sit in an array where index 0 is ability 1.
 */
package com.melmelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/** Client keybindings. */
public final class ModKeys {

    /**
     * Passed as the category translation key of every mapping below.
     */
    public static final String CATEGORY = "key.categories.melmelix";

    /** How many numbered abilities exist. */
    public static final int ABILITY_COUNT = 5;

    // ability bar scroll, defaults PageUp / PageDown
    public static final KeyMapping SCROLL_UP = new KeyMapping(
            "key.melmelix.scroll_up", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_PAGE_UP, CATEGORY);
    public static final KeyMapping SCROLL_DOWN = new KeyMapping(
            "key.melmelix.scroll_down", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_PAGE_DOWN, CATEGORY);
    // hold modifier for scroll selection, default G
    public static final KeyMapping SCROLL_HOLD = new KeyMapping(
            "key.melmelix.scroll_hold", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, CATEGORY);
    // LEFT/RIGHT step along the ability bar
    public static final KeyMapping BAR_PREV = new KeyMapping(
            "key.melmelix.bar_prev", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT, CATEGORY);
    public static final KeyMapping BAR_NEXT = new KeyMapping(
            "key.melmelix.bar_next", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT, CATEGORY);
    /**
     * Defaults to J, in the same category as the ability keys.
     */
    public static final KeyMapping CUTSCENE_CAMERA = new KeyMapping(
            "key.melmelix.cutscene_camera", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, CATEGORY);

    /**
     * ABILITY below is built inline with five entries, matching ABILITY_COUNT; the count is a
     * separate constant and agrees only while the two are kept in step.
     */
    private ModKeys() {}

    // numbered abilities, defaults X C V B N
    public static final KeyMapping[] ABILITY = {
        new KeyMapping("key.melmelix.ability_1", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_X, CATEGORY),
        new KeyMapping("key.melmelix.ability_2", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_C, CATEGORY),
        new KeyMapping("key.melmelix.ability_3", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V, CATEGORY),
        new KeyMapping("key.melmelix.ability_4", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B, CATEGORY),
        new KeyMapping("key.melmelix.ability_5", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_N, CATEGORY)
    };
}
