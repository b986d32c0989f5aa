package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.injection.tools.Inject;
import com.sysafen.enhance.injection.tools.InjectionMethod;
import com.sysafen.enhance.injection.tools.InjectionUtils;
import com.sysafen.enhance.injection.tools.InsertionLocation;

/**
 * Starts UnityPlayerActivity from onCreate and reports each lifecycle event to Enhance; every
 * Enhance call sits between START_INJECTION and END_INJECTION calls.
 */
public class UnityPlayerProxyActivity extends Activity {

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.AFTER_SUPER)
    protected void onStart() {
        super.onStart();

        InjectionUtils.START_INJECTION();
        Enhance.onActivityStart(this);
        InjectionUtils.END_INJECTION();
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.AFTER_SUPER)
    protected void onStop() {
        super.onStop();

        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION();
    }

    /**
     * Enhance hears about pause and destroy before super runs, but about start, stop and resume
     * after super.
     */
    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    protected void onPause() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityPause(this);
        InjectionUtils.END_INJECTION();

        super.onPause();
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.END_OF_METHOD)
    protected void onResume() {
        super.onResume();

        InjectionUtils.START_INJECTION();
        Enhance.onActivityResume(this);
        InjectionUtils.END_INJECTION();
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    protected void onDestroy() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();

        super.onDestroy();
    }

    /**
     * Enhance sees the back press first; the default behaviour runs only when it returns false.
     */
    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    public void onBackPressed() {
        InjectionUtils.START_INJECTION();
        boolean consumed = Enhance.onActivityBackPressed(this);
        InjectionUtils.END_INJECTION();

        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    public void sendBroadcast(Intent intent) {
        InjectionUtils.START_INJECTION();
        // An intent with the "com.sysafen.INVOKE" action goes to Enhance and is never sent as a real
        // broadcast.
        if( "com.sysafen.INVOKE".equals(intent.getAction()) )
        {
            Enhance.emulateBroadcastReceive(this, intent);
        }
        else
        {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Inject(method = InjectionMethod.INSERT_OR_APPEND, insertion = InsertionLocation.START_OF_METHOD)
    public void startActivity(Intent intent) {
        InjectionUtils.START_INJECTION();
        // An intent that Enhance intercepts is never started.
        boolean intercepted = Enhance.interceptIntent(this, intent);
        if(!intercepted) {
            InjectionUtils.END_INJECTION();
            super.startActivity(intent);
        }


    }

    protected void onCreate(Bundle savedInstanceState) {
    	
        Log.w("Unity", "UnityPlayerNativeActivity has been deprecated, please update your AndroidManifest to use UnityPlayerActivity instead");
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is fully created before Enhance sees it.
        Enhance.onActivityCreate(this, savedInstanceState);

        Intent intent = new Intent(this, UnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Copies any launch extras so UnityPlayerActivity gets the same arguments; getExtras is
        // null when there are none.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            intent.putExtras(extras);
        }

        // Goes through the startActivity override above, so Enhance can intercept this launch too.
        this.startActivity(intent);
    }
}
