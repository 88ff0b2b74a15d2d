// Stand-in for the host's ComponentContents: only the members this mod calls.
package net.minecraft.network.chat;

// What a component shows before its siblings: plain text or a translation.
public interface ComponentContents {
    String text();
}
