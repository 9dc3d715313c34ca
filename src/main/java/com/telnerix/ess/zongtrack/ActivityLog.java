/*
 * Shows the locally stored activity log as a scrolling list of cards. onCreate creates a
 * DatabaseHelper and calls loadLogs. loadLogs reads every row of the log cursor into a list of
 * five-string rows and hands them to the inner LogAdapter, or shows a toast when there are none.
 * LogAdapter fills one card per row, relying on the fixed field positions that loadLogs uses.
 */
package com.telnerix.ess.zongtrack;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.util.ArrayList;

public class ActivityLog extends BaseActivity {

    /**
     * Created in onCreate before loadLogs runs; loadLogs reads through it, so it must be set
     * first.
     */
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        if (databaseHelper == null)
            databaseHelper = new DatabaseHelper(this);

        loadLogs();
    }

    private void loadLogs(){
        // Columns are looked up by name, so the query behind getLogCursor must return
        // log_statement, log_type, username, datetime and is_uploaded; a missing column gives
        // index -1.
        Cursor logCursor = databaseHelper.getLogCursor();
        ArrayList<ArrayList> logs = new ArrayList<>();
        logs.clear();
        while (logCursor.moveToNext()) {
            // Each row is stored by position: 0 statement, 1 type, 2 username, 3 datetime, 4
            // is_uploaded. LogAdapter.onBindViewHolder reads these exact indexes, so the order of
            // the add calls below must stay in step with it.
            ArrayList<String> log = new ArrayList<>();
            String statement = logCursor.getString(logCursor.getColumnIndex("log_statement"));
            String type = logCursor.getString(logCursor.getColumnIndex("log_type"));
            String username = logCursor.getString(logCursor.getColumnIndex("username"));
            String datetime = logCursor.getString(logCursor.getColumnIndex("datetime"));
            String is_uploaded = logCursor.getString(logCursor.getColumnIndex("is_uploaded"));
            log.add(statement);
            log.add(type);
            log.add(username);
            log.add(datetime);
            log.add(is_uploaded);
            logs.add(log);
        }
        // Closed once the loop ends, because every row has already been copied into logs.
        logCursor.close();
        // The RecyclerView only gets a layout manager and adapter when at least one row exists;
        // with zero rows only the toast appears.
        if (logs.size() > 0) {
            RecyclerView logsRecyclerView = findViewById(R.id.recycler_view_activity_log);
            logsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            LogAdapter adapter = new LogAdapter(logs);
            logsRecyclerView.setAdapter(adapter);
        } else {
            Toast.makeText(this, "there is no activity log saved", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Adapts the positional rows built by loadLogs to view_activity_log_card cards, one card per
     * row.
     */
    class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        private ArrayList<ArrayList> items;

        LogAdapter(ArrayList<ArrayList> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items == null ? 0 : items.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            holder.logStatement.setText(items.get(position).get(0).toString());
            holder.logType.setText(items.get(position).get(1).toString());
            int datetimeColumn = 3;
            // Only the datetime goes through AppConfig.formatDateTime before display; the other
            // fields are shown as stored.
            String modifiedDatetime = AppConfig.formatDateTime(items.get(position).get(datetimeColumn).toString());
            holder.logDateTime.setText(modifiedDatetime);
            holder.logUsername.setText(items.get(position).get(2).toString());
            holder.uploadStatus.setText(items.get(position).get(4).toString());
            // The upload flag is compared as the text "1"; any other stored value shows the
            // not_uploaded string.
            boolean isUploaded = items.get(position).get(4).toString().equals("1");
            holder.uploadStatus.setText(isUploaded ? R.string.uploaded : R.string.not_uploaded);
        }

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_activity_log_card, parent, false);
            return new LogViewHolder(view);
        }

        /**
         * Holds the five TextViews of one card, looked up once per inflated view so that binding
         * does not repeat findViewById.
         */
        class LogViewHolder extends RecyclerView.ViewHolder {
            TextView logStatement;
            TextView logType;
            TextView logDateTime;
            TextView logUsername;
            TextView uploadStatus;
            public LogViewHolder(View itemView) {
                super(itemView);
                this.logStatement = itemView.findViewById(R.id.textView_log_statement);
                this.logType = itemView.findViewById(R.id.textView_log_type);
                this.logDateTime = itemView.findViewById(R.id.textView_log_datetime);
                this.logUsername = itemView.findViewById(R.id.textView_log_username);
                this.uploadStatus = itemView.findViewById(R.id.textView_upload_status);
            }
        }
    }

    
}
