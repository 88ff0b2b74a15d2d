// Stand-in for the host's Vex: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    private Mob owner;
    private BlockPos boundOrigin;

    public void setBoundOrigin(BlockPos origin) {
        this.boundOrigin = origin;
    }

    public BlockPos getBoundOrigin() {
        return boundOrigin;
    }
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public void setOwner(Mob owner) {
        this.owner = owner;
    }

    public Mob getOwner() {
        return owner;
    }

    public void setLimitedLife(int ticks) {
        hasLimitedLife = true;
        limitedLifeTicks = ticks;
    }

    /**
     * The game's Vex ticks with physics and gravity off, passing through blocks; this stub does
     * not.
     */
    @Override
    public void tick() {
        super.tick();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && !isRemoved()) {
            limitedLifeTicks = 20;
            hurt(damageSources().starve(), 1.0F);
        }
    }
}
