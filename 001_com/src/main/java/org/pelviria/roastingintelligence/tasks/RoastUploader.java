/*
 * Runnable that syncs the outbox with the remote connection in a fixed order: first
 * preferences.json and machine.json, then each roast file given to the constructor, then
 * between-batch-log files. A roast without a lot id is started remotely and re-saved locally with
 * the returned lot. A roast with a lot id and an end date is cleaned of bad measures, finished,
 * moved and compacted locally, and its source lots and consistency check are refreshed. After the
 * loop the recent roasts are reloaded and listeners get the upload count, or -1 when the roast
 * loop throws.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.util.Collect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;

public class RoastUploader extends AbstractMessagePublisher implements Runnable {
	private static final Log _log = LogFactory.getLog(RoastUploader.class);
	/**
	 * Static, so it counts roasts finished by every RoastUploader in this JVM, not just this run;
	 * run adds it to the maximum roast count when reloading recent roasts (max 50 with 3 synced so
	 * far loads 53).
	 */
	private static final AtomicInteger _syncedCounter = new AtomicInteger();
	private final AppModel _appModel;
	private final CsarConnection _connection;
	private final RoastPersister _roastPersister;
	private final File[] _files;
	
	public RoastUploader(AppModel appModel, CsarConnection connection, RoastPersister roastPersister, File... files) {
		super();
		_appModel = appModel;
		_connection = connection;
		_roastPersister = roastPersister;
		_files = files;
	}
	
	/**
	 * The file is moved to the sent directory only if storing did not throw; otherwise it stays in
	 * the outbox and the error is only logged.
	 */
	private void uploadPreferences(File file) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(new FileReader(file));
			_log.info("Uploading preferences for user " + _appModel.getUserName());
			_connection.storeUserPreferences(objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		} catch (Exception e) {
			_log.error("Error uploading user preferences", e);
		}
	}
	
	private void uploadChannelPreferences(File file) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(new FileReader(file));
			// A missing "selectedMachineId" field makes get return null, and the resulting
			// exception is caught and logged, leaving the file in the outbox.
			long machineId = rootNode.get("selectedMachineId").asLong();
			_log.info("Uploading preferences for machine " + machineId);
			_connection.storeMachinePreferences(machineId, objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		} catch (Exception e) {
			_log.error("Error uploading machine preferences", e);
		}
	}
	
	@Override
	public void run() {
		// upload user preferences
		File preferencesFile = new File(_appModel.getOutboxDirectory(), "preferences.json");
		if(preferencesFile.exists()) uploadPreferences(preferencesFile);
		
		// upload channel preferences
		File machinePreferencesFile = new File(_appModel.getOutboxDirectory(), "machine.json");
		if(machinePreferencesFile.exists()) uploadChannelPreferences(machinePreferencesFile);

		Roast lastRoast = null;
		int counter = 0;
		
		try {
			for (File file : _files) {
				// Thread.interrupted clears the flag; returning here skips the listener
				// notification, but the finally block still logs the count.
				if (Thread.interrupted()) return;
	
				Roast roast = _roastPersister.load(file);
				lastRoast = roast;
				
				// upload an entirely new roast that has no lot id yet
				if (roast.getLot().getId() == null) {
					_log.info("Uploading new file " + file.getName());
					Lot roastedLot = _connection.startRoast(roast);
					roast.setLot(roastedLot);
					_roastPersister.save(roast); // stores the roast with the new lot
				}
				
				if (Thread.interrupted()) return;
	
				if (roast.getLot().getId() != null && roast.getEndDate() != null) {
					_log.info("Uploading file " + file.getName());
		
					// Removing through the iterator is what allows entries to be deleted from the
					// roast's measure map while walking it, so NaN or infinite amounts never reach
					// finishRoast.
					for (Iterator<Measure> it = roast.getMeasures().values().iterator(); it.hasNext();) {
						Measure measure = it.next();
						Double amount = measure.getAmount();
						if (amount.isNaN() || amount.isInfinite()) {
							_log.warn("Skipping invalid measure: " + measure);
							it.remove();
						}
					}
		
					// save roast
					_connection.finishRoast(roast);
		
					// mark scheduled as done
					if (roast.getScheduledId() != null) {
						Scheduled scheduled = new Scheduled();
						scheduled.setId(roast.getScheduledId());
						scheduled.setDone(true);
						_connection.updateScheduled(scheduled, roast.getLot());
					}
		
					_log.info(String.format("Uploaded %s successfully to C-sar with ID %s", file.getName(), roast.getLot().getIdTag()));
				
					// Moving happens only after the remote finish succeeded; a compaction failure
					// is logged and does not stop the rest of the roast's processing.
					_roastPersister.move(roast);
	
					try {
						_roastPersister.compact(roast);
					} catch (Exception e) {
						_log.error("Error compacting roast", e);
					}
		
					// update the source lots
					for (LotTransaction transaction : roast.getLot().getSources()) {
						// Source lots are looked up in the app model's lot map by the
						// transaction's lot key; lots not found there are skipped.
						Lot lot = _appModel.getData().getLots().get(transaction.getLot());
						if (lot != null) {
							_connection.updateLot(lot);
						}
					}
		
					try {
						// The checks are copied into a new map and set as a whole instead of
						// changed in place, with the first check returned for this lot replacing
						// any earlier entry under its id.
						Map<Long,LotConsistencyCheck> checks = new LinkedHashMap<Long, LotConsistencyCheck>(_appModel.getData().getChecks());
						
						Collection<LotConsistencyCheck> roastChecks = _connection.getLotConsistencyChecks(_appModel.getData().getMachines().get(roast.getMachine()).getGroup().getCode(), Arrays.asList(roast.getLot().getId()));
						checks.put(roast.getLot().getId(), Collect.first(roastChecks));
						
						_appModel.getData().setChecks(checks);
					} catch (Exception e) {
						_log.error("Error fetching checks", e);
					}
					
					// Only roasts that reached finishRoast count; a roast that was only started is
					// not included.
					counter++;
					_syncedCounter.incrementAndGet();
					
				}
			}
			
			try {
				_appModel.setRecentRoasts(_roastPersister.loadRecentRoasts(_appModel.getPreferences().getMaxRoastCount() + _syncedCounter.get()));
			} catch(Exception e) {
				_log.error("Error loading roasts", e);
			}
			_appModel.fireRoastsUploaded(counter);
			
			try {
				//upload between batch logs
				File[] betweenBatchLogFiles = _roastPersister.getFilesToUpload(BetweenBatchLogFilters.FILE_FILTER);
				
				if(betweenBatchLogFiles != null){
					for(File betweenBatchLogFile : betweenBatchLogFiles){
						_log.info("Uploading file " + betweenBatchLogFile.getName());

						UnsavedBetweenBatchLog betweenBatchLog = _roastPersister.loadBetweenBatchLog(betweenBatchLogFile);
						
						// A log whose previous and next batch are equal is not sent, and its file
						// is deleted whether sent or discarded; an exception stops the remaining
						// logs and leaves the failing file in place.
						if(!betweenBatchLog.getPreviousBatch().equals(betweenBatchLog.getNextBatch()))
							_connection.storeBetweenBatchLog(betweenBatchLog);
						else
							_log.warn("Discarding empty between batch log");

						betweenBatchLogFile.delete();
					}
				}
			} catch(Exception e) {
				_log.error("Error uploading between batch log", e);
			}
			
		} catch (Exception e) {
			// -1 tells listeners the roast loop failed rather than uploading nothing.
			_appModel.fireRoastsUploaded(-1);
			throw new RuntimeException("Error uploading roasts", e);
		} finally {
			// The outbox counts as empty only when no files were passed in at all.
			if(counter <= 0 && _files.length <= 0)
				_log.info("Outbox empty. No files uploaded.");
			else
				_log.info(String.format("Uploaded %s of %s files from the outbox", counter, _files.length));
		}
	}
}
