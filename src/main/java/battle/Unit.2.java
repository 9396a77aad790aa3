package battle;

import b.Building;
import b.Character;
import game2.GameState;
import java.util.Vector;

import kairo.android.util.math.FastMath;

/**
 * A unit on the board: its movement and route steering, queued orders, card effects and the damage
 * it takes.
 */
public final class Unit {

    private static GameState game;
    public Node anchor;
    public Node target;
    public int actionState;
    public int group;
    public Unit leader;
    public Vector children;
    public int[] counts;
    public int armor;
    public int mode;
    public Vector attackers;
    public int state;
    public Vector queue;
    public int actionTime;
    public int actionType;
    public int tileX;
    private int collisionFlags;
    private int anchorIndex;
    private int frameIndex;
    private int frameCount2;
    private int[][] pathCache;
    private int childIndex;
    public int tileY2;
    public int arrivalDir;
    public int agility;
    public int slot;
    public int cellId;
    public int direction;
    public int actionBonus;
    private float velX;
    private float velY;
    private int animFrame;
    public int baseId;
    public int cooldown4;
    public int mode2;
    public float posX;
    public float posY;
    public int aggroRange;
    public int facing;
    public int facing2;
    public int flags;
    public int hitPoints;
    public int cooldown5;
    public int count;
    public int freezeTimer;
    public int ammo2;
    public int combo;
    public int armor2;
    public int counter;
    public int haltTimer;
    public int hackTimer;
    public int baseDamage;
    public int recoilLimit;
    public Node attacker;
    private int cacheY = 0;
    public Board map;
    private int lastDir;
    public int pendingAction;
    public int aggroPriority;
    private int busy;
    private int bonusMode;

    /**
     * Records current map, facing, position and direction into the ring buffer of recent positions.
     */
    private void recordTrail() {
        if (this.pathCache == null || this.pathCache.length == 0) {
            return;
        }

        // Rows hold map id, facing, x, y and facing2; positions are stored truncated to ints.
        int[] row = this.pathCache[frameIndex];
        row[0] = this.map.id;
        row[1] = this.facing;
        row[2] = (int) this.posX;
        row[3] = (int) this.posY;
        row[4] = this.facing2;

        // The write index wraps around, so the oldest row is overwritten once the buffer is full;
        // frameCount2 stops at the buffer length.
        frameIndex = (frameIndex + 1) % this.pathCache.length;
        if (frameCount2 < this.pathCache.length) {
            frameCount2++;
        }
    }

    /**
     * Picks a node from the player's first node list for this unit. A node owned by this unit's group
     * wins, then a random empty node, then the first open node without an owner.
     *
     * @return the chosen {@link Node}, or null when none fits
     */
    private Node chooseSlot() {
        Vector allNodes = game.teams[0].nodes[0];
        Vector idle = new Vector();
        Vector overflow = new Vector();
        for (int i = 0; i < allNodes.size(); i++) {
            Node node = (Node) allNodes.elementAt(i);
            // Open nodes without an owner are only a fallback; idle nodes are empty nodes that are
            // not open-and-unowned.
            if (node.isOpen() && node.ownerGroup == -1) {
                overflow.addElement(node);
            } else if (node.occupants.size() == 0) {
                idle.addElement(node);
            }
            // The group match is checked after the node has been sorted into a list, and returns
            // the first such node; a group of -1 never matches.
            if (group != -1 && group == node.ownerGroup) {
                return node;
            }
        }
        if (idle.size() == 0) {
            // With no idle node the first open unowned node is taken, else null.
            return overflow.size() > 0 ? (Node) overflow.firstElement() : null;
        }
        return (Node) idle.elementAt(GameState.random(idle.size()));
    }

    /**
     * Calculates how much damage a building does to this unit, scaled against the unit's maximum hit
     * points with diminishing returns.
     *
     * @param building the {@link Building} the damage comes from
     * @param basePower the base damage
     * @param levelBase the percentage applied to the base damage
     * @param crit true when this hit is a critical strike
     * @return the damage dealt, at least the building's minimum and at most the remaining hit points
     */
    private int calcDamage(Building building, int basePower, int levelBase, boolean crit) {
        Character target = getAdjacentTiles();
        int base = basePower * levelBase / 100;
        if ((building.type == 58 || building.type == 59 || building.type == 60)
                && GameState.random(4) == 0) {
            base = base * 150 / 100;
        }
        if (freezeTimer > 0) {
            base = base * 120 / 100;
        }
        // Damage becomes a percentage of the target's maximum hit points here, so maxHp() must not
        // be 0; the crit bonus of a fifth is applied before that conversion.
        int adjusted = (crit ? base * 120 / 100 : base) * 100 / target.maxHp();
        // Diminishing returns: the part above 40 is halved, then the part of that result above 80
        // is halved again, e.g. 200 becomes 120, then 100.
        if (adjusted > 40) {
            adjusted = 40 + (adjusted - 40) / 2;
        }
        if (adjusted > 80) {
            adjusted = 80 + (adjusted - 80) / 2;
        }
        // The chained integer divisions round down to a whole 100, e.g. 45% of 1000 max HP gives
        // 450, then 400. The result is at least minDamage() but never above the remaining hit
        // points, so a unit at 0 HP always takes 0.
        return GameState.min(GameState.max(
                adjusted * target.maxHp() / 100 / 100 * 100, building.minDamage()), GameState.max(hitPoints, 0));
    }

    /**
     * Applies a card to the unit: rolls its damage, may trigger a status effect, and records the hit.
     *
     * @param card the {@link Node} whose card is played
     * @param useLevelScaling true to raise the damage by a fifth
     * @return the points gained, 0 when nothing happens, or -1 when the unit only takes the card's effect
     */
    private int playCard(Node card, boolean useLevelScaling) {
        int result = 0;
        if (card != null) {
            Character self = getAdjacentTiles();
            if (!self.hasFlag(32)) {
                int base;
                if (card == null) {
                    base = 0;
                } else {
                    Character target = getAdjacentTiles();
                    Building building = card.building;
                    base = card.getPower() * card.getRate(getAdjacentTiles()) / 100
                            * rangeFor(building.type) / 100;
                    int levels = card.getSkill(target);
                    int[] levelBoosts = {70, 75, 80, 85, 90, 92, 94, 96, 98, 99, 100};
                    // The skill level picks a factor of 70 to 100 percent, capped at the last
                    // entry, plus a random term, so the same card can vary between hits.
                    base = (levelBoosts[GameState.min(levels, levelBoosts.length - 1)]
                            + GameState.random(20)) * base / 100;
                    // Keeps a card with real base power from rounding down to no damage.
                    if (building.basePower() > 0 && base == 0) {
                        base = 1;
                    }
                }
                Character target = getAdjacentTiles();
                Building building = card.building;
                boolean ailment = false;
                if (building.type != 143 && !target.hasFlag(256)) {
                    int levels = card.getSkill(target);
                    int[] chances = {0, 4, 14, 17, 20, 22, 24, 26, 28, 29, 30, 31, 32, 33, 34};
                    int chance = chances[GameState.min(levels, chances.length - 1)];
                    if (chance > 0) {
                        // Each member of the first team's second member list takes 10% off the
                        // chance, e.g. 20 with 3 members becomes 14; ten or more members bring it
                        // to 0.
                        chance = GameState.max(chance - game.teams[0].members[1].size() * 10 * chance / 100, 0);
                    }
                    // A frozen unit always gets the status effect, whatever the level or member
                    // count.
                    if (freezeTimer > 0) {
                        chance = 100;
                    }
                    if (GameState.random(100) < chance) {
                        // each building type inflicts its own status effect
                        switch (building.type) {
                            case 76:
                            case 16:
                            case 77:
                            case 56:
                                queueActionAt(2, 20);
                                break;
                            case 129:
                                queueActionAt(46, 20);
                                break;
                            case 134:
                                queueActionAt(47, 20);
                                break;
                            case 136:
                            case 30:
                                queueActionAt(53, 20);
                                break;
                            case 58:
                            case 59:
                            case 60:
                                queueActionAt(48, 20);
                                break;
                            case 131:
                            case 65:
                                queueActionAt(49, 20);
                                break;
                            case 138:
                                queueActionAt(50, 20);
                                break;
                            case 3:
                                queueActionAt(51, 20);
                                break;
                            case 53:
                                queueActionAt(52, 20);
                                break;
                            case 4:
                                queueActionAt(7, 20);
                                break;
                            default:
                                queueActionAt(3, 20);
                                break;
                        }
                        ailment = true;
                    }
                }
                if (useLevelScaling) {
                    base = base * 120 / 100;
                    queueWalk(30);
                }
                if (!self.hasFlag(256)) {
                    int[] thresholds = {10, 22, 34, 38, 42, 47, 52, 57, 62, 69, 74, 79, 84, 89, 94, 99, 104, 109,
                            114, 119, 124, 129, 134, 139, 144, 149};
                    int threshold = thresholds[GameState.min(self.level, thresholds.length - 1)];
                    if (base < threshold) {
                        result = 0;
                    } else {
                        // Each tenth of the threshold above it earns a point, e.g. level 0
                        // (threshold 10) with base 40 gives 30, the softening below makes it 22,
                        // and the cap loop makes it 21.
                        result = (base - threshold) / GameState.max(threshold * 10 / 100, 1);
                    }
                    if (result > 15) {
                        result = (result - 15) / 2 + 15;
                    }
                    // halve what lies above a cap that grows by 5 each step
                    int cap = 20;
                    while (result > cap) {
                        result = (result - cap) / 2 + cap;
                        cap += 5;
                    }
                    if (result < 0) {
                        result = 0;
                    }
                    if (ailment) {
                        // A hit that also caused a status effect earns half again as many points
                        // plus a small random bonus.
                        result = result * 150 / 100 + (GameState.random(3) + 1);
                    }
                    card.recordHit(this, -1, result);
                    recordDamage(card, -1, result);
                    if (result > 0) {
                        addExperience(result);
                    }
                    Building hit = card.building;
                    // Each of these events fires only the first time such a card lands, since
                    // hasEvent guards the trigger.
                    if (hit.type == 53 && !game.hasEvent(232)) {
                        game.triggerEvent(232, game.save.names[0] + "\t" + self.name, null);
                    }
                    if (hit.type == 60 && !game.hasEvent(233)) {
                        game.triggerEvent(233, game.save.names[0] + "\t" + self.name, null);
                    }
                    if (hit.type == 138 && !game.hasEvent(234)) {
                        game.triggerEvent(234, game.save.names[0] + "\t" + self.name, null);
                    }
                    if (hit.type == 3 && !game.hasEvent(235)) {
                        game.triggerEvent(235, game.save.names[0] + "\t" + self.name, null);
                    }
                } else {
                    // Units with flag 256 take the damage directly and earn no points; the -1
                    // return tells the caller that only the card's effect applied.
                    Building hit = card.building;
                    if (hit.owner != -1) {
                        applyDamage(hit.type, card.getPower(), card.getRate(getAdjacentTiles()));
                    }
                    Building source = card.building;
                    if (source.owner != -1) {
                        int roll = GameState.random(100);
                        // The roll gives a 15% chance of one effect and a further 15% of another,
                        // with different effects for the player's own buildings.
                        if (source.owner == game.playerOwner) {
                            if (roll < 15) {
                                queueActionAt(41, 20);
                            } else if (roll < 30) {
                                queueActionAt(42, 20);
                            }
                        } else if (roll < 15) {
                            queueActionAt(39, 20);
                        } else if (roll < 30) {
                            queueActionAt(40, 20);
                        }
                    }
                    card.recordHit(this, -1, -1);
                    recordDamage(card, -1, -1);
                    result = -1;
                }
            }
        }
        return result;
    }

    private void placeUnit(int x, int y, int b, int z) {
        playEffect(new int[]{2, x, y, 0, 0});
    }

    private void queueSpecial(int effectType, int time, int dir, int buildingType, int p) {
        playEffect(new int[]{59, effectType, time, dir, 0, p, -1, -1});
    }

    /**
     * Sends the unit toward a tile. In mode 5 it heads for the tile right of the target; otherwise it
     * routes over the path cells to the neighbouring cell it arrives from. A unit already standing on a
     * free target tile acts at once instead.
     *
     * @param mode    the move mode
     * @param targetX destination tile column
     * @param targetY destination tile row
     * @param speed   the speed passed on to the route
     * @param param   the cooldown after queuing, 0 for none
     * @param fromX   start tile column
     * @param fromY   start tile row
     */
    private void moveTo(int mode, int targetX, int targetY, int speed, int param, int fromX, int fromY) {
        Tile[][] sets = map.getTiles(facing);
        // 0 is turned into -1 before it reaches beginCooldown.
        if (param == 0) {
            param = -1;
        }

        // Stopping first means the unit halts even when the target tile turns out to be null and
        // nothing else is set.
        stopUnit();

        Cell landTolerance;
        Cell[][] mapCells;
        if (mode == 5) {
            arrivalDir = 1;
            landTolerance = null;
            mapCells = null;
        } else {
            if (fromX == targetX && fromY == targetY) {
                // The last flag is false only when the unit already stands on the target.
                mapCells = map.findPaths(facing, fromX, fromY, targetX, targetY, facing2, false);
            } else {
                mapCells = map.findPaths(facing, fromX, fromY, targetX, targetY, facing2, true);
            }

            // The target moves to the nearest reachable tile when one is found.
            Tile scoutRef = GameState.findNearestTile(map, mapCells, facing, targetX, targetY);

            if (scoutRef != null) {
                targetX = scoutRef.x;
                targetY = scoutRef.y;
            }

            // face the target from the side the path arrives on
            arrivalDir = 0;
            landTolerance = game.findStep(map, mapCells, facing, targetX, targetY, -1);
            if (landTolerance != null) {
                if (landTolerance.y == targetY - 1) {
                    arrivalDir = 0;
                }
                if (landTolerance.y == targetY + 1) {
                    arrivalDir = 2;
                }
                // When the step cell is diagonal, the x checks run last and win.
                if (landTolerance.x == targetX - 1) {
                    arrivalDir = 3;
                }
                if (landTolerance.x == targetX + 1) {
                    arrivalDir = 1;
                }
            }
        }

        Tile tv = sets[targetY][targetX];
        if (tv != null) {
            actionType = mode;
            actionTime = tv.getType();
            tileX = targetX;
            tileY2 = targetY;
            agility = -1;
            slot = -1;
            cellId = -1;
            // Standing on the target with no occupant there makes the unit act now instead of
            // routing.
            if (fromX == targetX && fromY == targetY
                    && game.occupantAt(map, facing, targetX, targetY, mode2) < 0) {
                clearQueue();
                agility = 0;
                handleMode(0);
                performAction();
            } else {
                setPathIndex(0);
                if (mode == 5) {
                    // Mode 5 needs a tile at targetX + 1 in the same row.
                    queueWait(sets[targetY][targetX + 1].getCenter(), 0, 0);
                } else if (landTolerance != null && landTolerance.next != -1) {
                    int[] center = sets[landTolerance.y][landTolerance.x].getCenter();
                    findRoute(center[0], center[1], 0, speed, mapCells);
                }
                beginCooldown(param);
            }
        }
    }

    private void adjustPath(int v1, int v2, int v3, int v4, int v5, boolean b) {
        int[] v = game.cornerPoint(v1, v2, v3, v4, b);
        // Each point is queued only when it differs from the one before, so a corner that equals
        // the start or end is not queued twice.
        if (v[0] != v1 || v[1] != v2) {
            queueCommand(v[0], v[1], v5);
        }
        if (v[0] != v3 || v[1] != v4) {
            queueCommand(v3, v4, v5);
        }
    }

    private void queueWalkTo(int x, int y, int c, boolean flag) {
        playEffect(new int[]{1, x, y, 0, !flag ? 0 : 1});
    }

    /**
     * Records a card hit in the attacker list, merging it into the last entry when that entry came
     * from the same building type. The highest values seen are kept.
     *
     * @param fromCard the {@link Node} that dealt the hit
     * @param tag the first recorded value
     * @param damage the damage of the hit
     */
    private void recordDamage(Node fromCard, int tag, int damage) {
        int buildingType = fromCard.building.type;
        String cardName = fromCard.name;
        if (!fromCard.customName) {
            cardName = fromCard.building.name;
        }
        Object[] entry = null;
        if (this.attackers.size() > 0) {
            entry = (Object[]) this.attackers.lastElement();
            // Only the last entry is merged, so hits from alternating building types each get
            // their own entry.
            if (((int[]) entry[1])[0] != buildingType) {
                entry = null;
            }
        }
        if (entry == null) {
            entry = new Object[2];
            this.attackers.addElement(entry);
        }
        // The name is overwritten on every merge, while the tag and damage keep the highest values
        // seen.
        entry[0] = cardName;
        int[] tracking;
        if (entry[1] == null) {
            tracking = new int[3];
            tracking[1] = tag;
            tracking[2] = damage;
            entry[1] = tracking;
        } else {
            tracking = (int[]) entry[1];
        }
        tracking[0] = buildingType;
        if (tag > tracking[1]) {
            tracking[1] = tag;
        }
        if (damage > tracking[2]) {
            tracking[2] = damage;
        }
    }

    private void queueItem(Board item) {
        playEffect(new int[]{31, item.id});
    }

    /**
     * Initializes the unit on a board: assigns a base id no other unit uses and resets the runtime
     * state.
     *
     * @param board the {@link Board} the unit is on
     * @param modeValue the unit's mode
     * @param typeIndex the index of its {@link Character}
     */
    private void init(Board board, int modeValue, int typeIndex) {
        // pick an id that no other unit has
        baseId = game.save.values[14];
        boolean unique;
        do {
            game.save.values[14] = ((game.save.values[14] + 1) % Integer.MAX_VALUE);
            unique = true;
            for (int i = 0; i < game.units.size() && unique; i++) {
                if (((Unit) game.units.elementAt(i)).baseId == game.save.values[14]) {
                    unique = false;
                }
            }
        } while (!unique);
        Character character = game.characters[typeIndex];
        this.map = board;
        this.cooldown4 = typeIndex;
        this.pendingAction = -1;
        this.aggroPriority = -1;
        this.mode2 = modeValue;
        this.lastDir = -1;
        this.facing2 = 2;
        this.queue = new Vector();
        this.busy = -1;
        this.collisionFlags = 0;
        this.actionState = 0;
        this.group = -1;
        this.anchorIndex = -1;
        this.cooldown5 = -1;
        this.count = -1;
        this.freezeTimer = 0;
        this.animFrame = -1;
        this.ammo2 = 0;
        this.combo = 0;
        this.armor2 = 0;
        // A new unit always starts at full hit points for its character.
        this.hitPoints = character.maxHp();
        this.counter = 0;
        this.bonusMode = -1;
        stopUnit();
        this.direction = -1;
        handleMode(0);
        this.attackers = new Vector();
        // One counter per item type; indexes follow game.itemTypes.
        this.counts = new int[game.itemTypes.length];
        resetCache();
    }

    /**
     * Adds a unit to this unit's children, together with the children it leads itself.
     *
     * @param child the {@link Unit} to add
     */
    private void addChild(Unit child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
        child.leader = this;
        child.childIndex = this.children.size() - 1;
        child.flags = (child.flags | 64);
        // Grandchildren are re-attached directly to this leader, so the squad stays one level
        // deep.
        if (child.children != null && child.children.size() > 0) {
            for (int i = 0; i < child.children.size(); i++) {
                addChild((Unit) child.children.elementAt(i));
            }
            clearChildren();
        }
        // trail of recent positions, sized for the whole squad
        if (this.pathCache == null) {
            // The trail is created only once, sized from the child count at that moment (6 rows
            // per child plus 1, e.g. 7 for one child); later children don't resize it.
            this.pathCache = new int[this.children.size() * 6 + 1][5];
            this.frameIndex = 0;
            this.frameCount2 = 0;
            // Seeds the trail with the leader's current position.
            recordTrail();
        }
    }

    /**
     * Drops smoothed-away points from a route: moves middle points onto a corner, then removes
     * duplicates, points on a straight run and points too close to the previous one.
     *
     * @param points the route as int[] {x, y} points
     */
    private void smoothPath(Vector points) {
        // Walks triples with a stride of 2 and moves each middle point onto whichever corner
        // between its neighbours lies in the same cell, else onto the other corner.
        for (int i = 0; i + 2 < points.size(); i += 2) {
            int[] start = (int[]) points.elementAt(i + 0);
            int[] middle = (int[]) points.elementAt(i + 1);
            int[] end = (int[]) points.elementAt(i + 2);
            int[][] corners = game.cornerPoints(start[0], start[1], end[0], end[1]);
            int[] middleCell = map.toCell(middle[0], middle[1]);
            int[] cornerCell = map.toCell(corners[0][0], corners[0][1]);
            if (middleCell[0] == cornerCell[0] && middleCell[1] == cornerCell[1]) {
                middle[0] = corners[0][0];
                middle[1] = corners[0][1];
            } else {
                middle[0] = corners[1][0];
                middle[1] = corners[1][1];
            }
        }
        for (int i = 0; i < points.size() - 1; i++) {
            int[] current = (int[]) points.elementAt(i + 0);
            int[] next = (int[]) points.elementAt(i + 1);
            if (current[0] == next[0] && current[1] == next[1]) {
                points.removeElementAt(i);
                i--;
            }
        }
        // remove the middle point of three that lie evenly on a line
        int[] first = null;
        int[] second = null;
        // Only evenly spaced points collapse, e.g. (0,0),(2,2),(4,4) drops (2,2), but
        // (0,0),(1,1),(3,3) keeps all three.
        for (int i = 0; i < points.size(); i++) {
            int[] current = (int[]) points.elementAt(i);
            if (first != null
                    && second[0] - first[0] == current[0] - second[0]
                    && second[1] - first[1] == current[1] - second[1]) {
                points.removeElementAt(i - 1);
                i--;
            } else {
                first = second;
            }
            second = current;
        }
        for (int i = 0; i < points.size() - 1; i++) {
            int[] current = (int[]) points.elementAt(i);
            int[] next = (int[]) points.elementAt(i + 1);
            int dx = next[0] - current[0];
            int dy = next[1] - current[1];
            // A squared distance of 2 or less covers neighbours one step away, diagonals included;
            // the last point of the route can be removed this way too.
            if (dy * dy + dx * dx <= 2) {
                points.removeElementAt(i + 1);
                i--;
            }
        }
    }

    /**
     * Cancels the current target. The unit then falls back to its attacker when it has one, else it
     * idles.
     *
     * @param navy true to clear the queued orders as well
     */
    private void cancelAction(boolean navy) {
        // Units in state 17 ignore cancellation entirely.
        if (this.state != 17) {
            this.target = null;
            this.direction = -1;
            stopUnit();
            if (navy) {
                clearQueue();
            }
            if (this.anchor != null) {
                this.anchor.occupants.removeElement(this);
                this.anchor = null;
            }
            if (this.map.id == 1) {
                clearQueue();
                clearTarget();
            } else if (this.attacker == null) {
                clearQueue();
                if (this.map.id == 1) {
                    clearTarget();
                } else {
                    handleMode(19);
                }
            } else {
                // go after the attacker instead
                handleMode(0);
                this.target = this.attacker;
                enterMap(this.map, this.target.spot.kind, this.target.spot.x, this.target.spot.y, 0);
            }
        }
    }

    private void queueMove(int[] newTarget, int costRate) {
        playEffect(new int[]{0, newTarget[0], newTarget[1], 0});
    }

    private void queueWait(int[] point, int d1, int d2) {
        playEffect(new int[]{2, point[0], point[1], 0, 0});
    }

    /**
     * Steers toward a point. A step below 0 jumps there at once; a step of 0 up to 0.1 uses the
     * unit's own move speed.
     *
     * @return true when the unit is already there
     */
    private boolean steerToward(float destX, float destY, float maxStep) {
        boolean executed = true;
        if (0.0F <= maxStep && maxStep < 0.1F) {
            maxStep = getMoveSpeed();
        }
        float dx = destX - this.posX;
        float dy = destY - this.posY;
        // A negative step snaps to the point and resets the smoothing state.
        if (maxStep < 0.0F) {
            this.posX = destX;
            this.posY = destY;
            this.cacheY = 0;
            smoothPosition();
        } else {
            float distSq = dx * dx + dy * dy;
            // Within half a unit of the target the unit counts as arrived, and the velocity is
            // left as it was.
            if (!(distSq < 0.25F)) {
                float dist = FastMath.sqrt(distSq);
                // The step is capped at the remaining distance so the unit does not overshoot,
                // e.g. dx 3, dy 4, step 2 gives velocity (1.2, 1.6).
                if (dist < maxStep && FastMath.sign(distSq) >= 0) {
                    maxStep = dist;
                }
                this.velX = dx * maxStep / dist;
                this.velY = dy * maxStep / dist;
                executed = false;
            }
        }
        return executed;
    }
}
