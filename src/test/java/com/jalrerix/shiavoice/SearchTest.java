/*
 * Robolectric tests that drive MainActivity through its toolbar menu, covering submitted and typed
 * searches, recent-query suggestions, sharing pages and files, and saving favourite tapes. The
 * static helpers read that menu from the appcompat action bar, expand the search action, unpack
 * the share chooser and report which drawable the favourite icon came from. Navigation, waiting
 * and row checks come from the inherited Host methods, and each test begins with launch().
 */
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalrerix.shiavoice.utils.Api;
import com.jalrerix.shiavoice.utils.DataHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SearchTest extends Host {

    /**
     * Runs waitFor with a condition that is true at once, then reads the menu from the action bar
     * view, so visibility checks see the items the current page has set.
     */
    static Menu menu(MainActivity main) throws Exception {
        waitFor(() -> true);
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * The search item must be expanded before its action view is fetched; menu() is called twice,
     * and its wait runs each time.
     */
    static SearchView searchBox(MainActivity main) throws Exception {
        menu(main).findItem(R.id.menu_search).expandActionView();
        return (SearchView) menu(main).findItem(R.id.menu_search).getActionView();
    }

    /**
     * Fails unless the next started intent is a chooser, then returns the share text carried by
     * the wrapped EXTRA_INTENT.
     */
    static String shared(MainActivity main) throws Exception {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The Robolectric shadow reports the resource id the icon drawable was built from, which the
     * tests compare with ic_fav_on and ic_fav_off.
     */
    static int favouriteIcon(MainActivity main) throws Exception {
        return shadowOf(menu(main).findItem(R.id.menu_addfav).getIcon()).getCreatedFromResId();
    }

    @Test
    public void aSubmittedSearchOpensTheSitesMatchingRowsAndBackReturns() throws Exception {
        MainActivity main = launch();
        // Passing true submits the query instead of only typing it.
        searchBox(main).setQuery("الصبر الجزء", true);
        shows(main, "الصبر الجزء الأول;الصبر الجزء الثاني;");
        // The opened page's argument holds the site's search path with the query text embedded as
        // typed.
        assertEquals("search.php?t=s&q=الصبر الجزء", page(main).getArguments().getString("page"));
        back(main);
        shows(main, "محاضرات;");

        // A query with no match shows the page's message instead of rows.
        searchBox(main).setQuery("لا يوجد", true);
        assertEquals("لم يتم ايجاد محتوى الصفحة يرجى المحاولة من جديد", message(main));
    }

    @Test
    public void typingWithoutSubmittingFiltersTheShownRows() throws Exception {
        MainActivity main = launch();
        // Without submitting, only rows already on screen are filtered, so one of the home rows
        // remains.
        searchBox(main).setQuery("قصائد", false);
        waitFor(() -> titles(main).equals("قصائد;"));
    }

    @Test
    public void aSubmittedQueryIsOfferedAgainAndPickingItSearches() throws Exception {
        MainActivity main = launch();
        searchBox(main).setQuery("كربلاء", true);
        shows(main, "قصيدة كربلاء;قصيدة كربلاء;");
        back(main);

        // The system's SearchManager reads the searchable configuration for the search box.
        ComponentName component = new ComponentName(main, MainActivity.class);
        SearchableInfo info = SearchableInfo.getActivityMetaData(main,
                main.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
        SearchView box = searchBox(main);
        box.setSearchableInfo(info);
        // The box asks for suggestions only while its window shows, which Robolectric's doesn't.
        waitFor(() -> {
            // Calls the adapter's own suggestion query with empty text and a limit of 50, retrying
            // until exactly one suggestion exists: the single query submitted above.
            Cursor offered = ReflectionHelpers.callInstanceMethod(box.getSuggestionsAdapter(), "getSearchManagerSuggestions",
                    ClassParameter.from(SearchableInfo.class, info), ClassParameter.from(String.class, ""),
                    ClassParameter.from(int.class, 50));
            box.getSuggestionsAdapter().changeCursor(offered);
            return offered.getCount() == 1;
        });
        // Acts as a tap on suggestion 0 with action key 0 and no action message, which should
        // start an ACTION_SEARCH intent aimed at MainActivity.
        ReflectionHelpers.callInstanceMethod(box, "onItemClicked", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null));
        Intent picked = nextStarted();
        assertEquals(Intent.ACTION_SEARCH, picked.getAction());
        assertEquals(component, picked.getComponent());
        back(main);
        shows(main, "محاضرات;");
        // The picked intent is handed to onNewIntent directly, so the search has to run again from
        // the intent alone.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, picked));
        shows(main, "قصيدة كربلاء;قصيدة كربلاء;");
    }

    @Test
    public void sharingAPageOrAFileSendsItsTitleAndAddress() throws Exception {
        MainActivity main = launch();
        // Share is hidden on the home list and appears once a category page is opened.
        assertFalse(menu(main).findItem(R.id.menu_share).isVisible());
        tap(main, "قصائد");
        shows(main, "قصيدة كربلاء;");
        assertTrue(menu(main).findItem(R.id.menu_share).isVisible());
        menu(main).performIdentifierAction(R.id.menu_share, 0);
        // The share text fills share_text with the page title and Api.URL followed by the page's
        // relative path.
        assertEquals(main.getString(R.string.share_text, "قصائد", Api.URL + "cat/poems.html"), shared(main));

        tap(main, "قصيدة كربلاء");
        shows(main, "قصيدة كربلاء;");
        // Files are shared from the share button inside their row, not from the menu.
        rowView(main, 0, null).findViewById(R.id.btnShare).performClick();
        assertEquals(main.getString(R.string.share_text, "قصيدة كربلاء", Api.URL + "file/karbala-1.html"), shared(main));
    }

    @Test
    public void aFavouriteTapeIsKeptListedAndOpened() throws Exception {
        MainActivity main = launch();
        menu(main).performIdentifierAction(R.id.menu_favorites, 0);
        assertEquals("لم تقم بحفظ اي ملف في المفضلة", message(main));
        back(main);
        tap(main, "محاضرات");
        shows(main, "الصبر والأمل;");
        // Adding a favourite is offered on a tape page but not on a category listing.
        assertFalse(menu(main).findItem(R.id.menu_addfav).isVisible());
        tap(main, "الصبر والأمل");
        shows(main, "الصبر الجزء الأول;");
        assertTrue(menu(main).findItem(R.id.menu_addfav).isVisible());
        assertEquals(R.drawable.ic_fav_off, favouriteIcon(main));
        menu(main).performIdentifierAction(R.id.menu_addfav, 0);
        assertEquals(R.drawable.ic_fav_on, favouriteIcon(main));
        // The favourite is stored under the tape's relative path, so a fresh DataHelper finds it.
        assertTrue(new DataHelper(app).isInFav("tape/patience.html"));

        // A second launch has to read the favourite back from storage.
        MainActivity restarted = launch();
        menu(restarted).performIdentifierAction(R.id.menu_favorites, 0);
        waitFor(() -> titles(restarted).equals("الصبر والأمل;"));
        tap(restarted, "الصبر والأمل");
        shows(restarted, "الصبر الجزء الأول;");
        assertEquals(R.drawable.ic_fav_on, favouriteIcon(restarted));
        menu(restarted).performIdentifierAction(R.id.menu_addfav, 0);
        assertEquals(R.drawable.ic_fav_off, favouriteIcon(restarted));
        back(restarted);
        // After the only favourite is removed, going back shows the empty-favourites message.
        assertEquals("لم تقم بحفظ اي ملف في المفضلة", message(restarted));
    }
}
