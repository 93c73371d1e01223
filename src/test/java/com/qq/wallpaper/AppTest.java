package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apiserver.ApiServer;
import app.wallpaper.ui.models.Wallpaper;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.SliderImageHolder;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app against the stand-in server, as the start command does, with the helpers the
 * tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ApiServer server;
    private NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        server = Start.startServer();
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Serves the stand-in's data with "tags" left out of every fifth wallpaper (image_id 5, 10, 15…)
     * and "category_image" out of the first category, so that those entries fail to parse.
     */
    void serveEntriesThatFailToParse() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8));
        JSONArray wallpapers = data.getJSONArray("wallpapers");
        for (int i = 4; i < wallpapers.length(); i += 5) {
            wallpapers.getJSONObject(i).remove("tags");
        }
        data.getJSONArray("categories").getJSONObject(0).remove("category_image");
        Path dir = Files.createTempDirectory("server");
        Files.write(dir.resolve("data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = Start.startServer(dir.toString());
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    static MainActivity startApp() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** The grid or list of the tab fragment of that class, once it holds count items. */
    static RecyclerView list(MainActivity activity, Class<? extends Fragment> tab, int count) throws Exception {
        Start.waitFor(() -> Start.fragment(activity, tab) != null);
        RecyclerView list = Start.fragment(activity, tab).getView().findViewById(R.id.recyclerView);
        Start.waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    static void click(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        Start.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void assertOnlyTheThirdClickShowsTheInterstitial(RecyclerView list) throws Exception {
        click(list, 0);
        click(list, 1);
        assertNull(ShadowDialog.getLatestDialog());
        click(list, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    static List<String> ids(List<Wallpaper> wallpapers) {
        List<String> ids = new ArrayList<>();
        for (Wallpaper wallpaper : wallpapers) {
            ids.add(wallpaper.getImageId());
        }
        return ids;
    }

    /** The ids of the wallpapers that the grid shows, as a click hands them to the slider. */
    static List<String> shownIds(RecyclerView grid) throws Exception {
        Start.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        click(grid, 0);
        return ids(SliderImageHolder.images);
    }

    /** A pull-to-refresh while the page that a scroll to the bottom asked for is pending: page one alone comes back. */
    static void assertRefreshDropsThePendingPage(View root, RecyclerView grid) throws Exception {
        grid.scrollBy(0, 5000);
        refresh(root);
        Start.waitFor(() -> grid.getAdapter().getItemCount() >= 9);
        long end = System.currentTimeMillis() + 1000;
        Start.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(9, grid.getAdapter().getItemCount());
    }

    /** Starts a pull-to-refresh, as the user's swipe does. */
    static void refresh(View root) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /** The shown snackbar's action button, once there is one. */
    static TextView snackbarAction(View root) throws Exception {
        Start.waitFor(() -> root.getRootView().findViewById(R.id.snackbar_action) != null);
        return root.getRootView().findViewById(R.id.snackbar_action);
    }
}
