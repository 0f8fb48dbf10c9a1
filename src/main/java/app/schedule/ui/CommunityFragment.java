/*
 * Fragment for the Community tab. Each time its view is created, it rebuilds its two service
 * entries and hands them to a VisitorGridAdapter. The adapter's onSuccess callback carries the
 * tapped fileName. That name is matched back to an entry, and then a new SearchFragment replaces
 * whatever is in serviceContainer.
 */
package app.schedule.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.adapter.VisitorGridAdapter;
import app.core.ResultCallback;
import app.core.ui.AppUtils;
import app.core.ui.ConfigHolder;
import app.search.SearchFragment;

import java.util.ArrayList;

import wyse.cis.visi.R;

/**
 * The Community tab: a grid of the services SearchFragment offers (contact search, searchType "8",
 * and vehicle search, searchType "9"). A tap makes that service the session's configHolder and
 * shows a SearchFragment for it below the grid.
 */
public class CommunityFragment extends Fragment {
    /**
     * getInstance caches one fragment here, so the tab keeps the same object, and its services
     * list, for the life of the process.
     */
    public static CommunityFragment instance;
    public ArrayList<ConfigHolder> services = new ArrayList<>();

    public CommunityFragment() {
    }

    public static synchronized Fragment getInstance() {
        if (instance == null) {
            instance = new CommunityFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.community_layout, container, false);
        // Clearing first keeps the list at exactly two entries when the view is recreated, instead
        // of adding duplicates.
        services.clear();
        services.add(new ConfigHolder("CONTACTS", R.drawable.ic_face_new, "contacts", "1",
                "Name or number", "Search your contacts by name or number.", "8"));
        services.add(new ConfigHolder("VEHICLE", R.drawable.ic_car, "vehicle", "1",
                "Vehicle number", "Find the owner of a vehicle by its number.", "9"));
        GridView grid = (GridView) v.findViewById(R.id.serviceGrid);
        grid.setAdapter(new VisitorGridAdapter(getContext(), services, new ResultCallback() {
            @Override
            public void onSuccess(String fileName) {
                // The loop does not stop at the first match, so the last entry with that fileName
                // wins. An unmatched name leaves configHolder unchanged, but a SearchFragment is
                // still shown.
                for (ConfigHolder config : services) {
                    if (config.fileName.equals(fileName)) {
                        AppUtils.getInstance().configHolder = config;
                    }
                }
                // SearchFragment reads configHolder in its onCreate, so it is set first.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.serviceContainer, new SearchFragment()).commit();
            }

            @Override
            public void onFailure(String error) {
            }
        }));
        return v;
    }
}
