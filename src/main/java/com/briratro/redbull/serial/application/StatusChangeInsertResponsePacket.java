/*
 * Converts a status-change insert response between a SerialStatusChangeInsertResponse and bytes.
 * The layout is a status code, an upgrade-required flag, an active flag, then a length-prefixed
 * address and guid. The byte constructor parses these fields after the superclass, getSizeOfBuffer
 * totals them, and addMeToBuffer writes them in the same order. Any non-negative dataTypeVersion
 * is read with this one layout.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialStatusChangeInsertResponse;
import com.briratro.redbull.serial.SerialUtils;

public class StatusChangeInsertResponsePacket extends ApplicationPacket {


    /**
     * Must be non-null before getSizeOfBuffer or addMeToBuffer runs, since both dereference it.
     */
    private SerialStatusChangeInsertResponse hosStatusChangeInsertResponse;

    //Getters
    public SerialStatusChangeInsertResponse getHosStatusChangeInsertResponse() {
        return hosStatusChangeInsertResponse;
    }

    //Constructors
    public StatusChangeInsertResponsePacket(SerialStatusChangeInsertResponse hosStatusChangeInsertResponse) {
        super(ApplicationPacketType.StatusChangeInsertResponse);
        this.hosStatusChangeInsertResponse = hosStatusChangeInsertResponse;
    }

    public StatusChangeInsertResponsePacket(byte[] byteArray, int start) {
        super(byteArray, start);

        //Conditions of Version numbers for version upgrades
        if (dataTypeVersion >= 0) {
            // For example, with a 4-byte address and a 36-byte guid the body is 2 + 1 + 1 + 2 + 4
            // + 2 + 36 = 48 bytes.
            short statusCode = SerialUtils.toShort(buffer, offset);
            offset += 2;
            boolean isUpgradeRequired = SerialUtils.toBoolean(buffer, offset);
            offset += 1;
            boolean isActive = SerialUtils.toBoolean(buffer, offset);
            offset += 1;
            short addressSize = SerialUtils.toShort(buffer, offset);
            //Size of addressSize
            offset += 2;

            // Each string is its 2-byte length followed by that many bytes, so a wrong length
            // shifts the guid that follows.
            String address = SerialUtils.toString(buffer, offset, addressSize);
            offset += addressSize;
            short guidSize = SerialUtils.toShort(buffer, offset);
            //Size of guidSize
            offset += 2;

            String guid = SerialUtils.toString(buffer, offset, guidSize);
            offset += guidSize;

            // The response object is created only after every field has been read.
            hosStatusChangeInsertResponse = new SerialStatusChangeInsertResponse();
            hosStatusChangeInsertResponse.setStatusCode(statusCode);
            hosStatusChangeInsertResponse.setUpgradeRequired(isUpgradeRequired);
            hosStatusChangeInsertResponse.setActive(isActive);
            hosStatusChangeInsertResponse.setAddress(address);
            hosStatusChangeInsertResponse.setGuid(guid);
        } else {
            throw new IllegalArgumentException("Unknown StatusChange Insert Response Version: " + (int) dataTypeVersion);
        }
    }

    @Override
    public int getSizeOfBuffer() {
        int size = super.getSizeOfBuffer();
        size += SerialUtils.getSize(hosStatusChangeInsertResponse.getStatusCode());
        size += SerialUtils.getSize(hosStatusChangeInsertResponse.isUpgradeRequired());
        size += SerialUtils.getSize(hosStatusChangeInsertResponse.isActive());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertResponse.getAddress());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertResponse.getGuid());
        return size;
    }

    @Override
    public void addMeToBuffer() {
        // The superclass writes first and leaves offset at the start of this packet's body.
        super.addMeToBuffer();

        byte[] abStatusCode = SerialUtils.getBytes(hosStatusChangeInsertResponse.getStatusCode());
        byte[] abUpgradeRequired = SerialUtils.getBytes(hosStatusChangeInsertResponse.isUpgradeRequired());
        byte[] abActive = SerialUtils.getBytes(hosStatusChangeInsertResponse.isActive());
        byte[] abAddress = SerialUtils.getCharStringBytes(hosStatusChangeInsertResponse.getAddress());
        byte[] abGuid = SerialUtils.getCharStringBytes(hosStatusChangeInsertResponse.getGuid());
        // Fields are copied in the same order the byte constructor reads them.
        System.arraycopy(abStatusCode, 0, buffer, offset, abStatusCode.length);
        offset += abStatusCode.length;
        System.arraycopy(abUpgradeRequired, 0, buffer, offset, abUpgradeRequired.length);
        offset += abActive.length;
        System.arraycopy(abActive, 0, buffer, offset, abActive.length);
        offset += abActive.length;
        System.arraycopy(abAddress, 0, buffer, offset, abAddress.length);
        offset += abAddress.length;
        System.arraycopy(abGuid, 0, buffer, offset, abGuid.length);
        offset += abGuid.length;
    }
}
