/*
 * Hosts the single shared MapView inside an empty FrameLayout, and only while the fragment is
 * resumed. onResume prepares the map and moves it from any former parent into this frame. It then
 * turns off HQ placement mode, resumes the map, centres it on the player and starts listening for
 * the scanner broadcast. onPause undoes these steps in reverse order.
 */
package ch.pala.resources.b0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.PlayerData;
import ch.pala.resources.map.MapView;

/** Shows the shared MapView; "fragmentScanner" fills its layers again. */
public class ScannerFragment extends Fragment {
    private FrameLayout frame;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MapView.prepare();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(inflater.getContext());
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        MapView.prepare();
        MapView map = MapView.getInstance();
        // A view can have only one parent, and addView throws for a child that still has one. So
        // the shared map is first detached from the screen that last showed it.
        if (map.getParent() != null) {
            ((ViewGroup) map.getParent()).removeView(map);
        }
        frame.addView(map);
        map.setHQPlaceMode(false);
        map.resumeMap();
        map.setCenter(PlayerData.getInstance().getPosition());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter("ch.pala.resources.fragmentScanner"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        // Detaches the map so that another screen can attach it.
        frame.removeAllViews();
        MapView.getInstance().pauseMap();
        super.onPause();
    }
}
