// Stand-in for the host's Style: only the members this mod calls.
package net.minecraft.network.chat;

public class Style {
}
