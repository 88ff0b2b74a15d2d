// Stand-in for the host's EndDragonFight: only the members this mod calls.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {
    public record Data(boolean dragonKilled, boolean previouslyKilled) {
        public static final Data DEFAULT = new Data(false, false);
    }
}
