// Stand-in for the host's SharedConstants: only the members this mod calls.
package net.minecraft;

public class SharedConstants {
}
