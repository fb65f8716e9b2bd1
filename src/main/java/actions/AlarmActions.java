/*
 * Starts the alarm details activity for one alarm and passes the alarm id in the "alarmId" extra.
 */
package actions;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/** Opens alarm screens by alarm id. */
public final class AlarmActions {
  private AlarmActions() {
  }

  /** Starts the alarm details screen (ux.AlarmDetailsActivity, which reads the "alarmId" extra). */
  public static void openAlarmDetails(String alarmId, FragmentActivity activity) {
    // The activity is named by a class-name string, so renaming or moving that class breaks this
    // call without any compile error.
    Intent intent = new Intent().setClassName(activity, "com.velvoza.mobile.ux.AlarmDetailsActivity");
    activity.startActivity(intent.putExtra("alarmId", alarmId));
  }
}
