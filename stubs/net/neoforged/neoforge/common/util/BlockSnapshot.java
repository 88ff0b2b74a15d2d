// Stand-in for the host's BlockSnapshot: only the members this mod calls.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
