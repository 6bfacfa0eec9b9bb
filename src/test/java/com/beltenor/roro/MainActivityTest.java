/*
 * Launches MainActivity under Robolectric with a real AudioCacheService made bindable through the
 * shadow application. It then checks the services the activity starts, the classes behind its
 * grid, the store link and unbinding on destroy. It also checks the column count at two screen
 * widths and that the grid drops its adapter when detached. grid() builds a new service and
 * activity on each call, so it picks up the qualifiers set just before.
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
    }

    /**
     * Launches the activity with AudioCacheService bindable, as Android has it.
     */
    private static ActivityController<MainActivity> launch(AudioCacheService service) {
        // The binder must be registered before setup(), because the activity binds while it is
        // created; otherwise the given service would not be reached.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(new Intent()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static RecyclerView grid() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return launch(service).get().findViewById(R.id.grid);
    }

    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /**
     * Removing the grid and adding it back takes it through detach and attach, so the test can
     * check that the span count survives.
     */
    private static void detachAndReattach(RecyclerView grid) {
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        idle();
    }

    @Test
    public void startsTheGridTheAudioCacheAndThePlaylistLoad() throws Exception {
        // The test then expects the bound service's currentFilename to equal this name.
        AudioCacheService.registerCache(MainActivity.AUDIO_CACHE_FILENAME, null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        ActivityController<MainActivity> controller = launch(service);

        assertTrue(app() instanceof RoroApplication);
        assertTrue(NetworkChecker.isConnected());
        RecyclerView grid = controller.get().findViewById(R.id.grid);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(MainActivity.AUDIO_CACHE_FILENAME, service.currentFilename);
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains each started-service intent into one line: short class name, action, then both
        // filename extras joined with no separator, so "nullplaylist" means no FILENAME and a
        // playlist file named "playlist".
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction() + " "
                    + intent.getStringExtra("com.beltenor.roro.extra.FILENAME")
                    + intent.getStringExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME"));
        }
        assertTrue(started.contains(".AudioCacheService com.beltenor.roro.AudioCache.action.START nullnull"));
        // AudioCacheLoader is started with no action and "audio_cache" as its FILENAME.
        assertTrue(started.contains(".AudioCacheLoader null audio_cachenull"));
        assertTrue(started.contains(".Audioplayer_1603216083_6cb07ee37b_PlaylistManager "
                + "com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.LOAD nullplaylist"));

        controller.get().findViewById(R.id.store_button).performClick();
        assertEquals("market://details?id=com.beltenor.roro",
                shadowOf(app()).getNextStartedActivity().getDataString());
        controller.destroy();
        // After destroy, exactly one connection, the one to AudioCacheService, has been unbound.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-port-mdpi")
    public void gridColumnsFollowTheWidthFromTheGivenCount() {
        // At 360dp portrait the grid has 2 columns and at 720dp landscape 4, so both widths give
        // 180dp per column.
        assertEquals(2, columns(grid()));
        RuntimeEnvironment.setQualifiers("w720dp-h360dp-land");
        // A new activity is built after the qualifier change, so it lays out at the new width.
        RecyclerView wide = grid();
        assertEquals(4, columns(wide));
        detachAndReattach(wide);
        assertEquals(4, columns(wide));
    }

    @Test
    public void listDropsItsAdapterWhenItLeavesTheWindow() {
        RecyclerView grid = grid();
        // A three-item adapter of plain views confirms that the grid had laid out children before
        // it is detached.
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        idle();
        assertEquals(3, grid.getChildCount());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
