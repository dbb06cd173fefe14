/*
 * Launches one station activity through AppHost, which stands in for the system around the app. It
 * runs the steps given in the launch.do property one at a time and, after each step, prints what
 * the screen shows and writes a PNG of it. launcher resolves the station property to an activity
 * class, and perform maps each step onto a single AppHost call. show reads the activity, the
 * dialog, the toasts, the service intents and the started activities from the host. Service
 * intents and started activities are consumed as they are printed, so every report lists only what
 * is new since the previous step.
 */
package com.caltavex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: opens a station screen the way a launcher does, with the host's part done by
 * AppHost, performs the steps given and shows the screen after each. Not a test: Surefire's
 * default includes skip it, and it is run by name.
 *
 * <pre>
 * mvn -q test -Dtest=LaunchApp -Dstation=Radio148082 "-Dlaunch.do=item:0,wait:2000,click:pause"
 * </pre>
 *
 * station is a launcher label or activity name (default: the first launcher entry). Steps,
 * comma-separated: click:&lt;view id name&gt;, menu:&lt;menu item id name&gt;, item:&lt;row&gt;,
 * long:&lt;row&gt;:&lt;context menu item title&gt;, back, launch (the station again, e.g. after back),
 * wait:&lt;ms&gt; (the clock moves on), rotate, stop (to the background), restart (to the front),
 * server:down, server:up. After each step it prints the action bar title (with [spinner] while the
 * refresh spinner turns, or a note that it showed during the step), the texts and buttons shown,
 * the list rows, a showing dialog, the new toasts, the start intents the services got and the
 * activities started, and saves target/screens/NN-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Robolectric 4.18.1 prints every broadcast's receivers to stderr; that noise is dropped.
        PrintStream err = System.err;
        // Only the receiver-listing format is swallowed, and every other format call passes
        // through to the real stderr unchanged.
        System.setErr(new PrintStream(err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        AppHost host = new AppHost();
        SCREENS.mkdirs();
        // Old screenshots are deleted first, so that target/screens holds only the pictures from
        // this run.
        for (File old : SCREENS.listFiles()) {
            old.delete();
        }
        // The finally block closes the host, stops the server and restores stderr, even when a
        // step or a lookup throws.
        try {
            Class<? extends Activity> station = launcher(System.getProperty("station", ""));
            host.launch(station);
            show(host, 0, "start");
            String steps = System.getProperty("launch.do", "");
            int n = 0;
            // An empty property becomes no steps at all. This matters because "".split(",")
            // returns one empty string, which perform would reject as an unknown step.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                perform(host, station, step.trim());
                show(host, ++n, step.trim());
            }
        } finally {
            host.close();
            AppHost.stopServer();
            System.setErr(err);
        }
    }

    /**
     * Returns the first launcher activity that matches the station by its label, by its simple
     * class name, or by its full class name. An empty station matches the first entry. Because the
     * loop returns at the first match, the names list is only complete when nothing matches, and
     * it is used only for that error message.
     */
    private static Class<? extends Activity> launcher(String station) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<String>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            String label = String.valueOf(info.loadLabel(pm));
            names.add(label + " (" + name.substring(name.lastIndexOf('.') + 1) + ")");
            if (station.isEmpty() || station.equals(label) || name.endsWith("." + station) || name.equals(station)) {
                return Class.forName(name).asSubclass(Activity.class);
            }
        }
        throw new IllegalArgumentException("No launcher entry " + station + "; the app has " + names);
    }

    private static void perform(AppHost host, Class<? extends Activity> station, String step) throws Exception {
        // The limit of 3 keeps any further colons inside a context menu title. For example,
        // "long:2:Play:now" splits into "long", "2" and "Play:now".
        String[] part = step.split(":", 3);
        switch (part[0]) {
            case "click":
                host.click(part[1]);
                break;
            case "menu":
                host.menu(part[1]);
                break;
            case "item":
                host.tap(Integer.parseInt(part[1]));
                break;
            case "long":
                host.longPress(Integer.parseInt(part[1]), part[2]);
                break;
            case "back":
                host.back();
                break;
            case "launch":
                host.launch(station);
                break;
            case "wait":
                host.advance(Long.parseLong(part[1]));
                break;
            case "rotate":
                host.rotate();
                break;
            case "stop":
                host.stop();
                break;
            case "restart":
                host.restart();
                break;
            case "server":
                // Any value other than "down" brings the server up.
                if ("down".equals(part[1])) {
                    host.serverDown();
                } else {
                    host.serverUp();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static final File SCREENS = new File("target/screens");
    /**
     * This is the number of service intents already printed. The loop in show starts from it, so
     * each entry is printed only once.
     */
    private static int served;

    private static void show(AppHost host, int n, String step) throws Exception {
        Activity activity = host.activity();
        StringBuilder out = new StringBuilder(String.format("== %02d %s%n", n, step));
        Dialog dialog = null;
        if (activity.isDestroyed()) {
            out.append("   (the screen has closed)\n");
        } else {
            // spinner() reports the spinner turning now. spinnerShowed covers the case where it
            // appeared and disappeared again during the step.
            out.append("   ").append(activity.getActionBar().getTitle()).append(host.spinner() ? " [spinner]"
                    : host.spinnerShowed ? " [the spinner showed, then went]" : "").append('\n');
            List<String> texts = new ArrayList<String>();
            List<String> buttons = new ArrayList<String>();
            // The content view is walked, not the decor, so the action bar and its title stay out
            // of the text line that is printed.
            controls(activity.findViewById(android.R.id.content), texts, buttons);
            out.append("   ").append(String.join("  ", texts)).append('\n');
            out.append("   buttons: ").append(String.join(" ", buttons)).append('\n');
            List<String> rows = host.rows();
            for (int i = 0; i < rows.size(); i++) {
                // Each row is numbered by its adapter position, which is the first visible
                // position plus its place among the visible rows.
                out.append(String.format("   %d. %s%n", host.list().getFirstVisiblePosition() + i, rows.get(i)));
            }
            dialog = host.dialog();
            if (dialog != null) {
                out.append("   dialog: ").append(String.join(" | ", AppHost.texts(dialog.getWindow().getDecorView(),
                        new ArrayList<String>())).replace("\n", " / ")).append('\n');
            }
        }
        for (String toast : host.toasts()) {
            out.append("   toast: ").append(toast).append('\n');
        }
        for (; served < host.served.size(); served++) {
            out.append("   service: ").append(host.served.get(served).replace("com.caltavex.roc16.", "")).append('\n');
        }
        // getNextStartedActivity takes each started activity off the queue as it reads it, so
        // every activity is printed once only.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            out.append("   started: ").append(started.getAction()).append(' ').append(started.getType())
                    .append(" \"").append(started.getStringExtra(Intent.EXTRA_TEXT)).append("\"\n");
        }
        System.out.print(out);
        if (!activity.isDestroyed()) {
            // Every run of characters outside letters, digits, underscore and hyphen becomes one
            // underscore. For example, step 3 "long:2:Track info" is saved as
            // 03-long_2_Track_info.png.
            File png = new File(SCREENS, String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9_-]+", "_")));
            try (FileOutputStream file = new FileOutputStream(png)) {
                draw(activity, dialog).compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
    }

    /** The shown texts (with their id names) and image buttons outside the list. */
    private static void controls(View view, List<String> texts, List<String> buttons) {
        // The list is skipped because its rows are printed separately, and views that are not
        // shown are skipped together with their children.
        if (view == null || !view.isShown() || view instanceof ListView) {
            return;
        }
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Button extends TextView, so a button that has text is listed among the texts, and only
        // ImageButtons with no text end up under buttons.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(id + " \"" + String.valueOf(((TextView) view).getText()).replace("\n", " / ") + "\"");
        } else if (view instanceof ImageButton) {
            buttons.add(id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls(((ViewGroup) view).getChildAt(i), texts, buttons);
            }
        }
    }

    /** The screen, and a showing dialog centred over a dim. */
    private static Bitmap draw(Activity activity, Dialog dialog) {
        View screen = activity.getWindow().getDecorView();
        // The size is held to at least 1 by 1 because createBitmap throws for a zero width or
        // height, which is what a window that has not been laid out yet reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dim is ARGB black with alpha 0x99, drawn over the whole screen before the dialog
            // is drawn.
            canvas.drawColor(0x99000000);
            // The shift centres the dialog. For example, on a 1080-wide screen a 900-wide dialog
            // is drawn from x = 90.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
