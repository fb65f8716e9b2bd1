/*
 * Receives the settled target time from a timeline drag.
 */
package timelinelisteners;

/** Told the time a timeline was dragged to, once the drag settles. */
public interface SeekToTimeListener {
  void seekTo(long time);
}
