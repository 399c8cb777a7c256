/*
 * Checks browsing end to end against the local site process that Host runs. It covers the splash
 * timing, moving through list pages and back, the page cache and its refresh, and the retry
 * message after a failed load. It also covers reuse of row views, row images cached on disk, and
 * the language setting taking effect at the next start. Each browsing test begins with launch(),
 * which waits for the home page's rows. The tests drive the screen through Host's tap, back and
 * shows, which run posted main-thread work until the expected titles appear.
 */
package com.jalrerix.shiavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BrowseTest extends Host {

    @Test
    public void splashOpensTheMainScreenAfterHalfASecondOrAtATap() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long start = System.currentTimeMillis();
        SplashScreen splash = (SplashScreen) start(launcher).get();
        Intent next = nextStarted();
        // nextStarted waits for the splash's own start of the next screen, so without a tap at
        // least 500 ms must pass.
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        start = System.currentTimeMillis();
        splash = Robolectric.buildActivity(SplashScreen.class, launcher).create().get();
        // A touch skips the wait; staying under 450 ms shows the next screen was not started by
        // the timer.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        nextStarted();
        assertTrue(System.currentTimeMillis() - start < 450);
    }

    @Test
    public void rowsOpenTheirPagesAndBackReturns() throws Exception {
        MainActivity main = launch();
        // The home page's rows in the order of the site data, each title followed by ";".
        assertEquals("محاضرات;قصائد;ليلة العاشر;", titles(main));
        // A null reused view makes the adapter inflate a fresh row.
        View row = rowView(main, 0, null);
        assertEquals("محاضرات", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("محاضرات دينية", ((TextView) row.findViewById(R.id.info)).getText().toString());

        tap(main, "محاضرات");
        tap(main, "الصبر والأمل");
        shows(main, "الصبر الجزء الأول;الصبر الجزء الثاني;");
        back(main);
        shows(main, "الصبر والأمل;دروس في الأخلاق;");
        back(main);
        shows(main, "محاضرات;قصائد;ليلة العاشر;");
    }

    @Test
    public void anOpenedPageComesFromTheCacheUntilARefresh() throws Exception {
        MainActivity main = launch();
        tap(main, "محاضرات");
        shows(main, "الصبر والأمل;");
        back(main);
        String data = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        // Renames the row in the file the site serves; the closing quote in the pattern limits the
        // change to that exact title string.
        Files.write(DATA.toPath(), data.replace("الصبر والأمل\"", "الصبر والرجاء\"").getBytes(StandardCharsets.UTF_8));
        tap(main, "محاضرات");
        // The old title is still shown because, without reload, Api.getCategory answers from the
        // rows cached for the page.
        shows(main, "الصبر والأمل;");

        SwipeRefreshLayout swipe = page(main).getView().findViewById(R.id.refresh_layout);
        // Calls the listener the page registered, as a pull-down gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        shows(main, "الصبر والرجاء;دروس في الأخلاق;");
        // Api.getCategory resets the page before saving the rows it read again, so the cache holds
        // just the two rows from the refreshed data.
        assertEquals(2, MyApp.getDB().getPage("cat/lectures.html").size());
    }

    @Test
    public void anUnreachablePageShowsTheMessageAndATapRetries() throws Exception {
        MainActivity main = launch();
        // With the site process killed, the page's fetch fails, and Api reports that as onFailure.
        stopSite();
        tap(main, "قصائد");
        assertEquals("لم يتم ايجاد محتوى الصفحة يرجى المحاولة من جديد", message(main));

        startSite();
        View view = page(main).getView();
        // A tap on the message loads the page again, now from the restarted site.
        view.findViewById(R.id.messageLayout).performClick();
        shows(main, "قصيدة كربلاء;");
        assertEquals(View.VISIBLE, view.findViewById(R.id.listFiles).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.messageLayout).getVisibility());
    }

    @Test
    public void aReusedRowViewShowsWhatItsNewRowHas() throws Exception {
        MainActivity main = launch();
        tap(main, "ليلة العاشر");
        shows(main, "ليلة العاشر;");
        View fileRow = rowView(main, 0, null);
        back(main);
        shows(main, "محاضرات;");
        // The file row's view is reused for a category row, so the adapter must set both views'
        // visibility on every call, not only when it inflates.
        View categoryRow = rowView(main, 0, fileRow);
        assertEquals(View.VISIBLE, categoryRow.findViewById(R.id.tapeImage).getVisibility());
        assertEquals(View.GONE, categoryRow.findViewById(R.id.listOpt).getVisibility());

        tap(main, "ليلة العاشر");
        shows(main, "ليلة العاشر;");
        fileRow = rowView(main, 0, categoryRow);
        assertEquals(View.GONE, fileRow.findViewById(R.id.tapeImage).getVisibility());
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.listOpt).getVisibility());
    }

    static String imagePath(ImageView image) {
        // Gives the file a shown bitmap was decoded from, as Robolectric's shadow records it; the
        // test below waits for it to be set by the downloaded image.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    @Test
    public void rowImagesShowTheLogoThenTheSitesImageCachedOnDisk() throws Exception {
        MainActivity main = launch();
        ImageView image = rowView(main, 0, null).findViewById(R.id.tapeImage);
        assertEquals(R.drawable.ic_logo, shadowOf(image.getDrawable()).getCreatedFromResId());
        waitFor(() -> imagePath(image) != null);
        // FileCache keeps images under the app's cache folder, in its images subfolder.
        assertTrue(imagePath(image), imagePath(image).startsWith(main.getCacheDir().getPath()));

        // With the site gone, a fresh row view still gets the same file from disk.
        stopSite();
        ImageView again = rowView(main, 0, null).findViewById(R.id.tapeImage);
        waitFor(() -> imagePath(image).equals(imagePath(again)));
    }

    @Test
    public void theUsersLanguageSetsLocaleAndDirectionAtTheNextStart() throws Exception {
        // A second screen, used to check that it follows the same language and direction.
        Intent video = new Intent(app, NPPlayer.class).putExtra("url", "http://127.0.0.1/v.mp4");
        MainActivity main = launch();
        assertEquals("ar", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_RTL, start(video).get().getResources().getConfiguration().getLayoutDirection());

        MyApp.getUserSettings().setLanguage("en");
        // An activity that already exists keeps its locale, because the language is applied in
        // attachBaseContext.
        assertEquals("ar", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        MainActivity next = launch();
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, next.getWindow().getDecorView().getLayoutDirection());
        // For the video screen, the test asserts only that the direction is no longer right to
        // left.
        assertNotEquals(View.LAYOUT_DIRECTION_RTL, start(video).get().getResources().getConfiguration().getLayoutDirection());
    }
}
