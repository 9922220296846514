// Replacement for the Lumberjack logging library's console tree (not served here): Timber's own
// DebugTree, which writes each line to android.util.Log.
package timber.log;

public class ConsoleTree extends Timber.DebugTree {
}
