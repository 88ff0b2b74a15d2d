// Stand-in for the host's ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
