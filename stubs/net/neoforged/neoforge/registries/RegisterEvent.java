// Stand-in for the host's RegisterEvent: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
