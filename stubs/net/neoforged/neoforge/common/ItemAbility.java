// Stand-in for the host's ItemAbility: only the members this mod calls.
package net.neoforged.neoforge.common;

public class ItemAbility {
}
