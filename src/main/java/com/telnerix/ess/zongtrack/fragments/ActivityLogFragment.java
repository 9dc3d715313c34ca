/*
 * Reads every row of the log table through DatabaseHelper, newest first, and shows each one as a
 * card in a RecyclerView, or shows a short toast when there are none. loadLogs copies each cursor
 * row into a five-string list in a fixed order, and LogAdapter reads those lists back by position,
 * so the two must change together. The helper is created once per fragment instance and reused if
 * the view is created again.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.util.ArrayList;

public class ActivityLogFragment extends Fragment {
    private DatabaseHelper databaseHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_log, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(databaseHelper == null){
            databaseHelper = new DatabaseHelper(getContext());
        }
        // Logs are loaded on every view creation, so coming back to this fragment reads the table
        // again.
        loadLogs(view);
    }

    class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder>{
        /**
         * Each inner list holds, in order, statement, type, username, datetime and upload flag, as
         * built by loadLogs.
         */
        private ArrayList<ArrayList> items;

        LogAdapter(ArrayList<ArrayList> items){
            this.items = items;
        }

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_activity_log_card, parent, false);
            return new LogViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LogAdapter.LogViewHolder holder, int position) {
            // Indices follow loadLogs: 0 statement, 1 type, 2 username, 3 datetime, 4 upload flag.
            // The date view takes index 3 and the user view index 2, so the order of the setters
            // differs from the index order.
            holder.statementView.setText(items.get(position).get(0).toString());
            holder.typeView.setText(items.get(position).get(1).toString());
            holder.datetimeView.setText(AppConfig.formatDateTime(items.get(position).get(3).toString()));
            // The username column holds the full-name argument that insertLog received, not the
            // value stored in user_name.
            holder.usernameView.setText(items.get(position).get(2).toString());
            holder.statusView.setText(items.get(position).get(4).toString());
            // The status text set just above is replaced here. A flag of "1" shows the uploaded
            // string on the primary color, and any other value, such as "0", shows the
            // not-uploaded string on the secondary rounded background.
            if(items.get(position).get(4).toString().equals("1")){
                holder.statusView.setBackgroundResource(R.color.colorPrimary);
                holder.statusView.setText(R.string.uploaded);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.background_secondary_corner_round);
                holder.statusView.setText(R.string.not_uploaded);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        class LogViewHolder extends RecyclerView.ViewHolder{
            TextView statementView;
            TextView typeView;
            TextView datetimeView;
            TextView usernameView;
            TextView statusView;

            LogViewHolder(View view){
                super(view);
                statementView = view.findViewById(R.id.textView_log_statement);
                typeView = view.findViewById(R.id.textView_log_type);
                datetimeView = view.findViewById(R.id.textView_log_datetime);
                usernameView = view.findViewById(R.id.textView_log_username);
                statusView = view.findViewById(R.id.textView_upload_status);
            }
        }
    }

    private void loadLogs(View view){
        Cursor cursor = databaseHelper.getLogCursor();
        ArrayList<ArrayList> logs = new ArrayList<>();
        logs.clear();
        // Rows arrive by log_id descending, so the list, and the screen, start with the newest
        // entry.
        while (cursor.moveToNext()){
            ArrayList<String> log = new ArrayList<>();
            // The order of these adds fixes the index that onBindViewHolder reads for each value.
            log.add(cursor.getString(cursor.getColumnIndex("log_statement")));
            log.add(cursor.getString(cursor.getColumnIndex("log_type")));
            log.add(cursor.getString(cursor.getColumnIndex("username")));
            log.add(cursor.getString(cursor.getColumnIndex("datetime")));
            log.add(cursor.getString(cursor.getColumnIndex("is_uploaded")));
            logs.add(log);
        }
        cursor.close();
        // With no rows the RecyclerView gets no layout manager or adapter, so only the toast
        // appears.
        if(logs.size() > 0){
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view_activity_log);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            LogAdapter adapter = new LogAdapter(logs);
            recyclerView.setAdapter(adapter);
        } else {
            Toast.makeText(getContext(), "there is no activity log saved", Toast.LENGTH_SHORT).show();
        }
    }


}
