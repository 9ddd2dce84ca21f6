/*
 * Keeps one process-wide vehicle motion state, which starts as Vehicle_Unknown. The state sits in
 * a static field, so the singleton instance and the static query methods all see the same value.
 * The synchronized setters lock on the instance, while the static queries read the field directly.
 */
package com.briratro.redbull.bluetooth;

public class VehicleStateManager{
    private static VehicleStateManager instance = null;
   public static final int Vehicle_Stationary = 0;
   public static final int Vehicle_InMotion = 1;
   public static final int Vehicle_Unknown = 2;

     private static int currentVehicleState = Vehicle_Unknown;

    private VehicleStateManager() {
    }

    public static VehicleStateManager getInstance() {

        if (instance == null) {
            instance = new VehicleStateManager();
        }

        return instance;
    }



    public synchronized  int  getCurrentVehicleState()
    {
        return currentVehicleState;
    }

    public synchronized void setCurrentVehicleState(int vehicleState)
    {
        currentVehicleState = vehicleState;
    }

    /**
     * Writes only when the new state differs from the current one; passing the same value leaves
     * the state unchanged.
     */
    public synchronized void changeVehicleState(int newVehicleState){
        int prevVehicleState = getCurrentVehicleState();
        if (prevVehicleState != newVehicleState)
        {
            setCurrentVehicleState(newVehicleState);
        }
    }

    /**
     * True only for Vehicle_InMotion; any other value, including an int outside the three
     * constants, gives false.
     */
    public static boolean isVehicleInMotion()
    {
        boolean result = false;
        if (currentVehicleState == Vehicle_InMotion)
            result = true;

        return result;

    }

    public static boolean isVehicleStationary()
    {
        boolean result = false;
        if (currentVehicleState == Vehicle_Stationary)
            result = true;

         return result;
   }

    public static boolean isVehicleUnknown()
    {
        boolean result = false;
        if (currentVehicleState == Vehicle_Unknown)
            result = true;

        return result;
    }
}
