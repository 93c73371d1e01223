package com.qq.wallpaper;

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
import com.qq.wallpaper.activities.MainActivity;

import java.lang.reflect.Field;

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
