/*
 * Lists the signed-in user's orders fetched from the server. onCreate puts the logo in the action
 * bar, then requests get_my_orders with the session token and device id. The handler's background
 * callback collects each object in the response array into the orders field, and the post callback
 * builds the RecyclerView with OrdersAdapter over that list. OrdersAdapter reads fixed JSON keys
 * from each order to fill one card.
 */
package com.telnerix.ess.zongtrack;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.ArrayList;
import java.util.List;

public class ActivityMyOrders extends BaseActivity {

    /**
     * Filled in onBackgroundSuccess and read in onPostSuccess. It stays null when the status is
     * not success, which OrdersAdapter treats as an empty list.
     */
    private List<JsonObject> orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        // configure actionbar
        final ActionBar actionBar = this.getSupportActionBar();
        // ORs in DISPLAY_SHOW_CUSTOM so the logo view set below is drawn while the existing
        // options are kept.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        // add custom view
        final ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.mipmap.application_image_with_text_round);
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);
        RetrofitApp.getApiClient().requestMyOrders("get_my_orders",
                AppConfig.getSessionToken(),
                AppConfig.getDeviceId(),
                new ResultHandler() {
                    @Override
                    public void onBackgroundSuccess(ApiResponse response) {
                        super.onBackgroundSuccess(response);
                        // Only a status of exactly "success" collects orders; any other status
                        // shows the server's message and leaves orders untouched.
                        if (response.response.status.equals("success")) {
                            // Created on first use; any later response appends to the same list.
                            if (orders == null)
                                orders = new ArrayList<JsonObject>();
                            JsonArray resultArray = response.response.data.getAsJsonArray();
                            if (resultArray.size() > 0) {
                                for (int i = 0; i < resultArray.size(); i++) {
                                    try {
                                        // Elements that are not JSON objects, such as bare strings
                                        // or numbers, are skipped.
                                        if (resultArray.get(i).isJsonObject()) {
                                            orders.add(resultArray.get(i).getAsJsonObject());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            showToast(response.response.message);
                        }
                    }

                    @Override
                    public void onPostSuccess(ApiResponse response) {
                        super.onPostSuccess(response);
                        // The adapter is attached even when orders is null or empty, which gives
                        // an empty list with no message.
                        RecyclerView recyclerViewMyOrders = findViewById(R.id.recycler_view_my_orders);
                        recyclerViewMyOrders.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        OrdersAdapter ordersAdapter = new OrdersAdapter(orders);
                        recyclerViewMyOrders.setAdapter(ordersAdapter);
                    }
                });
    }

    public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> {

        private List<JsonObject> orders;

        public OrdersAdapter(List<JsonObject> orders) {
            this.orders = orders;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return this.orders == null ? 0 : orders.size();
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            // Each order must carry product_name, order_status, product_quantity,
            // product_description and client_name. For a missing key Gson's get returns null, and
            // the getAsString call then fails.
            holder.productName.setText(orders.get(position).get("product_name").getAsString());
            holder.productStatus.setText(orders.get(position).get("order_status").getAsString());
            holder.productQuantity.setText(orders.get(position).get("product_quantity").getAsString());
            // Turns the literal two-character sequence backslash-n into real line breaks, so
            // descriptions sent with escaped newlines show on several lines.
            holder.productDescription.setText(orders.get(position).get("product_description").getAsString().replace("\\n" , "\n"));
            holder.clientName.setText(orders.get(position).get("client_name").getAsString());
        }

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_my_orders_card, parent, false);
            return new OrderViewHolder(view);
        }

        /**
         * Holds the five TextViews of one card, looked up once per inflated view.
         */
        class OrderViewHolder extends RecyclerView.ViewHolder {
            TextView productName, clientName, productDescription, productQuantity, productStatus;
            public OrderViewHolder(View itemView) {
                super(itemView);
                this.clientName = itemView.findViewById(R.id.textView_client_name);
                this.productName = itemView.findViewById(R.id.textView_product_name);
                this.productQuantity = itemView.findViewById(R.id.textView_product_quantity);
                this.productDescription = itemView.findViewById(R.id.textView_product_description);
                this.productStatus = itemView.findViewById(R.id.textView_product_status);
            }
        }
    }
}
