/*
 * Holds arrival data for one bus line: its number as both an int and a String, its name and
 * destination, and its next two arrivals. Each arrival is kept as short text, verbose text and
 * minutes. Number and name are fixed at construction, while the arrival fields and destination
 * have setters so they can be replaced later. compareTo orders instances by the int number.
 */
package com.melvezo.loganpytyl.timminstransit.models;

import android.support.annotation.NonNull;

public class BusTimeInfo implements Comparable {
    /**
     * The int form of the number is the sort key. The constructor sets it separately from
     * busNumber, and nothing here checks that the two match, as with 901 and "901".
     */
    private int busNumberInt;
    private String busNumber;
    private String busName;
    /**
     * The first and second fields describe the next two arrivals. Each arrival has a short String,
     * a verbose String and a double of minutes, and each of the three is set separately.
     */
    private String busFirstTimeAway;
    private String busSecondTimeAway;
    private String busFirstTimeAwayVerbose;
    private String busSecondTimeAwayVerbose;
    /**
     * Minutes are kept as double, so fractional values can be stored alongside the text forms.
     */
    private double busFirstMinutesAway;
    private double busSecondMinutesAway;
    private String busTravelsTo;

    public BusTimeInfo() {
    }

    /**
     * Takes all ten fields by position, and seven of them are Strings, so swapping two Strings or
     * the two doubles still compiles and silently stores wrong data.
     */
    public BusTimeInfo(int busNumberInt, String busNumber, String busName, String busFirstTimeAway, String busSecondTimeAway,
                       String busFirstTimeAwayVerbose, String busSecondTimeAwayVerbose, double busFirstMinutesAway,
                       double busSecondMinutesAway, String busTravelsTo) {
        this.busNumberInt = busNumberInt;
        this.busNumber = busNumber;
        this.busName = busName;
        this.busFirstTimeAway = busFirstTimeAway;
        this.busSecondTimeAway = busSecondTimeAway;
        this.busFirstTimeAwayVerbose = busFirstTimeAwayVerbose;
        this.busSecondTimeAwayVerbose = busSecondTimeAwayVerbose;
        this.busFirstMinutesAway = busFirstMinutesAway;
        this.busSecondMinutesAway = busSecondMinutesAway;
        this.busTravelsTo = busTravelsTo;
    }

    public int getBusNumberInt() {
        return busNumberInt;
    }

    public String getBusNumber() {
        return busNumber;
    }

    public String getBusName() {
        return busName;
    }

    public String getBusFirstTimeAway() {
        return busFirstTimeAway;
    }

    /**
     * Only the arrival and destination fields have setters; number and name change only by
     * building a new instance.
     */
    public void setBusFirstTimeAway(String busFirstTimeAway) {
        this.busFirstTimeAway = busFirstTimeAway;
    }

    public String getBusSecondTimeAway() {
        return busSecondTimeAway;
    }

    public void setBusSecondTimeAway(String busSecondTimeAway) {
        this.busSecondTimeAway = busSecondTimeAway;
    }

    public String getBusFirstTimeAwayVerbose() {
        return busFirstTimeAwayVerbose;
    }

    public void setBusFirstTimeAwayVerbose(String busFirstTimeAwayVerbose) {
        this.busFirstTimeAwayVerbose = busFirstTimeAwayVerbose;
    }

    public String getBusSecondTimeAwayVerbose() {
        return busSecondTimeAwayVerbose;
    }

    public void setBusSecondTimeAwayVerbose(String busSecondTimeAwayVerbose) {
        this.busSecondTimeAwayVerbose = busSecondTimeAwayVerbose;
    }

    public double getBusFirstMinutesAway() {
        return busFirstMinutesAway;
    }

    public void setBusFirstMinutesAway(double busFirstMinutesAway) {
        this.busFirstMinutesAway = busFirstMinutesAway;
    }

    public double getBusSecondMinutesAway() {
        return busSecondMinutesAway;
    }

    public void setBusSecondMinutesAway(double busSecondMinutesAway) {
        this.busSecondMinutesAway = busSecondMinutesAway;
    }

    public String getBusTravelsTo() {
        return busTravelsTo;
    }

    public void setBusTravelsTo(String busTravelsTo) {
        this.busTravelsTo = busTravelsTo;
    }

    /**
     * Orders ascending by busNumberInt, not by the busNumber string. For example, 5 against 16 is
     * negative, so 5 sorts first, although the string "16" sorts before "5". The argument must be
     * a BusTimeInfo, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return Integer.compare(this.getBusNumberInt(), ((BusTimeInfo) o).getBusNumberInt());
    }
}
