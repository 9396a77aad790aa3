package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import battle.Stage;
import battle.Tile;
import battle.Unit;
import data.Building;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Guests through the game loop: they line up at the place they walked to (order 12), take it,
 * pay, use the room to the end and choose their next one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuestLifeTest extends BoardRun {

	@Test
	public void aGuestLinesUpAtARoomPaysUsesItToTheEndAndChoosesAgain() throws Exception {
		start();
		Unit guest = aGuestAboardAShipWithoutItsShop();
		// Having taken its cabin, the guest goes out to a room to use.
		for (int n = 0; n < 600 && (guest.target == null || guest.target.building.typeId == 2 || guest.slot != -1); n++) {
			frame();
		}
		// After its walk the guest lines up at the room (order 12) and takes a place in it (rooms
		// on floor 3, which no stairs reach, are given up and chosen anew).
		boolean linedUp = false;
		for (int n = 0; n < 1500 && guest.slot == -1; n++) {
			frame();
			linedUp |= guest.peekOrder() != null && guest.peekOrder()[0] == 12;
		}
		assertTrue(linedUp);
		assertEquals(0, guest.slot);
		// It goes in (state 3) and the use starts: the room's building counts one use.
		Building room = guest.target.type;
		int uses = room.useCount;
		for (int n = 0; n < 50 && guest.state != 3; n++) {
			frame();
		}
		assertEquals(3, guest.state);
		assertEquals(uses + 1, room.useCount);
		assertNotNull(guest.peekOrder());
		// Into the use the guest pays from its purse, and what it pays goes into the money (the
		// charges of the clock are held off meanwhile).
		long money = state.vars.longs[0];
		int purse = guest.hitPoints;
		for (int n = 0; n < 200 && guest.hitPoints == purse; n++) {
			state.vars.ints[7] = 1000;
			frame();
		}
		int paid = purse - guest.hitPoints;
		assertTrue(paid > 0);
		assertEquals(money + paid, state.vars.longs[0]);
		// The use runs to its end; the guest then chooses its next room.
		battle.Facility used = guest.target;
		for (int n = 0; n < 1000 && (guest.target == null || guest.target == used); n++) {
			frame();
		}
		assertTrue(guest.target != null && guest.target != used);
	}

	@Test
	public void aRoomTakenDownWhileAGuestUsesItEndsTheUse() throws Exception {
		start();
		Stage ship = state.stages[0];
		Unit guest = aGuestAboardAShipWithoutItsShop();
		for (int n = 0; n < 1500 && !(guest.state == 3 && guest.target.building.typeId != 2); n++) {
			frame();
		}
		assertEquals(3, guest.state);
		battle.Facility room = guest.target;
		ship.demolish(room.tile, true);
		frames(50);
		assertTrue(guest.target != room);
		assertTrue(state.units.contains(guest));
	}

	/**
	 * A guest come aboard at the entrance, looking for a cabin; the shop is taken down first, as its
	 * use (orders 51-53) takes no money, so the rooms the guest uses are paid for by the use.
	 */
	private Unit aGuestAboardAShipWithoutItsShop() {
		Stage ship = state.stages[0];
		ship.demolish(((battle.Facility) ship.facilities[4].firstElement()).tile, true);
		Unit guest = guestAt(entrance());
		guest.setAction(19);
		return guest;
	}

	@Test
	public void aRoomsTimedEffectRunsOutOnTheBoard() throws Exception {
		start();
		// A use adds a timed effect {elapsed, end} to its room; the board advances it each frame
		// and drops it at its end, so the next guest's use (order 52) can start.
		battle.Facility room = (battle.Facility) state.stages[0].nodes.firstElement();
		room.addEffect(new int[] {0, 5});
		for (int n = 0; n < 4; n++) {
			frame();
		}
		assertEquals(1, room.effectCount());
		for (int n = 0; n < 2; n++) {
			frame();
		}
		assertEquals(0, room.effectCount());
	}

	/** From 4:58 at sea at voyage step turn, runs until the voyage reaches phase; returns the game variables. */
	private int[] sailInto(int turn, int phase) throws Exception {
		int[] v = state.vars.ints;
		v[3] = 17900;
		v[45] = 0;
		v[48] = turn;
		for (int n = 0; n < 300 && v[45] != phase; n++) {
			frame();
		}
		return v;
	}

	@Test
	public void travellersInPortLineUpAtTheBoardingPlaceAndWaitForACabin() throws Exception {
		start();
		int[] v = sailInto(0, 3);
		assertEquals(3, v[45]);
		for (int n = 0; n < 100 && state.stages[1].units[1].size() == 0; n++) {
			frame();
		}
		Unit traveller = (Unit) state.stages[1].units[1].elementAt(0);
		// It walks from the gate to the boarding place, lines up there and takes the front place.
		for (int n = 0; n < 200 && traveller.slot == -1; n++) {
			frame();
		}
		assertEquals(0, traveller.slot);
		assertEquals(0, traveller.agility);
		// Then it waits for a free cabin (order 55).
		for (int n = 0; n < 50 && (traveller.peekOrder() == null || traveller.peekOrder()[0] != 55); n++) {
			frame();
		}
		assertEquals(55, traveller.peekOrder()[0]);
	}

	@Test
	public void inANewGameLeftRunningTheStaffGoesAshoreAndTravellersBoardAtMoreThanOnePortCall() throws Exception {
		start();
		Stage ship = state.stages[0];
		java.util.Set<Unit> travellers = new java.util.HashSet<Unit>(), boarded = new java.util.HashSet<Unit>();
		java.util.Set<Integer> ports = new java.util.HashSet<Integer>();
		boolean staffAshore = false;
		long money = state.vars.longs[0];
		for (int n = 0; n < 3000 && ports.size() < 2; n++) {
			frame();
			Stage port = state.stages[1];
			if (port == null) {
				continue;
			}
			// The lobby's staff goes ashore over the gangway and receives the travellers at the
			// boarding place (state 6).
			staffAshore |= port.findUnit(0) != null && port.findUnit(0).state == 6;
			travellers.addAll(port.units[1]);
			for (Object u : ship.units[1]) {
				if (travellers.contains(u) && boarded.add((Unit) u)) {
					// A traveller comes aboard into the cabin it booked.
					assertEquals(2, ((Unit) u).attacker.building.typeId);
					ports.add(state.vars.ints[42]);
				}
			}
		}
		assertTrue(staffAshore);
		// The cabins booked at the first port call are free again once their guests have left.
		assertEquals(2, ports.size());
		assertTrue(state.vars.longs[0] > money);
	}

	@Test
	public void aGuestWaitingAtTheLobbyAsTheShipBerthsGoesAshoreWithTheStaff() throws Exception {
		start();
		int[] v = sailInto(0, 2);
		// A guest waits at the lobby (state 3): the staff leads it ashore over the gangway (order
		// 32) rather than going alone.
		Stage ship = state.stages[0];
		battle.Facility lobby = (battle.Facility) ship.facilities[143].firstElement();
		Unit guest = guestAt(lobby.tile);
		guest.target = lobby;
		guest.handleMode(3);
		Unit staff = ship.findUnit(0);
		boolean led = false;
		for (int n = 0; n < 600 && !(staff.map == state.stages[1] && staff.state == 6); n++) {
			frame();
			led |= guest.leader == staff;
			v[3] = Math.min(v[3], 40000);
		}
		assertTrue(led);
		assertEquals(6, staff.state);
		assertEquals(state.stages[1], guest.map);
	}

	@Test
	public void theShipPutsOutItsGangwayAndLobbyAsItBerthsAndTakesThemInAsItSails() throws Exception {
		start();
		Stage ship = state.stages[0];
		int[] gate = ship.entrances[1];
		// A port not the player's: its lobby is taken away at 7:00, on the approach.
		int[] v = sailInto(2, 2);
		assertEquals(0, ship.facilities[143].size());
		for (int n = 0; n < 100 && v[45] != 3; n++) {
			frame();
		}
		// Berthed, the gangway of link 1 stands at the gate, the second of the ship's gangways
		// (Unit.selectTarget), and the lobby is back.
		battle.Facility gangway = ship.floors[gate[0]].objects[gate[2]][gate[1]].facility;
		assertEquals(123, gangway.building.typeId);
		assertEquals(1, gangway.linkId);
		assertEquals(gangway, ship.findFacility(123, 1));
		battle.Facility lobby = (battle.Facility) ship.facilities[143].firstElement();
		// The port's day ends; at midnight the ship sails and takes them in: the gate and the
		// lobby's floor are as before.
		v[3] = 85000;
		for (int n = 0; n < 100 && v[45] != 6; n++) {
			frame();
		}
		assertEquals(6, v[45]);
		assertEquals(145, ship.floors[gate[0]].objects[gate[2]][gate[1]].getType());
		assertEquals(1, ship.facilities[123].size());
		assertEquals(0, ship.facilities[143].size());
		assertEquals(20, lobby.tile.getType());
	}

	@Test
	public void aGuestWhoHasStayedANightLeavesTheShipInPortAndIsGoneWhenItSails() throws Exception {
		start();
		int[] v = state.vars.ints;
		Stage ship = state.stages[0];
		Unit guest = guestAt(entrance());
		guest.guestType = 1;
		guest.setAction(19);
		for (int n = 0; n < 300 && guest.state != 4; n++) {
			frame();
		}
		// A night aboard, then the ship comes into port: from 8:00 the guest is on its way out
		// (flag 128) and goes ashore.
		v[3] = 86000;
		v[45] = 0;
		v[48] = 0;
		for (int n = 0; n < 1500 && guest.map == ship; n++) {
			frame();
			if (v[45] == 3) {
				v[3] = Math.min(v[3], 50000);
			}
		}
		assertEquals(1, guest.actionState);
		assertTrue(guest.hasFlag(128));
		assertEquals(state.stages[1], guest.map);
		assertTrue(!ship.units[1].contains(guest));
		// The port's day ends, the ship sails, and the guest left in port is gone from the game.
		for (int n = 0; n < 1200 && v[45] != 0; n++) {
			frame();
			v[43] = Math.min(v[43], -700);
		}
		assertEquals(0, v[45]);
		assertTrue(!state.units.contains(guest));
	}

	@Test
	public void aGuestOfNoteWhoHasStayedANightIsOnItsWayOutInPortFrom8() throws Exception {
		start();
		int[] v = state.vars.ints;
		// Character 0 carries trait 256: its own rule marks it to leave (flag 128).
		Unit guest = state.spawnUnit(state.stages[0], 1, 0);
		int[] p = entrance().pixelPos();
		guest.placeAt(p[0], p[1], 3);
		guest.actionState = 1;
		v[45] = 3;
		v[3] = 28000;
		frame();
		assertTrue(!guest.hasFlag(128));
		v[3] = 28800;
		frame();
		assertTrue(guest.hasFlag(128));
	}

	@Test
	public void aGuestWalksOverTheStairsToARoomOnTheFloorAbove() throws Exception {
		start();
		Stage ship = state.stages[0];
		// With the cabin on floor 1 taken down, the cabins the guest can afford are on floor 2.
		ship.demolish(ship.floors[1].objects[1][2], true);
		battle.Facility stairs = (battle.Facility) ship.facilities[116].firstElement();
		Unit guest = guestAt(ship.floors[1].objects[3][0]);
		guest.setAction(19);
		BoardPainter board = (BoardPainter) Config.getInstance().currentScreen();
		boolean onStairs = false, drawnOver = true;
		for (int n = 0; n < 600 && guest.facing != 2; n++) {
			board.centerViewOn((int) guest.x, (int) guest.y - guest.getElevation());
			frame();
			int[] at = ship.toCell((int) guest.posX, (int) guest.posY);
			if (ship.floors[1].objects[at[1]][at[0]].getNode() == stairs) {
				onStairs = true;
				// On the stairs it is drawn over their parts, which sort from their back cell.
				drawnOver &= guest.parts[0][2] > stairs.tile.depth + 22;
			}
		}
		assertTrue(onStairs);
		assertTrue(drawnOver);
		assertEquals(2, guest.facing);
		assertEquals(2, guest.target.tile.floor);
		// Upstairs it lines up at its cabin and takes a place in it.
		for (int n = 0; n < 600 && guest.slot == -1; n++) {
			frame();
		}
		assertEquals(0, guest.slot);
		assertEquals(2, guest.target.tile.floor);
	}

	@Test
	public void aGuestWalksDownTheStairsToARoomOnTheFloorBelow() throws Exception {
		start();
		Stage ship = state.stages[0];
		// With the cabins on floor 2 taken down, the cabin the guest can afford is on floor 1.
		ship.demolish(ship.floors[2].objects[1][2], true);
		ship.demolish(ship.floors[2].objects[1][5], true);
		battle.Facility stairs = (battle.Facility) ship.facilities[116].firstElement();
		Unit guest = guestAt(ship.floors[2].objects[3][0]);
		guest.setAction(19);
		boolean onStairs = false;
		for (int n = 0; n < 600 && guest.facing != 1; n++) {
			frame();
			int[] at = ship.toCell((int) guest.posX, (int) guest.posY);
			onStairs |= ship.floors[1].objects[at[1]][at[0]] != null && ship.floors[1].objects[at[1]][at[0]].getNode() == stairs;
		}
		assertEquals(1, guest.facing);
		assertTrue(onStairs);
		for (int n = 0; n < 600 && guest.slot == -1; n++) {
			frame();
		}
		assertEquals(0, guest.slot);
		assertEquals(1, guest.target.tile.floor);
	}
}
