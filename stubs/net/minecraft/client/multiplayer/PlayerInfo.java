// Stand-in for the host's PlayerInfo: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
