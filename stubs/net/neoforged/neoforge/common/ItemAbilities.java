// Stand-in for the host's ItemAbilities: only the members this mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
}
