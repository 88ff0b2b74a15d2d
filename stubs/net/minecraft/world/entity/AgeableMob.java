// Stand-in for the host's AgeableMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    protected int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Abstract in Minecraft; this stub gives null for every mob.
        return null;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void setBaby(boolean baby) {
        setAge(baby ? -24000 : 0);
    }
}
