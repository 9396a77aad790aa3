package battle;

import core.GameState;
import data.Item;
import java.util.Vector;

import kairo.android.graphics.screen.Screen;
import kairo.android.ui.InputManager;
import kairo.android.util.Bits;

// A unit on the battle board.
public final class Unit {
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
	public Node anchor;
	public Node target;
	public Node reserve;
	public int actionState;
	public int energy;
	public int group;
	public boolean enabled;
	public int layerIndex;
	public Unit leader;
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
	public Vector queue;
	public int actionTime;
	public int actionType;
	public int tileX;
	private int collisionFlags;
	private int animTimer;
	private int anchorIndex;
	private int cooldown;
	private int frameCount;
	private int frameIndex;
	private int frameCount2;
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
	public int agility;
	public int slot;
	public int cellId;
	public int direction;
	public Item currentTile;
	public int[] bonusStats;
	public int cooldown2;
	public int cooldown3;
	public int ammo;
	public int baseX;
	public int baseY;
	public Node carriedItem;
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
	public int cooldown4;
	public int mode2;
	public float posX;
	public float posY;
	public int baseOffset;
	public int facing;
	public int facing2;
	public int age;
	public int flags;
	public int hitPoints;
	public int cooldown5;
	public int armor;
	public int freezeTimer;
	public int ammo2;
	public int combo;
	public int armor2;
	public int counter;
	public int cost;
	public int bonus2;
	public int armor3;
	public int recoilLimit;
	public int ammo3;
	public int buffTimer2;
	public Node attacker;
	private int cacheX = 0;
	private int cacheY = 0;
	private float[][] cacheTable = null;
	public int[][] costTable = new int[3][9];
	private int idleFlag = -1;
	private int[] pathBuf = new int[2];
	public Board map;
	private int lastDir;
	public int spawnIndex;
	public int spawnTile;
	private int busy;
	private int bonusMode;

	/**
	 * This constructor skips init and leaves map null, with -1 marking the direction, spawn, busy
	 * and bonus fields as unset.
	 */
	public Unit(Board mapRef) {
		game = GameState.getInstance();
		ui = InputManager.getInstance();
		map = null;
		lastDir = -1;
		spawnIndex = -1;
		spawnTile = -1;
		busy = -1;
		bonusMode = -1;
	}

	public Unit(Board mapRef, int i, int j) {
		game = GameState.getInstance();
		ui = InputManager.getInstance();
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

	private void resetMove() {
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
			Node node = target;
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
		Node node = tile.getNode();
		Item building = game.items[actionTime];
		Tile offset = node == null ? tile : node.tile;
		if(mode2 == 1 && building.slotCount > 1) {
			boolean used[] = new boolean[building.slotCount];
			// Marks slots held by other units on the same floor that work on the same node or
			// stand on the same cell. unit.slot indexes used, so it must stay below
			// building.slotCount.
			for(int i = 0; i < map.unitLists[1].size(); i++) {
				Unit unit = (Unit)map.unitLists[1].elementAt(i);
				if(unit == this || unit.actionType == -1 || unit.slot == -1 || unit.facing != facing) {
					continue;
				}
				Node other = grid[unit.tileY2][unit.tileX].getNode();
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
				effect.setPosition((float)pos[0], (float)pos[1], 2);
				effect.handleMode(15);
				effect.setDepth(offset.floor + 3);
				effect.queueToggle(20, false);
				effect.startTimer(90, 9);
				facing2 = 3;
				queueWait(17);
			} else
			{
				queueToggle(2, true);
				dispatch(slot);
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
			dispatch(slot);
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
		} else if(cooldown4 == 13) {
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
				Tile goal = (mapId == 0 ? game.boards[0] : game.boards[1]).floors[tileX2].cells[blockedSlot][tileY];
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
			Board board;
			if(mapId == 0) {
				board = game.boards[0];
			} else {
				board = game.boards[1];
			}
			int[] pos = map.screenToTile((int)posX, (int)posY);
			Tile current = board.floors[this.facing].cells[pos[1]][pos[0]];
			Tile goal = board.floors[tileX2].cells[blockedSlot][tileY];
			if(current != null && goal != null) {
				Tile dest;
				Route route;
				// On the same floor, the nearest reachable cell stands in for the goal, or the
				// goal itself if none is found. A direct route is used only if findPath succeeds
				// on that reach map.
				if(goal.floor == this.facing) {
					PathCell[][] reach = map.buildPathMap(this.facing, current.column, current.row);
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
							Node node = candidate.tile.getNode();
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
								Vector nodes = board.nodesByType[stairTypes[s]];
								for(int n = 0; n < nodes.size() && route == null; n++) {
									Node node = (Node)nodes.elementAt(n);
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
								} while(map.floors[this.facing].cells[y][x].getItemId() == 110);
								route = new Route(map.floors[this.facing].cells[y][x], 0, 0);
								goUp = true;
							} else {
								goUp = false;
							}
							goDown = false;
						} else if(dest.floor < this.facing) {
							Vector nodes = board.nodesByType[1];
							for(int n = 0; n < nodes.size() && route == null; n++) {
								Node node = (Node)nodes.elementAt(n);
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
										below = map.floors[this.facing - 1].cells[y][x];
									} while(below == null || below.getItemId() == 110);
									route = new Route(map.floors[this.facing].cells[y][x], 0, 0);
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
					moveUpTo(this.facing + 1);
					queueWait(0);
					appendPoint(screen[0] + 11, screen[1] - 5, -1);
					appendPoint(screen[0] + 22, screen[1] - 11, 0);
					playEffectA();
				} else if(goDown) {
					handleMode(0);
					int[] screen = route.tile.getScreenPosition();
					placeUnit(screen[0], screen[1], 0, 0);
					queueWait(16);
					moveDownTo(this.facing - 1);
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
					Node stairs = map.floors[this.facing - 1].cells[route.tile.row][step + route.tile.column].getNode();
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
					if(testFlag(128)) {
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
					switchBoard(game.boards[1]);
					Node exit = game.boards[1].findNode(123, route.tile.getNode().linkId);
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
					Node node = route.tile.getNode();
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
					switchBoard(game.boards[0]);
				} else {
					handleMode(0);
					// Uses mode 7 for the unit's own anchor node, 0 for category 0 items, and 4
					// for anything else.
					if(anchor != null && route.tile.getNode() == anchor) {
						moveToCell(7, route.tile.column, route.tile.row, 0, -1);
					} else if(route.tile.getItem().category == 0) {
						moveToCell(0, route.tile.column, route.tile.row, 0, -1);
					} else {
						moveToCell(4, route.tile.column, route.tile.row, 0, -1);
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

}
