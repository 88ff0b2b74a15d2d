/*
 * Picks Red Skull's one reply to a player who talks to him: each check either answers and stops
 * or, when locked out, stays silent. Only a player who passes every check hears the riddle.
 */
package com.melmelix.vormir;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.NpcBook;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.stones.StoneClaims;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Red Skull's reply when spoken to; a ready player gets the riddle. */
public class RedSkullDialogue implements NpcRole.Handler {
    @Override
    public void open(ServerPlayer player, NpcEntity npc) {
        // The meeting is recorded before any check, so it counts even when no reply follows.
        NpcBook.met(player, NpcBook.Npc.RED_SKULL);
        if (SoulStoneFight.active(player.server)) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.red_skull.busy"), 70);
            return;
        }
        // Checks run in a fixed order: an active fight first, then the lockout, then an owned Soul
        // artifact, then strength.
        if (SacrificeRitual.lockedOut(player.server)) return; // locked out: no reply
        if (StoneClaims.has(player, Milestones.Artifact.SOUL)) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.red_skull.yours"), 70);
            return;
        }
        if (!SacrificeRitual.strongEnough(player)) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.red_skull.not_ready"), 70);
            return;
        }
        // The riddle uses 160 where the other replies use 70.
        Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.red_skull.riddle"), 160);
    }
}
