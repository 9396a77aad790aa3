/*
 * Drives the screen switcher in the Config singleton, the Display event queue and ButtonPanel's
 * hit areas directly, without a Robolectric runner. Screens that count their lifecycle calls show
 * that changeScene only records the next screen and that advance performs the switch. The other
 * tests check a numbered view taking the front, events taken by kind, and overlapping tap areas.
 * Each test builds its screens under its own id.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.widget.ButtonPanel;
import org.junit.Test;

public class SceneTest {

    /** A screen that counts its lifecycle calls. */
    static class Screen extends BasePanel {
        /**
         * Each counter rises by one per call of its hook, so the asserts can tell which hooks a
         * switch ran.
         */
        int inits, enters, exits, destroys;

        Screen(int id) {
            super(id);
        }

        @Override
        public boolean init() {
            inits++;
            return true;
        }

        @Override
        public boolean enter() {
            enters++;
            return true;
        }

        @Override
        public boolean exit() {
            exits++;
            return true;
        }

        @Override
        public boolean destroy() {
            destroys++;
            return true;
        }
    }

    @Test
    public void changeSceneTakesEffectOnAdvance() {
        Config config = Config.getInstance();
        Screen a = new Screen(90);
        Screen b = new Screen(91);
        config.changeScene(90);
        // Here advance returns true with screen 90 active, having run its init and enter once
        // each.
        assertTrue(config.advance());
        assertSame(a, config.activeScreen());
        assertEquals(1, a.inits);
        assertEquals(1, a.enters);

        // Asking for 91 changes nothing until the next advance, which exits and destroys a before
        // b becomes active.
        config.changeScene(91);
        assertSame(a, config.activeScreen());
        config.advance();
        assertSame(b, config.activeScreen());
        assertEquals(1, a.exits);
        assertEquals(1, a.destroys);
    }

    @Test
    public void numberedViewStaysInFrontUntilTheScreenComesBack() {
        Config config = Config.getInstance();
        Screen s = new Screen(92);
        config.changeScene(92);
        config.advance();
        BusRouteView v = new BusRouteView(20);
        assertTrue(s.onTouch(v));
        assertSame(v, config.activeScreen());
        config.setActiveScreen(s);
        assertSame(s, config.activeScreen());
    }

    @Test
    public void postedEventsAreTakenByKind() {
        // take(kind) removes the matching event, so a second take of kind 3 finds nothing and
        // gives null.
        GameEvent e = Display.postEvent(3, 10, 20, -1, null);
        e.data = new int[] {1, 2};
        // A screen's postEvent feeds the same queue that Display.take reads.
        new Screen(93).postEvent(GameEvent.ofKind(53));
        assertNull(Display.take(4));
        assertSame(e, Display.take(3));
        assertNull(Display.take(3));
        assertEquals(53, Display.take(53).kind);
    }

    @Test
    public void lastAreaOverAPointTakesIt() {
        ButtonPanel.addButton(null, 5, 0, 0, 100, 100, 17);
        // The second area overlaps the first from 50, 50, so a point inside both returns the later
        // area's id, 19.
        ButtonPanel.addButton(null, 5, 50, 50, 100, 100, 19);
        assertEquals(17, ButtonPanel.hit(10, 10));
        assertEquals(19, ButtonPanel.hit(60, 60));
        assertEquals(-1, ButtonPanel.hit(500, 500));
        // Adding an area does not press its key.
        assertFalse(Display.isKeyDown(17));
    }
}
