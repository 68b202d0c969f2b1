/*
 * Smoke test: launching through the manifest's launcher intent must land on the login activity,
 * and the texts of its screen are printed.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The README's start: the launcher activity opens, and what its screen shows is printed. */
public class AppStart extends AppHost {
	@Test
	public void start() throws Exception {
		Activity a = launch();
		System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + screen(a.getWindow().getDecorView()));
		assertTrue(a instanceof Activity_Login);
	}
}
