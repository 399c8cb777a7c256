/*
 * A fragment that lists the items of one site page, fetched through MyApp.getAPI(), with
 * pull-to-refresh, search, share and favourite menu items. onCreate reads the page and title
 * arguments, and onCreateView starts loadPage. A successful load records whether the page holds
 * tapes, rebuilds the options menu and installs a new adapter through setSVList. Tapping an item
 * pushes a new Category for that item's page onto the back stack. Play and download taps store the
 * item in mCurrentFile, and getFileURL resolves its file URL, caching it on the item, before play
 * or download uses that shared item.
 */
package com.jalrerix.shiavoice.fragment;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrerix.shiavoice.MainActivity;
import com.jalrerix.shiavoice.MyApp;
import com.jalrerix.shiavoice.NPPlayer;
import com.jalrerix.shiavoice.R;
import com.jalrerix.shiavoice.SearchSuggestionProvider;
import com.jalrerix.shiavoice.utils.Api;
import com.jalrerix.shiavoice.utils.SVAdapter;
import com.jalrerix.shiavoice.utils.SVItemHandler;
import com.jalrerix.shiavoice.utils.SVType;
import com.jalrerix.shiavoice.utils.TaskHandler;
import com.jalrerix.shiavoice.utils.Utils;

import java.util.ArrayList;

public class Category extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_COLUMN_PAGE = "page";

    /**
     * Default page when the fragment has no arguments; if arguments exist, onCreate replaces it
     * with the "page" argument.
     */
    private String mPage = "lasttape.html";
    private String mTitle = "";
    /**
     * Recomputed on every successful load: SV_TAPE when the first item is a tape, otherwise
     * SV_CATEGORY.
     */
    private int mPageType = SVType.SV_CATEGORY;
    private SwipeRefreshLayout mSwipeRefresh;
    private DownloadManager mDownloadManager;
    /**
     * Item of the last play or download tap; play and download read its title and cached file URL
     * from here rather than from their own arguments.
     */
    private SVType mCurrentFile = null;

    private View mView = null;
    private ListView mList = null;
    private SVAdapter mListAdapter = null;
    private FragmentActivity activity = null;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Category() {
    }

    /**
     * Page and title go into the argument bundle so that a fragment recreated by the system can
     * read them back in onCreate.
     */
    public static Category newInstance(String page, String title) {
        Category fragment = new Category();
        Bundle args = new Bundle();
        args.putString(ARG_COLUMN_PAGE, page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPage = getArguments().getString(ARG_COLUMN_PAGE);
            // The title is optional; without it mTitle stays empty, and the share text is built
            // with an empty title.
            if (getArguments().containsKey("title"))
                mTitle = getArguments().getString("title");
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        MyApp.gaSendScreenName(mPage);
        // Cached for the later callbacks and adapter handlers; it is null if the fragment is not
        // yet attached.
        activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the screen-name call in onCreate.
        MyApp.gaSendClearScreen();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_category_list, container, false);
        mList = mView.findViewById(R.id.listFiles);
        mSwipeRefresh = mView.findViewById(R.id.refresh_layout);

        // Pull-to-refresh reloads the same page with reload set to true.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyApp.gaSendEvent("Category", "Refresh");
                loadPage(mPage, true);
            }
        });

        // Tapping the error message retries the load in the same way as a refresh.
        mView.findViewById(R.id.messageLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(mPage, true);
            }
        });
        // Depends on the activity cached in onCreate.
        mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first load passes false for reload, unlike the refresh and retry paths.
        loadPage(mPage, false);
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The favourites page returns before inflating, so it gets no search, share or favourite
        // items at all.
        if (mPage.contains("fav"))
            return;
        inflater.inflate(R.menu.main, menu);
        // Share is hidden on the latest-tapes page and shown on every other page that reaches this
        // point.
        if (mPage.contains("lasttape") || mPage.contains("fav")) {
            menu.findItem(R.id.menu_share).setVisible(false);
        } else {
            menu.findItem(R.id.menu_share).setVisible(true);
        }
        // The favourite toggle appears only on tape pages; its icon switches to the "on" drawable
        // when the page is already saved.
        if (MyApp.getDB().isTape(mPage)) {
            menu.findItem(R.id.menu_addfav).setVisible(true);
            if (MyApp.getDB().isInFav(mPage)) {
                menu.findItem(R.id.menu_addfav).setIcon(R.drawable.ic_fav_on);
            }
        }
        if (getContext() == null)
            return;
        SearchManager searchManager = (SearchManager)
                getContext().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)
                menu.findItem(R.id.menu_search).getActionView();
        // Search is wired only when both the action view and the system search service are
        // available.
        if (searchView != null && (searchManager != null)) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(activity.getComponentName()));
            // listening to search query text change
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting opens a new results fragment; typing only filters the list
                    // already shown.
                    search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // An empty query leaves the last filter in place rather than clearing it;
                    // there is nothing to filter until the first page loads.
                    if (!TextUtils.isEmpty(query) && mListAdapter != null) {
                        mListAdapter.getFilter().filter(query);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For share, a page "x.html" produces text from the share_text format with mTitle and
        // Api.URL followed by "x.html".
        switch (item.getItemId()) {
            case R.id.menu_share:
                MyApp.gaSendEvent("Category", "Share");
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                String shareText = String.format(getResources().getString(R.string.share_text), mTitle, Api.URL.concat(mPage));
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                break;
            case R.id.menu_addfav:
                MyApp.gaSendEvent("Tape", "Add to Favorite");
                // Each tap flips the saved state and the icon together: a saved page is removed
                // and shown "off", an unsaved one is added and shown "on".
                if (MyApp.getDB().isInFav(mPage)) {
                    item.setIcon(R.drawable.ic_fav_off);
                    MyApp.getDB().saveFav(mPage, false);
                } else {
                    item.setIcon(R.drawable.ic_fav_on);
                    MyApp.getDB().saveFav(mPage, true);
                }
                break;
        }

        // super is called even for handled items, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Opens the site's search page for the query and keeps the query among the recent searches.
     */
    public void search(String query) {
        // The query is stored in the recent-search suggestions before navigating, so it is offered
        // again in the search box.
        new SearchRecentSuggestions(activity, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
                .saveRecentQuery(query, null);
        // The query is appended without encoding, so spaces or ampersands go into the
        // page string as typed; Api encodes it when it fetches the page.
        String surl = "search.php?t=s&q=" + query;
        // The title is a fixed Arabic prefix followed by the query exactly as typed.
        String title = "البحث عن " + query;
        openCategory(surl, title);
    }

    public void openCategory(String page, String title) {
        Fragment fragment = Category.newInstance(page, title);
        openFragment(fragment);
    }

    /**
     * Replaces whatever is in main_content and adds the change to the back stack, so Back returns
     * to this list. The analytics event is sent even when there is no activity and nothing opens.
     */
    public void openFragment(Fragment fragment) {
        MyApp.gaSendEvent("Category", "Open");
        if (getActivity() == null)
            return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content, fragment);
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Shows the item's title and a loading spinner in the player fragment while its URL is
     * fetched; the fragment in player_content must be a PlayerControl.
     */
    public void setCurrentSongInfo(SVType file) {
        if (getActivity() == null)
            return;
        ((PlayerControl) getActivity().getSupportFragmentManager().findFragmentById(R.id.player_content)).setCurrentSongInfo(file);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each show or hide method below calls this first, so afterwards exactly one of the list,
     * loading and message panels is visible.
     */
    public void hideViews() {
        if (mView == null)
            return;
        mView.findViewById(R.id.listFiles).setVisibility(View.GONE);
        mView.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
        mView.findViewById(R.id.messageLayout).setVisibility(View.GONE);
    }

    public void showLoading() {
        if (mView == null)
            return;
        hideViews();
        mView.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (mView == null)
            return;
        hideViews();

        mView.findViewById(R.id.listFiles).setVisibility(View.VISIBLE);
    }

    public void showMessage(String msg) {
        if (mView == null)
            return;
        hideViews();
        mView.findViewById(R.id.messageLayout).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.messageText)).setText(msg);
    }

    public void hideMessage() {
        if (mView == null)
            return;
        hideViews();
        mView.findViewById(R.id.listFiles).setVisibility(View.VISIBLE);
    }

    /**
     * Starts the swipe spinner before the request; the handler's callbacks decide which panel ends
     * up visible.
     */
    public void loadPage(String page, boolean reload) {
        mSwipeRefresh.setRefreshing(true);
        MyApp.getAPI().getCategory(page, reload, new TaskHandler() {
            // Per-load flag: onFinish stops the swipe spinner unless onFailure has cleared this
            // flag first.
            boolean hideloading = true;

            @Override
            public void onSuccess(Object object) {
                // Unchecked cast: getCategory must deliver an ArrayList of SVType on success.
                ArrayList<SVType> files = (ArrayList<SVType>) object;
                // An empty list, or one whose first item is not a tape, counts as a category page;
                // only the first item is inspected.
                if (files.size() > 0 && (files.get(0).type == SVType.SV_TAPE)) {
                    mPageType = SVType.SV_TAPE;
                } else {
                    mPageType = SVType.SV_CATEGORY;
                }
                // Re-running onCreateOptionsMenu makes the share and favourite items match the
                // page that was just loaded.
                if (activity != null)
                    activity.invalidateOptionsMenu();
                hideMessage();
                setSVList(files);
            }

            @Override
            public void onFailure() {
                hideloading = false;
                String msg = "لم يتم ايجاد محتوى الصفحة يرجى المحاولة من جديد";
                // The favourites page reports a failure with its own fixed message instead of the
                // generic one.
                if (mPage.contains("fav"))
                    msg = "لم تقم بحفظ اي ملف في المفضلة";
                showMessage(msg);
            }

            @Override
            public void onFinish() {
                if (hideloading)
                    mSwipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a new adapter on every load, which discards any filter applied to the previous one.
     */
    public void setSVList(ArrayList<SVType> files) {
        mListAdapter = new SVAdapter(getContext(), files, new SVItemHandler() {
            @Override
            public void onClickItem(SVType item) {
                openCategory(item.page, item.title);
            }

            @Override
            public void onClickPlay(SVType item) {
                MyApp.gaSendEvent("Sound", "Play");
                mCurrentFile = item;
                getFileURL(item.page, false);
            }

            @Override
            public void onClickDownload(SVType item) {
                MyApp.gaSendEvent("Sound", "Download");
                mCurrentFile = item;
                getFileURL(item.page, true);
            }
        });
        mList.setAdapter(mListAdapter);
    }

    /**
     * If the current item already has a URL from an earlier lookup, it is played or downloaded at
     * once with no request; otherwise the URL is fetched. The page argument is used only by that
     * fetch.
     */
    public void getFileURL(String page, final boolean download) {
        if (mCurrentFile != null && mCurrentFile.file != null) {
            if (download) {
                download(mCurrentFile.file);
            } else {
                play(mCurrentFile.file);
            }
            return;
        }

        // Called before the request so the player shows the title and spinner while waiting.
        setCurrentSongInfo(mCurrentFile);

        // Captured so that the reply is applied to the item that asked for it.
        final SVType file = mCurrentFile;
        MyApp.getAPI().getFileURL(page, new TaskHandler() {
            @Override
            public void onSuccess(Object object) {
                String url = (String) object;
                // The reply belongs to the item that asked for it, even if another has been
                // clicked since.
                mCurrentFile = file;
                mCurrentFile.file = url;
                if (download)
                    download(url);
                else
                    play(url);
            }

            @Override
            public void onFailure() {
                // On failure only a toast appears; the item keeps a null file, so the next tap
                // fetches again.
                Toast.makeText(activity, R.string.error_loading, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * A URL containing ".mp4" opens NPPlayer with the item's cached URL and title; any other URL
     * goes to MainActivity.playAudio. Both callers set mCurrentFile.file to the same URL they pass
     * in, so url and mCurrentFile.file agree.
     */
    public void play(String url) {
        if (mCurrentFile == null || activity == null) return;
        if (url.contains(".mp4")) {
            Intent intent = new Intent(activity, NPPlayer.class);
            intent.putExtra("url", mCurrentFile.file);
            intent.putExtra("title", mCurrentFile.title);
            activity.startActivity(intent);
        } else {
            ((MainActivity) activity).playAudio(mCurrentFile);
        }
    }

    /**
     * The extension comes from the URL: a URL containing ".mp4" gives ".mp4", and anything else
     * gives ".mp3". For example, a title "Lecture" with an mp4 URL is saved as
     * Downloads/Shiavoice/Lecture.mp4.
     */
    public void download(String url) {
        String ext = ".mp3";
        if (url.contains(".mp4"))
            ext = ".mp4";
        Uri uri = Uri.parse(url);
        // Create request for android download manager
        String fileName = mCurrentFile.title + ext;

        // When Utils.isExists reports the file name, only a toast is shown and no download is
        // queued.
        if (Utils.isExists(fileName))
            Toast.makeText(activity, R.string.file_exists, Toast.LENGTH_LONG).show();
        else {
            // Allows Wi-Fi or mobile data but not roaming, and keeps the notification visible
            // during the download and after it completes.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(fileName)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Shiavoice/" + fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            mDownloadManager.enqueue(request);
        }
    }
}
