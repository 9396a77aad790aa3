/*
 * Checks that the game's state survives a save and a reload. A game is built with Robolectric, and
 * frames run until the board screen is current. Each test sets values, writes them out through
 * Config.save, Stage.save, Unit.save or a day turn of the board, spoils the copies in memory, and
 * then reloads with a new start or a load from a byte stream. GameState.getInstance() returns the
 * same object across starts, so a test can keep using g after a restart and see what the reload
 * put there.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import app.GameActivity;
import app.game.BoardPainter;
import app.game.Config;
import battle.Facility;
import battle.Stage;
import battle.Tile;
import battle.Unit;
import kairo.android.io.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Saving and loading: the saved variables in record 0 of store 0, the stages in records 1 and 2,
 * the units in record 3. A second start in the same test makes a new GameActivity; GameState is
 * the same object then, so before it each test spoils what lives in memory, and what comes back
 * can only have been read from the records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    /** Starts the program and runs frames until the board is in front. */
    static GameActivity start() throws Exception {
        // Only create() is called. The loop then runs at most 400 frames and stops early once the
        // board screen is current; the assert after it makes a boot that never reaches the board
        // fail here.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        for (int n = 0; n < 400 && !(Config.getInstance().currentScreen() instanceof BoardPainter); n++) {
            frame(game);
        }
        assertTrue(Config.getInstance().currentScreen() instanceof BoardPainter);
        return game;
    }

    /** One frame; what the board draws is not this test's matter. */
    static void frame(GameActivity game) throws Exception {
        // A RuntimeException is dropped when any method named draw appears anywhere in its stack,
        // so drawing failures on the test's graphics do not stop the game logic. Any other runtime
        // exception is thrown again.
        try {
            game.frame();
        } catch (RuntimeException e) {
            for (StackTraceElement s : e.getStackTrace()) {
                if (s.getMethodName().equals("draw")) return;
            }
            throw e;
        }
    }

    @Test
    public void bootMakesANewSaveAndResumesTheOneThatExists() throws Exception {
        start();
        GameState g = GameState.getInstance();
        // No save: BootForm made the local save's records and saved a new game in record 0.
        assertEquals(5, Resources.open(0).getRecordCount());
        assertEquals(100, g.saveData.counters[0]);
        // Kept from the first boot so the count after the second boot can be compared with it.
        int boots = g.saveData.counters[5];
        g.vars.ints[0] = 2;
        g.vars.ints[3] = 43200;
        g.vars.longs[0] = 123456789012L;
        g.vars.texts[0] = "Blue Star";
        g.saveData.blobs[3][0] = 7;
        g.perks[1].setLevel(3);
        g.perks[1].enabled = true;
        g.lastVisits[2] = 987654321L;
        // Writes the values above to the records. Each line below then gives most of them a
        // different value, so the checks after the restart can only pass if those values were read
        // back.
        Config.getInstance().save();

        g.vars.ints[0] = 9;
        g.vars.longs[0] = 0;
        g.vars.texts[0] = "spoilt";
        g.saveData.blobs[3][0] = 0;
        g.perks[1].setLevel(0);
        g.perks[1].enabled = false;
        g.lastVisits[2] = 0;
        start();
        assertEquals(2, g.vars.ints[0]);
        assertEquals(43200, g.vars.ints[3]);
        assertEquals(123456789012L, g.vars.longs[0]);
        assertEquals("Blue Star", g.vars.texts[0]);
        assertEquals("", g.vars.texts[1]);
        assertEquals(7, g.saveData.blobs[3][0]);
        assertEquals(3, g.perks[1].level);
        assertTrue(g.perks[1].enabled);
        assertFalse(g.perks[0].enabled);
        assertEquals(987654321L, g.lastVisits[2]);
        // Every boot counts counters[5] down once and saves it.
        assertEquals(boots - 1, g.saveData.counters[5]);
        // The names of the saved variables all stand for the loaded ones.
        assertSame(g.save, g.vars);
        // The saved fields are aliases of the loaded ones, the very same objects, so a write
        // through either name changes both.
        assertSame(g.save.values, g.save.ints);
        assertSame(g.save.longs, g.save.funds);
    }

    @Test
    public void aStageKeepsItsFloorsAndRooms() throws Exception {
        start();
        GameState g = GameState.getInstance();
        Stage ship = g.stages[0];
        // The checks below find building 2 at floors[3].objects[4][5] and at [3][4], so this room
        // covers more than one tile.
        Tile anchor = ship.placeBuilding(2, 3, 5, 4, true);
        Facility cabin = anchor.facility;
        cabin.level = 2;
        cabin.revenue = 4500;
        cabin.name = "Suite";
        cabin.customName = true;
        // The room above, an added object, a cell set to null and a negative origin are all put in
        // before saving, so the round trip covers each kind of cell and signed coordinates.
        ship.floors[1].objects[0][0].addObject(26, 3);
        ship.floors[2].objects[1][1] = null;
        ship.origin[0] = -220;
        ship.origin[1] = 99;

        // The data goes through a byte stream into a fresh Stage(0); no records are involved.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ship.save(out);
        Stage copy = new Stage(0);
        copy.load(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(ship.floors.length, copy.floors.length);
        assertEquals(ship.getGroundLayer(), copy.getGroundLayer());
        assertEquals(-220, copy.origin[0]);
        assertEquals(99, copy.origin[1]);
        for (int f = 0; f < ship.floors.length; f++) {
            Tile[][] a = ship.floors[f].objects, b = copy.floors[f].objects;
            assertEquals(a.length, b.length);
            for (int r = 0; r < a.length; r++) {
                for (int c = 0; c < a[r].length; c++) {
                    // Empty cells must match too. For each filled cell, its type, sub-image and
                    // list of objects must agree pair by pair, but only whether it has a facility
                    // is compared.
                    assertEquals(a[r][c] == null, b[r][c] == null);
                    if (a[r][c] == null) continue;
                    assertEquals(a[r][c].getType(), b[r][c].getType());
                    assertEquals(a[r][c].getSubImage(), b[r][c].getSubImage());
                    assertEquals(a[r][c].getObjectCount(), b[r][c].getObjectCount());
                    for (int i = 0; i < a[r][c].getObjectCount(); i++) {
                        assertEquals(a[r][c].getObject(i)[0], b[r][c].getObject(i)[0]);
                        assertEquals(a[r][c].getObject(i)[1], b[r][c].getObject(i)[1]);
                    }
                    assertEquals(a[r][c].facility == null, b[r][c].facility == null);
                }
            }
        }
        assertEquals(26, copy.floors[1].objects[0][0].getObject(0)[0]);
        assertEquals(3, copy.floors[1].objects[0][0].getObject(0)[1]);
        // The facilities come back in the same order, on the same anchors, with their state.
        assertEquals(ship.nodes.size(), copy.nodes.size());
        for (int i = 0; i < ship.nodes.size(); i++) {
            Facility a = (Facility) ship.nodes.elementAt(i), b = (Facility) copy.nodes.elementAt(i);
            assertEquals(a.building.id, b.building.id);
            assertEquals(a.tile.floor, b.tile.floor);
            assertEquals(a.tile.column, b.tile.column);
            assertEquals(a.tile.row, b.tile.row);
        }
        // Both tiles of the room must hold one shared Facility after loading, not one copy per
        // tile, and it must be listed in facilities[2] under its building id.
        Facility room = copy.floors[3].objects[4][5].facility;
        assertEquals(2, room.building.id);
        assertSame(room, copy.floors[3].objects[3][4].facility);
        assertTrue(copy.facilities[2].contains(room));
        assertEquals(2, room.level);
        assertEquals(4500, room.revenue);
        assertEquals("Suite", room.name);
    }

    @Test
    public void aUnitKeepsItsLinks() throws Exception {
        start();
        GameState g = GameState.getInstance();
        Stage ship = g.stages[0], port = g.stages[1];
        // The second argument becomes mode2, as the checks on a and b show: 1 for the guest and 2
        // for the leader.
        Unit guest = g.spawn(ship, 1, 1), leader = g.spawn(ship, 2, 1);
        guest.posX = 120.5f;
        guest.posY = -33f;
        // These links point at facilities in two different stages and at a unit in both
        // directions, so loading must rebuild links across stages and between units.
        guest.anchor = (Facility) ship.nodes.elementAt(1);
        guest.target = (Facility) ship.nodes.elementAt(2);
        guest.reserve = (Facility) port.nodes.elementAt(0);
        guest.host = leader;
        guest.leader = leader;
        guest.labels.addElement(new Object[] {"met", new int[] {1, 2, 3}});
        leader.children = new Vector();
        leader.children.addElement(guest);

        // Both units go into one stream and are read back in the same order, so each load must
        // take exactly the bytes its save wrote.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        guest.save(out);
        leader.save(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Unit a = new Unit(null), b = new Unit(null);
        a.load(in);
        b.load(in);
        // The new units replace the old ones in g.units before either resolveLinks call. The
        // checks expect host, leader and children to point at a and b, not at guest and leader.
        g.units.setElementAt(a, g.units.indexOf(guest));
        g.units.setElementAt(b, g.units.indexOf(leader));
        a.resolveLinks();
        b.resolveLinks();

        assertSame(ship, a.map);
        assertEquals(guest.baseId, a.baseId);
        assertEquals(guest.typeId, a.typeId);
        assertEquals(1, a.mode2);
        assertEquals(2, b.mode2);
        assertEquals(120.5f, a.posX, 0);
        assertEquals(-33f, a.posY, 0);
        assertSame(ship.nodes.elementAt(1), a.anchor);
        assertSame(ship.nodes.elementAt(2), a.target);
        assertSame(port.nodes.elementAt(0), a.reserve);
        assertNull(a.attacker);
        assertSame(b, a.host);
        assertSame(b, a.leader);
        assertNull(b.leader);
        assertEquals(1, b.children.size());
        assertSame(a, b.children.elementAt(0));
        assertEquals("met", ((Object[]) a.labels.elementAt(0))[0]);
        assertEquals(3, ((int[]) ((Object[]) a.labels.elementAt(0))[1])[2]);
    }

    @Test
    public void aGamePlayedAndStartedAgainIsTheSame() throws Exception {
        GameActivity game = start();
        GameState g = GameState.getInstance();
        Stage ship = g.stages[0];
        // A room built and paid for, and a guest aboard who uses it.
        ship.placeBuilding(3, 3, 7, 4, true);
        // Pays for the room placed just above.
        g.spend(20000);
        Unit guest = g.spawn(ship, 1, 1);
        guest.anchor = ship.floors[3].objects[4][7].facility;
        // The day turns: the board saves the game.
        g.vars.ints[3] = 86000;
        for (int i = 0; i < 10 && g.vars.ints[3] >= 80000; i++) {
            frame(game);
        }
        assertTrue(g.vars.ints[3] < 80000);
        int[] date = {g.vars.ints[0], g.vars.ints[1], g.vars.ints[2], g.vars.ints[3]};
        long money = g.vars.longs[0];
        int rooms = ship.nodes.size();
        // The clone is shallow, so it holds the same Unit objects. Links are stored as node
        // indices, with -1 for none, so they can be compared with the different objects a restart
        // builds.
        Vector units = (Vector) g.units.clone();
        int[][] links = new int[units.size()][];
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            links[i] = new int[] {u.anchor == null ? -1 : u.anchor.stage.nodes.indexOf(u.anchor),
                    u.target == null ? -1 : u.target.stage.nodes.indexOf(u.target)};
        }

        // What lives in memory is spoilt: the restart must read the records.
        g.vars.ints[1] = 11;
        // Only ints[1] and the money are spoilt among the variables. The room is also torn down
        // and the guest removed, so the counts after the restart must come from the records.
        g.vars.longs[0] = -1;
        ship.demolish(ship.floors[3].objects[4][7], true);
        g.removeUnit(guest);
        start();

        assertEquals(date[0], g.vars.ints[0]);
        assertEquals(date[1], g.vars.ints[1]);
        assertEquals(date[2], g.vars.ints[2]);
        assertEquals(date[3], g.vars.ints[3]);
        assertEquals(money, g.vars.longs[0]);
        // A new Stage object shows the stage was rebuilt from its record.
        assertNotSame(ship, g.stages[0]);
        assertEquals(rooms, g.stages[0].nodes.size());
        Facility cafe = g.stages[0].floors[3].objects[4][7].facility;
        assertEquals(3, cafe.building.id);
        assertEquals(units.size(), g.units.size());
        for (int i = 0; i < units.size(); i++) {
            Unit before = (Unit) units.elementAt(i), after = (Unit) g.units.elementAt(i);
            assertNotSame(before, after);
            assertEquals(before.baseId, after.baseId);
            assertEquals(before.typeId, after.typeId);
            assertEquals(before.posX, after.posX, 0);
            assertEquals(before.posY, after.posY, 0);
            assertEquals(before.map.id, after.map.id);
            // Loading must also put each unit back into its stage's list for its mode2.
            assertTrue(after.map.units[after.mode2].contains(after));
            assertEquals(links[i][0], after.anchor == null ? -1 : after.anchor.stage.nodes.indexOf(after.anchor));
            assertEquals(links[i][1], after.target == null ? -1 : after.target.stage.nodes.indexOf(after.target));
        }
    }

    @Test
    public void aGameSavedAfterTheStallsWentInAForeignPortLoads() throws Exception {
        GameActivity game = start();
        GameState g = GameState.getInstance();
        Stage ship = g.stages[0];
        Facility stall = (Facility) ship.groups[143].firstElement();
        // The value always differs from playerCardIndex(): 1 when that index is 0, otherwise 0.
        // This makes the port a foreign one.
        g.vars.ints[42] = g.playerCardIndex() == 0 ? 1 : 0;
        // 6:00 gives the idle stall its staff; 7:00 in a port not the player's takes the stall away.
        g.vars.ints[3] = 21500;
        // The loop runs at most 20 frames and stops once the time reaches 21600, the 6:00 of the
        // comment above.
        for (int i = 0; i < 20 && g.vars.ints[3] < 21600; i++) frame(game);
        Unit staff = (Unit) stall.units.firstElement();
        assertSame(stall, staff.anchor);
        Unit guest = g.spawn(ship, 1, 1);
        // The guest stands at tile [0][0] of floor 1 and heads for the stall, so taking the stall
        // away must also drop a target that points at it.
        int[] at = ship.floors[1].objects[0][0].pixelPos();
        guest.placeAt(at[0], at[1], 3);
        guest.target = stall;
        // The loop runs at most 60 frames and stops at 25200, the 7:00 when the stall is taken
        // away.
        for (int i = 0; i < 60 && g.vars.ints[3] < 25200; i++) frame(game);
        assertEquals(0, ship.groups[143].size());
        assertFalse(ship.nodes.contains(stall));
        assertFalse(g.units.contains(staff));
        assertTrue(g.units.contains(guest));
        assertNotSame(stall, guest.target);
        // A room the player takes down lets go of its guest the same way.
        Facility room = ship.floors[1].objects[1][2].facility;
        guest.anchor = room;
        ship.demolish(room.tile, true);
        assertNull(guest.anchor);
        // The unit count is taken just before saving. The units in memory are then cleared, so
        // after the restart an equal count can only have come from the records.
        int units = g.units.size();
        Config.getInstance().save();

        g.units.removeAllElements();
        start();
        assertEquals(units, g.units.size());
        assertEquals(0, g.stages[0].groups[143].size());
    }
}
