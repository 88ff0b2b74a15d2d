// Stand-in for the host's AdvancementHolder: only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
