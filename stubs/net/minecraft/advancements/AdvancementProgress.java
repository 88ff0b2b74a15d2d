// Stand-in for the host's AdvancementProgress: only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementProgress {
}
