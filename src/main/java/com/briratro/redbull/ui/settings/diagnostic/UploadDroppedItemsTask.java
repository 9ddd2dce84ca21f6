/*
 * Gathers dropped inspections, status changes and assignments from the local database, turns each
 * one into JSON inside a single DroppedItemsRequest, and uploads that request in the background
 * behind a progress dialog. The three queries run one after another. A query that throws
 * SQLException is logged and its category is left out, while the other categories are still sent.
 * Only after the upload returns REST_CALL_SUCCESS are the gathered rows handed back to their
 * database services through resetDroppedItems. The outcome reaches the IAsyncTaskCallback through
 * onResult or onException, tagged with ASYNC_TASK_ID.
 */
package com.briratro.redbull.ui.settings.diagnostic;

import android.content.Context;

import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.rest.service.DroppedItemsRequest;
import com.briratro.redbull.rest.service.DroppedItemsService;
import com.briratro.redbull.rest.service.IAsyncTaskCallback;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.utilities.ProgressDialogAsyncTask;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Task for uploading dropped items to cloud.
 */
public class UploadDroppedItemsTask extends ProgressDialogAsyncTask<Void, Void, Integer> {

    /**
     * Identifier passed with every callback so the receiver can tell which task reported.
     */
    public static final String ASYNC_TASK_ID = "DROPPED_ITEMS_TASK";
    private FMLogger logger;
    private IAsyncTaskCallback callback;
    private DroppedItemsService droppedItemsService;
    private Gson gson;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public UploadDroppedItemsTask(Context context, int dialogMessageId, IAsyncTaskCallback callback) {
        super(context, dialogMessageId);
        this.callback = callback;
        this.logger = FMLogger.getInstance();
        this.droppedItemsService = RestService.getInstance().getDroppedItemsService();
        this.gson = RestService.createGsonWithDisabledHtmlEscaping();
    }

    @Override
    protected Integer doExecuteInBackground(Void... params) {
        // Starts as the error code, so when nothing is gathered and no upload is made, the task
        // reports REST_CALL_ERROR to the callback.
        int retVal = RestService.REST_CALL_ERROR;

        ArrayList<Inspection> droppedInspections = null;
        ArrayList<StatusChange> droppedStatusChanges = null;
        ArrayList<Assignment> droppedAssignments = null;

        DroppedItemsRequest dir = new DroppedItemsRequest();

        try {
            // The list stays null if this query throws, and the null checks below then skip this
            // category.
            droppedInspections = InspectionDbService.getInstance().getDroppedInspections();
        } catch (SQLException e) {
            logger.error("UploadDroppedItemsTask.doInBackground(): Error getting dropped inspections from DB");
        }
        if (droppedInspections != null && droppedInspections.size() > 0) {

            for (Inspection i: droppedInspections) {
                // Each entity becomes one JSON string, serialized against its declared class.
                dir.addDroppedItem(gson.toJson(i, Inspection.class));
            }
        }

        try {
            droppedStatusChanges = StatusChangeDBService.getInstance().getDroppedStatusChanges();
        } catch (SQLException e) {
            logger.error("UploadDroppedItemsTask.doInBackground(): Error getting dropped inspections from DB");
        }
        if (droppedStatusChanges != null && droppedStatusChanges.size() > 0) {
            for (StatusChange sc: droppedStatusChanges) {
                dir.addDroppedItem(gson.toJson(sc, StatusChange.class));
            }
        }

        try {
            droppedAssignments = AssignmentDbService.getInstance().getDroppedAssignments();
        } catch (SQLException e) {
            logger.error("UploadDroppedItemsTask.doInBackground(): Error getting dropped assignments from DB");
        }
        if (droppedAssignments != null && droppedAssignments.size() > 0) {
            for (Assignment a: droppedAssignments) {
                dir.addDroppedItem(gson.toJson(a, Assignment.class));
            }
        }

        if (dir != null && dir.getItems().size() > 0) {
            // The return code of the upload service becomes the task result.
            retVal = droppedItemsService.uploadDroppedItems(dir);
        }

        // The same lists that were sent are the ones reset, so rows are reset only when they were
        // part of a successful upload; on any other result this task leaves them as they were.
        if (retVal == RestService.REST_CALL_SUCCESS) {

            //reset dropped items in internal db
            if (droppedInspections != null && droppedInspections.size() > 0) {
                InspectionDbService.getInstance().resetDroppedItems(droppedInspections);
            }
            if (droppedStatusChanges != null && droppedStatusChanges.size() > 0) {
                StatusChangeDBService.getInstance().resetDroppedItems(droppedStatusChanges);
            }
            if (droppedAssignments != null && droppedAssignments.size() > 0) {
                AssignmentDbService.getInstance().resetDroppedItems(droppedAssignments);
            }

        }

        return retVal;
    }

    @Override
    protected void onException(Exception exception) {
        super.onException(exception);
        // Any exception thrown while the task runs is reported to the callback as REST_CALL_ERROR
        // rather than as the exception itself.
        callback.onAsyncTaskError(ASYNC_TASK_ID, RestService.REST_CALL_ERROR);
    }

    @Override
    protected void onResult(Integer result) {
        // Any code other than success is passed to the callback unchanged.
        if (result == RestService.REST_CALL_SUCCESS) {
            callback.onAsyncTaskSuccess(ASYNC_TASK_ID);
        } else {
            callback.onAsyncTaskError(ASYNC_TASK_ID, result);
        }
    }
}
