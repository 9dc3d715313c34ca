/*
 * Reads every attendance row from the local database once the view exists and turns each row into
 * five display strings. An inner adapter binds those strings into cards. The fragment keeps one
 * DatabaseHelper across rebuilt views, while each onViewCreated queries again and sets a new
 * adapter. The list therefore shows the database as it was at that moment, not later changes.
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

/**
 * Lists the stored attendance rows in a RecyclerView, in the order the cursor returns them. A
 * toast replaces the list when there are no rows.
 */
public class AttendanceHistoryFragment extends Fragment {
    /**
     * Created in onViewCreated on first use and kept for the fragment's life, so a rebuilt view
     * reuses it.
     */
    private DatabaseHelper db;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_attendance_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (db == null){
            db = new DatabaseHelper(getContext());
        }

        // The query runs synchronously here, so the whole cursor is read before this method
        // returns.
        loadAttendance(view);
    }

    /**
     * Each row becomes a list of five strings in a fixed order, read by index in onBindViewHolder.
     */
    private void loadAttendance(View v){
        // The getColumnIndex calls below need these exact column names in the cursor; a missing
        // one gives -1, and getString cannot read that index.
        Cursor record = db.getAttendanceCursor();

        // The element type is a raw ArrayList, so the adapter gets Objects back and turns them
        // into text through concatenation or String.valueOf.
        ArrayList<ArrayList> attendances = new ArrayList<>();

        while (record.moveToNext()){
            ArrayList<String> attendance = new ArrayList<>();
            // DATE_TIME text becomes, for example, "07 Feb 2020, 03:05 PM".
            attendance.add(AppConfig.formatDateTime(record.getString(record.getColumnIndex("checkin_datetime"))));
            attendance.add(record.getString(record.getColumnIndex("checkin_geofence_title")));
            // Coordinates are read as stored text, with no rounding.
            attendance.add(record.getString(record.getColumnIndex("checkin_latitude")));
            attendance.add(record.getString(record.getColumnIndex("checkin_longitude")));
            // Check-out columns stay NULL until a check-out is stored.
            String checkOut = record.getString(record.getColumnIndex("checkout_datetime"));
            // null is kept rather than formatted, so the adapter can hide the check-out line.
            attendance.add(checkOut == null ? null : AppConfig.formatDateTime(checkOut));

            attendances.add(attendance);
        }
        // The cursor is closed once every row has been copied, before the list is shown.
        record.close();

        /*
        * attendance[0] == check-in datetime
        * attendance[1] == geofence title
        * attendance[2] == latitude
        * attendance[3] == longitude
        * attendance[4] == check-out datetime or null
        * */
        if (attendances.size() > 0){
            // The RecyclerView only gets a layout manager and an adapter when there are rows; with
            // none it stays empty.
            RecyclerView rAttendance = v.findViewById(R.id.recycler_view_attendance_history);
            rAttendance.setLayoutManager(new LinearLayoutManager(getContext()));
            rAttendance.setAdapter(new AttendanceAdapter(attendances));
        }else{
            Toast.makeText(getContext(), "there is no attendance saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter over the list built in loadAttendance; each position matches one cursor row, in
     * cursor order.
     */
    public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder>{
        private ArrayList<ArrayList> attendances;

        public AttendanceAdapter(ArrayList<ArrayList> attendances) {
            this.attendances = attendances;
        }

        @Override
        public int getItemCount() {
            // A null list is shown as empty instead of failing.
            return attendances == null? 0 : attendances.size();
        }

        @Override
        public void onBindViewHolder(@NonNull AttendanceViewHolder holder, int position) {
            ArrayList attendance = attendances.get(position);

            holder.checkInText.setText("Check-in : " + attendance.get(0));
            // String.valueOf turns a null title into the text "null" rather than throwing.
            holder.geofenceText.setText(String.valueOf(attendance.get(1)));
            // A row with 31.52 and 74.35 shows "31.52, 74.35".
            holder.latLngText.setText(attendance.get(2) + ", " + attendance.get(3));

            // Both branches set the visibility, because a recycled holder keeps the state of the
            // row it showed before.
            if (attendance.get(4) != null){
                holder.checkOutText.setText("Check-out : " + attendance.get(4));
                holder.checkOutText.setVisibility(View.VISIBLE);
            }else{
                holder.checkOutText.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public AttendanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_attendance_history_card, parent, false);
            return new AttendanceViewHolder(view);
        }

        /**
         * Holds the card's four text views, so binding needs no findViewById.
         */
        class AttendanceViewHolder extends RecyclerView.ViewHolder{
            TextView checkInText;
            TextView geofenceText;
            TextView latLngText;
            TextView checkOutText;

            AttendanceViewHolder(View itemView) {
                super(itemView);
                checkInText = itemView.findViewById(R.id.textView_checkin_datetime);
                geofenceText = itemView.findViewById(R.id.textView_geofence_title);
                latLngText = itemView.findViewById(R.id.textView_checkin_lat_lng);
                checkOutText = itemView.findViewById(R.id.textView_checkout_datetime);
            }
        }
    }
}
