// Stand-in for the host's HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
}
