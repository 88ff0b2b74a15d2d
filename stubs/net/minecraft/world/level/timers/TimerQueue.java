// Stand-in for the host's TimerQueue: only the members this mod calls.
package net.minecraft.world.level.timers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TimerQueue<T> {
    private final Map<String, Long> events = new LinkedHashMap<>();

    public Set<String> getEventsIds() {
        return events.keySet();
    }

    public int remove(String id) {
        return events.remove(id) != null ? 1 : 0;
    }
}
