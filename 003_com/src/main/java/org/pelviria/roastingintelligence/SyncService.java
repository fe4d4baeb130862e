package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.Collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.tasks.AlarmUploader;
import org.pelviria.roastingintelligence.tasks.DataLoader;
import org.pelviria.roastingintelligence.tasks.GroupMemberLoader;
import org.pelviria.roastingintelligence.tasks.LiveGoalUploader;
import org.pelviria.roastingintelligence.tasks.MachineLoader;
import org.pelviria.roastingintelligence.tasks.RoastUploader;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.TaskCompletionLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synchronization service allows to read and write data from/to the
 * CSAR server.
 * <p>
 * The synchronization requests are executed by a single-threaded
 * {@link ExecutorService} that is reused for all requests.
 */
public class SyncService {

   private final Logger logger = LoggerFactory.getLogger(SyncService.class);

   private final CsarConnection _connection;

   private final AppModel _appModel;

   private final ExecutorService _executorService;

   private final CompletionService<?> _completionService;

   private final Map<Class<?>, Future<?>> _executingTasks;

   private final CopyOnWriteArraySet<MessageListener> _messageListeners;

   public SyncService(CsarConnection connection, AppModel appModel) {
      _connection = connection;
      _appModel = appModel;
      // One worker thread means every task and async call below runs strictly one after another,
      // so a blocking call waits behind anything queued earlier.
      _executorService = Executors.newFixedThreadPool(1, new RenamingThreadFactory(getClass().getSimpleName()));
      _completionService = new ExecutorCompletionService<>(_executorService);
      // Keyed by task class, so at most one future per loader or uploader type is remembered; a
      // finished entry is overwritten by the next run of that type.
      _executingTasks = new ConcurrentHashMap<>();
      // The logger drains the completion service; without it completed futures would pile up in
      // its queue.
      new TaskCompletionLogger(_completionService).start();

      // Copy-on-write lets listeners be added or removed while tasks copy the set.
      _messageListeners = new CopyOnWriteArraySet<>();
   }

   public CsarConnection getConnection() {
      return _connection;
   }

   public void addMessageListener(final MessageListener listener) {
      _messageListeners.add(listener);
   }

   public void removeMessageListener(final MessageListener listener) {
      _messageListeners.remove(listener);
   }

   /**
    * Runs the given task. Only a single task of a certain class is allowed at once.
    * If a task of the same type is still running, the new one is ignored and the
    * future of the running task is returned.
    */
   public synchronized Future<?> execute(Runnable task) {
      // Synchronized so the check and the put happen together; two callers cannot both see no
      // running task and submit twice.
      Future<?> future = _executingTasks.get(task.getClass());
      if (future != null && !future.isDone()) {
         if (future != null) {
            logger.warn("Ignoring execution request for {}", task.getClass().getSimpleName());
         }
      } else {
         // Submitted with a null result, so get() on the returned future yields null and only
         // signals completion or rethrows the task's failure.
         future = _completionService.submit(task, null);
         _executingTasks.put(task.getClass(), future);
      }

      return future;
   }

   /**
    * Starts loading the machines from the CSAR server in the background.
    */
   public void loadMachines() throws Exception {
      MachineLoader machineLoader = new MachineLoader(_connection, _appModel);
      // The listeners are copied once here; listeners added later do not reach this loader.
      machineLoader.listeners().addAll(_messageListeners);
      execute(machineLoader);
   }

   /**
    * Loads the consistency check for the lot of the given roast from the CSAR server
    * and stores it in the app data.
    *
    * @param roast The roast, containing the lot and machine, for which we
    *                  check the consistency.
    */
   public void loadChecks(Roast roast) {
      // Runs on the calling thread, not the executor. Throws if the roast's machine is not in the
      // loaded data.
      Machine machine = _appModel.getData().getMachines().get(roast.getMachine());
      Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(),
            Arrays.asList(roast.getLot().getId()));
      if (checks != null) {
         // A fresh map is built and set as a whole rather than changing the current map in place.
         Map<Long, LotConsistencyCheck> lotsChecks = new HashMap<>(_appModel.getData().getChecks());
         // Only the first returned check is kept for the lot; an empty result stores whatever
         // Collect.first yields for it.
         lotsChecks.put(roast.getLot().getId(), Collect.first(checks));
         _appModel.getData().setChecks(lotsChecks);
      }
   }

   public CompletableFuture<Collection<Lot>> loadBlendsAsync(String groupCode, String operatorUsername) {
      // Shares the single worker with the sync tasks, so this waits behind any running loader.
      return CompletableFuture.supplyAsync(() -> loadBlends(groupCode, operatorUsername), _executorService);
   }

   private Collection<Lot> loadBlends(String groupCode, String operatorUsername) {
      return _connection.getBlends(groupCode, operatorUsername);
   }

   @SuppressWarnings("unused") // FIXME Not yet used
   private Collection<BlendProfile> loadBlendProfiles(String groupCode) {
      return _connection.getBlendProfiles(groupCode);
   }

   /** Starts a data sync without waiting for it to finish */
   public void syncDataNonBlocking() {
      if (_appModel.getSelectedMachine() != null) {
         DataLoader dataLoader = new DataLoader(_connection, _appModel.getSelectedMachine().getId(), _appModel);
         dataLoader.listeners().addAll(_messageListeners);
         execute(dataLoader);

      } else {
         // With no selected machine, a copy of the current data is set and the event fired, so
         // listeners still get a data-received notification.
         _appModel.setData(new Data(_appModel.getData()));
         _appModel.fireCsarDataReceived();
      }
   }

   /** Runs a data sync and waits until it is finished */
   public void syncDataBlocking() throws Exception {
      if (_appModel.getSelectedMachine() != null) {
         DataLoader dataLoader = new DataLoader(_connection, _appModel.getSelectedMachine().getId(), _appModel);
         dataLoader.listeners().addAll(_messageListeners);
         Future<?> future = execute(dataLoader);
         // If a DataLoader was already running, this waits on that earlier run instead of a new
         // one. Task failures come back as ExecutionException.
         future.get();

      } else {
         _appModel.setData(new Data(_appModel.getData()));
         _appModel.fireCsarDataReceived();
      }
   }

   public void syncGroupMembers() {
      GroupMemberLoader loader = new GroupMemberLoader(_appModel, _connection);
      loader.listeners().addAll(_messageListeners);
      execute(loader);
   }

   private Collection<WorkerTask> syncTasks(Long machineId, WorkerTask... tasks) {
      // Only unsynced tasks are sent before the full list is fetched, so the returned list
      // includes the pushed changes.
      for (WorkerTask task : tasks) {
         if (!task.isSynced()) {
            _connection.update(task);
         }
      }
      return _connection.getTasks(machineId);
   }

   public CompletableFuture<Collection<WorkerTask>> syncTasksAsync(Long machineId, WorkerTask... tasks) {
      return CompletableFuture.supplyAsync(() -> syncTasks(machineId, tasks), _executorService);
   }

   public void uploadAlarms() {
      AlarmUploader alarmUploader = new AlarmUploader(_appModel, _connection);
      alarmUploader.listeners().addAll(_messageListeners);
      execute(alarmUploader);
   }

  public void uploadRoasts() {
    // The file list is taken now, when the call is made, not when the task later runs.
    RoastUploader roastUploader = new RoastUploader(_appModel, _connection, _appModel.getRoastPersister(),
        _appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
    roastUploader.listeners().addAll(_messageListeners);
    execute(roastUploader);
  }
   /** Blocks until the upload is done, so it should not be called from the UI thread */
   public void uploadRoastsBlocking() throws Exception {
      RoastUploader roastUploader = new RoastUploader(_appModel, _connection, _appModel.getRoastPersister(),
            _appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
      roastUploader.listeners().addAll(_messageListeners);
      // May return the future of an upload already running, which was built with an older file
      // list.
      Future<?> future = execute(roastUploader);
      future.get();
   }

   /**
    * Starts uploading the live goals in the background.
    */
   public void uploadLiveGoals() {
      LiveGoalUploader liveGoalUploader = new LiveGoalUploader(_appModel, _connection);
      liveGoalUploader.listeners().addAll(_messageListeners);
      execute(liveGoalUploader);
   }

   /**
    * Shuts down the executor and waits up to 30 seconds for it to terminate.
    */
   public void shutdown() {
      try {
         logger.info("Shutting down ExecutorService");
         // Interrupts the running task and drops queued ones; execute() after this is rejected by
         // the executor.
         _executorService.shutdownNow();
         _executorService.awaitTermination(30, TimeUnit.SECONDS);

      } catch (InterruptedException ex) {
         logger.warn("Error shutting down ExecutorService", ex);
      }
   }

}
