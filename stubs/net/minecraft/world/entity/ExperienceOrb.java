// Stand-in for the host's ExperienceOrb: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public static void award(ServerLevel level, Vec3 at, int amount) {
        while (amount > 0) {
            // Pieces of up to 2477, never merged; the host splits into fixed orb sizes and merges
            // into nearby orbs first.
            int v = Math.min(amount, 2477);
            amount -= v;
            level.addFreshEntity(new ExperienceOrb(level, at.x, at.y, at.z, v));
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("Value", (short) value);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        value = tag.getShort("Value");
    }
}
