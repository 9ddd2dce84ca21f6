/*
 * Keeps a process-wide singleton list of assignments awaiting upload, mirrored to an
 * internal-storage file that has a backup generation and an SD-card copy. The constructor loads
 * from the main file, falling back to the backup and then the SD copy. Every accessor is
 * synchronized on the instance, and callers must call saveToFile after a change for it to persist.
 */
package com.briratro.redbull.assignment;

import android.content.Context;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.filestorage.AssignmentSyncQueueFileManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.utilities.FilePermissionEditor;

import java.util.ArrayList;
import java.util.List;

public class AssignmentSyncQueue {
	private static AssignmentSyncQueue instance = null;
	private String fileName;
	private String bkFileName;
	private String tmpFileName;

	private List<Assignment> objects = new ArrayList<>();

	private AssignmentSyncQueue(String fileName, String bkFileName, String tmpFileName) {
		this.fileName = fileName;
		this.bkFileName = bkFileName;
		this.tmpFileName = tmpFileName;

		loadFromFile(RedbullApplication.getAppContext());
	}

	public static AssignmentSyncQueue getInstance() {
		if (instance == null) {
			// Creating the instance loads the queue file at once, using the application context.
			instance = new AssignmentSyncQueue("assignment_reveal.dat","assignment_reveal.dat.bk", "assignment_reveal.dat.bk.tmp");
		}

		return instance;
	}

	public synchronized Assignment getFirstItem() {
		// Returns null instead of throwing when the queue is empty.
		return (objects.isEmpty() ? null : objects.get(0));
	}

	public synchronized void addItem(Assignment item) {
		// A null item is ignored.
		if (item != null)
			objects.add(item);
	}

	public synchronized void removeItem(Assignment item) {
		// Removes the first element equal to the item and does nothing if none matches.
		objects.remove(item);
	}

	public synchronized int getCount() {
		return objects.size();
	}

	public synchronized boolean isEmpty(){
		return objects.isEmpty();
	}

	public synchronized void clear(){objects.clear();}

	public synchronized void saveToFile(Context context) {
		try
		{
			// The files rotate before each write: backup moves to tmp and main moves to backup.
			// After saving state A and then state B, main holds B and backup holds A.
			if (context.getFileStreamPath(tmpFileName).exists())
				context.deleteFile(tmpFileName);

			if(context.getFileStreamPath(bkFileName).exists())
				context.getFileStreamPath(bkFileName).renameTo(context.getFileStreamPath(tmpFileName));

			if(context.getFileStreamPath(fileName).exists())
				context.getFileStreamPath(fileName).renameTo(context.getFileStreamPath(bkFileName));

			AssignmentSyncQueueFileManager.saveSyncDataToFile(context, fileName, objects);
			// Runs after the write so the new main file gets the adjusted permissions.
			FilePermissionEditor.changeFilePermission(context, context.getFileStreamPath(fileName));

			//copy the file to the SD card
			AssignmentSyncQueueFileManager.copyFileToSD(context, fileName);
		}
		catch (Exception e) {
			// Failures are only logged; the in-memory list is unaffected.
			FMLogger.getInstance().error("Exception saving sync queue to file:" + e.getMessage());
		}
	}

	private synchronized void loadFromFile(Context context) {
		try
		{
			// File.length is 0 for an absent file, so an empty file and a missing one are treated
			// alike.
			boolean missingFile = (context.getFileStreamPath(fileName).length() <= 0);

			if (missingFile && (context.getFileStreamPath(bkFileName).length() > 0)) {
				// The previous generation is promoted to main when main is unusable.
				context.getFileStreamPath(bkFileName).renameTo(context.getFileStreamPath(fileName));
				missingFile = false;
			}

			if (missingFile)
			{
				// The SD copy is the last resort; missingFile is recomputed from what the copy
				// produced.
				AssignmentSyncQueueFileManager.copyFileFromSD(context, fileName);
				missingFile = (context.getFileStreamPath(fileName).length() <= 0);
			}

			if (!missingFile) {
				List<Assignment> objects = AssignmentSyncQueueFileManager.loadSyncDataFromFile(context, fileName);
				// A null load leaves the list as it was, which is empty during construction.
				if (objects != null) {
					this.objects.clear();
					for(Assignment object : objects)
						this.objects.add(object);
				}
			}
		}
		catch (Exception e) {
			FMLogger.getInstance().error("Exception loading sync queue from file:" + e.getMessage());
		}
	}
}
