package com.jalrerix.shiavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalrerix.shiavoice.utils.Api;
import com.jalrerix.shiavoice.utils.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.startSite();
    }

    @After
    public void tearDown() throws Exception {
        Host.stopSite();
    }

    static Menu menu(MainActivity main) throws Exception {
        Host.waitFor(() -> true);
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    static SearchView searchBox(MainActivity main) throws Exception {
        menu(main).findItem(R.id.menu_search).expandActionView();
        return (SearchView) menu(main).findItem(R.id.menu_search).getActionView();
    }

    static Intent chooserText(MainActivity main) throws Exception {
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSubmittedSearchOpensTheSitesMatchingRowsAndBackReturns() throws Exception {
        MainActivity main = Host.launch();
        searchBox(main).setQuery("الصبر الجزء", true);
        Host.waitFor(() -> BrowseTest.titles(main).equals("الصبر الجزء الأول;الصبر الجزء الثاني;"));
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(() -> BrowseTest.titles(main).startsWith("محاضرات;"));

        searchBox(main).setQuery("لا يوجد", true);
        assertEquals("لم يتم ايجاد محتوى الصفحة يرجى المحاولة من جديد", Host.message(main));
    }

    @Test
    public void typingWithoutSubmittingFiltersTheShownRows() throws Exception {
        MainActivity main = Host.launch();
        searchBox(main).setQuery("قصائد", false);
        Host.waitFor(() -> BrowseTest.titles(main).equals("قصائد;"));
    }

    @Test
    public void aSubmittedQueryIsOfferedAgainAndPickingItSearches() throws Exception {
        MainActivity main = Host.launch();
        searchBox(main).setQuery("كربلاء", true);
        Host.waitFor(() -> BrowseTest.titles(main).equals("قصيدة كربلاء;قصيدة كربلاء;"));
        main.getOnBackPressedDispatcher().onBackPressed();

        // The system's SearchManager reads the searchable configuration for the search box.
        ComponentName component = new ComponentName(main, MainActivity.class);
        SearchableInfo info = SearchableInfo.getActivityMetaData(main,
                main.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
        SearchView box = searchBox(main);
        box.setSearchableInfo(info);
        // The search box asks for suggestions only while its window shows, which Robolectric's doesn't.
        Host.waitFor(() -> {
            Cursor offered = ReflectionHelpers.callInstanceMethod(box.getSuggestionsAdapter(), "getSearchManagerSuggestions",
                    ClassParameter.from(SearchableInfo.class, info), ClassParameter.from(String.class, ""),
                    ClassParameter.from(int.class, 50));
            box.getSuggestionsAdapter().changeCursor(offered);
            return offered.getCount() == 1;
        });
        ReflectionHelpers.callInstanceMethod(box, "onItemClicked", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null));
        Intent picked = Host.nextStarted();
        assertEquals(Intent.ACTION_SEARCH, picked.getAction());
        assertEquals(component, picked.getComponent());
        main.onBackPressed();
        Host.waitFor(() -> BrowseTest.titles(main).startsWith("محاضرات;"));
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, picked));
        Host.waitFor(() -> BrowseTest.titles(main).equals("قصيدة كربلاء;قصيدة كربلاء;"));
    }

    @Test
    public void sharingAPageOrAFileSendsItsTitleAndAddress() throws Exception {
        MainActivity main = Host.launch();
        assertFalse(menu(main).findItem(R.id.menu_share).isVisible());
        BrowseTest.tap(main, "قصائد");
        Host.waitFor(() -> BrowseTest.titles(main).equals("قصيدة كربلاء;"));
        assertTrue(menu(main).findItem(R.id.menu_share).isVisible());
        menu(main).performIdentifierAction(R.id.menu_share, 0);
        Intent share = chooserText(main);
        assertEquals(String.format(main.getString(R.string.share_text), "lasttape.html", Api.URL + "cat/poems.html"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        BrowseTest.tap(main, "قصيدة كربلاء");
        Host.waitFor(() -> BrowseTest.titles(main).equals("قصيدة كربلاء;"));
        BrowseTest.rowView(main, 0, null).findViewById(R.id.btnShare).performClick();
        share = chooserText(main);
        assertEquals(String.format(main.getString(R.string.share_text), "قصيدة كربلاء", Api.URL + "file/karbala-1.html"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFavouriteTapeIsKeptListedAndOpened() throws Exception {
        MainActivity main = Host.launch();
        menu(main).performIdentifierAction(R.id.menu_favorites, 0);
        assertEquals("لم تقم بحفظ اي ملف في المفضلة", Host.message(main));
        main.onBackPressed();

        BrowseTest.tap(main, "محاضرات");
        Host.waitFor(() -> BrowseTest.titles(main).startsWith("الصبر والأمل;"));
        assertFalse(menu(main).findItem(R.id.menu_addfav).isVisible());
        BrowseTest.tap(main, "الصبر والأمل");
        Host.waitFor(() -> BrowseTest.titles(main).startsWith("الصبر الجزء الأول;"));
        assertTrue(menu(main).findItem(R.id.menu_addfav).isVisible());
        assertEquals(R.drawable.ic_fav_off, shadowOf(menu(main).findItem(R.id.menu_addfav).getIcon()).getCreatedFromResId());
        menu(main).performIdentifierAction(R.id.menu_addfav, 0);
        assertEquals(R.drawable.ic_fav_on, shadowOf(menu(main).findItem(R.id.menu_addfav).getIcon()).getCreatedFromResId());
        assertTrue(new DataHelper(RuntimeEnvironment.getApplication()).isInFav("tape/patience.html"));

        MainActivity restarted = Host.launch();
        menu(restarted).performIdentifierAction(R.id.menu_favorites, 0);
        Host.waitFor(() -> BrowseTest.titles(restarted).equals("الصبر والأمل;"));
        BrowseTest.tap(restarted, "الصبر والأمل");
        Host.waitFor(() -> BrowseTest.titles(restarted).startsWith("الصبر الجزء الأول;"));
        assertEquals(R.drawable.ic_fav_on, shadowOf(menu(restarted).findItem(R.id.menu_addfav).getIcon()).getCreatedFromResId());
    }
}
