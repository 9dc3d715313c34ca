/*
 * Shows a progress dialog as the view is built, then asks the server for this employee's geofences
 * once the view exists. onBackgroundSuccess collects the JSON objects from a "success" answer into
 * the geofences list. onPostSuccess reads that list, closes the dialog, and either shows a toast
 * for an empty list or sets a GeofenceAdapter on the RecyclerView. The list is shared by both
 * callbacks and the adapter, and onCreateView empties it before each new fetch.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.ProgressDialog;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.RetrofitApp;
import com.telnerix.ess.zongtrack.SessionHandler;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the employee's geofences, fetched from the server, in a RecyclerView.
 */
public class GeofencesFragment extends Fragment {

    // list holding the geofences
    private List<JsonObject> geofences;

    /**
     * Opened in onCreateView and closed in onPostSuccess; it is cancelable, so the user can close
     * it before the answer arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Shown before the layout is inflated, so it covers the whole fetch.
        progressDialog = ProgressDialog.show(getContext(), "My Geofences", "Please wait...");
        progressDialog.setCancelable(true);

        // Cleared so a new fetch does not append to the entries of an earlier view.
        if (geofences != null) {
            geofences.clear();
        }

        return inflater.inflate(R.layout.fragment_geofences, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Created once per fragment instance; later views reuse this list after onCreateView has
        // cleared it.
        if (geofences == null){
            geofences = new ArrayList<>();
        }

        // Sends the action name, the employee id and the device id; the employee id is "" when no
        // profile is stored.
        RetrofitApp.getApiClient().fetchGeofences("get_geofences",
                AppConfig.getEmployeeId(),
                AppConfig.getDeviceId(),
                new ResultHandler(){

                    @Override
                    public void onBackgroundSuccess(ApiResponse data) {

                        // Called for every answer, whatever its status, with this fragment's
                        // context.
                        SessionHandler.handleSessionExpired(data.response.status, data.response.message,
                                GeofencesFragment.this.getContext());

                        // A delivered answer can still carry a "failed" status, so it is checked.
                        if (data.response.status.equals("success")){
                            // A "success" answer must carry a JSON array here, because
                            // getAsJsonArray throws for any other element.
                            JsonArray geofenceArray = data.response.data.getAsJsonArray();

                            // Entries that are not objects are skipped, so [{...}, 5, {...}]
                            // yields two geofences.
                            for (int index = 0; index < geofenceArray.size(); index++) {
                                // A failure on one entry is printed, and the loop moves on to the
                                // next entry.
                                try {
                                    if (geofenceArray.get(index).isJsonObject()){
                                        GeofencesFragment.this.geofences.add(geofenceArray.get(index).getAsJsonObject());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onPostSuccess(ApiResponse data) {
                        super.onPostSuccess(data);

                        // The isShowing check leaves alone a dialog the user has already
                        // cancelled.
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                        // The toast is shown here, on the main thread, for any status other than
                        // "success" as well as for an empty list.
                        if (GeofencesFragment.this.geofences.isEmpty()){
                            Toast.makeText(GeofencesFragment.this.getContext(), "You have no geofences", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // Found through the view passed to onViewCreated, which is final so this
                        // callback can capture it.
                        RecyclerView recyclerView = view.findViewById(R.id.view_geofences_recycler_view);
                        recyclerView.setLayoutManager(new LinearLayoutManager(GeofencesFragment.this.getContext()));
                        // The adapter holds this same list object, so clearing geofences in a
                        // later onCreateView also empties what the adapter reads.
                        recyclerView.setAdapter(new GeofenceAdapter(GeofencesFragment.this.geofences));
                    }
                });
    }

    /**
     * Binds each geofence to a card showing its title, centre and radius.
     */
    public class GeofenceAdapter extends RecyclerView.Adapter<GeofenceAdapter.GeofenceViewHolder>{

        /**
         * The same list the fragment filled; the adapter only reads it.
         */
        private List<JsonObject> items;

        public GeofenceAdapter(List<JsonObject> items) {
            this.items = items;
        }

        @Override
        public GeofenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_geofence_card, parent, false);

            return new GeofenceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GeofenceViewHolder holder, int position) {

            JsonObject geofence = items.get(position);

            // Rounded to four places for display, so 74.358746 shows as 74.3587.
            double latitude = AppConfig.round(geofence.get("geofence_latitude").getAsDouble());
            double longitude = AppConfig.round(geofence.get("geofence_longitude").getAsDouble());

            holder.titleText.setText(geofence.get("geofence_title").getAsString());
            // Double concatenation prints the shortest form, so 74.3500 appears as 74.35.
            holder.centreText.setText(latitude + ", " + longitude);
            // The radius is shown as the server sent it, with " m" added: 150 shows as "Radius :
            // 150 m".
            holder.radiusText.setText("Radius : " + geofence.get("geofence_radius").getAsString() + " m");
        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty.
            return items == null ? 0 : items.size();
        }

        /**
         * Holds the card's three text views, so binding needs no findViewById.
         */
        class GeofenceViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            TextView centreText;
            TextView radiusText;

            GeofenceViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.geofence_title_text_view);
                centreText = itemView.findViewById(R.id.geofence_centre_text_view);
                radiusText = itemView.findViewById(R.id.geofence_radius_text_view);
            }

        }
    }

}
