// Stand-in for the host's Util: only the members this mod calls.
package net.minecraft;

public class Util {
}
