package com.melmelix.space.station;

import net.minecraft.network.chat.Component;

/** Display names and tier labels for stations. */
public final class StationNames {

    private StationNames() {
    }

    /** The station's display name — the typed one, or a default (the megabase's, or one built from the owner's name). */
    public static Component name(Station s) {
        // The megabase default applies only when no name was typed. A typed name wins for shared
        // stations too.
        if (s.shared() && s.name().isEmpty()) return Component.translatable("gui.melmelix.station.mega.name");
        return s.name().isEmpty()
                ? Component.translatable("gui.melmelix.station.default_name", s.ownerName())
                : Component.literal(s.name());
    }

    /** The station's tier line (the megabase's restore percentage; personal tiers by label). */
    public static Component tier(Station s) {
        if (s.shared()) {
            // Floored, so a station just under complete shows 99% rather than reading as restored.
            int pct = (int) Math.floor(Repairs.overall(s) * 100f);
            return pct >= 100
                    ? Component.translatable("gui.melmelix.station.mega.restored")
                    : Component.translatable("gui.melmelix.station.mega.state", pct);
        }
        return Component.translatable("gui.melmelix.station.tier." + s.tier());
    }
}
