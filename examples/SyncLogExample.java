/*
 * Writes one change of each kind to a sync run's logs, closes them, and prints both log paths and
 * the warning and error flags. The run's directory and id come from the command line, and the
 * result is read only after close. As the test asserts for the same calls, the warnings, the
 * error, the make-external line and the failed delete also go to the warning log.
 */
import com.lanvadex.breeze.sync.log.SyncLogger;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.PrincipalType;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Logs one change of each kind for a sync run, then prints the run's result.
 * Usage: java -cp "target/classes:target/lib/*" examples/SyncLogExample.java DIR ID
 */
public class SyncLogExample {
	public static void main(String[] args) throws Exception {
		// The logger takes the run id first and the directory second, so the arguments are passed
		// swapped from the usage order DIR ID.
		SyncLogger log = new SyncLogger(args[1], args[0]);
		// The TreeMap gives the fields a sorted key order, so last-name comes before login.
		Change.Fields fields = new Change.Fields(new TreeMap<>(Map.of("login", "anna@example.com", "last-name", "Müller")));
		log.log(new Change.Add.User("u1", fields));
		log.log(new Change.Add.Group("g1"));
		log.log(new Change.Update.User("u1", fields));
		log.log(new Change.Update.Group("g1", new Change.Members(Set.of("u1"), Set.of())));
		log.log(new Change.Delete("u2", PrincipalType.USER));
		log.log(new Change.Password.Reset("u1", PrincipalType.USER));
		log.log(new Change.Password.Update("u1", PrincipalType.USER));
		log.log(new Change.None("u3", PrincipalType.USER, "unchanged"));
		log.log(new Change.Warning("u4", PrincipalType.USER, "no e-mail, skipped"));
		// The test shows that the com.lanvadex.breeze.sync package prefix and the SyncTarget$
		// class prefix are cut from such a message, which leaves "GroupNotFound: g2".
		log.log(new Change.Warning.Error("g2", PrincipalType.GROUP, "com.lanvadex.breeze.sync.SyncTarget$GroupNotFound: g2"));
		log.logSetExternal("u5", PrincipalType.USER);
		// The failed change is logged as an error whose detail is the change's class name followed
		// by the exception's text.
		log.logChangeException(new IllegalStateException("directory closed"), new Change.Delete("g3", PrincipalType.GROUP));
		log.close();
		// After the Warning and Warning.Error lines above, both flags print as true.
		System.out.println(log.getSyncResult().getMainLogPath() + " " + log.getSyncResult().getWarnLogPath()
				+ " warnings=" + log.getSyncResult().hasWarnings() + " errors=" + log.getSyncResult().hasErrors());
	}
}
