// Stand-in for the host's WitherBoss: only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    private final int[] alternativeTargets = new int[2];

    public void setAlternativeTarget(int head, int entityId) {
        // Ignores head 0, which the game stores like heads 1 and 2.
        if (head >= 1 && head <= 2) alternativeTargets[head - 1] = entityId;
    }

    public int getAlternativeTarget(int head) {
        return head >= 1 && head <= 2 ? alternativeTargets[head - 1] : 0;
    }
}
