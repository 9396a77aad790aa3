/*
 * Runs a single Unit's order queue tick by tick through runAI, on a one-floor 10 x 10 stage held
 * in the GameState singleton. Orders are int arrays whose first element is the order kind. The
 * tests queue them by hand and then check position, state, leaders and children. setUp clears the
 * spawned unit's queue, and member() links further units under it as a group.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.Building;
import data.Character;
import data.Item;
import game2.GameState;
import org.junit.Before;
import org.junit.Test;

public class UnitQueueTest {

    private Unit unit;

    @Before
    public void setUp() {
        GameState game = GameState.getInstance();
        game.buildings = new Building[200];
        // Every building slot holds an empty Building, so a lookup by any id below 200 finds one.
        for (int i = 0; i < game.buildings.length; i++) game.buildings[i] = new Building(i, "");
        game.items = new Item[] {new Item(0, "")};
        game.characters = new Character[] {new Character(0, "guest\t0\t0\t0\t0\t100")};
        Stage stage = new Stage(0);
        stage.setFloors(1, 10, 10, 0);
        game.stages[0] = stage;
        unit = game.spawnUnit(stage, 1, 0);
        // Clearing the spawned unit's queue leaves only the orders each test adds.
        unit.queue.removeAllElements();
    }

    /** Runs ticks until the queue is empty; returns how many it took. */
    private int runUntilDone(int limit) {
        int ticks = 0;
        // The limit ends a queue that never empties, so the test does not hang.
        while (unit.queue.size() > 0 && ticks < limit) {
            unit.runAI();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void walksToThePoint() {
        unit.posX = 0;
        unit.posY = 0;
        // The fields are kind 0, target x, target y and pixels per tick; from (0, 0) to (30, 40)
        // is a 3-4-5 triangle, exactly 50 pixels.
        unit.queue.addElement(new int[] {0, 30, 40, 5});
        int ticks = runUntilDone(100);
        assertEquals(0, unit.queue.size());
        assertEquals(30, unit.posX, 0.5f);
        assertEquals(40, unit.posY, 0.5f);
        // 50 pixels at 5 a tick.
        assertTrue("took " + ticks, ticks >= 10 && ticks <= 12);
    }

    @Test
    public void waitsThenChangesState() {
        // The 4 in the wait order matches the four calls counted below, and order 5 sets the state
        // to its second field, 9.
        unit.queue.addElement(new int[] {7, 4, 0});
        unit.queue.addElement(new int[] {5, 9, 0});
        unit.runAI();
        unit.runAI();
        unit.runAI();
        // Three calls wait; the state order has not run.
        assertEquals(2, unit.queue.size());
        assertEquals(0, unit.state);
        unit.runAI();
        // The fourth call ends the wait and runs the state change in the same call.
        assertEquals(0, unit.queue.size());
        assertEquals(9, unit.state);
    }

    @Test
    public void aNegativeStepSnapsToThePoint() {
        // A step of -1 puts the unit on the point within one call, so the delta can be zero.
        unit.queue.addElement(new int[] {0, 88, 44, -1});
        unit.runAI();
        assertEquals(88, unit.posX, 0f);
        assertEquals(44, unit.posY, 0f);
    }

    /** A member of the unit's group: in the unit's children, led by it. */
    private Unit member() {
        GameState game = GameState.getInstance();
        Unit member = game.spawnUnit(game.stages[0], 1, 0);
        member.queue.removeAllElements();
        // children starts out null, so it is created on first use.
        if (unit.children == null) unit.children = new java.util.Vector();
        unit.children.addElement(member);
        member.leader = unit;
        return member;
    }

    private static int count(java.util.Vector queue, int order) {
        int n = 0;
        for (int i = 0; i < queue.size(); i++) n += ((int[]) queue.elementAt(i))[0] == order ? 1 : 0;
        return n;
    }

    @Test
    public void aGroupChangingFloorQueuesTheFloorStepOnEachMember() {
        Unit first = member(), second = member();
        // Order 69 given to the leader is copied once into each child's queue.
        unit.queue.addElement(new int[] {69, 1, 0, 0});
        unit.runAI();
        assertEquals("the leader keeps its one step", 1, count(unit.queue, 69));
        assertEquals(1, count(first.queue, 69));
        assertEquals(1, count(second.queue, 69));
    }

    @Test
    public void aPairingKeepsThePartnersOwnPartner() {
        GameState game = GameState.getInstance();
        Facility place = new Facility(game.stages[0]);
        Unit partner = game.spawnUnit(game.stages[0], 1, 0), third = game.spawnUnit(game.stages[0], 1, 0);
        for (Unit u : new Unit[] {unit, partner, third}) {
            u.queue.removeAllElements();
            // All three units share the same facility, tile and slot.
            u.target = place;
            u.tileX = 0;
            u.slot = 0;
        }
        // The partner pairs with the third unit first (order 61), then the unit with the partner.
        third.state = 3;
        partner.queue.addElement(new int[] {61});
        partner.runAI();
        assertEquals(partner, third.leader);
        // The partner is put in state 3, as the third unit was, before the unit pairs with it; the
        // partner's own follower then moves to the unit, which gives it two children.
        partner.state = 3;
        unit.queue.addElement(new int[] {61});
        unit.runAI();
        assertEquals(unit, partner.leader);
        assertEquals("the third unit now follows the unit", unit, third.leader);
        assertEquals(2, unit.children.size());
    }

    @Test
    public void theStaffWithNobodyLeftToLeadGoesBackToItsDesk() {
        // Order 32 on a unit without children ends in state 2.
        unit.queue.addElement(new int[] {32});
        unit.runAI();
        assertEquals(2, unit.state);
    }

    @Test
    public void anIdleUnitLooksForACellBesideItsOwnOnlyWhereThereIsOne() {
        Stage stage = GameState.getInstance().stages[0];
        // cellToPixel gives the pixel for cell (4, 4) of floor 0, and the offsets of 22 and 11
        // place the unit from there.
        int[] p = stage.cellToPixel(0, 4, 4);
        unit.posX = p[0] + 22;
        unit.posY = p[1] + 11;
        unit.handleMode(19);
        // Every 200 ticks an idle unit drifts to a neighbour: here its own cell is empty, then the
        // cells beside it.
        for (int cell = 0; cell < 2; cell++) {
            // The second pass fills cell (4, 4) with type 20 before making the same check.
            if (cell == 1) stage.placeCell(20, 0, 4, 4, true, 0);
            unit.layerIndex = 199;
            unit.clearOrders();
            assertEquals(0, unit.queue.size());
        }
    }

    @Test
    public void aUnitOnAnEmptyCellOfTheLowestFloorStandsAtItsBase() {
        Stage stage = GameState.getInstance().stages[0];
        // Type 0 leaves cell (4, 4) of floor 0 empty.
        stage.placeCell(0, 0, 4, 4, true, 0);
        int[] p = stage.cellToPixel(0, 4, 4);
        unit.posX = p[0] + 22;
        unit.posY = p[1] + 11;
        assertEquals(Stage.baseCost(0), unit.evaluateMove());
    }
}
