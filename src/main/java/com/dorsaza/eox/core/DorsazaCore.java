/*
 * Adapts OxCore to the abstract Core type. putData rescales each pair of samples before passing it
 * to the native pipeline. The four latest-sample getters read the newest entry of a native buffer,
 * and the other getters forward straight to OxCore. getInstance creates the shared object lazily
 * on its first call.
 */
package com.dorsaza.eox.core;

public class DorsazaCore extends Core {
    /**
     * Each DorsazaCore creates its own OxCore. The two getInstance methods therefore yield
     * two wrappers.
     */
    private OxCore core = new OxCore();
    private static DorsazaCore instance;

    public static DorsazaCore getInstance() {
        if (null == instance) {
            instance = new DorsazaCore();
        }
        return instance;
    }

    @Override
    public void putData(double ir, double red) {
        // Both channels are multiplied by 1100/15000 (about 0.0733) before reaching the native
        // core, so a reading of 15000 arrives as 1100 and 3000 arrives as 220.
        ir = ir * (1100.0 / 15000);
        red = red * (1100.0 / 15000);
        core.putData(ir, red);
    }

    @Override
    public void reset() {
        core.reset();
    }

    @Override
    public double getLastRawIR() {
        // The index is the buffer length minus one, and the three getters below use the same
        // pattern; when the buffer is empty the length is 0, so -1 is passed and the result is
        // left to the native side.
        return core.native_get_original_ir_at(core.native_get_original_ir_len() - 1);
    }

    @Override
    public double getLastRawRed() {
        return core.native_get_original_red_at(core.native_get_original_red_len() - 1);
    }

    @Override
    public double getLastACIR() {
        return core.native_get_ac_ir_at(core.native_get_ac_ir_len() - 1);
    }

    @Override
    public double getLastACRed() {
        return core.native_get_ac_red_at(core.native_get_ac_red_len() - 1);
    }

    @Override
    public double getHeartRate() {
        return core.getHeartRate();
    }

    @Override
    public double getPiIr() {
        return core.getPiIr();
    }

    @Override
    public double getBreatheRate() {
        return core.getBreatheRate();
    }

    @Override
    public double getSPO2() {
        return core.getSpo2();
    }

    @Override
    public int getState() {
        return core.getState();
    }

    @Override
    public void setSamplingFrequence(int fs) {
    }
}
