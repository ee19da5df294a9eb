/*
 * Binds Java to the native signal pipeline loaded from the Core library. putData feeds one IR and
 * one red sample, reset clears the pipeline, and the scalar getters read the values it derives.
 * Ten buffers can each be read whole into a caller's array, one element at a time, or by length:
 * original, first, second, ac and dc, each for IR and red. Every wrapper passes its arguments and
 * result through unchanged. No method passes a handle, so nothing on the Java side keeps one
 * OxCore's data apart from another's.
 */
package com.dorsaza.eox.core;

public class OxCore {
    static {
        // Runs once, when the class is initialized and before any native method can be bound.
        // System.loadLibrary maps the name to the platform's file name, such as libCore.so on
        // Linux or Android, and throws UnsatisfiedLinkError if the file cannot be found.
        System.loadLibrary("Core");
    }

    /**
     * IR comes first and red second, in the same order as native_put_data; a call site that swaps
     * them is not detected here.
     */
    public void putData(double ir, double red) {
        native_put_data(ir, red);
    }

    /**
     * Returns native_get_r unchanged; Core declares no matching method, so this value is reachable
     * only through an OxCore reference.
     */
    public double getRatio() {
        return native_get_r();
    }

    public double getSpo2() {
        return native_get_spo2();
    }

    public double getHeartRate() {
        return native_get_heart_rate();
    }

    /**
     * All three coefficients are set in one call, and getCoefficientA, B and C read them back one
     * at a time, so changing one coefficient means passing the current values of the other two
     * again.
     */
    public void setCoefficient(double a, double b, double c) {
        native_set_coefficient(a, b, c);
    }

    public double getCoefficientA() {
        return native_get_coefficient_a();
    }

    public double getCoefficientB() {
        return native_get_coefficient_b();
    }

    public double getCoefficientC() {
        return native_get_coefficient_c();
    }

    public double getPiIr() {
        return native_get_pi_ir();
    }

    /**
     * Breathe rate comes back as an int here. DorsazaCore widens it to the double that Core
     * declares.
     */
    public int getBreatheRate() {
        return native_get_breathe_rate();
    }

    /**
     * The state is returned as a plain int; nothing shown maps it to Core.OperationState, so any
     * mapping to that enum is up to the caller.
     */
    public int getState() {
        return native_get_state();
    }

    public void reset() {
        native_reset();
    }

    /**
     * Bulk copy into the caller's array: data, len1 and len2 pass through untouched and the
     * boolean comes straight from the native call, so its meaning and the array size needed are
     * set by the native code; the other nine data getters have the same shape.
     */
    public boolean getOriginalIrData(double[] data, int len1, int len2) {
        return native_get_original_ir_data(data, len1, len2);
    }
    public boolean getOriginalRedData(double[] data, int len1, int len2) {
        return native_get_original_red_data(data, len1, len2);
    }
    public boolean getFirstIrData(double[] data, int len1, int len2) {
        return native_get_first_ir_data(data, len1, len2);
    }
    public boolean getFirstRedData(double[] data, int len1, int len2) {
        return native_get_first_red_data(data, len1, len2);
    }
    public boolean getSecondIrData(double[] data, int len1, int len2) {
        return native_get_second_ir_data(data, len1, len2);
    }
    public boolean getSecondRedData(double[] data, int len1, int len2) {
        return native_get_second_red_data(data, len1, len2);
    }

    public boolean getAcIrData(double[] data, int len1, int len2) {
        return native_get_ac_ir_data(data, len1, len2);
    }
    public boolean getAcRedData(double[] data, int len1, int len2) {
        return native_get_ac_red_data(data, len1, len2);
    }
    public boolean getDcIrData(double[] data, int len1, int len2) {
        return native_get_dc_ir_data(data, len1, len2);
    }
    public boolean getDcRedData(double[] data, int len1, int len2) {
        return native_get_dc_red_data(data, len1, len2);
    }

    /**
     * The per-index getters read one value from a native buffer. DorsazaCore reads the newest
     * value at the matching length getter minus one.
     */
    public double getOriginalIrAt(int index) {
        return native_get_original_ir_at(index);
    }
    public double getOriginalRedAt(int index) {
        return native_get_original_red_at(index);
    }

    public double getFirstIrAt(int index) {
        return native_get_first_ir_at(index);
    }
    public double getFirstRedAt(int index) {
        return native_get_first_red_at(index);
    }
    public double getSecondIrAt(int index) {
        return native_get_second_ir_at(index);
    }
    public double getSecondRedAt(int index) {
        return native_get_second_red_at(index);
    }

    public double getAcIrAt(int index) {
        return native_get_ac_ir_at(index);
    }
    public double getAcRedAt(int index) {
        return native_get_ac_red_at(index);
    }
    public double getDcIrAt(int index) {
        return native_get_dc_ir_at(index);
    }
    public double getDcRedAt(int index) {
        return native_get_dc_red_at(index);
    }

    /**
     * Each length getter pairs with the At getter for the same buffer: DorsazaCore treats length
     * minus one as the newest index, so a length of 0 means there is nothing to read.
     */
    public int getOriginalIrLen() {
        return native_get_original_ir_len();
    }
    public int getOriginalRedLen() {
        return native_get_original_red_len();
    }
    public int getFirstIrLen() {
        return native_get_first_ir_len();
    }
    public int getFirstRedLen() {
        return native_get_first_red_len();
    }
    public int getSecondIrLen() {
        return native_get_second_ir_len();
    }
    public int getSecondRedLen() {
        return native_get_second_red_len();
    }

    public int getAcIrLen() {
        return native_get_ac_ir_len();
    }
    public int getAcRedLen() {
        return native_get_ac_red_len();
    }
    public int getDcIrLen() {
        return native_get_dc_ir_len();
    }
    public int getDcRedLen() {
        return native_get_dc_red_len();
    }

    /**
     * The native methods are public, so callers can skip the wrappers. DorsazaCore calls
     * several of them directly.
     */
    native public void native_put_data(double ir, double red);
    /**
     * Each native declaration needs an exported function in the Core library whose JNI name is
     * built from the package, class and method names; renaming any of them changes that name, and
     * the first call then throws UnsatisfiedLinkError.
     */
    native public double native_get_r();
    native public double native_get_spo2();
    native public double native_get_heart_rate();

    native public void native_set_coefficient(double a, double b, double c);
    native public double native_get_coefficient_a();
    native public double native_get_coefficient_b();
    native public double native_get_coefficient_c();

    native public int native_get_state();
    native public void native_reset();
    native public double native_get_pi_ir();
    /**
     * Apart from the ten length getters, breathe rate and state are the only native methods
     * returning int; the rest return double or boolean, or nothing.
     */
    native public int native_get_breathe_rate();

    native public boolean native_get_original_ir_data(double[] data, int len1, int len2);
    native public boolean native_get_original_red_data(double[] data, int len1, int len2);
    native public boolean native_get_first_ir_data(double[] data, int len1, int len2);
    native public boolean native_get_first_red_data(double[] data, int len1, int len2);
    native public boolean native_get_second_ir_data(double[] data, int len1, int len2);
    native public boolean native_get_second_red_data(double[] data, int len1, int len2);

    native public boolean native_get_ac_ir_data(double[] data, int len1, int len2);
    native public boolean native_get_ac_red_data(double[] data, int len1, int len2);
    native public boolean native_get_dc_ir_data(double[] data, int len1, int len2);
    native public boolean native_get_dc_red_data(double[] data, int len1, int len2);

    native public double native_get_original_ir_at(int index);
    native public double native_get_original_red_at(int index);

    native public double native_get_first_ir_at(int index);
    native public double native_get_first_red_at(int index);
    native public double native_get_second_ir_at(int index);
    native public double native_get_second_red_at(int index);

    native public double native_get_ac_ir_at(int index);
    native public double native_get_ac_red_at(int index);
    native public double native_get_dc_ir_at(int index);
    native public double native_get_dc_red_at(int index);

    native public int native_get_original_ir_len();
    native public int native_get_original_red_len();
    native public int native_get_first_ir_len();
    native public int native_get_first_red_len();
    native public int native_get_second_ir_len();
    native public int native_get_second_red_len();

    native public int native_get_ac_ir_len();
    native public int native_get_ac_red_len();
    native public int native_get_dc_ir_len();
    native public int native_get_dc_red_len();
}
