/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.core.app;

/** Application switches. */
public class Settings {

    public static boolean debugMode;
}
