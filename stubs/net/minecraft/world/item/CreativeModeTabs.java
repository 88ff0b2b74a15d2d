// Stand-in for the host's CreativeModeTabs: only the members this mod calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
