package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalrerix.shiavoice.MyApp;
import com.jalrerix.shiavoice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the site's pages off the main thread and answers on it. A list page is a JSON array of
 * rows; a file's page is a JSON object whose "file" is the media address. Each list page's rows
 * are cached in DataHelper under that page.
 */
public class Api {

    /**
     * The site's base address, from the site_url setting; pages and shared links are built on it.
     */
    public static String URL = "";

    private ExecutorService executor = Executors.newCachedThreadPool();
    private Handler handler = new Handler(Looper.getMainLooper());

    public Api(Context context) {
        URL = context.getString(R.string.site_url);
    }

    /**
     * Without reload, rows cached for the page are answered without the network; the favourites
     * page always comes from the database.
     */
    public void getCategory(final String page, final boolean reload, final TaskHandler taskHandler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DataHelper db = MyApp.getDB();
                ArrayList<SVType> rows = page.contains("fav") ? db.getFavPage() : db.getPage(page);
                if ((reload || rows.isEmpty()) && !page.contains("fav")) {
                    try {
                        rows = readRows(page);
                        db.resetPage(page);
                        for (SVType row : rows)
                            db.saveRow(row);
                    } catch (IOException | JSONException e) {
                        rows = new ArrayList<>();
                    }
                }
                finish(taskHandler, rows.isEmpty() ? null : rows);
            }
        });
    }

    public void getFileURL(final String page, final TaskHandler taskHandler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    url = new JSONObject(fetch(page)).getString("file");
                } catch (IOException | JSONException e) {
                    MyApp.LogInfo("file page " + page + ": " + e);
                }
                finish(taskHandler, url);
            }
        });
    }

    private ArrayList<SVType> readRows(String page) throws IOException, JSONException {
        JSONArray items = new JSONArray(fetch(page));
        ArrayList<SVType> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            SVType row = new SVType();
            row.type = item.optInt("type", SVType.SV_TAPE);
            row.page = item.optString("page");
            row.category = page;
            row.title = item.optString("title");
            row.title2 = item.optString("title2");
            row.title3 = item.optString("title3");
            row.image = item.optString("image");
            row.tape_image = item.optString("tape_image");
            rows.add(row);
        }
        return rows;
    }

    /**
     * The search words after "q=" are sent encoded, as the site reads them.
     */
    private String fetch(String page) throws IOException {
        int query = page.indexOf("q=");
        if (query >= 0)
            page = page.substring(0, query + 2) + Utils.encode(page.substring(query + 2));
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(URL + page).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Utils.CopyStream(is, os);
            return os.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null result is a failure.
     */
    private void finish(final TaskHandler taskHandler, final Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null)
                    taskHandler.onFailure();
                else
                    taskHandler.onSuccess(result);
                taskHandler.onFinish();
            }
        });
    }
}
