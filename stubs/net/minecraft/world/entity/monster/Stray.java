// Stand-in for the host's Stray: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Stray extends Skeleton {
    public Stray(EntityType<? extends Stray> type, Level level) {
        super(type, level);
    }
}
