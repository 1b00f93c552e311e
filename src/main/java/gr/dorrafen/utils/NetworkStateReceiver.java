/*
 * Reacts to broadcasts by checking the active network and reporting connectivity to the main
 * activity and Globals.connectionStatus.
 */
package gr.dorrafen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gr.dorrafen.ui.generic.Globals;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is recorded before the main activity exists, so connectionStatus stays unchanged
        // until a later broadcast.
        if(Globals.mainActivity==null)
            return;
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if(ni!=null && ni.isConnectedOrConnecting()){
                Globals.mainActivity.notifyConnectionStatusChanged(true);
                Globals.connectionStatus=true;
            }
            else if (ni==null){
                Globals.mainActivity.notifyConnectionStatusChanged(false);
                Globals.connectionStatus=false;
            }
        }
    }
}
