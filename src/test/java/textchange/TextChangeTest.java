/*
 * Tests the TextChange command-line tool end to end by starting it in a separate JVM inside a
 * per-test temporary folder, then checking its exit code, the rewritten input, the backup and the
 * log. A few tests call the static replace and searchAndReplace methods directly instead. Expected
 * rewritten text is built with lines, which uses the platform line separator, while backups are
 * compared against the original bytes.
 */
package textchange;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextChangeTest {
	/**
	 * A fresh directory is created before each test and deleted afterward, so relative names like
	 * in.txt never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs main in a child JVM, since it ends in System.exit, with the temporary folder as working directory. */
	private int run(String... args) throws Exception {
		// The child uses the running JVM's java executable and class path, so it loads the same
		// compiled TextChange.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "textchange.TextChange"));
		cmd.addAll(Arrays.asList(args));
		// inheritIO shows the child's output on the test console, and waitFor returns the exit
		// status the tests assert on.
		return new ProcessBuilder(cmd).directory(tmp.getRoot()).inheritIO().start().waitFor();
	}

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	private String lines(String... lines) {
		StringBuilder sb = new StringBuilder();
		// Every line gets a trailing separator, so lines("a", "b") is "a\nb\n" on Unix.
		for (String line : lines) sb.append(line).append(System.lineSeparator());
		return sb.toString();
	}

	@Test
	public void fourArgumentsReplaceEachRegexMatchAndKeepBackup() throws Exception {
		file("in.txt", "foo bar foo\nbaz\n");
		// "$1" is the captured "o", so each "foo" becomes "Xo".
		assertEquals(0, run("in.txt", "in.bak", "fo(o)", "X$1"));
		assertEquals(lines("Xo bar Xo", "baz"), read("in.txt"));
		assertEquals("foo bar foo\nbaz\n", read("in.bak"));
	}

	@Test
	public void fiveArgumentsLogArgumentsAndChangedLineCounts() throws Exception {
		file("in.txt", "a a a\nb\na\n");
		assertEquals(0, run("in.txt", "in.bak", "a", "c", "log"));
		assertEquals(lines("c c c", "b", "c"), read("in.txt"));
		String log = read("textchange.log");
		assertTrue(log.contains("arg0 in.txt") && log.contains("arg4 log"));
		// Only the two lines containing "a" count as changed; "b" does not.
		assertTrue(log.contains("changed lines 2"));
		assertTrue(log.contains("total   lines 3"));
	}

	@Test
	public void sixArgumentsReplaceWithHostAddressAndPortUnlessPort80() throws Exception {
		String address = InetAddress.getLocalHost().getHostAddress();
		file("in.txt", "http://HOST/\n");
		// The fourth argument does not appear in the output; HOST becomes the local address, and
		// port 80 adds no suffix.
		assertEquals(0, run("in.txt", "in.bak", "HOST", "ignored", "x", "8080"));
		assertEquals(lines("http://" + address + ":8080/"), read("in.txt"));
		file("in.txt", "http://HOST/\n");
		assertEquals(0, run("in.txt", "in.bak", "HOST", "ignored", "x", "80"));
		assertEquals(lines("http://" + address + "/"), read("in.txt"));
	}

	@Test
	public void mistakesChangeNothingAndFailuresExitOne() throws Exception {
		file("in.txt", "foo\n");
		assertEquals(0, run("in.txt", "in.bak", "foo"));
		// An invalid regex and a backup in a missing directory must both leave in.txt unchanged.
		assertEquals(1, run("in.txt", "in.bak", "(", "x"));
		assertEquals(1, run("in.txt", "nodir/in.bak", "foo", "x"));
		assertEquals("foo\n", read("in.txt"));
		assertFalse(new File(tmp.getRoot(), "in.bak").exists());

		assertEquals(1, run("missing.txt", "missing.bak", "a", "b", "log"));
		assertFalse(new File(tmp.getRoot(), "missing.txt").exists());
		assertFalse(new File(tmp.getRoot(), "missing.bak").exists());
		assertTrue(read("textchange.log").contains("FileNotFoundException"));
	}

	@Test
	public void replaceWithNullBackupAndNullReplacementDeletesMatchesInPlace() throws Exception {
		File f = file("in.txt", "a1b22c\n");
		TextChange.replace(f.getPath(), null, "[0-9]+", null);
		assertEquals(lines("abc"), read("in.txt"));
		// A null backup name leaves no second file behind.
		assertArrayEquals(new String[] {"in.txt"}, tmp.getRoot().list());
	}

	@Test(expected = NullPointerException.class)
	public void replaceRejectsNullFilename() throws Exception {
		TextChange.replace(null, "b", "a", "c");
	}

	/**
	 * The timeout catches an endless loop when the replacement contains the search text, as with
	 * "a" to "aa".
	 */
	@Test(timeout = 10000)
	public void searchAndReplaceIsLiteral() {
		assertEquals("a+b+c$", TextChange.searchAndReplace("a.b.c$", ".", "+"));
		assertEquals("x$y", TextChange.searchAndReplace("x.*y", ".*", "$"));
		assertEquals("aaaa", TextChange.searchAndReplace("aa", "a", "aa"));
		assertNull(TextChange.searchAndReplace(null, "a", "b"));
	}
}
