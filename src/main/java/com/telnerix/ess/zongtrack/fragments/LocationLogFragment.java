/*
 * Reads every stored location row from the DatabaseHelper cursor and shows the rows in a
 * RecyclerView through the inner LocationAdapter, or shows a toast when no rows exist.
 * onViewCreated creates the helper if needed and then calls loadLocations. loadLocations turns
 * each row into a list of five strings in a fixed order. onBindViewHolder reads them back by
 * index. The order is latitude, longitude, formatted datetime, upload flag, then username, so the
 * loader and the adapter must change together.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.util.ArrayList;

public class LocationLogFragment extends Fragment {
    /**
     * Created in onViewCreated only when still null, so the same helper is reused when the
     * fragment's view is rebuilt.
     */
    private DatabaseHelper db;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (db == null){
            db = new DatabaseHelper(getContext());
        }

        loadLocations(view);
    }

    private void loadLocations(View v){
        // The cursor starts before the first row, so the first moveToNext lands on row 0. An empty
        // cursor skips the loop entirely. It is closed once all rows are copied out.
        Cursor record = db.getLocationCursor();

        // Raw inner type: each inner list holds five Strings, read back by position in
        // onBindViewHolder.
        ArrayList<ArrayList> locations = new ArrayList<>();
        locations.clear();

        while (record.moveToNext()){
            ArrayList<String> location = new ArrayList<>();
            location.add(record.getString(record.getColumnIndex("location_latitude")));
            location.add(record.getString(record.getColumnIndex("location_longitude")));
            // The datetime is formatted here once, so the adapter can show the stored string as it
            // is.
            location.add(AppConfig.formatDateTime(record.getString(record.getColumnIndex("datetime"))));
            // Kept as a string; the adapter treats only the exact value "1" as uploaded.
            location.add(record.getString(record.getColumnIndex("is_uploaded")));
            location.add(record.getString(record.getColumnIndex("username")));

            locations.add(location);
        }
        record.close();

        /*
        * location[0] == latitude
        * location[1] == longitude
        * location[2] == datetime
        * location[3] == uploadStatus
        * location[4] == username
        * */
        if (locations.size() > 0){
            // The RecyclerView gets a layout manager and adapter only when at least one row was
            // read. With no rows it is left without an adapter, and only the toast appears.
            RecyclerView rLocationLog = v.findViewById(R.id.recycler_view_location_log);
            rLocationLog.setLayoutManager(new LinearLayoutManager(getContext()));
            rLocationLog.setAdapter(new LocationAdapter(locations));
        }else{
            Toast.makeText(getContext(), "there are no locations saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds each five-string row to one card. It keeps a reference to the list it is given and
     * does not copy it.
     */
    public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder>{
        private ArrayList<ArrayList> locations;

        public LocationAdapter(ArrayList<ArrayList> locations) {
            this.locations = locations;
        }

        @Override
        public int getItemCount() {
            // A null list shows as zero items instead of throwing.
            return locations == null? 0 : locations.size();
        }

        @Override
        public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
            // Latitude and longitude are joined with ", ", e.g. "31.5" and "74.3" become "31.5,
            // 74.3".
            String latLng = locations.get(position).get(0).toString() + ", " + locations.get(position).get(1).toString();

            holder.latLngText.setText(latLng);
            holder.datetimeText.setText(locations.get(position).get(2).toString());
            holder.usernameText.setText(locations.get(position).get(4).toString());

            // Both branches set the text and the background, so a recycled card never keeps the
            // upload look of the row it showed before.
            if (locations.get(position).get(3).toString().equals("1")) {
                holder.uploadStatusText.setBackgroundResource(R.color.colorPrimary);
                holder.uploadStatusText.setText(R.string.uploaded);
            } else{
                holder.uploadStatusText.setText(R.string.not_uploaded);
                holder.uploadStatusText.setBackgroundResource(R.drawable.background_secondary_corner_round);
            }
        }

        @NonNull
        @Override
        public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the card itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_location_log_card, parent, false);
            return new LocationViewHolder(view);
        }

        /**
         * Looks up the four TextViews once per card, so binding a row only sets text and does no
         * view searches.
         */
        class LocationViewHolder extends RecyclerView.ViewHolder{
            TextView latLngText  ;
            TextView datetimeText;
            TextView uploadStatusText;
            TextView usernameText;

            LocationViewHolder(View itemView) {
                super(itemView);
                latLngText = itemView.findViewById(R.id.textView_lat_lng);
                datetimeText = itemView.findViewById(R.id.textView_datetime);
                uploadStatusText = itemView.findViewById(R.id.textView_upload_status);
                usernameText = itemView.findViewById(R.id.textView_username);
            }
        }
    }
}
