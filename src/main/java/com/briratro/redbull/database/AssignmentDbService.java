/*
 * Thin service over DatabaseHelper for assignment rows. It saves, deletes, lists, counts and
 * clears them, and finds dropped assignments and clears their dropped flag. Each method gets the
 * shared helper through getHelper before calling it. Null or empty inputs are skipped silently.
 * getDroppedAssignments and clearTable pass SQLException to the caller.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.model.Assignment;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class AssignmentDbService extends BaseDbService {

    public static AssignmentDbService getInstance() {
        // Returns the static instance field held in BaseDbService when it is set. Otherwise it
        // builds a new service, whose base constructor runs DatabaseHelperManager.init().
        return instance == null ? new AssignmentDbService() : (AssignmentDbService)instance;
    }

    private AssignmentDbService() {}

    public void saveAssignment(Assignment assignment) {
        if(assignment != null) {
            DatabaseHelper databaseHelper = getHelper();
            databaseHelper.saveAssignment(assignment);
        }
    }

    public void removeAssignments(ArrayList<Assignment> assignments) {
        if(assignments != null && !assignments.isEmpty()) {
            DatabaseHelper databaseHelper = getHelper();
            databaseHelper.deleteAssignments(assignments);

        }
    }

    public ArrayList<Assignment> getDroppedAssignments() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        return databaseHelper.getDroppedAssignments();
    }

    /**
     * Each assignment has its dropped flag cleared and is saved on its own. A null or empty list
     * does nothing.
     */
    public void resetDroppedItems(ArrayList<Assignment> droppedAssignments) {
        if(droppedAssignments != null && !droppedAssignments.isEmpty()) {
            DatabaseHelper databaseHelper = getHelper();
            for(Assignment assignment : droppedAssignments) {
                assignment.setDropped(false);
                databaseHelper.saveAssignment(assignment);
            }
        }
    }

    public ArrayList<Assignment> getAssignments() {
        DatabaseHelper databaseHelper = getHelper();
        return databaseHelper.getAssignments();
    }

    public int count() {
        DatabaseHelper databaseHelper = getHelper();
        return databaseHelper.countAssigments();
    }

    public void clearTable() throws SQLException {
        DatabaseHelper databaseHelper = getHelper();
        // Deletes every row of the Assignment table through ORMLite's TableUtils without dropping
        // the table itself.
        TableUtils.clearTable(databaseHelper.getConnectionSource(), Assignment .class);
    }
}
