/*
 * Stores roasts as JSON files, first in an outbox directory and then, once sent, in a sent
 * directory, using JsonReader and JsonWriter for the content. A weak map from each Roast object to
 * its file ties loading and saving together: load and saveNew record the file, while save, move
 * and compact rely on that record to find it. Roast file names come from the roast's start date to
 * the millisecond, so the same naming rebuilds paths to earlier batches when a between-batch log
 * is loaded. Every method that touches the map is synchronized on the persister.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePersister implements RoastPersister {
	/**
	 * Between-batch log files carry this prefix so their names differ from roast files built from
	 * the same date.
	 */
	public static final String BETWEEN_BATCH_LOG_PREFIX = "betweenbatchlog-";
	
	private final Logger logger = LoggerFactory.getLogger(FilePersister.class);
	/**
	 * Weak keys let a Roast and its entry be dropped once nothing else refers to it; after that
	 * the roast counts as new again.
	 */
	private final Map<Roast, File> _filesMap = new WeakHashMap<Roast, File>();
    private final File _outboxDir;
    private final File _sentDirectory;
    private final JsonReader _jsonReader;
    private final JsonWriter _jsonWriter;
	/**
	 * Parses the first 15 characters of a roast file name, the yyyyMMdd_HHmmss part written by
	 * createRoastFileName.
	 */
	private final DateFormat _fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	
    /**
     * Starts true and is switched off for good on the first AtomicMoveNotSupportedException, so
     * later moves skip the atomic attempt.
     */
    private volatile boolean isAtomicMoveSupported = true;

    public FilePersister(Version version, File outboxDir, File sentDirectory) {
        // Both paths must already exist as directories; otherwise construction fails at once.
        if (!outboxDir.isDirectory() || !sentDirectory.isDirectory()) {
            throw new IllegalArgumentException("Just specify directories!");
        }
        _outboxDir = outboxDir;
        _sentDirectory = sentDirectory;
        _jsonReader = new JsonReader();
        _jsonWriter = new JsonWriter(version);
    }
    
    private String createRoastFileName(Date date) {
        // Yields names like yyyyMMdd_HHmmss_SSS.json in US locale, so two roasts starting in the
        // same millisecond would share a file name.
        return String.format(Locale.US, "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", date);
    }

	private String createFileName(Roast roast) {
    	return createRoastFileName(roast.getStartDate());
    }
    private String createBetweenBatchLogFileName(Date date) {
        return String.format(Locale.US, BETWEEN_BATCH_LOG_PREFIX + "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", date);
    }

    @Override
    public File[] getFilesToUpload(FileFilter filter) {
        // Only the outbox is scanned; files already moved to the sent directory are not offered
        // for upload.
        File[] files = _outboxDir.listFiles(filter);
        Arrays.sort(files, new FileComparator());
        return files;
    }
    
    @Override
    public synchronized Roast load(File file) throws IOException {
        final FileReader fileReader = new FileReader(file, Defaults.CHARSET);
        final Roast roast = _jsonReader.read(fileReader);
        // Recording the file here is what later lets save, move and compact find where this roast
        // lives.
        _filesMap.put(roast, file);
        return roast;
    }

    @Override
    public synchronized List<Roast> loadRecentRoasts(int maxRoasts) throws Exception {
    	// Membership in this set is what later marks a roast as synced, since only files from the
    	// sent directory go in.
    	Set<File> syncedFiles = new HashSet<File>();
        List<File> roastFiles = new ArrayList<File>();
        File[] files = _sentDirectory.listFiles(RoastFilters.FILE_FILTER);
        if (files != null) {
        	Collections.addAll(roastFiles, files);
        	Collections.addAll(syncedFiles, files);
        }
        files = _outboxDir.listFiles(RoastFilters.FILE_FILTER);
        if (files != null)
        	Collections.addAll(roastFiles, files);
        
        Collections.sort(roastFiles, Collections.reverseOrder(new FileComparator()));

        List<Roast> recentRoasts = new ArrayList<Roast>();
        for (File file : roastFiles) {
        	if ((recentRoasts.size() >= maxRoasts) || (recentRoasts.size() >= 100)) {
        		break;
        	}
        	Roast roast;
        	try {
        		roast = load(file);
        	} catch (Exception ex) {
    			logger.error("Error loading file {}", file.getName(), ex);
    			
	            // A file that cannot be read becomes a placeholder roast tagged "Error" dated from
	            // its name; if the name itself does not parse, the ParseException ends the whole
	            // call.
	            Date date = _fileNameDateFormat.parse(file.getName().substring(0, 15));
    			roast = new Roast();
    			roast.getLot().setIdTag(Messages.m_("Error"));
    			roast.setStartDate(date);
        	}
        	roast.setSynced(syncedFiles.contains(file));
        	
        	recentRoasts.add(roast);
        }
        return recentRoasts;
    }
    
    @Override
    public synchronized File save(Roast roast) throws IOException {
    	// Only roasts loaded or created through this persister can be saved in place; a new roast
    	// must go through saveNew.
    	if (!_filesMap.containsKey(roast)) {
    		throw new IllegalArgumentException("New roast");
    	}
    	File file = _filesMap.get(roast);
    	_jsonWriter.write(new FileWriter(file, Defaults.CHARSET), roast);
		return file;
    }

    @Override
    public synchronized File saveNew(Roast roast) throws IOException {
    	if (_filesMap.containsKey(roast)) {
    		throw new IllegalArgumentException("Existing roast");
    	}
    	// New roasts always start in the outbox, named after their start date.
    	File file = new File(_outboxDir, createFileName(roast));
    	_jsonWriter.write(new FileWriter(file, Defaults.CHARSET), roast);
    	
    	_filesMap.put(roast, file);
        return file;
    }
    @Override
    public synchronized File saveAsDemoRoast(Curve etCurve, String extension, long timeFactor) throws IOException {
		// Multiplies every time key by timeFactor while keeping values; e.g. a point at 1000 with
		// factor 3 lands at 3000.
		final Curve timeCurve = new Curve(etCurve.getUnit());
		for (Map.Entry<Long, Double> entry : etCurve.entrySet()) {
			timeCurve.put(entry.getKey() * timeFactor, entry.getValue());
		}
		
    	Lot lot = new Lot();
    	lot.setIdTag("DEMO-" + extension);
    	Roast roast = new Roast();
    	roast.setStartDate(new Date(NanoTime.currentTimeMillis()));
    	roast.setStartWeight(new Measure(33.0, Unit.KG));
    	roast.getCurves().put("beanTemperature", timeCurve);
    	
    	// Written to the user's home directory and not recorded in _filesMap, so this roast cannot
    	// later be saved or moved through the persister.
    	File file = new File(FileUtils.getUserDirectory(), "demo" + extension + ".json");
    	_jsonWriter.write(new PrintWriter(new FileWriter(file, Defaults.CHARSET), true), roast);
    	return file;
    }

    @Override
    public synchronized File move(Roast roast) throws IOException {
    	// The roast must be known to the persister, since its current path comes only from
    	// _filesMap.
    	File file = _filesMap.get(roast);
    	File newFile = new File(_sentDirectory, file.getName());
    	try {
			if (isAtomicMoveSupported) {
		    	try {
					Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
		    	} catch (AtomicMoveNotSupportedException amnsex) {
	    			// Falls back to a plain replacing move and remembers that atomic moves are
	    			// unavailable.
	    			logger.warn("Atomic move not supported, falling back to non-atomic version: {}", amnsex.getMessage());
	    			isAtomicMoveSupported = false;
					Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
		    		// Any other failure of the atomic attempt retries once non-atomically for this
		    		// call only, leaving the flag set.
		    		logger.warn("Atomic move failed, trying non-atomic version: {}", ex.getMessage());
					Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
    	} catch (IOException ioex) {
    		// Wraps any final failure with both paths; the map and synced flag are then left
    		// unchanged.
    		throw new IOException(MessageFormat.format("Unable moving {0} to {1}", file.getPath(), newFile.getPath()), ioex);
    	}
    	
    	// Only after a successful move does the map point to the sent copy, so later saves write
    	// there.
    	_filesMap.put(roast, newFile);
    	roast.setSynced(true);
		return newFile;
    }
    
    @Override
    public synchronized boolean compact(Roast roast) throws IOException {
    	// Drops all curve data and rewrites the file; returns false without writing when there are
    	// no curves.
    	if (!roast.getCurves().isEmpty()) {
    		roast.getCurves().clear();
    		save(roast);
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
    public UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException {
		// Not synchronized itself but calls the synchronized load, which also records both
		// neighbouring roasts in _filesMap.
		final UnsavedBetweenBatchLog betweenBatchLog = _jsonReader.readBetweenBatchLog(new FileReader(file, Defaults.CHARSET));
		
		// Rebuilds the previous batch's roast file name from its date, so that roast must already
		// sit in the sent directory or loading fails with an IOException.
		File previousFile = new File(_sentDirectory, createRoastFileName(betweenBatchLog.getPreviousBatchDate()));
		Roast previousBatch = load(previousFile);
		betweenBatchLog.setPreviousBatch(previousBatch.getLot().getId());
		
		File nextFile = new File(_sentDirectory, createRoastFileName(betweenBatchLog.getNextBatchDate()));
		Roast nextBatch = load(nextFile);
		betweenBatchLog.setNextBatch(nextBatch.getLot().getId());
		
		return betweenBatchLog;
    }

	@Override
	public synchronized File saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException {
    	// Named after the next batch's date with the log prefix and placed in the outbox alongside
    	// roasts awaiting upload.
    	File file = new File(_outboxDir, createBetweenBatchLogFileName(betweenBatchLog.getNextBatchDate()));
    	_jsonWriter.writeBetweenBatchLog(new FileWriter(file, Defaults.CHARSET), betweenBatchLog);
        return file;
    }
}
