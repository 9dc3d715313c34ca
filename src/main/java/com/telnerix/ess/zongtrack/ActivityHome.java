/*
 * Shows a start screen that opens the login screen after a 3000 ms delay and saves the Firebase
 * instance-id token through AppConfig once the token arrives. On each resume it reads a type extra
 * from the launching intent and passes scheduling or attendance requests to ScheduleHelper. A
 * "logout" type ends the session remotely. The delayed hand-off and the token listener are set up
 * once in onCreate, while the intent routing runs in onResume, so it runs on first start and again
 * on each return to the screen.
 */
package com.telnerix.ess.zongtrack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;
import com.telnerix.ess.zongtrack.k.LogSync;

public class ActivityHome extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);


        // A Handler created on the main thread posts back to it; finish() after startActivity
        // removes this screen, so back from login does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //send to login page
                Intent intent = new Intent(ActivityHome.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        }, 3000);

        /*To handle firebase instanceId working */
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The listener is scoped to this activity and is removed when it stops. Only
                // success is handled, so a failed token fetch saves nothing.
                AppConfig.saveToken(instanceIdResult.getToken());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if(intent != null){

            try{

                // If the extra is absent, type is null and every branch below is skipped.
                String type = intent.getStringExtra(PrefKeys.typeKey());
                ScheduleHelper.logMessage("Printing Type");
                ScheduleHelper.dumpIntent(intent);


                if(type != null){

                    // Matching is exact and case-sensitive: any value other than these three does
                    // nothing.
                    if(type.equals("schedule")){
                        //call the scheduling method
                        ScheduleHelper.handleSchedulingIntent(intent, this);
                    }
                    else if (type.equals("attendance")){
                        ScheduleHelper.handleAttendanceIntent(intent,this);
                    }
                    else if(type.equals("logout")){
                        // The log message is built before clearSession runs, so it reads AppConfig
                        // state before the session is wiped; the services are stopped before login
                        // is opened.
                        LogSync.pushActivityLog(this, "Remote logout of Android device with IMEI ("+AppConfig.getImei()+")", EventNames.autoLogoutEvent());
                        AppConfig.clearSession();
                        ServiceLauncher.stopGpsService(this);
                        ServiceLauncher.stopAppBackgroundService(this);
                        startActivity(new Intent(this, ActivityLogin.class));
                        System.exit(0);
                    }
                }


            }
            catch(NullPointerException e){
                e.printStackTrace();
            }

        }

    }

}
