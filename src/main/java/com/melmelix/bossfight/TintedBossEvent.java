package com.melmelix.bossfight;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;

/**
 * A boss bar whose name is colored by a {@link BossNames.Palette}.
 */
public class TintedBossEvent extends ServerBossEvent {

    private BossNames.Palette palette;

    public TintedBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(name, color, overlay);
        // The super constructor stores the name as given; calling setName again applies a palette
        // found for it.
        setName(name); // applies the palette to the initial name
    }

    /**
     * Sets the palette explicitly; it is replaced when a later name has a palette of its own.
     */
    public TintedBossEvent palette(BossNames.Palette p) {
        this.palette = p;
        return this;
    }

    @Override
    public void setName(Component name) {
        // a palette found for the name wins; otherwise the current one is kept
        BossNames.Palette p = BossNames.paletteFor(name);
        // A name without a palette of its own keeps the current one, including a palette set
        // explicitly.
        if (p != null) this.palette = p;
        // A null name is passed through untouched, since the palette is not applied to it.
        super.setName(this.palette != null && name != null ? this.palette.apply(name) : name);
    }
}
