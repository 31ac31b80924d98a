/*
 * Checks the CSV logs that SyncLogger writes for a run into a temporary folder. One test logs each
 * kind of change and compares the main log, the warning log, the header and the result flags.
 * Another checks how details are escaped and shortened. A third shows that a change whose getID
 * throws is still logged. Each test closes the logger before reading the result.
 */
package com.lanvadex.breeze.sync.log;

import static org.junit.Assert.assertEquals;

import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.PrincipalType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncLoggerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The expected rows show these types as U and G.
	 */
	private static final PrincipalType U = PrincipalType.USER, G = PrincipalType.GROUP;

	/**
	 * The run id comes first and the directory second.
	 */
	private SyncLogger open(String id) throws Exception {
		return new SyncLogger(id, dir.getRoot().getPath());
	}

	/** The file's lines after the header, less their date column. */
	private static List<String> lines(String path) throws Exception {
		// skip(1) drops the header, and cutting at the first comma drops the date column:
		// "D,u1,U,add," becomes "u1,U,add,".
		return Files.readAllLines(Paths.get(path)).stream().skip(1)
				.map(l -> l.substring(l.indexOf(',') + 1)).collect(Collectors.toList());
	}

	@Test
	public void logsEachChangeToTheRunsFiles() throws Exception {
		SyncLogger log = open("run1");
		// One field keeps the detail's order fixed.
		Change.Fields fields = new Change.Fields(Map.of("login", "a@b.c"));
		log.log(new Change.Add.User("u1", fields));
		log.log(new Change.Add.Group("g1"));
		log.log(new Change.Update.User("u1", fields));
		log.log(new Change.Update.Group("g1", new Change.Members(Set.of("u1"), Set.of("u2"))));
		log.log(new Change.Delete("u2", U));
		log.log(new Change.Password.Reset("u1", U));
		log.log(new Change.Password.Update("u1", U));
		log.log(new Change.None("u3", U, "same"));
		log.log(new Change.Warning("u4", U, "no \"mail\", skipped"));
		log.log(new Change.Warning.Error("g2", G, "gone"));
		log.logSetExternal("u5", U);
		log.logChangeException(new IllegalStateException("down"), new Change.Delete("g3", G));
		log.close();

		SyncResult result = log.getSyncResult();
		// The warning log gets warnings, errors, make-external lines and failed changes. A message
		// holding quotes and a comma is quoted with its quotes doubled. A failed change's detail
		// is its class name, then the exception's text.
		List<String> warnings = List.of("u4,U,warning,\"no \"\"mail\"\", skipped\"", "g2,G,error,gone", "u5,U,make-external,",
				"g3,G,error,Change$Delete: java.lang.IllegalStateException: down");
		// The main log holds every line in call order, warning-log lines included. A None change
		// is written as n-sync, and a password update's value is hidden.
		assertEquals(List.of("u1,U,add,<login>a@b.c</login>", "g1,G,add,", "u1,U,update,<login>a@b.c</login>",
				"g1,G,update-members,<add><id>u1</id></add><remove><id>u2</id></remove>", "u2,U,delete,", "u1,U,password-reset,",
				"u1,U,password-update,(value not displayed)", "u3,U,n-sync,same", warnings.get(0), warnings.get(1),
				warnings.get(2), warnings.get(3)), lines(result.getMainLogPath()));
		assertEquals(warnings, lines(result.getWarnLogPath()));
		// The warning log has the same header as the main log.
		assertEquals("Date,Principal ID,Principal Type,Event,Detail", Files.readAllLines(Paths.get(result.getWarnLogPath())).get(0));
		assertEquals(List.of(true, true), List.of(result.hasWarnings(), result.hasErrors()));
	}

	@Test
	public void formatsDetails() throws Exception {
		SyncLogger log = open("details");
		// Expected: quotes, angle brackets and the ampersand become XML entities, and the carriage
		// return is dropped. Characters 128 to 255 become numeric references such as &#233;, while
		// Ā at 256 is kept as is.
		log.log(new Change.Add.User("u1", new Change.Fields(Map.of("f", "'\"<&>\r\u0080é\u00ffĀ"))));
		// An empty added set is written as <add/>.
		log.log(new Change.Update.Group("g1", new Change.Members(Set.of(), Set.of("7"))));
		// Expected: the line breaks are dropped, and "com.lanvadex.breeze.sync.SyncTarget$X"
		// becomes "X". Likewise "com.lanvadex.airspeed.Y" becomes "Y" and "com.lanvadex.other.Z"
		// becomes "other.Z", giving "X: aYother.Z".
		log.log(new Change.Warning.Error("g1", G, "com.lanvadex.breeze.sync.SyncTarget$X: a\ncom.lanvadex.airspeed.Y\r\ncom.lanvadex.other.Z"));
		log.close();
		assertEquals(List.of("u1,U,add,<f>&apos;&quot;&lt;&amp;&gt;&#128;&#233;&#255;Ā</f>", "g1,G,update-members,<add/><remove><id>7</id></remove>",
				"g1,G,error,X: aYother.Z"), lines(log.getSyncResult().getMainLogPath()));
	}

	@Test
	public void changeExceptionIsLoggedWhenTheChangeCannotSayItsId() throws Exception {
		SyncLogger log = open("broken");
		// getID throws, yet a row is still written, with empty id and type and the anonymous class
		// name SyncLoggerTest$1 in its detail.
		log.logChangeException(new RuntimeException("boom"), new Change(null, null) {
			@Override
			public String getID() {
				throw new IllegalStateException();
			}
		});
		log.close();
		assertEquals(List.of(",,error,SyncLoggerTest$1: java.lang.RuntimeException: boom"), lines(log.getSyncResult().getWarnLogPath()));
	}
}
