package battle;

import app.game.BusRouteView;
import data.Investment;
import data.Building;
import data.Card;
import data.Character;
import data.Equipment;
import data.Item;
import game2.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.engine.math.Trace;
import kairo.android.geom.Geometry;
import kairo.android.graphics.screen.Screen;
import kairo.android.ui.InputManager;
import kairo.android.ui.Painter;
import kairo.android.util.Bits;
import kairo.android.util.Stream;
import kairo.android.util.Strings;
import kairo.android.util.math.FastMath;

// A unit on the battle board.
// A unit on the map: handling of its current action and choice of the next facility to visit.
/**
 * A unit on the board: its movement and route steering, queued orders, card effects and the damage
 * it takes.
 *
 * A unit placed on a board.
 *
 * <p>Its behavior is driven by a queue of orders. Each order is a raw int array
 * whose first element selects the action and whose other elements hold that
 * action's arguments and progress counters.
 *
 * A battle unit that lays out its own draw entries each frame from its layer, its orders and its
 * state. peekOrder returns the head order as an int array with the order code in slot 0.
 *
 * A unit on a stage. Its state round-trips through load and save, which must read and write the
 * same fields in the same order and widths. Unit and facility links are saved as indices and kept
 * in the private index fields after load.
 *
 * A unit on a Stage. clearOrders picks the unit's next actions from state and mode2 and appends
 * them to queue. A unit with a leader mirrors that leader. A mode2 2 unit with state 9 gathers
 * children and hands out amounts to them.
 *
 * Links to facilities and other units are held as object fields at run time and as slot and index
 * numbers (idA/indexA, idZ/indexZ and so on) until resolveLinks turns them back into objects.
 */
public final class Unit {    /**
     * Shared by every Unit; layoutSprites reads sprites, settings and the timer from it.
     */

	/**
	 * Shared by all units, and reassigned by every constructor.
	 */
	private static GameState game;
	private static InputManager ui;
	private static int[] candidateScores;
	/**
	 * The divisor is the base walking speed from getMoveSpeed.
	 */
	private static float pixelScale = Screen.scale(605.0f) / 2.23f;
	public static final int[][] anchorOffsets = { { 19, 14 }, { 40, 3 }, { 15, -6 } };

	private static int[][] slotPositions = new int[100][2];
	private static final int[][] templates = { { 136, 90, 100, 16, 0, 180 }, { 134, 100, 20, 20, 0, 180 }, { 129, 100, 100, 18, 0, 270 }, { 76, 100, 100, 14, 0, 240 }, { 16, 100, 100, 1, 150, 540 }, { 77, 30, 100, 1, 150, 540 }, { 56, 70, 100, 2, 150, 450 }, { 4, 100, 100, 1, 10, 450 }, { 133, 40, 100, 1, 300, 630 }, { 138, 20, 100, 1, 150, 630 }, { 3, 100, 100, 1, 0, 540 }, { 65, 100, 100, 2, 0, 540 }, { 131, 100, 100, 2, 100, 450 }, { 132, 100, 50, 1, 100, 540 }, { 30, 90, 100, 2, 50, 360 }, { 55, 100, 70, 1, 100, 540 }, { 53, 100, 50, 1, 200, 450 }, { 31, 100, 40, 1, 300, 540 }, { 54, 80, 100, 2, 200, 360 }, { 58, 40, 100, 2, 100, 360 }, { 59, 30, 100, 1, 150, 540 }, { 60, 20, 100, 1, 150, 540 } };
	public Facility anchor;
	public Facility target;
	public Facility reserve;
	/** Nights the guest has been aboard: the board counts them at each turn of the day. */
	public int actionState;
	public int energy;
	public int group;
	public boolean enabled;
    /**
     * The orders use this as a facing direction from 0 to 3; opposite directions differ by 2.
     */
	public int layerIndex;
	public Unit leader;
    /**
     * Group members: set by order 32 and emptied by order 33.
     */
	public Vector children;
	public Unit host;
	public int[] counts;
	public int mode;
	public int count;
	public Vector attackers;
	public int state;
	public int range;
	public int blockCount;
	public int targetX;
	public int bonus;
    /**
     * A Vector of int[] orders; index 0 is the head that runQueue works on.
     */
	public Vector queue;
	public int actionTime;
    /**
     * A value of -1 hides the unit from the waiting-line scans in runQueue.
     */
	public int actionType;
	public int tileX;
	private int collisionFlags;
	public int animTimer;
	private int anchorIndex;
	private int cooldown;
	private int frameCount;
	private int frameIndex;
	private int frameCount2;
    /**
     * The trail buffer, sized by order 32: one row plus six per member, five ints each.
     */
	private int[][] pathCache;
	private int childIndex;
	private int targetTimer;
	private int mapId;
	private int tileX2;
	private int tileY;
	private int blockedSlot;
	private int lastTargetX;
	private int lastTargetY;
	private int buffTimer;
	private int bonusStage;
	public int tileY2;
	public int defense;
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
	public int direction;
	public Item currentTile;
	public int[] bonusStats;
    /**
     * Number of valid costTable rows after the last layoutSprites call.
     */
	public int cooldown2;
    /**
     * cooldown3 and ammo hold the offsets passed to the last layoutSprites call.
     */
	public int cooldown3;
	public int ammo;
    /**
     * Centre of the body's main part, without the cursor offset; the bonus icons are placed from
     * it.
     */
	public int baseX;
	public int baseY;
	public Facility carriedItem;
	public int[] stats;
	private float velX;
	private float velY;
	private int animFrame;
	private int aggression;
	private int fromLane;
	private int pathEndX;
	private int[] lastTile;
	public int baseId;
	private int idA;
	private int indexA;
	private int idZ;
	private int indexZ;
	private int dropSlot;
	private int dropAmount;
	private int extraSlot;
	private int extraAmount;
	private int idOrigin;
	private int fireTimer;
	private int idLinked;
	private int[] counters;
	public int characterIndex;
	public int mode2;
	public float posX;
	public float posY;
	public int baseOffset;
	public int facing;
	public int facing2;
	public int age;
	public int flags;
	public int hitPoints;
    /** The effect id of the use order being shown (slot 5 of orders 35, 44 and 79); -1 none. */
	public int action;
	public int armor;
	public int freezeTimer;
	public int storedLevels;
	public int experience;
	public int armor2;
	public int counter;
	public int cost;
	public int bonus2;
	public int gaugeBefore;
	public int gaugeMax;
	public int smoothX;
	public int smoothY;
	public Facility attacker;
	private int cacheX = 0;
	private int cacheY = 0;
	private float[][] cacheTable = null;
	public int[][] costTable = new int[3][9];
	private int idleFlag = -1;
	private int[] pathBuf = new int[2];
    //현재 스테이지
    /**
     * Reference to the board that owns this unit.
     */
	public Stage map;
	private int lastDir;
	public int spawnIndex;
	public int spawnTile;
    /**
     * 1 while runQueue handles an order, and -1 once it leaves.
     */
	private int busy;
	private int bonusMode;

	/**
	 * This constructor skips init and leaves map null, with -1 marking the direction, spawn, busy
	 * and bonus fields as unset.
	 */
	public Unit(Stage mapRef) {
		game = GameState.getInstance();
		gameState = gs = game;
		ui = InputManager.getCurrent();
		grabbing = timers = new int[game.slots.length];
		map = null;
		emoteId = lockId = -1;
		lastDir = -1;
		spawnIndex = -1;
		spawnTile = -1;
		busy = -1;
		bonusMode = -1;
	}

	public Unit(Stage mapRef, int i, int j) {
		game = GameState.getInstance();
		gameState = gs = game;
		ui = InputManager.getCurrent();
		grabbing = timers = new int[game.slots.length];
		init(mapRef, i, j);
	}

	private void playEffectA() {
		playEffect(new int[] { 27 });
	}

	private void playEffectB() {
		playEffect(new int[] { 57 });
	}

	private void playEffectC() {
		playEffect(new int[] { 41, 0, 100, 70, 40 });
	}

	private void playEffectD() {
		playEffect(new int[] { 43, 0, 100, 90, 70 });
	}

	private void playEffectE() {
		playEffect(new int[] { 77, 0, 82, 60, 30 });
	}

	private void playEffectF() {
		playEffect(new int[] { 55, 0, 0 });
	}

	private void playEffectG() {
		playEffect(new int[] { 72 });
	}

	void resetMove() {
		clearQueue();
		direction = -1;
		stopUnit();
		handleMode(0);
		target = null;
		if(attacker == null) {
			clearTarget();
		} else {
			// Given an attacker, the unit turns to face it at its tile instead of clearing the
			// target.
			target = attacker;
			Facility node = target;
			enterMap(map, node.tile.floor, node.tile.column, node.tile.row, 0);
		}
	}

	// Starts the ordered action at the target cell, or resets the move when the cell no longer holds the expected item.
	private boolean executeOrder() {
		Tile[][] grid = map.getGrid(facing);
		// The cell must still hold the item id recorded in actionTime. Otherwise the move is
		// reset, and true is still returned.
		if(grid[tileY2][tileX] == null || actionTime != grid[tileY2][tileX].getItemId()) {
			resetMove();
			return true;
		}
		Tile tile = grid[tileY2][tileX];
		Facility node = tile.getNode();
		Item building = game.items[actionTime];
		Tile offset = node == null ? tile : node.tile;
		if(mode2 == 1 && building.slotCount > 1) {
			boolean used[] = new boolean[building.slotCount];
			// Marks slots held by other units on the same floor that work on the same node or
			// stand on the same cell. unit.slot indexes used, so it must stay below
			// building.slotCount.
			for(int i = 0; i < map.units[1].size(); i++) {
				Unit unit = (Unit)map.units[1].elementAt(i);
				if(unit == this || unit.actionType == -1 || unit.slot == -1 || unit.facing != facing) {
					continue;
				}
				Facility other = grid[unit.tileY2][unit.tileX].getNode();
				if(node != null && node == other || unit.tileX == tileX && unit.tileY2 == tileY2) {
					used[unit.slot] = true;
				}
			}
			Vector vector = new Vector();
			for(int z = 0; z < used.length; z++)
				if(!used[z])
					vector.addElement(z);

			// When every slot is taken, agility keeps the value it came in with.
			if(vector.size() > 0)
				agility = (Integer)vector.elementAt(GameState.random(vector.size()));
		}
		if(actionType == 7 && building.typeId == 143) {
			agility = building.spots[1][0][0];
		}
		// agility carries the chosen slot in; it is copied to slot and cellId and then cleared.
		slot = agility;
		cellId = agility;
		agility = 0;
		int x = GameState.tileScreenX(offset.column, offset.row) + building.slotOffsets[slot][2];
		int screenY = GameState.tileScreenY(offset.column, offset.row);
		int y = building.slotOffsets[slot][3] + screenY;
		// Column 4 of slotOffsets is the idle pose to queue, and -1 queues none.
		int idle = building.slotOffsets[slot][4];
		if(actionType == 5) {
			x = GameState.tileScreenX(offset.column, offset.row) + 22 - 8;
			y = GameState.tileScreenY(offset.column, offset.row) + 11 + 4;
			idle = 2;
		}
		if(actionType == 6)
			idle = 1;
		// The horizontal gap is halved before squaring, so the unit is snapped only when it is at
		// least 2 px off vertically or 4 px off horizontally; e.g. x off by 3 gives dx = 1 and no
		// snap, x off by 4 gives dx = 2, 4 >= 4, snap.
		int dx = (x - (int)posX) / 2;
		int dy = y - (int)posY;
		if(dx * dx + dy * dy >= 4)
			placeUnit(x, y, 0, 0);
		if (idle != -1)
		queueIdle(idle);
		if(actionType != 1)
		if(actionType == 4)
		{
			if(target != null)
				building = target.item;
			if(building != null && building.typeId == 57)
			{
				int pos[] = game.tileToScreen(offset.column, offset.row);
				Unit effect = game.spawnUnit(game.boards[0], 2, 9);
				effect.flags = effect.flags | 0x200;
				effect.facing = 14;
				effect.group = group;
				effect.setTarget((float)pos[0], (float)pos[1], 2);
				effect.handleMode(15);
				effect.setDepth(offset.floor + 3);
				effect.queueToggle(20, false);
				effect.startTimer(90, 9);
				facing2 = 3;
				queueWait(17);
			} else
			{
				queueToggle(2, true);
				dispatch();
				queueWait(3);
			}
		} else
		if(actionType == 0)
		{
			queueToggle(4, true);
			queueWait(4);
			refreshSprite();
		} else
		if(actionType == 5)
		{
			playEffectF();
		} else
		if(actionType == 6)
		{
			for(int j = 0; j < children.size(); j++)
			{
				Unit child = (Unit)children.elementAt(j);
				child.facing2 = 1;
				child.age = 0;
			}

			queueWait(8);
		} else
		if(actionType == 7)
		{
			dispatch();
			queueWait(2);
			stopUnit();
		}
		// Followers get the same order, with agility = k, the value executeOrder copies into slot
		// unless a free slot is drawn. They are detached from this leader here.
		if(children != null && (actionType == 4 || actionType == 0))
		{
			for (int k = 0; k < children.size(); k++)
			{
				Unit child = (Unit)children.elementAt(k);
				child.stopUnit();
				child.clearQueue();
				child.direction = -1;
				child.defense = defense;
				child.actionType = actionType;
				child.actionTime = actionTime;
				child.tileX = tileX;
				child.tileY2 = tileY2;
				child.agility = k;
				child.slot = -1;
				child.cellId = -1;
				child.target = target;
				child.handleMode(0);
				child.queueWalk(-1);
				child.flags = Bits.clear(child.flags, 64);
				child.leader = null;
			}

			children.removeAllElements();
			pathCache = null;
		}
		return true;
	}

	// Walking speed in pixels per step for the current state.
	private float getMoveSpeed() {
		float speed;
		if(mode2 == 2) {
			// This is twice the base 2.23. The next branch's 3.2112 is 2.23 * 1.44.
			speed = 4.46F;
		} else if(characterIndex == 13) {
			speed = 3.2112002F;
		} else {
			speed = 2.23F;
			// Speed is halved to 1.115 only while cooldown2 > 0 and costTable[0][3] is between 17
			// and 20 inclusive.
			if(cooldown2 > 0 && 17 <= costTable[0][3] && costTable[0][3] <= 20) {
				speed = 1.115F;
			}
			// The 1.44 factor applies only on this branch; e.g. halved and boosted gives 1.115 *
			// 1.44 = 1.6056.
			if(bonusMode == 1) {
				speed *= 1.44F;
			}
		}
		return speed;
	}

	// Plans the walk toward the goal cell, taking stairs or other links when the goal is on another floor.
	// Returns false when there is no goal or no way to reach it.
	private boolean planRoute() {
		boolean active;
		if(direction != -1) {
			// A goal on board 1 is dropped when that board is absent, or when mode2 != 0 and
			// progress value 45 is not 3.
			if(mapId == 1 && (game.boards[1] == null || this.mode2 != 0 && game.progress.values[45] != 3)) {
				direction = -1;
			}
			if(direction != -1) {
				Tile goal = (mapId == 0 ? game.boards[0] : game.boards[1]).floors[tileX2].objects[blockedSlot][goalColumn];
				if(goal == null) {
					direction = -1;
				} else if(direction == 0 && goal.getItem() != currentTile) {
					direction = -1;
				}
			}
			active = direction != -1;
		} else {
			active = false;
		}
		boolean result;
		if(!active) {
			result = false;
		} else {
			Stage board;
			if(mapId == 0) {
				board = game.boards[0];
			} else {
				board = game.boards[1];
			}
			int[] pos = map.screenToTile((int)posX, (int)posY);
			Tile current = board.floors[this.facing].objects[pos[1]][pos[0]];
			Tile goal = board.floors[tileX2].objects[blockedSlot][goalColumn];
			if(current != null && goal != null) {
				Tile dest;
				Route route;
				// On the same floor, the nearest reachable cell stands in for the goal, or the
				// goal itself if none is found. A direct route is used only if findPath succeeds
				// on that reach map.
				if(goal.floor == this.facing) {
					PathNode[][] reach = map.buildPathMap(this.facing, current.column, current.row);
					dest = GameState.findNearestReachable(map, reach, goal.floor, goal.column, goal.row);
					if(dest == null) {
						dest = goal;
					}
					if(game.findPath(board, reach, dest.floor, dest.column, dest.row, 0) != null) {
						route = new Route(dest, 0, 0);
					} else {
						route = null;
					}
				} else {
					route = null;
					dest = goal;
				}
				if(route == null) {
					Vector routes = map.findRoutes(current, dest);
					if(routes.size() > 0) {
						int[] costs = new int[routes.size()];
						for(int n = 0; n < routes.size(); n++) {
							Route candidate = (Route)routes.elementAt(n);
							Facility node = candidate.tile.getNode();
							costs[n] = candidate.cost;
							int base = costs[n];
							// Each candidate costs its route cost plus crowding times 20; e.g.
							// cost 30 with crowding 2 gives 70, so a busy link loses to an idle
							// one up to 20 per unit of crowding away.
							costs[n] = game.getCrowding(board, node.tile.floor, node.tile.column, node.tile.row, 1) * 10 * 2 + base;
						}
						int lowest = Integer.MAX_VALUE;
						for(int n = 0; n < costs.length; n++) {
							if(costs[n] < lowest) {
								lowest = costs[n];
							}
						}
						Vector best = new Vector();
						for(int n = 0; n < costs.length; n++) {
							// Every route tied at the lowest cost is kept, and one of them is
							// picked at random.
							if(costs[n] <= lowest) {
								best.addElement(routes.elementAt(n));
							}
						}
						if(routes.size() > 0) {
							route = (Route)best.elementAt(GameState.random(best.size()));
						}
					}
				}
				boolean goUp = false;
				boolean goDown;
				if(route == null) {
					// The fallback runs only for destinations with this flag. Going up tries type
					// 116 and then 117 nodes on this floor, then a random cell in the upper entry
					// span. Going down tries type 1 nodes, then the lower entry span.
					if(dest.hasFlag(134217728)) {
						if(dest.floor == this.facing) {
							route = new Route(dest, 0, 0);
							goDown = false;
						} else if(this.facing < dest.floor) {
							int[] stairTypes = { 116, 117 };
							for(int s = 0; s < stairTypes.length && route == null; s++) {
								Vector nodes = board.facilities[stairTypes[s]];
								for(int n = 0; n < nodes.size() && route == null; n++) {
									Facility node = (Facility)nodes.elementAt(n);
									if(!node.isDisabled() && node.tile.floor == this.facing) {
										route = new Route(node.tile, 0, 0);
									}
								}
							}
							int[] entry;
							if(route == null && (entry = map.getUpperEntry(this.facing)) != null) {
								int x;
								int y;
								do {
									x = entry[0] + GameState.random(entry[2]);
									y = entry[1];
								} while(map.floors[this.facing].objects[y][x].getItemId() == 110);
								route = new Route(map.floors[this.facing].objects[y][x], 0, 0);
								goUp = true;
							} else {
								goUp = false;
							}
							goDown = false;
						} else if(dest.floor < this.facing) {
							Vector nodes = board.facilities[1];
							for(int n = 0; n < nodes.size() && route == null; n++) {
								Facility node = (Facility)nodes.elementAt(n);
								if(!node.isDisabled() && node.tile.floor == this.facing) {
									route = new Route(node.tile, 0, 0);
								}
							}
							if(route == null) {
								int[] entry = map.getLowerEntry(this.facing);
								if(entry != null) {
									int x;
									int y;
									Tile below;
									do {
										x = entry[0] + GameState.random(entry[2]);
										y = entry[1];
										below = map.floors[this.facing - 1].objects[y][x];
									} while(below == null || below.getItemId() == 110);
									route = new Route(map.floors[this.facing].objects[y][x], 0, 0);
									goDown = true;
								} else {
									goDown = false;
								}
							} else {
								goDown = false;
							}
						} else {
							goDown = false;
						}
					} else {
						goDown = false;
					}
					// With no route the goal is cleared, so later calls return false at once.
					if(route == null) {
						direction = -1;
						return false;
					}
				} else {
					goDown = false;
				}
				Item item = route.tile.getItem();
				if(goUp) {
					handleMode(0);
					int[] screen = route.tile.getScreenPosition();
					placeUnit(screen[0], screen[1], 0, 0);
					queueWait(16);
					queueHeal(this.facing + 1);
					queueWait(0);
					appendPoint(screen[0] + 11, screen[1] - 5, -1);
					appendPoint(screen[0] + 22, screen[1] - 11, 0);
					playEffectA();
				} else if(goDown) {
					handleMode(0);
					int[] screen = route.tile.getScreenPosition();
					placeUnit(screen[0], screen[1], 0, 0);
					queueWait(16);
					queueSummon(this.facing - 1);
					queueWait(0);
					playEffectA();
				} else if(item.typeId == 116) {
					Tile[][] stairs = route.tile.getNode().cells;
					handleMode(0);
					fromLane = this.facing;
					pathEndX = this.facing + 1;
					startPath(game.tileToScreen(stairs[2][1].column, stairs[2][1].row), 0, 0);
					appendPath(game.tileToScreen(stairs[0][1].column, stairs[0][1].row), 0);
					if(route.side == 0) {
						appendPath(game.tileToScreen(stairs[0][0].column, stairs[0][0].row), 0);
					} else {
						appendPath(game.tileToScreen(stairs[0][2].column, stairs[0][2].row), 0);
					}
					// The floor change comes before the last step, so that step is on the upper
					// floor.
					addFloorChange(this.facing + 1);
					if(route.side == 0) {
						appendPath(game.tileToScreen(stairs[0][0].column - 1, stairs[0][0].row), 0);
					} else {
						appendPath(game.tileToScreen(stairs[0][2].column + 1, stairs[0][2].row), 0);
					}
					playEffectA();
				} else if(item.typeId == 117) {
					Tile[][] stairs = route.tile.getNode().cells;
					handleMode(0);
					fromLane = this.facing;
					pathEndX = this.facing + 1;
					startPath(game.tileToScreen(stairs[1][1].column, stairs[1][1].row), 0, 0);
					appendPath(game.tileToScreen(stairs[0][1].column, stairs[0][1].row), 0);
					if(route.side == 0) {
						appendPath(game.tileToScreen(stairs[0][0].column, stairs[0][0].row), 0);
					} else {
						appendPath(game.tileToScreen(stairs[0][2].column, stairs[0][2].row), 0);
					}
					addFloorChange(this.facing + 1);
					if(route.side == 0) {
						appendPath(game.tileToScreen(stairs[0][0].column - 1, stairs[0][0].row), 0);
					} else {
						appendPath(game.tileToScreen(stairs[0][2].column + 1, stairs[0][2].row), 0);
					}
					playEffectA();
				} else if(item.typeId == 1) {
					int step;
					// Even orientation steps one column right, odd one column left. The pixel
					// nudge of step * 4, step * 2 keeps the 2:1 ratio of the screen grid.
					if(route.tile.getOrientation() % 2 == 0) {
						step = 1;
					} else {
						step = -1;
					}
					handleMode(0);
					fromLane = this.facing;
					pathEndX = this.facing - 1;
					startPath(game.tileToScreen(route.tile.column, route.tile.row), 0, 0);
					int[] screen = game.tileToScreen(route.tile.column + step, route.tile.row);
					appendPoint(screen[0] + step * 4, screen[1] + step * 2, 0);
					addFloorChange(this.facing - 1);
					// The neighbouring cell one floor down must belong to a node, because its
					// cells are read next.
					Facility stairs = map.floors[this.facing - 1].objects[route.tile.row][step + route.tile.column].getNode();
					Tile[][] cells = stairs.cells;
					appendPath(game.tileToScreen(cells[0][1].column, cells[0][1].row), 0);
					if(stairs.item.typeId == 116) {
						appendPath(game.tileToScreen(cells[2][1].column, cells[2][1].row), 0);
					} else if(stairs.item.typeId == 117) {
						appendPath(game.tileToScreen(cells[1][1].column, cells[1][1].row), 0);
						if(GameState.random(2) == 0) {
							appendPath(game.tileToScreen(cells[1][0].column - 1, cells[1][0].row), 0);
						} else {
							appendPath(game.tileToScreen(cells[1][2].column + 1, cells[1][2].row), 0);
						}
					}
					playEffectA();
				} else if(item.typeId == 123) {
					handleMode(0);
					byte column = route.tile.column;
					byte row = route.tile.row;
					startPath(game.tileToScreen(column - 1, row), 0, 0);
					if(hasFlag(128)) {
						int level = game.progress.values[75];
						int chance;
						// Levels 0-3 give a 1 in 2 chance, 4-7 give 1 in 3, 8-11 give 1 in 4,
						// 12-15 give 1 in 5, and 16 and up give 1 in 6.
						if(level < 4) {
							chance = 2;
						} else if(level < 8) {
							chance = 3;
						} else if(level < 12) {
							chance = 4;
						} else if(level < 16) {
							chance = 5;
						} else {
							chance = 6;
						}
						if(chance > 0 && GameState.random(chance) == 0) {
							int effect = -1;
							int roll = GameState.random(6);
							if(roll == 0) {
								effect = 5;
							} else if(roll == 1) {
								effect = 44;
							} else if(roll == 2) {
								effect = 30;
							} else if(roll == 3) {
								effect = 21;
							} else if(roll == 4) {
								effect = 26;
							} else if(roll == 5) {
								effect = 28;
							}
							playEffect(new int[] { 73, effect, 20, GameState.random(20) });
						}
					}
					appendPath(game.tileToScreen(column, row), 0);
					// The board switches before the linked exit is found on board 1. Each level
					// climbs two rows with a floor change, and the last level uses a +8,-4 nudge
					// instead of +10,-5.
					queueItem(game.boards[1]);
					Facility exit = game.boards[1].findNode(123, route.tile.getNode().linkId);
					int x = exit.tile.column;
					int y = exit.tile.row;
					int levels = map.getLevelCount();
					for(int n = 0; n < levels; n++) {
						y--;
						appendPath(game.tileToScreen(x, y), 0);
						y--;
						int[] screen = game.tileToScreen(x, y);
						if(n == levels - 1) {
							appendPoint(screen[0] + 8, screen[1] - 4, 0);
						} else {
							appendPoint(screen[0] + 10, screen[1] - 5, 0);
						}
						addFloorChange(this.facing - n - 1);
					}
					appendPath(game.tileToScreen(x, y - 2), 0);
					x++;
					y -= 2;
					appendPath(game.tileToScreen(x, y), 0);
				} else if(item.typeId == 137) {
					handleMode(0);
					byte column = route.tile.column;
					byte row = route.tile.row;
					startPath(game.tileToScreen(column, row), 0, 0);
					Facility node = route.tile.getNode();
					byte x = node.tile.column;
					int y = node.tile.row;
					// When the route tile is not the node's own tile, the path restarts at the
					// node tile.
					if(x != route.tile.column || y != route.tile.row) {
						startPath(game.tileToScreen(x, y), 0, 0);
					}
					int levels = map.getLevelCount();
					for(int n = 0; n < levels; n++) {
						y++;
						int[] screen = game.tileToScreen(x, y);
						if(n == 0) {
							appendPoint(screen[0] + 8, screen[1] - 4, 0);
						} else {
							appendPoint(screen[0] + 10, screen[1] - 5, 0);
						}
						addFloorChange(this.facing + n + 1);
						y++;
						int[] next = game.tileToScreen(x, y);
						appendPoint(next[0], next[1], 0);
					}
					y++;
					appendPath(game.tileToScreen(x, y), 0);
					// This is the reverse of type 123 and ends back on board 0.
					queueItem(game.boards[0]);
				} else {
					handleMode(0);
					// Uses mode 7 for the unit's own anchor node, 0 for category 0 items, and 4
					// for anything else.
					if(anchor != null && route.tile.getNode() == anchor) {
						queueMove(7, route.tile.column, route.tile.row, 0, -1);
					} else if(route.tile.getItem().category == 0) {
						queueMove(0, route.tile.column, route.tile.row, 0, -1);
					} else {
						queueMove(4, route.tile.column, route.tile.row, 0, -1);
					}
				}
				result = true;
			} else {
				direction = -1;
				result = false;
			}
		}
		return result;
	}

    public int arrivalDir;
    public int actionBonus;
    public int aggroRange;
    public int haltTimer;
    public int hackTimer;
    public int baseDamage;
    public int pendingAction;
    /**
     * The emote shown over the unit (charPainter animation 4; -1 none): the board draws it,
     * advances emoteFrame once a frame and clears emoteId when emoteFrame reaches emoteLength.
     * The lock channel is the balloon shown when no emote is: lockId after blockCount frames of
     * delay, at frame lockTimer (advanced in runAI).
     */
    public int emoteId;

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
     * @return the chosen {@link Facility}, or null when none fits
     */
    private Facility chooseSlot() {
        Vector allNodes = game.teams[0].nodes[0];
        Vector idle = new Vector();
        Vector overflow = new Vector();
        for (int i = 0; i < allNodes.size(); i++) {
            Facility node = (Facility) allNodes.elementAt(i);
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
            return overflow.size() > 0 ? (Facility) overflow.firstElement() : null;
        }
        return (Facility) idle.elementAt(GameState.random(idle.size()));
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
        Character target = character();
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
     * @param card the {@link Facility} whose card is played
     * @param useLevelScaling true to raise the damage by a fifth
     * @return the points gained, 0 when nothing happens, or -1 when the unit only takes the card's effect
     */
    private int playCard(Facility card, boolean useLevelScaling) {
        int result = 0;
        if (card != null) {
            Character self = character();
            if (!self.hasFlag(32)) {
                int base;
                if (card == null) {
                    base = 0;
                } else {
                    Character target = character();
                    Building building = card.building;
                    base = card.getPower() * card.getRate(character()) / 100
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
                Character target = character();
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
                        applyDamage(hit.type, card.getPower(), card.getRate(character()));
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
        // 0 is turned into -1 (wait in line for ever) before it reaches queueWalk.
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
            defense = arrivalDir;
            // Standing on the target with no occupant there makes the unit act now instead of
            // routing.
            if (fromX == targetX && fromY == targetY
                    && game.occupantAt(map, facing, targetX, targetY, mode2) < 0) {
                clearQueue();
                agility = 0;
                handleMode(0);
                executeOrder();
            } else {
                setPathIndex(0);
                if (mode == 5) {
                    // Mode 5 needs a tile at targetX + 1 in the same row.
                    queueWait(sets[targetY][targetX + 1].getCenter(), 0, 0);
                } else if (landTolerance != null && landTolerance.next != -1) {
                    int[] center = sets[landTolerance.y][landTolerance.x].getCenter();
                    findRoute(center[0], center[1], 0, speed, mapCells);
                }
                queueWalk(param);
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
     * @param fromCard the {@link Facility} that dealt the hit
     * @param tag the first recorded value
     * @param damage the damage of the hit
     */
    private void recordDamage(Facility fromCard, int tag, int damage) {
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

    private void queueItem(Stage item) {
        playEffect(new int[]{31, item.id});
    }

    /**
     * Initializes the unit on a board: assigns a base id no other unit uses and resets the runtime
     * state.
     *
     * @param board the {@link Stage} the unit is on
     * @param modeValue the unit's mode
     * @param typeIndex the index of its {@link Character}
     */
    private void init(Stage board, int modeValue, int typeIndex) {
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
        this.characterIndex = typeIndex;
        this.typeId = this.kind = typeIndex;
        this.pendingAction = -1;
        this.emoteId = -1;
        this.lockId = -1;
        this.mode2 = modeValue;
        this.lastDir = -1;
        this.facing2 = 2;
        this.queue = new Vector();
        this.orders = this.queue;
        this.busy = -1;
        this.collisionFlags = 0;
        this.actionState = 0;
        this.group = -1;
        this.anchorIndex = -1;
        this.action = -1;
        this.count = -1;
        this.freezeTimer = 0;
        this.animFrame = -1;
        this.storedLevels = 0;
        this.experience = 0;
        this.armor2 = 0;
        // A new unit always starts at full hit points for its character.
        this.hitPoints = character.maxHp();
        this.counter = 0;
        this.bonusMode = -1;
        stopUnit();
        this.direction = -1;
        handleMode(0);
        this.attackers = new Vector();
        // One counter per item type; indexes follow game.items.
        this.counts = new int[game.items.length];
        this.depth = this.baseId;
        // The id and the list kind under the names save and load use; labels start empty.
        this.uniqueId = this.baseId;
        this.category = this.mode2;
        this.labels = new Vector();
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
            child.children.removeAllElements();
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
                enterMap(this.map, this.target.spot.floor, this.target.spot.x, this.target.spot.y, 0);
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
	public int countdown;
	public Facility parent;
	public int gauge;
	public int attackCount;
	public int lockSlot;
	public int pathType;

	// Builds a route over the cell grid towards (x1, y1) and queues one move command per waypoint.
	private int[] findRoute(int x1, int y1, int x2, int y2, Cell[][] cells) {
		Stage m1 = this.map;
		Vector v1=new Vector<>();
		int[] i5 = this.map.toCell((int) this.posX, (int) this.posY);
		// Clamped so that positions off the grid still index the cell array.
		int i6 = GameState.clamp(i5[0], 0, m1.width() - 1);
		int i7 = GameState.clamp(i5[1], 0, m1.height() - 1);
		int[] i9 = this.map.toCell(x1, y1);
		int i10 = GameState.clamp(i9[0], 0, m1.width() - 1);
		int i11 = GameState.clamp(i9[1], 0, m1.height() - 1);
		Cell[][] d5=null;
		if (cells == null) {
			d5 = this.map.findPath(this.facing, i6, i7, i10, i11, this.pathType, true);
		} else {
			d5 = cells;
		}
		boolean  z2 = false;
		// Cells are indexed [y][x], and flag bit 1 marks a reached cell.
		Cell d6 = d5[i11][i10];
		if ((d6.flags & 1) == 0) {
			z2 = true;
		}
		if (z2) {
			d6 = this.game.findReachableCell(this.map, d5, this.facing, i10, i11, -1);
		}
		boolean z4 = false;
		// Moves the end point by the cell offset between the requested cell and the one actually
		// reached, scaled by y2. For example, target (5,3) and reached (4,3) give 2 and 1, so with
		// y2 = 10 the point moves by (+20, +10).
		if (d6 != null) {
			int i13 = i10 - d6.x;
			int i14 = i11 - d6.y;
			int i15 = (i13 - i14) * 2;
			int i16 = i13 + i14;
			x1 += i15 * y2;
			y1 += i16 * 1 * y2;
		}
		if (d6 == null) {
			Tile c7=GameState.findNearestTile(this.map, d5, this.facing, i10, i11);
			if (c7 != null) {
				d6 = d5[c7.y][c7.x];
				if ((d6.flags & 1) == 0) {
					z4 = true;
				}
				if (z4) {
					d6 = this.game.findReachableCell(this.map, d5, c7.layer, c7.x, c7.y, -1);
				}
			}
		}
		// Follows prev links back to the start, inserting at the front so the list runs from start
		// to end. A prevX of -1 marks the first cell.
		while (d6 != null) {
			v1.insertElementAt(d6, 0);
			if (d6.prevX == -1) {
				break;
			}
			d6 = d5[d6.prevY][d6.prevX];
		}
		// When a substitute cell was used, the original target is appended so the route still ends
		// on it.
		if (z2) {
			v1.addElement(d5[i11][i10]);
		}
		int i20 = v1.size();
		Vector v19 = new Vector();
		for (int i21 = 0; i21 < i20; i21++) {
			Cell d10 = (Cell) v1.elementAt(i21);
			int[] i11s = this.game.cellToScreen(d10.x, d10.y);
			int s1 = 2;
			int[] s2 = new int[s1];
			System.arraycopy(i11s, 0, s2, 0, s2.length);
			// The first waypoint becomes the unit's own position and the last becomes (x1, y1).
			// With a single cell, the last assignment wins.
			if (i21 == 0) {
				s2[0] = (int) this.posX;
				s2[1] = (int) this.posY;
			}
			if (i21 == i20 - 1) {
				s2[0] = x1;
				s2[1] = y1;
			}
			v19.addElement(s2);
		}
		smoothPath(v19);
		int i33 = (int) this.posX;
		int i34 = (int) this.posY;
		// A waypoint that turns with a negative cross product and lies in the same cell as the
		// last kept point is dropped. The index is stepped back so the element that slides into
		// its place is checked too.
		for (int i35 = 0; i35 < v19.size(); i35++) {
			boolean z6 = false;
			int[] s1 = (int[]) v19.elementAt(i35);
			if (i35 + 1 < v19.size()) {
				int[] s2 = (int[]) v19.elementAt(i35 + 1);
				int i32 = Geometry.cross(i33, i34, s1[0], s1[1], s2[0], s2[1]);
				if (i32 < 0) {
					z6 = true;
				}
				if (z6) {
					int i9s = i33;
					int i10s = i34;
					int[] a3=this.map.toCell(i9s, i10s);
					int i15 = a3[0];
					int i14 = a3[1];
					a3=this.map.toCell(s1[0], s1[1]);
					if (i15 == a3[0] && i14 == a3[1]) {
						v19.removeElementAt(i35--);
						continue;
					}
				}
			}
			i33 = s1[0];
			i34 = s1[1];
		}
		if (v19.size() > 0) {
			boolean z9 = false;
			int[] s25 = (int[]) v19.firstElement();
			if (s25[0] == (int) this.posX && s25[1] == (int) this.posY) {
				z9 = true;
			}
			if (z9) {
				v19.removeElementAt(0);
			}
		}
		int i24 = (int) this.posX;
		int i25 = (int) this.posY;
		for (int i26 = 0; i26 < v19.size(); i26++) {
			int[] s27 = (int[]) v19.elementAt(i26);
			int i28 = s27[0] - i24;
			int i29 = s27[1] - i25;
			boolean z10 =false;
			// A step whose half horizontal distance and vertical distance differ by at most 4 is
			// queued as a plain move; any other step goes out as a code-1 command. For example, dx
			// 40 and dy 18 give |20 - 18| = 2, so it is a move; dx 40 and dy 0 give 20, so it is
			// not.
			if (Math.abs(Math.abs(i28 / 2) - Math.abs(i29)) <= 4) {
				z10 = true;
			}
			if (z10) {
				queueCommand(s27[0], s27[1], x2);
			} else {
				int[] s29 = { 1, s27[0], s27[1], x2, -1 };
				playEffect(s29);
			}
			i24 = s27[0];
			i25 = s27[1];
		}
		return this.pathBuf;
	}

	private int[] routeTo(int x, int y, int i3, boolean flag, int i4) {
		return findRoute(x, y, i3, i4, null);
	}

	/**
	 * action[1] is the tick counter, action[3] and action[4] are the ticks for the hit and the
	 * card, and action[2] is the last tick. It returns true once the counter passes action[2], and
	 * a value of -1 there means it never finishes this way.
	 */
	private boolean runAction(int[] action) {
		int i1 = -1;
		boolean boolean2 = true;
		action[1]++;
		int i2s = action[3];
		int i3 = action[4];
		Building b1s = this.target.building;
		if (b1s.typeId != 3) {
			int[] s2;
			if (b1s.typeId == 77 || b1s.typeId == 16 || b1s.typeId == 56) {
				// A slot entry holds an item id in [0], where -1 means none, and a count in [1].
				// An empty entry, no item or a zero count cancels the action.
				s2 = this.target.slots[this.slot];
				if (s2.length == 0) return false;
				if (s2[1] == 0 || s2[0] == -1) return false;
				int itemId = s2[0];
				Item item = this.game.items[itemId];
				queueToggle(10, boolean2);
				int i2;
				if (item.kind == 4) {
					queueEffect(this.slot, 1, 0);
					queueSpawn(item.effectId, action[3] != -1);
					i2 = 10;
				} else if (item.kind == 5) {
					queueEffect(this.slot, 0, -1);
					int effectId = item.effectId;
					int x;
					int value;
					// A set hit tick picks the stronger variant of the effect.
					if (action[3] != -1) {
						x = 65;
						i1 = 40;
						value = 20;
					} else {
						x = 50;
						value = -1;
					}
					playEffect(new int[] { 35, 0, x, i1, value, effectId });
					queueEffect(this.slot, 0, item.effectId);
					queueEffect(this.slot, 1, 0);
					i2 = 40;
				} else if (item.kind == 7) {
					if (Strings.isAvailable()) {
						queueEffect(this.slot, 1, 0);
						playEffect(new int[] { 44, 0, 80, 70, 40, item.effectId });
						i2 = 40;
					} else {
						queueEffect(this.slot, 1, 0);
						queueSpawn(item.effectId, action[3] != -1);
						i2 = 40;
					}
				} else {
					i2 = 40;
				}
				queueEffect(this.slot, 2, i2);
				return boolean2;
			}
			if (b1s.typeId == 59) {
				s2 = this.target.slots[this.slot];
				if (s2.length == 0) {
					return false;
				}
				if (s2[1] == 0 || s2[0] == -1) {
					return false;
				}
				int x;
				int y;
				if (action[3] != -1) {
					x = 35;
					y = 25;
					i1 = 1;
				} else {
					x = 25;
					y = -1;
				}
				queueToggle(10, boolean2);
				playEffect(new int[] { 45, 0, x, y, i1, 0 });
				queueEffect(this.slot, 2, 20);
				return boolean2;
			}
			if (b1s.typeId == 60) {
				queueToggle(5, boolean2);
				playEffect(new int[] { 46, 0, -1, -1, -1 });
				return boolean2;
			}
			if (b1s.typeId == 132) {
				queueIdle(0);
				queueCommand((int) this.posX + 40, (int) this.posY - 20, 0);
				queueIdle(2);
				showMissEffect();
				queueCommand((int) this.posX, (int) this.posY, 0);
				playEffect(new int[] { 56 });
				return boolean2;
			}
			if (b1s.typeId == 136) {
				// Pushes once, on tick 4, the value action[2] - 2. For example, action[2] = 10
				// gives 8.
				if (action[1] == 4) {
					this.target.push(new int[]{0, action[2] - action[1] + 2});
				}
			} else if (b1s.typeId == 138) {
				if (this.layerIndex < b1s.value - 36 && this.target.entryCount() > 0) {
					s2 = (int[]) this.target.entries.firstElement();
					s2[1] = 0;
				}
			} else if (b1s.typeId == 66) {
				if (i2s != -1 && action[1] == i2s) {
					Character m1 = character();
					// Heals 20% of maximum hit points, passed through GameState.cap with 5000. For
					// example, 3000 gives 600.
					int i2s1 = GameState.cap(m1.maxHp() * 20 / 100, 5000);
					this.hitPoints += i2s1;
					// The number is drawn 10 higher when a lock slot is set with no blocks left,
					// or when an aggro priority is set, as in attackTarget.
					int i5s = this.baseY - 6;
					if (this.lockSlot != -1 && this.blockCount <= 0)
						i5s += -10;
					else if (this.emoteId != -1) i5s += -10;
					int[] aa = this.map.toCell((int)(this.posX), (int)(this.posY));
					this.game.showNumber(this.map.scene, this.facing, aa[0], aa[1], this.baseX, i5s, i2s1);
					this.game.save.counters[81]++;
					if (!this.game.isEventDone(237) && this.game.save.counters[81] >= 5
							&& Bits.has(this.game.save.counters[6], 4)) {
						this.game.triggerEvent(237, null, null);
					}
				}
				// Type 66 returns here, so the general hit and card steps below never run for it.
				if (action[2] != -1) if (action[1] > action[2]) return boolean2;
				return false;
			}
		}
		if (i2s != -1) if (action[1] == i2s) attackTarget(this.target, false);
		if (i3 != -1) if (action[1] == i3) playCard(this.target, false);
		if (i2s != -1 && action[1] == i2s && b1s.typeId == 138) {
			int a1 = this.game.items[this.target.heldItem].params[0][0];
			if (a1 == 2) {
				addExperience(150);
			}
			if (a1 == 4) {
				addExperience(300);
			}
			if (a1 == 5) {
				bonusMode = 0;
				bonusStage = 0;
			}
			if (a1 == 6) {
				bonusMode = 1;
				bonusStage = 0;
				freezeTimer += 5;
				animFrame = -1;
				// Uses up one stored level if there is one; otherwise the current experience is
				// lost.
				if (storedLevels > 0) storedLevels--; else experience = 0;
			}
		}
		if (action[2] == -1) return false;
		if (action[1] <= action[2]) return false;
		return boolean2;
	}

	private int playCardBasic(Facility node) {
		return playCard(node, false);
	}

	private int attackTarget(Facility node, boolean charged) {
		int damage = 0;
		if (node != null) {
			// A snapshot from before the hit, so event 126 fires only when this hit brings
			// hitPoints from positive to exactly 0.
			int hitPoints = this.hitPoints;
			if (charged) {
				addExperience(30);
			}
			if (node == null) {
				damage = 0;
			} else {
				damage = calcDamage(node.building, node.level(), node.bonusFor(character()), charged);
			}
			// bonus chain: 150%, 130%, 110%, then it ends
			if (bonusMode == 0) {
				if (bonusStage == 0) {
					damage = damage * 150 / 100;
				} else if (bonusStage == 1) {
					damage = damage * 130 / 100;
				} else if (bonusStage == 2) {
					damage = damage * 110 / 100;
				}
				if (bonusStage == 2) {
					bonusMode = -1;
				} else {
					bonusStage++;
				}
				// For example, 100 damage becomes 150, 130 and then 110 over three hits. The bound
				// against hitPoints applies only during the chain.
				damage = GameState.bound(damage, this.hitPoints);
			}
			if (damage > 0) {
				this.game.addStat(0, 1, damage);
				this.game.recordDamage(damage);
				int i2 = this.baseY - 6;
				int i3 = this.lockSlot != -1 && this.blockCount <= 0 || this.emoteId != -1 ? i2 - 10 : i2;
				int[] is = this.map.toCell((int) this.posX, (int) this.posY);
				this.game.showNumber(this.map.scene, this.facing, is[0], is[1], this.baseX, i3, damage);
				this.hitPoints -= damage;
			}
			// The hit is reported even when the damage is 0.
			node.onHit(this, damage, -1);
			recordDamage(node, -1, damage);
			this.game.save.counters[70] += damage;
			if (hitPoints > 0 && this.hitPoints == 0 && !this.game.isEventDone(126)) {
				this.game.triggerEvent(126, this.game.save.names[0] + "\t" + character().name, null);
			}
		}
		return damage;
	}

	private int indexOfSpecial(int type) {
		int size = queue.size();
		for (int i = 0; i < size; i++) {
			int[] oi = (int[]) queue.elementAt(i);
			int i3 = oi[0];
			boolean boolean3 = i3 == 63;
			if (boolean3)
				return i;
		}
		return -1;
	}

	private void beginCooldown(int cost) {
		Character m = character();
		// Units with trait 288 skip the gauge entirely.
		if (m.hasTrait(288)) return;
		this.cost = cost;
		this.bonus2=1;
		this.gaugeBefore =  m.gauge;
		this.gaugeMax = m.gaugeMax();
		m.gauge += cost;
		// The gauge wraps to 0 with no carry-over. For example, 80 + 30 against a maximum of 100
		// gives 0, not 10.
		if (m.gauge >= m.gaugeMax()) {
			m.gauge = 0;
		}
	}

	private void queueFacing(int i1, int i2) {
		int i1_4 = this.target != null ? this.target.building.value : -1;
		queueFire(i1, i2, i1_4);
	}

	private void queueFire(int i1, int i2, int i3) {
		playEffect(new int[]{47, 0, i3, i1, i2});
	}

	private void queueAnimation(int i1, int anim) {
		playEffect(new int[]{65, i1, anim});
	}

	private int evaluateTile(int x, int y, int i3) {
		return GameState.scoreTile(this.map, this.facing, x, y, i3, this);
	}

	private void queueIdle(int i1) {
		playEffect(new int[]{4, i1, 0});
	}

	private void queuePose(int i1, boolean flag) {
		playEffect(new int[]{5, i1, 0});
	}

	private void queueWalk(int i1) {
		playEffect(new int[]{12, i1, 0});
	}

	private void queueWait(int i1, int i2) {
		playEffect(new int[]{9, i1, 20, 0});
	}

	private void queueTurn(int facing) {
		playEffect(new int[]{30, facing});
	}

	private void queueJump(int i1) {
		playEffect(new int[]{17, i1});
	}

	private void queueRest(int unused) {
		playEffect(new int[]{79, 0, 80, 60, 30, 36});
	}

	private void queueGuard(int duration) {
		playEffect(new int[]{48, duration});
	}

	private void queueCharge(int duration) {
		playEffect(new int[]{49, duration});
	}

	private void queueRetreat(int duration) {
		playEffect(new int[]{54, duration});
	}

	private void queueMove(int i1, int i2, int i3, int i4, int i5) {
		int[] ai = this.map.toCell((int)this.posX, (int)this.posY);
		moveTo(i1, i2, i3, i4, i5, ai[0], ai[1]);
	}

	private void queueEffect(int i1, int i2, int i3) {
		playEffect(new int[]{50, i1, i2, i3});
	}

	private void queueHeal(int id) {
		playEffect(new int[]{69, id, 0, 0});
	}

	private void queueSummon(int id) {
		playEffect(new int[]{70, id, 0, 0});
	}

	private void queueSpawn(int id, boolean strong) {
		int i2 = -1;
		int i3;
		int i4;
		if (strong) {
			i3 = 93;
			i4 = 63;
			i2 = 23;
		} else {
			i3 = 73;
			i4 = -1;
		}
		playEffect(new int[]{34, 0, i3, i4, i2, id});
	}

	// Adds a command to the queue, or inserts it at the current insertion point.
	// The insertion point is busy: -1 outside runQueue (append), 1 while an order runs (right
	// after it), 0 once clearQueue has emptied the queue there.
	private void playEffect(int[] command) {
		// The insert index advances after each insert, so commands added in a row keep their call
		// order.
		if (this.busy == -1) {
			this.queue.addElement(command);
		} else {
			this.queue.insertElementAt(command, this.busy);
			this.busy++;
		}
	}

	private void moveToMap(Stage dest) {
		int[] ai1 = this.map.origin();
		// The unit leaves both lists of the old map before the switch, since these lists belong to
		// each map.
		this.map.allUnits.removeElement(this);
		this.map.units[this.mode2].removeElement(this);
		this.map = dest;
		this.map.allUnits.addElement(this);
		this.map.units[this.mode2].addElement(this);
		// Converts through world coordinates by adding the old map's origin and subtracting the
		// new one. For example, posX 20 with old origin 100 and new origin 300 becomes -180.
		float x = (float) ai1[0];
		this.posX += x;
		float y = (float) ai1[1];
		this.posY += y;
		int[] m = this.map.origin();
		this.posX -= (float) m[0];
		this.posY -= (float) m[1];
		this.cacheY = 0;
		smoothPosition();
	}

	private void detachFromLeader(boolean disbandIfEmpty) {
		if (this.leader != null) {
			this.flags = Bits.clear(this.flags, 64);
			this.leader.children.removeElement(this);
			// The leader is disbanded only when asked to and when this unit was its last child.
			if (this.leader.children.size() == 0 && disbandIfEmpty) {
				this.leader.clearChildren();
			}
			this.leader = null;
			resetMove();
			refreshSprite();
			this.direction = -1;
			handleMode(0);
		}
	}

	private void queueBlock(int x, int y, int i3, boolean boolean2) {
		playEffect(new int[]{64, x, y, i3, !boolean2 ? 0 : 1});
	}

	// Every 350 points of experience raise the level; reaching level 2 turns into a frenzy and starts over.
	private void addExperience(int i1) {
		int levelSize = 350;
		int maxLevels = 2;
		int oldLevels = this.storedLevels, x = this.experience;
		// For example, 300 + 150 = 450 gives one level with 100 left over.
		this.experience += i1;
		int expSum = this.experience / levelSize;
		if (expSum > 0) {
			this.storedLevels += expSum;
			this.experience %= levelSize;
			// Levels are capped at 2, and reaching 2 at once resets level and experience to 0 and
			// adds 5 to freezeTimer. Because of this reset, onLevelUp does not fire for that gain.
			if (this.storedLevels > maxLevels) {
				this.storedLevels = maxLevels;
				this.experience = levelSize - 1;
			}
			if (this.storedLevels == maxLevels) {
				this.freezeTimer += 5;
				this.animFrame = -1;
				this.storedLevels = 0;
				this.experience = 0;
			}
		}
		if (oldLevels < this.storedLevels) {
			this.game.onGaugeChanged(this);
			this.game.onLevelUp(this);
			if (!this.game.isEventDone(189)
					&& (this.game.save.counters[0] > 0 || 6 <= this.game.save.counters[1] + 1)) {
				Tile c = this.map.tileAt(this.facing, this.posX, this.posY);
				Tile tile = null;
				// Picks the highest neighbouring tile with flag 262144, falling back to the unit's
				// own tile, for the event text.
				for (int id = 0; id < GameState.neighborOffsets.length; id++) {
					int i10 = c.x + GameState.neighborOffsets[id][0];
					int i13 = c.y + GameState.neighborOffsets[id][1];
					if (c.board.inBounds(c.layer, i10, i13)) {
						Tile d11 = c.board.floors[c.layer].objects[i13][i10];
						if (d11.hasFlag(262144) && (tile == null || tile.height < d11.height)) {
							tile = d11;
						}
					}
				}
				Tile found = tile == null ? c : tile;
				this.game.triggerEvent(189, character().name + "\t" + found.area().name, null);
			}
		} else if (oldLevels == this.storedLevels) {
			// Without a level change, the gauge is notified only when the percentage crosses a 25%
			// step. For example, 80 to 100 points is 22% to 28%.
			int before = x * 100 / levelSize;
			int after = this.experience * 100 / levelSize;
			if (before / 25 < after / 25) {
				this.game.onGaugeChanged(this);
			}
		}
	}

	// Awards points of the building's category, scaled by rate and use count, and keeps the best records.
	private int awardPoints(int buildingId, int amount, int rate) {
		boolean fresh = true;
		int points = 0;
		Building building = this.game.buildings[buildingId];
		if (building.category != -1) {
			int uses = this.game.useCounts[buildingId];
			int category = building.category;
			int base;
			switch (category) {
				case 0:
					base = amount * 7;
					break;
				case 1:
					base = amount * 4;
					break;
				case 2:
					base = amount * 2;
					break;
				case 3:
					rate = (rate - 100) / 2 + 100;
					base = (this.game.cards[this.game.save.counters[42]].rate + 100) * (amount * 10) / 100;
					break;
				default:
					base = 0;
					break;
			}
			// The rate's distance from 100 counts only half. For example, rate 140 gives 120, so
			// the base is scaled by 1.2.
			int scaled = base * ((rate - 100) / 2 + 100) / 100;
			// The boost is 20% while freezeTimer is positive, then the result is divided by uses +
			// 1 and clamped to 1..2000. For example, amount 10 in category 0 at rate 100 with 1
			// prior use gives 70 / 2 = 35.
			points = GameState.clamp((this.freezeTimer > 0 ? scaled * 120 / 100 : scaled) / ++uses, 1, 2000);
			this.game.totals[category] = GameState.clamp(this.game.totals[category] + points, 0, this.game.totalCaps[category]);
			this.game.records[0].value = points;
			if (building.typeId == 143) {
				this.game.records[0].tags = new int[]{this.game.save.counters[42]};
			} else if (this.game.focusType == 0 && category == 0 && this.parent != null) {
				// A tile of type 115 just right of the anchor, or just left of the first tile,
				// tags the record with 0.
				Tile[][] tiles = this.map.floors[this.parent.anchor.layer].objects;
				Tile next;
				boolean adjacent;
				if (this.map.inBounds(this.parent.anchor.layer, this.parent.anchor.x + 1, this.parent.anchor.y)
						&& (next = tiles[this.parent.anchor.y][this.parent.anchor.x + 1]) != null
						&& next.type() == 115) {
					adjacent = true;
				} else {
					adjacent = false;
				}
				if (this.map.inBounds(this.parent.tiles[0][0].layer, this.parent.tiles[0][0].x - 1, this.parent.tiles[0][0].y)) {
					Tile prev = tiles[this.parent.tiles[0][0].y][this.parent.tiles[0][0].x - 1];
					if (prev != null && prev.type() == 115) {
						adjacent = true;
					}
				}
				if (adjacent) {
					this.game.records[0].tags = new int[]{0};
				}
			}
			boolean replaced;
			if (category == this.game.focusType && this.game.records[1].value < this.game.records[0].value) {
				this.game.records[1] = this.game.records[0];
				replaced = true;
			} else {
				replaced = false;
			}
			if (this.game.records[2].score() < this.game.records[0].score()) {
				this.game.records[2] = this.game.records[0];
			} else {
				fresh = replaced;
			}
			// A new pending record is made only when the current one was stored in records[1] or
			// records[2], so a stored record is never changed by later awards.
			if (fresh) {
				this.game.records[0] = new ScoreRecord();
			}
			// Incremented after the award, so this call divides by the count from before it.
			this.game.useCounts[buildingId]++;
		}
		return points;
	}

	private void resetCache() {
		int d = this.mode2;
		int[] is = {4, 2};
		this.cacheTable = (float[][]) Array.newInstance(float.class, is);
		this.cacheX = 0;
		this.cacheY = 0;
		smoothPosition();
	}

	/**
	 * A linear search on the first element, returning null when no template matches.
	 */
	private static int[] findTemplate(int id) {
		for (int i = 0; i < templates.length; i++) {
			if (templates[i][0] == id) {
				return templates[i];
			}
		}
		return null;
	}

	private int rangeFor(int target) {
		Character e = this.character();
		int i3s = 4608;
		// Ranges that depend on the job apply only with trait 4608; every other case uses 100.
		if (e.hasTrait(i3s))
			switch (e.job) {
				case 0:
					if (target == 131) return 140;
					if (target == 129) return 140;
					break;
				case 1:
					if (target == 133) return (3 * 40);
					break;
				case 2:
					if (target == 136) return 140;
					if (target == 54) return 140;
					if (target == 60) return (3 * 40);
					break;
				case 3:
					if (target == 133) return 140;
					if (target == 3) return 140;
					break;
				case 4:
					if (target == 134) return (2 * 70);
					break;
				case 6:
					if (target == 16) return 140;
					if (target == 77) return 140;
					break;
				case 7:
					if (target == 55) return 140;
					if (target == 31) return 140;
					if (target == 132) return 140;
					break;
				case 8:
					if (target == 131) return 50;
					break;
				case 9:
					if (target == 16) return (3 * 40);
					if (target == 59) return (3 * 40);
					break;
				case 10:
					if (target == 133) return (3 * 40);
					if (target == 131) return (2 * 30);
					if (target == 132) return (2 * 40);
					break;
				default:
					break;
			}
		return (2 * 50);
	}


    /**
     * This is static, so one game state serves all units.
     */
    private static GameState gameState;
    public int exitMode;
    public int timer;
    public Unit linkedUnit;
    public int[] extraData;
    public int subState;
    public int score;
    public int tier;
    public int tileOwnerId;
    public int entryDirection;
    public int jobIndex;
    private int animState;
    public int kind;
    public int subKind;
    public int floor;
    public int reserveCount;
    /** Height of the pile drawn under a kind 9 unit, every 9 pixels (order 68 moves it). */
    public int pileHeight;
    public int tick;
    public int drawX;
    public int drawY;
    public int width;
    public int offsetX;
    public int offsetY;
    public Facility occupiedNode;
    public int value;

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
                        this.routeTo(order[1], order[2], order[3], false, order[4]);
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
                        this.tileY = this.tileY2; this.tileOwnerId = this.actionTime; this.entryDirection = this.defense;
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
                                if (this.actionType == 5 && (this.group != -1 || this.character().hasAttribute(256))) {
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
                                    Facility node = tiles[this.tileY][this.tileX].getNode();
                                    // The facility counts as occupied when another active unit on
                                    // this floor, on the same node or the same tile, already holds
                                    // a slot.
                                    boolean occupied = false;
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other != this && other.actionType != -1 && other.floor == this.floor) {
                                            Facility otherNode = tiles[other.tileY][other.tileX].getNode();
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
                                        PathNode[][] distances = null;
                                        Tile best = null;
                                        int bestCost = Integer.MAX_VALUE;
                                        // Only free type-66 facilities on this floor are
                                        // candidates. The distance map is built lazily, at most
                                        // once, when the first candidate turns up.
                                        for (int index = 0; index < this.map.facilities[66].size(); index++) {
                                            Tile candidate = ((Facility) this.map.facilities[66].elementAt(index)).tile;
                                            if (candidate.floor == this.floor
                                                    && gameState.occupancy(this.map, candidate.floor, candidate.x, candidate.y, 1) <= 0) {
                                                if (distances == null) {
                                                    distances = this.map.searchPaths(this.floor, start[0], start[1], 8, null);
                                                }
                                                Tile entrance = GameState.nearestTile(this.map, distances, candidate.floor, candidate.x, candidate.y);
                                                // The current tile is never chosen, so a switch
                                                // always leads somewhere else.
                                                if (entrance != null && entrance != tile) {
                                                    PathNode cell = gameState.pathCellAt(this.map, distances, entrance.floor, entrance.x, entrance.y, 0);
                                                    if (cell != null) {
                                                        // Costs are compared after integer division by 10.
                                                        // For example, 40 and 49 both become 4 and tie; the
                                                        // strict comparison keeps the first one found.
                                                        int cost = cell.gCost / 10;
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
                                    Facility node = tiles[this.tileY][this.tileX].getNode();
                                    Unit lastOther = null;
                                    // There is one entry per slot in building.slots[0]. Any unit
                                    // on the same node or tile that holds a slot marks its entry
                                    // as taken.
                                    boolean[] takenSlots = new boolean[building.slots[0].length];
                                    for (int index = 0; index < this.map.units[1].size(); index++) {
                                        Unit other = (Unit) this.map.units[1].elementAt(index);
                                        if (other != this && other.actionType != -1 && other.floor == this.floor
                                                && tiles[other.tileY][other.tileX] != null) {
                                            Facility otherNode = tiles[other.tileY][other.tileX].getNode();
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
                                    if (this.actionType == 5 && (this.group != -1 || this.character().hasAttribute(256)) && lastOther != null) {
                                        Unit leaderUnit = this.map.findUnit(0);
                                        if (leaderUnit != null && leaderUnit.state == 6 && lastOther.occupiedNode == null && lastOther.group == -1
                                                && !lastOther.character().hasAttribute(256)) {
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
                                            lastOther.queueWalk(-1);
                                            // This is forced to 1, so a group needing more than
                                            // one slot still waits after a displacement.
                                            freeSlots = 1;
                                        }
                                    }
                                    // executeOrder may change the queue, so the head is removed
                                    // only if one is left. The next order then runs in this same
                                    // call.
                                    if (freeSlots >= needed) {
                                        this.executeOrder();
                                        if (this.queue.size() > 0) {
                                            this.queue.removeElementAt(0);
                                        }
                                        break;
                                    }
                                } else {
                                    Facility node = tiles[this.tileY][this.tileX].getNode();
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
                                        Facility otherNode = tiles[other.tileY][other.tileX].getNode();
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
                                                Facility otherNode = tiles[other.tileY][other.tileX].getNode();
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
                                        // check, and at 0 resetMove is called.
                                        this.resetMove();
                                    }
                                }
                            }
                            // Still waiting: stop here and retry on the next call.
                            break orderLoop;
                        }
                        // The tile is gone or belongs to another owner id, so reset and end this
                        // call.
                        this.resetMove();
                        return true;
                    }
                    case 13:
                        // This order is not removed here. After the break, the loop goes on with
                        // whatever the queue holds once resume or resetMove has run.
                        if (this.mode2 == 0) {
                            this.resume();
                            break;
                        }
                        if (this.mode2 == 1) {
                            if (this.occupiedNode == null) {
                                this.resetMove();
                                break;
                            }
                            this.resume();
                        }
                        break;
                    case 14:
                        this.character().applyEvent(order[1]);
                        this.queue.removeElementAt(0);
                        break;
                    case 15:
                        gameState.showMessage(order[1], gameState.progress.texts[0] + "\t" + this.character().name, null);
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
                        // The goal was the link just crossed (123 or 137): it is reached.
                        this.direction = -1;
                        if (order[1] == 0) {
                            this.moveToMap(gameState.boards[0]);
                        } else if (order[1] == 1) {
                            this.moveToMap(gameState.boards[1]);
                        }
                        this.queue.removeElementAt(0);
                        break;
                    case 32: {
                        // Gather the units that target this unit's facility into its group.
                        Facility exitNode = this.map.findNode(123, 0);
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
                            break;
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
                                    member.stats[2] = this.anchor.getAffinity(member.character());
                                } else {
                                    Building building = gameState.buildings[143];
                                    member.stats[0] = building.getPrice();
                                    member.stats[1] = building.getDuration();
                                    member.stats[2] = Facility.affinityFor(member.character(), building.id);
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
                        Facility gateNode = (Facility) gameState.boards[1].facilities[145].firstElement();
                        Facility doorNode = (Facility) gameState.boards[1].facilities[147].firstElement();
                        Facility stageNode = gameState.boards[1].findNode(137, 0);
                        int[] doorPos = gameState.tileToScreen(doorNode.tile.x, doorNode.tile.y);
                        boolean hasGuest = false;
                        // A guest is a member with attribute 256 and exitMode 0. A single guest
                        // decides the branch for the whole group.
                        for (int index = 0; index < this.children.size(); index++) {
                            Unit member = (Unit) this.children.elementAt(index);
                            if (member.character().hasAttribute(256) && member.exitMode == 0) {
                                hasGuest = true;
                                break;
                            }
                        }
                        if (hasGuest) {
                            int delay = 20;
                            Facility exitNode = this.map.findNode(137, 1);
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
                                    member.queueMove(5, exitTile.x + 1, exitTile.y - 1);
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
                            Facility exitNode = this.map.findNode(137, 1);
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
                                    member.queueSummon(this.map.getFloor());
                                    member.queueWait(0);
                                    member.sendOrder(512);
                                    member.queueDelay(10);
                                    member.queueAnimation(this.counter, this.group);
                                    member.queueDelay(10);
                                    member.queueMove(5, exitTile.x + 1, exitTile.y - 1, 0, -1);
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
                                    if (member.character().hasAttribute(256)) {
                                        member.restoreAnchor(143, member.stats[0], member.stats[2]);
                                    }
                                    member.setTarget(this.posX - 2.0F, this.posY - 1.0F, 3);
                                    if (member.mode2 == 0) {
                                        member.children.removeAllElements();
                                        member.queueWait(0);
                                        member.queueCommand(doorPos[0], doorPos[1], 0);
                                        member.queueCommand(doorPos[0] + 8, doorPos[1] - 4, 0);
                                        member.queueGuard(1);
                                        member.queueDelay(1);
                                        member.queueGuard(2);
                                        guide = member;
                                    } else {
                                        member.leader = null;
                                        member.idleFlag = 1;
                                        member.queueDelay(delay);
                                        member.queueWait(0);
                                        member.queueCommand(doorPos[0], doorPos[1], 0);
                                        if (member.bonusStats != null) {
                                            if (member.bonusStats[1] != -1) {
                                                member.queueActionAt(8, 20);
                                            } else if (member.bonusStats[0] == 1) {
                                                member.queueActionAt(21, 20);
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
                                    guide.queueGuard(3);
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
                        if (this.runAction(order)) {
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
                            this.resetMove();
                            return true;
                        }
                        this.cellId = order[1];
                        // The place in line at this spot is one past those already counted there.
                        this.agility = GameState.countAtSpot(this.target, this.cellId, this) + 1;
                        this.queueWait(gameState.spotPosition(this.target, this.cellId, this.agility, this), 0, 0);
                        this.queueRetreat(this.cellId);
                        this.queue.removeElementAt(0);
                        break;
                    case 54: {
                        if (this.target == null) {
                            this.resetMove();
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
                        Character character = this.character();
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
                                gameState.showMessage(175, gameState.progress.texts[0] + "\t" + this.character().name, null);
                            }
                        } else {
                            this.layerIndex = 3;
                        }
                        if (leaderUnit != null && leaderUnit.state == 6) {
                            // order[2] marks that the free-node prompt was shown. Once it is 1,
                            // later calls take the node-finding branch below.
                            if (character.hasAttribute(256) && order[2] == 0) {
                                gameState.progress.counters[8] = this.counter;
                                Facility[] nodes = gameState.boards[0].getNodes(0);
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
                                    Facility freeNode = this.findFreeNode();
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
                                    Character stats = this.character();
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
                                                Facility node = (Facility) this.map.nodes.elementAt(index);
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
                                    // The room is the guest's stay room, which the other states name attacker.
                                    this.attacker = this.occupiedNode;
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
                        Facility node;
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
                        Facility node = null;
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
                                gameState.showMessage(140, node.building.name + "\t" + amount, null);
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
                            this.queueMove(order[1], order[2], order[3], order[4], order[5]);
                        } else {
                            this.moveTo(order[1], order[2], order[3], order[4], order[5], order[6], order[7]);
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
                                    this.reserveCount = 0;
                                } else {
                                    this.ammo = GameState.max(this.ammo - 1, 0);
                                }
                                if (partner.ammo == 0) {
                                    partner.reserveCount = 0;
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
                        // pileHeight moves by order[2] per call without overshooting. Going from 0
                        // toward 10 by 4 gives 4, 8, 10 and ends on the third call. A step of 0
                        // ends only if the values are already equal.
                        if (this.pileHeight < order[1]) {
                            this.pileHeight = GameState.min(this.pileHeight + order[2], order[1]);
                        } else {
                            this.pileHeight = GameState.max(this.pileHeight - order[2], order[1]);
                        }
                        if (this.pileHeight == order[1]) {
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
                                member.placeUnit((int) this.posX, (int) this.posY, 0, 0);
                                member.queueWait(16);
                                member.queueHeal(order[1]);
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
                                member.placeUnit((int) this.posX, (int) this.posY, 0, 0);
                                member.queueWait(16);
                                member.queueSummon(order[1]);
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
    public Facility handle;
    public int actionTimer;
    public int id;
    public int money;
    public int moveTargetX;
    public int moveTargetY;
    public int energyCopy;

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
                                || (!character().isSpecial() && !candidate.character().isSpecial() && !character().isRare() && !candidate.character().isRare()))) {
                            int uses2Slot = candidate.slot;
                            int[] uses2 = building.slotData[0][uses2Slot];
                            int sharedMode = -1;
                            for (int j = 10; j < uses1.length; j += 2) {
                                if (uses2[0] == uses1[j + 0]) {
                                    sharedMode = uses1[j + 1];
                                    break;
                                }
                            }
                            int levelTotal = storedLevels + candidate.storedLevels;
                            // A shared effect also needs at least 2 stored levels between the two units.
                            if (sharedMode != -1 && levelTotal >= 2 && game2.GameState.random(1) == 0) {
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
                Character partnerChar = character();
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
                        int plasmaSlot = ((Integer) plasmaSlots.elementAt(game2.GameState.random(plasmaSlots.size()))).intValue();
                        queueToggle(5, true);
                        queueCharge(plasmaSlot);
                        queueFacing(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (partnerChar.hasFlag(256)) {
                            game.playLogs[0].values = new int[]{plasmaSlot};
                        }
                    }
                    if (building.typeId == 16) {
                        int laserSlot = ((Integer) laserSlots.elementAt(game2.GameState.random(laserSlots.size()))).intValue();
                        int plasmaSlot = ((Integer) plasmaSlots.elementAt(game2.GameState.random(plasmaSlots.size()))).intValue();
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
                    int chosen = ((Integer) readySlots.elementAt(game2.GameState.random(readySlots.size()))).intValue();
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
                    flags = kairo.android.util.Bits.clear(flags, 2048);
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
                    int chosen = ((Integer) readySlots.elementAt(game2.GameState.random(readySlots.size()))).intValue();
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
                    int chosen = ((Integer) readySlots.elementAt(game2.GameState.random(readySlots.size()))).intValue();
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
                    Unit partnerUnit = game2.GameState.findUnitAt(target, partnerSlot);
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
                        Unit partnerUnit = game2.GameState.findUnitAt(target, partnerSlot);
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
                    if (building.stock[36] == 1 && game2.GameState.random(4) == 0) {
                        queueRest(36);
                    } else if (building.stock[36] >= 2 && game2.GameState.random(2) == 0) {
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
                            Tile moveTarget = map.cellAt(facing, posX, posY);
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
                                queueCommand(map.floors[facing].objects[enterMap[2]][enterMap[1] - 1].position(), 0, 0);
                            }
                        }
                    } else if (map.type == 1) {
                        Tile cell2 = map.findCell(137, 1);
                        queueCommand(game.cellPos(cell2.column + 1, cell2.row), 0, 0);
                        queueWait(0);
                        handleMode(6);
                    }
                } else if (mode == 1) {
                    if (map.type == 0) {
                        if (anchor == null) {
                            flags |= 4;
                            finishMove();
                        } else {
                            Tile cell2 = anchor.cell;
                            enterMap(map, cell2.floor, cell2.column, cell2.row, 0);
                        }
                    } else if (map.type == 1) {
                        // Climb from the exit until a reachable cell is found.
                        Tile exit = ((Facility) map.facilities[147].firstElement()).cell;
                        // Moves up one row at a time until the route cost is 0 or there is no cell
                        // above. The last cell reached is used either way.
                        while (game.routeCost(map, exit.floor, exit.column, exit.row, 0) != 0) {
                            Tile above = map.floors[exit.floor].objects[exit.row - 1][exit.column];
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
                    detachFromLeader(true);
                }
                if (children != null && children.size() > 0) {
                    clearChildren();
                }
                enterMap(map, target.cell.floor, target.cell.column, target.cell.row, 0);
                if (planRoute()) {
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
                        Character combatTile = character();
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
                            value = game2.GameState.max(value * templateRow[4] / 100, 1);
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
                        if (value <= 50 && (value / 2) <= game2.GameState.random(100)) {
                            scores[i] = 0;
                        } else {
                            int value2 = (value * 50) / 100;
                            value = value - value2;
                            scores[i] = value2 + (value > 0 ? game2.GameState.random(value) : 0);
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
                        if (scores[i] < aggressionFloor && game2.GameState.random(2) == 0) {
                            continue;
                        }
                        Facility[] targets = game2.GameState.toArray(map.facilities[building.typeId]);
                        for (int j = 0; j < targets.length; j++) {
                            Facility handle = targets[j];
                            Tile cell = handle.cell;
                            // A nearer reachable cell is only looked up on the unit's own floor.
                            // Otherwise, or if none is found, the facility's own cell is used.
                            if (cell.floor == facing) {
                                cell = game2.GameState.nearestCell(map, pathMap, cell.floor, cell.column, cell.row);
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
                                p = pathNode.gCost / 10;
                            } else {
                                p = 0;
                            }
                            // The building's reach is forgiven from the route cost, never going
                            // below 0.
                            tf = game2.GameState.max(tf - building.reach, 0);
                            // Lower is better: distance, path length, wish and route cost.
                            int s = 50 * game2.GameState.min(l, 2) / 2
                                    + 50 * game2.GameState.min(p, 30) / 30
                                    + (200 - score)
                                    + 50 * game2.GameState.min(tf, 1) / 2;
                            int def = handle.affinity(character());
                            int res = handle.crowd;
                            // Affinity 200 or more zeroes the score, making the facility the best
                            // choice. Crowd only multiplies between 1x and 2x, because crowd above
                            // 100 is clamped to 1x. Example: 155 with def 50 and res 20 gives
                            // 155*150/100 = 232, then 232*180/100 = 417.
                            s = game2.GameState.max(s * game2.GameState.clamp(200 - def, 0, 200) / 100 * game2.GameState.clamp(200 - res, 100, 200) / 100, 0);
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
                            Tile cell = handle.cell;
                            Tile nearest = game2.GameState.nearestCell(map, pathMap, cell.floor, cell.column, cell.row);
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
                                p = pathNode.gCost / 10;
                            }
                            tf = game2.GameState.max(tf, 0);
                            // Route cost is multiplied by 1000, so any fallback needing a route
                            // ranks behind every directly reachable one.
                            int s = 30 * game2.GameState.min(l, 2) / 2
                                    + 30 * game2.GameState.min(p, 30) / 30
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
                    Tile bestTarget = null;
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
                            bestTarget = (Tile) ((Object[]) candidates.elementAt(0))[1];
                        } else {
                            // Weighted random pick among the best candidates.
                            int topCount = (30 * candidates.size()) / 100;
                            if (topCount <= 3) {
                                topCount = game2.GameState.min(3, candidates.size());
                            }
                            int[] WEIGHTS = new int[topCount];
                            int altw = 0;
                            for (int n = 0; n < topCount; n++) {
                                int alteredScore = game2.GameState.clamp(((Integer) ((Object[]) candidates.elementAt(n))[0]).intValue(), 0, 100);
                                // The weight is 101 - score with the score clamped to 0..100, so
                                // every weight is at least 1 and the total is positive. Scores of
                                // 100 or more all weigh 1.
                                WEIGHTS[n] = 101 - alteredScore;
                                altw += WEIGHTS[n];
                            }
                            int random = game2.GameState.random(altw);
                            altw = 0;
                            for (int n = 0; n < topCount; n++) {
                                altw += WEIGHTS[n];
                                // Picks the candidate whose cumulative weight band contains the
                                // draw.
                                if (random < altw) {
                                    bestTarget = (Tile) ((Object[]) candidates.elementAt(n))[1];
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
                        if (planRoute()) {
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
            moved = planRoute();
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

    /** The heading 0 to 3 (set by setTarget and by the walk); direction holds the goal's mode (-1: no goal). */
    public int direction2;

    public Facility siegeWall;
    public Facility targetUnit;
    public int[] grabbing;

    public int owner;

    public int landingDelay;
    public int surroundToggle;
    public int face;
    private int retargetTimer;
    private int surroundMode;
    /** The mode handleMode set last (state holds it too). */
    public int phase;

    {
        cacheX = 0;
        cacheY = 0;
        cacheTable = null;
    }

    /**
     * Requires cacheTable to hold at least one row of two floats; it starts null, so calling this
     * before a table is assigned throws.
     */
    public final void smoothPosition() {
        // Record current position in the ring buffer
        cacheTable[cacheX][0] = posX;
        cacheTable[cacheX][1] = posY;
        // cacheY counts stored samples and stops at the table length, so early calls average only
        // the samples recorded so far.
        cacheY++;
        if (cacheY > cacheTable.length)
            cacheY = cacheTable.length;
        cacheX = (cacheX + 1) % cacheTable.length;

        // Compute average of stored positions
        int n = cacheY;
        float avgX = 0.0f;
        float avgY = 0.0f;
        for (int i = 0; i < n; i++) {
            // Walks back from the newest sample; adding the length keeps the index non-negative.
            // With length 4 and cacheX 1, i = 0 reads slot 0 and i = 1 reads slot 3.
            avgX += cacheTable[(cacheX + cacheTable.length - i - 1) % cacheTable.length][0];
            avgY += cacheTable[(cacheX + cacheTable.length - i - 1) % cacheTable.length][1];
        }
        if (n > 0) {
            avgX /= n;
            avgY /= n;
        }

        // Fall back to the raw position when the average drifts too far (half the limit for Y)
        float cap = 6.0f;
        if (mode2 == 2) {
            cap = 100.0f;
        }
        // The X limit is 6, or 100 when mode2 is 2, and Y uses half of it: 3 or 50. With posX 10
        // and an average of 17, X snaps back to 10.
        if (avgX - posX < -cap || cap < avgX - posX) {
            avgX = posX;
        }
        if (avgY - posY < -cap / 2.0f || cap / 2.0f < avgY - posY) {
            avgY = posY;
        }

        // Round to nearest integer and store in render position fields
        float frac = avgX - (int) avgX;
        // The cast truncates toward zero, so this rounds halves away from zero: 2.5 becomes 3 and
        // -2.5 becomes -3.
        if (0.5f <= frac) {
            avgX++;
        }
        if (frac <= -0.5f) {
            avgX--;
        }
        frac = avgY - (int) avgY;
        if (0.5f <= frac) {
            avgY++;
        }
        if (frac <= -0.5f) {
            avgY--;
        }
        smoothX = (int) avgX;
        smoothY = (int) avgY;
        // x and y are the same render position under the drawing's names.
        x = smoothX;
        y = smoothY;
    }

    /**
     * Clearing the history first makes the render position the rounded new position at once
     * instead of easing from old samples.
     */
    public final void setTarget(float nx, float ny, int nd) {
        posX = nx;
        posY = ny;
        direction2 = nd;
        cacheX = 0;
        cacheY = 0;
        smoothPosition();
    }

    public final void handleMode(int nextMode) {
        // Repeats at most once: a mode 4 or 5 without a target becomes 19, which skips the retry
        // check and gets the counter resets.
        while (true) {
            landingDelay = 0;
            surroundToggle = -1;

            if (nextMode == 3 || nextMode == 4 || nextMode == 5 || nextMode == 19) {
                frameCount = 0;
                layerIndex = 0;
                anchorIndex = -1;
                lastTargetY = -1;
            }

            // Modes 4 and 5 need a target; without one, reset and retry as mode 19
            if ((nextMode == 4 || nextMode == 5) && attacker == null) {
                clearQueue();
                face = -1;
                stopUnit();
                nextMode = 19;
                continue;
            }

            if (nextMode == 11) {
                game.input.keys[61] = 0;
            }

            if (nextMode == 3 && siegeWall != null) {
                if (siegeWall.item.typeId == 138) {
                    if (siegeWall.queueSize() == 0) {
                        siegeWall.enqueue(new int[]{0, 0});
                    } else {
                        int[] entry = (int[]) siegeWall.queue.firstElement();
                        Item wallItem = siegeWall.item;
                        // Resets the first entry once its count is within 30 of the item's
                        // duration and current is not -1.
                        if (entry[0] >= wallItem.duration - 30 && siegeWall.current != -1) {
                            entry[1] = 0;
                            entry[0] = 0;
                        }
                    }
                }

                if (siegeWall != targetUnit) {
                    retargetTimer++;
                }

                int slot = game.findSlot(siegeWall.item.typeId);
                if (slot != -1) {
                    int[] tmplArr = findTemplate(siegeWall.item.typeId);
                    if (tmplArr != null) {
                        grabbing[slot] = tmplArr[5];
                    }
                }
            }

            if (nextMode == 4 || nextMode == 5) {
                surroundMode = -1;
                retargetTimer = 0;
            }

            if (nextMode == 5) {
                clearQueue();
            }

            // Bit 2 is set before striking, so later mode 4 entries skip this block until the bit
            // is cleared.
            if (nextMode == 4 && mode2 == 1 && !Bits.has(flags, 2)) {
                Facility withdrawTarget = attacker;
                flags |= 2;
                flags = Bits.clear(flags, 256);

                if (withdrawTarget != null) {
                    Character adj = character();
                    if (adj.hasFlag(256)) {
                        game.spawnEffect(withdrawTarget, this, 0, null, -1);
                    }

                    int dmg = attackTarget(withdrawTarget, false);
                    queueToggle(20, true);
                    showMissEffect();
                    queueToggle(20, true);

                    // The same hit kind, -1 or 0, goes to both takeHit and recordDamage so they
                    // agree.
                    if (adj.hasFlag(256)) {
                        withdrawTarget.takeHit(this, dmg, -1);
                        recordDamage(withdrawTarget, dmg, -1);
                    } else {
                        withdrawTarget.takeHit(this, dmg, 0);
                        recordDamage(withdrawTarget, dmg, 0);
                    }

                    withdrawTarget.item.useCount++;
                }
            }

            phase = state = nextMode;
            return;
        }
    }

    public int state2;
    public int age2;
    private int motionFrame;
    public int unitKind;
    public int piece;
    public int level;
    public int power;
    public int exp;
    public int kill;
    public int x;
    public int y;

    /**
     * Fills the sprite draw entries of this unit for the given screen offset
     * and stores how many entries were filled in cooldown2.
     */
    public final void layoutSprites(int cursorX, int cursorY) {
        int cmdIndex = 1;
        Character chara = this.character();
        this.cooldown3 = cursorX;
        this.ammo = cursorY;
        // Kind 13 fills two fixed entries and returns at once. They get neither the scroll offset
        // nor the bonus icons, and baseX/baseY are not updated.
        if (chara.kind == 13) {
            int[] costRow = this.costTable[0];
            costRow[1] = -1;
            costRow[0] = 1;
            costRow[5] = this.x + cursorX;
            costRow[6] = this.y + cursorY - Stage.layerHeight(this.facing);
            costRow[3] = 49;
            costRow[4] = this.age % game.unitSprites.animations[49].frameCount();
            costRow[2] = Integer.MAX_VALUE;
            for (int layer = this.map.floors.length - 1; layer > 0; --layer) {
                Tile tile = this.map.cellAt(layer, this.posX, this.posY);
                if (tile != null && !tile.isEmpty() && tile.getType() != 10 && (!tile.isPassage() || tile.linkId != -1)) {
                    break;
                }
            }
            // Row 1 starts as a copy of row 0, so slots not set below, such as slot 1 = -1, carry
            // over.
            System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
            int[] shadowRow = this.costTable[1];
            shadowRow[0] = 4;
            shadowRow[5] = this.x + cursorX;
            // The second entry is anchored at layer 0's height whatever facing is, and sorts at
            // 50000001 instead of at the largest int.
            shadowRow[6] = this.y + cursorY - Stage.layerHeight(0);
            shadowRow[3] = 96;
            shadowRow[4] = 0;
            shadowRow[2] = 50000001;
            this.cooldown2 = 2;
            laidOut();
            return;
        }
        int destX = this.x;
        int destY = this.y;
        // The body is drawn evaluateMove() above y, while the kind 9 second entry uses y itself.
        int groundY = destY - this.evaluateMove();
        int[] requestStats = this.costTable[0];
        requestStats[1] = -1;
        requestStats[5] = destX + cursorX;
        requestStats[6] = groundY + cursorY - this.baseOffset;
        // Slot 0 is 1 in zone 0 and 2 in any other zone.
        requestStats[0] = this.map.zone == 0 ? 1 : 2;
        if (chara.kind == 9) {
            int distanceValue = Stage.layerHeight(this.facing);
            int[] prevCmd = this.peekOrder();
            // A head order 67 moves the sprite by its slot 2. It moves up when facing is below the
            // order's slot 1 and down otherwise. distanceValue moves the opposite way so it keeps
            // the height that the second entry's slot 8 is computed from.
            if (prevCmd != null && prevCmd[0] == 67) {
                if (this.facing < prevCmd[1]) {
                    distanceValue += prevCmd[2];
                    requestStats[6] = requestStats[6] - prevCmd[2];
                } else {
                    distanceValue -= prevCmd[2];
                    requestStats[6] = requestStats[6] + prevCmd[2];
                }
            }
            // This is one below the kind 13 body's Integer.MAX_VALUE, and the second entry below
            // takes one less again.
            requestStats[2] = Integer.MAX_VALUE - 1;
            requestStats[3] = this.state == 0 ? 10 : 11;
            requestStats[4] = this.age % game.effectSprites.animations[requestStats[3]].frameCount();
            int row = this.map.currentLayer();
            if (this.map.cellAt(row, this.posX, this.posY) != null) {
                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                this.costTable[1][1] = 0;
                this.costTable[1][0] = 16;
                this.costTable[1][5] = destX + cursorX;
                this.costTable[1][6] = destY - Stage.layerHeight(row) + cursorY - this.baseOffset;
                int[] arrn = this.costTable[1];
                arrn[2] = arrn[2] - 1;
                this.costTable[1][4] = 0;
                this.costTable[1][3] = 12;
                // Slot 8 drops by one per unit of height gap between the unit and the current
                // layer. A gap of 55 gives 200, a gap of 255 or more gives 0, and a negative gap
                // is held at 255.
                int c = distanceValue - Stage.layerHeight(row);
                this.costTable[1][8] = GameState.clamp(255 - c * 1, 0, 255);
                cmdIndex = 2;
            } else {
                cmdIndex = 1;
            }
        } else if (this.state == 16) {
            int[] prevCmd = this.peekOrder();
            Tile underFoot = this.map.cellAt(this.facing, this.posX, this.posY);
            // This is the fallback depth when no cell lies under the unit. Zone weighs
            // 1,000,000,000 and layer 50,000,000, so zone 1 on layer 2 gives 1,100,000,000. The
            // product leaves int range once zone reaches 3.
            int underFootM = 1000000000 * this.map.zone + 50000000 * this.facing;
            if (underFoot != null) {
                underFootM = underFoot.depthAt(Stage.layerHeight(this.facing) + groundY);
            }
            // With flag 1024 and a host, the host's head order 67 shifts this sprite the same way
            // a 67 order does for kind 9, judged on the host's facing.
            if (this.hasFlag(1024) && this.host != null) {
                int[] hostOrder = this.host.peekOrder();
                if (hostOrder != null && hostOrder[0] == 67) {
                    if (this.host.facing < hostOrder[1]) {
                        int n4 = 6;
                        requestStats[n4] = requestStats[n4] - hostOrder[2];
                    } else {
                        int n5 = 6;
                        requestStats[n5] = requestStats[n5] + hostOrder[2];
                    }
                }
            }
            // Order 69 raises the sprite by the order's slot 2, and order 70 lowers it by the same
            // amount.
            if (prevCmd != null && (prevCmd[0] == 69 || prevCmd[0] == 70)) {
                boolean straight = prevCmd[0] == 69;
                if (straight) {
                    int n6 = 6;
                    requestStats[n6] = requestStats[n6] - prevCmd[2];
                } else {
                    int n7 = 6;
                    requestStats[n7] = requestStats[n7] + prevCmd[2];
                }
                // Without flag 512 the depth follows the move. A 69 order with a layer above takes
                // that layer's cell depth plus one, so it sorts just over that cell. A 70 order,
                // or a 69 on the top layer, adds one 50,000,000 layer step instead. A 69 with no
                // cell above leaves the depth unchanged.
                if (!this.hasFlag(512)) {
                    if (prevCmd[0] == 69 && this.facing + 1 < this.map.floors.length) {
                        Tile nextCell = this.map.cellAt(this.facing + 1, this.posX, this.posY);
                        if (nextCell != null) {
                            underFootM = nextCell.depth + 1;
                        }
                    } else {
                        underFootM += 50000000;
                    }
                }
                requestStats[2] = underFootM;
                requestStats[3] = 58;
                // Order 69 animates by its slot 3 divided by sprite 58's duration,
                // spriteInfo[58][1], then wrapped by the frame count. Order 70 holds frame 0. For
                // example, slot 3 = 25 with duration 5 gives frame 5 before the wrap.
                requestStats[4] = straight ? prevCmd[3] / GameState.spriteInfo[58][1] % game.unitSprites.animations[58].frameCount() : 0;
            } else {
                requestStats[2] = 1000000000 * this.map.zone + 50000000 * this.facing;
                requestStats[3] = 58;
                requestStats[4] = 0;
            }
        } else {
            // No cell at this layer and position means nothing is drawn. cooldown2 becomes 0, and
            // the scroll offset and icons are skipped.
            Tile cell = this.map.cellAt(this.facing, this.posX, this.posY);
            if (cell == null) {
                this.cooldown2 = 0;
                laidOut();
                return;
            }
            requestStats[2] = cell.depthAt(Stage.layerHeight(this.facing) + groundY);
            // This is the default pose: sprites 5 to 8 by facing2, with the raw age as frame.
            // facing2 is taken as 0 to 3, as the % 4 turns in order 40 and the flag 256 mapping
            // assume.
            requestStats[3] = this.facing2 + 5;
            requestStats[4] = this.age;
            if (cell.getType() == 117 && !cell.isHidden()) {
                // The lift of 25,000,000 is half of the 50,000,000 per-layer step. It is skipped
                // only when fromLane and mode2 differ and facing equals the larger of the two.
                // With fromLane 1 and mode2 2, facing 2 skips the lift and facing 1 keeps it.
                if ((this.fromLane >= this.mode2 || this.mode2 != this.facing) && (this.fromLane <= this.mode2 || this.fromLane != this.facing)) {
                    requestStats[2] = requestStats[2] + 25000000;
                }
            }
            // Mode 2 draws chara.spriteId from effectSprites at a tenth of the age rate, 100
            // deeper, with a frame 0 copy one below it. Kinds 3 to 8 swap the copy's sprite (3→1,
            // 4/5→4, 6/7→7, 8→9); other kinds keep chara.spriteId.
            if (this.mode == 2) {
                requestStats[3] = chara.spriteId;
                requestStats[4] = this.age / 10 % game.effectSprites.animations[requestStats[3]].frameCount();
                requestStats[2] = requestStats[2] + 100;
                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                this.costTable[1][2] = requestStats[2] - 1;
                this.costTable[1][4] = 0;
                if (chara.kind == 3) {
                    this.costTable[1][3] = 1;
                }
                if (chara.kind == 4 || chara.kind == 5) {
                    this.costTable[1][3] = 4;
                }
                if (chara.kind == 6 || chara.kind == 7) {
                    this.costTable[1][3] = 7;
                }
                if (chara.kind == 8) {
                    this.costTable[1][3] = 9;
                }
                cmdIndex = 2;
            } else {
                // Any exception while picking the pose is printed with the character id, the state
                // and the head order code. Entries filled so far are kept, and layout continues
                // with the scroll offset.
                try {
                    // A set lastDir fixes the sprite id and skips every order and state pose, so
                    // the frame stays at age.
                    if (this.lastDir != -1) {
                        requestStats[3] = this.lastDir;
                    } else {
                        int row2;
                        int[] prevData = null;
                        // prevData is null when there is no target or when motionFrame is past the
                        // building's last frame. Each pose adds prevData's slots 5, 6 and 7 to x,
                        // y and depth only when prevData is present.
                        if (this.target != null) {
                            Building building = this.target.building;
                            if (this.motionFrame < building.frames.length) {
                                prevData = building.frames[this.motionFrame];
                            }
                        }
                        // command is -1 on an empty queue, which falls to the default branch.
                        // cmdParam is 0 when the order holds only its code. Cases that read
                        // cmd[1], cmd[2] or cmd[5] directly rely on the order being that long.
                        int[] cmd = this.peekOrder();
                        int command = -1;
                        int cmdParam = 0;
                        if (cmd != null) {
                            command = cmd[0];
                            if (1 < cmd.length) {
                                cmdParam = cmd[1];
                            }
                        }
                        switch (command) {
                            case 35: {
                                requestStats[3] = this.facing2 + 35;
                                if (cmdParam < 15) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = 2;
                                }
                                this.action = cmd[5];
                                if (prevData == null) break;
                                int n8 = 5;
                                requestStats[n8] = requestStats[n8] + prevData[5];
                                int n9 = 6;
                                requestStats[n9] = requestStats[n9] + prevData[6];
                                int n10 = 2;
                                requestStats[n10] = requestStats[n10] + prevData[7];
                                break;
                            }
                            case 38: {
                                requestStats[3] = this.facing2 + 61;
                                // Frames run 0, 2, 1, 2, 0 over the bands below 6, 6–9, 10–11,
                                // 12–19 and 20 on.
                                if (cmdParam < 6) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 12) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 2;
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n11 = 5;
                                requestStats[n11] = requestStats[n11] + prevData[5];
                                int n12 = 6;
                                requestStats[n12] = requestStats[n12] + prevData[6];
                                int n13 = 2;
                                requestStats[n13] = requestStats[n13] + prevData[7];
                                break;
                            }
                            case 40: {
                                requestStats[3] = this.facing2 + 5;
                                // originalFrame is still the age set above. Ages 30–35 turn the
                                // sprite one, two, then three quarters round, two values per step.
                                // Ages 66–71 turn it back the other way, and the frame is pinned
                                // to 0 during a turn. For example, facing2 2 at age 32 gives
                                // (2+2)%4+5 = 5.
                                int originalFrame = requestStats[4];
                                if (30 <= originalFrame && originalFrame < 36) {
                                    row2 = originalFrame - 30;
                                    requestStats[3] = row2 < 2 ? (this.facing2 + 1) % 4 + 5 : (row2 < 4 ? (this.facing2 + 2) % 4 + 5 : (row2 < 6 ? (this.facing2 + 3) % 4 + 5 : requestStats[3]));
                                    requestStats[4] = 0;
                                }
                                if (66 <= originalFrame && originalFrame < 72) {
                                    row2 = originalFrame - 66;
                                    requestStats[3] = row2 < 2 ? (this.facing2 + 3) % 4 + 5 : (row2 < 4 ? (this.facing2 + 2) % 4 + 5 : (row2 < 6 ? (this.facing2 + 1) % 4 + 5 : requestStats[3]));
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n14 = 5;
                                requestStats[n14] = requestStats[n14] + prevData[5];
                                int n15 = 6;
                                requestStats[n15] = requestStats[n15] + prevData[6];
                                int n16 = 2;
                                requestStats[n16] = requestStats[n16] + prevData[7];
                                break;
                            }
                            case 44: {
                                requestStats[3] = 67;
                                if (cmdParam < 18) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 36) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 42) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 44) {
                                    requestStats[4] = 6;
                                } else if (cmdParam < 46) {
                                    requestStats[4] = 7;
                                } else if (cmdParam < 48) {
                                    requestStats[4] = 8;
                                } else if (cmdParam < 50) {
                                    requestStats[4] = 9;
                                } else if (cmdParam < 60) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = 2;
                                }
                                this.action = cmd[5];
                                if (prevData == null) break;
                                int n17 = 5;
                                requestStats[n17] = requestStats[n17] + prevData[5];
                                int n18 = 6;
                                requestStats[n18] = requestStats[n18] + prevData[6];
                                int n19 = 2;
                                requestStats[n19] = requestStats[n19] + prevData[7];
                                break;
                            }
                            case 77: {
                                requestStats[3] = 74;
                                // cmd[2] bounds the order. Values below 10 show frame 0, and from
                                // cmd[2] - 10 on they show frame 3. Between them frames 1 and 2
                                // alternate every 8. For example, cmdParam 18 gives 2 and 26 gives
                                // 1.
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmd[2] - 10 <= cmdParam) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 8 % 2 + 1;
                                }
                                if (prevData == null) break;
                                int n20 = 5;
                                requestStats[n20] = requestStats[n20] + prevData[5];
                                int n21 = 6;
                                requestStats[n21] = requestStats[n21] + prevData[6];
                                int n22 = 2;
                                requestStats[n22] = requestStats[n22] + prevData[7];
                                break;
                            }
                            case 78: {
                                // This matches order 77 with sprite 75, drawn 3 higher when
                                // prevData is applied.
                                requestStats[3] = 75;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmd[2] - 10 <= cmdParam) {
                                    requestStats[4] = 3;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 8 % 2 + 1;
                                }
                                if (prevData == null) break;
                                int n23 = 5;
                                requestStats[n23] = requestStats[n23] + prevData[5];
                                int n24 = 6;
                                requestStats[n24] = requestStats[n24] + prevData[6] - 3;
                                int n25 = 2;
                                requestStats[n25] = requestStats[n25] + prevData[7];
                                break;
                            }
                            case 79: {
                                requestStats[3] = 76;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 25) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 60) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 75) {
                                    requestStats[4] = 5;
                                } else {
                                    requestStats[4] = 0;
                                }
                                this.action = cmd[5];
                                if (prevData != null) {
                                    int n26 = 5;
                                    requestStats[n26] = requestStats[n26] + prevData[5];
                                    int n27 = 6;
                                    requestStats[n27] = requestStats[n27] + prevData[6];
                                    int n28 = 2;
                                    requestStats[n28] = requestStats[n28] + prevData[7];
                                }
                                // With an accessory, a mode 4 sprite 77 entry sorts one above the
                                // body and uses the accessory number as its frame.
                                if (chara.accessory == -1) break;
                                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                this.costTable[1][0] = 4;
                                this.costTable[1][2] = requestStats[2] + 1;
                                this.costTable[1][3] = 77;
                                this.costTable[1][4] = chara.accessory;
                                cmdIndex = 2;
                                break;
                            }
                            case 74: {
                                requestStats[3] = 71;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 35) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 70) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 71) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 81) {
                                    requestStats[4] = 6;
                                } else {
                                    // Past 80, the pose switches to sprite 73: frame 0 below 86,
                                    // frame 1 below 91, then frames 2 and 3 alternating every 4.
                                    requestStats[3] = 73;
                                    if (cmdParam < 86) {
                                        requestStats[4] = 0;
                                    } else if (cmdParam < 91) {
                                        requestStats[4] = 1;
                                    } else {
                                        cmdParam -= 91;
                                        requestStats[4] = cmdParam / 4 % 2 + 2;
                                    }
                                }
                                if (prevData == null) break;
                                int n29 = 5;
                                requestStats[n29] = requestStats[n29] + prevData[5];
                                int n30 = 6;
                                requestStats[n30] = requestStats[n30] + prevData[6];
                                int n31 = 2;
                                requestStats[n31] = requestStats[n31] + prevData[7];
                                break;
                            }
                            case 75: {
                                requestStats[3] = 72;
                                if (cmdParam < 5) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else {
                                    // From 10 on, frames 2 and 3 alternate every 4. For example,
                                    // cmdParam 12 gives 2 and 15 gives 3.
                                    requestStats[4] = (cmdParam -= 10) / 4 % 2 + 2;
                                }
                                if (prevData == null) break;
                                int n32 = 5;
                                requestStats[n32] = requestStats[n32] + prevData[5];
                                int n33 = 6;
                                requestStats[n33] = requestStats[n33] + prevData[6] - 3;
                                int n34 = 2;
                                requestStats[n34] = requestStats[n34] + prevData[7];
                                break;
                            }
                            case 76: {
                                requestStats[3] = 73;
                                if (cmdParam < 5) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = (cmdParam -= 10) / 4 % 2 + 2;
                                }
                                if (prevData == null) break;
                                int n35 = 5;
                                requestStats[n35] = requestStats[n35] + prevData[5];
                                int n36 = 6;
                                requestStats[n36] = requestStats[n36] + prevData[6];
                                int n37 = 2;
                                requestStats[n37] = requestStats[n37] + prevData[7];
                                break;
                            }
                            case 34: {
                                requestStats[3] = this.facing2 + 13;
                                if (cmdParam < 10) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 14) {
                                    requestStats[4] = 2;
                                } else {
                                    // From 14 on, frames 4 and 5 alternate every 5.
                                    requestStats[4] = (cmdParam -= 14) / 5 % 2 + 4;
                                }
                                this.action = cmd[5];
                                if (prevData == null) break;
                                int n38 = 5;
                                requestStats[n38] = requestStats[n38] + prevData[5];
                                int n39 = 6;
                                requestStats[n39] = requestStats[n39] + prevData[6];
                                int n40 = 2;
                                requestStats[n40] = requestStats[n40] + prevData[7];
                                break;
                            }
                            case 42: {
                                requestStats[3] = this.facing2 == 1 || this.facing2 == 0 ? 46 : 47;
                                // Order 42 reads cmd[1] directly and loops every 30 after a delay
                                // of 5. Residues 2–12 step through frames 1 to 4, two values each
                                // and five on frame 4; all other values show frame 0.
                                int shifted = cmd[1] - 5;
                                requestStats[4] = 0;
                                if (shifted >= 0) {
                                    row2 = shifted % 30;
                                    if (2 <= row2) {
                                        if (row2 < 4) {
                                            requestStats[4] = 1;
                                        } else if (row2 < 6) {
                                            requestStats[4] = 2;
                                        } else if (row2 < 8) {
                                            requestStats[4] = 3;
                                        } else if (row2 < 13) {
                                            requestStats[4] = 4;
                                        } else {
                                            requestStats[4] = 0;
                                        }
                                    } else {
                                        requestStats[4] = 0;
                                    }
                                }
                                if (prevData == null) break;
                                int n41 = 5;
                                requestStats[n41] = requestStats[n41] + prevData[5];
                                int n42 = 6;
                                requestStats[n42] = requestStats[n42] + prevData[6];
                                int n43 = 2;
                                requestStats[n43] = requestStats[n43] + prevData[7];
                                break;
                            }
                            case 43: {
                                requestStats[3] = this.facing2 == 1 || this.facing2 == 0 ? 46 : 47;
                                // Order 43 uses the same frame steps on a 24 loop, starting after
                                // 8, or after 20 when piece is 1.
                                cmdParam -= 8;
                                if (this.piece == 1) {
                                    cmdParam -= 12;
                                }
                                requestStats[4] = 0;
                                if (cmdParam >= 0) {
                                    if (2 <= (row2 = cmdParam % 24)) {
                                        if (row2 < 4) {
                                            requestStats[4] = 1;
                                        } else if (row2 < 6) {
                                            requestStats[4] = 2;
                                        } else if (row2 < 8) {
                                            requestStats[4] = 3;
                                        } else if (row2 < 13) {
                                            requestStats[4] = 4;
                                        } else {
                                            requestStats[4] = 0;
                                        }
                                    } else {
                                        requestStats[4] = 0;
                                    }
                                }
                                if (prevData == null) break;
                                int n44 = 5;
                                requestStats[n44] = requestStats[n44] + prevData[5];
                                int n45 = 6;
                                requestStats[n45] = requestStats[n45] + prevData[6];
                                int n46 = 2;
                                requestStats[n46] = requestStats[n46] + prevData[7];
                                break;
                            }
                            case 46: {
                                requestStats[3] = 69;
                                if (cmdParam > 0) {
                                    requestStats[4] = cmdParam < 5 ? 1 : (cmdParam < 10 ? 2 : 0);
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n47 = 5;
                                requestStats[n47] = requestStats[n47] + prevData[5];
                                int n48 = 6;
                                requestStats[n48] = requestStats[n48] + prevData[6];
                                int n49 = 2;
                                requestStats[n49] = requestStats[n49] + prevData[7];
                                break;
                            }
                            case 45: {
                                requestStats[3] = 68;
                                if (cmdParam < 5) {
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = cmdParam < 35 ? 2 : (cmdParam < 40 ? 1 : 0);
                                }
                                if (prevData == null) break;
                                int n50 = 5;
                                requestStats[n50] = requestStats[n50] + prevData[5];
                                int n51 = 6;
                                requestStats[n51] = requestStats[n51] + prevData[6];
                                int n52 = 2;
                                requestStats[n52] = requestStats[n52] + prevData[7];
                                break;
                            }
                            case 39: {
                                requestStats[3] = 57;
                                if (cmdParam < 10) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 20) {
                                    requestStats[4] = 1;
                                } else if (cmdParam < 35) {
                                    requestStats[4] = 0;
                                } else if (cmdParam < 40) {
                                    requestStats[4] = 2;
                                } else if (cmdParam < 45) {
                                    requestStats[4] = 3;
                                } else if (cmdParam < 70) {
                                    requestStats[4] = 4;
                                } else if (cmdParam < 71) {
                                    requestStats[4] = 5;
                                } else if (cmdParam < 72) {
                                    requestStats[4] = 6;
                                } else if (cmdParam < 73) {
                                    requestStats[4] = 7;
                                } else {
                                    requestStats[4] = 8;
                                }
                                if (prevData == null) break;
                                int n53 = 5;
                                requestStats[n53] = requestStats[n53] + prevData[5];
                                int n54 = 6;
                                requestStats[n54] = requestStats[n54] + prevData[6];
                                int n55 = 2;
                                requestStats[n55] = requestStats[n55] + prevData[7];
                                break;
                            }
                            case 52: {
                                // Frame 1 of sprite facing2 + 41 shows for values 1–7 and 35–44;
                                // otherwise the default sprite holds frame 0.
                                if (cmdParam > 0 && cmdParam < 8) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else if (35 <= cmdParam && cmdParam < 45) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n56 = 5;
                                requestStats[n56] = requestStats[n56] + prevData[5];
                                int n57 = 6;
                                requestStats[n57] = requestStats[n57] + prevData[6];
                                int n58 = 2;
                                requestStats[n58] = requestStats[n58] + prevData[7];
                                break;
                            }
                            case 51: {
                                if (15 <= cmdParam && cmdParam < 25) {
                                    requestStats[3] = this.facing2 + 41;
                                    requestStats[4] = 1;
                                } else {
                                    requestStats[3] = this.facing2 + 1;
                                    requestStats[4] = 0;
                                }
                                if (prevData == null) break;
                                int n59 = 5;
                                requestStats[n59] = requestStats[n59] + prevData[5];
                                int n60 = 6;
                                requestStats[n60] = requestStats[n60] + prevData[6];
                                int n61 = 2;
                                requestStats[n61] = requestStats[n61] + prevData[7];
                                break;
                            }
                            case 36: {
                                requestStats[3] = 40;
                                requestStats[4] = cmdParam < 5 ? 0 : (cmdParam < 10 ? 1 : (cmdParam < 20 ? 2 : (cmdParam < 40 ? 3 : (cmdParam < 50 ? 4 : 0))));
                                this.action = cmd[5];
                                if (prevData == null) break;
                                int n62 = 5;
                                requestStats[n62] = requestStats[n62] + prevData[5];
                                int n63 = 6;
                                requestStats[n63] = requestStats[n63] + prevData[6];
                                int n64 = 2;
                                requestStats[n64] = requestStats[n64] + prevData[7];
                                break;
                            }
                            case 41: {
                                requestStats[3] = this.facing2 + 5;
                                // Past 20, order 41 repeats every 60. Three-value windows at
                                // residues 0, 15, 30 and 45 keep the default sprite and its age
                                // frame; the rest show sprite facing2 + 21 at frame 1.
                                int shifted = cmd[1] - 20;
                                int p1 = shifted % 60;
                                if (shifted >= 0 && p1 != 0 && p1 != 1 && p1 != 2 && p1 != 45 && p1 != 46 && p1 != 47 && p1 != 15 && p1 != 16 && p1 != 17 && p1 != 30 && p1 != 31 && p1 != 32) {
                                    requestStats[3] = this.facing2 + 21;
                                    requestStats[4] = 1;
                                }
                                if (prevData == null) break;
                                int n65 = 5;
                                requestStats[n65] = requestStats[n65] + prevData[5];
                                int n66 = 6;
                                requestStats[n66] = requestStats[n66] + prevData[6];
                                int n67 = 2;
                                requestStats[n67] = requestStats[n67] + prevData[7];
                                break;
                            }
                            case 37: {
                                requestStats[3] = 45;
                                if (prevData == null) break;
                                int n68 = 5;
                                requestStats[n68] = requestStats[n68] + prevData[5];
                                int n69 = 6;
                                requestStats[n69] = requestStats[n69] + prevData[6];
                                int n70 = 2;
                                requestStats[n70] = requestStats[n70] + prevData[7];
                                break;
                            }
                            default: {
                                if (this.state == 17 && this.queue.size() == 0) {
                                    requestStats[3] = 22;
                                    requestStats[4] = this.age / GameState.spriteInfo[22][1] % game.unitSprites.animations[22].frameCount();
                                    break;
                                }
                                if (this.state == 13) {
                                    requestStats[3] = 24;
                                    requestStats[4] = this.age / GameState.spriteInfo[24][1] % game.unitSprites.animations[24].frameCount();
                                    break;
                                }
                                if (this.state == 14) {
                                    requestStats[4] = 0;
                                    // State 14 animates sprite 24 only when setting 45 is 5, 6 or
                                    // 7; otherwise it holds frame 0 of the default sprite.
                                    int special = game.settings.values[45];
                                    if (special != 7 && special != 5) {
                                        if (special != 6) break;
                                    }
                                    requestStats[3] = 24;
                                    requestStats[4] = this.age / GameState.spriteInfo[24][1] % game.unitSprites.animations[24].frameCount();
                                    break;
                                }
                                if (this.state == 12) {
                                    requestStats[4] = 0;
                                    // In mode 1, state 12 shows sprite 43 frame 1 at ages 0–9 and
                                    // 30–39 and adds no extra entries.
                                    if (this.mode == 1) {
                                        if (this.age >= 0 && this.age < 10) {
                                            requestStats[3] = 43;
                                            requestStats[4] = 1;
                                        }
                                        if (30 <= this.age && this.age < 40) {
                                            requestStats[3] = 43;
                                            requestStats[4] = 1;
                                        }
                                        break;
                                    }
                                    if (5 <= this.age && this.age < 15) {
                                        requestStats[3] = 41;
                                        requestStats[4] = 2;
                                    }
                                    if (25 <= this.age && this.age < 35) {
                                        requestStats[3] = 41;
                                        requestStats[4] = 2;
                                    }
                                    if (43 <= this.age) {
                                        requestStats[3] = 54;
                                        requestStats[4] = 0;
                                    }
                                    // Ages 1–14 add a sprite 86 entry at frame 1, offset +6, -12
                                    // and nudged one more each way before age 7. Ages 26–39 add
                                    // one at frame 0, nudged from age 32. The windows never
                                    // overlap, so at most one entry is added.
                                    if (this.age > 0 && this.age < 15) {
                                        System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                        this.costTable[1][0] = 4;
                                        int[] arrn = this.costTable[1];
                                        arrn[5] = arrn[5] + 6;
                                        arrn = this.costTable[1];
                                        arrn[6] = arrn[6] - 12;
                                        this.costTable[1][2] = requestStats[2] - 1;
                                        this.costTable[1][3] = 86;
                                        this.costTable[1][4] = 1;
                                        if (this.age < 7) {
                                            arrn = this.costTable[1];
                                            arrn[5] = arrn[5] + 1;
                                            arrn = this.costTable[1];
                                            arrn[6] = arrn[6] - 1;
                                        }
                                        cmdIndex = 2;
                                    }
                                    if (25 >= this.age || this.age >= 40) break;
                                    System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                                    this.costTable[cmdIndex][0] = 4;
                                    int[] arrn = this.costTable[cmdIndex];
                                    arrn[5] = arrn[5] + 6;
                                    arrn = this.costTable[cmdIndex];
                                    arrn[6] = arrn[6] - 12;
                                    this.costTable[cmdIndex][2] = requestStats[2] - 1;
                                    this.costTable[cmdIndex][3] = 86;
                                    this.costTable[cmdIndex][4] = 0;
                                    if (32 <= this.age) {
                                        arrn = this.costTable[cmdIndex];
                                        arrn[5] = arrn[5] + 1;
                                        arrn = this.costTable[cmdIndex];
                                        arrn[6] = arrn[6] - 1;
                                    }
                                    ++cmdIndex;
                                    break;
                                }
                                if (this.state == 4) {
                                    // State 4 takes its pose from the attacker's first pose frame.
                                    // A spriteInfo slot 2 other than -1 is the base to which
                                    // facing2 is added. Without an attacker the default pose
                                    // stays.
                                    if (this.attacker == null) break;
                                    int[] frame = this.attacker.building.poses[0][0];
                                    int frameId = frame[8];
                                    requestStats[3] = GameState.spriteInfo[frameId][2] != -1 ? GameState.spriteInfo[frameId][2] + this.facing2 : frameId;
                                    int n80 = 5;
                                    requestStats[n80] = requestStats[n80] + frame[5];
                                    int n81 = 6;
                                    requestStats[n81] = requestStats[n81] + frame[6];
                                    int n82 = 2;
                                    requestStats[n82] = frame[7] + requestStats[n82];
                                    requestStats[4] = 0;
                                    break;
                                }
                                // Reaching the target pose below needs a target plus either state
                                // 3 or order 47. Every other case is settled by the state checks
                                // inside this block.
                                if (this.state != 3 && command != 47 || this.target == null) {
                                    if (this.state == 5) {
                                        int arg = this.layerIndex;
                                        // Order 47 supplies the progress value; otherwise
                                        // layerIndex does. The frame is that value divided by the
                                        // chosen sprite's duration, spriteInfo[..][1].
                                        if (command == 47) {
                                            arg = cmdParam;
                                        }
                                        if (prevData != null) {
                                            int category = prevData[8];
                                            if (GameState.spriteInfo[category][2] != -1) {
                                                category = GameState.spriteInfo[category][2] + this.facing2;
                                            }
                                            requestStats[3] = category;
                                            int n89 = 5;
                                            requestStats[n89] = requestStats[n89] + prevData[5];
                                            int n90 = 6;
                                            requestStats[n90] = requestStats[n90] + prevData[6];
                                            int n91 = 2;
                                            requestStats[n91] = prevData[7] + requestStats[n91];
                                            requestStats[4] = arg / GameState.spriteInfo[category][1];
                                        }
                                        break;
                                    }
                                    if (this.state == 19) {
                                        // Once layerIndex reaches 40, state 19 switches to frame 0
                                        // of sprite 10 for facing2 0 or 1, or sprite 11 otherwise.
                                        if (this.layerIndex >= 40) {
                                            requestStats[3] = 11;
                                            if (this.facing2 == 0 || this.facing2 == 1) {
                                                requestStats[3] = 10;
                                            }
                                            requestStats[4] = 0;
                                        }
                                        break;
                                    }
                                    if (this.state == 7) {
                                        requestStats[3] = 22;
                                        requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                        break;
                                    }
                                    if (this.state != 0 || cell == null || cell.isHidden()) break;
                                    int cellType = cell.getType();
                                    if (cellType == 132) {
                                        Building site = cell.getBuilding();
                                        int[] unitPos = game.project((int) this.posX, (int) this.posY);
                                        int sx = unitPos[0];
                                        int sy = unitPos[1];
                                        int[] origin = game.cellOrigin(cell.col, cell.row);
                                        int[] screen = game.project(origin[0] + 22, origin[1] + 21);
                                        // The unit's projected point must fall inside the site's
                                        // box, 44 by 21 per cell, inset 15 on each side, 4 at the
                                        // top and 8 at the bottom. A 2×2 site gives a 58 by 30
                                        // box.
                                        int ww = site.width * 44;
                                        int hh = site.height * 21;
                                        if (!Geometry.contains(sx, sy, screen[0] - ww + 15, screen[1] - hh + 4, ww - 30, hh - 12)) break;
                                        requestStats[3] = this.facing2 + 17;
                                        requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                        break;
                                    }
                                    if (cellType != 131) break;
                                    int[] origin = game.cellOrigin(cell.col, cell.row);
                                    int dx = origin[0] + 22 - (int) this.posX;
                                    int dy = origin[1] - 1 - (int) this.posY;
                                    // squash the horizontal distance to compare against a round area
                                    if ((dx = dx * 21 / 47) * dx + dy * dy >= 144) break;
                                    requestStats[3] = this.facing2 + 17;
                                    requestStats[4] = this.age / GameState.spriteInfo[requestStats[3]][1];
                                    break;
                                }
                                Building building = this.target.building;
                                int arg = this.layerIndex;
                                if (command == 47) {
                                    arg = cmdParam;
                                }
                                if (prevData != null) {
                                    int category = prevData[8];
                                    if (GameState.spriteInfo[category][2] != -1) {
                                        category = GameState.spriteInfo[category][2] + this.facing2;
                                    }
                                    // Building types override the sprite: 136 from arg 8 on, 66
                                    // while 5 <= arg < duration - 10, and 55 when the character is
                                    // neither mounted nor flying. The frame then divides arg by
                                    // the overriding sprite's duration.
                                    if (building.buildingType == 136 && arg >= 8) {
                                        category = 39;
                                    }
                                    if (building.buildingType == 66 && 5 <= arg && arg < building.duration - 10) {
                                        category = 70;
                                    }
                                    if (building.buildingType == 55 && !chara.isMounted() && !chara.isFlying()) {
                                        category = 55;
                                    }
                                    requestStats[3] = category;
                                    int n86 = 5;
                                    requestStats[n86] = requestStats[n86] + prevData[5];
                                    int n87 = 6;
                                    requestStats[n87] = requestStats[n87] + prevData[6];
                                    int n88 = 2;
                                    requestStats[n88] = prevData[7] + requestStats[n88];
                                    requestStats[4] = arg / GameState.spriteInfo[category][1];
                                    // These checks come after the frame is computed, so they
                                    // replace sprite and frame together. Type 138 shows sprite 61
                                    // frame 2 in alternate 6-value blocks of arg 43–179. For
                                    // example, arg 48 shows it and arg 54 does not.
                                    if (building.buildingType == 59 && this.hasFlag(2048)) {
                                        requestStats[3] = 68;
                                        requestStats[4] = 2;
                                    }
                                    if (building.buildingType == 138 && 43 <= arg && arg < 180 && arg / 6 % 2 == 0) {
                                        requestStats[3] = 61;
                                        requestStats[4] = 2;
                                    }
                                }
                                // Sprite 25 with an accessory gets the same sprite 77 entry as
                                // order 79.
                                if (requestStats[3] != 25 || chara.accessory == -1) break;
                                System.arraycopy(this.costTable[0], 0, this.costTable[1], 0, this.costTable[0].length);
                                this.costTable[1][0] = 4;
                                this.costTable[1][2] = requestStats[2] + 1;
                                this.costTable[1][3] = 77;
                                this.costTable[1][4] = chara.accessory;
                                cmdIndex = 2;
                                break;
                            }
                        }
                    }
                    // Every pose above leaves an unbounded frame value such as age or arg /
                    // duration. It is wrapped here against the frame count of the chosen
                    // unitSprites animation.
                    requestStats[4] = requestStats[4] % game.unitSprites.animations[requestStats[3]].frameCount();
                    // Sprite 3 alone gets a copy of itself two higher in depth.
                    if (3 <= requestStats[3] && requestStats[3] <= 3) {
                        System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                        this.costTable[cmdIndex][2] = requestStats[2] + 2;
                        this.costTable[cmdIndex][3] = 3 + requestStats[3] - 3;
                        ++cmdIndex;
                    }
                    // Flag 256 adds an overlay for sprites 1–4 and 5–8, mapped to 0–3 and drawn as
                    // sprite 67 + that value with the body's frame. Values 2 and 3 sort two above
                    // the body, 0 and 1 two below. For example, sprite 7 maps to 2 and draws
                    // sprite 69 above.
                    if (this.hasFlag(256)) {
                        int category = -1;
                        if (5 <= requestStats[3] && requestStats[3] <= 8) {
                            category = requestStats[3] - 5;
                        }
                        if (1 <= requestStats[3] && requestStats[3] <= 4) {
                            category = requestStats[3] - 1;
                        }
                        if (category != -1) {
                            System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
                            this.costTable[cmdIndex][0] = 4;
                            if (category == 2 || category == 3) {
                                this.costTable[cmdIndex][2] = requestStats[2] + 2;
                            } else {
                                this.costTable[cmdIndex][2] = requestStats[2] - 2;
                            }
                            this.costTable[cmdIndex][3] = 67 + category;
                            ++cmdIndex;
                        }
                    }
                    // This shift runs after the frame wrap and the flag 256 overlay. So the frame
                    // was wrapped against the unshifted sprite and the overlay was picked from it,
                    // while baseX/baseY below read parts of the shifted sprite.
                    if (chara.kind == 2 && this.children != null && this.children.size() > 0) {
                        requestStats[3] = requestStats[3] + 25;
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuilder().append(this.character().id).append(":").append(this.state).append(",").append(this.peekOrder() != null ? this.peekOrder()[0] : -1).toString());
                }
            }
        }
        // Only entries filled so far get the map scroll added. The icon entries below pick it up
        // through baseX/baseY, which are read back from row 0 after this step.
        int[] offset = this.map.scrollOffset();
        int k = 0;
        while (k < cmdIndex) {
            int[] arrn = this.costTable[k];
            arrn[5] = arrn[5] + offset[0];
            int[] arrn2 = this.costTable[k];
            arrn2[6] = arrn2[6] + offset[1];
            ++k;
        }
        // This is skipped in mode 2, where slot 3 names an effectSprites animation rather than a
        // unitSprites one.
        if (this.mode != 2) {
            int[][] frames = game.unitSprites.animations[requestStats[3]].frameParts(requestStats[4]);
            k = 0;
            while (k < frames.length) {
                int[] frame = frames[k];
                // baseX/baseY are the centre of the first part whose slot 1 is 0 or 1. They
                // exclude the cursor offset but keep the scroll offset added above, and baseY is
                // raised a further 6 plus headOffset. If no part matches, both keep their values
                // from an earlier call.
                if (frame[1] == 0 || frame[1] == 1) {
                    this.baseX = requestStats[5] - cursorX + frame[6] + frame[4] / 2;
                    this.baseY = requestStats[6] - cursorY + frame[7] + frame[5] / 2 - 6 - this.character().headOffset;
                    break;
                }
                ++k;
            }
        }
        // A bonus marker adds two icon entries 3 below the body's centre. The first is sprite 105
        // with facing2 as its frame. The second is sprite 106, one higher in depth and animated by
        // the global timer. costTable must hold two free rows past the last filled one for this.
        if (this.bonusStats != null && this.bonusStats[1] != -1) {
            System.arraycopy(this.costTable[0], 0, this.costTable[cmdIndex], 0, this.costTable[0].length);
            this.costTable[cmdIndex][0] = 4;
            this.costTable[cmdIndex][2] = requestStats[2] + 1;
            this.costTable[cmdIndex][3] = 105;
            this.costTable[cmdIndex][4] = this.facing2;
            this.costTable[cmdIndex][5] = this.baseX + cursorX;
            this.costTable[cmdIndex][6] = this.baseY + cursorY + 3;
            System.arraycopy(this.costTable[cmdIndex], 0, this.costTable[cmdIndex + 1], 0, this.costTable[cmdIndex + 1].length);
            int[] arrn = this.costTable[cmdIndex + 1];
            arrn[2] = arrn[2] + 1;
            this.costTable[cmdIndex + 1][3] = 106;
            this.costTable[cmdIndex + 1][4] = game.timer.frame % game.iconSprites.animations[106].frameCount();
            cmdIndex += 2;
        }
        // Rows from cooldown2 on are never cleared and keep data from earlier calls.
        this.cooldown2 = cmdIndex;
        laidOut();
    }

    public Facility assignedFacility;
    public Facility reservedFacility;
    public int routeId;
    public int stamina;
    public int subMode;
    public Vector labels;
    public int lockTimer;
    public int emoteFrame;
    public int emoteLength;
    private int morale;
    private int energyMax;
    public int baseFloor;
    public int luck;
    public int charm;
    public int skill;
    public int tileProgress;
    public Building tileType;
    public int uniqueId;
    private int assignedMapId;
    private int assignedIndex;
    private int attackerMapId;
    private int attackerIndex;
    private int targetMapId;
    private int targetIndex;
    private int reservedMapId;
    private int reservedIndex;
    private int carriedItemIndex;
    private int hostIndex;
    private int leaderIndex;
    private int[] childIndices;
    public int category;
    public int wage;
    public int pendingCombo;
    public int comboTimer;
    private int contactIndex;
    public int lockId;

            public final void queueMove(int x, int y, int z)
            {
                playEffect(new int[] { 0, x, y, z });
            }


     /**
      * Keeps two separate priority channels: a lock (lockId, lockTimer, targetTimer) and an emote
      * (emoteId, emoteFrame, emoteLength). An entry is taken only if game.isHigherPriority
      * prefers it over the current one, and taking it restarts that channel's timer.
      */
     public final void applyPriority(int priority, int duration, boolean aggro)
     {
         // Expired entries are cleared to -1 first, so an old priority whose time has run out
         // cannot block a new, lower one.
         if (emoteFrame >= emoteLength)
             emoteId = -1;
         if (lockTimer >= targetTimer)
             lockId = -1;
         if (!aggro)
         {
             if (game.isHigherPriority(priority, lockId))
             {
                 lockId = priority;
                 targetTimer = duration;
                 lockTimer = 0;
                 // A new lock also clears the grace count that holds back lockTimer in runAI.
                 blockCount = 0;
             }

         }else if (game.isHigherPriority(priority, emoteId))
         {
             emoteId = priority;
             emoteLength = duration;
             emoteFrame = 0;
         }
     }

public final void queueToggle(int id, boolean enabled)
{
playEffect(new int[] { 7, id, enabled ? 1 : 0 });
}

public final void assignTile(Stage stage, int tileX, int tileY, int blockedSlot, int duration) {
    // The cell is looked up as layers[tileX].cells[blockedSlot][tileY]. When there is no cell
    // there, the unit keeps its previous tile.
    Tile cell = stage.floors[tileX].objects[blockedSlot][tileY];
    if (cell == null) {
        return;
    }
    this.tileProgress = 0;
    this.mapId = stage.id;
    this.tileX = tileX;
    this.tileY = tileY;
    this.blockedSlot = blockedSlot;
    this.tileType = cell.getBuilding();
}

    public final void load(InputStream stream)
    {
        int index = 0;
        // Every read here pairs with a write in save, in the same order and width. Reordering or
        // resizing one side misaligns every later field.
        this.map = game.stages[Stream.readByte(stream)];
        this.uniqueId = Stream.readInt(stream);
        this.kind = Stream.readShort(stream);
        this.category = Stream.readByte(stream);
        this.mode = Stream.readByte(stream);
        this.subMode = Stream.readByte(stream);
        this.posX = Stream.readFloat(stream);
        this.posY = Stream.readFloat(stream);
        this.facing = Stream.readByte(stream);
        this.floor = Stream.readByte(stream);
        this.velX = Stream.readFloat(stream);
        this.velY = Stream.readFloat(stream);
        this.direction = Stream.readByte(stream);
        this.age = Stream.readInt(stream);
        this.flags = Stream.readInt(stream);
        this.cost = Stream.readInt(stream);
        this.armor = Stream.readInt(stream);
        this.armor2 = Stream.readInt(stream);
        this.animFrame = Stream.readInt(stream);
        this.gaugeBefore = Stream.readInt(stream);
        this.bonus2 = Stream.readInt(stream);
        this.experience = Stream.readInt(stream);
        this.freezeTimer = Stream.readShort(stream);
        this.fromLane = Stream.readByte(stream);
        this.pathEndX = Stream.readByte(stream);
        this.aggression = Stream.readByte(stream);
        this.pendingCombo = Stream.readByte(stream);
        this.comboTimer = Stream.readByte(stream);
        this.gauge = Stream.readShort(stream);
        this.gaugeMax = Stream.readShort(stream);
        this.counter = Stream.readInt(stream);
        this.idZ = Stream.readInt(stream);
        this.bonusMode = Stream.readInt(stream);
        this.bonusStage = Stream.readInt(stream);
        // Each facility link is a stage id byte, followed by a short index only when the id is not
        // -1. Only the index pair is restored here; the Facility fields are not set by load.
        this.attackerMapId = Stream.readByte(stream);
        if (this.attackerMapId != -1)
            this.attackerIndex = Stream.readShort(stream);
        this.assignedMapId = Stream.readByte(stream);
        if (this.assignedMapId != -1)
            this.assignedIndex = Stream.readShort(stream);
        this.targetMapId = Stream.readByte(stream);
        if (this.targetMapId != -1)
            this.targetIndex = Stream.readShort(stream);
        this.reservedMapId = Stream.readByte(stream);
        if (this.reservedMapId != -1)
            this.reservedIndex = Stream.readShort(stream);
        this.defense = Stream.readShort(stream);
        this.stamina = Stream.readShort(stream);
        this.state = Stream.readByte(stream);
        this.baseX = Stream.readByte(stream);
        this.baseY = Stream.readByte(stream);
        this.baseFloor = Stream.readByte(stream);
        this.slot = Stream.readShort(stream);
        this.agility = Stream.readByte(stream);
        this.luck = Stream.readByte(stream);
        this.charm = Stream.readByte(stream);
        this.skill = Stream.readByte(stream);
        this.morale = Stream.readByte(stream);
        this.actionState = Stream.readByte(stream);
        this.energy = Stream.readInt(stream);
        this.energyMax = Stream.readInt(stream);
        this.routeId = Stream.readShort(stream);
        this.wage = Stream.readInt(stream);
        this.tileProgress = Stream.readByte(stream);
        this.mapId = Stream.readByte(stream);
        this.tileX = Stream.readByte(stream);
        this.tileY = Stream.readByte(stream);
        this.blockedSlot = Stream.readByte(stream);
        short typeId = Stream.readShort(stream);
        if (typeId == -1)
            this.tileType = null;
        else
            this.tileType = game.buildings[typeId];
        // Carried item, host, leader and children come back as plain indices (-1 for none),
        // matching what save writes.
        this.carriedItemIndex = Stream.readInt(stream);
        this.hostIndex = Stream.readInt(stream);
        this.frameIndex = Stream.readByte(stream);
        this.frameCount2 = Stream.readByte(stream);
        // Each trail row is five values: stage id, floor, x, y and one more byte. Ids, floor and
        // the last value are bytes; x and y are ints. runAI reads rows 0 to 3 as stage, floor and
        // position.
        this.pathCache = new int[Stream.readByte(stream)][5];
        for (int row = 0; row < this.pathCache.length; ++row)
        {
            this.pathCache[row][0] = Stream.readByte(stream);
            this.pathCache[row][1] = Stream.readByte(stream);
            this.pathCache[row][2] = Stream.readInt(stream);
            this.pathCache[row][3] = Stream.readInt(stream);
            this.pathCache[row][4] = Stream.readByte(stream);
        }
        this.leaderIndex = Stream.readInt(stream);
        this.childIndex = Stream.readByte(stream);
        this.childIndices = new int[Stream.readByte(stream)];
        for (int n = 0; n < this.childIndices.length; ++n)
        this.childIndices[n] = Stream.readInt(stream);
        this.stats = null;
        byte statCount = Stream.readByte(stream);
        // A count of zero or less leaves stats null, and save writes 0 for a null array, so null
        // round-trips.
        if (statCount > 0)
        {
            this.stats = new int[statCount];
            for(int n=0; n<this.stats.length; n++)
            {
                this.stats[n] = Stream.readInt(stream);
            }
        }
        this.bonusStats = null;
        // A marker byte of 1 means four bonus values follow. Any other value leaves bonusStats
        // null.
        if (Stream.readByte(stream) == 1)
        {
            this.bonusStats = new int[4];
            for(int n = 0; n < this.bonusStats.length; n++)
            {
                this.bonusStats[n] = Stream.readInt(stream);
            }
        }
        // each label is a name from the shared name table plus three values
        this.labels = new Vector();
        int labelCount = Stream.readInt(stream);
        for (int n = 0; n < labelCount; ++n)
        {
            Object[] label = new Object[2];
            short nameIndex = Stream.readShort(stream);
            // The short index must point into the same name table that save added to. Otherwise
            // the wrong name, or none, is restored.
            label[0] = ((String)game.nameTable.elementAt(nameIndex));
            int[] values = new int[3];
            for (int m = 0; m < values.length; ++m)
                values[m] = Stream.readInt(stream);
            label[1] = values;
            this.labels.addElement(label);
        }
        short countSize = Stream.readShort(stream);
        this.counts = new int[countSize];
        for(; (index<this.counts.length) && (index<countSize); ++index)
        {
            this.counts[index] = Stream.readByte(stream);
        }
        //큐
        this.queue = GameState.readVector(stream);
        this.orders = this.queue;
        // The id, character and list kind under the names the game reads, and the saved links
        // under the names resolveLinks reads (anchor and reserve were saved as assigned and
        // reserved).
        this.baseId = this.depth = this.uniqueId;
        this.typeId = this.characterIndex = this.kind;
        this.mode2 = this.category;
        this.idA = this.assignedMapId; this.indexA = this.assignedIndex;
        this.idZ = this.attackerMapId; this.indexZ = this.attackerIndex;
        this.dropSlot = this.targetMapId; this.dropAmount = this.targetIndex;
        this.extraSlot = this.reservedMapId; this.extraAmount = this.reservedIndex;
        this.idOrigin = this.carriedItemIndex; this.fireTimer = this.hostIndex;
        this.idLinked = this.leaderIndex; this.counters = this.childIndices;
        // Runs only after every field is read, so both calls see the loaded position and
        // direction.
        resetCache();
        setTarget(this.posX, this.posY, this.direction);
    }

    public final void save(OutputStream stream)
    throws IOException
    {
        int index = 0;
        Stream.write(stream, (byte)this.map.id);
        Stream.write(stream, this.uniqueId);
        Stream.write(stream, (short)this.kind);
        Stream.write(stream, (byte)this.category);
        Stream.write(stream, (byte)this.mode);
        Stream.write(stream, (byte)this.subMode);
        Stream.write(stream, this.posX);
        Stream.write(stream, this.posY);
        Stream.write(stream, (byte)this.facing);
        Stream.write(stream, (byte)this.floor);
        Stream.write(stream, this.velX);
        Stream.write(stream, this.velY);
        Stream.write(stream, (byte)this.direction);
        Stream.write(stream, this.age);
        Stream.write(stream, this.flags);
        Stream.write(stream, this.cost);
        Stream.write(stream, this.armor);
        Stream.write(stream, this.armor2);
        Stream.write(stream, this.animFrame);
        Stream.write(stream, this.gaugeBefore);
        Stream.write(stream, this.bonus2);
        Stream.write(stream, this.experience);
        Stream.write(stream, (short)this.freezeTimer);
        Stream.write(stream, (byte)this.fromLane);
        Stream.write(stream, (byte)this.pathEndX);
        Stream.write(stream, (byte)this.aggression);
        Stream.write(stream, (byte)this.pendingCombo);
        Stream.write(stream, (byte)this.comboTimer);
        Stream.write(stream, (short)this.gauge);
        Stream.write(stream, (short)this.gaugeMax);
        Stream.write(stream, this.counter);
        Stream.write(stream, this.idZ);
        Stream.write(stream, this.bonusMode);
        Stream.write(stream, this.bonusStage);
        // anchor and reserve are written as assignedFacility and reservedFacility
        this.assignedFacility = this.anchor; this.reservedFacility = this.reserve;
        // facilities are stored as their stage id and their index in that stage
        Stream.write(stream, (byte)((this.attacker == null) ? -1 : this.attacker.stage.id));
        if (this.attacker != null)
            Stream.write(stream, (short)this.attacker.stage.nodes.indexOf(this.attacker));
        Stream.write(stream, (byte)((this.assignedFacility == null) ? -1 : this.assignedFacility.stage.id));
        if (this.assignedFacility != null)
            Stream.write(stream, (short)this.assignedFacility.stage.nodes.indexOf(this.assignedFacility));
        Stream.write(stream, (byte)((this.target == null) ? -1 : this.target.stage.id));
        if (this.target != null)
            Stream.write(stream, (short)this.target.stage.nodes.indexOf(this.target));
        Stream.write(stream, (byte)((this.reservedFacility == null) ? -1 : this.reservedFacility.stage.id));
        if (this.reservedFacility != null)
            Stream.write(stream, (short)this.reservedFacility.stage.nodes.indexOf(this.reservedFacility));
        Stream.write(stream, (short)this.defense);
        Stream.write(stream, (short)this.stamina);
        Stream.write(stream, (byte)this.state);
        Stream.write(stream, (byte)this.baseX);
        Stream.write(stream, (byte)this.baseY);
        Stream.write(stream, (byte)this.baseFloor);
        Stream.write(stream, (short)this.slot);
        Stream.write(stream, (byte)this.agility);
        Stream.write(stream, (byte)this.luck);
        Stream.write(stream, (byte)this.charm);
        Stream.write(stream, (byte)this.skill);
        Stream.write(stream, (byte)this.morale);
        Stream.write(stream, (byte)this.actionState);
        Stream.write(stream, this.energy);
        Stream.write(stream, this.energyMax);
        Stream.write(stream, (short)this.routeId);
        Stream.write(stream, this.wage);
        Stream.write(stream, (byte)this.tileProgress);
        Stream.write(stream, (byte)this.mapId);
        Stream.write(stream, (byte)this.tileX);
        Stream.write(stream, (byte)this.tileY);
        Stream.write(stream, (byte)this.blockedSlot);
        Stream.write(stream, (short)((this.tileType != null) ? this.tileType.id : -1));
        // The carried item is looked up only in stage 0's facility list and written as -1 when not
        // found there.
        Stream.write(stream, game.stages[0].nodes.indexOf(this.carriedItem));
        Stream.write(stream, game.units.indexOf(this.host));
        Stream.write(stream, (byte)this.frameIndex);
        Stream.write(stream, (byte)this.frameCount2);
        Stream.write(stream, (byte)((this.pathCache == null) ? 0 : this.pathCache.length));
        if (this.pathCache != null)
        {
            for (int row = 0; row < this.pathCache.length; ++row)
            {
                Stream.write(stream, (byte)this.pathCache[row][0]);
                Stream.write(stream, (byte)this.pathCache[row][1]);
                Stream.write(stream, this.pathCache[row][2]);
                Stream.write(stream, this.pathCache[row][3]);
                Stream.write(stream, (byte)this.pathCache[row][4]);
            }
        }
        Stream.write(stream, game.units.indexOf(this.leader));
        Stream.write(stream, (byte)this.childIndex);
        Stream.write(stream, (byte)((this.children == null) ? 0 : this.children.size()));
        if (this.children != null)
        {
            for (int n = 0; n < this.children.size(); ++n)
            {
                Unit child = (Unit)this.children.elementAt(n);
                Stream.write(stream, game.units.indexOf(child));
            }
        }
        if (this.stats == null){
            Stream.write(stream, (byte)0);
        }
        else
        {
            Stream.write(stream, (byte)this.stats.length);
            for (int n = 0; n < this.stats.length; ++n)
                Stream.write(stream, this.stats[n]);
        }
        Stream.write(stream, (byte)((this.bonusStats == null) ? 0 : 1));
        if (this.bonusStats != null)
            for (int n = 0; n < this.bonusStats.length; ++n)
                Stream.write(stream, this.bonusStats[n]);
        Stream.write(stream, this.labels.size());
        for(int n=0; n<this.labels.size(); ++n)
        {
            Object[] label = (Object[])this.labels.elementAt(n);
            int[] values = (int[])label[1];
            String name = (String)label[0];
            // Unknown names are appended to the shared table, so saving can grow it. Indices are
            // written as shorts, so they stay usable only below 32768.
            int nameIndex = game.nameTable.indexOf(name);
            if (nameIndex == -1)
            {
                game.nameTable.addElement(name);
                nameIndex = game.nameTable.size() - 1;
            }
            Stream.write(stream, (short)nameIndex);
            for(int m=0; m<values.length; ++m)
            Stream.write(stream, values[m]);
        }
        // The length goes out as a short, as counts has one entry per item (one per building type).
        Stream.write(stream, (short)this.counts.length);
        for(; index<this.counts.length; ++index)
        {
            Stream.write(stream, (byte)this.counts[index]);
        }
        GameState.writeVector(stream, this.queue);
    }

    public final void queueVisit(int id)
    {
        playEffect(new int[] { 5, id, 1 });
    }

    public final void queueCapture(int id, int value)
    {
        playEffect(new int[] { 68, id, value });
    }

    public final void queueWork(int id, int x, int y)
    {
        queueMove(5, x, y, 0, -1);
    }

    /**
     * Runs one tick. Returns runQueue's result. When that is false, timers and lock bookkeeping
     * have still advanced, but no movement, age or experience step happens.
     */
    public final boolean runAI() {
        this.contactIndex = -1;

        if ((this.category == 1) && (this.children != null) && (this.children.size() > 0)) {
            // Walks backwards so removing a child does not skip the next one. A child is dropped
            // once its leader field no longer points here.
            for (int n = this.children.size() - 1; n >= 0; --n) {
                if (n >= this.children.size())
                    continue;
                Unit child = (Unit)this.children.elementAt(n);
                if (child.leader != this)
                    this.children.removeElement(child);
            }
            if (this.children.size() == 0)
                this.pathCache = null;
        }
        if (this.bonusMode == 1) {
            this.bonusStage += 1;
            // Bonus mode 1 lasts 600 ticks, then ends as -1.
            if (this.bonusStage >= 600) {
                this.bonusMode = -1;
            }
        }
        Character character = character();
        if (this.selectTimer > 0)
            this.selectTimer--;
        if (this.lockId != -1)
            if (this.blockCount-- <= 0) {
                this.lockTimer += 1;
                if (this.lockTimer >= this.targetTimer)
                    this.lockId = -1;
            }
        // An animFrame of -1 means armor2 has no expiry. Otherwise armor2 resets to 0 when the
        // countdown reaches 0.
        if ((this.armor2 != 0) && (this.animFrame != -1)) {
            this.animFrame -= 1;
            if (this.animFrame <= 0) {
                this.armor2 = 0;
                this.animFrame = -1;
            }
        }
        // In port (voyage phase 3), from 8:00: integer division makes 7 < seconds / 3600 need
        // 28800 seconds, not just over 7 × 3600.
        if ((character.hasTrait(256)) && (game.vars.ints[45] == 3) && (this.actionState > 0) && (this.map.id == 0) && (this.leader == null) && (7 < game.getTime() / 3600) && (this.carriedItem == null) && (this.leader == null) && ((this.target == null) || (this.target.type.id != 143)))
            this.flags |= 128;
        // State 13 ages here, before the queue runs, so it ages even on ticks where runQueue
        // returns false. The branch below leaves it alone.
        if (this.state == 13)
             this.age += 1;
        if (runQueue()) {
            if (this.state == 3) {
                if (this.target != null) {
                    int targetTypeId = this.target.type.id;
                    this.flags = Bits.clear(this.flags, 1);
                    this.buffTimer = 0;
                    if ((targetTypeId == 134) || (targetTypeId == 132) || (targetTypeId == 131)) {
                        this.flags |= 1;
                        this.buffTimer = 20;
                    }
                }
            }
            // Counts the setting tick too. A buff set to 20 above is 19 after this tick and clears
            // on the 20th.
            if ((this.buffTimer -= 1) <= 0) {
                this.flags = Bits.clear(this.flags, 1);
                this.buffTimer = 0;
            }
            if ((this.category == 2) && ((this.velX != 0.0F) || (this.velY != 0.0F))) {
                int[] screenPos = game.toScreen((int)this.posX, (int)this.posY);
                int screenX = screenPos[0];
                int screenY = screenPos[1];
                int[] screenStep = game.toScreen((int)this.velX, (int)this.velY);
                int stepX = screenStep[0];
                int stepY = screenStep[1];
                int viewFloor = this.map.getViewFloor();
                for (int n = 0; n < this.map.units[2].size(); ++n) {
                    Unit other = (Unit)this.map.units[2].elementAt(n);
                    if (other == this)
                        continue;
                    if ((other.state == 11) || (other.state == 1) || (other.state == 18))
                        continue;
                    // Two units collide when they share a floor, or when neither is on the viewed
                    // floor, whatever their own floors are.
                    if (!(((this.floor != viewFloor) && (other.floor != viewFloor)) || (this.floor == other.floor)))
                        continue;
                    int[] otherPos = game.toScreen((int)other.posX, (int)other.posY);
                    int otherX = otherPos[0];
                    int otherY = otherPos[1];
                    int nextX = screenX + stepX;
                    int nextY = screenY + stepY;
                    // Screen boxes 44 wide and 52 tall. A move is stopped only when it overlaps
                    // and brings the units closer, so units already touching can still move apart.
                    if (nextX > otherX + 44 || nextY > otherY + 52 || nextX + 44 < otherX || nextY + 52 < otherY ||
                    //부딪친 거리 확인
                    (nextY - otherY) * (nextY - otherY) + (nextX - otherX) * (nextX - otherX) >= (screenX - otherX) * (screenX - otherX) + (screenY - otherY) * (screenY - otherY))
                        continue;
                    this.velX = 0.0F;
                    this.velY = 0.0F;
                    break;
                }
            }
            if (this.leader != null)
            {
                if (hasFlag(64)) {
                    if (this.leader.pathCache != null)
                    {
                        // Followers wait until the leader has recorded more than six trail entries
                        // per place in line.
                        if ((this.leader.pathCache.length > 0) && ((this.childIndex + 1) * 6 < this.leader.frameCount2))
                        {
                            // follow the leader's recorded trail, six entries behind per place in line
                            int trailIndex = (this.leader.frameIndex - (this.childIndex + 1) * 6 + this.leader.pathCache.length) % this.leader.pathCache.length;
                            // Example: leader frameIndex 10, childIndex 0, trail length 64 → (10 −
                            // 6 + 64) % 64 = 4. Adding the length keeps the index non-negative.
                            int[] trailStep = this.leader.pathCache[trailIndex];
                            if ((this.map.id == trailStep[0]) && (this.floor == trailStep[1])) {
                                this.velX = (trailStep[2] - (int)this.posX);
                                this.velY = (trailStep[3] - (int)this.posY);
                                // Steps toward the trail point, capped at 1.5 × move speed per
                                // tick.
                                float speed = 1.5F * getMoveSpeed();
                                if (speed * speed < this.velX * this.velX + this.velY * this.velY) {
                                    Trace heading = new Trace(this.velX, 0.0F, this.velY);
                                    if (heading.x == 0.0F && heading.y == 0.0F && heading.z == 0.0F) {
                                        throw new ArithmeticException();
                                    }
                                    float length = FastMath.sqrt(heading.x * heading.x + heading.y * heading.y + heading.z * heading.z);
                                    if (length != 0.0F) {
                                        heading.x /= length;
                                        heading.y /= length;
                                        heading.z /= length;
                                    }
                                    this.velX = heading.x * speed;
                                    this.velY = speed * heading.z;
                                }
                            }
                            else
                            {
                                // On another floor or stage the follower jumps straight to the
                                // trail point. A stage change also moves it between both stage
                                // lists.
                                this.floor = trailStep[1];
                                this.posX = trailStep[2];
                                this.posY = trailStep[3];
                                if (this.map.id != trailStep[0]) { this.map.allUnits.removeElement(this); this.map.units[this.category].removeElement(this);
                                    this.map = game.stages[trailStep[0]]; this.map.allUnits.addElement(this); this.map.units[this.category].addElement(this);
                                    this.cacheY = 0;
                                    smoothPosition();
                                }
                            }
                        }
                    }
                }
            }

            if (this.state == 0)
            {
                // Age wraps at 1073741823 (2^30 − 1) in these states instead of overflowing.
                if (this.kind == 9) this.age = ((this.age + 1) % 1073741823);
                else if ((this.velX != 0.0F) || (this.velY != 0.0F))
                     this.age = ((this.age + 1) % 1073741823);
            } else if (this.state == 15)
                 this.age = ((this.age + 1) % 1073741823);
            else if (this.state == 2)
                 this.age = 0;
            else if (this.state == 12) {
                 this.age += 1;
                // age == 30 is tested after each single increment, so the doubled step under
                // upgrade 80 cannot step over 30.
                if ((this.category == 1) && (this.age == 30) && (this.attacker != null)) {
                    this.attacker.timer = 0;
                    this.attacker.stage.refreshFacility(this.attacker);
                }
                if (game.upgrades.levels[80] > 0) {
                     this.age += 1;
                    if ((this.category == 1) && (this.age == 30) && (this.attacker != null)) {
                        this.attacker.timer = 0;
                        this.attacker.stage.refreshFacility(this.attacker);
                    }
                }
                // From upgrade level 2, ages 20 to 39 jump ahead by 20. Example: age 20 becomes
                // 40.
                if ((game.upgrades.levels[80] >= 2) && (20 <= this.age) && (this.age < 40))
                    this.age += 20;
            }
            else if ((this.state == 3) && (this.target != null))
                this.age += 1;
            else if (this.state == 13)
            {
                // already advanced before the queue ran
            }
            else if (this.state == 14)
                this.age += 1;
            else if (this.state == 7)
                this.age += 1;
            else if (this.state == 17)
                 this.age += 1;
            else
            {
                this.age = 0;
            }
            if ((this.velX != 0.0F) || (this.velY != 0.0F)) {
                // pick one of four directions on the 2:1 isometric grid
                float alongX = this.velX + this.velY * 22.0F / 11.0F;
                float alongY = this.velY - this.velX * 11.0F / 22.0F;
                float absX = (alongX >= 0.0F) ? alongX : -alongX;
                float absY = (alongY >= 0.0F) ? alongY : -alongY;
                if (absX > absY) {
                    this.direction2 = ((alongX < 0.0F) ? 3 : 1);
                } else if (absX < absY) {
                    this.direction2 = ((alongY < 0.0F) ? 0 : 2);
                }
            }
            Tile previousCell = this.map.getCellAt(this.floor, this.posX, this.posY);
            this.posX += this.velX;
            this.posY += this.velY;
            if (this.kind == 9) {
                if (this.children != null) {
                    for (int n = 0; n < this.children.size(); ++n) {
                        Unit child = (Unit)this.children.elementAt(n);
                        // Only children with flag 1024 ride along with a kind 9 unit.
                        if (child.hasFlag(1024)) {
                            child.posX += this.velX;
                            child.posY += this.velY;
                        }
                    }
                }
            }
            if ((this.children != null) && ((this.velX != 0.0F) || (this.velY != 0.0F)))
            {
                // The trail is recorded only while moving, so followers do not pile up on a
                // standing leader.
                recordTrail();
            }
            Tile currentCell = this.map.getCellAt(this.floor, this.posX, this.posY);
            if ((this.category == 1) && 
            (currentCell != previousCell) && (currentCell != null) && (currentCell.getKind() == 1)){
                // Experience comes once per entry into a kind 1 cell, not once per tick spent in
                // it.
                addExperience(currentCell.bonus);
                }
            // Velocity lasts one tick. Whatever set it must set it again next tick.
            this.velX = 0.0F;
            this.velY = 0.0F;
            if (this.comboTimer > 0) {
                this.comboTimer += 1;
                // After reaching 21, the timer is put back to 20, so while something is pending a
                // share is released every tick. It only reaches 40 and resets once nothing is
                // pending.
                if ((this.comboTimer >= 21) && (this.pendingCombo != 0))
                {
                    // hand over a fifth of the pending amount, at least one
                    int amount = this.pendingCombo / 5;
                    if ((amount == 0) && (this.pendingCombo > 0))
                    amount = GameState.min(1, this.pendingCombo);
                    if ((amount == 0) && (this.pendingCombo < 0)) amount = GameState.max(-1, this.pendingCombo);
                    this.pendingCombo -= amount;
                    this.comboTimer = 20;
                    this.experience = GameState.max(this.experience + amount, 0);
                    if (character.hasGauge()) {
                        this.gauge = GameState.max(amount + this.gauge, 0);
                        // From level 100, the gauge is held at its limit instead of firing its
                        // events. Below level 100, filling the gauge drops what is still pending.
                        if (character.level >= 100) {
                            this.gauge = GameState.min(this.gauge, this.gaugeMax);
                        }
                        else if (this.gauge >= this.gaugeMax) {
                            game.onGaugeFilled(this);
                            game.announceGaugeFilled(this);

                            this.pendingCombo = 0;
                        }
                    }
                }
                if (this.comboTimer >= 40)
                {
                    this.comboTimer = 0;
                }
            }
            if (this.routeId != -1) {
                //현재 스테이지의 위치
                int[] tile = this.map.toTile((int)this.posX, (int)this.posY);
                if (this.lastTile == null) {
                    this.lastTile = new int[] { tile[0], tile[1] };
                }
                // Updates at most one coordinate per tick. When both change, Y catches up on the
                // next tick.
                if (tile[0] != this.lastTile[0]) {
                    this.lastTile[0] = tile[0];
                } else if (tile[1] != this.lastTile[1]) {
                    this.lastTile[1] = tile[1];
                }
            }
            return true;
        }
        return false;
    }
	public int tileKind;
	public int orderSlot;

	public final void resume() {
		cancelAction(true);
	}

	/**
	 * The effect entry sits at baseY + 12 - 6, so 6 pixels below the base point. Neither parameter
	 * is read.
	 */
	public final void addEffect(int animId, int modeFlag) {
		int[] offset = {0, -6};
		int xVal = baseX;
		int[] cell = map.toTile((int) posX, (int) posY);
		int yVal = baseY + 12;
		game.effects.addElement(new int[]{3, map.mode, facing, cell[0], cell[1], xVal + offset[0], offset[1] + yVal, 0});
	}

	/**
	 * cooldown keeps stageNum even when no seat row exists for it. The seat's facility is target
	 * if set, else attacker. Seat columns 2 and 3 are screen offsets and column 4 is the
	 * direction.
	 */
	public final void setStage(int stageNum) {
		cooldown = stageNum;
		Facility effectHolder = null;
		if (target != null) {
			effectHolder = target;
		} else if (attacker != null) {
			effectHolder = attacker;
		}
		if (effectHolder != null) {
			Building building = effectHolder.building;
			if (stageNum < building.seats.length) {
				int[] effectParams = building.seats[cooldown];
				Tile cell = effectHolder.cell;
				int[] screen = game.tileToScreen(cell.x, cell.y);
				int offsetX = effectParams[2];
				int offsetY = effectParams[3];
				int directionId = effectParams[4];
				facing = cell.floor;
				setTarget((float)(screen[0] + offsetX), (float)(screen[1] + offsetY), directionId);
			}
		}
	}

	public final boolean hasFlag(int flagMask) {
		return Bits.has(flags, flagMask);
	}

	/**
	 * characterIndex of -1 means no entry, and null is returned.
	 */
	public final Character character() {
		if (characterIndex == -1) {
			return null;
		}
		return game.characters[characterIndex];
	}

	/**
	 * A busy value of -1 is kept as it is; any other value is reset to 0.
	 */
	public final void clearQueue() {
		queue.removeAllElements();
		if (busy != -1) {
			busy = 0;
		}
	}


	/**
	 * Returns null on an empty queue and leaves the head in place.
	 */
	public final int[] peekOrder() {
		int[] result = null;
		if (queue.size() != 0) {
			result = (int[])queue.firstElement();
		}
		return result;
	}

	public final void queueAction(int action) {
		queueToggle(action, true);
	}

	public final void queueActionAt(int effectType, int duration) {
		applyPriority(effectType, duration, false);
		blockCount = 0;
	}

	/**
	 * Same as queueActionAt, except that blockCount takes the delay instead of 0.
	 */
	public final void queueActionDelayed(int effectType, int duration, int delay) {
		applyPriority(effectType, duration, false);
		blockCount = delay;
	}

	public final void sendUse(int slot) {
		playEffect(new int[]{67, slot, 0});
	}

	public final void sendOrder(int codeType) {
		playEffect(new int[]{18, codeType});
	}

	/**
	 * mode2 2 draws with the secondary painter. Row 0 of costTable gives the sprite (column 3),
	 * palette (4) and position (5, 6).
	 */
	public final int[] getFrameRect() {
		Painter painter;
		if (mode2 == 2) {
			painter = game.secondaryPainter;
		} else {
			painter = game.primaryPainter;
		}
		int posX = costTable[0][5];
		int posY = costTable[0][6];
		int palette = costTable[0][4];
		return game.frameRect(painter.sprites[costTable[0][3]], posX, posY, palette);
	}

	public final void sendIntent(int type) {
		playEffect(new int[]{33, 0, type});
	}

	/**
	 * Time is in seconds, so hour 7 and 25200 both mean 07:00, 28800 is 08:00, 36000 is 10:00,
	 * 43200 is noon and 86400 is one day.
	 */
	public final void clearOrders() {
		// time of day in seconds
		int time = game.getTimeOfDay();
		int hour = time / 3600;
		if (leader != null) {
			if (leader.mode2 == 1) {
				if (hasFlag(128)) {
					detachFromLeader(true);
				} else if (carriedItem != null && 7 <= hour) {
					detachFromLeader(true);
				}
			}
			// Tested again because the detach calls above run before it. While a leader remains,
			// the method always returns inside this block.
			if (leader != null) {
				if (leader.mode2 == 1 && state != leader.state) {
					// A follower copies the leader's state unless that state is 4, 5 or 19. In
					// those states it detaches instead.
					if (leader.state != 4 && leader.state != 5 && leader.state != 19) {
						stopUnit();
						handleMode(leader.state);
						return;
					}
					detachFromLeader(true);
				}
				return;
			}
		}
		if (state != 10) {
			if (mode2 == 2) {
				// The group moves on only when every child has reached state 10.
				if (this.characterIndex == 3 && state == 9 && this.children != null && this.children.size() > 0) {
					boolean allReady = true;
					int i = 0;
					while (i < this.children.size()) {
						Unit child = (Unit)this.children.elementAt(i);
						if (child.state != 10) {
							allReady = false;
						}
						i += 1;
					}
					if (allReady) {
						Tile gate = ((Facility)map.facilities[145].firstElement()).cell;
						handleMode(0);
						queueToggle(20, true);
						appendPath(game.tileToPoint(gate.x, gate.y), 0);
						queueWait(1);
						playEffect(new int[]{71});
						queueWait(11);
						// harvest_tier and harvest_index are local copies. The card itself is not
						// written here; they only cap the amounts queued.
						Card card = game.cards[game.save.values[42]];
						int harvest_tier = card.level;
						int harvest_index = card.progress;
						// Entries for children with mode2 0 stay 0.
						int[] costs = new int[this.children.size()];
						i = 0;
						while (i < this.children.size()) {
							Unit child = (Unit)this.children.elementAt(i);
							if (child.mode2 != 0) {
								costs[i] = child.stats[2];
							}
							i += 1;
						}
						int index_1 = game.pickIndex(costs);
						i = 0;
						while (i < this.children.size()) {
							Unit child = (Unit)this.children.elementAt(i);
							if (child.mode2 != 0) {
								if (i != 0) {
									queueToggle(22, true);
								}
								boolean is_main = false;
								if (index_1 == i || child.bonus > 0) {
									is_main = true;
								}
								// Example: a roll of 7 with atk 50 and stats[2] 80 gives cap 40,
								// so 7 + 2 = 9 with remainder 0. If the child is main, 9 becomes
								// 13, and doubled that is 26.
								int multiplier = 7 + GameState.random(2);
								int atk = child.stats[0];
								int cap = atk * child.stats[2] / 100;
								int num_1 = multiplier + cap / 20;
								int rem = cap % 20;
								// The remainder turns into a chance of one extra, rem in 20.
								if (GameState.random(20) < rem) {
									num_1 += 1;
								}
								if (is_main) {
									num_1 = num_1 * 150 / 100;
								}
								num_1 *= 2;
								if (harvest_tier != -1) {
									if (harvest_tier + 1 < card.levelIds.length) {
										// The amount is capped one below the next tier's
										// threshold. That keeps harvest_index short of it, so one
										// child advances at most one tier.
										num_1 = GameState.min(num_1, game.levels[card.levelIds[harvest_tier + 1]].value * card.rate / 100 - harvest_index - 1);
									}
									harvest_index += num_1;
									int required = game.levels[card.levelIds[harvest_tier]].value * card.rate / 100;
									if (required <= harvest_index) {
										harvest_tier += 1;
										// Passing the last tier sets -1, which stops all further
										// capping.
										if (harvest_tier >= card.levelIds.length) {
											harvest_tier = -1;
										}
									}
								}
								queueBlock(game.save.values[42], num_1, i, is_main);
							}
							i += 1;
						}
						queueBlock(game.save.values[42], 0, -1, false);
						queueToggle(40, true);
					}
				}
			} else {
				// The flag is set once 07:00 is reached and is never cleared in this method.
				if (!Bits.has(flags, 8) && 25200 <= time) {
					flags |= 8;
				}
				// Under flag 128, an idle unit drops everything unless its target is the attacker
				// or a building of type 57.
				if (hasFlag(128) && state == 0 && target != attacker) {
					boolean can_target_handedness = false;
					if (target != null) {
						Building building = target.building;
						if (building.typeId == 57) {
							can_target_handedness = true;
						}
					}
					if (!can_target_handedness) {
						stopUnit();
						clearQueue();
						direction = -1;
						cancelAction(true);
					}
				}
				if (carriedItem != null && 7 <= hour && state == 0 && target != carriedItem) {
					if (hasFlag(260)) {
						carriedItem = null;
					}
					stopUnit();
					clearQueue();
					direction = -1;
				}
				// planRoute runs only for an idle unit (state 0 or 7) with an empty queue and
				// a direction. The code below runs when it returns false or when it is never
				// tried.
				if (state != 0 && state != 7 || queue.size() != 0 || direction == -1 || !planRoute()) {
					if (state == 3) {
						if (target == null) {
							resetMove();
							return;
						}
						layerIndex += 1;
						frameCount += 1;
					}
					if (queue.size() <= 0) {
						boolean can_enter = false;
						if (mode2 == 1) {
							if (state == 12) {
								if (age >= 45) {
									Facility load_location = game.stages[1].findFacility(137, 1);
									handleMode(0);
									if (attacker == null || load_location == null) {
										showDustEffect();
									} else {
										target = load_location;
										enterMap(map, target.cell.floor, target.cell.x, target.cell.y, 0);
										if (GameState.random(2) == 0) {
											playEffect(new int[]{9, 0, 20, 20});
										}
										refreshSprite();
										queueStep((int)posX - 22, (int)posY - 11, 0);
									}
								}
							} else if (state != 0 && state != 7) {
								if (state == 4) {
									if (target != null && target != attacker) {
										target = attacker;
									}
									if (attacker == null) {
										handleMode(19);
									} else {
										layerIndex += 1;
										frameCount += 1;
										int required = attacker.building.useTime;
										// Finishes when layerIndex equals useTime, then retries on
										// multiples of 30 beyond it. With useTime 100, that is
										// 100, then 120, 150, 180.
										boolean useFinished = layerIndex == required || layerIndex > required && layerIndex % 30 == 0;
										if (useFinished) {
											can_enter = false;
											if (hasFlag(4096)) {
												boolean readyToLeave = false;
												// A leave time after noon counts as reached once the
												// clock passes it or has wrapped to before 08:00. An
												// earlier leave time counts only while the clock is
												// between it and 10:00.
												if (43200 < animTimer) {
													if (animTimer <= time || time < 28800) {
														readyToLeave = true;
													}
												} else if (animTimer <= time && time < 36000) {
													readyToLeave = true;
												}
												if (hasFlag(128) || carriedItem != null && 7 <= hour) {
													flags = Bits.clear(flags, 4096);
													readyToLeave = false;
												}
												can_enter = readyToLeave;
											}
											if (can_enter) {
												int[] barracks_loc = game.tileToScreen(attacker.cell.x, attacker.cell.y);
												int[] spawn_point = attacker.building.seats[1];
												if (attacker.building.options[0] != 0) {
													handleMode(0);
													queueWalkTo(barracks_loc[0] + spawn_point[2], barracks_loc[1] + spawn_point[3], 0, true);
												}
												queueWait(4);
												queueGuard(2);
												queueToggle(10, true);
												queueGuard(1);
												queueWait(5);
												// The next leave time is 2 to 3 hours ahead, wrapped
												// to the day. Example: 82800 + 7200 = 90000, which
												// becomes 3600.
												energy = (time + 7200 + GameState.random(3600)) % 86400;
											} else {
												selectTarget();
											}
										}
									}
								} else if (state == 19) {
									if (hasFlag(128)) {
										if (game.save.values[45] == 3) {
											layerIndex += 1;
											// Runs on ticks 10, 70, 130 and so on.
											if (layerIndex % 60 == 10) {
												clearTarget();
											}
										}
									} else if (map.mode == 1) {
										clearTarget();
									} else {
										layerIndex += 1;
										if (layerIndex % 60 == 10) {
											Facility barracks_ref = chooseSlot();
											if (barracks_ref != null && !barracks_ref.isFull() && barracks_ref.occupant == -1) {
												// Joining a facility drops a pending order slot of
												// 35.
												if (orderSlot == 35) {
													orderSlot = -1;
												}
												attacker = barracks_ref;
												barracks_ref.visitors.addElement(this);
												barracks_ref.idle = false;
												barracks_ref.timer = 0;
												cancelAction(true);
												barracks_ref.listener.onChanged(barracks_ref);
											}
										}
										// Waiting is re-queued on ticks 20, 140, 260 and so on
										// while no facility is found.
										if (layerIndex % 120 == 20 && attacker == null) {
											queueActionAt(35, 40);
										}
										if (attacker == null && layerIndex % 60 == 10 && queue.size() == 0) {
											Tile current_cell = map.cellAt(facing, (float)((int)posX), (float)((int)posY));
											if (current_cell == null || (!current_cell.isOpen() && facing != map.floors.length - 1) || current_cell.getZone() != 1) {
												MapLayer layer_tiles = map.floors[facing];
												Vector candidate_tiles = new Vector();
												Vector valid_tiles = new Vector();
												Vector free_tiles = new Vector();
												Vector all_tiles = new Vector();
												for (int y = 0; y < layer_tiles.objects.length; y += 1) {
													for (int x = 0; x < layer_tiles.objects[y].length; x += 1) {
														Tile check_cell = layer_tiles.objects[y][x];
														// Occupied cells are skipped. On the top floor,
														// closed cells are accepted.
														if (check_cell != null && (check_cell.isOpen() || facing == map.floors.length - 1) && !check_cell.isOccupied()) {
															if (check_cell.getType() == 26) {
																valid_tiles.addElement(check_cell);
															} else if (check_cell.getZone() == 1) {
																candidate_tiles.addElement(check_cell);
															} else if (check_cell.hasFlag(65536)) {
																free_tiles.addElement(check_cell);
															} else {
																all_tiles.addElement(check_cell);
															}
														}
													}
												}
												// Zone 1 cells win, then type 26, then flag 65536,
												// then any other free cell.
												if (candidate_tiles.size() != 0) {
													valid_tiles = candidate_tiles;
												}
												if (valid_tiles.size() == 0) {
													valid_tiles = free_tiles;
												}
												if (valid_tiles.size() == 0) {
													valid_tiles = all_tiles;
												}
												if (valid_tiles.size() > 0) {
													Tile chosen = (Tile)valid_tiles.elementAt(GameState.random(valid_tiles.size()));
													queueWait(0);
													queueStep(chosen.getIndex(), 0, 0);
												}
											}
										}
										// Every 200 ticks the unit drifts to a neighbour ranked no
										// worse than its own cell. Ranks are zone 1 = 0, type 26 =
										// 1, flag 65536 = 2, others = 3. Type 26 is tested first
										// here, so a type 26 cell in zone 1 ranks 1.
										if (attacker == null && layerIndex >= 200 && layerIndex % 200 == 0 && queue.size() == 0
												&& map.cellAt(facing, (float)((int)posX), (float)((int)posY)) != null) {
											Vector valid_adjacent = new Vector();
											Tile tile = map.cellAt(facing, (float)((int)posX), (float)((int)posY));
											int priority = 0;
											if (tile.getType() == 26) {
												priority = 1;
											} else if (tile.getZone() == 1) {
												priority = 0;
											} else if (tile.hasFlag(65536)) {
												priority = 2;
											} else {
												priority = 3;
											}
											for (int ni = 0; ni < GameState.neighborOffsets.length; ni += 1) {
												int nx = tile.x + GameState.neighborOffsets[ni][0];
												int ny = tile.y + GameState.neighborOffsets[ni][1];
												if (map.isInside(facing, nx, ny)) {
													Tile nb_tile = map.floors[facing].objects[ny][nx];
													if (nb_tile == null) {
														continue;
													}
													int nb_priority = 0;
													if (nb_tile.getType() == 26) {
														nb_priority = 1;
													} else if (nb_tile.getZone() == 1) {
														nb_priority = 0;
													} else if (nb_tile.hasFlag(65536)) {
														nb_priority = 2;
													} else {
														nb_priority = 3;
													}
													if (priority >= nb_priority) {
														valid_adjacent.addElement(nb_tile);
													}
												}
											}
											if (valid_adjacent.size() > 0) {
												Tile chosen = (Tile)valid_adjacent.elementAt(GameState.random(valid_adjacent.size()));
												queueWait(0);
												queueStep(chosen.getIndex(), 0, 0);
											}
										}
									}
								} else if (state == 5) {
									if (target != null && target != attacker) {
										target = attacker;
									}
									if (attacker == null) {
										handleMode(19);
									} else {
										layerIndex += 1;
										// The second clause covers a leave time that wrapped past
										// midnight, which makes it smaller than animTimer.
										if ((animTimer < energy && energy <= time || time < animTimer && energy <= time) || carriedItem != null && 7 <= hour) {
											int[] exit_loc = game.tileToScreen(attacker.cell.x, attacker.cell.y);
											int[] passage = attacker.building.seats[0];
											queueWait(4);
											queueGuard(2);
											queueToggle(20, true);
											if (attacker.building.options[0] != 0) {
												queueWait(0);
												queueWalkTo(exit_loc[0] + passage[2], exit_loc[1] + passage[3], 0, false);
											}
											queueGuard(0);
											queueWait(4);
											flags = Bits.clear(flags, 4096);
										}
									}
								} else if (state == 3) {
									if (target == null) {
										resetMove();
									} else if (mode2 == 1) {
										handleAction();
									}
								} else if (state == 13) {
									Stage city_loc = game.stages[0];
									int[] shape = city_loc.markers[1];
									int center_y = GameState.screenY(shape[1], shape[2]) - Stage.floorHeight(shape[0]);
									int stage_y = city_loc.getOffset()[1] + center_y;
									int own_y = (int)posY - Stage.floorHeight(facing) + map.getOffset()[1];
									if (own_y < stage_y + 110) {
										int tile_row = map.toTile((int)posX, (int)posY)[1];
										int tile_col = map.origin[1];
										// Example: a row difference of 8 gives 48 + 40 = 88, plus
										// the random term.
										int dist = (tile_row - tile_col) * 6 + GameState.random(1) + (tile_row - tile_col) / 4 * 20;
										queueToggle(dist, false);
										// Only the results 0, 1 and 2 queue an extra delayed
										// action.
										int special_event = GameState.random(6);
										if (special_event == 0) {
											queueActionDelayed(17, 20, dist - 10 + GameState.random(40));
										}
										if (special_event == 1) {
											queueActionDelayed(18, 20, dist - 10 + GameState.random(40));
										}
										if (special_event == 2) {
											dist -= 10;
											queueActionDelayed(9, 20, dist + GameState.random(40));
										}
										Facility landing_pad = map.findFacility(137, 1);
										if (landing_pad != null) {
											Tile cell_3 = landing_pad.cell;
											// The step is 22 or 44 pixels across and half of that
											// down. It backs off by 22 while the landing cell's x
											// is 5 or more. Example: a difference of 3 gives 44,
											// then 22, then 0.
											int offset = ((tile_row - tile_col) % 2) * 22;
											offset += 22;
											if (map.cellAt(facing, (float)((int)posX + offset), (float)((int)posY + offset / 2)).x >= 5) {
												offset -= 22;
												if (map.cellAt(facing, (float)((int)posX + offset), (float)((int)posY + offset / 2)).x >= 5) {
													offset -= 22;
												}
											}
											queueWait(0);
											queueStep((int)posX + offset, offset / 2 + (int)posY, 0);
											queueSpecial(5, cell_3.x + 1, cell_3.y - 1, 0, -1);
										}
									}
								} else if (state == 17) {
									Unit rider = null;
									// No break here, so the last unit with a matching group
									// becomes the rider.
									for (int i = 0; i < map.units[2].size(); i += 1) {
										Unit candidate = (Unit)map.units[2].elementAt(i);
										if (candidate.group == group) {
											rider = candidate;
										}
									}
									if (rider != null && rider.queue.size() == 0) {
										host = rider;
										// Any children the rider had before are replaced.
										rider.children = new Vector();
										rider.children.addElement(this);
										facing2 = 1;
										queueToggle(10, true);
										playEffect(new int[]{66});
										queueJump(512);
										queueWait(16);
										queueHeal(facing + 1);
										refreshSprite();
										queueJump(1024);
										queueToggle(5, true);
										playEffect(new int[]{58, 1});
										queueToggle(40, true);
										queueActionAt(27, 20);
										queueToggle(2000, true);
										rider.queueToggle(60, false);
										rider.sendUse(rider.facing + 1);
										rider.queueToggle(5, false);
										rider.queueWait(0);
										rider.queueToggle(5, false);
										rider.queueWait(0);
										rider.queueStep((int)rider.posX - 330, (int)rider.posY + 165, 0);
										rider.finishMove();
									}
								}
							} else {
								if (!selectTarget()) {
									cancelAction(true);
								}
							}
						} else if (mode2 == 0 && state != 6) {
							if (state == 12) {
								if (age >= 52) {
									handleMode(6);
								}
							} else if (state != 0 && state != 7) {
								if (state == 2) {
									// Fires only when at least one unit is using the anchor in
									// state 3 and no unit carries it or heads to it in another
									// state.
									if (anchor.building.typeId == 143 && game.save.values[45] == 3) {
										boolean queue_ready = true;
										int total_count = 0;
										int i = 0;
										while (i < map.units[1].size()) {
											Unit monster = (Unit)map.units[1].elementAt(i);
											if (monster.carriedItem == anchor) {
												queue_ready = false;
											} else if (monster.target == anchor) {
												if (monster.state == 3) {
													total_count += 1;
												} else {
													queue_ready = false;
												}
											}
											i += 1;
										}
										if (queue_ready && total_count > 0) {
											queueActionAt(19, 20);
											queueToggle(25, true);
											playEffect(new int[]{32});
											// The event starts only once.
											if (game.hasEvent(223) == false) {
												game.startEvent(223, game.cards[game.save.values[42]].id, null);
											}
										} else if (queue_ready) {
											// Nobody waits or heads here: the staff is free to
											// go ashore and receive the travellers (selectTarget).
											clearQueue();
											stopUnit();
											direction = -1;
											handleMode(0);
										} else {
											queueToggle(GameState.random(30) + 10, true);
										}
									}
								} else if (state == 8) {
									int[] camera_center = map.toTile((int)posX, (int)posY);
									Tile tile = map.floors[facing].objects[camera_center[1]][camera_center[0]];
									Tile entrance = ((Facility)map.facilities[147].firstElement()).cell;
									if (tile == entrance) {
										Unit follower = null;
										// The first unit with state 9 is the follower.
										for (int i = 0; i < map.units[2].size(); i += 1) {
											Unit candidate = (Unit)map.units[2].elementAt(i);
											if (candidate.state == 9) {
												follower = candidate;
												break;
											}
										}
										if (follower != null) {
											follower.children = new Vector();
											follower.children.addElement(this);
											host = follower;
											queueStep((int)posX + 8, (int)posY - 4, 0);
											queueIdle(3);
											queueToggle(1, true);
											queueIdle(2);
											queueToggle(10, true);
											for (int i = 0; i < this.children.size(); i += 1) {
												Unit companion = (Unit)this.children.elementAt(i);
												companion.flags = Bits.clear(companion.flags, 64);
												companion.host = follower;
												follower.children.addElement(companion);
												companion.queueToggle(i + 15, true);
												companion.queueWait(0);
												companion.queueStep((int)follower.posX - 4, (int)follower.posY - 2, 0);
												companion.queueWait(10);
											}
											Unit last_companion = (Unit)follower.children.lastElement();
											int dx = (int)(follower.posX - 4.0F - last_companion.posX);
											int dy = (int)(follower.posY - 2.0F - last_companion.posY);
											// The wait is the last companion's travel time to the
											// meeting point, plus 1, plus one tick per child.
											queueToggle((int)(FastMath.sqrt(dx * dx + dy * dy) / last_companion.getMoveSpeed()) + 1 + this.children.size(), true);
											queueWait(0);
											queueStep((int)posX, (int)posY, 0);
											queueStep((int)follower.posX - 4, (int)follower.posY - 2, 0);
											queueWait(10);
											refreshSprite();
										}
										return;
									}
									// walk down the column until blocked or at the entrance
									Tile last_free;
									Tile next_cell;
									// Walks down rows (y + 1) and stops at the entrance, an
									// obstacle or a missing cell.
									for (last_free = tile; last_free != entrance && game.getObstacle(map, facing, last_free.x, last_free.y + 1, 0) == 0; last_free = next_cell) {
										next_cell = map.floors[facing].objects[last_free.y + 1][last_free.x];
										if (next_cell == null) {
											break;
										}
									}
									if (last_free != tile) {
										int steps = last_free.y - tile.y;
										tileKind = last_free.getType();
										tileX = last_free.x;
										tileY2 = last_free.y;
										handleMode(0);
										// One row is 22 pixels left and 11 down. Three rows give
										// -66 and +33. Companions shift by the same amount.
										queueStep((int)posX - steps * 22, (int)posY + steps * 11, 0);
										queueIdle(1);
										queueWait(8);
										for (int i = 0; i < this.children.size(); i += 1) {
											Unit companion = (Unit)this.children.elementAt(i);
											companion.queueStep((int)companion.posX - steps * 22, (int)companion.posY + steps * 11, 0);
											companion.queueIdle(1);
										}
									}
									return;
								}
							} else {
								selectTarget();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Flag 512 skips the floor tests. Floors above save value 37 are hidden. On lower floors with
	 * map.mode 0, a cell with flag bit 1 clear hides the unit.
	 */
	public final boolean isVisible() {
		boolean visible = false;
		if (!hasFlag(512)) {
			if (game.save.values[37] < facing) {
				return visible;
			}
			int[] tile = map.toTile((int)posX, (int)posY);
			if (!map.isInside(facing, tile[0], tile[1])) {
				return visible;
			}
			if (facing < game.save.values[37]) {
				Tile cell = map.floors[facing].objects[tile[1]][tile[0]];
				if (map.mode == 0 && cell != null && (cell.flags & 1) == 0) {
					return visible;
				}
			}
		}
		// In states 2, 4 and 3, visibility follows the used building's attribute 4, and a missing
		// building counts as visible. Elsewhere, states 1 and 18 are hidden. State 10 is hidden
		// without a host or when the host's character type is 3 or 9.
		if (state != 2 && state != 4 && state != 3) {
			if (state == 10) {
				if (host == null) {
					return visible;
				}
				Character character = host.character();
				if (character.typeId == 3 || character.typeId == 9) {
					return visible;
				}
			}
			if (state != 1 && state != 18) {
				visible = true;
			}
		} else {
			Building building = null;
			if (state == 2 && anchor != null) {
				building = anchor.building;
			}
			if (state == 4 && attacker != null) {
				building = attacker.building;
			}
			if (state == 3 && target != null) {
				building = target.building;
			}
			visible = building == null ? true : building.hasAttr(4);
		}
		return visible;
	}

	public final void finishMove() {
		playEffect(new int[]{6});
	}

    private static GameState gs;
    public int variant;
    public int serial;
    public int delay;
    public int speed;
    public int stepCount;

    public final void clearTarget()
    {
        // A unit in state 17 is left exactly as it is.
        if(state != 17)
        {
            clearQueue();
            // It leaves the attacker's member list while attacker still points at it; after the
            // null below it could no longer be reached.
            if(attacker != null)
                attacker.members.removeElement(this);
            // Its stay room is free to be booked again (order 55).
            if(attacker != null && attacker == occupiedNode)
                attacker.vacant = true;
            direction = -1;
            stopUnit();
            attacker = null;
            target = null;
            flags = kairo.android.util.Bits.clear(flags, 16);
            freezeTimer = 0;
            queueWait(0);
            if(map.mode == 1)
            {
                // elementAt throws on an empty Vector whatever the index, so facilities[139] must hold
                // at least one facility in mode 1.
                int i = GameState.random(map.facilities[139].size());
                Facility facility = (Facility) map.facilities[139].elementAt(i);
                queueCommand(facility.cell.mapIndex(), 0, 0);
                finishMove();
            } else
            {
                if(group != -1)
                {
                    // firstElement throws on an empty Vector, so facilities[57] must not be empty when
                    // the unit has a group.
                    Facility facility = (Facility) map.facilities[57].firstElement();
                    enterMap(map, facility.cell.mapId, facility.cell.x, facility.cell.y, 0);
                } else
                {
                    Tile cell = map.findCell(123, 0);
                    if(cell == null)
                        finishMove();
                    else
                        enterMap(map, cell.mapId, cell.x, cell.y, 0);
                }
                if(character().hasFlag(256) && !hasFlag(4))
                {
                    int i = -1;
                    // vars[8] is set before showDialog, so it holds characterIndex while the dialog is
                    // shown.
                    gs.vars.values[8] = characterIndex;
                    if(gs.vars.ints[45] == 3)
                        i = actionState < 2 ? 202 : 203;
                    else
                    if(i == -1)
                        i = 194;
                    gs.showDialog(i, null, null);
                    gs.vars.values[72] = gs.vars.values[1] + 1;
                }
            }
            // Bit 4 is set only after the hasFlag(4) test above, so that test sees the value from
            // before this call.
            flags |= 4;
            if(leader != null)
                detachFromLeader(true);
            if(children != null && children.size() > 0)
                clearChildren();
        }
    }

    /**
     * Every link is read from gs.stages and gs.units, so both must be fully filled first; -1 means
     * no link. counters is set to null at the end, so a second call fails on counters.length.
     */
    public final void resolveLinks()
    {
        anchor = null;
        attacker = null;
        target = null;
        reserve = null;
        carriedItem = null;
        host = null;
        leader = null;
        children = new Vector();
        if(idA != -1)
            anchor = (Facility) gs.stages[idA].nodes.elementAt(indexA);
        if(idZ != -1)
            attacker = (Facility) gs.stages[idZ].nodes.elementAt(indexZ);
        if(dropSlot != -1)
            target = (Facility) gs.stages[dropSlot].nodes.elementAt(dropAmount);
        if(extraSlot != -1)
            reserve = (Facility) gs.stages[extraSlot].nodes.elementAt(extraAmount);
        // carriedItem always comes from stage 0; only its index is stored.
        if(idOrigin != -1)
            carriedItem = (Facility) gs.stages[0].nodes.elementAt(idOrigin);
        if(fireTimer != -1)
            host = (Unit) gs.units.elementAt(fireTimer);
        if(idLinked != -1)
            leader = (Unit) gs.units.elementAt(idLinked);
        for(int i = 0; i < counters.length; i++)
            if(counters[i] != -1)
                children.addElement(gs.units.elementAt(counters[i]));

        counters = null;
    }

    /**
     * A unit with no map or no action only has its action fields reset. Otherwise, other units on
     * layers[1] on the same floor and with no slot, whose next order is type 12 and not two long,
     * have order[2] set when they stand on this unit's facility or tile.
     */
    public final void stopUnit()
    {
        if(map == null || actionType == -1 || tileX == -1 || tileY2 == -1)
        {
            actionType = -1;
            actionTime = -1;
            tileX = -1;
            tileY2 = -1;
            defense = -1;
            agility = -1;
            slot = -1;
            cellId = -1;
            return;
        }
        // Cells are indexed row first: [y][x].
        Tile[][] cells = map.floors[facing].objects;
        if(cells[tileY2][tileX] != null)
        {
            Facility facility = cells[tileY2][tileX].getFacility();
            for(int i = 0; i < map.units[1].size(); i++)
            {
                Unit other = (Unit) map.units[1].elementAt(i);
                if(other == this || other.actionType == -1 || other.slot != -1 || other.facing != facing)
                    continue;
                int order[] = other.peekOrder();
                if(order != null && order[0] == 12 && order.length != 2)
                {
                    if(cells[other.tileY2][other.tileX] != null)
                    {
                        Facility otherFacility = cells[other.tileY2][other.tileX].getFacility();
                        // same facility, or the same tile
                        boolean flag = facility != null && facility == otherFacility
                                || other.tileX == tileX && other.tileY2 == tileY2;
                        if(flag)
                            order[2] = other.agility + 1;
                    }
                }
            }

        }
        actionType = -1;
        actionTime = -1;
        tileX = -1;
        tileY2 = -1;
        defense = -1;
        agility = -1;
        slot = -1;
        cellId = -1;
    }

    public final void dispatch()
    {
        if(group == -1 || mode2 == 2)
            return;
        Character character = character();
        for(int i = 0; i < map.nodes.size(); i++)
        {
            Facility facility = (Facility) map.nodes.elementAt(i);
            if(facility.group == group)
            {
                facility.group = -1;
                facility.container.remove(facility);
            }
        }

        // group is still set here; it is reset only at the end, so each group is handled once.
        Investment building = gs.investments[group];
        gs.vars.values[8] = character.value;
        gs.activeCharacter = character.index;
        // Success needs armor2 to reach the character's required level; success sets building
        // status 3 and failure sets status 1.
        if(armor2 >= character.requiredLevel())
        {
            if(character.hasFlag(512))
                gs.characters[character.index].joined = true;
            gs.showEvent(building.successEvent, true, null, null, 0);
            building.setStatus(3);
        } else
        {
            gs.showEvent(building.failEvent, true, null, null, 0);
            building.setStatus(1);
            if(character.hasFlag(512) && character.tier < 4 && !gs.hasEvent(208))
                gs.showDialog(208, null, null);
        }
        group = -1;
    }

    public final int evaluateMove()
    {
        // The result is the floor's base cost plus adjustments for the cell under posX/posY; a
        // null cell returns the base alone.
        int i = Stage.baseCost(facing);
        map.touch((int) posX, (int) posY);
        Tile cell = map.cellAt(facing, posX, posY, false);
        if(cell == null)
            return i;
        boolean flag1 = false;
        int j = cell.typeId();
        if(cell == null)
            return i;
        if(j == 0)
        {
            // an empty cell may sit on top of a slope on the floor below
            Tile lower = map.cellAt(facing - 1, posX, posY, false);
            switch(lower == null ? 0 : lower.typeId())
            {
            case 116:
            case 117:
            case 124:
                // The cost is computed from the lower cell, 30 below the base.
                i -= 30;
                flag1 = true;
                cell = lower;
                break;
            }
        }
        int k = cell.typeId();
        if(!cell.isBlocked())
        {
            if(k == 116)
            {
                Facility facility = cell.getFacility();
                int dx = cell.x - facility.footprint[0][0].x;
                int dy = cell.y - facility.footprint[0][0].y;
                int world[] = gs.toWorld(cell.x, cell.y);
                int cellGrid[] = gs.toGrid(world[0], world[1]);
                int cellGx = cellGrid[0];
                int cellGy = cellGrid[1];
                int posGrid[] = gs.toGrid((int) posX, (int) posY);
                int posGx = posGrid[0];
                int posGy = posGrid[1];
                // dx and dy are the cell's offset inside the facility footprint, so each part of a
                // multi-cell ramp adds a different amount.
                if(dx == 1 && dy == 0)
                    i += 15;
                else
                if(dx == 1 && dy == 1)
                    i += ((cellGy - posGy + 11) * 15) / 21;
                else
                if(dx == 0 && dy == 0)
                {
                    // posGx - cellGx = 22 gives offset 44, adding 30; 66 gives offset 0, adding
                    // 15.
                    int offset = 44 - (posGx - cellGx - 22);
                    i += (offset * 15) / 44 + 15;
                } else
                if(dx == 2 && dy == 0)
                {
                    int offset = posGx - cellGx - 22;
                    i += (offset * 15) / 44 + 15;
                }
            } else
            if(k == 117)
            {
                // The unit is on the higher of two different floors fromLane and pathEndX and did
                // not arrive through the lower-cell step; the end parts of the ramp then add 15
                // less than an unbounded ramp would.
                if(!flag1 && ((fromLane < pathEndX && pathEndX == facing) || (fromLane > pathEndX && fromLane == facing)))
                {
                    Facility facility = cell.getFacility();
                    int dx = cell.x - facility.footprint[0][0].x;
                    int dy = cell.y - facility.footprint[0][0].y;
                    int world[] = gs.toWorld(cell.x, cell.y);
                    int cellGx = gs.toGrid(world[0], world[1])[0];
                    int posGx = gs.toGrid((int) posX, (int) posY)[0];
                    if(dx == 0 && dy == 0)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        i += (offset * 15) / 44 - 15;
                    } else
                    if(dx == 2 && dy == 0)
                    {
                        int offset = posGx - cellGx - 22;
                        i += (offset * 15) / 44 - 15;
                    }
                } else
                {
                    Facility facility = cell.getFacility();
                    int dx = cell.x - facility.footprint[0][0].x;
                    int dy = cell.y - facility.footprint[0][0].y;
                    int world[] = gs.toWorld(cell.x, cell.y);
                    int cellGx = gs.toGrid(world[0], world[1])[0];
                    int posGx = gs.toGrid((int) posX, (int) posY)[0];
                    if(dx == 1 && (dy == 0 || dy == 1))
                        i += 15;
                    else
                    if(dx == 0 && dy == 1)
                    {
                        int offset = posGx - cellGx - 22;
                        // j is reused as a scratch value here; branching uses k.
                        j = (offset * 15) / 44;
                        i += j;
                    } else
                    if(dx == 2 && dy == 1)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        j = (offset * 15) / 44;
                        i += j;
                    } else
                    if(dx == 0 && dy == 0)
                    {
                        int offset = 44 - (posGx - cellGx - 22);
                        i += (offset * 15) / 44 + 15;
                    } else
                    if(dx == 2 && dy == 0)
                    {
                        int offset = posGx - cellGx - 22;
                        i += (offset * 15) / 44 + 15;
                    }
                }
            } else
            if(k == 124)
            {
                Facility facility = cell.getFacility();
                if(facility != null)
                {
                    int world[] = gs.toWorld(facility.cell.x, facility.cell.y);
                    // For a height difference of 0 this subtracts 9 * 30 / 42 - 2 = 4; for 33 it
                    // subtracts 42 * 30 / 42 - 2 = 28.
                    i -= ((GameState.heightAt(world[0], world[1]) - GameState.heightAt((int) posX, (int) posY) + 9) * 30) / 42 - 2;
                }
            }
            // A blocked cell adds no move cost, but the -30 from the lower-cell step still
            // applies.
            i += cell.getBuilding().moveCost;
        }
        return i;
    }

    public final void invalidate()
    {
        direction = -1;
    }

    public final void detachFromLeader()
    {
        detachFromLeader(true);
    }

    public final void clearChildren()
    {
        if(children != null && children.size() > 0)
        {
            // The list is swapped out first, so the loop walks a Vector that is no longer
            // reachable as children.
            Vector oldChildren = children;
            children = new Vector();
            for(int i = 0; i < oldChildren.size(); i++)
            {
                Unit child = (Unit) oldChildren.elementAt(i);
                child.detachFromLeader(false);
            }

            oldChildren.removeAllElements();
        }
        // pathCache is cleared even when there were no children.
        pathCache = null;
    }

    public final void release()
    {
        // It detaches while its links are still set; they are cleared below.
        if(leader != null)
            detachFromLeader(true);
        map = null;
        lastTile = null;
        attacker = null;
        anchor = null;
        target = null;
        reserve = null;
        pathCache = null;
        leader = null;
        host = null;
        // Vectors are emptied before being dropped, so any other holder of the same Vector sees it
        // empty.
        if(children != null)
            children.removeAllElements();
        children = null;
        if(attackers != null)
            attackers.removeAllElements();
        attackers = null;
        if(queue != null)
            queue.removeAllElements();
        queue = null;
        cacheTable = null;
        currentTile = null;
        costTable = null;
        carriedItem = null;
    }

    public final void scheduleStart()
    {
        if(gs.isNight())
        {
            flags |= 4096;
            // a minute of the day between 23:00 and 00:59, scaled by 60
            animTimer = (GameState.random(120) + 1380) % 1440 * 60;
        }
    }

    public final boolean isBusy()
    {
        boolean flag = false;
        Tile cell = map.cellAt(facing, posX, posY);
        if(cell != null)
        {
            int i = cell.typeId();
            // A null cell counts as not busy.
            if(i == 123 || i == 124 || i == 137 || i == 125)
                flag = true;
        }
        return flag;
    }

	/**
	 * Sets the goal that planRoute walks to: a cell (floor, column, row) on stage. Mode 0 also
	 * asks that the goal cell still holds the item it holds now.
	 */
	private void enterMap(Stage stage, int floor, int column, int row, int mode) {
		mapId = stage.id;
		tileX2 = floor;
		goalColumn = column;
		blockedSlot = row;
		direction = mode;
		Tile goal = stage.floors[floor].objects[row][column];
		currentTile = goal == null ? null : goal.getItem();
	}

	/** The goal's column (planRoute); tileY is the row of the tile the unit lines up at. */
	private int goalColumn;

	/** Queues a change of state (order 5) through handleMode, which restarts the state's counters. */
	private void queueWait(int state) {
		playEffect(new int[]{5, state, 1});
	}

	/** Orders queued from now on go in at index (-1: at the end of the queue). */
	private void setPathIndex(int index) {
		busy = index;
	}

	/** Draw depth of the unit: the layer it is drawn on. */
	private void setDepth(int depth) {
		layerIndex = depth;
	}

	/** Starts the frame timer: frames to run and the first frame. */
	private void startTimer(int frames, int frame) {
		frameCount = frames;
		animFrame = frame;
	}

	/** Gives the anchor back: the first facility of that type, with the stored price and liking. */
	private void restoreAnchor(int typeId, int price, int affinity) {
		anchor = map.findFacility(typeId, 0);
		stats[0] = price;
		stats[2] = affinity;
	}

	/** How much the unit likes the facility, from its character's affinity. */
	private int rateFacility(Facility facility, boolean strict) {
		return facility.affinity(character());
	}

	/** The effect the painter shows next over the unit (see the EFFECT_ codes), and its age. */
	public int effectKind;
	public int effectAge;
	public static final int EFFECT_MISS = 1, EFFECT_SMOKE = 2, EFFECT_BLAST = 3, EFFECT_FLASH = 4,
			EFFECT_DUST = 5;

	private void showEffect(int kind) {
		effectKind = kind;
		effectAge = 0;
	}

	private void showMissEffect() {
		showEffect(EFFECT_MISS);
	}

	private void showSmokeEffect() {
		showEffect(EFFECT_SMOKE);
	}

	private void showBlastEffect() {
		showEffect(EFFECT_BLAST);
	}

	private void showFlashEffect() {
		showEffect(EFFECT_FLASH);
	}

	private void showDustEffect() {
		showEffect(EFFECT_DUST);
	}

	/**
	 * Starts a use of the facility: the unit joins its occupants. Returns the price it noted
	 * (stats[0]), which order 56 books as the facility's revenue.
	 */
	private int beginUse(Facility facility) {
		if (facility == null) return 0;
		if (!facility.occupants.contains(this)) facility.occupants.addElement(this);
		return stats == null ? 0 : stats[0];
	}

	/** Ends a use of the facility: the unit leaves its occupants. Returns its liking (stats[2]). */
	private int endUse(Facility facility) {
		if (facility == null) return 0;
		facility.occupants.removeElement(this);
		return stats == null ? 0 : stats[2];
	}

	/** beginUse for this unit and, when shared, for its members too. */
	private void beginUseShared(Facility facility, boolean shared) {
		beginUse(facility);
		if (shared && children != null)
			for (int i = 0; i < children.size(); i++) ((Unit) children.elementAt(i)).beginUse(facility);
	}

	/** endUse for this unit and, when shared, for its members too. */
	private void endUseShared(Facility facility, boolean shared) {
		endUse(facility);
		if (shared && children != null)
			for (int i = 0; i < children.size(); i++) ((Unit) children.elementAt(i)).endUse(facility);
	}

	/**
	 * The last place taken in the line at a tile: the highest agility of the other units of that
	 * mode2 waiting there, or -1 when nobody has a place.
	 */
	private int countWaiting(int x, int y, int mode2) {
		int last = -1;
		Vector units = map.units[1];
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u != this && u.mode2 == mode2 && u.tileX == x && u.tileY2 == y && u.agility > last)
				last = u.agility;
		}
		return last;
	}

	/** A guest room (GameState.teams[0].nodes[0], as chooseSlot) that nobody holds and no other group has reserved, or null. */
	private Facility findFreeNode() {
		Vector nodes = game.teams[0].nodes[0];
		for (int i = 0; i < nodes.size(); i++) {
			Facility node = (Facility) nodes.elementAt(i);
			if (!node.isOccupied() && (node.reservedBy == -1 || node.reservedBy == group)) return node;
		}
		return null;
	}

	/** Queues a steer to the point (order 0); a negative step snaps the unit there. */
	private void appendPoint(int x, int y, int step) {
		queueMove(x, y, step);
	}

	/** As appendPoint. */
	private void queueStep(int x, int y, int step) {
		queueMove(x, y, step);
	}

	/** As appendPoint. */
	public final void queueCommand(int x, int y, int step) {
		queueMove(x, y, step);
	}

	/** Queues a route to the point (order 2). */
	private void queueCommand(int[] point, int d1, int d2) {
		queueWait(point, d1, d2);
	}

	/** Queues a steer to the point (order 0). */
	private void queueCommand(int[] point, int costRate) {
		queueMove(point, costRate);
	}

	/** Queues a wait of the given calls (order 7). */
	private void queueDelay(int calls) {
		queueToggle(calls, false);
	}

	/** Queues a wait of the given calls (order 7); holdAge keeps age at 0 meanwhile. */
	private void queueDelay(int calls, boolean holdAge) {
		queueToggle(calls, holdAge);
	}

	/** Queues a change of floor (order 30). */
	public final void addFloorChange(int floor) {
		queueTurn(floor);
	}

	/** Queues a route to the point (order 2). */
	private void queueStep(int[] point, int d1, int d2) {
		queueWait(point, d1, d2);
	}

	/** Queues a route to the point (order 2). */
	private void startPath(int[] point, int d1, int d2) {
		queueWait(point, d1, d2);
	}

	/** Queues a steer to the point (order 0). */
	private void appendPath(int[] point, int costRate) {
		queueMove(point, costRate);
	}

	/**
	 * Takes a hit of power at rate percent straight off the hit points (a unit that takes card
	 * damage directly). buildingType is the kind of building that hit.
	 */
	private void applyDamage(int buildingType, int power, int rate) {
		hitPoints = GameState.max(hitPoints - power * rate / 100, 0);
	}

	/**
	 * A unit is alive until it is released (release takes it off its stage) or its queue has come
	 * to order 6 (finishMove: the end of its way out), after which the board takes it off.
	 */
	public final boolean isAlive() {
		int[] order = peekOrder();
		return map != null && (order == null || order[0] != 6);
	}

	/** The painter the unit is drawn with: the secondary one in mode2 2, else the primary one. */
	public final Painter getSprite() {
		return mode2 == 2 ? game.secondaryPainter : game.primaryPainter;
	}

	// Members the board (app.game.BoardPainter) uses under its own names.

	/** costTable under the board's names: the draw entries layoutSprites fills. */
	public int[][] parts = costTable, hitRects = costTable;
	/** The rows of parts filled by the last layoutSprites (cooldown2), and the head point there
	 * (baseX, baseY) the marks over the unit are drawn from. */
	public int partCount, headX, headY;
	/** The offsets {dx, dy} of a kind 0 building's occupant mark, by the building's params[0]. */
	public static final int[][] indicatorOffsets = anchorOffsets;
	/** The character index (characterIndex; kind holds it too) and the unit's key in the draw queue
	 * (baseId). */
	public int typeId, depth;
	/** The order queue under the board's name. */
	public Vector orders;
	/** Minutes left per facility slot (GameState.slots) before the unit goes to that kind
	 * again; grabbing holds the same array. The board counts them down by the clock. */
	public int[] timers;
	/** Frames the unit stays marked as picked out (counted down in runAI). */
	public int selectTimer;
	/** The clock (GameState.getTime) noted for a unit in state 5 while the clock stood still. */
	public int timeStamp;
	/** How the guest came (the arrival's [1]): 1 is marked to leave at 8:00, 0 only on special days. */
	public int guestType;
	/** 1: the staff unit of a stall (building 143). */
	public int role;
	/** The units riding in this car. */
	public Vector passengers;

	private void laidOut() {
		partCount = cooldown2;
		headX = baseX;
		headY = baseY;
	}

	public final void buildActionIcons(int cursorX, int cursorY) {
		layoutSprites(cursorX, cursorY);
	}

	/** Laid out this frame (the board enables the units it lays out). */
	public final boolean isDrawable() {
		return enabled;
	}

	public final boolean canAct() {
		return isVisible();
	}

	public final boolean isTouchable() {
		return isVisible();
	}

	public final boolean hasStatus(int mask) {
		return hasFlag(mask);
	}

	public final int[] getBounds() {
		return getFrameRect();
	}

	/** The head order, as a floor change (67) reads it: {67, target floor, climbed}. */
	public final int[] getMotion() {
		return peekOrder();
	}

	public final int[] currentOrder() {
		return peekOrder();
	}

	/** How high the unit stands above its point (evaluateMove), under the board's names. */
	public final int getLift() {
		return evaluateMove();
	}

	public final int getElevation() {
		return evaluateMove();
	}

	public final int height() {
		return evaluateMove();
	}

	/** The unit's character. */
	public final Character profile() {
		return character();
	}

	public final void placeAt(float x, float y, int direction) {
		setTarget(x, y, direction);
	}

	/** Heads for the tile (column, row) in that move mode (5: the tile right of it). */
	public final void walkTo(int mode, int column, int row) {
		queueMove(mode, column, row, 0, 0);
	}

	public final void setAction(int mode) {
		handleMode(mode);
	}

	public final void stop() {
		stopUnit();
	}

	/** Drops the goal planRoute walks to. */
	public final void resetPath() {
		invalidate();
	}

	/** Leaves the room it is in: the use is cancelled and the unit looks for its next goal. */
	public final void leaveRoom() {
		resume();
	}

	public final void update() {
		syncFloor();
		runAI();
		// The place it is drawn at (x, y) follows where the tick moved it.
		smoothPosition();
		syncFloor();
	}

	public final void postUpdate() {
		syncFloor();
		clearOrders();
		syncFloor();
	}

	/** The floor and the purse as last synced: facing and floor hold the floor under two names (the
	 * board and the order queue use floor, the route planning facing), hitPoints and money what
	 * the guest has left to spend (spent by attackTarget, read by selectTarget); whichever
	 * changed is copied over. */
	private int syncedFloor, syncedMoney;

	private void syncFloor() {
		if (floor != syncedFloor) {
			facing = floor;
		} else if (facing != syncedFloor) {
			floor = facing;
		}
		syncedFloor = floor;
		if (hitPoints != syncedMoney) {
			money = hitPoints;
		} else if (money != syncedMoney) {
			hitPoints = money;
		}
		syncedMoney = money;
	}

	// A script queued on the unit: waypoints, waits and the car's moves, run by runQueue.

	public final void addWaypoint(int x, int y, int step) {
		queueCommand(x, y, step);
	}

	public final void addWait(int frames, boolean holdAge) {
		queueDelay(frames, holdAge);
	}

	/** Queues a change of state (order 5). */
	public final void addTurn(int state) {
		queueWait(state);
	}

	/** Queues a move of pileHeight to height, step pixels a frame (order 68). */
	public final void addGesture(int height, int step) {
		playEffect(new int[] {68, height, step});
	}

	/** Queues a turn to the direction (order 4). */
	public final void addFacing(int direction) {
		playEffect(new int[] {4, direction, 0});
	}

	/** Ends the script (order 6). */
	public final void startScript() {
		finishMove();
	}
}
