/*
 * Robolectric tests that drive the app's activities through their views and check the results by
 * view state, started intents and the session. A test that needs a user first stores one through
 * SessionMgt with signedIn. Each activity is built with setup(), so it is created, started and
 * resumed before any view is touched. An activity it starts is only recorded, so a test reads that
 * intent back from the shadow.
 */
package com.selridex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs that need no server: LogIn to SignUp, leaving confirmation, Settings reset and sections, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The isCodeDone value is passed through unchanged as the last argument; the tests pass
	 * "false" before ConfirmCode and "true" before Settings and Default.
	 */
	private static void signedIn(String isCodeDone) {
		SessionMgt.createSession(RuntimeEnvironment.getApplication(), "1", "Ann", "Lee", "5550001111",
				"pw", "2026-01-01", "2026-01-01", "1234", isCodeDone);
	}

	@Test
	public void signUpLinkOpensSignUpWithTheTypedNumber() {
		LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
		((EditText) login.findViewById(R.id.etpno)).setText("5550001111");
		login.findViewById(R.id.tvsignup).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
		// Building SignUp from the very intent LogIn started gives it whatever that intent
		// carries, so the check below covers how the typed number is handed over.
		SignUp signUp = Robolectric.buildActivity(SignUp.class, next).setup().get();
		assertEquals("5550001111", ((EditText) signUp.findViewById(R.id.etrpno)).getText().toString());
	}

	@Test
	public void leavingConfirmationClearsTheSessionAndOpensLogIn() {
		signedIn("false");
		ConfirmCode confirm = Robolectric.buildActivity(ConfirmCode.class).setup().get();
		confirm.onBackPressed();
		assertEquals(LogIn.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SessionMgt.isSessionExpired(confirm));
	}

	@Test
	public void settingsResetAndSections() {
		signedIn("true");
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		EditText fname = settings.findViewById(R.id.etfname);
		EditText cpass = settings.findViewById(R.id.etcpass);
		fname.setText("Changed");
		cpass.setText("typed");
		settings.findViewById(R.id.breset).performClick();
		assertEquals("Ann", fname.getText().toString());
		assertEquals("", cpass.getText().toString());

		int[][] sections = { { R.id.llaccount, R.id.llacinfo }, { R.id.llapp, R.id.llappinfo },
				{ R.id.llabout, R.id.llaboutinfo }, { R.id.llcontributors, R.id.llcontriinfo } };
		// Each section starts collapsed, and one click on its header shows its info view. The
		// second loop then clicks every header again and expects all of them to collapse, so the
		// headers must toggle.
		for (int[] s : sections) {
			View info = settings.findViewById(s[1]);
			assertEquals(View.GONE, info.getVisibility());
			settings.findViewById(s[0]).performClick();
			assertEquals(View.VISIBLE, info.getVisibility());
		}
		for (int[] s : sections) {
			settings.findViewById(s[0]).performClick();
			assertEquals(View.GONE, settings.findViewById(s[1]).getVisibility());
		}
	}

	@Test
	public void drawerShowsEachBoxFragment() {
		signedIn("true");
		Default mailbox = Robolectric.buildActivity(Default.class).setup().get();
		Class<?>[] boxes = { FragmentInbox.class, FragmentSentbox.class, FragmentDraft.class, FragmentTrash.class };
		ListView drawer = mailbox.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < boxes.length; i++) {
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			// The fragment switch the click triggers is committed on the main looper, so the
			// looper is idled before the container is read.
			ShadowLooper.idleMainLooper();
			Fragment shown = mailbox.getFragmentManager().findFragmentById(R.id.frame_container);
			assertEquals(boxes[i], shown.getClass());
		}
	}
}
