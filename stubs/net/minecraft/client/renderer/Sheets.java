// Stand-in for the host's Sheets: only the members this mod calls.
package net.minecraft.client.renderer;

public interface Sheets {
}
