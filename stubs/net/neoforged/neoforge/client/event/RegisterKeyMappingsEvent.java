// Stand-in for the host's RegisterKeyMappingsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keys = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        keys.add(key);
    }

    public List<KeyMapping> getKeys() {
        return keys;
    }
}
