package com.jalrerix.shiavoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.shiavoice.fragment.Category;
import com.jalrerix.shiavoice.utils.SVType;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the tests and the start: runs the site stand-in (stubs/site.py) on a
 * copy of its data at the site_url setting's port, starts activities as the launcher and the
 * system would, and reads and taps the screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    static final File DATA = new File("target/site.json");
    static Application app;
    private static Process site;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Files.copy(new File("stubs/site.json").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String port = String.valueOf(java.net.URI.create(app.getString(R.string.site_url)).getPort());
        site = new ProcessBuilder("python3", "stubs/site.py", port, DATA.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
        if (line == null || !line.startsWith("site stand-in"))
            throw new IllegalStateException("the site stand-in did not start: " + line);
    }

    @After
    public void stopSite() throws Exception {
        site.destroy();
        site.waitFor();
    }

    /** Runs the main thread's posted work until the condition holds; 15 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    /** What the last activity started, as the system would receive it. */
    static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the launcher activity, lets the splash pass, and waits for the home page's rows. */
    static MainActivity launch() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity main = (MainActivity) start(nextStarted()).get();
        shows(main, "محاضرات;");
        return main;
    }

    static Category page(MainActivity main) {
        return (Category) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    static ListView list(MainActivity main) {
        return page(main).getView().findViewById(R.id.listFiles);
    }

    /** The shown rows' titles, each followed by ";". */
    static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        if (page(main) != null && page(main).getView() != null && list(main).getAdapter() != null)
            for (int i = 0; i < list(main).getAdapter().getCount(); i++)
                titles.append(((SVType) list(main).getAdapter().getItem(i)).title).append(';');
        return titles.toString();
    }

    static void shows(MainActivity main, String titles) throws Exception {
        waitFor(() -> titles(main).startsWith(titles));
    }

    /** Waits for the current page's message and returns its text. */
    static String message(MainActivity main) throws Exception {
        waitFor(() -> page(main).getView().findViewById(R.id.messageLayout).getVisibility() == View.VISIBLE);
        return ((TextView) page(main).getView().findViewById(R.id.messageText)).getText().toString();
    }

    /** The view the list makes for a row, reusing another row's view if given. */
    static View rowView(MainActivity main, int position, View reused) {
        return list(main).getAdapter().getView(position, reused, list(main));
    }

    static void tap(MainActivity main, String title) throws Exception {
        waitFor(() -> titles(main).contains(title + ";"));
        for (int i = 0; ; i++)
            if (((SVType) list(main).getAdapter().getItem(i)).title.equals(title)) {
                rowView(main, i, null).findViewById(R.id.titleView).performClick();
                break;
            }
        waitFor(() -> true);
    }

    static void back(MainActivity main) throws Exception {
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> true);
    }
}
