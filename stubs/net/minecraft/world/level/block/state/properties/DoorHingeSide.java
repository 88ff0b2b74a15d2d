// Stand-in for the host's DoorHingeSide: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DoorHingeSide {
}
