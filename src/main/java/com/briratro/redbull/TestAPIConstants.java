/*
 * Holds a master switch and a large set of boolean flags, grouped by API call, that pick an
 * outcome for each call. There are 15 groups: login, co-driver login, configuration, server time,
 * push registration, vehicle lookup, vehicle list, assignment, status change upload and download,
 * inspection upload and download, dropped, key and sign. Each group starts with its Success flag
 * true and all its failure flags false.
 */
package com.briratro.redbull;

/**
 * Holds only static fields and no methods; there are 111 flags in all besides runTestApi.
 */
public class TestAPIConstants {

    /**
     * Because this is a static final compile-time constant, the compiler copies its value into
     * every class that reads it. Changing it only takes effect once those readers are recompiled.
     */
    public static final boolean runTestApi = false;

    /**
     * These flags are neither final nor constant, so their values can change while the app runs.
     * Every group has Success, UpgradeRequired, Unauthorised, InternalServerError, BadRequest,
     * NotFound and ResourceAccessException. Login, co-driver login and configuration add
     * SslException. Assignment, status change upload and inspection upload add a UserInactive
     * flag, and their upgrade and inactive flags carry a "Success" infix. Nothing here stops
     * several flags in one group from being true at once. The last inspection download flag is
     * spelled inspectioneDownloadResourceAccessException, so it must be referred to by that exact
     * name.
     */
    public static boolean
            loginSuccess = true,
            loginUpgradeRequired = false,
            loginUnauthorised = false,
            loginInternalServerError = false,
            loginBadRequest = false,
            loginNotFound = false,
            loginResourceAccessException = false,
            loginSslException = false,

            loginCoDriverSuccess = true,
            loginCoDriverUpgradeRequired = false,
            loginCoDriverUnauthorised = false,
            loginCoDriverInternalServerError = false,
            loginCoDriverBadRequest = false,
            loginCoDriverNotFound = false,
            loginCoDriverResourceAccessException = false,
            loginCoDriverSslException = false,


            configSuccess = true,
            configUpgradeRequired = false,
            configUnauthorised = false,
            configInternalServerError = false,
            configBadRequest = false,
            configNotFound = false,
            configResourceAccessException = false,
            configSslException = false,

            serverTimeSuccess = true,
            serverTimeUpgradeRequired = false,
            serverTimeUnauthorised = false,
            serverTimeInternalServerError = false,
            serverTimeBadRequest = false,
            serverTimeNotFound = false,
            serverTimeResourceAccessException = false,

            pushRegistrationSuccess = true,
            pushRegistrationUpgradeRequired = false,
            pushRegistrationUnauthorised = false,
            pushRegistrationInternalServerError = false,
            pushRegistrationBadRequest = false,
            pushRegistrationNotFound = false,
            pushRegistrationResourceAccessException = false,

            vehicleLookupSuccess = true,
            vehicleLookupUpgradeRequired = false,
            vehicleLookupUnauthorised = false,
            vehicleLookupInternalServerError = false,
            vehicleLookupBadRequest = false,
            vehicleLookupNotFound = false,
            vehicleLookupResourceAccessException = false,

            vehicleListSuccess = true,
            vehicleListUpgradeRequired = false,
            vehicleListUnauthorised = false,
            vehicleListInternalServerError = false,
            vehicleListBadRequest = false,
            vehicleListNotFound = false,
            vehicleListResourceAccessException = false,

            // assignment Driver and Co-Driver
            assignmentSuccess = true,
            assignmentSuccessUpgradeRequired = false,
            assignmentSuccessUserInactive = false,
            assignmentUnauthorised = false,
            assignmentInternalServerError = false,
            assignmentBadRequest = false,
            assignmentNotFound = false,
            assignmentResourceAccessException = false,

            statusChangeUploadSuccess = true,
            statusChangeUploadSuccessUpgradeRequired = false,
            statusChangeUploadSuccessUserInactive = false,
            statusChangeUploadUnauthorised = false,
            statusChangeUploadInternalServerError = false,
            statusChangeUploadBadRequest = false,
            statusChangeUploadNotFound = false,
            statusChangeUploadResourceAccessException = false,

            statusChangeDownloadSuccess = true,
            statusChangeDownloadUpgradeRequired = false,
            statusChangeDownloadUnauthorised = false,
            statusChangeDownloadInternalServerError = false,
            statusChangeDownloadBadRequest = false,
            statusChangeDownloadNotFound = false,
            statusChangeDownloadResourceAccessException = false,

            inspectionUploadSuccess = true,
            inspectionUploadSuccessUpgradeRequired = false,
            inspectionUploadSuccessUserInactive = false,
            inspectionUploadUnauthorised = false,
            inspectionUploadInternalServerError = false,
            inspectionUploadBadRequest = false,
            inspectionUploadNotFound = false,
            inspectionUploadResourceAccessException = false,

            inspectionDownloadSuccess = true,
            inspectionDownloadUpgradeRequired = false,
            inspectionDownloadUnauthorised = false,
            inspectionDownloadInternalServerError = false,
            inspectionDownloadBadRequest = false,
            inspectionDownloadNotFound = false,
            inspectioneDownloadResourceAccessException = false,

            droppedSuccess = true,
            droppedUpgradeRequired = false,
            droppedUnauthorised = false,
            droppedInternalServerError = false,
            droppedBadRequest = false,
            droppedNotFound = false,
            droppedResourceAccessException = false,

            keySuccess = true,
            keyUpgradeRequired = false,
            keyUnauthorised = false,
            keyInternalServerError = false,
            keyBadRequest = false,
            keyNotFound = false,
            keyResourceAccessException = false,

            signSuccess = true,
            signUpgradeRequired = false,
            signUnauthorised = false,
            signInternalServerError = false,
            signBadRequest = false,
            signNotFound = false,
            signResourceAccessException = false;
}
