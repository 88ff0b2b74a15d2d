// Stand-in for the host's FireworkRocketEntity: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.EMPTY;
    private int life;
    private int lifetime = 20;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.stack = stack.copy();
        setPos(x, y, z);
        setDeltaMovement(random.nextGaussian() * 0.001, 0.05, random.nextGaussian() * 0.001);
        // Flight duration on the stack is ignored; the game multiplies 10 by one plus that
        // duration.
        this.lifetime = 10 + random.nextInt(6) + random.nextInt(7);
    }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0.0, 0.04, 0.0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        if (++life > lifetime && !level().isClientSide()) discard();
    }
}
