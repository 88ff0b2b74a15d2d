// Stand-in for the host's RegisterParticleProvidersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
