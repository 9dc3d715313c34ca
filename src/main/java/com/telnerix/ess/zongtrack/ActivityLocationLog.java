/*
 * Lists the location rows stored in the local database. loadLocations walks the DatabaseHelper
 * cursor and builds one list of five strings per row. It then binds them to a RecyclerView through
 * LocationLogAdapter, or shows a toast when the table is empty. onCreate creates the database
 * helper, shows the logo on the action bar and loads the list once. Rows saved later are not shown
 * until the screen is created again. The adapter reads each row's values by position, so the order
 * in which loadLocations adds them and the indexes in onBindViewHolder must stay in step.
 */
package com.telnerix.ess.zongtrack;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.util.ArrayList;

public class ActivityLocationLog extends BaseActivity {
    /**
     * Created in onCreate before loadLocations uses it, and only when it is still null.
     */
    private DatabaseHelper locationDatabase;

    private void loadLocations(){
        Cursor res = locationDatabase.getLocationCursor();
        ArrayList<ArrayList> locationsArray = new ArrayList<>();
        locationsArray.clear();

        // moveToNext starts before the first row and visits each row once. Every row list holds
        // index 0 latitude, 1 longitude, 2 the formatted datetime, 3 the upload flag and 4 the
        // username.
        while (res.moveToNext()) {

            ArrayList<String> rowItem = new ArrayList<>();
            rowItem.add(res.getString(res.getColumnIndex("location_latitude")));
            rowItem.add(res.getString(res.getColumnIndex("location_longitude")));
            rowItem.add(AppConfig.formatDateTime(res.getString(res.getColumnIndex("datetime"))));
            rowItem.add(res.getString(res.getColumnIndex("is_uploaded")));
            rowItem.add(res.getString(res.getColumnIndex("username")));
            locationsArray.add(rowItem);

        }
        // The cursor is closed once every row has been copied out, so the adapter works only on
        // the copied lists.
        res.close();


        // With no rows, the toast is shown and the RecyclerView keeps no adapter or layout
        // manager.
        if (locationsArray.size() > 0) {

            RecyclerView recyclerView = findViewById(R.id.recycler_view_location_log);
            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            RecyclerView.Adapter mAdapter = new LocationLogAdapter(locationsArray);
            recyclerView.setAdapter(mAdapter);

        } else {
            Toast.makeText(this, "there are no locations saved", Toast.LENGTH_SHORT).show();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_log);

        if (locationDatabase == null) {
            locationDatabase = new DatabaseHelper(this);
        }

        ActionBar actionBar = getSupportActionBar();
        // OR-ing in DISPLAY_SHOW_CUSTOM keeps the bar's other display options while letting the
        // custom logo view appear.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.mipmap.application_image_with_text_round);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);

        loadLocations();

    }

    public class LocationLogAdapter extends RecyclerView.Adapter<LocationLogAdapter.LocationLogViewHolder> {

        /**
         * Holds the list passed in by loadLocations; every bind reads rows from it by position.
         */
        private ArrayList<ArrayList> locations;

        /**
         * Provide a suitable constructor (depends on the kind of dataset)
         */
        public LocationLogAdapter(ArrayList<ArrayList> locations) {
            this.locations = locations;
        }

        /**
         * Create new views (invoked by the layout manager)
         */
        @Override
        public LocationLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_location_log_card, parent, false);
            // attachToRoot is false because the RecyclerView attaches the card itself; the parent
            // is passed only so the layout parameters resolve.
            LocationLogViewHolder holder = new LocationLogViewHolder(view);
            return holder;
        }

        /**
         * Replace the contents of a view (invoked by the layout manager)
         */
        @Override
        public void onBindViewHolder(LocationLogViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.latLngText.setText(locations.get(position).get(0).toString() + ", " + locations.get(position).get(1).toString());
            holder.dateTimeText.setText(locations.get(position).get(2).toString());
            holder.usernameText.setText(locations.get(position).get(4).toString());
            // Only the exact string "1" counts as uploaded. For example, "1" shows "Uploaded",
            // while "0" or any other value shows "Not Uploaded".
            String status = locations.get(position).get(3).toString().equals("1") ? "Uploaded" : "Not Uploaded";
            holder.uploadStatusText.setText(status);

        }

        /**
         * Return the size of your dataset (invoked by the layout manager)
         */
        @Override
        public int getItemCount() {
            // A null list reports zero items, so the RecyclerView draws nothing instead of calling
            // size() on null.
            return locations == null ? 0 : locations.size();
        }


        /**
         * Looks up the four text views once per inflated card, so each later bind only sets text.
         */
        public class LocationLogViewHolder extends RecyclerView.ViewHolder {
            TextView latLngText;
            TextView dateTimeText;
            TextView uploadStatusText;
            TextView usernameText;

            public LocationLogViewHolder(View itemView) {
                super(itemView);

                latLngText = itemView.findViewById(R.id.textView_lat_lng);
                dateTimeText = itemView.findViewById(R.id.textView_datetime);
                uploadStatusText = itemView.findViewById(R.id.textView_upload_status);
                usernameText = itemView.findViewById(R.id.textView_username);

            }
        }
    }
}
