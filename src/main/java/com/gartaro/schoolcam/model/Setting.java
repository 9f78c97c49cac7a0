/*
 * Holds a named on/off option together with its description text.
 */
package com.gartaro.schoolcam.model;

public class Setting {
    public String name;
    public boolean isOn;
    public String description;

}
