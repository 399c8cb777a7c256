package com.jalrerix.shiavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrerix.shiavoice.utils.SVType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        Host.startSite();
    }

    @After
    public void tearDown() throws Exception {
        Host.stopSite();
    }

    static View rowView(MainActivity main, int position, View reused) {
        return Host.list(main).getAdapter().getView(position, reused, Host.list(main));
    }

    static void tap(MainActivity main, String title) throws Exception {
        Host.waitFor(() -> titles(main).contains(title + ";"));
        List<SVType> rows = Host.rows(main);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).title.equals(title))
                rowView(main, i, null).findViewById(R.id.titleView).performClick();
        Host.waitFor(() -> true);
    }

    static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        for (SVType row : Host.rows(main))
            titles.append(row.title).append(';');
        return titles.toString();
    }

    @Test
    public void splashOpensTheMainScreenAfterHalfASecondOrAtATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long start = System.currentTimeMillis();
        SplashScreen splash = (SplashScreen) Host.start(launcher).get();
        Intent next = Host.nextStarted();
        assertTrue(System.currentTimeMillis() - start >= 500);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        start = System.currentTimeMillis();
        splash = Robolectric.buildActivity(SplashScreen.class, launcher).create().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.nextStarted();
        assertTrue(System.currentTimeMillis() - start < 450);
    }

    @Test
    public void rowsOpenTheirPagesAndBackReturns() throws Exception {
        MainActivity main = Host.launch();
        assertEquals("محاضرات;قصائد;ليلة العاشر;", titles(main));
        View row = rowView(main, 0, null);
        assertEquals("محاضرات", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("محاضرات دينية", ((TextView) row.findViewById(R.id.info)).getText().toString());

        tap(main, "محاضرات");
        Host.waitFor(() -> titles(main).equals("الصبر والأمل;دروس في الأخلاق;"));
        tap(main, "الصبر والأمل");
        Host.waitFor(() -> titles(main).equals("الصبر الجزء الأول;الصبر الجزء الثاني;"));
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> titles(main).equals("الصبر والأمل;دروس في الأخلاق;"));
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> titles(main).equals("محاضرات;قصائد;ليلة العاشر;"));
    }

    @Test
    public void anOpenedPageComesFromTheCacheUntilARefresh() throws Exception {
        MainActivity main = Host.launch();
        tap(main, "محاضرات");
        Host.waitFor(() -> titles(main).startsWith("الصبر والأمل;"));
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> titles(main).startsWith("محاضرات;"));

        String data = new String(Files.readAllBytes(Host.DATA.toPath()), StandardCharsets.UTF_8);
        Files.write(Host.DATA.toPath(), data.replace("الصبر والأمل\"", "الصبر والرجاء\"").getBytes(StandardCharsets.UTF_8));
        tap(main, "محاضرات");
        Host.waitFor(() -> titles(main).startsWith("الصبر والأمل;"));

        SwipeRefreshLayout swipe = Host.page(main).getView().findViewById(R.id.refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Host.waitFor(() -> titles(main).equals("الصبر والرجاء;دروس في الأخلاق;"));
        assertEquals(2, MyApp.getDB().getPage("cat/lectures.html").size());
    }

    @Test
    public void anUnreachablePageShowsTheMessageAndATapRetries() throws Exception {
        MainActivity main = Host.launch();
        Host.stopSite();
        tap(main, "قصائد");
        assertEquals("لم يتم ايجاد محتوى الصفحة يرجى المحاولة من جديد", Host.message(main));
        View view = Host.page(main).getView();

        Host.startSite();
        view.findViewById(R.id.messageLayout).performClick();
        Host.waitFor(() -> titles(main).equals("قصيدة كربلاء;"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.listFiles).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.messageLayout).getVisibility());
    }

    @Test
    public void aReusedRowViewShowsWhatItsNewRowHas() throws Exception {
        MainActivity main = Host.launch();
        tap(main, "ليلة العاشر");
        Host.waitFor(() -> titles(main).equals("ليلة العاشر;"));
        View fileRow = rowView(main, 0, null);
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> titles(main).startsWith("محاضرات;"));

        View categoryRow = rowView(main, 0, fileRow);
        assertEquals(View.VISIBLE, categoryRow.findViewById(R.id.tapeImage).getVisibility());
        assertEquals(View.GONE, categoryRow.findViewById(R.id.listOpt).getVisibility());

        tap(main, "ليلة العاشر");
        Host.waitFor(() -> titles(main).equals("ليلة العاشر;"));
        fileRow = rowView(main, 0, categoryRow);
        assertEquals(View.GONE, fileRow.findViewById(R.id.tapeImage).getVisibility());
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.listOpt).getVisibility());
    }

    @Test
    public void rowImagesShowTheLogoThenTheSitesImageCachedOnDisk() throws Exception {
        MainActivity main = Host.launch();
        ImageView image = rowView(main, 0, null).findViewById(R.id.tapeImage);
        assertEquals(R.drawable.ic_logo, shadowOf(image.getDrawable()).getCreatedFromResId());
        Host.waitFor(() -> shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath() != null);
        String path = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue(path, path.startsWith(main.getCacheDir().getPath()));

        Host.stopSite();
        ImageView again = rowView(main, 0, null).findViewById(R.id.tapeImage);
        Host.waitFor(() -> path.equals(shadowOf(((BitmapDrawable) again.getDrawable()).getBitmap()).getCreatedFromPath()));
    }

    @Test
    public void theUsersLanguageSetsLocaleAndDirectionAtTheNextStart() throws Exception {
        MainActivity main = Host.launch();
        assertEquals("ar", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
        NPPlayer player = Robolectric.buildActivity(NPPlayer.class,
                new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, player.getResources().getConfiguration().getLayoutDirection());

        MyApp.getUserSettings().setLanguage("en");
        assertEquals("ar", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, next.getWindow().getDecorView().getLayoutDirection());
        player = Robolectric.buildActivity(NPPlayer.class,
                new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).setup().get();
        assertNotEquals(View.LAYOUT_DIRECTION_RTL, player.getResources().getConfiguration().getLayoutDirection());
    }
}
