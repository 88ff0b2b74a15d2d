// Stand-in for the host's Camera: only the members this mod calls.
package net.minecraft.client;

public class Camera {
}
