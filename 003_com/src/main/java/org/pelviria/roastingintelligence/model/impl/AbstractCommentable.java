/*
 * Keeps a roast's comments in a map keyed by comment time and tells registered listeners whenever
 * a comment is added, replaced, updated or removed. Subclasses supply the primary curve. The
 * temperature lookups read that curve's time-to-temperature values: one maps a time to a measure,
 * and two search the curve's keys for the time a temperature is crossed. Adding a comment at a
 * time already in use replaces the stored one, so listeners see a removal and then an addition.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCommentable implements Commentable {
  
  private static final Logger logger = LoggerFactory.getLogger(AbstractCommentable.class);
  
  /**
   * Holds one comment per time in ascending time order; getComments returns a view of its values
   * in that order.
   */
  protected final TreeMap<Long, RoastingComment> _comments;
  /**
   * Copy-on-write, so listeners can be added or removed from other threads or inside a callback
   * while a dispatch loop iterates over a snapshot.
   */
  private final List<CommentListener> listeners;
  
  public AbstractCommentable()
  {
    super();
    _comments = new TreeMap<Long, RoastingComment>();
    listeners = new CopyOnWriteArrayList<CommentListener>();
  }
  
  protected abstract CurveModel getPrimaryCurve();
  
  @Override
  public Measure getTempAtTime(long time)
  {
    final CurveModel beanCurve = getPrimaryCurve();
    // Only a key that CollectionUtil.getProximateKey finds for time, given the argument 500,
    // yields a measure; otherwise the result is null.
    Long key = CollectionUtil.getProximateKey(beanCurve.getValues(), time, 500L);
    if (key != null) {
      return new Measure(beanCurve.getValue(key), beanCurve.getUnit());
    }
    return null;
  }
  
  @Override
  public Long getTimeForTemp(double temp)
  {
    final CurveModel beanCurve = getPrimaryCurve();
    if (beanCurve == null || beanCurve.getValues().isEmpty()) {
      return null;
    }
    
    // Walks the keys from newest to oldest and returns the earliest key of the trailing run of
    // values above temp. Example: values 0:100, 1000:150, 2000:200, 3000:180 with temp 170 see
    // 3000 and 2000 above and 1000 at or below, so 2000 is returned. If the newest value is
    // already at or below temp, the newest key comes back; if every value is above, the oldest key
    // does.
    if (beanCurve.getValues() instanceof NavigableMap) {
      // Optimization for NavigableMap (like TreeMap)
      NavigableMap<Long, Double> navMap = (NavigableMap) beanCurve.getValues();
      
      // Remember the last key checked
      Long lastKey = navMap.lastKey();
      
      for (Long key : navMap.descendingKeySet()) {
        Double value = beanCurve.getValue(key);
        if (value <= temp) {
          // When below temp, return last time above
          return lastKey;
        }
        else {
          lastKey = key;
        }
      }
      // Only reached when no value is at or below temp. This returns the earliest key, tracked in
      // lastKey.
      return lastKey;
    }
    else {
      // Less elegant, versitile solution for other collections
      final List<Long> keys = new ArrayList<>(beanCurve.getValues().keySet());
      Collections.reverse(keys);
      
      // Remember the last key checked
      Long lastKey = keys.get(0);
      
      for (Long key : keys) {
        Double value = beanCurve.getValue(key);
        if (value <= temp) {
          // When below temp, return last time above
          return lastKey;
        }
        else {
          lastKey = key;
        }
      }
      return lastKey;
    }
  }
  
  @Override
  public Long getTimeForTemp(long time, double temp)
  {
    final CurveModel beanCurve = getPrimaryCurve();
    if (beanCurve == null) {
      return null;
    }
    
    final Measure currentTemp = getTempAtTime(time);
    List<Long> keys = new ArrayList<>();
    
    Comparator<Double> c;
    
    // Backwards uses headMap, which excludes time, and returns the first earlier key whose value
    // is at or below temp. Forwards uses tailMap, which includes time, and the reversed comparator
    // returns the first key whose value is at or above temp. If no key matches, the result is
    // null.
    if (currentTemp == null || temp < currentTemp.getAmount()) {
      // Target temp is lower than current temp (or current temp unknown) -> search back from now
      keys.addAll(beanCurve.getValues().headMap(time).keySet());
      Collections.reverse(keys);
      c = (t1, t2) -> t1.compareTo(t2);
    }
    else {
      // Target temp is at or above current temp -> search forwards from now
      keys.addAll(beanCurve.getValues().tailMap(time).keySet());
      c = (t1, t2) -> -t1.compareTo(t2);
    }
    
    // Now compare the temps
    for (Long key : keys) {
      double t = beanCurve.getValue(key);
      if (c.compare(t, temp) <= 0) {
        return key;
      }
    }
    return null;
  }

  @Override
  public Collection<RoastingComment> getComments() {
    return _comments.values();
  }
  
  @Override
  public RoastingComment addComment(RoastingComment comment)
  {
    // put returns the comment already stored at the same time, if any. That comment is announced
    // as removed before the new one is announced as added, and it is returned to the caller.
    RoastingComment replacedComment = _comments.put(comment.getTime(), comment);
    if (replacedComment != null) {
      fireCommentRemoved(replacedComment);
    }
    fireCommentAdded(comment);
    return replacedComment;
  }
  
  @Override
  public void removeComment(RoastingComment comment)
  {
    // Removes by the comment's time key, and listeners are told about the comment that was passed
    // in.
    _comments.remove(comment.getTime());
    fireCommentRemoved(comment);
  }

  @Override
  public void addCommentListener(CommentListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeCommentListener(CommentListener listener) {
    listeners.remove(listener);
  }
  
  protected void fireCommentAdded(RoastingComment comment) {
    // Here and in the other two fire methods, exceptions from listeners are logged with their
    // message and not passed on to the caller.
    try {
      for (CommentListener listener : listeners) {
        listener.commentAdded(comment);
      }
    } catch (Exception ex) {
      logger.error("Error dispatching commentAdded to listeners: {}", ex.getMessage());
    }
  }
  
  @Override
  public void fireCommentUpdated(RoastingComment comment) {
    try {
      for (CommentListener listener : listeners) {
        listener.commentUpdated(comment);
      }
    } catch (Exception ex) {
      logger.error("Error dispatching commentUpdated to listeners: {}", ex.getMessage());
    }
  }
  
  protected void fireCommentRemoved(RoastingComment comment) {
    try {
      for (CommentListener listener : listeners) {
        listener.commentRemoved(comment);
      }
    } catch (Exception ex) {
      logger.error("Error dispatching commentRemoved to listeners: {}", ex.getMessage());
    }
  }
}
