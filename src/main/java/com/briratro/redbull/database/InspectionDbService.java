/*
 * Manages vehicle inspection reports keyed by box IMEI, plus dropped inspections whose flag must
 * be reset. Saving a batch first runs removeExistingOfflineInspection. That lists the stored
 * inspections for the same IMEI and deletes the first one that equalsForDownloadComparison
 * matches, so the incoming copy replaces it rather than sitting beside it. Filtering returns an
 * empty list for missing input instead of querying. Queries that declare SQLException pass it on,
 * while deletes and batch saves print the stack trace and carry on.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.model.Inspection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.util.StringUtils;

public class InspectionDbService extends BaseDbService {

    public static InspectionDbService getInstance() {
        return instance == null ? new InspectionDbService() : (InspectionDbService)instance;
    }

    /**
     * boxIMEI is matched as a string. removeExistingOfflineInspection builds it from getBoxIMEI by
     * string concatenation.
     */
    public ArrayList<Inspection> getVehicleInspections(String boxIMEI) throws SQLException {
        databaseHelper = getHelper();
        return databaseHelper.getInspectionReports(boxIMEI);
    }

    /**
     * Dropped inspections for one driver. The overload below returns them for all drivers.
     */
    public ArrayList<Inspection> getDroppedInspections(int driverId) throws SQLException {
        databaseHelper = getHelper();
        return databaseHelper.getDroppedInspections(driverId);
    }

    public ArrayList<Inspection> getDroppedInspections() throws SQLException {
        databaseHelper = getHelper();
        return databaseHelper.getDroppedInspections();
    }

    /**
     * All flags are cleared in memory first, then the whole list is saved in one saveInspections
     * call. A null list throws NullPointerException from the loop.
     */
    public void resetDroppedItems(ArrayList<Inspection> droppedInspections) {
        databaseHelper = getHelper();
        for(Inspection inspection : droppedInspections) {
            inspection.setDropped(false);
        }
        databaseHelper.saveInspections(droppedInspections);
    }

    public void saveVehicleInspection(Inspection inspection) {
        databaseHelper = getHelper();
        databaseHelper.saveInspection(inspection);
    }

    /**
     * Deletes by primary key. A null inspection is ignored, and SQLException is printed, not
     * thrown.
     */
    public void deleteInspection(Inspection inspection) {
        if(inspection != null) {
            databaseHelper = getHelper();
            try {
                databaseHelper.deleteInspection(inspection.getPrimaryKey());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    public void removeExistingOfflineInspection(Inspection inspection) throws SQLException{
        if(inspection != null) {
            ArrayList<Inspection> existingInspections = getVehicleInspections(""+inspection.getBoxIMEI());
            for(Inspection inspectionItem : existingInspections) {
                if(inspectionItem.equalsForDownloadComparison(inspection)) {
                    deleteInspection(inspectionItem);
                    // Stops after the first match, so at most one stored copy is removed per call.
                    return;
                }
            }
        }
    }
    public void saveVehicleInspections(ArrayList<Inspection> inspections) {
        // Each inspection replaces a matching locally stored copy before it is saved
        if(inspections != null && inspections.size() > 0) {
            for(Inspection inspection : inspections) {
                try {
                    removeExistingOfflineInspection(inspection);
                    databaseHelper = getHelper();
                    databaseHelper.saveInspection(inspection);
                } catch (SQLException e) {
                    // A failure on one inspection is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<Inspection> filterVehicleInspections(String boxIMEI, String filterString) {
        ArrayList<Inspection> inspections;
        // hasText needs at least one non-whitespace character. A blank or null IMEI, or a null
        // filter, therefore returns an empty list without touching the database.
        if(StringUtils.hasText(boxIMEI) && filterString != null) {
            databaseHelper = getHelper();
            inspections = databaseHelper.filterInspectionReports(boxIMEI, filterString);
        } else {
            inspections = new ArrayList<>();
        }
        return inspections;
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        TableUtils.clearTable(databaseHelper.getConnectionSource(), Inspection.class);
    }

    public int count() {
        databaseHelper = getHelper();
        return databaseHelper.countInspections();
    }
}
