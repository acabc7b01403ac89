/*
 * Keeps a list of Download records in memory and in a database through DownloadsBusiness, and
 * links each record to a download-manager entry by its manager id and, once the start event
 * arrives, its batch id. init creates one shared instance that registers the receivers and loads
 * the saved records, and getInstance returns null until then. Callers enqueue guidebook and
 * lecture downloads, pause, resume or remove them, and ask counts and groupings, which are
 * answered from the list. The update*Event methods read intents carrying the DOWNLOAD_* extras,
 * update the matching record, save it and rebroadcast a DOWNLOAD_EVENT intent for the UI.
 * syncSystemManagerWithDatabase brings the records back in line with the rows the manager reports.
 */
package com.draratec.TGCviewer.accedoDev.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Query;
import com.novoda.downloadmanager.lib.Request;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.models.ManagedDownloadInfo;
import com.draratec.TGCviewer.accedoDev.utils.AESHelper;
import com.draratec.TGCviewer.accedoDev.utils.Error;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import draratec.com.framework.business.download.DownloadsBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.migration.MigrationLecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

public class DownloadManagerService {
	/**
	 * Extra keys for the DOWNLOAD_EVENT broadcasts this class sends and for the intents passed to
	 * the update*Event methods; DOWNLOAD_ITEM_ARRAY carries a parcelable list of Download records.
	 */
	public static final String DOWNLOAD_ITEM_ARRAY = "DOWNLOAD_ITEM_ARRAY";
	public static final String DOWNLOAD_UPDATE_PROGRESS = "DOWNLOAD_UPDATE_PROGRESS"; 
	public static final String DOWNLOAD_TOAST_TEXT = "DOWNLOAD_TOAST_TEXT"; 
	public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE"; 
	public static final String DOWNLOAD_UPDATE_PDF = "DOWNLOAD_UPDATE_PDF";
    public static final String DOWNLOAD_MANAGER_ID = "DOWNLOAD_MANAGER_ID";
	public static final String DOWNLOAD_BATCH_ID = "DOWNLOAD_BATCH_ID";
	public static final String DOWNLOAD_FILE_PATH = "DOWNLOAD_FILE_PATH";
	public static final String DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
	public static final String DOWNLOAD_REASON = "DOWNLOAD_REASON";
	public static final String DOWNLOAD_TOTAL_SIZE = "DOWNLOAD_TOTAL_SIZE";
	public static final String DOWNLOAD_DOWNLOADED_BYTES = "DOWNLOAD_DOWNLOADED_BYTES";
    
    /**
     * Stays null until init runs, so getInstance, and the static useWifiOnly that reads through
     * it, must only be used after init.
     */
    private static DownloadManagerService mInstance;
    /**
     * Creates the instance only on the first call; later calls are ignored even with another
     * context, so the first context is the one kept.
     */
    public static void init(Context context){
    	if(mInstance == null)
    		mInstance = new DownloadManagerService(context);
    }

    private DownloadManager mDownloadManager;
	/**
	 * Copy of every download record, filled from the database by loadAllItems; adds and removes
	 * here are paired with the same change through mDownloadsBusiness, and every id lookup scans
	 * this list in order.
	 */
	private List<Download> mItemsArray; 
    /**
     * Context given to init; useWifiOnly casts it to the application class to read the cellular
     * setting.
     */
    private Context mContext;
    private DownloadsBusiness mDownloadsBusiness;

    /**
     * Builds the library manager on the application object, registers the library's receiver and
     * this app's event receiver on the given context, then loads the saved records so lookups work
     * as soon as init returns.
     */
    private DownloadManagerService(Context context){
        mContext = context;
        mDownloadsBusiness = new DownloadsBusiness();

		mDownloadManager =  DownloadManagerBuilder.from(DraraTecApplication.getInstance())
				.build();

        // register for download events
        mDownloadManager.registerDownloadReceiver(context);
        DownloadEventReceiver.register(context);

    	loadAllItems();
    }
    
    public static DownloadManagerService getInstance(){
    	return mInstance;
    }
    
    public DownloadManager getDownloadManager(){
    	return mDownloadManager;
    }
    
    /**
     * Replaces the list with every stored record (null filter); on an exception it reports it,
     * returns false and leaves the previous list in place.
     */
    public boolean loadAllItems(){
		try {
			mItemsArray = mDownloadsBusiness.getDownloadList(null);
		} catch (Exception e) {
			Error.handleException("loadAllItems", e, this);
			return false;
		}
		
		return true;
    }
    
    /**
     * Starts from the manager ids of all non-migration records, removes each id whose record
     * appears among the manager's rows, and hands the ids left over, records the manager no longer
     * knows, to syncLocalToSystem for deletion. Rows with no record lose their file and their
     * manager entry. Any exception is reported and gives false.
     */
    public boolean syncSystemManagerWithDatabase(){
		try {
	    	//check items left from the system download manager
        	//first load all the downloads from the system manager
        	HashSet<Long> doneDownloads = new HashSet<Long>();
			int index = 0;
			while(index < mItemsArray.size()){
				Download item = mItemsArray.get(index);
				if(!item.getMigrationLecture())
					doneDownloads.add(item.getManagerId());
				
				index ++;
			}
	    			
	    	//get all the downloads currently in progress
        	Cursor cursor = mDownloadManager.query(new Query());
        	while(cursor.moveToNext()){
        		long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        		
        		long batchId = cursor.getLong(cursor.getColumnIndex("batch_id"));
        		
        		// Status comparisons below use the batch_status column, read by raw name, not the
        		// per-download status column.
        		int status = cursor.getInt(cursor.getColumnIndex("batch_status"));
        		String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        		int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        		long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_SO_FAR));
        		long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE)); 
                
        		long progress = (100 * downloaded)/totalSize;
        		
        		Download downloadInfo = getItemByManagerId(downloadId);
        		if(downloadInfo != null){
        			doneDownloads.remove(downloadInfo.getManagerId());
        			
        			// Only a changed status is acted on, so a row whose status matches the record
        			// causes no database write.
        			if(downloadInfo.getStatus() != status){
                		//update the item state
                		downloadInfo.setReason(reason);
                		
                		// Failed rows and rows with batch status 32 are removed from the manager
                		// and their record removed through removeItem; a successful row copies
                		// bytes, file path and full progress into the record. Any other changed
                		// status only updates the reason before saving.
                		switch(status){
                			case DownloadManager.STATUS_FAILED:
                			case 32:
                				mDownloadManager.removeDownloads(downloadId);
                				removeItem(downloadInfo);
                			    break;   
                			case DownloadManager.STATUS_SUCCESSFUL:
                				downloadInfo.setStatus(status);
                				downloadInfo.setTotalProgress(100);
                				downloadInfo.setDownloadedBytes(downloaded);
                				downloadInfo.setFileUri(fileUri);
        	    				break;
                		}
        				//update item on the database
        				updateDownload(downloadInfo);
        			}
        		}else{
        			//this download is gone!! check if the file actually exist
        			try{
	        			// The path comes from the manager row; exceptions are swallowed so one bad
	        			// path does not stop the loop over the remaining rows.
	        			File gone = new File(fileUri);
	        			if(gone.exists())
	        				gone.delete();
        			}catch(Exception e){
        				//file probably doesn't exists... forget about it
        			}
        			mDownloadManager.removeDownloads(downloadId);
        		} 
        	}
        	cursor.close();
        	
        	//check if there is any download managed locally but not on the android system
        	if(doneDownloads.size() > 0){
        		syncLocalToSystem(doneDownloads);
        	}
		} catch (Exception e) {
			Error.handleException("syncSystemManagerWithDatabase", e, this);
			return false;
		}
		
		return true;
    }
    
    /**
     * Deletes from the database and the list each record whose manager id is in the set; ids with
     * no record are skipped. Returns false only when an exception is reported.
     */
    public boolean syncLocalToSystem(HashSet<Long> doneDownloads){
    	try{
	    	//check if there is any download managed locally but not on the android system
	    	Iterator<Long> it = doneDownloads.iterator();
	    	while(it.hasNext()){
	    		Long managerId = it.next();
	    		
	    		Download downloadInfo = getItemByManagerId(managerId);
	    		if(downloadInfo != null){
	    			mDownloadsBusiness.deleteItem(downloadInfo);
	    			mItemsArray.remove(downloadInfo);
	    		}
	    	}
    	}catch(Exception e){
			Error.handleException("syncLocalToSystem", e, this);
			return false;
    	}
    	
    	return true;
    }

	/**
	 * Returns the existing record when one already has the guidebook's name as download id, so
	 * repeated calls do not queue a second download. Otherwise it adds a record only if the
	 * manager returns an id of 0 or more, and returns null when it does not.
	 */
	public Download downloadPDF(Course course){
		String downloadId = FileUtils.getGuidebookName(course);
		Download downloadObject = getItemById(downloadId);
		if(downloadObject != null)
			return downloadObject;

		long managerId = enqueueDownloadItem(course);
		if(managerId >= 0)
			downloadObject = dbAddNewItem(course, managerId);

		return downloadObject;
	}

	/**
	 * The start tracking event is sent on every call, before the check for an existing record.
	 */
	public Download downloadMedia(Lecture lecture, String courseTitle){
		//lecture has started downloading
		OmnitureTracking.getInstance().trackDownloadEvent(OmnitureEvents.DownloadEvent.START_LECTURE_DOWNLOAD, null, lecture);

		String downloadId = FileUtils.getLectureName(lecture);
		Download downloadObject = getItemById(downloadId);
		if(downloadObject != null)
			return downloadObject;

		// enqueueDownloadItem returns -1 when the encrypted file name cannot be built; then no
		// record is added and null is returned, so callers must handle null.
		long managerId = enqueueDownloadItem(lecture);
		if(managerId >= 0)
			downloadObject = dbAddNewItem(lecture, managerId, courseTitle);

		return downloadObject;
	}

	/**
	 * Requests the course's guidebook URL into the internal files dir under Downloads at the path
	 * from FileUtils. Metered networks are blocked when cellular use is off, roaming is always
	 * blocked, resume is always attempted, and the manager's id is returned.
	 */
	private Long enqueueDownloadItem(Course course){
		//queue the item to be downloaded
		String localPath = FileUtils.getGuideBookDownloadPath(course);
		Uri uri = Uri.parse(course.getGuidebookURL()); 

		boolean wifiOnly = useWifiOnly();
		Request request = new Request(uri);

		if(wifiOnly)
			//lockdown the download over cellular if the download over cellular option is off
			request.setAllowedOverMetered(false);
 
		request.setTitle(course.getTitle());
		request.setDestinationInInternalFilesDir(Environment.DIRECTORY_DOWNLOADS,localPath);
		request.setNotificationVisibility(2);
		request.setAllowedOverRoaming(false);
		request.alwaysAttemptResume();

		long managerId = mDownloadManager.enqueue(request);

		return managerId;
	}

	/**
	 * Saves the lecture either internally at a path from Tools or in the SD card folder under a
	 * name made by AES-encrypting the lecture name with the file name seed and hex-encoding the
	 * result. updateDownloadProgress reverses that encoding to find a record from a file path, so
	 * both places must use the same seed and encoding.
	 */
	private Long enqueueDownloadItem(Lecture lecture){
		//queue the item to be downloaded
		Uri uri = Uri.parse(Tools.getMediaUrl(lecture));
		boolean wifiOnly =  useWifiOnly();
		boolean useSDCard = DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage();
		Request request = new Request(uri);

		//init the encryption key for this 
		String key = DraraTecApplication.getInstance().getAppStateInfo().getFileNameSeed();
		
		if(!useSDCard){
			String localPath = Tools.getLectureLocalDownloadPath(lecture, key);
			request.setDestinationInInternalFilesDir(Environment.DIRECTORY_DOWNLOADS,localPath);
		}
		else{
			String fileName = FileUtils.getLectureName(lecture);
			
			String encrypted;
			try {
				encrypted = StringUtil.toHexString(AESHelper.encrypt(key, fileName));
			} catch (Exception e) {
				// -1 marks failure to downloadMedia, which then adds no record.
				return -1L;
			}
			String path = DraraTecApplication.getInstance().getSDCardDirectory() ;
			request.setDestinationInExternalPublicDir(new File(path), encrypted);
		}
		
		// With cellular off, the lecture request also restricts allowed network types, while the
		// guidebook request only blocks metered use.
		if(wifiOnly){
			//lockdown the allowed network to be only WiFi
			request.setAllowedNetworkTypes(2);
			request.setAllowedOverMetered(false);
		}

		// Html.fromHtml with a flags argument exists from API 24; older devices use the
		// single-argument form. Either way markup in the title becomes styled text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
			request.setTitle(Html.fromHtml(lecture.getTitle(), Html.FROM_HTML_MODE_LEGACY));
		} else {
			request.setTitle(Html.fromHtml(lecture.getTitle()));
		}

		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(0);
		request.alwaysAttemptResume();
		
		long managerId = mDownloadManager.enqueue(request);

		return managerId;
	}

	/**
	 * Saves a guidebook record with status running, batch id -1 until the start event supplies
	 * one, and lecture id -1, the value the rest of the class checks to tell a guidebook from a
	 * lecture.
	 */
	private Download dbAddNewItem(Course course, long managerId){
		String downloadId = FileUtils.getGuidebookName(course);
		Download downloadObject = new Download();
		downloadObject.setDownloadId(downloadId);
		downloadObject.setBatchId(-1l);
		downloadObject.setManagerId(managerId);

		downloadObject.setStatus(DownloadManager.STATUS_RUNNING);
		downloadObject.setUrl(course.getGuidebookURL());
		downloadObject.setTotalProgress(0);
		downloadObject.setDownloadedBytes(0l);
		downloadObject.setLectureProgress(0);
		downloadObject.setCourseTitle(course.getTitle());
		downloadObject.setStartDate(StringUtil.getDateTimeStamp());
		downloadObject.setCourseId(course.getCourseID());
		downloadObject.setMediaType(course.getMediaType());
		downloadObject.setSaveInSDCard(false);
		downloadObject.setLectureId(-1);
		downloadObject.setNumber(0);

		// Written to the database first and then appended to the list, so id lookups find it at
		// once.
		mDownloadsBusiness.addUpdateItem(downloadObject);
		mItemsArray.add(downloadObject);

		return downloadObject;
	}

	/**
	 * Stores whether the file goes to the SD card, read from the same setting the enqueue used, so
	 * removeSDCardInProgress can find these downloads later. Title, size, duration, progress and
	 * number are copied so getLectureFromDownloadObject can rebuild a Lecture for tracking.
	 */
	private Download dbAddNewItem(Lecture lecture, long managerId, String courseTitle){
		Uri uri = Uri.parse(Tools.getMediaUrl(lecture));
		boolean useSDCard = DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage();
		String downloadId = FileUtils.getLectureName(lecture);
		Download downloadObject = new Download();
		downloadObject.setDownloadId(downloadId);
		downloadObject.setBatchId(-1l);
		downloadObject.setManagerId(managerId);
		downloadObject.setStatus(DownloadManager.STATUS_RUNNING);
		downloadObject.setUrl(uri.toString());
		downloadObject.setTotalProgress(0);
		downloadObject.setDownloadedBytes(0l);
		downloadObject.setCourseTitle(courseTitle);
		downloadObject.setLectureTitle(lecture.getTitle());
		downloadObject.setStartDate(StringUtil.getDateTimeStamp());
		downloadObject.setCourseId(lecture.getCourseId());
		downloadObject.setLectureSize(lecture.getSize());
		downloadObject.setMediaType(lecture.getMediaType());
		downloadObject.setSaveInSDCard(useSDCard);
		downloadObject.setLectureId(lecture.getLectureId());
		downloadObject.setLectureProgress(lecture.getProgress());
		downloadObject.setLectureDuration(lecture.getDuration());
		downloadObject.setNumber(lecture.getNumber());

		mDownloadsBusiness.addUpdateItem(downloadObject);
		mItemsArray.add(downloadObject);

		return downloadObject;
	}

	/**
	 * Adds a record for a file already on disk, using the lecture naming when the lecture id is
	 * not -1 and the guidebook naming when it is, and returns the existing record if that id is
	 * taken. The record is successful at 100 percent with size and path set, manager id 0 and the
	 * migration flag, so sync skips it and removeItem deletes its file directly.
	 */
	public Download dbAddNewMigrationItem(MigrationLecture dbLecture){
		String downloadId = (dbLecture.getLectureId().intValue() != -1)?
				FileUtils.getLectureName(dbLecture.getCourseId(), String.valueOf(dbLecture.getLectureId()), dbLecture.getMediaType()) :
					FileUtils.getGuidebookName(dbLecture.getCourseId(), dbLecture.getMediaType());
		
		Download downloadObject = getItemById(downloadId);
		if(downloadObject != null)
			return downloadObject;
		
		downloadObject = new Download();
		downloadObject.setDownloadId(downloadId);
		downloadObject.setBatchId(-1l);
		downloadObject.setManagerId(0l);

		downloadObject.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		downloadObject.setUrl("");
		downloadObject.setCourseTitle(dbLecture.getCourseTitle());
		downloadObject.setLectureTitle(dbLecture.getLectureTitle());
		downloadObject.setStartDate(StringUtil.getDateTimeStamp());
		// Integer.parseInt throws NumberFormatException for a course id that is not a number, and
		// nothing here catches it.
		downloadObject.setCourseId(Integer.parseInt(dbLecture.getCourseId()));
		downloadObject.setLectureSize(dbLecture.getFileSize().doubleValue());
		downloadObject.setMediaType(dbLecture.getMediaType());
		downloadObject.setSaveInSDCard(dbLecture.getInSDCard());
		downloadObject.setLectureId(dbLecture.getLectureId());
		downloadObject.setLectureProgress(dbLecture.getLectureProgress());
		downloadObject.setLectureDuration(dbLecture.getLectureDuration());
		downloadObject.setNumber(dbLecture.getNumber());
		
		downloadObject.setDownloadedBytes(dbLecture.getFileSize());
		downloadObject.setTotalSize(dbLecture.getFileSize());
		downloadObject.setTotalProgress(100);
		downloadObject.setFileUri(dbLecture.getDstFilePath());
		downloadObject.setMigrationLecture(true);

		mDownloadsBusiness.addUpdateItem(downloadObject);
		mItemsArray.add(downloadObject);

		return downloadObject;
	}

	/**
	 * Builds the same id as dbAddNewMigrationItem and deletes that record from the database and
	 * the list, leaving the file on disk; false when no record has that id.
	 */
	public boolean dbRemoveMigrationItem(MigrationLecture dbLecture){
		String downloadId = (dbLecture.getLectureId().intValue() != -1)?
				FileUtils.getLectureName(dbLecture.getCourseId(), String.valueOf(dbLecture.getLectureId()), dbLecture.getMediaType()) :
					FileUtils.getGuidebookName(dbLecture.getCourseId(), dbLecture.getMediaType());
		
		Download downloadObject = getItemById(downloadId);
		if(downloadObject == null)
			return false;

		mDownloadsBusiness.deleteItem(downloadObject);
		mItemsArray.remove(downloadObject);
		
		return true;
	}
    
	/**
	 * Writes the record to the database and returns what DownloadsBusiness returns; the list is
	 * not touched.
	 */
	public Download updateDownload(Download item){
		return mDownloadsBusiness.updateItem(item);
	}
    
	/**
	 * Deletes the files under the internal Downloads/GuideBook and Downloads/Lectures folders and
	 * in the SD card folder when one is set. It then removes every record through removeItem,
	 * which also drops manager entries and sends delete tracking events, and finally clears the
	 * database table.
	 */
	public void clearDownloads(){
		//get both internal and external paths
		String internalPath = FileUtils.getLocalAbsolutePath(mContext);
		String guideBookInternalPath = internalPath + "/" + Environment.DIRECTORY_DOWNLOADS + "/GuideBook";
		String lecturesInternalPath = internalPath + "/" + Environment.DIRECTORY_DOWNLOADS + "/Lectures";

		String sdCardDownloadPath = DraraTecApplication.getInstance().getSDCardDirectory();
		
		//remove all files system downloads
		FileUtils.clearFolderFiles(guideBookInternalPath);
		FileUtils.clearFolderFiles(lecturesInternalPath);
		if(!StringUtil.stringIsNullOrEmpty(sdCardDownloadPath))
			FileUtils.clearFolderFiles(sdCardDownloadPath);
		
		// Always takes index 0 because removeItem drops the item from the list, so the loop ends
		// once the list is empty.
		while(mItemsArray.size() > 0){
			Download downloadItem = mItemsArray.get(0);
			removeItem(downloadItem);
		}
		
		//remove all items from the database
		mDownloadsBusiness.clearDownloads();
	}

    /**
     * Looks up the record by the given item's download id. For lectures it first tracks a pause
     * with the current size, then marks the record paused, saves it and pauses the manager batch
     * only if the start event has set a batch id; a record still at -1 is only marked paused.
     * False when no record matches.
     */
    public boolean pauseDownload(Download item){
		boolean result = false;
		Download downloadObject = getItemById(item.getDownloadId());
		if(downloadObject != null){
			if(item.getLectureId() != -1){
				HashMap<String, Object> data = new HashMap<>();
				data.put("currentDownloadedSize", getCurrentDownloadedSize(item));
				OmnitureTracking.getInstance().trackDownloadEvent(
						OmnitureEvents.DownloadEvent.PAUSE_DOWNLOADED_LECTURE,
						data,
						getLectureFromDownloadObject(item)
				);
			}

			downloadObject.setStatus(DownloadManager.STATUS_PAUSED);
			updateDownload(downloadObject);
            
            //Now pause the download on the android system and keep the data
            if(downloadObject.getBatchId() != -1l)
                mDownloadManager.pauseBatch(downloadObject.getBatchId());

            result = true;
		}
		
		return result;
    }

	/**
	 * Applies the pauseDownload steps to every record whose status is running, tracking after the
	 * state change; records in any other state are left alone. Returns true if at least one was
	 * paused.
	 */
	public boolean pauseAllDownload(){
		OmnitureTracking.getInstance().trackDownloadEvent(OmnitureEvents.DownloadEvent.PAUSE_ALL_DOWNLOADS, null, null);

		boolean result = false;
		int index = 0;
		while(index < mItemsArray.size()) {
			Download downloadObject = mItemsArray.get(index);
			if (downloadObject.getStatus() == DownloadManager.STATUS_RUNNING){
				downloadObject.setStatus(DownloadManager.STATUS_PAUSED);
				updateDownload(downloadObject);

				result = true;

				//Now pause the download from the android system
				if (downloadObject.getBatchId() != -1l)
					mDownloadManager.pauseBatch(downloadObject.getBatchId());

				if (downloadObject.getLectureId() != -1) {
					HashMap<String, Object> data = new HashMap<>();
					data.put("currentDownloadedSize", getCurrentDownloadedSize(downloadObject));
					OmnitureTracking.getInstance().trackDownloadEvent(
							OmnitureEvents.DownloadEvent.PAUSE_DOWNLOADED_LECTURE,
							data,
							getLectureFromDownloadObject(downloadObject)
					);
				}
			}
			
			index ++;
		}

		return result;
	}

	/**
	 * Rebuilds a Lecture from the fields stored on the record so tracking calls need no lecture
	 * lookup.
	 */
	public Lecture getLectureFromDownloadObject(Download downloadObject){
		Lecture lecture = new Lecture();
		lecture.setLectureId(downloadObject.getLectureId());
		lecture.setTitle(downloadObject.getLectureTitle());
		lecture.setCourseId(downloadObject.getCourseId());
		lecture.setProgress(downloadObject.getLectureProgress());
		lecture.setSize(downloadObject.getLectureSize());
		lecture.setDuration(downloadObject.getLectureDuration());
		lecture.setMediaType(downloadObject.getMediaType());
		return lecture;
	}

	/**
	 * Queries the manager by batch id and returns bytes so far in megabytes of one million bytes,
	 * rounded down to one decimal: 12,345,678 bytes gives 12.345678, times 10 is 123.45678,
	 * floored to 123, so 12.3. Returns 0.0 when no row matches or on any exception.
	 */
	public double getCurrentDownloadedSize(Download download){
		// Set the correct size for the current download
		try {
			Query query = new Query();
			query.setFilterByBatchId(download.getBatchId());

			Cursor cursor = mDownloadManager.query(query);

			// it shouldn't be empty, but just in case
			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0.0;
			}

			long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_SO_FAR));

			cursor.close();

			return ((Math.floor(((double)downloaded / 1000000) * 10)) / 10);
		} catch (Exception ex) {
			Error.handleException("getCurrentDownloadedSize", ex, this);
			return 0.0;
		}

	}
    
    /**
     * Mirror of pauseDownload: marks the record running, saves, resumes the batch when a batch id
     * is set, then sends the resume tracking event for lectures after the state change. False when
     * no record matches.
     */
    public boolean resumeDownload(Download item){
		boolean result = false;
		Download downloadObject = getItemById(item.getDownloadId());
		if(downloadObject != null) {
			downloadObject.setStatus(DownloadManager.STATUS_RUNNING);
			updateDownload(downloadObject);

			//Now resume the download on the android system
			if (downloadObject.getBatchId() != -1l)
				mDownloadManager.resumeBatch(downloadObject.getBatchId());

			if (item.getLectureId() != -1) {
				HashMap<String, Object> data = new HashMap<>();
				data.put("currentDownloadedSize", getCurrentDownloadedSize(item));
				OmnitureTracking.getInstance().trackDownloadEvent(
						OmnitureEvents.DownloadEvent.RESUME_DOWNLOADED_LECTURE,
						data,
						getLectureFromDownloadObject(item)
				);
			}

			result = true;
	    }
		
		return result;
    }


	/**
	 * Resumes every record whose status is paused in the same steps; true if any was resumed.
	 */
	public boolean resumeAllDownload() {
		OmnitureTracking.getInstance().trackDownloadEvent(OmnitureEvents.DownloadEvent.RESUME_ALL_DOWNLOADS, null, null);

		boolean result = false;
		int index = 0;
		while( index < mItemsArray.size()) {
			Download downloadObject = mItemsArray.get(index);
			if(downloadObject.getStatus() == DownloadManager.STATUS_PAUSED){
				downloadObject.setStatus(DownloadManager.STATUS_RUNNING);
				updateDownload(downloadObject);


				result = true;
				//Now resume the download on the android system
				if (downloadObject.getBatchId() != -1l)
					mDownloadManager.resumeBatch(downloadObject.getBatchId());

				if (downloadObject.getLectureId() != -1) {
					HashMap<String, Object> data = new HashMap<>();
					data.put("currentDownloadedSize", getCurrentDownloadedSize(downloadObject));
					OmnitureTracking.getInstance().trackDownloadEvent(
							OmnitureEvents.DownloadEvent.RESUME_DOWNLOADED_LECTURE,
							data,
							getLectureFromDownloadObject(downloadObject)
					);
				}

			}

			index ++;
		}


		return result;
	}
    
    /**
     * Maps download id to record for the course and media type, compared without case, including
     * guidebooks and records in any status; a repeated id keeps the later record.
     */
    public Hashtable<String, Download> getLectureItemList(int courseId, String mediaType){
    	Hashtable<String, Download> lecturesList = new Hashtable<String, Download>();
    	List<Download> availableList = getListByCourse(courseId, mediaType);
    	int index = 0;
    	while(index < availableList.size()){
    		Download download = availableList.get(index); 
    		lecturesList.put(download.getDownloadId(), availableList.get(index));
    		index ++;
    	}
    	return lecturesList;
    }
    
	/**
	 * Counts finished downloads of the course and media type, guidebooks included, comparing media
	 * type without case. getLectureDownloadedCount adds lectureId >= 0 to count lectures only.
	 */
	public int getAllDownloadedCount(int courseId, String mediaType){
    	int totalRecords = 0;
    	int index = 0;
    	while(index < mItemsArray.size()){
    		Download download = mItemsArray.get(index);
    		if(download.getCourseId() == courseId && download.getMediaType().toLowerCase().equals(mediaType.toLowerCase()) && download.getStatus().equals(DownloadManager.STATUS_SUCCESSFUL))
    			totalRecords ++;

    		index ++;
    	}
    	
    	return totalRecords;
    }

	/**
	 * getGroupDownloadInfo stores this count in the lecture id field of its summary record.
	 */
	public int getLectureDownloadedCount(int courseId, String mediaType){
    	int totalRecords = 0;
    	int index = 0;
    	while(index < mItemsArray.size()){
    		Download download = mItemsArray.get(index);
    		if(download.getCourseId() == courseId && download.getMediaType().toLowerCase().equals(mediaType.toLowerCase())){
    			if(download.getLectureId() >= 0 && download.getStatus().equals(DownloadManager.STATUS_SUCCESSFUL))
    				totalRecords ++;
    		}
    		index ++;
    	}
    	
    	return totalRecords;
    }
    
    /**
     * Returns the list itself, so changes a caller makes alter this class's state without reaching
     * the database.
     */
    public List<Download> getDownloadsList(){
    	return mItemsArray;
    }
    
    public Download getDownloadById(String downloadId){
    	return getItemById(downloadId);
    }
    
	/**
	 * Returns the batch status of the manager row with this id, or 0 when there is no such row.
	 */
	public int getCurrentStatusOnDownloadManager(long id){
        Query query = new Query();
		query.setFilterById(id);
        Cursor cursor = mDownloadManager.query(query);

		// it shouldn't be empty, but just in case
		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		
		int status = cursor.getInt(cursor.getColumnIndex("batch_status"));
		cursor.close();
		return status;
	}
	
	/**
	 * Removes a record everywhere. Non-migration records lose their manager entry and file through
	 * removeSystemDownload, and migration records have the file at their stored path deleted
	 * directly. The database row and list entry are then removed, and lectures send a delete
	 * tracking event. Returns true whenever it reaches the end, even if the file or manager step
	 * failed.
	 */
	public boolean removeItem(Download item){
		//remove from the system downloads
		if(!item.getMigrationLecture())
			removeSystemDownload(item.getManagerId());
		else{
			//this is an item from the migration. Removed file if it exists
			try{
        			File gone = new File(item.getFileUri());
        			if(gone.exists())
        				gone.delete();
			}catch(Exception e){
				//file doesn't exist at this path
			}
		}
		
		//remove the item from the database
		mDownloadsBusiness.deleteItem(item);
		
		//remove item from the memory
		mItemsArray.remove(item);

		if (item.getLectureId() != -1) {
			OmnitureTracking.getInstance().trackDownloadEvent(
					OmnitureEvents.DownloadEvent.DELETE_DOWNLOADED_LECTURE,
					null,
					getLectureFromDownloadObject(item)
			);
		}
		
		return true;
	}
	
	/**
	 * Finds the record by manager id and removes it; false when none matches.
	 */
	public boolean removeItem(long id){
		//get the item by id
        Download downloadObj = getItemByManagerId(id);
		if(downloadObj != null)
			return removeItem(downloadObj);
		
		return false;
	}
	
	/**
	 * Finds the record by download id and removes it; false when none matches.
	 */
	public boolean removeItem(String dbId){
		Download downloadObj = getItemById(dbId);
		if(downloadObj != null)
			return removeItem(downloadObj);
		return false;
	}
	
	/**
	 * Removes the manager entry, then queries the same id for its local file name and deletes that
	 * file; -1 counts as no entry. Returns false when the query finds no row or an exception is
	 * reported, and the file is only deleted after a row is found.
	 */
	public boolean removeSystemDownload(long downloadId){
        if(downloadId == -1)
            return false;
        
        String localPath = "";
		try {
            //remove the system download from the system
            mDownloadManager.removeDownloads(downloadId);
            
            //remove the file from the local storage as well
            Query query = new Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);

    		if (!cursor.moveToFirst()) {
    			cursor.close();
                return false;
    		}
    		
            localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            cursor.close();
        } catch (Exception e) {
			Error.handleException("removeSystemDownload", e, this);
			return false;
		}
        
		try{
			//lets get rid of the file then
			File file = new File(localPath);
			if(file.exists())
				file.delete();
		}catch(Exception fileException){
			//file won't be found. Do nothing
		}
		
		return true;
	}
	
	/**
	 * Removes every running record stored on the SD card, walking from the end so removals do not
	 * shift the items still to be visited. Only the first removed record gets a summary entry
	 * (course, media type, lecture id), because updates is empty only before that first add. The
	 * broadcast asks the UI to refresh progress, and the method returns false in every case.
	 */
	public boolean removeSDCardInProgress(Context context){
		ArrayList<Download> updates = new ArrayList<Download>();
		int index = mItemsArray.size() - 1;
		while(index >= 0){
			Download dbDownload = mItemsArray.get(index);
			if(dbDownload.getStatus() == DownloadManager.STATUS_RUNNING &&
					dbDownload.getSaveInSDCard()){
				int previousSize = updates.size();
				removeItem(dbDownload);
				
				//update the UI saved items if there was no object saved
				if(previousSize == 0){
					Download simpleInfo = new Download();
					simpleInfo.setCourseId(dbDownload.getCourseId());
					simpleInfo.setMediaType(dbDownload.getMediaType());
					simpleInfo.setLectureId(dbDownload.getLectureId());
					updates.add(simpleInfo);
				}
			}
			
			index --;
		}
		
		if(updates.size() > 0){
			//send an update to the UI to clean the progress bar
			Intent i = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
            i.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, updates);
            i.putExtra(DOWNLOAD_UPDATE_PROGRESS, true);
			context.sendBroadcast(i);
		}
		
		return false;
	}

	/**
	 * Linear search on download id, returning null for a null id or no match; dbItem is reset
	 * after each miss so a loop that finishes yields null.
	 */
	private Download getItemById(String dbUniqueId){
        if(dbUniqueId == null)
            return null;
        
		Download dbItem = null;
		int index = 0;
		while(index < mItemsArray.size()){
			dbItem = mItemsArray.get(index);
			if(dbItem.getDownloadId().equals(dbUniqueId))
				break;
			
			dbItem = null;
			
			index ++;
		}

		return dbItem; 
	}
	
	/**
	 * Reads records from the database, not the list, keeps only lectures and walks them from last
	 * to first. The first time a course id is met, a header entry with course id and media type
	 * goes in before that item. Later items of that course are appended wherever they fall, and
	 * courses are keyed by id alone, so one course in two media types gets one header.
	 */
	public List<ManagedDownloadInfo> getGroupedLectures(){
    	Set<Integer> courseIds = new HashSet<Integer>();
    	List<ManagedDownloadInfo> groupedLectures = new ArrayList<ManagedDownloadInfo>();
    	List<Download> lecturesInProgress = mDownloadsBusiness.getItemsList(null);

    	//group all lectures under their specific course
    	int index = lecturesInProgress.size() - 1;
    	while(index >= 0){
    		Download lInfo = lecturesInProgress.get(index);
    		if(lInfo.getLectureId() != -1){
    			//save this item and add the grouping item before if necessary
				if(!courseIds.contains(lInfo.getCourseId())){
					courseIds.add(lInfo.getCourseId());
					groupedLectures.add(new ManagedDownloadInfo(true, lInfo.getDownloadId(), lInfo.getCourseId(), lInfo.getMediaType()));
					groupedLectures.add(new ManagedDownloadInfo(false, lInfo.getDownloadId(), lInfo.getManagerId(), lInfo.getStatus()));
				}else
					//just add the item
        			groupedLectures.add(new ManagedDownloadInfo(false, lInfo.getDownloadId(), lInfo.getManagerId(), lInfo.getStatus()));
    		}
    		
    		index --;
    	}

    	return groupedLectures;
	}

	/**
	 * Sums downloaded bytes over the lectures of the course and media type into total size, takes
	 * media type and title from the last match, and sets lecture id to the finished-lecture count.
	 * Two lectures with 300 and 500 bytes, one finished, give size 800 and lecture id 1. With no
	 * match, title and media type stay unset and size is 0.
	 */
	public Download getGroupDownloadInfo(int courseId, String mediaType){
		int index = 0;
		Query query = new Query();
		Download groupInfo = new Download();
		long totalDownloaded = 0;
		while(index < mItemsArray.size()){
    		Download downloadObject = mItemsArray.get(index);
    		if(downloadObject.getCourseId() == courseId &&
    				downloadObject.getMediaType().toLowerCase().equals(mediaType.toLowerCase()) &&
    				downloadObject.getLectureId() != -1){
        		groupInfo.setMediaType(downloadObject.getMediaType());
        		groupInfo.setCourseTitle(downloadObject.getCourseTitle());
    			totalDownloaded += downloadObject.getDownloadedBytes();
			}
    		
    		index ++;
    	}
		groupInfo.setTotalSize(totalDownloaded);
		groupInfo.setLectureId(getLectureDownloadedCount(courseId, mediaType));
		return groupInfo;
	}

	/**
	 * Returns the first record whose manager id equals the argument, or null. All migration
	 * records hold manager id 0, and the update*Event methods default a missing manager id extra
	 * to 0, so a lookup for 0 returns the first migration record.
	 */
	public Download getItemByManagerId(Long managerId) {
		int index = 0;
		Download downloadObject = null;
		while(index < mItemsArray.size()){
    		downloadObject = mItemsArray.get(index);
    		// The null check comes first because equals on a null manager id would throw.
    		if(downloadObject.getManagerId() != null && downloadObject.getManagerId().equals(managerId))
    			return downloadObject;
    		
    		downloadObject = null;
    		index ++;
    	}
		
		return downloadObject;
	}
	
	/**
	 * Same search on batch id; records whose start event has not arrived hold -1.
	 */
	private Download getItemByBatchId(Long batchId) {
		int index = 0;
		Download downloadObject = null;
		while(index < mItemsArray.size()){
    		downloadObject = mItemsArray.get(index);
    		if(downloadObject.getBatchId() != null && downloadObject.getBatchId().equals(batchId))
    			return downloadObject;
    		
    		downloadObject = null;
    		index ++;
    	}
		
		return downloadObject;
	}
	
	/**
	 * Filters the list by course id and case-insensitive media type, keeping list order.
	 */
	private List<Download> getListByCourse(int courseId, String mediaType) {
		List<Download> result = new ArrayList<Download>(); 
    	
    	int index = 0;
    	while(index < mItemsArray.size()){
    		Download download = mItemsArray.get(index);
    		if(download.getCourseId() == courseId && download.getMediaType().toLowerCase().equals(mediaType.toLowerCase()))
    			result.add(download);
    		
    		index ++;
    	}
		
		return result;
	}

	/**
	 * Counts the course's records of that media type that are running or paused; all other states
	 * add 0.
	 */
	public int getInProgressByCourse(int courseId, String mediaType) {
    	int totalRecords = 0;
    	
    	int index = 0;
    	while(index < mItemsArray.size()){
    		Download download = mItemsArray.get(index);
    		if(download.getCourseId() == courseId && download.getMediaType().toLowerCase().equals(mediaType.toLowerCase()))
    			totalRecords += (download.getStatus() == DownloadManager.STATUS_RUNNING || download.getStatus() == DownloadManager.STATUS_PAUSED)?
    					1 : 0;
    		
    		index ++;
    	}
    	
    	return totalRecords;
	}

	// 1: a download is running, 2: a tracked download is pending, 0: nothing in progress
	public int isDownloading(){
		int result = 0;
		Cursor cursor = mDownloadManager.query(new Query());
		// A row whose per-download status is running ends the scan with 1. A pending row counts
		// only with a positive batch id whose record is marked running, and the OR keeps any
		// single such hit so the result after the loop is 2.
		while(cursor.moveToNext()){
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int batchStatus = cursor.getInt(cursor.getColumnIndex("batch_status"));
			long batchId = cursor.getLong(cursor.getColumnIndex("batch_id"));
			if(status == DownloadManager.STATUS_RUNNING) {
				cursor.close();
				return 1;
			}else if(status == DownloadManager.STATUS_PENDING && batchId > 0){
				Download dbLecture = getItemByBatchId(batchId);
				result |= (dbLecture != null && dbLecture.getStatus() == DownloadManager.STATUS_RUNNING)? 1 : 0;
			}
		}
		cursor.close();
		
		return result != 0 ? 2 : 0;
	}

	/**
	 * Returns the manager's local file name for this id, or an empty string when there is no row.
	 */
	public String getDownloadLocalFilePath(long downloadId){
        Query query = new Query();
		query.setFilterById(downloadId);
        Cursor cursor = mDownloadManager.query(query);
        
		if (!cursor.moveToFirst()) {
			cursor.close();
	       return "";
		}
		
		String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
		cursor.close();
		return localPath;
	}

	/**
	 * Static, but it reads the singleton's context. init must have run with the DraraTecApplication
	 * object as context, or the cast fails.
	 */
	public static boolean useWifiOnly(){
		// The inverse of the cellular-data setting, so true means downloads must stay off metered
		// networks.
		return !(((DraraTecApplication)DownloadManagerService.getInstance().mContext).getAppStateInfo().getUseCellularData());
	}
	
	/**
	 * Finds the record by manager id and saves the batch id, reason and total size from the
	 * intent. Pause and resume only reach the manager once this batch id is set. Guidebooks, with
	 * lecture id below 0, stop after saving, and lectures get a progress broadcast carrying the
	 * record.
	 */
	public void updateDownloadStartEvent(Context context, Intent intent){
		String localPath = intent.getStringExtra(DownloadManagerService.DOWNLOAD_FILE_PATH);
		long downloadId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_MANAGER_ID, 0);
		long batchId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_BATCH_ID, 0);
		int status = intent.getIntExtra(DownloadManagerService.DOWNLOAD_STATUS, 0);
		int reason = intent.getIntExtra(DownloadManagerService.DOWNLOAD_REASON, 0);
		long totalSize = intent.getLongExtra(DownloadManagerService.DOWNLOAD_TOTAL_SIZE, 0);
		
		Download downloadInfo = getItemByManagerId(downloadId);
		
		if(downloadInfo == null)
			return;
		
		downloadInfo.setBatchId(batchId);
		downloadInfo.setReason(reason);
		downloadInfo.setTotalSize(totalSize);
		updateDownload(downloadInfo);
		
		if(downloadInfo.getLectureId() < 0)
			return;
		
        ArrayList<Download> stateUpdates = new ArrayList<Download>();
        stateUpdates.add(downloadInfo);
        
    	Intent updateIntent = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
        updateIntent.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, stateUpdates);
        updateIntent.putExtra(DOWNLOAD_UPDATE_PROGRESS, true);
		context.sendBroadcast(updateIntent);
	}
	
	/**
	 * Copies status, reason, byte count, path and end time from the intent, sets progress to 100,
	 * tracks completion for lectures, saves, then broadcasts with DOWNLOAD_COMPLETE and with
	 * DOWNLOAD_UPDATE_PDF true for guidebooks. The status is whatever the intent carries.
	 */
	public void updateDownloadCompleteEvent(Context context, Intent intent){
		String localPath = intent.getStringExtra(DownloadManagerService.DOWNLOAD_FILE_PATH);
		long downloadId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_MANAGER_ID, 0);
		long batchId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_BATCH_ID, 0);
		int status = intent.getIntExtra(DownloadManagerService.DOWNLOAD_STATUS, 0);
		int reason = intent.getIntExtra(DownloadManagerService.DOWNLOAD_REASON, 0);
		long downloadedSize = intent.getLongExtra(DownloadManagerService.DOWNLOAD_DOWNLOADED_BYTES, 0);
		
		Download downloadInfo = getItemByManagerId(downloadId);
		
		if(downloadInfo == null)
			return;

		downloadInfo.setStatus(status);
		downloadInfo.setReason(reason);
		downloadInfo.setDownloadedBytes(downloadedSize);
		downloadInfo.setTotalProgress(100);
		downloadInfo.setFileUri(localPath);
		downloadInfo.setEndDate(Calendar.getInstance().getTimeInMillis());
		
        ArrayList<Download> stateUpdates = new ArrayList<Download>();
        stateUpdates.add(downloadInfo);
        
    	Intent updateIntent = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
        updateIntent.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, stateUpdates);
        updateIntent.putExtra(DOWNLOAD_UPDATE_PDF, downloadInfo.getLectureId() < 0);
        updateIntent.putExtra(DOWNLOAD_COMPLETE, true);

		//lecture has completed downloading
		if (downloadInfo.getLectureId() != -1) {
			OmnitureTracking.getInstance().trackDownloadEvent(OmnitureEvents.DownloadEvent.DOWNLOAD_LECTURE_COMPLETE, null, getLectureFromDownloadObject(downloadInfo));
		}
		updateDownload(downloadInfo);

		context.sendBroadcast(updateIntent);
	}
	
	/**
	 * Builds a summary copy of course, media type and lecture id before removeItem deletes the
	 * record everywhere, so the broadcast still tells the UI which entry to clear.
	 */
	public void updateDownloadFailedEvent(Context context, Intent intent){
		long downloadId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_MANAGER_ID, 0);
		int reason = intent.getIntExtra(DownloadManagerService.DOWNLOAD_REASON, 0);
		
		Download downloadInfo = getItemByManagerId(downloadId);
		
		if(downloadInfo == null)
			return;

		Log.e("----------------------", " ------------------------------");
		Log.e("DownloadManagerService", " updateDownloadFailedEvent");
		
        ArrayList<Download> stateUpdates = new ArrayList<Download>();
        Download simpleInfo = new Download();
        simpleInfo.setCourseId(downloadInfo.getCourseId());
        simpleInfo.setMediaType(downloadInfo.getMediaType());
        simpleInfo.setLectureId(downloadInfo.getLectureId());
        stateUpdates.add(simpleInfo);
        
        removeItem(downloadInfo);

    	Intent updateIntent = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
        updateIntent.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, stateUpdates);
        updateIntent.putExtra(DOWNLOAD_UPDATE_PROGRESS, true);
		context.sendBroadcast(updateIntent);
	}
	
	/**
	 * Saves the new reason, then makes the manager follow the record. A running record whose batch
	 * is reported paused is resumed, and a paused record whose batch is reported running is
	 * paused. A broadcast with the reported status goes out for running or paused records, or for
	 * a pending report on a record with a positive batch id; otherwise nothing is sent.
	 */
	public void updateDownloadStateEvent(Context context, Intent intent){
		long downloadId = intent.getLongExtra(DownloadManagerService.DOWNLOAD_MANAGER_ID, 0);
		int status = intent.getIntExtra(DownloadManagerService.DOWNLOAD_STATUS, 0);
		int reason = intent.getIntExtra(DownloadManagerService.DOWNLOAD_REASON, 0);
		
		Download downloadInfo = getItemByManagerId(downloadId);
		
		if(downloadInfo == null)
			return;

		downloadInfo.setReason(reason);
		
		updateDownload(downloadInfo);
		
		Log.e("----------------------", " ------------------------------");
		Log.e("DownloadManagerService", " updateDownloadRunningEvent");
		
        ArrayList<Download> stateUpdates = new ArrayList<Download>();
        if(downloadInfo.getStatus() == DownloadManager.STATUS_RUNNING){
            //synch the state of the download with the database
        	if(status == DownloadManager.STATUS_PAUSED)
                mDownloadManager.resumeBatch(downloadInfo.getBatchId());

        	stateUpdates.add(downloadInfo);
        }else if(downloadInfo.getStatus() == DownloadManager.STATUS_PAUSED){
            //synch the state of the download with the database
        	if(status == DownloadManager.STATUS_RUNNING)
        		mDownloadManager.pauseBatch(downloadInfo.getBatchId());

        	stateUpdates.add(downloadInfo);
        }else if(status == DownloadManager.STATUS_PENDING && downloadInfo.getBatchId() > 0)
        	stateUpdates.add(downloadInfo);

        if(stateUpdates.size() > 0){
        	Intent updateIntent = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
            updateIntent.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, stateUpdates);
            updateIntent.putExtra(DOWNLOAD_UPDATE_PROGRESS, true);
            updateIntent.putExtra(DOWNLOAD_STATUS, status);
    		context.sendBroadcast(updateIntent);
        }
	}

	public List<Download> getManagerCurrentDownloads(){
		List<Download> result = new ArrayList<Download>();

		Query query = new Query();
		Cursor cursor = mDownloadManager.query(query);
		// Walks rows by position and filters on batch_status, accepting pending, running, paused
		// and 64.
		for(int i=0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			int status = cursor.getInt(cursor.getColumnIndex("batch_status"));
			if(status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING ||
					status == DownloadManager.STATUS_PAUSED || status == 64){
				String[] names = cursor.getColumnNames();
				Long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE));
				String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				String destination = cursor.getString(cursor.getColumnIndex("destination"));

				// Lightweight records for display: only URL, local URI and, in the
				// downloaded-bytes field, the total size are set, and they are not added to the
				// list or the database.
				Download managerDownload = new Download();
				managerDownload.setDownloadedBytes(totalSize);
				managerDownload.setUrl(uri);
				managerDownload.setFileUri(filePath);
				result.add(managerDownload);
			}
		}

		cursor.close();
		
		return result;	
	}
	
	/**
	 * Takes file paths of downloads in progress, hex-decodes and AES-decrypts each file name with
	 * the file name seed to get the download id, and updates that lecture's progress from its
	 * batch's manager row. One broadcast carries all updated records. An exception, for example
	 * from a name that is not valid hex or ciphertext, ends the whole loop and skips the
	 * broadcast.
	 */
	public void updateDownloadProgress(Context context, String[] currentDownloads){
		try{
            ArrayList<Download> stateUpdates = new ArrayList<Download>();
            
			String key = DraraTecApplication.getInstance().getAppStateInfo().getFileNameSeed();
            for(int i=0; i < currentDownloads.length; i++){
            	String filePath = currentDownloads[i];
            
            	// Only the last path segment is decoded, so the folder part of the path plays no
            	// role in the lookup.
            	String fileName = Uri.fromFile(new File(filePath)).getLastPathSegment(); 
            	
            	//get the original name of the lecture 
            	String lectureName = AESHelper.decrypt(key, StringUtil.fromHexString(fileName));
            	Download downloadObject = getItemById(lectureName);
            	
            	//only lecture downloads are tracked here, guidebooks are skipped
            	if(downloadObject == null || downloadObject.getLectureId() < 0)
            		continue;
            	
            	Query query = new Query();
				query.setFilterByBatchId(downloadObject.getBatchId());
            	Cursor cursor = mDownloadManager.query(query);
        		// A batch with no manager row is skipped, leaving that record's progress as it
        		// was.
        		if(!cursor.moveToFirst()) {
        			cursor.close();
        			continue;
        		}
        			
        		//update progress and position on the queue
        		long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_SO_FAR));
        		long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE));
        		cursor.close();
        		
        		// Integer percent done, multiplying before dividing so the fraction is not lost:
        		// 250 of 1000 bytes gives 100*250/1000 = 25.
        		int progress = (int)((100 * downloadedBytes)/totalBytes);
        		
                downloadObject.setTotalProgress(progress);
                downloadObject.setDownloadedBytes(downloadedBytes);
        		updateDownload(downloadObject);
        		
                stateUpdates.add(downloadObject);
            }

            if(stateUpdates.size() > 0){
            	Intent i = new Intent("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
                i.putParcelableArrayListExtra(DOWNLOAD_ITEM_ARRAY, stateUpdates);
                i.putExtra(DOWNLOAD_UPDATE_PROGRESS, true);
    			context.sendBroadcast(i);
            }
            
		}catch(Exception e){
			Error.handleException("updateDownloadProgress", e, this);
		}
	}
}
