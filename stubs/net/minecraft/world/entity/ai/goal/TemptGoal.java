// Stand-in for the host's TemptGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    private final boolean canScare;
    protected Player player;

    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        this.canScare = canScare;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Checks the item only on the nearest player, so a nearer empty-handed one blocks the
        // goal; the game's goal seeks the nearest player holding it.
        player = nearest(Player.class, mob, 10.0, p -> !p.isSpectator());
        return player != null && (items.test(player.getMainHandItem()) || items.test(player.getOffhandItem()));
    }

    @Override
    public void tick() {
        if (player == null) return;
        mob.getLookControl().setLookAt(player, mob.getMaxHeadYRot() + 20, mob.getMaxHeadXRot());
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
    }
}
