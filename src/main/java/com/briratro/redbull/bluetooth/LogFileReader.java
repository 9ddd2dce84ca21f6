/*
 * Parses a text log from the app's assets into a list of HosData records and records the file name
 * in BoxConnectorSimulator.LOG_FILE_NAME. A record begins when a line starting with the word OK is
 * followed directly by a line starting with HOS. The next ten lines are then read as "key: value"
 * pairs and matched against KEYS, and saveValue converts each value into the record. The list,
 * line counter and log counter are instance fields that readLogFile never resets, so a second call
 * on the same reader appends to the first result.
 */
package com.briratro.redbull.bluetooth;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.briratro.redbull.R;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.status.HosData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileReader {
 
	
	  /**
	   * Key text is compared case-insensitively with the whole part before the first colon, so GPS
	   * never matches a GPS STATUS line.
	   */
	  public  enum KEYS {
		  	GPS_STATUS("GPS STATUS"),
		  	GPS("GPS"),
		  	ECM_STATUS("ECM STATUS"),
		  	ODO("ODO"), 
		  	ODO_DERIVED("ODO DERIVED"), 
		  	ENGINE("ENGINE");
			
			private final String text;

		    private KEYS(String text) {
		        this.text = text;
		    }

		    @Override
		    public String toString() {
		        return text;
		    }
		};
	 
		private static final String SPLIT_CHAR = ":";
		/**
		 * Each HOS header is followed by this many data lines; every one counts, whether or not
		 * its key is known.
		 */
		private static final int ECM_DATA_NUM_OF_LINES = 10;
		private int numberOfLogs;
		private FMLogger logger = null;
		private HosData hosData;
		private ArrayList<HosData> hosDataList;
		private  int lineCount;
		private  int ecmDataLineCount;
		private Context context;
		private boolean okFound 	= false;
		private boolean readECMData = false;
		
		private Pattern okPattern ;
		private Pattern hosPattern;
	
	public LogFileReader(Context context) {
		hosDataList = new ArrayList<HosData>();
		lineCount=0;
		numberOfLogs=0;
		ecmDataLineCount=0;
		okPattern = Pattern.compile("\\bOK\\b", Pattern.CASE_INSENSITIVE);
		hosPattern = Pattern.compile("\\bHOS\\b", Pattern.CASE_INSENSITIVE);
		this.context = context;
		logger = FMLogger.getInstance();
	}

	/**
	 * Returns null on an IOException while opening or reading, and also when closing fails,
	 * because a return in finally replaces the earlier result.
	 */
	public ArrayList<HosData> readLogFile (String logFilePath){
		 BufferedReader reader = null;
		try {
			Log.v("LogFileReader","Reading logfile...");
			Toast.makeText(context, R.string.log_file_reader_log_analise, Toast.LENGTH_SHORT).show();
		
			reader = new BufferedReader(
			        new InputStreamReader(context.getAssets().open(logFilePath), "UTF-8")); 

			    // do reading, usually loop until end of file reading  
			    String mLine = reader.readLine();
			    while (mLine != null) {
			       //process line
			    	++lineCount;
			    	if(readECMData) {
			    		// The record is added when the line after its ten data lines is reached,
			    		// or at end of file; a record cut short by end of file is never added.
			    		if(ecmDataLineCount != ECM_DATA_NUM_OF_LINES) {
					    	 // Limit 2 splits only at the first colon, so a value keeps any colons
					    	 // of its own; e.g. "ODO: 1234.5" gives key "ODO" and value " 1234.5",
					    	 // which is trimmed before saving. The key part is not trimmed.
					    	 String[] value = mLine.split(SPLIT_CHAR, 2);
					    	 
					    	 for (KEYS key : KEYS.values()) {
					    		 String keyStr = value[0];
					    		 if(keyStr.equalsIgnoreCase(key.toString())){
					    			 Log.v("LogFileReader",key.toString()+ ":"+value[1]);
					    			 saveValue(hosData,key,value[1].trim());
					    		 }
							 }
					    	 ++ecmDataLineCount;
					    	 mLine = reader.readLine();
					    	 continue;
					     }else {
					    	 Log.v("LogFileReader","Number of Logs:"+numberOfLogs);
					    	 // Reached on the line after the tenth data line. That line is not
					    	 // consumed here but falls through to the OK check below, so a record
					    	 // can be followed at once by the next OK.
					    	 ecmDataLineCount = 0;
					    	 readECMData = false;
					    	 okFound = false; 
					    	 hosDataList.add(hosData);
					     }
			    	}
			    	
			     // The line right after an OK line is always consumed here. It starts a record
			     // only if HOS is at position 0, and okFound is cleared either way, so OK, then a
			     // blank line, then HOS starts nothing.
			     if(okFound) {
			    	Matcher m = hosPattern.matcher(mLine);  
					while (m.find()) {  
						if (m.start()==0){
							Log.v("LogFileReader","HOS pattern was found at position " + m.start() +" on line " + lineCount);
							readECMData = true;
							++numberOfLogs;
							hosData = new HosData();
						 }
					} 
					mLine = reader.readLine();
					okFound = false;
					continue;
			     }
				  
			     // The word boundaries keep text such as OKAY from matching, and only a match at
			     // position 0 counts; e.g. "ok sent" sets okFound, "sent OK" does not.
			     Matcher m2 = okPattern.matcher(mLine);  
					while (m2.find()) {  
						if (m2.start()==0){
							Log.v("LogFileReader","OK pattern was found at position " + m2.start() +" on line " + lineCount);
							okFound = true; 
						}
					}
					mLine = reader.readLine();
			    	
			     
			    	//if found OK then read ECM Data
			    	//ECM Data is read like so GPS Status: Good then set correct data field.
			    } 
			    // A record whose tenth data line is the last line of the file is added here, since
			    // no following line reaches the add inside the loop.
			    if(readECMData && ecmDataLineCount == ECM_DATA_NUM_OF_LINES) {
			    	ecmDataLineCount = 0;
			    	readECMData = false;
			    	okFound = false;
			    	hosDataList.add(hosData);
			    }
			    BoxConnectorSimulator.LOG_FILE_NAME = logFilePath;
			    // numberOfLogs counts HOS headers, so it includes a record cut short by end of
			    // file that is not in the list.
			    Toast.makeText(context, numberOfLogs +" "+context.getString(R.string.log_file_reader_log_count), Toast.LENGTH_SHORT).show();
			   return hosDataList;
			} catch (IOException e) { 
				logger.error("LogFileReader: Unknown IOException caught", e);
				return null;
			} finally { 
			    if (reader != null) {
			         try {
			             reader.close();
			         } catch (IOException e) {
			        	 logger.error("LogFileReader: IO Exception caught closing socket", e);
			        	 return null;
			         }
			    }
			}
	}

	
	private void saveValue(HosData hosData, KEYS key, String value) {
			switch (key) {
			case GPS_STATUS:
				hosData.setGpsState(value);
				break;
			case GPS:
				try {

					// Expects "lat,lon". A parse failure or a missing longitude sets both
					// coordinates to 0, even if the latitude was already parsed and set.
					String[] gps = value.split(",");
					hosData.setLatitude(Float.valueOf(gps[0]));
					hosData.setLongitude(Float.valueOf(gps[1]));

				} catch(Exception e){
					hosData.setLatitude(0f);
					hosData.setLongitude(0f);
				}
				
				break;
			case ECM_STATUS:
				hosData.setEcmState(value);
				break;
			case ODO:
				try {

				// An unparsable odometer is stored as 0.
				hosData.setEcmOdometer(Float.valueOf(value));
				}catch (Exception e) {
					hosData.setEcmOdometer(0f);
				}
				break;
			case ODO_DERIVED:
				try {

				hosData.setDerivedOdometer(Float.valueOf(value));
				}catch (Exception e) {
					hosData.setDerivedOdometer(0f);
				}
				break;
			case ENGINE:
				// Any value other than ON, in any letter case, means ignition off.
				hosData.setIsIgnitionOn(value.equalsIgnoreCase("ON")? true: false);
				break;
	
			default:
				break;
			}
				
	}
	
}
