/*
 * Runs the whole app in this JVM as a device would. withSeedServer drops singletons of an earlier
 * run, starts GameServer from a seed file and registers the outside apps the game calls, and
 * launch opens the launcher activity. The host keeps its own stack of activity controllers. pump
 * idles the main looper, settles started and finished activities, and draws frames through the
 * game's renderer with StubGL. Scripts drive steps and read screen(). stop must end every run,
 * since it halts game loop threads that would reach the next.
 */
package com.misavik.nightclubstory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.GameControllerBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.device.MediaStoreProvider;
import stub.gl.StubGL;
import stub.server.GameServer;

/**
 * The host's part of a run: starts the app the way Android does (Application, then the launcher
 * intent) against the stand-in game server, keeps the activity stack, pumps the main looper and
 * the game's frames through the GL stand-in, plays user steps and prints the screen on top.
 */
public class AppHost {
	/**
	 * Main-looper time advanced after each drawn frame, roughly thirty frames a second.
	 */
	private static final long FRAME_MS = 33;

	public final GameServer server;
	/**
	 * Ordered bottom to top. top() reads the last entry, while touchBoard always sends touches to
	 * the first.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final GL10 gl = StubGL.create();
	/**
	 * Read from the game's GL view on the first drawn frame and kept afterwards. Its being null is
	 * how drawFrame knows to send the surface callbacks.
	 */
	private GLSurfaceView.Renderer renderer;

	public AppHost(GameServer server) {
		this.server = server;
	}

	/**
	 * Starts the stand-in server with the seed data and points the app at it. Each run is a new
	 * process on a device: the lazily made singletons of an earlier run in this JVM are dropped.
	 * -Dseed=FILE starts the server from another seed file.
	 */
	public static AppHost withSeedServer() {
		// Walks the compiled app classes from the main.classes property, or target/classes by
		// default, starting with an empty package prefix.
		resetSingletons(new File(System.getProperty("main.classes", "target/classes")), "");
		// The application's onCreate made the API the app's first, before the reset dropped it.
		com.belratix.dolphin.StormApi.instance().delegate = com.belratix.dolphin.AppBase.instance();
		try {
			// What the stopped loop posted last belongs to the old process.
			Field handler = com.belratix.dolphin.AppBase.class.getDeclaredField("handler");
			handler.setAccessible(true);
			((android.os.Handler) handler.get(com.belratix.dolphin.AppBase.instance())).removeCallbacksAndMessages(null);
			// So are the overlays the old screens left showing.
			Field overlays = com.belratix.base.util.ViewUtil.class.getDeclaredField("showingOverlays");
			overlays.setAccessible(true);
			((java.util.List<?>) overlays.get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// server.start returns the port, which becomes the app's BASE_HOST.
		GameServer server = new GameServer(new File(System.getProperty("seed", "stubs/host/seed.json")));
		try {
			AppConfig.BASE_HOST = "127.0.0.1:" + server.start();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		installPlayStore();
		installMailAndMessages();
		// Registers MediaStoreProvider under the media authority, so the app's media queries reach
		// it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The device's player knows every track it is given (the game's raw tracks, the device's songs): three minutes each.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		return new AppHost(server);
	}

	/**
	 * The device's Play Store: its billing service (a plain binder, so the billing stand-in answers
	 * "not paid"; a test may bind its own before launch) and its market:// page.
	 */
	private static void installPlayStore() {
		Context app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		android.content.ComponentName billing = new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// addServiceIfNotPresent keeps a billing service already registered. The bind call then
		// hands the app a plain Binder for the bind intent.
		pm.addServiceIfNotPresent(billing);
		pm.addIntentFilterForService(billing, new android.content.IntentFilter(bind.getAction()));
		Shadows.shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, new android.os.Binder());
		android.content.ComponentName page = new android.content.ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		pm.addActivityIfNotPresent(page);
		android.content.IntentFilter market = new android.content.IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		// Any ACTION_VIEW intent with the market scheme now resolves to this activity, so the app
		// finds a store page to open.
		pm.addIntentFilterForActivity(page, market);
	}

	/** The device's mail app (plain-text ACTION_SEND) and messages app (sms: links). */
	private static void installMailAndMessages() {
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		android.content.ComponentName mail = new android.content.ComponentName("com.android.email", "com.android.email.activity.ComposeActivityEmail");
		android.content.IntentFilter send = android.content.IntentFilter.create(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addActivityIfNotPresent(mail);
		pm.addIntentFilterForActivity(mail, send);
		android.content.ComponentName messages = new android.content.ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		android.content.IntentFilter sms = new android.content.IntentFilter(Intent.ACTION_VIEW);
		sms.addCategory(Intent.CATEGORY_DEFAULT);
		sms.addDataScheme("sms");
		pm.addActivityIfNotPresent(messages);
		// These filters only let the app find a handler. The intents themselves never start
		// anything; settleActivities prints them.
		pm.addIntentFilterForActivity(messages, sms);
	}

	private static void resetSingletons(File dir, String pkg) {
		// Recurses into directories, building dotted class names from the path. Only class files
		// under a com. package are considered.
		for (File file : dir.listFiles()) {
			String name = pkg + file.getName();
			if (file.isDirectory()) {
				resetSingletons(file, name + ".");
			} else if (name.endsWith(".class") && name.startsWith("com.")) {
				try {
					// Initialization is off, so loading a class during the walk runs no static
					// initializers.
					Class<?> cls = Class.forName(name.substring(0, name.length() - 6), false, AppHost.class.getClassLoader());
					// Application classes are skipped, so the running application keeps its
					// fields.
					if (android.app.Application.class.isAssignableFrom(cls)) {
						continue;
					}
					// A class counts as a singleton only with a static, non-final field named
					// instance and a method named instance. Classes without them throw here and
					// are skipped.
					Field field = cls.getDeclaredField("instance");
					if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
							&& cls.getDeclaredMethod("instance") != null) {
						field.setAccessible(true);
						Object old = field.get(null);
						if (old instanceof GameControllerBase) {
							// The old game loop thread would keep ticking the new controller.
							Field timer = GameControllerBase.class.getDeclaredField("timer");
							timer.setAccessible(true);
							Field stopped = timer.getType().getDeclaredField("isStopped");
							stopped.setAccessible(true);
							Thread loop = (Thread) timer.get(old);
							// Setting isStopped and interrupting ends the old loop, and join waits
							// up to two seconds for it to finish.
							stopped.set(loop, true);
							loop.interrupt();
							loop.join(2000);
						}
						// Nulling the field drops the old object, as a new process would start
						// without it.
						field.set(null, null);
					}
				} catch (NoSuchFieldException | NoSuchMethodException | ClassNotFoundException e) {
				} catch (Exception e) {
					// A missing field, method or class (the catch above) only means the class is
					// not a singleton. Any other reflection failure stops the run.
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** Launches the launcher activity and runs the game until it has logged in (or gave up). */
	public AppHost launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher intent names the manifest's main activity. pump(3) then runs three seconds
		// of wall-clock time.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		push(intent);
		pump(3);
		return this;
	}

	public void stop() {
		// Activities close from the top down, each paused, stopped and destroyed, before the
		// server stops.
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		server.stop();
		// The game loop ends with the process; its last posts would reach the next run's app.
		try {
			Field instance = com.belratix.app.controllers.GameController.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Object game = instance.get(null);
			if (game != null) {
				Field timer = GameControllerBase.class.getDeclaredField("timer");
				timer.setAccessible(true);
				Thread loop = (Thread) timer.get(game);
				Field stopped = loop.getClass().getDeclaredField("isStopped");
				stopped.setAccessible(true);
				stopped.set(loop, true);
				loop.interrupt();
				loop.join(2000);
			}
			// a loop the game started again (a board switch) is not the one the controller keeps
			for (Thread other : Thread.getAllStackTraces().keySet()) {
				if (other.getClass().getName().endsWith("GameControllerTimer")) {
					Field stopped = other.getClass().getDeclaredField("isStopped");
					stopped.setAccessible(true);
					stopped.set(other, true);
					other.interrupt();
					other.join(2000);
				}
			}
			// The handler's queue is cleared last, removing anything the stopped threads posted
			// before they ended.
			Field handler = com.belratix.dolphin.AppBase.class.getDeclaredField("handler");
			handler.setAccessible(true);
			((android.os.Handler) handler.get(com.belratix.dolphin.AppBase.instance())).removeCallbacksAndMessages(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent) throws Exception {
		// The activity class comes from the intent's component. Only intents for this app's own
		// package reach push.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		// The loop runs only for single-task screens. The lowest matching entry is the one brought
		// back.
		for (int i = 0; i < stack.size() && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i++) {
			if (stack.get(i).get().getClass() == cls) {
				// A single-task screen already running comes back to the front; the ones above it close.
				ActivityController<? extends Activity> above = stack.get(stack.size() - 1);
				// The old top is paused first. The reused screen then gets the new intent and
				// resumes, and only after that is the old top stopped and destroyed.
				above.pause();
				while (stack.size() > i + 1) {
					stack.remove(stack.size() - 1);
				}
				stack.get(i).newIntent(intent).restart().resume();
				above.stop().destroy();
				return;
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		// The new activity goes through create, start, postCreate and resume before layout.
		ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
		stack.add(started);
		// A shown window is laid out before a server answer can arrive, as on a device.
		View decor = top().getWindow().getDecorView();
		android.util.DisplayMetrics screen = top().getResources().getDisplayMetrics();
		// The decor is measured at the display's full size with EXACTLY specs, then its content
		// frame is laid out at its measured size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
		View frame = ((ViewGroup) decor).getChildAt(0);
		frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
		// visible() makes the window's views count as shown, which collect and describe filter on.
		started.visible();
		// A screen under a translucent one stays visible, so it is only paused, as on a device.
		android.content.res.TypedArray style = top().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		if (stack.size() > 1 && !style.getBoolean(0, false)) {
			// Only the screen right below is stopped. Lower ones were stopped when they were
			// covered.
			stack.get(stack.size() - 2).stop();
		}
		// The styled-attribute array must be recycled once read.
		style.recycle();
	}

	/** Starts the activities the app asked for and closes the finished ones, as Android would. */
	private void settleActivities() throws Exception {
		Intent next;
		// Drains every start request Robolectric recorded. Requests naming this app become pushed
		// activities, and any others are only printed.
		while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null
					&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				push(next);
			} else {
				// what would be sent: a chooser's intent, with its subject and text or message
				Intent sent = Intent.ACTION_CHOOSER.equals(next.getAction()) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
				System.out.println("(outside intent: " + sent + ")");
				for (String extra : new String[] { Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, "sms_body" }) {
					if (sent.hasExtra(extra)) {
						System.out.println("  " + extra + ": " + sent.getStringExtra(extra));
					}
				}
			}
		}
		// Walked top down so removals never shift entries still to be visited. The bottom activity
		// is never removed, because more than one entry is required.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing() && stack.size() > 1) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				controller.pause();
				// The screen below returns only when the finished one was on top. It restarts and
				// resumes before the finished one is stopped and destroyed.
				if (wasTop) {
					stack.get(stack.size() - 1).restart().resume();
				}
				controller.stop().destroy();
			}
		}
	}

	/** Runs the app for the given seconds: main looper, API results, timers and frames. */
	public void pump(double seconds) throws Exception {
		// The loop runs at least once, even for 0 seconds. Its length is measured in wall-clock
		// time, while the looper's clock moves FRAME_MS per round.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			ShadowLooper.idleMainLooper();
			settleActivities();
			drawFrame();
			// Idling with a duration advances the looper's clock, so delayed posts and timers fire
			// as if a frame's time had passed.
			ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
		} while (System.currentTimeMillis() < end);
		settleActivities();
	}

	/** Runs one frame of the game's own renderer on its GL thread, with the GL stand-in. */
	private void drawFrame() throws Exception {
		GameActivityBase game = null;
		for (ActivityController<? extends Activity> controller : stack) {
			// The last game activity found wins, so with several on the stack the topmost is
			// drawn.
			if (controller.get() instanceof GameActivityBase) {
				game = (GameActivityBase) controller.get();
			}
		}
		final GLSurfaceView view = game == null ? null : game.getGLView();
		if (view == null) {
			return;
		}
		final boolean first = renderer == null;
		if (first) {
			// The renderer sits in the view's private mRenderer field, so it is read by
			// reflection.
			Field field = view.getClass().getDeclaredField("mRenderer");
			field.setAccessible(true);
			renderer = (GLSurfaceView.Renderer) field.get(view);
		}
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		view.queueEvent(new Runnable() {
			public void run() {
				try {
					if (first) {
						// On the first frame the surface callbacks run before drawing, sized from
						// the view's laid-out width and height.
						renderer.onSurfaceCreated(gl, null);
						renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
					}
					renderer.onDrawFrame(gl);
				} catch (Throwable t) {
					// Errors are caught on the GL thread and rethrown on the caller's thread after
					// the latch, so a failing frame fails the step.
					failure[0] = t;
				}
				done.countDown();
			}
		});
		// The frame may wait for the main thread; keep serving it meanwhile.
		while (!done.await(5, TimeUnit.MILLISECONDS)) {
			ShadowLooper.idleMainLooper();
		}
		if (failure[0] != null) {
			throw new RuntimeException("frame failed", failure[0]);
		}
	}

	/** Plays one script step; returns false for a blank or comment line. */
	public boolean step(String line) throws Exception {
		// Splits into at most three words: the step name, then a view id or value, then the rest.
		String[] words = line.trim().split("\\s+", 3);
		// A blank line gives an empty first word.
		if (words[0].isEmpty() || words[0].startsWith("#")) {
			return false;
		}
		String word = words[0];
		if (word.equals("tap")) {
			// a finger on a view that takes no clicks lands on the clickable view holding it
			View target = view(words);
			// Climbs parents until a clickable view or the root. The root gets the click even if
			// it is not clickable.
			while (!target.isClickable() && target.getParent() instanceof View) {
				target = (View) target.getParent();
			}
			target.performClick();
		} else if (word.equals("longpress")) {
			view(words).performLongClick();
		} else if (word.equals("type")) {
			// Splits again so the text after the id stays whole, spaces included. With no text the
			// field is cleared.
			String[] target = line.trim().split("\\s+", 3);
			((EditText) view(new String[] { "type", target[1] })).setText(target.length > 2 ? target[2] : "");
		} else if (word.equals("touch") || word.equals("drag")) {
			String[] n = line.trim().split("\\s+");
			float x = Float.parseFloat(n[1]), y = Float.parseFloat(n[2]);
			// With only one point given, the end equals the start, which gives a press and release
			// with no moves.
			float x2 = n.length > 4 ? Float.parseFloat(n[3]) : x, y2 = n.length > 4 ? Float.parseFloat(n[4]) : y;
			touchBoard(x, y, x2, y2);
		} else if (word.equals("back")) {
			top().onBackPressed();
		} else if (word.equals("menu")) {
			key(KeyEvent.KEYCODE_MENU);
		} else if (word.equals("key")) {
			// The word is upper-cased and prefixed, so "key back" becomes KEYCODE_BACK.
			key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1].toUpperCase()));
		} else if (word.equals("wait")) {
			pump(Double.parseDouble(words[1]));
			// wait and shot return here without the one-second pump that the other steps get.
			return true;
		} else if (word.equals("shot")) {
			screenshot(new File(words[1]));
			return true;
		} else {
			throw new IllegalArgumentException("unknown step: " + line);
		}
		// Every other step is followed by one second of running, so its effects settle before the
		// next step.
		pump(1);
		return true;
	}

	private void key(int code) {
		// Through the window's decor as the system does, so the menu key reaches the options menu.
		top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private void touchBoard(float x, float y, float x2, float y2) throws Exception {
		// Through the game's window, so the view under the finger gets the gesture (the board, or a strip over it).
		View board = stack.get(0).get().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A short pump after the down event lets the game see the press before any move.
		pump(0.1);
		// Up to five evenly spaced moves. From (0,0) to (100,50) they land at (20,10), (40,20),
		// (60,30), (80,40) and (100,50).
		for (int i = 1; i <= 5 && (x2 != x || y2 != y); i++) {
			long t = SystemClock.uptimeMillis();
			board.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE,
					x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
			pump(0.05);
		}
		long up = SystemClock.uptimeMillis();
		// No pump follows the up event; the caller's own pump runs its effects.
		board.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** The n-th shown view with the id name (words[1], n in words[2], from 1). */
	public View view(String[] words) {
		String name = words[1];
		// nth counts from 1. A name that is not one of the app's ids is looked up among the
		// platform's ids.
		int nth = words.length > 2 ? Integer.parseInt(words[2].trim()) : 1;
		Context app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(name, "id", "android");
		}
		List<View> found = new ArrayList<View>();
		for (View root : roots()) {
			collect(root, id, found);
		}
		// Matches are counted dialog first, then activity, each in tree order. So #1 is the first
		// match in a showing dialog if it has one.
		if (found.size() < nth) {
			throw new IllegalArgumentException("no shown view " + name + " #" + nth);
		}
		return found.get(nth - 1);
	}

	private void collect(View view, int id, List<View> found) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), id, found);
			}
		}
	}

	/** The top dialog's window first, then the top activity's. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		// Only the most recent dialog is checked, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** The text of the first shown view with the id name. */
	public String text(String id) {
		// The empty first word fills the step-name slot that view expects. With no index, the
		// first match is used.
		return ((TextView) view(new String[] { "", id })).getText().toString();
	}

	/** The screen on top: the activity, a showing dialog, and the visible texts and buttons. */
	public String screen() {
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog\n");
			describe(dialog.getWindow().getDecorView(), out);
			out.append("-- under it\n");
		}
		describe(top().getWindow().getDecorView(), out);
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		// Only ids above 0 are looked up, which leaves out views that have no id.
		String name = view.getId() > 0 ? idName(view.getId()) : null;
		// A text view with text prints that text on one line, newlines turned into spaces. Any
		// other clickable view with an id prints as its bracketed name.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(name == null ? "" : name + ": ").append('"')
					.append(((TextView) view).getText().toString().replace('\n', ' ')).append("\"\n");
		} else if (name != null && view.isClickable()) {
			out.append("  [").append(name).append("]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	private String idName(int id) {
		try {
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			// An id that is not a resource gives no name instead of failing the description.
			return null;
		}
	}

	public void screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		// Sizes are at least 1 by 1, because createBitmap rejects zero sizes for a window not laid
		// out yet.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// The dialog is drawn over the activity on the same bitmap, starting at its origin.
			dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
		// Parent folders are created first, and the image is written as PNG at full quality.
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
