// Stand-in for the host's PlayerRespawnPositionEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private DimensionTransition dimensionTransition;

    public PlayerRespawnPositionEvent(Player entity, DimensionTransition dimensionTransition) {
        super(entity);
        this.dimensionTransition = dimensionTransition;
    }

    public DimensionTransition getDimensionTransition() {
        return dimensionTransition;
    }

    public void setDimensionTransition(DimensionTransition dimensionTransition) {
        this.dimensionTransition = dimensionTransition;
    }
}
