package game2;

import battle.Facility;
import battle.Unit;

import java.util.Vector;

/** A log of facility uses: entries Object[] {facility, unit, kind, data, partner id}. */
public class PlayLog {

    public Vector entries = new Vector();
    /** Values of the last use (item slots picked) and its partner unit. */
    public int[] values = new int[0];
    public int targetId = -1;

    public void log(Facility facility, Unit unit, int kind, Object data, int partnerId) {
        entries.addElement(new Object[] {facility, unit, Integer.valueOf(kind), data, Integer.valueOf(partnerId)});
    }
}
