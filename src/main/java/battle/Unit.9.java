package battle;

import core.GameState;
import data.Building;
import data.Card;
import data.Character;
import java.util.Vector;

import kairo.android.engine.math.FastMath;
import kairo.android.ui.Painter;
import kairo.android.util.BitFlags;

/**
 * A unit on a Stage. clearOrders picks the unit's next actions from state and mode2 and appends
 * them to queue. A unit with a leader mirrors that leader. A mode2 2 unit with state 9 gathers
 * children and hands out amounts to them.
 */
public final class Unit {
	public Unit host;
	public Vector children;
	public int layerIndex;
	public int cooldown4;
	public int direction;
	public Stage map;
	public int defense;
	public int armor;
	public int armor2;
	public int[] stats;
	public int group;
	public int facing;
	public float posX;
	public float posY;
	public int facing2;
	public int costTable[][];
	public int cost;
	public int recoilLimit;
	public int ammo3;
	public int buffTimer2;
	private int frameCount;
	public int flags;
	public int tileX;
	public int tileY2;
	public int tileType;
	public int actionTime;

	private int cooldown;
	public int counts[];
	public int armor3;
	public int baseOffset;

	public int combo;
	public int mode2;
	public Unit leader;

	private int animTimer;
	private int busy;

	public int baseId;
	public int orderSlot;
	public int blockCount;
	public Vector queue;

	public int baseX;
	public int baseY;

	public int mode;
	public int state;
	public int age;
	public int bonus;
	public int energy;

	private float velY;
	public Facility anchor;
	public Facility target;
	public Facility reserve;
	public Facility attacker;
	public Facility carriedItem;
	private static GameState game;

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
				Cell2 cell = effectHolder.cell;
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
		return BitFlags.has(flags, flagMask);
	}

	/**
	 * cooldown4 of -1 means no entry, and null is returned.
	 */
	public final Character getAdjacentTiles() {
		if (cooldown4 == -1) {
			return null;
		}
		return game.characters[cooldown4];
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
		setAggro(effectType, duration, false);
		blockCount = 0;
	}

	/**
	 * Same as queueActionAt, except that blockCount takes the delay instead of 0.
	 */
	public final void queueActionDelayed(int effectType, int duration, int delay) {
		setAggro(effectType, duration, false);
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
					detach(true);
				} else if (carriedItem != null && 7 <= hour) {
					detach(true);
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
					detach(true);
				}
				return;
			}
		}
		if (state != 10) {
			if (mode2 == 2) {
				// The group moves on only when every child has reached state 10.
				if (this.cooldown4 == 3 && state == 9 && this.children != null && this.children.size() > 0) {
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
						Cell2 gate = ((Facility)map.facilities[145].firstElement()).cell;
						handleMode(0);
						queueToggle(20, true);
						buildActionIcons(game.tileToPoint(gate.x, gate.y), 0);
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
				if (!BitFlags.has(flags, 8) && 25200 <= time) {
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
				// advanceOnPath runs only for an idle unit (state 0 or 7) with an empty queue and
				// a direction. The code below runs when it returns false or when it is never
				// tried.
				if (state != 0 && state != 7 || queue.size() != 0 || direction == -1 || !advanceOnPath()) {
					if (state == 3) {
						if (target == null) {
							resetState();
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
										queueStepToCell(map, target.cell.floor, target.cell.x, target.cell.y, 0);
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
													flags = BitFlags.clear(flags, 4096);
													readyToLeave = false;
												}
												can_enter = readyToLeave;
											}
											if (can_enter) {
												int[] barracks_loc = game.tileToScreen(attacker.cell.x, attacker.cell.y);
												int[] spawn_point = attacker.building.seats[1];
												if (attacker.building.options[0] != 0) {
													handleMode(0);
													queueStepTo(barracks_loc[0] + spawn_point[2], barracks_loc[1] + spawn_point[3], 0, true);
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
											Cell2 current_cell = map.cellAt(facing, (float)((int)posX), (float)((int)posY));
											if (current_cell == null || (!current_cell.isOpen() && facing != map.floors.length - 1) || current_cell.getZone() != 1) {
												Floor layer_tiles = map.floors[facing];
												Vector candidate_tiles = new Vector();
												Vector valid_tiles = new Vector();
												Vector free_tiles = new Vector();
												Vector all_tiles = new Vector();
												for (int y = 0; y < layer_tiles.cells.length; y += 1) {
													for (int x = 0; x < layer_tiles.cells[y].length; x += 1) {
														Cell2 check_cell = layer_tiles.cells[y][x];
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
													Cell2 chosen = (Cell2)valid_tiles.elementAt(GameState.random(valid_tiles.size()));
													queueWait(0);
													queueStep(chosen.getIndex(), 0, 0);
												}
											}
										}
										// Every 200 ticks the unit drifts to a neighbour ranked no
										// worse than its own cell. Ranks are zone 1 = 0, type 26 =
										// 1, flag 65536 = 2, others = 3. Type 26 is tested first
										// here, so a type 26 cell in zone 1 ranks 1.
										if (attacker == null && layerIndex >= 200 && layerIndex % 200 == 0 && queue.size() == 0) {
											Vector valid_adjacent = new Vector();
											Cell2 tile = map.cellAt(facing, (float)((int)posX), (float)((int)posY));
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
													Cell2 nb_tile = map.floors[facing].cells[ny][nx];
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
												Cell2 chosen = (Cell2)valid_adjacent.elementAt(GameState.random(valid_adjacent.size()));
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
												queueStepTo(exit_loc[0] + passage[2], exit_loc[1] + passage[3], 0, false);
											}
											queueGuard(0);
											queueWait(4);
											flags = BitFlags.clear(flags, 4096);
										}
									}
								} else if (state == 3) {
									if (target == null) {
										resetState();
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
											Cell2 cell_3 = landing_pad.cell;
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
										queueEmote(27, 20);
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
											queueEmote(19, 20);
											queueToggle(25, true);
											playEffect(new int[]{32});
											// The event starts only once.
											if (game.hasEvent(223) == false) {
												game.startEvent(223, game.cards[game.save.values[42]].id, null);
											}
										} else {
											queueToggle(GameState.random(30) + 10, true);
										}
									}
								} else if (state == 8) {
									int[] camera_center = map.toTile((int)posX, (int)posY);
									Cell2 tile = map.floors[facing].cells[camera_center[1]][camera_center[0]];
									Cell2 entrance = ((Facility)map.facilities[147].firstElement()).cell;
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
												companion.flags = BitFlags.clear(companion.flags, 64);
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
									Cell2 last_free;
									Cell2 next_cell;
									// Walks down rows (y + 1) and stops at the entrance, an
									// obstacle or a missing cell.
									for (last_free = tile; last_free != entrance && game.getObstacle(map, facing, last_free.x, last_free.y + 1, 0) == 0; last_free = next_cell) {
										next_cell = map.floors[facing].cells[last_free.y + 1][last_free.x];
										if (next_cell == null) {
											break;
										}
									}
									if (last_free != tile) {
										int steps = last_free.y - tile.y;
										tileType = last_free.getType();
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
				Cell2 cell = map.floors[facing].cells[tile[1]][tile[0]];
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
				Character character = host.getAdjacentTiles();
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
}
