// Stand-in for the host's Options: only the members this mod calls.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MULTIPLAYER = "key.categories.multiplayer";
    private static final String MISC = "key.categories.misc";

    public boolean hideGui;
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.KEY_LCONTROL, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.KEY_T, MULTIPLAYER);
    public final KeyMapping keyCommand = new KeyMapping("key.command", InputConstants.KEY_SLASH, MULTIPLAYER);
    public final KeyMapping keySocialInteractions =
            new KeyMapping("key.socialInteractions", InputConstants.KEY_P, MULTIPLAYER);
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", InputConstants.KEY_L, MISC);
    public final KeyMapping keyTogglePerspective =
            new KeyMapping("key.togglePerspective", InputConstants.KEY_F5, MISC);
    public final KeyMapping keyAttack =
            new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse =
            new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyPickItem =
            new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_MIDDLE, GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator =
            new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final Map<SoundSource, Float> volumes = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private CloudStatus clouds = CloudStatus.FANCY;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, INVENTORY);
        }
        KeyMapping[] base = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory, keyDrop, keyChat,
                keyCommand, keySocialInteractions, keyAdvancements, keyTogglePerspective, keyAttack, keyUse,
                keyPickItem};
        // The array holds only these 26 mappings (17 above plus the nine hotbar slots), unlike
        // Minecraft, whose keyMappings also carries every other vanilla mapping and any that mods
        // register.
        keyMappings = new KeyMapping[base.length + 9];
        System.arraycopy(base, 0, keyMappings, 0, base.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, base.length, 9);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    /**
     * Always FANCY here, with no setter, unlike Minecraft, where the clouds option decides it.
     */
    public CloudStatus getCloudsType() {
        return clouds;
    }

    /**
     * This stub returns the render distance option alone, unlike Minecraft, which also caps it by
     * a render distance the server sends.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /**
     * Always gives back the fallback, unlike Minecraft, which returns the text background opacity
     * option whenever the background-for-chat-only option is off.
     */
    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
