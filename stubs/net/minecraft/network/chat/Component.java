// Stand-in for the host's Component: only the members this mod calls.
package net.minecraft.network.chat;

public interface Component {
}
