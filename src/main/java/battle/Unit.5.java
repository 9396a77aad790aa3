package battle;

import data.Building;
import data.Character;
import data.Item;
import java.util.Vector;
import kairo.android.util.Strings;

// A unit on the map: handling of its current action and choice of the next facility to visit.
public final class Unit {
    private static core.GameState game;
    private static int[] candidateScores;
    private static float pixelScale = kairo.android.graphics.display.Screen.toPixels(605.0F) / 2.23F;
    public Facility anchor;
    public Facility target;
    public Facility handle;
    public int hitPoints;
    public int energy;
    public int layerIndex;
    public Unit leader;
    public Vector children;
    public Unit host;
    public int[] counts;
    public int mode;
    public int count;
    public Vector attackers;
    public int state;
    public int actionTime;
    public int animTimer;
    public int actionTimer;
    public int actionType;
    public int tileX;
    private int anchorIndex;
    private int cooldown;
    private int blockedSlot;
    private int buffTimer;
    private int cooldown5;
    public int tileY2;
    public int defense;
    public int agility;
    public int slot;
    public int cellId;
    public int direction;
    public Facility carriedItem;
    private int animFrame;
    private int aggression;
    public int baseId;
    public int id;
    public int mode2;
    public float posX;
    public float posY;
    public int cost;
    public int facing;
    public int facing2;
    public int flags;
    public int money;
    public int moveTargetX;
    public int moveTargetY;
    public int freezeTimer;
    public int ammo2;
    public int armor;
    public int ammo;
    public int bonus;
    public int energyCopy;
    public int lastTargetX;
    public int lastTargetY;
    public Facility attacker;
    public Stage map;
    public int pendingAction;
    public int bonusMode;
    private int cooldown4;

    private void handleAction() {
        boolean handled = false;
        Building building = target.type;
        // Type 143 clears the remembered type and does nothing else.
        if (building.typeId == 143) {
            anchorIndex = -1;
        } else {
            if (layerIndex == 1) {
                building.useCount++;
                // Remembers the used type so selectTarget will not choose it next.
                anchorIndex = building.typeId;
            }
            if (layerIndex == 1) {
                // These are 80% and 30% of the duration, rounded down. Duration 47 gives 37 and
                // 14.
                int beam80 = (building.duration * 80) / 100;
                int beam30 = (building.duration * 30) / 100;
                // The slot is bounds-checked because it can exceed the order table. Non-empty
                // orders for it are discarded.
                if (slot < target.slotOrders.length && target.slotOrders[slot].length > 0) {
                    target.slotOrders[slot] = new int[0];
                }
                building = target.type;
                int[] uses1 = building.slotData[0][slot];
                // Look for another unit using the same facility that can join in a shared action.
                Unit partner = null;
                // From index 10 onward, uses1 holds (slot key, shared mode) pairs, which is why
                // the loop starts at 10 and steps by 2.
                if (uses1.length > 10) {
                    for (int i = 0; i < map.units[1].size(); i++) {
                        Unit candidate = (Unit) map.units[1].elementAt(i);
                        // Only a unit in state 3 on the same facility and with a slot qualifies.
                        // For types 53, 55 and 31, neither unit may be special or rare.
                        if (candidate.tileX != -1 && candidate.slot != -1 && candidate.target == target && candidate.state == 3 && candidate != this && ((building.typeId != 53 && building.typeId != 55 && building.typeId != 31)
                                || (!getAdjacentTiles().isSpecial() && !candidate.getAdjacentTiles().isSpecial() && !getAdjacentTiles().isRare() && !candidate.getAdjacentTiles().isRare()))) {
                            int uses2Slot = candidate.slot;
                            int[] uses2 = building.slotData[0][uses2Slot];
                            int sharedMode = -1;
                            for (int j = 10; j < uses1.length; j += 2) {
                                if (uses2[0] == uses1[j + 0]) {
                                    sharedMode = uses1[j + 1];
                                    break;
                                }
                            }
                            int ammoTotal = ammo2 + candidate.ammo2;
                            // A shared effect also needs at least 2 ammo2 between the two units.
                            if (sharedMode != -1 && ammoTotal >= 2 && core.GameState.random(1) == 0) {
                                playEffect(new int[]{62, uses2Slot, sharedMode, 0});
                                candidate.playEffect(new int[]{63});
                            }
                            // The first qualifying unit becomes the partner even when no shared
                            // effect played.
                            partner = candidate;
                            break;
                        }
                    }
                }
                Character partnerChar = getAdjacentTiles();
                if (partnerChar.hasFlag(256)) {
                    // Logged only for flag 256. The partner id is -1 when there is none.
                    game.playLogs[0].log(target, this, 0, null, partner == null ? -1 : partner.id);
                }
                if (building.typeId == 3) {
                    target.addEvent(new int[]{0, 100, slot});
                    queueFire(103, 46, 115);
                } else if (building.typeId == 65) {
                    target.addEvent(new int[]{0, 72, slot});
                    queueFire(78, 26, 92);
                } else if (building.typeId == 77 || building.typeId == 16) {
                    Vector laserSlots = new Vector();
                    Vector plasmaSlots = new Vector();
                    for (int i = 0; i < building.itemSlots.length; i++) {
                        int slotIndex = building.itemSlots[i];
                        Item item = game.items[slotIndex];
                        if (building.stock[slotIndex] <= 0) {
                            continue;
                        }
                        // Items of kind 4 go to the laser list and all others to the plasma list.
                        // Slots with stock at or below 0 are ignored.
                        if (item.kind == 4) {
                            laserSlots.addElement(new Integer(slotIndex));
                        } else {
                            plasmaSlots.addElement(new Integer(slotIndex));
                        }
                    }
                    if (building.typeId == 77) {
                        int plasmaSlot = ((Integer) plasmaSlots.elementAt(core.GameState.random(plasmaSlots.size()))).intValue();
                        queueToggle(5, true);
                        queueCharge(plasmaSlot);
                        queueFacing(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (partnerChar.hasFlag(256)) {
                            game.playLogs[0].values = new int[]{plasmaSlot};
                        }
                    }
                    if (building.typeId == 16) {
                        int laserSlot = ((Integer) laserSlots.elementAt(core.GameState.random(laserSlots.size()))).intValue();
                        int plasmaSlot = ((Integer) plasmaSlots.elementAt(core.GameState.random(plasmaSlots.size()))).intValue();
                        // One toggle-charge-facing group is queued per chosen slot, laser first
                        // and then plasma.
                        queueToggle(5, true);
                        queueCharge(laserSlot);
                        queueFacing(-1, -1);
                        queueToggle(5, true);
                        queueCharge(plasmaSlot);
                        queueFacing(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (partnerChar.hasFlag(256)) {
                            game.playLogs[0].values = new int[]{laserSlot, plasmaSlot};
                        }
                    }
                } else if (building.typeId == 56) {
                    Vector readySlots = new Vector();
                    for (int i = 0; i < building.itemSlots.length; i++) {
                        int slotIndex = building.itemSlots[i];
                        if (building.stock[slotIndex] > 0) {
                            readySlots.addElement(new Integer(slotIndex));
                        }
                    }
                    int chosen = ((Integer) readySlots.elementAt(core.GameState.random(readySlots.size()))).intValue();
                    // Slot 26 replaces the random pick whenever Strings.isAvailable() is false,
                    // regardless of its stock.
                    if (!Strings.isAvailable()) {
                        chosen = 26;
                    }
                    queueToggle(5, true);
                    queueCharge(chosen);
                    queueFacing(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    if (partnerChar.hasFlag(256)) {
                        game.playLogs[0].values = new int[]{chosen};
                    }
                } else if (building.typeId == 59) {
                    // Bit 2048 is cleared before the queue is built. queueJump and sendOrder then
                    // use that same bit.
                    flags = kairo.android.util.Bits.clearBit(flags, 2048);
                    queueToggle(5, true);
                    queueCharge(0);
                    queueFacing(-1, -1);
                    queueJump(2048);
                    queueCharge(0);
                    queueFacing(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    sendOrder(2048);
                } else if (building.typeId == 60) {
                    queueToggle(5, true);
                    queueFacing(-1, -1);
                } else if (building.typeId == 4) {
                    queueToggle(5, true);
                    playEffect(new int[]{51, 0, 50, 0});
                    int[] beamTile2 = building.slotData[1][0];
                    queueDelay(0, false);
                    playEffect(new int[]{53, beamTile2[0]});
                    queueDelay(3, false);
                    playEffect(new int[]{52, 0, 47});
                    refreshSprite();
                } else if (building.typeId == 76) {
                    Vector readySlots = new Vector();
                    for (int i = 0; i < building.itemSlots.length; i++) {
                        int slotIndex = building.itemSlots[i];
                        if (building.stock[slotIndex] > 0) {
                            readySlots.addElement(new Integer(slotIndex));
                        }
                    }
                    int chosen = ((Integer) readySlots.elementAt(core.GameState.random(readySlots.size()))).intValue();
                    playEffect(new int[]{36, 0, 50, 40, 20, chosen});
                    if (partnerChar.hasFlag(256)) {
                        game.playLogs[0].values = new int[]{chosen};
                    }
                } else if (building.typeId == 30) {
                    Vector readySlots = new Vector();
                    for (int i = 0; i < building.itemSlots.length; i++) {
                        int slotIndex = building.itemSlots[i];
                        if (building.stock[slotIndex] > 0) {
                            readySlots.addElement(new Integer(slotIndex));
                        }
                    }
                    int chosen = ((Integer) readySlots.elementAt(core.GameState.random(readySlots.size()))).intValue();
                    playEffect(new int[]{37, 0, 60, 50, 30, chosen});
                    if (partnerChar.hasFlag(256)) {
                        game.playLogs[0].values = new int[]{chosen};
                    }
                } else if (building.typeId == 58) {
                    playEffect(new int[]{38, 0, 85, 65, 32});
                } else if (building.typeId == 53) {
                    if (partnerChar.isSpecial()) {
                        playEffect(new int[]{74, 0, 140, 120, 90});
                    } else if (partnerChar.isRare()) {
                        showSmokeEffect();
                    } else {
                        playEffect(new int[]{39, 0, 100, 90, 70});
                    }
                } else if (building.typeId == 133) {
                    // This gives the other of the two slots: 0 becomes 1, and 1 becomes 0.
                    int partnerSlot = (slot + 1) % 2;
                    Unit partnerUnit = core.GameState.findUnitAt(target, partnerSlot);
                    // The paired effect fires only if the unit in the other slot is waiting on it
                    // with order 40 at its head. Its queue is then dropped and both units play the
                    // effect.
                    if (partnerUnit != null && partnerUnit.cooldown == partnerSlot && partnerUnit.peekOrder() != null && partnerUnit.peekOrder()[0] == 40) {
                        showBlastEffect();
                        partnerUnit.clearQueue();
                        partnerUnit.showBlastEffect();
                        if (partnerChar.hasFlag(256)) {
                            game.playLogs[0].targetId = partnerUnit.id;
                        }
                    } else {
                        playEffect(new int[]{40, 0, 100, 90, 70});
                    }
                } else if (building.typeId == 31) {
                    if (partnerChar.isSpecial()) {
                        playEffect(new int[]{76, 0, 80, 60, 30});
                    } else if (partnerChar.isRare()) {
                        showSmokeEffect();
                    } else {
                        int partnerSlot = (slot + 1) % 2;
                        Unit partnerUnit = core.GameState.findUnitAt(target, partnerSlot);
                        // Same pairing as type 133, but with order 42.
                        if (partnerUnit != null && partnerUnit.cooldown == partnerSlot && partnerUnit.peekOrder() != null && partnerUnit.peekOrder()[0] == 42) {
                            showFlashEffect();
                            partnerUnit.clearQueue();
                            partnerUnit.showFlashEffect();
                            if (partnerChar.hasFlag(256)) {
                                game.playLogs[0].targetId = partnerUnit.id;
                            }
                        } else {
                            playEffect(new int[]{42, 0, 100, 90, 70});
                        }
                    }
                } else if (building.typeId == 66) {
                    queueFacing(building.duration - 10, -1);
                } else if (building.typeId == 138) {
                    if (partnerChar.hasFlag(256)) {
                        game.playLogs[0].values = new int[]{target.ownerId};
                    }
                    queueFacing(beam80, beam30);
                } else if (building.typeId == 55 && partnerChar.isSpecial()) {
                    playEffect(new int[]{75, 0, 80, 60, 30});
                } else if (building.typeId == 55 && partnerChar.isRare()) {
                    playEffect(new int[]{78, 0, 82, 60, 30});
                } else if (building.typeId == 134) {
                    // Resting is tried with one unit of stock 36 when random(4) is 0, and with two
                    // or more when random(2) is 0. Otherwise the default facing is used.
                    if (building.stock[36] == 1 && core.GameState.random(4) == 0) {
                        queueRest(36);
                    } else if (building.stock[36] >= 2 && core.GameState.random(2) == 0) {
                        queueRest(36);
                    } else {
                        queueFacing(beam80, beam30);
                    }
                } else {
                    queueFacing(beam80, beam30);
                }
                // Only layer 1 counts as handled. Every other layer goes on to pick a new target.
                handled = true;
            }
            if (!handled) {
                // The timer counts down but stops at 1. From then on, each call sets animFrame to
                // 20.
                if (freezeTimer > 0) {
                    if (freezeTimer == 1) {
                        animFrame = 20;
                    } else {
                        freezeTimer--;
                    }
                }
                if (!selectTarget()) {
                    // If no new target is found, the current action is cancelled.
                    cancelAction(true);
                }
            }
        }
    }

    private boolean selectTarget() {
        boolean moved;
        // Parsed as (state != 0 && state != 7) || direction == -1. In state 0 or 7 with a
        // direction, the else branch just restarts the path.
        if (state != 0 && state != 7 || direction == -1) {
            if (mode2 == 0) {
                if (mode == 0) {
                    if (map.type == 0) {
                        if (game.settings.values[45] == 4) {
                            int[] facingTile = map.tileAt((int) posX, (int) posY);
                            int[] entryPoint = game.screenPos(13, facingTile[1]);
                            queueCommand(entryPoint[0] + 22, entryPoint[1] + 11, 0);
                            entryPoint = game.screenPos(13, 1);
                            queueCommand(entryPoint[0] + 22, entryPoint[1] + 11, 0);
                            entryPoint = game.screenPos(12, 1);
                            queueJump(8192);
                            queueCommand(entryPoint[0], entryPoint[1], 0);
                            finishMove();
                        } else {
                            int[] enterMap = map.entrances[1];
                            Cell2 moveTarget = map.cellAt(facing, posX, posY);
                            // Applies once the unit stands on the cell just left of the entrance.
                            if (moveTarget != null && moveTarget.column == enterMap[1] - 1 && moveTarget.row == enterMap[2]) {
                                if (game.settings.values[45] == 3) {
                                    Facility facility = map.findFacility(123, 1);
                                    if (facility != null) {
                                        target = facility;
                                        enterMap(map, facility.cell.floor, facility.cell.column, facility.cell.row, 0);
                                    }
                                } else {
                                    facing2 = 1;
                                    // The state-7 guard keeps handleMode(7) and its queued action
                                    // from being repeated on every call.
                                    if (state != 7) {
                                        handleMode(7);
                                        queueActionAt(0, 20);
                                    }
                                }
                            } else {
                                queueCommand(map.floors[facing].cells[enterMap[2]][enterMap[1] - 1].position(), 0, 0);
                            }
                        }
                    } else if (map.type == 1) {
                        Cell2 cell2 = map.findCell(137, 1);
                        queueCommand(game.cellPos(cell2.column + 1, cell2.row), 0, 0);
                        queueWait(0);
                        beginAction(6);
                    }
                } else if (mode == 1) {
                    if (map.type == 0) {
                        if (anchor == null) {
                            flags |= 4;
                            finishMove();
                        } else {
                            Cell2 cell2 = anchor.cell;
                            enterMap(map, cell2.floor, cell2.column, cell2.row, 0);
                        }
                    } else if (map.type == 1) {
                        // Climb from the exit until a reachable cell is found.
                        Cell2 exit = ((Facility) map.facilities[147].firstElement()).cell;
                        // Moves up one row at a time until the route cost is 0 or there is no cell
                        // above. The last cell reached is used either way.
                        while (game.routeCost(map, exit.floor, exit.column, exit.row, 0) != 0) {
                            Cell2 above = map.floors[exit.floor].cells[exit.row - 1][exit.column];
                            if (above == null) {
                                break;
                            }
                            exit = above;
                        }
                        int[] enterMap = map.tileAt((int) posX, (int) posY);
                        queueCommand(game.cellPos(enterMap[0] + 2, enterMap[1]), 0);
                        queueCommand(game.cellPos(enterMap[0] + 2, exit.row), 0);
                        queueSpecial(6, exit.column, exit.row, 0, 0);
                        actionType = 6;
                        tileX = exit.column;
                        tileY2 = exit.row;
                        actionTimer = exit.getId();
                        defense = 3;
                        agility = -1;
                        slot = -1;
                        cellId = -1;
                        game.refresh();
                    }
                }
                moved = true;
            } else if (hasFlag(128)) {
                int mainPhase = game.settings.values[45];
                if (state == 4 && mainPhase == 3) {
                    flags |= 256;
                    clearTarget();
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (hasFlag(256)) {
                moved = false;
            } else if (carriedItem != null) {
                stopUnit();
                clearQueue();
                target = carriedItem;
                carriedItem = null;
                if (leader != null) {
                    detach(true);
                }
                if (children != null && children.size() > 0) {
                    clearChildren();
                }
                enterMap(map, target.cell.floor, target.cell.column, target.cell.row, 0);
                if (advanceOnPath()) {
                    moved = true;
                } else {
                    target = null;
                    moved = false;
                }
            } else if (attacker == null) {
                moved = false;
            } else {
                // One array is shared by every unit, sized to the building table on first use.
                // Each call rewrites every entry before reading it.
                if (Unit.candidateScores == null) {
                    Unit.candidateScores = new int[game.buildings.length];
                }
                // Score each building type; -1 marks a type that is not wanted.
                int[] scores = Unit.candidateScores;
                for (int i = 0; i < scores.length; i++) {
                    Building building = game.buildings[i];
                    if (building != null && building.hasFlag(16384)) {
                        // The type used last, recorded in handleAction, and type 143 are never
                        // picked.
                        if (building.typeId == anchorIndex || building.typeId == 143) {
                            scores[i] = -1;
                            continue;
                        }
                        Character combatTile = getAdjacentTiles();
                        int[] templateRow = findTemplate(building.typeId);
                        if (templateRow == null) {
                            scores[i] = -1;
                            continue;
                        }
                        int groupKey = game.groupOf(building.typeId);
                        boolean grouped = children != null && children.size() > 0;
                        // A unit without children skips groups it already has a count in.
                        if (!grouped && counts[groupKey] > 0) {
                            scores[i] = -1;
                            continue;
                        }
                        int value = game.isHard() ? templateRow[2] : templateRow[1];
                        if (grouped) {
                            // With children, the value is scaled by templateRow[4] percent but
                            // kept at least 1. For example, 30 at 50% gives 15, and 1 at 50% gives
                            // 1.
                            value = core.GameState.max(value * templateRow[4] / 100, 1);
                        }
                        if (combatTile.hasFlag(256) && building.groupIndex != -1) {
                            int bit1 = building.groupIndex;
                            if (game.groupCapacity[bit1] > 0) {
                                // Uses the group's fill ratio scaled to 0..500, so value is
                                // multiplied by (500 - ratio) / 100. For example, 2 of 10 used
                                // gives ratio 100, and value 20 becomes 80. A full group gives
                                // ratio 500, which zeroes the value.
                                int coreRatio = (500 * game.groupUsed[bit1]) / game.groupCapacity[bit1];
                                value = (value * (500 - coreRatio)) / 100;
                            }
                            // An untouched group, or the selected one, gets a fivefold boost on
                            // top.
                            if (game.groupUsed[bit1] == 0 || game.selectedGroup == bit1) {
                                value *= 5;
                            }
                            // Scales again by the free capacity in tenths, split across the
                            // facilities of this type already counted. Continuing the example with
                            // 8 free and typeCount 1: 80 * 8 / 10 / 2 = 32.
                            value = value * (game.groupCapacity[bit1] - game.groupUsed[bit1]) / 10 / (game.typeCount[building.typeId] + 1);
                        }
                        // A range away from 100 has its distance from 100 doubled: 120 becomes
                        // 140, and 90 becomes 80. So 32 * 140 / 100 = 44.
                        int extraRange = rangeFor(building.typeId);
                        if (extraRange != 100) {
                            extraRange -= 100;
                            extraRange = 100 + (2 * extraRange);
                        }
                        value = (value * extraRange) / 100;
                        // Values of 50 or less, including negatives, usually drop to 0 and survive
                        // only if value/2 beats the random draw. Larger values keep half as a
                        // fixed part plus a random share of the rest. For example, 80 gives 40 +
                        // random(40).
                        if (value <= 50 && (value / 2) <= core.GameState.random(100)) {
                            scores[i] = 0;
                        } else {
                            int value2 = (value * 50) / 100;
                            value = value - value2;
                            scores[i] = value2 + (value > 0 ? core.GameState.random(value) : 0);
                        }
                    } else {
                        scores[i] = -1;
                    }
                }
                // Aggression 0..3 maps to floors 0, 20, 40 and 90. Any other value gives 100,
                // which selects nothing. Units with children ignore aggression.
                int aggressionFloor = aggression == 0 ? 0 : aggression == 1 ? 20 : aggression == 2 ? 40 : aggression == 3 ? 90 : 100;
                if (children != null && children.size() > 0) {
                    aggressionFloor = 0;
                }
                if (aggressionFloor >= 100) {
                    moved = false;
                } else {
                    int threshold = 100 - aggressionFloor;
                    Vector candidates = new Vector();
                    int[] originTile = map.tileAt((int) posX, (int) posY);
                    int originX = originTile[0];
                    int originY = originTile[1];
                    boolean hard = game.isHard();
                    PathNode[][] pathMap = map.buildPathMap(facing, originX, originY);
                    for (int i = 0; i < scores.length; i++) {
                        if (scores[i] == -1) {
                            continue;
                        }
                        Building building = game.buildings[i];
                        // Skipped when the type has no facility here, when money is not strictly
                        // above the price, when the type is inactive, or when the score is below
                        // half the floor. Scores between half the floor and the floor are dropped
                        // on a coin flip.
                        if (map.facilities[building.typeId].size() == 0 || money <= building.getPrice() || building.active == 0 || scores[i] < aggressionFloor / 2) {
                            continue;
                        }
                        if (scores[i] < aggressionFloor && core.GameState.random(2) == 0) {
                            continue;
                        }
                        Facility[] targets = core.GameState.toArray(map.facilities[building.typeId]);
                        for (int j = 0; j < targets.length; j++) {
                            Facility handle = targets[j];
                            Cell2 cell = handle.cell;
                            // A nearer reachable cell is only looked up on the unit's own floor.
                            // Otherwise, or if none is found, the facility's own cell is used.
                            if (cell.floor == facing) {
                                cell = core.GameState.nearestCell(map, pathMap, cell.floor, cell.column, cell.row);
                            }
                            if (cell == null) {
                                cell = handle.cell;
                            }
                            int score = scores[i];
                            // On hard, occupied cells without flag 8192 count half.
                            if (hard && !cell.hasFlag(8192) && cell.isOccupied()) {
                                score /= 2;
                            }
                            int l = Math.abs(cell.floor - facing);
                            int tf = game.routeCost(map, cell.floor, cell.column, cell.row, 1);
                            int p;
                            if (cell.floor == facing) {
                                PathNode pathNode = game.findPathNode(map, pathMap, cell.floor, cell.column, cell.row, 0);
                                if (pathNode == null) {
                                    continue;
                                }
                                p = pathNode.distance / 10;
                            } else {
                                p = 0;
                            }
                            // The building's reach is forgiven from the route cost, never going
                            // below 0.
                            tf = core.GameState.max(tf - building.reach, 0);
                            // Lower is better: distance, path length, wish and route cost.
                            int s = 50 * core.GameState.min(l, 2) / 2
                                    + 50 * core.GameState.min(p, 30) / 30
                                    + (200 - score)
                                    + 50 * core.GameState.min(tf, 1) / 2;
                            int def = handle.affinity(getAdjacentTiles());
                            int res = handle.crowd;
                            // Affinity 200 or more zeroes the score, making the facility the best
                            // choice. Crowd only multiplies between 1x and 2x, because crowd above
                            // 100 is clamped to 1x. Example: 155 with def 50 and res 20 gives
                            // 155*150/100 = 232, then 232*180/100 = 417.
                            s = core.GameState.max(s * core.GameState.clamp(200 - def, 0, 200) / 100 * core.GameState.clamp(200 - res, 100, 200) / 100, 0);
                            candidates.addElement(new Object[]{new Integer(s), cell});
                        }
                    }
                    int flipped;
                    // Fallback only when nothing qualified and the unit holds less than 5000
                    // money.
                    if (candidates.size() == 0 && money < 5000) {
                        // Nothing affordable: fall back to the facilities of type 66 on the first stage.
                        Stage stage = game.stages[0];
                        for (int b = 0; b < stage.facilities[66].size(); b++) {
                            Facility handle = (Facility) stage.facilities[66].elementAt(b);
                            Cell2 cell = handle.cell;
                            Cell2 nearest = core.GameState.nearestCell(map, pathMap, cell.floor, cell.column, cell.row);
                            cell = nearest == null ? handle.cell : nearest;
                            int l = Math.abs(cell.floor - facing);
                            int tf = game.routeCost(map, cell.floor, cell.column, cell.row, 1);
                            int p;
                            if (cell.floor != facing) {
                                p = 0;
                            } else {
                                PathNode pathNode = game.findPathNode(map, pathMap, cell.floor, cell.column, cell.row, 0);
                                if (pathNode == null) {
                                    continue;
                                }
                                p = pathNode.distance / 10;
                            }
                            tf = core.GameState.max(tf, 0);
                            // Route cost is multiplied by 1000, so any fallback needing a route
                            // ranks behind every directly reachable one.
                            int s = 30 * core.GameState.min(l, 2) / 2
                                    + 30 * core.GameState.min(p, 30) / 30
                                    + tf
                                    * 1000;
                            // The threshold limits fallbacks only for aggressive units. With floor
                            // 0, every reachable fallback is kept.
                            if (aggressionFloor == 0 || s <= threshold) {
                                candidates.addElement(new Object[]{new Integer(s), cell});
                            }
                        }
                        if (candidates.size() == 0 && state == 4 && layerIndex % 180 < 30 && game.buildings[66].status == 1) {
                            queueActionAt(45, 40);
                        }
                        flipped = 1;
                    } else {
                        flipped = 0;
                    }
                    Cell2 bestTarget = null;
                    if (candidates.size() > 0) {
                        // Sort candidates by ascending score.
                        for (int j = 0; j < candidates.size() - 1; j++) {
                            for (int j2 = candidates.size() - 1; j2 > j; j2--) {
                                if (((Integer) ((Object[]) candidates.elementAt(j2 - 1))[0]).intValue() > ((Integer) ((Object[]) candidates.elementAt(j2))[0]).intValue()) {
                                    Object temp = candidates.elementAt(j2);
                                    candidates.setElementAt(candidates.elementAt(j2 - 1), j2);
                                    candidates.setElementAt(temp, j2 - 1);
                                }
                            }
                        }
                        // The fallback list always takes its lowest score. A normal list takes a
                        // weighted random choice.
                        if (flipped != 0) {
                            bestTarget = (Cell2) ((Object[]) candidates.elementAt(0))[1];
                        } else {
                            // Weighted random pick among the best candidates.
                            int topCount = (30 * candidates.size()) / 100;
                            if (topCount <= 3) {
                                topCount = core.GameState.min(3, candidates.size());
                            }
                            int[] WEIGHTS = new int[topCount];
                            int altw = 0;
                            for (int n = 0; n < topCount; n++) {
                                int alteredScore = core.GameState.clamp(((Integer) ((Object[]) candidates.elementAt(n))[0]).intValue(), 0, 100);
                                // The weight is 101 - score with the score clamped to 0..100, so
                                // every weight is at least 1 and the total is positive. Scores of
                                // 100 or more all weigh 1.
                                WEIGHTS[n] = 101 - alteredScore;
                                altw += WEIGHTS[n];
                            }
                            int random = core.GameState.random(altw);
                            altw = 0;
                            for (int n = 0; n < topCount; n++) {
                                altw += WEIGHTS[n];
                                // Picks the candidate whose cumulative weight band contains the
                                // draw.
                                if (random < altw) {
                                    bestTarget = (Cell2) ((Object[]) candidates.elementAt(n))[1];
                                    break;
                                }
                            }
                        }
                    }
                    // The queue is cleared before the new path is entered, so old orders cannot
                    // run against the new target.
                    if (bestTarget != null) {
                        stopUnit();
                        clearQueue();
                        target = bestTarget.getFacility();
                        enterMap(map, target.cell.floor, target.cell.column, target.cell.row, 0);
                        if (advanceOnPath()) {
                            handleMode(0);
                            if (pendingAction == 45) {
                                pendingAction = -1;
                            }
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else {
                        moved = false;
                    }
                }
            }
        } else {
            stopUnit();
            clearQueue();
            moved = advanceOnPath();
        }
        return moved;
    }

    public final int attackUnit(Building building, int damageScale, int firing) {
        // Always passes false as the last argument.
        return calcDamage(building, damageScale, firing, false);
    }

    public final int scoreAgainst(Facility handle) {
        // Always passes false as the second argument.
        return rateFacility(handle, false);
    }

    private void refreshSprite() {
        playEffect(new int[]{20});
    }
}
