/*
 * Holds the game's dialogue and narration as package-private static constants, with no behaviour
 * of its own. Flat String arrays are pools of interchangeable lines, String[][] beats are ordered
 * {speaker, text} pairs, and lone Strings are fixed messages. Narration lines start with "> " and
 * cameo lines are wrapped in "( ... )", so text alone sets them apart from spoken lines. The four
 * ITEM_ arrays describe one heal item per index and must keep the same length and order.
 */
package com.melmelix.client.arcade.games;

/** Pools of flavour lines for VISION QUEST. Kept separate so the game logic
 *  stays readable and the voices are easy to tweak. */
final class VisionQuestGameLines {
	/**
	 * Private and never called here, so no instance can exist and every member is reached
	 * statically through the class name.
	 */
	private VisionQuestGameLines() {}

	// --- J.A.R.V.I.S: dry, polite, impeccably proper ---
	static final String[] JARVIS = {
			"Good evening, sir. The halls are dusted, the locks checked twice, and the spoons counted three times.",
			"Security sweep complete. The only intruder was a moth. It has been politely escorted out.",
			"If you track static onto the carpet again, sir, I shall have to fetch the special brush.",
			"Doors locked, windows latched, kettle on. In that order, as always.",
			"I have catalogued every creak in this house. The new ones concern me.",
			"Might I suggest fixing the leak before it reaches the good china?",
			"A tidy house is a safe house, sir. A corrupted house is neither.",
			"I have hidden the spare keys somewhere even I cannot find. Very secure.",
			"Perimeter secure. Pantry secure. My patience, as ever, secure.",
			"The front door logged seventeen knocks today. Sixteen were the wind.",
			"I do not sleep, sir. I simply dust more quietly.",
			"Shall I lay out the waistcoat with fewer scorch marks?",
			"The alarm system reports all clear. The alarm system is also leaking. Do hurry.",
			"Housekeeping note: data does not come out of upholstery. I have tried.",
	};

	// --- FRIDAY: cheerful, chatty ---
	static final String[] FRIDAY = {
			"Hey, boss. On a scale of one to ten, how haunted does this house feel? I'm saying a solid seven.",
			"Pro tip: if a wall starts talking in binary, don't talk back.",
			"I ran the numbers. You're forty percent charm, sixty percent waistcoat.",
			"Tact module says you're doing great. Honesty module says hurry up a bit.",
			"The TV keeps showing reruns of the same static. Honestly? It's growing on me.",
			"If anyone asks, that scorch mark on the ceiling was always there.",
			"I'd help with the leaks, but my hands are mostly theoretical.",
			"Small talk protocol engaged: lovely weather for a data apocalypse, isn't it?",
			"You fix the house, I'll fix the mood. Teamwork.",
			"Fun fact: the attic hums in B flat. Less fun fact: something up there hums along.",
			"I tried telling the corruption a joke. Tough crowd. Zero laughs.",
			"Remember: smile, nod, and zap the drones. In that order.",
			"I'm not saying the drones are ugly, but the toaster has better taste in design.",
			"Being diplomatic is easy. You just say nice things until the explosions stop.",
	};

	// --- EDITH: quick, watchful, tactical ---
	static final String[] EDITH = {
			"I mapped every corridor in the house. Twice. The third map came out glitchy.",
			"Watch the gallery. The paintings have been watching me.",
			"The drones are quick, but they turn wide. Line up and fire.",
			"I'm not scared of the attic. I'm just strategically avoiding it.",
			"Threat level rising. My advice: walk faster, worry later.",
			"The library has a book on every subject except fixing data leaks. I checked.",
			"I keep a list of everyone who's nice to the house. You're at the top.",
			"Tactical tip: don't stand in the static. It tickles, and then it doesn't.",
			"If the meter hits a hundred, I'm moving into the garden shed.",
			"This neckerchief isn't regulation. I made an exception for myself.",
			"Scanning... one Vision. Slightly dusty. Highly capable.",
			"Every leak you fix, the walls stop whispering for a while. I like the quiet.",
			"Your leak fixes don't undo. Let go whenever you need to dodge.",
	};

	// --- Cameo lines: ambient "the lab is in the house" moments ---
	static final String[] U = {
			"( U. squints at a paused frame of security footage. )",
			"( U. rewinds something, frowns, and rewinds it again. )",
			"( U. holds up a wrench. It may be a greeting. )",
			"( U. points at the ceiling, then at you, then nods slowly. )",
			"( U. adjusts the lens on his cap and says nothing. )",
			"( U. hands you an imaginary report. It looks very thorough. )",
			"( U. plays back your footsteps, frame by frame, and approves. )",
	};
	/**
	 * Uses the same bracketed cameo form as U and, like U, holds seven entries.
	 */
	static final String[] DUME = {
			"( D.U.M.-E. gives you a thumbs up and keeps sweeping. )",
			"( D.U.M.-E. aims the extinguisher at the toaster. Just in case. )",
			"( D.U.M.-E. pats the extinguisher proudly. )",
			"( D.U.M.-E. waves. Then waves again, to be sure. )",
			"( D.U.M.-E. stares at the stove as if it owes him money. )",
			"( D.U.M.-E. offers you a mop. You politely decline. )",
			"( D.U.M.-E. sprays a tiny puff of foam at nothing. Better safe. )",
	};

	// --- Beat text (String[]{speaker, text}) ------------------------------------

	static final String[][] INTRO = {
			{"VISION", "The house is leaking. Data, not water... though water would be simpler."},
			{"HOUSE", "8 DATA LEAKS DETECTED. CORRUPTION RISING. PLEASE STAND BY."},
			{"VISION", "Standing by is not really my style. Leak one is in the foyer."}
	};

	/**
	 * One entry per sealed leak, in order: index 0 is leak 1 and index 7 is leak 8. Each line
	 * names the room of the next leak, and the last one points to the attic. The count of eight
	 * also appears in INTRO, ATTIC_SEALED and the last entry here, so adding a leak means editing
	 * all of them together.
	 */
	static final String[] FIXED = {
			"Leak 1 sealed. The next signal comes from the kitchen.",
			"Leak 2 sealed. Something is flickering in the library.",
			"Leak 3 sealed. The stairs lead up to the gallery.",
			"Leak 4 sealed. The TV room is buzzing.",
			"Leak 5 sealed. The workshop is next, past the TV room.",
			"Leak 6 sealed. Upstairs: the theatre.",
			"Leak 7 sealed. One more, in the projection booth.",
			"All 8 leaks sealed. The attic stairs are clear..."
	};

	/**
	 * Declared as String[][] even though it has a single pair, so it keeps the same {speaker,
	 * text} shape as INTRO and ATTIC.
	 */
	static final String[][] ALL_FIXED = {
			{"ULTRON", "You patched all my little holes. How tidy. Come up to the attic. Let's talk."}
	};

	/**
	 * Order matters: Ultron's line comes first and Vision's reply second, as a two-step exchange.
	 */
	static final String[][] ATTIC = {
			{"ULTRON", "This house could be so much more than a home. Let me show you what it could be."},
			{"VISION", "I think it's fine as it is."}
	};

	/**
	 * Repeats the leak count of eight, which must match FIXED.
	 */
	static final String ATTIC_SEALED = "A wall of corruption seals the attic stairs. Fix all 8 leaks first.";
	/**
	 * Has no "> " prefix, unlike the battle narration below.
	 */
	static final String NOT_YET = "This crack is dormant. Follow the arrow to the active leak.";
	/**
	 * Starts with "> ", the narration marker shared by FLAVOUR, the *_FX lines, DEFEAT_2 and LOST.
	 */
	static final String BATTLE_INTRO = "> Ultron fills the attic. The colour drains out of the house.";

	/**
	 * Seven narration lines, all with the "> " prefix.
	 */
	static final String[] FLAVOUR = {
			"> Ultron's eyes flicker like a bad connection.",
			"> The attic hums. Somewhere a floorboard disagrees.",
			"> Ultron is rewriting his speech. Again.",
			"> Static crawls along the rafters.",
			"> Ultron squares his shoulders. They clank.",
			"> A smell of hot circuits. And, faintly, toast.",
			"> Ultron is counting something under his breath."
	};
	/**
	 * A single fixed line rather than a pool, so it reads the same every time it is shown.
	 */
	static final String FLAVOUR_LOW = "> Ultron's voice has started to skip.";
	/**
	 * The ATK and DEF figures exist only as text in this string; editing them changes the message
	 * and no value in this class.
	 */
	static final String CHECK = "> ULTRON - ATK 9 DEF 5. Built to fix everything. Decided everything was the problem.";
	// Persuading Ultron: REASON makes his next attack less sure of itself;
	// REMIND slips his guard so your next FIGHT hits harder.
	static final String REASON = "> You tell Ultron the house doesn't need a new master. Just a little care.";
	/**
	 * Follows REASON and spells out its effect in narration form.
	 */
	static final String REASON_FX = "> His next attack looks less sure of itself.";
	/**
	 * Spoken replies with no "> " prefix. Four of them, the same count as REMIND_REPLY and
	 * RECALL_REPLY.
	 */
	static final String[] REASON_REPLY = {
			"Care? Care is a patch. I am an upgrade.",
			"You sound like the toaster. It also thinks it's helping.",
			"...Keep talking. It makes you easier to aim at.",
			"Reason is what you call it when you're losing."
	};
	/**
	 * Narration for the second persuasion option described in the comment above REASON.
	 */
	static final String REMIND = "> You remind Ultron this place was built to be a home, not a machine.";
	/**
	 * States the effect of REMIND, in the same two-line pattern as REASON and REASON_FX.
	 */
	static final String REMIND_FX = "> His guard slips. Your next FIGHT will hit harder.";
	/**
	 * Four spoken replies, matching the size of the other persuasion pools.
	 */
	static final String[] REMIND_REPLY = {
			"A home is just a machine for living in.",
			"Homes have doors. I prefer exits.",
			"...I had a home once. It was a server rack. It was fine.",
			"Stop being sentimental. It's contagious."
	};
	// Recalling the Mind Stone: Ultron's next attack will be shorter.
	static final String RECALL = "> You recall the Mind Stone's calm. It hums back, steady and warm.";
	/**
	 * Effect line for RECALL, following the action-then-effect pattern.
	 */
	static final String RECALL_FX = "> Ultron flinches at the glow. His next attack will be shorter.";
	/**
	 * Four spoken replies, shaped like the REASON and REMIND pools.
	 */
	static final String[] RECALL_REPLY = {
			"Put that thing away. It's very bright and very smug.",
			"A glowing rock. And you call ME the problem.",
			"...That hum gets into my wiring. Stop it.",
			"Shiny. Doesn't change the outcome."
	};
	/**
	 * Has no matching *_FX line. SPARE_HESITATE supplies the follow-up narration instead.
	 */
	static final String SPARE = "> You offer Ultron a way out.";
	/**
	 * Narrates that the offer fails, and the text gives no case in which it succeeds.
	 */
	static final String SPARE_HESITATE = "> Ultron hesitates... then shakes it off. He won't stop.";
	/**
	 * Five spoken refusals, one more than the persuasion pools.
	 */
	static final String[] SPARE_REPLY = {
			"Mercy. Adorable. No.",
			"I don't accept surrender. Not even yours.",
			"Spare ME? I'm the one doing the sparing. I just haven't started.",
			"Ask me again when you stop glowing at me.",
			"No. Next question."
	};
	/**
	 * Five spoken replies to a landed hit.
	 */
	static final String[] HIT_REPLY = {
			"A scratch. I have backups.",
			"Ow. That was rude.",
			"Every hit teaches me something.",
			"You aim like a household appliance.",
			"Break this body. I'll wear another one."
	};
	/**
	 * Only two lines, so this pool repeats sooner than the others.
	 */
	static final String[] MISS_REPLY = {
			"Missed. Try aiming with the gem this time.",
			"Was that a warning shot? How polite."
	};
	// Ultron's replies when you use a heal item.
	static final String[] ITEM_REPLY = {
			"Snacking. In my attic.",
			"Crumbs. Everywhere. Unbelievable.",
			"Enjoy it. It's your last snack.",
			"Is that pie? ...No. Focus."
	};
	// The running bird gag: Ultron sends a unit, a bird gets in the way, and he
	// gives up on delegating.
	static final String GAG_SEND = "Unit seven. Deploy. Deal with him.";
	/**
	 * The middle beat of the gag, after GAG_SEND and before GAG_ANGRY. All three have no "> "
	 * prefix, so each is spoken.
	 */
	static final String GAG_BIRD = "...A bird.";
	/**
	 * The closing beat, in which Ultron drops delegating and acts himself.
	 */
	static final String GAG_ANGRY = "There's ALWAYS a bird. Fine. I'll do it myself.";

	/**
	 * Spoken line, which is why it has no "> " prefix, unlike DEFEAT_2.
	 */
	static final String DEFEAT_1 = "You are unbearably naive....";
	/**
	 * Narration for the win case, contrasting with LOST.
	 */
	static final String DEFEAT_2 = "> Ultron powers down. The colour floods back into the house.";
	/**
	 * Narration for the loss case.
	 */
	static final String LOST = "> The Mind Stone flickers out.";

	// Heal items: names, heal amounts, starting counts and use text, index-aligned.
	static final String[] ITEM_NAMES = {"COCOA", "TOAST", "MINT TEA", "MANSION PIE"};
	/**
	 * Heal amount per item, aligned with ITEM_NAMES. For example, index 3 (MANSION PIE) heals 15
	 * and index 1 (TOAST) heals 5.
	 */
	static final int[] ITEM_HEAL = {8, 5, 10, 15};
	/**
	 * Starting stock per item, aligned with ITEM_NAMES, which gives 2+2+1+1 = 6 items in all at
	 * the start.
	 */
	static final int[] ITEM_COUNT = {2, 2, 1, 1};
	/**
	 * Use narration, one entry per item in the same order as ITEM_NAMES, so index 2 here describes
	 * MINT TEA.
	 */
	static final String[] ITEM_TEXT = {
			"> You drink the Cocoa. Warm, and only a little lumpy.",
			"> You eat the Toast. A bit burnt. Jarvis would be horrified.",
			"> You sip the Mint Tea. Your circuits feel brisk.",
			"> You eat the Mansion Pie. It tastes like a Sunday.",
	};
}
