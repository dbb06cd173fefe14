/*
 * Drives one station screen under Robolectric for a test. The constructor brings up the stub
 * server and registers AudioService's binder, and launch builds the screen. Every user action
 * (click, menu, tap, back, rotate) then ends in settle, which cycles through started services,
 * worker loopers, AsyncTasks and the main looper until three passes in a row find nothing to do.
 * advance moves the main clock in slices of at most 250 ms, with a settle after each. The server
 * and the port-holding socket are static, shared by all hosts of a test class, and stopServer ends
 * them. close destroys the screen and every running service.
 */
package com.caltavex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import radioserver.RadioServer;

/**
 * What Android and the device do for a station screen, which Robolectric leaves to the test:
 * it runs the stub radio server on port 8000, runs the services the screen starts (one instance
 * each, as the system does, destroyed once an IntentService has stopped itself) and hands the
 * screen AudioService's binder when it binds (with HostShadows), and it gives Robolectric's MediaPlayer the media
 * information a real player would read from the stream (every source plays for an hour and is
 * prepared at once). Everything else is the app's own code: the screen is driven through its
 * views, menus and dialogs, as a user drives it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the start intents the services were given, in order. */
    final List<String> served = new ArrayList<String>();
    /**
     * Null until launch. settle and close check for that before touching the screen.
     */
    ActivityController<? extends Activity> controller;
    /** Whether the refresh spinner showed at some point since the last settle began. */
    boolean spinnerShowed;
    /**
     * One controller per service class name, as the system keeps one instance per service.
     * Services other than AudioService leave the map once they stop themselves.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    /** The stub radio server, shared by the hosts of one test class; stopServer ends it. */
    private static RadioServer server;
    /**
     * The socket serverDown leaves on port 8000 while the server is off. closeDown releases it.
     */
    private static ServerSocket down;
    /**
     * Grows by one for each start command, so every start gets a distinct id for stopSelf(int) to
     * compare against.
     */
    private int startId;
    /**
     * How many of the application's shown toasts have already been read into toasts.
     */
    private int toastsSeen;
    private final List<String> toasts = new ArrayList<String>();

    AppHost() throws Exception {
        // settle skips any started intent found in this set, so entries left by an earlier test
        // must not carry over.
        HostShadows.BoundIntents.bound.clear();
        serverUp();
        // The provider ignores the source, so the same media info applies to every data source the
        // app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // AudioService is created through service() here, so the instance the screen binds to is
        // the same one that later start intents reach.
        Intent bind = new Intent("com.caltavex.roc16.audio.action.START", null, app, AudioService.class);
        // The onBind result is registered for AudioService's component, so a bindService from the
        // screen receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(bind).get().onBind(bind));
    }

    /**
     * Opens the screen as the launcher does, then lets it settle.
     */
    Activity launch(Class<? extends Activity> screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() runs create, start, post-create, resume and visible, so the screen is fully up
        // before settle.
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return activity();
    }

    Activity activity() {
        return controller.get();
    }

    /**
     * Lets the screen's work run to its end: the start intents queued for services, their worker
     * threads, the AsyncTasks, the broadcasts and posts to the main thread. The clock does not
     * move (see advance).
     */
    void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Reset on each call, so the flag reports only what this settle saw.
        spinnerShowed = false;
        // The loop ends only after three quiet passes in a row, because work done in one source (a
        // service, a task or the main looper) can queue more work in another.
        for (int quiet = 0; quiet < 3; ) {
            // Sampled at the start of every pass, so a spinner that shows and hides within one
            // settle is still caught. The screen is skipped before launch and after it is
            // destroyed.
            spinnerShowed |= controller != null && !activity().isDestroyed() && spinner();
            collectToasts();
            boolean busy = false;
            // Drains every start intent queued so far. The loop's update step marks the pass busy
            // for each intent taken, including skipped ones.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // An intent found in the bound set is consumed here. It gets neither a start
                // command nor an entry in served.
                if (HostShadows.BoundIntents.bound.remove(intent)) {
                    continue;
                }
                served.add(intent.getAction());
                ServiceController<? extends Service> service = service(intent);
                // Each start gets a new, higher id, so a service's stopSelf(id) takes effect only
                // for its latest start.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Idles every other live looper, such as a service's worker thread, so work already
            // handed to it runs now.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException e) {
                        // the looper of a destroyed service, quitting: it has no work left
                    }
                }
            }
            // The serial executor's active task also covers a pool thread that has taken the task
            // from the queue but not yet started it.
            for (; tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null; busy = true) {
                // AsyncTask threads run on their own, so this only polls every 10 ms until the
                // pool has no active or queued task and the serial executor holds none.
                Thread.sleep(10);
            }
            // Runs what is already due on the main looper without moving its clock. Delayed posts
            // wait for advance.
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // Example: passes that run busy, quiet, busy, quiet, quiet, quiet end after the sixth,
            // because the busy third pass reset the count.
            quiet = busy ? 0 : quiet + 1;
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<String>(running.keySet())) {
            Service service = running.get(name).get();
            // AudioService stays, since the binder registered in the constructor belongs to this
            // instance. Any other service that stopped itself is destroyed and dropped, so its
            // next start intent builds a fresh instance.
            if (!(service instanceof AudioService) && shadowOf(service).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
        }
    }

    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        // Keyed by class name, so every intent to one service class reaches one instance.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            // create() runs onCreate once, when the first intent for the class arrives, and builds
            // the service with that intent.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, service);
        }
        return service;
    }

    /**
     * Lets ms of time pass on the main thread's clock (playback, blinking, the services' ticks).
     */
    void advance(long ms) throws Exception {
        for (long step; ms > 0; ms -= step) {
            // Example: 600 ms passes as 250, 250 and 100, with a settle after each, so work a
            // timer posts runs before the clock moves on.
            step = Math.min(ms, 250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /**
     * Takes the radio server down. Port 8000 stays held, as other test runs on this machine use
     * it too, and every connection to it is dropped unanswered: the app meets an I/O error, as
     * with a server that is down.
     */
    void serverDown() throws Exception {
        stopServer();
        // Kept in the static field, so serverUp or stopServer can close it later.
        down = StubRadio.down();
    }

    /**
     * Starts the radio server unless it runs; StubRadio waits a minute for the port, and this
     * waits up to five, as test runs on this machine take turns with it.
     */
    void serverUp() throws Exception {
        // The socket left by serverDown holds the port, so it must be closed before the server can
        // bind.
        closeDown();
        // A server left running by an earlier host of the class is reused, since the loop runs
        // only while none exists.
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = StubRadio.start();
            } catch (BindException e) {
                // Only BindException is retried: four are absorbed and the fifth propagates.
                if (attempt == 5) {
                    throw e;
                }
            }
        }
    }

    private static void closeDown() throws IOException {
        if (down != null) {
            down.close();
            down = null;
        }
    }

    static void stopServer() throws IOException {
        closeDown();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Turns the device: the screen is recreated, as for any configuration change. */
    void rotate() throws Exception {
        // Any orientation other than landscape counts as portrait here, so an undefined
        // orientation turns to landscape.
        boolean portrait = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // The leading plus adds the orientation to the current qualifiers and keeps the rest of
        // the device configuration.
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        // The controller then holds the recreated screen, so activity() and later actions reach
        // the new instance.
        controller.configurationChange(app.getResources().getConfiguration()).visible();
        settle();
    }

    /** Sends the screen to the background (another app comes to the front). */
    void stop() throws Exception {
        controller.pause().stop();
        settle();
    }

    /** Brings the stopped screen back to the front. */
    void restart() throws Exception {
        controller.restart().resume();
        settle();
    }

    /** Back: closes a showing dialog, or else leaves the screen. */
    void back() throws Exception {
        Dialog dialog = dialog();
        if (dialog != null) {
            // A showing dialog takes the back press first, and the screen does not see it.
            dialog.onBackPressed();
        } else {
            activity().onBackPressed();
            // onBackPressed only marks the screen finishing. The host itself must drive pause,
            // stop and destroy.
            if (activity().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        settle();
    }

    void click(String id) throws Exception {
        activity().findViewById(id(id)).performClick();
        settle();
    }

    void menu(String id) throws Exception {
        shadowOf(activity()).clickMenuItem(id(id));
        settle();
    }

    void tap(int row) throws Exception {
        ListView list = list();
        // getChildAt counts only visible rows, so the adapter position is offset by the first
        // visible one. For example, row 12 with row 10 at the top is child 2.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        settle();
    }

    /**
     * Long-presses a row and picks the context menu item with the given title.
     */
    void longPress(int row, String title) throws Exception {
        ListView list = list();
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        settle();
        pick(title);
        settle();
    }

    /** Picks the item with the given title in the context menu that shows, and lets nothing run yet. */
    void pick(String title) {
        // The context menu is taken to be the latest dialog, an AlertDialog with a list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each item is compared by its string form against the title.
            if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to the framework's ids, such as list, when the app defines no such name. 0
        // means neither has it.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The text of the screen's view with that id name, or null if it is not shown. */
    String text(String id) {
        View view = activity().findViewById(id(id));
        // A hidden or absent view gives null, and a shown one must be a TextView.
        return view != null && view.isShown() ? String.valueOf(((TextView) view).getText()) : null;
    }

    boolean shown(String id) {
        View view = activity().findViewById(id(id));
        return view != null && view.isShown();
    }

    ListView list() {
        return (ListView) activity().findViewById(android.R.id.list);
    }

    /** The texts shown in each row of the track list. */
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's shown texts are joined in layout order, so a row with texts A and B reads "A
            // / B".
            rows.add(String.join(" / ", texts(list.getChildAt(i), new ArrayList<String>())));
        }
        return rows;
    }

    /** The position of the first row whose title is the given one, or -1. */
    int row(String title) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // A row matches when its whole text is the title or its first text is. The " / "
            // suffix keeps "Tone" from matching a row that starts "Tones / …".
            if (rows.get(i).equals(title) || rows.get(i).startsWith(title + " / ")) {
                // The child index plus the first visible position gives the adapter position that
                // tap and longPress expect.
                return list().getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** Whether a progress spinner shows (the refresh item's, in the action bar). */
    boolean spinner() {
        return spinner(activity().getWindow().getDecorView());
    }

    private static boolean spinner(View view) {
        // Only a shown, indeterminate ProgressBar counts, so a determinate bar is ignored. The
        // search is depth-first and stops at the first hit.
        if (view instanceof ProgressBar && view.isShown() && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinner(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the toasts shown since the last call. */
    List<String> toasts() {
        collectToasts();
        // Copied and then cleared, so each toast text is returned by exactly one call.
        List<String> texts = new ArrayList<String>(toasts);
        toasts.clear();
        return texts;
    }

    /**
     * Reads the text of each toast when it has just been shown: a screen may show one Toast again
     * with another text.
     */
    private void collectToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        // toastsSeen indexes into the app's growing list of shown toasts, so each pass reads only
        // the new ones.
        for (; toastsSeen < shown.size(); toastsSeen++) {
            toasts.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text"));
        }
    }

    /** The dialog that shows, or null. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed. Only a showing one counts, so back
        // and the tests see null once it closes.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown texts of a view tree, in layout order. */
    static List<String> texts(View view, List<String> out) {
        // Hidden and empty TextViews add nothing. A hidden group's children are still visited, but
        // isShown is false for them too.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    void close() {
        // The screen is destroyed first, then every service still running, AudioService included.
        if (controller != null && !activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
    }
}
