/*
 * Derives roast durations in milliseconds by comparing the model's start-to-end span with the
 * latest curve point or comment time, and can move the end date forward so the stored dates cover
 * all recorded data.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Date;
import java.util.Optional;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;

public final class RoastDurationUtil {

  private RoastDurationUtil() {
  }

  /**
   * Returns the stored duration (0 when null) unless data runs past the end date; then the end
   * date becomes start plus data time, e.g. start 0, end 60000, last point 75000 sets end to
   * 75000.
   */
  public static Long ensureDurationConsistencyForFinish(RoastingModel model) {
    Long duration = Optional.ofNullable(model.getDuration()).orElse(0L);
    Date startDate = model.getStartDate();
    Date endDate = model.getEndDate();
    if (startDate == null || endDate == null) {
      return duration;
    }
    long modelDuration = getModelDuration(startDate, endDate);
    long dataDuration = getMaxCurveOrCommentTime(model);
    if (dataDuration > modelDuration) {
      model.setEndDate(new Date(startDate.getTime() + dataDuration));
      return dataDuration;
    }
    return duration;
  }

  public static long getRoastBaseDurationForOffsets(RoastingModel model) {
    Date startDate = model.getStartDate();
    Date endDate = model.getEndDate();
    // Missing dates count as 0, so the result is the data time alone.
    long modelDuration = (startDate != null && endDate != null) ? getModelDuration(startDate, endDate) : 0;
    return Math.max(modelDuration, getMaxCurveOrCommentTime(model));
  }

  public static long getMaxCurveOrCommentTime(RoastingModel model) {
    long maxTime = 0L;
    for (CurveModel curve : model.getCurves().values()) {
      // The emptiness check is needed because lastKey throws on an empty sorted map.
      if (!curve.getValues().isEmpty()) {
        maxTime = Math.max(maxTime, curve.getValues().lastKey());
      }
    }
    for (RoastingComment comment : model.getComments()) {
      maxTime = Math.max(maxTime, comment.getTime());
    }
    return maxTime;
  }

  public static long getModelDuration(Date startDate, Date endDate) {
    // Clamped so an end before the start gives 0, not a negative span.
    return Math.max(0, endDate.getTime() - startDate.getTime());
  }
}
