package app.game;

import core.GameState;
import data.Building;
import data.Card;
import data.CharacterData;
import data.Milestone;
import data.Visitor;
import java.util.Vector;
import kairo.android.bits.Flags;
import kairo.android.math.MathUtil;
import kairo.android.ui.InputManager;
import kairo.android.ui.Label;
import battle.Facility;
import world.ScheduledEvent;
import battle.Stage;
import world.Tile;
import battle.Unit;

public final class BoardPainter extends BasePanel {
	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private static final String[] MESSAGES = {"\u90e8\u5c4b\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044",
			"\u5be9\u67fb\u54e1\u304c\u6cca\u307e\u308b\u90e8\u5c4b\u3092\u9078\u3073\u307e\u3057\u3087\u3046"};
	private int buildingId;
	private int[][] cellFloors;
	private boolean[][] placeable;
	private int[][] cellCodes;
	private int lastCellX;
	private int lastCellY;
	private BusRouteView pendingView;
	private BusRouteView menuView;
	private int tickCount;
	private int anchorTypeId;
	private int anchorFloor;
	private boolean panning;
	private int promptIndex;
	private String promptText;
	private int promptDelay;
	private int anchorX;
	private int anchorY;
	private int moveFloor;
	private int moveX;
	private int moveY;
	private int autoFocusDelay;
	private int focusTimer;
	private Tile panCell;
	private int panStep;
	private int panStartX;
	private int panStartY;
	private Vector pendingActions;
	// Last step reached inside tick()
	private int debugStep;
	private Visitor visitor;
	private Unit relocatingUnit;
	private int selectResult;
	private int teardownX;
	private int teardownY;
	private int teardownCode;
	private int teardownTypeId;
	public int mode;
	public int constructing;
	public int actionType;
	public Unit focusedUnit;
	public boolean following;
	public Unit panTarget;
	public boolean active;
	public int cacheX;
	public int cacheY;
	public int animTicks;
	private GameState game = GameState.get();
	private InputManager input = InputManager.get();
	private Config config = Config.get();

	// Per-frame update of the ship screen; frameSkip > 0 means the frame is only being caught up.
	private boolean tick(int frameSkip) {
		viewWidth = Display.width() + 0;
		viewHeight = Display.height() - 24;
		debugStep = 1;
		game.pickX = -1;
		game.pickObject = null;
		game.pickY = -1;
		game.pickIndex = -1;
		game.setCamera(game.getCamera());
		debugStep = 2;
		if (pendingView != null) {
			if (frameSkip > 0) {
				return true;
			}
			pendingView = null;
		}
		debugStep = 3;
		// The remainder keeps tickCount in 0..MAX_VALUE-1. When tickCount is MAX_VALUE-1 the sum
		// is exactly MAX_VALUE, so the addition never overflows.
		tickCount = (tickCount + 1) % Integer.MAX_VALUE;
		// Cycles 0, 10, ..., 290, so it repeats every 30 frames.
		game.vars.ints[38] = (game.vars.ints[38] + 10) % 300;
		int startHour = game.getTime() / 3600;
		debugStep = 4;
		// -1 means idle. Otherwise it counts frames up to 80 and then goes idle again.
		if (game.vars.ints[53] != -1) {
			game.vars.ints[53]++;
			if (game.vars.ints[53] >= 80) {
				game.vars.ints[53] = -1;
			}
		}
		debugStep = 5;
		boolean result;
		// A catch-up frame while another screen is active does nothing here.
		if (frameSkip > 0 && config.activeScreen() != this) {
			result = false;
		} else if (!game.isDone(100)) {
			game.triggerEvent(100, game.vars.texts[0] + "\t" + game.cards[game.playerIds[0]].name + "\t"
					+ game.cards[game.playerIds[1]].name, null);
			result = false;
		} else {
			try {
				game.refreshAll();
			} catch (Exception e) {}
			try {
				for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
					Stage stage = game.stages[stageIndex];
					if (stage != null) {
						stage.step();
					}
				}
			} catch (Exception e) {}
			// Smooth scroll toward the panning target
			if (mode == 5 || panning) {
				int targetX;
				int targetY;
				if (this.panTarget != null) {
					int baseX = this.panTarget.x;
					int baseY = this.panTarget.y - this.panTarget.height() - 10;
					int[] offset = this.panTarget.sprite.offset();
					targetX = offset[0] + baseX;
					targetY = offset[1] + baseY;
				} else {
					targetX = panCell.screenX + 22;
					targetY = panCell.screenY + 11;
				}
				centerViewOn(MathUtil.step(panStartX, targetX, 5, panStep, 0), MathUtil.step(panStartY, targetY, 5, panStep, 0));
				autoFocusDelay = 40;
				// A pan lasts six frames (panStep 0 to 5). A mode 5 pan then returns to mode 0.
				if (++panStep >= 6) {
					if (mode == 5) {
						setState(0);
					} else {
						panning = false;
					}
				}
			}
			if (panning) {
				result = true;
			} else {
				if (mode == 6 && frameSkip == 0) {
					tryMove(false);
					int previousFloor = game.vars.ints[37];
					int upperFloors = game.stages[0].floors.length - game.stages[0].groundSize();
					if (input.held(131072)) {
						int[] ints = game.vars.ints;
						int ground = game.stages[0].groundSize();
						// Cycles upward through the upper floors only, indices
						// groundSize..floors.length-1. With groundSize 2 and 6 floors, floor 5
						// gives (5-2+1)%4+2 = 2, wrapping back to the lowest upper floor.
						ints[37] = (game.vars.ints[37] - game.stages[0].groundSize() + 1) % upperFloors + ground;
					} else if (input.held(524288)) {
						int[] ints = game.vars.ints;
						int ground = game.stages[0].groundSize();
						// Adds upperFloors before the remainder because Java's % keeps the sign of
						// a negative operand. With groundSize 2 and 6 floors (4 upper), going down
						// from floor 2 gives (2-2-1+4)%4+2 = 5, wrapping to the top upper floor
						// instead of below ground.
						ints[37] = (game.vars.ints[37] - game.stages[0].groundSize() - 1 + upperFloors) % upperFloors + ground;
					} else if (input.pressed(1048576) || input.held(65536) || input.held(262144) || game.isTriggered(3)) {
						if (actionType == 1) {
							startBuilding(buildingId);
						} else if (actionType == 3) {
							startDemolish();
						} else if (actionType == 4) {
							if (moveFloor != -1) {
								selectTile(game.stages[0].floors[moveFloor].cells[moveY][moveX]);
							} else {
								selectTile((Tile) null);
							}
						} else if (actionType == 7) {
							mode = 7;
							game.closePanel(100);
							if (relocatingUnit == null) {
								enterRoom(visitor, true);
							} else {
								selectRoom(relocatingUnit, true);
							}
						} else {
							setState(actionType);
						}
					}
					if (game.vars.ints[37] != previousFloor) {
						setFloor(game.vars.ints[37]);
						int floorDelta = game.vars.ints[37] - previousFloor;
						if (actionType != 0) {
							centerViewOn(game.vars.ints[4], game.vars.ints[5] - floorDelta * 30);
						}
					}
				}
				if (mode == 0) {
					debugStep = 10;
					if (!game.isDone(142)) {
						for (int i = 0; i < game.records.length; i++) {
							if (game.records[i].count > 0 && game.records[i].hasFlag(16)) {
								game.triggerEvent(142, null, null);
								break;
							}
						}
					}
					if (!game.isDone(113)) {
						if (game.vars.longs[0] < 50000L) {
							// Counts frames while funds are below 50000, capped at 100. A frame
							// with enough funds resets it, so only 100 frames in a row fire event
							// 113, which happens once.
							game.vars.ints[20] = GameState.atMost(game.vars.ints[20] + 1, 100);
							if (game.vars.ints[20] >= 100) {
								game.triggerEvent(113, null, null);
								game.showMessage(0, formatText("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
										formatMoney(150000L)));
							}
						} else {
							game.vars.ints[20] = 0;
						}
					}
					// At most one goal fires per frame, and the rest of the frame is skipped.
					for (int i = 0; i < game.goals.length; i++) {
						if (!game.isDone(game.goals[i].eventId) && game.isTriggered(game.goals[i].condition)) {
							game.triggerEvent(game.goals[i].eventId, null, null);
							return false;
						}
					}
					processEvents();
					debugStep = 11;
					// Stops here while actions are pending or an event above has changed the mode.
					if (pendingActions.size() > 0 || mode != 0 && mode != 6) {
						return true;
					}
					debugStep = 12;
					// A deferred entry is {int[] dialog, Integer, String}. It is released only
					// when the message queue is empty, and empty text means the dialog is shown
					// without a message.
					if (game.messageQueue.size() == 0 && game.deferredMessages.size() > 0) {
						Object[] entry = (Object[]) game.deferredMessages.firstElement();
						game.deferredMessages.removeElementAt(0);
						String text = (String) entry[2];
						game.queueDialog((int[]) entry[0], text.length() == 0, null, null);
						if (text.length() > 0) {
							game.showMessage(((Integer) entry[1]).intValue(), (String) entry[2]);
						}
					}
					int size = game.scheduledEvents.size();
					for (int i = 0; i < size; i++) {
						ScheduledEvent event = (ScheduledEvent) game.scheduledEvents.elementAt(i);
						// An event with an hour waits until the clock hour matches. Setting hour
						// to -1 then lets its delay count down on every later frame, whatever the
						// hour.
						if (event.hour != -1) {
							if (startHour != event.hour) {
								continue;
							}
							event.hour = -1;
						}
						event.delay--;
						if (event.delay <= 0) {
							game.scheduledEvents.removeElementAt(i);
							game.vars.ints[8] = event.subject;
							game.startEvent(game.eventIdFor(event.kind), true, event.text, event.extra, event.flags);
							// The removal shifts later entries down by one, so both the index and
							// the cached size step back; otherwise the next event would be skipped
							// and the loop would read past the end.
							i--;
							size--;
						}
					}
					debugStep = 13;
					if (game.vars.ints[76] > 0) {
						game.vars.ints[76]--;
					}
					if (frameSkip == 0) {
						game.tickers.items[0].tick();
						game.tickers.items[1].tick();
					}
					int phase = game.vars.ints[45];
					int timeStep;
					// The clock stops (timeStep 0) in phases 7 and 8, and in phases 2 to 5 when
					// ints[55] is set, the current card is the player's and the time is past 28800
					// (8:00). Otherwise it advances 100 seconds per frame.
					if ((phase != 3 && phase != 4 && phase != 5 && phase != 2 || game.vars.ints[55] == -1
							|| game.playerCardIndex() != game.vars.ints[42] || 28800 >= game.getTime()) && phase != 7 && phase != 8) {
						timeStep = 100;
					} else {
						// While the clock is stopped, ship guests are marked with 0x80, port layer
						// 0 units are removed and port guests are halted in state 14. Phase 8
						// skips all of this.
						if (phase != 8) {
							for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[0].layers[1].elementAt(i);
								if (unit.state == 5) {
									unit.timeStamp = game.getTime();
								}
								unit.flags |= 0x80;
							}
							Vector departing = new Vector<>();
							for (int i = 0; i < game.stages[1].layers[0].size(); i++) {
								departing.addElement((Unit) game.stages[1].layers[0].elementAt(i));
							}
							for (int i = 0; i < departing.size(); i++) {
								game.removeUnit((Unit) departing.elementAt(i));
							}
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
								if (unit.state != 14 && !unit.hasFlag(4)) {
									unit.stop();
									unit.clearQueue();
									unit.resetPath();
									unit.direction = 3;
									unit.setAction(14);
								}
							}
						}
						timeStep = 0;
					}
					// Clear everyone still out when the day ends
					if ((phase == 3 || phase == 4) && game.getTime() < 86400 && 86400 <= game.getTime() + timeStep) {
						Stage ship = game.stages[0];
						Stage port = game.stages[1];
						Vector leaving = new Vector<>();
						for (int i = 0; i < port.layers[1].size(); i++) {
							Unit unit = (Unit) port.layers[1].elementAt(i);
							if (unit.room != null || unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.hasFlag(128) || unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < port.layers[0].size(); i++) {
							leaving.addElement((Unit) port.layers[0].elementAt(i));
						}
						for (int i = 0; i < ship.layers[0].size(); i++) {
							Unit unit = (Unit) ship.layers[0].elementAt(i);
							if (unit.isBusy()) {
								leaving.addElement(unit);
							}
						}
						for (int i = 0; i < port.layers[2].size(); i++) {
							leaving.addElement((Unit) port.layers[2].elementAt(i));
						}
						for (int i = 0; i < leaving.size(); i++) {
							try {
								game.removeUnit((Unit) leaving.elementAt(i));
							} catch (Exception e) {}
						}
					}
					int previousSeconds = game.vars.ints[3];
					int timeBefore = game.getTime();
					int hourBefore = timeBefore / 3600;
					int minuteBefore = timeBefore / 60;
					advanceClock(timeStep);
					int timeAfter = game.getTime();
					int minuteAfter = timeAfter / 60;
					int hourAfter = timeAfter / 3600;
					if (minuteBefore < minuteAfter) {
						// With 100 seconds per frame, elapsed is 1 or 2 whole minutes, and every
						// unit timer in layer 1 drops by that much. Timers can go below zero.
						int elapsed = minuteAfter - minuteBefore;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							if (game.stages[stageIndex] != null) {
								Vector units = game.stages[stageIndex].layers[1];
								for (int unitIndex = 0; unitIndex < units.size(); unitIndex++) {
									Unit unit = (Unit) units.elementAt(unitIndex);
									for (int timerIndex = 0; timerIndex < unit.timers.length; timerIndex++) {
										unit.timers[timerIndex] -= elapsed;
									}
								}
							}
						}
					}
					int year = game.vars.ints[0];
					int month = game.vars.ints[1];
					int week = game.vars.ints[2];
					int daySeconds = game.vars.ints[3];
					// End of the trial version
					if (year > 1 || year == 1 && month > 2 || year == 1 && month == 2 && week == 3 && daySeconds + timeStep >= 86400) {
						onTouch(BusRouteView.fromText(0,
								"\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059",
								null));
						onTouch(BusRouteView.fromText(0,
								"\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u3055\u3089\u306b\u8c6a\u83ef\u306a\u30af\u30eb\u30fc\u30ba\u304c\u697d\u3057\u3081\u307e\u3059\u3002",
								null));
						onTouch(BusRouteView.fromText(0,
								"\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002",
								null));
						pendingView = BusRouteView.fromText(0, "\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002",
								null);
						pendingView.x = 100;
						return onTouch(pendingView);
					}
					int arrivalPhase = game.vars.ints[45];
					if (game.stages[1] != null && (arrivalPhase == 2 || arrivalPhase == 3)) {
						Stage port = game.stages[1];
						// Walks backward so removeElementAt(i) does not shift arrivals that have
						// not been visited yet. arrival[2] counts down frames; arrival[0] is the
						// character index and arrival[1] the guest type.
						for (int i = game.arrivals.size() - 1; i >= 0; i--) {
							int[] arrival = (int[]) game.arrivals.elementAt(i);
							if (--arrival[2] <= 0) {
								Vector gates = port.groups[139];
								Facility gate = (Facility) gates.elementAt(GameState.random(gates.size()));
								CharacterData character = game.characters[arrival[0]];
								Unit unit = game.spawnUnit(port, 1, character.spriteId);
								unit.guestType = arrival[1];
								Tile gateTile = gate.tile;
								Tile exitTile = port.findFacility(137, 1).tile;
								unit.placeAt((float) gateTile.pixelPos()[0], (float) gateTile.pixelPos()[1], 3);
								unit.floor = gateTile.floor;
								unit.flags |= 0x100;
								unit.direction = 3;
								unit.setAction(0);
								unit.walkTo(5, exitTile.col + 1, exitTile.row - 1);
								game.arrivals.removeElementAt(i);
							}
						}
					}
					if (hourBefore < 10 && 10 <= hourAfter) {
						for (int i = 0; i < game.visitors.length; i++) {
							Visitor plan = game.visitors[i];
							// A plan qualifies once it is at most one short of its target (needed
							// - 1 <= have) and in state 1. setStatus(4) keeps it from spawning
							// another car the next day.
							if (plan.kind == 2 && plan.needed - 1 <= plan.have && plan.state == 1) {
								Stage port = game.stages[1];
								Facility pier = (Facility) port.groups[144].firstElement();
								Facility lane = (Facility) port.groups[145].firstElement();
								Facility gateway = (Facility) port.groups[146].firstElement();
								// The car's script is a fixed sequence: drive to the stop, wait,
								// turn, change floor, gesture, wait, gesture back and drive off.
								// The waypoint order must match the script order.
								int[] start = game.locate(gateway.tile.col - 5, pier.tile.row);
								Unit car = game.spawnUnit(port, 2, 9);
								car.flags |= 0x200;
								car.floor = 7;
								car.placeAt((float) start[0], (float) start[1], 2);
								car.setAction(0);
								car.groupId = plan.id;
								int[] stop = game.locate(gateway.tile.col - 3, gateway.tile.row + 8);
								car.addWaypoint(stop[0], stop[1], 0);
								car.addWait(5, false);
								car.addTurn(15);
								car.addWait(15, false);
								car.addFloorChange(pier.tile.floor + 3);
								car.addWait(20, false);
								car.addGesture(90, 9);
								car.addWait(20, false);
								car.addFacing(0);
								car.addWait(40, false);
								car.addGesture(0, 9);
								car.addWait(20, false);
								int[] end = game.locate(gateway.tile.col - 5, lane.tile.row + 10);
								car.addWaypoint(end[0], end[1], 0);
								car.startScript();
								CharacterData character = game.characters[plan.characterIndex];
								if (character.level == 0) {
									character.setLevel(1);
								}
								Unit passenger = game.spawnUnit(port, 1, character.spriteId);
								passenger.guestType = 0;
								passenger.groupId = plan.id;
								passenger.vehicle = car;
								passenger.floor = car.floor;
								passenger.flags |= 0x100;
								passenger.setAction(10);
								car.passengers = new Vector<>();
								car.passengers.addElement(passenger);
								game.showMessage(0, formatText("<co=000080><0></co>\u3055\u3093\u304c\u5411\u304b\u3063\u3066\u3044\u307e\u3059",
										character.name));
								plan.setStatus(4);
							}
						}
					}
					debugStep = 14;
					if (game.vars.ints[13] == 0 && game.vars.ints[0] == 15 && game.vars.ints[1] == 2 && game.vars.ints[2] == 3
							&& game.vars.ints[3] + timeStep >= 86400) {
						// The flag is set and saved before the event fires, so this end-of-year-15
						// event can run only once.
						game.vars.ints[13] = 1;
						game.unlocks.ints[11] = 1;
						game.saveProgress();
						game.triggerEvent(102, game.vars.texts[0] + "\t15", null);
						return onTouch(new BusRouteView(11));
					}
					if (game.vars.ints[62] > 0) {
						Card card = game.cards[game.vars.ints[42]];
						// Gains arrive in hundredths. ints[63] keeps the remainder between frames;
						// for example, 30 left over plus 250 gained gives 280, so progress rises
						// by 2 and 80 carries over. Progress is capped at card.goal, and card.goal
						// must be nonzero for the percentage below.
						int gained = game.vars.ints[62];
						game.vars.ints[63] += gained;
						int whole = game.vars.ints[63] / 100;
						game.vars.ints[63] = game.vars.ints[63] % 100;
						card.progress = GameState.atMost(whole + card.progress, card.goal);
						game.vars.ints[62] -= gained;
						int percent = card.progress * 100 / card.goal;
						// At most one milestone advances per frame, even when the percentage
						// passes several thresholds at once. -1 marks the list as exhausted.
						if (card.milestoneIndex != -1) {
							Milestone milestone = game.milestoneDefs[card.milestones[card.milestoneIndex]];
							if (milestone.threshold <= percent) {
								milestone.count++;
								card.milestoneIndex++;
								if (card.milestoneIndex >= card.milestones.length) {
									card.milestoneIndex = -1;
								}
							}
						}
					}
					debugStep = 15;
					boolean charged = false;
					// 47700 seconds is 13:15. The charge is tried only on the frame that crosses
					// it.
					if (timeBefore < 47700 && 47700 <= timeAfter) {
						charged = game.tryCharge(2, true, true);
					}
					// On crossing 12:00 (43200), with nothing charged and no alert, charge 1 is
					// tried. The countdown in ints[7] then runs only on frames where no charge
					// succeeded and no alert is showing.
					if ((!charged && !game.hasAlert() && previousSeconds < 43200 && 43200 <= game.vars.ints[3]
							? !game.tryCharge(1, true, true) : !charged) && !game.hasAlert()) {
						game.vars.ints[7]--;
						if (game.vars.ints[7] <= 0 && game.messageQueue.size() == 0) {
							if (game.tryCharge(0, true, true)) {
								// A successful charge waits 60 frames before the next attempt; a
								// failed one retries after 20. Neither happens while messages are
								// queued.
								game.vars.ints[7] = 60;
							} else {
								game.vars.ints[7] = 20;
							}
						}
					}
					debugStep = 16;
					debugStep = 17;
					debugStep = 18;
					int scrollSpeed = 0;
					int voyagePhase = game.vars.ints[45];
					debugStep = 100;
					if (hourBefore < 8 && 8 <= hourAfter) {
						Stage ship = game.stages[0];
						// The count is rebuilt from zero at 8:00, so only units flagged during
						// this pass are counted.
						game.vars.ints[75] = 0;
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.nights > 0 && unit.groupId == -1 && !unit.profile().hasTrait(256)) {
								if (unit.guestType == 1) {
									unit.flags |= 0x80;
								} else if (unit.guestType == 0 && game.isSpecialDay()) {
									unit.flags |= 0x80;
								}
								if (unit.hasFlag(128)) {
									game.vars.ints[75]++;
								}
							}
						}
					}
					if (hourBefore < 12 && 12 <= hourAfter
							|| hourBefore < 8 && 8 <= hourAfter && game.vars.ints[55] != -1 && game.isSpecialDay()) {
						Stage ship = game.stages[0];
						for (int i = 0; i < ship.layers[1].size(); i++) {
							Unit unit = (Unit) ship.layers[1].elementAt(i);
							if (unit.nights > 0) {
								if (unit.profile().hasTrait(256)) {
									if (game.selectedStage == 3) {
										if (unit.carriedItem == null && unit.leader == null
												&& (unit.facilityInUse == null || unit.facilityInUse.type.id != 143)) {
											unit.flags |= 0x80;
										} else if (unit.nights >= 2) {
											unit.flags |= 0x80;
										}
									} else {
										unit.flags |= 0x80;
									}
								} else if (unit.groupId != -1) {
									unit.flags |= 0x80;
								}
							}
						}
					}
					debugStep = 101;
					// At 7:00, when the current card is not the player's, carried items are
					// cleared and every stall facility in group 143 is removed.
					if (game.vars.ints[42] != game.playerCardIndex() && hourBefore < 7 && 7 <= hourAfter) {
						for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
							((Unit) game.stages[0].layers[1].elementAt(i)).carriedItem = null;
						}
						Vector stalls = game.stages[0].groups[143];
						for (int i = 0; i < stalls.size(); i++) {
							Facility stall = (Facility) stalls.elementAt(i);
							game.removeFacility(stall);
						}
					}
					debugStep = 102;
					// Voyage phases
					if (voyagePhase == 1) {
						debugStep = 103;
						int remaining = game.vars.ints[43];
						int speed = 2;
						// Approach speed is 2 per frame, dropping to 1 for the last 22 units. Once
						// at 0, ints[46] counts more than 10 frames, and then ints[44] counts down
						// to 0 before phase 2 starts.
						if (remaining < 22) {
							speed = 1;
						}
						game.vars.ints[43] -= speed;
						if (game.vars.ints[43] <= 0) {
							speed = 0;
							game.vars.ints[43] = 0;
							game.vars.ints[46]++;
							if (game.vars.ints[46] > 10) {
								game.vars.ints[44]--;
								if (game.vars.ints[44] <= 0) {
									game.vars.ints[45] = 2;
									game.vars.ints[46] = 0;
								}
							}
						}
						debugStep = 104;
						scrollSpeed = speed;
					} else if (voyagePhase == 2) {
						debugStep = 105;
						boolean finished = true;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							Stage stage = game.stages[stageIndex];
							if (stage != null) {
								// Each pending op is {delay, floor, col, row, type, variant, ...,
								// grade last}. An op is applied on the frame its delay reaches 0
								// and then goes negative. Note that cells are indexed [row][col].
								boolean[] touchedFloors = new boolean[stage.floors.length];
								// Updating stays off while ops are applied, and only floors that
								// were touched are refreshed afterwards, once per floor rather
								// than once per op.
								stage.updating = false;
								boolean changed = false;
								for (int opIndex = 0; opIndex < stage.pending.length; opIndex++) {
									int[] op = stage.pending[opIndex];
									if (op[0] >= 0) {
										if (op[0] == 0) {
											Tile current = stage.floors[op[1]].cells[op[3]][op[2]];
											Tile placed;
											if (current == null) {
												placed = stage.placeCell(op[4], op[1], op[2], op[3], true, op[5]);
											} else {
												int oldType = current.typeId();
												int oldVariant = current.variant();
												if (oldType == op[4]) {
													current.setVariant(op[5]);
													placed = current;
												} else {
													stage.removeCell(current);
													placed = stage.placeCell(op[4], current.floor, current.col, current.row, true, op[5]);
													// A cell replaced by a different type keeps its old
													// type as a layer, so that content survives.
													if (!placed.containsType(oldType)) {
														placed.addLayer(oldType, oldVariant, 0);
													}
												}
											}
											if (placed.type().category == 4) {
												placed.facility().grade = op[op.length - 1];
											}
											touchedFloors[placed.floor] = true;
											changed = true;
										}
										op[0]--;
										// Any op still waiting or applied this frame keeps the
										// phase running. The phase ends only on a frame where
										// every op is already negative.
										finished = false;
									}
								}
								stage.updating = true;
								if (changed) {
									for (int floorIndex = 0; floorIndex < touchedFloors.length; floorIndex++) {
										if (touchedFloors[floorIndex]) {
											stage.refreshFloor(floorIndex);
										}
									}
									stage.dirty = true;
								}
							}
						}
						debugStep = 106;
						if (finished) {
							game.vars.ints[45] = 3;
							game.stages[0].rebuild();
							game.stages[1].dirty = true;
							clearCache();
							Card card = game.cards[game.vars.ints[42]];
							if (game.cards[game.vars.ints[42]].kind == 1 && !card.announced) {
								card.announced = true;
								game.startEvent(card.eventId, true, game.vars.texts[0] + "\t" + card.name, null, 0);
							}
							if (!game.isDone(176) && !game.isDone(209) && game.vars.ints[42] == game.playerCardIndex()) {
								int eventId = game.vars.ints[71] <= 0 ? 209 : 176;
								game.triggerEvent(eventId, game.vars.texts[0] + "\t" + card.name + "\t"
										+ formatMoney((long) game.vars.ints[70]) + "\t" + game.vars.ints[71], null);
							}
						}
						debugStep = 107;
					} else if (voyagePhase == 4) {
						debugStep = 108;
						// Once ints[46] runs out, departure waits until port layer 0 is empty, no
						// port guest is in a room or busy, and no ship staff member is busy.
						if (--game.vars.ints[46] <= 0) {
							debugStep = 109;
							boolean ready = true;
							if (game.stages[1].layers[0].size() <= 0) {
								Vector portUnits = game.stages[1].layers[1];
								for (int i = 0; i < portUnits.size(); i++) {
									Unit unit = (Unit) portUnits.elementAt(i);
									if (unit.room != null || unit.isBusy()) {
										ready = false;
										break;
									}
								}
							} else {
								ready = false;
							}
							if (ready) {
								Vector shipStaff = game.stages[0].layers[0];
								for (int i = 0; i < shipStaff.size(); i++) {
									if (((Unit) shipStaff.elementAt(i)).isBusy()) {
										ready = false;
										break;
									}
								}
							}
							if (ready) {
								game.vars.ints[45] = 5;
							}
							debugStep = 110;
						}
						debugStep = 111;
					} else if (voyagePhase == 5) {
						boolean finished = true;
						debugStep = 112;
						for (int stageIndex = 0; stageIndex < game.stages.length; stageIndex++) {
							Stage stage = game.stages[stageIndex];
							if (stage != null) {
								stage.updating = false;
								boolean changed = false;
								for (int opIndex = 0; opIndex < stage.pending.length; opIndex++) {
									int[] op = stage.pending[opIndex];
									if (op[0] >= 0) {
										if (op[0] == 0) {
											Tile current = stage.floors[op[1]].cells[op[3]][op[2]];
											if (current != null) {
												stage.removeCell(current);
											}
											changed = true;
										}
										op[0]--;
										finished = false;
									}
								}
								stage.updating = true;
								if (changed) {
									stage.dirty = true;
								}
							}
						}
						debugStep = 113;
						if (finished) {
							// After removal, the player's own destination with ints[55] set goes
							// to phase 7; every other case goes to phase 6.
							if (game.vars.ints[55] != -1 && game.playerCardIndex() == game.vars.ints[42]) {
								game.vars.ints[45] = 7;
								game.vars.ints[57] = 0;
							} else {
								game.vars.ints[45] = 6;
								Vector portUnits = game.stages[1].layers[1];
								for (int i = 0; i < portUnits.size(); i++) {
									Unit unit = (Unit) portUnits.elementAt(i);
									if (unit.state == 14) {
										// random(6) gives 0 to 5, so only half of the waiting port
										// guests get one of the three delayed actions.
										int wave = GameState.random(6);
										if (wave == 0) {
											unit.queueActionDelayed(26, 20, GameState.random(80) + 20);
										}
										if (wave == 1) {
											unit.queueActionDelayed(27, 20, GameState.random(80) + 20);
										}
										if (wave == 2) {
											unit.queueActionDelayed(28, 20, GameState.random(80) + 20);
										}
									}
								}
								if (game.vars.ints[69] > 0) {
									String message = game.isSpecialDay()
											? formatPeople("<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											game.vars.ints[69])
											: formatPeople("<co=000080>\u79fb\u52d5\u5ba2</co> <0>\u4eba\u304c\u65b0\u305f\u306b\u4e57\u8239\u3057\u307e\u3057\u305f",
											game.vars.ints[69]);
									game.showMessage(0, message);
								}
							}
							game.stages[0].rebuild();
						}
						debugStep = 114;
					} else if (voyagePhase == 6) {
						debugStep = 115;
						int speed;
						// Departure first idles 44 frames on ints[44], then ints[46] must pass 20
						// before moving. Speed starts at 1 and rises to 2 after 22 units, until
						// ints[43] reaches -770.
						if (game.vars.ints[44] < 44) {
							game.vars.ints[44]++;
							speed = 0;
						} else {
							debugStep = 116;
							game.vars.ints[46]++;
							if (game.vars.ints[46] > 20) {
								int distance = -game.vars.ints[43];
								speed = 2;
								if (distance < 22) {
									speed = 1;
								}
								game.vars.ints[43] -= speed;
								if (game.vars.ints[43] <= -770) {
									speed = 0;
									game.vars.ints[42] = -1;
									game.vars.ints[43] = 0;
									game.vars.ints[45] = 0;
									game.vars.ints[46] = 0;
									// The port stage is disposed and set to null here. Code that
									// reads stages[1] checks for null or depends on phases where a
									// port exists.
									game.stages[1].dispose();
									game.stages[1] = null;
									game.vars.ints[52] = game.getTime();
									game.advanceTurn();
								}
							} else {
								speed = 0;
							}
							debugStep = 117;
							// ints[46] passes 10 during the waiting frames, so the sound plays
							// once before the ship starts to move.
							if (game.vars.ints[46] == 10) {
								game.playSound(12);
							}
						}
						debugStep = 118;
						scrollSpeed = speed;
					} else if (voyagePhase == 0) {
						debugStep = 119;
						scrollSpeed = 2;
						if (hourBefore < 5 && 5 <= hourAfter) {
							game.advanceTurn();
							// ints[48] / 2 picks the entry in playerIds, so two values of ints[48]
							// map to each destination.
							int destinationIndex = game.vars.ints[48] / 2;
							int cardIndex = game.playerIds[destinationIndex];
							boolean own = game.vars.ints[55] != -1 && cardIndex == game.playerCardIndex();
							game.setDestination(cardIndex, own);
						}
						// 15600 is 4:20 and 17400 is 4:50, both shortly before the 5:00 turn
						// change.
						if (timeBefore < 15600 && 15600 <= timeAfter) {
							game.showMessage(0, "\u307e\u3082\u306a\u304f\u6e2f\u306b\u5230\u7740\u3057\u307e\u3059");
						}
						debugStep = 120;
						if (timeBefore < 17400 && 17400 <= timeAfter) {
							int currentMonth = game.vars.ints[1];
							// In months 3 and 9, event 228 fires the first time and event 186
							// every time after. Both are given the following month number.
							if (currentMonth == 3 || currentMonth == 9) {
								if (!game.isDone(228)) {
									currentMonth++;
									game.triggerEvent(228, String.valueOf(currentMonth), null);
								} else {
									currentMonth++;
									game.triggerEvent(186, String.valueOf(currentMonth), null);
								}
								onTouch(new BusRouteView(38));
							}
						}
						debugStep = 121;
					} else if (voyagePhase == 3) {
						debugStep = 122;
						boolean guestsOut = false;
						for (int i = 0; i < game.stages[0].layers[1].size(); i++) {
							if (Flags.has(((Unit) game.stages[0].layers[1].elementAt(i)).flags, 128)) {
								guestsOut = true;
								break;
							}
						}
						debugStep = 123;
						if (!guestsOut) {
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								if (((Unit) game.stages[1].layers[1].elementAt(i)).room != null) {
									guestsOut = true;
									break;
								}
							}
						}
						debugStep = 124;
						// Port guests are halted after 16:00 unless the player's own stop with
						// ints[55] is active in the plain modes. In that case hiring is updated
						// once the ship has no guests left.
						if (mode != 0 && mode != 6 || game.vars.ints[55] == -1 || game.vars.ints[42] != game.playerCardIndex()) {
							if (!guestsOut && 16 <= hourAfter) {
								game.clearRoster();
								for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
									Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
									if (unit.room == null && !unit.isBusy()) {
										unit.stop();
										unit.clearQueue();
										unit.resetPath();
										unit.direction = 3;
										unit.setAction(14);
									}
								}
							}
						} else if (!guestsOut && game.stages[0].layers[1].size() == 0) {
							game.updateHire(true);
						}
						debugStep = 125;
					} else if (voyagePhase == 7) {
						debugStep = 126;
						if (game.vars.ints[57] == 5) {
							game.triggerEvent(170, null, null);
						}
						int previousLift = game.vars.ints[56];
						// ints[57] counts frames in this phase. Event 170 fires at 5, ints[56]
						// rises each frame after 10, and at 50 the ship is rebuilt and phase 8
						// starts.
						game.vars.ints[57]++;
						if (game.vars.ints[57] > 10) {
							game.vars.ints[56]++;
						}
						if (game.vars.ints[57] >= 50) {
							if (game.vars.ints[74] == 0) {
								game.stages[0].clearAll();
							} else {
								for (int floorIndex = 0; floorIndex < game.stages[0].floors.length; floorIndex++) {
									game.stages[0].floors[floorIndex].applyLayout(game.vars.ints[74], true);
								}
							}
							game.stages[0].relayout();
							game.vars.ints[54]++;
							game.vars.ints[45] = 8;
							game.vars.ints[57] = 0;
							game.vars.ints[37] = game.stages[0].floors.length - 1;
							game.setDestination(game.vars.ints[42], false);
							for (int i = 0; i < game.stages[1].layers[1].size(); i++) {
								Unit unit = (Unit) game.stages[1].layers[1].elementAt(i);
								int[] order = unit.currentOrder();
								if (order != null && order[0] == 7) {
									unit.orders.removeElementAt(0);
								}
							}
						}
						debugStep = 127;
						// The ship is redrawn only on the frame where ints[56] first leaves 0.
						if (previousLift != game.vars.ints[56] && previousLift == 0) {
							game.stages[0].dirty = true;
							game.display.refresh();
						}
						debugStep = 128;
					} else if (voyagePhase == 8) {
						debugStep = 129;
						game.vars.ints[57]++;
						// ints[56] counts back down. On reaching 0, the event in ints[55] fires
						// once, ints[55] is cleared and the voyage returns to phase 2.
						game.vars.ints[56]--;
						debugStep = 130;
						Stage ship = game.stages[0];
						if (game.vars.ints[56] <= 0) {
							game.vars.ints[56] = 0;
							game.triggerEvent(game.vars.ints[55], String.valueOf(ship.floors.length - ship.frontOffset() - 1), null);
							game.vars.ints[55] = -1;
							game.vars.ints[45] = 2;
							game.vars.ints[46] = 0;
							ship.dirty = true;
							game.display.refresh();
						}
						debugStep = 131;
					}
					debugStep = 132;
					// ints[39] wraps within 0..21. ints[40] is -1 while stopped, restarts at 0 on
					// the next move and advances 5 times the speed, modulo 1000.
					game.vars.ints[39] = (game.vars.ints[39] + scrollSpeed) % 22;
					if (scrollSpeed == 0) {
						game.vars.ints[40] = -1;
					} else {
						if (game.vars.ints[40] == -1) {
							game.vars.ints[40] = 0;
						}
						game.vars.ints[40] = (game.vars.ints[40] + scrollSpeed * 5) % 1000;
					}
					debugStep = 133;
					try {
						// Iterates from the end so the loop still works if a unit leaves liveUnits
						// during its own update.
						for (int i = game.liveUnits.size() - 1; i >= 0; i--) {
							((Unit) game.liveUnits.elementAt(i)).update();
						}
					} catch (Exception e) {
						throw e;
					}
					debugStep = 134;
					// Dead units, and units whose postUpdate throws, are collected first and
					// removed after the loop so liveUnits is not changed while it is being walked.
					Vector removedUnits = null;
					for (int i = game.liveUnits.size() - 1; i >= 0; i--) {
						Unit unit = (Unit) game.liveUnits.elementAt(i);
						try {
							if (!unit.isAlive()) {
								if (removedUnits == null) {
									removedUnits = new Vector<>();
								}
								removedUnits.addElement(unit);
							} else {
								unit.postUpdate();
							}
						} catch (Exception e) {
							if (removedUnits == null) {
								removedUnits = new Vector<>();
							}
							removedUnits.addElement(unit);
						}
					}
					debugStep = 135;
					if (removedUnits != null) {
						for (int i = 0; i < removedUnits.size(); i++) {
							try {
								game.removeUnit((Unit) removedUnits.elementAt(i));
							} catch (Exception e) {}
						}
					}
					debugStep = 136;
					if (focusedUnit != null && game.stages[0].targets.indexOf(focusedUnit) == -1) {
						focusedUnit = null;
					}
					if (focusedUnit != null && focusedUnit.hasFlag(512)) {
						focusedUnit = null;
					}
					// When the focused unit changes floor, a following camera changes floor with
					// it if the sprite kind is 0. In every other case the focus is dropped.
					if (focusedUnit != null && game.vars.ints[37] != focusedUnit.floor) {
						if (focusedUnit.sprite.kind == 0 && following) {
							setFloor(focusedUnit.floor);
						} else {
							focusedUnit = null;
						}
					}
					debugStep = 137;
					debugStep = 20;
					game.stages[0].updating = false;
					boolean effectsChanged = false;
					// An effect whose animate throws is removed, and i steps back so the next
					// effect is not skipped.
					for (int i = 0; i < game.stages[0].effects.size(); i++) {
						try {
							if (((Facility) game.stages[0].effects.elementAt(i)).animate()) {
								effectsChanged = true;
							}
						} catch (Exception e) {
							game.stages[0].effects.removeElementAt(i);
							i--;
						}
					}
					game.stages[0].updating = true;
					if (effectsChanged) {
						game.stages[0].dirty = true;
						game.display.refresh();
					}
					debugStep = 21;
					debugStep = 22;
					// After a touch, focusTimer gives a focused unit 6 frames of grace before it
					// is released when no target is near.
					if (frameSkip == 0 && mode == 0) {
						focusTimer--;
						if (tryRefresh()) {
							Unit nearest = findNearestTarget();
							if (focusedUnit != null && game.stages[0].targets.indexOf(focusedUnit) == -1) {
								focusedUnit = null;
							}
							if (nearest == null) {
								if (focusedUnit != null) {
									Tile cell = currentCell();
									if (cell != null && cell.hasFlag(16)) {
										focusedUnit = null;
									}
									if (focusTimer <= 0) {
										focusedUnit = null;
									}
								}
							} else {
								focusedUnit = nearest;
								focusTimer = 6;
							}
							following = false;
						} else if (!following && autoFocusDelay > 0) {
							Unit nearest = findNearestTarget();
							if (nearest != null) {
								focusedUnit = nearest;
								focusTimer = 6;
							}
						}
						if (following) {
							if (focusedUnit == null) {
								following = false;
							} else {
								centerViewOn(focusedUnit.x, focusedUnit.y - focusedUnit.height() - 10);
							}
						}
						// The first press on a unit starts following it; a press while already
						// following opens its detail view.
						if (input.pressed(1048576)) {
							if (focusedUnit != null) {
								if (following) {
									BusRouteView view = new BusRouteView(20);
									view.unit = focusedUnit;
									view.profile = focusedUnit.profile();
									onTouch(view);
								} else {
									setTarget(focusedUnit);
								}
								return false;
							}
							Tile cell = currentCell();
							if (cell != null && (cell.hasFlag(16) || cell.category() == 1)) {
								BusRouteView view = new BusRouteView(16);
								view.tile = cell;
								return onTouch(view);
							}
						}
					}
				} else if (mode == 1) {
					if (this.constructing > 0) {
						this.constructing--;
					}
					if (frameSkip == 0) {
						tryRefresh();
						Tile cell = currentCell();
						// The 40-frame construction cooldown is cancelled when the cursor leaves
						// the cell just built on.
						if (cell == null || this.constructing > 0 && (cell.col != lastCellX || cell.row != lastCellY)) {
							this.constructing = 0;
						}
						if (input.pressed(1048576) && cell != null) {
							Building type = game.buildingTypes[buildingId];
							// Types 116 and 117 are not placed here. The view moves up one floor
							// to pick the area and then switches to mode 8, which builds on the
							// floor below. For that reason the top floor is refused.
							if (type.id != 116 && type.id != 117) {
								if (!placeable[cell.row][cell.col]) {
									return onTouch(BusRouteView.createNamed(placementErrorMessage(cellCodes[cell.row][cell.col])));
								}
								if (type.price > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.closePanel(100);
								game.spend(type.price);
								game.addStat(1, 2, type.price);
								game.playSound(8);
								for (int dy = 0; dy < type.height; dy++) {
									for (int dx = 0; dx < type.height; dx++) {
										int tileX = cell.col - dx;
										int tileY = cell.row - dy;
										Tile target = cell.stage.floors[cell.floor].cells[tileY][tileX];
										if ((target.hasFlag(1024) || target.category() == 1) && !target.containsType(target.typeId())) {
											target.addLayer(target.typeId(), target.variant(), 0);
										}
									}
								}
								if (type.hasFlag(32)) {
									game.stock[buildingId] = GameState.atLeast(game.stock[buildingId] - 1, 0);
								}
								game.stages[0].placeBuilding(buildingId, cell.floor, cell.col, cell.row, false);
								// Building types limited by stock leave build mode once the stock
								// runs out; other types stay ready for the next placement.
								if (game.buildingTypes[buildingId].hasFlag(32) && game.stock[buildingId] <= 0) {
									game.closePanel(100);
									setState(0);
								} else {
									startBuilding(buildingId);
								}
								lastCellX = cell.col;
								lastCellY = cell.row;
								this.constructing = 40;
								clearHighlight();
							} else {
								if (type.price > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								if (game.vars.ints[37] == game.stages[0].floors.length - 1) {
									return onTouch(BusRouteView.createNamed(placementErrorMessage(cellCodes[cell.row][cell.col])));
								}
								teardownX = cell.col;
								teardownY = cell.row;
								teardownCode = cellCodes[cell.row][cell.col];
								teardownTypeId = type.id;
								// An upgraded cell is torn down as type 117.
								if (cell.stage.floors[cell.floor].cells[teardownY][teardownX] != null
										&& cell.stage.floors[cell.floor].cells[teardownY][teardownX].isUpgraded()) {
									teardownTypeId = 117;
								}
								centerViewOn(game.vars.ints[4], game.vars.ints[5] - 30);
								setFloor(game.vars.ints[37] + 1);
								game.closePanel(100);
								game.showTimedMessage(0, "<co=c80000>\u8d64\u67a0</co>\u306e\u7bc4\u56f2\u304c\u7834\u58ca\u3055\u308c\u307e\u3059",
										100, 10, 88, 0);
								setState(8);
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						} else {
							game.isTriggered(17);
						}
					}
				} else if (mode == 8) {
					if (frameSkip == 0) {
						tryMove(false);
						if (input.pressed(1048576)) {
							Building type = game.buildingTypes[buildingId];
							if (teardownCode != 0) {
								return onTouch(BusRouteView.createNamed(placementErrorMessage(teardownCode)));
							}
							if (buildingId == 116) {
								for (int dy = 0; dy < type.height; dy++) {
									for (int dx = 0; dx < type.width; dx++) {
										int tileX = teardownX - dx;
										int tileY = teardownY - dy;
										Tile below = game.stages[0].floors[game.vars.ints[37] - 1].cells[tileY][tileX];
										if (below.hasFlag(8)) {
											if (below.category() == 1) {
												if (!below.containsType(below.typeId())) {
													below.addLayer(below.typeId(), below.variant(), 0);
												}
											} else {
												if (below.hasFlag(32)) {
													game.stock[below.typeId()]++;
												}
												game.stages[0].demolish(below, true);
											}
										}
									}
								}
							}
							game.playSound(9);
							game.spend(type.price);
							game.addStat(1, 2, type.price);
							if (game.buildingTypes[teardownTypeId].hasFlag(32)) {
								game.stock[buildingId] = GameState.atLeast(game.stock[buildingId] - 1, 0);
							}
							game.stages[0].placeBuilding(teardownTypeId, game.vars.ints[37] - 1, teardownX, teardownY, true);
							game.closePanel(100);
							setState(0);
							this.constructing = 40;
							clearHighlight();
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							// Cancelling reverses the floor change and the 30-pixel view shift
							// made when mode 8 was entered, and returns to mode 1.
							centerViewOn(game.vars.ints[4], game.vars.ints[5] + 30);
							setFloor(game.vars.ints[37] - 1);
							setState(1);
						}
					}
				} else if (mode == 3) {
					if (frameSkip == 0) {
						tryRefresh();
						if (input.pressed(1048576)) {
							// Mode 3 works in two presses. A cell flagged 128 sets the anchor, and
							// the next press removes every tile of the anchor's type inside the
							// region. Cells without the flag are removed at once.
							if (anchorX != -1) {
								int cost = sumSizeOfType(anchorTypeId);
								// Only a positive cost is checked against funds, so free removals
								// always go through.
								if (cost > 0 && cost > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.playSound(9);
								game.stages[0].updating = false;
								int[] region = getDirtyRegion();
								if (region != null) {
									for (int dy = 0; dy < region[3]; dy++) {
										for (int dx = 0; dx < region[2]; dx++) {
											int tileX = region[0] + dx;
											int tileY = region[1] + dy;
											Tile target = game.stages[0].floors[anchorFloor].cells[tileY][tileX];
											if (target != null) {
												Building type = target.type();
												if (type != null && type.id == anchorTypeId) {
													game.stages[0].demolish(target, true);
												}
											}
										}
									}
								}
								game.stages[0].updating = true;
								game.stages[0].refreshStage();
								clearCache();
								startDemolish();
								clearHighlight();
							} else {
								Tile cell = currentCell();
								if (cell != null && cell.floor == cellFloors[cell.row][cell.col] && placeable[cell.row][cell.col]) {
									if (cell.hasFlag(128)) {
										anchorTypeId = cell.typeId();
										anchorFloor = cell.floor;
										anchorX = cell.col;
										anchorY = cell.row;
									} else {
										int cost = cell.removalCost();
										if (cost > 0 && cost > game.vars.longs[0]) {
											return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
										}
										game.playSound(9);
										game.spend(cost);
										game.addStat(1, 2, cost);
										if (cell.hasFlag(32)) {
											int stockId = cell.typeId();
											// Removing a 117 tile returns its stock to 116.
											if (stockId == 117) {
												stockId = 116;
											}
											game.stock[stockId]++;
										}
										game.stages[0].demolish(cell, true);
										startDemolish();
										clearHighlight();
									}
								}
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						}
					}
				} else if (mode == 2) {
					if (frameSkip == 0) {
						tryRefresh();
						Tile cell = currentCell();
						if (input.pressed(1048576)) {
							// The first press sets one corner of the fill region. Trigger 18
							// clears it again without leaving the mode.
							if (anchorX == -1) {
								if (cell != null) {
									anchorFloor = cell.floor;
									anchorX = cell.col;
									anchorY = cell.row;
									selectPalette(GameState.palette[0], GameState.palette[18]);
								}
							} else {
								int cost = sumCapacity(buildingId);
								Building type = game.buildingTypes[buildingId];
								if (cost > game.vars.longs[0]) {
									return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
								}
								game.playSound(8);
								game.spend(cost);
								game.addStat(1, 2, cost);
								game.stages[0].updating = false;
								int[] region = getDirtyRegion();
								if (region != null) {
									for (int dy = 0; dy < region[3]; dy++) {
										for (int dx = 0; dx < region[2]; dx++) {
											int tileX = region[0] + dx;
											int tileY = region[1] + dy;
											if (canPlace(game.buildingTypes[buildingId].id, anchorFloor, tileX, tileY)) {
												Tile target = game.stages[0].floors[anchorFloor].cells[tileY][tileX];
												Building existing = target.type();
												if (target.hasLayers()) {
													int variant = GameState.atLeast(game.buildingTypes[buildingId].defaultVariant, 0);
													if (buildingId == 27 && target.stage.floors[target.floor].isEdge(target.col, target.row)) {
														variant = 1;
													}
													boolean replaced = false;
													for (int layerIndex = 0; layerIndex < target.layerCount(); layerIndex++) {
														short[] layer = target.layer(layerIndex);
														// Replaces the base layer, or a layer from the same
														// group as the base type, in place. Only when no
														// such layer exists is a new layer added.
														if (layer[0] == target.baseType || game.buildingTypes[layer[0]].groupId != -1
																&& game.buildingTypes[layer[0]].groupId == game.buildingTypes[target.baseType].groupId) {
															layer[0] = (short) buildingId;
															layer[1] = (short) variant;
															replaced = true;
															break;
														}
													}
													if (replaced) {
														target.refreshLayers();
													} else if (!target.containsType(buildingId)) {
														target.addLayer(buildingId, variant, 0);
													}
													// Connection-based base types are switched to their
													// group and the connection variant. When no
													// connection exists, the variant is reset to 0
													// instead.
													if (target.baseType != -1 && game.buildingTypes[target.baseType].hasFlag(64)) {
														int connection = target.stage.connectionVariant(target.floor, target.col, target.row, target.baseType);
														if (connection == -1) {
															target.baseVariant = 0;
														} else {
															target.baseType = (short) game.buildingTypes[target.baseType].groupId;
															target.baseVariant = (short) connection;
														}
													}
													target.updateShape();
													target.invalidate();
												} else {
													if ((target.hasFlag(1024) || type.supportsVariant(GameState.atLeast(type.defaultVariant, 0)) && existing.category == 1)
															&& !target.containsType(target.typeId())) {
														target.addLayer(target.typeId(), target.variant(), 0);
													}
													Tile placed = game.stages[0].placeBuilding(buildingId, target.floor, tileX, tileY, false);
													Building placedType = game.buildingTypes[buildingId];
													// Hint about outdoor placement when the stats differ
													if (placedType.category == 1 && !game.isDone(241) && !game.isDone(242) && placed.isOutdoor()) {
														int appealOutdoor = placedType.appeal(true);
														int vitalityOutdoor = placedType.vitality(true);
														int appealIndoor = placedType.appeal(false);
														int vitalityIndoor = placedType.vitality(false);
														// Fires 242 when the outdoor value is lower and 241
														// when it is higher, checking appeal before
														// vitality. Since either event blocks this check, at
														// most one of them is ever shown.
														if (appealOutdoor < appealIndoor) {
															game.triggerEvent(242, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u9b45\u529b"), null);
														} else if (vitalityOutdoor < vitalityIndoor) {
															game.triggerEvent(242, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u6d3b\u529b"), null);
														} else if (appealIndoor < appealOutdoor) {
															game.triggerEvent(241, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u9b45\u529b"), null);
														} else if (vitalityIndoor < vitalityOutdoor) {
															game.triggerEvent(241, placedType.name + "\t" + formatLabel("\u5c4b\u5916") + "\t"
																	+ formatLabel("\u6d3b\u529b"), null);
														}
													}
												}
											}
										}
									}
								}
								game.stages[0].updating = true;
								game.stages[0].refreshStage();
								clearCache();
								startBuilding(buildingId);
								clearHighlight();
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						} else if (game.isTriggered(18)) {
							game.closePanel(100);
							anchorX = -1;
							anchorY = -1;
							selectPalette(GameState.palette[0], GameState.palette[3]);
						}
					}
				} else if (mode == 4) {
					if (frameSkip == 0) {
						tryRefresh();
						if (input.pressed(1048576)) {
							if (moveFloor != -1) {
								Tile cell = currentCell();
								if (cell != null && placeable[cell.row][cell.col]) {
									// Pressing the picked-up room's own cell cancels the move.
									if (cell.floor == moveFloor && cell.col == moveX && cell.row == moveY) {
										selectTile((Tile) null);
									} else {
										Building type = game.buildingTypes[buildingId];
										Tile source = game.stages[0].floors[moveFloor].cells[moveY][moveX];
										Facility room = source.facility();
										String name = room.name;
										Vector[] logs = room.logs;
										int score = room.score;
										int visitCount = room.visitCount;
										boolean favorite = room.favorite;
										int revenue = room.revenue;
										int rating = room.rating;
										int cleanliness = room.cleanliness;
										int popularity = room.popularity;
										int age = room.age;
										int repairCount = room.repairCount;
										int maintenance = room.maintenance;
										// The logs are detached before demolition and handed to
										// the new facility, so demolition sees an empty array.
										room.logs = new Vector[0];
										game.stages[0].demolish(source, true);
										game.playSound(8);
										game.spend(20000);
										game.addStat(1, 2, 20000);
										for (int dy = 0; dy < type.height; dy++) {
											for (int dx = 0; dx < type.height; dx++) {
												int tileX = cell.col - dx;
												int tileY = cell.row - dy;
												Tile target = cell.stage.floors[cell.floor].cells[tileY][tileX];
												if ((target.hasFlag(1024) || target.category() == 1) && !target.containsType(target.typeId())) {
													target.addLayer(target.typeId(), target.variant(), 0);
												}
											}
										}
										Facility moved = game.stages[0].placeBuilding(type.id, cell.floor, cell.col, cell.row, false).facility();
										moved.name = name;
										moved.logs = logs;
										moved.score = score;
										moved.visitCount = visitCount;
										moved.favorite = favorite;
										moved.revenue = revenue;
										moved.rating = rating;
										moved.cleanliness = cleanliness;
										moved.popularity = popularity;
										moved.age = age;
										moved.repairCount = repairCount;
										moved.maintenance = maintenance;
										// The rebuilt facility is not counted as a new build.
										moved.type.builtCount--;
										selectTile((Tile) null);
										this.constructing = 40;
										clearHighlight();
									}
								}
							} else {
								Tile cell = currentCell();
								if (cell != null && cell.floor == cellFloors[cell.row][cell.col] && placeable[cell.row][cell.col]) {
									if (20000L > game.vars.longs[0]) {
										return onTouch(BusRouteView.createNamed("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
									}
									selectTile(cell);
								}
							}
						} else if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
						}
					}
				} else if (mode == 7 && frameSkip == 0) {
					boolean touched = tryRefresh();
					Tile cell = currentCell();
					Label label = (Label) game.getPanels(100)[0];
					promptDelay--;
					if (touched) {
						promptDelay = 0;
					}
					if (cell != null && cell.category() == 0 && promptDelay <= 0) {
						Facility room = cell.facility();
						int quality = room.quality();
						promptText = formatText("<0> <1>  <co=3c64c8>\u54c1\u8cea</co> <2>", room.type.name + "\t" + room.name + "\t" + quality);
					} else {
						promptText = MESSAGES[promptIndex];
					}
					// The label is reset and laid out again only when the text changes, not on
					// every frame.
					if (!promptText.equals(label.getText())) {
						label.setText(promptText);
						label.relayout();
					}
					if (input.pressed(1048576) && cell != null) {
						if (cell.type().category == 0) {
							Facility room = cell.facility();
							if (relocatingUnit != null) {
								if (room.isUnderConstruction()) {
									return onTouch(BusRouteView.createNamed("\u305d\u306e\u8239\u5ba4\u306f\u5efa\u7bc9\u9014\u4e2d\u3067\u3059"));
								}
								room.reservedGuest = -1;
								room.reserved = false;
								for (int i = 0; i < room.occupants.size(); i++) {
									Unit occupant = (Unit) room.occupants.elementAt(i);
									occupant.room = null;
									if (occupant.state == 4 || occupant.state == 5) {
										occupant.leaveRoom();
									}
								}
								relocatingUnit.room = room;
								game.vars.ints[8] = relocatingUnit.id;
								game.triggerEvent(193, null, null);
								room.listener.onChanged(room);
							} else {
								if (room.reservedGuest != -1) {
									return onTouch(BusRouteView.createNamed("\u65e2\u306b\u62db\u5f85\u5ba2\u304c\u4e88\u7d04\u3055\u308c\u3066\u307e\u3059"));
								}
								room.reservedGuest = visitor.id;
								game.registerReservation(visitor);
								room.listener.onChanged(room);
							}
							game.closePanel(100);
							setState(0);
							config.setActiveScreen(this);
							selectResult = 1;
							return true;
						}
					} else {
						if (game.isTriggered(3)) {
							game.closePanel(100);
							setState(0);
							config.setActiveScreen(this);
							selectResult = 0;
							return true;
						}
						if (game.isTriggered(21)) {
							Facility[] rooms = game.stages[0].facilitiesOfCategory(0);
							if (rooms.length > 0) {
								// Sort by quality, best first
								for (int i = 0; i < rooms.length - 1; i++) {
									for (int j = rooms.length - 1; j > i; j--) {
										if (rooms[j - 1].quality() <= rooms[j].quality()) {
											Facility swap = rooms[j];
											rooms[j] = rooms[j - 1];
											rooms[j - 1] = swap;
										}
									}
								}
								Facility chosen = null;
								for (int i = 0; i < rooms.length; i++) {
									// The first choice is the best finished room that is empty or
									// whose first occupant has no group. Failing that, any
									// finished room is used.
									if (!rooms[i].isUnderConstruction() && (rooms[i].occupants.size() == 0
											|| ((Unit) rooms[i].occupants.firstElement()).groupId == -1)) {
										chosen = rooms[i];
										break;
									}
								}
								if (chosen == null) {
									for (int i = 0; i < rooms.length; i++) {
										if (!rooms[i].isUnderConstruction()) {
											chosen = rooms[i];
											break;
										}
									}
								}
								if (chosen != null) {
									chosen.reservedGuest = -1;
									chosen.reserved = false;
									for (int i = 0; i < chosen.occupants.size(); i++) {
										Unit occupant = (Unit) chosen.occupants.elementAt(i);
										occupant.room = null;
										if (occupant.state == 4 || occupant.state == 5) {
											occupant.leaveRoom();
										}
									}
									relocatingUnit.room = chosen;
									game.vars.ints[8] = relocatingUnit.id;
									game.triggerEvent(193, null, null);
									game.closePanel(100);
									setState(0);
									config.setActiveScreen(this);
									selectResult = 1;
									chosen.listener.onChanged(chosen);
									return true;
								}
							}
						}
					}
				}
				if (frameSkip == 0) {
					if (game.isTriggered(8)) {
						return onTouch(menuView);
					}
					if (game.isTriggered(7)) {
						return onTouch(new BusRouteView(8));
					}
					if (game.isTriggered(11)) {
						// Toggles ints[12] between 0 and 1.
						game.vars.ints[12] = (game.vars.ints[12] + 1) % 2;
						if (game.vars.ints[12] == 1) {
							if (mode != 1 && mode != 2) {
								game.showTimedMessage(0, "\u64a4\u53bb\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							} else {
								game.showTimedMessage(0, "\u5efa\u7bc9\u51fa\u6765\u308b\u5834\u6240\u306b\u9ec4\u67a0\u3092\u8868\u793a\u3057\u307e\u3059",
										100, 10, 44, 0);
							}
						} else {
							game.closePanel(100);
						}
					}
				}
				debugStep = 23;
				game.updateView();
				debugStep = 24;
				try {
					// Exceptions are ignored, and the list is cleared whether or not every refresh
					// succeeded.
					for (int i = game.stages[0].changedFacilities.size() - 1; i >= 0; i--) {
						Facility facility = (Facility) game.stages[0].changedFacilities.elementAt(i);
						if (facility.needsRefresh) {
							facility.refresh(true);
						}
					}
				} catch (Exception e) {}
				if (game.stages[0].changedFacilities.size() > 0) {
					game.stages[0].changedFacilities.removeAllElements();
				}
				result = true;
			}
		}
		return result;
	}
}
