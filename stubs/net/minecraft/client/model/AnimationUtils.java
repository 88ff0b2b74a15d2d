// Stand-in for the host's AnimationUtils: only the members this mod calls.
package net.minecraft.client.model;

public class AnimationUtils {
}
