package app.game;

import battle.Cell2;
import battle.Facility;
import battle.Stage;
import battle.Unit;
import data.Building;
import data.Building2;
import data.Character;
import game2.GameState;
import java.util.Vector;
import kairo.android.common.Flags;
import kairo.android.geom.Geometry;
import kairo.android.ui.Painter;

/**
 * ステージ上の施設・ユニットの描画と、施設配置可否の判定を行うパネル。
 */
public final class BoardPainter extends BasePanel {
	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private static final String[] MESSAGES = {
		"部屋を選んでください",
		"審査員が泊まる部屋を選びましょう"
	};

	public int mode, scrollX, scale;
	private int selectedIndex;
	private int messageId, cellX, cellY, cellZ;
	private int hoverDelay;
	public Unit selectedRoom;
	public boolean dragging;
	private int pathY;
	private Unit currentTarget;
	private int blinkFrame;
	private String messageText;
	private boolean[][] tileFlags;
	private int[][] cellBuildingIds;
	private boolean[][] blocked;
	private int[][] cellCodes;
	public boolean active;
	private boolean paused;
	private int scrollY;
	private Building2 currentRoom;
	public Unit currentTarget2;
	private GameState game = GameState.getInstance();

	private void drawStatusIcons(Cell2 cell, int type2, int z, int y, int type, int id, int num) {
		drawStatusIcons(cell, type2, z, y, type, id, num, 0);
	}

	private void drawStatusIcons(Cell2 cell, int type2, int z, int y, int type, int id, int num, int shift) {
		if (cell != null) {
			int[][] frames = game.charPainter.animations[type].getFrames(id);
			// Frames are read in pairs. A pair whose first entry has -9 in slot 1 is a marker, and
			// the frame after it (i + 1) is the one drawn.
			for (int i = 0; i < frames.length; i += 2) {
				if (frames[i][1] == -9) {
					// The key packs stage, floor, row and column in decimal, for example stage 1,
					// floor 2, row 3, column 4 gives 120304. It stays unique only while row and
					// column are below 100 and floor is below 10.
					drawOnLayersWith(type2, 4, cell.stage.id * 100000 + cell.floor * 10000 + cell.row * 100 + cell.col,
								game.getCellDepth(cell, game.charPainter.animations[type], id, i) + shift, type, id,
								z, y, num, i + 1);
				}
			}
		}
	}

	private void selectRoom(Unit unit, boolean isStageSelected) {
		Character character = unit.getAdjacentTiles();
		currentTarget = unit;
		currentRoom = null;
		currentTarget2 = null;
		selectedRoom = null;
		dragging = false;

		// Message 1 asks for the judge's room, and its hover is held for 40 frames.
		messageId = 1;
		messageText = MESSAGES[messageId];
		hoverDelay = 40;

		if (!isStageSelected)
			game.notifyEvent(161, game.save.names[0] + "\t" + character.name, null);
		game.showMessage(0, messageText, 100, 10, 1728000, 0);
		setState(7);
	}

	private void drawRooms(int[] clip, int[][] ws) {
		for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
			Stage stage = game.stages[stageIndex];
			if (stage != null) {
				// viewWidth and viewHeight are static, so they are swapped for this panel's
				// current size only while this stage is drawn, and the finally block puts the old
				// values back even if drawing throws.
				int savedWidth = viewWidth, savedHeight = viewHeight;
				try {
					viewWidth = getViewWidth();
					viewHeight = getViewHeight();
					boolean isStageEditMode = game.isEditMode() && game.isEventMode();
					int offsetX = 0 - scrollX, offsetY = 24 - scrollY;

					boolean animate = false;
					// Facility effects and idle animations only advance and draw while the panel
					// is inactive. When active, their frames stay where they are.
					if (!this.active)
						animate = true;
					drawBoard(stage, clip, ws);

					if (animate) {
						for (int i = 0; i < stage.facilities.size(); i++) {
							Facility facility = (Facility) stage.facilities.elementAt(i);
							Cell2 facilityCell = facility.cell;
							// 演出アニメーションを進め、終わったらステージへ通知する
							if (facility.effectId != -1) {
								facility.effectFrame++;
								// effectId is cleared before onEffectEnd, so the end callback runs
								// once per effect.
								if (facility.effectFrame >= facility.effectLength) {
									facility.effectId = -1;
									stage.onEffectEnd(facility);
								}
							}
							if (facility.effectId != -1 || facility.idleId != -1) {
								if ((facilityCell.flags & 6) != 0) {
									int baseX = facilityCell.screenX + offsetX;
									int baseY = facilityCell.screenY + offsetY;
									Building building = facility.building;
									int liftY = -30 - facility.getHeight();
									if (building.hasFlag(2))
										liftY = -15;
									int sizeX = building.width;
									int sizeY = building.height;
									// Each extra footprint cell shifts the anchor half a tile.
									// Java integer division truncates toward zero, so a 2x1
									// building moves by -11 in x and -5 in y (-11/2), not -5.5.
									baseX += -(sizeX - 1) * 22 / 2 + (sizeY - 1) * 22 / 2;
									baseY += -(sizeX - 1) * 11 / 2 - (sizeY - 1) * 11 / 2;
									if (facility.effectId != -1) {
										int[] bounds = game.getBounds(
												game.charPainter.animations[4],
												baseX + 22, baseY + 20 + 1 + liftY, facility.effectId);
										if (Geometry.intersects(0, 24, viewWidth, viewHeight,
												bounds[0], bounds[1], bounds[2], bounds[3])) {
											// This is the highest depth in the floor's band, one
											// below the next floor's base. For stage 0 and floor 1
											// it is 50000000 + 49999999 = 99999999.
											game.drawSprite(0, 0, 0,
													facilityCell.stage.id
															* 1000000000
															+ facilityCell.floor
															* 50000000
															+ 50000000 - 1,
													4, facility.effectId,
													baseX + 22, liftY + baseY + 20
															+ 1, 0, facility.effectFrame);
										}

									} else if (mode == 0 && facility.idleId != -1) {
										int[] bounds = game.getBounds(
												game.charPainter.animations[4],
												baseX + 22, baseY + 20 + 1 + liftY, facility.idleId);
										if (Geometry.intersects(0, 24, viewWidth, viewHeight,
												bounds[0], bounds[1], bounds[2], bounds[3])) {
											game.drawSprite(0, 0, 0,
													facilityCell.stage.id
															* 1000000000
															+ facilityCell.floor
															* 50000000
															+ 50000000 - 1,
													4, facility.idleId,
													baseX + 22, liftY + baseY + 20
															+ 1, 0, facility.idleFrame);
										}
									}
								}
							}
						}
					}
					cellZ = 13;
					for (int i = 0; i < stage.units.size(); i++) {
						Unit unit = (Unit) stage.units.elementAt(i);
						if (unit.visible) {
							stage.toCell((int) unit.posX, (int) unit.posY);
							Cell2 cell = stage.getCellAt(unit.facing, unit.posX, unit.posY);
							int cellType = -1;
							if (cell != null)
								cellType = cell.getType();
							if (unit.isDrawable()) {
								// Units on a type 129 cell draw no body, but their status marks
								// and signs below are still handled.
								if (!(cell != null && cellType == 129)) {
									if (unit.kind == 9) {
										int shade = 0;
										if (isStageEditMode) {
											shade = 1;
										}
										for (int j = 0; j < unit.partCount; j++) {
											int[] part = unit.parts[j];
											if (part[1] == -1) {
												// An unset owner (-1) is replaced by the unit's
												// index, and that value is written back into the
												// part, so it stays for later frames.
												part[1] = i;
											}
											Painter painter = game.unitPainter;
											if (part[0] == 4) {
												painter = game.charPainter;
											} else if (part[0] == 5) {
												painter = game.infoPainter;
											}
											int[] bounds = game.getBounds(painter.animations[part[3]], part[5], part[6], 0);
											// The visible area runs from x 0 to viewWidth and from
											// y 24 to viewHeight + 24. bounds holds x, y, width
											// and height.
											if (bounds[0] + bounds[2] < 0 || 24 > bounds[1] + bounds[3] || viewWidth + 0 < bounds[0] ||
													viewHeight + 24 < bounds[1]) {
												continue;
											}
											game.drawSprite(0, part[0], part[1], part[2],
													part[3], part[4], part[5],
													part[6], shade, part[8]);

										}
										if (unit.pileHeight > 0) {
											int[] part = unit.parts[0];
											int pileX = unit.x + offsetX + 4;
											int pileY = unit.y - unit.getLift() + offsetY;
											int[] motion = unit.getMotion();
											if (motion != null && motion[0] == 67) {
												if (unit.facing < motion[1])
													pileY -= motion[2];
												else
													pileY += motion[2];
											}
											int[] origin = unit.map.getOrigin();
											pileX = pileX + origin[0];
											pileY += origin[1];
											// 高さ 9 ごとに積み上げて描画する
											for (int j = 9; j < unit.pileHeight; j += 9) {
												int[] bounds = game.getBounds(
														game.charPainter.animations[107], pileX, pileY + j, 0);
												if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] &&
														viewHeight + 24 >= bounds[1]) {
													Cell2 floorCell = unit.map.getCellAt(unit.map.getMinFloor(), unit.posX,
															unit.posY);
													int depth = 1000000000 * unit.map.id
															+ 50000000 * unit.map.getMinFloor();
													if (floorCell != null) {
														// With a floor cell, the pile sits just above that
														// cell's depth. Without one, it falls back to the
														// base of the lowest floor's band.
														depth = floorCell.depth + 1666;
													}
													game.drawSprite(0, 4, part[1],
															depth, 107, 0,
															pileX, pileY + j, shade);
												}
											}
										}
									} else if (unit.kind == 13) {
										int shade = 0;
										if (isStageEditMode) {
											shade = 1;
										}
										for (int j = 0; j < unit.partCount; j++) {
											int[] part = unit.parts[j];
											if (part[1] == -1) {
												part[1] = i;
											}
											Painter painter = game.extraPainter;
											if (part[0] == 4) {
												painter = game.charPainter;
											} else if (part[0] == 5) {
												painter = game.infoPainter;
											}
											int[] bounds = game.getBounds(painter.animations[part[3]], part[5], part[6], 0);
											if (bounds[0] + bounds[2] < 0 || 24 > bounds[1] + bounds[3] || viewWidth + 0 < bounds[0] ||
													viewHeight + 24 < bounds[1]) {
												continue;
											}
											game.drawSprite(0, part[0], part[1], part[2],
													part[3], part[4], part[5],
													part[6], shade, part[8]);

										}
									} else {
										int[] bounds = unit.getBounds();
										if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] &&
												viewHeight + 24 >= bounds[1]) {
											int damaged = 0;
											if (cell != null
													&& (cell.flags & 8) != 0)
												damaged = 1;
											int shade = 0;
											if (isStageEditMode
													&& (cell == null || ((cell.flags & 0x200) != 0
															&& !cell.hasFlag(8192))))
												shade = 1;
											if (game.isEventMode() && unit.state == 5)
												shade = 1;
											for (int j = 0; j < unit.partCount; j++) {
												int[] part = unit.parts[j];
												if (part[1] == -1) {
													part[1] = i;
												}

												game.drawSprite(damaged, part[0], part[1], part[2], part[3],
														part[4], part[5], part[6], shade);

											}
										}
									}
								}
							}

							Cell2 statusCell = stage.getCellAt(unit.facing, unit.posX, unit.posY);
							if (!this.active
									&& (unit.hasStatus(512) || (statusCell != null && (statusCell.flags & 0x400) != 0))) {
								boolean highlighted = false;
								if (unit.selectTimer > 0 || currentTarget2 == unit)
									highlighted = true;
								// Trait 288 suppresses the highlight, even for the selected or
								// timed unit.
								if (unit.getAdjacentTiles().hasTrait(288))
									highlighted = false;
								if (unit.emoteId != -1) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 2;
									if (highlighted)
										markY = markY - 5;
									int effectY = GameState.getEffectY(markY, unit.emoteId, unit.emoteFrame);
									int[] bounds = game.getBounds(game.charPainter.animations[4], markX, effectY, unit.emoteId);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0], bounds[1], bounds[2], bounds[3])) {
										game.drawSprite(0, 0, unit.depth, unit.parts[0][2] + 50000000,
												4, unit.emoteId, markX, markY,
												0, unit.emoteFrame);
									}

									// The emote advances only here, one frame per draw, and ends
									// once it reaches emoteLength. The balloon frame is not
									// advanced in this method.
									unit.emoteFrame++;
									if (unit.emoteFrame >= unit.emoteLength)
										unit.emoteId = -1;

								} else if (unit.balloonId != -1 && unit.balloonDelay <= 0 && mode == 0 && animate) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 2;
									if (highlighted)
										markY = markY - 5;
									int effectY = GameState.getEffectY(markY, unit.balloonId, unit.balloonFrame);
									int[] bounds = game.getBounds(game.charPainter.animations[4], markX, effectY, unit.balloonId);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0], bounds[1], bounds[2], bounds[3])) {
										game.drawSprite(0, 0, unit.depth, unit.parts[0][2] + 50000000,
												4, unit.balloonId, markX, markY,
												0, unit.balloonFrame);
									}
								}
								if (highlighted) {
									int markX = unit.headX + offsetX;
									int markY = unit.headY + offsetY - 1 - 2;
									int[] bounds = game.getBounds(game.infoPainter.animations[94], markX, markY, 0);
									if (Geometry.intersects(0, 24, viewWidth, viewHeight,
											bounds[0] - 10, bounds[1], bounds[2] + 20, bounds[3])) {
										game.drawSprite(0, 6, stage.id * 1000 + i, unit.parts[0][2] + 50000000, 0, 0, markX, markY);
									}
								}
							}

							if (unit.layer == 0 && (unit.state == 12 || unit.state == 6)) {
								int[] cellPos = unit.map.toCell((int) unit.posX, (int) unit.posY);
								int[] origin = unit.map.getOrigin();
								int dim = 0;
								if (game.save.values[68] == 1 && game.isEditMode()) {
									dim = 1;
								}
								int[] signPos = unit.map.cellToPixel(unit.facing, cellPos[0], cellPos[1]);
								signPos[0] += 22 + 8;
								signPos[1] += 11 - 4;
								int signX = signPos[0] + origin[0] + offsetX;
								int signY = signPos[1] + origin[1] + offsetY;
								int[] bounds = game.getBounds(game.charPainter.animations[85], signX, signY, 0);
								// Signs are tested against the clip rectangle passed in, not
								// against the view bounds.
								if (clip[0] <= bounds[0] + bounds[2] && clip[1] <= bounds[1] + bounds[3]
										&& clip[0] + clip[2] >= bounds[0] && clip[1] + clip[3] >= bounds[1]) {
									game.drawSprite(0, 4, 0, statusCell.getDepth(signPos[1]),
											85, 0, signX, signY,
											dim);
								}
								signPos = unit.map.cellToPixel(unit.facing, cellPos[0], cellPos[1]);
								// The second sign is drawn at +60, -11 from the cell origin (11 -
								// 23 + 1), and the first at +30, +7.
								signPos[0] += 22 + 36 + 2;
								signPos[1] += 11 - 23 + 1;
								Cell2 frontCell = unit.map.getCellAt(unit.facing, (float) signPos[0], (float) signPos[1]);
								if (frontCell != null) {
									int frontX = signPos[0] + origin[0] + offsetX;
									int frontY = signPos[1] + origin[1] + offsetY;
									// 先頭グループの施設がすべて使用中かどうか
									boolean allOccupied = false;
									// && binds tighter than ||, so this is state 6, or state 12
									// once progress reaches 40.
									if (unit.state == 6 || unit.state == 12 && unit.progress >= 40) {
										// Only the first facility group of stage 0 is checked. An
										// empty group leaves allOccupied true, which selects frame
										// 0 of animation 87.
										Vector group = game.stages[0].facilityGroups[0];
										allOccupied = true;
										for (int p = 0; p < group.size(); p++) {
											Facility groupFacility = (Facility) group.elementAt(p);
											if (groupFacility.occupants.size() == 0) {
												allOccupied = false;
												break;
											}
										}
									}
									bounds = game.getBounds(game.charPainter.animations[87], frontX, frontY, 0);
									if (clip[0] <= bounds[0] + bounds[2] && clip[1] <= bounds[1] + bounds[3]
											&& clip[0] + clip[2] >= bounds[0] && clip[1] + clip[3] >= bounds[1]) {
										game.drawSprite(0, 4, 0, frontCell.getDepth(signPos[1]),
												87, allOccupied ? 0 : 1, frontX, frontY,
												dim);
									}
								}
							}
						}
					}
				} finally {
					viewWidth = savedWidth;
					viewHeight = savedHeight;
				}
			}
		}
	}

	private boolean canPlace(int index, int floor, int x, int y) {
		// checkPlacement returns 0 only when placement is allowed, so any other code counts as not
		// placeable.
		return checkPlacement(index, floor, x, y, null) == 0;
	}

	private boolean isTouchOnCell(int floor, int x, int y, int touchX, int touchY) {
		int[] ws = game.transform(touchX, touchY);
		int px = ws[0], py = ws[1];
		// scale must not be zero, or this division throws. At scale 100 the hit box grows by 20 in
		// each direction.
		int margin = 2000 / scale;
		int[] pos = game.cellToPixel(x, y);
		pos[0] += 22;
		pos[1] -= Stage.getFloorOffset(floor);
		int[] ws2 = game.transform(pos[0], pos[1] - margin);
		int left = ws2[0], top = ws2[1];
		ws2 = game.transform(pos[0], margin + (pos[1] + 22));
		int right = ws2[0], bottom = ws2[1];
		if (Geometry.contains(px, py, left, top, right - left, bottom - top))
			return true;
		return false;
	}

	private boolean computePlacement(int buildingID, boolean is123, Cell2 start) {
		Building building = game.buildings[buildingID];
		if (building.type == 116 && is123) {
			game.showMessage(0, "階段と重なる施設は<co=c80000>撤去</co>されます", 100, 10, 88, 0);
		}
		selectedIndex = buildingID;
		cellX = -1;
		cellY = -1;
		// Attribute 128 selects state 2 instead of state 1.
		if (Flags.isSet(building.attributes, 128))
			setState(2);
		else
			setState(1);
		Stage stage = game.stages[0];
		int width = stage.getWidth();
		int height = stage.getHeight();

		// The grids are reused and only reallocated when the stage size changes. tileFlags[0]
		// assumes the stage has at least one row.
		if (tileFlags == null || tileFlags.length != height
				|| tileFlags[0].length != width) {
			tileFlags = new boolean[height][width];
		}
		if (cellCodes == null || cellCodes.length != height
				|| cellCodes[0].length != width) {
			cellCodes = new int[height][width];
		}
		if (cellBuildingIds == null || cellBuildingIds.length != height
				|| cellBuildingIds[0].length != width) {
			cellBuildingIds = new int[height][width];
		}
		int minHeight = stage.getMinFloor();
		for (int y = 0; y < tileFlags.length; y++) {
			for (int x = 0; x < tileFlags[y].length; x++) {
				// 上の階から順に、最初に見つかった床の階を記録する
				cellBuildingIds[y][x] = game.save.values[37];
				// Floors are scanned from save.values[37] downward, and type 109 cells do not
				// count as floor. If no floor matches, the cell keeps values[37].
				for (int floor = game.save.values[37]; floor >= minHeight; floor--) {
					Cell2 floorCell = stage.floors[floor].cells[y][x];
					if (floorCell != null && floorCell.getType() != 109) {
						cellBuildingIds[y][x] = floor;
						break;
					}
				}
				cellCodes[y][x] = checkPlacement(selectedIndex, cellBuildingIds[y][x], x, y,
						start);
				// A placement code of 0 means the building can be placed at this cell.
				tileFlags[y][x] = cellCodes[y][x] == 0;
			}

		}
		if (blocked == null
				|| blocked.length != height
				|| blocked[0].length != width) {
			blocked = new boolean[height][width];
		}
		if (building.type == 116) {
			for (int y = 0; y < blocked.length; y++) {
				for (int x = 0; x < blocked[y].length; x++) {
					blocked[y][x] = false;
				}
			}
			// For type 116, each placeable anchor marks the rectangle of width by height cells
			// that ends at the anchor, extending up and left.
			for (int y = 0; y < tileFlags.length; y++) {
				for (int x = 0; x < tileFlags[y].length; x++) {
					if (tileFlags[y][x]) {
						for (int y2 = 0; y2 < building.height; y2++) {
							for (int x2 = 0; x2 < building.width; x2++) {
								blocked[y - y2][x - x2] = true;
							}
						}
					}
				}

			}
		} else {
			for (int y = 0; y < blocked.length; y++) {
				for (int x = 0; x < blocked[y].length; x++) {
					// Other building types use the strict check per cell instead of expanding
					// footprints.
					blocked[y][x] = checkPlacementStrict(selectedIndex, cellBuildingIds[y][x], x, y, start, true) == 0;
				}
			}
		}
		blinkFrame = 0;
		pathY = 0;
		currentTarget2 = null;
		dragging = false;
		selectedRoom = null;
		paused = false;
		// This method always returns true.
		return true;
	}

}
