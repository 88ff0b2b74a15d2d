// Stand-in for the host's CameraType: only the members this mod calls.
package net.minecraft.client;

public class CameraType {
}
