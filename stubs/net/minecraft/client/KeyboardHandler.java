// Stand-in for the host's KeyboardHandler: only the members this mod calls.
package net.minecraft.client;

public class KeyboardHandler {
}
