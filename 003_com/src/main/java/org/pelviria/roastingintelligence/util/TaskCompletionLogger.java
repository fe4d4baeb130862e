/*
 * Daemon thread that drains a CompletionService so task failures get logged: run blocks on take,
 * calls get on each finished future to surface its outcome, and logs cancellations, interrupts and
 * execution failures. It loops until its interrupt flag is set, and as a daemon it does not keep
 * the JVM alive.
 */
package org.pelviria.roastingintelligence.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCompletionLogger extends Thread {
  private final Logger logger = LoggerFactory.getLogger(TaskCompletionLogger.class);
  private static final String LOG_MESSAGE = "Error executing task";
  
  private final CompletionService<?> _completionService;
  
  public TaskCompletionLogger(CompletionService<?> completionService) {
    super(TaskCompletionLogger.class.getSimpleName());
    
    setDaemon(true);
    _completionService=completionService;
  }

  @Override
  public void run() {
    while(!isInterrupted()) {
      try {
        Future<?> future = _completionService.take();
        if(future != null) {
          future.get();
        }
      } catch (CancellationException cancel) {
        logger.warn("Task cancelled", cancel);
      } catch (InterruptedException interrupt) {
        logger.warn("Task Completion logger interrupted", interrupt);
        // restore the flag so the loop ends
        interrupt();
      } catch (ExecutionException e) {
        // An execution failure is logged once, at the most verbose of debug, info or warn that is
        // enabled, and not at all when only error logging is on.
        if(logger.isDebugEnabled()) {
          logger.debug(LOG_MESSAGE, e);
        } else if(logger.isInfoEnabled()) {
          logger.info(LOG_MESSAGE, e);
        } else if(logger.isWarnEnabled()) {
          logger.warn(LOG_MESSAGE, e);
        }
      }
    }
  }
}
