// Stand-in for the host's KeyMapping: only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    /** Every key mapping made, the options' and the mods', as the host keeps them by key. */
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.add(this);
    }

    /** Presses or releases each key mapping bound to the key, as a key or button reaching the client does. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.setDown(down);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    /** Presses or releases the key; a press also counts one click. */
    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        this.isDown = down;
    }

    /** Counts one click without holding the key down. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
