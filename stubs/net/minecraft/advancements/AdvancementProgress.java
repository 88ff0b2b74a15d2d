// Stand-in for the host's AdvancementProgress: only the members this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Which criteria of one advancement a player has done.
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress() {
    }

    public AdvancementProgress(AdvancementHolder advancement) {
        for (String c : advancement.criteria()) criteria.put(c, false);
    }

    public boolean isDone() {
        // Needs all criteria; the game needs one done criterion per requirement group.
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    public boolean grantProgress(String criterion) {
        // Unknown criterion: added and true here; the game returns false.
        if (Boolean.TRUE.equals(criteria.get(criterion))) return false;
        criteria.put(criterion, true);
        return true;
    }

    public boolean revokeProgress(String criterion) {
        Boolean was = criteria.get(criterion);
        if (was == null || !was) return false;
        criteria.put(criterion, false);
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> {
            if (!v) out.add(k);
        });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> {
            if (v) out.add(k);
        });
        return out;
    }
}
