// Stand-in for the host's IPayloadContext: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
