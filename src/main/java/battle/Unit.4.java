package battle;

import app.game.BusRouteView;
import data.Building;
import data.Card;
import data.Character;
import data.Equipment;
import data.Item;
import game.GameState;
import java.util.Vector;

import kairo.android.util.Bits;

/**
 * A unit placed on a board.
 *
 * <p>Its behavior is driven by a queue of orders. Each order is a raw int array
 * whose first element selects the action and whose other elements hold that
 * action's arguments and progress counters.
 */
public final class Unit {
    /**
     * This is static, so one game state serves all units.
     */
    private static GameState gameState;
    public Node anchor;
    public Node target;
    public int exitMode;
    public int group;
    public boolean enabled;
    public int timer;
    public Unit leader;
    /**
     * Group members: set by order 32 and emptied by order 33.
     */
    public Vector children;
    public Unit linkedUnit;
    public int[] extraData;
    public int subState;
    public int count;
    public int state;
    public int score;
    public int tier;
    /**
     * A Vector of int[] orders; index 0 is the head that runQueue works on.
     */
    public Vector queue;
    public int tileOwnerId;
    /**
     * A value of -1 hides the unit from the waiting-line scans in runQueue.
     */
    public int actionType;
    public int tileX;
    private int frameCount;
    private int frameIndex;
    private int frameCount2;
    /**
     * The trail buffer, sized by order 32: one row plus six per member, five ints each.
     */
    private int[][] pathCache;
    private int childIndex;
    public int tileY;
    public int entryDirection;
    /**
     * In the waiting orders this is the place in line: 0 or less is the front, and -1 means no
     * place has been assigned yet.
     */
    public int agility;
    /**
     * The slot index held at the facility, or -1 when none is held. Units with -1 count as still
     * waiting in line.
     */
    public int slot;
    public int cellId;
    public int[] bonusStats;
    public int jobIndex;
    public int[] stats;
    private float velX;
    private float velY;
    private int animState;
    public int kind;
    public int counter;
    public int mode2;
    public float posX;
    public float posY;
    public int subKind;
    public int floor;
    /**
     * The orders use this as a facing direction from 0 to 3; opposite directions differ by 2.
     */
    public int layerIndex;
    public int age;
    public int flags;
    public int mode;
    public int facing;
    public int freezeTimer;
    public int ammo;
    public int reserve;
    public int rank;
    public int tweenValue;
    public int tick;
    public int drawX;
    public int drawY;
    public int width;
    public int offsetX;
    public int offsetY;
    public Node occupiedNode;
    private int idleFlag;
    /**
     * Reference to the board that owns this unit.
     */
    public Board map;
    private int lastDir;
    public int value;
    /**
     * 1 while runQueue handles an order, and -1 once it leaves.
     */
    private int busy;

    /**
     * Processes the order queue from its head.
     *
     * Returns false when an order asks to stop processing for this frame.
     */
    private boolean runQueue() {
        // This grid is fetched once, for the floor the unit is on when the call starts. Orders
        // that change floor (30, 67, 69, 70) affect tile lookups only from the next call on.
        Tile[][] tiles = this.map.getTiles(this.floor);
        // Orders that finish at once are removed, and the next order runs in the same call. An
        // order that must wait ends the call with "break orderLoop" and stays at the head. Its
        // progress counters live in its own int array, so they carry over to the next call.
        orderLoop: while (this.queue.size() > 0) {
            // This is set to 1 for each order. The finally block puts it back to -1 on every way
            // out, early returns included. With an empty queue it keeps its old value.
            this.busy = 1;
            try {
                int[] order = this.peekOrder();
                int opcode = order[0];
                switch (opcode) {
                    case 0:
                        if (this.steerToward((float) order[1], (float) order[2], (float) order[3])) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 1: {
                        // An order[4] of 1 forces the flip, and -1 derives it from the facing
                        // (true when facing 1 or 3). Any other value means no flip.
                        boolean flip = order[4] == 1;
                        if (order[4] == -1) {
                            flip = this.layerIndex == 3 || this.layerIndex == 1;
                        }
                        this.adjustPath((int) this.posX, (int) this.posY, order[1], order[2], order[3], flip);
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 2:
                        this.planRoute(order[1], order[2], order[3], false, order[4]);
                        this.queue.removeElementAt(0);
                        break;
                    case 4:
                        // order[2] is a one-call pause set by the half-turn step. Example, from
                        // facing 0 toward 2: the first call turns to 1 and pauses, the second only
                        // clears the pause, and the third sets 2 and removes the order.
                        if (order[2] > 0) {
                            order[2]--;
                            break orderLoop;
                        }
                        // A half turn goes through a side direction first.
                        if (Math.abs(this.layerIndex - order[1]) == 2) {
                            // Only a difference of exactly 2 counts as opposite, so 0 to 3 and 3
                            // to 0 are set directly.
                            if (this.layerIndex != 0 && this.layerIndex != 2) {
                                this.layerIndex = 2;
                            } else {
                                this.layerIndex = 1;
                            }
                            order[2] = 1;
                            break orderLoop;
                        }
                        this.layerIndex = order[1];
                        this.queue.removeElementAt(0);
                        break;
                    case 5:
                        // When order[2] is 1 the value goes through handleMode; otherwise it is
                        // written to state directly.
                        if (order[2] == 1) {
                            this.handleMode(order[1]);
                        } else {
                            this.state = order[1];
                        }
                        // The size check keeps removeElementAt from throwing if the queue is empty
                        // by now.
                        if (this.queue.size() > 0) {
                            this.queue.removeElementAt(0);
                        }
                        break;
                    case 6:
                        // The order is left at the head, so every later call stops here until
                        // something else removes it.
                        return false;
                    case 7:
                        // When order[2] is 1, age stays at 0 on every call of the wait.
                        if (order[2] == 1) {
                            this.age = 0;
                        }
                        // The decrement comes before the test. Starting at 3, the first two calls
                        // wait, and the third removes the order and runs the next one in the same
                        // call. A start of 1 or less never waits.
                        order[1]--;
                        if (order[1] <= 0) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 8:
                        // order[2] counts calls and is copied into age, and order[3] is the number
                        // of calls. Unlike most waits, this one returns false until it finishes.
                        this.lastDir = order[1];
                        order[2] = this.age = order[2] + 1;
                        order[3]--;
                        if (order[3] <= 0) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        return false;
                    case 9:
                        this.queueActionDelayed(order[1], order[2], order[3]);
                        this.queue.removeElementAt(0);
                        break;
                    // Orders 10, 11, 19, 22, 23, 25 and 29 are dropped with no effect in this
                    // method.
                    case 10:
                        this.queue.removeElementAt(0);
                        break;
                    case 11:
                        this.queue.removeElementAt(0);
                        break;
                    case 12: {
                        // Wait in line at a facility tile until a place becomes free.
                        Tile tile = tiles[this.tileY][this.tileX];
                        if (tile != null && tile.getOwnerId() == this.tileOwnerId) {
                            Building building = tile.getBuilding();
                            // agility is the place in line, 0 being the front; -1 means no place
                            // has been assigned yet. So this block runs only while no place is
                            // assigned.
                            if (this.agility == -1) {
                                // A new arrival takes the place after everyone already counted by
                                // countWaiting.
                                this.agility = this.countWaiting(this.tileX, this.tileY, this.mode2) + 1;
                                // Priority entry for action type 5 with a group or attribute 256.
                                // The unit takes place 0, and every waiter at this tile with a
                                // place of 0 or more moves back by one. Waiters still at -1 are
                                // not shifted.
                                if (this.actionType == 5 && (this.group != -1 || this.getAdjacentTiles().hasAttribute(256))) {
                                    this.agility = 0;
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other != this && other.actionType != -1 && other.slot == -1 && other.floor == this.floor
                                                && other.tileX == this.tileX && other.tileY == this.tileY && other.agility >= this.agility) {
                                            other.agility++;
                                        }
                                    }
                                }
                                if (building.id == 66 && this.children != null && this.children.size() > 0) {
                                    this.clearChildren();
                                }
                                if (building.id == 66) {
                                    Node node = tiles[this.tileY][this.tileX].getNode();
                                    // The facility counts as occupied when another active unit on
                                    // this floor, on the same node or the same tile, already holds
                                    // a slot.
                                    boolean occupied = false;
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other != this && other.actionType != -1 && other.floor == this.floor) {
                                            Node otherNode = tiles[other.tileY][other.tileX].getNode();
                                            if ((node != null && node == otherNode || other.tileX == this.tileX && other.tileY == this.tileY)
                                                    && other.slot != -1) {
                                                occupied = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (occupied) {
                                        // Look for the nearest free facility of the same type on this floor.
                                        int[] start = this.map.tileAt((int) this.posX, (int) this.posY);
                                        PathCell[][] distances = null;
                                        Tile best = null;
                                        int bestCost = Integer.MAX_VALUE;
                                        // Only free type-66 facilities on this floor are
                                        // candidates. The distance map is built lazily, at most
                                        // once, when the first candidate turns up.
                                        for (int index = 0; index < this.map.nodesByType[66].size(); index++) {
                                            Tile candidate = ((Node) this.map.nodesByType[66].elementAt(index)).tile;
                                            if (candidate.floor == this.floor
                                                    && gameState.occupancy(this.map, candidate.floor, candidate.x, candidate.y, 1) <= 0) {
                                                if (distances == null) {
                                                    distances = this.map.searchPaths(this.floor, start[0], start[1], 8, null);
                                                }
                                                Tile entrance = GameState.nearestTile(this.map, distances, candidate.floor, candidate.x, candidate.y);
                                                // The current tile is never chosen, so a switch
                                                // always leads somewhere else.
                                                if (entrance != null && entrance != tile) {
                                                    PathCell cell = gameState.pathCellAt(this.map, distances, entrance.floor, entrance.x, entrance.y, 0);
                                                    if (cell != null) {
                                                        // Costs are compared after integer division by 10.
                                                        // For example, 40 and 49 both become 4 and tie; the
                                                        // strict comparison keeps the first one found.
                                                        int cost = cell.cost / 10;
                                                        if (cost < bestCost) {
                                                            best = entrance;
                                                            bestCost = cost;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Switching clears this unit's queue and re-enters the map
                                        // at the new entrance. Returning true skips the rest of
                                        // this call.
                                        if (best != null) {
                                            this.stopUnit();
                                            this.invalidate();
                                            this.clearQueue();
                                            this.target = best.getNode();
                                            this.enterMap(this.map, best.floor, best.x, best.y, 0);
                                            return true;
                                        }
                                    }
                                }
                            }
                            // spot is {x, y, direction}: the screen position for this place in
                            // line. A direction of -1 keeps the default facing set below.
                            int[] spot = gameState.waitingSpot(this.map, this.floor, this.tileX, this.tileY, this.entryDirection, this.agility, this);
                            if (this.steerToward(spot[0], spot[1], 0.0F)) {
                                // The unit faces away from the entry side. Entry direction 1 gives
                                // facing 3, and entry 0 gives facing 2.
                                this.layerIndex = (this.entryDirection + 2) % 4;
                                if (spot[2] != -1) {
                                    this.layerIndex = spot[2];
                                }
                                this.age = 0;
                                // order[2] throttles the checks below. An order without that
                                // element grows by one zeroed slot, so the first two arrivals
                                // check on consecutive calls. After that, each check waits out a
                                // delay re-armed as GameState.random(20) + 5.
                                if (2 < order.length) {
                                    order[2]--;
                                    if (order[2] > 0) {
                                        break orderLoop;
                                    }
                                    order[2] = GameState.random(20) + 5;
                                } else {
                                    int[] grown = new int[order.length + 1];
                                    System.arraycopy(order, 0, grown, 0, order.length);
                                    // The larger array replaces the queued one, so the timer
                                    // carries over to later calls.
                                    this.queue.setElementAt(grown, 0);
                                    order = grown;
                                }
                                if (this.agility <= 0) {
                                    Node node = tiles[this.tileY][this.tileX].getNode();
                                    Unit lastOther = null;
                                    // There is one entry per slot in building.slots[0]. Any unit
                                    // on the same node or tile that holds a slot marks its entry
                                    // as taken.
                                    boolean[] takenSlots = new boolean[building.slots[0].length];
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other != this && other.actionType != -1 && other.floor == this.floor
                                                && tiles[other.tileY][other.tileX] != null) {
                                            Node otherNode = tiles[other.tileY][other.tileX].getNode();
                                            if ((node != null && node == otherNode || other.tileX == this.tileX && other.tileY == this.tileY)
                                                    && other.slot != -1) {
                                                takenSlots[other.slot] = true;
                                                // lastOther ends up as the last slot holder in
                                                // units[1] order. That is the unit the priority step
                                                // below may displace.
                                                lastOther = other;
                                            }
                                        }
                                    }
                                    int freeSlots = 0;
                                    for (int index = 0; index < takenSlots.length; index++) {
                                        if (!takenSlots[index]) {
                                            freeSlots++;
                                        }
                                    }
                                    int needed = 1;
                                    if (this.children != null) {
                                        // A group needs a slot for itself and one per member,
                                        // capped at the slot count. Example: 3 children and 2
                                        // slots need 2.
                                        needed = GameState.min(this.children.size() + 1, takenSlots.length);
                                    }
                                    // Priority displacement applies when unit 0 is in state 6. The
                                    // last slot holder must not be at a node, must have no group
                                    // and must lack attribute 256. It then takes this unit's
                                    // waiting fields and has its mode, queue and route restarted.
                                    if (this.actionType == 5 && (this.group != -1 || this.getAdjacentTiles().hasAttribute(256)) && lastOther != null) {
                                        Unit leaderUnit = this.map.findUnit(0);
                                        if (leaderUnit != null && leaderUnit.state == 6 && lastOther.occupiedNode == null && lastOther.group == -1
                                                && !lastOther.getAdjacentTiles().hasAttribute(256)) {
                                            lastOther.actionType = this.actionType;
                                            lastOther.tileOwnerId = this.tileOwnerId;
                                            lastOther.tileX = this.tileX;
                                            lastOther.tileY = this.tileY;
                                            lastOther.entryDirection = this.entryDirection;
                                            lastOther.agility = this.agility;
                                            lastOther.slot = this.slot;
                                            lastOther.cellId = this.cellId;
                                            lastOther.handleMode(0);
                                            lastOther.clearQueue();
                                            lastOther.restartRoute(-1);
                                            // This is forced to 1, so a group needing more than
                                            // one slot still waits after a displacement.
                                            freeSlots = 1;
                                        }
                                    }
                                    // performAction may change the queue, so the head is removed
                                    // only if one is left. The next order then runs in this same
                                    // call.
                                    if (freeSlots >= needed) {
                                        this.performAction();
                                        if (this.queue.size() > 0) {
                                            this.queue.removeElementAt(0);
                                        }
                                        break;
                                    }
                                } else {
                                    Node node = tiles[this.tileY][this.tileX].getNode();
                                    // Moving up means taking place agility − 1. A waiter's group
                                    // fills consecutive places starting at its own. So the place
                                    // is blocked when it lies in [other.agility, other.agility +
                                    // group size). Example: a waiter at 2 with two children holds
                                    // 2 to 4, so a unit at 5 cannot move to 4.
                                    int nextPosition = this.agility - 1;
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other == this || other.actionType == -1 || other.slot != -1 || other.floor != this.floor) {
                                            continue;
                                        }
                                        int groupSize = other.children != null ? other.children.size() + 1 : 1;
                                        Node otherNode = tiles[other.tileY][other.tileX].getNode();
                                        if ((node != null && node == otherNode || other.tileX == this.tileX && other.tileY == this.tileY)
                                                && other.agility <= this.agility - 1 && this.agility - 1 < other.agility + groupSize) {
                                            nextPosition = -1;
                                            break;
                                        }
                                    }
                                    // When this unit moves up, every waiter behind it also moves
                                    // up by one.
                                    if (nextPosition != -1) {
                                        for (int index = 0; index < this.map.units[1].size(); index++) {
                                            Unit other = (Unit) this.map.units[1].elementAt(index);
                                            if (other != this && other.actionType != -1 && other.slot == -1 && other.floor == this.floor) {
                                                Node otherNode = tiles[other.tileY][other.tileX].getNode();
                                                if ((node != null && node == otherNode || other.tileX == this.tileX && other.tileY == this.tileY)
                                                        && other.agility > this.agility) {
                                                    other.agility--;
                                                }
                                            }
                                        }
                                        this.agility = nextPosition;
                                    } else if (order[1] != -1 && --order[1] <= 0) {
                                        // Reached only when blocked. order[1] is patience: -1
                                        // waits forever. Otherwise it drops by one per blocked
                                        // check, and at 0 resetState is called.
                                        this.resetState();
                                    }
                                }
                            }
                            // Still waiting: stop here and retry on the next call.
                            break orderLoop;
                        }
                        // The tile is gone or belongs to another owner id, so reset and end this
                        // call.
                        this.resetState();
                        return true;
                    }
                    case 13:
                        // This order is not removed here. After the break, the loop goes on with
                        // whatever the queue holds once resume or resetState has run.
                        if (this.mode2 == 0) {
                            this.resume();
                            break;
                        }
                        if (this.mode2 == 1) {
                            if (this.occupiedNode == null) {
                                this.resetState();
                                break;
                            }
                            this.resume();
                        }
                        break;
                    case 14:
                        this.getAdjacentTiles().applyEvent(order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 15:
                        gameState.showMessage(order[1], gameState.progress.texts[0] + "\t" + this.getAdjacentTiles().name, null);
                        this.queue.removeElementAt(0);
                        break;
                    case 16:
                        this.flags = order[1];
                        this.queue.removeElementAt(0);
                        break;
                    case 17:
                        this.flags = Bits.set(this.flags, order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 18:
                        this.flags = Bits.clear(this.flags, order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 19:
                        this.queue.removeElementAt(0);
                        break;
                    case 20:
                        this.stopUnit();
                        this.queue.removeElementAt(0);
                        break;
                    case 21:
                        this.stopUnit();
                        this.anchor = null;
                        this.handleMode(0);
                        this.queue.removeElementAt(0);
                        break;
                    case 22:
                        this.queue.removeElementAt(0);
                        break;
                    case 23:
                        this.queue.removeElementAt(0);
                        break;
                    case 24:
                        this.beginCooldown(order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 25:
                        this.queue.removeElementAt(0);
                        break;
                    case 26: {
                        // counters[8] is set to this unit's counter before the script runs. The
                        // script is the order without its opcode.
                        gameState.progress.counters[8] = this.counter;
                        int[] script = new int[order.length - 1];
                        System.arraycopy(order, 1, script, 0, script.length);
                        gameState.runScript(script, false, null, null);
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 27:
                        if (!this.selectTarget()) {
                            this.cancelAction(false);
                        }
                        // The head is removed only if it still carries this opcode, since
                        // cancelAction may have changed the queue.
                        if (this.queue.size() > 0 && ((int[]) this.queue.firstElement())[0] == opcode) {
                            this.queue.removeElementAt(0);
                        }
                        break;
                    case 28:
                        this.timer = order[1];
                        this.frameCount = order[1];
                        this.queue.removeElementAt(0);
                        break;
                    case 29:
                        this.queue.removeElementAt(0);
                        break;
                    case 30:
                        this.floor = order[1];
                        this.queue.removeElementAt(0);
                        break;
                    case 31:
                        // Only 0 and 1 select a board; any other value just drops the order.
                        if (order[1] == 0) {
                            this.moveToBoard(gameState.boards[0]);
                        } else if (order[1] == 1) {
                            this.moveToBoard(gameState.boards[1]);
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 32: {
                        // Gather the units that target this unit's facility into its group.
                        Node exitNode = this.map.findNode(123, 0);
                        Vector members = new Vector();
                        for (int index = 0; index < this.map.units[1].size(); index++) {
                            Unit other = (Unit) this.map.units[1].elementAt(index);
                            // Members are the units in state 3 whose target is this unit's anchor,
                            // taken in units[1] order. childIndex records that order.
                            if (other.state == 3 && other.target == this.anchor) {
                                members.addElement(other);
                            }
                        }
                        if (members.size() == 0) {
                            this.invalidate();
                            this.stopUnit();
                            this.clearQueue();
                            this.queueActionAt(20, 20);
                            this.handleMode(2);
                        } else {
                            this.children = members;
                            for (int index = 0; index < this.children.size(); index++) {
                                Unit member = (Unit) this.children.elementAt(index);
                                member.leader = this;
                                member.childIndex = index;
                                member.flags |= 64;
                                member.target = null;
                                member.invalidate();
                                member.stopUnit();
                                member.clearQueue();
                                member.stats = new int[3];
                                // stats holds {price, duration, affinity}, taken from the anchor,
                                // or from building 143 when there is no anchor.
                                if (this.anchor != null) {
                                    member.stats[0] = this.anchor.getPrice();
                                    member.stats[1] = this.anchor.getDuration();
                                    member.stats[2] = this.anchor.getAffinity(member.getAdjacentTiles());
                                } else {
                                    Building building = gameState.buildings[143];
                                    member.stats[0] = building.getPrice();
                                    member.stats[1] = building.getDuration();
                                    member.stats[2] = Node.affinityFor(member.getAdjacentTiles(), building.id);
                                }
                                member.handleMode(0);
                            }
                        }
                        // The trail has one row plus six per member, five ints each; 3 members
                        // give 19 rows. The frame counters restart for the new trail.
                        this.pathCache = new int[1 + this.children.size() * 6][5];
                        this.frameIndex = 0;
                        this.frameCount2 = 0;
                        this.recordTrail();
                        this.handleMode(0);
                        this.enterMap(this.map, exitNode.tile.floor, exitNode.tile.x, exitNode.tile.y, 0);
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 33: {
                        Node gateNode = (Node) gameState.boards[1].nodesByType[145].firstElement();
                        Node doorNode = (Node) gameState.boards[1].nodesByType[147].firstElement();
                        Node stageNode = gameState.boards[1].findNode(137, 0);
                        int[] doorPos = gameState.tileToScreen(doorNode.tile.x, doorNode.tile.y);
                        boolean hasGuest = false;
                        // A guest is a member with attribute 256 and exitMode 0. A single guest
                        // decides the branch for the whole group.
                        for (int index = 0; index < this.children.size(); index++) {
                            Unit member = (Unit) this.children.elementAt(index);
                            if (member.getAdjacentTiles().hasAttribute(256) && member.exitMode == 0) {
                                hasGuest = true;
                                break;
                            }
                        }
                        if (hasGuest) {
                            int delay = 20;
                            Node exitNode = this.map.findNode(137, 1);
                            if (exitNode != null) {
                                delay = 20;
                                // Members leave 10 frames apart, starting at 20. With 3 members
                                // the delays are 20, 30 and 40, and the leader then waits 70.
                                for (int index = 0; index < this.children.size(); index++) {
                                    Unit member = (Unit) this.children.elementAt(index);
                                    member.floor = this.floor;
                                    member.setTarget(this.posX - 4.0F, this.posY - 2.0F, 3);
                                    member.handleMode(1);
                                    member.queueDelay(delay);
                                    member.queueWait(0);
                                    Tile exitTile = exitNode.tile;
                                    member.queueTileMove(5, exitTile.x + 1, exitTile.y - 1);
                                    delay += 10;
                                }
                            }
                            // The group is dissolved even when no exit node was found; in that
                            // case the leader waits 40.
                            this.children.removeAllElements();
                            delay += 20;
                            this.queueDelay(delay);
                            this.queueMove(gameState.tileToScreen(gateNode.tile.x, gateNode.tile.y), 0);
                            this.finishMove();
                        } else if (this.group != -1) {
                            // Each member walks to the leader, changes floor, plays the group
                            // animation and heads for the exit tile. The group id is cleared
                            // afterwards.
                            Node exitNode = this.map.findNode(137, 1);
                            if (exitNode != null) {
                                for (int index = 0; index < this.children.size(); index++) {
                                    Unit member = (Unit) this.children.elementAt(index);
                                    member.floor = this.floor;
                                    member.setTarget(this.posX, this.posY, 3);
                                    member.handleMode(1);
                                    member.flags |= 512;
                                    member.queueDelay(0);
                                    member.queueWait(16);
                                    Tile exitTile = exitNode.tile;
                                    member.moveToFloor(this.map.getFloor());
                                    member.queueWait(0);
                                    member.sendOrder(512);
                                    member.queueDelay(10);
                                    member.queueAnimation(this.counter, this.group);
                                    member.queueDelay(10);
                                    member.queueTileAction(5, exitTile.x + 1, exitTile.y - 1, 0, -1);
                                    member.linkedUnit = null;
                                }
                            }
                            this.group = -1;
                            this.children.removeAllElements();
                        } else if (this.counter == 3) {
                            if (stageNode != null) {
                                Unit guide = null;
                                int delay = 25;
                                // The member with mode2 0 becomes the guide. The others enter the
                                // stage 10 frames apart, starting at 25.
                                for (int index = 0; index < this.children.size(); index++) {
                                    Unit member = (Unit) this.children.elementAt(index);
                                    if (member.getAdjacentTiles().hasAttribute(256)) {
                                        member.restoreAnchor(143, member.stats[0], member.stats[2]);
                                    }
                                    member.setTarget(this.posX - 2.0F, this.posY - 1.0F, 3);
                                    if (member.mode2 == 0) {
                                        member.children.removeAllElements();
                                        member.queueWait(0);
                                        member.queueCommand(doorPos[0], doorPos[1], 0);
                                        member.queueCommand(doorPos[0] + 8, doorPos[1] - 4, 0);
                                        member.queuePhase(1);
                                        member.queueDelay(1);
                                        member.queuePhase(2);
                                        guide = member;
                                    } else {
                                        member.leader = null;
                                        member.idleFlag = 1;
                                        member.queueDelay(delay);
                                        member.queueWait(0);
                                        member.queueCommand(doorPos[0], doorPos[1], 0);
                                        if (member.bonusStats != null) {
                                            if (member.bonusStats[1] != -1) {
                                                member.queueEffect(8, 20);
                                            } else if (member.bonusStats[0] == 1) {
                                                member.queueEffect(21, 20);
                                            }
                                        }
                                        member.enterMap(this.map, stageNode.tile.floor, stageNode.tile.x, stageNode.tile.y, 0);
                                        delay += 10;
                                    }
                                    member.linkedUnit = null;
                                }
                                boolean noOtherGroups = true;
                                for (int index = 0; index < this.map.units[2].size(); index++) {
                                    Unit other = (Unit) this.map.units[2].elementAt(index);
                                    // This stays true only while no other unit in units[2] still
                                    // has members. The guide calls scheduleStart only in that
                                    // case.
                                    noOtherGroups = other != this && other.children != null && other.children.size() > 0 ? false : noOtherGroups;
                                }
                                if (guide != null) {
                                    // The guide starts 5 frames after the last other member. With
                                    // two others at 25 and 35, it waits 40.
                                    guide.queueDelay(delay - 5);
                                    if (noOtherGroups) {
                                        guide.scheduleStart();
                                    }
                                    guide.queueWait(0);
                                    guide.queueCommand(doorPos[0], doorPos[1], 0);
                                    guide.queuePhase(3);
                                    guide.enterMap(this.map, stageNode.tile.floor, stageNode.tile.x, stageNode.tile.y, 0);
                                }
                                if (this.group != -1) {
                                    this.queueDelay(delay);
                                    this.queueAnimation(this.counter, this.group);
                                    this.queueDelay(20);
                                } else {
                                    this.queueDelay(delay + 20);
                                }
                            }
                            this.group = -1;
                            this.children.removeAllElements();
                            this.queueMove(gameState.tileToScreen(gateNode.tile.x, gateNode.tile.y), 0);
                            this.finishMove();
                        }
                        this.queue.removeElementAt(0);
                        // This acts like break: the order is already removed and the loop moves on
                        // to the next one.
                        continue;
                    }
                    case 34:
                        // Timed use, starting from order[1] = 0. beginUse fires on call order[3]
                        // and endUse on call order[4]. The order is removed on call order[2] + 1,
                        // and the next order runs at once. Example {34, 0, 30, 5, 25}: begin on
                        // call 5, end on call 25, removed on call 31. Orders 35–37, 44 and 74–79
                        // use the same timing.
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 35:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 36:
                        // mode is rewritten from order[5] on every call, not just the first.
                        this.mode = order[5];
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 37:
                        this.mode = order[5];
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 38:
                        if (order[1] == 0 && this.target != null) {
                            if (this.target.effects != null) {
                                this.target.effects.removeAllElements();
                            }
                            // Case 46 reads effect[1] − effect[0] as the time left. This effect is
                            // set to end 13 frames before the order does.
                            this.target.addEffect(new int[]{0, order[2] - 13, 0});
                        }
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 39:
                        if (order[1] == 0 && this.target != null) {
                            // The first call resets this slot's state to four zeroes.
                            this.target.slotStates[this.slot] = new int[4];
                        }
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        // On call 70, this slot's effects are replaced by one 100 frames long. The
                        // loop runs backwards so removals do not skip entries.
                        if (order[1] == 70 && this.target != null) {
                            for (int index = this.target.effectCount() - 1; index >= 0; index--) {
                                if (((int[]) this.target.effects.elementAt(index))[2] == this.slot) {
                                    this.target.effects.removeElementAt(index);
                                }
                            }
                            this.target.addEffect(new int[]{0, 100, this.slot});
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 40:
                        if (order[1] == 0 && this.target != null) {
                            // An existing first effect is extended to end order[2] frames past its
                            // current point. Otherwise a new effect of that length, tagged with
                            // this slot, is added.
                            if (this.target.effectCount() > 0) {
                                int[] effect = (int[]) this.target.effects.firstElement();
                                effect[1] = effect[0] + order[2];
                            } else {
                                this.target.addEffect(new int[]{0, order[2], this.slot});
                            }
                        }
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        // One-pixel shake: +1 on calls 6, 18, 30… and −1 on calls 12, 24, 36…. The
                        // two steps cancel over each 12-call cycle.
                        if (order[1] % 12 == 0) {
                            --this.posX;
                        }
                        if (order[1] % 12 == 6) {
                            ++this.posX;
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 41: {
                        if (order[1] == 0 && this.target != null) {
                            if (this.target.effectCount() > 0) {
                                int[] effect = (int[]) this.target.effects.firstElement();
                                effect[1] = effect[0] + order[2];
                            } else {
                                this.target.addEffect(new int[]{0, order[2], this.slot});
                            }
                        }
                        order[1]++;
                        if (order[1] == order[3]) {
                            // Here order[3] triggers endUseShared and order[4] triggers
                            // beginUseShared, the reverse of the pairing in the other timed
                            // orders.
                            this.endUseShared(this.target, true);
                        }
                        if (order[1] == order[4]) {
                            this.beginUseShared(this.target, true);
                        }
                        int[] screen = this.target.tile.screenPos();
                        // For the first 19 calls, slots 0 and 1 walk to their places beside the
                        // target tile. Other slots only update facing.
                        if (order[1] < 20) {
                            // Slot 0 stands 8 left and 6 up of the tile's screen position; slot 1
                            // stands 3 right and 4 up.
                            if (this.slot == 0 && this.steerToward(screen[0] - 8, screen[1] - 4 - 2, 1.0F)) {
                                this.layerIndex = 1;
                            }
                            if (this.slot == 1 && this.steerToward(screen[0] + 3, screen[1] + 1 - 5, 1.0F)) {
                                this.layerIndex = 3;
                            }
                            // When velocity is nonzero, the facing chosen below replaces any
                            // facing set by an arrival above.
                            if (this.velX == 0.0F && this.velY == 0.0F) {
                                this.age = 0;
                            } else if (this.velX != 0.0F || this.velY != 0.0F) {
                                // Project the velocity onto the isometric axes to pick a direction.
                                float alongX = this.velX + this.velY * 22.0F / 11.0F;
                                float alongY = this.velY - this.velX * 11.0F / 22.0F;
                                float absX = alongX >= 0.0F ? alongX : -alongX;
                                float absY = alongY >= 0.0F ? alongY : -alongY;
                                // The 22:11 ratio is the tile's 2:1 screen slope. Velocity (2, 1)
                                // gives alongX 4 and alongY 0, which is facing 1. Velocity (−2, 1)
                                // gives 0 and 2, which is facing 2. Equal magnitudes keep the
                                // current facing.
                                if (absX > absY) {
                                    if (alongX < 0.0F) {
                                        this.layerIndex = 3;
                                    } else {
                                        this.layerIndex = 1;
                                    }
                                } else if (absX < absY) {
                                    if (alongY < 0.0F) {
                                        this.layerIndex = 0;
                                    } else {
                                        this.layerIndex = 2;
                                    }
                                }
                            }
                        } else {
                            // From call 20 on, a 60-call cycle runs. Phases 0–2 and 45–47 step
                            // (+2, +1), and phases 15–17 and 30–32 step (−2, −1). The offset goes
                            // out to (6, 3) and back, then to (−6, −3) and back, so each full
                            // cycle ends where it began.
                            int phase = (order[1] - 20) % 60;
                            if (phase != 0 && phase != 1 && phase != 2 && phase != 45 && phase != 46 && phase != 47) {
                                if (phase != 15 && phase != 16 && phase != 17 && phase != 30 && phase != 31 && phase != 32) {
                                    this.age = 0;
                                } else {
                                    this.posX -= 2.0F;
                                    this.posY -= 1.0F;
                                    this.age = 3 * 3;
                                }
                            } else {
                                this.posX += 2.0F;
                                this.posY += 1.0F;
                                this.age = 1 * 3;
                            }
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    }
                    case 42: {
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        // This fires on calls 10, 40, 70 and so on (elapsed 5, 35, 65). Each time,
                        // this slot gets a fresh seven-int state, and its effects are replaced by
                        // one 60 frames long.
                        int elapsed = order[1] - 5;
                        if (elapsed >= 0 && elapsed % 30 == 5 && this.target != null) {
                            this.target.slotStates[this.slot] = new int[7];
                            int[] slotState = this.target.slotStates[this.slot];
                            slotState[0] = 2000;
                            slotState[1] = 12000;
                            slotState[2] = 2000;
                            slotState[3] = -500;
                            slotState[4] = -1000;
                            slotState[5] = 2000;
                            slotState[6] = this.slot;
                            for (int index = this.target.effectCount() - 1; index >= 0; index--) {
                                if (((int[]) this.target.effects.elementAt(index))[2] == this.slot) {
                                    this.target.effects.removeElementAt(index);
                                }
                            }
                            this.target.addEffect(new int[]{0, 60, this.slot});
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    }
                    case 43: {
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.endUseShared(this.target, true);
                        }
                        if (order[1] == order[4]) {
                            this.beginUseShared(this.target, true);
                        }
                        // Slot 1 runs 12 calls behind slot 0. Writes happen at phase 6: calls 14,
                        // 38 and 62 for slot 0, and 26, 50 and 74 for slot 1. Slot 0 also writes
                        // on call 13.
                        int elapsed = order[1] - 8;
                        if (this.slot == 1) {
                            elapsed -= 12;
                        }
                        if (elapsed >= 0) {
                            int phase = elapsed % 24;
                            if (this.target != null && (phase == 6 || this.slot == 0 && order[1] == 13)) {
                                // Both slots write slotStates[0], but only slot 0 reallocates it
                                // to seven ints. It first does so on call 13, which comes before
                                // slot 1's first write on call 26 when both orders start together.
                                if (this.slot == 0 && this.target.slotStates[0].length != 7) {
                                    this.target.slotStates[0] = new int[7];
                                }
                                int[] slotState = this.target.slotStates[0];
                                slotState[0] = 2000;
                                slotState[1] = 12000;
                                slotState[2] = 2000;
                                slotState[3] = -1000;
                                slotState[4] = -1000;
                                slotState[5] = 2000;
                                slotState[6] = this.slot;
                                // Effects tagged 0 are replaced here whichever slot runs. Removal
                                // again runs from the end.
                                for (int index = this.target.effectCount() - 1; index >= 0; index--) {
                                    if (((int[]) this.target.effects.elementAt(index))[2] == 0) {
                                        this.target.effects.removeElementAt(index);
                                    }
                                }
                                this.target.addEffect(new int[]{0, 60, 0});
                            }
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    }
                    case 44:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 45:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (this.target != null) {
                            // Call 5 sets this slot's first state value to -1, and call 35 zeroes
                            // the first two values.
                            if (order[1] == 5) {
                                this.target.slotStates[this.slot][0] = -1;
                            } else if (order[1] == 35) {
                                this.target.slotStates[this.slot][0] = 0;
                                this.target.slotStates[this.slot][1] = 0;
                            }
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 46:
                        // On the first call, if the target's first effect has 60 or fewer frames
                        // left, the order waits without counting.
                        if (order[1] == 0) {
                            int[] effect;
                            if (this.target.effects != null && this.target.effectCount() > 0) {
                                effect = (int[]) this.target.effects.firstElement();
                            } else {
                                effect = null;
                            }
                            if (effect != null && effect[0] >= effect[1] - 60) {
                                break orderLoop;
                            }
                            int remaining = 150;
                            if (effect != null) {
                                remaining = effect[1] - effect[0];
                            }
                            // endUse is moved to min(40% of time left, time left − 50). With no
                            // effect, 150 is left: min(60, 100) = 60. With 170 left: min(68, 120)
                            // = 68. With 70 left: min(28, 20) = 20.
                            int earliest = remaining * 40 / 100;
                            remaining -= 50;
                            order[4] = GameState.min(earliest, remaining);
                        }
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (this.target != null) {
                            if (order[1] == 5) {
                                this.target.slotStates[this.slot] = new int[3];
                                this.target.slotStates[this.slot][0] = 0;
                                this.target.slotStates[this.slot][1] = 1;
                                this.target.slotStates[this.slot][2] = -1;
                            }
                            // On call 10, an effect of GameState.random(10) + 150 frames is added
                            // if the target has none.
                            if (order[1] == 10 && this.target.effectCount() == 0) {
                                this.target.addEffect(new int[]{0, GameState.random(10) + 150, 0, 0, 0});
                            }
                        }
                        // This order never removes itself; every call stops processing here.
                        break orderLoop;
                    case 47:
                        if (this.followPath(order)) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 48:
                        this.setStage(order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 49:
                        if (this.target != null) {
                            Building building = this.target.building;
                            Item item = gameState.items[order[1]];
                            // Effects depend on building id and item kind. A building not listed
                            // here gets no effect but still sets mode.
                            if (building.id == 77) {
                                if (item.kind == 4) {
                                    this.target.addEffect(new int[]{0, 8, this.slot, item.id});
                                }
                                if (item.kind == 5) {
                                    this.target.addEffect(new int[]{0, 26, this.slot, item.id});
                                }
                            }
                            if (building.id == 16) {
                                if (item.kind == 4) {
                                    this.target.addEffect(new int[]{0, 25, this.slot, item.id});
                                }
                                if (item.kind == 5) {
                                    this.target.addEffect(new int[]{0, 25, this.slot, item.id});
                                }
                            }
                            if (building.id == 56 && item.kind == 7) {
                                this.target.addEffect(new int[]{0, 20, this.slot, item.id});
                            }
                            if (building.id == 59) {
                                this.target.addEffect(new int[]{-5, 15, this.slot, 0});
                            }
                            // Building 59 always gets the same effect, whatever the item, and
                            // leaves mode unchanged.
                            if (building.id != 59) {
                                this.mode = item.id;
                            }
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 50:
                        if (this.target != null) {
                            this.target.slotStates[order[1]][order[2]] = order[3];
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 51:
                        // Starting at 0, endUse fires on the second call, when order[1] is 1
                        // before the increment. The order is removed on call order[2] + 1, with
                        // mode set to order[3].
                        if (order[1] == 1) {
                            this.endUse(this.target);
                        }
                        if (++order[1] > order[2]) {
                            this.mode = order[3];
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 52:
                        // The order waits without counting while the target has any effect, then
                        // adds a 54-frame effect. beginUse fires on call 36, and the order ends on
                        // call order[2] + 1.
                        if (order[1] == 0 && this.target != null) {
                            if (this.target.effectCount() > 0) {
                                break orderLoop;
                            }
                            this.target.addEffect(new int[]{0, 54});
                        }
                        order[1]++;
                        if (order[1] == 36) {
                            this.beginUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 53:
                        if (this.target == null) {
                            this.resetState();
                            return true;
                        }
                        this.cellId = order[1];
                        // The place in line at this spot is one past those already counted there.
                        this.agility = GameState.countAtSpot(this.target, this.cellId, this) + 1;
                        this.queueApproach(gameState.spotPosition(this.target, this.cellId, this.agility, this), 0, 0);
                        this.queueRetreat(this.cellId);
                        this.queue.removeElementAt(0);
                        break;
                    case 54: {
                        if (this.target == null) {
                            this.resetState();
                            return true;
                        }
                        int[] spot = this.target.building.spots[this.cellId];
                        int[] position = gameState.spotPosition(this.target, this.cellId, this.agility, this);
                        if (this.steerToward(position[0], position[1], 0.0F)) {
                            // On arrival, the unit faces away from spot[9]. The front unit turns
                            // to spot[4] and finishes.
                            this.layerIndex = (spot[9] + 2) % 4;
                            this.age = 0;
                            if (this.agility <= 0) {
                                this.layerIndex = spot[4];
                                if (this.queue.size() > 0) {
                                    this.queue.removeElementAt(0);
                                }
                                break;
                            }
                            // This is the same line rule as order 12, keyed by target and cellId.
                            // It is checked on every call, counts no group size and has no
                            // patience. The unit moves up only if nobody holds place agility − 1.
                            int nextPosition = this.agility - 1;
                            for (int index = 0; index < this.map.units[1].size(); index++) {
                                Unit other = (Unit) this.map.units[1].elementAt(index);
                                if (other != this && other.target == this.target && other.cellId == this.cellId && other.agility == this.agility - 1) {
                                    nextPosition = -1;
                                    break;
                                }
                            }
                            if (nextPosition != -1) {
                                for (int index = 0; index < this.map.units[1].size(); index++) {
                                    Unit other = (Unit) this.map.units[1].elementAt(index);
                                    if (other != this && other.target == this.target && other.cellId == this.cellId && other.agility > this.agility) {
                                        other.agility--;
                                    }
                                }
                                this.agility = nextPosition;
                            }
                        }
                        break orderLoop;
                    }
                    case 55: {
                        Character character = this.getAdjacentTiles();
                        // order[1] cycles from 0 to 199. Without an occupied node, the rest runs
                        // only on the values 5, 25, …, 185, ten times per cycle.
                        order[1] = (order[1] + 1) % 200;
                        if (order[1] % 20 != 5 && this.occupiedNode == null) {
                            break orderLoop;
                        }
                        Unit leaderUnit = this.map.findUnit(0);
                        if (leaderUnit != null && (leaderUnit.state == 12 || leaderUnit.state == 6)) {
                            this.layerIndex = 2;
                            // Message 175 is shown only when count is 1 and it has not been shown
                            // yet. counters[8] is set first.
                            if (!gameState.isMessageShown(175) && this.count == 1) {
                                gameState.progress.counters[8] = this.counter;
                                gameState.showMessage(175, gameState.progress.texts[0] + "\t" + this.getAdjacentTiles().name, null);
                            }
                        } else {
                            this.layerIndex = 3;
                        }
                        if (leaderUnit != null && leaderUnit.state == 6) {
                            // order[2] marks that the free-node prompt was shown. Once it is 1,
                            // later calls take the node-finding branch below.
                            if (character.hasAttribute(256) && order[2] == 0) {
                                gameState.progress.counters[8] = this.counter;
                                Node[] nodes = gameState.boards[0].getNodes(0);
                                int freeCount = 0;
                                // Free nodes are counted on board 0, whatever board this unit is
                                // on.
                                for (int index = 0; index < nodes.length; index++) {
                                    if (!nodes[index].isOccupied()) {
                                        freeCount++;
                                    }
                                }
                                if (freeCount == 0) {
                                    gameState.showMessage(214, gameState.characters[this.counter].name, null);
                                    this.clearTarget();
                                } else {
                                    gameState.showMessage(192, null, null);
                                    gameState.ui.focus(this);
                                    order[2] = 1;
                                }
                            } else {
                                if (this.occupiedNode == null) {
                                    Node freeNode = this.findFreeNode();
                                    if (freeNode == null) {
                                        // This is reached only on counts ending in 5, so it fires
                                        // at 45, once per 200-call cycle.
                                        if (order[1] / 20 == 2) {
                                            leaderUnit.queueActionAt(15, 20);
                                        }
                                        // Message 144 can appear from count 105 on, while it has
                                        // not been shown yet.
                                        if (order[1] >= 100 && !gameState.isMessageShown(144)) {
                                            gameState.showMessage(144, null, null);
                                        }
                                    } else if (!freeNode.isOccupied()) {
                                        this.occupiedNode = freeNode;
                                    }
                                }
                                if (this.occupiedNode != null) {
                                    Character stats = this.getAdjacentTiles();
                                    stats.useCount = GameState.min(stats.useCount + 1, 9999);
                                    gameState.progress.counters[21]++;
                                    gameState.addStat(0, 7, 1);
                                    // The group's reservations are released. If the occupied node
                                    // holds one, only that reservation goes; otherwise every node
                                    // on the map reserved by the group is freed.
                                    if (this.group != -1) {
                                        if (this.occupiedNode != null && this.occupiedNode.reservedBy == this.group) {
                                            this.occupiedNode.reservedBy = -1;
                                            this.occupiedNode.manager.refresh(this.occupiedNode);
                                        } else {
                                            for (int index = 0; index < this.map.nodes.size(); index++) {
                                                Node node = (Node) this.map.nodes.elementAt(index);
                                                if (node.reservedBy == this.group) {
                                                    node.reservedBy = -1;
                                                    node.manager.refresh(node);
                                                }
                                            }
                                        }
                                    }
                                    leaderUnit.handleMode(12);
                                    this.handleMode(12);
                                    // Current occupants lose the node, and those in state 4 or 5
                                    // resume. This unit becomes the only occupant, and the node is
                                    // marked taken.
                                    for (int index = 0; index < this.occupiedNode.occupants.size(); index++) {
                                        Unit occupant = (Unit) this.occupiedNode.occupants.elementAt(index);
                                        occupant.occupiedNode = null;
                                        if (occupant.state == 4 || occupant.state == 5) {
                                            occupant.resume();
                                        }
                                    }
                                    this.occupiedNode.occupants.removeAllElements();
                                    this.occupiedNode.occupants.addElement(this);
                                    this.occupiedNode.vacant = false;
                                    if (this.group == this.occupiedNode.reservedBy) {
                                        this.occupiedNode.reservedBy = -1;
                                        this.occupiedNode.manager.refresh(this.occupiedNode);
                                    }
                                    gameState.progress.counters[69]++;
                                    this.queue.removeElementAt(0);
                                    break;
                                }
                            }
                        }
                        break orderLoop;
                    }
                    case 56: {
                        Node node;
                        // In state 4 the node used is the occupied one; in any other state it is
                        // the target.
                        if (this.state == 4) {
                            node = this.occupiedNode;
                        } else {
                            node = this.target;
                        }
                        if (node != null) {
                            int amount = this.beginUse(node);
                            node.recordUse(this, amount, -1);
                            this.recordDamage(node, amount, -1);
                        }
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 57: {
                        Node node = null;
                        // With an argument, the node is the anchor of the unit with that id. If no
                        // such unit exists, nothing is recorded.
                        if (1 < order.length) {
                            int unitId = order[1];
                            Unit owner = GameState.findUnit(this.map, unitId);
                            if (owner != null) {
                                node = owner.anchor;
                            }
                        } else if (this.state == 4) {
                            node = this.occupiedNode;
                        } else {
                            node = this.target;
                        }
                        if (node != null) {
                            int amount = this.endUse(node);
                            if (!gameState.isMessageShown(140) && amount > 0) {
                                gameState.showMessage(140, this.occupiedNode.building.name + "\t" + amount, null);
                            }
                            node.recordUse(this, -1, amount);
                            this.recordDamage(node, -1, amount);
                        }
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 58:
                        this.facing = order[1];
                        this.queue.removeElementAt(0);
                        break;
                    case 59:
                        // An order[6] of -1 selects the five-argument direct route; otherwise all
                        // seven arguments are used.
                        if (order[6] == -1) {
                            this.scheduleDirectRoute(order[1], order[2], order[3], order[4], order[5]);
                        } else {
                            this.scheduleRoute(order[1], order[2], order[3], order[4], order[5], order[6], order[7]);
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 60:
                        this.freezeTimer = order[1];
                        this.animState = order[2];
                        this.queue.removeElementAt(0);
                        break;
                    case 61:
                        if (this.target != null) {
                            for (int index = 0; index < this.map.units[1].size(); index++) {
                                Unit other = (Unit) this.map.units[1].elementAt(index);
                                // The unit pairs with the first placed unit holding a slot at the
                                // same target in state 3. Both get five more freeze frames.
                                if (other.tileX != -1 && other.slot != -1 && other.target == this.target && other.state == 3 && other != this) {
                                    this.freezeTimer += 5;
                                    this.animState = -1;
                                    other.freezeTimer += 5;
                                    other.animState = -1;
                                    this.addChild(other);
                                    gameState.refreshUnit(this);
                                    gameState.refreshUnit(other);
                                    break;
                                }
                            }
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 62:
                        order[3]++;
                        // On call 5, the unit faces order[2]. If the partner is in state 3, action
                        // 23 is queued. Otherwise the counter jumps to 100, so the order ends in
                        // this same call.
                        if (order[3] == 5) {
                            this.facing = order[2];
                        }
                        if (order[3] == 5) {
                            Unit partner = GameState.findPartner(this.target, order[1]);
                            if (partner != null && partner.state == 3) {
                                this.queueActionAt(23, 20);
                            } else {
                                order[3] = 100;
                            }
                        }
                        if (order[3] == 30) {
                            Unit partner = GameState.findPartner(this.target, order[1]);
                            if (partner != null && partner.state == 3) {
                                // On call 30, the partner faces the opposite way (1 becomes 3, for
                                // example), and the two are linked as in order 61.
                                partner.facing = (order[2] + 2) % 4;
                                partner.queueActionAt(25, 20);
                                this.freezeTimer += 5;
                                this.animState = -1;
                                partner.freezeTimer += 5;
                                partner.animState = -1;
                                this.addChild(partner);
                                gameState.refreshUnit(this);
                                gameState.refreshUnit(partner);
                                if (this.ammo == 0) {
                                    this.reserve = 0;
                                } else {
                                    this.ammo = GameState.max(this.ammo - 1, 0);
                                }
                                if (partner.reserve == 0) {
                                    partner.reserve = 0;
                                } else {
                                    partner.ammo = GameState.max(partner.ammo - 1, 0);
                                }
                            } else {
                                order[3] = 100;
                            }
                        }
                        // From call 50 on, or after a jump to 100: clear both facings, take the
                        // partner's order 63 off its queue, and finish.
                        if (order[3] >= 50) {
                            Unit partner = GameState.findPartner(this.target, order[1]);
                            if (partner != null) {
                                partner.facing = -1;
                                int index = partner.indexOfSpecial(63);
                                if (index != -1) {
                                    partner.queue.removeElementAt(index);
                                }
                            }
                            this.facing = -1;
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 64:
                        // The order waits while counters[62] is above zero. After that, an
                        // order[3] of -1 only drops the order.
                        if (gameState.progress.counters[62] <= 0) {
                            if (order[3] != -1) {
                                // counters[62] becomes order[2] × 100; for example, 3 gives 300.
                                // order[3] indexes the member that receives the bonus.
                                gameState.progress.counters[62] = order[2] * 100;
                                gameState.progress.counters[63] = 0;
                                gameState.progress.counters[64] = 0;
                                gameState.progress.counters[61] = order[3];
                                gameState.beginRound(order[2]);
                                Card card = gameState.cards[gameState.progress.counters[42]];
                                Unit member = (Unit) this.children.elementAt(order[3]);
                                // bonusStats[1] holds the equipment id or -1, and bonusStats[2]
                                // holds the card id.
                                member.bonusStats = new int[4];
                                member.bonusStats[2] = card.id;
                                member.bonusStats[0] = 0;
                                member.bonusStats[1] = -1;
                                member.bonusStats[3] = 0;
                                if (card.selectedIndex != -1) {
                                    Equipment equipment = gameState.equipment[card.equipmentIds[card.selectedIndex]];
                                    // The equipment is affordable when cost × rate / 100,
                                    // truncated, is at most points plus order[2]. For example,
                                    // cost 125 at rate 50 gives 62, so 40 points plus 22 are
                                    // enough.
                                    if (equipment.cost * card.rate / 100 <= card.points + order[2]) {
                                        member.bonusStats[1] = equipment.id;
                                        member.bonusStats[3] = 40;
                                        this.queueDelay(16);
                                    }
                                }
                                // order[4] is used only when no equipment was chosen and the value
                                // is positive.
                                if (member.bonusStats[1] == -1 && order[4] > 0) {
                                    member.bonusStats[0] = order[4];
                                }
                                gameState.ui.cursor = 0;
                            }
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 65: {
                        BusRouteView view = new BusRouteView(23);
                        view.topic = gameState.topics[order[2]];
                        view.character = gameState.characters[order[1]];
                        GameState.post(view);
                        this.queue.removeElementAt(0);
                        break;
                    }
                    case 66:
                        this.dispatch();
                        this.queue.removeElementAt(0);
                        break;
                    case 67:
                        // Adding 2 per call toward 30 means one floor every 15 calls. Members with
                        // flag 1024 change floor with the leader.
                        order[2] += 2;
                        if (order[2] >= 30) {
                            // order[1] is expected to differ from the starting floor; a difference
                            // of zero or less steps down.
                            int step = order[1] - this.floor > 0 ? 1 : -1;
                            order[2] = 0;
                            this.floor += step;
                            if (this.children != null) {
                                for (int index = 0; index < this.children.size(); index++) {
                                    Unit member = (Unit) this.children.elementAt(index);
                                    if (member.hasFlag(1024)) {
                                        member.floor += step;
                                    }
                                }
                            }
                            if (this.floor == order[1]) {
                                this.queue.removeElementAt(0);
                                break;
                            }
                        }
                        break orderLoop;
                    case 68:
                        // tweenValue moves by order[2] per call without overshooting. Going from 0
                        // toward 10 by 4 gives 4, 8, 10 and ends on the third call. A step of 0
                        // ends only if the values are already equal.
                        if (this.tweenValue < order[1]) {
                            this.tweenValue = GameState.min(this.tweenValue + order[2], order[1]);
                        } else {
                            this.tweenValue = GameState.max(this.tweenValue - order[2], order[1]);
                        }
                        if (this.tweenValue == order[1]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 69:
                        // Members are set up only on the first call, while order[3] is still 0.
                        if (order[3] == 0 && this.children != null && this.children.size() > 0) {
                            for (int index = 0; index < this.children.size(); index++) {
                                Unit member = (Unit) this.children.elementAt(index);
                                member.sendOrder(64);
                                member.placeAt((int) this.posX, (int) this.posY, 0, 0);
                                member.queueWait(16);
                                this.queueHeal(order[1]);
                                member.queueWait(0);
                                member.queueJump(64);
                            }
                        }
                        this.layerIndex = 0;
                        order[3]++;
                        // After the increment, calls 1–2 advance, 3–5 pause, 6–8 advance and so
                        // on, by 2 each. The floor changes once order[2] passes 30, and the
                        // remainder is kept; for example, 32 leaves 2.
                        if (order[3] / 3 % 2 == 0) {
                            order[2] += 2;
                        }
                        if (order[2] > 30) {
                            order[2] %= 30;
                            if (this.floor < order[1]) {
                                this.floor++;
                            } else {
                                this.floor--;
                            }
                            if (this.floor == order[1]) {
                                this.queue.removeElementAt(0);
                                break;
                            }
                        }
                        break orderLoop;
                    case 70:
                        if (order[3] == 0 && this.children != null && this.children.size() > 0) {
                            for (int index = 0; index < this.children.size(); index++) {
                                Unit member = (Unit) this.children.elementAt(index);
                                member.flags = Bits.clear(member.flags, 64);
                                member.placeAt((int) this.posX, (int) this.posY, 0, 0);
                                member.queueWait(16);
                                member.moveToFloor(order[1]);
                                member.queueWait(0);
                                member.queueJump(64);
                            }
                        }
                        this.layerIndex = 0;
                        // The movement accelerates: the gain is order[3] / 100, taken before
                        // order[3] grows by 25. Calls 1–4 add 0, calls 5–8 add 1, and calls 9–12
                        // add 2. Progress reaches 24 on call 16, 28 on call 17 and 32 on call 18.
                        // At that point the floor steps and 2 carries over, and the speed is kept
                        // for the next floor.
                        order[2] += order[3] / 100;
                        order[3] += 25;
                        if (order[2] > 30) {
                            order[2] %= 30;
                            if (this.floor < order[1]) {
                                this.floor++;
                            } else {
                                this.floor--;
                            }
                            if (this.floor == order[1]) {
                                this.queue.removeElementAt(0);
                                break;
                            }
                        }
                        break orderLoop;
                    case 71: {
                        boolean noneBusy = true;
                        for (int index = 0; index < this.map.units[2].size(); index++) {
                            // Processing continues only when no unit in units[2] is in state 11.
                            noneBusy = ((Unit) this.map.units[2].elementAt(index)).state == 11 ? false : noneBusy;
                        }
                        if (noneBusy) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    }
                    case 72:
                        GameState.post(new BusRouteView(44));
                        this.queue.removeElementAt(0);
                        break;
                    case 73:
                        // The action is queued only while counters[76] is 0 or less, and
                        // counters[76] is then set to 60. Either way the order is dropped.
                        if (gameState.progress.counters[76] <= 0) {
                            this.queueActionDelayed(order[1], order[2], order[3]);
                            gameState.progress.counters[76] = 60;
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 74:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 75:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 76:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 77:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 78:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    case 79:
                        order[1]++;
                        if (order[1] == order[3]) {
                            this.beginUse(this.target);
                        }
                        if (order[1] == order[4]) {
                            this.endUse(this.target);
                        }
                        if (order[1] > order[2]) {
                            this.queue.removeElementAt(0);
                            break;
                        }
                        break orderLoop;
                    default:
                        // Unknown opcodes are never removed, so they halt the queue on every call.
                        break orderLoop;
                }
            } finally {
                this.busy = -1;
            }
        }
        return true;
    }
}
