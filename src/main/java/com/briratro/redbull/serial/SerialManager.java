/*
 * Routes incoming reply packets to the handler for their kind, and returns whatever packet
 * SerialQueueManager yields next. That next packet comes wrapped in SerialApplicationPacket
 * together with whether it belongs to the co-driver. processIncomingApplciationPacket reads the
 * type tag of each incoming packet, casts it to the matching response packet, pulls out its
 * payload and passes that to LoginItemQueue, ConfigItemQueue or SerialQueueManager. The co-driver
 * flag is forwarded only for login, configuration and status change download replies; each other
 * reply kind goes to a single handler.
 */
package com.briratro.redbull.serial;

import android.content.Context;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.application.ApplicationPacket.ApplicationPacketType;
import com.briratro.redbull.serial.application.AssignmentInsertResponsePacket;
import com.briratro.redbull.serial.application.ConfigurationResponsePacket;
import com.briratro.redbull.serial.application.InspectionDownloadResponsePacket;
import com.briratro.redbull.serial.application.InspectionInsertResponsePacket;
import com.briratro.redbull.serial.application.LoginResponsePacket;
import com.briratro.redbull.serial.application.StatusChangeDownloadResponsePacket;
import com.briratro.redbull.serial.application.StatusChangeInsertResponsePacket;
import com.briratro.redbull.serial.service.SerialQueueManager;

public class SerialManager {
    /**
     * Pairs a packet with a co-driver flag; both are fixed at construction and only read
     * afterwards.
     */
    public static class SerialApplicationPacket {
        private ApplicationPacket applicationPacket;
        private boolean isCoDriver;

        public SerialApplicationPacket(ApplicationPacket applicationPacket, boolean isCoDriver) {
            this.applicationPacket = applicationPacket;
            this.isCoDriver = isCoDriver;
        }

        public ApplicationPacket getApplicationPacket() {
            return applicationPacket;
        }

        public boolean isCoDriver() {
            return isCoDriver;
        }
    }

    /**
     * Delegates to SerialQueueManager and returns its result unchanged, null included, so callers
     * must check for null.
     */
    public static SerialApplicationPacket getApplicationPacket(Context context) {
        SerialApplicationPacket packet = SerialQueueManager.getApplicationPacket(context);
        return packet == null ? null : packet;
    }

    public static void processIncomingApplciationPacket(ApplicationPacket incomingApplicationPacket, Context context, boolean forCoDriver) {

        if (incomingApplicationPacket instanceof ApplicationPacket) {

            // Each branch trusts the type tag: the cast that follows assumes the packet is the
            // matching subclass, and a mismatch throws ClassCastException.
            if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.LoginResponse) {

                LoginResponsePacket loginResponsePacket = (LoginResponsePacket) incomingApplicationPacket;
                SerialLoginResponse response = loginResponsePacket.getLoginResponse();

                // Login is the only branch that passes the Android Context on.
                LoginItemQueue.processLoginResponse(response, context, forCoDriver);

            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.ConfigurationResponse) {

                ConfigurationResponsePacket configurationResponsePacket = (ConfigurationResponsePacket) incomingApplicationPacket;

                SerialConfigurationResponse response = configurationResponsePacket.getConfigurationResponse();
                // Unlike login, the configuration handler gets no Context, only the payload and
                // the flag.
                ConfigItemQueue.processConfigResponse(response, forCoDriver);

            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.StatusChangeDownloadResponse) {
                StatusChangeDownloadResponsePacket response = (StatusChangeDownloadResponsePacket) incomingApplicationPacket;
                SerialStatusChangeDownloadResponse statusChangeDownloadResponse = response.getStatusChangeDownloadResponse();

                // Downloaded status changes go to a separate handler for each driver, chosen by
                // forCoDriver.
                if (forCoDriver) {
                    SerialQueueManager.processCoDriverStatusChangeDownloadResponse(statusChangeDownloadResponse);                } else {
                    SerialQueueManager.processMainDriverStatusChangeDownloadResponse(statusChangeDownloadResponse);                }
            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.StatusChangeInsertResponse) {

                StatusChangeInsertResponsePacket response = (StatusChangeInsertResponsePacket) incomingApplicationPacket;

                SerialStatusChangeInsertResponse statusChangeUploadResponse = response.getHosStatusChangeInsertResponse();

                // Upload replies here and in the branches below take no co-driver flag, so both
                // drivers' replies reach the same handler.
                SerialQueueManager.processStatusChangeUploadResponse(statusChangeUploadResponse);

            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.InspectionInsertResponse) {
                InspectionInsertResponsePacket response = (InspectionInsertResponsePacket) incomingApplicationPacket;

                SerialInspectionInsertResponse inspectionUploadResponse = response.getInspectionInsertResponse();
                SerialQueueManager.processInspectionUploadResponse(inspectionUploadResponse);

            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.InspectionDownloadResponse) {

                InspectionDownloadResponsePacket response = (InspectionDownloadResponsePacket) incomingApplicationPacket;

                SerialInspectionDownloadResponse inspectionDownloadResponse = response.getInspectionDownloadResponse();
                // Inspection downloads have no per-driver handler; the payload goes to
                // SerialQueueManager as is.
                SerialQueueManager.processInspectionDownloadResponse(inspectionDownloadResponse);

            } else if (incomingApplicationPacket.getApplicationPacketType() == ApplicationPacketType.AssignmentInsertResponse) {

                AssignmentInsertResponsePacket response = (AssignmentInsertResponsePacket) incomingApplicationPacket;

                SerialAssignmentInsertResponse assignmentInsertResponse = response.getAssignmentInsertResponse();
                SerialQueueManager.processAssignmentUploadResponse(assignmentInsertResponse);

            }
            else {
                // A type with no branch above is only logged; the packet is dropped without
                // reaching any handler.
                FMLogger.getInstance().error("SerialManager.processApplicationPacket unknown application packet type:" + String.valueOf(incomingApplicationPacket.getApplicationPacketType().getClass()));
            }
        } else {
            FMLogger.getInstance().error("SerialManager.processApplicationPacket unsupported application packet type:" + String.valueOf(incomingApplicationPacket.getApplicationPacketType().getClass()));
        }
    }
}
