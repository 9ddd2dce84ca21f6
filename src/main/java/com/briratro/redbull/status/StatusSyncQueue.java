/*
 * Keeps the process-wide list of pending status changes in a lazily created singleton, loading it
 * from app-private storage when first created and rewriting it on each saveToFile. Every instance
 * method is synchronized on the instance, so the worker thread and callers adding items see a
 * consistent list. Saving rotates the files first (backup to temp, current to backup) and then
 * writes the new current file; loading uses the main file, then the backup, then an SD-card copy.
 */
package com.briratro.redbull.status;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.filestorage.StatusSyncQueueFileManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.utilities.FilePermissionEditor;

import java.util.ArrayList;
import java.util.List;

public class StatusSyncQueue {
	
	private List<StatusChange> objects = new ArrayList<StatusChange>();	
	private static StatusSyncQueue instance = null;

	private String fileName;
	private String bkFileName;
	private String tmpFileName;
	
	private StatusSyncQueue(String fileName, String bkFileName, String tmpFileName){
		this.fileName = fileName;
		this.bkFileName = bkFileName;
		this.tmpFileName = tmpFileName;
		this.loadFromFile(RedbullApplication.getAppContext());
	}
	
	public static StatusSyncQueue getInstance(){
		// The first call builds the queue, which loads any saved entries at once.
		if(StatusSyncQueue.instance == null)
			StatusSyncQueue.instance = new StatusSyncQueue("driverstatus_reveal.dat", "driverstatus_reveal.dat.bk", "driverstatus_reveal.dat.bk.tmp");
		
		return StatusSyncQueue.instance;
	}	
	
	public synchronized StatusChange getFirstItem(){		
		// Priority items, meaning non-diagnostic and non-hourly ones, come first in insertion
		// order, otherwise the oldest entry; for [diagnostic A, normal B] this returns B, and for
		// an empty queue it returns null.
		return objects.isEmpty()? null : getPriorityItemsCount() > 0 ? getFirstPriorityItem() : objects.get(0);
	}
	
	// this will only return a status change if there are state changes queued for sync that are non-diagnostic i.e. don't use getCount() for this necessarily
	public synchronized StatusChange getFirstPriorityItem(){
		StatusChange statusChange = null;
		
		if(getPriorityItemsCount() > 0){
			for(StatusChange sc : objects){
				if(sc.getStatusCode() != ClassConstants.STATUS_CODE_DIAGNOSTIC &&
						!sc.isHourly()){
					statusChange = sc;
					break;
				}				
			}			
		}
		
		return statusChange;
	}
	
	public synchronized void addItem(StatusChange object){
		// Null items are ignored, so the count never includes null.
		if(object != null)
			objects.add(object);
	}
	
	public synchronized void removeItem(StatusChange object){
		// Removes the first element equal to the argument; if there is none, nothing changes.
		objects.remove(object);
	}
	
	public synchronized int getCount(){
		return objects.size();
	}
	
	public synchronized int getPriorityItemsCount(){
		// The local counts priority items, meaning entries that are neither diagnostic nor hourly.
		int diagnosticCount = 0;
		for(StatusChange sc : objects){
			if(sc.getStatusCode() != ClassConstants.STATUS_CODE_DIAGNOSTIC &&
					!sc.isHourly())
				diagnosticCount++;
		}
		return diagnosticCount;
	}
	
	public synchronized boolean isEmpty(){
		return objects.isEmpty();
	}
	
	public synchronized void clear(){
		objects.clear();
	}
	
	public synchronized void saveToFile(Context context)
	{			
		try {
			if (context.getFileStreamPath(tmpFileName).exists()) {
				context.deleteFile(tmpFileName);
			}
			if (context.getFileStreamPath(bkFileName).exists()) {
				context.getFileStreamPath(bkFileName).renameTo(context.getFileStreamPath(tmpFileName));
			}
			if (context.getFileStreamPath(fileName).exists()) {
				context.getFileStreamPath(fileName).renameTo(context.getFileStreamPath(bkFileName));
			}
			
			StatusSyncQueueFileManager.saveSyncDataToFile(context, fileName, objects);
			
			//change the file permissions and save a copy on SD Card
			FilePermissionEditor.changeFilePermission(context, context.getFileStreamPath(fileName));
			StatusSyncQueueFileManager.copyFileToSD(context, fileName);
			
		} catch (Exception e) {
			FMLogger.getInstance().error("Exception saving sync queue to file:"+e.getMessage());
		}
	}
	
	private synchronized void loadFromFile(Context context) {		
		try {
			List<StatusChange> loadedStatusChanges = null;
			
			boolean fileExisted = false;
			
			// File.length is 0 for both a missing and an empty file, so both lead to the backup
			// and then the SD-card copy.
			if (context.getFileStreamPath(fileName).length() > 0){
				fileExisted = true;
			}

			if (!fileExisted && context.getFileStreamPath(bkFileName).length() > 0) {
				context.getFileStreamPath(bkFileName).renameTo(context.getFileStreamPath(fileName));
				fileExisted = true;
			}

			if (!fileExisted) {				
				StatusSyncQueueFileManager.copyFileFromSD(context, fileName);									
				fileExisted = context.getFileStreamPath(fileName).length() > 0? true:false;
				
			}
			
			if (fileExisted) {
				loadedStatusChanges = StatusSyncQueueFileManager.loadSyncDataFromFile(context, fileName);					
				
				// A null load leaves the list empty as constructed; a successful load replaces its
				// contents.
				if(loadedStatusChanges != null){
					objects.clear();
					for (StatusChange req : loadedStatusChanges) {
						objects.add(req);
					}
				}
					
			}

		} catch (Exception e) {			
			FMLogger.getInstance().error("Exception loading sync queue from file:"+e.getMessage());
		}			
	}
	
	public synchronized ArrayList<StatusChange> getQueueItems(){
		// Returns the backing list itself, so changes through it, such as setGuid in
		// updateStatusesInQueue, affect queued entries directly.
		return (ArrayList<StatusChange>) objects;
	}
}
