// Stand-in for the host's Scoreboard: only the members this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teamsByName.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = getPlayerTeam(name);
        if (team != null) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        team = new PlayerTeam(this, name);
        // Unlike the host's Scoreboard, this stub calls no onTeamAdded hook, so nothing else
        // learns of the new team.
        teamsByName.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        // The host's Scoreboard then calls onTeamRemoved; this stub calls no such hook.
        for (String player : team.getPlayers()) teamsByPlayer.remove(player);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teamsByName.values();
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != null) removePlayerFromTeam(player);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public boolean removePlayerFromTeam(String player) {
        PlayerTeam team = getPlayersTeam(player);
        if (team == null) return false;
        removePlayerFromTeam(player, team);
        return true;
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
}
