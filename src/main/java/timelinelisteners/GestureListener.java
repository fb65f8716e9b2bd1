/*
 * Lets a timeline report the start and the end of a touch gesture.
 */
package timelinelisteners;

/** Told when a touch gesture on a timeline starts (finger down) and ends (finger up). */
public interface GestureListener {
  void onGestureStart();

  void onGestureEnd();
}
