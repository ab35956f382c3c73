/*
 * Builds a Graph GET from the intent data. It is either a place search within SEARCH_DISTANCE,
 * centred on the extras' coordinates when both are given, or the user's friend list. The
 * asynchronous answer's data array fills mItems and a list of names in the same order, so a list
 * row's position indexes mItems directly, and confirm maps the checked positions back through that
 * index. The choice is not returned in an Intent; the caller reads it from the application object
 * after RESULT_OK.
 */
package com.milalix.cloudhd.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.milalix.cloudhd.ClouHDApplication;
import com.milalix.cloudhd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists places near the photos (one can be chosen) or friends (several can be chosen), as the
 * intent's data says. Confirming stores the choice on ClouHDApplication and returns RESULT_OK.
 */
public class PickerActivity extends BaseActivity {

    public static final Uri PLACE_PICKER = Uri.parse("picker://place");
    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
    /**
     * Kept as a String because it goes straight into the request Bundle.
     */
    private static final String SEARCH_DISTANCE = "1000";

    private ListView mList;
    private boolean mIsPlacePicker;
    private final List<JSONObject> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // Any data other than PLACE_PICKER, including none, opens the friend picker.
        mIsPlacePicker = PLACE_PICKER.equals(getIntent().getData());

        mList = (ListView) findViewById(R.id.list);
        // Single choice lets at most one place be checked, while multiple lets several friends be
        // checked; confirm reads both through getCheckedItemPositions.
        mList.setChoiceMode(mIsPlacePicker ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        Bundle params = new Bundle();
        String graphPath;
        if (mIsPlacePicker) {
            graphPath = "search";
            params.putString("type", "place");
            params.putString("distance", SEARCH_DISTANCE);
            // UploadActivity gives coordinates only when the photos carry GPS.
            if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon")) {
                // Both extras must be present, because a missing one would read as the default 0.
                // Example: lat 48.5 and lon 2.25 become center=48.5,2.25.
                params.putString("center", getIntent().getFloatExtra("lat", 0) + ","
                        + getIntent().getFloatExtra("lon", 0));
            }
        } else {
            graphPath = "me/friends";
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // On an error no adapter is set and mItems stays empty, so confirming then
                        // stores no place or an empty friend list.
                        if (response.getError() != null) {
                            Toast.makeText(PickerActivity.this, response.getError().getErrorMessage(),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        showItems(response.getJSONObject());
                    }
                }).executeAsync();
    }

    private void showItems(JSONObject answer) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray data = answer.getJSONArray("data");
            // An entry without a name throws after it has joined mItems but before names gets a
            // row. mItems can then be one longer than the list, but every shown row still maps to
            // its own index, since the extra entry is last.
            for (int i = 0; i < data.length(); i++) {
                mItems.add(data.getJSONObject(i));
                names.add(data.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The adapter is set even after a parse error, and it shows the names read before the
        // error.
        mList.setAdapter(new ArrayAdapter<>(this, mIsPlacePicker
                ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void confirm() {
        List<JSONObject> chosen = new ArrayList<>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        // The null check sits in the loop condition, so a null array means nothing is chosen.
        for (int i = 0; checked != null && i < mItems.size(); i++) {
            if (checked.get(i)) {
                chosen.add(mItems.get(i));
            }
        }
        if (mIsPlacePicker) {
            // With nothing checked, the place is cleared to null; otherwise it is the first
            // checked item, the only one possible in single-choice mode.
            ClouHDApplication.getInstance().setSelectedPlace(chosen.isEmpty() ? null : chosen.get(0));
        } else {
            ClouHDApplication.getInstance().setSelectedUsers(chosen);
        }
        // RESULT_OK is returned even when nothing was chosen.
        setResult(RESULT_OK);
        finish();
    }
}
