// Stand-in for the host's PayloadRegistrar: only the members this mod calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
