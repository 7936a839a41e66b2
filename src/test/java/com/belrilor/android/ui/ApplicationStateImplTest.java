/*
 * Each test writes values through one ApplicationStateImpl, calls save(), and reads them back
 * through a second instance built by reloaded(), which stands for the next run. The order matters:
 * set, then save, then reload; values set but not saved are not part of the check. The tests cover
 * every typed getter, string arrays, per-title values kept under a title key, removal by null or
 * empty values, and branch replacement.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application state written by one run is what the next run reads (ApplicationStateImpl's
 * file in the app's files directory), value types and awkward characters included.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStateImplTest {

	/**
	 * Runs before each test, so statics left by an earlier test are cleared and
	 * Application.onCreate runs again.
	 */
	@Before
	public void freshProcess() {
		// the state file lives in this test's application (Controller's context)
		AppDriver.newProcess();
	}

	/**
	 * A new instance reads nothing until load() is called, so every read in these tests follows a
	 * load.
	 */
	static ApplicationStateImpl reloaded() {
		ApplicationStateImpl state = new ApplicationStateImpl();
		state.load();
		return state;
	}

	@Test
	public void valuesSurviveAReload() {
		ApplicationStateImpl first = new ApplicationStateImpl();
		// Deleting the file first means the reload sees only what this test wrote; runs is read
		// after load, and the reload must see one more.
		first.getFile().delete();
		first.load();
		long runs = first.getGlobalLong(ApplicationStateImpl.KEY_INSTANCE);

		first.setGlobalString("/Controller/WebServer", "127.0.0.1:8080");
		// Saved lines are tab-separated, one value per line, as AppDriver.setState writes them, so
		// a tab, a newline and backslashes must be escaped on save and restored on load.
		first.setGlobalString("note", "tab\there\nnew line \\ back\\slash");
		// Must come back as "007", so a numeric-looking string is not turned into a number.
		first.setGlobalString("zip", "007");
		first.setGlobalBoolean("userInfo", true);
		first.setGlobalInt("/Controller/FontSize", 18);
		first.setGlobalLong("/Controller/LastCheck", 1712345678901L);
		// An empty element and a tab inside an element must both survive, so neither can act as
		// the array's separator.
		first.setGlobalStringArray("/Controller/HiddenTitles", new String[] { "K2ABDATA", "", "a\tb" });
		first.setGlobalStringArray("empty", new String[0]);
		first.setIntValue("ZTSTDATA", "/Controller/LastIndex", 2);
		first.setStringValue("ZTSTDATA", "legalPolicyInitial", "1.0.0");
		first.setStringValue("ZTSTDATA", "gone", "x");
		// Setting a value to null removes its key, so containsKey is false after the reload.
		first.setStringValue("ZTSTDATA", "gone", null);
		first.save();

		ApplicationStateImpl next = reloaded();
		assertEquals(runs + 1, next.getGlobalLong(ApplicationStateImpl.KEY_INSTANCE));
		assertEquals("127.0.0.1:8080", next.getGlobalString("/Controller/WebServer"));
		assertEquals("tab\there\nnew line \\ back\\slash", next.getGlobalString("note"));
		assertEquals("007", next.getGlobalString("zip"));
		assertTrue(next.getGlobalBoolean("userInfo"));
		assertEquals(18, next.getGlobalInt("/Controller/FontSize"));
		assertEquals(1712345678901L, next.getGlobalLong("/Controller/LastCheck"));
		assertArrayEquals(new String[] { "K2ABDATA", "", "a\tb" }, next.getGlobalStringArray("/Controller/HiddenTitles"));
		assertTrue(next.containsGlobalKey("empty"));
		assertEquals(0, next.getGlobalStringArray("empty").length);
		assertEquals(2, next.getIntValue("ZTSTDATA", "/Controller/LastIndex"));
		assertEquals("1.0.0", next.getStringValue("ZTSTDATA", "legalPolicyInitial"));
		assertFalse(next.containsKey("ZTSTDATA", "gone"));
		// Per-title values are scoped by their title key: the value set under ZTSTDATA is not
		// found under K2ABDATA.
		assertNull(next.getStringValue("K2ABDATA", "legalPolicyInitial"));
	}

	@Test
	public void serverVariablesReplaceTheirBranch() {
		ApplicationStateImpl state = reloaded();
		state.setGlobalString("/Vars/a", "1");
		state.setGlobalString("/Vars/b", "2");
		state.setGlobalString("/Vars/c", "3");
		Hashtable<String, String> vars = new Hashtable<>();
		vars.put("/Vars/a", "1");
		vars.put("/Vars/b", "20");
		vars.put("/Vars/c", "");
		vars.put("/Vars/d", "4");
		// a is unchanged and left out; b changes to "20"; c's empty value counts as a change; d is
		// new: three entries.
		Hashtable<?, ?> changed = state.updateGlobalBranch("/Vars/", vars);
		assertEquals(3, changed.size());
		assertEquals("20", changed.get("/Vars/b"));
		assertEquals("", changed.get("/Vars/c"));
		assertEquals("4", changed.get("/Vars/d"));
		state.save();

		ApplicationStateImpl next = reloaded();
		assertEquals("1", next.getGlobalString("/Vars/a"));
		assertEquals("20", next.getGlobalString("/Vars/b"));
		// An empty value in the branch deletes the key instead of storing "".
		assertFalse(next.containsGlobalKey("/Vars/c"));
		assertEquals("4", next.getGlobalString("/Vars/d"));
	}
}
