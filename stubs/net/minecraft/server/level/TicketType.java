// Stand-in for the host's TicketType: only the members this mod calls.
package net.minecraft.server.level;

public class TicketType<T> {
}
