// Stand-in for the host's ClickEvent: only the members this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
}
