// Stand-in for the host's ServerScoreboard: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard: teams and scores, kept in memory. */
public class ServerScoreboard extends Scoreboard {
}
