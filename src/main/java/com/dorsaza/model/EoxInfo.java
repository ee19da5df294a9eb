/*
 * Holds one snapshot of readings that mirror Core's getters: state, AC IR and red, heart rate,
 * perfusion index, breathe rate and SpO2. Each field is plain and mutable, with one getter and one
 * setter. The setters store values without checks, and every field starts at 0, so an unset
 * reading cannot be told apart from a real zero.
 */
package com.dorsaza.model;

public class EoxInfo {
    /**
     * An int like Core.getState, not the OperationState enum.
     */
    private int state = 0;
    private double acIr = 0;
    private double acRed = 0;
    private double heartRate = 0;
    private double piIr = 0; //灌注指数
    private double breatheRate = 0;
    private double spo2 = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getAcIr() {
        return acIr;
    }

    public void setAcIr(double acIr) {
        this.acIr = acIr;
    }

    public double getAcRed() {
        return acRed;
    }

    public void setAcRed(double acRed) {
        this.acRed = acRed;
    }

    public double getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = heartRate;
    }

    public double getPiIr() {
        return piIr;
    }

    public void setPiIr(double piIr) {
        this.piIr = piIr;
    }

    public double getBreatheRate() {
        return breatheRate;
    }

    public void setBreatheRate(double breatheRate) {
        this.breatheRate = breatheRate;
    }

    public double getSpo2() {
        return spo2;
    }

    public void setSpo2(double spo2) {
        this.spo2 = spo2;
    }
}
