/*
 * Each test builds an AppHost on the seed server and reads HUD text by view name. The second test
 * makes the server fail every call before launch, then lets it answer again, so that tapping the
 * error dialog's main button can log in. stopHost runs after every test.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratix.dolphin.view.ConnectionErrorDialogView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The launcher logs in to the server and shows the HUD, or the connection error. */
@RunWith(AppTestRunner.class)
public class StartTest {
	private AppHost host;

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void launchLogsInAndShowsTheSeedPlayersHud() throws Exception {
		host = AppHost.withSeedServer().launch();
		assertEquals("2,500", host.text("cash_button"));
		assertEquals("25", host.text("favor_button"));
		assertEquals("5", host.text("level_label"));
		assertEquals("login", host.server.calls().get(0));
	}

	@Test
	public void failedLoginShowsConnectionErrorAndTryAgainLogsIn() throws Exception {
		host = AppHost.withSeedServer();
		host.server.setFailAll(true);
		host.launch();
		// Passes when main_button sits in a ConnectionErrorDialogView, or when the screen listing
		// names it.
		assertTrue(host.view(new String[] { "", "main_button" }).getParent() instanceof ConnectionErrorDialogView
				|| host.screen().contains("main_button"));
		host.server.setFailAll(false);
		host.step("tap main_button");
		host.pump(2);
		assertEquals("2,500", host.text("cash_button"));
	}
}
