// Stand-in for the host's ClientHooks: only the members this mod calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
