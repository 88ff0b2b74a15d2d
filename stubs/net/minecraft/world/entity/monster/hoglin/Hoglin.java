// Stand-in for the host's Hoglin: only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    private boolean immuneToZombification;

    public void setImmuneToZombification(boolean immune) {
        this.immuneToZombification = immune;
    }
}
