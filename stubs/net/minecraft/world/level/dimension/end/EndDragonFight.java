// Stand-in for the host's EndDragonFight: only the members this mod calls.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {
}
