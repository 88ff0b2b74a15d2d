// Stand-in for the host's WorldData: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.dimension.end.EndDragonFight;

/** The save's top-level data: its name, the overworld's settings and what the save carries besides. */
public class WorldData {
    private final String levelName;
    private final ServerLevelData overworldData = new ServerLevelData();
    private CompoundTag loadedPlayerTag;
    private EndDragonFight.Data endDragonFightData = EndDragonFight.Data.DEFAULT;
    private CompoundTag customBossEvents = new CompoundTag();

    public WorldData(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelName() {
        return levelName;
    }

    public ServerLevelData overworldData() {
        return overworldData;
    }

    public CompoundTag getLoadedPlayerTag() {
        return loadedPlayerTag;
    }

    public void setEndDragonFightData(EndDragonFight.Data data) {
        this.endDragonFightData = data;
    }

    public void setCustomBossEvents(CompoundTag tag) {
        this.customBossEvents = tag;
    }
}
