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
        for (int i = 0; i < game.buildings.length; i++) game.buildings[i] = new Building(i, "");
        game.items = new Item[] {new Item(0, "")};
        game.characters = new Character[] {new Character(0, "guest\t0\t0\t0\t0\t100")};
        Stage stage = new Stage(0);
        stage.setFloors(1, 10, 10, 0);
        game.stages[0] = stage;
        unit = game.spawnUnit(stage, 1, 0);
        unit.queue.removeAllElements();
    }

    /** Runs ticks until the queue is empty; returns how many it took. */
    private int runUntilDone(int limit) {
        int ticks = 0;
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
        unit.queue.addElement(new int[] {0, 88, 44, -1});
        unit.runAI();
        assertEquals(88, unit.posX, 0f);
        assertEquals(44, unit.posY, 0f);
    }
}
