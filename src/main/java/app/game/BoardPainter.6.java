package app.game;

import battle.Cell;
import battle.Cell2;
import battle.Facility;
import battle.Stage;
import battle.Unit;
import game2.GameState;
import java.util.Vector;
import kairo.android.util.Flags;
import model.Building;
import model.Card;
import model.Character;
import model.Item;
import model.Quest;

/**
 * Panel that owns the clock advance. hourPassed is set when the 3600-second block goes backwards,
 * and activeCount is zeroed on each change of period.
 */
public final class BoardPainter extends BasePanel {

    private boolean hourPassed;
    private int activeCount;
    public int value;

    private GameState game = GameState.getInstance();

    // Advances the in-game clock by the given number of seconds and runs the time-driven events.
    private void advanceClock(int seconds) {
        // These are snapshots taken before the clock moves. Every later block detects a rollover
        // or a threshold crossing by comparing them with the new values.
        int day = this.game.state.values[3];
        int month = this.game.state.values[0];
        int year = this.game.state.values[1];
        int hour = this.game.state.values[2];
        this.game.state.values[3] += seconds;
        // Carry chain: afterwards values[3] is below 86400, values[2] is 0..3, values[1] is 0..11,
        // and values[0] only grows. For example, values[3]=86000 plus 800 seconds gives 400, and
        // values[2] goes up by one.
        while (this.game.state.values[3] >= 86400) {
            int[] iArr = this.game.state.values;
            iArr[2] = iArr[2] + 1;
            int[] iArr2 = this.game.state.values;
            iArr2[3] = iArr2[3] - 86400;
            if (this.game.state.values[2] >= 4) {
                this.game.state.values[2] = 0;
                int[] iArr3 = this.game.state.values;
                iArr3[1] = iArr3[1] + 1;
                if (this.game.state.values[1] >= 12) {
                    this.game.state.values[1] = 0;
                    int[] iArr4 = this.game.state.values;
                    iArr4[0] = iArr4[0] + 1;
                }
            }
        }
        int oldTime = GameState.timeIndex(hour, day);
        int newTime = this.game.currentTime();
        int oldHour = oldTime / 3600;
        int newHour = newTime / 3600;
        // True only when the index after advancing falls in a lower 3600-second block than before.
        if (newHour < oldHour) {
            this.hourPassed = true;
        }
        if (newHour < oldHour) {
            for (int i = 0; i < this.game.maps[0].lists[1].size(); i++) {
                ((Unit) this.game.maps[0].lists[1].elementAt(i)).actionState++;
            }
        }
        // On a change of period, activeCount is zeroed and every map's lists[1] units are
        // rescheduled before game.reset runs.
        if (GameState.periodOf(GameState.timeIndex(hour, day)) != GameState.periodOf(GameState.timeIndex(this.game.state.values[2], this.game.state.values[3]))) {
            if (this.game.hasPending()) {
                clearCache();
            }
            this.activeCount = 0;
            for (int m = 0; m < this.game.maps.length; m++) {
                if (this.game.maps[m] != null) {
                    Vector units = this.game.maps[m].lists[1];
                    for (int i2 = 0; i2 < units.size(); i2++) {
                        ((Unit) units.elementAt(i2)).scheduleStart();
                    }
                }
            }
            this.game.reset();
        }
        // This compares values, not counts of rollovers, so each such block runs at most once per
        // call however many times values[1] changed.
        if (year != this.game.state.values[1]) {
            Facility[] farms = this.game.maps[0].facilitiesOf(262144);
            for (int i3 = 0; i3 < farms.length; i3++) {
                farms[i3].stop();
                farms[i3].handler.onTick(farms[i3]);
            }
        }
        if (year != this.game.state.values[1]) {
            for (int i4 = 0; i4 < this.game.stats[0].length; i4++) {
                for (int i5 = 0; i5 < this.game.stats[0][i4].length; i5++) {
                    this.game.stats[0][i4][i5] = 0;
                }
            }
            // Passes the value values[1] had before this call.
            this.game.notify(-1, 3, year);
            int[] iArr5 = this.game.state.values;
            iArr5[66] = iArr5[66] + 1;
            if (Flags.isSet(this.game.state.values[6], 8)) {
                int[] iArr6 = this.game.state.values;
                iArr6[73] = iArr6[73] + 1;
            }
            // Never decremented below zero.
            if (this.game.state.values[77] > 0) {
                int[] iArr7 = this.game.state.values;
                iArr7[77] = iArr7[77] - 1;
            }
            if (this.game.buildings[138].owned == 1) {
                int[] iArr8 = this.game.state.values;
                iArr8[82] = iArr8[82] + 1;
            }
        }
        if (month != this.game.state.values[0]) {
            for (int i6 = 0; i6 < this.game.stats[1].length; i6++) {
                for (int i7 = 0; i7 < this.game.stats[1][i6].length; i7++) {
                    this.game.stats[1][i6][i7] = 0;
                }
            }
        }
        if (year != this.game.state.values[1]) {
            for (int i8 = 0; i8 < this.game.maps[0].facilities.size(); i8++) {
                ((Facility) this.game.maps[0].facilities.elementAt(i8)).refresh(this.game.state.values[1]);
            }
        }
        if (oldHour != newHour) {
            // Walks backwards so that, if retire drops the unit from this list, the indices still
            // to visit stay valid.
            for (int i9 = this.game.maps[0].lists[2].size() - 1; i9 >= 0; i9--) {
                Unit unit = (Unit) this.game.maps[0].lists[2].elementAt(i9);
                if (unit.group != -1) {
                    int id = this.game.quests[unit.group].unitType;
                    boolean exists = false;
                    for (int m2 = 0; m2 < this.game.maps.length; m2++) {
                        if (this.game.maps[m2] != null) {
                            for (int i10 = 0; i10 < this.game.maps[m2].lists[1].size(); i10++) {
                                if (((Unit) this.game.maps[m2].lists[1].elementAt(i10)).typeId == id) {
                                    exists = true;
                                }
                            }
                        }
                    }
                    if (!exists) {
                        // Any exception from retire is ignored and the loop goes on with the next
                        // unit.
                        try {
                            this.game.retire(unit);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            for (int i11 = 0; i11 < this.game.maps[0].groups[143].size(); i11++) {
                Facility facility = (Facility) this.game.maps[0].groups[143].elementAt(i11);
                // A unit with role 1 is spawned only if no role-1 unit exists in lists[0] of any
                // map. The check is redone for each idle, empty facility.
                if (!facility.isBusy() && facility.units.size() <= 0) {
                    boolean exists2 = false;
                    for (int m3 = 0; m3 < this.game.maps.length; m3++) {
                        if (this.game.maps[m3] != null) {
                            Vector units2 = this.game.maps[m3].lists[0];
                            for (int i12 = 0; i12 < units2.size(); i12++) {
                                if (((Unit) units2.elementAt(i12)).role == 1) {
                                    exists2 = true;
                                }
                            }
                        }
                    }
                    if (!exists2) {
                        Stage stage = this.game.maps[0];
                        Cell2 cell2 = facility.cell;
                        Building building = facility.building;
                        Unit unit2 = this.game.spawn(stage, 0, 2);
                        unit2.facing = cell2.posX;
                        unit2.target = facility;
                        unit2.setStage(building.stages[1][0][0]);
                        unit2.baseOffset = building.baseOffset;
                        unit2.role = 1;
                        unit2.anchor = facility;
                        unit2.handleMode(2);
                        facility.units.addElement(unit2);
                    }
                }
            }
            for (int i13 = 0; i13 < this.game.quests.length; i13++) {
                Quest quest = this.game.quests[i13];
                // Compares unit group with the quest's array index, not quest.id.
                if (quest.kind == 1 && quest.status == 4) {
                    boolean alive = false;
                    int m4 = 0;
                    while (true) {
                        if (m4 >= this.game.maps.length) {
                            break;
                        }
                        if (this.game.maps[m4] != null) {
                            Vector units3 = this.game.maps[m4].lists[1];
                            int i14 = 0;
                            while (true) {
                                if (i14 >= units3.size()) {
                                    break;
                                } else if (((Unit) units3.elementAt(i14)).group == i13) {
                                    alive = true;
                                    break;
                                } else {
                                    i14++;
                                }
                            }
                        }
                        if (alive) {
                            break;
                        }
                        m4++;
                    }
                    if (!alive) {
                        quest.setStatus(1);
                    }
                }
            }
        }
        if (this.game.maps[1] != null) {
            // Only the first phase-11 unit is looked at; it is sent to mode 18 only if its queue
            // is empty.
            if (this.game.state.values[45] == 3) {
                int i15 = 0;
                while (true) {
                    if (i15 >= this.game.maps[1].lists[2].size()) {
                        break;
                    }
                    Unit unit3 = (Unit) this.game.maps[1].lists[2].elementAt(i15);
                    if (unit3.phase == 11) {
                        if (unit3.queue.size() == 0) {
                            unit3.handleMode(18);
                        }
                        break;
                    } else {
                        i15++;
                    }
                }
            }
            // This applies on every call from block 14 on, not only at the crossing. Phase-18
            // units are staggered by list position, so index 3 waits 180.
            if (newHour >= 14) {
                for (int i16 = 0; i16 < this.game.maps[1].lists[2].size(); i16++) {
                    Unit unit4 = (Unit) this.game.maps[1].lists[2].elementAt(i16);
                    if (unit4.phase == 18) {
                        unit4.queueAction(i16 * 60);
                        this.game.enqueue(unit4);
                    }
                }
            }
        }
        // Threshold pattern: it fires only when this call moves the time index from below 29400 to
        // at or above it. If newTime ends up below oldTime, the crossing is not seen.
        if (oldTime < 29400 && 29400 <= newTime) {
            int weekday = GameState.weekdayOf(this.game.state.values[1]);
            Card card2 = this.game.cards[this.game.state.values[42]];
            if (weekday == 3 && (card2.type == 0 || card2.type == 3) && GameState.random(3) == 0) {
                Stage stage2 = this.game.maps[0];
                // Spawns 3 to 6 units.
                int count = GameState.random(4) + 3;
                int offset = 0;
                for (int i17 = 0; i17 < count; i17++) {
                    Unit unit5 = this.game.spawn(stage2, 3, 13);
                    int x = stage2.originX() - 1;
                    int y = stage2.originY() + 1;
                    int posX = GameState.random(5) + x;
                    int posY = GameState.random(3) + y;
                    int[] pos = this.game.cellPosition(posX, -4);
                    unit5.setTarget((float) (pos[0] + 22), (float) (pos[1] + 11), 3);
                    unit5.facing = posY;
                    unit5.flags = 512;
                    unit5.speed = 2;
                    unit5.handleMode(0);
                    unit5.queueAction(offset);
                    // Waypoints run eight rows past rowCount, so each unit's path goes beyond the
                    // last row.
                    for (int i18 = 0; i18 < stage2.rowCount() + 8; i18++) {
                        int[] pos2 = this.game.cellPosition(posX, i18);
                        unit5.queueCommand(pos2[0] + 22, pos2[1] + 11, 0);
                    }
                    unit5.finishMove();
                    // Stagger between units: after even-numbered ones the offset grows by 5 to 9,
                    // after odd-numbered ones by 10 to 19.
                    offset = i17 % 2 == 0 ? offset + GameState.random(5) + 5 : offset + GameState.random(10) + 10;
                }
            }
        }
        if (oldTime < 33000 && 33000 <= newTime) {
            int month2 = year + 1;
            // This is checked before flag 199 is raised further down, so the call that first
            // raises 199 does not also reset the four slots.
            if (this.game.isFlagged(199) && (month2 == 10 || month2 == 4)) {
                for (int i19 = 0; i19 < 4; i19++) {
                    this.game.resetSlot(i19);
                }
                this.game.raise(200, null, null);
                postEvent(new GameEvent(53));
            }
            if (!this.game.isFlagged(199) && month2 == 10) {
                this.game.raise(199, null, null);
                // Tries tiers 0 to 2 with up to three random categories each, and stops at the
                // first pair of non-empty candidate lists. If all nine tries fail, the face,
                // offsets and card are left as they were, tier ends at 2, category is the last
                // random pick, and applyCharacter still runs.
                Character gaiden = this.game.characters[GameState.slot + 1];
                int i20 = 0;
                search:
                while (true) {
                    if (i20 > 2) {
                        break;
                    }
                    int i21 = 0;
                    while (true) {
                        if (i21 >= 3) {
                            break;
                        }
                        gaiden.category = GameState.random(2);
                        gaiden.tier = i20;
                        Vector vector3 = new Vector();
                        for (int i22 = 0; i22 < this.game.characters.length; i22++) {
                            Character character2 = this.game.characters[i22];
                            if (character2.tier == gaiden.tier && character2.category == gaiden.category && character2.hasFlag(1024)) {
                                boolean dup = true;
                                // dup stays true only while no earlier entry has the same faceId;
                                // true means add this index.
                                for (int i23 = 0; i23 < vector3.size() && dup; i23++) {
                                    if (character2.faceId == this.game.characters[((Integer) vector3.elementAt(i23)).intValue()].faceId) {
                                        dup = false;
                                    }
                                }
                                if (dup) {
                                    vector3.addElement(new Integer(i22));
                                }
                            }
                        }
                        Vector vector4 = new Vector();
                        for (int i24 = 0; i24 < this.game.characters.length; i24++) {
                            Character character3 = this.game.characters[i24];
                            if (character3.category == gaiden.category && character3.hasFlag(2048) && character3.cardId != -1 && this.game.cards[character3.cardId].rank == 2) {
                                boolean dup2 = true;
                                int i25 = 0;
                                while (i25 < vector4.size() && dup2) {
                                    if (character3.offsets[0] == this.game.characters[((Integer) vector4.elementAt(i25)).intValue()].offsets[0]) {
                                        dup2 = false;
                                    }
                                    i25++;
                                }
                                if (dup2) {
                                    vector4.addElement(new Integer(i24));
                                }
                            }
                        }
                        if (vector3.size() != 0 && vector4.size() != 0) {
                            Character character4 = this.game.characters[((Integer) vector3.elementAt(GameState.random(vector3.size()))).intValue()];
                            gaiden.faceId = character4.faceId;
                            gaiden.colorId = character4.colorId;
                            Character character5 = this.game.characters[((Integer) vector4.elementAt(GameState.random(vector4.size()))).intValue()];
                            // Copies as many offsets as gaiden has, so character5.offsets must be
                            // at least that long.
                            for (int i26 = 0; i26 < gaiden.offsets.length; i26++) {
                                gaiden.offsets[i26] = character5.offsets[i26];
                            }
                            gaiden.cardId = character5.cardId;
                            if (gaiden.cardId < 0) {
                                gaiden.cardId = 0;
                            }
                            break search;
                        } else {
                            i21++;
                        }
                    }
                    i20++;
                }
                this.game.applyCharacter(gaiden);
            }
        }
        // Setting values[72] to -1 makes this one-shot, since values[1] never goes below 0.
        if (oldTime < 18600 && 18600 <= newTime && this.game.state.values[72] == year) {
            this.game.state.values[72] = -1;
            this.game.raise(195, null, null);
            postEvent(new GameEvent(50));
        }
        if (oldTime < 55800 && 55800 <= newTime && !this.game.isFlagged(178) && year + 1 == 6) {
            this.game.raise(178, null, null);
        }
        // The cost counts cards locked before this one: 3 locked cards give 300000. Locking the
        // card after the raise stops this from firing again for the same card.
        if (this.game.isActive() && oldTime < 51000 && 51000 <= newTime) {
            Card card3 = this.game.cards[this.game.state.values[42]];
            if (!card3.locked) {
                int count2 = 0;
                for (int i27 = 0; i27 < this.game.cards.length; i27++) {
                    if (this.game.cards[i27].locked) {
                        count2++;
                    }
                }
                int cost = count2 * 100000;
                int i28 = 0;
                while (true) {
                    if (i28 >= this.game.characters.length) {
                        // values[8] gets the first character with flag 512 whose cardId is this
                        // card's id, or -1 if there is none.
                        i28 = -1;
                        break;
                    } else if (this.game.characters[i28].hasFlag(512) && this.game.characters[i28].cardId == card3.id) {
                        break;
                    } else {
                        i28++;
                    }
                }
                this.game.state.values[8] = i28;
                this.game.raise(240, formatNumber((long) cost), new int[]{cost});
                card3.locked = true;
            }
        }
        if (oldTime < 43800 && 43800 <= newTime) {
            int month3 = year + 1;
            if (!this.game.isFlagged(118) && month3 == 8) {
                this.game.raise(118, null, null);
                int[] iArr9 = this.game.state.values;
                iArr9[6] = iArr9[6] | 2;
            }
            if (!this.game.isFlagged(191) && month3 == 5) {
                this.game.raise(191, null, null);
            }
            if (!this.game.isFlagged(198) && month3 == 7) {
                this.game.raise(198, null, null);
                int[] iArr10 = this.game.state.values;
                iArr10[6] = iArr10[6] | 8;
            }
            if (Flags.isSet(this.game.state.values[6], 4) && !this.game.isFlagged(238) && (month3 == 9 || this.game.state.values[0] > 0)) {
                this.game.raise(238, null, null);
            }
            // Unlocks at most one entry per crossing: the first one whose building is not owned.
            if (this.game.state.values[0] == 0 && month3 == 11) {
                int i29 = 0;
                while (true) {
                    if (i29 >= GameState.UNLOCKS.length) {
                        break;
                    } else if (this.game.buildings[GameState.UNLOCKS[i29][1]].owned != 1) {
                        this.game.unlock(GameState.UNLOCKS[i29][0], true);
                        break;
                    } else {
                        i29++;
                    }
                }
            }
        }
        if (oldTime < 57600 && 57600 <= newTime) {
            int month4 = year + 1;
            if (!this.game.isFlagged(123) && month4 == 6) {
                this.game.raise(123, null, null);
            }
            // values[82] counts changes of values[1] while buildings[138] is owned. This block
            // runs on every crossing while it equals 12, not only once.
            if (this.game.state.values[82] == 12) {
                int count3 = 0;
                int dragonId = -1;
                for (int i30 = 0; i30 < this.game.items.length; i30++) {
                    if (this.game.items[i30].kind == 8) {
                        if (this.game.items[i30].counts[0][0] == 1) {
                            // Keeps the last kind-8 item whose counts[0][0] is 1.
                            dragonId = i30;
                        }
                        if (this.game.village.grid[7][i30] != 0) {
                            count3++;
                        }
                    }
                }
                if (count3 <= 1) {
                    this.game.raise(243, null, null);
                    this.game.village.grid[7][dragonId] = 1;
                }
            }
        }
        // This can only start when values[1] is 0, 3, 6 or 9 and the 3600-second block crosses 15.
        if (this.game.state.values[1] % 3 == 0 && oldHour < 15 && 15 <= newHour) {
            this.game.state.values[26] = 1;
            this.game.state.values[27] = 0;
        }
        // Gives up after three non-zero tallies taken while the queue is empty; a zero tally ends
        // it at once.
        if (this.game.state.values[26] == 1 && this.game.queue.size() == 0) {
            if (this.game.tally(true, true, 2) == 0) {
                this.game.state.values[26] = 0;
            } else {
                this.game.state.values[27] = this.game.state.values[27] + 1;
                if (this.game.state.values[27] >= 3) {
                    this.game.state.values[26] = 0;
                }
            }
        }
        // Counts down once per call, not per second. While the queue is busy it can go below zero
        // until the queue empties.
        this.game.state.values[19] = this.game.state.values[19] - 1;
        if (this.game.state.values[19] <= 0 && this.game.queue.size() == 0) {
            if (this.game.tally(true, true, 1) > 0) {
                this.game.state.values[19] = 65;
            } else {
                this.game.state.values[19] = 25;
            }
        }
        for (int i31 = 0; i31 < this.game.quests.length; i31++) {
            Quest quest2 = this.game.quests[i31];
            if (quest2.status == 3 && (quest2.maxRepeats == -1 || quest2.repeats < quest2.maxRepeats)) {
                quest2.elapsed += seconds;
                // The *4 and /4 cancel, so the limit is days*86400 seconds: 2 days means 172800.
                // days*345600 overflows int above 6213 days.
                if (quest2.elapsed >= (quest2.days * 24 * 60 * 60 * 4) / 4) {
                    quest2.status = 0;
                    this.game.pushEvent(new int[]{18, quest2.id}, 0, null);
                    quest2.repeats++;
                }
            }
        }
        for (int i32 = 0; i32 < this.game.quests.length; i32++) {
            Quest quest3 = this.game.quests[i32];
            if (quest3.status == 2) {
                // Progress is capped at duration. The checks below can hold it at duration-1,
                // which keeps the quest at status 2 until a later call.
                quest3.progress = GameState.min(quest3.progress + seconds, quest3.duration);
                if (quest3.progress >= quest3.duration) {
                    if (quest3.kind == 2) {
                        if (this.game.selectedCard() == this.game.state.values[42]) {
                            quest3.progress = quest3.duration - 1;
                        }
                    } else if (quest3.kind == 1) {
                        // Kind 1 quests are always held back, so this loop never completes them.
                        quest3.progress = quest3.duration - 1;
                    } else if (quest3.targetId == -1 && (this.game.isDay() || this.game.queue.size() > 0)) {
                        quest3.progress = quest3.duration - 1;
                    }
                    if (quest3.progress >= quest3.duration) {
                        quest3.status = 3;
                        this.game.showMessage(0, format("『<co=008000><0></co>』が完了", quest3.title));
                        String statusMessage = null;
                        if (quest3.kind == 3) {
                            statusMessage = this.game.describe(quest3).name;
                        }
                        if (quest3.targetId == -1) {
                            // Falls back to fallbackId when the quest has no unitType.
                            this.game.state.values[8] = quest3.unitType != -1 ? quest3.unitType : quest3.fallbackId;
                            Cell cell3 = new Cell(game.iconFor(quest3.result), 0, 50, -1, game.state.values[8], statusMessage, null);
                            this.game.notices.addElement(cell3);
                        } else {
                            this.game.state.values[8] = quest3.unitType != -1 ? quest3.unitType : quest3.fallbackId;
                            this.game.open(quest3.result, true, statusMessage, null, 0);
                        }
                        // elapsed restarts only while repeats remain (maxRepeats of -1 means
                        // unlimited).
                        if (quest3.maxRepeats == -1 || quest3.repeats < quest3.maxRepeats) {
                            quest3.elapsed = 0;
                        }
                    }
                }
            }
        }
        if (year != this.game.state.values[1]) {
            int upkeep = this.game.upkeep();
            if (upkeep > 0) {
                this.game.payUpkeep(upkeep);
                this.game.log(1, 3, upkeep);
                this.game.showMessage(0, format("維持費が <0> ひかれました", formatNumber((long) upkeep)));
            }
            for (int i33 = 0; i33 < this.game.buildings.length; i33++) {
                if (this.game.buildings[i33] != null) {
                    Building b = this.game.buildings[i33];
                    // Example: total 500, rate 20 and 3 facilities in the group give prevTotal
                    // 440. This assumes groups has an entry for every building index.
                    b.prevTotal = b.total - (b.rate * this.game.maps[0].groups[i33].size());
                    b.total = 0;
                }
            }
            for (int i34 = 0; i34 < this.game.maps[0].facilities.size(); i34++) {
                Facility facility2 = (Facility) this.game.maps[0].facilities.elementAt(i34);
                facility2.prevTotal = facility2.total - facility2.count();
                facility2.total = 0;
            }
            // This bit is set when flag 118 is raised further up.
            if (Flags.isSet(this.game.state.values[6], 2)) {
                Vector vector5 = new Vector();
                Vector vector6 = new Vector();
                for (int i35 = 0; i35 < this.game.items.length; i35++) {
                    Item item = this.game.items[i35];
                    // An item whose timer reaches timings[2] while a delay is pending has that
                    // delay cleared, and it takes no part in this year's rolls.
                    if (item.hasFlag(8) && item.stock != 0 && item.coords[1] != 0) {
                        item.timer++;
                        if (item.timer == item.timings[2] && item.pending > 0) {
                            item.pending = 0;
                        } else if (item.hasFlag(128)) {
                            vector6.addElement(new Integer(i35));
                        } else {
                            vector5.addElement(new Integer(i35));
                        }
                    }
                }
                for (int i36 = 0; i36 < vector5.size(); i36++) {
                    Item item2 = this.game.items[((Integer) vector5.elementAt(i36)).intValue()];
                    int minDays = item2.timings[0];
                    int daysRange = this.game.state.values[34] + minDays;
                    // Flag 64 sets the delay to timings[0] without a roll. Otherwise timings[3] of
                    // 0, 1 and 2 give a 100, 30 and 10 percent chance, and any other value gives
                    // no chance.
                    if (item2.timer > item2.timings[1] && item2.pending == 0) {
                        if (item2.hasFlag(64)) {
                            item2.pending = item2.timings[0];
                        } else {
                            int rate = item2.timings[3];
                            int chance = 0;
                            if (rate == 0) {
                                chance = 100;
                            } else if (rate == 1) {
                                chance = 30;
                            } else if (rate == 2) {
                                chance = 10;
                            }
                            if (GameState.random(100) < chance) {
                                // When values[34] is 2, the shortest delay rises from 1 to 2 and
                                // the range given to random shrinks by one, so the longest delay
                                // is unchanged. With timings[0]=3 the range goes from 5 to 4.
                                int minDays2 = 1;
                                if (this.game.state.values[34] == 2) {
                                    minDays2 = 2;
                                    daysRange--;
                                }
                                item2.pending = GameState.random(daysRange) + minDays2;
                            }
                        }
                        // The timer restarts only when a delay was set; items that lost the roll
                        // try again at the next change of values[1].
                        if (item2.pending > 0) {
                            item2.timer = 0;
                        }
                    }
                }
                // Kind 2 items that still have no delay after the roll; up to two of those with
                // the largest timers are given a delay of 2.
                Vector vector7 = new Vector();
                for (int i37 = 0; i37 < vector5.size(); i37++) {
                    Item item3 = this.game.items[((Integer) vector5.elementAt(i37)).intValue()];
                    if (item3.pending <= 0 && item3.kind == 2 && item3.timer >= item3.timings[1] + 1) {
                        vector7.addElement(vector5.elementAt(i37));
                    }
                }
                if (vector7.size() > 0) {
                    int[] arr = GameState.indicesOf(vector7);
                    for (int i38 = 0; i38 < arr.length; i38++) {
                        int tmp = GameState.random(arr.length);
                        if (i38 != tmp) {
                            // The shuffle must come before this sort. The sort only swaps on a
                            // strict less-than, so items with equal timers keep their shuffled
                            // order, and ties for the two forced slots are broken at random.
                            int swap = arr[tmp];
                            arr[tmp] = arr[i38];
                            arr[i38] = swap;
                        }
                    }
                    for (int i39 = 0; i39 < arr.length - 1; i39++) {
                        for (int j = arr.length - 1; j > i39; j--) {
                            if (this.game.items[arr[j - 1]].timer < this.game.items[arr[j]].timer) {
                                int tmp2 = arr[j];
                                arr[j] = arr[j - 1];
                                arr[j - 1] = tmp2;
                            }
                        }
                    }
                    for (int i40 = 0; i40 < 2 && i40 < arr.length; i40++) {
                        this.game.items[arr[i40]].pending = 2;
                        this.game.items[arr[i40]].timer = 0;
                    }
                }
                // Each of up to 100 rounds re-rolls every eligible flag-128 item and appends to
                // vector8 without clearing it, so the same item can appear more than once. The
                // loop stops once there are at least two entries or the first entry's delay is at
                // least 2.
                Vector vector8 = null;
                if (vector6.size() > 0) {
                    int tries = 0;
                    while (true) {
                        if (tries >= 100) {
                            break;
                        }
                        int j2 = 0;
                        while (true) {
                            if (j2 < vector6.size()) {
                                Item item4 = this.game.items[((Integer) vector6.elementAt(j2)).intValue()];
                                int minDays3 = item4.timings[0];
                                int daysRange2 = this.game.state.values[34] + minDays3;
                                if (item4.timer > item4.timings[1] && item4.pending == 0) {
                                    int rate2 = item4.timings[3];
                                    int chance2 = 0;
                                    if (rate2 == 0) {
                                        chance2 = 100;
                                    } else if (rate2 == 1) {
                                        chance2 = 30;
                                    } else if (rate2 == 2) {
                                        chance2 = 10;
                                    }
                                    if (GameState.random(100) < chance2) {
                                        int minDays4 = 1;
                                        if (this.game.state.values[34] == 2) {
                                            minDays4 = 2;
                                            daysRange2--;
                                        }
                                        int days = GameState.random(daysRange2) + minDays4;
                                        if (vector8 == null) {
                                            vector8 = new Vector();
                                        }
                                        vector8.addElement(new int[]{item4.id, days});
                                    }
                                }
                                j2++;
                            } else {
                                break;
                            }
                        }
                        if (vector8 != null && (vector8.size() >= 2 || ((int[]) vector8.firstElement())[1] >= 2)) {
                            break;
                        }
                        tries++;
                    }
                } else {
                    vector8 = null;
                }
                // Keeps 2 entries, 3 when there are 4 to 6, and 4 when there are 7 or more; the
                // rest are dropped at random. If one item is kept twice, its later entry wins.
                if (vector8 != null) {
                    int keep = 2;
                    if (vector8.size() >= 7) {
                        keep = 4;
                    } else if (vector8.size() >= 4) {
                        keep = 3;
                    }
                    int keep2 = GameState.min(keep, vector8.size());
                    while (keep2 < vector8.size()) {
                        vector8.removeElementAt(GameState.random(vector8.size()));
                    }
                    for (int i41 = 0; i41 < vector8.size(); i41++) {
                        int[] data = (int[]) vector8.elementAt(i41);
                        Item item5 = this.game.items[data[0]];
                        item5.pending = data[1];
                        if (item5.pending > 0) {
                            item5.timer = 0;
                        }
                    }
                }
            }
        }
        // Runs when values[2] changed or values[3] crossed 43200 without wrapping.
        if (hour != this.game.state.values[2] || (day < 43200 && 43200 <= this.game.state.values[3])) {
            flagEmptyCells();
        }
        if (this.game.isDay()) {
            // Kept within 0..40, rising by one per call in the day and falling by one otherwise.
            this.game.state.values[16] = GameState.clamp(this.game.state.values[16] + 1, 0, 40);
        } else {
            this.game.state.values[16] = GameState.clamp(this.game.state.values[16] - 1, 0, 40);
        }
        if (GameState.periodOf(this.game.currentTime()) != GameState.periodOf(GameState.timeIndex(hour, day)) && this.game.hasPending()) {
            clearCache();
        }
    }
}
