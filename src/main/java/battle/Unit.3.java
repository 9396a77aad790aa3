package battle;

import data.Building;
import data.Character;
import data.Item;
import java.lang.reflect.Array;
import java.util.Vector;

import game2.GameState;
import kairo.android.geom.Geometry;
import kairo.android.util.Bits;
import kairo.android.util.Strings;

public final class Unit {
	public int                    slot;
	private static GameState      game;
	public int hitPoints;
	private int                   cacheX = 0;
	private int                   cacheY = 0;
	private float[][]             cacheTable = null;

	public int cost;
	public int armor;
	public int combo;

	public int ammo2;
	public int facing;
	public int countdown;
	public int bonus2;
	public int armor3;
	public float posX;
	public float posY;
	public int recoilLimit;
	public int layerIndex;
	public int blockCount;
	private int bonusMode;
	private int bonusStage;
	public Node target;
	public Node parent;
	public Vector queue;
	public Board map;

	public Unit  leader;
	public int freezeTimer;
	public int recoil;
	public int attackCount;
	public int mode2;
	public int baseX;
	public int baseY;
	public int baseOffset;
	public int baseId;
	public int lockSlot;
	public int aggroPriority;
	public int defense;
	public int counter;
	public int direction;
	public int pathType;
	private int animFrame;
	private int insertIndex;

	public int flags;
	private static final int[][]  templates;
	private int[] pathBuf;

	// Builds a route over the cell grid towards (x1, y1) and queues one move command per waypoint.
	private int[] findRoute(int x1, int y1, int x2, int y2, Cell[][] cells) {
		Board m1 = this.map;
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
					Character m1 = getAdjacentTiles();
					// Heals 20% of maximum hit points, passed through GameState.cap with 5000. For
					// example, 3000 gives 600.
					int i2s1 = GameState.cap(m1.maxHp() * 20 / 100, 5000);
					this.hitPoints += i2s1;
					// The number is drawn 10 higher when a lock slot is set with no blocks left,
					// or when an aggro priority is set, as in attackTarget.
					int i5s = this.baseY - 6;
					if (this.lockSlot != -1 && this.blockCount <= 0)
						i5s += -10;
					else if (this.aggroPriority != -1) i5s += -10;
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
			int a1 = this.game.items[this.target.itemId].params[0][0];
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
				if (ammo2 > 0) ammo2--; else combo = 0;
			}
		}
		if (action[2] == -1) return false;
		if (action[1] <= action[2]) return false;
		return boolean2;
	}

	private int playCardBasic(Node node) {
		return playCard(node, false);
	}

	private int attackTarget(Node node, boolean charged) {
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
				damage = calcDamage(node.building, node.level(), node.bonusFor(getAdjacentTiles()), charged);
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
				int i3 = this.lockSlot != -1 && this.blockCount <= 0 || this.aggroPriority != -1 ? i2 - 10 : i2;
				int[] is = this.map.toCell((int) this.posX, (int) this.posY);
				this.game.showNumber(this.map.scene, this.facing, is[0], is[1], this.baseX, i3, damage);
				this.hitPoints -= damage;
			}
			// The hit is reported even when the damage is 0.
			node.onHit(this, damage, -1);
			recordHit(node, damage, -1);
			this.game.save.counters[70] += damage;
			if (hitPoints > 0 && this.hitPoints == 0 && !this.game.isEventDone(126)) {
				this.game.triggerEvent(126, this.game.save.names[0] + "\t" + getAdjacentTiles().name, null);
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
		Character m = getAdjacentTiles();
		int i3 = 288;
		// Units with trait 288 skip the gauge entirely.
		if (m.hasTrait(i3)) return;
		this.cost = cost;
		this.bonus2=1;
		this.armor3 =  m.gauge;
		this.recoilLimit = m.gaugeMax();
		m.gauge += cost;
		// The gauge wraps to 0 with no carry-over. For example, 80 + 30 against a maximum of 100
		// gives 0, not 10.
		if (m.gauge >= m.gaugeMax()) {
			m.gauge = 0;
		}
	}

	private void queueFacing(int i1, int i2) {
		int i1s = i1;
		int i2s = i2;
		int i1_4 = this.target != null ? this.target.building.value : -1;
		queueFire(i1s, i2s, i1_4);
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
	private void playEffect(int[] command) {
		// The insert index advances after each insert, so commands added in a row keep their call
		// order.
		if (this.insertIndex == -1) {
			this.queue.addElement(command);
		} else {
			this.queue.insertElementAt(command, this.insertIndex);
			this.insertIndex++;
		}
	}

	private void moveToMap(Board dest) {
		int[] ai1 = this.map.origin();
		// The unit leaves both lists of the old map before the switch, since these lists belong to
		// each map.
		this.map.units.removeElement(this);
		this.map.unitsByLayer[this.mode2].removeElement(this);
		this.map = dest;
		this.map.units.addElement(this);
		this.map.unitsByLayer[this.mode2].addElement(this);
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
				this.leader.disband();
			}
			this.leader = null;
			resetState();
			refresh();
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
		int ammoLevel = 2;
		int oldExperience = this.ammo2, x = this.combo;
		// For example, 300 + 150 = 450 gives one level with 100 left over.
		this.combo += i1;
		int expSum = this.combo / levelSize;
		if (expSum > 0) {
			this.ammo2 += expSum;
			this.combo %= levelSize;
			// Levels are capped at 2, and reaching 2 at once resets level and experience to 0 and
			// adds 5 to freezeTimer. Because of this reset, onLevelUp does not fire for that gain.
			if (this.ammo2 > ammoLevel) {
				this.ammo2 = ammoLevel;
				this.combo = levelSize - 1;
			}
			if (this.ammo2 == ammoLevel) {
				this.freezeTimer += 5;
				this.animFrame = -1;
				this.ammo2 = 0;
				this.combo = 0;
			}
		}
		if (oldExperience < this.ammo2) {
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
						Tile d11 = c.board.floors[c.layer].tiles[i13][i10];
						if (d11.hasFlag(262144) && (tile == null || tile.height < d11.height)) {
							tile = d11;
						}
					}
				}
				Tile found = tile == null ? c : tile;
				this.game.triggerEvent(189, getAdjacentTiles().name + "\t" + found.area().name, null);
			}
		} else if (oldExperience == this.ammo2) {
			// Without a level change, the gauge is notified only when the percentage crosses a 25%
			// step. For example, 80 to 100 points is 22% to 28%.
			int before = x * 100 / levelSize;
			int after = this.combo * 100 / levelSize;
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
					base = (this.game.stages[this.game.save.counters[42]].rate + 100) * (amount * 10) / 100;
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
				Tile[][] tiles = this.map.floors[this.parent.anchor.layer].tiles;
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
		Character e = this.getAdjacentTiles();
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

}
