// Stand-in for the host's Phantom: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }
}
