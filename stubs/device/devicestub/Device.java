// Stand-in for the phone (not app code): under Robolectric it launches the app through its
// manifest, runs the activities and services the app starts, delivers taps, text, menu and dialog
// choices, picked files and GCM pushes, holds the address book, and prints the screen.
package devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class Device {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final AtomicInteger pending = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private Intent pickRequest;
	private int toasts, smsShown, sounds = PhoneRingtone.played;
	private final StringBuilder events = new StringBuilder();
	private String notifications = "";

	public Device(File contacts, File sdcard) {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pending.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new AddressBook(contacts));
		ShadowContentResolver.registerProviderInternal(PickedFiles.AUTHORITY, new PickedFiles());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		SentSms.sent.clear();
	}

	/** Opens the app's launcher activity, as tapping its icon does. */
	public void launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs one command line; returns false for an unknown command. */
	public boolean command(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 3);
		Activity a = top();
		switch (w[0]) {
		case "type": {
			String text = w.length > 2 ? w[2] : "";
			if (menuItem(w[1]) != null && menuItem(w[1]).getActionView() instanceof SearchView) {
				((SearchView) menuItem(w[1]).getActionView()).setQuery(text, false);
			} else {
				TextView v = (TextView) find(w[1], 0);
				v.requestFocus();
				v.setText("");
				v.append(text);
			}
			break;
		}
		case "tap":
			find(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0).performClick();
			break;
		case "item": {
			AdapterView<?> list = (AdapterView<?>) find(w[1], 0);
			int pos = Integer.parseInt(w[2]);
			list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
			break;
		}
		case "menu": {
			String name = line.trim().substring(5).trim();
			MenuItem item = name.equals("home") ? new MenuBuilder(a).add(0, android.R.id.home, 0, "home") : menuItem(name);
			if (item == null || !item.isVisible() || !item.isEnabled()) {
				throw new IllegalArgumentException("no menu item " + name);
			}
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			break;
		}
		case "popup": {
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			MenuItem item = popup.getMenu().findItem(id(w[1]));
			popup.dismiss();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
			break;
		}
		case "dialog": {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			d.getButton(w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			break;
		}
		case "back":
			a.onBackPressed();
			break;
		case "pick": {
			Intent data = new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + new File(w[1]).getAbsolutePath()));
			Intent request = pickRequest;
			pickRequest = null;
			shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
			break;
		}
		case "push":
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
					.setPackage(app.getPackageName()).putExtra("message", w.length > 1 ? line.trim().substring(5) : ""));
			break;
		case "screen":
			break;
		default:
			return false;
		}
		settle();
		return true;
	}

	/** Waits for the app's background work, then runs what it started and drops what it finished. */
	public void settle() {
		boolean changed = true;
		while (changed) {
			long end = System.currentTimeMillis() + 60000;
			frame();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			frame();
			do {
				ShadowLooper.idleMainLooper();
				if (pending.get() == 0 && shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
					break;
				}
				sleep();
			} while (System.currentTimeMillis() < end);
			changed = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				changed = true;
				if (Intent.ACTION_CHOOSER.equals(next.getAction()) || Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
					// A real phone would open a chooser or file picker here; instead the request
					// is held until a pick command answers it with RESULT_OK and a
					// devicestub.files URI.
					pickRequest = next;
				} else {
					start(next);
				}
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				changed = true;
				runService(next);
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					changed = true;
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> c = stack.remove(i);
					c.pause().stop().destroy();
					if (wasTop && !stack.isEmpty()) {
						shown(stack.get(stack.size() - 1).restart().resume());
					}
				}
			}
			// A real phone would stay on the home screen; here the launcher activity is started
			// again, so commands always have a top activity.
			if (stack.isEmpty()) {
				events.append("(the app closed; the phone opens it again from its icon)\n");
				start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
				changed = true;
			}
		}
	}

	/** Draws a frame, as the screen does, so that running scrolls and slides move on. */
	private void frame() {
		if (!stack.isEmpty()) {
			top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	/** The activity's window has the focus. */
	private static ActivityController<? extends Activity> shown(ActivityController<? extends Activity> c) {
		return c.windowFocusChanged(true);
	}

	/**
	 * Unlike Android, every started activity is pushed on top as a new instance, and intent flags
	 * such as FLAG_ACTIVITY_CLEAR_TOP and manifest launch modes are not applied. The previous top
	 * is only paused and stopped, and it leaves the stack in settle once it is finishing.
	 */
	private void start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(shown(Robolectric.buildActivity(cls, intent).setup()));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void runService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			ServiceController<?> c = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create();
			// Unlike Android, where an IntentService gets the intent through onStartCommand and
			// handles it on its own worker thread, onHandleIntent is invoked directly on this
			// thread, so its work is done before settle moves on.
			if (c.get() instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(c.get(), intent);
			} else {
				// Other services get a single onStartCommand with start id 1 and are destroyed
				// right after, unlike Android, where a started service runs until stopSelf or
				// stopService.
				c.startCommand(0, 1);
			}
			c.destroy();
			// Vibration and ringtone plays are checked only after a service has run, and a running
			// vibration is cancelled at once, so a pattern never plays out over time as it would
			// on a phone.
			Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
			if (shadowOf(v).isVibrating()) {
				events.append("vibrated ").append(shadowOf(v).getMilliseconds()).append(" ms\n");
				v.cancel();
			}
			if (PhoneRingtone.played > sounds) {
				sounds = PhoneRingtone.played;
				events.append("sound played\n");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** The n-th visible view with that id in the top activity. */
	private View find(String name, int n) {
		List<View> found = new ArrayList<>();
		collect(top().getWindow().getDecorView(), id(name), found);
		if (found.size() <= n) {
			throw new IllegalArgumentException("no visible view " + name + (n > 0 ? " " + n : ""));
		}
		return found.get(n);
	}

	private static void collect(View v, int id, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, found);
			}
		}
	}

	/** The options menu as the action bar holds it: created and prepared by the activity when it asks. */
	private Menu menu() {
		try {
			Window w = top().getWindow();
			Method state = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
			state.setAccessible(true);
			Object panel = state.invoke(w, Window.FEATURE_OPTIONS_PANEL, true);
			java.lang.reflect.Field menu = panel.getClass().getDeclaredField("menu");
			menu.setAccessible(true);
			Menu m = (Menu) menu.get(panel);
			return m != null ? m : new MenuBuilder(top());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private MenuItem menuItem(String name) {
		Menu m = menu();
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.getItemId() == id(name) || name.equals(String.valueOf(item.getTitle()))) {
				return item;
			}
		}
		return null;
	}

	/** What the phone shows now. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		Activity a = top();
		s.append("== ").append(a.getClass().getSimpleName()).append(": ").append(a.getTitle()).append('\n');
		print(a.findViewById(android.R.id.content), s, "");
		StringBuilder items = new StringBuilder();
		Menu m = menu();
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible()) {
				items.append(' ').append(name(item.getItemId(), item.getTitle())).append(item.isEnabled() ? "" : "(off)");
			}
		}
		s.append("menu:").append(items).append('\n');
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d instanceof AlertDialog) {
			CharSequence title = shadowOf((AlertDialog) d).getTitle();
			s.append("dialog: ").append(title == null || title.length() == 0 ? "" : title + " / ")
					.append(shadowOf((AlertDialog) d).getMessage()).append(" [positive: ")
					.append(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [negative: ")
					.append(((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]\n");
		}
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			s.append("popup:");
			for (int i = 0; i < popup.getMenu().size(); i++) {
				s.append(' ').append(name(popup.getMenu().getItem(i).getItemId(), popup.getMenu().getItem(i).getTitle()));
			}
			s.append('\n');
		}
		while (smsShown < SentSms.sent.size()) {
			s.append("sms ").append(SentSms.sent.get(smsShown++)).append('\n');
		}
		StringBuilder n = new StringBuilder();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification note : shadowOf(nm).getAllNotifications()) {
			n.append("notification: ").append(note.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
					.append(note.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" (opens ")
					.append(shadowOf(note.contentIntent).getSavedIntent().getComponent().getShortClassName()).append(")\n");
		}
		if (!n.toString().equals(notifications)) {
			notifications = n.toString();
			s.append(notifications);
		}
		s.append(events);
		events.setLength(0);
		return s.toString();
	}

	private String name(int id, CharSequence fallback) {
		return id == 0 ? "\"" + fallback + "\"" : app.getResources().getResourceEntryName(id);
	}

	private void print(View v, StringBuilder s, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? name(v.getId(), "") : null;
		if (v instanceof AdapterView && id != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			s.append(indent).append(id).append(": ").append(count).append(" rows\n");
			for (int i = 0; i < count; i++) {
				int child = i - list.getFirstVisiblePosition();
				View row = child >= 0 && child < list.getChildCount() ? list.getChildAt(child)
						: list.getAdapter().getView(i, null, (ListView) list);
				s.append(indent).append("  [").append(i).append("]");
				StringBuilder r = new StringBuilder();
				print(row, r, "");
				s.append(' ').append(r.toString().trim().replace("\n", " | ")).append('\n');
			}
			return;
		}
		if (id == null && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(indent).append('"').append(((TextView) v).getText()).append("\"\n");
		} else if (id != null) {
			if (v instanceof CompoundButton) {
				s.append(indent).append(id).append(((CompoundButton) v).isChecked() ? " [x] " : " [ ] ")
						.append(((CompoundButton) v).getText()).append('\n');
			} else if (v instanceof EditText) {
				Editable text = ((EditText) v).getText();
				s.append(indent).append(id).append(" = ").append(text);
				for (BackgroundColorSpan chip : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
					s.append(" [").append(text.subSequence(text.getSpanStart(chip), text.getSpanEnd(chip))).append(']');
				}
				s.append('\n');
				AutoCompleteTextView field = v instanceof AutoCompleteTextView ? (AutoCompleteTextView) v : null;
				if (field != null && field.hasFocus() && field.enoughToFilter() && field.getAdapter() != null
						&& field.getAdapter().getCount() > 0) {
					ListAdapter list = ((AutoCompleteTextView) v).getAdapter();
					s.append(indent).append("  suggestions:");
					for (int i = 0; i < list.getCount(); i++) {
						s.append(" [").append(list.getItem(i)).append(']');
					}
					s.append('\n');
				}
			} else if (v instanceof TextView) {
				s.append(indent).append(id).append(": ").append(((TextView) v).getText()).append('\n');
			} else if (v instanceof ImageView && !id.equals("ivprogress")) {
				s.append(indent).append(id).append(" (").append(v.getContentDescription()).append(")\n");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), s, indent);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
