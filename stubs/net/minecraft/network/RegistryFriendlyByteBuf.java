// Stand-in for the host's RegistryFriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
