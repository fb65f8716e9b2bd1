/*
 * Fetches a list of usernames off the UI thread and hands it to an AssignToActivity. The activity
 * is held only through a weak reference, so a finished or destroyed screen is neither kept
 * reachable nor updated. doInBackground passes its first parameter to fetchItems, and
 * onPostExecute forwards the list to deliverResult, which skips delivery once the activity is
 * gone.
 */
package com.velvoza.mobile.network;

import android.os.AsyncTask;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.AssignToActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AssignToTask extends AsyncTask<Object, Void, Object> {

    WeakReference<AssignToActivity> activityRef;
    
     @Override
     protected Object doInBackground(Object... params) {
         
         return fetchItems((String) params[0]);
     }

     @Override
     protected void onPostExecute(Object result) {
         
         deliverResult((List<String>)result);
     }

     public AssignToTask(AssignToActivity context) {
         
         activityRef = new WeakReference<AssignToActivity>(context);
     }

     protected void deliverResult(List<String> usernames) {
         
         super.onPostExecute(usernames);
         
         if(activityRef.get()!=null) {
                         
             activityRef.get().setUsernames(usernames);
         }
     }

     @Override
     protected void onCancelled() {
         
         super.onCancelled();
     }

     protected List<String> fetchItems(String... params) {
         
         // Returns null at once when the activity has been reclaimed, because the application
         // object can only be reached through it.
         if(activityRef.get()==null)
             return null;
         
         MainApplication application = (MainApplication)activityRef.get().getApplication();
         
         if (params[0] != null) {
             
             return application.getUsernames(params[0]);
         }
         return null;
     }     

}
