/*
 * Fragment for the Home tab. When its view is created, it seeds three link cards into
 * home_activity. Each time it resumes, it lists that table's rows as cards. loadCards turns each
 * row's stored JSON into a ListEntry, hands the list to a new CardAdapter, and shows the empty
 * text when no row could be read. onCreateView must have run first, because loadCards uses the
 * recyclerView and emptyText fields it sets.
 */
package app.schedule.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CardAdapter;
import app.core.ResultCallback;
import app.core.ui.AppUtils;
import app.core.ui.ListEntry;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import wyse.cis.visi.R;

/**
 * The Home tab: the cards that other screens store in the home_activity table through
 * AppUtils.saveIfMissing, newest first, and a link card to each section. The list is rebuilt from
 * the table on every resume and whenever MainActivity's WALL tab is selected.
 */
public class HomeFragment extends Fragment {
    public static HomeFragment instance;
    public ArrayList<ListEntry> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyText;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_layout, container, false);
        emptyText = (TextView) v.findViewById(R.id.home_text);
        emptyText.setTypeface(AppUtils.getInstance().getTypeface());
        recyclerView = (RecyclerView) v.findViewById(R.id.homeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // a link card, stored once, for each section CardAdapter.openSection opens; members and vehicles have ADD
        String[] sections = {"member", "vehicle", "personal"}, titles = {"Members", "Vehicles", "Personal details"};
        for (int i = 0; i < sections.length; i++) {
            // Index i picks a section and its title together. For i = 0 and 1 (member, vehicle),
            // the i < 2 flag is true and the button label is ADD; for i = 2 (personal), the flag
            // is false and the label is empty.
            AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().getDatabase(getContext().getApplicationContext()),
                    AppUtils.getInstance().buildJsonMessage("<strong>" + titles[i] + "</strong>", "link", "", true, i < 2, "1", i < 2 ? "ADD" : "", "", sections[i]), sections[i]);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCards();
    }

    /**
     * Each row's data is the JSON that AppUtils.buildJsonMessage writes. Its type picks the card:
     * "img" an image card showing the cached picture named by img, "button" a card with the btnname
     * button (and a smallimg-labelled second one), "link" a card that opens its nextpage section
     * (CardAdapter.openSection); every other type becomes a text card. A row whose data is not such
     * JSON is skipped.
     */
    public final void loadCards() {
        // Clearing first makes each call a full rebuild from the table, so cards do not pile up
        // across resumes.
        items.clear();
        Cursor res = AppUtils.getInstance().getDatabase(getContext().getApplicationContext()).queryTableDescending("home_activity");
        while (res.moveToNext()) {
            try {
                // Every key read here (type, text, isaction, isbutton, img, nextpage, btnname,
                // smallimg) must be present, because a missing one throws and the row is skipped.
                JSONObject msg = new JSONObject(res.getString(res.getColumnIndex("data")));
                // indexOf turns the type into a view type by its position in the list: "text" 0,
                // "img" 1, "button" 2, "link" 3. An unknown type gives -1, which Math.max raises
                // to 0, a text card.
                ListEntry entry = new ListEntry("", Math.max(0, Arrays.asList("text", "img", "button", "link").indexOf(msg.getString("type"))),
                        msg.getString("text"), msg.getBoolean("isaction"), false, msg.getBoolean("isbutton"), msg.getString("img"), msg.getString("nextpage"));
                entry.label = msg.getString("btnname");
                entry.secondLabel = msg.getString("smallimg");
                // The second button exists only when smallimg is non-empty; an empty string, as
                // the seeded link cards pass, gives one button.
                entry.hasSecondButton = !entry.secondLabel.isEmpty();
                items.add(entry);
            } catch (Exception ignored) {
            }
        }
        res.close();
        // Link cards open their section from this activity; the other taps report nothing.
        recyclerView.setAdapter(new CardAdapter(items, getContext(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(String error) {
            }
        }));
        // INVISIBLE rather than GONE keeps the empty text's space in the layout while cards are
        // shown.
        emptyText.setVisibility(items.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
