/*
 * Base for the app's activities, with a short toast helper and getActivity, which returns the
 * activity itself.
 */
package com.telnerix.ess.zongtrack;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected Activity getActivity(){
        return BaseActivity.this;
    }
}
