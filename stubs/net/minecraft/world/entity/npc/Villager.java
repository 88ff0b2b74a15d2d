// Stand-in for the host's Villager: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private int villagerXp;
    private int unhappyCounter;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    /**
     * Only stores the data here; Minecraft's also drops the offers when the profession changes.
     */
    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    public void setUnhappyCounter(int ticks) {
        this.unhappyCounter = ticks;
    }

    public int getUnhappyCounter() {
        return unhappyCounter;
    }
}
