package com.dorsaza.eox.core;

public abstract class Core {
    public static enum OperationState {
        NONE, READ_ID, VOLTAGE, SCAN_VOLTAGE, TEST, DESTROY, SCAN_VOLTAGE_V2
    }
    private static Core instance;

    /**
     * Creates a DorsazaCore on the first call and returns that same object afterwards. It is
     * a separate object from the one DorsazaCore.getInstance() keeps.
     */
    public static Core getInstance() {
        if (null == instance) {
            instance = new DorsazaCore();
        }
        return instance;
    }

    abstract public void putData(double ir, double red);

    abstract public void reset();

    abstract public double getLastRawIR();

    abstract public double getLastRawRed();

    abstract public double getLastACIR();

    abstract public double getLastACRed();

    abstract public double getHeartRate();

    abstract public double getPiIr();  //灌注指数

    abstract public double getBreatheRate();

    abstract public double getSPO2();

    abstract public int getState();
    abstract public void setSamplingFrequence(int frequence);
}
