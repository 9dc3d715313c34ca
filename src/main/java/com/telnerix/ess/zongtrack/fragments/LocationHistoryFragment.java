/*
 * Fetches the employee's uploaded locations from the API and lists them as cards. onCreateView
 * opens a progress dialog and empties any list kept from an earlier view. onViewCreated sends the
 * request, whose handler fills the shared locations list in onBackgroundSuccess; in onPostSuccess
 * it attaches a LocationAdapter over that same list and closes the dialog. The adapter reads
 * coordinates, time and accuracy from each JSON object when a card is bound.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.android.material.snackbar.Snackbar;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.RetrofitApp;
import com.telnerix.ess.zongtrack.SessionHandler;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.ArrayList;
import java.util.List;

public class LocationHistoryFragment extends Fragment {

    // list holding the uploaded locations
    private List<JsonObject> locations;

    /**
     * The progress dialog opens here, before the request starts in onViewCreated. It is closed
     * only in onPostSuccess, after the adapter is attached. It is cancelable, so back can dismiss
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        progressDialog = ProgressDialog.show(getContext(), "Uploaded Locations", "Please wait...");
        progressDialog.setCancelable(true);

        // The fragment instance can outlive its view, so the list from a previous fetch is emptied
        // here; otherwise the new response would be appended after the old rows and every location
        // would show twice.
        if (locations != null) {
            locations.clear();
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_location_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Created lazily and kept across views, so the clear above and the adapter below work on
        // one list.
        if (locations == null){
            locations = new ArrayList<>();
        }

        RetrofitApp.getApiClient().fetchLocationHistory("get_my_location_history",
                AppConfig.getEmployeeId(),
                AppConfig.getSessionToken(),
                new ResultHandler(){

                    @Override
                    public void onBackgroundSuccess(ApiResponse data) {

                        // Runs before the status test, so the session check sees every response,
                        // successful or not.
                        SessionHandler.handleSessionExpired(data.response.status, data.response.message,
                                LocationHistoryFragment.this.getContext());

                        // Exact, case-sensitive match; any other status leaves the list as it was
                        // and shows the toast instead.
                        if (data.response.status.equals("success")){
                            JsonArray locationObj = data.response.data.getAsJsonArray();

                            if (LocationHistoryFragment.this.locations == null){
                                LocationHistoryFragment.this.locations = new ArrayList<>();
                            }

                            // Entries whose isJsonObject() is false are skipped. An exception from one entry
                            // is logged and the loop carries on with the rest.
                            if (locationObj.size() > 0){

                                // For example, an array of two objects and one string adds two
                                // rows.
                                for (int index = 0; index < locationObj.size(); index++) {
                                    try {
                                        if (locationObj.get(index).isJsonObject()){
                                            LocationHistoryFragment.this.locations.add(locationObj.get(index).getAsJsonObject());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(LocationHistoryFragment.this.getContext(), "You have no uploaded locations", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onPostSuccess(ApiResponse data) {
                        super.onPostSuccess(data);

                        RecyclerView recyclerView = view.findViewById(R.id.view_location_history_recycler_view);
                        recyclerView.setLayoutManager(new LinearLayoutManager(LocationHistoryFragment.this.getContext()));
                        // A new adapter is built on each success and holds the fragment's list
                        // itself, so rows show whatever the list contains at bind time.
                        recyclerView.setAdapter(new LocationAdapter(LocationHistoryFragment.this.locations));

                        // progressDialog is set in onCreateView, which runs before onViewCreated
                        // starts this request, so it is non-null here.
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Declared after the methods that use it; a Java field is visible throughout its class
     * regardless of where it is declared.
     */
    private ProgressDialog progressDialog;

    /**
     * An inner, non-static class, so each adapter also keeps a reference to its fragment; its
     * items list is the fragment's own list.
     */
    public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder>{

        private List<JsonObject> items;

        public LocationAdapter(List<JsonObject> items) {
            this.items = items;
        }

        @Override
        public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_location_history_card, parent, false);

            return new LocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {

            // Each item must hold location_latitude, location_longitude and datetime, because
            // Gson's get returns null for an absent key and the chained call then throws. Both
            // values pass through AppConfig.round and are joined as "latitude, longitude".
            double latitude = AppConfig.round(items.get(position).get("location_latitude").getAsDouble());
            double longitude = AppConfig.round(items.get(position).get("location_longitude").getAsDouble());

            holder.coordinatesText.setText(latitude + ", " + longitude);

            String datetime = items.get(position).get("datetime").getAsString();

            holder.dateTimeText.setText(AppConfig.formatDateTime(datetime));

            // When isJsonNull() is true for the accuracy field, a dash is shown instead of a number.
            if (items.get(position).get("location_accuracy").isJsonNull()){
                holder.accuracyText.setText("Accuracy : -");
            }
            else{

                double accuracy = AppConfig.round(items.get(position).get("location_accuracy").getAsDouble());
                holder.accuracyText.setText("Accuracy : " + accuracy + " m");
            }

            // Set on every bind because holders are recycled; the button only shows a snackbar,
            // with a null action listener.
            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Snackbar snackbar = Snackbar.make(v, "Maps are disabled at this time", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);

                    snackbar.show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list instead of throwing.
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up the four card views once when a card is inflated, so binding only sets their
         * contents.
         */
        class LocationViewHolder extends RecyclerView.ViewHolder {

            TextView coordinatesText;
            TextView accuracyText;
            TextView dateTimeText;
            Button viewButton;

            LocationViewHolder(View itemView) {
                super(itemView);

                coordinatesText = itemView.findViewById(R.id.location_coordinates_text_view);
                accuracyText = itemView.findViewById(R.id.location_accuracy);
                dateTimeText = itemView.findViewById(R.id.location_date_time);
                viewButton = itemView.findViewById(R.id.btn_view_location);
            }

        }
    }

}
