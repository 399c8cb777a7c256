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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the tests and the start: runs the site stand-in (stubs/site.py) on a
 * copy of its data at the site_url setting's port, and starts activities as the launcher and the
 * system would.
 */
public class Host {

    static final File DATA = new File("target/site.json");
    private static Process site;

    static void startSite() throws Exception {
        Files.copy(new File("stubs/site.json").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String port = String.valueOf(java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.site_url)).getPort());
        site = new ProcessBuilder("python3", "stubs/site.py", port, DATA.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
        if (line == null || !line.startsWith("site stand-in"))
            throw new IllegalStateException("the site stand-in did not start: " + line);
    }

    static void stopSite() throws Exception {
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
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** What the last activity started, as the system would receive it. */
    static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the launcher activity, lets the splash pass, and waits for the home page's rows. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity main = (MainActivity) start(nextStarted()).get();
        waitFor(() -> !rows(main).isEmpty());
        return main;
    }

    /** Waits for the current page's message and returns its text. */
    static String message(MainActivity main) throws Exception {
        waitFor(() -> page(main).getView().findViewById(R.id.messageLayout).getVisibility() == View.VISIBLE);
        return ((TextView) page(main).getView().findViewById(R.id.messageText)).getText().toString();
    }

    static Category page(MainActivity main) {
        return (Category) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    static ListView list(MainActivity main) {
        return page(main).getView().findViewById(R.id.listFiles);
    }

    static List<SVType> rows(MainActivity main) {
        List<SVType> rows = new ArrayList<>();
        if (page(main) == null || page(main).getView() == null || list(main).getAdapter() == null)
            return rows;
        for (int i = 0; i < list(main).getAdapter().getCount(); i++)
            rows.add((SVType) list(main).getAdapter().getItem(i));
        return rows;
    }
}
