/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.core.debug;

/** Debug switches. */
public class DebugFlags {

    public static boolean enabled;
}
